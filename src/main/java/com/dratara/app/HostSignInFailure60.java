/*
 * Builds diagnostic reports for failed host sign-in and startup device verification, and turns
 * them into localized recovery text. Callers create a Report with report or observed, which map a
 * server error string or a Failure's code to a Code and clamp the HTTP status. They can then add
 * detail with withLocal, startup or withdrawal, each of which returns a new immutable Report.
 * recovery and guidance choose a language row from the language-code prefix and a message from the
 * phase, stage, code and local shape, then append supportCode, a slash-separated string built from
 * the report's fields. offersCompanySetup controls the company-setup branch inside guidance and is
 * also exposed to callers, along with companyAction, companyHelp and websiteAction.
 */
package com.dratara.app;

import java.io.IOException;
import java.util.Locale;

/**
 * Static-only holder. The private constructor prevents instances, so everything is reached through
 * the static factories and text lookups.
 */
final class HostSignInFailure60 {
    /**
     * Where the failure happened. A null stage passed to report becomes RESERVATION. guidance
     * groups these stages into message categories, and any stage it does not list falls to the
     * generic "stopped before authorization" text.
     */
    enum Stage {RESERVATION, LOCAL_JOURNAL, LOCAL_IMAGE, LOCAL_CREDENTIAL, LOCAL_GUEST_STATE,
        EXISTING_SIGNING_KEY, ACCOUNT_LOGIN, REGISTRATION_LOCATION61, COMPANY_SELECTION, MIGRATION_STATUS,
        MIGRATION_CLASSIFICATION, ORIGINAL_LIFETIME, AUTH_RECEIPT, UI_ACK, UPGRADE_CONTINUATION,
        BOOTSTRAP_START, FRESH_COMPANY_SELECTION, FRESH_LOCAL_CANDIDATE, FRESH_SIGNING_KEY,
        FRESH_ENROLLMENT_PREPARE, FRESH_ENROLLMENT_JOURNAL, FRESH_ENROLLMENT_EXECUTE, FRESH_INITIALIZE,
        FRESH_POLICY, FRESH_COMMIT, SAME_CANDIDATE_SUPPORT63, SAME_CANDIDATE_RECOVERY63,
        SAME_CANDIDATE_HISTORY63,
        COLD_IMAGE, COLD_SIGNING_KEY, COLD_PROOF, COLD_COMMIT, BOOTSTRAP_PUBLICATION}

    /**
     * Classification of the on-device record. UNREAD is the default for reports built without
     * withLocal and removes the whole local segment from supportCode. UNKNOWN is what local()
     * produces for a name it cannot parse.
     */
    enum LocalShape {UNREAD, EMPTY_LEGACY, ASSIGNED_LEGACY, READY_LOCAL, PENDING, QUARANTINED, UNKNOWN}

    /**
     * INITIAL_AUTH is the default and is left out of the support code. The other two phases make
     * recovery use the STARTUP_STOP header instead of the presentation class's text.
     */
    enum Phase {INITIAL_AUTH, STARTUP, UI_WITHDRAWAL}

    /**
     * The string-based report overload can yield only five of these codes plus UNVERIFIED.
     * NO_ELIGIBLE_HOST_COMPANY, HTTP_DENIED, RESPONSE_UNVERIFIED and MIGRATION_RECOVERY_REQUIRED
     * arrive only as an explicit Code or through a Failure.
     */
    enum Code {UNVERIFIED, INVALID_CREDENTIALS, MFA_REQUIRED, MFA_INVALID, COMPANY_SELECTION_REQUIRED,
        COMPANY_MEMBERSHIP_REQUIRED, NO_ELIGIBLE_HOST_COMPANY, HTTP_DENIED,
        RESPONSE_UNVERIFIED, MIGRATION_RECOVERY_REQUIRED}

    /**
     * Records which request or response step an observed failure reached. NONE is omitted from the
     * support code, and any other value adds an "/AT_" segment.
     */
    enum Detail {NONE, REQUEST, RESPONSE_STATUS, RESPONSE_BODY, RESPONSE_JSON, RESPONSE_BINDINGS,
        RESPONSE_LIFETIME, RESPONSE_CLOSE, RESPONSE_COMPLETE}

    /**
     * Immutable view of the local device state attached to a report. Its constructor is private,
     * so snapshots come from local() or from Report's default UNREAD snapshot.
     */
    static final class LocalSnapshot {
        final LocalShape shape;
        final boolean recordPresent, savedDevicePresent, savedDeviceMatches;

        private LocalSnapshot(LocalShape shape, boolean recordPresent, boolean savedDevicePresent,
                boolean savedDeviceMatches) {
            this.shape = shape;
            this.recordPresent = recordPresent;
            this.savedDevicePresent = savedDevicePresent;
            // The match flag is forced to false when no saved device is present, so the support
            // code can never show M1 together with D0.
            this.savedDeviceMatches = savedDevicePresent && savedDeviceMatches;
        }
    }

    /**
     * Immutable. startup, withdrawal, withLocal and observed each build a fresh Report and copy
     * every field they do not change.
     */
    static final class Report {
        final Stage stage;
        final Code code;
        final int httpStatus;
        final LocalSnapshot local;
        final Phase phase;
        final Detail detail;

