/*
 * Stand-in for the support library's WakefulBroadcastReceiver, which no registry here serves: starts
 * the service holding a partial wake lock, which completeWakefulIntent releases.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.HashMap;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
    private static final String WAKE_LOCK_ID = "WakefulBroadcastReceiver.WakeLockId";
    private static final HashMap<Integer, PowerManager.WakeLock> sWakeLocks = new HashMap<Integer, PowerManager.WakeLock>();
    private static int sNextId = 1;

    public static ComponentName startWakefulService(Context context, Intent intent) {
        synchronized (sWakeLocks) {
            int id = sNextId++;
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Fastalk:" + id);
            // Held even when startService returns null; the support library then takes no wake
            // lock.
            wakeLock.acquire(60000);
            sWakeLocks.put(id, wakeLock);
            intent.putExtra(WAKE_LOCK_ID, id);
            return context.startService(intent);
        }
    }

    public static boolean completeWakefulIntent(Intent intent) {
        synchronized (sWakeLocks) {
            PowerManager.WakeLock wakeLock = sWakeLocks.remove(intent.getIntExtra(WAKE_LOCK_ID, 0));
            // A nonzero id with no lock gives false here; the support library returns true then.
            if (wakeLock == null) {
                return false;
            }
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            return true;
        }
    }
}
