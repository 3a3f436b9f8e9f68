/*
 * Collects the appearance settings for a number-verification login screen and its privacy-clause
 * pages into one object. A caller creates a Builder, chains its setters (every setter returns the
 * same Builder), and calls build(). build() passes the Builder to the private constructor, which
 * copies each value into a new JVerifyUIConfig. After that the config has getters only, except
 * createTime, which stays changeable through setCreateTime. The customViews list is passed by
 * reference, so the Builder and every config it built share one list.
 */
package cn.jiguang.verifysdk.api;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Toast;

import cn.jiguang.verifysdk.request.UiConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Built only through Builder.build(), because the sole constructor is private. Apart from
 * createTime, its fields are assigned once in that constructor and only read afterwards, through
 * the getters.
 */
public class JVerifyUIConfig {

    /**
     * The initializers here, such as -1 for navColor, never reach a built object. The constructor
     * overwrites every one of these fields with the Builder's value, so the working defaults are
     * the ones declared in Builder.
     */
    private int navColor = -1;
    private String navText;
    private int navTextColor = -1;
    private String navReturnImgPath;

    private int logoWidth = -1;
    private int logoHeight = -1;
    private int logoOffsetY = -1;
    private boolean logoHidden;

    private int numberColor = -1;
    private int numFieldOffsetY = -1;

    private String logBtnText;
    private int logBtnOffsetY = -1;
    private int logBtnTextColor = -1;
    private String logBtnBackgroundPath;

    private String uncheckedImgPath;
    private String checkedImgPath;

    private int privacyOffsetY = -1;
    /**
     * Each of these clause strings can hold null, an empty string or the caller's text. Null means
     * the matching setAppPrivacyOne/Two setter was never called. An empty string means it was
     * called with a name or URL that was missing or empty.
     */
    private String CLAUSE_NAME = null;
    private String CLAUSE_URL = null;
    private int CLAUSE_BASE_COLOR;
    private int CLAUSE_COLOR = -1;
    private String CLAUSE_NAME_TWO = null;
    private String CLAUSE_URL_TWO = null;

    private int sloganOffsetY;
    private int sloganTextColor = -1;

    private String authBGImgPath;
    private String authBGGifPath;
    private String authBGVideoPath;
    private String authBGVideoImgPath;

    /**
     * Stored as a Number so that both integer and fractional sizes can be passed in. getNumberSize
     * turns it into a float on every call.
     */
    private Number numberSize;
    private boolean privacyState;

    /**
     * These dialog values repeat the Builder defaults of 300 by 500 with zero offsets. As with the
     * other fields, the constructor overwrites them.
     */
    private boolean isDialogMode = false;
    private int dialogWidth = 300;
    private int dialogHeight = 500;
    private int dialogOffsetX = 0;
    private int dialogOffsetY = 0;
    private boolean isDialogBottom = false;
    private int sloganBottomOffsetY = -1;

    private int logoOffsetX;
    private int numberOffsetX;
    private int logBtnOffsetX;
    private int privacyOffsetX;
    private int sloganOffsetX;

    private int logBtnWidth;
    private int logBtnHeight;

    private float dimAmount;

    private Number logBtnTextSize;
    private boolean logBtnTextBold;

    private boolean isPrivacyTextGravityCenter;
    private String privacyClauseStart;
    private String privacyClauseAnd1;
    private String privacyClauseAnd2;
    private String privacyClauseEnd;
    
    private boolean navTransparent;

    private boolean isStatusBarColorWithNav;
    private int navTextSize;
    private boolean isNavTextBold;
    private boolean isNavReturnBtnHidden;
    private int privacyTextSize;
    private boolean isStatusBarDarkMode;
    private boolean isStatusBarTransparent;
    private boolean isStatusBarHidden;
    private int navReturnBtnWidth;
    private int navReturnBtnHeight;
    private int navReturnBtnOffsetX;
    private int navReturnBtnOffsetY;

    private int navReturnBtnRightOffsetX;
    private boolean navHidden;

    private int logoOffsetBottomY;
    private int numberFieldOffsetBottomY;

    private int numberFieldWidth;
    private int numberFieldHeight;
    private boolean isNumberTextBold;

    private int logBtnBottomOffsetY;

    private int privacyTopOffsetY;
    private boolean isPrivacyCheckboxHidden;
    private int privacyCheckboxSize;
    private boolean privacyCheckboxInCenter;
    private boolean privacyWithBookTitleMark;

    private int sloganTextSize;
    private boolean isSloganHidden;
    private boolean isSloganTextBold;

    private View customLoadingView;
    private Animation loadingAnimation;

    private int privacyNavColor;
    private int privacyNavTitleTextColor;
    private boolean isPrivacyNavTitleTextBold;
    private int privacyNavTitleTextSize;
    private View privacyNavReturnBtn;
    private String privacyNavReturnBtnPath;

    /**
     * The same list object that the Builder fills, not a copy of it. The Builder creates it as a
     * CopyOnWriteArrayList, so iterating over it sees a snapshot even if entries are added
     * meanwhile.
     */
    private List<UiConfig> customViews;

    private String logoResName = null;
    private int privacyTextWidth;
    private boolean isPrivacyTextBold;
    private boolean isPrivacyUnderlineText;

    /**
     * The switch and the Toast are stored separately. Builder.enableHintToast sets both in one
     * call, so a true flag can be paired with a null Toast.
     */
    private boolean enableHintToast;
    private Toast hintToast;


    //两个APP的协议
    private String appPrivacyNavTitle1 = null;
    private String appPrivacyNavTitle2 = null;

    /**
     * Each of the five privacy* flags below mirrors an auth-screen flag: status-bar colour, dark
     * mode, transparency, hidden, and virtual-button transparency. Each one is set through its own
     * Builder setter, independently of its auth-screen counterpart.
     */
    private boolean virtualButtonTransparent = false;
    private boolean privacyStatusBarColorWithNav = false;
    private boolean privacyStatusBarDarkMode = false;
    private boolean privacyStatusBarTransparent = false;
    private boolean privacyStatusBarHidden = false;
    private boolean privacyVirtualButtonTransparent = false;

    /**
     * Both flags default to true here and in the Builder. They change only through
     * setNeedStartAnim and setNeedCloseAnim.
     */
    private boolean needStartAnim = true;
    private boolean needCloseAnim = true;

