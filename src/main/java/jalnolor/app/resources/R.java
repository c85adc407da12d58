package jalnolor.app.resources;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int smart_localization_presence = 0x7f090003;
    }

    public static final class xml {
        private xml() {
        }

        public static final int device_admin = 0x7f0c0000;
    }
}
