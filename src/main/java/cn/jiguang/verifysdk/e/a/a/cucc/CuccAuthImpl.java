/*
 * Wraps the OauthManager and UiOauthManager SDK calls as one AuthChannel and turns their callbacks
 * into AuthCallback.onAuthResult codes. getInstance must run first, because it stores the
 * application context that getToken and preGetPhoneInfo pass to SDKManager.init along with the
 * static appId and appSecret from initConfig or updateConfig. A successful getToken or
 * preGetPhoneInfo saves its accessCode on the instance, and loginAuth hands that saved code out
 * once without calling the SDK.
 */
package cn.jiguang.verifysdk.e.a.a.cucc;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.verifysdk.core.auth.AuthCallback;
import cn.jiguang.verifysdk.core.auth.AuthChannel;
import cn.jiguang.verifysdk.http.Logger;

import com.sdk.base.api.CallBack;
import com.sdk.base.module.manager.SDKManager;
import com.sdk.mobile.manager.login.cucc.UiOauthManager;
import com.sdk.mobile.manager.oauth.cucc.OauthManager;

import org.json.JSONObject;

/**
 * 联通认证
 */
public class CuccAuthImpl extends AuthChannel {

	/**
	 * Singleton built lazily by getInstance under the class lock; stays null when the SDK check
	 * fails.
	 */
	private static AuthChannel instance;

	protected static Context appContext;
	/**
	 * Static, so the values from initConfig or updateConfig are shared by every instance and read
	 * again on each SDK call.
	 */
	public static String appId;
	public static String appSecret;
	protected int timeout;
	/**
	 * Last accessCode received, empty after a failed call; loginAuth reads it and resets it to
	 * null, so each saved code is returned at most once.
	 */
	public String accessCode;
	protected static final String CHANNEL_TYPE = CHANNEL_CU2;

	@Override
	public void initConfig(String appId, String appSecret, int timeout, Bundle configProperties) {
		CuccAuthImpl.appId = appId;
		CuccAuthImpl.appSecret = appSecret;
		this.timeout = timeout;
	}

	@Override
	public void updateConfig(String appId, String appSecret, int timeout, Bundle configProperties) {
		CuccAuthImpl.appId = appId;
		CuccAuthImpl.appSecret = appSecret;
		this.timeout = timeout;
	}

	/**
	 * Returns null, with no instance cached, when OauthManager.getInstance gives null or the
	 * carrier SDK is missing, so the check runs again on the next call.
	 */
	public static AuthChannel getInstance(Context appContext) {
		if (instance == null) {
			synchronized (CuccAuthImpl.class) {
				if (instance == null) {
					try {
						// A null manager returns without caching anything, so a later getInstance
						// call repeats the check.
						if (OauthManager.getInstance(appContext) == null) {
							return null;
						}
						OauthManager.setUseCache(false);
						OauthManager.setDebugHead(true);
						OauthManager.setTestHost("https://auth.wosms.cn");
						CuccAuthImpl impl = new CuccAuthImpl();
						// Keeping the application context rather than the given one avoids holding
						// an Activity past its lifetime.
						CuccAuthImpl.appContext = appContext.getApplicationContext();
						instance = impl;
					} catch (NoClassDefFoundError e) {
						Logger.debug("Cu2AuthImpl", "init Did not find cucc sdk " + CHANNEL_TYPE);
					} catch (Throwable e) {
						Logger.warnWithThrowable("Cu2AuthImpl", "init cucc sdk failed:", e);
					}
				}
			}

		}
		return instance;

	}

