/*
 * Gives a long list of fixed int values public names, so other code can write a field name instead
 * of the number. The class holds no logic, state or required call order; it is a flat table read
 * through static field access. Declaration order is loose and grouped by hand, while the values
 * themselves rise with the ASCII sort order of the field names, which the comments below trace
 * with worked examples.
 */
package app.parse;

/**
 * Each field is a public static final int set from a literal, so it is a compile-time constant:
 * javac copies the number into every class that reads it, and a changed value here only reaches
 * those classes once they are recompiled too.
 */
public final class ViewIds {
    /**
     * Declaration order does not match numeric order: id_copyright is 2131296599 yet is declared
     * before id_add_user at 2131296594, so code must look values up by name and never by position
     * in this list.
     */
    public static final int id_copyright = 2131296599;
    public static final int id_add_user = 2131296594;
    public static final int id_password1 = 2131296623;
    public static final int id_code_edit = 2131296598;
    public static final int id_ok = 2131296618;
    /**
     * id_number1 is 2131296616 and its partner id_number2 further down is 2131296617, so the pair
     * sits next to each other numerically even though the declarations are far apart.
     */
    public static final int id_number1 = 2131296616;
    public static final int dialog_button = 2131296472;
    public static final int id_url_edittext = 2131296648;
    /**
     * id_img1 to id_img4 run from 2131296600 to 2131296603 in digit order, while id_img4 is
     * declared ahead of the other three.
     */
    public static final int id_img4 = 2131296603;
    public static final int id_station_close = 2131296637;
    public static final int tv_other = 2131297008;
    public static final int id_station_name = 2131296641;
    public static final int id_title = 2131296645;

    public static final int layout = 2131296692;
    public static final int id_station_more = 2131296640;
    public static final int pop_add_home = 2131296796;
    public static final int id_webview = 2131296652;
    public static final int id_station_diver = 2131296638;
    public static final int id_once_score = 2131296622;
    public static final int id_img1 = 2131296600;
    public static final int id_img2 = 2131296601;
    public static final int id_img3 = 2131296602;
    public static final int iv_station_more = 2131296687;
    /**
     * forever at 2131296520 and chronometer at 2131296425 are declared side by side but lie about
     * a hundred apart, because a value's place follows its name's sort position and not the group
     * it is declared in.
     */
    public static final int forever = 2131296520;
    public static final int chronometer = 2131296425;

