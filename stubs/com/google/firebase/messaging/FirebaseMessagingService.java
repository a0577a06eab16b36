// Stand-in for firebase-messaging's FirebaseMessagingService: a plain Service whose callbacks the
// messaging service of the app overrides. No FCM connection exists here; a run delivers a message
// by calling onMessageReceived itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