        /**
         * Short form used by report(): an UNREAD snapshot with all flags false, the INITIAL_AUTH
         * phase and no detail. Its support code therefore holds only the stage, the code and an
         * optional status.
         */
        private Report(Stage stage, Code code, int httpStatus) {
            this(stage, code, httpStatus, new LocalSnapshot(LocalShape.UNREAD, false, false, false),
                    Phase.INITIAL_AUTH, Detail.NONE);
        }

        private Report(Stage stage, Code code, int httpStatus, LocalSnapshot local, Phase phase,
                Detail detail) {
            this.stage = stage;
            this.code = code;
            this.httpStatus = httpStatus;
            this.local = local;
            this.phase = phase;
            this.detail = detail;
        }

        /**
         * Segments always appear in this order: stage, code, HTTP, AT_detail, phase, local.
         * Example: FRESH_COMPANY_SELECTION, COMPANY_MEMBERSHIP_REQUIRED, status 403, after
         * startup(), with a READY_LOCAL snapshot (record present, device present, no match) gives
         * SIGNIN60/FRESH_COMPANY_SELECTION/COMPANY_MEMBERSHIP_REQUIRED/HTTP403/STARTUP/LOCAL_READY_LOCAL/R1/D1/M0.
         */
        String supportCode() {
            return "SIGNIN60/" + stage.name() + "/" + code.name()
                    + (httpStatus == 0 ? "" : "/HTTP" + httpStatus)
                    + (detail == Detail.NONE ? "" : "/AT_" + detail.name())
                    + (phase == Phase.INITIAL_AUTH ? "" : "/" + phase.name())
                    + (local.shape == LocalShape.UNREAD ? "" : "/LOCAL_" + local.shape.name()
                    + "/R" + (local.recordPresent ? 1 : 0) + "/D"
                    + (local.savedDevicePresent ? 1 : 0) + "/M"
                    + (local.savedDeviceMatches ? 1 : 0));
        }

        /**
         * Logging or string concatenation of a report shows exactly the support code the user is
         * asked to pass on.
         */
        @Override
        public String toString() {
            return supportCode();
        }
    }

    /**
     * Parses a shape name without throwing. valueOf throws IllegalArgumentException for an
     * unrecognized or wrongly cased name and NullPointerException for null. Both are
     * RuntimeExceptions, so either case becomes UNKNOWN. For example, "ready_local" gives UNKNOWN,
     * while "READY_LOCAL" gives READY_LOCAL.
     */
    static LocalSnapshot local(String value, boolean recordPresent, boolean savedDevicePresent,
            boolean savedDeviceMatches) {
        LocalShape shape;
        try {
            shape = LocalShape.valueOf(value);
        } catch (RuntimeException ignored) {
            shape = LocalShape.UNKNOWN;
        }
        return new LocalSnapshot(shape, recordPresent, savedDevicePresent, savedDeviceMatches);
    }

    /**
     * Null is turned into an empty string because a switch on a null String throws
     * NullPointerException. Matching is exact and case-sensitive. Both
     * "company_membership_required" and "active_member_required" become
     * COMPANY_MEMBERSHIP_REQUIRED, and anything else, including "MFA_REQUIRED" in capitals,
     * becomes UNVERIFIED.
     */
    static Report report(Stage stage, int httpStatus, String serverCode) {
        if (serverCode == null) serverCode = "";
        Code code = switch (serverCode) {
            case "invalid_credentials" -> Code.INVALID_CREDENTIALS;
            case "mfa_required" -> Code.MFA_REQUIRED;
            case "mfa_invalid" -> Code.MFA_INVALID;
            case "company_selection_required" -> Code.COMPANY_SELECTION_REQUIRED;
            case "company_membership_required", "active_member_required" ->
                    Code.COMPANY_MEMBERSHIP_REQUIRED;
            default -> Code.UNVERIFIED;
        };
        return report(stage, code, httpStatus);
    }

    /**
     * Central normalization point: a null stage becomes RESERVATION, a null code becomes
     * UNVERIFIED, and the status passes through boundedStatus.
     */
    static Report report(Stage stage, Code code, int httpStatus) {
        return new Report(stage == null ? Stage.RESERVATION : stage,
                code == null ? Code.UNVERIFIED : code, boundedStatus(httpStatus));
    }

    /**
     * Only a Failure supplies its own code. Any other throwable, including null (instanceof is
     * false for null), gives UNVERIFIED. The Failure's own httpStatus field is not read here; the
     * httpStatus argument is what gets recorded.
     */
    static Report observed(Stage stage, Throwable error, int httpStatus, Detail detail) {
        Code code = error instanceof Failure
                ? ((Failure) error).code : Code.UNVERIFIED;
        // Goes through report() first so the same null and status normalization applies, then
        // rebuilds the report to attach the detail. A null detail becomes NONE.
        Report base = report(stage, code, httpStatus);
        return new Report(base.stage, base.code, base.httpStatus, base.local, base.phase,
                detail == null ? Detail.NONE : detail);
    }

    /**
     * A null snapshot returns the same instance unchanged rather than a copy, so an existing
     * snapshot is never cleared this way.
     */
    static Report withLocal(Report report, LocalSnapshot local) {
        return local == null ? report : new Report(report.stage, report.code, report.httpStatus,
                local, report.phase, report.detail);
    }