    /**
     * The loading ids show the sort rule in detail: id_loading_tip1 to id_loading_tip3 take
     * 2131296606 to 2131296608, then id_loadingview_layout takes 2131296609 because '_' sorts
     * before 'v', and id_loadlayout takes 2131296610 because 'i' sorts before 'l'.
     */
    public static final int id_loadingview_layout = 2131296609;
    public static final int id_save_user = 2131296625;
    public static final int id_school_edittext = 2131296626;
    public static final int id_loading_tip1 = 2131296606;
    public static final int tv_to_adapter = 2131297009;
    public static final int id_loading_tip2 = 2131296607;
    public static final int id_loading_tip3 = 2131296608;
    public static final int id_back2 = 2131296596;
    public static final int id_once_number = 2131296620;
    /**
     * id_menu1, id_menu3 and id_menu2 are declared out of digit order, yet their values
     * 2131296611, 2131296613 and 2131296612 still rise with the digit, and id_menu4 and id_menu5
     * continue at 2131296614 and 2131296615.
     */
    public static final int id_menu1 = 2131296611;
    public static final int id_menu3 = 2131296613;
    public static final int id_menu2 = 2131296612;
    public static final int id_search_station_layout = 2131296633;
    public static final int id_menu5 = 2131296615;
    public static final int id_version_display = 2131296649;
    public static final int action_container = 2131296316;
    /**
     * tv_webview_code at 2131297015 and tv_webview_parse at 2131297016 lie six above tv_to_adapter
     * at 2131297009, a gap that no field here fills.
     */
    public static final int tv_webview_code = 2131297015;
    public static final int tv_display = 2131297006;
    public static final int id_back = 2131296595;
    public static final int id_listview = 2131296605;
    public static final int id_search_listview = 2131296628;
    public static final int id_search_school_type = 2131296630;
    public static final int item_search_line2 = 2131296678;
    public static final int id_menu4 = 2131296614;
    public static final int login = 2131296723;
    public static final int id_web_title = 2131296650;
    public static final int id_search_school_layout = 2131296629;
    public static final int id_search_edittext = 2131296627;
    public static final int item_school_val = 2131296677;
    public static final int id_top_nav = 2131296647;
    public static final int id_top_bg = 2131296646;
    public static final int id_layout = 2131296604;
    public static final int id_search_search = 2131296631;
    public static final int id_search_title = 2131296634;
    public static final int id_webview_help = 2131296653;
    public static final int id_statusbar = 2131296644;
    public static final int register = 2131296805;
    public static final int item_search_station_more = 2131296679;
    public static final int item_number = 2131296676;
    public static final int id_password2 = 2131296624;
    public static final int ib_back = 2131296590;
    public static final int id_station_tag1 = 2131296643;
    public static final int id_close = 2131296597;
    public static final int id_loadlayout = 2131296610;
    public static final int id_station_root = 2131296642;
    public static final int tv_name = 2131297007;
    public static final int top1 = 2131296997;
    public static final int id_station_float_actionbar = 2131296639;
    public static final int id_once_emptyroom = 2131296619;
    public static final int pop_about = 2131296795;
    public static final int pop_to_home = 2131296798;
    public static final int id_once_schedules = 2131296621;
    public static final int id_station_action_bg = 2131296635;
    public static final int item_search_station_more_text = 2131296680;
    public static final int id_station_buttongroup = 2131296636;
    public static final int user_name = 2131297024;
    public static final int user_password = 2131297025;

    public static final int item_text = 2131296681;
    public static final int id_web_title2 = 2131296651;
    public static final int pop_cancel = 2131296797;
    public static final int id_search_station_img = 2131296632;

