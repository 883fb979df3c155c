/*
 * Supplies fixed messages for the registration removal flow in English, Chinese, Spanish, Korean
 * and Vietnamese, chosen by a language tag and a Key. denied() maps a refusing Disposition from
 * HostRegistrationRemoval62 to the Key whose message explains the refusal, and callers then pass
 * that Key to text(). All strings live in ROWS, and nothing is loaded from resources.
 */
package com.dratara.app;

import java.util.Locale;

/** Fixed local copy for the five supported languages. */
final class HostRegistrationRemovalText62 {
    /**
     * Constant order matters because text() uses each ordinal as a row index into ROWS. Adding or
     * reordering a constant needs the same change to ROWS, which has one row for each of the
     * eleven constants.
     */
    enum Key {
        PREVIEW, DELETE_CONFIRM, RETIRE_CONFIRM, COMPANY, RETAINED, RECOVERY,
        FAILED, CANCELLED, DELETED, RETIRED, RETIRE_ACTION
    }

    /**
     * Each inner array holds one Key's message, and each of its five columns is a language in the
     * fixed order English, Chinese, Spanish, Korean, Vietnamese. Every row must keep all five
     * entries, or text() throws ArrayIndexOutOfBoundsException for the missing language.
     */
    private static final String[][] ROWS = {
            {"Checking the original registration before removal…", "正在移除前核对原有注册…",
                    "Comprobando el registro original antes de quitarlo…", "제거 전에 원래 등록을 확인하는 중…",
                    "Đang kiểm tra đăng ký gốc trước khi xóa…"},
            {"Delete this legacy personal registration? Enter the owner's account password. This does not stop the Host app or prove remote sessions have closed.",
                    "删除此旧版个人注册？请输入所有者的账户密码。此操作不会停止主机应用，也不证明远程会话已关闭。",
                    "¿Eliminar este registro personal antiguo? Introduce la contraseña de la cuenta propietaria. Esto no detiene el Host ni demuestra que las sesiones remotas hayan terminado.",
                    "기존 개인 등록을 삭제할까요? 소유자 계정의 비밀번호를 입력하세요. 호스트 앱을 중지하거나 원격 세션 종료를 증명하지는 않습니다.",
                    "Xóa đăng ký cá nhân cũ này? Nhập mật khẩu tài khoản chủ sở hữu. Thao tác không dừng ứng dụng Host hoặc chứng minh phiên từ xa đã đóng."},
            {"Retire this personal registration? Enter the owner's account password. Its device ID, identity and authorization history remain retained. This is not a company transfer or proof that the Host app has stopped.",
                    "停用此个人注册？请输入所有者的账户密码。设备 ID、身份及授权历史仍将保留。此操作不是公司转移，也不证明主机应用已停止。",
                    "¿Retirar este registro personal? Introduce la contraseña de la cuenta propietaria. Se conservan el ID, la identidad y el historial de autorización. No es un traslado de empresa ni prueba que el Host se haya detenido.",
                    "개인 등록을 비활성화할까요? 소유자 계정 비밀번호를 입력하세요. 기기 ID, 신원 및 권한 이력은 보존됩니다. 회사 이전이나 호스트 앱 중지의 증거가 아닙니다.",
                    "Ngừng đăng ký cá nhân này? Nhập mật khẩu chủ sở hữu. ID thiết bị, danh tính và lịch sử quyền vẫn được giữ. Đây không phải chuyển công ty hay bằng chứng Host đã dừng."},
            {"This Host belongs to a company. Use the company's explicitly confirmed association-retirement workflow; personal Delete cannot move or remove it.",
                    "此主机属于公司。请使用公司明确确认的关联停用流程；个人删除不能转移或移除此关联。",
                    "Este Host pertenece a una empresa. Usa su flujo de retirada de asociación con confirmación explícita; Eliminar personal no puede moverlo ni quitarlo.",
                    "이 호스트는 회사 소유입니다. 회사 연결의 명시적 확인 비활성화 절차를 사용하세요. 개인 삭제로 이전하거나 제거할 수 없습니다.",
                    "Host thuộc công ty. Dùng quy trình ngừng liên kết có xác nhận rõ ràng của công ty; xóa cá nhân không thể chuyển hoặc xóa liên kết."},
            {"Retained identity or authorization history prevents this removal mode. Nothing was reset; contact support with the existing registration.",
                    "保留的身份或授权历史阻止此移除方式。未重置任何内容；请就现有注册联系支持。",
                    "La identidad o el historial retenido impiden este modo. No se restableció nada; consulta a soporte sobre el registro existente.",
                    "보존된 신원 또는 권한 이력으로 이 제거 방식이 차단됐습니다. 초기화하지 않았습니다. 기존 등록에 대해 지원팀에 문의하세요.",
                    "Danh tính hoặc lịch sử quyền được giữ ngăn chế độ xóa này. Không đặt lại gì; liên hệ hỗ trợ về đăng ký hiện có."},
            {"The original registration needs recovery verification. No ID, key or account was replaced. Refresh only after the existing registration has been checked.",
                    "原有注册需要恢复验证。未替换 ID、密钥或账户。请先核对现有注册，再刷新。",
                    "El registro original necesita verificación de recuperación. No se reemplazó ningún ID, clave o cuenta. Actualiza solo tras revisar el registro existente.",
                    "원래 등록의 복구 확인이 필요합니다. ID, 키 또는 계정은 교체하지 않았습니다. 기존 등록을 확인한 후에만 새로고침하세요.",
                    "Đăng ký gốc cần xác minh khôi phục. Không thay ID, khóa hay tài khoản. Chỉ làm mới sau khi kiểm tra đăng ký hiện có."},
            {"Removal could not be confirmed. No automatic retry or fallback was made. Refresh the saved-device list before a new explicit decision.",
                    "无法确认移除。未自动重试或使用备用移除方式。再次明确决定前，请刷新已保存设备列表。",
                    "No se confirmó la retirada. No se reintentó ni cambió de modo automáticamente. Actualiza la lista antes de otra decisión explícita.",
                    "제거를 확인하지 못했습니다. 자동 재시도나 다른 방식으로 전환하지 않았습니다. 새로 결정하기 전에 저장된 기기 목록을 새로고침하세요.",
                    "Chưa xác nhận xóa. Không tự thử lại hoặc đổi chế độ. Làm mới danh sách thiết bị trước quyết định rõ ràng mới."},
            {"Removal was cancelled or its original view changed. No automatic retry was made.",
                    "移除已取消或原有界面已变化。未自动重试。",
                    "Se canceló la retirada o cambió su vista original. No se reintentó automáticamente.",
                    "제거가 취소되었거나 원래 화면이 바뀌었습니다. 자동 재시도하지 않았습니다.",
                    "Đã hủy xóa hoặc giao diện gốc thay đổi. Không tự thử lại."},
            {"The legacy personal registration was removed. This does not prove that the Host app or remote sessions have stopped.",
                    "旧版个人注册已移除。这不证明主机应用或远程会话已停止。",
                    "Se eliminó el registro personal antiguo. No demuestra que el Host o las sesiones remotas se hayan detenido.",
                    "기존 개인 등록이 제거되었습니다. 호스트 앱이나 원격 세션의 중지를 증명하지는 않습니다.",
                    "Đã xóa đăng ký cá nhân cũ. Điều này không chứng minh Host hoặc phiên từ xa đã dừng."},
            {"The personal registration was retired; its identity and history remain retained. No company transfer or native-stop proof was inferred.",
                    "个人注册已停用，身份及历史仍保留。未据此推定公司转移或原生会话已停止。",
                    "Se retiró el registro personal y se conservan su identidad e historial. No se infirió traslado de empresa ni cierre nativo.",
                    "개인 등록이 비활성화되었고 신원과 이력은 보존됩니다. 회사 이전이나 네이티브 종료로 간주하지 않습니다.",
                    "Đã ngừng đăng ký cá nhân; danh tính và lịch sử vẫn giữ. Không suy ra chuyển công ty hay dừng phiên gốc."},
            {"Retire registration", "停用注册", "Retirar registro", "등록 비활성화", "Ngừng đăng ký"}
    };

