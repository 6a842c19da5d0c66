package ai.prirebex.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ai.prirebex.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 205;
    public static final String VERSION_NAME = "2.0.5";
}
