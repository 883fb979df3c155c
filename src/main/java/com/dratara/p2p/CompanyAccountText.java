/*
 * Supplies localized strings for company-code entry, join status and settings links, and
 * normalizes the optional company code typed at sign-up. text picks one of five languages from a
 * language-tag prefix and indexes a per-key array ordered English, Chinese, Spanish, Korean,
 * Vietnamese. normalizedCode returns the empty string for no code, or the eight-character code
 * without its hyphen.
 */
package com.dratara.p2p;

import java.util.Locale;

/** English, Chinese, Spanish, Korean and Vietnamese copy for company workspace and account-entry controls. */
public final class CompanyAccountText {
  private CompanyAccountText() {}

  public static String normalizedCode(String value) {
    // Null and whitespace-only input both become the empty string, meaning no code was given.
    var raw = value == null ? "" : value.strip();
    // Rejecting non-ASCII before upper-casing stops a character that Unicode case mapping could
    // turn into an ASCII letter from entering a code.
    if (raw.chars().anyMatch(character -> character > 127))
      throw new IllegalArgumentException("Invalid company code");
    var code = raw.toUpperCase(Locale.ROOT);
    if (code.isEmpty())
      return "";
    // Accepts eight characters from an alphabet without I, O, 0 and 1, plain or split 4-4 by one
    // hyphen; " abcd-2345 " becomes "ABCD-2345" and returns "ABCD2345", while "ABCD-1234" fails
    // because 1 is excluded.
    if (!code.matches("[A-HJ-NP-Z2-9]{8}|[A-HJ-NP-Z2-9]{4}-[A-HJ-NP-Z2-9]{4}"))
      throw new IllegalArgumentException("Invalid company code");
    return code.replace("-", "");
  }

  /**
   * Each key needs a case in text; the switch expression there has no default, so a new key
   * without one will not compile.
   */
  public enum Key {
    CODE, CODE_HELP, INVALID_CODE, JOIN_PENDING, JOIN_ACTIVE, JOIN_INVITED, JOIN_UNCONFIRMED,
    COMPANY_SETTINGS, ACCOUNT_SETTINGS,
    BROWSER_HELP
  }

  public static String text(String language, Key key) {
    // Languages are chosen by prefix, so "zh-TW" and "zh_CN" give Chinese, "ES" gives Spanish
    // after lower-casing, and an unmatched tag such as "fr" or an empty string falls back to
    // English at index 0.
    var code = language == null ? "en" : language.toLowerCase(Locale.ROOT);
    var locale = code.startsWith("zh") ? 1 : code.startsWith("es") ? 2 :
        code.startsWith("ko") ? 3 : code.startsWith("vi") ? 4 : 0;
    // Every case builds a five-element array indexed by locale, so adding a language means adding
    // an entry to every array and extending the prefix chain above, in the same position.
    return switch (key) {
      case CODE -> new String[] { "Company code (optional)", "公司代码（可选）", "Código de empresa (opcional)",
          "회사 코드(선택 사항)", "Mã công ty (không bắt buộc)" }[locale];
      case CODE_HELP -> new String[] {
          "Have a company code? Request to join after sign-up. You will have no company access until approved.",
          "已有公司代码？注册后申请加入。获得批准前，您不会拥有公司访问权限。",
          "¿Tiene un código? Solicite unirse tras registrarse. No tendrá acceso hasta recibir aprobación.",
          "회사 코드가 있나요? 가입 후 참여를 요청하세요. 승인 전에는 회사 접근 권한이 없습니다.",
          "Có mã công ty? Yêu cầu tham gia sau khi đăng ký. Bạn chưa có quyền truy cập cho đến khi được duyệt." }[locale];
      case INVALID_CODE -> new String[] {
          "Enter the eight-character company code, for example ABCD-2345, or leave it blank.",
          "请输入八位公司代码（例如 ABCD-2345），或留空。",
          "Introduzca el código de ocho caracteres, por ejemplo ABCD-2345, o déjelo vacío.",
          "8자리 회사 코드(예: ABCD-2345)를 입력하거나 비워 두세요.",
          "Nhập mã công ty tám ký tự, ví dụ ABCD-2345, hoặc để trống." }[locale];
      case JOIN_PENDING -> new String[] {
          "Company join request sent. Approval is required before company access.",
          "公司加入申请已发送。公司访问需要先获得批准。",
          "Solicitud enviada. Se requiere aprobación para acceder a la empresa.",
          "회사 참여 요청을 보냈습니다. 회사 접근에는 승인이 필요합니다.",
          "Đã gửi yêu cầu tham gia. Cần được duyệt trước khi truy cập công ty." }[locale];
      case JOIN_ACTIVE -> new String[] {
          "Your company membership is active. Your current role determines your access.",
          "您的公司成员资格已生效。当前角色决定您的访问权限。",
          "Su membresía está activa. Su rol actual determina el acceso.",
          "회사 멤버십이 활성 상태입니다. 현재 역할에 따라 접근 권한이 결정됩니다.",
          "Tư cách thành viên đã hoạt động. Vai trò hiện tại xác định quyền truy cập." }[locale];
      case JOIN_INVITED -> new String[] {
          "An existing company invitation still needs your acceptance in Company Settings.",
          "已有公司邀请仍需要您在公司设置中接受。",
          "Debe aceptar la invitación existente en Configuración de empresa.",
          "기존 회사 초대는 회사 설정에서 수락해야 합니다.",
          "Bạn vẫn cần chấp nhận lời mời hiện có trong Cài đặt công ty." }[locale];
      case JOIN_UNCONFIRMED -> new String[] {
          "Your account was created, but the company join request is not confirmed. Check Company Settings before retrying.",
          "账户已创建，但公司加入申请尚未确认。请先检查公司设置，再重试。",
          "Su cuenta se creó, pero la solicitud no está confirmada. Revise Configuración de empresa antes de reintentar.",
          "계정은 생성되었지만 회사 참여 요청은 확인되지 않았습니다. 재시도 전에 회사 설정을 확인하세요.",
          "Tài khoản đã được tạo nhưng yêu cầu tham gia chưa được xác nhận. Kiểm tra Cài đặt công ty trước khi thử lại." }[locale];
      case COMPANY_SETTINGS -> new String[] { "Open Company Settings", "打开公司设置", "Abrir Configuración de empresa",
          "회사 설정 열기", "Mở Cài đặt công ty" }[locale];
      case ACCOUNT_SETTINGS -> new String[] { "Default company settings", "默认公司设置", "Empresa predeterminada",
          "기본 회사 설정", "Cài đặt công ty mặc định" }[locale];
      case BROWSER_HELP -> new String[] {
          "Company approvals and your default company are managed in the website. Sign in there separately; app credentials are never sent in the link.",
          "公司审批和默认公司在网站中管理。请单独登录网站；链接不会携带应用凭据。",
          "Gestione las aprobaciones y la empresa predeterminada en el sitio. Inicie sesión por separado; el enlace nunca contiene credenciales.",
          "회사 승인 및 기본 회사는 웹사이트에서 관리합니다. 별도로 로그인하세요. 링크에는 앱 인증 정보가 포함되지 않습니다.",
          "Quản lý phê duyệt và công ty mặc định trên trang web. Đăng nhập riêng; liên kết không gửi thông tin đăng nhập của ứng dụng." }[locale];
    };
  }
}
