package com.google.android.apps.listen;

public final class R {
    public static final class attr {
        public static final int buttonStyleListenCompound = 2130771978;
        public static final int drawableBottomOff = 2130771973;
        public static final int drawableBottomOn = 2130771972;
        public static final int drawableLeftOff = 2130771975;
        public static final int drawableLeftOn = 2130771974;
        public static final int drawableRightOff = 2130771977;
        public static final int drawableRightOn = 2130771976;
        public static final int drawableTopOff = 2130771971;
        public static final int drawableTopOn = 2130771970;
        public static final int textOff = 2130771969;
        public static final int textOn = 2130771968;
    }

    public static final class array {
        public static final int entries_cache_preference = 2131099649;
        public static final int entries_queue_new = 2131099655;
        public static final int entries_refresh_preference = 2131099651;
        public static final int entries_skip_preference = 2131099653;
        public static final int episode_action = 2131099648;
        public static final int show_skip_prompt = 2131099657;
        public static final int show_skip_refresh = 2131099658;
        public static final int values_cache_preference = 2131099650;
        public static final int values_queue_new = 2131099656;
        public static final int values_refresh_preference = 2131099652;
        public static final int values_skip_preference = 2131099654;
    }

    public static final class color {
        public static final int black = 2131165185;
        public static final int bubble_background = 2131165188;
        public static final int gray = 2131165186;
        public static final int help_button_view = 2131165189;
        public static final int help_view = 2131165190;
        public static final int text_dark_dim = 2131165191;
        public static final int transparent = 2131165187;
        public static final int white = 2131165184;
    }

    public static final class drawable {
        public static final int btn_back = 2130837504;
        public static final int default_thumbnail = 2130837505;
        public static final int divider_vertical_dark = 2130837506;
        public static final int error = 2130837507;
        public static final int ic_btn_dequeue = 2130837508;
        public static final int ic_btn_episodes = 2130837509;
        public static final int ic_btn_play = 2130837510;
        public static final int ic_btn_queue = 2130837511;
        public static final int ic_btn_search = 2130837512;
        public static final int ic_btn_share = 2130837513;
        public static final int ic_btn_subscribe = 2130837514;
        public static final int ic_google_selected = 2130837515;
        public static final int ic_list_all = 2130837516;
        public static final int ic_list_rss = 2130837517;
        public static final int ic_menu_account_list = 2130837518;
        public static final int ic_menu_add = 2130837519;
        public static final int ic_menu_clear_playlist = 2130837520;
        public static final int ic_menu_download = 2130837521;
        public static final int ic_menu_home = 2130837522;
        public static final int ic_menu_my_downloads = 2130837523;
        public static final int ic_menu_playlist = 2130837524;
        public static final int ic_menu_popular = 2130837525;
        public static final int ic_menu_queue = 2130837526;
        public static final int ic_menu_recent_history = 2130837527;
        public static final int ic_menu_refresh = 2130837528;
        public static final int ic_menu_save = 2130837529;
        public static final int ic_mp_artist_playback = 2130837530;
        public static final int ic_right_arrow = 2130837531;
        public static final int ic_search_category_listen = 2130837532;
        public static final int ic_subscribe = 2130837533;
        public static final int listen_icon = 2130837534;
        public static final int listen_logo = 2130837535;
        public static final int listen_status_bar = 2130837536;
        public static final int menu_playlist_32o = 2130837537;
        public static final int missing = 2130837538;
        public static final int pause = 2130837539;
        public static final int play = 2130837540;
        public static final int reload = 2130837541;
        public static final int search_box = 2130837542;
        public static final int seek_mini_thumb = 2130837543;
        public static final int seek_mini_thumb_normal = 2130837544;
        public static final int seek_mini_thumb_pressed = 2130837545;
        public static final int seek_mini_thumb_selected = 2130837546;
        public static final int tab_programs = 2130837547;
        public static final int tab_searches = 2130837548;
        public static final int transparent = 2130837549;
    }

