/*
 * Supplies the user-facing strings for the native calling screens in five languages, and maps call
 * error reasons to those strings. A caller picks a message by Key and passes a language tag. text
 * turns the tag into a column and reads the row at the key's ordinal, so the enum and the table
 * are linked only by position. error turns a reason string into a Key that text can then render.
 */
package com.dratara.app;

import java.util.Locale;

final class NativeCallText {
    /**
     * Declaration order is the row index into ROWS. Inserting, removing or reordering a constant
     * without moving the matching row shifts every later message. A constant with no matching row
     * makes text throw ArrayIndexOutOfBoundsException.
     */
    enum Key {
        CALLS, VOICE, VIDEO, CLOSE, INTRO, SIGN_IN, REFRESH, EMPTY,
        INCOMING, OUTGOING, ANSWER, DECLINE, END, CONNECTING, CONNECTED,
        MIC_ON, MIC_OFF, CAMERA_ON, CAMERA_OFF, PERMISSION, ENDED, FAILED,
        RELAY, BUSY, MISSED, DECLINED, FOREGROUND, MEDIA_OFF, RECONNECTING,
        INVALID, CALL, CONTACT, UNAVAILABLE
    }

    /**
     * Holds one row per Key, in enum order. Each row has exactly five entries ordered English,
     * Chinese, Spanish, Korean, Vietnamese, matching the column numbers chosen in text. A new
     * language needs a new entry in every row, or lookups for it fail on the shorter rows.
     */
    private static final String[][] ROWS = {
            {"Calls", "通话", "Llamadas", "통화", "Cuộc gọi"},
            {"Voice call", "语音通话", "Llamada de voz", "음성 통화", "Gọi thoại"},
            {"Video call", "视频通话", "Videollamada", "영상 통화", "Gọi video"},
            {"Close", "关闭", "Cerrar", "닫기", "Đóng"},
            {"Call a company contact. Calls ring here while this page is open.",
                    "向公司联系人拨打电话。此页面打开时可接听来电。",
                    "Llama a un contacto de empresa. Las llamadas suenan con esta página abierta.",
                    "회사 연락처에 전화하세요. 이 화면이 열려 있을 때 전화가 울립니다.",
                    "Gọi liên hệ công ty. Cuộc gọi đổ chuông khi trang này đang mở."},
            {"Sign in to Front Support to use calls.", "请登录 Front Support 后使用通话。",
                    "Inicia sesión para llamar.", "통화하려면 Front Support에 로그인하세요.",
                    "Đăng nhập Front Support để gọi."},
            {"Refresh", "刷新", "Actualizar", "새로 고침", "Làm mới"},
            {"No active calls. Select a contact in Connect to call them.",
                    "暂无通话。在交流页面选择联系人后拨打。",
                    "Sin llamadas activas. Elige un contacto en Conectar.",
                    "진행 중인 통화가 없습니다. Connect에서 연락처를 선택하세요.",
                    "Chưa có cuộc gọi. Chọn liên hệ trong Kết nối để gọi."},
            {"Incoming call", "来电", "Llamada entrante", "수신 전화", "Cuộc gọi đến"},
            {"Calling…", "正在呼叫…", "Llamando…", "전화 거는 중…", "Đang gọi…"},
            {"Answer", "接听", "Responder", "받기", "Trả lời"},
            {"Decline", "拒接", "Rechazar", "거절", "Từ chối"},
            {"End call", "结束通话", "Finalizar", "통화 종료", "Kết thúc"},
            {"Connecting directly…", "正在直接连接…", "Conectando directamente…",
                    "직접 연결 중…", "Đang kết nối trực tiếp…"},
            {"Encrypted direct call connected", "加密直连通话已连接",
                    "Llamada directa cifrada conectada", "암호화 직접 통화 연결됨",
                    "Đã kết nối cuộc gọi trực tiếp mã hóa"},
            {"Turn microphone on", "打开麦克风", "Activar micrófono", "마이크 켜기", "Bật micrô"},
            {"Mute microphone", "关闭麦克风", "Silenciar micrófono", "마이크 끄기", "Tắt micrô"},
            {"Turn camera on", "打开摄像头", "Activar cámara", "카메라 켜기", "Bật máy ảnh"},
            {"Turn camera off", "关闭摄像头", "Apagar cámara", "카메라 끄기", "Tắt máy ảnh"},
            {"Permission was not granted. Listening remains available.",
                    "未授予权限，仍可收听。", "Permiso no concedido. Puedes seguir escuchando.",
                    "권한이 허용되지 않았습니다. 듣기는 계속 가능합니다.", "Chưa cấp quyền. Vẫn có thể nghe."},
            {"Call ended", "通话已结束", "Llamada finalizada", "통화 종료됨", "Đã kết thúc cuộc gọi"},
            {"Could not complete the call. Check your connection and try again.",
                    "无法完成通话。请检查连接后重试。",
                    "No se pudo completar. Comprueba la conexión y reintenta.",
                    "통화를 완료하지 못했습니다. 연결을 확인하고 다시 시도하세요.",
                    "Không thể hoàn tất. Kiểm tra kết nối và thử lại."},
            {"Could not establish a direct connection. A relay may be required; none is configured for contact calls.",
                    "无法建立直接连接。可能需要中继，目前联系人通话未配置中继。",
                    "No se pudo conectar directamente. Puede necesitarse un relé; las llamadas no tienen uno configurado.",
                    "직접 연결을 설정하지 못했습니다. 릴레이가 필요할 수 있으나 연락처 통화에는 설정되지 않았습니다.",
                    "Không thể kết nối trực tiếp. Có thể cần chuyển tiếp; cuộc gọi hiện chưa cấu hình."},
            {"One participant is already in a call.", "其中一位用户正在通话。",
                    "Un participante ya está en una llamada.", "참가자가 이미 통화 중입니다.",
                    "Một người đang trong cuộc gọi."},
            {"Missed call", "未接来电", "Llamada perdida", "부재중 전화", "Cuộc gọi nhỡ"},
            {"Call declined", "通话已拒接", "Llamada rechazada", "통화 거절됨", "Đã từ chối cuộc gọi"},
            {"Leaving this page ends the call and stops microphone and camera. Closed-app ringing is not available yet.",
                    "离开此页面会结束通话并停止麦克风和摄像头。暂不支持关闭应用后的来电。",
                    "Al salir se termina la llamada y se apagan micrófono y cámara. No hay llamadas con la app cerrada.",
                    "이 화면을 나가면 통화와 마이크·카메라가 종료됩니다. 앱 종료 후 수신은 아직 지원되지 않습니다.",
                    "Rời trang sẽ kết thúc cuộc gọi và tắt micrô, máy ảnh. Chưa có đổ chuông khi đóng ứng dụng."},
            {"Microphone and camera start off. Turn them on when you are ready.",
                    "麦克风和摄像头默认关闭。准备好后可打开。",
                    "Micrófono y cámara empiezan apagados. Actívalos cuando quieras.",
                    "마이크와 카메라는 꺼진 상태로 시작합니다. 준비되면 켜세요.",
                    "Micrô và máy ảnh mặc định tắt. Bật khi sẵn sàng."},
            {"Connection interrupted. Trying to recover…", "连接中断，正在恢复…",
                    "Conexión interrumpida. Intentando recuperar…",
                    "연결이 끊겼습니다. 복구 시도 중…", "Kết nối gián đoạn. Đang khôi phục…"},
            {"Invalid or unauthorized call.", "无效或未授权的通话。",
                    "Llamada inválida o no autorizada.", "유효하지 않거나 권한이 없는 통화입니다.",
                    "Cuộc gọi không hợp lệ hoặc chưa được phép."},
            {"Call", "通话", "Llamar", "전화", "Gọi"},
            {"Company contact", "公司联系人", "Contacto de empresa", "회사 연락처", "Liên hệ công ty"},
            {"This device could not start microphone or camera. You can keep listening.",
                    "此设备无法启动麦克风或摄像头，仍可收听。",
                    "No se pudo iniciar micrófono o cámara. Puedes escuchar.",
                    "마이크 또는 카메라를 시작하지 못했습니다. 계속 들을 수 있습니다.",
                    "Thiết bị không thể bật micrô hoặc máy ảnh. Vẫn có thể nghe."}
    };

