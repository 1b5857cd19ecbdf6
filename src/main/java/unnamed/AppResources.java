/*
 * Gathers the app's generated resource IDs into nested holder classes grouped by resource type, so
 * other code can read them through these names rather than through R directly. Each field holds
 * the same int as the R entry it reads, so either name gives the same resource. A field compiles
 * only while its resource still exists, which means removing or renaming a resource in the res
 * folders needs the matching line here changed too. The fields are IDs, not the resources' values:
 * dimensions, colors, strings and drawables still have to be looked up through Resources or a
 * Context.
 */
package unnamed;

/**
 * A holder of constants only; all of its content lives in the static nested classes below.
 */
public final class AppResources {

    /**
     * Dimension resource IDs. To get a pixel size, pass one to Resources.getDimensionPixelSize or
     * getDimension; the int here is not a size.
     */
    public static final class Dimens {
        public static final int activity_horizontal_margin = R.dimen.activity_horizontal_margin;
        public static final int activity_vertical_margin = R.dimen.activity_vertical_margin;
        public static final int navigation_bar_size = R.dimen.navigation_bar_size;


        public static final int line_height_width = R.dimen.line_height_width;
        public static final int smileys_page_margin = R.dimen.smileys_page_margin;


    }

    /**
     * Animation resource IDs, the kind of value AnimationUtils.loadAnimation or
     * Activity.overridePendingTransition takes.
     */
    public static final class Anim {
        public static final int push_up_in = R.anim.push_up_in;
        public static final int push_up_in_back = R.anim.push_up_in_back;
        public static final int push_up_in_x = R.anim.push_up_in_x;
        public static final int push_up_out = R.anim.push_up_out;
        public static final int push_up_out_back = R.anim.push_up_out_back;
        public static final int push_up_out_x = R.anim.push_up_out_x;


    }

    /**
     * Layout resource IDs for LayoutInflater.inflate or Activity.setContentView. Groups are split
     * by blank lines, and that split has no effect on the code.
     */
    public static final class Layouts {
        public static final int activity_main = R.layout.activity_main;

        public static final int act_player_live = R.layout.act_player_live;
        public static final int dialog_layout = R.layout.dialog_layout;
        public static final int dialog_loading = R.layout.dialog_loading;
        public static final int frag_player_chat = R.layout.frag_player_chat;


        /**
         * Item layouts. Each is inflated by whatever adapter or view uses it, and the IDs under
         * Ids refer to views that sit inside such layouts.
         */
        public static final int item_choose_option = R.layout.item_choose_option;
        public static final int item_completion_keybord = R.layout.item_completion_keybord;
        public static final int item_lottery_member = R.layout.item_lottery_member;
        public static final int item_vote_choose_option = R.layout.item_vote_choose_option;
        public static final int item_vote_completion = R.layout.item_vote_completion;


        public static final int player_item_chat = R.layout.player_item_chat;


        /**
         * Layouts whose names start with rt_. The rt_smiley entries go with the smiley-related IDs
         * and the smileys_page_margin dimension by name only; this class defines no link between
         * them.
         */
        public static final int rt_dialog_lottery = R.layout.rt_dialog_lottery;
        public static final int rt_dialog_qa = R.layout.rt_dialog_qa;
        public static final int rt_dialog_rollcall = R.layout.rt_dialog_rollcall;
        public static final int rt_smiley_fragment = R.layout.rt_smiley_fragment;
        public static final int rt_smiley_griditem = R.layout.rt_smiley_griditem;
        public static final int rt_smiley_gridview = R.layout.rt_smiley_gridview;


    }

    /**
     * View ID constants for findViewById. One ID can appear in several layouts, so the layout
     * being searched decides which view comes back, and a lookup gives null when that layout lacks
     * the ID.
     */
    public static final class Ids {
        /**
         * Each of these constants mirrors the R.id field with the same name. That keeps both
         * spellings pointing at one view ID.
         */
        public static final int device_detail_list = R.id.device_detail_list;
        public static final int edit = R.id.edit;


        public static final int gridview = R.id.gridview;


        public static final int iv_rt_new = R.id.iv_rt_new;


        /**
         * Entries grouped together by blank lines; the grouping is for reading only.
         */
        public static final int btn_rt_sign = R.id.btn_rt_sign;
        public static final int tv_title_1 = R.id.tv_title_1;
        public static final int lottery_member_gridview = R.id.lottery_member_gridview;
        public static final int rt_lottery_start = R.id.rt_lottery_start;

