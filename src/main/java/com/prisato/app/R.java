package com.prisato.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int brand_background = 0x7f030004;

        private color() {
        }
    }

    public static final class drawable {
        public static int brand = 0x7f050004;
        public static int launcher_foreground = 0x7f050020;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_ball = 0x7f090001;

        private mipmap() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0d0000;
        public static int network_security_config = 0x7f0d0002;

        private xml() {
        }
    }
}
