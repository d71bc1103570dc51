// Stand-in for the Facebook SDK: the sign-in button; a tap signs in the account a test handed in, or reports an error.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) {
            setText("Log in with Facebook");
        }
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    /** The stand-in's account grants its whole profile, so the asked permissions change nothing. */
    public void setReadPermissions(String... permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback, int requestCode) {
        this.callback = callback;
    }

    private void signIn() {
        if (callback == null) {
            return;
        }
        AccessToken account = AccessToken.getCurrentAccessToken();
        if (account == null) {
            callback.onError(new FacebookException("No Facebook account is signed in on this device"));
        } else {
            callback.onSuccess(new LoginResult(account));
        }
    }
}
