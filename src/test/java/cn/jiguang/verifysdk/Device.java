package cn.jiguang.verifysdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import cn.jiguang.verifysdk.request.ServerUrls;
import configserver.ConfigServer;

/**
 * The phone and the world around it for a test: the SIM and network through Robolectric's
 * shadows, and the config stand-in serving the sample config.
 */
public class Device {

    public static final String APP_KEY = "3c9a1f0e5b7d2a4c6e8f0b1d";

    public static String sampleConfig() throws Exception {
        String all = new String(Files.readAllBytes(Paths.get("stubs/configserver/config-sample.json")), "UTF-8");
        return new org.json.JSONObject(all).getJSONObject(APP_KEY).toString();
    }

    /** Starts the config stand-in with the sample config, or the one given, for the app key. */
    public static ConfigServer configServer(String config) throws Exception {
        ConfigServer server = new ConfigServer(0);
        server.put(APP_KEY, null == config ? sampleConfig() : config);
        ServerUrls.configUrl = "http://localhost:" + server.start() + "/v1/config";
        return server;
    }

    /** A phone of the given operator (MCC+MNC) on 4G mobile data. */
    public static Application phone(String operator) {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator(operator);
        shadowOf(tm).setNetworkOperator(operator);
        shadowOf(tm).setLine1Number("18812348888");
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(tm).setDataEnabled(true);
        ShadowLog.stream = null;
        return app;
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.call()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
