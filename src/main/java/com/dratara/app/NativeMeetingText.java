/*
 * Supplies the meeting screens' user-facing strings in five languages and turns server reason
 * codes into keys for those strings. A caller passes a Key and a language tag to text(). It
 * reduces the tag to its primary subtag, picks a column for it, and reads the cell at the Key's
 * ordinal row of the static table. error() maps a reason string to a Key, whose localized message
 * can then be fetched through text(). The only shared state is the static string table, which
 * neither method writes, so the methods need no call order and keep no per-call state.
 */
package com.dratara.app;

import java.util.Locale;

/**
 * Holds only static members. The private constructor keeps it from being instantiated, and final
 * keeps it from being subclassed.
 */
final class NativeMeetingText {
    /**
     * Each constant's ordinal is its row index into ROWS, so declaration order matters here.
     * Inserting, removing or reordering a constant without the same change in ROWS makes text()
     * return a neighbouring key's string. A constant beyond the last row makes text() throw
     * ArrayIndexOutOfBoundsException. Names are never used for lookup, so renaming a constant
     * changes no output.
     */
    enum Key {
        /**
         * Ordinal 0, so it reads the first row; every later constant's row is found by counting
         * down from here.
         */
        MEETINGS,
        CLOSE,
        /**
         * A full sentence rather than a label. Its English text says the user joins listening with
         * microphone and camera off, the same state VIEW_ONLY describes.
         */
        INTRO,
        /**
         * Besides being a prompt, this is what error() returns for account_required, unauthorized
         * and invalid_token, so authentication failures show this text.
         */
        SIGN_IN,
        MEET_NOW,
        /**
         * The English cell is "Join meeting"; the Spanish and Vietnamese cells use a shorter verb
         * alone.
         */
        JOIN,
        REFRESH,
        UPCOMING,
        /**
         * Empty-list text; it points the user at MEET_NOW or joining with an ID.
         */
        EMPTY,
        TITLE,
        CREATE,
        WAITING_ROOM,
        CANCEL,
        /**
         * Field label that accepts either an ID or a link, matching the INVALID message's wording.
         */
        ID,
        PASSCODE,
        JOIN_HINT,
        CONNECTED,
        CONNECTING,
        /**
         * Text for waiting to be admitted. error() maps the waiting_for_host reason to DENIED, not
         * to this key.
         */
        WAITING,
        LEFT,
        LEAVE,
        /**
         * Paired with UNMUTE as opposite action labels for the microphone.
         */
        MUTE,
        UNMUTE,
        /**
         * Like CAMERA_OFF, the text is the action to take ("Start camera"), not the current state.
         */
        CAMERA_ON,
        CAMERA_OFF,
        CHAT,
        SEND,
        PEOPLE,
        COPY_LINK,
        /**
         * The confirmation also tells the user to share the passcode separately, since COPY_LINK
         * copies only the link.
         */
        COPIED,
        MANAGE,
        ADMIT,
        REMOVE,
        LOCK,
        END,
        /**
         * Question text for confirming END; it carries no answer labels of its own.
         */
        END_CONFIRM,
        PERMISSION,
        /**
         * Fallback of error(). Any reason string not listed there ends up as this generic
         * check-your-connection message.
         */
        FAILED,
        /**
         * error() returns this for four reasons, including waiting_for_host and
         * meeting_host_not_assigned.
         */
        DENIED,
        /**
         * error() returns this for four reasons covering meetings not started, unavailable or
         * ended.
         */
        NOT_READY,
        DISCONNECTED,
        RECONNECTING,
        YOU,
        CHAT_HINT,
        FOREGROUND_ONLY,
        SAVE_PASSCODE,
        /**
         * Only message text; nothing in this class checks that an ID has nine digits.
         */
        INVALID,
        START,
        LINK,
        /**
         * Despite the past-tense name, the row holds the confirmation question "Remove this
         * participant?".
         */
        REMOVED,
        /**
         * Describes the same listen-only state that INTRO announces on entry.
         */
        VIEW_ONLY,
        LICENSES,
        SCHEDULE,
        EDIT,
        SAVE,
        /**
         * START_TIME, END_TIME and ZONE are the field labels that TIMES_HINT explains.
         */
        START_TIME,
        END_TIME,
        ZONE,
        /**
         * States the allowed duration range, 5 minutes to 24 hours. The range is not enforced
         * here; error() maps meeting_duration_out_of_range to BAD_SCHEDULE.
         */
        TIMES_HINT,
        /**
         * Returned by error() for the five schedule-validation reasons.
         */
        BAD_SCHEDULE,
        SAVED,
        /**
         * Returned by error() for four reasons where the meeting changed or started under the
         * user. Its text asks for a refresh before editing again.
         */
        CONFLICT,
        CANCEL_MEETING,
        CANCEL_CONFIRM,
        INVITE_NOTICE,
        /**
         * The 2,000-character / 8 KB limit appears only in the text; this class enforces neither
         * bound.
         */
        CHAT_LIMIT,
        /**
         * error() never returns this key; the reason meetings_not_configured maps to
         * MEDIA_UNAVAILABLE instead.
         */
        SERVICE_UNAVAILABLE,
        SCHEDULING_ONLY,
        /**
         * Returned by error() for meeting_scheduling_unavailable and
         * meeting_scheduling_context_unavailable.
         */
        SCHEDULING_UNAVAILABLE,
        /**
         * Returned by error() for meetings_not_configured and meeting_media_unavailable. The text
         * states that no microphone or camera was started.
         */
        MEDIA_UNAVAILABLE,
        CANCELLED,
        ALREADY_SCHEDULED,
        WORKSPACE,
        WORKSPACE_SELECT,
        WORKSPACE_LEGACY,
        WORKSPACE_DEVELOPMENT,
        WORKSPACE_MORE,
        WORKSPACE_READY,
        /**
         * error() does not use this key for meeting_host_not_assigned; that reason maps to DENIED.
         */
        WORKSPACE_NOT_ASSIGNED,
        WORKSPACE_UNCONFIGURED,
        WORKSPACE_CAPACITY,
        WORKSPACE_LOADING,
        /**
         * Long explanation paired with a retry of scheduling; the separate short button label is
         * CREATE_RETRY.
         */
        WORKSPACE_RETRY,
        CREATE_RETRY,
        /**
         * Short button label; CREATE_DISCARD_WARNING holds the longer confirmation about
         * discarding the local draft.
         */
        CREATE_NEW_DRAFT,
        CREATE_RETRY_NOTICE,
        CREATE_DISCARD_WARNING,
        /**
         * Last constant, so it must match the last row; any constant added after it needs a new
         * final row in ROWS.
         */
        CREATE_EXISTING
    }

