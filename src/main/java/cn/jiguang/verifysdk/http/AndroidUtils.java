/*
 * Static helpers that read network, carrier, SIM, signing and resource details from an Android
 * device and configure WebViews. Most lookups first try hidden framework methods by reflection,
 * then fall back to public TelephonyManager calls, system properties or defaults. They catch
 * Throwable and log it, so callers get a fallback value instead of an exception. getNetworkType
 * chains the slot lookup, the subscription lookup and three type sources into a generation number
 * from 2 to 5, or 0 when the type is unknown. The only shared state is the cached process name.
 */
package cn.jiguang.verifysdk.http;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class AndroidUtils {

    /**
     * Filled by getCurProcessName only once a matching pid is found, and reused while it is
     * non-empty.
     */
    private static String processName;

    /**
     * Any failure, including a missing ConnectivityManager, reads as not connected.
     */
    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isNotSupported(Context context) {
        return false;
    }

    // maps an MCC+MNC code to its carrier: CM, CU or CT; other codes are returned as they are
    public static String getOperatorByImsi(String imsi) {
        // Null or empty input gives null.
        if (TextUtils.isEmpty(imsi)) {
            return null;
        }
        // Example: "46001…" misses the first group and matches the second, giving "CU". "310…"
        // matches no group and comes back unchanged.
        if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007") || imsi.startsWith("46008") || imsi.startsWith("46004") || imsi.startsWith("46013")) {
            return "CM";
        } else if (imsi.startsWith("46001") || imsi.startsWith("46006") || imsi.startsWith("46009") || imsi.startsWith("46010")) {
            return "CU";
        } else if (imsi.startsWith("46003") || imsi.startsWith("46005") || imsi.startsWith("46011") || imsi.startsWith("46012")) {
            return "CT";
        } else {
            return imsi;
        }
    }

    /**
     * Passes no default to getNetworkOperator, so a device that reports no operator gives null,
     * not a code.
     */
    public static String getNetOperator(Context context) {
        try {
            String mNetworkOperator = getNetworkOperator(context, null);
            return getOperatorByImsi(mNetworkOperator);
        } catch (Throwable e) {
            Logger.error("AndroidUtils", "getNetOperatorReflex error:" + e);
        }
        return null;
    }

    /**
     * Tries three sources, each only while the result is still empty. First the hidden
     * getNetworkOperatorForPhone for the default data slot, then the public getNetworkOperator,
     * then defaultOperator.
     */
    public static String getNetworkOperator(Context context, String defaultOperator) {
        String op = null;

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The permission flag is false, so getDefaultDataPhoneId uses only its
            // getDefaultDataPhoneId path. A result of -1 skips the reflective call.
            int subId = getDefaultDataPhoneId(context, false);
            if (tm != null && subId != -1) {
                Class<?> clazz = Class.forName("android.telephony.TelephonyManager");
                Method getNetworkOperator = clazz.getDeclaredMethod("getNetworkOperatorForPhone", int.class);
                getNetworkOperator.setAccessible(true);
                op = (String) getNetworkOperator.invoke(tm, subId);
            }
        } catch (Throwable e) {
            Logger.error("AndroidUtils", "getOperator error:" + e);
        }

        // Catches both a null result and an empty string from the hidden method.
        if (TextUtils.isEmpty(op)) {
            try {
                TelephonyManager tm2 = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm2 != null) {
                    op = tm2.getNetworkOperator();
                }
            } catch (Throwable e) {

            }
        }

        if (TextUtils.isEmpty(op)) {
            op = defaultOperator;
        }

        return op;
    }

    /**
     * True only when the active network's type is TYPE_MOBILE; no active network, or an error,
     * gives false.
     */
    public static boolean isMobileNetwork(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
        } catch (Throwable e) {
            Logger.error("AndroidUtils", "isMobileNetwork error:" + e);
            return false;
        }
    }

    /**
     * The same check, against TYPE_WIFI.
     */
    public static boolean isWifiNetwork(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Throwable e) {
            Logger.error("AndroidUtils", "isWifiNetwork error:" + e);
            return false;
        }
    }

    /**
     * Formats each byte as two uppercase hex digits, joined by colons with none after the last
     * byte.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);

        for (int i = 0; i < bytes.length; ++i) {
            // Integer.toHexString sign-extends negative bytes. Byte -1 gives "ffffffff", trimmed
            // below to "FF"; byte 5 gives "5", padded to "05".
            String hex = Integer.toHexString(bytes[i]);
            int length = hex.length();

            if (length == 1) {
                hex = '0' + hex;
            }
            if (length > 2) {
                hex = hex.substring(length - 2, length);
            }
            sb.append(hex.toUpperCase());
            if (i < bytes.length - 1) {
                sb.append(':');
            }
        }

        return sb.toString();
    }

    /**
     * Returns the MD5 of the first signing certificate as 32 lowercase hex digits with the colons
     * removed. Any failure, such as an empty signature array, gives the empty string.
     */
    public static String getAppSignMd5(Context context) {
        String appSign = "";
        try {
            PackageInfo packageinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signs = packageinfo.signatures;
            Signature sign = signs[0];

            MessageDigest messagedigest = MessageDigest.getInstance("MD5");
            messagedigest.update(sign.toByteArray());

            appSign = bytesToHex(messagedigest.digest()).replace(":", "").toLowerCase();
        } catch (Throwable t) {
            Logger.error("AndroidUtils", "get App Sign error :" + t);
        }

        return appSign;
    }

    /**
     * Reads the hidden getMobileDataEnabled flag by reflection. With strict set,
     * isMobileDataEnabledStrict must agree as well.
     */
    public static boolean isMobileDataEnabled(Context context, boolean strict) {
        try {
            ConnectivityManager conMgr = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            Method getMobileDataEnabledMethod = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
            getMobileDataEnabledMethod.setAccessible(true);
            boolean enable = (Boolean) getMobileDataEnabledMethod.invoke(conMgr);
            Logger.info("AndroidUtils", "is mobile data enabled . = " + enable);
            if (!strict) {
                return enable;
            }
            boolean enableStrict = isMobileDataEnabledStrict(context);
            return enable && enableStrict;
        } catch (Throwable e) {
            Logger.errorWithThrowable("AndroidUtils", "isMobileEnableReflex " + e.getMessage(), e);
            // On failure the answer follows the mode: non-strict callers are told data is on,
            // strict callers that it is off.
            return !strict;
        }
    }

    /**
     * True only when the SIM state is ready and the mobile_data setting is 1; a missing setting
     * counts as 0.
     */
    private static boolean isMobileDataEnabledStrict(Context context) {
        boolean ret = false;

        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && TelephonyManager.SIM_STATE_READY == tm.getSimState()) {
                // From API 17 the setting is read from Settings.Global, before that from
                // Settings.Secure.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    ret = 1 == Settings.Global.getInt(context.getContentResolver(), "mobile_data", 0);
                } else {
                    ret = 1 == Settings.Secure.getInt(context.getContentResolver(), "mobile_data", 0);
                }
            }
        } catch (Throwable e) {
            Logger.errorWithThrowable("AndroidUtils", "isMobileDataEnabledStrict error . " + e, e);
        }
        Logger.info("AndroidUtils", " is mobile data enabled strict = " + ret);
        return ret;
    }

    /**
     * The result is a generation number: 2, 3, 4 or 5, or 0 when every source fails or an
     * exception occurs.
     */
    public static int getNetworkType(Context context) {
        boolean hasPermission;
        // From API 30 the permission checked is READ_PHONE_NUMBERS, otherwise READ_PHONE_STATE. It
        // decides whether the slot lookup may ask for the subscription info and whether the
        // per-subscription query runs at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            hasPermission = hasPermission(context, "android.permission.READ_PHONE_NUMBERS");
        } else {
            hasPermission = hasPermission(context, "android.permission.READ_PHONE_STATE");
        }
        int slotId = getDefaultDataPhoneId(context, hasPermission);
        int ret = 0;
        int subId = -1;

        try {
            if (hasPermission) {
                subId = getSubId(context, slotId);
                // A subscription id of -1, or a failed call, gives -1, which getNetworkClass maps
                // to 0, so the next source is tried.
                ret = getNetworkTypeReflex(context, subId);
                ret = getNetworkClass(ret);
            }

            // The property source needs a known slot, because it indexes the property list by
            // slot.
            if (ret == 0 && slotId >= 0) {
                ret = getNetworkClassFromProp(context, slotId);
            }

            // Last resort: the public TelephonyManager network type for the default subscription.
            if (ret == 0) {
                ret = getNetworkTypeDirect(context);
                ret = getNetworkClass(ret);
            }
            return ret;
        } catch (Throwable e) {
            Logger.errorWithThrowable("AndroidUtils", "[getNetworkType] error . " + e.getMessage(), e);
        }
        return 0;
    }

    /**
     * Returns 0 for a negative slot or any error. Otherwise it maps one entry of the network-type
     * properties through getNetworkClassByName.
     */
    private static int getNetworkClassFromProp(Context context, int slotId) {
        if (slotId < 0) {
            return 0;
        }
        try {
            // The two properties are joined with a comma, split, and indexed by slot. Example:
            // "LTE" and "NR" become "LTE,NR", and slot 1 selects "NR", giving 5. A slot past the
            // end of the list leaves curType null, giving 0.
            String teleNetType = getSystemProperty(context, "gsm.network.type");
            String teleNetType2 = getSystemProperty(context, "gsm.network.type.2");
            if (!TextUtils.isEmpty(teleNetType2)) {
                teleNetType = teleNetType + "," + teleNetType2;
            }
            String[] netTypeArray = null;
            String curType = null;
            Logger.debug("AndroidUtils", "[getNetworkClassFromProp] gsm network type. " + teleNetType + " slot id = " + slotId);
            if (!TextUtils.isEmpty(teleNetType)) {
                netTypeArray = teleNetType.split(",");
            }
            if (null != netTypeArray && netTypeArray.length > slotId) {
                curType = netTypeArray[slotId];
            }
            return getNetworkClassByName(curType);
        } catch (Throwable e) {
            Logger.errorWithThrowable("AndroidUtils", "[getNetworkClassFromProp] error . " + e.getMessage(), e);
        }

        return 0;
    }

    /**
     * Asks PackageManager about this package. Any error counts as not granted.
     */
    public static boolean hasPermission(Context context, String permission) {
        try {
            PackageManager packageManager = context.getPackageManager();
            return PackageManager.PERMISSION_GRANTED == packageManager.checkPermission(permission, context.getPackageName());
        } catch (Throwable e) {
            Logger.debugWithThrowable("AndroidUtils", "hasPermission " + permission + " error :", e);
            return false;
        }
    }

    /**
     * Calls the hidden getNetworkType(int) for the given subscription id. -1 means no id was given
     * or the call failed.
     */
    private static int getNetworkTypeReflex(Context context, int subId) {
        int networkType = -1;

        try {
            if (subId != -1) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                Class<?> clazz = Class.forName("android.telephony.TelephonyManager");
                Method getNetworkType = clazz.getDeclaredMethod("getNetworkType", int.class);
                getNetworkType.setAccessible(true);
                networkType = (Integer) getNetworkType.invoke(tm, subId);
            }
        } catch (Throwable e) {
            Logger.error("AndroidUtils", "getNetOperatorReflex error:" + e);
        }

        return networkType;
    }

    /**
     * Returns -1 when the TelephonyManager call throws, for example when the service is missing.
     */
    private static int getNetworkTypeDirect(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getNetworkType();
        } catch (Throwable e) {
            Logger.error("AndroidUtils", "get getNetworkType error :" + e);
            return -1;
        }
    }

    /**
     * Maps a TelephonyManager network type to its generation. Types not listed, including
     * NETWORK_TYPE_UNKNOWN and -1, give 0.
     */
    public static int getNetworkClass(int networkType) {
        Logger.trace("AndroidUtils", "getNetworkClass networkType:" + networkType);
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return 3;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case 19:
                return 4;
            case TelephonyManager.NETWORK_TYPE_NR:
                return 5;
            default:
                // GSM, TD_SCDMA and IWLAN are compared in the default branch, not as case labels;
                // they map to 2, 3 and 4.
                if (networkType == TelephonyManager.NETWORK_TYPE_GSM) {
                    return 2;
                } else if (networkType == TelephonyManager.NETWORK_TYPE_TD_SCDMA) {
                    return 3;
                } else if (networkType == TelephonyManager.NETWORK_TYPE_IWLAN) {
                    return 4;
                } else {
                    return 0;
                }
        }
    }

    /**
     * Matches substrings of the lowercased name, and the order of the tests settles overlaps.
     * "lte" and "iwlan" are tested first and give 4, then "nr" gives 5. The 3G list is tested
     * before the 2G list, so "td_scdma", which also contains "cdma", gives 3, and "hspap" gives 3
     * through "hspa". Empty names and "unknown" give 0.
     */
    private static int getNetworkClassByName(String networkTypeName) {
        int teleClass = 0;
        Logger.trace("AndroidUtils", "getNetworkClass networkTypeName:" + networkTypeName);
        String typeString;
        if (!TextUtils.isEmpty(networkTypeName)) {
            typeString = networkTypeName.toLowerCase();
        } else {
            return teleClass;
        }
        if (!typeString.contains("lte") && !typeString.contains("iwlan")) {
            if (typeString.contains("nr")) {
                return 5;
            } else if (typeString.contains("unknown")) {
                return teleClass;
            } else {
                if (typeString.contains("umts") || typeString.contains("evdo") || typeString.contains("hsdpa") || typeString.contains("hsupa") || typeString.contains("hspa") || typeString.contains("ehrpd") || typeString.contains("scdma")) {
                    return 3;
                }

                if (typeString.contains("gprs") || typeString.contains("edge") || typeString.contains("cdma") || typeString.contains("1xrtt") || typeString.contains("iden")) {
                    return 2;
                }

                return teleClass;
            }
        } else {
            return 4;
        }
    }

    /**
     * Returns the SIM slot index of the default data subscription, boxed, or -1. With permission
     * it first tries the hidden getDefaultDataSubscriptionInfo. If the value is still negative, it
     * tries getDefaultDataPhoneId. Below API 22 nothing is tried.
     */
    public static Integer getDefaultDataPhoneId(Context context, boolean hasPermission) {
        int ret = -1;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                SubscriptionManager mgr = SubscriptionManager.from(context.getApplicationContext());
                if (hasPermission) {
                    try {
                        Method getDefaultDataSubscriptionInfoMethod = mgr.getClass().getMethod("getDefaultDataSubscriptionInfo");
                        SubscriptionInfo dataSubInfo = (SubscriptionInfo) getDefaultDataSubscriptionInfoMethod.invoke(mgr);
                        if (null != dataSubInfo) {
                            ret = dataSubInfo.getSimSlotIndex();
                        }
                    } catch (Throwable e) {
                        Logger.fatal("AndroidUtils", "getDefaultDataSubscriptionInfo error . :" + e);
                    }
                }

                if (ret < 0) {
                    Method getDefaultDataPhoneIdMethod = mgr.getClass().getMethod("getDefaultDataPhoneId");
                    if (getDefaultDataPhoneIdMethod != null) {
                        ret = (Integer) getDefaultDataPhoneIdMethod.invoke(mgr);
                        Logger.verbose("AndroidUtils", "slot id is :" + (Integer) getDefaultDataPhoneIdMethod.invoke(mgr));
                    }
                }
            }

        } catch (Throwable e) {
            Logger.fatal("AndroidUtils", "getDefaultDataPhoneId error e2:" + e);
        }

        Logger.trace("AndroidUtils", "getDefaultDataPhoneId is :" + ret);
        return ret;
    }

    /**
     * Turns a slot index into a subscription id: the first id from the hidden static
     * SubscriptionManager.getSubId(int). A negative slot, or a lookup that gives nothing, falls
     * back to getDefaultDataSubId.
     */
    public static int getSubId(Context context, int slotId) {
        int subId = -1;
        try {
            if (slotId >= 0) {
                Class<?> clazz = Class.forName("android.telephony.SubscriptionManager");
                Method getSubId = clazz.getDeclaredMethod("getSubId", int.class);
                getSubId.setAccessible(true);
                int[] subIds = (int[]) getSubId.invoke(null, slotId);
                Logger.trace("AndroidUtils", "subids = " + Arrays.toString(subIds));
                // An empty array leaves -1. A null array throws, is logged, and also reaches the
                // fallback.
                if (subIds.length > 0) {
                    subId = subIds[0];
                }

                Logger.trace("AndroidUtils", "getsubid mtd1  subid = " + subId);
            }
        } catch (Throwable e) {
            Logger.fatal("AndroidUtils", "getSubId error:" + e);
        }

        if (subId == -1) {
            subId = getDefaultDataSubId(context);
        }

        return subId;
    }

    /**
     * Tries two lookups: the static getDefaultDataSubscriptionId, then, from API 22, the instance
     * method getDefaultDataSubId. The second value is used only when the first left -1; if both
     * fail, the result is -1.
     */
    private static int getDefaultDataSubId(Context context) {
        int subId = -1;

        try {
            Class<?> clazz = Class.forName("android.telephony.SubscriptionManager");
            Method getDefaultDataSubscriptionId = clazz.getDeclaredMethod("getDefaultDataSubscriptionId");
            getDefaultDataSubscriptionId.setAccessible(true);
            subId = (Integer) getDefaultDataSubscriptionId.invoke(null);
            Logger.trace("AndroidUtils", "getsubid mtd2 subid = " + subId);
        } catch (Throwable e) {
            Logger.fatal("AndroidUtils", "getSubId error:" + e);
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                SubscriptionManager mgr = SubscriptionManager.from(context.getApplicationContext());
                Method getDefaultDataSubIdMethod = mgr.getClass().getMethod("getDefaultDataSubId");
                Logger.trace("AndroidUtils", "subid = " + getDefaultDataSubIdMethod.invoke(mgr));
                if (subId == -1) {
                    subId = (Integer) getDefaultDataSubIdMethod.invoke(mgr);
                }
            }
        } catch (Throwable e) {
            Logger.fatal("AndroidUtils", "getSubId error:" + e);
        }
        return subId;
    }

    /**
     * Synchronized on the class. Returns null when the package lookup fails.
     */
    public synchronized static Drawable getAppIcon(Context context) {
        Drawable iconDrawable = null;
        try {
            Context appContext = context.getApplicationContext();
            PackageManager pm = appContext.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            iconDrawable = pm.getApplicationIcon(appInfo);
        } catch (Throwable t) {
            iconDrawable = null;
            Logger.fatal("AndroidUtils", "getAppIconDrawable error e:" + t);
        }

        return iconDrawable;
    }

    /**
     * getIdentifier returns 0 for an unknown name, and that is turned into
     * Resources.NotFoundException, so callers never receive id 0.
     */
    public static int getDrawableId(Context context, String name) {
        int id = getResourceId(context, name, "drawable");
        if (id == 0) {
            throw new Resources.NotFoundException(name);
        } else {
            return id;
        }
    }

    /**
     * The same lookup, for "anim" resources.
     */
    public static int getAnimId(Context context, String name) {
        int id = getResourceId(context, name, "anim");
        if (id == 0) {
            throw new Resources.NotFoundException(name);
        } else {
            return id;
        }
    }

    /**
     * Errors read as 0, the same value as not found.
     */
    private static int getResourceId(Context context, String name, String type) {
        int id = 0;
        try {
            id = context.getResources().getIdentifier(name, type, context.getPackageName());
        } catch (Throwable e) {

        }
        return id;
    }

    /**
     * Paths that are empty or contain no separator give null. Decoding takes two passes: the
     * first, with inJustDecodeBounds, reads only the size, which sets the sample size, and the
     * second decodes the scaled bitmap. decodeFile returns null for a file it can't decode, and
     * that null is still wrapped in the drawable.
     */
    public static Drawable getDrawableFromFile(String path) {
        if (!TextUtils.isEmpty(path) && path.contains(File.separator)) {
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, option);
            int height = option.outHeight;
            int sampleSize = calcSampleSize(option.outWidth, height);
            option.inSampleSize = sampleSize;
            option.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(path, option);
            return new BitmapDrawable(null, bitmap);
        } else {
            return null;
        }
    }

    /**
     * Shrinks landscape images toward 960 wide and portrait images toward 1280 high, by integer
     * division. A 2000x1500 image gives 2000/960 = 2, and a 1000x3000 image gives 3000/1280 = 2. A
     * 1900-wide image still gives 1, and so do square images.
     */
    private static int calcSampleSize(int width, int height) {
        int targetWidth = 960;
        int targetHeight = 1280;
        int sampleSize = 1;
        if (width > height && width > targetWidth) {
            sampleSize = width / targetWidth;
        } else if (width < height && height > targetHeight) {
            sampleSize = height / targetHeight;
        }

        return sampleSize;
    }

    public static boolean isHuawei() {
        return "huawei".equalsIgnoreCase(Build.BRAND);
    }

    /**
     * From API 11 it removes the three named JavaScript interfaces. From API 21 it blocks mixed
     * content. Failures are only logged.
     */
    public static void fixWebViewSecurity(WebView webView) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.removeJavascriptInterface("searchBoxJavaBridge_");
                webView.removeJavascriptInterface("accessibility");
                webView.removeJavascriptInterface("accessibilityTraversal");
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            }
        } catch (Throwable e) {
            Logger.fatal("AndroidUtils", "fixSecure failed, error:" + e);
        }
    }

    /**
     * Turns on JavaScript and DOM storage and loads without the cache. Zoom is allowed, but the
     * on-screen controls are hidden from API 11, and form data and passwords are not saved.
     */
    public static void configWebSettings(WebSettings webSettings) {
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setDisplayZoomControls(false);
        }

        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
    }

    /**
     * True when at least one activity resolves the explicit Intent for activityClass. An error
     * gives false.
     */
    public static boolean hasActivity(Context context, Class<?> activityClass) {
        try {
            PackageManager pm = context.getPackageManager();
            List acts = pm.queryIntentActivities(new Intent(context, activityClass), 0);
            return !acts.isEmpty();
        } catch (Throwable e) {
            Logger.debug("AndroidUtils", "hasActivityResolves error:" + e.getMessage());
        }
        return false;

    }

    /**
     * Leans toward true. Any SIM state property other than ABSENT or NOT_READY counts as a card.
     * Failing that, the hidden per-slot states for slots 0 and 1 are checked, and only when both
     * are absent does the public getSimState decide; only SIM_STATE_ABSENT gives false there. Any
     * exception also gives true.
     */
    public static boolean hasSimCard(Context context) {
        try {
            String simState;
            simState = getSystemProperty(context, "gsm.sim.state");
            String simState2 = getSystemProperty(context, "gsm.sim.state.2");
            // Example: "READY" and "ABSENT" become "READY,ABSENT", and the first entry returns
            // true at once.
            if (!TextUtils.isEmpty(simState2)) {
                simState = simState + "," + simState2;
            }
            Logger.debug("AndroidUtils", "[hasSimCard] sim states. " + simState);
            String[] simStateArray = null;
            if (!TextUtils.isEmpty(simState)) {
                simStateArray = simState.split(",");
            }
            if (null != simStateArray) {
                for (String state : simStateArray) {
                    if ("ABSENT".equalsIgnoreCase(state) || "NOT_READY".equalsIgnoreCase(state)) {
                        continue;
                    }
                    return true;
                }
            }

            // getSimStateForSlot reports SIM_STATE_ABSENT on failure, so a device without the
            // hidden method reaches the public check.
            int slot0State = getSimStateForSlot(context, 0);
            int slot1State = getSimStateForSlot(context, 1);
            if (slot0State == TelephonyManager.SIM_STATE_ABSENT && slot1State == TelephonyManager.SIM_STATE_ABSENT) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                int state = tm.getSimState();
                Logger.debug("AndroidUtils", "[hasSimCard] sim states. " + state);
                switch (state) {
                    case TelephonyManager.SIM_STATE_ABSENT:
                        return false;
                    case TelephonyManager.SIM_STATE_UNKNOWN:
                    default:
                        return true;
                }
            } else {
                return true;
            }
        } catch (Throwable e) {
            Logger.debug("AndroidUtils", "hasSimCard error:" + e.getMessage());
        }
        return true;
    }

    /**
     * Calls the hidden TelephonyManager.getSimState(int) for one slot.
     */
    private static int getSimStateForSlot(Context context, int slotId) {
        try {
            TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            Method getSimState = TelephonyManager.class.getDeclaredMethod("getSimState", int.class);
            getSimState.setAccessible(true);
            return (Integer) getSimState.invoke(telMgr, slotId);
        } catch (Throwable e) {
            Logger.fatal("AndroidUtils", e.getMessage());
            return TelephonyManager.SIM_STATE_ABSENT;
        }
    }

    /**
     * A missing setting reads as 0, so the result is off. Only an exception keeps the starting
     * value of true.
     */
    public static boolean isAirplaneModeOn(Context context) {
        boolean ret = true;
        try {
            ret = 1 == Settings.System.getInt(context.getContentResolver(), "airplane_mode_on", 0);
        } catch (Throwable e) {
            Logger.debug("AndroidUtils", "IsAirModeOn error:" + e.getMessage());
        }
        return ret;
    }

    /**
     * Finds this process's name by matching its pid among the running app processes, and caches
     * it. With a null context, or no matching entry, it returns whatever is cached, which may be
     * null.
     */
    public static String getCurProcessName(Context context) {
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }

        try {
            ActivityManager manager = null;
            if (context != null) {
                Context app = context.getApplicationContext();
                manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
            }

            if (manager != null) {
                int pid = android.os.Process.myPid();
                Iterator it = manager.getRunningAppProcesses().iterator();

                while (it.hasNext()) {
                    ActivityManager.RunningAppProcessInfo processInfo = (ActivityManager.RunningAppProcessInfo) it.next();
                    if (processInfo.pid == pid) {
                        processName = processInfo.processName;
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            Logger.warn("AndroidUtils", "#unexcepted - getCurProcessName failed:" + e.getMessage());
        }

        return processName;
    }

    /**
     * Calls the static android.os.SystemProperties.get(String) by reflection. Any failure gives
     * the empty string, which hasSimCard and getNetworkClassFromProp treat as absent.
     */
    public static String getSystemProperty(Context context, String propName) {
        String value = "";

        try {
            ClassLoader cl = context.getClassLoader();
            Method get = cl.loadClass("android.os.SystemProperties").getMethod("get", String.class);
            value = (String) get.invoke(cl.loadClass("android.os.SystemProperties"), propName);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return value;
    }
}
