/*
 * Holds fixed int identifiers for the app's resources, grouped into nested classes by kind:
 * preference screens, styleable attribute sets, styles, strings, layouts, view ids, dimensions,
 * colors and one attribute. Nothing is computed or changed at run time; each member is either a
 * static final int or an int array literal, so callers read values directly. The styleable group
 * is the only place where members depend on one another: each array lists attribute identifiers,
 * and the int constants that share its name prefix are positions inside that array. Java copies
 * static final int values into the classes that use them, so a changed value reaches a caller only
 * when that caller is rebuilt.
 */
package unnamed;

/**
 * Has no fields of its own; every value lives in a nested static class, so it is referenced with
 * its group, as in ResourceIds2.string.ok.
 */
public final class ResourceIds2 {
    /**
     * Three entries with consecutive values 2131820544 to 2131820546; the names tie them to
     * preference screens.
     */
    public static final class xml {
        public static final int preferences = 2131820544;
        public static final int preferences_about = 2131820545;
        public static final int preferences_time_correction = 2131820546;
    }

    /**
     * Pairs arrays with index constants. An index is meaningful only against the array named by
     * its prefix, so reordering, inserting or removing an array element means renumbering the
     * matching indices.
     */
    public static final class styleable {

        /**
         * One-element array, so the only valid index is 0, which CountdownIndicator_color1
         * supplies.
         */
        public static final int[] CountdownIndicator = new int[] {
            2130968666,
        };

        /**
         * Eight entries, positions 0 through 7, each matched by one of the Theme_ index constants
         * below; the values ascend, and that order is what the index constants assume.
         */
        public static final int[] Theme = new int[] {
            2130968576,
            2130968577,
            2130968578,
            2130968579,
            2130968695,
            2130968696,
            2130968711,
            2130968937,
        };

        /**
         * Index into CountdownIndicator, not an identifier itself:
         * CountdownIndicator[CountdownIndicator_color1] is CountdownIndicator[0], which is
         * 2130968666.
         */
        public static final int CountdownIndicator_color1 = 0;
        /**
         * Theme indices run 0 to 7 in the same order as the Theme array; for example,
         * Theme[Theme_directionalButtonLeftStyle] is Theme[4], which is 2130968695.
         */
        public static final int Theme_accountListWithVerificationCodes = 0;
        public static final int Theme_accountListWithVerificationCodesRowAccountName = 1;
        public static final int Theme_accountListWithVerificationCodesRowCountdownIndicator = 2;
        public static final int Theme_accountListWithVerificationCodesRowVerificationCode = 3;
        public static final int Theme_directionalButtonLeftStyle = 4;
        public static final int Theme_directionalButtonRightStyle = 5;
        public static final int Theme_enrollmentWizardDividerHorizontal = 6;
        /**
         * The highest index, 7, equals Theme.length - 1; a ninth array entry needs a new index
         * constant of 8, and any index of 8 or more without one throws
         * ArrayIndexOutOfBoundsException.
         */
        public static final int Theme_wizardButtonBarStyle = 7;

    }

    /**
     * Values rise in declaration order but leave gaps, for example from 2131689475 to 2131689486,
     * so a value can't be inferred from its position in the list and must be taken by name.
     */
    public static final class style {
        public static final int AccountListWithVerificationCodes = 2131689472;
        public static final int AccountListWithVerificationCodesRowAccountName = 2131689473;
        public static final int AccountListWithVerificationCodesRowCountdownIndicator = 2131689474;
        public static final int AccountListWithVerificationCodesRowVerificationCode = 2131689475;
        public static final int AuthenticatorTheme = 2131689486;
        public static final int AuthenticatorTheme_NoTitleBar = 2131689487;
        public static final int BackgroundAlphaDialog = 2131689488;
        public static final int DirectionalButtonLeft = 2131689649;
        public static final int DirectionalButtonRight = 2131689650;
        public static final int WizardButtonBar = 2131689916;
    }

