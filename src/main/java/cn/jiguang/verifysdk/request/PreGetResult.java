/*
 * Keeps the outcome of one carrier attempt in public fields. The setResult overloads all lead into
 * the three-argument one, which sets code, message and masked number. Each overload then adds the
 * operator, access code, masked number or gateway auth, as its arguments allow. toJson reports
 * index, operator, channel, code and message for one attempt.
 */
package cn.jiguang.verifysdk.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One carrier attempt: which operator and channel answered, the carrier's code and message, the
 * carrier token (the access code), the masked number, the gateway auth (extraInfo) and when it
 * was cached.
 */
public class PreGetResult {

    public String operator;
    public String channel;
    public int code;
    public String message;
    public String accessCode;
    public String maskedNumber;
    public String extraInfo;
    public long createTime;

    public PreGetResult(String operator) {
        this.operator = operator;
    }

    public void setResult(int status, String message, String mobile) {
        this.code = status;
        this.message = message;
        this.maskedNumber = mobile;
    }

    public void setResult(String operator, int status, String message, String accessCode) {
        this.operator = operator;
        // Passing null here clears any masked number that was set earlier.
        setResult(status, message, null);
        this.accessCode = accessCode;
    }

    /**
     * Mind the argument order: accessCode comes before message here, unlike in the overloads that
     * take an operator.
     */
    public void setResult(int status, String accessCode, String message, String param) {
        setResult(status, message, null);
        this.accessCode = accessCode;
    }

    public void setResult(int status, String accessCode, String param, String message, String gwAuth) {
        setResult(status, accessCode, message, param);
        this.extraInfo = gwAuth;
    }

    public void setResult(String operator, int status, String message, String accessCode, String traceId) {
        setResult(operator, status, message, accessCode);
    }

    public void setResult(int status, String accessCode, String param, String message, String traceId, String gwAuth) {
        setResult(status, accessCode, param, message, gwAuth);
    }

    public void setResult(String operator, int status, String message, String accessCode, String mobile, String traceId) {
        setResult(operator, status, message, accessCode);
        // This is set after the delegated call because that call resets the masked number to null.
        this.maskedNumber = mobile;
    }

    public void setResult(String operator, int status, String message, String accessCode, String mobile, String param,
                          String gwAuth) {
        setResult(operator, status, message, accessCode, mobile, param);
        this.extraInfo = gwAuth;
    }

    /**
     * The carrier reports success with status 0.
     */
    public boolean isSuccess() {
        // code holds the status given to setResult, so 0 means the carrier succeeded.
        return 0 == code;
    }

    public String getDetail() {
        // For example, channel CT2, code 0 and message ok give [CT2,0,ok].
        return "[" + channel + "," + code + "," + message + "]";
    }

    public JSONObject toJson(int index) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("index", index);
            // A null operator, channel or message is left out, since JSONObject.put with a null
            // value removes the key.
            jo.put("operator", operator);
            jo.put("channel", channel);
            jo.put("code", code);
            jo.put("message", message);
        } catch (JSONException e) {
        }
        return jo;
    }
}
