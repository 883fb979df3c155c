/*
 * Looks up a localized string for a folder-management screen from a language tag and a message
 * key. The tag is reduced to its primary language, which selects a row of a fixed table, and the
 * key's enum position selects the column. Any language other than the four listed falls back to
 * the English row, so a lookup never fails for an unknown tag.
 */
package com.dratara.app;

import java.util.Locale;

/**
 * Holds only static data and one static lookup, so it is never instantiated.
 */
final class ControllerFolderText {
    /**
     * Each constant's ordinal is the column index into every row of VALUES, so adding, removing or
     * reordering a constant means editing every row at the same position.
     */
    enum Key {
        CREATE, MANAGE, MOVE, NAME, SAVE, RENAME, DELETE, DELETE_WARNING, OWNERSHIP, UNGROUPED, EMPTY,
        LOADING, WORKING, DONE, INVALID, DENIED, FAILED
    }

    /**
     * A null language is treated as "en". Only the primary language subtag is compared, so region
     * and script are ignored: "zh-Hant-TW" gives "zh" and row 1, while "pt-BR" gives "pt" and the
     * default row 0.
     */
    static String text(String language, Key key) {
        int languageIndex = switch (Locale.forLanguageTag(language == null ? "en" : language).getLanguage()) {
            case "zh" -> 1; case "es" -> 2; case "ko" -> 3; case "vi" -> 4; default -> 0;
        };
        // A null key throws a NullPointerException on ordinal(). Every row must hold one entry per
        // Key constant, seventeen in all, or a later key throws ArrayIndexOutOfBoundsException for
        // that language.
        return VALUES[languageIndex][key.ordinal()];
    }

    // One row per language (en, zh, es, ko, vi); columns follow the declaration order of Key.
    private static final String[][] VALUES = {
        { "New folder", "Manage folders", "Move device", "Folder name", "Save", "Rename", "Delete folder",
          "Delete this folder? Devices are retained; only your folder organization is removed.",
          "Only your own folders can be changed or used as a destination. Shared folders may appear here; the service checks ownership.",
          "Ungrouped", "No folders returned. Create a folder first.", "Loading folders…", "Saving folder change…",
          "Folder change confirmed.", "Use a folder name of1–80 characters without control characters.",
          "The service denied this folder change. Your account and device permissions were not changed.",
          "The folder request could not be verified. Refresh before retrying; a request already sent may have completed." },
        { "新建文件夹", "管理文件夹", "移动设备", "文件夹名称", "保存", "重命名", "删除文件夹",
          "删除此文件夹？设备会保留，仅移除您的文件夹分类。", "仅可修改自己的文件夹或将其用作目标。列表可能包含共享文件夹，服务会验证归属。", "未分组", "未返回文件夹，请先新建。", "正在加载文件夹…", "正在保存分类更改…", "文件夹更改已确认。", "请输入1–80个字符，不含控制字符。", "服务拒绝此更改，账户和设备权限未更改。", "无法验证文件夹请求。重试前请刷新，已发送的请求可能已经完成。" },
        { "Nueva carpeta", "Administrar carpetas", "Mover dispositivo", "Nombre de carpeta", "Guardar", "Renombrar",
          "Eliminar carpeta", "¿Eliminar esta carpeta? Se conservan los dispositivos; solo se elimina su organización.",
          "Solo puede modificar o elegir como destino sus propias carpetas. Pueden aparecer carpetas compartidas; el servicio verifica la propiedad.",
          "Sin carpeta", "No se devolvieron carpetas. Cree una primero.", "Cargando carpetas…", "Guardando cambio…",
          "Cambio de carpeta confirmado.", "Use un nombre de1–80 caracteres sin caracteres de control.",
          "El servicio denegó el cambio. No se modificaron su cuenta ni los permisos del dispositivo.",
          "No se pudo verificar la solicitud. Actualice antes de reintentar; una solicitud enviada puede haberse completado." },
        { "새 폴더", "폴더 관리", "기기 이동", "폴더 이름", "저장", "이름 변경", "폴더 삭제",
          "이 폴더를 삭제할까요? 기기는 유지되며 개인 폴더 분류만 제거됩니다.",
          "자신의 폴더만 변경하거나 대상으로 사용할 수 있습니다. 공유 폴더가 표시될 수 있으며 서버가 소유권을 확인합니다.",
          "미분류", "폴더가 없습니다. 먼저 만드세요.", "폴더 로딩 중…", "폴더 변경 저장 중…", "폴더 변경을 확인했습니다.",
          "제어 문자를 제외한1–80자의 이름을 사용하세요.",
          "서버가 변경을 거부했습니다. 계정이나 기기 권한은 변경되지 않았습니다.",
          "요청을 확인할 수 없습니다. 재시도 전에 새로 고침하세요. 보낸 요청은 완료되었을 수 있습니다." },
        { "Thư mục mới", "Quản lý thư mục", "Di chuyển thiết bị", "Tên thư mục", "Lưu", "Đổi tên", "Xóa thư mục",
          "Xóa thư mục này? Thiết bị được giữ lại; chỉ cách phân loại thư mục của bạn bị xóa.",
          "Chỉ có thể sửa hoặc chọn thư mục của bạn làm đích. Thư mục được chia sẻ có thể xuất hiện; dịch vụ kiểm tra quyền sở hữu.",
          "Chưa phân nhóm", "Không có thư mục được trả về. Hãy tạo trước.", "Đang tải thư mục…", "Đang lưu thay đổi…",
          "Đã xác minh thay đổi thư mục.", "Dùng tên1–80 ký tự không có ký tự điều khiển.",
          "Dịch vụ từ chối thay đổi. Tài khoản và quyền thiết bị không bị sửa.",
          "Không thể xác minh yêu cầu. Làm mới trước khi thử lại; yêu cầu đã gửi có thể đã hoàn tất." }
    };

    /**
     * Being private, the constructor keeps callers from creating instances of this static-only
     * holder.
     */
    private ControllerFolderText() {}
}
