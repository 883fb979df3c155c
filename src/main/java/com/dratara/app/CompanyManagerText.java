/*
 * Supplies the fixed, localized text for the company management screens: join requests, the
 * company code, review decisions, paging, and enabling managed company access. Each message is a
 * row in a two-dimensional table with one column per language. The row is chosen by the position
 * of its Key constant, and the column by the prefix of a language tag. Callers ask text() for a
 * key and a language, get the cell back, and format it themselves where the text contains
 * placeholders.
 */
package com.dratara.app;

import java.util.Locale;

/**
 * Holds only static members, and the private constructor below means it is never instantiated, so
 * the table is the only state and it is shared by every caller.
 */
final class CompanyManagerText {
    /**
     * Each constant's ordinal is its row index in TEXT, so the 26 constants must stay in the same
     * order as the 26 rows. Reordering constants without moving rows returns the wrong message.
     * Adding a constant without a row makes text() throw ArrayIndexOutOfBoundsException.
     */
    enum Key { REQUESTS, SETTINGS, CODE, CODE_HELP, REQUEST_HELP, EMPTY, APPROVE, REJECT, APPROVED_ROLE, CONFIRM, CONFIRM_HELP, REFRESH, LOADING, UNCONFIRMED, UPDATED, SIGN_IN, DELETE_HELP, PREVIOUS, NEXT, PAGE, UNMANAGED, ENABLE, ENABLE_HELP, ACKNOWLEDGE, ACK_REQUIRED, OWNER_REQUIRED }

