/*
 * Supplies localized labels, confirmations and status messages for the Android power actions,
 * chosen by an exact language tag and a Key. For the first eight keys, a per-language array is
 * built whose positions follow the Key declaration order, and the key's ordinal picks the entry.
 * The two wake keys are answered by their own switches before the array is indexed. Any tag other
 * than the four listed, including null, yields English.
 */
package com.dratara.p2p;

public final class AndroidPowerText {
    private AndroidPowerText() {}

    /**
     * Matching is exact, so "zh-CN" gets Chinese but "zh" or "es-MX" fall to the English default;
     * a null key throws a NullPointerException at the ordinal lookup.
     */
    public static String text(String language, Key key) {
        // A null language becomes "en", which no case names, so it reaches the default English
        // branch.
        String tag = language == null ? "en" : language;
        // Each array holds eight strings in the order BUTTON, MENU, SLEEP, MENU_WARNING,
        // SLEEP_WARNING, UNAVAILABLE, REQUESTED, FAILED; a new entry must go at the matching
        // position in every language.
        String[] v = switch (tag) {
            case "zh-CN" -> new String[]{"设备电源","打开电源菜单","休眠 / 锁定屏幕","在 Android 电源菜单中选择关机或重启（如果设备允许）。关机后连接将断开，Front Support 无法远程开机。继续？","锁定并关闭屏幕。连接可能中断；可能需要在设备上按电源键唤醒并解锁。继续？","此主机未提供 Android 电源操作。请更新应用并启用辅助功能。","Android 已接受电源操作请求。","Android 未接受电源操作。请检查辅助功能和设备策略。"};
            case "es" -> new String[]{"Encendido","Abrir menú de apagado","Suspender / bloquear pantalla","Elija Apagar o Reiniciar en Android si el dispositivo lo permite. Al apagar se desconecta; Front Support no puede encenderlo remotamente. ¿Continuar?","Bloquea y apaga la pantalla. La conexión puede interrumpirse; puede necesitar el botón físico y desbloquear el dispositivo. ¿Continuar?","Este Host no ofrece acciones de energía de Android. Actualice la app y habilite Accesibilidad.","Android aceptó la solicitud de energía.","Android rechazó la acción. Revise Accesibilidad y las políticas del dispositivo."};
            case "ko" -> new String[]{"기기 전원","전원 메뉴 열기","절전 / 화면 잠금","기기에서 허용하는 경우 Android 메뉴에서 종료 또는 재시작을 선택하세요. 종료하면 연결이 끊기며 Front Support로 원격 전원을 켤 수 없습니다. 계속할까요?","화면을 잠그고 끕니다. 연결이 끊길 수 있으며 기기의 전원 버튼과 잠금 해제가 필요할 수 있습니다. 계속할까요?","이 호스트는 Android 전원 기능을 제공하지 않습니다. 앱을 업데이트하고 접근성을 활성화하세요.","Android가 전원 작업 요청을 수락했습니다.","Android가 작업을 거부했습니다. 접근성 및 기기 정책을 확인하세요."};
            case "vi" -> new String[]{"Nguồn thiết bị","Mở menu nguồn","Ngủ / khóa màn hình","Chọn Tắt nguồn hoặc Khởi động lại trong Android nếu thiết bị cho phép. Tắt nguồn sẽ ngắt kết nối; Front Support không thể bật máy từ xa. Tiếp tục?","Khóa và tắt màn hình. Kết nối có thể bị ngắt; có thể cần nhấn nút nguồn và mở khóa trực tiếp trên thiết bị. Tiếp tục?","Host này chưa hỗ trợ thao tác nguồn Android. Hãy cập nhật ứng dụng và bật Trợ năng.","Android đã chấp nhận yêu cầu nguồn.","Android không chấp nhận thao tác. Kiểm tra Trợ năng và chính sách thiết bị."};
            default -> new String[]{"Device power","Open power menu","Sleep / lock screen","Choose Shutdown or Restart in Android's power menu if the device permits it. Shutdown disconnects the session; Front Support cannot turn a powered-off device back on. Continue?","Lock and turn off the screen. The connection may be interrupted; waking and unlocking may require the physical power button at the device. Continue?","This Host does not advertise Android power actions. Update the app and enable Accessibility.","Android accepted the power-action request.","Android did not accept the power action. Check Accessibility and device policy."};
        };
        // WAKE and WAKE_WARNING have ordinals 8 and 9, past the end of the eight-entry arrays, so
        // they must return here or the final lookup would throw ArrayIndexOutOfBoundsException.
        if (key == Key.WAKE) {
            return switch (tag) {
                case "zh-CN" -> "唤醒屏幕";
                case "es" -> "Activar pantalla";
                case "ko" -> "화면 깨우기";
                case "vi" -> "Đánh thức màn hình";
                default -> "Wake screen";
            };
        }
        if (key == Key.WAKE_WARNING) {
            return switch (tag) {
                case "zh-CN" -> "唤醒仍在线的设备屏幕。不会解锁 Android，也不能将已关机的设备开机。设备策略可能阻止唤醒。继续？";
                case "es" -> "Active la pantalla de un dispositivo que siga conectado. No desbloquea Android ni enciende un equipo apagado. Las políticas del dispositivo pueden impedirlo. ¿Continuar?";
                case "ko" -> "온라인 상태인 기기의 화면을 깨웁니다. Android 잠금을 해제하거나 꺼진 기기의 전원을 켜지는 않습니다. 기기 정책에 따라 차단될 수 있습니다. 계속할까요?";
                case "vi" -> "Đánh thức màn hình của thiết bị vẫn đang trực tuyến. Không mở khóa Android hoặc bật thiết bị đã tắt nguồn. Chính sách thiết bị có thể ngăn thao tác này. Tiếp tục?";
                default -> "Wake the screen of a device that is still online. This does not unlock Android or turn on a shut-down device. Device policy may prevent waking. Continue?";
            };
        }
        // For example, SLEEP has ordinal 2, so with a null language this returns "Sleep / lock
        // screen".
        return v[key.ordinal()];
    }

    /**
     * The declaration order is the array index in text, so reordering or inserting constants
     * before WAKE changes which string each key returns.
     */
    public enum Key { BUTTON, MENU, SLEEP, MENU_WARNING, SLEEP_WARNING, UNAVAILABLE, REQUESTED, FAILED, WAKE, WAKE_WARNING }
}