    /**
     * The custom action values do not equal a base plus the index, because they follow the string
     * order of the names: _0 is 2131296276, _1 is 2131296277, then _10 through _19 take 2131296278
     * to 2131296287, _2 is 2131296288, _20 to _29 take 2131296289 to 2131296298, _3 is 2131296299,
     * _30 and _31 follow, and _4 to _9 end at 2131296307. Code that picks one of these from an
     * index needs an explicit mapping rather than arithmetic.
     */
    public static final int accessibility_custom_action_0 = 2131296276;
    public static final int accessibility_custom_action_1 = 2131296277;
    public static final int accessibility_custom_action_2 = 2131296288;
    public static final int accessibility_custom_action_3 = 2131296299;
    public static final int accessibility_custom_action_4 = 2131296302;
    public static final int accessibility_custom_action_5 = 2131296303;
    public static final int accessibility_custom_action_6 = 2131296304;
    public static final int accessibility_custom_action_7 = 2131296305;
    public static final int accessibility_custom_action_8 = 2131296306;
    public static final int accessibility_custom_action_9 = 2131296307;
    public static final int accessibility_custom_action_10 = 2131296278;
    public static final int accessibility_custom_action_11 = 2131296279;
    public static final int accessibility_custom_action_12 = 2131296280;
    public static final int accessibility_custom_action_13 = 2131296281;
    public static final int accessibility_custom_action_14 = 2131296282;
    public static final int accessibility_custom_action_15 = 2131296283;
    public static final int accessibility_custom_action_16 = 2131296284;
    public static final int accessibility_custom_action_17 = 2131296285;
    public static final int accessibility_custom_action_18 = 2131296286;
    public static final int accessibility_custom_action_19 = 2131296287;
    public static final int accessibility_custom_action_20 = 2131296289;
    public static final int accessibility_custom_action_21 = 2131296290;
    public static final int accessibility_custom_action_22 = 2131296291;
    public static final int accessibility_custom_action_23 = 2131296292;
    public static final int accessibility_custom_action_24 = 2131296293;
    public static final int accessibility_custom_action_25 = 2131296294;
    public static final int accessibility_custom_action_26 = 2131296295;
    public static final int accessibility_custom_action_27 = 2131296296;
    public static final int accessibility_custom_action_28 = 2131296297;
    public static final int accessibility_custom_action_29 = 2131296298;
    public static final int accessibility_custom_action_30 = 2131296300;
    public static final int accessibility_custom_action_31 = 2131296301;
    /**
     * accessibility_action_clickable_span is 2131296275, one below accessibility_custom_action_0,
     * since the 'a' in action sorts before the 'c' in custom.
     */
    public static final int accessibility_action_clickable_span = 2131296275;
    /**
     * The action ids from action_bar at 2131296309 to activity_chooser_view_content at 2131296327
     * form one run. action_container, declared much earlier, fills its sorted slot at 2131296316,
     * between action_bar_title and action_context_bar.
     */
    public static final int action_bar = 2131296309;
    public static final int action_bar_activity_content = 2131296310;
    public static final int action_bar_container = 2131296311;
    public static final int action_bar_root = 2131296312;
    public static final int action_bar_spinner = 2131296313;
    public static final int action_bar_subtitle = 2131296314;
    public static final int action_bar_title = 2131296315;
    public static final int action_context_bar = 2131296317;
    public static final int action_divider = 2131296318;
    public static final int action_image = 2131296319;
    public static final int action_menu_divider = 2131296320;
    public static final int action_menu_presenter = 2131296321;
    public static final int action_mode_bar = 2131296322;
    public static final int action_mode_bar_stub = 2131296323;
    public static final int action_mode_close_button = 2131296324;
    public static final int action_text = 2131296325;
    public static final int actions = 2131296326;
    public static final int activity_chooser_view_content = 2131296327;
    public static final int alertTitle = 2131296331;
    public static final int async = 2131296341;
    public static final int blocking = 2131296350;
    public static final int bottom = 2131296351;
    public static final int buttonPanel = 2131296353;
    public static final int checkbox = 2131296399;
    public static final int checked = 2131296400;
    public static final int content = 2131296439;
    public static final int customPanel = 2131296450;
    public static final int decor_content_parent = 2131296464;
    public static final int default_activity_button = 2131296465;
    public static final int edit_query = 2131296494;
    public static final int end = 2131296498;
    public static final int expand_activities_button = 2131296504;
    public static final int expanded_menu = 2131296505;
    public static final int home = 2131296588;
    public static final int image = 2131296655;
    public static final int info = 2131296669;
    public static final int invisible = 2131296670;
    public static final int left = 2131296694;
    public static final int line1 = 2131296711;
    public static final int line3 = 2131296712;
    /**
     * Sorting is by raw character code, so uppercase letters come before '_': listMode at
     * 2131296715 precedes list_item at 2131296716, and scrollIndicatorDown, scrollIndicatorUp and
     * scrollView follow screen in the same way.
     */
    public static final int listMode = 2131296715;
    public static final int list_item = 2131296716;
    public static final int progress_circular = 2131296799;
    public static final int progress_horizontal = 2131296800;
    public static final int right_icon = 2131296807;
    public static final int right_side = 2131296808;
    public static final int scrollIndicatorDown = 2131296821;
    public static final int select_dialog_listview = 2131296844;
    public static final int shortcut = 2131296849;
    public static final int split_action_bar = 2131296872;
    public static final int src_atop = 2131296875;
    public static final int submit_area = 2131296883;
    public static final int tag_unhandled_key_event_manager = 2131296892;
    public static final int text2 = 2131296899;
    public static final int textSpacerNoButtons = 2131296901;
    /**
     * title is 2131296985, titleDividerNoCustom below is 2131296986 and title_template is
     * 2131296987, again with uppercase before underscore; the three are declared in separate
     * groups but are adjacent numerically.
     */
    public static final int title = 2131296985;
    public static final int title_template = 2131296987;
    public static final int topPanel = 2131296998;
    public static final int up = 2131297021;
    public static final int wrap_content = 2131297054;

