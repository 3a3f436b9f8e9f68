/*
 * Drives the "CT" channel for token requests and for the login page. `requestAuth` checks the
 * keys, runs `channel.getToken` and forwards the code with a recorded `PreGetResult`.
 * `fetchPhoneInfo` holds the call as `session` and reuses a valid cached pre-fetch for the SIM
 * operator; otherwise it runs `preGetPhoneInfo`, which can switch channel after a failure. A 7000
 * result is cached and opens `CtLoginActivity` through `startLoginActivity`. Later
 * `setVerifyListener` sends the cached result on `session` (6000 or 6006), marks `loginFinished`,
 * notifies the listener and clears the cache. `cancelLogin` reports a cancel while the login is
 * unfinished; it and `resume` clear state under `stateLock`.
 */
package cn.jiguang.verifysdk.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.verifysdk.AuthPageEvent;
import cn.jiguang.verifysdk.CtLoginActivity;
import cn.jiguang.verifysdk.api.RequestCallback;
import cn.jiguang.verifysdk.api.VerifyListener;
import cn.jiguang.verifysdk.http.AndroidUtils;
import cn.jiguang.verifysdk.http.Logger;
import cn.jiguang.verifysdk.http.PhoneInfoUtils;
import cn.jiguang.verifysdk.request.PreGetResult;
import cn.jiguang.verifysdk.request.config.ConfigInfo;
import cn.jiguang.verifysdk.request.VerifyCall;
import cn.jiguang.verifysdk.test.DataReporter;
import cn.jiguang.verifysdk.core.auth.AuthCallback;

import java.lang.ref.WeakReference;

public class CtAuthHelper extends cn.jiguang.verifysdk.ui.CtAuthHelper {

  private static final String TAG = "UICtAuthHelper";

  /**
   * This lock guards the session and verifyListener only in resume and cancelLogin; the other
   * methods change them without it.
   */
  private final Object stateLock = new Object();

  /**
   * Held weakly, so this helper does not keep the page listener alive; `closeAuthPage` does
   * nothing once it is collected or released.
   */
  private WeakReference<AuthPageEvent> listenerRef;

  /**
   * Config of the channel in use: it is set by `fetchPhoneInfo` and on each channel switch. It
   * supplies the keys for `startLoginActivity` and the channel name for `cancelLogin`.
   */
  private ConfigInfo ctInfo;

  public CtAuthHelper(Context context) {
    super(context);
  }

  /**
   * Set only by `fetchPhoneInfo`; `requestAuth` reports to its own call argument.
   */
  private VerifyCall session;

  /**
   * This flag is reset at the start of each fetchPhoneInfo, set once setVerifyListener has sent the
   * login result, and read by cancelLogin under stateLock.
   */
  private boolean loginFinished = false; // 授权页是否消失/登录流程是否结束

  private VerifyListener verifyListener;

  private String logo;

  @Override
  public boolean checkAvailable(Context context) {
    try {
      // Without a channel instance this reports `true` and skips the manifest check; a missing
      // activity or any throw gives `false`.
      if (!hasInstance()) {
        return true;
      }
      boolean hasCtActivity = AndroidUtils.hasActivity(context, CtLoginActivity.class);
      if (!hasCtActivity) {
        Logger.error(TAG, "AndroidManifest.xml missing required activity: " + CtLoginActivity.class.getCanonicalName());
        return false;
      }
      return true;
    } catch (Throwable e) {
      Logger.errorWithThrowable(TAG, "hasActivityResolves", e);
    }
    return false;
  }

  @Override
  public boolean isLocalSupported() {
    // True only while a login session is held.
    return null != session;
  }

