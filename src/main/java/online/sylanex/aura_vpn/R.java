package online.sylanex.aura_vpn;

public final class R {

    private R() {
    }

    public static final class drawable {

        public static int ic_launcher_background = 0x7f060006;
        public static int ic_launcher_foreground = 0x7f060007;
        public static int launch_background = 0x7f060008;

        private drawable() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;

        private mipmap() {
        }
    }

    public static final class style {

        public static int LaunchTheme = 0x7f0c0000;
        public static int NormalTheme = 0x7f0c0001;

        private style() {
        }
    }

    public static final class xml {

        public static int file_paths = 0x7f0e0000;
        public static int network_security_config = 0x7f0e0001;

        private xml() {
        }
    }
}