        public static final int lv_qa = R.id.lv_qa;

        public static final int iv_radiobutton = R.id.iv_radiobutton;
        public static final int lv_single_question = R.id.lv_single_question;

        public static final int tv_roll_time = R.id.tv_roll_time;


        /**
         * View IDs with the names used in the player layouts. They are only ints here, and any
         * layout may declare them.
         */
        public static final int player_all_layout = R.id.player_all_layout;
        public static final int view_serpate_center = R.id.view_serpate_center;
        public static final int btn_try_connect = R.id.btn_try_connect;
        public static final int iv_network_error = R.id.iv_network_error;
        public static final int layout_no_network = R.id.layout_no_network;

        public static final int tv_prompt_no_network = R.id.tv_prompt_no_network;


        /**
         * Chat list and chat item IDs, looked up in whichever view has been inflated.
         */
        public static final int chat_listview = R.id.chat_listview;
        public static final int player_chat_item = R.id.player_chat_item;
        public static final int view_layout = R.id.view_layout;


        /**
         * Button and message IDs with dialog-style names. They resolve only inside a layout that
         * declares them.
         */
        public static final int tv_cancel = R.id.tv_cancel;
        public static final int tv_message = R.id.tv_message;
        public static final int tv_ok = R.id.tv_ok;


        /**
         * Window-control IDs, kept next to each other; their spelling has to match the XML
         * exactly, since the fields read R.id by name.
         */
        public static final int layout_operation = R.id.layout_operation;

        public static final int iv_samll_window = R.id.iv_samll_window;

        public static final int rl_max = R.id.rl_max;
        public static final int rl_samll_window = R.id.rl_samll_window;
        public static final int rl_switch_window = R.id.rl_switch_window;
        public static final int iv_max = R.id.iv_max;
        public static final int iv_switch_window = R.id.iv_switch_window;

        /**
         * Back, bottom bar, smiley and chat input IDs, all placed in one group.
         */
        public static final int layout_back = R.id.layout_back;
        public static final int layout_bottom = R.id.layout_bottom;
        public static final int tv_question_prompt = R.id.tv_question_prompt;
        public static final int smiley_icon = R.id.smiley_icon;
        public static final int ll_open_smiley = R.id.ll_open_smiley;
        public static final int rt_chat_send = R.id.rt_chat_send;
        public static final int layout_chat_bottom = R.id.layout_chat_bottom;
        public static final int layout_emoji = R.id.layout_emoji;
        public static final int rt_emoji_pager = R.id.rt_emoji_pager;
        public static final int layout_chat = R.id.layout_chat;


        /**
         * Video and document view IDs, grouped here.
         */
        public static final int layout_small_play = R.id.layout_small_play;
        public static final int iv_gsdocviewgx = R.id.iv_gsdocviewgx;
        public static final int view_gsdocviewgx = R.id.view_gsdocviewgx;

        public static final int tv_video_title = R.id.tv_video_title;

        public static final int view_videoview = R.id.view_videoview;
        public static final int iv_videoview = R.id.iv_videoview;


        /**
         * IDs with vote-related names. The _1 suffixed entries are separate IDs from their
         * unsuffixed counterparts and do not refer to the same views.
         */
        public static final int vote_single_question = R.id.vote_single_question;
        public static final int ll_completion = R.id.ll_completion;
        public static final int vote_completion_question = R.id.vote_completion_question;
        public static final int tv_votegroup_state = R.id.tv_votegroup_state;
        public static final int rl_choose_item = R.id.rl_choose_item;
        public static final int vote_single_grade = R.id.vote_single_grade;
        public static final int vote_completion_grade = R.id.vote_completion_grade;
        public static final int tv_option_question = R.id.tv_option_question;
        public static final int rl_vote_choose = R.id.rl_vote_choose;
        public static final int item_completion_et = R.id.item_completion_et;
        public static final int vote_completion_question_1 = R.id.vote_completion_question_1;
        public static final int item_completion_et_1 = R.id.item_completion_et_1;
        public static final int vote_completion_grade_1 = R.id.vote_completion_grade_1;
        public static final int tv_completion_cancel = R.id.tv_completion_cancel;
        public static final int tv_completion_ok = R.id.tv_completion_ok;


