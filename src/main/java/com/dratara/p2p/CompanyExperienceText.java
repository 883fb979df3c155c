/*
 * Supplies the fixed user-facing strings for company device sharing and access management in five
 * languages. text() does every lookup: it maps a language tag to a row of TEXT and indexes that
 * row by the key's ordinal. profile(), pickerCount() and result() all call text() and build
 * labels, a selection counter line and an outcome summary from its strings. The table is never
 * written after class load, so the methods share no mutable state.
 */
package com.dratara.p2p;

/** Complete, language-specific visible copy for company sharing and access administration. */
public final class CompanyExperienceText {

    /**
     * Each constant's ordinal is its index into every row of TEXT. Inserting, removing or
     * reordering a constant without editing every row in step shifts each later label. If a row is
     * shorter than the constant list, text() throws ArrayIndexOutOfBoundsException.
     */
    public enum Key {
        SELECT_DEVICES,
        SHARE_SELECTED,
        SELECT_VISIBLE,
        CLEAR_SELECTION,
        SELECTED,
        MEMBER,
        ACCESS_PROFILE,
        VIEW_ONLY,
        CONTROL,
        CONTROL_FILES,
        REVIEW,
        APPLY,
        NO_MEMBERS,
        REVIEW_HELP,
        COMPLETE,
        PARTIAL,
        ALL_MEMBERS,
        ACTIVE_MEMBERS,
        PENDING_MEMBERS,
        VIEW_ACCESS,
        LIMIT,
        CONFIRMED,
        UNCERTAIN,
        NOT_ATTEMPTED,
        PICKER_SELECT_ALL,
        PICKER_CLEAR_VISIBLE,
        PICKER_HELP,
        PICKER_TOTAL,
        PICKER_VISIBLE,
        PICKER_VISIBLE_SELECTED
    }

    /**
     * Rows are languages: 0 English, 1 Chinese, 2 Spanish, 3 Korean and 4 Vietnamese, matching the
     * indexes chosen in text(). Within a row, strings follow Key declaration order. The 100-device
     * limit is written into several strings here and again as a literal in pickerCount(), so
     * changing it means editing all of them.
     */
    private static final String[][] TEXT = {
            {"Select devices",
                    "Share selected devices",
                    "Select visible",
                    "Clear selection",
                    "selected",
                    "Team member",
                    "Access profile",
                    "View only",
                    "View and control",
                    "View, control and files",
                    "Review access",
                    "Apply access",
                    "Invite a colleague first. They must accept before you can grant device access.",
                    "This replaces the selected member's permissions on these devices only. Other devices and members are unchanged. No access-management rights are added.",
                    "Access updated",
                    "Some updates were not confirmed. Refresh Device access before retrying.",
                    "All members",
                    "Active members",
                    "Pending invitations",
                    "View device access",
                    "Select up to 100 devices per operation.",
                    "Confirmed",
                    "Unconfirmed device",
                    "Not attempted",
                    "Select all visible",
                    "Clear visible selection",
                    "These buttons affect only devices matching your search. Hidden selections are kept. Select up to 100 in total, then review and confirm to add them.",
                    "selected in total",
                    "Visible devices",
                    "Selected visible"},
            {"选择设备", "共享所选设备", "选择可见项", "清除选择", "项已选择", "团队成员", "权限方案", "仅查看", "查看和控制", "查看、控制和文件传输", "检查权限", "应用权限",
                    "请先邀请同事。对方接受邀请后才能获得设备权限。",
                    "仅替换所选成员对这些设备的权限。其他设备和成员不变。不添加权限管理能力。",
                    "权限已更新",
                    "部分更新未确认。重试前请刷新设备权限。",
                    "所有成员",
                    "有效成员",
                    "待接受邀请",
                    "查看设备权限",
                    "每次最多选择 100 台设备。",
                    "已确认",
                    "未确认的设备",
                    "未尝试",
                    "选择所有可见设备",
                    "清除可见设备的选择",
                    "这些按钮仅影响符合搜索条件的设备，隐藏的选择会保留。总共最多选择 100 台，然后检查并确认添加。",
                    "台已选择（总计）",
                    "可见设备",
                    "已选择的可见设备"},
            {"Seleccionar dispositivos", "Compartir selección", "Seleccionar visibles", "Limpiar selección", "seleccionados",
                    "Miembro del equipo", "Perfil de acceso", "Solo ver", "Ver y controlar", "Ver, controlar y archivos",
                    "Revisar acceso", "Aplicar acceso", "Invita primero a un compañero. Debe aceptar antes de recibir acceso.",
                    "Reemplaza los permisos de este miembro solo en estos dispositivos. Los demás no cambian. No concede administración de acceso.",
                    "Acceso actualizado", "Algunos cambios no se confirmaron. Actualiza Acceso a dispositivos antes de reintentar.", "Todos los miembros",
                    "Miembros activos", "Invitaciones pendientes", "Ver acceso a dispositivos", "Selecciona hasta 100 dispositivos por operación.",
                    "Confirmados", "Dispositivo sin confirmar", "No intentados", "Seleccionar todos los visibles",
                    "Limpiar selección visible", "Estos botones solo afectan a los dispositivos que coinciden con la búsqueda. Se conserva la selección oculta. Selecciona hasta 100 en total y luego revisa y confirma para añadirlos.",
                    "seleccionados en total", "Dispositivos visibles", "Visibles seleccionados"},
            {"기기 선택", "선택한 기기 공유", "표시된 항목 선택", "선택 해제", "개 선택됨", "팀 구성원", "접근 프로필", "보기만", "보기 및 제어", "보기, 제어 및 파일", "접근 검토",
                    "접근 적용", "먼저 동료를 초대하세요. 초대를 수락해야 기기 권한을 부여할 수 있습니다.",
                    "이 구성원의 선택한 기기 권한만 변경합니다. 다른 기기와 구성원은 변경되지 않습니다. 접근 관리 권한은 추가하지 않습니다.",
                    "접근 업데이트됨", "일부 변경을 확인하지 못했습니다. 재시도 전에 기기 접근을 새로 고침하세요.", "모든 구성원", "활성 구성원",
                    "대기 중인 초대", "기기 접근 보기", "한 번에 최대 100개 기기를 선택하세요.", "확인됨", "미확인 기기", "시도하지 않음",
                    "표시된 모든 기기 선택", "표시된 기기 선택 해제",
                    "이 버튼은 검색에 표시된 기기에만 적용됩니다. 숨겨진 선택은 유지됩니다. 총 100개까지 선택한 뒤 검토하고 확인하여 추가하세요.", "개 선택됨(전체)",
                    "표시된 기기", "선택한 표시 기기"},
            {"Chọn thiết bị", "Chia sẻ thiết bị đã chọn", "Chọn mục đang hiển thị", "Bỏ chọn", "đã chọn", "Thành viên nhóm", "Cấu hình quyền",
                    "Chỉ xem", "Xem và điều khiển", "Xem, điều khiển và tệp", "Xem lại quyền", "Áp dụng quyền",
                    "Mời đồng nghiệp trước. Họ cần chấp nhận lời mời trước khi được cấp quyền.",
                    "Chỉ thay thế quyền của thành viên này trên các thiết bị đã chọn. Thành viên và thiết bị khác không đổi. Không cấp quyền quản lý truy cập.",
                    "Đã cập nhật quyền", "Một số cập nhật chưa được xác nhận. Làm mới Quyền truy cập thiết bị trước khi thử lại.", "Tất cả thành viên",
                    "Thành viên hoạt động", "Lời mời đang chờ", "Xem quyền thiết bị", "Chọn tối đa 100 thiết bị mỗi lần.",
                    "Đã xác nhận", "Thiết bị chưa xác nhận", "Chưa thực hiện", "Chọn tất cả thiết bị hiển thị", "Bỏ chọn thiết bị hiển thị",
                    "Các nút này chỉ áp dụng cho thiết bị khớp tìm kiếm. Lựa chọn bị ẩn được giữ lại. Chọn tối đa 100 thiết bị tổng cộng, rồi xem lại và xác nhận để thêm.", "thiết bị đã chọn tổng cộng",
                    "Thiết bị hiển thị", "Thiết bị hiển thị đã chọn"},
    };