    /**
     * Expects a non-null report, since its fields are read directly. Only the phase changes, which
     * adds "/STARTUP" to the support code and switches recovery to the startup header.
     */
    static Report startup(Report report) {
        return new Report(report.stage, report.code, report.httpStatus, report.local, Phase.STARTUP,
                report.detail);
    }

    /**
     * Same copy as startup, but marks the report as a UI withdrawal. guidance still picks its text
     * from the stage, so the UI_WITHDRAWAL phase affects only the header and the support code.
     */
    static Report withdrawal(Report report) {
        return new Report(report.stage, report.code, report.httpStatus, report.local,
                Phase.UI_WITHDRAWAL, report.detail);
    }

    /**
     * True only in one combination: authentication succeeded, there is feedback to show, it has
     * not been presented yet, no withdrawal or UI failure occurred, and no operations are held.
     * For example, any held operation makes the result false even after a successful sign-in.
     */
    static boolean pendingUi(boolean authSucceeded, boolean hasFeedback, boolean alreadyPresented,
            boolean withdrawalOrUiFailed, boolean heldOperations) {
        return authSucceeded && hasFeedback && !alreadyPresented && !withdrawalOrUiFailed
                && !heldOperations;
    }

    /**
     * Checked exception carrying a Code, so it can travel through I/O-declaring paths and then be
     * read by observed. The message is fixed and does not include the code or the status.
     */
    static final class Failure extends IOException {
        final Code code;
        final int httpStatus;

        Failure(Code code, int httpStatus) {
            super("Original sign-in verification withheld");
            this.code = code;
            // Stored already bounded, so out-of-range values are kept as 0.
            this.httpStatus = boundedStatus(httpStatus);
        }
    }

    /**
     * Only values from 100 to 599 inclusive are kept, and everything else becomes 0, which
     * supportCode treats as "no status". For example, 404 stays 404, while -1, 0 and 600 all
     * become 0.
     */
    private static int boundedStatus(int httpStatus) {
        return httpStatus < 100 || httpStatus > 599 ? 0 : httpStatus;
    }

    /**
     * A null report or one in INITIAL_AUTH takes its header from
     * HostSignInPresentation60.recovery. Only reports already moved to STARTUP or UI_WITHDRAWAL
     * use STARTUP_STOP. guidance receives the null report too and substitutes a placeholder code.
     */
    static String recovery(String languageCode, Report report) {
        if (report != null && report.phase != Phase.INITIAL_AUTH) {
            return STARTUP_STOP[languageRow(languageCode)] + "\n\n"
                    + guidance(languageCode, report);
        }
        return HostSignInPresentation60.recovery(languageCode) + "\n\n"
                + guidance(languageCode, report);
    }

    // Company setup is offered only for company-selection denials, either at the startup fresh
    // company selection or at initial sign-in of an assigned legacy record.
    static boolean offersCompanySetup(Report report) {
        // The null check must come first because every later clause reads the report's fields. The
        // INITIAL_AUTH branch needs a snapshot from withLocal, because the default UNREAD shape
        // never matches ASSIGNED_LEGACY. So a COMPANY_SELECTION report without local data returns
        // false even when its code is COMPANY_SELECTION_REQUIRED.
        return report != null
                && ((report.phase == Phase.STARTUP
                && report.stage == Stage.FRESH_COMPANY_SELECTION)
                || (report.phase == Phase.INITIAL_AUTH
                && report.stage == Stage.COMPANY_SELECTION
                && report.local.shape == LocalShape.ASSIGNED_LEGACY
                && report.local.recordPresent))
                && (report.code == Code.COMPANY_MEMBERSHIP_REQUIRED
                || report.code == Code.COMPANY_SELECTION_REQUIRED
                || report.code == Code.NO_ELIGIBLE_HOST_COMPANY);
    }

    /**
     * Button label shown alongside company-setup guidance, looked up in the same language order as
     * the other tables.
     */
    static String companyAction(String languageCode) {
        return COMPANY_ACTION[languageRow(languageCode)];
    }

    /**
     * Maps a language code to a table row by prefix after lowercasing with Locale.ROOT, so the
     * case mapping does not depend on the device locale. Null and any unlisted language fall back
     * to row 0, the English text. For example, "ZH-Hant" gives 1, "es_MX" gives 2, and "fr" gives
     * 0.
     */
    private static int languageRow(String code) {
        String language = code == null ? "en" : code.toLowerCase(Locale.ROOT);
        return language.startsWith("zh") ? 1 : language.startsWith("es") ? 2
                : language.startsWith("ko") ? 3 : language.startsWith("vi") ? 4 : 0;
    }