    public static final class id {
        public static final int add_button = 2131492873;
        public static final int add_subscription_button = 2131492948;
        public static final int add_subscription_buttons = 2131492871;
        public static final int add_subscription_error = 2131492876;
        public static final int add_subscription_error_view = 2131492875;
        public static final int add_subscription_input_view = 2131492868;
        public static final int add_subscription_instructions = 2131492869;
        public static final int add_subscription_loading_view = 2131492874;
        public static final int add_subscription_url = 2131492870;
        public static final int add_subscription_view = 2131492867;
        public static final int all_items_list = 2131492878;
        public static final int back_button = 2131492905;
        public static final int button_dequeue = 2131492888;
        public static final int button_mark_all_listened = 2131492880;
        public static final int button_more_episodes = 2131492927;
        public static final int button_play = 2131492890;
        public static final int button_queue = 2131492886;
        public static final int button_queue_new = 2131492879;
        public static final int button_refresh = 2131492932;
        public static final int button_subscribe = 2131492928;
        public static final int cancel_button = 2131492872;
        public static final int current_time = 2131492918;
        public static final int date_duration = 2131492900;
        public static final int dequeue_context_menu = 2131492968;
        public static final int divider = 2131492893;
        public static final int download_context_menu = 2131492976;
        public static final int download_status = 2131492901;
        public static final int empty = 2131492866;
        public static final int empty_view = 2131492945;
        public static final int episode = 2131492895;
        public static final int episode_list_context_menu_xml = 2131492965;
        public static final int episode_metadata = 2131492937;
        public static final int episode_right = 2131492898;
        public static final int episode_size = 2131492939;
        public static final int episode_summary = 2131492930;
        public static final int episode_time_info = 2131492938;
        public static final int episode_title = 2131492929;
        public static final int error_ok_button = 2131492877;
        public static final int eula_link = 2131492902;
        public static final int feed_name = 2131492917;
        public static final int feed_thumbnail = 2131492949;
        public static final int ffwd = 2131492925;
        public static final int help_contents = 2131492904;
        public static final int icon = 2131492908;
        public static final int left_text = 2131492882;
        public static final int load_more_episodes_progress = 2131492911;
        public static final int loading_indicator = 2131492884;
        public static final int loading_view = 2131492912;
        public static final int mark_listened_context_menu = 2131492970;
        public static final int mark_not_listened_context_menu = 2131492969;
        public static final int menu_accounts = 2131492963;
        public static final int menu_clear_history = 2131492958;
        public static final int menu_clear_queue = 2131492957;
        public static final int menu_download = 2131492960;
        public static final int menu_edit_subscriptions = 2131492955;
        public static final int menu_help = 2131492962;
        public static final int menu_home = 2131492953;
        public static final int menu_refresh_feed = 2131492964;
        public static final int menu_remove_download = 2131492961;
        public static final int menu_search = 2131492954;
        public static final int menu_settings = 2131492959;
        public static final int menu_view_subscriptions = 2131492956;
        public static final int more_episodes_context_menu = 2131492971;
        public static final int more_results_context_menu = 2131492972;
        public static final int next = 2131492924;
        public static final int next_button = 2131492906;
        public static final int no_results_view = 2131492903;
        public static final int now_playing_button = 2131492916;
        public static final int now_playing_maxi_layout = 2131492919;
        public static final int now_playing_mini_layout = 2131492914;
        public static final int now_playing_view = 2131492913;
        public static final int pause = 2131492915;
        public static final int play_context_menu = 2131492966;
        public static final int play_header = 2131492931;
        public static final int play_view = 2131492926;
        public static final int prev = 2131492922;
        public static final int program_author = 2131492936;
        public static final int program_header = 2131492933;
        public static final int program_list = 2131492940;
        public static final int program_list_item_date_and_duration = 2131492943;
        public static final int program_list_item_subtitle = 2131492942;
        public static final int program_list_item_title = 2131492941;
        public static final int program_thumbnail = 2131492934;
        public static final int program_title = 2131492935;
        public static final int progress = 2131492865;
        public static final int queue_bottom_context_menu = 2131492978;
        public static final int queue_context_menu = 2131492967;
        public static final int queue_top_context_menu = 2131492977;
        public static final int refresh = 2131492894;
        public static final int refresh_status = 2131492892;
        public static final int remove_episode_context_menu = 2131492975;
        public static final int rew = 2131492923;
        public static final int right_text = 2131492883;
        public static final int screen = 2131492881;
        public static final int search_box = 2131492907;
        public static final int search_more_results = 2131492910;
        public static final int search_more_results_progress = 2131492946;
        public static final int search_result_list = 2131492944;
        public static final int search_subscription_display = 2131492896;
        public static final int subscribe_context_menu = 2131492973;
        public static final int subscription_header = 2131492947;
        public static final int subscription_title = 2131492950;
        public static final int subscription_unread = 2131492951;
        public static final int subscriptions_empty_view = 2131492952;
        public static final int subtitle = 2131492864;
        public static final int summary = 2131492899;
        public static final int text = 2131492909;
        public static final int thumbnail = 2131492897;
        public static final int time = 2131492921;
        public static final int time_current = 2131492920;
        public static final int title = 2131492891;
        public static final int unsubscribe_context_menu = 2131492974;
        public static final int view_dequeue = 2131492887;
        public static final int view_play = 2131492889;
        public static final int view_queue = 2131492885;
    }

