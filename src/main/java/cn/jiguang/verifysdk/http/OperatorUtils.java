/*
 * Works out the carrier code, asking CmAuthHelper's device info first. It falls back to
 * AndroidUtils.getNetOperator only when that gives "UNKNOWN". The chosen value is reported through
 * DataReporter under event 7007 before it is returned.
 */
package cn.jiguang.verifysdk.http;

import android.content.Context;

import cn.jiguang.verifysdk.test.DataReporter;
import cn.jiguang.verifysdk.ui.CmAuthHelper;

import org.json.JSONObject;

public class OperatorUtils {

    /**
     * Maps operatorType "1", "2" and "3" to CM, CU and CT. A missing helper, missing info, any
     * other value or any error gives "UNKNOWN".
     */
    private static String getCmOperator(Context context) {
        try {
            CmAuthHelper cmAuthHelper = CmAuthHelper.getInstance(context);
            if (null == cmAuthHelper) {
                return "UNKNOWN";
            }
            JSONObject ret = cmAuthHelper.getDeviceInfo(context);
            if (null == ret) {
                return "UNKNOWN";
            }
            switch (ret.optString("operatorType")) {
                case "1":
                    return "CM";
                case "2":
                    return "CU";
                case "3":
                    return "CT";
                default:
                    return "UNKNOWN";
            }
        } catch (Throwable t) {
            Logger.error("AndroidOperatorUtils", "getOperatorFromCM error:" + t);
        }
        return "UNKNOWN";
    }

    public static String getOperator(Context context) {
        String operator = "UNKNOWN";
        try {
            operator = getCmOperator(context);
            Logger.trace("AndroidOperatorUtils", "[getOperatorFromCM] netOperator = " + operator);
            if ("UNKNOWN".equals(operator)) {
                // The fallback can return null or an unmapped MCC+MNC string, and that value is
                // reported and returned as it is.
                operator = AndroidUtils.getNetOperator(context);
            }
        } catch (Throwable e) {
            Logger.error("AndroidOperatorUtils", "getNetOperator error:" + e);
        }
        DataReporter.report(7007, "网络运营商", operator);
        return operator;
    }
}
