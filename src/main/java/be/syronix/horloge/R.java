package be.syronix.horloge;

public final class R {
    public static final class string {
        public static final int app_name   = 0x7f030000;
        public static final int description = 0x7f030001;
    }

    public static final class drawable {
        public static final int banner    = 0x7f010000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
    }

    public static final class xml {
        public static final int wallpaper = 0x7f040000;
    }
}
