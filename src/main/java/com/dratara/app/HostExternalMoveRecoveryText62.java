/*
 * Supplies the five status and action strings for recovering a saved company device move, in
 * Chinese, Spanish, Korean, Vietnamese or English. The text method picks a string array by the
 * prefix of the language tag, falling back to English, and indexes that array by the key's
 * position in the enum. No state is shared between calls.
 */
package com.dratara.app;

import java.util.Locale;

/** Local-only wording for the saved company move recovery flow. */
final class HostExternalMoveRecoveryText62 {
    /**
     * Declaration order is the index into each words array, ACTION being 0 and HELD 4, so
     * reordering or inserting constants shifts every lookup unless all five arrays change in step.
     */
    enum Key { ACTION, PENDING, VERIFIED, COMPLETE, HELD }

    private HostExternalMoveRecoveryText62() {}

    static String text(String language, Key key) {
        // A null tag means English, and Locale.ROOT keeps the lowercasing independent of the
        // default locale before the prefix checks.
        String tag = language == null ? "en"
                : language.toLowerCase(Locale.ROOT);
        // A fresh array is built on each call; each one must hold exactly one entry per Key, in
        // Key order.
        String[] words;
        if (tag.startsWith("zh")) {
            words = new String[] {
                    "恢复已保存的公司设备移动",
                    "正在验证原始设备和公司移动…",
                    "原始移动已验证，正在确认设备身份…",
                    "设备身份已恢复。远程支持仍需要权限检查和 Android 授权。",
                    "尚未确认恢复。原始设备、凭据和密钥已保留。请关闭并重新打开应用后再明确重试；不要清除数据。"
            };
        } else if (tag.startsWith("es")) {
            words = new String[] {
                    "Recuperar traslado de empresa guardado",
                    "Verificando el dispositivo y traslado originales…",
                    "Traslado original verificado; confirmando identidad…",
                    "Identidad recuperada. El soporte sigue requiriendo permisos y consentimiento de Android.",
                    "No se confirmó la recuperación. Dispositivo, credencial y claves conservados. Cierre y abra la app antes de intentarlo de nuevo; no borre datos."
            };
        } else if (tag.startsWith("ko")) {
            words = new String[] {
                    "저장된 회사 기기 이동 복구",
                    "원래 기기와 회사 이동을 확인하는 중…",
                    "원래 이동 확인됨; 기기 신원을 확인하는 중…",
                    "기기 신원이 복구되었습니다. 원격 지원에는 권한 확인과 Android 동의가 필요합니다.",
                    "복구가 확인되지 않았습니다. 원래 기기, 자격 증명과 키는 유지됩니다. 데이터를 지우지 말고 앱을 닫고 다시 열어 명시적으로 재시도하세요."
            };
        } else if (tag.startsWith("vi")) {
            words = new String[] {
                    "Khôi phục lần chuyển công ty đã lưu",
                    "Đang xác minh thiết bị và lần chuyển gốc…",
                    "Đã xác minh lần chuyển gốc; đang xác nhận danh tính…",
                    "Đã khôi phục danh tính thiết bị. Hỗ trợ vẫn cần quyền truy cập và sự đồng ý của Android.",
                    "Chưa xác nhận khôi phục. Thiết bị, thông tin đăng nhập và khóa gốc được giữ nguyên. Đóng và mở lại ứng dụng trước khi thử lại; không xóa dữ liệu."
            };
        } else {
            // Fallback for a null tag and for any tag not starting with zh, es, ko or vi.
            words = new String[] {
                    "Recover saved company move",
                    "Verifying the original device and saved company move…",
                    "Original move verified; confirming current device identity…",
                    "Device identity recovered. Remote support still requires access checks and normal Android consent.",
                    "Recovery is not confirmed. Your original device, credential and keys are retained. Close and reopen the app before another explicit attempt; do not clear data."
            };
        }
        // The ordinal picks the slot, so VERIFIED, with ordinal 2, returns the third string; a key
        // past the end of the array would throw ArrayIndexOutOfBoundsException, and a null key
        // throws NullPointerException.
        return words[key.ordinal()];
    }
}
