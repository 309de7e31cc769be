package org.torterix.apparecchio;

public final class BuildConfig {
    public static final String APPLICATION_ID = "org.torterix.apparecchio.asc";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String OCCHIO_SERVICE = "https://connect.example/AppArecchio-Connect/";
    public static final int VERSION_CODE = 35;
    public static final String VERSION_NAME = "J.1RC.om.asc";
}
