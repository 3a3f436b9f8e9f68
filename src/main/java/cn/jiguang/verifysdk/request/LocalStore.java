/*
 * Wraps one private SharedPreferences file, VERIFY_SP, holding the last app key, a mobile-data
 * permission flag and an SDK type string. The single instance opens the file lazily with the
 * Context from the first call. Each setter writes with apply(), so the change is visible in memory
 * at once and saved to disk asynchronously.
 */
package cn.jiguang.verifysdk.request;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalStore {

    private SharedPreferences prefs = null;

    private static volatile LocalStore instance;

    public static LocalStore getInstance() {
        if (instance == null) {
            synchronized (LocalStore.class) {
                if (instance == null) {
                    instance = new LocalStore();
                }
            }
        }
        return instance;
    }

    /**
     * Double-checked on the class lock; once prefs is set, later Context arguments are ignored.
     */
    private SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            synchronized (LocalStore.class) {
                if (prefs == null) {
                    prefs = context.getSharedPreferences("VERIFY_SP", Context.MODE_PRIVATE);
                }
            }
        }
        return prefs;
    }

    public String getLastAppKey(Context context) {
        // Returns an empty string until a value is stored; getSdkType does the same.
        return getPrefs(context).getString("last_app_key", "");
    }

    public void setLastAppKey(Context context, String value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("last_app_key", value);
        editor.apply();
    }

    /**
     * Removes every key in the file, including the app key, the flag and the SDK type.
     */
    public void clearAll(Context context) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.clear();
        editor.apply();
    }

    public void setMobileDataAllowed(Context context, boolean value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean("mobile_data_allow", value);
        editor.apply();
    }

    public boolean isMobileDataAllowed(Context context) {
        // Defaults to false until setMobileDataAllowed stores a value.
        return getPrefs(context).getBoolean("mobile_data_allow", false);
    }

    public void setSdkType(Context context, String value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("sdk_type_value", value);
        editor.apply();
    }

    public String getSdkType(Context context) {
        return getPrefs(context).getString("sdk_type_value", "");
    }
}
