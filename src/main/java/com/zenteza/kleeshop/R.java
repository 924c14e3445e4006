package com.zenteza.kleeshop;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int ic_launcher_background = 2131034205;
    }

    public static final class id {
        private id() {}

        public static final int webViewG = 2131231162;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 2131558400;

        public static final int ic_launcher_foreground = 2131558401;

        public static final int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() {}

        public static final int badDateFormat = 2131755037;

        public static final int bugReportSended = 2131755044;

        public static final int com_google_firebase_crashlytics_mapping_file_id = 2131755049;

        public static final int fatalError = 2131755056;

        public static final int gcm_defaultSenderId = 2131755057;

        public static final int google_api_key = 2131755058;

        public static final int google_app_id = 2131755059;

        public static final int google_crash_reporting_api_key = 2131755060;

        public static final int google_storage_bucket = 2131755061;

        public static final int invalidDir = 2131755064;

        public static final int invalidFile = 2131755065;

        public static final int project_id = 2131755172;

        public static final int systemError = 2131755180;

        public static final int systemUpdateRequired = 2131755181;

        public static final int userError = 2131755182;

        public static final int verifySDCard = 2131755183;
    }

    public static final class style {
        private style() {}

        public static final int AppTheme = 2131820555;
    }

    public static final class xml {
        private xml() {}

        public static final int file_paths = 2131951616;
    }
}
