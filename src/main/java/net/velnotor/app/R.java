package net.velnotor.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f07005d;
        public static int ic_launcher_foreground = 0x7f07005e;
        public static int ic_launcher_monochrome = 0x7f07005f;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        public static int service_running = 0x7f0d002b;
        public static int service_did_not_start = 0x7f0d002a;
        public static int share_with = 0x7f0d002c;
        public static int file_not_shareable = 0x7f0d0027;
        public static int file_missing = 0x7f0d0026;
        public static int camera_uploading = 0x7f0d0024;
        public static int choose_files = 0x7f0d0025;
        public static int open_with = 0x7f0d0028;

        private string() {}
    }

    public static final class style {
        public static int Theme_Varsto = 0x7f0e010a;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f100000;

        private xml() {}
    }
}