    //Activity打开关闭动画资源
    private int enterAnimResId;
    private int exitAnimResId;

    /**
     * Returns 0 unless Builder.overridePendingTransition was called, because the Builder field has
     * no initializer. The exit id comes from the same call.
     */
    public int getEnterAnimResId() {
        return enterAnimResId;
    }

    public int getExitAnimResId() {
        return exitAnimResId;
    }

    public float getDimAmount() {
        return dimAmount;
    }

    public int getNavColor() {
        return navColor;
    }

    public String getNavText() {
        return navText;
    }

    public int getNavTextColor() {
        return navTextColor;
    }

    public String getNavReturnImgPath() {
        return navReturnImgPath;
    }

    public String getPrivacyNavReturnBtnPath() {
        return privacyNavReturnBtnPath;
    }

    public int getLogoWidth() {
        return logoWidth;
    }

    public int getLogoHeight() {
        return logoHeight;
    }

    public int getLogoOffsetY() {
        return logoOffsetY;
    }

    public boolean isLogoHidden() {
        return logoHidden;
    }

    public int getNumberColor() {
        return numberColor;
    }

    public int getNumFieldOffsetY() {
        return numFieldOffsetY;
    }

    public String getLogBtnText() {
        return logBtnText;
    }

    public int getLogBtnOffsetY() {
        return logBtnOffsetY;
    }

    public int getLogBtnTextColor() {
        return logBtnTextColor;
    }

    public String getLogBtnBackgroundPath() {
        return logBtnBackgroundPath;
    }

    public String getUncheckedImgPath() {
        return uncheckedImgPath;
    }

    public String getCheckedImgPath() {
        return checkedImgPath;
    }

    public int getPrivacyOffsetY() {
        return privacyOffsetY;
    }

    /**
     * Returns null when setAppPrivacyOne was never called. Returns an empty string when it was
     * called with an empty or null name or URL; in that case getClauseUrl is also empty, because
     * the setter clears both together.
     */
    public String getClauseName() {
        return CLAUSE_NAME;
    }

    public String getClauseUrl() {
        return CLAUSE_URL;
    }

    public int getClauseBaseColor() {
        return CLAUSE_BASE_COLOR;
    }

    public int getClauseColor() {
        return CLAUSE_COLOR;
    }

    public String getClauseNameTwo() {
        return CLAUSE_NAME_TWO;
    }

    public String getClauseUrlTwo() {
        return CLAUSE_URL_TWO;
    }

    public int getSloganOffsetY() {
        return sloganOffsetY;
    }

    public int getSloganTextColor() {
        return sloganTextColor;
    }

    public String getAuthBGImgPath() {
        return authBGImgPath;
    }

    public String getAuthBGVideoPath() {
        return authBGVideoPath;
    }

    public String getAuthBGVideoImgPath() {
        return authBGVideoImgPath;
    }

    public String getAuthBGGifPath() {
        return authBGGifPath;
    }

    /**
     * Returns the live shared list. Anything the Builder adds after build(), through addCustomView
     * or addNavControlView, also shows up here.
     */
    public List<UiConfig> getCustomViews() {
        return customViews;
    }

    public boolean isNavTransparent() {
        return navTransparent;
    }

    /**
     * Unboxes the stored Number on each call. An Integer 18 (the Builder default) returns 18.0f.
     * Passing null to setNumberSize makes this call throw NullPointerException.
     */
    public float getNumberSize() {
        return numberSize.floatValue();
    }

    /**
     * Exposes the privacyState field under a method name without the usual is/get prefix. Its
     * value is Builder.setPrivacyState's argument, or false by default.
     */
    public boolean privacyState() {
        return privacyState;
    }

    public boolean isDialogMode() {
        return isDialogMode;
    }

    public int getDialogWidth() {
        return dialogWidth;
    }

    public int getDialogHeight() {
        return dialogHeight;
    }

    public int getDialogOffsetX() {
        return dialogOffsetX;
    }

    public int getDialogOffsetY() {
        return dialogOffsetY;
    }

    public boolean isDialogBottom() {
        return isDialogBottom;
    }

    public int getSloganBottomOffsetY() {
        return sloganBottomOffsetY;
    }

    public int getLogoOffsetX() {
        return logoOffsetX;
    }

    public int getNumberOffsetX() {
        return numberOffsetX;
    }

    public int getLogBtnOffsetX() {
        return logBtnOffsetX;
    }

    public int getPrivacyOffsetX() {
        return privacyOffsetX;
    }

    public int getSloganOffsetX() {
        return sloganOffsetX;
    }

    public int getLogBtnWidth() {
        return logBtnWidth;
    }

    public int getLogBtnHeight() {
        return logBtnHeight;
    }

    /**
     * Unlike numberSize, this can't hold null. Builder.setLogBtnTextSize takes an int, which is
     * boxed to Integer, so the default 15 comes back as 15.0f.
     */
    public float getLogBtnTextSize() {
        return logBtnTextSize.floatValue();
    }

    public boolean isLogBtnTextBold() {
        return logBtnTextBold;
    }

    public boolean isPrivacyTextGravityCenter() {
        return isPrivacyTextGravityCenter;
    }

    public String getPrivacyClauseStart() {
        return privacyClauseStart;
    }

    public String getPrivacyClauseAnd1() {
        return privacyClauseAnd1;
    }

    public String getPrivacyClauseAnd2() {
        return privacyClauseAnd2;
    }

    public String getPrivacyClauseEnd() {
        return privacyClauseEnd;
    }

    public boolean isStatusBarDarkMode() {
        return isStatusBarDarkMode;
    }

    /**
     * Despite the spelling of its name, this returns isStatusBarTransparent, which
     * Builder.setStatusBarTransparent sets.
     */
    public boolean isStarusBarTransparent() {
        return isStatusBarTransparent;
    }

    public boolean isStatusBarHidden() {
        return isStatusBarHidden;
    }

    public int getNavTextSize() {
        return navTextSize;
    }

    public boolean isNavTextBold() {
        return isNavTextBold;
    }

    public boolean isNavReturnBtnHidden() {
        return isNavReturnBtnHidden;
    }

    public int getNavReturnBtnWidth() {
        return navReturnBtnWidth;
    }

    public int getNavReturnBtnHeight() {
        return navReturnBtnHeight;
    }

