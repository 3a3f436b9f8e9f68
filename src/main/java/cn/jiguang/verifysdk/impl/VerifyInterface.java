/*
 * Base class for the entry point of a phone-number verification SDK. It initializes local
 * components, loads a server configuration, checks whether the device can verify over the carrier
 * network, and runs pre-login and login-token requests through one of three carrier helpers chosen
 * by operator code. Initialization runs localInit and then, in the main process only,
 * preloadConfig. The flags localInitDone and configReady must both be set before
 * checkPreconditions lets a request through. Each request is a VerifyCall whose result codes reach
 * LoginHandler, which fills in message text, cancels the pending timeout and forwards the final
 * code to mainHandler on the main thread.
 */
package cn.jiguang.verifysdk.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.verifysdk.listener.EventListener;
import cn.jiguang.verifysdk.api.AuthPageEventListener;
import cn.jiguang.verifysdk.api.LoginSettings;
import cn.jiguang.verifysdk.api.RequestCallback;
import cn.jiguang.verifysdk.api.VerifyListener;
import cn.jiguang.verifysdk.dns.DnsPreFetcher;
import cn.jiguang.verifysdk.sms.SmsManager;
import cn.jiguang.verifysdk.config.ConfigStore;
import cn.jiguang.verifysdk.http.AesEncryptor;
import cn.jiguang.verifysdk.http.AndroidUtils;
import cn.jiguang.verifysdk.http.HashUtils;
import cn.jiguang.verifysdk.http.Logger;
import cn.jiguang.verifysdk.util.NetworkTypeHelper;
import cn.jiguang.verifysdk.http.OperatorUtils;
import cn.jiguang.verifysdk.http.PhoneInfoUtils;
import cn.jiguang.verifysdk.http.SdkConfig;
import cn.jiguang.verifysdk.request.ConfigManager;
import cn.jiguang.verifysdk.request.LocalStore;
import cn.jiguang.verifysdk.request.ServerConfig;
import cn.jiguang.verifysdk.request.TokenRequest;
import cn.jiguang.verifysdk.request.VerifyCall;
import cn.jiguang.verifysdk.request.base.EnvReport;
import cn.jiguang.verifysdk.request.base.InitReport;
import cn.jiguang.verifysdk.request.base.SdkTypeReport;
import cn.jiguang.verifysdk.test.DataReporter;
import cn.jiguang.verifysdk.ui.AuthHelper;
import cn.jiguang.verifysdk.ui.AuthHelperManager;
import cn.jiguang.verifysdk.ui.CmAuthHelper;
import cn.jiguang.verifysdk.ui.CtAuthHelper;
import cn.jiguang.verifysdk.ui.CuAuthHelper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public abstract class VerifyInterface {
  public HandlerThread handlerThread;
  /**
   * Set from the preloadConfig result, whatever the code. It is true only after a cache hit or a
   * refresh that reported success, and it is read with localInitDone by isInitialized and
   * checkPreconditions.
   */
  public final AtomicBoolean configReady = new AtomicBoolean();
  /**
   * Set only at the end of a successful localInit, so later localInit calls return early while a
   * failed attempt can be retried from the start.
   */
  public final AtomicBoolean localInitDone = new AtomicBoolean();
  public String cmAppKey, ctAppKey, cuAppKey;
  public Context appContext;
  public Handler mainHandler;
  /**
   * Shared by all requests and overwritten by each preLogin or loginAuth that passes its guards.
   * mainHandler and LoginHandler read it when a result arrives, so it reflects the most recently
   * started request type, not the type of the call being finished.
   */
  public String requestType;
  /**
   * Claimed with getAndSet by preLogin and cleared in its VerifyListener. While it is set,
   * loginAuth refuses with 7002.
   */
  public AtomicBoolean preLoginRunning = new AtomicBoolean(false);
  /**
   * Claimed by loginAuth. While it is set, preLogin refuses with 6004. It is cleared only when a
   * result arrives and isAuthPageShowing returns false.
   */
  public AtomicBoolean loginRunning = new AtomicBoolean(false);
  /**
   * Runs preLogin waiters, login dispatch, the config refresh future, the DNS prefetch and every
   * execute() job.
   */
  public ExecutorService fixedThreadPool = Executors.newFixedThreadPool(3);
  /**
   * Runs PreLoginTask bodies one at a time, so pre-login work from overlapping calls is
   * serialized.
   */
  public ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
  /**
   * Set once by setInstance. LoginHandler reaches mainHandler through getInstance, so an instance
   * must be registered before any result is delivered.
   */
  private static volatile VerifyInterface instance;
  private Handler loginHandler;
  /**
   * Cleared through setControlWifiSwitch, which turns the Wi-Fi reconnect in adjustWifiState off
   * entirely.
   */
  private boolean wifiSwitchControl = true;
  /**
   * Passed to checkCarrierOverride, whose base implementation ignores it.
   */
  private boolean skipCarrierCheck = false;

  /**
   * Used only for the blocking wait on the config future in preloadConfig when no cached config
   * exists.
   */
  private ExecutorService cachedThreadPool = Executors.newCachedThreadPool();

  public VerifyInterface() {
    // Delivers final results on the main thread, with the result code in arg1 and the VerifyCall
    // in obj. LoginHandler sends what 12, and what 11 finishes a getToken call.
    mainHandler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        VerifyCall verifyCall = (VerifyCall) msg.obj;
        switch (msg.what) {
          case 12:
            verifyCall.notifyResult(msg.arg1);
            // For what 12, the finish step depends on requestType at delivery time rather than on
            // the call's own type.
            if ("logintoken_info".equals(requestType)) {
              verifyCall.finishLoginAuth();
            } else if ("prelogin_info".equals(requestType)) {
              verifyCall.finishPreLogin();
            }
            break;
          case 11:
            verifyCall.notifyResult(msg.arg1);
            verifyCall.finishGetToken();
            break;
        }
      }
    };
  }

  /**
   * Double-checked locking keeps the first registered instance. Later calls are ignored, even with
   * a different object.
   */
  public static void setInstance(VerifyInterface verifyInstance) {
    if (VerifyInterface.instance == null) {
      synchronized (VerifyInterface.class) {
        if (VerifyInterface.instance == null) {
          VerifyInterface.instance = verifyInstance;
        }
      }
    }
  }

  /**
   * Each setFactory overload only forwards the factory to the matching static setter, so a carrier
   * helper or ConfigManager can be built by injected code.
   */
  public static void setFactory(CuAuthHelper.CuHelperFactory factory) {
    CuAuthHelper.setFactory(factory);
  }

  public static void setFactory(CtAuthHelper.CtHelperFactory factory) {
    CtAuthHelper.setFactory(factory);
  }

  public static void setFactory(CmAuthHelper.HelperFactory factory) {
    CmAuthHelper.setFactory(factory);
  }

  public static void setFactory(ConfigManager.ConfigFactory factory) {
    ConfigManager.setFactory(factory);
  }

  public static VerifyInterface getInstance() {
    return VerifyInterface.instance;
  }

  /**
   * Static, so it sets JCoreInterface debug mode and the Logger flag for every instance.
   */
  public static void setDebugMode(boolean enable) {
    JCoreInterface.setDebugMode(enable);
    Logger.debugEnabled = enable;
  }

  /**
   * Only the CM and CU helpers receive the flag, and only after localInit has stored appContext.
   * Before that, the call has no effect.
   */
  public void setLogEnabled(boolean enable) {
    if (appContext != null) {
      CmAuthHelper helper = CmAuthHelper.getInstance(appContext);
      if (helper != null) {
        helper.setLogEnabled(enable);
      }
    }
    setCuLogEnabled(enable);
  }

  private void setCuLogEnabled(boolean enabled) {
    if (appContext != null) {
      CuAuthHelper helper = CuAuthHelper.getInstance(appContext);
      if (helper != null) {
        helper.setLogEnabled(enabled);
      }
    }
  }

  public abstract void releaseUiConfig(long createTime);

  /**
   * Out-of-range values fall back to 10000 ms. For example, 0 and 45000 both become 10000, while
   * 5000 and 30000 are kept.
   */
  protected int sanitizeTimeout(int timeoutMs) {
    if (timeoutMs <= 0 || timeoutMs > 30000) {
      timeoutMs = 10000;
    }
    return timeoutMs;
  }

  /**
   * Same as initWithTimeout with a 10000 ms timeout.
   */
  public void init(final Context context, RequestCallback<String> callback) {
    initWithTimeout(context, 10000, callback);
  }

  public void initWithTimeout(final Context context, int timeout, RequestCallback<String> result) {

    // The timestamp is in seconds. The timer covers the whole init, including the config wait.
    final InitReport report = new InitReport(System.currentTimeMillis() / 1000);
    report.startTimer();

    // A failed local init answers 8004 at once and skips the config load.
    if (!localInit(context)) {
      if (null != result) {
        result.onResult(8004, "local init failed.");
      }
      return;
    }

    final int timeoutValue = sanitizeTimeout(timeout);

    // checkProcess calls back only when the current process is the app's main process. In any
    // other process nothing below runs and result is not called.
    checkProcess(appContext, new RequestCallback<Void>() {

      @Override
      public void onResult(int code, Void data) {
        preloadConfig(context, timeoutValue, new RequestCallback<Boolean>() {
          @Override
          public void onResult(int code, Boolean data) {
            // data is true on a cache hit or a successful refresh and false on failure or timeout.
            VerifyInterface.this.configReady.set(data);
            int reportCode = code;
            String reportMsg = "init failed.";

            // Both flags set gives 8000 with a success message. Otherwise a timeout keeps 8005
            // with a timeout message, and a failed load passes preloadConfig's 8004 on with "init
            // failed.".
            if (VerifyInterface.this.localInitDone.get() && VerifyInterface.this.configReady.get()) {
              reportCode = 8000;
              reportMsg = "config init success";
              DataReporter.report(1001, "配置文件初始化成功");
            } else if (reportCode == 8005) {
              reportMsg = "config init timeout";
              DataReporter.report(1002, "配置文件初始化失败");
            }

            // The report records preloadConfig's raw code, not the remapped reportCode given to
            // the caller.
            report.setCode(code);
            report.stopTimer();
            report.report(context);
            if (null != result) {
              result.onResult(reportCode, reportMsg);
            }
          }
        });
      }
    });
  }

  public boolean localInit(final Context context) {
    // Idempotent after success. A null context fails without touching any state.
    if (localInitDone.get()) {
      return true;
    }

    if (context == null) {
      return false;
    }

    Logger.debug("JVerificationInterface", "JVerificationInterface localInit..." + "version:" + SdkConfig.VERSION + " ,buildId:" + (SdkConfig.maxCount + SdkConfig.versionCode));
    DataReporter.report(7001, "sdk 版本号", SdkConfig.VERSION);
    DataReporter.report(7002, "buildId 版本号", SdkConfig.maxCount + SdkConfig.versionCode);
    // Storing the application context rather than the caller's context keeps an Activity from
    // being held by this long-lived object.
    final Context app = context.getApplicationContext();
    appContext = app;

    // JCoreInterface must initialize before anything else. On failure appContext is already set
    // but localInitDone stays false.
    if (!JCoreInterface.init(app, true)) {
      DataReporter.report(1003, "JCore初始化失败");
      Logger.warn("JVerificationInterface", "localInit failed, please check integration" + ",jCore init fail");
      return false;
    } else {
      DataReporter.report(1004, "JCore初始化成功");
    }
    SmsManager.getInstance().init(app);

    // DNS prefetch, config store setup, the app key comparison, lifecycle registration and the SDK
    // type report run only in the main process. The carrier channel init below runs in every
    // process.
    checkProcess(app, new RequestCallback<Void>() {

      @Override
      public void onResult(int code, Void data) {
        fixedThreadPool.execute(new DnsPreFetcher().startPrefetch());
        ConfigStore.init(app);
        // 本地存app key，和本次init的进行比较
        checkAppKeyChange(app);
        registerLifecycleCallbacks(app);
        SdkTypeReport sdkTypeReport = new SdkTypeReport(System.currentTimeMillis() / 1000, 0, 0);
        sdkTypeReport.report(app);
      }
    });

    // A false result means no carrier channel could be set up locally. Init then fails with
    // localInitDone still clear.
    boolean authInit = AuthHelperManager.initChannels(app);
    if (!authInit) {
      Logger.debug("JVerificationInterface", "localInit sdk failed: aut localInit failed, local mobile channel init fail");
      DataReporter.report(1006, "本地没有供应商，初始化失败");
      return false;
    }

    Logger.debug("JVerificationInterface", "localInit sdk result:aut=" + authInit);
    localInitDone.set(true);
    Logger.debug("JVerificationInterface", "localInit sdk done");

    // Registration runs only after localInitDone has been set.
    JCoreInterface.register(app);
    return true;
  }

  private void preloadConfig(final Context context, final int timeout, final RequestCallback<Boolean> callback) {
    // The refresh is started by execute on fixedThreadPool in both branches below.
    final FutureTask<Boolean> future = ConfigManager.getInstance().refreshAsync(context);

    // With a cached config the callback fires synchronously on the caller's thread with 8000 and
    // true, before the background refresh has finished.
    if (ConfigManager.getInstance().hasCachedConfig()) {
      // 本地有缓存 直接反回结果，并发起检测 是否需要更新配置
      callback.onResult(8000, true);
      DataReporter.report(5010,"本地有缓存，反回成功，并发起检测是否需要更新配置");

      execute(future);
      // Uses the cached config's wifiSwitch, which may differ from the value the refresh later
      // loads.
      adjustWifiState(context, ConfigManager.getInstance().getConfig().wifiSwitch);
    } else {
      execute(future);
      // Without a cache, a cachedThreadPool thread blocks up to timeout ms for the refresh result
      // and then posts the outcome to the main thread.
      cachedThreadPool.execute(new Runnable() {
        @Override
        public void run() {
          Boolean result = false;
          int finalCode = 8004;
          try {
            // true gives 8000 and false gives 8004. An interrupt or execution failure keeps 8004
            // with false, and a timeout gives 8005 with false. The refresh task is not cancelled
            // on timeout.
            result = future.get(timeout, TimeUnit.MILLISECONDS);
            finalCode = result ? 8000 : 8004;
            ServerConfig serverConfig = ConfigManager.getInstance().getConfig();
            if (serverConfig != null) {
              adjustWifiState(context, serverConfig.wifiSwitch);
            }
          } catch (InterruptedException e) {
            e.printStackTrace();
          } catch (ExecutionException e) {
            e.printStackTrace();
          } catch (TimeoutException e) {
            Logger.warn("JVerificationInterface", "[configPreload] TimeoutException.");
            finalCode = 8005;
          }
          final int code = finalCode;
          final boolean ret = result;
          if (null != callback) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
              @Override
              public void run() {
                callback.onResult(code, ret);
              }
            });
          }
        }
      });
    }
  }

  /**
   * 调整wifi开关状态
   */
  @SuppressLint("MissingPermission")
  private void adjustWifiState(Context ctx, int wifiConfig) {

    DataReporter.report(6001, "wifi切换开关---本地配置", this.wifiSwitchControl);
    // The Wi-Fi reconnect only runs while setControlWifiSwitch has not turned it off and the server
    // value is not 0.
    if (wifiSwitchControl) { //开关控制，可关闭此功能
      // A server value of 0 skips the reconnect. Any other value, such as 1, goes on to the device
      // check.
      boolean wifiSwitch = wifiConfig == 0;
      DataReporter.report(6002, "wifi切换开关---后台配置", wifiSwitch);
      if (wifiSwitch) {
        return;
      }
      try {
        String manufacturer = Build.MANUFACTURER;
        // Only the first character of the release string is parsed. "9" gives 9 but "10" gives 1,
        // so the 6 to 9 range excludes release 10 and later. A non-digit first character throws
        // and lands in the catch below.
        int sdkVersion = Integer.parseInt(Build.VERSION.RELEASE.substring(0, 1));
        DataReporter.report(6003, "设备信息", manufacturer, sdkVersion);
        //判断oppo设备移动网络是否正常启用, 如果正常启用, 则不断wifi.
        //判断 6.x - 9.x
        if ((manufacturer != null && manufacturer.toLowerCase().equals("oppo")) && (sdkVersion >= 6 && sdkVersion <= 9)) {
          boolean mobileDataAllow = LocalStore.getInstance().isMobileDataAllowed(ctx);
          boolean mobileDataEnable = AndroidUtils.isMobileDataEnabled(ctx, true);
          boolean isWifiConnected = AndroidUtils.isWifiNetwork(ctx);
          DataReporter.report(6004, "网络情况", mobileDataAllow, mobileDataEnable, isWifiConnected);
          Logger.debug("JVerificationInterface", "mobileDataAllow = " + mobileDataAllow + " mobileDataEnable " + mobileDataEnable + " isWifiConnected " + isWifiConnected);
          // The reconnect needs three conditions: no earlier success has recorded mobile data as
          // allowed (LoginHandler records it on 7000 and 6000), mobile data is enabled, and Wi-Fi
          // is the current network. Wi-Fi is then disconnected and reconnected through the same
          // WifiManager.
          if (!mobileDataAllow && mobileDataEnable && isWifiConnected) {
            WifiManager mgr = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            mgr.disconnect();
            mgr.reconnect();
          }
        }
      } catch (Throwable e) {
        // Any failure, including the version parse or a null system service, is logged and
        // swallowed so that config loading goes on.
        Logger.fatal("JVerificationInterface", "change wifi error:" + e.getMessage());
      }
    }
  }

  /**
   * 异步执行
   */
  public void execute(Runnable runnable) {
    // These jobs share the three-thread pool with pre-login waiters and login dispatch.
    fixedThreadPool.execute(runnable);
  }

  /**
   * 释放资源
   */
  public void releaseResources() {
    // Does nothing before a successful localInit, when appContext may still be unset.
    if (!localInitDone.get()) {
      return;
    }
    AuthHelper mCmHelper = CmAuthHelper.getInstance(appContext);
    if (null != mCmHelper) {
      mCmHelper.clearCache();
    }

    AuthHelper mCuHelper = CuAuthHelper.getInstance(appContext);
    if (null != mCuHelper) {
      mCuHelper.clearCache();
    }

    CtAuthHelper mCtHelper = CtAuthHelper.getInstance(appContext);
    if (null != mCtHelper) {
      mCtHelper.clearCache();
    }

  }

  /**
   * Synchronized on the instance, like checkAppKeyChange. The callback runs on the calling thread
   * with code 0 and null only when the process name equals the package name. A null name or a
   * secondary process only logs.
   */
  private synchronized void checkProcess(final Context context, final RequestCallback<Void> callback) {
    String processName = AndroidUtils.getCurProcessName(context);
    String packageName = context.getPackageName();

    if (processName != null && packageName != null &&
        context.getPackageName().equals(processName)) {
      callback.onResult(0, null);
      return;

    } else {
      Logger.trace("JVerificationInterface", "need not do this in other process :" + processName);
      return;
    }
  }

  public abstract void registerLifecycleCallbacks(Context context);

  /**
   * True only when localInit succeeded and the config load reported success.
   */
  public boolean isInitialized() {
    return localInitDone.get() && configReady.get();
  }

  /**
   * Stored data is wiped and the current key saved when the stored key is empty, is the literal
   * string "null", or differs ignoring case. For example, a stored "abc" against a current "ABC"
   * keeps the data.
   */
  private synchronized void checkAppKeyChange(Context context) {
    String lastAppKey = LocalStore.getInstance().getLastAppKey(context);
    String appKey = JCoreInterface.getAppKey();

    if (HashUtils.isEmpty(lastAppKey) || "null".equals(lastAppKey) || !lastAppKey.equalsIgnoreCase(appKey)) {
      Logger.debug("JVerificationInterface", "We found the appKey is changed, will re-register");
      LocalStore.getInstance().clearAll(context);
      LocalStore.getInstance().setLastAppKey(context, appKey);
      ConfigStore.resetStore(context);
      DataReporter.report(1005, "appKey不相同，清空配置");
    }
  }

  /**
   * Combines SIM, airplane-mode and mobile-data checks with a minimum network type per operator.
   * The findings are sent in an EnvReport only when report is true.
   */
  public boolean checkVerifyEnable(Context ctx, boolean report) {

    EnvReport envReport = new EnvReport(System.currentTimeMillis() / 1000);

    boolean result = false;
    if (null == ctx) {
      Logger.error("JVerificationInterface", "[checkVerifyEnable] - context is null!");
      Log.i("JVerificationInterface", "[checkVerifyEnable] - context is null!");
      return false;
    }

    boolean hasSim = AndroidUtils.hasSimCard(ctx);
    boolean isAirMode = AndroidUtils.isAirplaneModeOn(ctx);
    boolean isMobileEnable = AndroidUtils.isMobileDataEnabled(ctx, false);

    int networkType = AndroidUtils.getNetworkType(ctx);
    // Values of 2 or less from AndroidUtils are replaced by NetworkTypeHelper's reading.
    if (2 >= networkType) {
      networkType = NetworkTypeHelper.getNetworkType(ctx);
    }

    Logger.trace("JVerificationInterface", "network type :" + networkType);

    DataReporter.report(7003, "是否有sim卡", hasSim);
    DataReporter.report(7004, "是否为飞行模式", isAirMode);
    DataReporter.report(7005, "是否打开数据流量", isMobileEnable);
    DataReporter.report(7006, "网络数据类型", networkType);
    // Without a SIM, with airplane mode on, or with mobile data off, result stays false.
    if (hasSim && !isAirMode && isMobileEnable) {
      // 取sim卡运营商信息

      String netOperator = OperatorUtils.getOperator(ctx);
      // A null operator or network type 0 counts as usable. Otherwise CM needs type 2 or more, CU
      // 3 or more and CT 4 or more. For example, CU on type 3 passes, CT on type 3 fails, and any
      // other operator code fails.
      if (netOperator != null && networkType != 0) {
        Logger.trace("JVerificationInterface", "check netOperator is :" + netOperator + ",  network type :" + networkType);
        if (netOperator.equals("CM") && networkType >= 2) {
          result = true;
        } else if (netOperator.equals("CU") && networkType >= 3) {
          result = true;
        } else if (netOperator.equals("CT") && networkType >= 4) {
          result = true;
        } else {
          result = false;
        }
      } else {
        result = true;
      }

    } else {
      Logger.debug("JVerificationInterface", "has sim card = " + hasSim + " air mode = " + isAirMode + " mobile network enable " + isMobileEnable);
      Log.i("JVerificationInterface", "has sim card = " + hasSim + " air mode = " + isAirMode + " mobile network enable " + isMobileEnable);
    }

    envReport.setMobileDataEnabled(isMobileEnable);
    // The Wi-Fi state goes into the report only and does not change the result.
    envReport.setWifiConnected(AndroidUtils.isWifiNetwork(ctx));
    envReport.setEnvType(networkType);
    envReport.setVerifyAvailable(result);

    if (report) {
      envReport.report(ctx);
    }
    Log.i("JVerificationInterface", result + "");
    return result;
  }

  /**
   * Lazily builds the background handler. A missing or dead thread is replaced and a fresh
   * LoginHandler is bound to its looper. getLooper returns null for a thread that is not alive,
   * and then the main looper is used instead.
   */
  public Handler getHandler() {
    // handler线程不存在或已退出时重新创建
    if (loginHandler == null || handlerThread == null || !handlerThread.isAlive()) {
      if (handlerThread == null || !handlerThread.isAlive()) {
        handlerThread = new VerifyHandlerThread("VERIFY_HANDLE");
        handlerThread.start();
      }
      Looper handlerLooper = handlerThread.getLooper();
      if (handlerLooper == null) {
        handlerLooper = Looper.getMainLooper();
      }
      loginHandler = new LoginHandler(handlerLooper);
    }
    return loginHandler;
  }

  public void setControlWifiSwitch(boolean control) {
    Logger.trace("JVerificationInterface", "setControlWifiSwitch:" + control);
    this.wifiSwitchControl = control;
  }

  /**
   * Checks run in order and the first failure wins: null context, local init, config, then
   * network. The first three give 2002 and no network gives 2003. On failure the TokenRequest is
   * filled, ended and reported when both context and request exist, and the listener receives the
   * code and message.
   */
  public boolean checkPreconditions(Context ctx, EventListener listener, TokenRequest tokenRequest) {
    int code = 0;
    String failMessage = "";
    boolean ret = true;

    if (null == ctx) {
      code = 2002;
      failMessage = "sdk init failed, context is null";
      ret = false;
    } else if (!localInitDone.get()) {
      code = 2002;
      failMessage = "sdk init failed";
      ret = false;
      DataReporter.report(2001, "本地还没有初始化成功");
    } else if (!configReady.get()) {
      code = 2002;
      failMessage = "sdk init failed,config is null";
      ret = false;
      DataReporter.report(2002, "配置还没有初始化成功");
    } else if (!AndroidUtils.isNetworkConnected(ctx)) {
      code = 2003;
      failMessage = "network not reachable";
      ret = false;
      DataReporter.report(2003, "没有网络");
    }

    if (!ret) {
      // set result
      if (null != ctx && null != tokenRequest) {
        tokenRequest.code = code;
        tokenRequest.message = failMessage;
        tokenRequest.markEnd();
        tokenRequest.report(ctx);
      }
      //push callback
      if (null != listener) {
        listener.onResult(code, failMessage);
      }
    }
    return ret;
  }

  public abstract boolean canPreLogin(EventListener listener, TokenRequest tokenRequest);

  public abstract void getToken(Context context, int timeoutValue, EventListener listener);

  /**
   * 预取号接口
   *
   * @param context
   * @param timeout
   * @param listener
   */
  public void preLogin(final Context context, int timeout, final EventListener listener) {

    // Any unexpected throwable during setup is logged here instead of reaching the caller. In that
    // case the listener is not called.
    try {
      final int timeoutValue = sanitizeTimeout(timeout);
      Handler handlerLocal = getHandler();

      // The call is given the handler from getHandler, so its result codes are handled by
      // LoginHandler.
      final VerifyCall call = new VerifyCall(context, handlerLocal, VerifyCall.RequestType.PreLogin,
          System.currentTimeMillis() / 1000, timeoutValue);

      call.request = new TokenRequest(call.type, call.authStart, call.startTime, call.duration);
      call.request.markStart();

      // Guards run in order: init and network, then the subclass canPreLogin, then the two running
      // flags. Each failing guard answers the listener itself.
      if (!checkPreconditions(context, listener, call.request)) {
        return;
      }
      if (!canPreLogin(listener, call.request)) {
        return;
      }
      // A running login blocks pre-login with 6004. This check claims no flag.
      if (loginRunning.get()) {
        call.request.code = 6004;
        call.request.message = "authorization requesting, please try again later";
        listener.onResult(call.request.code, call.request.message);
        call.request.report(context);
        return;
      }
      // getAndSet claims the pre-login slot atomically, so of two concurrent callers only one
      // continues and the other gets 7002. The slot is released only in the VerifyListener below.
      if (preLoginRunning.getAndSet(true)) {
        call.request.code = 7002;
        call.request.message = "preLogin requesting, please try again later";
        listener.onResult(call.request.code, call.request.message);
        call.request.report(context);
        return;
      }

      requestType = "prelogin_info";

      // Clears the flag before forwarding the code, message, operator and the call's masked
      // number.
      call.setListener(new VerifyListener() {
        @Override
        public void onResult(int code, String message, String operator) {
          Logger.trace("JVerificationInterface", "preLogin verifyCall done:" + call);
          preLoginRunning.set(false);
          listener.onResult(code, message, operator, call.maskedNumber);
        }
      });

      Logger.trace("JVerificationInterface", "preLogin verifyCall:" + call);

      // Arms the timeout. If no other result arrives within timeoutValue ms, LoginHandler handles
      // 2005 as "request timeout", and a real result removes this pending message.
      call.sendDelayed(2005, timeoutValue);

      fixedThreadPool.execute(new Runnable() {
          @Override
          public void run() {
            // The task runs on the single-thread executor while this pool thread waits. On timeout
            // the task is cancelled with interrupt and the armed 2005 message reports the result.
            // Any other failure of the wait reports 7001.
            FutureTask<Boolean> initFuture = new FutureTask<>(new PreLoginTask(call));
            singleThreadExecutor.execute(initFuture);
            try {
              initFuture.get(timeoutValue, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
              initFuture.cancel(true);
            } catch (Throwable e) {
              call.sendMessage(7001);
            }
          }
      });

    } catch (Throwable e) {
      Logger.errorWithThrowable("JVerificationInterface", "preLogin unknown error :", e);
    }
  }

  //根据运营商类型，进行预取号
  private void callPreLogin(String operator, VerifyCall call) {
    Logger.trace("JVerificationInterface", "callPreLogin " + " ,operator is :" + operator);
    // A null config on the call is answered with 2006.
    ServerConfig config = call.config;
    if (config == null) {
      call.sendMessage(2006);
      return;
    }
    // A known operator whose helper is null falls through to 2018, with the operator in the
    // message. An unknown operator is answered with 7001.
    if ("CT".equals(operator)) {
      CtAuthHelper mCtHelper = CtAuthHelper.getInstance(call.appContext);
      if (mCtHelper != null) {
        mCtHelper.preGetPhoneInfo(appContext, null, call, null);
        return;
      }
    } else if ("CM".equals(operator)) {
      CmAuthHelper mCmHelper = CmAuthHelper.getInstance(appContext);
      if (mCmHelper != null) {
        // Only the CM helper receives the app id and secret from the carrier config.
        mCmHelper.preGetPhoneInfo(true, config.carrierInfo.cmAppId, config.carrierInfo.cmAppSecret, call, null);
        return;
      }
    } else if ("CU".equals(operator)) {
      CuAuthHelper mCuHelper = CuAuthHelper.getInstance(appContext);
      if (mCuHelper != null) {
        mCuHelper.preGetPhoneInfo(null, call, null);
        return;
      }
    } else {
      call.sendMessage(7001);
      return;
    }
    call.msg = "Local unsupported " + operator;
    call.sendMessage(2018);
  }

  /**
   * Follows the same structure as preLogin, but claims loginRunning and registers the auth page
   * listener for the duration of the call.
   */
  public void loginAuth(final Context context, LoginSettings authSettings, final EventListener listener) {

    try {
      final int timeout = authSettings.getTimeout();
      final boolean reqAutoDismiss = authSettings.isAutoFinish();
      // Wraps the caller's page listener. It is handed to the subclass through
      // setAuthPageEventListener once the guards pass.
      final EventListener pageListener = new EventListener(authSettings.getAuthPageEventListener(), EventListener.EventType.AUTHPAGEEVENTLISTENER);

      final int timeoutValue = sanitizeTimeout(timeout);
      Handler handlerLocal = getHandler();
      final VerifyCall call = new VerifyCall(context, handlerLocal, VerifyCall.RequestType.LoginAuth, System.currentTimeMillis() / 1000, timeoutValue);

      call.request = new TokenRequest(call.type, call.authStart, call.startTime, call.duration);

      if (!checkPreconditions(context, listener, call.request)) {
        return;
      }
      if (!canPreLogin(listener, call.request)) {
        return;
      }
      // A running pre-login blocks login with 7002 without claiming anything.
      if (preLoginRunning.get()) {
        // set result
        call.request.code = 7002;
        call.request.message = "preLogin requesting, please try again later";
        listener.onResult(call.request.code, call.request.message);
        call.request.report(context);
        return;
      }

      // Claims the login slot atomically. A second concurrent caller gets 6004.
      if (loginRunning.getAndSet(true)) {
        call.request.code = 6004;
        call.request.message = "authorization requesting, please try again later";
        listener.onResult(call.request.code, call.request.message);
        call.request.report(context);
        return;
      }
      requestType = "logintoken_info";
      // The auto-finish setting travels with the call as its active flag.
      call.active = reqAutoDismiss;

      Logger.trace("JVerificationInterface", "loginAuth verifyCall:" + call);
      setAuthPageEventListener((AuthPageEventListener) pageListener.getListener());

      call.setListener(new VerifyListener() {
        @Override
        public void onResult(int code, String message, String operator) {
          // The page listener is cleared on every result. loginRunning is released only if the
          // auth page is not showing and stays set otherwise, so further preLogin and loginAuth
          // calls keep being refused.
          clearAuthPageEventListener(false);
          Logger.trace("JVerificationInterface", "loginAuth verifyCall done:" + call);
          if (!isAuthPageShowing()) {
            loginRunning.set(false);
          }
          listener.onResult(code, message, operator);
        }
      });

      // Arms the 2005 timeout exactly as preLogin does.
      call.sendDelayed(2005, timeoutValue);

      fixedThreadPool.execute(new Runnable() {
        @Override
        public void run() {
          // When the subclass gate returns false nothing is dispatched here. The armed 2005
          // message still ends the call unless another result arrives first.
          if (VerifyInterface.this.canLogin(call)) {
            VerifyInterface.this.dispatchCarrierLogin(call.config, call);
          }
        }
      });

    } catch (Throwable e) {
      Logger.trace("JVerificationInterface", "loginAuth error:" + e);
    }
  }

  protected abstract boolean canLogin(VerifyCall call);

  protected abstract boolean isAuthPageShowing();

  protected abstract void clearAuthPageEventListener(boolean running);

  /**
   * Hook for subclasses. Returning true stops dispatchCarrierLogin before any helper is used, and
   * the base version always returns false.
   */
  protected boolean checkCarrierOverride(boolean skipCarrierCheck, VerifyCall call) {
    return false;
  }

  protected abstract void setAuthPageEventListener(AuthPageEventListener listener);

  /**
   * Picks the helper by operator code, gives it the matching key from setAppKey or setAppKeys, and
   * starts the login token request. A known operator without a helper answers 2018, and an unknown
   * operator answers 6001.
   */
  private void dispatchCarrierLogin(ServerConfig config, VerifyCall call) {
    String operator = OperatorUtils.getOperator(call.appContext);
    Logger.trace("JVerificationInterface", "android get net operator=" + operator);
    if (checkCarrierOverride(skipCarrierCheck, call)) {
      return;
    }
    if ("CT".equals(operator)) {
      CtAuthHelper mCtHelper = CtAuthHelper.getInstance(call.appContext);
      if (mCtHelper != null) {
        mCtHelper.setAppKey(ctAppKey);
        mCtHelper.fetchPhoneInfo(appContext, call);
        return;
      }
    } else if ("CM".equals(operator)) {
      CmAuthHelper mCmHelper = CmAuthHelper.getInstance(appContext);
      if (mCmHelper != null) {
        mCmHelper.setAppKey(cmAppKey);
        // The CM app id is stored on the call because LoginHandler puts it into the encrypted
        // token payload on 6000.
        call.appId = config.carrierInfo.cmAppId;
        mCmHelper.requestAuth(config.carrierInfo.cmAppId, config.carrierInfo.cmAppSecret, call);
        return;
      }
    } else if ("CU".equals(operator)) {
      CuAuthHelper mCuHelper = CuAuthHelper.getInstance(appContext);
      if (mCuHelper != null) {
        mCuHelper.setAppKey(cuAppKey);
        mCuHelper.getAccessCode(call);
        return;
      }
    } else {
      call.sendMessage(6001);
      return;
    }
    call.msg = "Local unsupported " + operator;
    call.sendMessage(2018);
  }

  public abstract void closeAuthPage(final boolean needCloseAnim,
                                       final RequestCallback<String> callback);

  /**
   * Sets one key for all three carriers. setAppKeys sets them separately.
   */
  public void setAppKey(String appKey) {
    this.ctAppKey = appKey;
    cuAppKey = appKey;
    cmAppKey = appKey;
  }

  public void setAppKeys(String cmAppKey, String cuAppKey, String ctAppKey) {
    this.cmAppKey = cmAppKey;
    this.cuAppKey = cuAppKey;
    this.ctAppKey = ctAppKey;
  }

  /**
   * Callable body for preLogin. It applies config to the call for the login token type, checks
   * that this type is supported, then starts the carrier pre-login. It returns false on a failed
   * config step, an unsupported type (4033) or any logged throwable, and preLogin ignores the
   * value.
   */
  private class PreLoginTask implements Callable {

    private VerifyCall request;

    public PreLoginTask(VerifyCall request) {
      this.request = request;
    }

    public Boolean runTask() {
      try {
        if (!ConfigManager.getInstance().applyConfig(true, "logintoken_info", request)) {
          return false;
        }
        if (request == null) {
          return false;
        }

        // Pre-login proceeds only when the config supports the login token type. Otherwise 4033 is
        // sent with an app key message.
        if (request.config.isSupported("logintoken_info")) {
          String operator = OperatorUtils.getOperator(request.appContext);
          Logger.trace("JVerificationInterface", "android get net operator=" + operator);

          VerifyInterface.this.callPreLogin(operator, request);

        } else {
          request.msg = "appkey is not support login";
          request.sendMessage(4033);
          return false;
        }
        return true;
      } catch (Throwable e) {
        Logger.debugWithThrowable("JVerificationInterface", "run PreLoginTaskCallable error:", e);
        return false;
      }
    }

    @Override
    public Object call() throws Exception {
      return this.runTask();
    }
  }

  /**
   * Runs on the VerifyHandlerThread looper, or on the main looper as a fallback. Each message
   * carries a VerifyCall in obj and a result code in what. The handler maps codes to text, turns
   * 6000 into an encrypted token, cancels the call's timeout and forwards the code to mainHandler.
   */
  public class LoginHandler extends Handler {
    LoginHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      Logger.trace("JVerificationInterface", "login handler got msg:" + msg.what);
      VerifyCall vCall = (VerifyCall) msg.obj;
      // Messages for a call whose done flag is set are dropped without any callback.
      if (vCall.done) {
        Logger.trace("JVerificationInterface", "alreadyDone Login not send:" + msg.what);
        return;
      }
      // The request keeps the raw code. For 6001 during a pre-login the code forwarded to the
      // caller differs, and a failed encryption overwrites this with 2014.
      vCall.request.code = msg.what;
      boolean codeError = false;
      int code = msg.what;
      switch (msg.what) {
        case 2016:
          vCall.msg = "network type not supported";
          break;
        case 2017:
          vCall.msg = "carrier config invalid.";
          // Besides setting the message, an invalid carrier config starts a background fetchRemote
          // with no callback.
          VerifyInterface.this.execute(new Runnable() {
            @Override
            public void run() {
              ConfigManager.getInstance().fetchRemote(appContext, null);
            }
          });
          break;
        case 7000:
          // Recording mobile data as allowed stops adjustWifiState from reconnecting Wi-Fi on
          // later inits.
          LocalStore.getInstance().setMobileDataAllowed(appContext, true);
          vCall.msg = "preLogin success";
          break;
        case 7001:
          vCall.msg = "preLogin failed";
          break;
        case 6001:
          // The same carrier failure is reported as 6001 for a login and as 7001 for a pre-login,
          // chosen by the shared requestType.
          if ("logintoken_info".equals(requestType)) {
            code = 6001;
            vCall.msg = "fetch loginToken failed";
          } else if ("prelogin_info".equals(requestType)) {
            code = 7001;
            vCall.msg = "preLogin failed";
          }
          break;
        case 2006:
          vCall.msg = "fetch config failed";
          break;
        case 6002:
          vCall.msg = "fetch loginToken canceled";
          break;

        case 6005:
          vCall.msg = "login failed.Should invoke preLogin before loginAuth.";
          break;
        case 6006:
          vCall.msg = "prelogin scrip expired.";
          break;
        // On success vCall.msg holds the carrier token. It is wrapped in a JSON payload with call,
        // device and SIM details, encrypted with a key derived from the app key, and the
        // ciphertext replaces msg.
        case 6000: {
          LocalStore.getInstance().setMobileDataAllowed(appContext, true);
          String appKey = JCoreInterface.getAppKey();
          long uid = JCoreInterface.getUid();
          String enToken = "";
          // Without an app key nothing is encrypted, and the empty enToken leads to the 2014 path
          // below.
          if (!TextUtils.isEmpty(appKey)) {
            try {
              JSONObject dataJson = new JSONObject();
              dataJson.put("version", 6);
              dataJson.put("appId", vCall.appId);
              dataJson.put("uid", uid);
              dataJson.put("token", vCall.msg);
              dataJson.put("carrier", vCall.request.detail);
              dataJson.put("gwAuth", vCall.extraInfo);
              dataJson.put("platform", "a");
              dataJson.put("time", System.currentTimeMillis() / 1000);
              dataJson.put("type", "login");
              dataJson.put("sdk_ver", "2.6.8");

              // Non-empty SIM and cell info are hashed and cut to characters 8 through 23, a
              // 16-character slice. Empty strings are sent unchanged.
              String simSign = PhoneInfoUtils.getSimInfo(appContext, "");
              if (!"".equals(simSign)) {
                simSign = HashUtils.hash(simSign);
                simSign = simSign.substring(8, 24);
              }
              dataJson.put("si", simSign);
              String cellSign = PhoneInfoUtils.getCellInfo(appContext, "");
              if (!"".equals(cellSign)) {
                cellSign = HashUtils.hash(cellSign);
                cellSign = cellSign.substring(8, 24);
              }
              dataJson.put("ci", cellSign);

              String maskedNumber = vCall.maskedNumber;
              int tp = 0;
              try {
                // Asterisks are stripped from the masked number and the rest is parsed as an integer
                // shifted left by two, for example "1*3" becomes 13 and then 52. A value that does
                // not parse leaves tp at 0.
                tp = !TextUtils.isEmpty(maskedNumber) ? (Integer.parseInt(maskedNumber.replaceAll("\\*", "").trim()) << 2) : 0;
              } catch (Throwable e) {
                e.printStackTrace();
              }
              dataJson.put("tp", tp);

              String diSign = JCoreInterface.getDeviceId(appContext);
              if (null == diSign) {
                diSign = "";
              }
              dataJson.put("di", diSign);
              dataJson.put("sm", AndroidUtils.getNetworkOperator(appContext, ""));
              dataJson.put("sd", PhoneInfoUtils.getSdInfo(appContext, ""));

              Logger.trace("JVerificationInterface", "code_login_succeed dataJson length:" + dataJson.length());
              // The key passed to AesEncryptor is the same 16-character slice, taken from the hash
              // of the app key.
              String key = HashUtils.hash(appKey);
              key = key.substring(8, 24);
              enToken = AesEncryptor.encrypt(dataJson.toString(), key);
            } catch (Throwable e) {
              Logger.trace("JVerificationInterface", "token encrypt error:" + e.getMessage());
            }
          } else {
            Logger.trace("JVerificationInterface", "token not encrypted , appKey is:  " + appKey + " , uid is :  " + uid);
          }
          // An empty result, whether from a missing app key or any exception above, turns the call
          // into 2014 with an internal error message.
          if (!TextUtils.isEmpty(enToken)) {
            vCall.msg = enToken;

          } else {
            vCall.request.code = 2014;
            vCall.msg = "internal error while requesting token";
            codeError = true;
          }
        }
        break;
        case 2005:
          vCall.msg = "request timeout";
          break;
      }
      // Removing this call's pending 2005 keeps the armed timeout from firing after this result.
      removeMessages(2005, vCall);
      vCall.disable();

      // The final code goes to mainHandler as what 12: 2014 when encryption failed, otherwise the
      // code after any remapping.
      Message callbackMsg = VerifyInterface.getInstance().mainHandler.obtainMessage();
      callbackMsg.what = 12;
      callbackMsg.obj = vCall;
      if (codeError) {
        callbackMsg.arg1 = 2014;
      } else {
        callbackMsg.arg1 = code;
      }
      VerifyInterface.getInstance().mainHandler.sendMessage(callbackMsg);
    }
  }

  /**
   * Catches any Throwable escaping the looper, so the thread ends with a log entry instead of
   * taking down the process. getHandler then sees the thread is not alive and starts a new one.
   */
  public static class VerifyHandlerThread extends HandlerThread {
    public VerifyHandlerThread(String tag) {
      super(tag);
    }

    public void run() {
      try {
        super.run();
      } catch (Throwable e) {
        Logger.fatal("JVerificationInterface", "handler thread run e:" + e);
      }
    }
  }
}
