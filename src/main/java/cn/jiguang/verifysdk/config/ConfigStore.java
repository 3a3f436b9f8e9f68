/*
 * Persists a configuration string with its save time, plus two comma-joined lists of failed
 * channels and failed versions, in one private SharedPreferences file held in a static field. init
 * must run first with a Context. Until then every reader returns the caller's default and every
 * writer does nothing. Writes go through apply, so they are queued rather than finished when the
 * method returns. resetStore empties the file, while clearAll leaves only the two lists, set to
 * empty strings.
 */
package cn.jiguang.verifysdk.config;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigStore {

    private static SharedPreferences prefs = null;

    public static void init(Context context) {
        if (null == prefs) {
            // Only the first call opens the file, so later calls with other contexts keep using
            // the first one.
            prefs = context.getSharedPreferences("cn.jiguang.jverify_v4", Context.MODE_PRIVATE);
        }
    }

    public static void saveConfig(String config) {
        if (null == prefs) return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("config", config);
        // The save time in epoch milliseconds is stored next to the config so loadConfigBirth can
        // report its age.
        editor.putLong("config_birth", System.currentTimeMillis());
        editor.apply();
    }

    public static String loadConfig(String defValue) {
        if (null == prefs) return defValue;
        return prefs.getString("config", defValue);
    }

    public static long loadConfigBirth(long defValue) {
        if (null == prefs) return defValue;
        return prefs.getLong("config_birth", defValue);
    }

    public static void clearAll() {

        if (null == prefs) return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("channel_fail_l","");
        editor.putString("channel_fail_v","");
        // Android's editor runs clear before the puts, whatever the call order, so the file ends
        // with both failure lists set to "" and every other key removed.
        editor.clear();
        editor.apply();
    }

    public static void addFailedChannel(String channel) {
        if (null == prefs) return;
        String list = getStringOr("channel_fail_l", "");
        // Each add puts a comma before the new entry, so adding "a" then "b" to an empty list
        // stores ",a,b".
        String newList = list + "," + channel;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("channel_fail_l", newList);
        editor.apply();
    }

    public static void addFailedVersion(String version) {
        if (null == prefs) return;
        String list = getStringOr("channel_fail_v", "");
        String newList = list + "," + version;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("channel_fail_v", newList);
        editor.apply();
    }

    public static String[] getFailedChannels(String[] defValue) {
        if (null == prefs) return defValue;

        String list = prefs.getString("channel_fail_l", null);
        if (null == list) return defValue;

        // split keeps leading empty strings, so ",a,b" gives ["", "a", "b"], and "" gives [""] of
        // length 1; defValue comes back only when the key is absent.
        String[] channels = list.split(",");
        if (channels.length > 0) {
            return channels;
        } else {
            return defValue;
        }
    }

    public static String[] getFailedVersions(String[] defValue) {
        if (null == prefs) return defValue;

        String list = prefs.getString("channel_fail_v", null);
        if (null == list) return defValue;

        String[] versions = list.split(",");
        if (versions.length > 0) {
            return versions;
        } else {
            return defValue;
        }
    }

    private static String getStringOr(String key, String defValue) {
        if (null == prefs) return defValue;
        return prefs.getString(key, defValue);
    }

    public static void resetStore(Context context) {
        // Opens the store first so a reset works even if nothing has called init yet; unlike
        // clearAll it leaves no keys behind.
        init(context);
        if (null != prefs) {
            prefs.edit()
                    .clear()
                    .apply();
        }
    }
}
