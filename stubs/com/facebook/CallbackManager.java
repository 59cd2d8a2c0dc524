// Stand-in for the social sign-in SDK's callback manager (com.facebook), which can't be had here:
// hands the sign-in screen's activity result on to the registered callback.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new com.facebook.login.LoginManager.ResultDispatcher();
        }
    }
}
