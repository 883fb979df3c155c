/*
 * Supplies the localized title and help text shown when the Host device ID is unavailable.
 */
package com.dratara.app;

final class HostDeviceIdentityText {
    /**
     * Each row is {title, help}. The row order must match the indexes chosen in row().
     */
    private static final String[][] COPY = {
            {"Device ID unavailable", "This device ID could not be verified or saved. Hosting and company registration are paused. Restart Front Support. If this repeats, ask your administrator for device recovery. Do not clear app data to recover a licensed device."},
            {"设备 ID 不可用", "无法验证或保存此设备 ID。远程支持接入和公司注册已暂停。请重启 Front Support。若问题持续，请联系管理员恢复设备。不要通过清除应用数据来恢复已授权设备。"},
            {"ID de dispositivo no disponible", "No se pudo verificar o guardar el ID. El acceso al equipo y el registro en la empresa están pausados. Reinicia Front Support. Si se repite, pide al administrador que recupere el dispositivo. No borres los datos de la app para recuperar un dispositivo con licencia."},
            {"장치 ID 사용 불가", "장치 ID를 확인하거나 저장하지 못했습니다. 호스트 접근과 회사 등록이 일시 중지되었습니다. Front Support를 다시 시작하세요. 문제가 반복되면 관리자에게 장치 복구를 요청하세요. 라이선스 장치를 복구하려고 앱 데이터를 지우지 마세요."},
            {"ID thiết bị không khả dụng", "Không thể xác minh hoặc lưu ID thiết bị. Truy cập máy chủ và đăng ký công ty đang tạm dừng. Khởi động lại Front Support. Nếu lỗi lặp lại, hãy nhờ quản trị viên khôi phục thiết bị. Không xóa dữ liệu ứng dụng để khôi phục thiết bị đã cấp phép."},
    };

    private HostDeviceIdentityText() { }

    static String title(String language) { return row(language)[0]; }
    static String help(String language) { return row(language)[1]; }

    /**
     * Chooses a row by case-sensitive language-tag prefix. Null and unmatched tags fall back to
     * English (row 0). So "zh-TW" gets Chinese and "es-MX" gets Spanish, but "ZH" gets English.
     */
    private static String[] row(String language) {
        String value = language == null ? "en" : language;
        int index = value.startsWith("zh") ? 1 : value.startsWith("es") ? 2
                : value.startsWith("ko") ? 3 : value.startsWith("vi") ? 4 : 0;
        return COPY[index];
    }
}
