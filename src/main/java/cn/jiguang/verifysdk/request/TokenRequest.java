/*
 * Records one token, pre-login or login-auth attempt for reporting. It holds the result code,
 * message, hashed token, total and config-fetch durations, and the list of per-attempt responses.
 * VerifyCall fills the public fields and calls markStart and markEnd. The class overrides getType,
 * isEnabled and toJson from ReportEntity to supply the channel name, the on/off switch and the
 * payload.
 */
package cn.jiguang.verifysdk.request;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.jiguang.verifysdk.request.base.ReportEntity;

public class TokenRequest extends ReportEntity {

    public String token = "";

    public int code;

    public String message;

    public String detail;

    /**
     * Copy-on-write, so joinResponses iterates over a snapshot unaffected by concurrent appends.
     */
    public List<PreGetResult> responses = new CopyOnWriteArrayList<PreGetResult>();

    private VerifyCall.RequestType type;
    private int lasts;
    private int configLasts;
    private long startTime;
    private long configStartTime;
    private long configLimit;
    /**
     * Static, so it is shared by every TokenRequest. A config fetch started by one request and not
     * yet ended affects the config_lasts of any other request that ends meanwhile.
     */
    private static boolean configReady = true;
    private int authStart;

    public void setAuthStart(int authStartValue) {
        authStart = authStartValue;
    }

    public TokenRequest(VerifyCall.RequestType type, int authStart, long timestamp, long configLimit) {
        super(timestamp);
        this.authStart = authStart;
        this.type = type;
        this.configLimit = configLimit;
    }

    @Override
    public String getType() {
        String t = "";
        switch (type) {
            case GetToken:
                t = "verify_info";
                break;
            case PreLogin:
                t = "prelogin_info";
                break;
            case LoginAuth:
                t = "logintoken_info";
                break;
        }
        return t;
    }

    @Override
    protected boolean isEnabled(Context context) {
        boolean enabled = true;

        if (ConfigManager.getInstance().hasCachedConfig()) {
            ServerConfig.FeatureFlags flags = ConfigManager.getInstance().getConfig().featureFlags;
            if (null != flags) {
                switch (type) {
                    case GetToken:
                        enabled = flags.getToken == 1;
                        break;
                    case PreLogin:
                        enabled = flags.preLogin == 1;
                        break;
                    case LoginAuth:
                        enabled = flags.loginAuth == 1;
                        break;
                }
            }
        }

        return enabled;
    }

    @Override
    protected JSONObject toJson() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("code", code);
            jo.put("lasts", lasts);
            if (type == VerifyCall.RequestType.GetToken || type == VerifyCall.RequestType.LoginAuth) {
                jo.put("tid", token);
            }
            if (configLasts > 0) {
                jo.put("config_lasts", configLasts);
            }
            if (!TextUtils.isEmpty(message)) {
                jo.put("message", message);
            }
            if (type == VerifyCall.RequestType.LoginAuth) {
                jo.put("auth_start", authStart);
            }
            // Null entries are skipped but keep their index, so a list [a, null, b] produces
            // a.toJson(0) and b.toJson(2).
            JSONArray responseArray = new JSONArray();
            for (int i = 0; i < responses.size(); i++) {
                PreGetResult response = responses.get(i);
                if (response != null) {
                    responseArray.put(response.toJson(i));
                }
            }
            jo.put("token_response", responseArray);
        } catch (JSONException e) {
        }
        return jo;
    }

    /**
     * Only the most recent response counts; an empty list or a null last entry gives false.
     */
    public boolean isLastOk() {
        if (responses.size() > 0) {
            PreGetResult result = responses.get(responses.size() - 1);
            if (result != null) {
                return result.isSuccess();
            }
        }
        return false;
    }

    public String joinResponses() {
        StringBuilder sb = new StringBuilder();
        for (PreGetResult result : responses) {
            if (result != null) {
                sb.append(result.getDetail());
            }
        }
        return sb.toString();
    }

    public void markStart() {
        startTime = SystemClock.elapsedRealtime();
    }

    public void markEnd() {
        // Without markStart, startTime stays 0 and lasts stays 0.
        if (startTime > 0) {
            lasts = (int) Math.abs(SystemClock.elapsedRealtime() - startTime);
        }

        updateConfigLasts();
    }

    public void markConfigStart() {
        configReady = false;
        configStartTime = SystemClock.elapsedRealtime();
    }

    public void markConfigEnd() {
        configReady = true;
        updateConfigLasts();
    }

    /**
     * The first measured config duration is kept. If the shared flag shows a fetch still in
     * progress, config_lasts is replaced by configLimit, so a fetch started with a limit of 5000
     * and never ended reports 5000.
     */
    private void updateConfigLasts() {
        if (configStartTime > 0 && 0 == configLasts) {
            configLasts = (int) Math.abs(SystemClock.elapsedRealtime() - configStartTime);
        }
        if (!configReady) {
            configLasts = (int) configLimit;
        }
    }
}
