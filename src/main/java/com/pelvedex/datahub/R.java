package com.pelvedex.datahub;

public final class R {
    public static final class attr {
        public static final int adSize=0x7f010000;
        public static final int adSizes=0x7f010001;
        public static final int adUnitId=0x7f010002;
        public static final int cameraBearing=0x7f010004;
        public static final int cameraTargetLat=0x7f010005;
        public static final int cameraTargetLng=0x7f010006;
        public static final int cameraTilt=0x7f010007;
        public static final int cameraZoom=0x7f010008;
        public static final int mapType=0x7f010003;
        public static final int uiCompass=0x7f010009;
        public static final int uiRotateGestures=0x7f01000a;
        public static final int uiScrollGestures=0x7f01000b;
        public static final int uiTiltGestures=0x7f01000c;
        public static final int uiZoomControls=0x7f01000d;
        public static final int uiZoomGestures=0x7f01000e;
        public static final int useViewLifecycle=0x7f01000f;
        public static final int zOrderOnTop=0x7f010010;
    }
    public static final class color {
        public static final int common_action_bar_splitter=0x7f040009;
        public static final int common_signin_btn_dark_text_default=0x7f040000;
        public static final int common_signin_btn_dark_text_disabled=0x7f040002;
        public static final int common_signin_btn_dark_text_focused=0x7f040003;
        public static final int common_signin_btn_dark_text_pressed=0x7f040001;
        public static final int common_signin_btn_default_background=0x7f040008;
        public static final int common_signin_btn_light_text_default=0x7f040004;
        public static final int common_signin_btn_light_text_disabled=0x7f040006;
        public static final int common_signin_btn_light_text_focused=0x7f040007;
        public static final int common_signin_btn_light_text_pressed=0x7f040005;
        public static final int common_signin_btn_text_dark=0x7f04000e;
        public static final int common_signin_btn_text_light=0x7f04000f;
        public static final int green=0x7f04000b;
        public static final int red=0x7f04000a;
        public static final int blue=0x7f04000c;
        public static final int separator=0x7f04000d;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f080000;
        public static final int activity_vertical_margin=0x7f080001;
    }
    public static final class drawable {
        public static final int bt_pairing=0x7f020000;
        public static final int common_signin_btn_icon_dark=0x7f020001;
        public static final int common_signin_btn_icon_disabled_dark=0x7f020002;
        public static final int common_signin_btn_icon_disabled_focus_dark=0x7f020003;
        public static final int common_signin_btn_icon_disabled_focus_light=0x7f020004;
        public static final int common_signin_btn_icon_disabled_light=0x7f020005;
        public static final int common_signin_btn_icon_focus_dark=0x7f020006;
        public static final int common_signin_btn_icon_focus_light=0x7f020007;
        public static final int common_signin_btn_icon_light=0x7f020008;
        public static final int common_signin_btn_icon_normal_dark=0x7f020009;
        public static final int common_signin_btn_icon_normal_light=0x7f02000a;
        public static final int common_signin_btn_icon_pressed_dark=0x7f02000b;
        public static final int common_signin_btn_icon_pressed_light=0x7f02000c;
        public static final int common_signin_btn_text_dark=0x7f02000d;
        public static final int common_signin_btn_text_disabled_dark=0x7f02000e;
        public static final int common_signin_btn_text_disabled_focus_dark=0x7f02000f;
        public static final int common_signin_btn_text_disabled_focus_light=0x7f020010;
        public static final int common_signin_btn_text_disabled_light=0x7f020011;
        public static final int common_signin_btn_text_focus_dark=0x7f020012;
        public static final int common_signin_btn_text_focus_light=0x7f020013;
        public static final int common_signin_btn_text_light=0x7f020014;
        public static final int common_signin_btn_text_normal_dark=0x7f020015;
        public static final int common_signin_btn_text_normal_light=0x7f020016;
        public static final int common_signin_btn_text_pressed_dark=0x7f020017;
        public static final int common_signin_btn_text_pressed_light=0x7f020018;
        public static final int ic_bluetooth=0x7f020019;
        public static final int ic_drawer=0x7f02001a;
        public static final int ic_expand=0x7f02001b;
        public static final int ic_launcher=0x7f02001c;
        public static final int ic_menu_help=0x7f02001d;
        public static final int ic_menu_revert=0x7f02001e;
        public static final int ic_plusone_medium_off_client=0x7f02001f;
        public static final int ic_plusone_small_off_client=0x7f020020;
        public static final int ic_plusone_standard_off_client=0x7f020021;
        public static final int ic_plusone_tall_off_client=0x7f020022;
        public static final int meter_bar_h=0x7f020023;
        public static final int meter_bar_v=0x7f020024;
        public static final int meter_bulb_blue=0x7f020025;
        public static final int meter_bulb_red=0x7f020026;
        public static final int meter_digital=0x7f020027;
        public static final int meter_gauge_180=0x7f020028;
        public static final int meter_gauge_360=0x7f020029;
        public static final int meters1g=0x7f02002a;
        public static final int meters2g=0x7f02002b;
        public static final int meters3g=0x7f02002c;
        public static final int meters4g=0x7f02002d;
        public static final int meters6g=0x7f02002e;
        public static final int sensor_acceleration=0x7f02002f;
        public static final int sensor_air_pressure=0x7f020030;
        public static final int sensor_baromatic=0x7f020031;
        public static final int sensor_co=0x7f020032;
        public static final int sensor_co2=0x7f020033;
        public static final int sensor_conductivity=0x7f020034;
        public static final int sensor_current=0x7f020035;
        public static final int sensor_distance=0x7f020036;
        public static final int sensor_do2=0x7f020037;
        public static final int sensor_ekg=0x7f020038;
        public static final int sensor_force=0x7f020039;
        public static final int sensor_force_x10=0x7f02003a;
        public static final int sensor_general_input=0x7f02003b;
        public static final int sensor_gps=0x7f02003c;
        public static final int sensor_input=0x7f02003d;
        public static final int sensor_ion=0x7f02003e;
        public static final int sensor_ir=0x7f02003f;
        public static final int sensor_light=0x7f020040;
        public static final int sensor_magnet=0x7f020041;
        public static final int sensor_mic=0x7f020042;
        public static final int sensor_mic_dba=0x7f020043;
        public static final int sensor_mic_v=0x7f020044;
        public static final int sensor_ph=0x7f020045;
        public static final int sensor_prisma=0x7f020046;
        public static final int sensor_respiration=0x7f020047;
        public static final int sensor_rh=0x7f020048;
        public static final int sensor_thermocouple=0x7f020049;
        public static final int sensor_tmp_ext=0x7f02004a;
        public static final int sensor_tmp_int=0x7f02004b;
        public static final int sensor_turbidity=0x7f02004c;
        public static final int sensor_uv=0x7f02004d;
        public static final int sensor_v=0x7f02004e;
        public static final int sensor_v_x10=0x7f02004f;
        public static final int style_pressed=0x7f020050;
        public static final int style_selector_with_transparency=0x7f020051;
        public static final int style_transparent=0x7f020052;
        public static final int toolbar_books=0x7f020053;
        public static final int toolbar_curvefit=0x7f020054;
        public static final int toolbar_download=0x7f020055;
        public static final int toolbar_export=0x7f020056;
        public static final int toolbar_logger=0x7f020057;
        public static final int toolbar_open=0x7f020058;
        public static final int toolbar_run=0x7f020059;
        public static final int toolbar_save=0x7f02005a;
        public static final int toolbar_statistics=0x7f02005b;
        public static final int toolbar_stop=0x7f02005c;
    }
    public static final class id {
        public static final int Bar=0x7f05005d;
        public static final int Line=0x7f05005c;
        public static final int Map=0x7f050065;
        public static final int Meters=0x7f05005f;
        public static final int Meters1=0x7f050060;
        public static final int Meters2=0x7f050061;
        public static final int Meters3=0x7f050062;
        public static final int Meters4=0x7f050063;
        public static final int Meters6=0x7f050064;
        public static final int Table=0x7f05005e;
        public static final int action_connect=0x7f050055;
        public static final int action_delete=0x7f050054;
        public static final int action_disconnect=0x7f050056;
        public static final int action_export=0x7f050067;
        public static final int action_help=0x7f05005b;
        public static final int action_linear_fit=0x7f050058;
        public static final int action_quad_fit=0x7f050059;
        public static final int action_set_map=0x7f050057;
        public static final int action_settings=0x7f05005a;
        public static final int action_stat=0x7f050068;
        public static final int bar_layout=0x7f05001c;
        public static final int bt_back=0x7f050015;
        public static final int bt_device_list=0x7f050014;
        public static final int bt_image=0x7f050013;
        public static final int bt_next=0x7f050016;
        public static final int bt_title=0x7f050012;
        public static final int colorMap=0x7f05002c;
        public static final int curve_color_button=0x7f050034;
        public static final int curve_dots=0x7f050033;
        public static final int curve_line=0x7f050032;
        public static final int curve_sensor_name=0x7f050031;
        public static final int curve_setup_list=0x7f05001d;
        public static final int curve_show_hide=0x7f050030;
        public static final int dismiss_meters=0x7f050029;
        public static final int drawer_layout=0x7f050005;
        public static final int exp_horizontal_layout=0x7f050035;
        public static final int exp_icon1=0x7f050039;
        public static final int exp_icon2=0x7f05003a;
        public static final int exp_icon3=0x7f05003b;
        public static final int exp_icon4=0x7f05003c;
        public static final int exp_icon5=0x7f05003d;
        public static final int exp_icon6=0x7f05003e;
        public static final int exp_rate=0x7f050038;
        public static final int exp_samples=0x7f050037;
        public static final int exp_sensors=0x7f05003f;
        public static final int exp_time=0x7f050036;
        public static final int experiment_table=0x7f05001b;
        public static final int fragment_container_toolbar=0x7f050011;
        public static final int fragment_container_views=0x7f050006;
        public static final int graph_layout=0x7f05001e;
        public static final int hybrid=0x7f050004;
        public static final int imageView123=0x7f05002d;
        public static final int left_drawer=0x7f050007;
        public static final int mapFrag=0x7f05002b;
        public static final int none=0x7f050000;
        public static final int normal=0x7f050001;
        public static final int radioGroup1=0x7f050020;
        public static final int radio_meter_180=0x7f050022;
        public static final int radio_meter_360=0x7f050021;
        public static final int radio_meter_bar_h=0x7f050024;
        public static final int radio_meter_bar_v=0x7f050023;
        public static final int radio_meter_bulb_blue=0x7f050026;
        public static final int radio_meter_bulb_red=0x7f050025;
        public static final int radio_meter_digital=0x7f050027;
        public static final int revert=0x7f050066;
        public static final int satellite=0x7f050002;
        public static final int sensor_icon=0x7f050049;
        public static final int sensor_name=0x7f05004a;
        public static final int sensor_picker=0x7f050028;
        public static final int sensor_spinner=0x7f05001f;
        public static final int sensor_switch=0x7f050048;
        public static final int setup_rate_picker=0x7f050018;
        public static final int setup_samples_picker=0x7f050019;
        public static final int setup_sensor_list=0x7f050017;
        public static final int stat_average=0x7f05004e;
        public static final int stat_max=0x7f05004d;
        public static final int stat_min=0x7f05004c;
        public static final int stat_rate=0x7f050051;
        public static final int stat_samples=0x7f050050;
        public static final int stat_sensor=0x7f05004b;
        public static final int stat_stdv=0x7f05004f;
        public static final int stat_table=0x7f050053;
        public static final int table_footer=0x7f05002f;
        public static final int table_index=0x7f050040;
        public static final int table_list=0x7f05002e;
        public static final int table_s1=0x7f050042;
        public static final int table_s2=0x7f050043;
        public static final int table_s3=0x7f050044;
        public static final int table_s4=0x7f050045;
        public static final int table_s5=0x7f050046;
        public static final int table_s6=0x7f050047;
        public static final int table_time=0x7f050041;
        public static final int terrain=0x7f050003;
        public static final int title=0x7f050052;
        public static final int title1=0x7f05001a;
        public static final int toolbar_activities=0x7f050010;
        public static final int toolbar_curevfit=0x7f05000a;
        public static final int toolbar_download=0x7f05000f;
        public static final int toolbar_export=0x7f05000e;
        public static final int toolbar_open=0x7f050008;
        public static final int toolbar_run=0x7f05000c;
        public static final int toolbar_save=0x7f05000b;
        public static final int toolbar_setup=0x7f050009;
        public static final int toolbar_statistics=0x7f05000d;
        public static final int webPage=0x7f05002a;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f070000;
    }
    public static final class layout {
        public static final int activity_app_main=0x7f030000;
        public static final int bt_wizard=0x7f030001;
        public static final int disc_setup=0x7f030002;
        public static final int experiment_table=0x7f030003;
        public static final int fragment_bar_graph=0x7f030004;
        public static final int fragment_curve_setup=0x7f030005;
        public static final int fragment_line_graph=0x7f030006;
        public static final int fragment_meter_setup=0x7f030007;
        public static final int fragment_meters=0x7f030008;
        public static final int fragment_my_map=0x7f030009;
        public static final int fragment_table=0x7f03000a;
        public static final int fragment_toolbar=0x7f03000b;
        public static final int row_curve_setup=0x7f03000c;
        public static final int row_exp_table=0x7f03000d;
        public static final int row_exp_table_header=0x7f03000e;
        public static final int row_of_table=0x7f03000f;
        public static final int row_setup_sensor=0x7f030010;
        public static final int row_stat_table=0x7f030011;
        public static final int stat_table=0x7f030012;
    }
    public static final class menu {
        public static final int globi_lab=0x7f0a0000;
        public static final int line_graph=0x7f0a0001;
    }
    public static final class string {
        public static final int _connecting_=0x7f0600e9;
        public static final int _d_samples=0x7f0600d4;
        public static final int _s_=0x7f0600d7;
        public static final int action_connect=0x7f060021;
        public static final int action_connect_ward=0x7f060023;
        public static final int action_delete=0x7f060022;
        public static final int action_delete_ward=0x7f060024;
        public static final int action_export=0x7f060026;
        public static final int action_linear_fit=0x7f060028;
        public static final int action_quad_fit=0x7f060029;
        public static final int action_set_map=0x7f060025;
        public static final int action_settings=0x7f06001f;
        public static final int action_stat=0x7f060027;
        public static final int and_the_screen_will_show_bt_pairing=0x7f060112;
        public static final int annotation_options=0x7f0600f6;
        public static final int app_name=0x7f06001b;
        public static final int app_name_ward=0x7f06001c;
        public static final int are_you_sure_=0x7f0600ce;
        public static final int are_you_sure_you_want_to_close_=0x7f06011c;
        public static final int auth_client_needs_enabling_title=0x7f060015;
        public static final int auth_client_needs_installation_title=0x7f060016;
        public static final int auth_client_needs_update_title=0x7f060017;
        public static final int auth_client_play_services_err_notification_msg=0x7f060018;
        public static final int auth_client_requested_by_msg=0x7f060019;
        public static final int auth_client_using_bad_version_title=0x7f060014;
        public static final int average=0x7f060100;
        public static final int back=0x7f0600cb;
        public static final int bluetooth=0x7f06002a;
        public static final int bluetooth_pairing_wizard=0x7f06010d;
        public static final int bluetooth_wizard=0x7f0600ee;
        public static final int cancel=0x7f0600d0;
        public static final int cannot_open_file_=0x7f0600ef;
        public static final int cannot_set_while_running=0x7f0600c4;
        public static final int cannot_set_while_running_ward=0x7f0600c6;
        public static final int cannot_set_while_setting=0x7f0600c5;
        public static final int cannot_set_while_setting_ward=0x7f0600c7;
        public static final int cannot_start_logging_logger_memory_is_full_=0x7f0600eb;
        public static final int cannot_start_logging_please_charge_the_logger_=0x7f0600ea;
        public static final int change_color=0x7f0600f1;
        public static final int choose_a_name_for_the_experiment=0x7f0600e7;
        public static final int choose_experiment=0x7f060103;
        public static final int choose_from_gallery=0x7f06011b;
        public static final int color=0x7f0600cd;
        public static final int common_google_play_services_enable_button=0x7f060006;
        public static final int common_google_play_services_enable_text=0x7f060005;
        public static final int common_google_play_services_enable_title=0x7f060004;
        public static final int common_google_play_services_install_button=0x7f060003;
        public static final int common_google_play_services_install_text_phone=0x7f060001;
        public static final int common_google_play_services_install_text_tablet=0x7f060002;
        public static final int common_google_play_services_install_title=0x7f060000;
        public static final int common_google_play_services_invalid_account_text=0x7f06000c;
        public static final int common_google_play_services_invalid_account_title=0x7f06000b;
        public static final int common_google_play_services_network_error_text=0x7f06000a;
        public static final int common_google_play_services_network_error_title=0x7f060009;
        public static final int common_google_play_services_unknown_issue=0x7f06000d;
        public static final int common_google_play_services_unsupported_date_text=0x7f060010;
        public static final int common_google_play_services_unsupported_text=0x7f06000f;
        public static final int common_google_play_services_unsupported_title=0x7f06000e;
        public static final int common_google_play_services_update_button=0x7f060011;
        public static final int common_google_play_services_update_text=0x7f060008;
        public static final int common_google_play_services_update_title=0x7f060007;
        public static final int common_signin_button_text=0x7f060012;
        public static final int common_signin_button_text_long=0x7f060013;
        public static final int connected_to_=0x7f0600e1;
        public static final int crash_toast_text=0x7f0600c8;
        public static final int crash_toast_text_ward=0x7f0600c9;
        public static final int curve_setup=0x7f060105;
        public static final int d1=0x7f0600db;
        public static final int d2=0x7f0600dc;
        public static final int d3=0x7f0600dd;
        public static final int d4=0x7f0600de;
        public static final int d6=0x7f0600df;
        public static final int datahub_activities=0x7f060107;
        public static final int delete=0x7f0600fa;
        public static final int delete_annotation=0x7f0600f8;
        public static final int delete_s_=0x7f0600f9;
        public static final int desc=0x7f0600da;
        public static final int disconnect_=0x7f0600f0;
        public static final int done=0x7f0600cc;
        public static final int download_in_progress_=0x7f0600ed;
        public static final int downloading_experiment=0x7f0600ec;
        public static final int drawer_close=0x7f06001e;
        public static final int drawer_open=0x7f06001d;
        public static final int erase_experiments=0x7f0600e3;
        public static final int experiment_statistics=0x7f0600fc;
        public static final int experiments_gallery=0x7f060108;
        public static final int find_more_devices_=0x7f0600e2;
        public static final int globilab_activities=0x7f060106;
        public static final int hour=0x7f060121;
        public static final int humidity_rh_=0x7f0600d9;
        public static final int in_order_to_fit_a_curve_set_exactly_two_markers_on_a_graph=0x7f0600e4;
        public static final int install=0x7f060118;
        public static final int linear=0x7f0600f3;
        public static final int location_client_powered_by_google=0x7f06001a;
        public static final int logger_setup=0x7f060104;
        public static final int lost_connection_to_=0x7f0600e0;
        public static final int mSec=0x7f06011f;
        public static final int maximum=0x7f0600ff;
        public static final int meter_setup=0x7f060102;
        public static final int minimum=0x7f0600fe;
        public static final int minute=0x7f060120;
        public static final int my_experiment=0x7f0600e5;
        public static final int my_experiments=0x7f06010a;
        public static final int next=0x7f0600ca;
        public static final int no=0x7f06011d;
        public static final int pair=0x7f060114;
        public static final int pdf_viewer=0x7f060119;
        public static final int pick_a_color=0x7f060116;
        public static final int please_install_an_app_to_view_pdf_file=0x7f060117;
        public static final int press_and_hold_the_logger_scroll_key=0x7f060110;
        public static final int press_pair_to_pair_device=0x7f060113;
        public static final int quadratic=0x7f0600f4;
        public static final int rate=0x7f0600d2;
        public static final int rate_1000_per_sec=0x7f060037;
        public static final int rate_100_per_sec=0x7f060035;
        public static final int rate_10_per_sec=0x7f060033;
        public static final int rate_1_per_min=0x7f060031;
        public static final int rate_1_per_sec=0x7f060032;
        public static final int rate_25K_per_sec=0x7f060038;
        public static final int rate_25_per_sec=0x7f060034;
        public static final int rate_500_per_sec=0x7f060036;
        public static final int rate_manual=0x7f060030;
        public static final int rate_s=0x7f0600d5;
        public static final int samples=0x7f0600d3;
        public static final int samples_10=0x7f060039;
        public static final int samples_100=0x7f06003a;
        public static final int samples_1000=0x7f06003b;
        public static final int samples_10000=0x7f06003c;
        public static final int samples_30000=0x7f06003d;
        public static final int save=0x7f0600e8;
        public static final int save_experiment=0x7f0600e6;
        public static final int searching_for_loggers_=0x7f06010e;
        public static final int sec=0x7f06011e;
        public static final int select_a_logger_for_pairing=0x7f06010f;
        public static final int select_curve_fit_type=0x7f0600f2;
        public static final int select_sensor=0x7f06010c;
        public static final int select_sensor_for_meter=0x7f0600c3;
        public static final int sensor=0x7f0600fd;
        public static final int sensor_name_3d_accelerometer=0x7f06003e;
        public static final int sensor_name_O2_gas=0x7f0600a0;
        public static final int sensor_name_ORP=0x7f0600a2;
        public static final int sensor_name_acceleration=0x7f060040;
        public static final int sensor_name_acceleration_x=0x7f060041;
        public static final int sensor_name_acceleration_y=0x7f060042;
        public static final int sensor_name_acceleration_z=0x7f060043;
        public static final int sensor_name_air_pressure=0x7f060045;
        public static final int sensor_name_amb_temp=0x7f0600aa;
        public static final int sensor_name_android_acceleration=0x7f060049;
        public static final int sensor_name_android_acceleration_x=0x7f06004a;
        public static final int sensor_name_android_acceleration_y=0x7f06004b;
        public static final int sensor_name_android_acceleration_z=0x7f06004c;
        public static final int sensor_name_android_light=0x7f06004d;
        public static final int sensor_name_android_pitch=0x7f060050;
        public static final int sensor_name_android_sound_level=0x7f06004f;
        public static final int sensor_name_android_temperature=0x7f06004e;
        public static final int sensor_name_anemometer=0x7f060047;
        public static final int sensor_name_barometer=0x7f060052;
        public static final int sensor_name_blood_pressure=0x7f060056;
        public static final int sensor_name_charge_100=0x7f060058;
        public static final int sensor_name_co=0x7f060063;
        public static final int sensor_name_co2=0x7f060065;
        public static final int sensor_name_co2_10000=0x7f060066;
        public static final int sensor_name_co2_100000=0x7f060067;
        public static final int sensor_name_colorimeter=0x7f06005a;
        public static final int sensor_name_colorimeter_blue=0x7f06005d;
        public static final int sensor_name_colorimeter_green=0x7f06005c;
        public static final int sensor_name_colorimeter_red=0x7f06005b;
        public static final int sensor_name_conductivity=0x7f06006a;
        public static final int sensor_name_conductivity_200=0x7f06005f;
        public static final int sensor_name_conductivity_2000=0x7f060060;
        public static final int sensor_name_conductivity_20000=0x7f060061;
        public static final int sensor_name_current=0x7f06006c;
        public static final int sensor_name_dissolved_oxygen=0x7f060070;
        public static final int sensor_name_distance=0x7f06006e;
        public static final int sensor_name_ekg=0x7f060073;
        public static final int sensor_name_electrode_amplifier=0x7f060075;
        public static final int sensor_name_ext_temp=0x7f0600ab;
        public static final int sensor_name_external_analog=0x7f060077;
        public static final int sensor_name_flow_rate=0x7f060079;
        public static final int sensor_name_force_10=0x7f06007c;
        public static final int sensor_name_force_5=0x7f06007d;
        public static final int sensor_name_force_50=0x7f06007b;
        public static final int sensor_name_gas_pressure=0x7f06007f;
        public static final int sensor_name_gps=0x7f060081;
        public static final int sensor_name_gps_angle=0x7f060087;
        public static final int sensor_name_gps_latitude=0x7f060083;
        public static final int sensor_name_gps_longitude=0x7f060082;
        public static final int sensor_name_gps_speed=0x7f060085;
        public static final int sensor_name_heart_rate=0x7f060089;
        public static final int sensor_name_heart_wave=0x7f06008b;
        public static final int sensor_name_humidity=0x7f06008d;
        public static final int sensor_name_humidty=0x7f06008f;
        public static final int sensor_name_ir=0x7f060091;
        public static final int sensor_name_light=0x7f060093;
        public static final int sensor_name_light_15000=0x7f060096;
        public static final int sensor_name_light_600=0x7f060094;
        public static final int sensor_name_light_6000=0x7f060095;
        public static final int sensor_name_magnetic_field_0_2=0x7f06009c;
        public static final int sensor_name_magnetic_field_0_3=0x7f06009b;
        public static final int sensor_name_magnetic_field_10=0x7f060099;
        public static final int sensor_name_magnetic_field_6_4=0x7f06009a;
        public static final int sensor_name_microphone=0x7f06009e;
        public static final int sensor_name_ph=0x7f0600a4;
        public static final int sensor_name_photogate=0x7f0600b0;
        public static final int sensor_name_pulse=0x7f0600b2;
        public static final int sensor_name_relative_humidity=0x7f06008e;
        public static final int sensor_name_respiration=0x7f0600b3;
        public static final int sensor_name_salnity=0x7f0600b5;
        public static final int sensor_name_soil_moisture=0x7f0600b9;
        public static final int sensor_name_sound=0x7f0600a6;
        public static final int sensor_name_sound_level=0x7f0600a7;
        public static final int sensor_name_spirometer=0x7f0600b7;
        public static final int sensor_name_temperature=0x7f0600a9;
        public static final int sensor_name_thermocouple=0x7f0600ac;
        public static final int sensor_name_turbidity=0x7f0600ae;
        public static final int sensor_name_uv=0x7f0600bb;
        public static final int sensor_name_uva=0x7f0600bd;
        public static final int sensor_name_uvb=0x7f0600be;
        public static final int sensor_name_voltage=0x7f0600c0;
        public static final int sensor_name_voltage_low=0x7f0600c2;
        public static final int sensor_unit_3d_accelerometer=0x7f06003f;
        public static final int sensor_unit_O2_gas=0x7f0600a1;
        public static final int sensor_unit_ORP=0x7f0600a3;
        public static final int sensor_unit_acceleration=0x7f060044;
        public static final int sensor_unit_air_pressure=0x7f060046;
        public static final int sensor_unit_android_pitch=0x7f060051;
        public static final int sensor_unit_anemometer=0x7f060048;
        public static final int sensor_unit_barometer=0x7f060053;
        public static final int sensor_unit_barometer_atm=0x7f060055;
        public static final int sensor_unit_barometer_kpa=0x7f060054;
        public static final int sensor_unit_blood_pressure=0x7f060057;
        public static final int sensor_unit_charge_100=0x7f060059;
        public static final int sensor_unit_co=0x7f060064;
        public static final int sensor_unit_co2=0x7f060068;
        public static final int sensor_unit_co2_ppm=0x7f060069;
        public static final int sensor_unit_colorimeter=0x7f06005e;
        public static final int sensor_unit_conductivity=0x7f06006b;
        public static final int sensor_unit_conductivity_us=0x7f060062;
        public static final int sensor_unit_current=0x7f06006d;
        public static final int sensor_unit_dissolved_oxygen=0x7f060071;
        public static final int sensor_unit_dissolved_oxygen_mg_L=0x7f060072;
        public static final int sensor_unit_distance=0x7f06006f;
        public static final int sensor_unit_ekg=0x7f060074;
        public static final int sensor_unit_electrode_amplifier=0x7f060076;
        public static final int sensor_unit_external_analog=0x7f060078;
        public static final int sensor_unit_flow_rate=0x7f06007a;
        public static final int sensor_unit_force=0x7f06007e;
        public static final int sensor_unit_gas_pressure=0x7f060080;
        public static final int sensor_unit_gps_angle=0x7f060088;
        public static final int sensor_unit_gps_longlat=0x7f060084;
        public static final int sensor_unit_gps_speed=0x7f060086;
        public static final int sensor_unit_heart_rate=0x7f06008a;
        public static final int sensor_unit_heart_wave=0x7f06008c;
        public static final int sensor_unit_humidity=0x7f060090;
        public static final int sensor_unit_ir=0x7f060092;
        public static final int sensor_unit_light=0x7f060097;
        public static final int sensor_unit_light_lux=0x7f060098;
        public static final int sensor_unit_magnetic_field=0x7f06009d;
        public static final int sensor_unit_microphone=0x7f06009f;
        public static final int sensor_unit_ph=0x7f0600a5;
        public static final int sensor_unit_photogate=0x7f0600b1;
        public static final int sensor_unit_respiration=0x7f0600b4;
        public static final int sensor_unit_salinity=0x7f0600b6;
        public static final int sensor_unit_soil_moisture=0x7f0600ba;
        public static final int sensor_unit_sound=0x7f0600a8;
        public static final int sensor_unit_spirometer=0x7f0600b8;
        public static final int sensor_unit_temperature=0x7f0600ad;
        public static final int sensor_unit_turbidity=0x7f0600af;
        public static final int sensor_unit_uv=0x7f0600bc;
        public static final int sensor_unit_uv_vernier=0x7f0600bf;
        public static final int sensor_unit_voltage=0x7f0600c1;
        public static final int sensors=0x7f0600d1;
        public static final int set_text=0x7f0600f7;
        public static final int show_experiments_gallery=0x7f06010b;
        public static final int show_my_experiments=0x7f060109;
        public static final int standard_deviation=0x7f060101;
        public static final int take_photo=0x7f06011a;
        public static final int the_logger_will_produce_a_long_beep=0x7f060111;
        public static final int time=0x7f0600d6;
        public static final int time_s_=0x7f0600d8;
        public static final int unable_to_connect_device_=0x7f0600fb;
        public static final int val_=0x7f0600f5;
        public static final int view_bar=0x7f06002c;
        public static final int view_line=0x7f06002b;
        public static final int view_map=0x7f06002f;
        public static final int view_meters=0x7f06002e;
        public static final int view_table=0x7f06002d;
        public static final int when_requested_enter_the_code_1234=0x7f060115;
        public static final int yes=0x7f0600cf;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090000;
        public static final int AppTheme=0x7f090001;
    }
    public static final class styleable {
        /** Attributes that can be used with a AdsAttrs.
           @see #AdsAttrs_adSize
           @see #AdsAttrs_adSizes
           @see #AdsAttrs_adUnitId
         */
        public static final int[] AdsAttrs = {
            0x7f010000, 0x7f010001, 0x7f010002
        };
        /**
          <p>This symbol is the offset where the {@link com.pelvedex.datahub.R.attr#adSize}
          attribute's value can be found in the {@link #AdsAttrs} array.
        */
        public static final int AdsAttrs_adSize = 0;
        /**
          <p>This symbol is the offset where the {@link com.pelvedex.datahub.R.attr#adSizes}
          attribute's value can be found in the {@link #AdsAttrs} array.
        */
        public static final int AdsAttrs_adSizes = 1;
        /**
          <p>This symbol is the offset where the {@link com.pelvedex.datahub.R.attr#adUnitId}
          attribute's value can be found in the {@link #AdsAttrs} array.
        */
        public static final int AdsAttrs_adUnitId = 2;
        /** Attributes that can be used with a MapAttrs.
           @see #MapAttrs_cameraBearing
           @see #MapAttrs_cameraTargetLat
           @see #MapAttrs_cameraTargetLng
           @see #MapAttrs_cameraTilt
           @see #MapAttrs_cameraZoom
           @see #MapAttrs_mapType
           @see #MapAttrs_uiCompass
           @see #MapAttrs_uiRotateGestures
           @see #MapAttrs_uiScrollGestures
           @see #MapAttrs_uiTiltGestures
           @see #MapAttrs_uiZoomControls
           @see #MapAttrs_uiZoomGestures
           @see #MapAttrs_useViewLifecycle
           @see #MapAttrs_zOrderOnTop
         */
        public static final int[] MapAttrs = {
            0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007,
            0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c,
            0x7f01000d, 0x7f01000e, 0x7f01000f, 0x7f010010
        };
        /**
          <p>This symbol is the offset where the {@link com.pelvedex.datahub.R.attr#cameraBearing}
          attribute's value can be found in the {@link #MapAttrs} array.
        */
        public static final int MapAttrs_cameraBearing = 1;
        /**
          <p>This symbol is the offset where the {@link com.pelvedex.datahub.R.attr#cameraTargetLat}
          attribute's value can be found in the {@link #MapAttrs} array.
        */
        public static final int MapAttrs_cameraTargetLat = 2;
        /**
          <p>This symbol is the offset where the {@link com.pelvedex.datahub.R.attr#cameraTargetLng}
          attribute's value can be found in the {@link #MapAttrs} array.
        */
        public static final int MapAttrs_cameraTargetLng = 3;
        /**
          <p>This symbol is the offset where the {@link com.pelvedex.datahub.R.attr#cameraTilt}
          attribute's value can be found in the {@link #MapAttrs} array.
        */
        public static final int MapAttrs_cameraTilt = 4;
        /**
          <p>This symbol is the offset where the {@link com.pelvedex.datahub.R.attr#cameraZoom}
          attribute's value can be found in the {@link #MapAttrs} array.
        */
        public static final int MapAttrs_cameraZoom = 5;
        /**
          <p>This symbol is the offset where the {@link com.pelvedex.datahub.R.attr#mapType}
          attribute's value can be found in the {@link #MapAttrs} array.
        */
        public static final int MapAttrs_mapType = 0;
        /**
          <p>This symbol is the offset where the {@link com.pelvedex.datahub.R.attr#uiCompass}
          attribute's value can be found in the {@link #MapAttrs} array.
        */
        public static final int MapAttrs_uiCompass = 6;
        /**
          <p>This symbol is the offset where the {@link com.pelvedex.datahub.R.attr#uiRotateGestures}
          attribute's value can be found in the {@link #MapAttrs} array.
        */
        public static final int MapAttrs_uiRotateGestures = 7;
        /**
          <p>This symbol is the offset where the {@link com.pelvedex.datahub.R.attr#uiScrollGestures}
          attribute's value can be found in the {@link #MapAttrs} array.
        */
        public static final int MapAttrs_uiScrollGestures = 8;
        /**
          <p>This symbol is the offset where the {@link com.pelvedex.datahub.R.attr#uiTiltGestures}
          attribute's value can be found in the {@link #MapAttrs} array.
        */
        public static final int MapAttrs_uiTiltGestures = 9;
        /**
          <p>This symbol is the offset where the {@link com.pelvedex.datahub.R.attr#uiZoomControls}
          attribute's value can be found in the {@link #MapAttrs} array.
        */
        public static final int MapAttrs_uiZoomControls = 10;
        /**
          <p>This symbol is the offset where the {@link com.pelvedex.datahub.R.attr#uiZoomGestures}
          attribute's value can be found in the {@link #MapAttrs} array.
        */
        public static final int MapAttrs_uiZoomGestures = 11;
        /**
          <p>This symbol is the offset where the {@link com.pelvedex.datahub.R.attr#useViewLifecycle}
          attribute's value can be found in the {@link #MapAttrs} array.
        */
        public static final int MapAttrs_useViewLifecycle = 12;
        /**
          <p>This symbol is the offset where the {@link com.pelvedex.datahub.R.attr#zOrderOnTop}
          attribute's value can be found in the {@link #MapAttrs} array.
        */
        public static final int MapAttrs_zOrderOnTop = 13;
    }
}