        /**
         * Lottery-related view IDs.
         */
        public static final int tv_lottery_member_item = R.id.tv_lottery_member_item;
        public static final int tv_lottery_onemember = R.id.tv_lottery_onemember;
        public static final int rl_lottery_member = R.id.rl_lottery_member;
        public static final int rl_lottery = R.id.rl_lottery;
        public static final int iv_lottery_close = R.id.iv_lottery_close;
        public static final int iv_lottery_step = R.id.iv_lottery_step;


        /**
         * Assorted view IDs for dialogs, loading and layout containers.
         */
        public static final int iv_close_dialog = R.id.iv_close_dialog;
        public static final int iv_loading = R.id.iv_loading;
        public static final int layout_input = R.id.layout_input;
        public static final int ll_white_window = R.id.ll_white_window;
        public static final int rl_default_nochat = R.id.rl_default_nochat;
        public static final int rl_layout = R.id.rl_layout;
        public static final int tv_loading = R.id.tv_loading;
        public static final int tv_single_answer = R.id.tv_single_answer;
        public static final int tv_title = R.id.tv_title;


    }

    /**
     * Drawable resource IDs, for Resources.getDrawable, ContextCompat.getDrawable or
     * setImageResource.
     */
    public static final class Drawables {
        /**
         * The 18 brow_ drawables each have a matching brow_X_cn and brow_X_cn_text entry in
         * StringRes; for example brow_zt pairs with brow_zt_cn and brow_zt_cn_text. Adding a new
         * one means adding all three.
         */
        public static final int brow_zt = R.drawable.brow_zt;
        public static final int brow_zj = R.drawable.brow_zj;
        public static final int brow_zdsk = R.drawable.brow_zdsk;
        public static final int brow_yw = R.drawable.brow_yw;
        public static final int brow_xh = R.drawable.brow_xh;
        public static final int brow_wl = R.drawable.brow_wl;
        public static final int brow_tml = R.drawable.brow_tml;
        public static final int brow_tkl = R.drawable.brow_tkl;
        public static final int brow_sx = R.drawable.brow_sx;
        public static final int brow_nh = R.drawable.brow_nh;
        public static final int brow_lw = R.drawable.brow_lw;
        public static final int brow_lh = R.drawable.brow_lh;
        public static final int brow_gz = R.drawable.brow_gz;
        public static final int brow_gx = R.drawable.brow_gx;
        public static final int brow_fn = R.drawable.brow_fn;
        public static final int brow_fd = R.drawable.brow_fd;
        public static final int brow_dx = R.drawable.brow_dx;
        public static final int brow_bs = R.drawable.brow_bs;


        /**
         * The 18 emotion_ drawables follow the same pattern: each, such as emotion_yun, has
         * emotion_yun_cn and emotion_yun_cn_text in StringRes, although the two sets are listed in
         * different orders.
         */
        public static final int emotion_yun = R.drawable.emotion_yun;
        public static final int emotion_xu = R.drawable.emotion_xu;
        public static final int emotion_tx = R.drawable.emotion_tx;
        public static final int emotion_se = R.drawable.emotion_se;
        public static final int emotion_rb = R.drawable.emotion_rb;
        public static final int emotion_qq = R.drawable.emotion_qq;
        public static final int emotion_qh = R.drawable.emotion_qh;
        public static final int emotion_qd = R.drawable.emotion_qd;
        public static final int emotion_ll = R.drawable.emotion_ll;
        public static final int emotion_kl = R.drawable.emotion_kl;
        public static final int emotion_kb = R.drawable.emotion_kb;
        public static final int emotion_jy = R.drawable.emotion_jy;
        public static final int emotion_jk = R.drawable.emotion_jk;
        public static final int emotion_hx = R.drawable.emotion_hx;
        public static final int emotion_gz = R.drawable.emotion_gz;
        public static final int emotion_gg = R.drawable.emotion_gg;
        public static final int emotion_fd = R.drawable.emotion_fd;
        public static final int emotion_bz = R.drawable.emotion_bz;


        /**
         * Single drawables grouped with a few neighbours. Each is looked up by its own ID.
         */
        public static final int bg_vote_completion_et = R.drawable.bg_vote_completion_et;


        public static final int ic_back_normal = R.drawable.ic_back_normal;


        public static final int bg_rt_title = R.drawable.bg_rt_title;
        public static final int bg_chatname_red = R.drawable.bg_chatname_red;


