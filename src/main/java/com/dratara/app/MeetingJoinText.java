/*
 * Looks up dialog text by language tag and message key in a fixed string table. Rows follow the
 * order of the Key constants, and columns follow the language index chosen in text. text reduces
 * the tag to its primary subtag, maps that to a column and indexes the row by the key's ordinal,
 * so no map or resource bundle is involved.
 */
package com.dratara.app;

import java.util.Locale;

/** Localized Meetings join-by-link dialog copy. */
public final class MeetingJoinText {
    /**
     * The declaration order here is the row order of R, because text uses ordinal() as the row
     * index. If a constant is reordered, inserted or removed without moving the matching row, text
     * returns the wrong message. A constant added past the last row throws
     * ArrayIndexOutOfBoundsException.
     */
    public enum Key {
        JOIN_BROWSER, TITLE, BODY, HINT, OPEN, CANCEL, INVALID, NO_BROWSER, BROWSER_BLOCKED
    }

    /**
     * Each row must hold exactly five entries in the column order used by the switch in text: 0 is
     * the English fallback, then zh, es, ko and vi. A shorter row throws
     * ArrayIndexOutOfBoundsException for the later languages.
     */
    private static final String[][] R = {
        {"Join meeting in browser", "\u5728\u6d4f\u89c8\u5668\u4e2d\u52a0\u5165\u4f1a\u8bae", "Unirse desde el navegador",
            "\ube0c\ub77c\uc6b0\uc800\uc5d0\uc11c \ud68c\uc758 \ucc38\uc5ec", "Tham gia b\u1eb1ng tr\u00ecnh duy\u1ec7t"},
        {"Join a Brightlane meeting", "\u52a0\u5165 Brightlane \u4f1a\u8bae", "Unirse a Brightlane",
            "Brightlane \ud68c\uc758 \ucc38\uc5ec", "Tham gia cu\u1ed9c h\u1ecdp Brightlane"},
        {"Enter a meeting ID or Brightlane link. A supported browser opens; sign in there and choose whether to use your microphone or camera.",
            "\u8f93\u5165\u4f1a\u8bae ID \u6216 Brightlane \u94fe\u63a5\u3002\u5728\u652f\u6301\u7684\u6d4f\u89c8\u5668\u4e2d\u767b\u5f55\uff0c\u7136\u540e\u9009\u62e9\u662f\u5426\u4f7f\u7528\u9ea6\u514b\u98ce\u6216\u6444\u50cf\u5934\u3002",
            "Introduce un ID o enlace de Brightlane. Se abrir\u00e1 un navegador compatible; inicia sesi\u00f3n y elige si usar micr\u00f3fono o c\u00e1mara.",
            "\ud68c\uc758 ID \ub610\ub294 Brightlane \ub9c1\ud06c\ub97c \uc785\ub825\ud558\uc138\uc694. \uc9c0\uc6d0\ub418\ub294 \ube0c\ub77c\uc6b0\uc800\uc5d0\uc11c \ub85c\uadf8\uc778\ud55c \ud6c4 \ub9c8\uc774\ud06c\uc640 \uce74\uba54\ub77c \uc0ac\uc6a9 \uc5ec\ubd80\ub97c \uc120\ud0dd\ud558\uc138\uc694.",
            "Nh\u1eadp ID ho\u1eb7c li\u00ean k\u1ebft Brightlane. \u0110\u0103ng nh\u1eadp trong tr\u00ecnh duy\u1ec7t \u0111\u01b0\u1ee3c h\u1ed7 tr\u1ee3 r\u1ed3i ch\u1ecdn s\u1eed d\u1ee5ng micr\u00f4 ho\u1eb7c m\u00e1y \u1ea3nh."},
        {"Meeting ID or Brightlane link", "\u4f1a\u8bae ID \u6216 Brightlane \u94fe\u63a5", "ID o enlace de Brightlane",
            "\ud68c\uc758 ID \ub610\ub294 Brightlane \ub9c1\ud06c", "ID ho\u1eb7c li\u00ean k\u1ebft Brightlane"},
        {"Open browser", "\u6253\u5f00\u6d4f\u89c8\u5668", "Abrir navegador", "\ube0c\ub77c\uc6b0\uc800 \uc5f4\uae30", "M\u1edf tr\u00ecnh duy\u1ec7t"},
        {"Cancel", "\u53d6\u6d88", "Cancelar", "\ucde8\uc18c", "H\u1ee7y"},
        {"Use a 9-digit meeting ID or an https://cloud.brightlane.example/meet/ link.",
            "\u8bf7\u4f7f\u7528 9 \u4f4d\u4f1a\u8bae ID \u6216 https://cloud.brightlane.example/meet/ \u94fe\u63a5\u3002",
            "Usa un ID de 9 d\u00edgitos o un enlace https://cloud.brightlane.example/meet/.",
            "9\uc790\ub9ac \ud68c\uc758 ID \ub610\ub294 https://cloud.brightlane.example/meet/ \ub9c1\ud06c\ub97c \uc0ac\uc6a9\ud558\uc138\uc694.",
            "D\u00f9ng ID 9 ch\u1eef s\u1ed1 ho\u1eb7c li\u00ean k\u1ebft https://cloud.brightlane.example/meet/."},
        {"No supported browser was found. Install or update your browser, then try again.",
            "\u672a\u627e\u5230\u652f\u6301\u7684\u6d4f\u89c8\u5668\u3002\u8bf7\u5b89\u88c5\u6216\u66f4\u65b0\u6d4f\u89c8\u5668\u540e\u91cd\u8bd5\u3002",
            "No se encontr\u00f3 un navegador compatible. Instala o actualiza uno e int\u00e9ntalo de nuevo.",
            "\uc9c0\uc6d0\ub418\ub294 \ube0c\ub77c\uc6b0\uc800\ub97c \ucc3e\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4. \ube0c\ub77c\uc6b0\uc800\ub97c \uc124\uce58\ud558\uac70\ub098 \uc5c5\ub370\uc774\ud2b8\ud55c \ud6c4 \ub2e4\uc2dc \uc2dc\ub3c4\ud558\uc138\uc694.",
            "Kh\u00f4ng t\u00ecm th\u1ea5y tr\u00ecnh duy\u1ec7t \u0111\u01b0\u1ee3c h\u1ed7 tr\u1ee3. C\u00e0i \u0111\u1eb7t ho\u1eb7c c\u1eadp nh\u1eadt tr\u00ecnh duy\u1ec7t r\u1ed3i th\u1eed l\u1ea1i."},
        {"Your device policy blocked the browser. Ask your administrator to allow browser participation.",
            "\u8bbe\u5907\u7b56\u7565\u963b\u6b62\u4e86\u6d4f\u89c8\u5668\u3002\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u5141\u8bb8\u901a\u8fc7\u6d4f\u89c8\u5668\u53c2\u52a0\u4f1a\u8bae\u3002",
            "La pol\u00edtica del dispositivo bloque\u00f3 el navegador. Pide al administrador que permita participar desde el navegador.",
            "\uae30\uae30 \uc815\ucc45\uc774 \ube0c\ub77c\uc6b0\uc800\ub97c \ucc28\ub2e8\ud588\uc2b5\ub2c8\ub2e4. \uad00\ub9ac\uc790\uc5d0\uac8c \ube0c\ub77c\uc6b0\uc800 \ucc38\uc5ec \ud5c8\uc6a9\uc744 \uc694\uccad\ud558\uc138\uc694.",
            "Ch\u00ednh s\u00e1ch thi\u1ebft b\u1ecb \u0111\u00e3 ch\u1eb7n tr\u00ecnh duy\u1ec7t. Y\u00eau c\u1ea7u qu\u1ea3n tr\u1ecb vi\u00ean cho ph\u00e9p tham gia b\u1eb1ng tr\u00ecnh duy\u1ec7t."},
    };
    /**
     * The private constructor prevents instances, so the class is used only through the static
     * lookup.
     */
    private MeetingJoinText() {}
    /**
     * A null tag falls back to column 0, while a null key throws NullPointerException when
     * ordinal() is called.
     */
    public static String text(String l, Key k) {
        // Locale.ROOT keeps the lowercasing independent of the default locale. Splitting on "-"
        // keeps the primary subtag, so "ZH-Hant-TW" becomes "zh", but "zh_CN" stays whole and
        // falls to the default.
        String code = l == null ? "en" : l.toLowerCase(Locale.ROOT).split("-")[0];
        int i = switch (code) {
            // Every other code, including "en" and the empty string, selects column 0. For
            // example, "es-MX" becomes "es" and selects column 2.
            case "zh" -> 1; case "es" -> 2; case "ko" -> 3; case "vi" -> 4; default -> 0;
        };
        // For example, text("ko-KR", Key.OPEN) reads row 4 (OPEN's ordinal) and column 3.
        return R[k.ordinal()][i];
    }
}
