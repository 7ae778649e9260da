/*
 * Static helpers for the SDK: app-private directories and files, an append-only event log, the
 * SDK's SharedPreferences, account input checks, installed-package lookups, locale switching,
 * loading the game's init parameters from an asset file and manifest metadata, and opening links.
 * Preference writes go through saveString under prefsLock. saveLocaleLinks and applyLocale store
 * link names taken from the SessionManager's GLInitParam. appendLog and readLog share one log
 * file.
 */
package com.peldelia.gamelunesdk.util;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.peldelia.gamelunesdk.pojo.GLInitParam;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {
    /**
     * Durations in milliseconds.
     */
    public static int oneMinute = 60 * 1000;
    public static int oneHour = 60 * oneMinute;
    public static int oneDay = 24 * oneHour;
    /**
     * Computed as long because 30 days is 2,592,000,000 ms, past int's maximum of 2,147,483,647;
     * the 30L makes the multiplication itself long.
     */
    public static long oneMonth = 30L * oneDay;
    /**
     * Twelve 30-day months, so 360 days.
     */
    public static long oneYear = 12 * oneMonth;

    public static int hourMillis = oneHour;
    public static int maxNameLength = 18;
    public static int maxPasswordLength = 18;

    /**
     * Time of the last call isRapidCall accepted, shared by all callers.
     */
    private static long lastClickTime;

    /**
     * Monitor object for preference writes in saveString.
     */
    private static Byte[] prefsLock = new Byte[0];

    /**
     * 取得对应的目录文件
     */
    public static File getDir(Context context, String child) {
        // The path is the app files dir, then ROOT_DIR, then child; missing directories, parents
        // included, are created.
        String path = context.getFilesDir().getAbsolutePath() + File.separator + Constants.ROOT_DIR + File.separator + child;
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * 取得对应的文件
     */
    public static File getFile(Context context, String dir, String name) {
        File parent = getDir(context, dir);
        File file = new File(parent, name);
        if (!file.exists()) {
            try {
                // Creates an empty file so callers can open it for reading at once; on IOException
                // the trace is printed and the File is still returned.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatTimestamp(String str) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        // The input is seconds since the epoch as decimal text; non-numeric text makes
        // Long.valueOf throw NumberFormatException.
        long seconds = Long.valueOf(str);
        return sdf.format(new Date(seconds * 1000L));
    }

    /**
     * 需要保存的文本类型
     */
    public static void appendLog(Context context, String eventType, String uid, String openId, String logInfo) {
        // The 13-digit millisecond value is cut below to its first 10 digits, which are the whole
        // seconds.
        String time = String.valueOf(System.currentTimeMillis());
        StringBuilder sb = new StringBuilder();
        // Each record begins with the raw event type and ends with "},", so records pile up as
        // comma-joined fragments of a JSON-like object.
        sb.append(eventType)
                .append("\",\"uid\":\"")
                .append(uid)
                .append("\",\"openid\":\"")
                .append(openId)
                .append("\",\"time\":\"")
                .append(time.substring(0, 10))
                .append("\",\"log\":\"")
                .append(logInfo)
                .append("\"},");
        File file = AppUtils.getFile(context, Constants.LOG_DIR, Constants.LOG_FILE);
        appendToFile(context, file, sb.toString());
    }

    public static void appendToFile(Context context, File file, String logInfo) {
        // Opens in append mode so each call adds to the end; the bytes use the platform default
        // charset.
        try (FileOutputStream fos = new FileOutputStream(file, true)) {
            fos.write(logInfo.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 取得用户的日志
     */
    public static String readLog(Context context) {
        StringBuilder sb = new StringBuilder();
        File file = AppUtils.getFile(context, Constants.LOG_DIR, Constants.LOG_FILE);
        sb.append(readFile(context, file));

        // Drops the final character, the trailing comma appendLog writes after each record; an
        // empty log is returned as is.
        if (!sb.toString().isEmpty())
            sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * 读取文件内容
     */
    public static String readFile(Context context, File file) {
        String res = "";
        try (FileInputStream fin = new FileInputStream(file)) {
            // Sizes the buffer from available() and decodes it as UTF-8; on any exception the
            // result stays empty.
            int length = fin.available();
            byte[] buffer = new byte[length];
            fin.read(buffer);
            res = new String(buffer, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public static synchronized boolean isRapidCall() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // Example: after an accepted call at 0 ms, a call at 400 ms returns true without moving
        // lastClickTime, and one at 700 ms returns false and becomes the new reference. A zero or
        // negative gap, such as after the clock moved back, counts as accepted.
        if (timeD > 0 && timeD < 600) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * 验证时间是否过期
     */
    public static boolean isTimestampStale(long time) {
        // The time is taken as seconds and turned into milliseconds by appending three zeros to
        // its decimal text.
        Date since = new Date(Long.valueOf(time + "000"));

        // diff is how far the time lies beyond five minutes from now: 20 minutes ahead gives 15
        // minutes and is not stale, while 3 minutes ahead (diff below 0) or 65 minutes ahead (diff
        // equal to oneHour) is stale.
        long diff = since.getTime() - System.currentTimeMillis()
                - 5 * oneMinute;

        return diff <= 0L || diff >= oneHour;
    }

    public static boolean isAlipayInstalled(Context context) {
        String alipayPackage = "com.eg.android.AlipayGphone";
        // Scans every package returned by getInstalledPackages(0) and compares each name with the
        // literal.
        List<PackageInfo> packages = context.getPackageManager()
                .getInstalledPackages(0);
        if (packages != null) {
            for (int i = 0; i < packages.size(); i++) {
                String name = packages.get(i).packageName;
                if (name.equals(alipayPackage)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void saveLocaleLinks(Context context) {
        GLInitParam initParam = SessionManager.getInstance().getGame();
        Configuration config = context.getResources().getConfiguration();
        // The device locale's language, and in one branch its country, decide which language set
        // of home-page and social-page names saveLinks stores.
        String lang = config.locale.getLanguage();

        if (lang.equals("")) {
            lang = "";
            if (config.locale.getCountry().equals("")) {
                saveLinks(context, lang,
                        initParam.getGameHomePageName_ch(),
                        initParam.getGameFacebookName_ch());
            } else {
                saveLinks(context, lang,
                        initParam.getGameHomePageName_zh(),
                        initParam.getGameFacebookName_zh());
            }
        } else if (lang.equals("")) {
            lang = "";
            saveLinks(context, lang,
                    initParam.getGameHomePageName_ko(),
                    initParam.getGameFacebookName_ko());
        } else {
            lang = "";
            saveLinks(context, lang,
                    initParam.getGameHomePageName_en(),
                    initParam.getGameFacebookName_en());
        }
    }

    /**
     * 保存链接内容
     */
    private static void saveLinks(Context context, String lang, String home,
                                  String facebook) {
        // Three separate preference entries, each committed on its own by saveString.
        saveString(context, Constants.KEY_LOCALE, lang);
        saveString(context, Constants.KEY_HOME_NAME, home);
        saveString(context, Constants.KEY_FACEBOOK_NAME, facebook);
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isUsernameValid(String data) {
        Pattern pattern = Pattern.compile("");
        Matcher matcher = pattern.matcher(data);
        return matcher.matches();
    }

    public static boolean isEmailValid(String data) {
        Pattern pattern = Pattern.compile("");
        Matcher matcher = pattern.matcher(data);
        return matcher.matches();
    }

    public static boolean isPasswordValid(String data) {
        Pattern pattern = Pattern.compile("");
        Matcher matcher = pattern.matcher(data);
        return matcher.matches();
    }

    public static boolean isPasswordLengthValid(String data) {
        // Inclusive bounds: 6 and 18 characters pass, 5 and 19 fail.
        return data.length() <= 18 && data.length() >= 6;
    }

    public static boolean isPasswordFormatValid(String data) {
        // Rejects a leading or trailing '.', '_' or '-' but allows them inside, so "a_b" passes
        // while "_ab" and "ab-" fail.
        return !(data.startsWith(".") || data.startsWith("_")
                || data.startsWith("-") || data.endsWith(".")
                || data.endsWith("_") || data.endsWith("-"));
    }

    public static boolean isUsernameFormatValid(String data) {
        // Same rule as isPasswordFormatValid.
        return !(data.startsWith(".") || data.startsWith("_")
                || data.startsWith("-") || data.endsWith(".")
                || data.endsWith("_") || data.endsWith("-"));
    }

    public static boolean isNicknameLengthValid(String data) {
        // Inclusive bounds of 6 to 24 characters.
        return data.length() <= 24
                && data.length() >= 6;
    }

    public static boolean isUsernameLengthValid(String data) {
        // Same inclusive 6-to-18 range as isPasswordLengthValid.
        return data.length() <= 18 && data.length() >= 6;
    }

    /**
     * 判断对应的包是否已经安装
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageInfo pkgInfo = null;
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed; it is
            // caught, pkgInfo stays null and the result is false.
            pkgInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return (pkgInfo != null);
    }

    public static boolean isWeChatInstalled(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packageInfo = packageManager
                .getInstalledPackages(0);
        if (packageInfo != null) {
            for (int i = 0; i < packageInfo.size(); i++) {
                String packageName = packageInfo.get(i).packageName;
                // Same linear scan as isAlipayInstalled, against this method's own literal.
                if (packageName.equals("com.tencent.mm")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 加载初始化参数，如果无法加载，抛出异常
     */
    public static void loadInitParams(Context context, GLInitParam initParam)
            throws PackageManager.NameNotFoundException, IOException {
        Properties property = new Properties();
        // AssetManager.open throws an IOException subclass when the asset is missing; closing the
        // reader below also closes this stream.
        InputStream is = context.getAssets().open("gameluneinit.properties");
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(is))) {
            property.load(bf);
        }
        // A properties asset with no entries is treated as a failed load.
        if (property.isEmpty()) {
            throw new IOException();
        }

        // With a null initParam the method only logs, but the asset has already been read and
        // checked, so a missing or empty file fails either way.
        if (initParam == null) {
            Log.i(Constants.TAG, "");
        } else {
            // Each key is copied only when present, so keys absent from the file leave the
            // initParam's existing values untouched.
            String gameIssueArea = property.getProperty("gameIssueArea");
            if (gameIssueArea != null) {
                initParam.setGameIssueArea(gameIssueArea);
            }
            String gameId = property.getProperty("gameId");
            if (gameId != null) {
                initParam.setGameId(gameId);
            }

            String googlePublicKey = property.getProperty("googlePublicKey");
            if (googlePublicKey != null) {
                initParam.setGooglePublicKey(googlePublicKey);
            }
            String gamePublicKey = property.getProperty("gamePublicKey");
            if (gamePublicKey != null) {
                initParam.setGamePublicKey(gamePublicKey);
            }
            String kochavaAppGuid = property.getProperty("kochavaAppGuid");
            if (kochavaAppGuid != null) {
                initParam.setKochavaAppGuid(kochavaAppGuid);
            }
            String noticeState = property.getProperty("noticeState");
            if (noticeState != null) {
                initParam.setNoticeState(noticeState);
            }
            String wizzoLevel = property.getProperty("wizzoLevel");
            // The wizzoLevel key feeds setWappierLevel.
            if (wizzoLevel != null) {
                initParam.setWappierLevel(wizzoLevel);
            }

            // 客服邮箱
            String customerServiceEmail = property
                    .getProperty("customerServiceEmail");
            if (customerServiceEmail != null) {
                initParam.setCustomerServiceEmail(customerServiceEmail);
            }

            // 官方主页链接
            String gameHomePageURL = property.getProperty("gameHomePageURL");
            if (gameHomePageURL != null) {
                initParam.setGameHomePageUrl(gameHomePageURL);
            }

            String gameHomePageName_ch = property
                    .getProperty("gameHomePageName_ch");
            if (gameHomePageName_ch != null) {
                initParam.setGameHomePageName_ch(gameHomePageName_ch);
            }

            String gameHomePageName_zh = property
                    .getProperty("gameHomePageName_zh");
            if (gameHomePageName_zh != null) {
                initParam.setGameHomePageName_zh(gameHomePageName_zh);
            }

            String gameHomePageName_ko = property
                    .getProperty("gameHomePageName_ko");
            if (gameHomePageName_ko != null) {
                initParam.setGameHomePageName_ko(gameHomePageName_ko);
            }
            String gameHomePageName_en = property
                    .getProperty("gameHomePageName_en");
            if (gameHomePageName_en != null) {
                initParam.setGameHomePageName_en(gameHomePageName_en);
            }

            // 官方facebook
            String gameFacebookURL = property.getProperty("gameFacebookURL");
            if (gameFacebookURL != null) {
                initParam.setGameFacebookURL(gameFacebookURL);
            }

            String gameFacebookName_ch = property
                    .getProperty("gameFacebookName_ch");
            if (gameFacebookName_ch != null) {
                initParam.setGameFacebookName_ch(gameFacebookName_ch);
            }

            String gameFacebookName_zh = property
                    .getProperty("gameFacebookName_zh");
            if (gameFacebookName_zh != null) {
                initParam.setGameFacebookName_zh(gameFacebookName_zh);
            }

            String gameFacebookName_ko = property
                    .getProperty("gameFacebookName_ko");
            if (gameFacebookName_ko != null) {
                initParam.setGameFacebookName_ko(gameFacebookName_ko);
            }

            String gameFacebookName_en = property
                    .getProperty("gameFacebookName_en");
            if (gameFacebookName_en != null) {
                initParam.setGameFacebookName_en(gameFacebookName_en);
            }

            PackageManager pm = context.getPackageManager();
            // GET_META_DATA fills info.metaData from the manifest's application element;
            // NameNotFoundException propagates to the caller as declared.
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;
            // Bundle.getInt returns 0 when this key is absent from the meta-data.
            initParam.setWappierState(bundle.getInt("peldelia_wappier_state"));

        }
    }

    public static int getVersionCode(Context context) {
        // Reads versionCode from this app's own package info.
        return getPackageInfo(context).versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            // Asks for this app's own package; on any exception the trace is printed and null is
            // returned.
            int pkgFlag = PackageManager.GET_CONFIGURATIONS;
            pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), pkgFlag);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }

    /**
     * Base64编码后再进行URL编码
     */
    public static String encodeData(String data) {
        String base64Str = "";
        try {
            // Base64.DEFAULT wraps lines and ends with a newline, and URLEncoder then escapes '+',
            // '/', '=' and newlines: "hi" becomes "aGk=\n", then "aGk%3D%0A", returned as
            // "data=aGk%3D%0A".
            base64Str = Base64.encodeToString(data.getBytes(), Base64.DEFAULT);
            base64Str = URLEncoder.encode(base64Str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            base64Str = "";
        }
        return "data=" + base64Str;
    }

    public static void saveString(Context ctx, String key, String value) {
        synchronized (prefsLock) {
            try {
                // commit writes synchronously, and holding prefsLock serialises writes made
                // through this method.
                ctx.getSharedPreferences(Constants.PREFS_NAME,
                        Context.MODE_PRIVATE).edit().putString(key, value)
                        .commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static String getSavedString(Context ctx, String key) {
        // Missing keys read back as the default given here.
        return ctx.getSharedPreferences(Constants.PREFS_NAME,
                Context.MODE_PRIVATE).getString(key, "");
    }

    public static void applyLocale(Context context, String lang) {
        // A null or empty lang changes nothing and saves nothing.
        if (TextUtils.isEmpty(lang)) {
            return;
        }
        GLInitParam initParam = SessionManager.getInstance().getGame();

        Configuration config = context.getResources().getConfiguration();
        // 保存语言配置
        saveString(context, Constants.KEY_LOCALE, lang);
        // Each branch pairs a Locale with the home-page and social names of the matching language
        // suffix; saveLinks rewrites KEY_LOCALE with its own lang argument, replacing the value
        // saved just above.
        if (lang.equals("")) {
            config.locale = Locale.CHINA;
            saveLinks(context, "",
                    initParam.getGameHomePageName_ch(),
                    initParam.getGameFacebookName_ch());
        } else if (lang.equals("")) {
            config.locale = Locale.TAIWAN;
            saveLinks(context, "",
                    initParam.getGameHomePageName_zh(),
                    initParam.getGameFacebookName_zh());
        } else if (lang.equals("")) {
            config.locale = Locale.KOREA;
            saveLinks(context, "",
                    initParam.getGameHomePageName_ko(),
                    initParam.getGameFacebookName_ko());
        } else {
            config.locale = Locale.ENGLISH;
            saveLinks(context, "",
                    initParam.getGameHomePageName_en(),
                    initParam.getGameFacebookName_en());
        }
        // 更新语言配置
        context.getResources().updateConfiguration(config,
                context.getResources().getDisplayMetrics());
    }

    /**
     * 获得保存的状态值并转换成int。
     */
    public static int getSavedStatusBarHeight(Context ctx) {
        String res = getSavedString(ctx, Constants.KEY_STATE);
        // Integer.valueOf throws NumberFormatException when the saved text is not an integer.
        return Integer.valueOf(res);
    }

    /**
     * 获得状态条的高度
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // getIdentifier returns 0 when the system has no such dimen, which leaves the height at 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static void openInBrowser(Context context, Uri uri) {
        // Decides between the two intent forms below by whether the browser package named in the
        // literal is installed.
        boolean isInstalled = isPackageInstalled(context, "com.android.chrome");
        try {
            Intent intent;
            if (isInstalled) {
                // The constructor's argument is an action string that setAction replaces on the
                // next line, so this branch also ends as an ACTION_VIEW intent for the uri, with
                // CATEGORY_DEFAULT added.
                intent = new Intent("com.android.chrome");
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(uri);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Shown when no activity can handle the VIEW intent.
            Toast.makeText(context, ResourceUtil.getString(context, "peldelia_skip_browsers_blank"), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
