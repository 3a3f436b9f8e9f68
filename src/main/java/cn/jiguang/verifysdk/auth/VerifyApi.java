/*
 * Static entry point whose methods forward to `VerifyInterface.getInstance()`,
 * `VerifyTokenManager` or `SmsManager`. Its static initializer runs on first use of the class. It
 * registers the "VERIFY" executor, the action class, helper factories for the CU, CT and CM
 * channels, the token manager instance and the config factory with `VerifyInterface`. Listeners
 * are wrapped in `EventListener` with an `EventType` before being handed on. Several methods call
 * something other than their names suggest. `prefetchPhoneNumber` closes the auth page, `getToken`
 * sends an SMS code through `SmsManager`, and `dismissLoginPage` calls `releaseResources`.
 */
package cn.jiguang.verifysdk.auth;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.api.SdkType;
import cn.jiguang.verifysdk.api.AuthPageEventListener;
import cn.jiguang.verifysdk.api.JVerifyUIConfig;
import cn.jiguang.verifysdk.api.LoginSettings;
import cn.jiguang.verifysdk.api.PreLoginListener;
import cn.jiguang.verifysdk.api.RequestCallback;
import cn.jiguang.verifysdk.api.VerifyListener;
import cn.jiguang.verifysdk.auth.ui.CuAuthHelper;
import cn.jiguang.verifysdk.callback.event.EventCallback;
import cn.jiguang.verifysdk.impl.JVerificationAction;
import cn.jiguang.verifysdk.impl.VerifyInterface;
import cn.jiguang.verifysdk.listener.EventListener;
import cn.jiguang.verifysdk.sms.SmsManager;
import cn.jiguang.verifysdk.request.ConfigManager;

/**
 * 本类实现API与UI类及SDK类之间的数据转接逻辑。
 */
public class VerifyApi {

  //---------------  lazy init  ------------------

  static {
    // Runs once per class load, before any of the methods below can run.
    JCoreInterface.putSingleExecutor("VERIFY");
    JCoreInterface.initAction(SdkType.JVERIFICATION.name(), JVerificationAction.class);
    // The CU and CT factories return this package's subclasses, built with the given `Context`.
    VerifyInterface.setFactory(new cn.jiguang.verifysdk.ui.CuAuthHelper.CuHelperFactory() {
      @Override
      public cn.jiguang.verifysdk.ui.CuAuthHelper create(Context context) {
        return new CuAuthHelper(context);
      }
    });
    VerifyInterface.setFactory(new cn.jiguang.verifysdk.ui.CtAuthHelper.CtHelperFactory() {
      @Override
      public cn.jiguang.verifysdk.ui.CtAuthHelper create(Context context) {
        return new CtAuthHelper(context);
      }
    });
    VerifyInterface.setFactory(new cn.jiguang.verifysdk.ui.CmAuthHelper.HelperFactory() {
      @Override
      public cn.jiguang.verifysdk.ui.CmAuthHelper create(Context context) {
        // The CM factory ignores the `Context` it receives.
        return new CmAuthHelper();
      }
    });
    VerifyInterface.setInstance(VerifyTokenManager.getInstance());
    VerifyInterface.setFactory(new ConfigManager.ConfigFactory() {
      @Override
      public ConfigManager create() {
        return ConfigProvider.provide();
      }
    });
  }

  public static void preLogin(Context context) {
    // Same as `preLoginWithCallback` with a null callback.
    VerifyInterface.getInstance().init(context, null);
  }

  public static void preLoginWithCallback(Context context, RequestCallback<String> callback) {
    VerifyInterface.getInstance().init(context, callback);
  }

  public static void preLoginWithTimeout(Context context, int timeout, RequestCallback<String> callback) {
    VerifyInterface.getInstance().initWithTimeout(context, timeout, callback);
  }

  public static boolean isInitialized() {
    return VerifyInterface.getInstance().isInitialized();
  }

  public static void setDebugMode(boolean debugMode) {
    // The flag goes to both the core layer and `VerifyInterface`.
    JCoreInterface.setDebugMode(debugMode);
    VerifyInterface.setDebugMode(debugMode);
  }

  public static boolean isVerifyAvailable(Context context) {
    // Passes `true`, whereas `CmAuthHelper` passes `false` for the same check.
    return VerifyInterface.getInstance().checkVerifyEnable(context, true);
  }

  public static void loginAuth(Context context, VerifyListener listener) {
    // Uses a fixed timeout of 10000.
    loginAuthWithTimeout(context, 10000, listener);
  }