    /**
     * Text for company-setup cases where the local shape is PENDING; guidance checks this before
     * the code. INITIAL_AUTH company setup requires ASSIGNED_LEGACY, so this text is reached only
     * through STARTUP reports at FRESH_COMPANY_SELECTION.
     */
    private static final String[] PENDING_COMPANY_SETUP63 = {
            "This device has a pending setup record. Keep its original account, saved device name, ID and key. After the company owner confirms setup, restart Front Support normally. If the app offers \"Check original Host recovery\" for this unchanged pending setup, use that explicit action and enter the original account password and any current verification code privately. Do not use ordinary Assign to replace the pending record. If recovery is unavailable or an earlier recovery is unresolved, give support the code below; do not retry, reset or create another device.",
            "此设备有待处理的设置记录。请保留原账户、已保存的设备名称、ID 和密钥。公司所有者确认设置后，请正常重启 Front Support。如果应用为此未更改的待处理设置提供“Check original Host recovery”，请使用该明确操作，并私下输入原账户密码及所需的当前验证码。请勿使用普通分配操作替换待处理记录。如果恢复不可用或之前的恢复尚未确认，请向支持人员提供下方代码；请勿重试、重置或创建另一台设备。",
            "Este dispositivo tiene un registro de configuración pendiente. Conserva su cuenta original, nombre guardado, ID y clave. Cuando el propietario confirme la configuración, reinicia Front Support normalmente. Si la app ofrece \"Check original Host recovery\" para esta configuración pendiente sin cambios, usa esa acción explícita e introduce en privado la contraseña original y cualquier código vigente solicitado. No uses Asignar para reemplazar el registro pendiente. Si la recuperación no está disponible o una anterior sigue sin confirmar, facilita el código a soporte; no reintentes, restablezcas ni crees otro dispositivo.",
            "이 기기에는 대기 중인 설정 기록이 있습니다. 원래 계정, 저장된 기기 이름, ID와 키를 유지하세요. 회사 소유자가 설정을 확인한 후 Front Support를 정상적으로 재시작하세요. 변경되지 않은 대기 설정에 대해 앱이 ‘Check original Host recovery’를 제공하면 해당 명시적 작업을 사용하고 원래 계정 비밀번호와 요청되는 현재 확인 코드를 비공개로 입력하세요. 대기 기록을 바꾸려고 일반 할당을 사용하지 마세요. 복구가 없거나 이전 복구가 미확정이면 아래 코드를 지원팀에 전달하고 재시도, 초기화 또는 다른 기기 생성을 하지 마세요.",
            "Thiết bị này có bản ghi thiết lập đang chờ. Giữ nguyên tài khoản gốc, tên thiết bị đã lưu, ID và khóa. Sau khi chủ công ty xác nhận thiết lập, khởi động lại Front Support bình thường. Nếu ứng dụng cung cấp ‘Check original Host recovery’ cho thiết lập đang chờ không đổi này, hãy dùng hành động rõ ràng đó và nhập riêng mật khẩu tài khoản gốc cùng mã xác minh hiện tại nếu được yêu cầu. Không dùng Gán thông thường để thay bản ghi đang chờ. Nếu không có khôi phục hoặc lần trước chưa được xác nhận, gửi mã dưới đây cho hỗ trợ; không thử lại, đặt lại hay tạo thiết bị khác."
    };

    /**
     * Used in the company-setup branch for NO_ELIGIBLE_HOST_COMPANY when the shape is not PENDING.
     * It tells the user the held attempt will not resume and that the submitted password and code
     * were cleared from the form.
     */
    private static final String[] NO_ELIGIBLE_COMPANY = {
            "The company profile returned no eligible Host company for this account. This does not prove that you have no company or approved membership. Open Companies with the same account and check the existing company, active membership and Host setup with its owner; check the approved default in Account Settings. No new enrollment or company binding was started by this selection. Do not create a duplicate company, reset the device or replace its key to resolve this message. After the owner confirms setup and your approved default, restart this app and sign in again. The held attempt will not resume.\n\nFor security, the submitted account password and verification code were cleared from this form. Once setup is confirmed and you have restarted the app, re-enter your password and a current verification code if requested, then press Assign this device for a new sign-in attempt.",
            "此账户的公司资料未返回符合主机条件的公司。这不代表您没有公司或已批准的成员资格。请使用同一账户打开“公司”，与公司所有者核对现有公司、有效成员资格和主机设置，并在账户设置中检查已批准的默认公司。此次选择未开始新注册或公司绑定。请勿为消除此提示而创建重复公司、重置设备或替换密钥。 所有者确认设置及您已获批准的默认公司后，请重启此应用并重新登录；已暂停的尝试不会恢复。\n\n为保障安全，已从此表单清除提交的账户密码及验证码。确认公司设置并重启应用后，请重新输入密码；如有要求，请提供当前有效的验证码，然后点击“分配此设备”开始新的登录尝试。",
            "El perfil no devolvió una empresa apta para Host en esta cuenta. Esto no demuestra que no tengas empresa o membresía aprobada. Abre Empresas con la misma cuenta y revisa con su propietario la empresa existente, la membresía activa y la configuración de Host; comprueba la predeterminada aprobada en Ajustes. Esta selección no inició otro registro ni vínculo de empresa. No crees una empresa duplicada, restablezcas el dispositivo ni reemplaces su clave para resolver este aviso. Cuando el propietario confirme la configuración y tu empresa predeterminada aprobada, reinicia esta app e inicia sesión de nuevo. El intento detenido no se reanudará.\n\nPor seguridad, la contraseña de la cuenta y el código de verificación enviados se borraron de este formulario. Tras confirmar la configuración y reiniciar la app, vuelve a introducir la contraseña y, si se solicita, un código de verificación vigente; después pulsa Asignar este dispositivo para iniciar un nuevo intento.",
            "이 계정의 회사 프로필에서 호스트에 적합한 회사를 반환하지 않았습니다. 회사나 승인된 구성원 자격이 없다는 뜻은 아닙니다. 같은 계정으로 회사를 열어 소유자와 기존 회사, 활성 구성원 자격 및 호스트 설정을 확인하고 계정 설정에서 승인된 기본 회사를 확인하세요. 이번 선택으로 새 등록이나 회사 연결을 시작하지 않았습니다. 이 메시지를 해결하려고 중복 회사를 만들거나 기기를 초기화하거나 키를 교체하지 마세요. 소유자가 설정과 승인된 기본 회사를 확인한 후 이 앱을 재시작하고 다시 로그인하세요. 보류된 시도는 재개되지 않습니다.\n\n보안을 위해 제출한 계정 비밀번호와 확인 코드를 이 양식에서 지웠습니다. 회사 설정을 확인하고 앱을 재시작한 후 비밀번호와 요청되는 경우 현재 유효한 확인 코드를 다시 입력하고 이 기기 할당을 눌러 새 로그인을 시도하세요.",
            "Hồ sơ công ty không trả về công ty đủ điều kiện Host cho tài khoản này. Điều đó không chứng minh bạn không có công ty hoặc tư cách thành viên đã duyệt. Mở Công ty bằng cùng tài khoản và cùng chủ sở hữu kiểm tra công ty hiện có, thành viên đang hoạt động và thiết lập Host; kiểm tra công ty mặc định đã duyệt trong Cài đặt. Lựa chọn này chưa bắt đầu đăng ký mới hoặc liên kết công ty. Không tạo công ty trùng lặp, đặt lại thiết bị hay thay khóa để xử lý thông báo này. Sau khi chủ sở hữu xác nhận thiết lập và công ty mặc định đã duyệt, hãy khởi động lại ứng dụng này và đăng nhập lại. Lần thử đang giữ sẽ không tiếp tục.\n\nĐể bảo mật, mật khẩu tài khoản và mã xác minh đã gửi được xóa khỏi biểu mẫu này. Sau khi xác nhận thiết lập và khởi động lại ứng dụng, nhập lại mật khẩu và mã xác minh hiện còn hiệu lực nếu được yêu cầu, rồi nhấn Gán thiết bị này để bắt đầu lần đăng nhập mới."
    };