    // One row per Key, in ordinal order; columns: en, zh, es, ko, vi.
    private static final String[][] ROWS = {
        {"Meetings", "会议", "Reuniones", "회의", "Cuộc họp"},
        {"Close", "关闭", "Cerrar", "닫기", "Đóng"},
        {"Meet your team here. Join with listening enabled; microphone and camera start off.", "在这里与团队开会。加入后可收听，麦克风和摄像头默认关闭。", "Reúnete con tu equipo. Entra escuchando; micrófono y cámara apagados.", "팀과 회의하세요. 오디오는 들을 수 있고 마이크와 카메라는 꺼진 상태로 시작합니다.", "Họp với nhóm tại đây. Vào để nghe; micrô và máy ảnh mặc định tắt."},
        {"Sign in to Acme Desk to join or start a meeting.", "请登录 Acme Desk 后加入或开始会议。", "Inicia sesión para unirte o iniciar una reunión.", "회의에 참여하거나 시작하려면 로그인하세요.", "Đăng nhập Acme Desk để tham gia hoặc bắt đầu cuộc họp."},
        {"Meet now", "立即开会", "Reunirse ahora", "지금 회의", "Họp ngay"},
        {"Join meeting", "加入会议", "Unirse", "회의 참여", "Tham gia"},
        {"Refresh", "刷新", "Actualizar", "새로 고침", "Làm mới"},
        {"Your meetings", "您的会议", "Tus reuniones", "내 회의", "Cuộc họp của bạn"},
        {"No meetings yet. Start a meeting or join with an ID.", "暂无会议。开始会议或通过 ID 加入。", "Sin reuniones. Inicia una o usa un ID.", "회의가 없습니다. 회의를 시작하거나 ID로 참여하세요.", "Chưa có cuộc họp. Bắt đầu hoặc tham gia bằng ID."},
        {"Meeting title", "会议主题", "Título", "회의 제목", "Tiêu đề cuộc họp"},
        {"Create meeting", "创建会议", "Crear reunión", "회의 만들기", "Tạo cuộc họp"},
        {"Waiting room", "等候室", "Sala de espera", "대기실", "Phòng chờ"},
        {"Cancel", "取消", "Cancelar", "취소", "Hủy"},
        {"Meeting ID or link", "会议 ID 或链接", "ID o enlace", "회의 ID 또는 링크", "ID hoặc liên kết"},
        {"Meeting passcode", "会议密码", "Código de acceso", "회의 암호", "Mật mã cuộc họp"},
        {"Enter a Acme Desk meeting ID and its passcode. Your account signs in securely inside the app.", "输入 Acme Desk 会议 ID 和密码。应用会安全使用您的登录账户。", "Introduce el ID y código de acceso. Tu cuenta se autentica dentro de la app.", "Acme Desk 회의 ID와 암호를 입력하세요. 앱에서 계정으로 안전하게 인증합니다.", "Nhập ID và mật mã cuộc họp. Tài khoản được xác thực an toàn trong ứng dụng."},
        {"Connected", "已连接", "Conectado", "연결됨", "Đã kết nối"},
        {"Connecting…", "正在连接…", "Conectando…", "연결 중…", "Đang kết nối…"},
        {"Waiting for the host to admit you. You can leave at any time.", "等待主持人允许加入。您可以随时离开。", "Espera a que el anfitrión te admita. Puedes salir cuando quieras.", "호스트의 입장 허용을 기다리는 중입니다. 언제든 나갈 수 있습니다.", "Đang chờ chủ trì cho phép. Bạn có thể rời đi bất cứ lúc nào."},
        {"You left the meeting.", "您已离开会议。", "Has salido de la reunión.", "회의에서 나왔습니다.", "Bạn đã rời cuộc họp."},
        {"Leave", "离开", "Salir", "나가기", "Rời đi"},
        {"Mute", "静音", "Silenciar", "음소거", "Tắt micrô"},
        {"Unmute", "取消静音", "Activar micrófono", "음소거 해제", "Bật micrô"},
        {"Start camera", "开启摄像头", "Activar cámara", "카메라 켜기", "Bật máy ảnh"},
        {"Stop camera", "关闭摄像头", "Desactivar cámara", "카메라 끄기", "Tắt máy ảnh"},
        {"Chat", "聊天", "Chat", "채팅", "Trò chuyện"},
        {"Send", "发送", "Enviar", "보내기", "Gửi"},
        {"Participants", "参会者", "Participantes", "참가자", "Người tham gia"},
        {"Copy meeting link", "复制会议链接", "Copiar enlace", "회의 링크 복사", "Sao chép liên kết"},
        {"Link copied. Share the passcode separately.", "链接已复制。请单独发送会议密码。", "Enlace copiado. Comparte el código por separado.", "링크를 복사했습니다. 암호는 별도로 공유하세요.", "Đã sao chép. Chia sẻ mật mã riêng."},
        {"Manage meeting", "管理会议", "Gestionar reunión", "회의 관리", "Quản lý cuộc họp"},
        {"Admit", "允许加入", "Admitir", "입장 허용", "Cho phép"},
        {"Remove", "移除", "Quitar", "제거", "Xóa"},
        {"Lock meeting", "锁定会议", "Bloquear reunión", "회의 잠금", "Khóa cuộc họp"},
        {"End for everyone", "为所有人结束会议", "Finalizar para todos", "모두에게 회의 종료", "Kết thúc cho mọi người"},
        {"End this meeting for everyone?", "为所有人结束此会议？", "¿Finalizar esta reunión para todos?", "모든 참가자의 회의를 종료할까요?", "Kết thúc cuộc họp cho mọi người?"},
        {"Permission was not granted. You can keep listening or enable it in Android settings.", "未授予权限。您可继续收听或在 Android 设置中启用权限。", "Permiso no concedido. Puedes escuchar o activarlo en ajustes.", "권한이 허용되지 않았습니다. 계속 듣거나 Android 설정에서 허용하세요.", "Chưa cấp quyền. Bạn có thể nghe hoặc bật trong cài đặt Android."},
        {"Could not complete the meeting request. Check your connection and try again.", "无法完成会议请求。请检查连接后重试。", "No se pudo completar. Revisa la conexión e inténtalo de nuevo.", "회의 요청을 완료하지 못했습니다. 연결을 확인하고 다시 시도하세요.", "Không thể hoàn tất. Kiểm tra kết nối rồi thử lại."},
        {"Meeting access was denied. Check the ID and passcode with the host.", "会议访问被拒绝。请与主持人确认 ID 和密码。", "Acceso denegado. Comprueba el ID y código con el anfitrión.", "참여가 거부되었습니다. 호스트에게 ID와 암호를 확인하세요.", "Truy cập bị từ chối. Xác nhận ID và mật mã với chủ trì."},
        {"This meeting is not ready or has ended. Ask the host to start it.", "会议尚未开始或已结束。请联系主持人。", "La reunión no está lista o terminó. Pide al anfitrión que la inicie.", "회의가 준비되지 않았거나 끝났습니다. 호스트에게 시작을 요청하세요.", "Cuộc họp chưa sẵn sàng hoặc đã kết thúc. Yêu cầu chủ trì bắt đầu."},
        {"Disconnected. Rejoin if the meeting is still open.", "已断开。如会议仍在进行，请重新加入。", "Desconectado. Vuelve a entrar si sigue abierta.", "연결이 끊어졌습니다. 회의가 열려 있으면 다시 참여하세요.", "Đã ngắt. Tham gia lại nếu cuộc họp còn mở."},
        {"Reconnecting…", "正在重新连接…", "Reconectando…", "다시 연결 중…", "Đang kết nối lại…"},
        {"You", "您", "Tú", "나", "Bạn"},
        {"Message meeting participants", "向参会者发送消息", "Mensaje a participantes", "참가자에게 메시지", "Nhắn cho người tham gia"},
        {"Keep this screen open during your meeting. Leaving the app stops meeting media.", "会议期间请保持此页面打开。离开应用会停止会议音视频。", "Mantén esta pantalla abierta. Al salir de la app se detiene el audio y vídeo.", "회의 중 이 화면을 유지하세요. 앱을 나가면 회의 미디어가 중지됩니다.", "Giữ màn hình này khi họp. Rời ứng dụng sẽ dừng âm thanh và video."},
        {"Save this passcode before joining. It is only shown once.", "加入前请保存密码。密码仅显示一次。", "Guarda este código antes de entrar. Solo se muestra una vez.", "참여하기 전에 암호를 저장하세요. 한 번만 표시됩니다.", "Lưu mật mã trước khi tham gia. Chỉ hiển thị một lần."},
        {"Use a valid 9-digit Acme Desk meeting ID or meeting link.", "请使用有效的 9 位会议 ID 或链接。", "Usa un ID de 9 dígitos o enlace válido.", "유효한 9자리 회의 ID 또는 링크를 사용하세요.", "Dùng ID Acme Desk 9 chữ số hoặc liên kết hợp lệ."},
        {"Start", "开始", "Iniciar", "시작", "Bắt đầu"},
        {"Meeting link", "会议链接", "Enlace", "회의 링크", "Liên kết cuộc họp"},
        {"Remove this participant?", "移除此参会者？", "¿Quitar a este participante?", "이 참가자를 제거할까요?", "Xóa người tham gia này?"},
        {"Listen only; microphone and camera are off.", "仅收听；麦克风和摄像头已关闭。", "Solo escucha; micrófono y cámara apagados.", "듣기 전용입니다. 마이크와 카메라가 꺼져 있습니다.", "Chỉ nghe; micrô và máy ảnh đang tắt."},
        {"Open-source notices", "开源许可说明", "Avisos de código abierto", "오픈 소스 안내", "Thông báo mã nguồn mở"},
        {"Schedule meeting", "安排会议", "Programar reunión", "회의 예약", "Lên lịch cuộc họp"},
        {"Edit time", "更改时间", "Cambiar horario", "시간 변경", "Đổi thời gian"},
        {"Save", "保存", "Guardar", "저장", "Lưu"},
        {"Starts", "开始时间", "Inicio", "시작", "Bắt đầu"},
        {"Ends", "结束时间", "Fin", "종료", "Kết thúc"},
        {"Timezone", "时区", "Zona horaria", "시간대", "Múi giờ"},
        {"Times use the selected timezone. Tap to choose a date and time. Duration: 5 minutes to 24 hours.", "时间使用所选时区。点击选择日期和时间。时长：5 分钟至 24 小时。", "Se usa la zona elegida. Toca para elegir fecha y hora. Duración: 5 minutos a 24 horas.", "선택한 시간대를 사용합니다. 눌러 날짜와 시간을 선택하세요. 회의 길이: 5분~24시간.", "Giờ theo múi giờ đã chọn. Chạm để chọn ngày và giờ. Thời lượng: 5 phút đến 24 giờ."},
        {"Choose a valid timezone and future start/end time. Avoid ambiguous daylight-saving times.", "请选择有效时区和未来开始/结束时间。避免夏令时切换造成的重复时间。", "Elige zona y horas futuras válidas. Evita horas ambiguas del cambio de horario.", "유효한 시간대와 미래 시작·종료 시간을 선택하세요. 일광 절약 시간 전환의 중복 시간을 피하세요.", "Chọn múi giờ và giờ tương lai hợp lệ. Tránh giờ trùng khi đổi giờ mùa hè."},
        {"Meeting saved.", "会议已保存。", "Reunión guardada.", "회의를 저장했습니다.", "Đã lưu cuộc họp."},
        {"The meeting changed or already started. Refresh your meetings before editing again.", "会议已更改或已开始。请刷新后再修改。", "La reunión cambió o ya empezó. Actualiza antes de editar de nuevo.", "회의가 변경되었거나 이미 시작되었습니다. 새로 고친 후 다시 변경하세요.", "Cuộc họp đã đổi hoặc bắt đầu. Làm mới trước khi sửa lại."},
        {"Cancel meeting", "取消会议", "Cancelar reunión", "회의 취소", "Hủy cuộc họp"},
        {"Cancel this appointment? Its meeting link will stop working.", "取消此预约吗？会议链接将失效。", "¿Cancelar esta cita? Su enlace dejará de funcionar.", "이 예약을 취소할까요? 회의 링크를 사용할 수 없게 됩니다.", "Hủy lịch hẹn? Liên kết cuộc họp sẽ ngừng hoạt động."},
        {"Tell participants about the new time. Calendar changes are not automatically synced.", "请通知参会者新的时间。日历更改不会自动同步。", "Avisa a los participantes del nuevo horario. Los calendarios no se sincronizan automáticamente.", "참가자에게 변경된 시간을 알려주세요. 캘린더 변경은 자동으로 동기화되지 않습니다.", "Thông báo giờ mới cho người tham gia. Thay đổi lịch không tự đồng bộ."},
        {"Use a shorter message (up to 2,000 characters / 8 KB).", "请缩短消息（最多 2,000 个字符 / 8 KB）。", "Usa un mensaje más corto (máximo 2.000 caracteres / 8 KB).", "메시지를 줄여주세요(최대 2,000자 / 8 KB).", "Dùng tin nhắn ngắn hơn (tối đa 2.000 ký tự / 8 KB)."},
        {"Meetings are unavailable until the service confirms availability. Refresh to check.", "会议暂不可用，请刷新确认服务状态。", "Las reuniones no están disponibles hasta confirmar el servicio. Actualiza para comprobarlo.", "서비스가 가능 상태를 확인할 때까지 회의를 사용할 수 없습니다. 새로 고침하세요.", "Cuộc họp chưa khả dụng cho đến khi dịch vụ xác nhận. Làm mới để kiểm tra."},
        {"Scheduling is available. Live meeting audio and video are unavailable.", "可以安排会议。实时会议音视频暂不可用。", "Puedes programar. El audio y vídeo en directo no están disponibles.", "예약은 가능하지만 실시간 회의 오디오와 비디오는 사용할 수 없습니다.", "Có thể lên lịch. Âm thanh và video trực tiếp chưa khả dụng."},
        {"Meeting scheduling is unavailable in this environment.", "此环境暂不支持会议预约。", "La programación no está disponible en este entorno.", "이 환경에서는 회의를 예약할 수 없습니다.", "Không thể lên lịch cuộc họp trong môi trường này."},
        {"Live meetings are unavailable. No microphone or camera was started.", "实时会议暂不可用。未启动麦克风或摄像头。", "Las reuniones en directo no están disponibles. No se activó el micrófono ni la cámara.", "실시간 회의를 사용할 수 없습니다. 마이크와 카메라를 시작하지 않았습니다.", "Cuộc họp trực tiếp chưa khả dụng. Chưa bật micrô hoặc máy ảnh."},
        {"Appointment cancelled. Its meeting link is no longer active.", "预约已取消。会议链接已失效。", "Cita cancelada. El enlace ya no está activo.", "예약이 취소되었습니다. 회의 링크를 더 이상 사용할 수 없습니다.", "Đã hủy lịch hẹn. Liên kết không còn hoạt động."},
        {"This appointment already exists. Refresh your meetings; no new appointment was created.", "此预约已存在。请刷新会议列表；未创建新预约。", "La cita ya existe. Actualiza la lista; no se creó otra cita.", "이미 존재하는 예약입니다. 목록을 새로 고침하세요. 새 예약은 만들지 않았습니다.", "Lịch hẹn đã tồn tại. Làm mới danh sách; chưa tạo lịch hẹn mới."},
        {"Scheduling workspace", "预约工作区", "Espacio de programación", "예약 워크스페이스", "Không gian lên lịch"},
        {"Choose a workspace", "选择工作区", "Elige un espacio", "워크스페이스 선택", "Chọn không gian"},
        {"Existing account appointments — no workspace license is applied.", "现有账户预约：不应用工作区许可。", "Citas de la cuenta existente: no se aplica una licencia de espacio.", "기존 계정 예약 — 워크스페이스 라이선스는 적용되지 않습니다.", "Lịch hẹn tài khoản hiện tại — không áp dụng giấy phép không gian."},
        {"Development-only scheduling. This does not enable live meetings or paid licenses.", "仅用于开发的预约。不会启用实时会议或付费许可。", "Programación solo de desarrollo. No habilita reuniones en directo ni licencias de pago.", "개발 전용 예약입니다. 실시간 회의나 유료 라이선스를 활성화하지 않습니다.", "Lên lịch chỉ cho phát triển. Không bật cuộc họp trực tiếp hoặc giấy phép trả phí."},
        {"More workspaces", "更多工作区", "Más espacios", "다른 워크스페이스", "Thêm không gian"},
        {"Ready to schedule", "可以预约", "Disponible para programar", "예약 가능", "Có thể lên lịch"},
        {"A meeting-host assignment is required.", "需要分配会议主持人权限。", "Se requiere una asignación de anfitrión.", "회의 호스트 배정이 필요합니다.", "Cần được phân công chủ trì cuộc họp."},
        {"Scheduling policy is not configured.", "尚未配置预约策略。", "La política no está configurada.", "예약 정책이 설정되지 않았습니다.", "Chưa cấu hình chính sách lên lịch."},
        {"No meeting-host capacity is available.", "没有可用的会议主持人容量。", "No hay capacidad de anfitrión disponible.", "사용 가능한 회의 호스트 용량이 없습니다.", "Không còn sức chứa chủ trì cuộc họp."},
        {"Checking scheduling workspaces…", "正在检查预约工作区…", "Comprobando espacios…", "예약 워크스페이스 확인 중…", "Đang kiểm tra không gian lên lịch…"},
        {"Retry keeps this exact appointment and workspace. Close to discard the local draft; check your meeting list before creating another.", "重试保留相同预约和工作区。关闭将丢弃本地草稿；创建其他预约前请检查列表。", "El reintento conserva la cita y el espacio. Cierra para descartar el borrador local; revisa la lista antes de crear otra.", "다시 시도해도 같은 예약과 워크스페이스를 유지합니다. 닫으면 로컬 초안을 삭제합니다. 새 예약 전에 목록을 확인하세요.", "Thử lại giữ nguyên lịch hẹn và không gian. Đóng để bỏ bản nháp cục bộ; kiểm tra danh sách trước khi tạo lịch mới."},
        {"Retry Create", "重试创建", "Reintentar creación", "만들기 재시도", "Thử tạo lại"},
        {"New draft", "新建草稿", "Nuevo borrador", "새 초안", "Bản nháp mới"},
        {"Retry keeps the original title and waiting-room choice. The previous request may already have created a meeting.", "重试保留原始主题和等候室设置。之前的请求可能已创建会议。", "El reintento conserva el título y la sala de espera originales. La solicitud anterior puede haber creado la reunión.", "재시도는 원래 제목과 대기실 설정을 유지합니다. 이전 요청으로 이미 회의가 만들어졌을 수 있습니다.", "Thử lại giữ nguyên tiêu đề và lựa chọn phòng chờ. Yêu cầu trước có thể đã tạo cuộc họp."},
        {"Discard this local draft? The previous request may already have created a meeting. This does not cancel or delete it. Check Your meetings before creating another.", "丢弃此本地草稿吗？之前的请求可能已创建会议。此操作不会取消或删除会议。创建其他会议前请检查您的会议列表。", "¿Descartar este borrador local? La solicitud anterior puede haber creado una reunión. No se cancela ni elimina. Revisa Tus reuniones antes de crear otra.", "이 로컬 초안을 버릴까요? 이전 요청으로 이미 회의가 만들어졌을 수 있습니다. 회의를 취소하거나 삭제하지 않습니다. 다른 회의를 만들기 전에 내 회의를 확인하세요.", "Bỏ bản nháp cục bộ này? Yêu cầu trước có thể đã tạo cuộc họp. Thao tác này không hủy hay xóa cuộc họp. Kiểm tra Cuộc họp của bạn trước khi tạo cuộc họp khác."},
        {"This meeting already exists. Its passcode is not shown again. Check Your meetings to review it.", "此会议已存在。不会再次显示密码。请在您的会议列表中查看。", "Esta reunión ya existe. El código de acceso no se vuelve a mostrar. Revísala en Tus reuniones.", "이미 만들어진 회의입니다. 암호는 다시 표시되지 않습니다. 내 회의에서 확인하세요.", "Cuộc họp này đã tồn tại. Mật mã không được hiển thị lại. Kiểm tra trong Cuộc họp của bạn."}
    };

