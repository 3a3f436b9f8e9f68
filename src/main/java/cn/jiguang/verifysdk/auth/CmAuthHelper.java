/*
 * Adapts the inherited `sdk` channel object to the `VerifyCall` flow for the "CM" channel.
 * `requestAuth` stores the call as `session`, configures `sdk` with the call's duration and runs
 * `loginAuth`. That callback turns the channel result into a `PreGetResult` in
 * `call.request.responses` and forwards `platReqCode` through `call.sendMessage`. `stop` posts a
 * delayed 2005 message to the main-looper `timeoutHandler`, which the callback removes when a
 * result arrives first. `closeAuthPage` and `cancelLogin` record a 6010 response and send a code
 * if no result came, then drop `session`; `resume` drops it without reporting. `requestToken`
 * follows the same result path for `getToken`, but it reports only to its own call and never
 * touches `session`.
 */
package cn.jiguang.verifysdk.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.jiguang.verifysdk.AuthPageEvent;
import cn.jiguang.verifysdk.api.RequestCallback;
import cn.jiguang.verifysdk.core.auth.AuthCallback;
import cn.jiguang.verifysdk.core.auth.AuthChannel;
import cn.jiguang.verifysdk.http.Logger;
import cn.jiguang.verifysdk.impl.VerifyInterface;
import cn.jiguang.verifysdk.request.PreGetResult;
import cn.jiguang.verifysdk.request.VerifyCall;
import cn.jiguang.verifysdk.test.DataReporter;
import cn.jiguang.verifysdk.ui.LoginViewInspector;

public class CmAuthHelper extends cn.jiguang.verifysdk.ui.CmAuthHelper {

  private static final String TAG = "UICmAuthHelper";

  /**
   * The login call of the current attempt. The timeout handler, `pause`, `stop`, `setMaskedNumber`
   * and the cancel paths act on it only while it is non-null.
   */
  private VerifyCall session;

  private String logo;

