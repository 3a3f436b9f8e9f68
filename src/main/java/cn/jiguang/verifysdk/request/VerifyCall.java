/*
 * Holds the state of one verification call and moves it through an Android Handler by posting
 * Messages whose obj is the call itself. The done flag gates posting: after disable(), sendMessage
 * and sendDelayed drop the message and log instead. Each finish method completes the current
 * TokenRequest, reports it and replaces it with a new one built from type, authStart, startTime
 * and duration. notifyResult hands the final code to the listener.
 */
package cn.jiguang.verifysdk.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.jiguang.verifysdk.api.VerifyListener;
import cn.jiguang.verifysdk.http.HashUtils;
import cn.jiguang.verifysdk.http.Logger;

public class VerifyCall {

    public enum RequestType {
        GetToken,

        PreLogin,

        LoginAuth,
    }

    public boolean fromRemote = false;
    public String msg;
    public String data;
    public String extraInfo;
    public RequestType type;
    public String appId;
    public boolean done = false;
    public boolean active = true;
    public TokenRequest request;
    public ServerConfig config;
    public long startTime;
    public long duration;
    public String maskedNumber;
    public Context appContext;
    private VerifyListener listener;

    public int authStart = 0;
    /**
     * Also updates an existing request; requests created later by the finish methods take the
     * value too.
     */
    public void setAuthStartValue(int authStartValue) {
        authStart = authStartValue;
        if (null != request) {
            request.setAuthStart(authStart);
        }
    }

    private final Handler handler;

    public VerifyCall(Context context, Handler handler, RequestType type, long start, long dur) {
        // Keeps only the application context; a null context leaves appContext null.
        if (null != context) {
            appContext = context.getApplicationContext();
        }
        this.handler = handler;
        this.type = type;
        startTime = start;
        duration = dur;
    }

    public void setListener(VerifyListener listener) {
        this.listener = listener;
    }

    public void notifyResult(int code) {
        // request must be set here, since its responses are joined for the log line.
        Logger.debug("VerifyCall", "code=" + code + " msg=" + msg + " detail=" + request.joinResponses());

        if (listener != null) {
            // For 2001 and 6001 the joined response details are appended, so msg "x" with details
            // "d1" and "d2" becomes "x:d1d2"; other codes pass msg as is.
            switch (code) {
                case 2001:
                case 6001:
                    listener.onResult(code, msg + ":" + request.joinResponses(), data);
                    break;
                default:
                    listener.onResult(code, msg, data);
                    break;
            }
        }
    }

    public void enable() {
        done = false;
    }

    public void disable() {
        done = true;
    }

    public void sendDelayed(int what, long delayMillis) {
        if (!done) {
            Message msg = Message.obtain();
            msg.what = what;
            msg.obj = this;
            handler.sendMessageDelayed(msg, delayMillis);
        } else {
            Logger.info("VerifyCall", "alreadyDone sendMsgDelayed， what=" + what + " token=" + request.buildReport());
        }
    }

    /**
     * Removes only pending messages of that what whose obj is this call, leaving other messages on
     * the handler.
     */
    public void removeMessages(int what) {
        if (handler != null) {
            handler.removeMessages(what, this);
        }
    }

    public void sendMessage(int what) {
        if (!done) {
            Message msg = Message.obtain();
            msg.what = what;
            msg.obj = this;
            handler.sendMessage(msg);
        } else {
            Logger.info("VerifyCall", "alreadyDone sendMsg， what=" + what + " token=" + request.buildReport());
        }
    }

    public void finishGetToken() {
        if (request != null && request.getTimestamp() > 0) {
            String token = "";
            // Code 2000 stores a hash of msg as the token and sets no message; any other code
            // stores msg as the message with an empty token.
            if (request.code != 2000) {
                request.message = msg;
            } else {
                token = HashUtils.hash(msg);
            }
            request.markEnd();
            request.token = token;
            request.report(appContext);
            // A fresh request lets the next attempt on this call be timed and reported separately.
            request = new TokenRequest(type, authStart, startTime, duration);
        }
    }

    public void finishLoginAuth() {
        if (request != null && request.getTimestamp() > 0) {
            String token = "";
            // Same as finishGetToken, with 6000 as the success code.
            if (request.code != 6000) {
                request.message = msg;
            } else {
                token = HashUtils.hash(msg);
            }
            request.markEnd();
            request.token = token;
            request.report(appContext);
            request = new TokenRequest(type, authStart, startTime, duration);
        }
    }

    public void finishPreLogin() {
        if (request != null && request.getTimestamp() > 0) {
            // A pre-login records no token; only non-7001 outcomes attach msg.
            if (request.code != 7001) {
                request.message = msg;
            }
            request.markEnd();
            request.report(appContext);
            request = new TokenRequest(type, authStart, startTime, duration);
        }
    }
}
