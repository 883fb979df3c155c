/*
 * Maps a language tag and a message key to a fixed UI string, and turns a failed server response
 * into one of those strings. Both paths end in text, which picks a row of the TEXT table from the
 * language prefix and a column from the key's ordinal. error checks a single status-plus-code pair
 * first, then matches known error codes, and only when the code is unknown falls back on the HTTP
 * status and on whether the request changed data. Nothing is mutable, so calls need no order.
 */
package com.dratara.p2p;

/** Localized text for Company workflows and their error messages. */
public final class CompanyWorkflowText {
    /**
     * The declaration order is the column layout of TEXT: text uses ordinal(), so reordering,
     * inserting or removing a constant silently shifts every lookup unless each TEXT row is
     * changed in the same way at the same position.
     */
    public enum Key {
        CHANGE_ROLE, ROLE_CHANGE_HELP, SESSION_EXPIRED, ACCESS_DENIED,
        UPDATE_REQUIRED, CONNECTION_RETRY, WRITE_UNKNOWN, INVALID_DEVICE_ID,
        INVALID_NAME, INVALID_EMAIL, INVITATIONS_HELP, OVERVIEW_FALLBACK,
        INVITEE_REQUIRED, ALREADY_MEMBER, MEMBER_MISSING, INVITATION_GONE,
        DEVICE_OTHER_COMPANY, DEVICE_NOT_IN_COMPANY, ACTIVE_MEMBER_REQUIRED,
        INVALID_ROLE, INVALID_PERMISSIONS, RATE_LIMITED, REQUEST_FAILED,
        LOADED_DEVICES, LOADED_MEMBERS, SUPPORT_USERS, ADMIN_SCOPE,
        WEBSITE_BILLING_TITLE, WEBSITE_BILLING_HELP, OPEN_BILLING,
        MESSAGES_CALLS, WEBSITE_COMMUNICATIONS_HELP, OPEN_COMMUNICATIONS
    }

