package cn.jiguang.verifysdk.request;

/**
 * Where the config server listens. A public field, so an app or a test can point it elsewhere.
 */
public class ServerUrls {

    /**
     * Read on every getUrl call, so an assignment applies to later requests.
     */
    public static String configUrl = "http://localhost:8990/v1/config";

    public static String getUrl() {
        return configUrl;
    }
}