    /**
     * Every row holds exactly five strings in the column order English, Chinese, Spanish, Korean,
     * Vietnamese, which text() relies on. Most rows are plain text shown as is. The PAGE row is a
     * format pattern with three numbered integer arguments for first, last and total. For example,
     * String.format with 1, 20 and 45 yields "Requests 1–20 of 45". Numbered arguments let a
     * translation place the numbers in any order.
     */
    private static final String[][] TEXT = {
        { "Join requests", "加入申请", "Solicitudes de acceso", "가입 요청", "Yêu cầu tham gia" },
        { "Company settings", "公司设置", "Ajustes de empresa", "회사 설정", "Cài đặt công ty" },
        { "Company code", "公司代码", "Código de empresa", "회사 코드", "Mã công ty" },
        { "Share this code so users can request membership. The code alone grants no company or device access. Select the code to copy it.",
          "分享此代码，以便用户申请加入。仅持有代码不会获得公司或设备访问权限。选择代码可复制。",
          "Comparte este código para solicitar membresía. El código por sí solo no da acceso a la empresa ni a dispositivos. Selecciónalo para copiarlo.",
          "이 코드로 구성원 가입을 요청할 수 있습니다. 코드만으로 회사나 기기 접근 권한을 얻지 않습니다. 코드를 선택해 복사하세요.",
          "Chia sẻ mã để người dùng xin tham gia. Chỉ có mã không cấp quyền công ty hay thiết bị. Chọn mã để sao chép." },
        { "Approve only people you recognize. Approved roles determine company device access; pending and rejected requests grant no access.",
          "仅批准您认识的人员。已批准角色决定公司设备访问权限；待处理和已拒绝申请不授予访问权限。",
          "Aprueba solo a personas reconocidas. Los roles aprobados determinan el acceso a dispositivos; las solicitudes pendientes o rechazadas no dan acceso.",
          "확인한 사람만 승인하세요. 승인된 역할에 따라 회사 기기 접근이 결정됩니다. 대기 및 거절 요청은 권한을 부여하지 않습니다.",
          "Chỉ duyệt người bạn nhận biết. Vai trò được duyệt quyết định quyền thiết bị; yêu cầu chờ hoặc bị từ chối không cấp quyền." },
        { "No pending join requests.", "没有待处理的加入申请。", "No hay solicitudes pendientes.", "대기 중인 가입 요청이 없습니다.", "Không có yêu cầu đang chờ." },
        { "Approve request", "批准申请", "Aprobar solicitud", "요청 승인", "Duyệt yêu cầu" },
        { "Reject request", "拒绝申请", "Rechazar solicitud", "요청 거절", "Từ chối yêu cầu" },
        { "Approved company role", "批准后的公司角色", "Rol de empresa aprobado", "승인할 회사 역할", "Vai trò công ty được duyệt" },
        { "Review join request", "审核加入申请", "Revisar solicitud", "가입 요청 검토", "Xét yêu cầu tham gia" },
        { "Confirm this decision for the selected person and company. An administrator cannot approve another administrator.",
          "请确认对此人员和公司的决定。管理员不能批准另一位管理员。",
          "Confirma la decisión para esta persona y empresa. Un administrador no puede aprobar a otro administrador.",
          "선택한 사람과 회사에 대한 결정을 확인하세요. 관리자는 다른 관리자를 승인할 수 없습니다.",
          "Xác nhận quyết định cho người và công ty đã chọn. Quản trị viên không thể duyệt quản trị viên khác." },
        { "Refresh company settings", "刷新公司设置", "Actualizar ajustes", "회사 설정 새로고침", "Làm mới cài đặt công ty" },
        { "Checking current company permissions…", "正在检查当前公司权限…", "Comprobando permisos actuales…", "현재 회사 권한 확인 중…", "Đang kiểm tra quyền công ty hiện tại…" },
        { "The change could not be confirmed. Refresh current settings before trying another decision.",
          "无法确认更改。请刷新当前设置后再作出其他决定。",
          "No se pudo confirmar el cambio. Actualiza los ajustes antes de otra decisión.",
          "변경을 확인하지 못했습니다. 다른 결정을 하기 전에 현재 설정을 새로고침하세요.",
          "Chưa xác nhận được thay đổi. Làm mới cài đặt trước khi quyết định tiếp." },
        { "Decision confirmed. Current pending requests have been refreshed.",
          "决定已确认。已刷新当前待处理申请。",
          "Decisión confirmada. Se actualizaron las solicitudes pendientes.",
          "결정이 확인되었습니다. 현재 대기 요청을 새로고쳤습니다.",
          "Đã xác nhận quyết định và làm mới yêu cầu đang chờ." },
        { "Sign in again to view current company settings.", "请重新登录以查看当前公司设置。", "Inicia sesión de nuevo para ver los ajustes actuales.", "현재 회사 설정을 보려면 다시 로그인하세요.", "Đăng nhập lại để xem cài đặt công ty hiện tại." },
        { "Deleting a company requires the owner's separate confirmation and server checks. Accounts and devices are not deleted.",
          "删除公司需要所有者另行确认及服务器检查。不会删除账户和设备。",
          "Eliminar una empresa requiere confirmación del propietario y comprobaciones del servidor. No se eliminan cuentas ni dispositivos.",
          "회사 삭제는 소유자의 별도 확인과 서버 검사가 필요합니다. 계정과 기기는 삭제되지 않습니다.",
          "Xóa công ty cần chủ sở hữu xác nhận riêng và máy chủ kiểm tra. Không xóa tài khoản hay thiết bị." },
        { "Previous requests", "上一页申请", "Solicitudes anteriores", "이전 요청", "Yêu cầu trước" },
        { "Next requests", "下一页申请", "Solicitudes siguientes", "다음 요청", "Yêu cầu tiếp" },
        { "Requests %1$d–%2$d of %3$d", "申请 %1$d–%2$d，共 %3$d 条", "Solicitudes %1$d–%2$d de %3$d", "요청 %1$d–%2$d / %3$d", "Yêu cầu %1$d–%2$d trên %3$d" },
        { "Managed company access is not enabled. A company code is not available yet.",
          "尚未启用公司管理访问。目前没有可用的公司代码。",
          "El acceso administrado de empresa no está activado. Aún no hay código de empresa.",
          "회사 관리 접근이 활성화되지 않았습니다. 아직 회사 코드가 없습니다.",
          "Chưa bật quyền truy cập công ty được quản lý. Chưa có mã công ty." },
        { "Enable managed company access", "启用公司管理访问", "Activar acceso administrado", "회사 관리 접근 활성화", "Bật quyền truy cập công ty" },
        { "Approved owners, administrators and technicians gain role-bounded company-wide device access. Viewers remain read-only; pending and rejected users gain no access. Existing license and device authorization checks still apply. This does not select a Host company or start screen capture.",
          "已批准的所有者、管理员和技术人员将获得符合角色的公司设备访问权限。查看者仍为只读；待批准和被拒绝的用户不会获得访问权限。现有许可和设备授权检查仍然适用。这不会选择主机公司或启动屏幕捕获。",
          "Propietarios, administradores y técnicos aprobados reciben acceso a dispositivos según su rol. Los observadores siguen siendo de solo lectura; usuarios pendientes o rechazados no reciben acceso. Siguen vigentes las licencias y autorizaciones. No se elige una empresa Host ni se inicia captura de pantalla.",
          "승인된 소유자, 관리자 및 기술자는 역할에 따른 회사 전체 기기 접근 권한을 받습니다. 뷰어는 읽기 전용이며 대기 또는 거절된 사용자는 권한이 없습니다. 기존 라이선스 및 기기 승인 검사는 유지됩니다. Host 회사를 선택하거나 화면 캡처를 시작하지 않습니다.",
          "Chủ sở hữu, quản trị viên và kỹ thuật viên đã duyệt có quyền thiết bị toàn công ty theo vai trò. Người xem chỉ đọc; người đang chờ hoặc bị từ chối không có quyền. Vẫn kiểm tra giấy phép và ủy quyền thiết bị. Không chọn công ty Host hay bắt đầu chụp màn hình." },
        { "I understand and approve this company-wide role access.",
          "我了解并批准此公司范围的角色访问权限。",
          "Comprendo y apruebo este acceso de roles a toda la empresa.",
          "이 회사 전체 역할 접근 권한을 이해하고 승인합니다.",
          "Tôi hiểu và đồng ý quyền truy cập toàn công ty theo vai trò này." },
        { "Check the acknowledgement before enabling access.", "请先勾选确认，再启用访问权限。", "Marca la confirmación antes de activar el acceso.", "접근을 활성화하기 전에 확인란을 선택하세요.", "Đánh dấu xác nhận trước khi bật quyền truy cập." },
        { "Only the company owner can enable this in Company Settings. Ask the owner if you are an administrator.",
          "仅公司所有者可以在公司设置中启用此功能。管理员请联系所有者。",
          "Solo el propietario puede activarlo en Ajustes de empresa. Si eres administrador, consulta al propietario.",
          "회사 소유자만 회사 설정에서 활성화할 수 있습니다. 관리자는 소유자에게 요청하세요.",
          "Chỉ chủ sở hữu có thể bật trong Cài đặt công ty. Quản trị viên hãy liên hệ chủ sở hữu." }
    };