    /**
     * Returns the message for key in the language named by a tag, falling back to English for null
     * or unsupported tags.
     */
    static String text(String language, Key key) {
        // Lower-casing with Locale.ROOT keeps the prefix checks independent of the device locale;
        // for example, "ZH-Hans" becomes "zh-hans".
        String tag = language == null ? "en" : language.toLowerCase(java.util.Locale.ROOT);
        // Only the leading letters count, so regional variants share a column. "zh-TW" and "zh-CN"
        // both give 1 and "es-MX" gives 2, while "fr-FR" or "pt" fall through to 0, English.
        int column = tag.startsWith("zh") ? 1 : tag.startsWith("es") ? 2
                : tag.startsWith("ko") ? 3 : tag.startsWith("vi") ? 4 : 0;
        // The column is always 0 to 4 and the row is the enum ordinal, so the lookup stays in
        // bounds as long as ROWS has a five-entry row for every Key.
        return ROWS[key.ordinal()][column];
    }

    /**
     * Maps a reason string to the Key whose text explains the failure to the user.
     */
    static Key error(String reason) {
        // Calling equals on the literals means a null reason just fails both tests. Null and any
        // unrecognised code, such as "timeout", yield the generic FAILED message, and only the
        // busy and sign-in codes get their own text.
        return "participant_busy".equals(reason) ? Key.BUSY
                : "account_required".equals(reason) ? Key.SIGN_IN : Key.FAILED;
    }
}
