package auto.whiterhino.wrsdk;

/** @noinspection ALL*/
public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int cs_switchHeight = 2130903353;

        public static int cs_switchWidth = 2130903354;

        public static int cs_textOn = 2130903358;

        public static int cs_textOff = 2130903357;

        public static int cs_iconOn = 2130903349;

        public static int cs_iconOff = 2130903348;

        public static int cs_iconTintOn = 2130903352;

        public static int cs_iconTintOff = 2130903351;

        public static int cs_iconPadding = 2130903350;

        public static int cs_textSize = 2130903359;

        public static int cs_textColorOn = 2130903356;

        public static int cs_textColorOff = 2130903355;

        public static int cs_thumbColorOn = 2130903361;

        public static int cs_thumbColorOff = 2130903360;

        public static int cs_trackColorOn = 2130903363;

        public static int cs_trackColorOff = 2130903362;

        public static int iconSize = 2130903550;

        public static int iconRatio = 2130903549;

        public static int textSize = 2130904082;

        public static int buttonText = 2130903174;

        public static int buttonIcon = 2130903169;

        public static int autoAdjustTextSize = 2130903097;

        public static int android_checked = 2130903087;
    }

    public static final class color {
        private color() {}

        public static int black = 2131034145;

        public static int switch_color = 2131034723;

        public static int control_pad_pressed_blue = 2131034174;
    }

    public static final class dimen {
        private dimen() {}

        public static int fab_margin = 2131099795;

        public static int default_text_size = 2131099744;
    }

    public static final class drawable {
        private drawable() {}

        public static int steering_wheel = 2131165400;

        public static int ic_power_settings_new = 2131165328;

        public static int ic_wifi_signal = 2131165333;

        public static int dialog_background = 2131165294;

        public static int button_exit_background = 2131165283;

        public static int bg_circle_icon = 2131165272;

        public static int speed_mode_icon = 2131165399;

        public static int control_pad_horizontal = 2131165287;

        public static int control_pad_vertical = 2131165288;

        public static int control_logo = 2131165286;

        public static int vehicle_info_bg = 2131165406;

        public static int rounded_corners_background = 2131165398;

        public static int direction_back = 2131165300;

        public static int ic_open_door = 2131165327;

        public static int warning_background = 2131165407;

        public static int button_white_rounded = 2131165285;

        public static int functions_container_bg = 2131165301;

        public static int ic_car_placeholder = 2131165312;

        public static int grid_item_background = 2131165303;

        public static int ic_start = 2131165331;

        public static int direc_right = 2131165299;

        public static int direc_left = 2131165298;

        public static int ic_rino_logo = 2131165330;

        public static int icon_safeguard = 2131165337;

        public static int ic_lock = 2131165319;

        public static int icon_key = 2131165336;

        public static int ic_window = 2131165334;

        public static int ic_trip = 2131165332;

        public static int dialog_button_negative_background = 2131165295;

        public static int direc_forward = 2131165297;

        public static int ic_location = 2131165318;

        public static int ic_air_condition = 2131165304;

        public static int ic_light = 2131165317;

        public static int vehicle_icon = 2131165405;

        public static int ic_back = 2131165305;

        public static int dialog_button_positive_background = 2131165296;

        public static int button_selector = 2131165284;

        public static int ic_remote_control = 2131165329;

        public static int icon_bluetooth = 2131165335;

        public static int gradient_control_background = 2131165302;
    }

    public static final class id {
        private id() {}

        public static int switch_accel = 2131231211;

        public static int dialog_icon = 2131230916;

        public static int right_control_container = 2131231143;

        public static int left_control_container = 2131231026;

        public static int btn_bluetooth_control = 2131230838;

        public static int button_exit = 2131230849;

        public static int button_panel = 2131230850;

        public static int right_buttons_container = 2131231142;

        public static int btn_negative = 2131230840;

        public static int grid_item_name = 2131230982;

        public static int control_pad_right_rotated = 2131230894;

        public static int car_number = 2131230855;

        public static int drive_mode_text = 2131230934;

        public static int main_content_area = 2131231035;

        public static int text_container = 2131231239;

        public static int tv_warning_message = 2131231271;

        public static int text_instruction = 2131231243;

        public static int icon_container = 2131230996;

        public static int back_button = 2131230808;

        public static int text_ping = 2131231244;

        public static int switch_safety = 2131231212;

        public static int vehicle_name = 2131231289;

        public static int btn_text = 2131230847;

        public static int btn_icon = 2131230839;

        public static int btn_positive = 2131230842;

        public static int vehicle_image_view = 2131231287;

        public static int title_bar = 2131231254;

        public static int switch_steering = 2131231213;

        public static int control_pad_up = 2131230895;

        public static int grid_item_icon = 2131230981;

        public static int center_info_block = 2131230861;

        public static int cabinet_status = 2131230851;

        public static int title_text = 2131231256;

        public static int vehicle_power_status = 2131231290;

        public static int logo_image = 2131231034;

        public static int vehicle_info_container = 2131231288;

        public static int dialog_title = 2131230918;

        public static int functions_container = 2131230975;

        public static int btn_power_toggle = 2131230843;

        public static int dialog_message = 2131230917;

        public static int control_pad_down = 2131230892;

        public static int bottom_content_container = 2131230817;

        public static int control_bg = 2131230891;

        public static int vehicle_vin = 2131231291;

        public static int btn_open_door = 2131230841;

        public static int control_pad_left_rotated = 2131230893;

        public static int vehicle_image = 2131231286;
    }

    public static final class layout {
        private layout() {}

        public static int custom_button = 2131427359;

        public static int grid_item = 2131427377;

        public static int activity_wrdetail_page = 2131427358;

        public static int activity_wr_control = 2131427357;

        public static int custom_button_content = 2131427360;

        public static int layout_custom_dialog = 2131427382;
    }

    public static final class string {
        private string() {}

        public static int lorem_ipsum = 2131624001;

        public static int left_control = 2131624000;

        public static int down_control = 2131623986;

        public static int previous = 2131624083;

        public static int first_fragment_label = 2131623993;

        public static int right_control = 2131624086;

        public static int second_fragment_label = 2131624088;

        public static int up_control = 2131624095;

        public static int next = 2131624074;

        public static int title_activity_wrcontrol_page = 2131624094;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_SDKTestApplication = 2131689582;

        public static int Theme_SDKTestApplication = 2131690086;
    }

    public static final class styleable {
        public static int CustomButton_textSize = 5;

        public static int CustomButton_iconSize = 4;

        public static int CustomButton_iconRatio = 3;

        public static int CustomButton_buttonText = 2;

        public static int CustomButton_buttonIcon = 1;

        public static int CustomButton_autoAdjustTextSize = 0;

        public static int CustomSwitch_cs_iconOff = 1;

        public static int CustomSwitch_cs_iconOn = 2;

        public static int CustomSwitch_cs_iconPadding = 3;

        public static int CustomSwitch_cs_iconTintOff = 4;

        public static int CustomSwitch_cs_iconTintOn = 5;

        public static int CustomSwitch_cs_switchHeight = 6;

        public static int CustomSwitch_cs_switchWidth = 7;

        public static int CustomSwitch_cs_textColorOff = 8;

        public static int CustomSwitch_cs_textColorOn = 9;

        public static int CustomSwitch_cs_textOff = 10;

        public static int CustomSwitch_cs_textOn = 11;

        public static int CustomSwitch_cs_textSize = 12;

        public static int CustomSwitch_cs_thumbColorOff = 13;

        public static int CustomSwitch_cs_thumbColorOn = 14;

        public static int CustomSwitch_cs_trackColorOff = 15;

        public static int CustomSwitch_cs_trackColorOn = 16;

        public static int CustomSwitch_android_checked = 0;

        public static int[] CustomButton = new int[] {
                2130903097, 2130903169, 2130903174, 2130903549, 2130903550, 2130904082
        };

        private styleable() {}

        public static int[] CustomSwitch = new int[] {
                2130903087, 2130903348, 2130903349, 2130903350, 2130903351, 2130903352,
                2130903353, 2130903354, 2130903355, 2130903356, 2130903357, 2130903358,
                2130903359, 2130903360, 2130903361, 2130903362, 2130903363
        };
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 2131820546;
    }
}
