/*
 * Adapts the UniAccountHelper SDK to AuthChannel. getToken, preGetPhoneInfo and loginAuth each
 * start an SDK request and pass its JSON reply string to parseResult, together with a
 * ResultHandler that logs and supplies that operation's success and fail codes. parseResult turns
 * resultCode, resultMsg and resultData into one onAuthResult call. getInstance must run before the
 * request methods, since it sets the helper and the static application context that initSdk passes
 * to the SDK.
 */
package cn.jiguang.verifysdk.e.a.a.unicom;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.verifysdk.core.auth.AuthCallback;
import cn.jiguang.verifysdk.core.auth.AuthChannel;
import cn.jiguang.verifysdk.http.Logger;

import com.unicom.xiaowo.account.shield.ResultListener;
import com.unicom.xiaowo.account.shield.UniAccountHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联通认证
 */
public class UnicomAuthImpl extends AuthChannel {

	/**
	 * Assigned only in getInstance; an instance created any other way leaves it null.
	 */
	private UniAccountHelper helper;
	private static AuthChannel instance;
	private static Context appContext;
	protected static final String CHANNEL_TYPE = CHANNEL_CU;
	private String appId;
	private String appSecret;
	private int timeout;
	/**
	 * Per instance and set after the first init call, so appId or appSecret changed later through
	 * updateConfig are not passed to init again.
	 */
	private boolean initialized = false;

	@Override
	public void initConfig(String appId, String appSecret, int timeout, Bundle configProperties) {
		this.appId = appId;
		this.appSecret = appSecret;
		this.timeout = timeout;
	}

	@Override
	public void updateConfig(String appId, String appSecret, int timeout, Bundle configProperties) {
		this.appId = appId;
		this.appSecret = appSecret;
		this.timeout = timeout;
	}

	/**
	 * There is no null check on the SDK instance here; only a thrown error leaves instance null,
	 * so the next call retries.
	 */
	public static AuthChannel getInstance(Context appContext) {
		if (instance == null) {
			synchronized (UnicomAuthImpl.class) {
				if (instance == null) {
					try {
						UniAccountHelper cuAuth = UniAccountHelper.getInstance();
						UnicomAuthImpl impl = new UnicomAuthImpl();
						impl.helper = cuAuth;
						instance = impl;
						UnicomAuthImpl.appContext = appContext.getApplicationContext();
					} catch (NoClassDefFoundError e) {
						Logger.trace("CuAuthImpl", "init Did not find cucc sdk " + CHANNEL_TYPE);
					} catch (Throwable e) {
						Logger.warnWithThrowable("CuAuthImpl", "init cucc sdk failed:", e);
					}
				}
			}

		}
		return instance;

	}

	/**
	 * Called at the start of every request method; only the first call initialises the SDK.
	 */
	private void initSdk() {
		Logger.debug("CuAuthImpl", "init  cu sdk  == init: " + initialized);
		if (!initialized) {
			UniAccountHelper.getInstance().init(UnicomAuthImpl.appContext, appId, appSecret);
			Logger.trace("CuAuthImpl", "init  cu sdk  == appId: " + appId);
			initialized = true;
		}
	}

	@Override
	public void getToken(final AuthCallback callback) {
		Logger.debug("CuAuthImpl", "getToken appId: " + appId);
		initSdk();
		// getToken uses mobileAuth and reports 2000/2001.
		helper.mobileAuth(timeout, new ResultListener() {
			@Override
			public void onResult(String result) {

				parseResult(result, callback, new ResultHandler() {
					@Override
					public void onResponse(String response) {
						Logger.debug("CuAuthImpl", "cu getToken = " + response);
					}

					@Override
					public void onFinish() {

					}

					@Override
					public void onException(Exception e) {
						Logger.warn("CuAuthImpl", "cu getAccessCode e: " + e);
					}

					@Override
					public int getSuccessCode() {
						return 2000;
					}

					@Override
					public int getFailCode() {
						return 2001;
					}
				});

			}
		});
	}

	@Override
	public void preGetPhoneInfo(final AuthCallback callback) {
		Logger.debug("CuAuthImpl", "preGetPhoneInfo appId: " + appId);
		initSdk();
		// Makes the same helper.login call as loginAuth and differs only in its codes, 7000/7001.
		helper.login(timeout, new ResultListener() {
			@Override
			public void onResult(String result) {
				parseResult(result, callback, new ResultHandler() {
					@Override
					public void onResponse(String response) {
						Logger.debug("CuAuthImpl", "cu preGetPhoneInfo = " + response);
					}

					@Override
					public void onFinish() {

					}

					@Override
					public void onException(Exception e) {
						Logger.warn("CuAuthImpl", "cu getAccessCode e: " + e.getMessage());
					}

					@Override
					public int getSuccessCode() {
						return 7000;
					}

					@Override
					public int getFailCode() {
						return 7001;
					}
				});
			}
		});
	}

