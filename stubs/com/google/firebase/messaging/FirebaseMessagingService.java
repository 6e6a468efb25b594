// Stand-in for Firebase Cloud Messaging's service, which no registry here serves: a plain Service
// with only what the platform needs of it. It receives no messages.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