    public int getNavReturnBtnOffsetX() {
        return navReturnBtnOffsetX;
    }

    public int getNavReturnBtnOffsetY() {
        return navReturnBtnOffsetY;
    }

    public int getNavReturnBtnRightOffsetX() {
        return navReturnBtnRightOffsetX;
    }

    public boolean isNavHidden() {
        return navHidden;
    }

    public int getLogoOffsetBottomY() {
        return logoOffsetBottomY;
    }

    public int getNumberFieldOffsetBottomY() {
        return numberFieldOffsetBottomY;
    }

    public int getNumberFieldWidth() {
        return numberFieldWidth;
    }

    public int getNumberFieldHeight() {
        return numberFieldHeight;
    }

    public boolean isNumberTextBold() {
        return isNumberTextBold;
    }

    public int getLogBtnBottomOffsetY() {
        return logBtnBottomOffsetY;
    }

    public int getPrivacyTextSize() {
        return privacyTextSize;
    }

    public int getPrivacyTopOffsetY() {
        return privacyTopOffsetY;
    }

    public boolean isPrivacyCheckboxHidden() {
        return isPrivacyCheckboxHidden;
    }

    public int getPrivacyCheckboxSize() {
        return privacyCheckboxSize;
    }

    public boolean isPrivacyWithBookTitleMark() {
        return privacyWithBookTitleMark;
    }

    public int getSloganTextSize() {
        return sloganTextSize;
    }

    public boolean isSloganHidden() {
        return isSloganHidden;
    }

    public boolean isSloganTextBold() {
        return isSloganTextBold;
    }

    public View getCustomLoadingView() {
        return customLoadingView;
    }

    public Animation getLoadingAnimation() {
        return loadingAnimation;
    }

    public int getPrivacyNavColor() {
        return privacyNavColor;
    }

    public int getPrivacyNavTitleTextColor() {
        return privacyNavTitleTextColor;
    }

    public boolean isPrivacyNavTitleTextBold() {
        return isPrivacyNavTitleTextBold;
    }

    public int getPrivacyNavTitleTextSize() {
        return privacyNavTitleTextSize;
    }

    public View getPrivacyNavReturnBtn() {
        return privacyNavReturnBtn;
    }

    public boolean isPrivacyCheckboxInCenter() {
        return privacyCheckboxInCenter;
    }

    public boolean isStatusBarColorWithNav() {
        return isStatusBarColorWithNav;
    }

    /**
     * Returns 0 until setCreateTime is called, because neither the Builder nor the constructor
     * sets createTime.
     */
    public long getCreateTime() {
        return createTime;
    }

    /**
     * Holds whatever string was passed to Builder.setLogoImgPath, which writes this field. Null
     * when that setter was never called.
     */
    public String getLogoResName() {
        return logoResName;
    }

    public int getPrivacyTextWidth() {
        return privacyTextWidth;
    }

    public boolean isPrivacyTextBold() {
        return isPrivacyTextBold;
    }

    public boolean isPrivacyUnderlineText() {
        return isPrivacyUnderlineText;
    }

    public Toast getHintToast() {
        return hintToast;
    }

    public boolean isEnableHintToast() {
        return enableHintToast;
    }

    public String getAppPrivacyNavTitle1() {
        return appPrivacyNavTitle1;
    }

    public String getAppPrivacyNavTitle2() {
        return appPrivacyNavTitle2;
    }

    public boolean isVirtualButtonTransparent() {
        return virtualButtonTransparent;
    }

    public boolean isPrivacyStatusBarColorWithNav() {
        return privacyStatusBarColorWithNav;
    }

    public boolean isPrivacyStatusBarDarkMode() {
        return privacyStatusBarDarkMode;
    }

    public boolean isPrivacyStatusBarTransparent() {
        return privacyStatusBarTransparent;
    }

    public boolean isPrivacyStatusBarHidden() {
        return privacyStatusBarHidden;
    }

    public boolean isPrivacyVirtualButtonTransparent() {
        return privacyVirtualButtonTransparent;
    }

    /**
     * The only field the constructor leaves out. It is a plain mutable long with no
     * synchronization, set after construction through setCreateTime.
     */
    private long createTime;

    /**
     * The one public mutator on a built config. It can be called any number of times; each call
     * replaces the previous value.
     */
    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public boolean isNeedStartAnim() {
        return needStartAnim;
    }

    public boolean isNeedCloseAnim() {
        return needCloseAnim;
    }