    /**
     * The ten search_ ids, declared in no particular order, cover the unbroken range from
     * 2131296827 for search_badge to 2131296836 for search_voice_btn.
     */
    public static final int search_src_text = 2131296835;
    public static final int search_mag_icon = 2131296833;
    public static final int search_close_btn = 2131296830;
    public static final int search_button = 2131296829;
    public static final int search_edit_frame = 2131296831;
    public static final int search_voice_btn = 2131296836;
    public static final int search_plate = 2131296834;
    public static final int search_go_btn = 2131296832;
    public static final int search_bar = 2131296828;
    public static final int search_badge = 2131296827;
    public static final int textSpacerNoTitle = 2131296902;
    public static final int contentPanel = 2131296440;
    public static final int scrollView = 2131296823;
    public static final int message = 2131296733;
    public static final int parentPanel = 2131296780;
    public static final int scrollIndicatorUp = 2131296822;
    public static final int titleDividerNoCustom = 2131296986;
    public static final int submenuarrow = 2131296882;
    public static final int group_divider = 2131296528;
    public static final int icon = 2131296591;
    /**
     * none and normal, at 2131296768 and 2131296769, sit just below notification_background at
     * 2131296770 in the later group, since 'non' and 'nor' sort before 'not'.
     */
    public static final int none = 2131296768;
    public static final int normal = 2131296769;
    public static final int wrap = 2131297053;

    /**
     * Values are not contiguous across the table: icon is 2131296591 and icon_group is 2131296593,
     * and no field here holds 2131296592.
     */
    public static final int add = 2131296328;
    public static final int custom = 2131296449;
    public static final int glide_custom_view_target_tag = 2131296526;
    public static final int gone = 2131296527;
    public static final int icon_group = 2131296593;
    public static final int id_number2 = 2131296617;
    public static final int italic = 2131296671;
    public static final int iv_station_close = 2131296686;
    public static final int multiply = 2131296762;
    public static final int notification_background = 2131296770;
    public static final int notification_main_column = 2131296771;
    public static final int notification_main_column_container = 2131296772;
    public static final int off = 2131296773;
    public static final int on = 2131296774;
    public static final int packed = 2131296776;
    public static final int parent = 2131296779;
    public static final int percent = 2131296784;
    public static final int radio = 2131296802;
    public static final int right = 2131296806;
    public static final int screen = 2131296819;
    public static final int spacer = 2131296870;
    public static final int spread = 2131296873;
    public static final int spread_inside = 2131296874;
    /**
     * src_in and src_over continue src_atop from the earlier group at 2131296875, giving three
     * consecutive values.
     */
    public static final int src_in = 2131296876;
    public static final int src_over = 2131296877;
    public static final int start = 2131296879;
    public static final int tabMode = 2131296885;
    public static final int tag_accessibility_actions = 2131296886;
    public static final int tag_accessibility_clickable_spans = 2131296887;
    public static final int tag_accessibility_heading = 2131296888;
    public static final int tag_accessibility_pane_title = 2131296889;
    public static final int tag_screen_reader_focusable = 2131296890;
    public static final int tag_transition_group = 2131296891;
    public static final int tag_unhandled_key_listeners = 2131296893;
    public static final int text = 2131296898;
    public static final int time = 2131296970;
    /**
     * top at 2131296996 is followed by top1 at 2131296997 and topPanel at 2131296998, both
     * declared earlier, because digits sort before uppercase letters.
     */
    public static final int top = 2131296996;
    public static final int tv_webview_parse = 2131297016;
    public static final int unchecked = 2131297018;
    public static final int uniform = 2131297019;
    /**
     * user_select_school and user_select_school_layout take 2131297026 and 2131297027, directly
     * after user_name and user_password at 2131297024 and 2131297025.
     */
    public static final int user_select_school = 2131297026;
    public static final int user_select_school_layout = 2131297027;
}