    /**
     * Private and empty so the class cannot be instantiated; all access goes through the static
     * methods.
     */
    private NativeMeetingText() {}

    /**
     * Returns the cell at row key.ordinal() and the column chosen from the tag's primary subtag.
     * Unsupported languages fall back to the English column rather than failing. The key must not
     * be null, since key.ordinal() would throw NullPointerException.
     */
    static String text(String language, Key key) {
        // Lower-casing with Locale.ROOT keeps the result independent of the device's default
        // locale. The code then keeps the part before the first hyphen: "zh-Hant-TW" becomes "zh"
        // and "ES" becomes "es". Only hyphens split, so an underscore form such as "zh_CN" stays
        // "zh_cn", matches no case and gets English. A null language goes straight to "en".
        final String tag = language == null ? "en" : language.toLowerCase(Locale.ROOT).split("-")[0];
        final int column;
        // Columns 1 to 4 follow the table's column order. Any other tag, including "en" itself,
        // reaches the default branch and column 0.
        switch (tag) {
            case "zh": column = 1; break;
            case "es": column = 2; break;
            case "ko": column = 3; break;
            case "vi": column = 4; break;
            default: column = 0; break;
        }
        // Example: language "ko-KR" with Key.SEND gives tag "ko", column 3, and row
        // SEND.ordinal(), so the Korean send label. Every row must have five entries, or a column
        // past a row's end throws ArrayIndexOutOfBoundsException.
        return ROWS[key.ordinal()][column];
    }