    /**
     * Never returns null for a valid key. An unknown or missing language falls back to English,
     * the first column. A null key throws NullPointerException at the ordinal() call.
     */
    static String text(String language, Key key) {
        // A null language is treated as English. Lowercasing with Locale.ROOT keeps the result
        // independent of the device locale, which matters for case rules such as Turkish dotted
        // and dotless i. After this step, "ZH-TW" becomes "zh-tw" and matches Chinese.
        String code = language == null ? "en" : language.toLowerCase(Locale.ROOT);
        // Matching only the prefix accepts regional tags in either separator style, so "zh-Hant",
        // "zh_CN" and "es-MX" all map to their language column. Any tag that starts with none of
        // the four prefixes, including the empty string, lands on column 0 and gets English. For
        // example, "ko-KR" gives column 3 and "fr" gives column 0.
        int column = code.startsWith("zh") ? 1 : code.startsWith("es") ? 2
                : code.startsWith("ko") ? 3 : code.startsWith("vi") ? 4 : 0;
        // The row comes from the key's declaration position. For example, CODE is the third
        // constant, so it uses row 2, and with "es" the result is "Código de empresa".
        return TEXT[key.ordinal()][column];
    }

    /**
     * Blocks creating instances; all access goes through the static text method.
     */
    private CompanyManagerText() {}
}
