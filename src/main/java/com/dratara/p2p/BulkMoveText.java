/*
 * Returns the bulk device-move labels and messages for a language tag, matched by prefix. English,
 * Chinese, Spanish and Korean rows sit in one table and Vietnamese in a separate array; each uses
 * the Key order as its index.
 */
package com.dratara.p2p;

public final class BulkMoveText {
    /**
     * Every row must list its strings in this order, because the key's ordinal selects the column.
     */
    public enum Key { MOVE, SELECT, FOLDER, UNGROUPED, WORKING, DONE, FAILED, EMPTY }
    /**
     * Row order is fixed: 0 English, 1 Chinese, 2 Spanish, 3 Korean, matching the index chosen in
     * text.
     */
    private static final String[][] TEXT = {
        {
            "Move devices to folder",
            "Select devices from this page",
            "Choose folder",
            "Ungrouped",
            "Moving selected devices…",
            "Selected devices moved.",
            "Move was not confirmed. Refresh the list before retrying.",
            "Select at least one device."
        },
        {
            "将设备移至文件夹",
            "从当前页选择设备",
            "选择文件夹",
            "未分组",
            "正在移动所选设备…",
            "所选设备已移动。",
            "移动未确认，请刷新列表后重试。",
            "请至少选择一台设备。"
        },
        {
            "Mover dispositivos a carpeta",
            "Seleccionar dispositivos de esta página",
            "Elegir carpeta",
            "Sin grupo",
            "Moviendo dispositivos…",
            "Dispositivos movidos.",
            "No se confirmó el movimiento. Actualiza la lista antes de reintentar.",
            "Selecciona al menos un dispositivo."
        },
        {
            "기기를 폴더로 이동",
            "현재 페이지에서 기기 선택",
            "폴더 선택",
            "그룹 없음",
            "선택한 기기 이동 중…",
            "선택한 기기가 이동되었습니다.",
            "이동이 확인되지 않았습니다. 목록을 새로 고친 후 다시 시도하세요.",
            "기기를 하나 이상 선택하세요."
        }
    };
    /**
     * Vietnamese is kept outside TEXT, so text checks its prefix before looking up a TEXT row.
     */
    private static final String[] VI = {
        "Chuyển thiết bị vào thư mục",
        "Chọn thiết bị trên trang này",
        "Chọn thư mục",
        "Chưa phân nhóm",
        "Đang di chuyển thiết bị đã chọn…",
        "Đã di chuyển các thiết bị.",
        "Chưa xác nhận việc di chuyển. Làm mới danh sách trước khi thử lại.",
        "Chọn ít nhất một thiết bị."
    };
    private BulkMoveText(){}
    /**
     * A null tag throws NullPointerException from startsWith, and a null key throws
     * NullPointerException at the ordinal lookup.
     */
    public static String text(String tag, Key key){
        if(tag.startsWith("vi")) return VI[key.ordinal()];
        // Prefix matching means "zh-TW" picks row 1 and "es-MX" picks row 2, while an unmatched
        // tag such as "fr" gets English row 0.
        int index = tag.startsWith("zh") ? 1 : tag.startsWith("es") ? 2 : tag.startsWith("ko") ? 3 : 0;
        return TEXT[index][key.ordinal()];
    }
}
