package cn.jiguang.verifysdk.example;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.jiguang.verifysdk.auth.VerifyApi;

/**
 * What an app does with the SDK, one step a method; each callback prints its code and message.
 */
public class ExampleApp {

    /** The answers printed so far. */
    public static final List<String> answers = new CopyOnWriteArrayList<>();

    /**
     * Each answer goes to stdout and to answers; ExampleHost counts the list and matches the step
     * prefix, so the step name must stay first.
     */
    private static void print(String step, int code, String message) {
        String line = step + ": " + code + " " + message;
        System.out.println(line);
        answers.add(line);
    }

    /** The app's key, as its manifest gives it to the SDK. */
    public static String appKey(Context context) throws PackageManager.NameNotFoundException {
        // metaData is null when the manifest declares no meta-data, and getString returns null
        // when the key is absent.
        return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("JPUSH_APPKEY");
    }

    public static void init(Context context) {
        VerifyApi.preLoginWithCallback(context, (code, msg) -> print("init", code, msg));
    }

    public static void numberToken(Context context) {
        // The operator is put before the content, so a "token" line reads code, operator, then
        // token.
        VerifyApi.loginAuth(context, (code, content, operator) -> print("token", code, operator + " " + content));
    }

    public static void preLogin(Context context) {
        VerifyApi.preLoginWithListener(context, 5000, (code, content) -> print("preLogin", code, content));
    }

    /** Opens the auth page; the user logs in there. */
    public static void loginWithPage(Context context) {
        VerifyApi.loginAuthWithPageListener(context, true,
                (code, content, operator) -> print("login", code, operator + " " + content),
                (code, msg) -> print("page", code, msg));
    }

    public static void smsCode(Context context, String phone) {
        VerifyApi.getToken(context, phone, "1", "1", (code, msg) -> print("sms", code, msg));
    }
}
