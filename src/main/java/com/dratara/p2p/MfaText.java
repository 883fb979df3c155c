package com.dratara.p2p;

import java.util.Locale;

/**
 * Sign-in failure texts around two-step verification, in the five app languages. Rows follow
 * LANGUAGES, columns follow the codes in error.
 */
public final class MfaText {
    private static final String[] LANGUAGES = {"en", "zh", "es", "ko", "vi"};
    private static final String[][] TEXT = {
        {
            "Enter the verification code from your authenticator app, then sign in again.",
            "The verification code is incorrect or has expired. Enter the current code.",
            "Too many attempts. Wait a moment and try again.",
            "Sign-in failed. Check your connection and try again.",
        },
        {
            "请输入身份验证器应用中的验证码，然后重新登录。",
            "验证码不正确或已过期。请输入当前的验证码。",
            "尝试次数过多。请稍候再试。",
            "登录失败。请检查网络连接后重试。",
        },
        {
            "Introduce el código de verificación de tu aplicación de autenticación y vuelve a iniciar sesión.",
            "El código de verificación es incorrecto o ha caducado. Introduce el código actual.",
            "Demasiados intentos. Espera un momento y vuelve a intentarlo.",
            "No se pudo iniciar sesión. Comprueba la conexión y vuelve a intentarlo.",
        },
        {
            "인증 앱의 인증 코드를 입력한 후 다시 로그인하세요.",
            "인증 코드가 올바르지 않거나 만료되었습니다. 현재 코드를 입력하세요.",
            "시도 횟수가 너무 많습니다. 잠시 후 다시 시도하세요.",
            "로그인하지 못했습니다. 연결을 확인한 후 다시 시도하세요.",
        },
        {
            "Nhập mã xác minh từ ứng dụng xác thực rồi đăng nhập lại.",
            "Mã xác minh không đúng hoặc đã hết hạn. Hãy nhập mã hiện tại.",
            "Quá nhiều lần thử. Hãy đợi một lát rồi thử lại.",
            "Không thể đăng nhập. Kiểm tra kết nối rồi thử lại.",
        },
    };

    private MfaText() {}

    /**
     * mfa_required asks for the code, mfa_invalid says it was wrong, rate_limited asks to wait;
     * any other code (null included) gets the general failure. The language matches by prefix,
     * ignoring case; null or an unknown language gets English.
     */
    public static String error(String language, String code) {
        String tag = language == null ? "en" : language.toLowerCase(Locale.ROOT);
        int row = 0;
        for (int i = 1; i < LANGUAGES.length; i++) if (tag.startsWith(LANGUAGES[i])) row = i;
        int column = "mfa_required".equals(code) ? 0 : "mfa_invalid".equals(code) ? 1
                : "rate_limited".equals(code) ? 2 : 3;
        return TEXT[row][column];
    }
}
