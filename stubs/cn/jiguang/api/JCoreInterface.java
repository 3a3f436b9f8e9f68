// Stand-in for the vendor core SDK's JCoreInterface, written from this project's callers only:
// app key from the manifest, a computed uid, a device id, executors and an in-memory report list.
package cn.jiguang.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JCoreInterface {
    private static final String TAG = "JCoreStub";
    private static final String PREFS = "jcore_stub";
    private static final String KEY_DEVICE_ID = "device_id";

    /** Every report passed to report(), oldest first; tests read it. */
    public static final List<JSONObject> reports = new CopyOnWriteArrayList<>();

    /** Action classes recorded by initAction, by name. */
    public static final Map<String, Class<?>> actions = new ConcurrentHashMap<>();

    private static final Map<String, ExecutorService> executors = new ConcurrentHashMap<>();
    private static volatile String firstExecutor;
    private static ExecutorService defaultExecutor;

    private static volatile String appKey;
    private static volatile long uid;
    private static volatile boolean debug;

    private JCoreInterface() {
    }

    /**
     * Reads the app key from the manifest meta-data JPUSH_APPKEY; false (and no key) without one.
     */
    public static boolean init(Context context, boolean needRegister) {
        String key = null;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = null == ai ? null : ai.metaData;
            if (null != metaData) {
                key = metaData.getString("JPUSH_APPKEY");
            }
        } catch (Throwable t) {
            Log.w(TAG, "init: cannot read meta-data: " + t);
        }
        if (TextUtils.isEmpty(key)) {
            appKey = null;
            Log.w(TAG, "init: JPUSH_APPKEY not defined in manifest");
            return false;
        }
        appKey = key;
        debugLog("init: appKey=" + key);
        return true;
    }

    public static String getAppKey() {
        return appKey;
    }

    /**
     * Gives this install a positive uid computed from the app key and the device id.
     */
    public static void register(Context context) {
        String seed = appKey + ":" + getDeviceId(context);
        long value = 0;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(seed.getBytes(StandardCharsets.UTF_8));
            for (int i = 0; i < 8; i++) {
                value = (value << 8) | (hash[i] & 0xff);
            }
        } catch (Exception e) {
            value = seed.hashCode();
        }
        value &= Long.MAX_VALUE;
        uid = 0 == value ? 1 : value;
        debugLog("register: uid=" + uid);
    }

    /** 0 before register. */
    public static long getUid() {
        return uid;
    }

    /**
     * ANDROID_ID, or a random UUID kept in SharedPreferences when there is none.
     */
    public static String getDeviceId(Context context) {
        String id = null;
        try {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable t) {
            debugLog("getDeviceId: no ANDROID_ID: " + t);
        }
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        synchronized (JCoreInterface.class) {
            SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            id = sp.getString(KEY_DEVICE_ID, null);
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
                sp.edit().putString(KEY_DEVICE_ID, id).commit();
            }
            return id;
        }
    }

    /**
     * Creates a named single-thread executor; the first one created serves asyncExecute.
     */
    public static void putSingleExecutor(String name) {
        if (null == name || executors.containsKey(name)) {
            return;
        }
        executors.putIfAbsent(name, Executors.newSingleThreadExecutor(r -> newThread(r, name)));
        if (null == firstExecutor) {
            firstExecutor = name;
        }
    }

    /**
     * Runs the work on the named executor, or on a default one when none was put. Flags are
     * ignored.
     */
    public static void asyncExecute(Runnable runnable, int... flags) {
        ExecutorService executor = null == firstExecutor ? null : executors.get(firstExecutor);
        if (null == executor) {
            synchronized (JCoreInterface.class) {
                if (null == defaultExecutor) {
                    defaultExecutor = Executors.newSingleThreadExecutor(
                            r -> newThread(r, "default"));
                }
                executor = defaultExecutor;
            }
        }
        executor.execute(runnable);
    }

    /**
     * Adds type, appkey, uid, platform "a" and itime (seconds) to the report and returns it.
     */
    public static JSONObject fillBaseReport(JSONObject report, String type) {
        if (null == report) {
            report = new JSONObject();
        }
        try {
            report.put("type", type);
            report.put("appkey", appKey);
            report.put("uid", uid);
            report.put("platform", "a");
            report.put("itime", System.currentTimeMillis() / 1000);
        } catch (JSONException e) {
            Log.w(TAG, "fillBaseReport: " + e);
        }
        return report;
    }

    /** Keeps the report in {@link #reports} and logs it. */
    public static void report(Context context, JSONObject report, boolean zip) {
        if (null == report) {
            return;
        }
        reports.add(report);
        Log.d(TAG, "report: " + report);
    }

    public static void setDebugMode(boolean enable) {
        debug = enable;
    }

    /** Records the action class under its name. */
    public static void initAction(String name, Class<?> action) {
        if (null != name && null != action) {
            actions.put(name, action);
            debugLog("initAction: " + name + " -> " + action.getName());
        }
    }

    private static Thread newThread(Runnable r, String name) {
        Thread t = new Thread(r, "JCoreStub-" + name);
        t.setDaemon(true);
        return t;
    }

    private static void debugLog(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }
}
