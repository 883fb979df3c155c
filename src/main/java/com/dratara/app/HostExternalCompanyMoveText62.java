/*
 * Maps a language tag and a message key to fixed user-facing text for the screen that approves a
 * pending company move of a device, with Chinese, Spanish, Korean, Vietnamese and English wording.
 * The static text method normalizes the tag, picks one language branch by prefix, and returns the
 * string for the key from that branch's switch. English is the fallback for a null tag or any tag
 * that matches no other prefix. No state is kept between calls, so callers may ask for any key in
 * any order.
 */
package com.dratara.app;

import java.util.Locale;

/**
 * Locally supplied text for the company-move approval screen.
 */
final class HostExternalCompanyMoveText62 {
    /**
     * Twelve message slots, each with a case in every language branch below; a new constant needs
     * a case in all five switches, or a lookup for it falls through to the exception at the end of
     * text.
     */
    enum Key {
        REVIEW, LOGIN, EMAIL, PASSWORD, MFA, HINT,
        CONFIRM, PENDING, EMPTY, HELD, CANCELLED, COMPLETE
    }

    /**
     * The private constructor keeps this a static lookup holder with no instances.
     */
    private HostExternalCompanyMoveText62() {}

    /**
     * Returns the text for key in the language chosen by the prefix of language; a null key fails
     * at the first switch with a NullPointerException, never reaching the IllegalArgumentException
     * below.
     */
    static String text(String language, Key key) {
        // A null tag means English; Locale.ROOT makes the lowercasing independent of the device's
        // default locale, so "ZH-Hant" becomes "zh-hant" the same way on every device.
        String normalized = language == null ? "en"
                : language.toLowerCase(Locale.ROOT);
        // Prefix matching lets regional tags share one branch: "zh-TW" and "zh-CN" both get this
        // Chinese text, and "es-MX" later gets the Spanish text.
        if (normalized.startsWith("zh")) {
            switch (key) {
                case REVIEW: return "审核公司设备移动";
                case LOGIN: return "请求移动的公司账户";
                case EMAIL: return "请求账户邮箱";
                case PASSWORD: return "密码";
                case MFA: return "验证码（如需要）";
                case HINT: return "使用发起移动请求的账户登录。仅批准此设备的原始待处理请求；不会新建请求、重置设备或更换密钥。先停止本机远程支持。";
                case CONFIRM: return "批准选中的原始请求";
                case PENDING: return "读取原始待处理请求并等待本机确认…";
                case EMPTY: return "该请求账户没有可批准的原始请求。返回公司设备页面创建明确的移动请求。";
                case HELD: return "移动结果尚未确认。原始设备、凭据、密钥和请求均已保留；不自动重试或创建替代请求。核实当前公司权限并恢复原始操作。";
                case CANCELLED: return "未批准任何移动请求；此操作未取消服务器上的原始请求。";
                case COMPLETE: return "原始请求和目标公司身份已验证。远程控制仍需新的权限检查和正常 Android 授权。";
                default: break;
            }
        } else if (normalized.startsWith("es")) {
            switch (key) {
                case REVIEW: return "Revisar traslado de empresa";
                case LOGIN: return "Cuenta que solicitó el traslado";
                case EMAIL: return "Correo de la cuenta solicitante";
                case PASSWORD: return "Contraseña";
                case MFA: return "Código de verificación, si se requiere";
                case HINT: return "Inicie sesión con la cuenta que solicitó el traslado. Solo se aprobará la solicitud original de este dispositivo; no se creará otra ni se cambiarán el dispositivo o sus claves. Detenga primero el soporte remoto local.";
                case CONFIRM: return "Aprobar solicitud original seleccionada";
                case PENDING: return "Leyendo solicitudes originales y esperando confirmación local…";
                case EMPTY: return "No hay solicitudes originales para esta cuenta. Cree una solicitud explícita en Dispositivos de la empresa.";
                case HELD: return "El resultado no está confirmado. Se conservan el dispositivo, credencial, claves y solicitud originales; no hay reintento automático ni solicitud sustituta. Verifique los permisos actuales y recupere la operación original.";
                case CANCELLED: return "No se aprobó ningún traslado; la solicitud original del servidor no se canceló.";
                case COMPLETE: return "Se verificaron la solicitud original y la identidad de la empresa de destino. El control remoto aún requiere permisos nuevos y el consentimiento normal de Android.";
                default: break;
            }
        } else if (normalized.startsWith("ko")) {
            switch (key) {
                case REVIEW: return "회사 이동 요청 검토";
                case LOGIN: return "이동을 요청한 계정";
                case EMAIL: return "요청 계정 이메일";
                case PASSWORD: return "비밀번호";
                case MFA: return "필요한 경우 인증 코드";
                case HINT: return "이동을 요청한 계정으로 로그인하세요. 이 기기의 원래 대기 요청만 승인하며 대체 요청, 기기 초기화 또는 새 키를 만들지 않습니다. 먼저 이 기기의 원격 지원을 중지하세요.";
                case CONFIRM: return "선택한 원래 요청 승인";
                case PENDING: return "원래 요청을 읽고 기기에서 확인을 기다리는 중…";
                case EMPTY: return "이 요청 계정의 원래 대기 요청이 없습니다. 회사 기기에서 이동을 명시적으로 요청하세요.";
                case HELD: return "이동 결과가 확인되지 않았습니다. 원래 기기, 자격 증명, 키 및 요청은 유지되며 자동 재시도나 대체 요청은 없습니다. 현재 회사 권한을 확인하고 원래 작업을 복구하세요.";
                case CANCELLED: return "이동을 승인하지 않았으며 서버의 원래 요청을 취소하지 않았습니다.";
                case COMPLETE: return "원래 요청과 대상 회사의 기기 신원을 확인했습니다. 원격 제어에는 새 권한 확인과 일반적인 Android 동의가 여전히 필요합니다.";
                default: break;
            }
        } else if (normalized.startsWith("vi")) {
            switch (key) {
                case REVIEW: return "Xem yêu cầu chuyển công ty";
                case LOGIN: return "Tài khoản đã yêu cầu chuyển";
                case EMAIL: return "Email tài khoản yêu cầu";
                case PASSWORD: return "Mật khẩu";
                case MFA: return "Mã xác minh nếu cần";
                case HINT: return "Đăng nhập bằng tài khoản đã yêu cầu chuyển. Chỉ duyệt yêu cầu gốc của thiết bị này; không tạo yêu cầu thay thế, đặt lại thiết bị hoặc đổi khóa. Dừng hỗ trợ từ xa trên máy trước.";
                case CONFIRM: return "Duyệt yêu cầu gốc đã chọn";
                case PENDING: return "Đang đọc yêu cầu gốc và chờ xác nhận trên máy…";
                case EMPTY: return "Không có yêu cầu gốc cho tài khoản này. Tạo yêu cầu chuyển rõ ràng trong Thiết bị công ty.";
                case HELD: return "Chưa xác nhận kết quả. Thiết bị, thông tin đăng nhập, khóa và yêu cầu gốc được giữ nguyên; không tự thử lại hoặc tạo yêu cầu thay thế. Kiểm tra quyền công ty hiện tại và khôi phục thao tác gốc.";
                case CANCELLED: return "Không duyệt yêu cầu chuyển; yêu cầu gốc trên máy chủ không bị hủy.";
                case COMPLETE: return "Đã xác minh yêu cầu gốc và công ty đích. Điều khiển từ xa vẫn cần kiểm tra quyền mới và sự đồng ý thông thường của Android.";
                default: break;
            }
        } else {
            // Any tag not starting with zh, es, ko or vi, for example "fr" or "en-US", lands in
            // this English branch.
            switch (key) {
                case REVIEW: return "Review company move requests";
                case LOGIN: return "Account that requested this move";
                case EMAIL: return "Requesting account email";
                case PASSWORD: return "Password";
                case MFA: return "Verification code, if required";
                case HINT: return "Sign in with the account that requested the move. Approve only this device’s original pending request; no replacement request, device reset or new key will be created. Stop local remote support first.";
                case CONFIRM: return "Approve selected original request";
                case PENDING: return "Reading original requests and waiting for local confirmation…";
                case EMPTY: return "No original pending requests exist for this requesting account. Create an explicit move from Company devices.";
                case HELD: return "The move is not confirmed. The original device, credential, keys and request are retained; no automatic retry or replacement request. Check current company permissions and recover the original operation.";
                case CANCELLED: return "No move was approved; the original server request was not cancelled.";
                case COMPLETE: return "The original request and destination company identity were verified. Remote control still requires fresh access checks and normal Android consent.";
                default: break;
            }
        }
        // Reached only when the chosen branch has no case for key, because every mapped case
        // returns directly and each default only breaks out of its switch.
        throw new IllegalArgumentException("Unmapped key");
    }
}