        public static final int icon_close_small = R.drawable.icon_close_small;
        public static final int icon_open_small = R.drawable.icon_open_small;


        public static final int ic_rt_smiley = R.drawable.ic_rt_smiley;
        public static final int bg_send = R.drawable.bg_send;


        public static final int bg_chat_white = R.drawable.bg_chat_white;


        public static final int icon_rt_new = R.drawable.icon_rt_new;
        public static final int icon_rt_close = R.drawable.icon_rt_close;


        public static final int bg_corner_hollow = R.drawable.bg_corner_hollow;
        public static final int bg_corner_red = R.drawable.bg_corner_red;


        public static final int bg_roll_btn = R.drawable.bg_roll_btn;
        public static final int icon_network_error = R.drawable.icon_network_error;


        /**
         * anim_loading, bg_loading_dialog and twelve numbered icon_loading frames, 01 through 12;
         * the two-digit suffix keeps their names sorting in numeric order.
         */
        public static final int anim_loading = R.drawable.anim_loading;
        public static final int bg_loading_dialog = R.drawable.bg_loading_dialog;
        /**
         * Frame IDs are plain ints with no order among them, so code that steps through the frames
         * must list them by name, not by value.
         */
        public static final int icon_loading_01 = R.drawable.icon_loading_01;
        public static final int icon_loading_02 = R.drawable.icon_loading_02;
        public static final int icon_loading_03 = R.drawable.icon_loading_03;
        public static final int icon_loading_04 = R.drawable.icon_loading_04;
        public static final int icon_loading_05 = R.drawable.icon_loading_05;
        public static final int icon_loading_06 = R.drawable.icon_loading_06;
        public static final int icon_loading_07 = R.drawable.icon_loading_07;
        public static final int icon_loading_08 = R.drawable.icon_loading_08;
        public static final int icon_loading_09 = R.drawable.icon_loading_09;
        public static final int icon_loading_10 = R.drawable.icon_loading_10;
        public static final int icon_loading_11 = R.drawable.icon_loading_11;
        public static final int icon_loading_12 = R.drawable.icon_loading_12;


        public static final int bg_qa_white = R.drawable.bg_qa_white;


        public static final int bg_roll_call = R.drawable.bg_roll_call;


        /**
         * Lottery background and fruit icon drawables, seven fruit icons in all.
         */
        public static final int bg_start_lottery = R.drawable.bg_start_lottery;
        public static final int bg_lottery_member = R.drawable.bg_lottery_member;
        public static final int bg_rt_lottery = R.drawable.bg_rt_lottery;
        public static final int icon_apple = R.drawable.icon_apple;
        public static final int icon_banana = R.drawable.icon_banana;
        public static final int icon_cherry = R.drawable.icon_cherry;
        public static final int icon_grape = R.drawable.icon_grape;
        public static final int icon_lemon = R.drawable.icon_lemon;
        public static final int icon_orange = R.drawable.icon_orange;
        public static final int icon_watermelon = R.drawable.icon_watermelon;
        public static final int bg_fruits = R.drawable.bg_fruits;
        public static final int bg_corner_blue = R.drawable.bg_corner_blue;


        public static final int icon_video_size = R.drawable.icon_video_size;
        public static final int icon_full_size = R.drawable.icon_full_size;


        public static final int bg_small_window = R.drawable.bg_small_window;
        public static final int icon_switch_window = R.drawable.icon_switch_window;


        public static final int bg_default_nochat = R.drawable.bg_default_nochat;


        public static final int bg_videoview = R.drawable.bg_videoview;


        public static final int bg_dialog = R.drawable.bg_dialog;


        public static final int bg_gsdocviewgx = R.drawable.bg_gsdocviewgx;


        public static final int bg_lottery_close = R.drawable.bg_lottery_close;


        /**
         * Shadow and layer backgrounds.
         */
        public static final int bg_shadow = R.drawable.bg_shadow;
        public static final int bg_layer = R.drawable.bg_layer;


        /**
         * Three delete-button drawables: a base one plus normal and pressed variants.
         */
        public static final int ic_del_btn = R.drawable.ic_del_btn;
        public static final int ic_del_btn_normal = R.drawable.ic_del_btn_normal;
        public static final int ic_del_btn_pressed = R.drawable.ic_del_btn_pressed;


    }

