package com.solberel.monitorx_app;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int android12splash = 2131165263;
        public static int background = 2131165268;
        public static int icon = 2131165304;
        public static int launch_background = 2131165305;
        public static int splash = 2131165339;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int launcher_icon = 2131492865;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int msg = 2131558401;

        private raw() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131689637;
        public static int NormalTheme = 2131689638;

        private style() {
        }
    }

}
