package tr.com.selnoro.tabla;

/**
 * Derleme zamanı sabitleri.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "tr.com.selnoro.tabla";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "direct";
    public static final int VERSION_CODE = 102;
    public static final String VERSION_NAME = "0.1.2";
    public static final boolean SELF_UPDATE = true;
    public static final String SERVER_URL = "https://server.example";
}
