// Stand-in for the push platform's token service (com.google.firebase.iid), which can't be had
// here: the platform starts it with ACTION_TOKEN_REFRESH when the device's push token changes,
// and onTokenRefresh runs on a worker thread, as the platform does.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public static final String ACTION_TOKEN_REFRESH = "com.google.firebase.INSTANCE_ID_EVENT";

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(() -> {
            if (intent != null && ACTION_TOKEN_REFRESH.equals(intent.getAction())) {
                onTokenRefresh();
            }
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