    /**
     * Copies each Builder field into this object one by one. The copy is a plain assignment, so
     * View, Animation, Toast and the customViews list end up as the same objects the Builder
     * holds. A field added to both classes must also be copied here, or the built object keeps the
     * outer initializer instead of the Builder value.
     */
    private JVerifyUIConfig(Builder builder) {
        this.navColor = builder.navColor;
        this.navText = builder.navText;
        this.navTextColor = builder.navTextColor;
        this.navReturnImgPath = builder.navReturnImgPath;
        this.logoWidth = builder.logoWidth;
        this.logoHeight = builder.logoHeight;
        this.logoOffsetY = builder.logoOffsetY;
        this.logoHidden = builder.logoHidden;
        this.numberColor = builder.numberColor;
        this.numFieldOffsetY = builder.numFieldOffsetY;
        this.logBtnText = builder.logBtnText;
        this.logBtnOffsetY = builder.logBtnOffsetY;
        this.logBtnTextColor = builder.logBtnTextColor;
        this.logBtnBackgroundPath = builder.logBtnBackgroundPath;
        this.uncheckedImgPath = builder.uncheckedImgPath;
        this.checkedImgPath = builder.checkedImgPath;
        this.privacyOffsetY = builder.privacyOffsetY;
        this.CLAUSE_NAME = builder.CLAUSE_NAME;
        this.CLAUSE_URL = builder.CLAUSE_URL;
        this.CLAUSE_BASE_COLOR = builder.CLAUSE_BASE_COLOR;
        this.CLAUSE_COLOR = builder.CLAUSE_COLOR;
        this.CLAUSE_NAME_TWO = builder.CLAUSE_NAME_TWO;
        this.CLAUSE_URL_TWO = builder.CLAUSE_URL_TWO;
        this.sloganOffsetY = builder.sloganOffsetY;
        this.sloganTextColor = builder.sloganTextColor;
        this.authBGImgPath = builder.authBGImgPath;
        this.authBGGifPath = builder.authBGGifPath;
        this.authBGVideoPath = builder.authBGVideoPath;
        this.authBGVideoImgPath = builder.authBGVideoImgPath;
        this.navTransparent = builder.navTransparent;
        this.numberSize = builder.numberSize;
        this.privacyState = builder.privacyState;
        this.isDialogMode = builder.isDialogMode;
        this.dialogWidth = builder.dialogWidth;
        this.dialogHeight = builder.dialogHeight;
        this.dialogOffsetX = builder.dialogOffsetX;
        this.dialogOffsetY = builder.dialogOffsetY;
        this.isDialogBottom = builder.isDialogBottom;
        this.sloganBottomOffsetY = builder.sloganBottomOffsetY;
        this.logoOffsetX = builder.logoOffsetX;
        this.numberOffsetX = builder.numberOffsetX;
        this.logBtnOffsetX = builder.logBtnOffsetX;
        this.privacyOffsetX = builder.privacyOffsetX;
        this.sloganOffsetX = builder.sloganOffsetX;
        this.logBtnWidth = builder.logBtnWidth;
        this.logBtnHeight = builder.logBtnHeight;
        this.logBtnTextSize = builder.logBtnTextSize;
        this.logBtnTextBold = builder.logBtnTextBold;
        this.isPrivacyTextGravityCenter = builder.isPrivacyTextGravityCenter;
        this.privacyClauseStart = builder.privacyClauseStart;
        this.privacyClauseAnd1 = builder.privacyClauseAnd1;
        this.privacyClauseAnd2 = builder.privacyClauseAnd2;
        this.privacyClauseEnd = builder.privacyClauseEnd;
        this.isStatusBarDarkMode = builder.isStatusBarDarkMode;
        this.isStatusBarTransparent = builder.isStatusBarTransparent;
        this.isStatusBarHidden = builder.isStatusBarHidden;
        this.isNavReturnBtnHidden = builder.isNavReturnBtnHidden;
        this.navTextSize = builder.navTextSize;
        this.isNavTextBold = builder.isNavTextBold;
        this.navReturnBtnWidth = builder.navReturnBtnWidth;
        this.navReturnBtnHeight = builder.navReturnBtnHeight;
        this.navReturnBtnOffsetX = builder.navReturnBtnOffsetX;
        this.navReturnBtnRightOffsetX = builder.navReturnBtnRightOffsetX;
        this.navReturnBtnOffsetY = builder.navReturnBtnOffsetY;
        this.navHidden = builder.navHidden;
        this.logoOffsetBottomY = builder.logoOffsetBottomY;
        this.numberFieldOffsetBottomY = builder.numberFieldOffsetBottomY;
        this.numberFieldWidth = builder.numberFieldWidth;
        this.numberFieldHeight = builder.numberFieldHeight;
        this.isNumberTextBold = builder.isNumberTextBold;
        this.logBtnBottomOffsetY = builder.logBtnBottomOffsetY;
        this.privacyTextSize = builder.privacyTextSize;
        this.privacyTopOffsetY = builder.privacyTopOffsetY;
        this.isPrivacyCheckboxHidden = builder.isPrivacyCheckboxHidden;
        this.privacyCheckboxSize = builder.privacyCheckboxSize;
        this.privacyWithBookTitleMark = builder.privacyWithBookTitleMark;
        this.sloganTextSize = builder.sloganTextSize;
        this.isSloganHidden = builder.isSloganHidden;
        this.isSloganTextBold = builder.isSloganTextBold;
        this.customLoadingView = builder.customLoadingView;
        this.privacyNavColor = builder.privacyNavColor;
        this.privacyNavTitleTextColor = builder.privacyNavTitleTextColor;
        this.isPrivacyNavTitleTextBold = builder.isPrivacyNavTitleTextBold;
        this.privacyNavTitleTextSize = builder.privacyNavTitleTextSize;
        this.privacyNavReturnBtn = builder.privacyNavReturnBtn;
        this.privacyCheckboxInCenter = builder.privacyCheckboxInCenter;
        this.isStatusBarColorWithNav = builder.isStatusBarColorWithNav;
        // The Builder stores the animation as customLoadingAnimation, which setLoadingView sets
        // together with the view.
        this.loadingAnimation = builder.customLoadingAnimation;
        this.logoResName = builder.logoResName;
        this.privacyTextWidth = builder.privacyTextWidth;
        this.isPrivacyTextBold = builder.isPrivacyTextBold;
        this.isPrivacyUnderlineText = builder.isPrivacyUnderlineText;
        // The Builder names this Toast field toast. It is set only through enableHintToast.
        this.hintToast = builder.toast;
        this.enableHintToast = builder.enableHintToast;
        this.appPrivacyNavTitle1 = builder.appPrivacyNavTitle1;
        this.appPrivacyNavTitle2 = builder.appPrivacyNavTitle2;
        this.virtualButtonTransparent = builder.virtualButtonTransparent;
        this.privacyStatusBarColorWithNav = builder.privacyStatusBarColorWithNav;
        this.privacyStatusBarDarkMode = builder.privacyStatusBarDarkMode;
        this.privacyStatusBarTransparent = builder.privacyStatusBarTransparent;
        this.privacyStatusBarHidden = builder.privacyStatusBarHidden;
        this.privacyVirtualButtonTransparent = builder.privacyVirtualButtonTransparent;
        this.needCloseAnim = builder.needCloseAnim;
        this.needStartAnim = builder.needStartAnim;
        // Shares, rather than copies, the Builder's CopyOnWriteArrayList. Two configs built from
        // one Builder therefore see the same custom views.
        this.customViews = builder.customViews;
        this.dimAmount = builder.dimAmount;
        this.privacyNavReturnBtnPath = builder.privacyNavReturnBtnPath;
        this.enterAnimResId = builder.enterAnimResId;
        this.exitAnimResId = builder.exitAnimResId;
    }

    /**
     * Mutable, fluent holder of every setting. Each setter overwrites the previous value for its
     * fields and returns this. build() can be called more than once; each call makes a new config
     * from the Builder's current values.
     */
    public static class Builder {

        /**
         * Colors are ARGB ints, and the 0xFF prefix makes them opaque.
         */
        private int navColor = 0XFF0086D0;
        /**
         * The Builder's default text strings, such as this title and the button label below, go
         * straight into the config when no setter replaces them.
         */
        private String navText = "登录";
        private int navTextColor = Color.WHITE;
        private String navReturnImgPath = "umcsdk_return_bg";