    public static final class layout {
        public static final int accounts = 2130903040;
        public static final int add_subscription = 2130903041;
        public static final int all_items = 2130903042;
        public static final int all_items_header = 2130903043;
        public static final int custom_title = 2130903044;
        public static final int episode_buttons = 2130903045;
        public static final int episode_group = 2130903046;
        public static final int episode_item = 2130903047;
        public static final int eula_dialog = 2130903048;
        public static final int feed_list = 2130903049;
        public static final int help = 2130903050;
        public static final int history_list = 2130903051;
        public static final int home_list = 2130903052;
        public static final int home_list_item = 2130903053;
        public static final int load_more_episodes_footer = 2130903054;
        public static final int loading_view = 2130903055;
        public static final int now_playing = 2130903056;
        public static final int now_playing_max = 2130903057;
        public static final int play = 2130903058;
        public static final int play_list = 2130903059;
        public static final int play_list_header = 2130903060;
        public static final int popular_list = 2130903061;
        public static final int program_header = 2130903062;
        public static final int program_list = 2130903063;
        public static final int program_list_header = 2130903064;
        public static final int program_list_item = 2130903065;
        public static final int search = 2130903066;
        public static final int search_footer = 2130903067;
        public static final int subscription_header = 2130903068;
        public static final int subscription_item = 2130903069;
        public static final int subscription_list = 2130903070;
        public static final int subscriptions_empty_view = 2130903071;
    }

    public static final class menu {
        public static final int common_options = 2131427328;
        public static final int episode_list_context = 2131427329;
    }

    public static final class plurals {
        public static final int account_count = 2131296256;
    }

    public static final class raw {
        public static final int icon = 2131034112;
    }