    /**
     * Header that recovery prepends for STARTUP and UI_WITHDRAWAL reports, in place of the
     * presentation class's text. It is followed by a blank line and the guidance.
     */
    private static final String[] STARTUP_STOP = {
            "Device verification stopped. Any saved or pending device records have been retained; nothing was reset or automatically retried. Do not reinstall or clear app data. Follow the guidance below before a new attempt.",
            "设备验证已停止。已保留所有已保存或待处理的设备记录，未重置或自动重试。请勿重装或清除应用数据；再次尝试前请先按下方指引处理。",
            "La verificación del dispositivo se detuvo. Se conservaron los registros guardados o pendientes; no se restableció nada ni se reintentó automáticamente. No reinstales ni borres datos. Sigue las indicaciones antes de otro intento.",
            "기기 확인이 중단되었습니다. 저장되거나 대기 중인 기기 기록은 보존되었으며 초기화하거나 자동 재시도하지 않았습니다. 재설치하거나 데이터를 지우지 말고 새 시도 전에 아래 안내를 따르세요.",
            "Xác minh thiết bị đã dừng. Bản ghi thiết bị đã lưu hoặc đang chờ được giữ lại; không đặt lại hay tự thử lại. Không cài lại hoặc xóa dữ liệu. Làm theo hướng dẫn trước lần thử mới."
    };

    /**
     * Used in the company-setup branch for COMPANY_MEMBERSHIP_REQUIRED when the shape is not
     * PENDING.
     */
    private static final String[] COMPANY_SETUP = {
            "Host enrollment has not started. Open Companies using the same account, create a company or request to join one, and wait for approval. Check the approved default in Account Settings. Company setup does not transfer existing devices. Restart the app only after setup is confirmed to begin a new sign-in attempt.",
            "尚未开始注册主机。请使用同一账户打开“公司”，创建公司或申请加入并等待批准。在账户设置中检查已批准的默认公司。公司设置不会转移现有设备。确认设置完成后，再重启应用开始新的登录尝试。",
            "El registro del Host no ha empezado. Abre Empresas con la misma cuenta, crea una o solicita unirte y espera aprobación. Comprueba la predeterminada aprobada en Ajustes. Esto no transfiere dispositivos existentes. Reinicia solo después de confirmar la configuración para iniciar otro intento.",
            "호스트 등록이 시작되지 않았습니다. 같은 계정으로 회사를 열어 회사를 만들거나 가입을 요청하고 승인을 기다리세요. 계정 설정에서 승인된 기본 회사를 확인하세요. 기존 기기는 이전되지 않습니다. 설정 확인 후에만 앱을 재시작하여 새 로그인을 시작하세요.",
            "Chưa bắt đầu đăng ký Host. Mở Công ty bằng cùng tài khoản, tạo công ty hoặc yêu cầu tham gia và chờ duyệt. Kiểm tra công ty mặc định đã duyệt trong Cài đặt. Không chuyển thiết bị hiện có. Chỉ khởi động lại sau khi xác nhận thiết lập để bắt đầu lần đăng nhập mới."
    };

