/*
 * Holds mutable static values; TIMEOUT_MS is 30 * 1000 = 30000 milliseconds.
 */
package cn.jiguang.verifysdk.http;

public class SdkConfig {
    public static String VERSION = "2.6.8";
    public static long TIMEOUT_MS = 30 * 1000L;
    public static int maxCount = 300;
    public static int versionCode = 114;

}