	@Override
	public void loginAuth(final AuthCallback callback) {
		Logger.debug("CuAuthImpl", "login appId: " + appId);
		initSdk();
		helper.login(timeout, new ResultListener() {
			@Override
			public void onResult(String result) {

				parseResult(result, callback, new ResultHandler() {
					@Override
					public void onResponse(String response) {

						Logger.debug("CuAuthImpl", "cu login getLoginToken result: " + response);

					}

					@Override
					public void onFinish() {

					}

					@Override
					public void onException(Exception e) {
						Logger.warn("CuAuthImpl", "cu loginAuth login e: " + e.getMessage());
					}

					@Override
					public int getSuccessCode() {
						return 6000;
					}

					@Override
					public int getFailCode() {
						return 6001;
					}
				});

			}
		});
	}

	@Override
	public String getChannelType() {
		return CHANNEL_TYPE;
	}

	@Override
	public Object dispatchOption(int what, Object arg) {
		// The cast throws if arg is not a Boolean; a null arg throws on unboxing.
		if (OPTION_LOG_ENABLE == what) {
			// 控制日志打印
			final boolean isEnable = (Boolean) arg;
			helper.setLogEnable(isEnable);
		}

		// Every option, including the log switch handled above, is also passed on to the parent.
		return super.dispatchOption(what, arg);
	}

	/**
	 * Example: a reply with resultCode 0 and resultData.accessCode x, handled for getToken,
	 * reports 2000 with accessCode x. The same reply without accessCode falls through to the
	 * message checks and, with no resultMsg, reports 2001.
	 */
	private void parseResult(String result, final AuthCallback callback, ResultHandler handler) {

		if (handler == null) {
			Logger.warn("CuAuthImpl", "cu parseResult exception : ParseListener is null ");
			return;
		}
		// The raw reply reaches the handler before parsing, so it is logged even when it is not
		// valid JSON.
		handler.onResponse(result);

		int resultCode;
		String resultMsg = null;
		String traceId = null;
		try {
			JSONObject jsonObject = new JSONObject(result);
			// A missing resultCode becomes -1, and optString yields an empty string for missing
			// keys, so the message checks below see "" rather than null.
			resultCode = jsonObject.optInt("resultCode", -1);
			resultMsg = jsonObject.optString("resultMsg");
			traceId = jsonObject.optString("traceId");
			JSONObject resultData = jsonObject.optJSONObject("resultData");
			String mobile = null;
			String accessCode = null;
			if (resultData != null) {
				accessCode = resultData.optString("accessCode");
				mobile = resultData.optString("mobile");
			}

			int sdkCode = -1;

			// Success needs both resultCode 0 and a non-empty accessCode. Messages are matched by
			// substring, so a reply containing either of the first two phrases maps to 2017
			// whatever its resultCode.
			if (resultCode == 0 && !TextUtils.isEmpty(accessCode)) {
				sdkCode = handler.getSuccessCode();
			} else if (!TextUtils.isEmpty(resultMsg)) {
				if (resultMsg.contains("验签失败") || resultMsg.contains("应用无效")) {
					/*
					 * 为了区分联通验签失败的情况，单独为它定义了一个错误码：2017
					 */
					sdkCode = 2017;

				} else if (resultMsg.contains("免费登陆失败,无法自动获取登陆凭据")) {
					sdkCode = 6006;
				} else {
					sdkCode = handler.getFailCode();
				}
			} else {
				sdkCode = handler.getFailCode();
			}

			// The raw result string is passed along with the parsed fields; mobile and accessCode
			// stay null when resultData is absent.
			callback.onAuthResult(CHANNEL_TYPE, result, sdkCode, null, resultCode, resultMsg, accessCode, mobile,
					traceId, null);

			handler.onFinish();
		} catch (JSONException e) {
			handler.onException(e);

			int failCode = handler.getFailCode();

			callback.onAuthResult(CHANNEL_TYPE, result, failCode, "", -1, e.getMessage(), "", "", "", null);
		}

	}

}
