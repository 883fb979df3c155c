/*
 * Supplies the localized strings for the company account settings screen. A caller passes a
 * language tag and a Key. text picks a row of the TEXT table from the tag's prefix and a column
 * from the Key's ordinal. status turns a model status into a Key by name, so status labels go
 * through the same lookup. Because lookup is positional, the order of the Key constants and the
 * order of entries in every row must stay in step.
 */
package com.dratara.app;

import java.util.Locale;

/**
 * A holder of static members only. It has no per-instance state, so the lookups can be called from
 * anywhere.
 */
final class CompanyAccountSettingsText {

    /**
     * The declaration order is the lookup contract: each constant's ordinal is the column read
     * from every row of TEXT. For example, TITLE is 0, CLOSE is 1 and INVALID is 27. Adding,
     * removing or reordering a constant means making the same change in all five rows. Otherwise
     * lookups either return a neighbouring key's text or throw ArrayIndexOutOfBoundsException past
     * the end of a shorter row.
     */
    enum Key {
        TITLE, CLOSE, INTRO, JOIN_TITLE, JOIN_HELP, CODE, JOIN, REFRESH, HISTORY,
        EMPTY_HISTORY, DEFAULT_TITLE, DEFAULT_HELP, NONE, SAVE, CLEAR, ONE,
        NO_COMPANIES, REQUIRED, SAVED, PENDING, APPROVED, REJECTED, INACTIVE,
        INVITED, UNCONFIRMED, LOADING, SIGN_IN, INVALID
    }

