/*
 * Builds the initialization report with a result code and the time between startTimer and
 * stopTimer, sent as code and lasts. Sending is gated by the cached feature flag initEnabled,
 * using the same default as the environment report.
 */
package cn.jiguang.verifysdk.request.base;

import android.content.Context;
import android.os.SystemClock;

import cn.jiguang.verifysdk.request.ConfigManager;
import cn.jiguang.verifysdk.request.ServerConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class InitReport extends ReportEntity {

    private int code;

    /**
     * Stays 0 until startTimer runs, and stopTimer treats 0 as never started.
     */
    private long startTime;

    private int duration;

    public InitReport(long ts) {
        super(ts);
    }

    public void setCode(int code) {
        this.code = code;
    }

    @Override
    public String getType() {
        return "verify_init";
    }

    @Override
    protected boolean isEnabled(Context context) {
        if (ConfigManager.getInstance().hasCachedConfig()) {
            ServerConfig.FeatureFlags featureFlags = ConfigManager.getInstance().getConfig().featureFlags;
            if (null != featureFlags) {
                return featureFlags.initEnabled == 1;
            }
        }
        return true;
    }

    @Override
    protected JSONObject toJson() {
        JSONObject data = new JSONObject();

        try {
            data.put("code", this.code);
            data.put("lasts", this.duration);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    public void startTimer() {
        startTime = SystemClock.elapsedRealtime();
    }

    /**
     * Does nothing unless startTimer has run, so duration stays 0 in that case. The difference
     * comes from the monotonic elapsedRealtime clock in milliseconds and is cast to int after
     * Math.abs.
     */
    public void stopTimer() {
        if (startTime > 0) {
            duration = (int) Math.abs(SystemClock.elapsedRealtime() - startTime);
        }
    }
}
