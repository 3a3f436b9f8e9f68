/*
 * Report entity carrying the message id of a successful code request under the type
 * "verify_sms_msgid". isEnabled always returns true, so this check never holds the report back.
 */
package cn.jiguang.verifysdk.sms.request;

import android.content.Context;

import cn.jiguang.verifysdk.request.base.ReportEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyMsgIdRequest extends ReportEntity {
    private String msgId;

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public VerifyMsgIdRequest(long timestamp) {
        super(timestamp);
    }

    @Override
    public String getType() {
        return "verify_sms_msgid";
    }

    @Override
    protected boolean isEnabled(Context context) {
        return true;
    }

    /**
     * If setMsgId was never called or got null, org.json put drops the key and the body is an
     * empty object.
     */
    @Override
    protected JSONObject toJson() {
        JSONObject body = new JSONObject();
        try {
            body.put("msgid", msgId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }
}