    /**
     * The outer index is the language row that text selects: 0 English, 1 Chinese, 2 Spanish, 3
     * Korean, 4 Vietnamese. Within a row, entries follow Key declaration order. The English row,
     * for instance, has 28 entries, one per constant, ending with the INVALID hint. Row 0 doubles
     * as the fallback for any unrecognized language, so it must always be complete.
     */
    private static final String[][] TEXT = new String[][] {
            new String[] {
                    "Company account settings", "Close",
                    "Membership and the default company for new Host devices are managed here. Device access is checked by Front Support, not by a company code.",
                    "Join a company",
                    "Enter the company's eight-character code to request membership. Approval is required before company access. Joining never saves a default company.",
                    "Company code", "Request to join", "Refresh membership",
                    "Your company requests", "No company join requests.",
                    "Default company for new Host devices",
                    "Only approved memberships are available. One approved company is used automatically; with several, explicitly save your choice. Navigation never changes the default, and existing devices are never transferred here.",
                    "No selected default", "Save default company", "Clear selected default",
                    "Your only approved company is used automatically.",
                    "No approved company membership. Pending or rejected requests do not grant access.",
                    "Choose an approved company for new Host devices.",
                    "Default company confirmed. Existing devices were not transferred. It is used by the next already-authorized Host account sync.",
                    "Pending approval — no company access", "Approved — current company membership active",
                    "Request rejected — no company access", "Previous approval — company access is not active",
                    "An invitation still needs acceptance in Companies → Invitations.",
                    "The change is not confirmed. Refresh membership before retrying.", "Checking company membership…",
                    "Sign in to the controller account again to manage company settings.",
                    "Enter an eight-character code, for example ABCD-2345."
            },
            new String[] {
                    "公司账户设置", "关闭",
                    "在此管理成员资格和新主机的默认公司。设备访问由 Front Support 校验，公司代码不会授予权限。",
                    "加入公司",
                    "输入公司的八位代码申请加入。获得批准前没有公司访问权限。加入公司不会保存默认公司。",
                    "公司代码", "申请加入", "刷新成员资格",
                    "您的公司申请", "暂无公司加入申请。",
                    "新主机的默认公司",
                    "仅显示已批准的成员资格。只有一个公司时自动使用；有多个公司时请明确保存选择。浏览不会更改默认公司，此处不会转移现有设备。",
                    "未选择默认公司", "保存默认公司",
                    "清除所选默认公司",
                    "将自动使用您唯一获批准的公司。",
                    "暂无已批准的公司成员资格。待审核或被拒绝的申请不授予访问权限。",
                    "请选择新主机使用的已批准公司。",
                    "默认公司已确认，现有设备未被转移。下次已授权的主机账户同步时使用此设置。",
                    "待审核 — 无公司访问权限",
                    "已批准 — 当前公司成员资格已生效",
                    "申请已拒绝 — 无公司访问权限",
                    "曾获批准 — 当前公司访问未生效",
                    "请在公司 → 邀请中接受已有邀请。",
                    "无法确认更改，请先刷新成员资格，再重试。",
                    "正在检查公司成员资格…",
                    "请重新登录控制端账户以管理公司设置。",
                    "请输入八位代码，例如 ABCD-2345。"
            },
            new String[] {
                    "Ajustes de empresa de la cuenta", "Cerrar",
                    "Gestione aquí la membresía y la empresa predeterminada para nuevos Hosts. Front Support verifica el acceso; un código no concede permisos.",
                    "Unirse a una empresa",
                    "Introduzca el código de ocho caracteres para solicitar membresía. Se requiere aprobación. Unirse no guarda una empresa predeterminada.",
                    "Código de empresa", "Solicitar ingreso", "Actualizar membresía", "Sus solicitudes de empresa",
                    "No hay solicitudes de ingreso.", "Empresa predeterminada para nuevos Hosts",
                    "Solo se muestran membresías aprobadas. Una empresa se usa automáticamente; si hay varias, guarde su elección. Navegar no cambia el valor predeterminado y aquí no se transfieren dispositivos existentes.",
                    "Sin predeterminada seleccionada", "Guardar empresa predeterminada", "Borrar predeterminada seleccionada",
                    "Se usa automáticamente su única empresa aprobada.",
                    "No hay membresía aprobada. Las solicitudes pendientes o rechazadas no dan acceso.",
                    "Elija una empresa aprobada para nuevos Hosts.",
                    "Empresa predeterminada confirmada. No se transfirieron dispositivos. Se usa en la siguiente sincronización Host ya autorizada.",
                    "Pendiente de aprobación — sin acceso", "Aprobado — membresía actual activa",
                    "Solicitud rechazada — sin acceso", "Aprobación anterior — acceso no activo",
                    "Acepte la invitación en Empresas → Invitaciones.",
                    "Cambio no confirmado. Actualice antes de reintentar.", "Comprobando membresía…",
                    "Vuelva a iniciar sesión en la cuenta del controlador para gestionar empresas.",
                    "Introduzca ocho caracteres, por ejemplo ABCD-2345."
            },
            new String[] {
                    "회사 계정 설정", "닫기",
                    "구성원 자격과 새 호스트의 기본 회사를 관리합니다. 회사 코드가 아닌 Front Support에서 기기 접근을 확인합니다.",
                    "회사 가입",
                    "8자리 회사 코드로 가입을 요청하세요. 회사 접근에는 승인이 필요합니다. 가입만으로 기본 회사를 저장하지 않습니다.",
                    "회사 코드", "가입 요청",
                    "구성원 자격 새로고침", "내 회사 가입 요청",
                    "회사 가입 요청이 없습니다.",
                    "새 호스트의 기본 회사",
                    "승인된 회사만 표시합니다. 하나면 자동으로 사용하고 여러 개면 선택을 저장하세요. 탐색은 기본값을 바꾸지 않으며 기존 기기를 이전하지 않습니다.",
                    "기본 회사 미선택", "기본 회사 저장",
                    "선택한 기본 회사 지우기",
                    "유일한 승인 회사를 자동으로 사용합니다.",
                    "승인된 구성원 자격이 없습니다. 대기 또는 거절된 요청은 접근 권한을 주지 않습니다.",
                    "새 호스트에 사용할 승인된 회사를 선택하세요.",
                    "기본 회사를 확인했습니다. 기존 기기는 이전되지 않았으며 다음 승인된 호스트 계정 동기화에서 사용됩니다.",
                    "승인 대기 — 회사 접근 불가",
                    "승인됨 — 현재 회사 구성원 자격 활성",
                    "요청 거절 — 회사 접근 불가",
                    "이전 승인 — 현재 회사 접근 비활성",
                    "회사 → 초대에서 기존 초대를 수락하세요.",
                    "변경을 확인하지 못했습니다. 재시도 전에 새로고침하세요.",
                    "회사 구성원 자격 확인 중…",
                    "회사 설정을 관리하려면 컨트롤러 계정에 다시 로그인하세요.",
                    "8자리 코드(예: ABCD-2345)를 입력하세요."
            },
            new String[] {
                    "Cài đặt công ty của tài khoản", "Đóng",
                    "Quản lý thành viên và công ty mặc định cho Host mới tại đây. Front Support kiểm tra quyền thiết bị; mã công ty không cấp quyền.",
                    "Tham gia công ty",
                    "Nhập mã tám ký tự để yêu cầu tham gia. Cần được duyệt trước khi có quyền công ty. Tham gia không tự lưu công ty mặc định.",
                    "Mã công ty", "Yêu cầu tham gia", "Làm mới thành viên",
                    "Yêu cầu công ty của bạn",
                    "Không có yêu cầu tham gia công ty.",
                    "Công ty mặc định cho Host mới",
                    "Chỉ có thành viên đã duyệt. Một công ty sẽ được dùng tự động; nếu có nhiều, hãy lưu lựa chọn. Điều hướng không đổi mặc định và không chuyển thiết bị hiện có.",
                    "Chưa chọn mặc định", "Lưu công ty mặc định",
                    "Xóa mặc định đã chọn",
                    "Công ty duy nhất đã duyệt được dùng tự động.",
                    "Chưa có thành viên đã duyệt. Yêu cầu chờ hoặc bị từ chối không cấp quyền.",
                    "Chọn công ty đã duyệt cho Host mới.",
                    "Đã xác nhận công ty mặc định. Không chuyển thiết bị; dùng trong lần đồng bộ tài khoản Host đã được cho phép tiếp theo.",
                    "Chờ duyệt — chưa có quyền công ty",
                    "Đã duyệt — thành viên hiện đang hoạt động",
                    "Yêu cầu bị từ chối — không có quyền",
                    "Đã từng duyệt — quyền hiện không hoạt động",
                    "Chấp nhận lời mời trong Công ty → Lời mời.",
                    "Chưa xác nhận thay đổi. Làm mới trước khi thử lại.",
                    "Đang kiểm tra thành viên…",
                    "Đăng nhập lại tài khoản điều khiển để quản lý công ty.",
                    "Nhập mã tám ký tự, ví dụ ABCD-2345."
            }
    };

