// Stand-in for the Facebook SDK's LoginManager (Facebook sign-in is not part of this build).
// A login starts, for result, the intent ACTION_LOGIN with request code REQUEST_CODE; nothing in this build answers it,
// so the result comes from whoever plays the login screen (a test, by hand) and reaches the callback registered
// through CallbackManager.onActivityResult(REQUEST_CODE, resultCode, data):
//   RESULT_OK with the string extra EXTRA_ACCESS_TOKEN -> onSuccess(LoginResult carrying that token)
//   RESULT_CANCELED                                    -> onCancel()
//   any other result, or OK without a token            -> onError(FacebookException)
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    /** Request code of the login screen's start for result. */
    public static final int REQUEST_CODE = 0xface;
    /** Action of the intent that opens the (stand-in) login screen. */
    public static final String ACTION_LOGIN = "com.facebook.login.STANDIN_LOGIN";
    /** String array list extra of the login intent: the read permissions asked for. */
    public static final String EXTRA_PERMISSIONS = "permissions";
    /** String extra of the login screen's result: the access token. */
    public static final String EXTRA_ACCESS_TOKEN = "access_token";

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** The stand-in keeps no session between logins, so there is nothing to drop. */
    public void logOut() {
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                return deliver(resultCode, data, callback);
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(loginIntent(permissions), REQUEST_CODE);
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        fragment.startActivityForResult(loginIntent(permissions), REQUEST_CODE);
    }

    private Intent loginIntent(Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
        return intent;
    }

    private boolean deliver(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return true;
        }
        String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
        if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(token)) {
            callback.onSuccess(new LoginResult(new AccessToken(token)));
        } else {
            callback.onError(new FacebookException("Login ended without an access token (result " + resultCode + ")"));
        }
        return true;
    }
}