    /**
     * Row 0 is English, then Chinese, Spanish, Korean and Vietnamese, matching the row numbers
     * chosen in text. Each row must hold one string per Key in enum order; the English row has 33,
     * one per constant. A row shorter than the enum makes text throw
     * ArrayIndexOutOfBoundsException for the later keys, and a misplaced string shows the wrong
     * message with no error.
     */
    private static final String[][] TEXT = {
        {
            "Change role",
            "Changing a role can remove permissions that the new role does not allow. Promoting a member does not automatically add device access.",
            "Your sign-in has expired. Sign in again to continue.",
            "You no longer have permission for this action. Refresh the company to check your access.",
            "This action needs the matching Front Support server update. Your existing access is unchanged.",
            "Could not reach Front Support. Check your connection, then try Refresh.",
            "The change could not be confirmed. Refresh and check its result before trying again.",
            "Enter a nine-digit Front Support device ID.",
            "Enter a company name between 1 and 120 characters.",
            "Enter a valid email address.",
            "These are invitations sent to your account. Accept one to join that company's workspace.",
            "Showing loaded records because the usage summary is unavailable. The device list shows up to 10,000 devices; this is not a license or capacity limit.",
            "This person needs to create a Front Support account first. Then invite their registered email.",
            "This person is already a member or has a pending invitation. Check People before inviting again.",
            "This member is no longer available. Refresh the people list.",
            "This invitation is no longer available. Refresh Invitations.",
            "This device belongs to another company. Changing your selected company does not move it; a transfer requires separate explicit approval.",
            "This device is no longer in this company. Refresh Devices.",
            "The recipient must accept the company invitation before device access can be shared.",
            "Choose Administrator, Technician or Viewer. The owner role cannot be changed here.",
            "These permissions are not allowed for this member or exceed the access you can share.",
            "Too many requests. Wait a moment, then refresh.",
            "The request could not be completed. Refresh and try again.",
            "Loaded devices",
            "Loaded active people",
            "Active support users",
            "Administrators can share only devices with an explicit Manage access grant, and only the permissions they have. The owner manages members and company ownership.",
            "Billing & licenses on the website",
            "Open the secure Front Support website and sign in with your account to manage company billing and licenses. Payment availability and prices are shown there; opening the website does not make a purchase.",
            "Open billing website",
            "Messages & calls",
            "Message company colleagues and make voice or video calls on the Front Support website. Sign in there and keep the page open to receive calls; the app does not ring in the background.",
            "Open messages & calls"
        },
        {
            "更改角色",
            "更改角色可能会移除新角色不允许的权限。提升角色不会自动增加设备访问权限。",
            "登录已过期。请重新登录。",
            "您已无权执行此操作。请刷新公司以检查权限。",
            "此操作需要配套的 Front Support 服务器更新。现有权限不变。",
            "无法连接 Front Support。请检查连接后刷新。",
            "无法确认更改结果。请先刷新并检查结果，再尝试操作。",
            "请输入九位 Front Support 设备 ID。",
            "公司名称应为 1 至 120 个字符。",
            "请输入有效邮箱。",
            "这里显示发给您账户的邀请。接受邀请即可加入该公司的工作区。",
            "用量汇总暂不可用，正在显示已加载记录。设备列表最多显示 10,000 台，这不是许可证或容量限制。",
            "此人需要先创建 Front Support 账户，然后使用其注册邮箱邀请。",
            "此人已是成员或有待接受的邀请。请先检查人员列表。",
            "此成员已不可用。请刷新人员列表。",
            "此邀请已不可用。请刷新邀请。",
            "此设备属于另一家公司。更改已选公司不会移动设备；转移需要单独明确批准。",
            "此设备已不在该公司。请刷新设备。",
            "接收人必须先接受公司邀请，才能共享设备权限。",
            "请选择管理员、技术人员或查看者。此处不能更改所有者角色。",
            "该成员不能拥有这些权限，或权限超出了您可以共享的范围。",
            "请求过多。请稍后刷新。",
            "无法完成请求。请刷新后重试。",
            "已加载设备",
            "已加载有效成员",
            "有效支持人员",
            "管理员只能共享已明确授予管理权限的设备，且不能超出自身权限。所有者管理成员和公司归属。",
            "网站上的账单与许可证",
            "打开安全的 Front Support 网站，使用您的账户登录以管理公司账单和许可证。付款是否可用及价格均显示在网站上，打开网站不会购买任何服务。",
            "打开账单网站",
            "消息与通话",
            "在 Front Support 网站上与公司同事发消息或进行语音、视频通话。请在网站登录并保持页面打开以接听来电；本应用不会在后台响铃。",
            "打开消息与通话"
        },
        {
            "Cambiar rol",
            "El nuevo rol puede eliminar permisos no admitidos. Ascender a alguien no añade acceso a dispositivos automáticamente.",
            "La sesión ha caducado. Inicia sesión de nuevo.",
            "Ya no tienes permiso para esta acción. Actualiza la empresa para revisar tu acceso.",
            "Esta acción requiere la actualización correspondiente del servidor. Tu acceso actual no cambia.",
            "No se pudo conectar con Front Support. Revisa la conexión y actualiza.",
            "No se pudo confirmar el cambio. Actualiza y comprueba el resultado antes de intentarlo de nuevo.",
            "Introduce un ID de dispositivo de nueve dígitos.",
            "Usa un nombre de empresa de 1 a 120 caracteres.",
            "Introduce un correo válido.",
            "Son invitaciones enviadas a tu cuenta. Acepta una para unirte al espacio de esa empresa.",
            "Se muestran registros cargados porque el resumen no está disponible. La lista muestra hasta 10.000 dispositivos; no es un límite de licencia ni capacidad.",
            "La persona debe crear primero una cuenta Front Support. Después invita a su correo registrado.",
            "La persona ya pertenece a la empresa o tiene una invitación pendiente. Revisa Personas antes de invitar otra vez.",
            "El miembro ya no está disponible. Actualiza Personas.",
            "La invitación ya no está disponible. Actualiza Invitaciones.",
            "El dispositivo pertenece a otra empresa. Elegir otra empresa no lo mueve; una transferencia requiere aprobación explícita por separado.",
            "El dispositivo ya no está en esta empresa. Actualiza Dispositivos.",
            "El destinatario debe aceptar la invitación antes de recibir acceso a dispositivos.",
            "Elige Administrador, Técnico u Observador. El propietario no se puede cambiar aquí.",
            "Los permisos no se permiten para este miembro o superan los que puedes compartir.",
            "Demasiadas solicitudes. Espera un momento y actualiza.",
            "No se pudo completar la solicitud. Actualiza e inténtalo de nuevo.",
            "Dispositivos cargados",
            "Personas activas cargadas",
            "Usuarios de soporte activos",
            "Los administradores solo comparten dispositivos con un permiso explícito para gestionar acceso y sin superar sus propios permisos. El propietario gestiona miembros y propiedad.",
            "Facturación y licencias en la web",
            "Abre la web segura de Front Support e inicia sesión para gestionar facturación y licencias. La disponibilidad de pagos y los precios se muestran allí. Abrir la web no realiza ninguna compra.",
            "Abrir web de facturación",
            "Mensajes y llamadas",
            "Envía mensajes y haz llamadas de voz o vídeo a compañeros en la web de Front Support. Inicia sesión allí y mantén la página abierta para recibir llamadas; la aplicación no suena en segundo plano.",
            "Abrir mensajes y llamadas"
        },
        {
            "역할 변경",
            "새 역할에서 허용하지 않는 권한은 삭제될 수 있습니다. 승격해도 기기 접근 권한이 자동으로 추가되지는 않습니다.",
            "로그인이 만료되었습니다. 다시 로그인하세요.",
            "이 작업의 권한이 없습니다. 회사를 새로 고쳐 접근 권한을 확인하세요.",
            "이 작업에는 해당 Front Support 서버 업데이트가 필요합니다. 기존 접근 권한은 바뀌지 않습니다.",
            "Front Support에 연결하지 못했습니다. 연결을 확인한 후 새로 고치세요.",
            "변경 결과를 확인하지 못했습니다. 다시 시도하기 전에 새로 고쳐 결과를 확인하세요.",
            "9자리 Front Support 기기 ID를 입력하세요.",
            "회사 이름은 1~120자로 입력하세요.",
            "올바른 이메일을 입력하세요.",
            "내 계정에 온 초대입니다. 수락하면 해당 회사 작업 공간에 가입합니다.",
            "사용량 요약을 확인할 수 없어 불러온 기록을 표시합니다. 기기 목록은 최대 10,000개를 표시하며 라이선스 또는 용량 제한이 아닙니다.",
            "먼저 Front Support 계정을 만들어야 합니다. 그 후 등록된 이메일로 초대하세요.",
            "이미 구성원이거나 대기 중인 초대가 있습니다. 다시 초대하기 전에 사람 목록을 확인하세요.",
            "구성원을 찾을 수 없습니다. 사람 목록을 새로 고치세요.",
            "초대를 사용할 수 없습니다. 초대 목록을 새로 고치세요.",
            "다른 회사의 기기입니다. 선택한 회사를 변경해도 기기는 이동하지 않으며 이전에는 별도의 명시적 승인이 필요합니다.",
            "이 회사에 없는 기기입니다. 기기 목록을 새로 고치세요.",
            "기기 접근을 공유하려면 먼저 회사 초대를 수락해야 합니다.",
            "관리자, 기술자 또는 뷰어를 선택하세요. 여기서 소유자 역할은 변경할 수 없습니다.",
            "구성원에게 허용되지 않거나 공유 가능한 범위를 넘는 권한입니다.",
            "요청이 너무 많습니다. 잠시 후 새로 고치세요.",
            "요청을 완료하지 못했습니다. 새로 고친 후 다시 시도하세요.",
            "불러온 기기",
            "불러온 활성 구성원",
            "활성 지원 사용자",
            "관리자는 접근 관리 권한을 명시적으로 받은 기기만 공유할 수 있으며 본인의 권한을 넘을 수 없습니다. 소유자가 구성원과 회사 소유권을 관리합니다.",
            "웹사이트에서 결제 및 라이선스 관리",
            "안전한 Front Support 웹사이트에서 계정으로 로그인하여 회사 결제와 라이선스를 관리하세요. 결제 가능 여부와 가격은 웹사이트에 표시됩니다. 웹사이트를 열어도 구매는 이루어지지 않습니다.",
            "결제 웹사이트 열기",
            "메시지 및 통화",
            "Front Support 웹사이트에서 회사 동료에게 메시지를 보내고 음성 또는 영상 통화를 하세요. 웹사이트에 로그인하고 페이지를 열어 두어야 전화를 받을 수 있습니다. 앱은 백그라운드에서 울리지 않습니다.",
            "메시지 및 통화 열기"
        },
        {
            "Đổi vai trò",
            "Đổi vai trò có thể xóa quyền mà vai trò mới không cho phép. Nâng vai trò không tự thêm quyền thiết bị.",
            "Phiên đăng nhập đã hết hạn. Hãy đăng nhập lại.",
            "Bạn không còn quyền thực hiện thao tác này. Làm mới công ty để kiểm tra quyền.",
            "Thao tác này cần bản cập nhật máy chủ Front Support tương ứng. Quyền hiện có không thay đổi.",
            "Không thể kết nối Front Support. Kiểm tra kết nối rồi làm mới.",
            "Không thể xác nhận thay đổi. Làm mới và kiểm tra kết quả trước khi thử lại.",
            "Nhập ID Front Support gồm chín chữ số.",
            "Nhập tên công ty từ 1 đến 120 ký tự.",
            "Nhập email hợp lệ.",
            "Đây là lời mời gửi đến tài khoản của bạn. Chấp nhận để tham gia không gian công ty.",
            "Hiển thị bản ghi đã tải vì chưa có tổng hợp sử dụng. Danh sách tối đa 10.000 thiết bị; đây không phải giới hạn giấy phép hoặc dung lượng.",
            "Người này cần tạo tài khoản Front Support trước. Sau đó mời email đã đăng ký.",
            "Người này đã là thành viên hoặc có lời mời đang chờ. Kiểm tra Nhân sự trước khi mời lại.",
            "Thành viên không còn khả dụng. Làm mới danh sách nhân sự.",
            "Lời mời không còn khả dụng. Làm mới Lời mời.",
            "Thiết bị thuộc công ty khác. Đổi công ty được chọn không chuyển thiết bị; việc chuyển cần được phê duyệt rõ ràng riêng.",
            "Thiết bị không còn trong công ty này. Làm mới Thiết bị.",
            "Người nhận phải chấp nhận lời mời công ty trước khi được chia sẻ thiết bị.",
            "Chọn Quản trị viên, Kỹ thuật viên hoặc Người xem. Không thể đổi vai trò chủ sở hữu tại đây.",
            "Quyền không được phép cho thành viên này hoặc vượt quá quyền bạn có thể chia sẻ.",
            "Quá nhiều yêu cầu. Chờ một chút rồi làm mới.",
            "Không thể hoàn tất yêu cầu. Làm mới và thử lại.",
            "Thiết bị đã tải",
            "Thành viên hoạt động đã tải",
            "Người hỗ trợ hoạt động",
            "Quản trị viên chỉ chia sẻ thiết bị được cấp rõ quyền Quản lý truy cập, không vượt quyền của mình. Chủ sở hữu quản lý thành viên và quyền sở hữu công ty.",
            "Thanh toán và giấy phép trên website",
            "Mở website Front Support an toàn và đăng nhập tài khoản để quản lý thanh toán cùng giấy phép công ty. Khả năng thanh toán và giá hiển thị tại đó; mở website không thực hiện mua hàng.",
            "Mở website thanh toán",
            "Tin nhắn và cuộc gọi",
            "Nhắn tin và gọi thoại hoặc video cho đồng nghiệp trên website Front Support. Đăng nhập ở đó và giữ trang mở để nhận cuộc gọi; ứng dụng không đổ chuông trong nền.",
            "Mở tin nhắn và cuộc gọi"
        }
    };