    public static final class string {
        public static final int accounts_empty = 2131230933;
        public static final int accounts_title = 2131230932;
        public static final int add_subscription = 2131230908;
        public static final int add_subscription_add = 2131230918;
        public static final int add_subscription_cancel = 2131230917;
        public static final int add_subscription_default_url = 2131230916;
        public static final int add_subscription_instructions = 2131230915;
        public static final int add_subscription_no_auth = 2131230921;
        public static final int add_subscription_no_connection = 2131230920;
        public static final int add_subscription_ok = 2131230919;
        public static final int add_subscription_title = 2131230913;
        public static final int add_subscription_title_error = 2131230914;
        public static final int add_subscription_unknown_error = 2131230922;
        public static final int all_items = 2131230912;
        public static final int app_name = 2131230720;
        public static final int auth_message = 2131230730;
        public static final int auth_title = 2131230729;
        public static final int authentication_failed = 2131230776;
        public static final int blocked_charging = 2131230890;
        public static final int blocked_download_positive = 2131230887;
        public static final int blocked_download_title = 2131230886;
        public static final int blocked_media = 2131230888;
        public static final int blocked_network = 2131230889;
        public static final int blocked_playback_positive = 2131230885;
        public static final int blocked_playback_title = 2131230884;
        public static final int blocked_unknown = 2131230892;
        public static final int blocked_wifi = 2131230891;
        public static final int buffering = 2131230750;
        public static final int button_accept = 2131230925;
        public static final int button_back = 2131230924;
        public static final int button_cancel = 2131230923;
        public static final int button_dequeue = 2131230857;
        public static final int button_done = 2131230927;
        public static final int button_mark_all_listened = 2131230866;
        public static final int button_more_episodes = 2131230860;
        public static final int button_next = 2131230926;
        public static final int button_play = 2131230854;
        public static final int button_queue = 2131230856;
        public static final int button_queue_new = 2131230865;
        public static final int button_refresh_settings = 2131230929;
        public static final int button_share = 2131230855;
        public static final int button_subscribe = 2131230858;
        public static final int button_unsubscribe = 2131230859;
        public static final int bytes_suffix = 2131230772;
        public static final int charging_summary = 2131230828;
        public static final int charging_title = 2131230827;
        public static final int clear = 2131230837;
        public static final int connection_error_message = 2131230853;
        public static final int connection_error_title = 2131230852;
        public static final int date_and_duration_separator = 2131230752;
        public static final int date_and_duration_suffix = 2131230753;
        public static final int days_ago_suffix = 2131230765;
        public static final int dequeue_context_menu = 2131230810;
        public static final int dialog_cache_preference = 2131230834;
        public static final int dialog_refresh_preference = 2131230836;
        public static final int dialog_refresh_title = 2131230928;
        public static final int dialog_skip_preference = 2131230849;
        public static final int dont_remove_queue_button = 2131230883;
        public static final int download_context_menu = 2131230816;
        public static final int download_paused = 2131230936;
        public static final int download_progress_separator = 2131230771;
        public static final int download_removed = 2131230935;
        public static final int download_waiting = 2131230937;
        public static final int empty_play_list = 2131230870;
        public static final int episode_format = 2131230747;
        public static final int error = 2131230770;
        public static final int eula_accept = 2131230725;
        public static final int eula_decline = 2131230726;
        public static final int eula_link = 2131230728;
        public static final int eula_message = 2131230727;
        public static final int eula_title = 2131230724;
        public static final int file_not_found_error = 2131230738;
        public static final int gbytes_suffix = 2131230775;
        public static final int hendrix_quote = 2131230723;
        public static final int home_history = 2131230903;
        public static final int home_message = 2131230904;
        public static final int home_popular = 2131230902;
        public static final int home_queued = 2131230900;
        public static final int home_subscribed = 2131230901;
        public static final int hours_ago_suffix = 2131230763;
        public static final int hours_mins_separator = 2131230757;
        public static final int hours_suffix = 2131230758;
        public static final int kbytes_suffix = 2131230773;
        public static final int load_more_episodes = 2131230782;
        public static final int loading_episode = 2131230780;
        public static final int loading_program_list_activity = 2131230749;
        public static final int mark_all_as_read_all_message = 2131230894;
        public static final int mark_all_as_read_cancel_button = 2131230899;
        public static final int mark_all_as_read_confirm_button = 2131230897;
        public static final int mark_all_as_read_feed_message_end = 2131230896;
        public static final int mark_all_as_read_feed_message_start = 2131230895;
        public static final int mark_all_as_read_title = 2131230893;
        public static final int mark_all_as_unread_confirm_button = 2131230898;
        public static final int mark_listened_context_menu = 2131230811;
        public static final int mark_not_listened_context_menu = 2131230812;
        public static final int max_download_bytes_exceeded = 2131230737;
        public static final int mbytes_suffix = 2131230774;
        public static final int menu_account_list = 2131230931;
        public static final int menu_accounts = 2131230797;
        public static final int menu_add_subscription = 2131230790;
        public static final int menu_bug_report = 2131230796;
        public static final int menu_clear_history = 2131230794;
        public static final int menu_clear_queue = 2131230793;
        public static final int menu_download = 2131230784;
        public static final int menu_edit_subscriptions = 2131230791;
        public static final int menu_help = 2131230795;
        public static final int menu_help_uri = 2131230934;
        public static final int menu_home = 2131230783;
        public static final int menu_refresh_feed = 2131230798;
        public static final int menu_refresh_subscriptions = 2131230789;
        public static final int menu_remove_download = 2131230785;
        public static final int menu_search = 2131230788;
        public static final int menu_settings = 2131230787;
        public static final int menu_share = 2131230786;
        public static final int menu_view_subscriptions = 2131230792;
        public static final int mins_ago_suffix = 2131230761;
        public static final int mins_suffix = 2131230756;
        public static final int more_episodes_context_menu = 2131230818;
        public static final int more_results_context_menu = 2131230819;
        public static final int network_error = 2131230739;
        public static final int new_version_available = 2131230742;
        public static final int new_version_available_title = 2131230741;
        public static final int no_accounts = 2131230930;
        public static final int no_sd_card_message = 2131230732;
        public static final int no_sd_card_title = 2131230731;
        public static final int no_track_playing = 2131230740;
        public static final int no_valid_items_message = 2131230733;
        public static final int now_playing_time_separator = 2131230781;
        public static final int ok = 2131230735;
        public static final int one_day_ago = 2131230764;
        public static final int one_hour_ago = 2131230762;
        public static final int one_month_ago = 2131230768;
        public static final int one_week_ago = 2131230766;
        public static final int over_one_month_ago = 2131230769;
        public static final int play_button_label = 2131230906;
        public static final int play_context_menu = 2131230808;
        public static final int play_error_message = 2131230862;
        public static final int play_error_message_no_connection = 2131230863;
        public static final int play_error_ok_button = 2131230864;
        public static final int play_error_title = 2131230861;
        public static final int play_more_episodes = 2131230745;
        public static final int player_service_label = 2131230736;
        public static final int playlist_newest = 2131230874;
        public static final int playlist_queued = 2131230873;
        public static final int playlist_toast_refresh = 2131230875;
        public static final int pref_clear_cache = 2131230841;
        public static final int pref_clear_cache_dlg = 2131230843;
        public static final int pref_clear_cache_summary = 2131230842;
        public static final int pref_clear_history = 2131230844;
        public static final int pref_clear_history_dlg = 2131230846;
        public static final int pref_clear_history_summary = 2131230845;
        public static final int pref_download_title = 2131230838;
        public static final int pref_other_title = 2131230847;
        public static final int pref_privacy_title = 2131230840;
        public static final int pref_storage_title = 2131230839;
        public static final int preferences_screen_title = 2131230823;
        public static final int queue_bottom_context_menu = 2131230821;
        public static final int queue_context_menu = 2131230809;
        public static final int queue_new_none = 2131230869;
        public static final int queue_new_toast_prefix = 2131230867;
        public static final int queue_new_toast_suffix = 2131230868;
        public static final int queue_top_context_menu = 2131230820;
        public static final int reader_folder = 2131230721;
        public static final int refresh_check = 2131230871;
        public static final int refresh_up_to_date = 2131230872;
        public static final int refreshing = 2131230805;
        public static final int remove_context_menu = 2131230817;
        public static final int remove_queue_button = 2131230882;
        public static final int remove_queue_title = 2131230881;
        public static final int screen_title_all_items = 2131230801;
        public static final int screen_title_help = 2131230804;
        public static final int screen_title_history = 2131230803;
        public static final int screen_title_popular = 2131230802;
        public static final int screen_title_queue = 2131230799;
        public static final int screen_title_subscriptions = 2131230800;
        public static final int search_hint = 2131230734;
        public static final int search_label = 2131230778;
        public static final int search_load_more = 2131230777;
        public static final int search_no_results_string = 2131230779;
        public static final int search_subscription_display = 2131230746;
        public static final int search_title_prefix = 2131230907;
        public static final int searching = 2131230822;
        public static final int seconds_ago_suffix = 2131230760;
        public static final int seconds_suffix = 2131230755;
        public static final int selection_button_label = 2131230905;
        public static final int send_email_subject = 2131230807;
        public static final int send_episode = 2131230806;
        public static final int share_context_menu = 2131230813;
        public static final int single_episode_text = 2131230748;
        public static final int streaming = 2131230751;
        public static final int subscribe_context_menu = 2131230814;
        public static final int subscribed_programs = 2131230743;
        public static final int subscribed_searches = 2131230744;
        public static final int subscription_all_read = 2131230911;
        public static final int subscription_one_unread_suffix = 2131230910;
        public static final int subscription_unread_suffix = 2131230909;
        public static final int subscriptions_help = 2131230722;
        public static final int summary_auto_download_preference = 2131230826;
        public static final int summary_dialog_refresh_preference = 2131230851;
        public static final int summary_log_usage_preference = 2131230832;
        public static final int title_auto_download_preference = 2131230825;
        public static final int title_cache_preference = 2131230833;
        public static final int title_dialog_refresh_preference = 2131230850;
        public static final int title_log_usage_preference = 2131230831;
        public static final int title_refresh_preference = 2131230835;
        public static final int title_skip_preference = 2131230848;
        public static final int title_software_version = 2131230824;
        public static final int unknown_age = 2131230759;
        public static final int unknown_length = 2131230754;
        public static final int unsubscribe_cancel_button = 2131230880;
        public static final int unsubscribe_confirm_button = 2131230879;
        public static final int unsubscribe_context_menu = 2131230815;
        public static final int unsubscribe_message_end = 2131230878;
        public static final int unsubscribe_message_start = 2131230877;
        public static final int unsubscribe_title = 2131230876;
        public static final int user_agent_name = 2131230938;
        public static final int weeks_ago_suffix = 2131230767;
        public static final int wifi_summary = 2131230830;
        public static final int wifi_title = 2131230829;
    }

