package cn.jiguang.verifysdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import android.util.Base64;
import android.view.ViewGroup;
import android.widget.CheckBox;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.verifysdk.api.AuthPageEventListener;
import cn.jiguang.verifysdk.api.LoginSettings;
import cn.jiguang.verifysdk.api.VerifyListener;
import cn.jiguang.verifysdk.auth.VerifyApi;
import cn.jiguang.verifysdk.http.AesEncryptor;
import cn.jiguang.verifysdk.http.HashUtils;
import cn.jiguang.verifysdk.request.ServerUrls;
import configserver.ConfigServer;

/**
 * The phone and the world around it for a test: the SIM and network through Robolectric's
 * shadows, and the config stand-in serving the sample config.
 */
public class Device {

    /**
     * Must match the key the config is stored under and the key used in decrypt.
     */
    public static final String APP_KEY = "3c14919be21546fc8096b4c4";

    public static String sampleConfig() throws Exception {
        // The path is relative to the working directory; the file maps app keys to their configs.
        String all = new String(Files.readAllBytes(Paths.get("stubs/configserver/config-sample.json")), "UTF-8");
        return new JSONObject(all).getJSONObject(APP_KEY).toString();
    }

    /** Starts the config stand-in with the sample config, or the one given, for the app key. */
    public static ConfigServer configServer(String config) throws Exception {
        ConfigServer server = new ConfigServer(0);
        server.put(APP_KEY, null == config ? sampleConfig() : config);
        // Port 0 picks a free port, and start returns it.
        ServerUrls.configUrl = "http://localhost:" + server.start() + "/v1/config";
        return server;
    }

    /** A phone of the given operator (MCC+MNC) on 4G mobile data. */
    public static Application phone(String operator) {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator(operator);
        shadowOf(tm).setNetworkOperator(operator);
        // The test page shows this number masked as 188****8888.
        shadowOf(tm).setLine1Number("18812348888");
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // LTE data with data enabled makes the phone look like 4G mobile data.
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(tm).setDataEnabled(true);
        // Stops echoing logs to the console; they are still kept for log and count.
        ShadowLog.stream = null;
        return app;
    }

    /** Takes the app key out of the app's manifest meta-data. */
    public static void removeAppKey(Application app) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("JPUSH_APPKEY");
    }

    /** Gives the app key back to the app's manifest meta-data. */
    public static void setAppKey(Application app) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("JPUSH_APPKEY", APP_KEY);
    }

    /** Inits the SDK and waits for 8000. */
    public static void init(Context context) throws Exception {
        final int[] code = new int[1];
        // 0 means no answer yet, so any non-zero code ends the wait.
        VerifyApi.preLoginWithCallback(context, (c, msg) -> code[0] = c);
        await(() -> 0 != code[0]);
        // Anything but 8000 is a failed init.
        if (8000 != code[0]) {
            throw new AssertionError("init " + code[0]);
        }
    }

    /** The JSON inside a token the SDK handed out: AesEncryptor's cipher, keyed by the app key. */
    public static JSONObject decrypt(String token) throws Exception {
        // Reads the transform from AesEncryptor itself, so the test follows it if it changes.
        Field transform = AesEncryptor.class.getDeclaredField("cipherTransform");
        transform.setAccessible(true);
        Cipher cipher = Cipher.getInstance((String) transform.get(null));
        // substring(8, 24) gives 16 characters, which is a 16-byte AES key when each character is
        // one byte.
        String key = HashUtils.hash(APP_KEY).substring(8, 24);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"),
                new IvParameterSpec("irl203080506aPk&".getBytes()));
        // The token is Base64 with no line wraps.
        return new JSONObject(new String(cipher.doFinal(Base64.decode(token, Base64.NO_WRAP)), "UTF-8"));
    }

    /** The last log line of the tag that starts with the prefix. */
    public static String log(String tag, String prefix) {
        String last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // The last match wins, and the result is null when nothing matches.
            if (item.msg.startsWith(prefix)) {
                last = item.msg;
            }
        }
        return last;
    }

    /** The last report of the type that JCore's stand-in was given. */
    public static JSONObject report(String type) {
        JSONObject last = null;
        for (JSONObject report : JCoreInterface.reports) {
            if (type.equals(report.optString("type"))) {
                last = report;
            }
        }
        return last;
    }

    /** How many log lines of the tag start with the prefix. */
    public static int count(String tag, String prefix) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            n += item.msg.startsWith(prefix) ? 1 : 0;
        }
        return n;
    }

    /** Starts a login with the auth page and builds the page the SDK asked to start. */
    public static <T extends Activity> ActivityController<T> openPage(Application app, Class<T> page,
            AuthPageEventListener events, VerifyListener listener) throws Exception {
        LoginSettings settings = new LoginSettings();
        // Set so the page closes itself after the login, as the page tests wait for.
        settings.setAutoFinish(true);
        settings.setAuthPageEventListener(events);
        VerifyApi.loginAuthWithSettings(app, settings, listener);
        final Intent[] intent = new Intent[1];
        await(() -> null != (intent[0] = shadowOf(app).getNextStartedActivity()));
        // setup runs create, start and resume on the built page.
        return Robolectric.buildActivity(page, intent[0]).setup();
    }

    /** The privacy box of the auth page. */
    public static CheckBox privacyBox(Activity page) {
        // The box is the first child of container 1009.
        return (CheckBox) ((ViewGroup) page.findViewById(1009)).getChildAt(0);
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.call()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            // Runs whatever has been posted to the main thread; the sleep gives background threads
            // time to move.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
