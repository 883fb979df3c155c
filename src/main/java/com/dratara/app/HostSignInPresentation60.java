/*
 * Supplies the sign-in screen's static text and one gating check. The error, recovery,
 * cancellation and ID-restore messages each choose a language the same way: the tag is lowercased
 * with the root locale and matched by prefix. So "zh-CN" and "ZH" both pick Chinese, while null or
 * any unmatched tag gets English. The message builders do not call one another; callers decide
 * which one to show, and only error hands anything on, to MfaText.
 */
package com.dratara.app;

import com.dratara.p2p.MfaText;

import java.util.Locale;

final class HostSignInPresentation60 {
    private HostSignInPresentation60() {}

    /**
     * Returns true only when every flag is false. A loaded canonical record, any of the five
     * outstanding operations, or a held guard each forbids keeping the draft password on its own.
     * For example, all inputs false except guardHeld gives false.
     */
    static boolean mayRetainAliasDraftPassword(boolean canonicalAlreadyLoaded, boolean accountRequestOutstanding,
                                               boolean userAuthorizationOutstanding, boolean processAccountOutstanding,
                                               boolean permissionUpgradeOutstanding, boolean coldStartSignInOutstanding,
                                               boolean guardHeld) {
        return !(canonicalAlreadyLoaded
                || accountRequestOutstanding
                || userAuthorizationOutstanding
                || processAccountOutstanding
                || permissionUpgradeOutstanding
                || coldStartSignInOutstanding
                || guardHeld);
    }