  @Override
  public void requestAuth(Context context, String appId, String appKey, final VerifyCall verifyCall) {
    try {
      // With an empty key, a "CT2" response coded 2006 is recorded and 2017 is sent; the channel
      // is never called.
      if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
        PreGetResult cons = new PreGetResult("CT");
        cons.channel = "CT2";
        cons.code = 2006;
        cons.message = "fetch config failed";
        verifyCall.request.detail = "CT2";
        verifyCall.request.responses.add(cons);
        verifyCall.sendMessage(2017);
        return;
      }
      Logger.debug(TAG, "start ct getToken");
      DataReporter.report(4001, "getToken调用", "CT", "CT2");
      channel.initConfig(appId, appKey, (int) verifyCall.duration, null);
      channel.getToken(new AuthCallback() {
        @Override
        public void onAuthResult(String operator, String token,
                             int platReqCode, String param, int status, String msg, String resultToken, String mobile, String traceId, Bundle bundle) {
          try {
            // A result clears the call's pending timeout before anything else, even when it is
            // then dropped as done.
            verifyCall.removeMessages(2005);
            Logger.debug(TAG, "ct getToken what=" + platReqCode + " token=" + (TextUtils.isEmpty(resultToken) ? "" : "***") + " message=" + msg + " op=" + param);

            if (verifyCall.done) {
              Logger.warn(TAG, "alreadyDone sendMsg，ct getToken what=" + platReqCode + " token=" + (TextUtils.isEmpty(resultToken) ? "" : "***") + " message=" + msg + " op=" + param);
              return;
            }

            verifyCall.request.detail = operator;

            PreGetResult cons = new PreGetResult("CT");
            cons.channel = operator;
            cons.setResult(status, resultToken, msg, param);

            verifyCall.request.responses.add(cons);
            // 2000 fills `msg` and `data`. 6006 clears the cache and leaves both unset; other
            // codes copy the operator and the channel's message. The raw `platReqCode` is sent in
            // every case.
            if (2000 == platReqCode) {
              verifyCall.msg = cons.accessCode;
              verifyCall.data = cons.operator;
            } else {
              if (platReqCode == 6006) {
                clearCache();
              } else {
                verifyCall.data = cons.operator;
                verifyCall.msg = msg;
              }
            }
            verifyCall.sendMessage(platReqCode);
          } catch (Throwable e) {
            Logger.warn(TAG, "ct getToken e:" + e + " what=" + platReqCode + " msg=" + (TextUtils.isEmpty(resultToken) ? "" : "***"));
            verifyCall.sendMessage(2001);
          }
        }

      });

    } catch (Throwable e) {
      // Catches throws from `initConfig` or `getToken` themselves. It records a "CT2" response
      // carrying the exception text and sends 2001.
      Logger.warn(TAG, "ct getToken e:" + e);
      PreGetResult cons = new PreGetResult("CT");
      cons.channel = "CT2";
      cons.message = e.toString();
      verifyCall.request.detail = "CT2";
      verifyCall.request.responses.add(cons);
      verifyCall.sendMessage(2001);
    }
  }

  @Override
  public void setAppKey(String logo) {
    this.logo = logo;
  }

  @Override
  public void fetchPhoneInfo(final Context context, final VerifyCall verifyCall) {
    Logger.debug(TAG, "CT start loginAuth");
    // The flag is reset before the session is replaced, so cancelLogin can report a cancel
    // for this attempt.
    loginFinished = false; // 每次重新开始登录，初始化未登录流程结束；
    session = verifyCall;

    // The pre-fetch cache is keyed by the SIM operator string.
    final String simOperator = PhoneInfoUtils.getSimOperator(context);
    PreGetResult result = this.cache.get(simOperator);
    // A valid cached result skips pre-fetching entirely and opens the login page with the config
    // of the cached channel.
    if (null != result && this.cache.isValid(result)) {
      session.removeMessages(2005);
      // A call already done gets no login page.
      if (verifyCall.done) {
        return;
      }
      String channelName = result.channel;
      ConfigInfo info = verifyCall.config.configCache.getCtConfig(channelName, true);

      ctInfo = info;
      DataReporter.report(3002, "预取号使用的是缓存", "CT", channelName);

      startLoginActivity(context, info.appId, info.appKey, result);
      return;
    }
    // With no usable cache, the config is requested with no channel name.
    ConfigInfo info = verifyCall.config.configCache.getCtConfig(null, true);
    ctInfo = info;
    preGetPhoneInfo(context, info, verifyCall, new AuthCallback() {
      @Override
      public void onAuthResult(String operator, String token,
                           int errCode, String param, int status, String msg, String resultToken, String mobile, String traceId, Bundle ext) {
        try {
          verifyCall.removeMessages(2005);
          Logger.trace(TAG, "ct loginAuth prelogin get result:" + token);
          Logger.trace(TAG, "ct loginAuth prelogin get channel:" + operator);
          if (verifyCall.done) {
            Logger.info(TAG, "alreadyDone sendMsg，ct loginAuth prelogin get result:" + token + ",resultMsg:" + msg);
            return;
          }
          verifyCall.request.detail = operator;
          PreGetResult result = new PreGetResult("CT");
          result.channel = operator;
          String gwToken = null != ext ? ext.getString("ct2_gwAuth") : null;
          result.setResult("CT", status, msg, resultToken, mobile, param, gwToken);

          // On failure, the channel is invalidated. When `autoChannel` is 1 and `getCtConfig`
          // gives a different channel, the first failure is recorded and `preGetPhoneInfo` reruns
          // with this same callback, so each further failure can switch again. Example: channel A
          // fails with 7001 and B is offered, so B is tried; if B fails and no other is offered,
          // 7001 is sent as 6001.
          if (7000 != errCode) {
            if (6006 == errCode) {
              clearCache();
            }
            Logger.trace(TAG, "ct loginAuth fail:");
            verifyCall.config.configCache.invalidate(operator);
            if (1 == verifyCall.config.configCache.autoChannel) {
              ConfigInfo info2 = verifyCall.config.configCache.getCtConfig(null, false);
              Logger.trace(TAG, "ct loginAuth autoChange :" + info2);
              // A null `operator` throws here and ends as 6001 in the catch below.
              if (null != info2 && !operator.equals(info2.channelName)) {
                if (verifyCall.done) {
                  Logger.info(TAG, "alreadyDone sendMsg1，ct preGetPhoneInfo channel=" + operator + " ,what="
                      + errCode + " ,resultMsg=" + msg + " ,resultData=" + token);
                  return;
                }

                ctInfo = info2; //这里失败了，走自动切换通道
                verifyCall.request.responses.add(result); // 记录一下首次失败的结果
                preGetPhoneInfo(context, info2, verifyCall, this);
                return;
              }
            }
          }
          // Success sends no code here: the result is cached and the page opened with `ctInfo`,
          // which may be the switched config. The code is sent later from `setVerifyListener`.
          if (7000 == errCode) {
            //如果通道成功，相当于这个通道预权限成功，存到缓存
            cache.put(simOperator, result);
            verifyCall.data = result.operator;
            startLoginActivity(context, ctInfo.appId, ctInfo.appKey, result);
          } else {
            verifyCall.request.responses.add(result);
            verifyCall.msg = msg;
            int reportedCode = errCode;
            // Only 7001 is remapped, to 6001; other failure codes are sent unchanged.
            if (7001 == errCode) {
              reportedCode = 6001;
            }
            verifyCall.sendMessage(reportedCode);
          }
        } catch (Throwable e) {
          Logger.warn(TAG, "ct loginAuth prelogin e: " + e);
          verifyCall.sendMessage(6001);
        }
      }

    });
  }

  private void startLoginActivity(Context context, String appId, String appKey, PreGetResult result) {
    try {
      // Any throw in this method is only logged, and no code is sent to the call.
      session.appId = appId;
      session.maskedNumber = result.maskedNumber;
      session.request.detail = result.channel;

      Intent intent = new Intent();
      intent.setClass(context, CtLoginActivity.class);
      // `NEW_TASK` lets the activity start from a `Context` that is not an `Activity`.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra("mobile", result.maskedNumber);
      intent.putExtra("operator", result.operator);
      intent.putExtra("appId", appId);
      intent.putExtra("accessCode", result.accessCode);
      intent.putExtra("appSecret", appKey);
      // The page's `autoFinish` extra mirrors the session's `active` flag.
      intent.putExtra("autoFinish", session.active);
      if (logo != null) {
        intent.putExtra("logo", logo);
      }
      context.startActivity(intent);
    } catch (Throwable e) {
      Logger.error(TAG, "CT startLoginActivity failed:" + e);
    }
  }

  @Override
  public void setVerifyListener(VerifyListener listener) {
    try {
      // Reads the cached pre-fetch for the SIM operator. A non-empty `accessCode` fills the
      // session and sends 6000; otherwise 6006 is sent. Either way `loginFinished` is set, so a
      // later `cancelLogin` reports nothing.
      String sim = PhoneInfoUtils.getSimOperator(context);
      if (null != session) {
        session.enable();
        PreGetResult result = cache.get(sim);
        session.request.markStart();
        if (null != result && !TextUtils.isEmpty(result.accessCode)) {
          session.request.responses.add(result);
          session.msg = result.accessCode;
          session.extraInfo = result.extraInfo;
          session.data = result.operator;
          session.request.detail = result.channel;
          session.sendMessage(6000);
        } else {
          Logger.warn(TAG, "ct login e . prelogin result invalid . " + result);
          session.sendMessage(6006);
        }
        loginFinished = true;
      } else {
        Logger.error(TAG, "ct login . verifyCall is null . give up to login");
      }
      verifyListener = listener;
      if (verifyListener != null) {
        // The listener always gets code 0 with empty strings, whatever was sent on the session.
        verifyListener.onResult(0, "", "");
      }
      // Clearing the cache after each login makes the next `fetchPhoneInfo` pre-fetch again.
      clearCache();
    } catch (Throwable e) {
      Logger.warn(TAG, "ct login e: " + e);
      // On a throw, 6001 is sent and `loginFinished` may stay false.
      if (null != session) {
        session.sendMessage(6001);
      }
    }
  }

  @Override
  public void closeAuthPage(boolean animate, RequestCallback<String> callback) {
    // After dismissing, `release` drops the reference, so a second call does nothing.
    if (null != listenerRef && null != listenerRef.get()) {
      listenerRef.get().dismissLoginPage(animate, callback);
      release();
    }
  }

  @Override
  public void setEventListener(AuthPageEvent eventListener) {
    listenerRef = new WeakReference<>(eventListener);
  }

  @Override
  public void pause() {
    if (null != session) {
      // Only a held session is updated; the value 1 is passed as given.
      session.setAuthStartValue(1);
    }
  }

  @Override
  public void stop() {
    // do nothing
  }

  @Override
  public void release() {
    if (null != listenerRef) {
      listenerRef.clear();
      listenerRef = null;
    }
  }

  @Override
  public void resume() {
    // Clears state without reporting to the session, unlike `cancelLogin`.
    synchronized (stateLock) {
      if (null != session) {
        session = null;
      }
      verifyListener = null;
    }
  }

  @Override
  public void cancelLogin(int errCode) {
    synchronized (stateLock) {
      // 6002 and 6003 get fixed messages, and any other code keeps `session.msg`. The response
      // records 6010 on the `ctInfo` channel while `errCode` itself is sent.
      if (session != null && !loginFinished) {
        if (errCode == 6002) {
          session.msg = "用户取消登录";
        } else if (errCode == 6003) {
          session.msg = "UI 资源加载异常";
        }
        // ctInfo must have been set by fetchPhoneInfo, or this line throws.
        session.request.detail = ctInfo.channelName;
        session.data = "CT";
        PreGetResult result = new PreGetResult("CT");
        result.setResult("CT", 6010, "用户取消登录", null);
        result.channel = ctInfo.channelName;
        session.request.responses.add(result);
        session.sendMessage(errCode);
      }
      session = null; // 不管是否还剩预取号请求，都清理状态
      verifyListener = null;
    }
  }

}
