package xiaomi.lib;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static final int ad_test = 0x7f08003b;
        public static final int agreement_all_check = 0x7f08003d;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_zktest = 0x7f0b001c;
    }

    public static final class string {
        private string() {}

        public static final int ZK_CHANNEL_APPID = 0x7f0c0000;
        public static final int ZK_ad_adId = 0x7f0c0001;
        public static final int ZK_ad_appId = 0x7f0c0002;
    }

    public static final class xml {
        private xml() {}

        public static final int file_paths = 0x7f0f0000;
        public static final int gdt_file_path = 0x7f0f0001;
        public static final int mimo_file_paths = 0x7f0f0002;
        public static final int network_security_config = 0x7f0f0003;
    }
}
