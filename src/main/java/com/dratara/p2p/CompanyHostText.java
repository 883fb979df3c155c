/*
 * Returns a fixed, user-facing message about a device's company registration for a given language
 * and message key. The language code is lowercased and matched by its prefix against Chinese,
 * Spanish, Korean and Vietnamese, in that order, and anything else falls back to English. The
 * class holds no state and has a single static method, so callers need no setup and can call it
 * from any thread.
 */
package com.dratara.p2p;

import java.util.Locale;

public final class CompanyHostText {
    /**
     * Every language branch handles all seven constants. A new constant must get a case in each of
     * the five switches, or that branch reaches its default and throws.
     */
    public enum Key { UNCONFIRMED, CHOOSE_COMPANY, REGISTERED, SYNC_COMPANY, NO_APPROVED_COMPANY, OTHER_COMPANY, OTHER_ACCOUNT }

    /**
     * The private constructor blocks instantiation, so the class is used only through its static
     * method.
     */
    private CompanyHostText() { }

    public static String text(String language, Key key) {
        // A null language becomes "en", which takes the English fallback. Locale.ROOT keeps the
        // lowercasing independent of the default locale, so a tag such as "ZH" still becomes "zh"
        // on devices with Turkish locale rules.
        String lang = language == null ? "en" : language.toLowerCase(Locale.ROOT);
        // This is a prefix test, so "zh", "zh-cn" and "zh_TW" all select Chinese. Regional
        // variants therefore share one text.
        if (lang.startsWith("zh")) {
            switch (key) {
                case UNCONFIRMED: return "公司关联尚未确认。请先检查公司设置，再重试。";
                case CHOOSE_COMPANY: return "请在账户设置中选择默认公司。";
                case REGISTERED: return "此设备已注册到您获批准的公司。";
                case NO_APPROVED_COMPANY: return "没有可注册的已批准公司。请在账户设置中加入公司或查看审批状态。";
                case OTHER_COMPANY: return "此设备属于另一家公司，未被转移。请先让原公司的授权管理员解除公司关联。";
                case OTHER_ACCOUNT: return "此设备属于另一个账户。请登录设备所属的账户。";
                case SYNC_COMPANY: return "同步公司注册";
                // This is reachable only if Key gains a constant with no case here. A null key
                // throws NullPointerException at the switch before any case is checked.
                default: throw new IncompatibleClassChangeError();
            }
        }
        if (lang.startsWith("es")) {
            switch (key) {
                case UNCONFIRMED: return "La asociación con la empresa no está confirmada. Revise la configuración antes de reintentar.";
                case CHOOSE_COMPANY: return "Elija su empresa predeterminada en Configuración de la cuenta.";
                case REGISTERED: return "Este dispositivo está registrado en su empresa aprobada.";
                case NO_APPROVED_COMPANY: return "No hay una empresa aprobada para el registro. Únase o revise la aprobación en Configuración de la cuenta.";
                case OTHER_COMPANY: return "El dispositivo pertenece a otra empresa; no se movió. Pida a su administrador autorizado que quite esa asociación primero.";
                case OTHER_ACCOUNT: return "El dispositivo pertenece a otra cuenta. Inicie sesión en la cuenta propietaria.";
                case SYNC_COMPANY: return "Sincronizar registro de empresa";
                default: throw new IncompatibleClassChangeError();
            }
        }
        if (lang.startsWith("ko")) {
            switch (key) {
                case UNCONFIRMED: return "회사 연결이 확인되지 않았습니다. 다시 시도하기 전에 회사 설정을 확인하세요.";
                case CHOOSE_COMPANY: return "계정 설정에서 기본 회사를 선택하세요.";
                case REGISTERED: return "이 장치가 승인된 회사에 등록되었습니다.";
                case NO_APPROVED_COMPANY: return "등록할 승인된 회사가 없습니다. 계정 설정에서 회사에 가입하거나 승인 상태를 확인하세요.";
                case OTHER_COMPANY: return "이 장치는 다른 회사 소속이며 이동되지 않았습니다. 원래 회사의 권한 있는 관리자에게 먼저 연결 해제를 요청하세요.";
                case OTHER_ACCOUNT: return "이 장치는 다른 계정 소유입니다. 장치 소유 계정으로 로그인하세요.";
                case SYNC_COMPANY: return "회사 등록 동기화";
                default: throw new IncompatibleClassChangeError();
            }
        }
        if (lang.startsWith("vi")) {
            switch (key) {
                case UNCONFIRMED: return "Liên kết công ty chưa được xác nhận. Kiểm tra cài đặt công ty trước khi thử lại.";
                case CHOOSE_COMPANY: return "Chọn công ty mặc định trong Cài đặt tài khoản.";
                case REGISTERED: return "Thiết bị này đã được đăng ký với công ty đã phê duyệt của bạn.";
                case NO_APPROVED_COMPANY: return "Chưa có công ty được phê duyệt để đăng ký. Tham gia hoặc xem phê duyệt trong Cài đặt tài khoản.";
                case OTHER_COMPANY: return "Thiết bị thuộc công ty khác và chưa được chuyển. Nhờ quản trị viên có quyền của công ty đó gỡ liên kết trước.";
                case OTHER_ACCOUNT: return "Thiết bị thuộc tài khoản khác. Đăng nhập bằng tài khoản sở hữu thiết bị.";
                case SYNC_COMPANY: return "Đồng bộ đăng ký công ty";
                default: throw new IncompatibleClassChangeError();
            }
        }
        // This is the English fallback for any tag not starting with one of the four prefixes. For
        // example, "fr-FR" or a null language both end up here.
        switch (key) {
            case UNCONFIRMED: return "Company association is not confirmed. Check Company Settings before retrying.";
            case CHOOSE_COMPANY: return "Choose your default company in Account Settings.";
            case REGISTERED: return "This Host is registered to your approved company.";
            case NO_APPROVED_COMPANY: return "No approved company for registration. Join or check approval in Account Settings.";
            case OTHER_COMPANY: return "Host belongs to another company; it was not moved. Ask its authorized manager to remove that association first.";
            case OTHER_ACCOUNT: return "Host belongs to another account. Sign in to its owner account.";
            case SYNC_COMPANY: return "Sync company registration";
            // This is the same guard as in the other branches; it fires only for a Key constant
            // this switch lacks.
            default: throw new IncompatibleClassChangeError();
        }
    }
}