        private boolean navTransparent = false;

        private int logoWidth = 70;
        private int logoHeight = 70;
        private int logoOffsetY = 50;
        private boolean logoHidden = false;

        private int numberColor = 0XFF0086D0;
        private int numFieldOffsetY = 184;
        /**
         * An int literal assigned to a Number field is stored as an Integer. getNumberSize later
         * turns it into a float.
         */
        private Number numberSize = 18;

        private String logBtnText = "本机号码一键登录";
        private int logBtnOffsetY = 254;
        private int logBtnTextColor = Color.WHITE;
        private String logBtnBackgroundPath = "umcsdk_login_btn_bg";

        private String uncheckedImgPath = "umcsdk_uncheck_image";
        private String checkedImgPath = "umcsdk_check_image";
        private int privacyOffsetY = 30;

        /**
         * The privacy checkbox state starts as false unless setPrivacyState is called.
         */
        private boolean privacyState = false;
        /**
         * Null here marks a clause setter that was never called. The setters replace null with
         * either the caller's text or an empty string, never with null.
         */
        private String CLAUSE_NAME = null;
        private String CLAUSE_URL = null;
        private int CLAUSE_BASE_COLOR = 0XFF666666;
        private int CLAUSE_COLOR = 0XFF0BBE06;
        private String CLAUSE_NAME_TWO = null;
        private String CLAUSE_URL_TWO = null;
        private int sloganOffsetY = 224;
        private int sloganTextColor = 0XFF666666;

        private String authBGImgPath;
        private String authBGGifPath;
        private String authBGVideoPath;
        private String authBGVideoImgPath;
        /**
         * Created once per Builder and never replaced. Every addCustomView or addNavControlView
         * call appends to this one list, and each built config points at it.
         */
        private List<UiConfig> customViews = new CopyOnWriteArrayList<>();

        /**
         * Starts as the same resource name as navReturnImgPath above, but is changed only through
         * setPrivacyNavReturnBtnPath.
         */
        private String privacyNavReturnBtnPath = "umcsdk_return_bg";

        private boolean isDialogMode = false;
        private int dialogWidth = 300;
        private int dialogHeight = 500;
        private int dialogOffsetX = 0;
        private int dialogOffsetY = 0;
        private boolean isDialogBottom = false;
        /**
         * The Builder defaults sloganBottomOffsetY to -1, unlike sloganOffsetY, which defaults to
         * 224.
         */
        private int sloganBottomOffsetY = -1;

        /**
         * All five horizontal offsets default to -1 in the Builder. The outer class declares them
         * without an initializer, but the constructor copies these -1 values over.
         */
        private int logoOffsetX = -1;
        private int numberOffsetX = -1;
        private int logBtnOffsetX = -1;
        private int privacyOffsetX = -1;
        private int sloganOffsetX = -1;

        /**
         * With the 36 below, the login button defaults to 300 by 36. Change it through
         * setLogBtnWidth and setLogBtnHeight.
         */
        private int logBtnWidth = 300;
        private int logBtnHeight = 36;

        private Number logBtnTextSize = 15;
        private boolean logBtnTextBold = false;

        private boolean isPrivacyTextGravityCenter = false;
        /**
         * Default fragments of the privacy sentence. setPrivacyText replaces all four at once,
         * turning any null argument into an empty string.
         */
        private String privacyClauseStart = "登录即同意";
        private String privacyClauseAnd1 = "和";
        private String privacyClauseAnd2 = "、";
        private String privacyClauseEnd = "并使用本机号码登录";

        private boolean isStatusBarColorWithNav = false;
        private int navTextSize = 17;
        private boolean isNavTextBold = false;
        private boolean isNavReturnBtnHidden = false;

        private int privacyTextSize = 10;

        private boolean isStatusBarDarkMode = false;
        private boolean isStatusBarTransparent = false;
        private boolean isStatusBarHidden = false;

        /**
         * The return button, number field and privacy text width default to -2. The return
         * button's offsets take 12 for X and -1 for Y.
         */
        private int navReturnBtnWidth = -2;
        private int navReturnBtnHeight = -2;
        private int navReturnBtnOffsetX = 12;
        private int navReturnBtnOffsetY = -1;

        private int navReturnBtnRightOffsetX = -1;
        private boolean navHidden = false;

        private int logoOffsetBottomY = -1;
        private int numberFieldOffsetBottomY = -1;

        private int numberFieldWidth = -2;
        private int numberFieldHeight = -2;
        private boolean isNumberTextBold = false;

        private int logBtnBottomOffsetY = -1;

        private int privacyTopOffsetY = -1;
        private boolean isPrivacyCheckboxHidden = false;
        private int privacyCheckboxSize = 9;
        private boolean privacyCheckboxInCenter = false;

        private boolean privacyWithBookTitleMark = false;

        private int sloganTextSize = 10;
        private boolean isSloganHidden = false;
        private boolean isSloganTextBold = false;

        /**
         * Null unless setLoadingView receives a non-null view. The animation next to it is only
         * ever set in the same call.
         */
        private View customLoadingView = null;
        private Animation customLoadingAnimation = null;

        private int privacyNavColor = 0XFF0086D0;
        private int privacyNavTitleTextColor = Color.WHITE;
        private boolean isPrivacyNavTitleTextBold = false;
        private int privacyNavTitleTextSize = 17;
        private View privacyNavReturnBtn = null;

        private String logoResName = null;

        private int privacyTextWidth = -2;
        private boolean isPrivacyTextBold = false;
        private boolean isPrivacyUnderlineText = false;

        /**
         * Paired with enableHintToast below. Both are written only by the enableHintToast setter.
         */
        private Toast toast = null;
        private boolean enableHintToast = false;

        //两个APP的协议
        private String appPrivacyNavTitle1 = null;
        private String appPrivacyNavTitle2 = null;

        private boolean virtualButtonTransparent = false;
        private boolean privacyStatusBarColorWithNav = false;
        private boolean privacyStatusBarDarkMode = false;
        private boolean privacyStatusBarTransparent = false;
        private boolean privacyStatusBarHidden = false;
        private boolean privacyVirtualButtonTransparent = false;

