/*
 * Shared constants: log tags, version strings, the account server URL and its system-property
 * override, preference keys, and storage directory and file names. Several keys are aliases of one
 * another, so code using different names reads and writes the same stored value.
 */
package com.peldelia.gamelunesdk.util;

public class Constants {
    public static final String TAG = "peldelia_sdk";
    public static final String DEBUG_TAG = "peldelia_debug";
    public static final String LOG_TAG = "peldelia_billing";

    public static final String VERSION = "2.0.0";
    public static final String BETA_VERSION = "2.0.0-beta";

    /* the account server; the system property points it at another host */
    public static final String API_URL_PROPERTY = "peldelia.api.url";
    public static final String API_URL = "http://api.sdkserver.example/v2.0";

    public static final String PREFS_NAME = "peldelia_prefs";

    public static final String KEY_INIT_STATE = "init_state";
    public static final String KEY_STATUS_BAR_HEIGHT = "status_bar_height";
    /* GLInit saves the status bar height, AppUtils.getSavedStatusBarHeight reads it */
    public static final String KEY_STATE = KEY_STATUS_BAR_HEIGHT;
    public static final String KEY_AUTO_LOGON = "auto_logon";

    public static final String KEY_LOCALE = "locale";
    /**
     * Both aliases equal "locale", so code using any of the three names shares one entry.
     */
    public static final String LOCALE_KEY = KEY_LOCALE;
    public static final String LANGUAGE_KEY = KEY_LOCALE;

    public static final String KEY_HOME_NAME = "home_name";
    /**
     * This is the same key as KEY_HOME_NAME. Likewise, KEY_CP_FB_NAME is the same key as
     * KEY_FACEBOOK_NAME.
     */
    public static final String KEY_CP_HOMEPAGE_NAME = KEY_HOME_NAME;
    public static final String KEY_FACEBOOK_NAME = "facebook_name";
    public static final String KEY_CP_FB_NAME = KEY_FACEBOOK_NAME;

    public static final String KEY_NOTICE_VERSION = "notice_version";
    public static final String KEY_NOTICE_COUNT = "notice_count";

    public static final String ROOT_DIR = "peldelia";
    public static final String LOG_DIR = "log";
    public static final String LOG_FILE = "peldelia_log.txt";
    public static final String DISK_CACHE_DIR = "image_cache";

    /**
     * The account server's base url.
     */
    public static String getApiUrl() {
        // Read on each call, so setting the peldelia.api.url system property affects later calls.
        // Without that property, the built-in URL is used.
        return System.getProperty(API_URL_PROPERTY, API_URL);
    }
}
