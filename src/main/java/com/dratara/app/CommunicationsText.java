/*
 * Supplies the short user-facing strings for a team messaging view in English, Chinese, Spanish,
 * Korean and Vietnamese. Callers pass a language tag and a Key, and get the matching string, with
 * English used when the language is unknown. The lookup relies on each language list keeping the
 * same order as the Key constants, since a key's position in the enum is its index into every
 * list.
 */
package com.dratara.app;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

final class CommunicationsText {
    /**
     * The constant order is the lookup contract: each ordinal indexes all five language lists, so
     * adding or reordering a constant means changing every list at the same position, or text()
     * returns the wrong string or throws IndexOutOfBoundsException.
     */
    enum Key {
        CONNECT,
        CLOSE,
        WORKSPACE,
        TEAM,
        PEOPLE,
        SEARCH,
        REFRESH,
        SEND,
        RETRY,
        START,
        CHOOSE,
        SIGN_IN,
        NO_COMPANY,
        LOAD_FAILED,
        /**
         * Its text tells the user that retrying resends the same message, unlike
         * DELIVERY_REJECTED, whose text asks them to check the message or access before sending
         * again.
         */
        DELIVERY_UNKNOWN,
        SENT,
        LIMIT,
        PENDING,
        LEAVE_PENDING,
        STAY,
        LEAVE,
        /**
         * With this last constant there are 22 keys, so a new key added after it needs a 23rd
         * string appended to each list.
         */
        DELIVERY_REJECTED
    }

    // Each list is indexed by Key ordinal.
    private static final Map<String, List<String>> TEXT = Map.of(
            "en", List.of("Connect", "Close", "Workspace", "Team chat", "People",
                    "Find a teammate by name or email", "Refresh", "Send", "Retry send",
                    "Start a conversation", "Choose Team chat or a teammate.",
                    "Sign in to message your team.", "Join or create a company to message teammates.",
                    "Could not load messages. Refresh to retry.",
                    "Delivery not confirmed. Retry sends the same message safely.",
                    "Message sent.", "Please limit a message to 4,000 characters.",
                    "Retry the pending message before changing conversations.",
                    "Delivery has not been confirmed. Leave without retrying?", "Stay", "Leave",
                    "Message was not sent. Check your message or company access, then send again."),
            "zh", List.of("沟通", "关闭", "工作区", "团队聊天", "联系人", "按姓名或邮箱查找同事",
                    "刷新", "发送", "重试发送", "开始聊天", "选择团队聊天或一位同事。",
                    "登录后即可与团队聊天。", "加入或创建公司后即可与同事聊天。",
                    "无法加载消息，请刷新重试。", "尚未确认送达。重试会安全地发送同一条消息。",
                    "消息已发送。", "消息最多包含 4,000 个字符。", "切换聊天前，请先重试待发送的消息。",
                    "尚未确认送达。不重试就离开吗？", "留下", "离开", "消息未发送。请检查消息或公司访问权限，然后重新发送。"),
            "es", List.of("Conectar", "Cerrar", "Espacio de trabajo", "Chat de equipo", "Personas",
                    "Buscar por nombre o correo", "Actualizar", "Enviar", "Reintentar envío",
                    "Iniciar conversación", "Elige el chat de equipo o un compañero.",
                    "Inicia sesión para enviar mensajes a tu equipo.", "Únete a una empresa o crea una para conversar.",
                    "No se pudieron cargar los mensajes. Actualiza para reintentar.",
                    "Entrega sin confirmar. El reintento envía el mismo mensaje de forma segura.",
                    "Mensaje enviado.", "Limita el mensaje a 4.000 caracteres.",
                    "Reintenta el mensaje pendiente antes de cambiar de conversación.",
                    "Entrega sin confirmar. ¿Salir sin reintentar?", "Quedarme", "Salir",
                    "El mensaje no se envió. Revisa el mensaje o el acceso a la empresa y vuelve a enviarlo."),
            "ko", List.of("소통", "닫기", "워크스페이스", "팀 채팅", "연락처",
                    "이름 또는 이메일로 동료 찾기", "새로 고침", "보내기", "다시 보내기",
                    "대화 시작", "팀 채팅 또는 동료를 선택하세요.", "팀에 메시지를 보내려면 로그인하세요.",
                    "회사에 가입하거나 회사를 만들어 동료와 대화하세요.", "메시지를 불러올 수 없습니다. 새로 고침하여 다시 시도하세요.",
                    "전달이 확인되지 않았습니다. 다시 시도하면 같은 메시지가 안전하게 전송됩니다.",
                    "메시지를 보냈습니다.", "메시지는 4,000자 이내로 작성하세요.",
                    "대화를 변경하기 전에 대기 중인 메시지를 다시 보내세요.",
                    "전달이 확인되지 않았습니다. 다시 시도하지 않고 나갈까요?", "머무르기", "나가기",
                    "메시지를 보내지 못했습니다. 메시지 또는 회사 접근 권한을 확인한 후 다시 보내세요."),
            "vi", List.of("Kết nối", "Đóng", "Không gian làm việc", "Trò chuyện nhóm", "Danh bạ",
                    "Tìm đồng nghiệp theo tên hoặc email", "Làm mới", "Gửi", "Gửi lại", "Bắt đầu trò chuyện",
                    "Chọn trò chuyện nhóm hoặc một đồng nghiệp.", "Đăng nhập để nhắn tin cho nhóm.",
                    "Tham gia hoặc tạo công ty để trò chuyện với đồng nghiệp.",
                    "Không tải được tin nhắn. Làm mới để thử lại.",
                    "Chưa xác nhận đã gửi. Thử lại sẽ gửi cùng tin nhắn một cách an toàn.",
                    "Đã gửi tin nhắn.", "Tin nhắn tối đa 4.000 ký tự.",
                    "Gửi lại tin nhắn đang chờ trước khi đổi cuộc trò chuyện.",
                    "Chưa xác nhận đã gửi. Rời đi mà không thử lại?", "Ở lại", "Rời đi",
                    "Tin nhắn chưa được gửi. Kiểm tra tin nhắn hoặc quyền truy cập công ty, rồi gửi lại."));

    static String text(String language, Key key) {
        // A null language becomes English. Only the primary subtag is kept, lowercased, so
        // "zh-Hant-TW" gives "zh" and "EN" gives "en". An underscore form such as "zh_CN" is not a
        // well-formed tag and ends up with English.
        String code = Locale.forLanguageTag(Objects.toString(language, "en")).getLanguage();
        // A language code without its own list, such as "fr", falls back to the English list. A
        // null key throws NullPointerException when its ordinal is read.
        return TEXT.getOrDefault(code, TEXT.get("en")).get(key.ordinal());
    }

    /**
     * The private constructor blocks instantiation, so text() is used only as a static method.
     */
    private CommunicationsText() { }
}
