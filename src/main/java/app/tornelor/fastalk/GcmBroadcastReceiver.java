package app.tornelor.fastalk;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Takes GCM's RECEIVE broadcast and hands it to GcmIntentService, holding a wake lock until the
 * service completes it.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The same intent, extras intact, is redirected to the service, which must release the
        // wake lock when it finishes.
        startWakefulService(context, intent.setClass(context, GcmIntentService.class));
    }
}