    /**
     * A null language gives English. Lowercasing with Locale.ROOT keeps the prefix tests
     * independent of the default locale, whose casing rules could otherwise alter letters. For
     * example, "zh-Hant-TW" becomes "zh-hant-tw" and selects column 1, while "pt-BR" matches no
     * prefix and falls back to English.
     */
    static String text(String language, Key key) {
        String tag = language == null ? "en" : language.toLowerCase(Locale.ROOT);
        // Despite its name, row holds the column index. The default of 0 is the English fallback
        // for an empty string or any unlisted language.
        int row = 0;
        // These are plain prefix tests on the whole tag, so region or script subtags never affect
        // the choice. For example, "es-MX" and "es-419" both select Spanish.
        if (tag.startsWith("zh")) row = 1;
        else if (tag.startsWith("es")) row = 2;
        else if (tag.startsWith("ko")) row = 3;
        else if (tag.startsWith("vi")) row = 4;
        // For example, Key.FAILED has ordinal 6, so text() reads the seventh row and returns its
        // entry for the chosen language.
        return ROWS[key.ordinal()][row];
    }

    /**
     * COMPANY_RETIREMENT_REQUIRED maps to COMPANY, and both retained-history dispositions map to
     * RETAINED. Every other constant falls to RECOVERY through default, including
     * RECOVERY_REQUIRED. A null disposition makes the switch throw NullPointerException.
     */
    static Key denied(HostRegistrationRemoval62.Disposition disposition) {
        return switch (disposition) {
            case COMPANY_RETIREMENT_REQUIRED -> Key.COMPANY;
            case ORIGINAL_HISTORY_RETAINED, AUTHORIZATION_HOLDS_RETAINED -> Key.RETAINED;
            default -> Key.RECOVERY;
        };
    }

    private HostRegistrationRemovalText62() {}
}
