package cn.jiguang.verifysdk.request;

import android.view.View;

import cn.jiguang.verifysdk.api.JVerifyUIClickCallback;

/**
 * Plain holder pairing a View with its click callback and two behaviour flags.
 */
public class UiConfig {
    public View view;
    public JVerifyUIClickCallback clickCallback;
    public boolean finishOnClick;
    public boolean inNavBar = false;
}
