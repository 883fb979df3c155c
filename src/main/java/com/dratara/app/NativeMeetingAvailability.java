/*
 * Reads server JSON for the meeting screens. parse turns a capability object into flags; editable
 * and cancelBody gate and build cancel requests; cancelled and saved check that a reply matches
 * the request it answers. The ABI checks use the process bitness and its primary ABI to decide
 * whether native meeting media can run, and nativeMediaUnavailable gives the matching localized
 * message. Revisions pass through revision, which maps any non-integral, negative or too-large
 * number to -1, so callers test for >= 0.
 */
package com.dratara.app;

import android.os.Build;

import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

final class NativeMeetingAvailability {
  static final NativeMeetingAvailability UNAVAILABLE = new NativeMeetingAvailability(false,false,false);
  final boolean verified, schedulingEnabled, mediaEnabled;
  private NativeMeetingAvailability(boolean verified, boolean scheduling, boolean media) { this.verified=verified; schedulingEnabled=scheduling; mediaEnabled=media; }
  /**
   * Only a schemaVersion numerically equal to 1 with both flags as real booleans counts as
   * verified; a missing flag, a string "true" or version 2 all give UNAVAILABLE, with every flag
   * false.
   */
  static NativeMeetingAvailability parse(JSONObject capability) {
    if (capability == null || !(capability.opt("schemaVersion") instanceof Number)
      || ((Number) capability.opt("schemaVersion")).doubleValue() != 1.0
      || !(capability.opt("schedulingEnabled") instanceof Boolean)
      || !(capability.opt("mediaEnabled") instanceof Boolean)) return UNAVAILABLE;
    return new NativeMeetingAvailability(true, (Boolean) capability.opt("schedulingEnabled"), (Boolean) capability.opt("mediaEnabled"));
  }
  /**
   * A RuntimeException from the platform query is treated as unsupported.
   */
  static boolean nativeMediaAbiSupported() {
    try {
      boolean sixtyFourBit = android.os.Process.is64Bit();
      return nativeMediaAbiSupported(sixtyFourBit, sixtyFourBit ? Build.SUPPORTED_64_BIT_ABIS : Build.SUPPORTED_32_BIT_ABIS);
    } catch (RuntimeException ignored) {
      return false;
    }
  }
  /**
   * Only the first listed ABI counts: a 64-bit process with {"x86_64","arm64-v8a"} passes, while a
   * 32-bit one with {"x86","armeabi-v7a"} fails.
   */
  static boolean nativeMediaAbiSupported(boolean sixtyFourBit, String[] supported) {
    if (supported == null || supported.length == 0) return false;
    String primary = supported[0];
    return sixtyFourBit
      ? "arm64-v8a".equals(primary) || "x86_64".equals(primary)
      : "armeabi-v7a".equals(primary);
  }
  /**
   * The language is chosen by the prefix of the lowercased tag, so "zh-TW" matches zh; null or an
   * unlisted language falls back to English. linkageFailure picks the load-failure wording over
   * the unsupported-architecture wording.
   */
  static String nativeMediaUnavailable(String language, boolean linkageFailure) {
    String locale=language==null?"en":language.toLowerCase(Locale.ROOT);
    if(linkageFailure) {
      if(locale.startsWith("zh")) return "此设备的原生会议媒体加载失败。已禁止后续媒体尝试；清理可能尚未完成。";
      if(locale.startsWith("es")) return "Falló el medio nativo de reuniones en este dispositivo. Se desactivaron más intentos; la limpieza puede estar incompleta.";
      if(locale.startsWith("ko")) return "이 기기에서 기본 회의 미디어를 불러오지 못했습니다. 추가 미디어 시도가 차단되었으며 정리가 완료되지 않았을 수 있습니다.";
      if(locale.startsWith("vi")) return "Không tải được phương tiện họp gốc trên thiết bị này. Đã chặn lần thử tiếp theo; việc dọn dẹp có thể chưa hoàn tất.";
      return "Native meeting media failed on this device. Further media attempts are disabled; cleanup may be incomplete.";
    }
    if(locale.startsWith("zh")) return "此应用不支持当前进程架构的会议媒体。未启动麦克风或摄像头。";
    if(locale.startsWith("es")) return "Esta app no admite medios de reunión en la arquitectura actual. No se activó el micrófono ni la cámara.";
    if(locale.startsWith("ko")) return "현재 프로세서 구조에서 이 앱의 회의 미디어를 지원하지 않습니다. 마이크나 카메라를 시작하지 않았습니다.";
    if(locale.startsWith("vi")) return "Ứng dụng không hỗ trợ phương tiện họp trên kiến trúc hiện tại. Chưa bật micrô hoặc máy ảnh.";
    return "Meeting media is unsupported for this app's current process architecture. No microphone or camera was started.";
  }
  /**
   * A meeting is editable only if the caller hosts it, it is scheduled and reschedulable, its code
   * is exactly nine digits and its revision is a valid non-negative int.
   */
  static boolean editable(JSONObject meeting) {
    return meeting != null && Boolean.TRUE.equals(meeting.opt("host")) && Boolean.TRUE.equals(meeting.opt("scheduled"))
      && meeting.opt("code") instanceof String && ((String) meeting.opt("code")).matches("[0-9]{9}")
      && Boolean.TRUE.equals(meeting.opt("canReschedule")) && revision(meeting.opt("revision")) >= 0;
  }
  private static int revision(Object value) {
    if(!(value instanceof Number)) return -1;
    Number candidate=(Number)value; double number=candidate.doubleValue();
    // For example, 3 and 3.0 give 3, while 3.5, -1 and Integer.MAX_VALUE each give -1.
    return number == candidate.longValue() && number >= 0 && number < Integer.MAX_VALUE ? (int)number : -1;
  }
  static JSONObject cancelBody(JSONObject meeting) throws Exception {
    if(!editable(meeting)) throw new IllegalArgumentException("Invalid appointment");
    // The current revision goes out as expectedRevision, which cancelled later compares against
    // the reply.
    return new JSONObject().put("code", meeting.getString("code")).put("expectedRevision", revision(meeting.opt("revision")));
  }
  /**
   * A cancel reply is accepted only with no token, url, state or passcode, cancelled true,
   * duplicate a boolean, the same code, and a revision exactly one above expectedRevision, so
   * expectedRevision 4 needs revision 5.
   */
  static boolean cancelled(JSONObject response, JSONObject request) {
    return response != null && request != null && !response.has("token") && !response.has("url")
      && !response.has("state") && !response.has("passcode")
      && Boolean.TRUE.equals(response.opt("cancelled")) && response.opt("duplicate") instanceof Boolean
      && request.optString("code").equals(response.opt("code")) && revision(request.opt("expectedRevision")) >= 0
      && response.opt("revision") instanceof Number && ((Number) response.opt("revision")).doubleValue() == revision(request.opt("expectedRevision")) + 1L;
  }
  /** Rejects any link, passcode, revision, or echo contradiction in the response. */
  static boolean saved(String action, JSONObject response, JSONObject request) {
    if(response == null || request == null || response.has("token") || response.has("url") || response.has("state")
     || !(response.opt("code") instanceof String) || !((String) response.opt("code")).matches("[0-9]{9}")) return false;
    // A duplicate schedule reply must hold nothing but code and duplicate; any extra field rejects
    // it.
    if(action.equals("schedule") && Boolean.TRUE.equals(response.opt("duplicate"))) return response.length()==2;
    if(!Boolean.TRUE.equals(response.opt("scheduled")) || !(request.opt("title") instanceof String)
     || !(request.opt("timeZone") instanceof String)
     || !Objects.equals(request.opt("title"), response.opt("title"))
     || !Objects.equals(request.opt("timeZone"), response.opt("timeZone"))) return false;
    try {
      // Both times must name the same instant, and below, the requested text must equal the echo
      // once all-zero fractional seconds are dropped, so an echo ending ".000Z" matches a request
      // ending "Z" with the same digits before it.
      if(NativeMeetingSchedule.instant(request.getString("startsAt"))
          != NativeMeetingSchedule.instant(response.getString("startsAt"))
       || NativeMeetingSchedule.instant(request.getString("endsAt"))
          != NativeMeetingSchedule.instant(response.getString("endsAt"))) return false;
      for(String field : new String[]{"startsAt","endsAt"}) {
        String requested=request.getString(field), echoed=response.getString(field);
        if(!requested.equals(echoed.replaceFirst("\\.0+Z$", "Z"))) return false;
      }
      // A fresh schedule must report duplicate as false and return a six-digit passcode.
      if(action.equals("schedule")) return Boolean.FALSE.equals(response.opt("duplicate")) && response.opt("passcode") instanceof String
        && ((String) response.opt("passcode")).matches("[0-9]{6}");
      // Any other action passes only as reschedule, with the same code and a revision one above
      // expectedRevision; a missing time field or an unparseable time is caught and rejects the
      // reply.
      return action.equals("reschedule") && request.optString("code").equals(response.opt("code"))
        && revision(request.opt("expectedRevision")) >= 0
        && response.opt("revision") instanceof Number
        && ((Number) response.opt("revision")).doubleValue() == revision(request.opt("expectedRevision")) + 1L;
    } catch(Exception invalidEcho) { return false; }
  }
}
