// Stand-in for the social SDK's app events logger (com.facebook.appevents), which can't be had
// here: activations are reported to no service.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {

    public static void activateApp(Application application) {
    }
}
