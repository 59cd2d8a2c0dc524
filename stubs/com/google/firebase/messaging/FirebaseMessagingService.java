// Stand-in for the push platform's messaging service (com.google.firebase.messaging), which can't
// be had here. The platform starts the service with ACTION_MESSAGE and the message's data as
// string extras (or ACTION_DELETED); the service hands them to onMessageReceived
// (or onDeletedMessages) on a worker thread, as the platform does.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import java.util.HashMap;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_DELETED = "com.google.firebase.messaging.DELETED";

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(() -> {
            handle(intent);
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    private void handle(Intent intent) {
        if (intent != null && ACTION_MESSAGE.equals(intent.getAction())) {
            HashMap<String, String> data = new HashMap<>();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    data.put(key, extras.getString(key));
                }
            }
            onMessageReceived(new RemoteMessage(data));
        } else if (intent != null && ACTION_DELETED.equals(intent.getAction())) {
            onDeletedMessages();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
