/*
 * Supplies localized company-navigation strings and builds the identity, viewing and
 * default-summary texts from a CompanyNavigationModel.Context. A string is found by using its
 * Key's ordinal as an index into one of five parallel language arrays. Each array must therefore
 * list its strings in exactly the Key declaration order, one per key. Adding a key means inserting
 * a string at the same position in every array. identity() wraps viewing(), and summary() turns
 * the context's default state, default name, difference flag and request counts into a multi-line
 * block.
 */
package com.dratara.app;

import com.dratara.p2p.CompanyUiText;

final class CompanyNavigationText {
    /**
     * Declaration order is the array index used by text(); reordering or inserting a constant
     * shifts every lookup that follows it.
     */
    enum Key {DEVICES, ACCOUNT_DEVICES, MEETINGS_CONTACTS, CONTACTS, COMPANY, DASHBOARD, TEAM_MEMBERS,
        COMPANY_DEVICES, VIEWING, APPROVED_ROLE, UNVERIFIED_VIEW, CONTEXT, UNVERIFIED, NONE, AUTOMATIC,
        SELECTED, REQUIRED, DIFFERENT, ACCOUNT_ONLY, REQUESTS, SETTINGS}

    /**
     * English strings, also used for null or any language without its own array.
     */
    private static final String[] EN = {
            "Devices", "Account devices", "Meetings & Contacts", "Contacts", "Company", "Dashboard",
            "Team Members", "Company devices", "Viewing company", "Approved account role",
            "Managed-company membership is not confirmed here; legacy access is verified separately.",
            "Company and Host default",
            "The account's approved companies and new-Host default have not been verified. Refresh or open Company Account Settings.",
            "No approved managed company. Join requests do not grant company access.",
            "New Host default (only approved company)",
            "New Host default (saved in Account Settings)",
            "Choose a new-Host default in Account Settings; more than one company is approved.",
            "Viewing this company does not change the new-Host default.",
            "This is this Controller account's preference, not confirmation that this device is bound. Host sign-in and backend authorization still apply.",
            "Pending / rejected join requests", "Company Account Settings"};
    private static final String[] ZH = {
            "设备", "账号可访问的设备", "会议与联系人", "联系人", "公司", "概览", "团队成员",
            "公司设备", "正在查看公司", "已批准的账号角色",
            "此处尚未确认受管理公司成员资格；旧版访问权限会单独验证。",
            "公司与主机默认公司", "尚未验证账号已批准的公司和新主机默认公司。请刷新或打开公司账号设置。",
            "没有已批准的受管理公司。加入申请不授予公司访问权限。",
            "新主机默认公司（唯一已批准的公司）", "新主机默认公司（已在账号设置中保存）",
            "有多家已批准的公司，请在账号设置中选择新主机默认公司。",
            "查看此公司不会更改新主机默认公司。",
            "这只是当前控制端账号的偏好，不代表此设备已绑定。仍须通过主机登录和后端授权。",
            "待批准／已拒绝的加入申请", "公司账号设置"};
    private static final String[] ES = {
            "Dispositivos", "Dispositivos accesibles de la cuenta", "Reuniones y contactos", "Contactos",
            "Empresa", "Panel", "Miembros del equipo", "Dispositivos de la empresa",
            "Empresa que estás viendo", "Rol aprobado de la cuenta",
            "La membresía administrada no está confirmada aquí; el acceso anterior se verifica por separado.",
            "Empresa y predeterminado de Host",
            "No se verificaron las empresas aprobadas ni el predeterminado de nuevos Hosts. Actualiza o abre la configuración de empresa.",
            "No hay empresas administradas aprobadas. Las solicitudes no conceden acceso.",
            "Predeterminado de nuevos Hosts (única empresa aprobada)",
            "Predeterminado de nuevos Hosts (guardado en la cuenta)",
            "Hay varias empresas aprobadas. Elige el predeterminado de nuevos Hosts en la configuración.",
            "Ver esta empresa no cambia el predeterminado de nuevos Hosts.",
            "Es una preferencia de esta cuenta de controlador, no una confirmación de vinculación del dispositivo. Se requiere acceso de Host y autorización del servidor.",
            "Solicitudes pendientes / rechazadas", "Configuración de empresa de la cuenta"};
    private static final String[] KO = {
            "기기", "계정에서 접근 가능한 기기", "회의 및 연락처", "연락처", "회사", "대시보드", "팀원",
            "회사 기기", "보고 있는 회사", "승인된 계정 역할",
            "관리 회사 멤버십이 여기서 확인되지 않았습니다. 기존 접근은 별도로 확인합니다.",
            "회사 및 새 Host 기본 회사",
            "승인된 회사와 새 Host 기본 회사를 확인하지 못했습니다. 새로 고치거나 회사 계정 설정을 여세요.",
            "승인된 관리 회사가 없습니다. 가입 요청은 회사 접근 권한을 부여하지 않습니다.",
            "새 Host 기본 회사 (유일한 승인 회사)",
            "새 Host 기본 회사 (계정 설정에 저장됨)",
            "승인된 회사가 여러 개입니다. 계정 설정에서 새 Host 기본 회사를 선택하세요.",
            "이 회사를 보는 것은 새 Host 기본 회사를 변경하지 않습니다.",
            "이것은 컨트롤러 계정의 기본 설정이며 이 기기의 회사 연결 확인이 아닙니다. Host 로그인과 서버 권한 확인이 필요합니다.",
            "대기 / 거절된 가입 요청", "회사 계정 설정"};
    private static final String[] VI = {
            "Thiết bị", "Thiết bị tài khoản có thể truy cập", "Cuộc họp & Liên hệ", "Liên hệ", "Công ty",
            "Tổng quan", "Thành viên nhóm", "Thiết bị công ty", "Công ty đang xem", "Vai trò tài khoản đã duyệt",
            "Chưa xác nhận tư cách thành viên công ty được quản lý ở đây; quyền truy cập cũ được xác minh riêng.",
            "Công ty và mặc định Host", "Chưa xác minh công ty đã duyệt và mặc định cho Host mới. Làm mới hoặc mở Cài đặt công ty của tài khoản.",
            "Không có công ty được quản lý đã duyệt. Yêu cầu tham gia không cấp quyền truy cập công ty.",
            "Mặc định Host mới (công ty duy nhất đã duyệt)", "Mặc định Host mới (đã lưu trong tài khoản)",
            "Có nhiều công ty đã duyệt. Chọn mặc định Host mới trong Cài đặt tài khoản.",
            "Xem công ty này không thay đổi mặc định Host mới.",
            "Đây là tùy chọn của tài khoản điều khiển, không xác nhận thiết bị đã được liên kết. Vẫn cần đăng nhập Host và xác thực quyền trên máy chủ.",
            "Yêu cầu tham gia đang chờ / bị từ chối", "Cài đặt công ty của tài khoản"};