    /**
     * Identifiers for text entries; the values ascend in declaration order and none repeats within
     * this class.
     */
    public static final class string {
        public static final int about_preference_screen_title = 2131623967;
        public static final int about_preference_title = 2131623968;
        public static final int add_account_menu_item = 2131623978;
        public static final int app_name_short = 2131623994;
        /**
         * Identifies a string entry that holds the package name; the int is a lookup key, not the
         * name itself.
         */
        public static final int app_package_name = 2131623995;
        public static final int button_add_account = 2131624062;
        public static final int button_add_account_manual_entry = 2131624063;
        public static final int button_add_account_scan_barcode = 2131624064;
        public static final int button_back = 2131624065;
        public static final int button_exit_howitworks_flow = 2131624066;
        public static final int button_how_it_works = 2131624067;
        public static final int button_next = 2131624068;
        public static final int button_uninstall_old_app = 2131624069;
        public static final int cancel = 2131624070;
        public static final int check_code = 2131624077;
        public static final int check_code_menu_item = 2131624078;
        public static final int check_code_title = 2131624079;
        public static final int context_menu_remove_account = 2131624094;
        public static final int copy_to_clipboard = 2131624095;
        public static final int counter_pin = 2131624096;
        public static final int dataimport_import_succeeded_uninstall_dialog_prompt = 2131624101;
        public static final int dataimport_import_succeeded_uninstall_dialog_title = 2131624102;
        public static final int decoding_exception = 2131624103;
        public static final int empty_pin = 2131624150;
        public static final int enter_account_label = 2131624151;
        public static final int enter_key_hint = 2131624152;
        public static final int enter_key_illegal_char = 2131624153;
        public static final int enter_key_page_add_button = 2131624154;
        public static final int enter_key_title = 2131624155;
        public static final int enter_key_too_short = 2131624156;
        public static final int enter_pin = 2131624157;
        public static final int error_empty_secret = 2131624158;
        public static final int error_exists = 2131624159;
        public static final int error_qr = 2131624160;
        public static final int error_title = 2131624161;
        public static final int error_uri = 2131624162;
        public static final int general_security_exception = 2131624172;
        public static final int how_it_works_menu_item = 2131624207;
        public static final int howitworks_page_enter_code_details = 2131624208;
        public static final int howitworks_page_enter_code_title = 2131624209;
        public static final int howitworks_page_enter_password_details = 2131624210;
        public static final int howitworks_page_enter_password_title = 2131624211;
        public static final int howitworks_page_verify_device_details = 2131624212;
        public static final int howitworks_page_verify_device_title = 2131624213;
        public static final int install_button = 2131624229;
        public static final int install_dialog_message = 2131624230;
        public static final int install_dialog_title = 2131624231;
        public static final int main_preference_screen_title = 2131624237;
        public static final int ok = 2131624244;
        /**
         * Like privacy_page_url and terms_page_url, this is the key of a string entry; the address
         * it points to is stored with the string, not here.
         */
        public static final int opensource_page_url = 2131624245;
        public static final int opensource_preference_title = 2131624246;
        public static final int otp_add = 2131624251;
        public static final int otp_description = 2131624252;
        public static final int otp_permission = 2131624253;
        public static final int otp_remove = 2131624254;
        public static final int otp_role = 2131624255;
        public static final int otp_time = 2131624256;
        public static final int otp_title = 2131624257;
        /**
         * The two unbind description entries are distinct keys with adjacent values 2131624258 and
         * 2131624259.
         */
        public static final int otp_unbind_description = 2131624258;
        public static final int otp_unbind_description2 = 2131624259;
        public static final int privacy_page_url = 2131624276;
        public static final int privacy_preference_title = 2131624277;
        public static final int remove_account_dialog_button_remove = 2131624290;
        public static final int remove_account_dialog_message = 2131624291;
        public static final int remove_account_dialog_title = 2131624292;
        public static final int remove_google_account_dialog_message = 2131624293;
        public static final int rename = 2131624294;
        public static final int rename_message = 2131624295;
        public static final int save_key_message = 2131624302;
        public static final int secret_saved = 2131624304;
        public static final int settings_menu_item = 2131624307;
        public static final int submit = 2131624324;
        public static final int terms_page_url = 2131624326;
        public static final int terms_preference_title = 2131624327;
        public static final int timesync_about_feature_preference_title = 2131624330;
        public static final int timesync_about_feature_screen_details = 2131624331;
        public static final int timesync_about_feature_screen_title = 2131624332;
        public static final int timesync_preference_screen_summary = 2131624333;
        public static final int timesync_preference_screen_title = 2131624334;
        public static final int timesync_sync_now_connectivity_error_dialog_details = 2131624335;
        public static final int timesync_sync_now_connectivity_error_dialog_title = 2131624336;
        public static final int timesync_sync_now_preference_title = 2131624337;
        public static final int timesync_sync_now_progress_dialog_details = 2131624338;
        public static final int timesync_sync_now_progress_dialog_title = 2131624339;
        public static final int timesync_sync_now_screen_title = 2131624340;
        public static final int timesync_sync_now_time_already_correct_dialog_details = 2131624341;
        public static final int timesync_sync_now_time_already_correct_dialog_title = 2131624342;
        public static final int timesync_sync_now_time_corrected_dialog_details = 2131624343;
        public static final int timesync_sync_now_time_corrected_dialog_title = 2131624344;
        public static final int type_prompt = 2131624380;
        public static final int version_preference_title = 2131624408;
        public static final int welcome_page_details = 2131624422;
        public static final int welcome_page_title = 2131624423;
    }

