/*
 * Supplies localized messages for company device management, looked up by a language tag and a
 * message key. The text method picks a row of TEXT from the tag's primary language and a column
 * from the key's enum position; languages it does not recognize fall back to the English row.
 */
package com.dratara.app;

import java.util.Locale;

final class CompanyDevicesText {
    /**
     * Lookup uses each constant's ordinal, so this order must match the column order in every TEXT
     * row; a new key needs a string in each row, or lookup throws ArrayIndexOutOfBoundsException.
     */
    enum Key { ROLE_ACCESS, READ_ONLY, UNCONFIRMED, UNASSIGN_HELP, UPDATED, REFRESH_REQUIRED }

    /**
     * Rows are English, Chinese, Spanish, Korean and Vietnamese, matching the row indexes chosen
     * in text; each row holds six strings, one per Key.
     */
    private static final String[][] TEXT = {
        {
            "Company device access follows approved team roles. Manage roles in Team Members.",
            "Device management has not been verified. Refresh to check your current company access.",
            "Change not confirmed. Refresh before taking another device-management action.",
            "Remove this device from this company? It returns to its original owner's personal workspace. " +
                "Existing company access will be revoked.",
            "Device change confirmed.", "Refresh to verify device management and available actions."
        },
        {
            "公司设备权限由已批准的团队角色决定。请在团队成员中管理角色。",
            "尚未确认设备管理权限。请刷新以检查当前公司访问权限。",
            "尚未确认更改。再次管理设备前，请刷新。",
            "从此公司移除此设备吗？它将返回原所有者的个人工作区，并撤销现有公司访问权限。",
            "已确认设备更改。",
            "请刷新以验证设备管理权限和可用操作。"
        },
        {
            "El acceso a dispositivos sigue los roles aprobados. Gestiona los roles en Miembros del equipo.",
            "La gestión de dispositivos no está verificada. Actualiza para comprobar tu acceso.",
            "Cambio sin confirmar. Actualiza antes de gestionar otro dispositivo.",
            "¿Quitar este dispositivo de la empresa? Volverá al espacio personal de su propietario original " +
                "y se revocará el acceso de la empresa.",
            "Cambio de dispositivo confirmado.",
            "Actualiza para verificar los permisos y las acciones disponibles."
        },
        {
            "회사 기기 접근은 승인된 팀 역할을 따릅니다. 팀 구성원에서 역할을 관리하세요.",
            "기기 관리 권한이 확인되지 않았습니다. 새로 고침하여 회사 접근 권한을 확인하세요.",
            "변경이 확인되지 않았습니다. 다른 기기 관리 작업 전에 새로 고침하세요.",
            "이 기기를 회사에서 제거할까요? 원래 소유자의 개인 공간으로 돌아가며 회사 접근 권한은 취소됩니다.",
            "기기 변경이 확인되었습니다.",
            "새로 고침하여 기기 관리 권한과 가능한 작업을 확인하세요."
        },
        {
            "Quyền truy cập thiết bị theo vai trò nhóm đã duyệt. Quản lý vai trò trong Thành viên nhóm.",
            "Chưa xác minh quyền quản lý thiết bị. Làm mới để kiểm tra quyền công ty hiện tại.",
            "Chưa xác nhận thay đổi. Làm mới trước khi quản lý thiết bị tiếp theo.",
            "Xóa thiết bị khỏi công ty? Thiết bị sẽ về không gian cá nhân của chủ sở hữu ban đầu và quyền truy cập công ty sẽ bị thu hồi.",
            "Đã xác nhận thay đổi thiết bị.",
            "Làm mới để xác minh quyền quản lý và thao tác khả dụng."
        }
    };

    static String text(String language, Key key) {
        // A null language defaults to "en"; getLanguage keeps only the primary subtag, so "es-MX"
        // becomes "es", and an ill-formed tag may yield an empty code.
        String code = Locale.forLanguageTag(language == null ? "en" : language).getLanguage();
        // Example: "ko-KR" gives code "ko" and row 3, while "fr" or an empty code matches nothing
        // and gets row 0, English.
        int row = code.equals("zh") ? 1 : code.equals("es") ? 2 : code.equals("ko") ? 3
                : code.equals("vi") ? 4 : 0;
        return TEXT[row][key.ordinal()];
    }
    /**
     * The private constructor keeps the class from being instantiated, so it is used only through
     * its static method.
     */
    private CompanyDevicesText() {}
}