    /**
     * 颜色
     */
    public static final class Color2 {
        /**
         * Color resource IDs. These ints are resource IDs, not ARGB values, so they must go
         * through Resources.getColor or ContextCompat.getColor before a color is used.
         */
        public static final int black = R.color.black;
        /**
         * An ID read from R.color like the others, so it is resolved the same way, by ID.
         */
        public static final int btn_option_color_selector = R.color.btn_option_color_selector;
        public static final int colorAccent = R.color.colorAccent;
        public static final int colorPrimary = R.color.colorPrimary;
        public static final int colorPrimaryDark = R.color.colorPrimaryDark;
        /**
         * The hex-like suffixes are names only. The color a name returns is whatever the colors
         * resource defines under that name.
         */
        public static final int color_333333 = R.color.color_333333;


        public static final int color_67C0B1 = R.color.color_67C0B1;


        public static final int color_858585 = R.color.color_858585;


        public static final int color_9C9C9C = R.color.color_9C9C9C;


        public static final int color_C3C8D9 = R.color.color_C3C8D9;


        public static final int color_E0E6EC = R.color.color_E0E6EC;

        /**
         * Named colors with no hex suffix, resolved like the rest.
         */
        public static final int color_ThemeTitle = R.color.color_ThemeTitle;
        public static final int white_bg = R.color.white_bg;

        public static final int color_white = R.color.color_white;

        public static final int color_txt_63BCAE = R.color.color_txt_63BCAE;


    }

    /**
     * Style and theme resource IDs, of the kind Context.setTheme or a Dialog constructor that
     * takes a theme ID accepts.
     */
    public static final class Style {
        /**
         * Theme ID read from R.style.AppTheme.
         */
        public static final int AppTheme = R.style.AppTheme;


        public static final int DialogAnim = R.style.DialogAnim;


        /**
         * Style IDs with dialog, item and line names; each is just the matching R.style entry.
         */
        public static final int DownToUpSlideDialog = R.style.DownToUpSlideDialog;
        public static final int Item_PositiveTitle_17dp_333333 = R.style.Item_PositiveTitle_17dp_333333;
        public static final int Item_PositiveTitle_17dp_67C0B1 = R.style.Item_PositiveTitle_17dp_67C0B1;
        public static final int line_horizontal_style = R.style.line_horizontal_style;
        public static final int line_vertical_style = R.style.line_vertical_style;
        public static final int loadingDialog = R.style.loadingDialog;
        public static final int msgDialog = R.style.msgDialog;

    }

    /**
     * String resource IDs, passed to Context.getString or Resources.getString to get the text.
     */
    public static final class StringRes {
        /**
         * Application name and chat-related strings.
         */
        public static final int app_name = R.string.app_name;
        public static final int chat_context_avatar_max = R.string.chat_context_avatar_max;
        public static final int chat_context_max = R.string.chat_context_max;


        /**
         * Each emotion_X_cn and emotion_X_cn_text pair below lines up by name with the emotion_X
         * drawable in Drawables.
         */
        public static final int emotion_jk_cn = R.string.emotion_jk_cn;
        public static final int emotion_jk_cn_text = R.string.emotion_jk_cn_text;
        public static final int emotion_jy_cn = R.string.emotion_jy_cn;
        public static final int emotion_jy_cn_text = R.string.emotion_jy_cn_text;
        public static final int emotion_kb_cn = R.string.emotion_kb_cn;
        public static final int emotion_kb_cn_text = R.string.emotion_kb_cn_text;
        public static final int emotion_kl_cn = R.string.emotion_kl_cn;
        public static final int emotion_kl_cn_text = R.string.emotion_kl_cn_text;
        public static final int emotion_ll_cn = R.string.emotion_ll_cn;
        public static final int emotion_ll_cn_text = R.string.emotion_ll_cn_text;
        public static final int emotion_qd_cn = R.string.emotion_qd_cn;
        public static final int emotion_qd_cn_text = R.string.emotion_qd_cn_text;
        public static final int emotion_qh_cn = R.string.emotion_qh_cn;
        public static final int emotion_qh_cn_text = R.string.emotion_qh_cn_text;
        public static final int emotion_qq_cn = R.string.emotion_qq_cn;
        public static final int emotion_qq_cn_text = R.string.emotion_qq_cn_text;
        public static final int emotion_rb_cn = R.string.emotion_rb_cn;
        public static final int emotion_rb_cn_text = R.string.emotion_rb_cn_text;
        public static final int emotion_se_cn = R.string.emotion_se_cn;
        public static final int emotion_se_cn_text = R.string.emotion_se_cn_text;
        public static final int emotion_tx_cn = R.string.emotion_tx_cn;
        public static final int emotion_tx_cn_text = R.string.emotion_tx_cn_text;
        public static final int emotion_xu_cn = R.string.emotion_xu_cn;
        public static final int emotion_xu_cn_text = R.string.emotion_xu_cn_text;
        public static final int emotion_yun_cn = R.string.emotion_yun_cn;
        public static final int emotion_yun_cn_text = R.string.emotion_yun_cn_text;

