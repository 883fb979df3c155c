/*
 * Picks a localized status string for a manual browser-request check, using the language code's
 * prefix to choose a table and the enum key to choose an entry within it.
 */
package com.dratara.app;

import java.util.Locale;

final class AndroidManualCheckText63 {
    /**
     * The constant order must match the string order in every table, because text looks entries up
     * by ordinal.
     */
    enum Key {ACTION, CHECKING, NO_PENDING, HELD}
    static String text(String language, Key key) {
        // A null language falls back to English, and lowercasing with Locale.ROOT lets a code such
        // as "ZH-Hans" match "zh" whatever the device locale is.
        String code = language == null ? "en" : language.toLowerCase(Locale.ROOT);
        String[] value;
        if (code.startsWith("zh")) value = new String[]{"检查浏览器请求", "正在检查原始主机的浏览器请求…", "目前没有待处理的浏览器请求。此次检查已正常结束；可以再次主动检查。", "此原始检查仍保留。没有授予远程控制权限；请勿重置身份或重复提交未结束的请求。"};
        else if (code.startsWith("es")) value = new String[]{"Comprobar solicitud del navegador", "Comprobando la solicitud del Host original…", "No hay una solicitud pendiente. Esta comprobación terminó normalmente; puedes iniciar otra comprobación.", "La comprobación original sigue retenida. No se ha concedido control remoto; no restablezcas la identidad ni reenvíes una solicitud sin resolver."};
        else if (code.startsWith("ko")) value = new String[]{"브라우저 요청 확인", "원래 Host의 브라우저 요청 확인 중…", "대기 중인 요청이 없습니다. 이번 확인은 정상 종료되었으며 새로 확인할 수 있습니다.", "원래 확인 작업이 보류되어 있습니다. 원격 제어 권한은 부여되지 않았습니다. ID를 초기화하거나 미해결 요청을 다시 제출하지 마세요."};
        else if (code.startsWith("vi")) value = new String[]{"Kiểm tra yêu cầu trình duyệt", "Đang kiểm tra yêu cầu của Host gốc…", "Không có yêu cầu đang chờ. Lần kiểm tra này đã kết thúc bình thường; bạn có thể chủ động kiểm tra lần nữa.", "Lần kiểm tra gốc vẫn được giữ. Chưa cấp quyền điều khiển từ xa; không đặt lại danh tính hoặc gửi lại yêu cầu chưa kết thúc."};
        else value = new String[]{"Check browser request", "Checking the original Host's browser request…", "No browser request is pending. This check returned normally; you can explicitly check again.", "The original check remains held. Remote control has not been granted; do not reset the identity or resubmit an unsettled request."};
        // For example, "es-MX" with NO_PENDING has ordinal 2, so the third Spanish string is
        // returned.
        return value[key.ordinal()];
    }
    private AndroidManualCheckText63() {}
}