        private boolean needStartAnim = true;
        private boolean needCloseAnim = true;

        /**
         * Dim amount starts at 0.5f. setDimAmount stores any float without checking its range.
         */
        private float dimAmount = 0.5f;

        /**
         * Left at the int default of 0 until overridePendingTransition is called.
         */
        private int enterAnimResId;
        private int exitAnimResId;

        public Builder() {
        }

        /**
         * Sets both animation resource ids together, so there is no way to change one without the
         * other. The values are stored without any check and read back through getEnterAnimResId
         * and getExitAnimResId.
         */
        public Builder overridePendingTransition(int enterAnimResId, int exitAnimResId) {
            this.enterAnimResId = enterAnimResId;
            this.exitAnimResId = exitAnimResId;
            return this;
        }

        /**
         * Passes the float through unchanged, with no clamping. For example, 1.5f is stored as
         * 1.5f.
         */
        public Builder setDimAmount(float dimAmount) {
            this.dimAmount = dimAmount;
            return this;
        }

        public Builder setNavColor(int color) {
            this.navColor = color;
            return this;
        }

        public Builder setNavText(String text) {
            this.navText = text;
            return this;
        }

        public Builder setNavTextColor(int color) {
            this.navTextColor = color;
            return this;
        }

        public Builder setNavTransparent(boolean isTransparent) {
            this.navTransparent = isTransparent;
            return this;
        }

        public Builder setNavReturnImgPath(String path) {
            this.navReturnImgPath = path;
            return this;
        }

        /**
         * Writes logoResName, not a field called a path. The outer getter for this value is
         * getLogoResName.
         */
        public Builder setLogoImgPath(String path) {
            this.logoResName = path;
            return this;
        }

        public Builder setLogoWidth(int logoWidth) {
            this.logoWidth = logoWidth;
            return this;
        }

        public Builder setLogoHeight(int logoHeight) {
            this.logoHeight = logoHeight;
            return this;
        }

        public Builder setLogoOffsetY(int offsetY) {
            this.logoOffsetY = offsetY;
            return this;
        }

        public Builder setLogoHidden(boolean isHidden) {
            this.logoHidden = isHidden;
            return this;
        }

        public Builder setNumberColor(int color) {
            this.numberColor = color;
            return this;
        }

        /**
         * Accepts any Number subclass, including a Float such as 16.5f. A null argument is stored
         * too, and makes the later getNumberSize call throw.
         */
        public Builder setNumberSize(Number numberSize) {
            this.numberSize = numberSize;
            return this;
        }

        public Builder setNumFieldOffsetY(int offsetY) {
            this.numFieldOffsetY = offsetY;
            return this;
        }

        public Builder setLogBtnText(String text) {
            this.logBtnText = text;
            return this;
        }

        public Builder setLogBtnOffsetY(int offsetY) {
            this.logBtnOffsetY = offsetY;
            return this;
        }

        public Builder setLogBtnTextColor(int color) {
            this.logBtnTextColor = color;
            return this;
        }

        /**
         * Sets logBtnBackgroundPath, which the outer class exposes as getLogBtnBackgroundPath.
         */
        public Builder setLogBtnImgPath(String path) {
            this.logBtnBackgroundPath = path;
            return this;
        }

        public Builder setUncheckedImgPath(String path) {
            this.uncheckedImgPath = path;
            return this;
        }

        public Builder setPrivacyNavReturnBtnPath(String path) {
            this.privacyNavReturnBtnPath = path;
            return this;
        }

        public Builder setCheckedImgPath(String path) {
            this.checkedImgPath = path;
            return this;
        }

        /**
         * Sets the value that the outer privacyState() returns. The default is false.
         */
        public Builder setPrivacyState(boolean isChecked) {
            this.privacyState = isChecked;
            return this;
        }

        public Builder setPrivacyOffsetY(int offsetY) {
            this.privacyOffsetY = offsetY;
            return this;
        }

        /**
         * Stores the first clause as a pair. If either argument is null or empty, both fields
         * become empty strings, so a name never sits next to a missing URL. For example, ("Terms",
         * "") gives CLAUSE_NAME == "" and CLAUSE_URL == "".
         */
        public Builder setAppPrivacyOne(String clauseName, String clauseUrl) {
            // TextUtils.isEmpty is true for both null and zero-length strings, so either case
            // sends both fields to the empty branch.
            if (TextUtils.isEmpty(clauseName) || TextUtils.isEmpty(clauseUrl)) {
                this.CLAUSE_URL = "";
                this.CLAUSE_NAME = "";
            } else {
                this.CLAUSE_NAME = clauseName;
                this.CLAUSE_URL = clauseUrl;
            }
            return this;
        }

        /**
         * Works like setAppPrivacyOne for the second clause, with the same rule that an incomplete
         * pair clears both fields to empty strings. The two clauses are independent, so setting
         * the second does not need the first.
         */
        public Builder setAppPrivacyTwo(String clauseNameTwo, String clauseUrlTwo) {
            if (TextUtils.isEmpty(clauseNameTwo) || TextUtils.isEmpty(clauseUrlTwo)) {
                this.CLAUSE_URL_TWO = "";
                this.CLAUSE_NAME_TWO = "";
            } else {
                this.CLAUSE_NAME_TWO = clauseNameTwo;
                this.CLAUSE_URL_TWO = clauseUrlTwo;
            }
            return this;
        }

        /**
         * Sets the base text colour and the clause colour together. The defaults are the two ARGB
         * values declared in the fields above.
         */
        public Builder setAppPrivacyColor(int basicColor, int clauseColor) {
            this.CLAUSE_BASE_COLOR = basicColor;
            this.CLAUSE_COLOR = clauseColor;
            return this;
        }

        public Builder setSloganOffsetY(int offsetY) {
            this.sloganOffsetY = offsetY;
            return this;
        }

        public Builder setSloganTextColor(int color) {
            this.sloganTextColor = color;
            return this;
        }

        public Builder setAuthBGImgPath(String path) {
            this.authBGImgPath = path;
            return this;
        }

        /**
         * The video path and its image path are always set together. A null for either is stored
         * as given.
         */
        public Builder setAuthBGVideoPath(String path, String imgPath) {
            this.authBGVideoPath = path;
            this.authBGVideoImgPath = imgPath;
            return this;
        }