  /**
   * Bound to the main looper, so the timeout is handled on the main thread whatever thread `stop`
   * runs on.
   */
  private Handler timeoutHandler = new Handler(Looper.getMainLooper()) {

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      // Other message codes are ignored, and a timeout that fires after `session` was cleared does
      // nothing.
      if (msg.what == 2005 && session != null) {
        // 超时仍未收到登录结果
        LoginViewInspector.showLoginPage();
        session.sendMessage(2005);
        // As in the `loginAuth` callback, the page is finished only for calls whose `active` flag
        // is set.
        if (session.active) {
          LoginViewInspector.finishLoginPage(null, null);
        }
      }
    }
  };

  /**
   * This is reset by each requestAuth and set once its carrier login result arrives;
   * closeAuthPage and cancelLogin report a cancel only while it is still false.
   */
  private boolean authResponded = false;

  @Override
  public void setAppKey(String logo) {
    this.logo = logo;
  }

  @Override
  public void requestAuth(String appId, String appKey, VerifyCall verifyCall) {
    // `session` is stored before `loginAuth` starts, so `stop`, `closeAuthPage` and `cancelLogin`
    // can act on this call before any result arrives.
    session = verifyCall;
    authResponded = false;
    // The call's `duration` is narrowed to `int` for `initConfig`.
    this.sdk.initConfig(appId, appKey, (int) verifyCall.duration, null);
    doLoginAuth(verifyCall);
  }

  private void doLoginAuth(final VerifyCall call) {
    // The second argument is `false` here, while `VerifyApi.isVerifyAvailable` passes `true`.
    boolean available = VerifyInterface.getInstance().checkVerifyEnable(appContext, false);
    if (!available) {
      // On this path `sdk` is never called, so no callback follows and `authResponded` stays
      // false.
      call.sendMessage(2016);
      return;
    }
    // Clearing the list leaves only this attempt's responses on the request.
    call.request.responses.clear();
    // When `isAvailable` is false, nothing is sent to the call from this method.
    if (isAvailable()) {
      sdk.loginAuth(new AuthCallback() {
        @Override
        public void onAuthResult(String operator, String token,
                             int platReqCode, String param, int status, String msg,
                             String resultToken, String mobile, String traceId, Bundle ext) {
          try {
            Logger.trace(TAG, "cm loginAuth channel=" + operator + ",resultMsg=" + msg);
            // Cancels the pending timeout, so the handler cannot also send 2005 after a real
            // result.
            timeoutHandler.removeMessages(2005);
            // A result for a call already marked done is only logged; `authResponded` is left
            // unchanged.
            if (call.done) {
              Logger.debug(TAG, "[loginAuth] is done. when got cm resp." + "  channel=" + operator + ",resultMsg=" + msg);
              return;
            }

            // Set before sending, so a later `closeAuthPage` or `cancelLogin` adds no cancel
            // response.
            authResponded = true;
            PreGetResult cons = new PreGetResult("CM");
            cons.channel = operator;
            // Gateway value from the `cm_authtype` extra; it is empty when `ext` is null or lacks
            // the key.
            String gwToken = ext != null ? ext.getString("cm_authtype", "") : "";
            cons.setResult(status, resultToken, param, msg, gwToken);
            call.request.responses.add(cons);
            call.request.detail = operator;
            // Only 6000 copies `accessCode` into `msg`. 6003 gets a fixed message, 103902 clears
            // the cache, and any other code leaves `msg` as it was. In every case `platReqCode`
            // itself is what gets sent.
            if (6000 == platReqCode) {
              call.msg = cons.accessCode;
              call.data = cons.operator;
            } else {
              call.data = cons.operator;
              if (6003 == platReqCode) {
                call.msg = "UI 资源加载异常";
              } else if (platReqCode == 103902) {
                clearCache();
              }
            }
            call.sendMessage(platReqCode);
            if (call.active) {
              LoginViewInspector.finishLoginPage(null, null);
            }
            LoginViewInspector.showLoginPage();
          } catch (Throwable e) {
            Logger.warn(TAG, "cmcc loginAuth e:" + e);
            // Any throw while handling the result is reported as 6001, even if `cons` was already
            // added.
            call.sendMessage(6001);
          }
        }
      });
    }
  }

  @Override
  public void setMaskedNumber(String maskedNumber) {
    // Ignored when no login session is held.
    if (session != null) {
      session.maskedNumber = maskedNumber;
    }
  }

  @Override
  public boolean isSupportedLocal(Context context) {
    try {
      // When `isAvailable` is false this answers `true` without asking `sdk`. Otherwise the
      // `Object` from `CHECK_AVAILABLE` is unboxed, and a null or non-`Boolean` result throws and
      // ends as `false`.
      if (!isAvailable()) {
        return true;
      }
      return (boolean) sdk.dispatchOption(AuthChannel.CHECK_AVAILABLE, context);
    } catch (Throwable e) {
      Logger.errorWithThrowable(TAG, "hasActivityResolves", e);
    }
    return false;
  }

  @Override
  public void closeAuthPage(boolean animate, RequestCallback<String> callback) {
    // The cancel is reported only for `LoginAuth` sessions with no result yet. It records a 6010
    // response but sends 6002.
    if (session != null && session.type == VerifyCall.RequestType.LoginAuth) {
      if (!authResponded) {
        session.msg = "用户取消登录";
        PreGetResult cons = new PreGetResult("CM");
        cons.setResult("CM", 6010, "用户取消登录", null);
        cons.channel = "CM";
        session.request.responses.add(cons);
        session.sendMessage(6002);
      }
    }

    // Finishing the page, `CLOSE_AUTH` and clearing `session` happen whether or not a cancel was
    // reported.
    LoginViewInspector.finishLoginPage(animate, callback);
    this.sdk.dispatchOption(AuthChannel.CLOSE_AUTH, null);
    session = null;
  }

  @Override
  public boolean isAuthActivity(Activity context) {
    // Not wrapped in a try, so a null or non-`Boolean` result from `dispatchOption` throws to the
    // caller.
    return (boolean) this.sdk.dispatchOption(AuthChannel.OPEN_AUTH, context);
  }

  @Override
  public void setEventListener(AuthPageEvent event) {
    // do nothing
  }

  @Override
  public void pause() {
    if (null != session) {
      session.setAuthStartValue(1);
    }
  }

  @Override
  public void cancelLogin(int errCode) {
    // 6002 and 6003 get fixed messages and any other code keeps `session.msg`. The given `errCode`
    // is sent while the response records 6010, and `session` is cleared even when nothing was
    // reported.
    if (session != null && !authResponded) {
      if (errCode == 6002) {
        session.msg = "用户取消登录";
      } else if (errCode == 6003) {
        session.msg = "UI 资源加载异常";
      }
      session.request.detail = "CM";
      session.data = "CM";
      PreGetResult cons = new PreGetResult("CM");
      cons.setResult("CM", 6010, "用户取消登录", null);
      cons.channel = "CM";
      session.request.responses.add(cons);
      session.sendMessage(errCode);
    }
    session = null;
  }

  @Override
  public void release() {
    // do nothing
  }

  @Override
  public void stop() {
    // Arms the timeout: it enables the session, posts 2005 delayed by `session.duration`
    // milliseconds and marks the request start. Repeated calls queue more messages, all of which
    // `removeMessages(2005)` clears.
    if (null != session && null != session.request) {
      session.enable();
      timeoutHandler.sendEmptyMessageDelayed(2005, session.duration);
      session.request.markStart();
    }
  }

  @Override
  public void resume() {
    if (null != session) {
      // Drops the session without reporting anything to it.
      session = null;
    }
  }

  @Override
  public void requestToken(String appId, String appKey, final VerifyCall verifyCall) {
    // Unlike `requestAuth`, this stores no `session` and resets no `authResponded`; results reach
    // only `verifyCall`.
    DataReporter.report(4001, "getToken调用", "CM", "CM");
    sdk.initConfig(appId, appKey, (int) verifyCall.duration, null);
    sdk.getToken(new AuthCallback() {
      @Override
      public void onAuthResult(String operator, String token,
                           int platReqCode, String param, int status, String msg, String resultToken, String mobile, String traceId, Bundle ext) {
        try {
          // Removes 2005 from the call itself, not from `timeoutHandler`.
          verifyCall.removeMessages(2005);
          Logger.trace(TAG, "cm getToken= channel:" + operator + ",what:" + platReqCode + ",resultMsg:" + msg);
          if (verifyCall.done) {
            Logger.info(TAG, "alreadyDone sendMsg，cm getToken= channel:" + operator + ",what:" + platReqCode + ",resultMsg:" + msg);
            return;
          }
          PreGetResult bean = new PreGetResult("CM");
          bean.channel = operator;
          verifyCall.request.detail = operator;
          String gwToken = ext != null ? ext.getString("cm_authtype", "") : "";
          // This `setResult` overload also takes `traceId`.
          bean.setResult(status, resultToken, param, msg, traceId, gwToken);
          verifyCall.data = bean.operator;
          // Only 2000 puts `accessCode` into `msg`; any throw in this handler is sent as 2001.
          if (2000 == platReqCode) {
            verifyCall.msg = bean.accessCode;
          }
          verifyCall.sendMessage(platReqCode);
        } catch (Throwable e) {
          Logger.warn(TAG, "cmcc getToken e:" + e);
          verifyCall.sendMessage(2001);
        }
      }
    });
  }
}
