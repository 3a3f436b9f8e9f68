/*
 * Parses the auth server's JSON reply. It reads result and msg, then decrypts the hex data field
 * with the request's AES key. Result 0 yields accessCode and operatorType, and 30002 yields the
 * list of redirect URLs. Until parse succeeds, resultCode stays -1 and urls is empty.
 */
package cn.jiguang.verifysdk.carrier.auth.response;

import cn.jiguang.verifysdk.carrier.auth.net.AesCrypto;
import cn.jiguang.verifysdk.http.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthResponse {

    int resultCode = -1;
    String message;
    String data;
    String accessCode;
    String operatorType;
    ArrayList<String> urls = new ArrayList<String>();

    /**
     * Any failure is only logged. A 0 result whose data can't be decrypted or parsed becomes -1,
     * while other codes keep their value. A reply without result reads as 0 because optInt
     * defaults to 0. A 30002 reply without urls leaves the list empty, so requestAuth submits no
     * tasks.
     */
    public void parse(String result, String aesKey) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            resultCode = jsonObject.optInt("result");
            message = jsonObject.optString("msg");
            data = jsonObject.optString("data");
            String plainStr = AesCrypto.decrypt(data, aesKey);
            if (resultCode == 0) {
                JSONObject returnData = new JSONObject(plainStr);
                accessCode = returnData.optString("accessCode");
                operatorType = returnData.optString("operatorType");
            } else if (resultCode == 30002) {
                JSONObject plainJson = new JSONObject(plainStr);
                JSONArray urlArray = plainJson.optJSONArray("urls");
                for (int i = 0; i < urlArray.length(); i++) {
                    urls.add(urlArray.optString(i));
                }
            }
        } catch (Throwable t) {
            Logger.fatal("JVerificationInterface", "parseResponse:" + t.getMessage());
            if (resultCode == 0) {
                resultCode = -1;
            }
        }
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getMessage() {
        return message;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public String getOperatorType(){
        return operatorType;
    }

    /**
     * Returns the list that parse filled, not a copy.
     */
    public ArrayList<String> getUrls() {
        return urls;
    }
}