    /**
     * Never returns null for a non-null key, since every path lands on a valid row. A null key
     * fails at key.ordinal() with a NullPointerException.
     */
    public static String text(String language, Key key) {
        // Only the prefix is tested, so regional tags share a row: "zh-Hant" and "zh-CN" both give
        // row 1, "es-MX" gives row 2. The match is case-sensitive, so "ZH" or "Es" fall through to
        // row 0. A null language, an empty string or an unlisted one such as "fr" also yields
        // English. The null check is repeated in each branch because startsWith on null would
        // throw.
        int row = language != null && language.startsWith("zh") ? 1
                : language != null && language.startsWith("es") ? 2
                : language != null && language.startsWith("ko") ? 3
                : language != null && language.startsWith("vi") ? 4 : 0;
        // Example: text("ko-KR", Key.ACCESS_DENIED) picks row 3 and column 3, the fourth string of
        // the Korean row.
        return TEXT[row][key.ordinal()];
    }

    /**
     * statusCode is the HTTP status, with zero or below treated as having no response. code is the
     * server's error code and may be null. mutating says whether the request was meant to change
     * data. The result is always a localized string from text, never null.
     */
    public static String error(String language, int statusCode, String code, boolean mutating) {
        // This pair is tested before the switch because that code has no case of its own. Without
        // this check a 503 on a write would reach the default branch and show WRITE_UNKNOWN, and a
        // 503 on a read would show REQUEST_FAILED. The same code with any status other than 503
        // still falls to the default branch.
        if (statusCode == 503 && "host_assignment_writer_update_required".equals(code)) {
            return text(language, Key.UPDATE_REQUIRED);
        }
        // Each case branch assigns key before break and the default branch ends in an
        // unconditional else, so key is always set by the time it reaches text.
        Key key;
        // A switch on a null String throws NullPointerException, so null is replaced with "",
        // which matches no case and goes to the status checks. A known code decides the message
        // whatever the status. For example, status 403 with "member_not_found" gives
        // MEMBER_MISSING, not ACCESS_DENIED.
        switch (code == null ? "" : code) {
            case "invalid_device_id": key = Key.INVALID_DEVICE_ID; break;
            case "invalid_email": key = Key.INVALID_EMAIL; break;
            case "invitee_account_required": key = Key.INVITEE_REQUIRED; break;
            case "membership_already_exists": key = Key.ALREADY_MEMBER; break;
            case "member_not_found": key = Key.MEMBER_MISSING; break;
            case "invitation_unavailable": key = Key.INVITATION_GONE; break;
            case "host_belongs_to_other_company": key = Key.DEVICE_OTHER_COMPANY; break;
            case "host_not_in_company": key = Key.DEVICE_NOT_IN_COMPANY; break;
            case "active_member_required": key = Key.ACTIVE_MEMBER_REQUIRED; break;
            case "invalid_company_role": key = Key.INVALID_ROLE; break;
            case "invalid_company_permissions": key = Key.INVALID_PERMISSIONS; break;
            // These three codes share UPDATE_REQUIRED with the 503 check above and with statuses
            // 404 and 501 below, so an action the server rejects as unknown or unsupported is
            // shown as needing a server update.
            case "invalid_company_action":
            case "not_supported":
            case "not_found": key = Key.UPDATE_REQUIRED; break;
            // Reached for a null, empty or unrecognized code. The checks run in order and the
            // first match wins, so 401, 403, 429, 404 and 501 are mapped the same way whether or
            // not the request was a write.
            default:
                // Worked cases: status 0 on a write gives WRITE_UNKNOWN, because the change may
                // have been applied before the connection failed. Status 0 on a read gives
                // CONNECTION_RETRY. Status 500 on a read skips both, since it is positive, and
                // gives REQUEST_FAILED. Status 400 on a write also gives REQUEST_FAILED. Swapping
                // the mutating line with the one after it would show CONNECTION_RETRY for failed
                // writes with no response, which invites a retry of a write that may already have
                // gone through.
                if (statusCode == 401) key = Key.SESSION_EXPIRED;
                else if (statusCode == 403) key = Key.ACCESS_DENIED;
                else if (statusCode == 429) key = Key.RATE_LIMITED;
                else if (statusCode == 404 || statusCode == 501) key = Key.UPDATE_REQUIRED;
                else if (mutating && (statusCode <= 0 || statusCode >= 500)) key = Key.WRITE_UNKNOWN;
                else if (statusCode <= 0) key = Key.CONNECTION_RETRY;
                else key = Key.REQUEST_FAILED;
        }
        // The same language argument is passed through, so error messages follow the prefix rules
        // of text, including the English fallback.
        return text(language, key);
    }

    /**
     * The private constructor stops the class from being instantiated, so all access goes through
     * the static text and error methods.
     */
    private CompanyWorkflowText() {}
}