        public Builder setAuthBGGifPath(String path) {
            this.authBGGifPath = path;
            return this;
        }

        /**
         * A null view is ignored and nothing is added. The view is tagged "custom_view", and
         * inNavBar=false marks it as a body view, unlike addNavControlView. finishOnClick takes the
         * isFinish flag unchanged.
         */
        public Builder addCustomView(View view, boolean isFinish, JVerifyUIClickCallback clickCallback) {
            if (view == null) return this;
            UiConfig uiConfig = new UiConfig();
            uiConfig.finishOnClick = isFinish;
            uiConfig.view = view;
            // The tag overwrites any tag the caller already put on the view.
            view.setTag("custom_view");
            uiConfig.clickCallback = clickCallback;
            uiConfig.inNavBar = false;
            // Entries keep the order in which they were added. Adding the same view twice produces
            // two entries.
            this.customViews.add(uiConfig);
            return this;
        }

        /**
         * A null view is ignored. inNavBar=true and finishOnClick=false mark this entry as a
         * navigation-bar view in the shared customViews list. Unlike addCustomView, it sets no tag
         * on the view.
         */
        public Builder addNavControlView(View view, JVerifyUIClickCallback clickCallback) {
            if (view == null) return this;
            UiConfig uiConfig = new UiConfig();
            uiConfig.finishOnClick = false;
            uiConfig.view = view;
            uiConfig.clickCallback = clickCallback;
            uiConfig.inNavBar = true;
            this.customViews.add(uiConfig);
            return this;
        }

        public Builder setLogoOffsetX(int offsetX) {
            this.logoOffsetX = offsetX;
            return this;
        }

        /**
         * Despite its name, this writes numberOffsetX, which getNumberOffsetX returns.
         */
        public Builder setNumFieldOffsetX(int offsetX) {
            this.numberOffsetX = offsetX;
            return this;
        }

        public Builder setLogBtnOffsetX(int offsetX) {
            this.logBtnOffsetX = offsetX;
            return this;
        }

        public Builder setPrivacyOffsetX(int offsetX) {
            this.privacyOffsetX = offsetX;
            return this;
        }

        public Builder setSloganOffsetX(int offsetX) {
            this.sloganOffsetX = offsetX;
            return this;
        }

        public Builder setSloganBottomOffsetY(int sloganBottomOffsetY) {
            this.sloganBottomOffsetY = sloganBottomOffsetY;
            return this;
        }

        public Builder setLogBtnWidth(int width) {
            this.logBtnWidth = width;
            return this;
        }

        public Builder setLogBtnHeight(int height) {
            this.logBtnHeight = height;
            return this;
        }

        /**
         * Takes an int, so unlike setNumberSize it can't store null or a fractional size. The
         * value is boxed into the Number field.
         */
        public Builder setLogBtnTextSize(int textSize) {
            this.logBtnTextSize = textSize;
            return this;
        }

        public Builder setLogBtnTextBold(boolean logBtnTextBold) {
            this.logBtnTextBold = logBtnTextBold;
            return this;
        }

        public Builder setPrivacyTextCenterGravity(boolean privacyTextGravityCenter) {
            this.isPrivacyTextGravityCenter = privacyTextGravityCenter;
            return this;
        }

        /**
         * Turns dialog mode on and sets all five dialog values in one call. No Builder method
         * turns isDialogMode back to false, so once this is called, every config built from this
         * Builder is in dialog mode. For example, (300, 400, 0, 0, true) keeps the default width
         * and lowers the height from 500 to 400.
         */
        public Builder setDialogTheme(int width, int height, int offsetX, int offsetY, boolean isBottom) {
            this.isDialogMode = true;
            this.dialogWidth = width;
            this.dialogHeight = height;
            this.dialogOffsetX = offsetX;
            this.dialogOffsetY = offsetY;
            this.isDialogBottom = isBottom;
            return this;
        }

        public Builder setNavTextSize(int navTextSize) {
            this.navTextSize = navTextSize;
            return this;
        }

        public Builder setNavTextBold(boolean isNavTextBold) {
            this.isNavTextBold = isNavTextBold;
            return this;
        }

        public Builder setNavReturnBtnHidden(boolean navReturnBtnHidden) {
            this.isNavReturnBtnHidden = navReturnBtnHidden;
            return this;
        }

        public Builder setStatusBarColorWithNav(boolean colorWithNav) {
            this.isStatusBarColorWithNav = colorWithNav;
            return this;
        }

        public Builder setPrivacyTextSize(int textSize) {
            this.privacyTextSize = textSize;
            return this;
        }

        public Builder setStatusBarDarkMode(boolean isDarkenMode) {
            this.isStatusBarDarkMode = isDarkenMode;
            return this;
        }

        public Builder setStatusBarTransparent(boolean isTransparent) {
            this.isStatusBarTransparent = isTransparent;
            return this;
        }

        public Builder setStatusBarHidden(boolean statusBarHidden) {
            this.isStatusBarHidden = statusBarHidden;
            return this;
        }

        public Builder setNavReturnBtnWidth(int navReturnBtnWidth) {
            this.navReturnBtnWidth = navReturnBtnWidth;
            return this;
        }

        public Builder setNavReturnBtnHeight(int navReturnBtnHeight) {
            this.navReturnBtnHeight = navReturnBtnHeight;
            return this;
        }

        public Builder setNavReturnBtnOffsetX(int offsetX) {
            this.navReturnBtnOffsetX = offsetX;
            return this;
        }

        public Builder setNavReturnBtnOffsetY(int offsetY) {
            this.navReturnBtnOffsetY = offsetY;
            return this;
        }

        public Builder setNavReturnBtnRightOffsetX(int offsetX) {
            this.navReturnBtnRightOffsetX = offsetX;
            return this;
        }

        public Builder setNavHidden(boolean isNavHidden) {
            this.navHidden = isNavHidden;
            return this;
        }

        public Builder setLogoOffsetBottomY(int offsetY) {
            this.logoOffsetBottomY = offsetY;
            return this;
        }

        public Builder setNumberFieldOffsetBottomY(int offsetY) {
            this.numberFieldOffsetBottomY = offsetY;
            return this;
        }

        public Builder setNumberFieldWidth(int width) {
            this.numberFieldWidth = width;
            return this;
        }

        public Builder setNumberFieldHeight(int height) {
            this.numberFieldHeight = height;
            return this;
        }

