/*
 * Returns one of three company-creation messages (help, unconfirmed result, created) in English,
 * Chinese, Spanish, Korean or Vietnamese. Unlike CompanyFolderText, TEXT here is indexed by
 * language first: each row is one language, and its three entries must follow Key order.
 */
package com.dratara.app;

import java.util.Locale;

/** Localized text for managed company creation. */
final class CompanyManagedCreationText {
    /**
     * Each constant's ordinal is the position of its message inside every language row, so HELP,
     * UNCONFIRMED and CREATED must keep this order.
     */
    enum Key { HELP, UNCONFIRMED, CREATED }

    static String text(String language, Key key) {
        // Null falls back to "en", which, like any unmatched code, lands on column 0.
        String code = language == null ? "en" : language.toLowerCase(Locale.ROOT);
        // Prefix matching sends "vi-VN" to 4 and "pt" to 0, English.
        int column = code.startsWith("zh") ? 1 : code.startsWith("es") ? 2
                : code.startsWith("ko") ? 3 : code.startsWith("vi") ? 4 : 0;
        // For example, ("zh-CN", CREATED) reads TEXT[1][2], the Chinese created message.
        return TEXT[column][key.ordinal()];
    }

    /**
     * Has five rows, one per language in the column order text() computes, and each row must hold
     * all three messages.
     */
    private static final String[][] TEXT = { // en, zh, es, ko, vi
        {"Create a company with its own company code. Requests to join require administrator approval; approved members receive role-bounded company device access. Creating or browsing a company does not change your default Host company.",
         "Company creation is not confirmed. Refresh the company list and review it before trying again; do not submit a duplicate.",
         "Company created. Your owner workspace will open after the company list is verified. Your default Host company has not changed."},
        {"创建拥有独立公司代码的公司。加入申请须经管理员批准；已批准成员按角色访问公司设备。创建或浏览公司不会更改默认主机公司。",
         "无法确认公司是否创建成功。请刷新并检查公司列表后再试，勿重复提交。",
         "公司已创建。验证公司列表后将打开您的所有者工作区，默认主机公司未更改。"},
        {"Cree una empresa con su propio código. Las solicitudes requieren aprobación; los miembros aprobados reciben acceso a dispositivos según su rol. Crear o navegar no cambia la empresa predeterminada del Host.",
         "La creación no está confirmada. Actualice y revise la lista antes de volver a intentar; no envíe un duplicado.",
         "Empresa creada. Se abrirá su espacio de propietario tras verificar la lista. La empresa predeterminada del Host no ha cambiado."},
        {"고유 회사 코드로 회사를 만드세요. 가입 요청은 관리자 승인이 필요하며 승인된 구성원은 역할 범위 내에서 회사 기기에 접근합니다. 회사 생성이나 탐색은 기본 호스트 회사를 변경하지 않습니다.",
         "회사 생성을 확인하지 못했습니다. 중복 제출하지 말고 회사 목록을 새로고침하여 확인한 후 다시 시도하세요.",
         "회사를 만들었습니다. 회사 목록 확인 후 소유자 작업 공간을 엽니다. 기본 호스트 회사는 변경되지 않았습니다."},
        {"Tạo công ty có mã riêng. Yêu cầu tham gia cần quản trị viên duyệt; thành viên đã duyệt được truy cập thiết bị theo vai trò. Tạo hoặc duyệt công ty không đổi công ty Host mặc định.",
         "Chưa xác nhận tạo công ty. Làm mới và kiểm tra danh sách trước khi thử lại; không gửi trùng.",
         "Đã tạo công ty. Không gian chủ sở hữu sẽ mở sau khi xác minh danh sách. Công ty Host mặc định không thay đổi."},
    };

    private CompanyManagedCreationText() { }
}
