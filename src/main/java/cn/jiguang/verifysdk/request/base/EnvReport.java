/*
 * Builds the environment report, which is one integer bit mask sent under the key env. Callers set
 * or clear individual bits through the setters before report runs. isEnabled lets a cached server
 * feature flag switch the report off.
 */
package cn.jiguang.verifysdk.request.base;

import android.content.Context;

import cn.jiguang.verifysdk.http.Logger;
import cn.jiguang.verifysdk.request.ConfigManager;
import cn.jiguang.verifysdk.request.ServerConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class EnvReport extends ReportEntity {
    /**
     * Bit 0 marks verify available, bit 1 Wi-Fi connected and bit 2 mobile data. Bits 3, 4 and 5
     * mark env types 2, 3 and 4, and bit 7 marks any other env type.
     */
    private int flags;

    public EnvReport(long ts) {
        super(ts);
    }

    public void setVerifyAvailable(boolean isOk) {
        if (isOk) {
            flags |= 1 << 0;
        } else {
            flags &= ~(1 << 0);
        }
    }

    public void setWifiConnected(boolean isOk) {
        if (isOk) {
            flags |= 1 << 1;
        } else {
            flags &= ~(1 << 1);
        }
    }

    public void setMobileDataEnabled(boolean isOk) {
        if (isOk) {
            flags |= 1 << 2;
        } else {
            flags &= ~(1 << 2);
        }
    }

    /**
     * Only ever sets a bit and never clears one, so several calls accumulate. For example, type 3
     * followed by type 9 sets bits 4 and 7, giving 16 + 128 = 144.
     */
    public void setEnvType(int envType) {
        int flag;
        switch (envType) {
            case 2:
                flag = 1 << 3;
                break;
            case 3:
                flag = 1 << 4;
                break;
            case 4:
                flag = 1 << 5;
                break;
            default:
                flag = 1 << 7;
                break;
        }
        flags |= flag;
    }

    @Override
    public String getType() {
        return "verify_env";
    }

    @Override
    protected boolean isEnabled(Context context) {
        // Without a cached config, or with no featureFlags in it, the report defaults to enabled.
        // Otherwise only an envEnabled value of 1 enables it.
        if (ConfigManager.getInstance().hasCachedConfig()) {
            ServerConfig.FeatureFlags featureFlags = ConfigManager.getInstance().getConfig().featureFlags;
            if (null != featureFlags) {
                return featureFlags.envEnabled == 1;
            }
        }
        return true;
    }

    @Override
    protected JSONObject toJson() {
        JSONObject data = new JSONObject();

        try {
            data.put("env", flags);
            Logger.debug("EnvReport", "env code = " + flags);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }
}
