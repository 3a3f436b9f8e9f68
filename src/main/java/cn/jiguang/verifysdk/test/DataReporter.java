package cn.jiguang.verifysdk.test;

import cn.jiguang.verifysdk.http.Logger;

import java.util.Arrays;

/**
 * The SDK's diagnostic trail: each step is written to the debug log with its code.
 */
public class DataReporter {
    public static void report(int code, String desc, Object... values) {
        // deepToString prints nested arrays by content, and no values prints as [].
        Logger.debug("DataReporter", code + " " + desc + " " + Arrays.deepToString(values));
    }
}
