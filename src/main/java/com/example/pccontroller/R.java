package com.example.pccontroller;

public final class R {

    private R() {
    }

    public static final class color {
        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f05004c;
        public static int purple_500 = 0x7f05004d;
        public static int purple_700 = 0x7f05004e;
        public static int teal_200 = 0x7f05005b;
        public static int teal_700 = 0x7f05005c;
        public static int white = 0x7f050061;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f07005e;
        public static int ic_launcher_foreground = 0x7f07005f;
        public static int rounded_button = 0x7f07006d;
        public static int rounded_edittext = 0x7f07006e;

        private drawable() {
        }
    }

    public static final class id {
        public static int buttonConnect = 0x7f08005d;
        public static int buttonScan = 0x7f08005f;
        public static int buttonSend = 0x7f080060;
        public static int buttonShutdown = 0x7f080061;
        public static int buttonShutdownDelayed = 0x7f080062;
        public static int editTextIp = 0x7f080094;
        public static int editTextMac = 0x7f080095;
        public static int textViewVersion = 0x7f08012d;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_control = 0x7f0b001c;
        public static int activity_main = 0x7f0b001d;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_PcController = 0x7f0e010f;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;

        private xml() {
        }
    }
}
