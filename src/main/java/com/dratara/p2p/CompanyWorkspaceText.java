/*
 * Maps a UI text key and a language tag to one fixed display string from a two-dimensional table,
 * with one row per language and one column per key. The text method picks the row from the
 * language prefix and the column from the key's ordinal, so the enum order and the order of each
 * table row must agree. Any unrecognised or null language gets the English row. The class holds no
 * mutable state.
 */
package com.dratara.p2p;

/** Localized, privacy-conscious copy for the company workspace user interface. */
public final class CompanyWorkspaceText {
  /**
   * Each constant's ordinal is the column index into every TEXT row, so adding, removing or
   * reordering constants needs the same change at the same position in all five rows. Otherwise
   * lookups return another key's text or, for a short row, throw ArrayIndexOutOfBoundsException.
   */
  public enum Key { HUB,INTRO,PEOPLE,ACCESS,LICENSES,DEVICES_COUNT,ACTIVE_COUNT,PENDING_COUNT,GET_STARTED,STEP_DEVICES,STEP_PEOPLE,STEP_ACCESS,SECURITY,SECURITY_HELP,LICENSE_INTRO,NOT_SELLING,NOT_SELLING_HELP,CAPACITY,DEVICES,ACCOUNTS,CONNECTIONS,CAPACITY_HELP,PROVIDER,UNCONFIGURED,UNAVAILABLE,REFRESH_HINT,OPEN,LICENSE_SCOPE,ROLE_GUIDE,BILLING_OFF,EXPORT,EXPORT_HELP,EXPORT_DONE }
  /**
   * Rows are languages (0 English, 1 Chinese, 2 Spanish, 3 Korean, 4 Vietnamese), and that order
   * must match the row numbers chosen in text. Row 0 is the fallback for every unmatched language,
   * so it must stay complete.
   */
  private static final String[][] TEXT = {
      { "Company hub", "Your support team. One organized workspace.", "People", "Access", "Licenses", "Company devices", "Active people", "Pending invitations", "Build your support workspace", "Add your business devices", "Invite your support team", "Choose who can connect", "Access stays in your control", "A company role is not a device password. Give each person only the viewing, control and file permissions they need.", "Prepare your business for subscriptions and license sales.", "Payments are not enabled", "No checkout, automatic charges or paid limits are active. Connecting a payment provider and publishing your prices is a separate launch step.", "Plan dimensions", "Managed devices", "Technician accounts", "Concurrent sessions", "These are different quantities. Device inventory, people and simultaneous connections should be priced and limited separately. Four participants on one Host is a collaboration limit, not a user-account limit.", "Payment provider", "Not configured", "Commercial status unavailable", "Refresh after the matching server update is deployed. Your existing device access is unchanged.", "Open", "Company scope only. License ownership never grants remote-device access.", "Roles & permissions", "Billing off", "Export list", "Export the visible, filtered rows only. This file may contain names, emails and device IDs; store it securely.", "List exported" },
      { "公司中心", "集中管理您的支持团队与设备。", "人员", "权限", "许可证", "公司设备", "有效成员", "待接受邀请", "建立您的支持工作区", "添加业务设备", "邀请支持团队", "选择谁可以连接", "访问权限由您掌控", "公司角色不是设备密码。仅授予每个人所需的查看、控制和文件权限。", "为未来的订阅和许可证销售做好准备。", "尚未启用付款", "未启用结账、自动扣费或付费限制。连接支付服务商和发布价格是单独的上线步骤。", "方案维度", "受管设备", "技术人员账户", "并发会话", "设备、人员与同时连接数是不同的数量，应分别定价和限制。单个主机四人协作限制并非账户数量限制。", "支付服务商", "未配置", "商业状态暂不可用", "部署配套服务器更新后请刷新。现有设备权限不变。", "打开", "仅限当前公司。拥有许可证不会授予远程设备权限。", "角色与权限", "付款未启用", "导出列表", "仅导出筛选后可见的行。文件可能包含姓名、邮箱及设备 ID，请安全保存。", "列表已导出" },
      { "Centro de empresa", "Tu equipo de soporte en un espacio organizado.", "Personas", "Acceso", "Licencias", "Dispositivos de empresa", "Personas activas", "Invitaciones pendientes", "Organiza tu equipo de soporte", "Añade dispositivos de empresa", "Invita a tu equipo", "Elige quién puede conectarse", "Tú controlas el acceso", "Un rol no es una contraseña de dispositivo. Concede solo los permisos de visualización, control y archivos necesarios.", "Prepara tu empresa para suscripciones y venta de licencias.", "Pagos desactivados", "No hay pagos, cargos automáticos ni límites de pago activos. Conectar un proveedor y publicar precios requiere un lanzamiento aparte.", "Dimensiones del plan", "Dispositivos gestionados", "Cuentas de técnicos", "Sesiones simultáneas", "Dispositivos, personas y conexiones simultáneas son cantidades distintas. Deben tener precios y límites separados. Cuatro participantes en un Host es un límite de colaboración, no de cuentas.", "Proveedor de pagos", "Sin configurar", "Estado comercial no disponible", "Actualiza tras desplegar la versión correspondiente del servidor. El acceso actual no cambia.", "Abrir", "Solo esta empresa. Una licencia nunca concede acceso a dispositivos.", "Roles y permisos", "Sin pagos", "Exportar lista", "Exporta solo las filas visibles y filtradas. Puede incluir nombres, correos e ID; guarda el archivo de forma segura.", "Lista exportada" },
      { "회사 허브", "지원 팀과 기기를 한곳에서 관리하세요.", "사람", "접근", "라이선스", "회사 기기", "활성 구성원", "대기 중 초대", "지원 작업 공간 설정", "업무용 기기 추가", "지원 팀 초대", "연결할 사람 선택", "접근 권한을 직접 관리하세요", "회사 역할은 기기 비밀번호가 아닙니다. 각 사람에게 필요한 보기, 제어 및 파일 권한만 부여하세요.", "향후 구독과 라이선스 판매를 준비하세요.", "결제가 활성화되지 않음", "결제, 자동 청구 및 유료 제한이 적용되지 않습니다. 결제 업체 연결과 가격 공개는 별도 출시 단계입니다.", "요금제 기준", "관리 기기", "기술자 계정", "동시 세션", "기기, 사람 및 동시 연결 수는 서로 다릅니다. 별도로 가격과 제한을 설정해야 합니다. 호스트당 참가자 4명은 협업 제한이며 계정 수 제한이 아닙니다.", "결제 업체", "미설정", "상업 상태를 확인할 수 없음", "해당 서버 업데이트 배포 후 새로 고침하세요. 기존 기기 접근 권한은 바뀌지 않습니다.", "열기", "현재 회사만 해당합니다. 라이선스 소유는 원격 기기 접근을 허용하지 않습니다.", "역할 및 권한", "결제 꺼짐", "목록 내보내기", "필터링된 표시 행만 내보냅니다. 이름, 이메일 및 기기 ID가 포함될 수 있으므로 안전하게 보관하세요.", "목록을 내보냈습니다" },
      { "Trung tâm công ty", "Đội hỗ trợ của bạn trong một không gian có tổ chức.", "Nhân sự", "Quyền truy cập", "Giấy phép", "Thiết bị công ty", "Thành viên hoạt động", "Lời mời đang chờ", "Thiết lập không gian hỗ trợ", "Thêm thiết bị doanh nghiệp", "Mời đội hỗ trợ", "Chọn ai được kết nối", "Bạn kiểm soát quyền truy cập", "Vai trò công ty không phải mật khẩu thiết bị. Chỉ cấp quyền xem, điều khiển và tệp cần thiết cho từng người.", "Chuẩn bị cho đăng ký và bán giấy phép trong tương lai.", "Chưa bật thanh toán", "Chưa có thanh toán, thu phí tự động hay giới hạn trả phí. Kết nối nhà cung cấp thanh toán và công bố giá là bước ra mắt riêng.", "Các chiều của gói", "Thiết bị được quản lý", "Tài khoản kỹ thuật viên", "Phiên đồng thời", "Thiết bị, người dùng và kết nối đồng thời là các số lượng khác nhau, cần định giá và giới hạn riêng. Bốn người trên một Host là giới hạn cộng tác, không phải giới hạn tài khoản.", "Nhà cung cấp thanh toán", "Chưa cấu hình", "Chưa có trạng thái thương mại", "Làm mới sau khi triển khai bản cập nhật máy chủ tương ứng. Quyền thiết bị hiện có không thay đổi.", "Mở", "Chỉ trong công ty này. Sở hữu giấy phép không cấp quyền truy cập thiết bị từ xa.", "Vai trò và quyền", "Chưa thu phí", "Xuất danh sách", "Chỉ xuất các hàng đang hiển thị sau khi lọc. Tệp có thể chứa tên, email và ID thiết bị; hãy lưu an toàn.", "Đã xuất danh sách" }
  };
  /**
   * Private constructor, because the class holds only static lookup data and is never
   * instantiated.
   */
  private CompanyWorkspaceText() {}
  /**
   * Returns the string for key in the language chosen by prefix; a null language is accepted, but
   * key must be non-null because its ordinal is read without a check.
   */
  public static String text(String language, Key key) {
    // Starts at English, which covers null, empty and any tag without a matching prefix, such as
    // "fr-FR".
    int row = 0;
    // Matching is a case-sensitive prefix test, so "zh-TW" and "zh_CN" both pick row 1, while "ZH"
    // falls back to English; the checks run in order and the first match wins.
    if (language != null && language.startsWith("zh")) row = 1;
    else if (language != null && language.startsWith("es")) row = 2;
    else if (language != null && language.startsWith("ko")) row = 3;
    else if (language != null && language.startsWith("vi")) row = 4;
    // The lookup is the language row, then the key's ordinal; for example, "es-MX" with Key.OPEN
    // reads TEXT[2][26], "Abrir".
    return TEXT[row][key.ordinal()];
  }
}
