package com.ct.auth.communication.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One JSON request to the CT server: the app, the time it was made, its kind and a signature
 * over those fields.
 */
public class Request {

    /**
     * The request kinds; the code is what the server sees in "type".
     */
    public enum Type {
        /** A token for server-side verification of the number. */
        TOKEN(1),
        /** An access code with the masked number, for the login page. */
        PRE_AUTH(2);

        private final int code;

        Type(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private final Type type;
    private final String appId;
    private final long timestamp;
    /**
     * Not final: it is set after construction, from getSignContent.
     */
    private String sign;

    public Request(Type type, String appId, long timestamp) {
        this.type = type;
        this.appId = appId;
        this.timestamp = timestamp;
    }

    public Type getType() {
        return type;
    }

    /**
     * The text the signature covers: every field but the signature, in a fixed order.
     */
    public String getSignContent() {
        // For example, appId "a", timestamp 5 and TOKEN give "appId=a&timestamp=5&type=1". Any
        // change in order or format changes the signature.
        return "appId=" + appId + "&timestamp=" + timestamp + "&type=" + type.getCode();
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    /**
     * Call setSign first; org.json drops a null value, so "sign" would be left out.
     */
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("appId", appId);
        json.put("timestamp", timestamp);
        json.put("type", type.getCode());
        json.put("sign", sign);
        return json.toString();
    }
}