    /**
     * Label for the action that opens the companies page returned by companyWebsite63.
     */
    private static final String[] WEBSITE_ACTION = {
            "Open Companies", "打开公司", "Abrir Empresas", "회사 열기", "Mở Công ty"};

    private static final String[] COMPANY_ACTION = {
            "Company setup help", "公司设置帮助", "Ayuda para configurar la empresa",
            "회사 설정 도움말", "Trợ giúp thiết lập công ty"};

    /**
     * Longer help returned by companyHelp. It stands on its own and is not included in guidance
     * output.
     */
    private static final String[] COMPANY_HELP = {
            "Use the same account entered for this Host sign-in. The website may already be signed in to a different account: check the displayed account, and explicitly sign out and sign in to the correct one if needed. Check any existing company, active membership and Host setup with its owner, then check the approved default. Create or request to join a company only if that is actually needed. This app does not copy a Host session, change the controller account, select another account's company, or transfer this device. If the existing company's access is still legacy, its owner can review and explicitly enable managed company access in Company Settings, but only if that role-bounded company-wide access policy is intended. After setup is confirmed, restart this app for a fresh sign-in; this held attempt will not resume.",
            "请使用此次主机登录时输入的同一账户。网站可能已登录其他账户：请检查显示的账户，如有需要，自行退出并登录正确账户，请与公司所有者核对现有公司、有效成员资格和主机设置，然后检查已批准的默认公司。仅在确有需要时创建公司或申请加入。应用不会复制主机会话、更改控制端账户、选择其他账户的公司或转移此设备。 如果现有公司仍使用旧版访问方式，只有其所有者可以在“公司设置”中审查并明确启用托管公司访问；仅在确实需要按角色限定的公司范围访问策略时启用。设置确认后，请重启此应用重新登录，已暂停的尝试不会恢复。",
            "Usa la misma cuenta del intento de inicio de este Host. El sitio puede tener otra cuenta abierta: comprueba la cuenta mostrada y, si hace falta, cierra sesión e inicia explícitamente en la correcta. Revisa con su propietario la empresa existente, la membresía activa y la configuración de Host, y comprueba la predeterminada aprobada. Crea una empresa o solicita unirte solo si realmente hace falta. La app no copia sesiones Host, cambia la cuenta del controlador, elige la empresa de otra cuenta ni transfiere este dispositivo. Si la empresa existente todavía usa acceso heredado, su propietario puede revisar y activar explícitamente el acceso de empresa administrada en Configuración de empresa, solo si se desea esa política de acceso de toda la empresa limitada por roles. Tras confirmar la configuración, reinicia esta app para iniciar sesión de nuevo; el intento detenido no se reanudará.",
            "이번 호스트 로그인에 입력한 같은 계정을 사용하세요. 웹사이트에 다른 계정이 로그인되어 있을 수 있으므로 표시된 계정을 확인하고 필요하면 직접 로그아웃한 뒤 올바른 계정으로 로그인하세요. 소유자와 기존 회사, 활성 구성원 자격 및 호스트 설정을 확인한 뒤 승인된 기본 회사를 확인하세요. 실제로 필요한 경우에만 회사를 만들거나 가입을 요청하세요. 앱은 호스트 세션을 복사하거나 컨트롤러 계정을 변경하거나 다른 계정의 회사를 선택하거나 이 기기를 이전하지 않습니다. 기존 회사가 아직 레거시 접근을 사용한다면 소유자가 회사 설정에서 관리형 회사 접근을 검토하고 명시적으로 활성화할 수 있습니다. 역할 범위의 회사 전체 접근 정책이 의도된 경우에만 활성화하세요. 설정 확인 후 이 앱을 재시작해 새로 로그인하세요. 보류된 시도는 재개되지 않습니다.",
            "Dùng cùng tài khoản đã nhập cho lần đăng nhập Host này. Trang web có thể đang đăng nhập tài khoản khác: kiểm tra tài khoản hiển thị và tự đăng xuất, đăng nhập đúng tài khoản nếu cần. Cùng chủ sở hữu kiểm tra công ty hiện có, thành viên đang hoạt động và thiết lập Host, rồi kiểm tra công ty mặc định đã duyệt. Chỉ tạo hoặc yêu cầu tham gia công ty nếu thực sự cần. Ứng dụng không sao chép phiên Host, đổi tài khoản điều khiển, chọn công ty của tài khoản khác hay chuyển thiết bị này. Nếu công ty hiện có vẫn dùng quyền truy cập cũ, chủ sở hữu có thể xem xét và bật rõ ràng quyền truy cập công ty được quản lý trong Cài đặt công ty, nhưng chỉ khi chính sách truy cập toàn công ty giới hạn theo vai trò đó là mong muốn. Sau khi xác nhận thiết lập, khởi động lại ứng dụng để đăng nhập mới; lần thử đang giữ sẽ không tiếp tục."
    };

