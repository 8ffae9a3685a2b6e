package ru.zennoza.study;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int brand_mark = 0x7f010000;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f020000;
    }
    public static final class style {
        private style() {}
        public static int FocusTheme = 0x7f030000;
        public static int FocusThemeBase = 0x7f030001;
        public static int FocusThemeDark = 0x7f030002;
        public static int FocusThemeDarkBase = 0x7f030003;
    }
    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f040000;
    }
}
