/*
 * Supplies localized account and support-team labels, and derives a display name and initials for
 * a user. text picks a row of the label table from the language tag prefix and a column from the
 * key. initials builds on displayName, so both share the same fallback from name to email.
 */
package com.dratara.p2p;

import java.util.Locale;

public final class WorkspaceText {
    /**
     * Key order must match the column order in every LABELS row, since text indexes columns by
     * ordinal.
     */
    public enum Key { ACCOUNT, NAME, EMAIL, EDIT, SAVE, SIGN_IN, IDENTITY, TEAM, TEAM_HINT,
            NAME_PROMPT }
    private static final String[][] LABELS = {
            {"Your account", "Display name", "Email address", "Edit profile", "Save", "Sign in",
                    "Your identity is shown to your support team.", "Support team",
                    "Invite colleagues and assign device access. Each technician uses their own account.",
                    "What name should your support team see?"},
            {"你的账户", "显示名称", "电子邮箱", "编辑个人资料", "保存", "登录",
                    "你的支持团队可以看到此身份信息。", "支持团队",
                    "邀请同事并分配设备访问权限。每位技术人员使用自己的账户。", "支持团队应看到什么名称？"},
            {"Tu cuenta", "Nombre visible", "Correo electrónico", "Editar perfil", "Guardar",
                    "Iniciar sesión", "Tu equipo de soporte puede ver tu identidad.",
                    "Equipo de soporte",
                    "Invita a colegas y asigna acceso a dispositivos. Cada técnico usa su propia cuenta.",
                    "¿Qué nombre debe ver tu equipo de soporte?"},
            {"내 계정", "표시 이름", "이메일 주소", "프로필 편집", "저장", "로그인",
                    "지원 팀에 표시되는 내 정보입니다.", "지원 팀",
                    "동료를 초대하고 기기 접근 권한을 지정하세요. 각 담당자는 자신의 계정을 사용합니다.",
                    "지원 팀에 어떤 이름을 표시할까요?"},
            {"Tài khoản của bạn", "Tên hiển thị", "Địa chỉ email", "Chỉnh sửa hồ sơ", "Lưu",
                    "Đăng nhập", "Danh tính của bạn được hiển thị cho nhóm hỗ trợ.",
                    "Nhóm hỗ trợ",
                    "Mời đồng nghiệp và cấp quyền truy cập thiết bị. Mỗi kỹ thuật viên dùng tài khoản riêng.",
                    "Bạn muốn nhóm hỗ trợ thấy tên nào?"}};

    public static String text(String language, Key key) {
        String tag = language == null ? "en" : language;
        // Prefix matching is case-sensitive: zh-TW picks row 1 and es-MX row 2, while fr, ZH or
        // null fall back to English row 0.
        int row = tag.startsWith("zh") ? 1 : tag.startsWith("es") ? 2 : tag.startsWith("ko") ? 3
                : tag.startsWith("vi") ? 4 : 0;
        return LABELS[row][key.ordinal()];
    }

    public static String displayName(String name, String email) {
        String value = name == null ? "" : name.strip();
        // The stripped name is used when it has 1 to 80 UTF-16 units and no control characters;
        // otherwise the email is returned as given, or an empty string when it is null.
        if (!value.isEmpty() && value.length() <= 80
                && value.codePoints().noneMatch(Character::isISOControl)) {
            return value;
        }
        return email != null ? email : "";
    }

    public static String initials(String name, String email) {
        String value = displayName(name, email);
        // Blank input, including a blank email fallback, gives "?".
        if (value.isBlank()) return "?";
        String[] parts = value.strip().split("\\s+");
        // Example: "Ada Lovelace King" splits into three parts, and the first code point of the
        // first and last parts gives "AK".
        if (parts.length > 1) {
            return (new String(Character.toChars(parts[0].codePointAt(0)))
                    + new String(Character.toChars(parts[parts.length - 1].codePointAt(0))))
                    .toUpperCase(Locale.ROOT);
        }
        // A single word is passed to AccountExperienceText.initials.
        return AccountExperienceText.initials(value);
    }

    private WorkspaceText() {}
}