    /**
     * Indexed as [category][languageRow]. Rows 0 to 2 and 4 to 7 are chosen by stage in guidance.
     * Row 3 is used only inside the company-setup branch, for COMPANY_SELECTION_REQUIRED.
     */
    private static final String[][] GUIDANCE = {
            {"The saved device record or encrypted credential could not be verified. Do not reinstall or clear app data; give support the code below.",
                    "无法验证已保存的设备记录或加密凭据。请勿重装或清除应用数据；请向支持人员提供下方代码。",
                    "No se pudo verificar el registro o la credencial cifrada del dispositivo. No reinstales ni borres los datos; facilita el código a soporte.",
                    "저장된 기기 기록 또는 암호화된 자격 증명을 확인하지 못했습니다. 재설치하거나 앱 데이터를 지우지 말고 아래 코드를 지원팀에 전달하세요.",
                    "Không thể xác minh bản ghi thiết bị hoặc thông tin mã hóa đã lưu. Không cài lại hay xóa dữ liệu; gửi mã bên dưới cho hỗ trợ."},
            {"The saved Guest and account-device records need ownership verification. No Guest record was removed. Give support the code below.",
                    "已保存的访客和账户设备记录需要验证所有权。访客记录未被删除。请向支持人员提供下方代码。",
                    "Los registros de invitado y de dispositivo de cuenta necesitan verificar la propiedad. No se eliminó ningún registro de invitado. Facilita el código a soporte.",
                    "저장된 게스트 및 계정 기기 기록의 소유권 확인이 필요합니다. 게스트 기록은 삭제되지 않았습니다. 아래 코드를 지원팀에 전달하세요.",
                    "Cần xác minh quyền sở hữu các bản ghi khách và thiết bị tài khoản đã lưu. Không xóa bản ghi khách nào. Gửi mã bên dưới cho hỗ trợ."},
            {"The original signing identity could not be read or verified. Restarting does not create a missing key. Do not reinstall or clear app data; support must check the existing binding.",
                    "无法读取或验证原签名身份。重启不会创建缺失的密钥。请勿重装或清除应用数据；支持人员需检查现有绑定。",
                    "No se pudo leer o verificar la identidad de firma original. Reiniciar no crea una clave ausente. No reinstales ni borres los datos; soporte debe comprobar el vínculo existente.",
                    "원래 서명 ID를 읽거나 확인하지 못했습니다. 재시작해도 누락된 키가 생성되지 않습니다. 재설치하거나 앱 데이터를 지우지 말고 지원팀에 기존 연결 확인을 요청하세요.",
                    "Không thể đọc hoặc xác minh danh tính ký gốc. Khởi động lại không tạo khóa bị thiếu. Không cài lại hay xóa dữ liệu; hỗ trợ phải kiểm tra liên kết hiện có."},
            {"Check approved membership and company selection in Account Settings. Selecting a company does not transfer an existing device.",
                    "请在账户设置中检查已批准的成员资格和公司选择。选择公司不会转移现有设备。",
                    "Comprueba la membresía aprobada y la empresa elegida en Ajustes de la cuenta. Elegir una empresa no transfiere un dispositivo existente.",
                    "계정 설정에서 승인된 구성원 자격과 회사 선택을 확인하세요. 회사를 선택해도 기존 기기는 이전되지 않습니다.",
                    "Kiểm tra thành viên đã duyệt và công ty được chọn trong Cài đặt tài khoản. Chọn công ty không chuyển thiết bị hiện có."},
            {"The server verification request did not complete successfully. Check the connection and give support the code below; no server binding was inferred.",
                    "服务器验证请求未成功完成。请检查连接并向支持人员提供下方代码；未据此推定服务器绑定。",
                    "La solicitud de verificación del servidor no se completó. Comprueba la conexión y facilita el código a soporte; no se dio por verificado ningún vínculo.",
                    "서버 확인 요청이 완료되지 않았습니다. 연결을 확인하고 아래 코드를 지원팀에 전달하세요. 서버 연결 상태를 추정해 승인하지 않았습니다.",
                    "Yêu cầu xác minh máy chủ chưa hoàn tất. Kiểm tra kết nối và gửi mã bên dưới cho hỗ trợ; không suy đoán liên kết máy chủ."},
            {"The server did not confirm this saved device as current or eligible for the explicit update. Existing ownership recovery is required; a restart alone does not repair the binding.",
                    "服务器未确认此设备的现有绑定或明确更新资格。需要恢复现有所有权；仅重启无法修复绑定。",
                    "El servidor no confirmó que el dispositivo esté vigente o sea apto para la actualización explícita. Se requiere recuperar la propiedad existente; reiniciar no repara el vínculo.",
                    "서버가 저장된 기기의 현재 연결 또는 명시적 업데이트 자격을 확인하지 않았습니다. 기존 소유권 복구가 필요하며 재시작만으로 연결을 복구할 수 없습니다.",
                    "Máy chủ chưa xác nhận thiết bị hiện tại hoặc đủ điều kiện cập nhật rõ ràng. Cần khôi phục quyền sở hữu hiện có; chỉ khởi động lại không sửa liên kết."},
            {"The original sign-in was withdrawn after its screen or captured input changed. A new attempt needs a fresh app process; the old attempt will not be resumed.",
                    "原登录在界面或已捕获输入变化后被撤销。新尝试需要重新启动应用进程；旧尝试不会恢复。",
                    "El inicio de sesión original se retiró al cambiar su pantalla o datos capturados. Un nuevo intento necesita reiniciar el proceso de la app; el anterior no se reanuda.",
                    "화면 또는 캡처된 입력이 변경되어 원래 로그인이 철회되었습니다. 새 시도에는 새 앱 프로세스가 필요하며 이전 시도는 재개되지 않습니다.",
                    "Lần đăng nhập gốc bị thu hồi sau khi màn hình hoặc dữ liệu đã chụp thay đổi. Lần mới cần tiến trình ứng dụng mới; không tiếp tục lần cũ."},
            {"Sign-in stopped before verified device authorization was completed. Give support the code below. This code is diagnostic only, not permission to reset the device.",
                    "登录在设备授权验证完成前停止。请向支持人员提供下方代码。此代码仅用于诊断，不授予重置设备的权限。",
                    "El inicio se detuvo antes de completar la autorización verificada del dispositivo. Facilita el código a soporte. Es solo diagnóstico, no permiso para restablecer el dispositivo.",
                    "기기 권한 확인이 완료되기 전에 로그인이 중단되었습니다. 아래 코드를 지원팀에 전달하세요. 코드는 진단용이며 기기 초기화 권한이 아닙니다.",
                    "Đăng nhập dừng trước khi hoàn tất xác minh quyền thiết bị. Gửi mã bên dưới cho hỗ trợ. Mã chỉ để chẩn đoán, không cho phép đặt lại thiết bị."}};

