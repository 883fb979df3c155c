/*
 * Provides the status and help messages shown when no eligible Host company is returned during
 * device assignment. The messages are chosen by language tag. row() turns the tag into one index
 * that both arrays share, so status(x) and help(x) always return the same language for the same
 * tag. Index 0 is English and is the fallback. Indexes 1 to 4 belong to tags starting with zh, es,
 * ko and vi, in that order.
 */
package com.dratara.app;

final class HostFreshCompanySetupText63 {
    private HostFreshCompanySetupText63() {}

    /**
     * One status message per row. The English row says the new sign-in session was signed out
     * before enrollment, and that no device ID, key or saved assignment changed. Both arrays must
     * keep the same row order as row(). A branch in row() that returns an index beyond the array
     * length would make status() throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] STATUS = {
        "No eligible Host company was returned for this account. This new sign-in session was signed out before device enrollment. Review the existing company, approved membership, managed access and default company with its owner, then explicitly try Assign this device again. No device ID, key or saved assignment was changed.",
        "\u6b64\u8d26\u6237\u672a\u8fd4\u56de\u53ef\u7528\u7684\u4e3b\u673a\u516c\u53f8\u3002\u8bbe\u5907\u6ce8\u518c\u524d\uff0c\u672c\u6b21\u65b0\u767b\u5f55\u4f1a\u8bdd\u5df2\u9000\u51fa\u3002\u8bf7\u4e0e\u6240\u6709\u8005\u6838\u5bf9\u73b0\u6709\u516c\u53f8\u3001\u5df2\u6279\u51c6\u7684\u6210\u5458\u8d44\u683c\u3001\u6258\u7ba1\u8bbf\u95ee\u548c\u9ed8\u8ba4\u516c\u53f8\uff0c\u7136\u540e\u81ea\u884c\u518d\u6b21\u70b9\u51fb\u201c\u5206\u914d\u6b64\u8bbe\u5907\u201d\u3002\u8bbe\u5907 ID\u3001\u5bc6\u94a5\u548c\u5df2\u6709\u5206\u914d\u5747\u672a\u66f4\u6539\u3002",
        "No se devolvi\u00f3 una empresa Host apta para esta cuenta. Esta nueva sesi\u00f3n se cerr\u00f3 antes de inscribir el dispositivo. Revisa con su propietario la empresa existente, membres\u00eda aprobada, acceso administrado y empresa predeterminada; despu\u00e9s vuelve a pulsar Asignar este dispositivo. No se cambi\u00f3 ning\u00fan ID, clave ni asignaci\u00f3n guardada.",
        "\uc774 \uacc4\uc815\uc5d0 \uc801\ud569\ud55c \ud638\uc2a4\ud2b8 \ud68c\uc0ac\uac00 \ubc18\ud658\ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4. \uae30\uae30 \ub4f1\ub85d \uc804\uc5d0 \uc774\ubc88 \uc0c8 \ub85c\uadf8\uc778 \uc138\uc158\uc744 \ub85c\uadf8\uc544\uc6c3\ud588\uc2b5\ub2c8\ub2e4. \uc18c\uc720\uc790\uc640 \uae30\uc874 \ud68c\uc0ac, \uc2b9\uc778\ub41c \uad6c\uc131\uc6d0 \uc790\uaca9, \uad00\ub9ac\ud615 \uc811\uadfc \ubc0f \uae30\ubcf8 \ud68c\uc0ac\ub97c \ud655\uc778\ud55c \ub4a4 \uc9c1\uc811 \uae30\uae30 \ud560\ub2f9\uc744 \ub2e4\uc2dc \ub204\ub974\uc138\uc694. \uae30\uae30 ID, \ud0a4 \ub610\ub294 \uc800\uc7a5\ub41c \ud560\ub2f9\uc740 \ubcc0\uacbd\ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4.",
        "T\u00e0i kho\u1ea3n n\u00e0y kh\u00f4ng tr\u1ea3 v\u1ec1 c\u00f4ng ty Host ph\u00f9 h\u1ee3p. Phi\u00ean \u0111\u0103ng nh\u1eadp m\u1edbi \u0111\u00e3 \u0111\u0103ng xu\u1ea5t tr\u01b0\u1edbc khi \u0111\u0103ng k\u00fd thi\u1ebft b\u1ecb. C\u00f9ng ch\u1ee7 s\u1edf h\u1eefu ki\u1ec3m tra c\u00f4ng ty hi\u1ec7n c\u00f3, th\u00e0nh vi\u00ean \u0111\u00e3 duy\u1ec7t, quy\u1ec1n truy c\u1eadp qu\u1ea3n l\u00fd v\u00e0 c\u00f4ng ty m\u1eb7c \u0111\u1ecbnh, r\u1ed3i t\u1ef1 nh\u1ea5n G\u00e1n thi\u1ebft b\u1ecb n\u00e0y l\u1ea7n n\u1eefa. Kh\u00f4ng \u0111\u1ed5i ID, kh\u00f3a ho\u1eb7c g\u00e1n thi\u1ebft b\u1ecb \u0111\u00e3 l\u01b0u."
    };

    /**
     * Help messages, aligned row for row with STATUS. The English row tells the user to sign in to
     * the intended account and review the company and membership with its owner. It warns against
     * creating a duplicate company or resetting the device. It also notes that returning from the
     * website clears the password/MFA draft, so a new Assign attempt needs them entered again.
     */
    private static final String[] HELP = {
        "Use the same account shown on this Host form. The website may already use a different account: check it and sign in to the intended account yourself. Review the existing company, approved membership, managed access and approved default with its owner. Do not create a duplicate company or reset this device. This app does not copy the revoked session, enable a company, accept an invitation or move a device. Returning from the website clears this form's password/MFA draft; enter them privately for a new explicit Assign attempt.",
        "\u8bf7\u4f7f\u7528\u6b64\u4e3b\u673a\u8868\u5355\u663e\u793a\u7684\u540c\u4e00\u8d26\u6237\u3002\u7f51\u7ad9\u53ef\u80fd\u5df2\u767b\u5f55\u5176\u4ed6\u8d26\u6237\uff0c\u8bf7\u81ea\u884c\u6838\u5bf9\u5e76\u767b\u5f55\u6b63\u786e\u8d26\u6237\u3002\u4e0e\u6240\u6709\u8005\u6838\u5bf9\u73b0\u6709\u516c\u53f8\u3001\u5df2\u6279\u51c6\u6210\u5458\u8d44\u683c\u3001\u6258\u7ba1\u8bbf\u95ee\u548c\u9ed8\u8ba4\u516c\u53f8\u3002\u4e0d\u8981\u521b\u5efa\u91cd\u590d\u516c\u53f8\u6216\u91cd\u7f6e\u8bbe\u5907\u3002\u5e94\u7528\u4e0d\u4f1a\u590d\u5236\u5df2\u64a4\u9500\u4f1a\u8bdd\u3001\u542f\u7528\u516c\u53f8\u3001\u63a5\u53d7\u9080\u8bf7\u6216\u79fb\u52a8\u8bbe\u5907\u3002\u4ece\u7f51\u7ad9\u8fd4\u56de\u4f1a\u6e05\u9664\u5bc6\u7801\u548c\u9a8c\u8bc1\u7801\u8349\u7a3f\uff0c\u8bf7\u81ea\u884c\u8f93\u5165\u540e\u5f00\u59cb\u65b0\u7684\u660e\u786e\u5206\u914d\u3002",
        "Usa la misma cuenta del formulario Host. El sitio puede tener otra cuenta abierta: compru\u00e9bala e inicia sesi\u00f3n t\u00fa mismo en la correcta. Revisa con su propietario la empresa existente, membres\u00eda aprobada, acceso administrado y predeterminada. No crees otra empresa ni restablezcas el dispositivo. La app no copia la sesi\u00f3n revocada, activa empresas, acepta invitaciones ni mueve dispositivos. Volver del sitio borra el borrador de contrase\u00f1a/MFA; introd\u00facelos en privado para un nuevo intento expl\u00edcito.",
        "\uc774 \ud638\uc2a4\ud2b8 \uc591\uc2dd\uc5d0 \ud45c\uc2dc\ub41c \uac19\uc740 \uacc4\uc815\uc744 \uc0ac\uc6a9\ud558\uc138\uc694. \uc6f9\uc0ac\uc774\ud2b8\uac00 \ub2e4\ub978 \uacc4\uc815\uc77c \uc218 \uc788\uc73c\ubbc0\ub85c \uc9c1\uc811 \ud655\uc778\ud558\uace0 \uc62c\ubc14\ub978 \uacc4\uc815\uc73c\ub85c \ub85c\uadf8\uc778\ud558\uc138\uc694. \uc18c\uc720\uc790\uc640 \uae30\uc874 \ud68c\uc0ac, \uc2b9\uc778\ub41c \uad6c\uc131\uc6d0 \uc790\uaca9, \uad00\ub9ac\ud615 \uc811\uadfc \ubc0f \uae30\ubcf8 \ud68c\uc0ac\ub97c \ud655\uc778\ud558\uc138\uc694. \uc911\ubcf5 \ud68c\uc0ac\ub97c \ub9cc\ub4e4\uac70\ub098 \uae30\uae30\ub97c \ucd08\uae30\ud654\ud558\uc9c0 \ub9c8\uc138\uc694. \uc571\uc740 \ucde8\uc18c\ub41c \uc138\uc158\uc744 \ubcf5\uc0ac\ud558\uac70\ub098 \ud68c\uc0ac\ub97c \ud65c\uc131\ud654\ud558\uac70\ub098 \ucd08\ub300\ub97c \uc218\ub77d\ud558\uac70\ub098 \uae30\uae30\ub97c \uc774\uc804\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4. \uc6f9\uc0ac\uc774\ud2b8\uc5d0\uc11c \ub3cc\uc544\uc624\uba74 \ube44\ubc00\ubc88\ud638/MFA \ucd08\uc548\uc774 \uc9c0\uc6cc\uc9c0\ubbc0\ub85c \uc0c8 \ud560\ub2f9\uc744 \uc704\ud574 \uc9c1\uc811 \uc785\ub825\ud558\uc138\uc694.",
        "D\u00f9ng c\u00f9ng t\u00e0i kho\u1ea3n hi\u1ec3n th\u1ecb tr\u00ean bi\u1ec3u m\u1eabu Host. Trang web c\u00f3 th\u1ec3 \u0111ang d\u00f9ng t\u00e0i kho\u1ea3n kh\u00e1c: t\u1ef1 ki\u1ec3m tra v\u00e0 \u0111\u0103ng nh\u1eadp \u0111\u00fang t\u00e0i kho\u1ea3n. C\u00f9ng ch\u1ee7 s\u1edf h\u1eefu ki\u1ec3m tra c\u00f4ng ty hi\u1ec7n c\u00f3, th\u00e0nh vi\u00ean \u0111\u00e3 duy\u1ec7t, quy\u1ec1n qu\u1ea3n l\u00fd v\u00e0 m\u1eb7c \u0111\u1ecbnh. Kh\u00f4ng t\u1ea1o c\u00f4ng ty tr\u00f9ng ho\u1eb7c \u0111\u1eb7t l\u1ea1i thi\u1ebft b\u1ecb. \u1ee8ng d\u1ee5ng kh\u00f4ng sao ch\u00e9p phi\u00ean \u0111\u00e3 thu h\u1ed3i, b\u1eadt c\u00f4ng ty, nh\u1eadn l\u1eddi m\u1eddi hay chuy\u1ec3n thi\u1ebft b\u1ecb. Quay l\u1ea1i t\u1eeb trang web s\u1ebd x\u00f3a b\u1ea3n nh\u00e1p m\u1eadt kh\u1ea9u/MFA; nh\u1eadp ri\u00eang \u0111\u1ec3 t\u1ef1 b\u1eaft \u0111\u1ea7u l\u1ea7n G\u00e1n m\u1edbi."
    };

    /**
     * Uses case-sensitive prefix matching with no parsing of the tag. "es-MX" gives 2 and
     * "zh-Hant" gives 1. "ZH" or "en-US" give 0, and null returns 0 before any startsWith call.
     */
    private static int row(String language) {
        if (language == null) return 0;
        return language.startsWith("zh") ? 1 : language.startsWith("es") ? 2
            : language.startsWith("ko") ? 3 : language.startsWith("vi") ? 4 : 0;
    }

    /**
     * Both accessors go through row(), so a language resolves to the same index in both arrays.
     */
    static String status(String language) { return STATUS[row(language)]; }
    static String help(String language) { return HELP[row(language)]; }
}