    /**
     * Layout identifiers; several names also occur in other groups, so the group qualifier selects
     * which resource is meant.
     */
    public static final class layout {
        public static final int add_other_account = 2131427418;
        /**
         * check_code is also declared in string and id with different values (2131624077 and
         * 2131296372), so mixing up the group yields a different resource.
         */
        public static final int check_code = 2131427450;
        public static final int enter_key = 2131427508;
        public static final int howitworks_enter_code = 2131427551;
        public static final int howitworks_enter_password = 2131427552;
        public static final int howitworks_verify_device = 2131427553;
        public static final int loading_default = 2131427599;
        public static final int main = 2131427601;
        public static final int otp_bind = 2131427622;
        public static final int otp_detail = 2131427623;
        public static final int remove_account_prompt = 2131427638;
        /**
         * Shares its name with string.rename, whose value is 2131624294; the two are unrelated
         * keys.
         */
        public static final int rename = 2131427639;
        public static final int timesync_about = 2131427656;
        public static final int user_row = 2131427660;
        public static final int wizard_page = 2131427663;
    }

    /**
     * View identifiers used to locate individual widgets within layouts.
     */
    public static final class id {
        public static final int account_name = 2131296265;
        public static final int add_account = 2131296288;
        public static final int button_bar_cancel_only = 2131296344;
        public static final int button_bar_left_right_buttons = 2131296345;
        public static final int button_bar_middle_button_only = 2131296346;
        public static final int button_cancel = 2131296347;
        public static final int button_left = 2131296348;
        public static final int button_middle = 2131296349;
        public static final int button_right = 2131296350;
        public static final int check_code = 2131296372;
        public static final int code_area = 2131296387;
        public static final int code_value = 2131296388;
        public static final int countdown_icon = 2131296402;
        public static final int counter_area = 2131296403;
        public static final int counter_value = 2131296404;
        public static final int current_user = 2131296407;
        public static final int details = 2131296425;
        public static final int how_it_works = 2131296578;
        public static final int inline_progress = 2131296597;
        public static final int key_value = 2131296689;
        public static final int loadingview = 2131296759;
        public static final int manually_add_account = 2131296792;
        public static final int next_otp = 2131296818;
        public static final int normal_grp = 2131296822;
        public static final int otp_desc = 2131296894;
        public static final int otp_detail_flag = 2131296895;
        public static final int otp_loading = 2131296896;
        public static final int otp_permission = 2131296897;
        public static final int otp_pin = 2131296898;
        public static final int otp_role = 2131296899;
        public static final int otp_scan = 2131296900;
        public static final int otp_time = 2131296901;
        public static final int otp_unbind_description = 2131296902;
        public static final int otp_unbind_description2 = 2131296903;
        public static final int otp_unbind_icon = 2131296904;
        public static final int page_content = 2131296906;
        public static final int pin_value = 2131296944;
        /**
         * rename_root is declared before rename_edittext yet holds the larger value, so the order
         * of declarations in this group doesn't follow the values.
         */
        public static final int rename_root = 2131297007;
        public static final int rename_edittext = 2131297006;
        public static final int scan_barcode = 2131297045;
        public static final int settings = 2131297086;
        public static final int sync_time = 2131297141;
        public static final int title_bar = 2131297161;
        public static final int type_choice = 2131297345;
        public static final int user_list = 2131297352;
        public static final int web_view = 2131297411;
    }

    /**
     * Two size identifiers for the otp_loading stroke, in a normal and a small variant.
     */
    public static final class dimen {
        public static final int otp_loading_stroke = 2131165397;
        public static final int otp_loading_stroke_small = 2131165398;
    }

    /**
     * Color identifiers; otp_loading_stroke also appears in dimen with a different value, so the
     * group qualifier decides whether a size or a color is looked up.
     */
    public static final class color {
        public static final int background_otp = 2131099683;
        public static final int colorPrimary = 2131099710;
        public static final int common_color = 2131099747;
        public static final int countdown_indicator = 2131099749;
        public static final int otp_loading_oval = 2131099813;
        public static final int otp_loading_stroke = 2131099814;
        public static final int otp_unbind_description2_color = 2131099815;
        public static final int otp_unbind_description_color = 2131099816;
    }

    /**
     * The only member of this group; its value 2130903043 does not occur in either styleable
     * array, so it can't be read through the Theme or CountdownIndicator index constants.
     */
    public static final class attr {
        public static final int type = 2130903043;
    }
}