    private HostSignInFailure60() {
    }

    /**
     * Company-setup text takes priority over the stage-based categories. In either branch the
     * result is the message, a newline, and then the support code. The language row follows the
     * same prefix rule as languageRow.
     */
    static String guidance(String languageCode, Report report) {
        String language = languageCode == null ? "en" : languageCode.toLowerCase(Locale.ROOT);
        int row = language.startsWith("zh") ? 1 : language.startsWith("es") ? 2
                : language.startsWith("ko") ? 3 : language.startsWith("vi") ? 4 : 0;
        // A null report is treated as the RESERVATION stage, which falls into the default category
        // 7.
        Stage stage = report == null ? Stage.RESERVATION : report.stage;
        // When this branch is entered, report is non-null, because offersCompanySetup returns
        // false for null.
        if (offersCompanySetup(report)) {
            // Order of precedence: a PENDING shape, then NO_ELIGIBLE_HOST_COMPANY, then
            // COMPANY_MEMBERSHIP_REQUIRED, and otherwise (only COMPANY_SELECTION_REQUIRED can
            // remain) GUIDANCE row 3. For example, a PENDING report with NO_ELIGIBLE_HOST_COMPANY
            // still gets the pending-setup text.
            String specific = report.local.shape == LocalShape.PENDING
                    ? PENDING_COMPANY_SETUP63[row]
                    : report.code == Code.NO_ELIGIBLE_HOST_COMPANY ? NO_ELIGIBLE_COMPANY[row]
                    : report.code == Code.COMPANY_MEMBERSHIP_REQUIRED
                    ? COMPANY_SETUP[row] : GUIDANCE[3][row];
            return specific + "\n" + report.supportCode();
        }
        int category;
        // Outside the company-setup branch, the category depends only on the stage; the code does
        // not count. For example, ACCOUNT_LOGIN with INVALID_CREDENTIALS and COMPANY_SELECTION
        // with a membership denial both land in category 4. Any stage not listed, such as
        // AUTH_RECEIPT, COLD_PROOF or FRESH_COMMIT, goes to 7.
        switch (stage) {
            case LOCAL_JOURNAL:
            case LOCAL_IMAGE:
            case LOCAL_CREDENTIAL:
                category = 0;
                break;
            case LOCAL_GUEST_STATE:
                category = 1;
                break;
            case EXISTING_SIGNING_KEY:
            case COLD_SIGNING_KEY:
                category = 2;
                break;
            case COMPANY_SELECTION:
            case MIGRATION_STATUS:
            case ACCOUNT_LOGIN:
            case REGISTRATION_LOCATION61:
            case FRESH_COMPANY_SELECTION:
                category = 4;
                break;
            case MIGRATION_CLASSIFICATION:
                category = 5;
                break;
            case ORIGINAL_LIFETIME:
            case UI_ACK:
                category = 6;
                break;
            default:
                category = 7;
        }
        // A null report gets a placeholder code of SIGNIN60/RESERVATION/UNVERIFIED, because the
        // placeholder has status 0, INITIAL_AUTH and an UNREAD snapshot.
        return GUIDANCE[category][row] + "\n"
                + (report == null ? report(Stage.RESERVATION, Code.UNVERIFIED, 0) : report).supportCode();
    }

    /**
     * Returns the standalone help text in the caller's language, with English as the fallback.
     */
    static String companyHelp(String languageCode) {
        return COMPANY_HELP[languageRow(languageCode)];
    }

    /**
     * Label paired with the address from companyWebsite63.
     */
    static String websiteAction(String languageCode) {
        return WEBSITE_ACTION[languageRow(languageCode)];
    }

    /**
     * Returns a fixed absolute address for the companies section of the admin site. It does not
     * depend on language or report state.
     */
    static String companyWebsite63() {
        return "https://app.example/admin#companies";
    }
}
