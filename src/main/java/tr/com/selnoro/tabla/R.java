package tr.com.selnoro.tabla;

/* AAPT tarafından üretilen kaynak kimlikleri. */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int petrol = 0x7f020007;
        public static int bg = 0x7f020002;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class style {
        private style() {}
        public static int Theme_Tabla = 0x7f0a0005;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0c0000;
    }
}