	@Override
	public void getToken(final AuthCallback callback) {
		// Runs before every request, so values changed by updateConfig take effect on the next
		// call.
		SDKManager.init(appContext, appId, appSecret);
		OauthManager.getInstance(appContext).getAuthoriseCode(timeout, new CallBack<Object>() {
            @Override
            public void onSuccess(int code, String msg, int status, Object response, String seq) {
				try {
					Logger.debug("Cu2AuthImpl","cucc getToken onSuccess:code: "+code+" status:"+status+
							" msg:"+msg+" response:"+response+" seq:"+seq);
					String accessCode="";
					int sdkCode=2001;
					// Example: code 0 gives 2000 and reads accessCode from the response JSON; a
					// non-zero code with status 101006 gives 2017, and any other status gives
					// 2001.
					if (0==code){
						sdkCode=2000;
						// A null response or non-JSON text throws here, and the catch below
						// reports it as 2001 with status -1.
						JSONObject json = new JSONObject(response.toString());
						accessCode = json.optString("accessCode");
					}else {
						sdkCode=2001;
						if(101006==status){
							sdkCode=2017;
						}
					}
					// Stored even when empty, so a failed call clears any code a previous success
					// left for loginAuth.
					CuccAuthImpl.this.accessCode=accessCode;
					callback.onAuthResult(CHANNEL_TYPE, "", sdkCode, null, status, msg, accessCode, "", seq, null);
				} catch (Throwable e) {
					Logger.warnWithThrowable("Cu2AuthImpl", "cucc getToken e: ", e);
					callback.onAuthResult(CHANNEL_TYPE, "", 2001, "", -1, e.getMessage(), "", "", "", null);
				}
			}

            @Override
            public void onFailed(int code, int status, String msg, String seq) {
				try {
					Logger.debug("Cu2AuthImpl","cucc getToken onFailed:code: "+code+" status:"+status+
							" msg:"+msg+" seq:"+seq);
					int sdkCode=2001;

					// Same status rule as onSuccess: 101006 maps to 2017, and every other status
					// maps to 2001.
					if(101006==status){
							sdkCode=2017;
					}
					callback.onAuthResult(CHANNEL_TYPE, "", sdkCode, null, status, msg, "", "", seq, null);
				} catch (Throwable e) {
					Logger.warnWithThrowable("Cu2AuthImpl", "cucc getToken onFailed: ", e);
					callback.onAuthResult(CHANNEL_TYPE, "", 2001, "", -1, e.getMessage(), "", "", "", null);
				}
			}
        });
	}

	@Override
	public void preGetPhoneInfo(final AuthCallback callback) {
		SDKManager.init(appContext, appId, appSecret);
		UiOauthManager.getInstance(appContext).login(timeout,new CallBack<Object>() {
            @Override
            public void onSuccess(int code, String msg, int status, Object response, String seq) {
				try {
					Logger.debug("Cu2AuthImpl","cucc preGetPhoneInfo onSuccess:code: "+code+" status:"+status+
							" msg:"+msg+" response:"+response+" seq:"+seq);
					String accessCode="";
					String fakeMobile="";
					int sdkCode=7001;
					// Same shape as getToken but with codes 7000/7001. It also reads fakeMobile
					// and passes it in the callback slot where getToken passes an empty string.
					if (0==code){
						sdkCode=7000;
						JSONObject json = new JSONObject(response.toString());
						accessCode = json.optString("accessCode");
						fakeMobile = json.optString("fakeMobile");
					}else {
						sdkCode=7001;
						if(101006==status){
							sdkCode=2017;
						}
					}
					CuccAuthImpl.this.accessCode=accessCode;
					callback.onAuthResult(CHANNEL_TYPE, "", sdkCode, null, status, msg, accessCode, fakeMobile, seq, null);
				} catch (Throwable e) {
					Logger.warnWithThrowable("Cu2AuthImpl", "cucc preGetPhoneInfo e: ", e);
					callback.onAuthResult(CHANNEL_TYPE, "", 7001, "", -1, e.getMessage(), "", "", "", null);
				}
			}

            @Override
            public void onFailed(int code, int status, String msg, String seq) {
				try {
					Logger.debug("Cu2AuthImpl","cucc preGetPhoneInfo onFailed:code: "+code+" status:"+status+
							" msg:"+msg+" seq:"+seq);
					int sdkCode=7001;
					if(101006==status){
						sdkCode=2017;
					}
					callback.onAuthResult(CHANNEL_TYPE, "", sdkCode, null, status, msg, "", "", seq, null);
				} catch (Throwable e) {
					Logger.warnWithThrowable("Cu2AuthImpl", "cucc preGetPhoneInfo onFailed: ", e);
					callback.onAuthResult(CHANNEL_TYPE, "", 7001, "", -1, e.getMessage(), "", "", "", null);
				}
			}
        });
	}

	@Override
	public void loginAuth(final AuthCallback callback) {
			// Only a code saved by the last successful getToken or preGetPhoneInfo counts; null or
			// empty gives 6006.
			if(null!=accessCode&&!"".equals(accessCode)){
				String savedCode=accessCode;
				// Cleared before the callback, so a second loginAuth with no new prefetch in
				// between gets 6006.
				accessCode=null;
				callback.onAuthResult(CHANNEL_TYPE,"",6000,null,100, "成功",savedCode,"","",null);
			}else {
				callback.onAuthResult(CHANNEL_TYPE,"",6006,null,100, "预取号过期","","","",null);
			}
	}

	@Override
	public String getChannelType() {
		return CHANNEL_TYPE;
	}

}