    /**
     * Matching is by case-sensitive prefix, so "zh-TW" selects ZH and "es-MX" selects ES, while
     * "ZH" or null falls back to EN.
     */
    static String text(String language, Key key) {
        String[] values = language != null && language.startsWith("zh") ? ZH
                : language != null && language.startsWith("es") ? ES
                : language != null && language.startsWith("ko") ? KO
                : language != null && language.startsWith("vi") ? VI : EN;
        // An array shorter than the Key list throws ArrayIndexOutOfBoundsException for the later
        // keys, and a misordered array silently returns the wrong text.
        return values[key.ordinal()];
    }

    /**
     * The account label comes first, followed by the two lines produced by viewing().
     */
    static String identity(String language, String accountLabel, CompanyNavigationModel.Context context) {
        return accountLabel + "\n" + viewing(language, context);
    }

    /**
     * The first line is the viewed company's name. The second shows the approved role, rendered
     * through CompanyUiText.code, or the unverified notice when the role is empty.
     */
    static String viewing(String language, CompanyNavigationModel.Context context) {
        return text(language, Key.VIEWING) + ": " + context.viewingName() + "\n"
                + (context.viewingApproved()
                ? text(language, Key.APPROVED_ROLE) + ": " + CompanyUiText.code(language, context.viewingRole())
                : text(language, Key.UNVERIFIED_VIEW));
    }

    static String summary(String language, CompanyNavigationModel.Context context) {
        // A switch expression over an enum without a default must cover every constant, so a new
        // DefaultState fails to compile until it gets a key here.
        Key key = switch (context.defaultState()) {
            case UNVERIFIED -> Key.UNVERIFIED;
            case NONE -> Key.NONE;
            case AUTOMATIC -> Key.AUTOMATIC;
            case SELECTED -> Key.SELECTED;
            case SELECTION_REQUIRED -> Key.REQUIRED;
        };
        String line = text(language, key);
        // The default company's name is appended only when a default id exists. For example, with
        // state SELECTED, default id "c1" named "North" and viewed id "c2", English gives "New
        // Host default (saved in Account Settings): North", followed by the DIFFERENT line.
        if (!context.defaultId().isEmpty()) line += ": " + context.defaultName();
        if (context.differentDefault()) line += "\n" + text(language, Key.DIFFERENT);
        // Request counts are left out for UNVERIFIED, where they are always zero. With 2 pending
        // and 1 rejected, the line reads "Pending / rejected join requests: 2 / 1".
        if (context.defaultState() != CompanyNavigationModel.DefaultState.UNVERIFIED) {
            line += "\n" + text(language, Key.REQUESTS) + ": " + context.pendingRequests()
                    + " / " + context.rejectedRequests();
        }
        // The account-only disclaimer always closes the summary, whatever the state.
        return line + "\n" + text(language, Key.ACCOUNT_ONLY);
    }

    private CompanyNavigationText() {}
}