    static String email(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Only a 401 status paired with the invalid_credentials code gets the localized
     * wrong-credentials text here. Any other status or code, including a 401 with a different
     * code, is passed to MfaText.error with the caller's language and code unchanged.
     */
    static String error(String language, int authenticationStatus, String code) {
        if (authenticationStatus == 401 && "invalid_credentials".equals(code)) {
            // Lowercasing first makes the prefix checks case-insensitive, so "Es-MX" selects
            // Spanish and "en-GB" or "fr" reaches the English fallback.
            String l = language == null ? "en" : language.toLowerCase(Locale.ROOT);
            if (l.startsWith("zh")) {
                return "邮箱或密码不正确。请检查后重新登录。";
            }
            if (l.startsWith("es")) {
                return "El correo o la contraseña son incorrectos. Compruébalos y vuelve a iniciar sesión.";
            }
            if (l.startsWith("ko")) {
                return "이메일 또는 비밀번호가 올바르지 않습니다. 확인한 후 다시 로그인하세요.";
            }
            if (l.startsWith("vi")) {
                return "Email hoặc mật khẩu không đúng. Kiểm tra rồi đăng nhập lại.";
            }
            return "The email or password is incorrect. Check them and sign in again.";
        }
        return MfaText.error(language, code);
    }
    enum Hold {
        CANCELLED,
        RECOVERY,
        ORIGINAL_ID_RESTORED61,
        ID_RESTORE_UNCONFIRMED61
    }

    /**
     * Same language rules as error. Every variant says the stored ID, key, connection and company
     * are unchanged, and asks for a restart before retrying.
     */
    static String recovery(String language) {
        String l = language == null ? "en" : language.toLowerCase(Locale.ROOT);
        if (l.startsWith("zh")) {
            return "无法安全验证此次登录。已保存的设备 ID、密钥、连接和公司均未更改。请重启应用后重试；如果仍然失败，请联系支持人员。";
        }
        if (l.startsWith("es")) {
            return "No se pudo verificar este inicio de sesión. El ID, la clave, la conexión y la empresa guardados no han cambiado. Reinicia la aplicación antes de reintentar; si vuelve a fallar, contacta con soporte.";
        }
        if (l.startsWith("ko")) {
            return "로그인을 안전하게 확인하지 못했습니다. 저장된 기기 ID, 키, 연결 및 회사는 변경되지 않았습니다. 앱을 재시작한 후 다시 시도하고, 계속 실패하면 지원팀에 문의하세요.";
        }
        if (l.startsWith("vi")) {
            return "Không thể xác minh an toàn lần đăng nhập này. ID thiết bị, khóa, kết nối và công ty đã lưu không thay đổi. Hãy khởi động lại ứng dụng trước khi thử lại; nếu vẫn lỗi, hãy liên hệ hỗ trợ.";
        }
        return "This sign-in could not be safely verified. Your saved device ID, key, connection and company are unchanged. Restart the app before trying again; if it still fails, contact support.";
    }

    /**
     * settingsSaved chooses between two message sets before the language is checked. True reports
     * the original ID as restored and asks for one close-and-reopen. False reports that the save
     * could not be confirmed and warns against reinstalling or clearing data. Both branches use
     * the same prefix and English fallback rules.
     */
    static String restoredOriginalId61(String language, boolean settingsSaved) {
        String l = language == null ? "en" : language.toLowerCase(Locale.ROOT);
        if (settingsSaved) {
            if (l.startsWith("zh")) {
                return "已恢复已保存连接对应的原有设备 ID。密钥、加密凭据、访客记录及公司均未更改，未创建新设备。此次登录已结束；请关闭并重新打开应用，使用原有注册继续登录。仍需验证公司成员资格及现有密钥。";
            }
            if (l.startsWith("es")) {
                return "Se restauró el ID de tu registro existente. La clave, credencial cifrada, registro de invitado y empresa no cambiaron; no se creó otro dispositivo. Este intento terminó. Cierra y abre la app una vez para iniciar sesión en el registro original. Aún se verifican la empresa y la clave existente.";
            }
            if (l.startsWith("ko")) {
                return "저장된 연결의 원래 기기 ID를 복원했습니다. 키, 암호화된 자격 증명, 게스트 기록 및 회사는 변경되지 않았으며 새 기기는 만들지 않았습니다. 이번 로그인은 종료됐습니다. 앱을 한 번 닫고 다시 열어 기존 등록으로 로그인하세요. 회사 자격과 기존 키는 계속 확인됩니다.";
            }
            if (l.startsWith("vi")) {
                return "Đã khôi phục ID đăng ký gốc của kết nối đã lưu. Khóa, thông tin mã hóa, bản ghi khách và công ty không đổi; không tạo thiết bị mới. Lần đăng nhập này đã kết thúc. Đóng rồi mở ứng dụng một lần để đăng nhập bản ghi gốc. Vẫn phải xác minh công ty và khóa hiện có.";
            }
            return "Your original device ID was restored from the saved connection. The key, encrypted credential, Guest record and company were not changed; no new device was created. This sign-in attempt ended. Close and reopen the app once to sign in to the original registration. Company eligibility and the existing key still need verification.";
        }
        if (l.startsWith("zh")) {
            return "已尝试恢复原有设备 ID，但无法确认保存结果。没有创建或替换设备、密钥、凭据或公司。请勿重装或清除数据；关闭并重新打开应用，若仍有问题请联系支持人员。";
        }
        if (l.startsWith("es")) {
            return "Se intentó restaurar el ID original, pero no se confirmó el guardado. No se creó ni reemplazó ningún dispositivo, clave, credencial o empresa. No reinstales ni borres datos. Cierra y abre la app; si persiste, contacta con soporte.";
        }
        if (l.startsWith("ko")) {
            return "원래 기기 ID 복원을 시도했지만 저장 결과를 확인하지 못했습니다. 기기, 키, 자격 증명 또는 회사를 새로 만들거나 대체하지 않았습니다. 재설치하거나 데이터를 지우지 말고 앱을 닫고 다시 열어 확인하세요. 문제가 계속되면 지원팀에 문의하세요.";
        }
        if (l.startsWith("vi")) {
            return "Đã thử khôi phục ID gốc nhưng chưa xác nhận lưu thành công. Không tạo hoặc thay thế thiết bị, khóa, thông tin hay công ty. Không cài lại hay xóa dữ liệu. Đóng rồi mở ứng dụng; liên hệ hỗ trợ nếu vẫn lỗi.";
        }
        return "Original device ID restoration was attempted, but its save could not be confirmed. No device, key, credential or company was created or replaced. Do not reinstall or clear data. Close and reopen the app; if verification still fails, contact support.";
    }

    /**
     * Cancellation text follows the same language rules and, like recovery, asks for a restart
     * before the next sign-in attempt.
     */
    static String cancelled(String language) {
        String l = language == null ? "en" : language.toLowerCase(Locale.ROOT);
        if (l.startsWith("zh")) {
            return "此次登录已取消。已保存的设备 ID、密钥、连接和公司均未更改。请重启应用后再尝试登录。";
        }
        if (l.startsWith("es")) {
            return "Este inicio de sesión se ha cancelado. El ID, la clave, la conexión y la empresa guardados no han cambiado. Reinicia la aplicación antes de volver a iniciar sesión.";
        }
        if (l.startsWith("ko")) {
            return "이번 로그인이 취소되었습니다. 저장된 기기 ID, 키, 연결 및 회사는 변경되지 않았습니다. 다시 로그인하기 전에 앱을 재시작하세요.";
        }
        if (l.startsWith("vi")) {
            return "Lần đăng nhập này đã bị hủy. ID thiết bị, khóa, kết nối và công ty đã lưu không thay đổi. Hãy khởi động lại ứng dụng trước khi đăng nhập lại.";
        }
        return "This sign-in was cancelled. Your saved device ID, key, connection and company are unchanged. Restart the app before signing in again.";
    }
}