    public static String text(String language, Key key) {
        // A null language falls back to English instead of throwing.
        String tag = language == null ? "en" : language;
        // Although named column, this value picks a row of TEXT. Matching is a case-sensitive
        // prefix test: "es-MX" fails the zh test, matches es and gives row 2. "zh-TW" and "zh"
        // both pick Chinese. "ZH", "fr" or an empty tag fall through to row 0, English.
        int column = tag.startsWith("zh") ? 1
                : tag.startsWith("es") ? 2
                : tag.startsWith("ko") ? 3
                : tag.startsWith("vi") ? 4 : 0;
        // A null key throws NullPointerException here.
        return TEXT[column][key.ordinal()];
    }

    public static String profile(String language, CompanyAccessPlan.Profile profile) {
        // Switching on a null profile throws NullPointerException before any case runs.
        switch (profile) {
            case VIEW_ONLY:
                return text(language, Key.VIEW_ONLY);
            case CONTROL:
                return text(language, Key.CONTROL);
            case CONTROL_FILES:
                return text(language, Key.CONTROL_FILES);
        }
        // Reached only for a Profile constant not listed in the switch. The throw also gives the
        // method a result on every path, since a switch without default does not satisfy the
        // compiler.
        throw new AssertionError("unhandled profile");
    }

    /**
     * None of the counts is validated, and 100 is printed as a literal rather than checked. For
     * English with selected 12, visible 40 and selectedVisible 5, the result is "12 / 100 selected
     * in total · Visible devices: 40 · Selected visible: 5".
     */
    public static String pickerCount(String language, int selected, int visible, int selectedVisible) {
        return selected + " / 100 " + text(language, Key.PICKER_TOTAL)
                + " · " + text(language, Key.PICKER_VISIBLE) + ": " + visible
                + " · " + text(language, Key.PICKER_VISIBLE_SELECTED) + ": " + selectedVisible;
    }

    public static String result(String language, CompanyAccessPlan.Result result) {
        // The headline depends only on complete(), and the confirmed line always follows, even
        // when the count is zero.
        StringBuilder out = new StringBuilder()
                .append(text(language, result.complete() ? Key.COMPLETE : Key.PARTIAL)).append("\n")
                .append(text(language, Key.CONFIRMED)).append(": ").append(result.confirmed().size());
        if (!result.uncertainDevice().isEmpty()) {
            // This line is added only when uncertainDevice() is non-empty. Unlike the other lines,
            // it appends the value itself rather than a size.
            out.append("\n").append(text(language, Key.UNCERTAIN)).append(": ").append(result.uncertainDevice());
        }
        // The not-attempted count is always shown, even when it is zero. For example, a partial
        // English result with 3 confirmed, no uncertain device and 2 not attempted reads "Some
        // updates were not confirmed. Refresh Device access before retrying." then "Confirmed: 3"
        // then "Not attempted: 2", one per line.
        out.append("\n").append(text(language, Key.NOT_ATTEMPTED)).append(": ").append(result.notAttempted().size());
        return out.toString();
    }

    /**
     * Blocks instantiation, because every member is static.
     */
    private CompanyExperienceText() {}
}