    public static final class style {
        public static final int ListenCompoundButton = 2131361792;
        public static final int TextSmall_Dim = 2131361793;
        public static final int Theme_AccountDialog = 2131361794;
    }

    public static final class styleable {
        public static final int[] ListenCompoundButton = new int[]{
                R.attr.textOn,
                R.attr.textOff,
                R.attr.drawableTopOn,
                R.attr.drawableTopOff,
                R.attr.drawableBottomOn,
                R.attr.drawableBottomOff,
                R.attr.drawableLeftOn,
                R.attr.drawableLeftOff,
                R.attr.drawableRightOn,
                R.attr.drawableRightOff
        };

        public static final int ListenCompoundButton_drawableBottomOff = 5;
        public static final int ListenCompoundButton_drawableBottomOn = 4;
        public static final int ListenCompoundButton_drawableLeftOff = 7;
        public static final int ListenCompoundButton_drawableLeftOn = 6;
        public static final int ListenCompoundButton_drawableRightOff = 9;
        public static final int ListenCompoundButton_drawableRightOn = 8;
        public static final int ListenCompoundButton_drawableTopOff = 3;
        public static final int ListenCompoundButton_drawableTopOn = 2;
        public static final int ListenCompoundButton_textOff = 1;
        public static final int ListenCompoundButton_textOn = 0;
    }

    public static final class xml {
        public static final int listen_preferences = 2130968576;
        public static final int searchable = 2130968577;
    }
}
