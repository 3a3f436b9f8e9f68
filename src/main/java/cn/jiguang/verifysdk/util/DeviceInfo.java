/*
 * Gathers app and device facts once into a lazily created singleton and turns them into a JSON
 * object for reporting. init fills the fields from the package manager, manifest meta-data, Build
 * constants, a system property, secure settings, display metrics and a random UUID kept in
 * PrefUtils. toJson must follow init, because before it every string field is null and omitted.
 * Most single lookups log or swallow their failure so the remaining fields still load.
 */
package cn.jiguang.verifysdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import cn.jiguang.verifysdk.http.HashUtils;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    private String  sdkVersion;
    private String model;
    private String baseband;
    private String device;
    private String  packageName;
    private String  appKey;
    private int     screenWidth;
    private int     screenHeight;
    private String signature;
    private String  appName;
    private String androidId;
    private String chn;
    private String uuid;
    /**
     * Set only at the end of init, so an exception thrown partway leaves it false and a later call
     * runs the whole init again.
     */
    private transient boolean          initialized;
    private int         versionCode;
    private String      versionName;
    private String netType;
    private static DeviceInfo instance;

    private DeviceInfo() {}

    /**
     * Created on the first call and shared by every caller afterwards.
     */
    public static DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

     public void init(Context context) {
        // Repeat calls return at once, so the first Context's values stay.
        if (initialized) {
            return;
        }

         // The UUID is saved through PrefUtils, so the same value is reported on every later init
         // until the app's data is cleared.
         uuid = (String) PrefUtils.get(context, "SMS_UUID", "");
         if(TextUtils.isEmpty(uuid)){
             uuid = UUID.randomUUID().toString();
            PrefUtils.put(context, "SMS_UUID", uuid);
         }

        ApplicationInfo appInfo = getAppInfo(context);
        if (null != appInfo) {
            appName = context.getPackageManager().getApplicationLabel(appInfo).toString();
        }

        loadVersionInfo(context);
        loadAppKeyMetaData(context);

        String sig = readSignature(context);
        if (!TextUtils.isEmpty(sig)) {
            // Only a hash of the first signing certificate's character string is kept, never the
            // raw form.
            this.signature = HashUtils.hash(sig);
        }

        packageName = context.getPackageName();

        // Release string and API level joined by a comma, for example "13,33".
        sdkVersion = Build.VERSION.RELEASE + "," + Build.VERSION.SDK_INT;
        this.model = Build.MODEL;
        // Falls back to the literal "baseband" when the property cannot be read.
        this.baseband = SysProperty.getSystemProperty(context, "gsm.version.baseband", "baseband");
        this.device = Build.DEVICE;
        try {
            this.androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        } catch (Exception e) {
        }
        // A null result or a failed lookup becomes "", which toJson then omits.
        if (TextUtils.isEmpty(androidId)) {
            androidId = "";
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (metrics != null) {
            this.screenWidth = metrics.widthPixels;
            this.screenHeight = metrics.heightPixels;
        }
        initialized = true;
    }

    private static ApplicationInfo getAppInfo(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("DeviceInfo", "Unexpected: failed to get current application info", e);
            return null;
        }
    }

    private void loadVersionInfo(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pkgInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = pkgInfo.versionCode;
            versionName = pkgInfo.versionName;
            // Names longer than 30 characters keep their first 30; a null name throws here and is
            // caught, leaving versionCode set and versionName null.
            if (versionName.length() > 30) {
                versionName = versionName.substring(0, 30);
            }
        } catch (Exception e) {
            Log.d("DeviceInfo", "NO versionCode or versionName defined in manifest.");
        }
    }

    /**
     * init ignores the boolean result. A key whose length is not 24 is logged and left in appKey
     * as read; only a 24-character key is lowercased and followed by the channel lookup.
     */
    private boolean loadAppKeyMetaData(Context context) {
        ApplicationInfo ai;
        try {
            PackageManager pm = context.getPackageManager();
            ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null == ai) {
                Log.d("DeviceInfo", "metadata: Can not get metaData from ApplicationInfo");
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("DeviceInfo", "Unexpected: failed to get current application info", e);
            return false;
        }

        Bundle metaData = ai.metaData;
        if (null != metaData) {
            appKey = metaData.getString("JPUSH_APPKEY");
            if (TextUtils.isEmpty(appKey)) {
                Log.e("DeviceInfo", "metadata: JPush appKey - not defined in manifest");
                return false;
            }
            if (appKey.length() != 24) {
                Log.e("DeviceInfo", "Invalid appKey : " + appKey + ", Please get your Appkey from JPush web console!");
                return false;
            }
            appKey = appKey.toLowerCase(Locale.getDefault());
            chn = metaData.getString("JPUSH_CHANNEL");
            chn = sanitizeChannel(chn);
            if (TextUtils.isEmpty(chn)) {
                Log.d("DeviceInfo", "metadata: channel - not defined in manifest");
            } else {
                Log.d("DeviceInfo", "metadata: channel - " + chn);
            }
        } else {
            Log.d("DeviceInfo", "NO meta data defined in manifest.");
            return false;
        }

        return true;
    }

    /**
     * Removes every run of characters outside word characters, #, $, @, - and the listed character
     * range, so "store 01.v2" becomes "store01v2"; null or empty gives "".
     */
    public static String sanitizeChannel(final String chn) {
        if (TextUtils.isEmpty(chn)) {
            return "";
        }
        return Pattern.compile("[^\\w#$@\\-\u4e00-\u9fa5]+").matcher(chn).replaceAll("");
    }

    private String readSignature(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // Uses only the first signature; any failure, including an empty array, is printed and
            // returns null, so no signature is reported.
            return packageInfo.signatures[0].toCharsString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * String fields are added only when non-empty, while width, height and versionCode are always
     * written, as 0 if never set.
     */
    public JSONObject toJson() {
        JSONObject reportDeviceInfo = new JSONObject();
        try {
            if (!TextUtils.isEmpty(appName)) {
                reportDeviceInfo.put("appname", appName);
            }
            if (!TextUtils.isEmpty(packageName)) {
                reportDeviceInfo.put("pkgname", packageName);
            }
            if (!TextUtils.isEmpty(appKey)) {
                reportDeviceInfo.put("appkey", appKey);
            }
            if (!TextUtils.isEmpty(signature)) {
                reportDeviceInfo.put("signature", signature);
            }
            if (!TextUtils.isEmpty(sdkVersion)) {
                reportDeviceInfo.put("sdkversion", sdkVersion);
            }
            if (!TextUtils.isEmpty(model)) {
                reportDeviceInfo.put("model", model);
            }
            if (!TextUtils.isEmpty(baseband)) {
                reportDeviceInfo.put("baseband", baseband);
            }
            if (!TextUtils.isEmpty(device)) {
                reportDeviceInfo.put("device", device);
            }
            if (!TextUtils.isEmpty(chn)) {
                reportDeviceInfo.put("channel", chn);
            }
            if (!TextUtils.isEmpty(androidId)) {
                reportDeviceInfo.put("android_id", androidId);
            }
            if (!TextUtils.isEmpty(netType)) {
                reportDeviceInfo.put("netType", netType);
            }
            if (!TextUtils.isEmpty(versionName)) {
                reportDeviceInfo.put("versionName", versionName);
            }
            if (!TextUtils.isEmpty(uuid)) {
                reportDeviceInfo.put("uuid", uuid);
            }

            reportDeviceInfo.put("width", screenWidth);
            reportDeviceInfo.put("height", screenHeight);
            reportDeviceInfo.put("versionCode", versionCode);

        } catch (JSONException e) {
            // On failure the object built so far is still returned.
            e.printStackTrace();
        }

        return reportDeviceInfo;
    }
}