        /**
         * Second group of emotion string pairs. Together with the group above they cover all 18
         * emotion drawables.
         */
        public static final int emotion_bz_cn = R.string.emotion_bz_cn;
        public static final int emotion_bz_cn_text = R.string.emotion_bz_cn_text;
        public static final int emotion_fd_cn = R.string.emotion_fd_cn;
        public static final int emotion_fd_cn_text = R.string.emotion_fd_cn_text;
        public static final int emotion_gg_cn = R.string.emotion_gg_cn;
        public static final int emotion_gg_cn_text = R.string.emotion_gg_cn_text;
        public static final int emotion_gz_cn = R.string.emotion_gz_cn;
        public static final int emotion_gz_cn_text = R.string.emotion_gz_cn_text;
        public static final int emotion_hx_cn = R.string.emotion_hx_cn;
        public static final int emotion_hx_cn_text = R.string.emotion_hx_cn_text;
        /**
         * Each brow_X_cn and brow_X_cn_text pair lines up by name with the brow_X drawable, in the
         * same order as Drawables lists them.
         */
        public static final int brow_zt_cn = R.string.brow_zt_cn;
        public static final int brow_zt_cn_text = R.string.brow_zt_cn_text;
        public static final int brow_zj_cn = R.string.brow_zj_cn;
        public static final int brow_zj_cn_text = R.string.brow_zj_cn_text;
        public static final int brow_zdsk_cn = R.string.brow_zdsk_cn;
        public static final int brow_zdsk_cn_text = R.string.brow_zdsk_cn_text;
        public static final int brow_yw_cn = R.string.brow_yw_cn;
        public static final int brow_yw_cn_text = R.string.brow_yw_cn_text;
        public static final int brow_xh_cn = R.string.brow_xh_cn;
        public static final int brow_xh_cn_text = R.string.brow_xh_cn_text;
        public static final int brow_wl_cn = R.string.brow_wl_cn;
        public static final int brow_wl_cn_text = R.string.brow_wl_cn_text;
        public static final int brow_tml_cn = R.string.brow_tml_cn;
        public static final int brow_tml_cn_text = R.string.brow_tml_cn_text;
        public static final int brow_tkl_cn = R.string.brow_tkl_cn;
        public static final int brow_tkl_cn_text = R.string.brow_tkl_cn_text;
        public static final int brow_sx_cn = R.string.brow_sx_cn;
        public static final int brow_sx_cn_text = R.string.brow_sx_cn_text;
        public static final int brow_nh_cn = R.string.brow_nh_cn;
        public static final int brow_nh_cn_text = R.string.brow_nh_cn_text;
        public static final int brow_lw_cn = R.string.brow_lw_cn;
        public static final int brow_lw_cn_text = R.string.brow_lw_cn_text;
        public static final int brow_lh_cn = R.string.brow_lh_cn;
        public static final int brow_lh_cn_text = R.string.brow_lh_cn_text;
        public static final int brow_gz_cn = R.string.brow_gz_cn;
        public static final int brow_gz_cn_text = R.string.brow_gz_cn_text;
        public static final int brow_gx_cn = R.string.brow_gx_cn;
        public static final int brow_gx_cn_text = R.string.brow_gx_cn_text;
        public static final int brow_fn_cn = R.string.brow_fn_cn;
        public static final int brow_fn_cn_text = R.string.brow_fn_cn_text;
        public static final int brow_fd_cn = R.string.brow_fd_cn;
        public static final int brow_fd_cn_text = R.string.brow_fd_cn_text;
        public static final int brow_dx_cn = R.string.brow_dx_cn;
        public static final int brow_dx_cn_text = R.string.brow_dx_cn_text;
        public static final int brow_bs_cn = R.string.brow_bs_cn;
        public static final int brow_bs_cn_text = R.string.brow_bs_cn_text;

    }


}
