package auto.whiterhino.opensdk;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int purple_200 = 2131034713;
        public static int purple_500 = 2131034714;
        public static int purple_700 = 2131034715;
        public static int teal_200 = 2131034730;
        public static int teal_700 = 2131034731;
        public static int white = 2131034739;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165315;
        public static int ic_launcher_foreground = 2131165316;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnDeInit = 2131230832;
        public static int btnInit = 2131230833;
        public static int btnJumpControl = 2131230834;
        public static int btnOpenCabinet = 2131230835;
        public static int btnOpenDetail = 2131230836;
        public static int btnUpdateToken = 2131230837;
        public static int etAppKey = 2131230951;
        public static int etToken = 2131230952;
        public static int etUpdateToken = 2131230953;
        public static int etVin = 2131230954;
        public static int layoutUpdateToken = 2131231023;
        public static int output_textview = 2131231115;
        public static int tvInitStatus = 2131231269;
        public static int tvVinLabel = 2131231270;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131623964;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_SDKTestApplication = 2131690086;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131820544;
        public static int data_extraction_rules = 2131820545;

        private xml() {
        }
    }
}
