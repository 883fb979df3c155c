/*
 * Supplies account and invitation UI strings in five languages, chosen by the prefix of a language
 * preference tag. It also builds the account-created message and a short avatar label from an
 * email. text picks a row of WORDS by language and a column by Key ordinal. Every method is static
 * and keeps no state.
 */
package com.dratara.p2p;

import java.util.Locale;

public final class AccountExperienceText {
    /**
     * Column order in each WORDS row follows this declaration order: 20 keys, 20 strings per row.
     * A new key needs a string at the same position in every row, or lookups throw
     * ArrayIndexOutOfBoundsException.
     */
    public enum Key { CREATED, CREATED_BODY, EMAIL_QUEUED, EMAIL_NOT_QUEUED, PROFILE, SIGNED_IN,
        NOTIFICATIONS, SHARED, EMPTY, REVIEW, ACCEPT, DECLINE, CLOSE, DEVICES, SETTINGS,
        SIGN_OUT, FAILED, REFRESH, INVITATION, PENDING }

    /**
     * Rows are English, Chinese, Spanish, Korean, Vietnamese, matching the row indexes chosen in
     * text.
     */
    private static final String[][] WORDS = {
        {"Account created", "Your Front Support account is ready. You are signed in as",
            "A confirmation email has been queued. Check your inbox and spam folder.",
            "No confirmation email was queued. Email verification can be managed in Account help.",
            "Account", "Signed in", "Notifications", "New device-sharing invitation",
            "No pending device-sharing invitations.", "Review invitations", "Accept", "Decline",
            "Close", "My devices", "Settings", "Sign out", "Could not load invitations. Try Refresh.",
            "Refresh", "Invitation from", "Pending invitation(s)"},
        {"账户已创建", "您的 Front Support 账户已就绪。当前登录邮箱：",
            "确认邮件已加入发送队列，请检查收件箱和垃圾邮件。",
            "未安排发送确认邮件。您可以在账户帮助中管理邮箱验证。",
            "账户", "已登录", "通知", "新的设备共享邀请", "没有待处理的设备共享邀请。",
            "查看邀请", "接受", "拒绝", "关闭", "我的设备", "设置", "退出登录",
            "无法加载邀请，请刷新重试。", "刷新", "邀请来自", "待处理邀请"},
        {"Cuenta creada", "Tu cuenta de Front Support está lista. Has iniciado sesión como",
            "El correo de confirmación está en cola. Revisa tu bandeja de entrada y spam.",
            "No se ha puesto ningún correo de confirmación en cola. Gestiona la verificación en Ayuda de cuenta.",
            "Cuenta", "Sesión iniciada", "Notificaciones", "Nueva invitación para compartir dispositivos",
            "No hay invitaciones pendientes.", "Revisar invitaciones", "Aceptar", "Rechazar",
            "Cerrar", "Mis dispositivos", "Ajustes", "Cerrar sesión",
            "No se pudieron cargar las invitaciones. Pulsa Actualizar.", "Actualizar", "Invitación de",
            "Invitaciones pendientes"},
        {"계정 생성 완료", "Front Support 계정이 준비되었습니다. 로그인한 이메일:",
            "확인 이메일이 발송 대기 중입니다. 받은 편지함과 스팸함을 확인하세요.",
            "확인 이메일이 대기열에 등록되지 않았습니다. 계정 도움말에서 이메일 확인을 관리하세요.",
            "계정", "로그인됨", "알림", "새 기기 공유 초대", "대기 중인 기기 공유 초대가 없습니다.",
            "초대 확인", "수락", "거절", "닫기", "내 기기", "설정", "로그아웃",
            "초대를 불러오지 못했습니다. 새로고침하세요.", "새로고침", "초대한 사람", "대기 중인 초대"},
        {"Đã tạo tài khoản", "Tài khoản Front Support đã sẵn sàng. Bạn đã đăng nhập bằng",
            "Email xác nhận đã được đưa vào hàng đợi gửi. Kiểm tra hộp thư đến và thư rác.",
            "Chưa có email xác nhận trong hàng đợi. Bạn có thể xác minh email trong Trợ giúp tài khoản.",
            "Tài khoản", "Đã đăng nhập", "Thông báo", "Lời mời chia sẻ thiết bị mới",
            "Không có lời mời chia sẻ thiết bị đang chờ.", "Xem lời mời", "Chấp nhận", "Từ chối",
            "Đóng", "Thiết bị của tôi", "Cài đặt", "Đăng xuất",
            "Không thể tải lời mời. Hãy làm mới.", "Làm mới", "Lời mời từ", "Lời mời đang chờ"}
    };

    private AccountExperienceText() {}

    public static String text(String preferenceTag, Key key) {
        // A null tag falls back to English.
        String tag = preferenceTag == null ? "en" : preferenceTag;
        // The prefix match is case-sensitive. "zh-Hant" gives row 1 and "es-MX" row 2, while "fr",
        // "" or "ZH" all give row 0, English.
        int row = tag.startsWith("zh") ? 1 : tag.startsWith("es") ? 2
                : tag.startsWith("ko") ? 3 : tag.startsWith("vi") ? 4 : 0;
        return WORDS[row][key.ordinal()];
    }

    public static String created(String preferenceTag, String signedInEmail, boolean emailQueued) {
        // Produces the body line, the email on its own line, a blank line, then the queued or
        // not-queued notice.
        return text(preferenceTag, Key.CREATED_BODY) + "\n" + signedInEmail + "\n\n"
                + text(preferenceTag, emailQueued ? Key.EMAIL_QUEUED : Key.EMAIL_NOT_QUEUED);
    }

    public static String initials(String email) {
        // Null, empty or whitespace-only input yields "?".
        if (email == null || email.isBlank()) return "?";
        // A split limit of 2 keeps the text before the first @; an address without @ is used
        // whole.
        String local = email.split("@", 2)[0];
        return local.substring(0, local.offsetByCodePoints(0, Math.min(2,
                local.codePointCount(0, local.length())))).toUpperCase(Locale.ROOT);
    }
}
