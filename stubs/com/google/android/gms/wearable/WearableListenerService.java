/*
 * Stand-in for Google Play services' WearableListenerService: the service that messages from the
 * paired device are handed to.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WearableListenerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder, unlike Play services.
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
