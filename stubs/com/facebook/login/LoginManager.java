// Stand-in for the social sign-in SDK's login manager (com.facebook.login), which can't be had
// here. Signing in starts the platform's sign-in screen (ACTION_SIGN_IN) for a result; the screen
// (here a test) answers RESULT_OK with EXTRA_TOKEN and the EXTRA_GRANTED permissions, RESULT_OK
// with EXTRA_ERROR, or RESULT_CANCELED. CallbackManager.onActivityResult hands that answer to the
// registered callback.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class LoginManager {

    public static final String ACTION_SIGN_IN = "com.facebook.login.SIGN_IN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_GRANTED = "granted";
    public static final String EXTRA_ERROR = "error";
    public static final int REQUEST_CODE = 64206;

    private static final LoginManager instance = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * The callbackManager argument is ignored, and one callback is kept on the singleton, so any
     * CallbackManager dispatches to the latest registration. In the SDK, the callback is bound to
     * the CallbackManager it is registered with.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_SIGN_IN).putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public static class ResultDispatcher implements CallbackManager {
        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            FacebookCallback<LoginResult> callback = instance.callback;
            if (requestCode != REQUEST_CODE || callback == null) {
                return false;
            }
            if (resultCode != Activity.RESULT_OK || data == null) {
                callback.onCancel();
            } else if (data.hasExtra(EXTRA_ERROR)) {
                callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
            } else {
                HashSet<String> granted = new HashSet<>(data.getStringArrayListExtra(EXTRA_GRANTED));
                AccessToken token = new AccessToken(data.getStringExtra(EXTRA_TOKEN), granted);
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token, granted));
            }
            return true;
        }
    }
}
