/*
 * Supplies fixed strings for the team-member and invitation screens in five languages, chosen by a
 * language tag. text() maps the tag's prefix to a column and uses the key's enum ordinal as the
 * row, so the TEXT rows must follow the Key declaration order.
 */
package com.dratara.app;

import java.util.Locale;

final class CompanyTeamMembersText {
    /**
     * Declaration order is the row index into TEXT, so reordering or inserting a constant without
     * moving its row shifts every lookup.
     */
    enum Key { READ_ONLY, UNCONFIRMED, UPDATED, INVITATION_CONFIRM, COMPANY }
    /**
     * Columns are English, Chinese, Spanish, Korean and Vietnamese, in the order text() picks
     * them, and every row needs all five entries.
     */
    private static final String[][] TEXT = {
        {"Team members are read-only until current management permissions are verified. For a legacy company, only its owner can make changes.","在验证当前管理权限之前，团队成员为只读。旧版公司仅所有者可进行更改。","El equipo es de solo lectura hasta verificar permisos actuales. En una empresa heredada, solo el propietario puede cambiarlo.","현재 관리 권한을 확인할 때까지 팀은 읽기 전용입니다. 기존 회사는 소유자만 변경할 수 있습니다.","Nhóm chỉ đọc đến khi xác minh quyền hiện tại. Với công ty cũ, chỉ chủ sở hữu được thay đổi."},
        {"The change could not be confirmed. Refresh the current company before another action; do not repeat the request automatically.","无法确认更改。请刷新当前公司后再操作；不要自动重复请求。","No se pudo confirmar el cambio. Actualiza la empresa antes de otra acción; no repitas la solicitud automáticamente.","변경을 확인하지 못했습니다. 다른 작업 전에 회사를 새로고침하세요. 요청을 자동 반복하지 마세요.","Chưa xác nhận được thay đổi. Làm mới công ty trước thao tác khác; không tự động gửi lại yêu cầu."},
        {"Company membership change confirmed. Refreshing current information…","公司成员更改已确认。正在刷新当前信息…","Cambio de membresía confirmado. Actualizando información…","회사 구성원 변경이 확인되었습니다. 현재 정보를 새로고침 중…","Đã xác nhận thay đổi thành viên. Đang làm mới thông tin…"},
        {"Confirm this invitation decision for the company shown. This does not change your selected Host company or start screen capture.","请确认对此公司的邀请决定。这不会更改所选主机公司或启动屏幕捕获。","Confirma la decisión para esta empresa. No cambia la empresa Host seleccionada ni inicia captura de pantalla.","표시된 회사의 초대 결정을 확인하세요. 선택한 Host 회사를 변경하거나 화면 캡처를 시작하지 않습니다.","Xác nhận quyết định lời mời của công ty này. Không đổi công ty Host đã chọn hoặc bắt đầu chụp màn hình."},
        {"Company","公司","Empresa","회사","Công ty"}
    };
    /**
     * Null falls back to English. Matching is by prefix, so "zh-TW" gives column 1 and an
     * unmatched tag such as "fr" gives column 0. Locale.ROOT keeps lowercasing free of
     * locale-specific case rules.
     */
    static String text(String language, Key key){String tag=language==null?"en":language.toLowerCase(java.util.Locale.ROOT);int column=tag.startsWith("zh")?1:tag.startsWith("es")?2:tag.startsWith("ko")?3:tag.startsWith("vi")?4:0;return TEXT[key.ordinal()][column];}
    private CompanyTeamMembersText(){}
}