    /**
     * Maps a server reason code to the Key of the message shown for it. A String switch compares
     * with equals, so matching is exact and case-sensitive: "Unauthorized" or a reason with
     * surrounding spaces falls to FAILED. A null reason throws NullPointerException, as switching
     * on a null String does.
     */
    static Key error(String reason) {
        switch (reason) {
            // Authentication problems reuse the sign-in prompt instead of a separate error text.
            case "account_required":
            case "unauthorized":
            case "invalid_token":
                return Key.SIGN_IN;
            // waiting_for_host and meeting_host_not_assigned are reported as access denied, not
            // with the WAITING or WORKSPACE_NOT_ASSIGNED texts.
            case "meeting_access_denied":
            case "meeting_host_required":
            case "waiting_for_host":
            case "meeting_host_not_assigned":
                return Key.DENIED;
            // Covers a meeting that has not started, whose host has not started it, that is
            // unavailable, or that has ended. All four share the ask-the-host text.
            case "meeting_not_started":
            case "meeting_host_not_started":
            case "meeting_unavailable":
            case "meeting_ended":
                return Key.NOT_READY;
            // Edits against a meeting whose state changed on the server. This includes a workspace
            // that can no longer be changed.
            case "meeting_already_started":
            case "meeting_schedule_changed":
            case "meeting_host_policy_changed":
            case "immutable_meeting_workspace":
                return Key.CONFLICT;
            // Schedule validation codes. invalid_startsAt and invalid_endsAt keep their mixed
            // case, so only that exact spelling matches.
            case "invalid_startsAt":
            case "invalid_endsAt":
            case "invalid_time_zone":
            case "meeting_start_out_of_range":
            case "meeting_duration_out_of_range":
                return Key.BAD_SCHEDULE;
            // Scheduling itself is off, as opposed to the live-media cases below.
            case "meeting_scheduling_unavailable":
            case "meeting_scheduling_context_unavailable":
                return Key.SCHEDULING_UNAVAILABLE;
            // meetings_not_configured shares the live-media text. SERVICE_UNAVAILABLE,
            // SCHEDULING_ONLY and every other key not returned in this switch are never produced
            // by error().
            case "meetings_not_configured":
            case "meeting_media_unavailable":
                return Key.MEDIA_UNAVAILABLE;
            // Any code this switch does not list shows the generic FAILED text, so an unknown
            // reason becomes a retry hint rather than an exception.
            default:
                return Key.FAILED;
        }
    }
}
