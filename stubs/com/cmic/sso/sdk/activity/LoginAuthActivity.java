// Stand-in for the China Mobile one-tap login SDK, written from this project's callers
// (CmSdkFactory, LoginViewInspector); it is not the real SDK.
package com.cmic.sso.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmic.sso.sdk.auth.AuthPageLogin;
import com.cmic.sso.sdk.widget.LoadingImageView;

/**
 * The auth page of a login: the masked number (NUMBER_ID), the privacy box, the login button
 * (LOGIN_ID) and a loading image shown while the login runs. Views are built in code. The click
 * handler uses only fields, so performClick works after the content has been replaced.
 */
public class LoginAuthActivity extends Activity {

    public static final int NUMBER_ID = 30583;
    public static final int LOGIN_ID = 17476;

    private CheckBox privacy;
    private LoadingImageView loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        TextView number = new TextView(this);
        number.setId(NUMBER_ID);
        number.setText(AuthPageLogin.maskedNumber());
        root.addView(number);

        privacy = new CheckBox(this);
        privacy.setText("I agree to the China Mobile authentication service terms");
        root.addView(privacy);

        Button login = new Button(this);
        login.setId(LOGIN_ID);
        login.setText("One-tap login");
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        root.addView(login);

        loading = new LoadingImageView(this);
        loading.setVisibility(View.GONE);
        root.addView(loading);

        setContentView(root);
        AuthPageLogin.pageShown(this, true);
    }

    // Works only with the privacy box checked; the SDK finishes the page once it has answered.
    private void login() {
        loading.setVisibility(View.VISIBLE);
        if (!AuthPageLogin.confirm(privacy.isChecked())) {
            loading.setVisibility(View.GONE);
        }
    }

    // Back answers the waiting login as cancelled.
    @Override
    public void onBackPressed() {
        AuthPageLogin.cancel();
        finish();
    }

    @Override
    protected void onDestroy() {
        AuthPageLogin.pageShown(this, false);
        super.onDestroy();
    }
}
