/*
 * Maps a language tag and a Key to one of five translations of the company-folder labels, prompts
 * and messages. text() lowercases the tag, picks a language column by its prefix, and reads the
 * row at the key's ordinal from TEXT. The Key constants and the TEXT rows therefore form one list
 * that must keep the same order and length.
 */
package com.dratara.app;

import java.util.Locale;

/** Localized company-folder text. */
final class CompanyFolderText {
    /**
     * Each constant's ordinal is its row index in TEXT. Adding, removing or reordering a constant
     * without moving the matching row shifts every later lookup to the wrong text, and a constant
     * past the last row throws ArrayIndexOutOfBoundsException.
     */
    enum Key {
        TITLE, ALL, UNFILED, CHECKING, NOTE, UNAVAILABLE, CREATE, MANAGE, MOVE, NAME, SAVE,
        RENAME, DELETE, DELETE_HELP, SELECT, SELECT_HELP, CHOOSE, EMPTY, DONE, UNCONFIRMED,
        INVALID, CANCEL
    }

    static String text(String language, Key key) {
        // A null language becomes the empty string, which matches no prefix and so selects
        // English. Locale.ROOT keeps the lowercasing independent of the device locale.
        String value = language == null ? "" : language.toLowerCase(Locale.ROOT);
        // Only the leading letters are checked, so regional tags share a column: "zh-TW" lowers to
        // "zh-tw" and gives 1, "ES-mx" gives 2, "ko_KR" gives 3, and "fr" or "" gives 0, English.
        int column = value.startsWith("zh") ? 1 : value.startsWith("es") ? 2
                : value.startsWith("ko") ? 3 : value.startsWith("vi") ? 4 : 0;
        // The row comes first, then the column: Key.SAVE has ordinal 10, so (any "es" tag, SAVE)
        // reads TEXT[10][2], "Guardar".
        return TEXT[key.ordinal()][column];
    }

    /**
     * Holds one row per Key in declaration order, and each row has exactly five entries in the
     * column order en, zh, es, ko, vi that text() assumes.
     */
    private static final String[][] TEXT = { // en, zh, es, ko, vi
        {"Company folders", "公司文件夹", "Carpetas de la empresa", "회사 폴더", "Thư mục công ty"},
        {"All company devices", "所有公司设备", "Todos los dispositivos", "모든 회사 기기", "Tất cả thiết bị công ty"},
        {"Unfiled", "未分类", "Sin carpeta", "미분류", "Chưa xếp thư mục"},
        {"Checking company folders…", "正在验证公司文件夹…", "Verificando carpetas…", "회사 폴더 확인 중…", "Đang xác minh thư mục…"},
        {"Folders organize company devices. They do not change access or ownership.", "文件夹仅整理公司设备，不改变访问权限或所有权。", "Las carpetas no cambian permisos ni propiedad.", "폴더는 접근 권한이나 소유권을 변경하지 않습니다.", "Thư mục không thay đổi quyền truy cập hoặc sở hữu."},
        {"Company folders are unavailable. Refresh company devices to try again.", "公司文件夹不可用，请刷新公司设备重试。", "Carpetas no disponibles. Actualice los dispositivos.", "회사 폴더를 사용할 수 없습니다. 기기를 새로 고치세요.", "Thư mục chưa khả dụng. Hãy làm mới thiết bị."},
        {"New company folder", "新建公司文件夹", "Nueva carpeta", "새 회사 폴더", "Thư mục công ty mới"},
        {"Manage folders", "管理文件夹", "Administrar carpetas", "폴더 관리", "Quản lý thư mục"},
        {"Move devices", "移动设备", "Mover dispositivos", "기기 이동", "Chuyển thiết bị"},
        {"Folder name", "文件夹名称", "Nombre de carpeta", "폴더 이름", "Tên thư mục"},
        {"Save", "保存", "Guardar", "저장", "Lưu"},
        {"Rename", "重命名", "Renombrar", "이름 변경", "Đổi tên"},
        {"Delete folder", "删除文件夹", "Eliminar carpeta", "폴더 삭제", "Xóa thư mục"},
        {"Delete this folder only? Its devices remain in the company and become unfiled. Device access is unchanged.", "仅删除此文件夹？设备仍归公司所有并移至未分类，访问权限不变。", "¿Eliminar solo la carpeta? Los dispositivos permanecen en la empresa, sin carpeta y con los mismos permisos.", "폴더만 삭제할까요? 기기는 회사에 남아 미분류가 되며 권한은 유지됩니다.", "Chỉ xóa thư mục? Thiết bị vẫn thuộc công ty, chuyển về chưa phân loại và giữ nguyên quyền."},
        {"Select devices", "选择设备", "Seleccionar dispositivos", "기기 선택", "Chọn thiết bị"},
        {"Select 1–100 currently visible devices you may manage.", "选择1–100台当前可见且有管理权限的设备。", "Seleccione entre1 y100 dispositivos visibles que pueda administrar.", "관리 권한이 있는 표시된 기기1–100개를 선택하세요.", "Chọn1–100 thiết bị đang hiển thị mà bạn được quản lý."},
        {"Choose a destination", "选择目标文件夹", "Elegir destino", "대상 선택", "Chọn đích"},
        {"No available folders or manageable devices.", "没有可用文件夹或可管理的设备。", "No hay carpetas o dispositivos administrables.", "사용 가능한 폴더 또는 관리 가능한 기기가 없습니다.", "Không có thư mục hoặc thiết bị có thể quản lý."},
        {"Folder change confirmed. Refreshing company devices…", "文件夹更改已确认，正在刷新公司设备…", "Cambio confirmado. Actualizando dispositivos…", "폴더 변경 확인됨. 기기 새로 고치는 중…", "Đã xác nhận thay đổi. Đang làm mới thiết bị…"},
        {"The change could not be confirmed. Refresh company devices before trying again; it may have completed.", "无法确认更改。请先刷新公司设备再重试；操作可能已完成。", "No se pudo confirmar el cambio. Actualice antes de reintentar; podría haberse completado.", "변경을 확인하지 못했습니다. 완료되었을 수 있으므로 새로 고친 뒤 다시 시도하세요.", "Chưa xác nhận được thay đổi. Có thể đã hoàn tất; hãy làm mới trước khi thử lại."},
        {"Use 1–80 characters without control characters.", "请使用1–80个字符，不含控制字符。", "Use entre1 y80 caracteres sin controles.", "제어 문자 없이1–80자를 사용하세요.", "Dùng1–80 ký tự, không có ký tự điều khiển."},
        {"Cancel", "取消", "Cancelar", "취소", "Hủy"}
    };

    private CompanyFolderText() { }
}
