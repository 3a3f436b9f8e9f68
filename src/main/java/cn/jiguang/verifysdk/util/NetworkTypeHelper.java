package cn.jiguang.verifysdk.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import cn.jiguang.verifysdk.http.AndroidUtils;

/**
 * The network generation (2 to 5, 0 when unknown) from the data network type.
 */
public class NetworkTypeHelper {

    public static int getNetworkType(Context context) {
        // Any throw, including a missing TelephonyManager, gives 0.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return AndroidUtils.getNetworkClass(tm.getDataNetworkType());
        } catch (Throwable e) {
            return 0;
        }
    }
}
