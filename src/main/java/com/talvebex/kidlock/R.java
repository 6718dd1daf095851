package com.talvebex.kidlock;

public final class R {

    public static final class drawable {
        public static int ic_launcher = 2131165277;
        public static int wechat_qr = 2131165294;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131558432;
        public static int admin_label = 2131558430;
        public static int admin_desc = 2131558429;
        public static int a11y_label = 2131558401;
        public static int a11y_desc = 2131558400;
        private string() {}
    }

    public static final class style {
        public static int Theme_KidLock = 2131624202;
        private style() {}
    }

    public static final class xml {
        public static int device_admin = 2131755009;
        public static int accessibility_config = 2131755008;
        public static int file_paths = 2131755010;
        private xml() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034165;
        private color() {}
    }

    private R() {}
}
