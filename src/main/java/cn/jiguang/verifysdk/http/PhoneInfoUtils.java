/*
 * Reads SIM and cell values from TelephonyManager and replaces a null or empty value with a
 * default. The getters that take a default also catch any Throwable, for example a
 * SecurityException when a permission is missing, and return that default.
 */
package cn.jiguang.verifysdk.http;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.List;

/**
 * Device values read from TelephonyManager; each falls back to the given default when it cannot
 * be read.
 */
public class PhoneInfoUtils {

    /**
     * The SIM's MCC+MNC, the key the pre-fetch caches are stored under.
     */
    public static String getSimOperator(Context context) {
        // There is no try here, so a failure while reading the operator reaches the caller. An
        // empty value becomes "".
        return orDefault(telephony(context).getSimOperator(), "");
    }

    public static String getSimInfo(Context context, String defValue) {
        try {
            return orDefault(telephony(context).getSimSerialNumber(), defValue);
        } catch (Throwable e) {
            return defValue;
        }
    }

    public static String getCellInfo(Context context, String defValue) {
        try {
            List<CellInfo> cells = telephony(context).getAllCellInfo();
            // Only the toString of the first CellInfo is returned; a null or empty list gives the
            // default.
            return null == cells || cells.isEmpty() ? defValue : cells.get(0).toString();
        } catch (Throwable e) {
            return defValue;
        }
    }

    public static String getSdInfo(Context context, String defValue) {
        try {
            return orDefault(telephony(context).getSubscriberId(), defValue);
        } catch (Throwable e) {
            return defValue;
        }
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String orDefault(String value, String defValue) {
        // TextUtils.isEmpty treats null and "" alike, so both give the default.
        return TextUtils.isEmpty(value) ? defValue : value;
    }
}
