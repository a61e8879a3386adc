package app.tornelor.fastalk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Behind the watch notification's Reply action: brings up the recording screen, which records for
 * GlobalParameters.mContactForWear.
 */
public class WearCommunicationService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent record = new Intent(this, SendMessageActivity.class);
        // Needed to start an activity from a service, which has no task of its own.
        record.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(record);
        // Stops at once after the launch, and START_NOT_STICKY keeps the system from restarting
        // it.
        stopSelf();
        return START_NOT_STICKY;
    }
}