    /**
     * Resolves one string with two array accesses and no caching or formatting. An unsupported
     * language never fails; it simply yields English. A null key throws NullPointerException from
     * key.ordinal().
     */
    static String text(String language, Key key) {
        // A null tag is treated as English. Lowercasing with Locale.ROOT keeps the prefix checks
        // independent of the device's default locale, where case mapping can differ for some
        // letters. For example, "ZH-Hant" becomes "zh-hant".
        String value = language == null ? "en" : language.toLowerCase(Locale.ROOT);
        // Only the leading letters are tested, so regional or script variants share a row. For
        // example, "es-MX" gives 2 and "zh-hant" gives 1, while "pt-BR" or "en-GB" match no branch
        // and fall through to 0. Any new language needs both a branch here and a new row at the
        // matching index in TEXT.
        int index = value.startsWith("zh") ? 1
                : value.startsWith("es") ? 2
                : value.startsWith("ko") ? 3
                : value.startsWith("vi") ? 4 : 0;
        // Row first, then the Key ordinal as the column. Tracing "ko-KR" with Key.CLOSE: index 3,
        // ordinal 1, which returns the Korean close label.
        return TEXT[index][key.ordinal()];
    }

    /**
     * Converts a model status into the Key with the identical constant name, so status labels
     * share the table and the language fallback. The link is by name only: renaming a Status
     * constant or a Key constant still compiles. However, Key.valueOf then throws
     * IllegalArgumentException at runtime for any status without a same-named Key. A null status
     * throws NullPointerException at status.name().
     */
    static Key status(CompanyAccountSettingsModel.Status status) {
        return Key.valueOf(status.name());
    }

    /**
     * Private and empty, so the class cannot be instantiated and is used only through its static
     * methods.
     */
    private CompanyAccountSettingsText() {}
}
