package com.example.temprature;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2130837506;
        public static int purple_200 = 2130837511;
        public static int purple_500 = 2130837512;
        public static int purple_700 = 2130837513;
        public static int teal_200 = 2130837514;
        public static int teal_700 = 2130837515;
        public static int white = 2130837518;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2130968583;
        public static int ic_launcher_foreground = 2130968584;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher_round = 2131230722;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131296257;
        public static int guide_title = 2131296274;
        public static int guide_content = 2131296275;
        public static int guide_step_1 = 2131296270;
        public static int guide_step_2 = 2131296271;
        public static int guide_step_3 = 2131296272;
        public static int guide_step_4 = 2131296273;
        public static int toast_connecting = 2131296346;
        public static int toast_connection_failed = 2131296347;
        public static int toast_connection_lost = 2131296348;
    }

    public static final class style {
        private style() {}

        public static int Theme_Température = 2131361802;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;
    }
}