        public Builder setNumberTextBold(boolean textBold) {
            this.isNumberTextBold = textBold;
            return this;
        }

        public Builder setLogBtnBottomOffsetY(int offsetY) {
            this.logBtnBottomOffsetY = offsetY;
            return this;
        }

        public Builder setPrivacyTopOffsetY(int offsetY) {
            this.privacyTopOffsetY = offsetY;
            return this;
        }

        public Builder setPrivacyCheckboxHidden(boolean privacyCheckboxHidden) {
            this.isPrivacyCheckboxHidden = privacyCheckboxHidden;
            return this;
        }

        public Builder setPrivacyCheckboxSize(int checkboxSize) {
            this.privacyCheckboxSize = checkboxSize;
            return this;
        }

        public Builder setPrivacyWithBookTitleMark(boolean mark) {
            this.privacyWithBookTitleMark = mark;
            return this;
        }

        public Builder setSloganTextSize(int textSize) {
            this.sloganTextSize = textSize;
            return this;
        }

        public Builder setSloganHidden(boolean hidden) {
            this.isSloganHidden = hidden;
            return this;
        }

        public Builder setSloganTextBold(boolean sloganBold) {
            this.isSloganTextBold = sloganBold;
            return this;
        }

        /**
         * A null view returns at once and leaves the earlier view and animation in place. A
         * non-null view replaces both, so a null animation here clears any earlier one.
         */
        public Builder setLoadingView(View loadingView, Animation loadingAnimation) {
            if (loadingView == null) return this;
            this.customLoadingView = loadingView;
            this.customLoadingAnimation = loadingAnimation;
            // The view is set to GONE as soon as it is registered, before build(), and it keeps
            // that visibility in the built config.
            this.customLoadingView.setVisibility(View.GONE);
            return this;
        }

        public Builder setPrivacyNavColor(int color) {
            this.privacyNavColor = color;
            return this;
        }

        public Builder setPrivacyNavTitleTextColor(int color) {
            this.privacyNavTitleTextColor = color;
            return this;
        }

        public Builder setPrivacyNavTitleTextBold(boolean privacyNavTitleTextBold) {
            this.isPrivacyNavTitleTextBold = privacyNavTitleTextBold;
            return this;
        }

        public Builder setPrivacyNavTitleTextSize(int privacyNavTitleTextSize) {
            this.privacyNavTitleTextSize = privacyNavTitleTextSize;
            return this;
        }

        /**
         * Stores the view as given; null is allowed and is the default. This is separate from
         * privacyNavReturnBtnPath, which holds a resource name.
         */
        public Builder setPrivacyNavReturnBtn(View returnBtn) {
            this.privacyNavReturnBtn = returnBtn;
            return this;
        }

        public Builder setPrivacyCheckboxInCenter(boolean checkboxInCenter) {
            this.privacyCheckboxInCenter = checkboxInCenter;
            return this;
        }

        /**
         * Replaces all four sentence fragments together, turning a null into an empty string. For
         * example, (null, "and", null, ".") gives the start and second joiner as empty strings, so
         * these fields never hold null after the call.
         */
        public Builder setPrivacyText(String clauseStart, String clauseAnd1, String clauseAnd2, String clauseEnd) {
            this.privacyClauseStart = clauseStart == null ? "" : clauseStart;
            this.privacyClauseAnd1 = clauseAnd1 == null ? "" : clauseAnd1;
            this.privacyClauseAnd2 = clauseAnd2 == null ? "" : clauseAnd2;
            this.privacyClauseEnd = clauseEnd == null ? "" : clauseEnd;
            return this;
        }

        public Builder setPrivacyTextWidth(int width) {
            this.privacyTextWidth = width;
            return this;
        }

        public Builder setPrivacyTextBold(boolean privacyTextBold) {
            this.isPrivacyTextBold = privacyTextBold;
            return this;
        }

        public Builder setPrivacyUnderlineText(boolean privacyUnderlineText) {
            this.isPrivacyUnderlineText = privacyUnderlineText;
            return this;
        }

        /**
         * Sets the flag and the Toast in one call. A later call replaces both, even with a null
         * Toast.
         */
        public Builder enableHintToast(boolean enable, Toast toast) {
            this.enableHintToast = enable;
            this.toast = toast;
            return this;
        }

        /**
         * Stores the title as given, with no null or empty check. Its counterpart
         * setAppPrivacyNavTitle2 works the same way.
         */
        public Builder setAppPrivacyNavTitle1(String privacyNavTitle1) {
            this.appPrivacyNavTitle1 = privacyNavTitle1;
            return this;
        }

        public Builder setAppPrivacyNavTitle2(String privacyNavTitle2) {
            this.appPrivacyNavTitle2 = privacyNavTitle2;
            return this;
        }

        public Builder setVirtualButtonTransparent(boolean virtualButtonTransparent) {
            this.virtualButtonTransparent = virtualButtonTransparent;
            return this;
        }

        public Builder setPrivacyStatusBarColorWithNav(boolean statusBarColorWithNav) {
            this.privacyStatusBarColorWithNav = statusBarColorWithNav;
            return this;
        }

        public Builder setPrivacyStatusBarDarkMode(boolean statusBarDarkMode) {
            this.privacyStatusBarDarkMode = statusBarDarkMode;
            return this;
        }

        public Builder setPrivacyStatusBarTransparent(boolean statusBarTransparent) {
            this.privacyStatusBarTransparent = statusBarTransparent;
            return this;
        }

        public Builder setPrivacyStatusBarHidden(boolean statusBarHidden) {
            this.privacyStatusBarHidden = statusBarHidden;
            return this;
        }

        public Builder setPrivacyVirtualButtonTransparent(boolean virtualButtonTransparent) {
            this.privacyVirtualButtonTransparent = virtualButtonTransparent;
            return this;
        }

        public Builder setNeedStartAnim(boolean needStartAnim) {
            this.needStartAnim = needStartAnim;
            return this;
        }

        public Builder setNeedCloseAnim(boolean needCloseAnim) {
            this.needCloseAnim = needCloseAnim;
            return this;
        }

        /**
         * Builds a new config each time from the Builder's current values. Configs built earlier
         * keep their copied values but share the customViews list.
         */
        public JVerifyUIConfig build() {
            return new JVerifyUIConfig(this);
        }

    }
}