  public static void loginAuthWithTimeout(Context context, int timeout, VerifyListener listener) {
    VerifyInterface.getInstance().getToken(context, timeout, new EventListener(listener, EventListener.EventType.VERIFYLISTENER));
  }

  @Deprecated
  public static void setAppKey(String key) {
    VerifyInterface.getInstance().setAppKey(key);
  }

  @Deprecated
  public static void setCredentials(String cmAppKey, String cuAppKey, String ctAppKey) {
    VerifyInterface.getInstance().setAppKeys(cmAppKey, cuAppKey, ctAppKey);
  }

  public static void preLoginWithListener(Context context, int timeout, final PreLoginListener listener) {
    EventCallback eventCallback = null;
    // A null listener still yields an `EventListener`, wrapping a null callback.
    if (null != listener) {
      eventCallback = new EventCallback() {
        @Override
        public void onEvent(int code, String content, Object... vals) {
          // Any extra `vals` are dropped; only `code` and `content` reach the listener.
          listener.onResult(code, content);
        }
      };
    }
    VerifyInterface.getInstance().preLogin(context, timeout, new EventListener(eventCallback, EventListener.EventType.PRELOGINLISTENERBASE));
  }

  public static void dismissLoginPage() {
    // Despite its name, this only calls `releaseResources`.
    VerifyInterface.getInstance().releaseResources();
  }

  public static void loginAuthAutoFinish(Context context, VerifyListener listener) {
    // The chain runs through `loginAuthAutoFinishFlag` and `loginAuthWithPageListener` to
    // `loginAuthWithSettings`, with `autoFinish` true, no page listener and a timeout of 10000.
    loginAuthAutoFinishFlag(context, true, listener);
  }

  public static void loginAuthAutoFinishFlag(Context context, boolean autoFinish, VerifyListener listener) {
    loginAuthWithPageListener(context, autoFinish, listener, null);
  }

  public static void loginAuthWithPageListener(Context context, boolean autoFinish, VerifyListener listener, AuthPageEventListener pageListener) {
    LoginSettings settings = new LoginSettings();
    settings.setAutoFinish(autoFinish);
    settings.setAuthPageEventListener(pageListener);
    settings.setTimeout(10 * 1000);

    loginAuthWithSettings(context, settings, listener);
  }

  public static void loginAuthWithSettings(Context context, final LoginSettings settings, VerifyListener listener) {
    LoginSettings effectiveSettings = settings;
    // Null settings are replaced by a default `LoginSettings`.
    if (null == effectiveSettings) {
      effectiveSettings = new LoginSettings();
    }
    VerifyInterface.getInstance().loginAuth(context, effectiveSettings, new EventListener(listener, EventListener.EventType.VERIFYLISTENER));
  }

  public static void prefetchPhoneNumber() {
    // This passes needCloseAnim as true with no callback, so the result is not reported to the
    // caller.
    VerifyInterface.getInstance().closeAuthPage(true, null);
  }

  public static void prefetchPhoneNumberWithCallback(boolean needCloseAnim, RequestCallback<String> callback) {
    // Forwards to `closeAuthPage` with the caller's animation flag and callback.
    VerifyInterface.getInstance().closeAuthPage(needCloseAnim, callback);
  }

  public static void setUiConfig(JVerifyUIConfig config) {
    VerifyTokenManager.getInstance().setUiConfig(config);
  }

  public static void setUiConfigs(JVerifyUIConfig configPortrait, JVerifyUIConfig configLandscape) {
    VerifyTokenManager.getInstance().setUiConfigs(configPortrait, configLandscape);
  }

  public static void getToken(Context context, String jvKey, String type, String phone, RequestCallback<String> callback) {
    // Sends a code through `SmsManager`; `type` and `phone` are passed as given.
    SmsManager.getInstance().sendCode(context, jvKey, type, phone, callback);
  }

  public static void setTimeout(long timeout) {
    // Sets the timeout on `SmsManager` only, not on login calls.
    SmsManager.getInstance().setTimeout(timeout);
  }

  /**
   * The tag is ignored.
   */
  public static void setReservedTag(String tag) {
    //do nothing
  }

  public static void setLogEnabled(boolean enabled) {
    // setLogEnabled hands the flag to the CM and CU channels' log option.
    VerifyInterface.getInstance().setLogEnabled(enabled);
  }

  public static void setGatewayEnabled(boolean enabled) {
    // Forwards to `setControlWifiSwitch`.
    VerifyInterface.getInstance().setControlWifiSwitch(enabled);
  }

  public static void restoreState(Bundle bundle) {
    //do nothing
  }

}
