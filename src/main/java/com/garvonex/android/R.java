package com.garvonex.android;

/**
 * Application resources.
 */
public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f020002;
        private color() {}
        public static int pink_100 = 0x7f020007;
        public static int pink_300 = 0x7f020008;
        public static int pink_500 = 0x7f020009;
        public static int white = 0x7f02000c;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f040007;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0003;
        public static int api_base_url = 0x7f0a0004;
    }

    public static final class style {
        private style() {}
        public static int Theme_GarvoNex = 0x7f0b0009;
    }

    public static final class xml {
        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;
        public static int file_paths = 0x7f0d0002;
        public static int network_security_config = 0x7f0d0003;
        private xml() {}
    }
}
