/*
 * Reports the pair of custom and dynamic SDK types only when it differs from the pair last stored
 * in LocalStore. After a send, the pair is saved as a customType_dynamicType key, so the same
 * values are not reported again. Its body leaves out the time field that the base class would add.
 */
package cn.jiguang.verifysdk.request.base;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.verifysdk.http.Logger;
import cn.jiguang.verifysdk.request.LocalStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkTypeReport extends ReportEntity {

    private int customType;
    private int dynamicType;

    public SdkTypeReport(long ts, int customType, int dynamicType) {
        super(ts);
        this.customType = customType;
        this.dynamicType = dynamicType;
    }

    @Override
    public String getType() {
        return "sdk_type";
    }

    @Override
    protected boolean isEnabled(Context context) {
        // 获取上次上报的值，若一样，则不用再次上报
        String typePrefs = LocalStore.getInstance().getSdkType(context);
        // With nothing stored and both types 0, there is nothing to report. Stored "1_0" with
        // types 0 and 0 gives the key "0_0", which differs, so that case is still reported.
        if (TextUtils.isEmpty(typePrefs) && 0 == customType && 0 == dynamicType) {
            Logger.trace("SdkTypeReport", "Both custom and dynamic are 0 and do not need to be reported");
            return false;
        }
        if (getTypeKey().equals(typePrefs)) {
            Logger.trace("SdkTypeReport", "Sdk Type no change");
            return false;
        }
        return true;
    }

    /**
     * Skips the base class step that adds time.
     */
    @Override
    public JSONObject buildReport() {
        return toJson();
    }

    @Override
    protected void sendReport(Context context) {
        super.sendReport(context);
        // Runs after super.sendReport, which swallows its own errors, so the key is saved even
        // when that send failed.
        LocalStore.getInstance().setSdkType(context, getTypeKey());
    }

    private String getTypeKey() {
        return customType + "_" + dynamicType;
    }

    /**
     * Body shape is {"sdk":{"verfy":[customType,dynamicType]}}.
     */
    @Override
    protected JSONObject toJson() {
        JSONObject data = new JSONObject();

        try {
            JSONArray verfy = new JSONArray();
            verfy.put(customType);
            verfy.put(dynamicType);
            JSONObject sdk = new JSONObject();
            sdk.put("verfy", verfy);
            data.put("sdk", sdk);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }
}
