package com.belteto.maintenance.pilot;

public final class R {
    private R() {
    }

    public static final class bool {
        public static int screen_protection_default = 2130968578;

        private bool() {
        }
    }

    public static final class color {
        public static int colorAccent = 2131034155;

        public static int colorPrimary = 2131034156;

        public static int colorPrimaryDark = 2131034157;

        public static int ic_launcher_background = 2131034168;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165279;

        public static int ic_launcher_foreground = 2131165280;

        public static int splash = 2131165295;

        private drawable() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427357;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        public static int ic_launcher_foreground = 2131492865;

        public static int ic_launcher_round = 2131492866;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131623969;

        public static int custom_url_scheme = 2131623977;

        public static int nexo_default_update_source = 2131623978;

        public static int package_name = 2131623980;

        public static int title_activity_main = 2131623983;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131689477;

        public static int AppTheme_NoActionBar = 2131689478;

        public static int AppTheme_NoActionBarLaunch = 2131689479;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2131820544;

        public static int data_extraction_rules = 2131820545;

        public static int file_paths = 2131820546;

        public static int update_paths = 2131820547;

        private xml() {
        }
    }
}
