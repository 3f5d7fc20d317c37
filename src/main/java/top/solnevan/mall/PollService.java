/*
 * A started, unbound service that schedules pollTask on the main looper 4 seconds after its first
 * start. The polling flag stops repeated start commands from scheduling it again. onDestroy clears
 * the flag and drops every pending callback, and START_STICKY lets the system restart the service.
 */
package top.solnevan.mall;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.mall.ui.ActionRunnable;
import app.mall.ui.AppUtils;

public class PollService extends Service {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only by onStartCommand and cleared only by onDestroy.
     */
    public boolean polling = false;
    public SharedPreferences prefs;

    public final ActionRunnable pollTask = new ActionRunnable(this, 3);

    @Override
    public final void onCreate() {
        super.onCreate();
        // Opened in onCreate, which runs before any onStartCommand.
        prefs = getSharedPreferences("poll", MODE_PRIVATE);
        AppUtils.createNotificationChannels(this);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Start the polling loop only once
        if (!polling) {
            polling = true;
            mainHandler.postDelayed(pollTask, 4000L);
        }
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        polling = false;
        // A null token removes all callbacks and messages on this handler, including a pending
        // pollTask.
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind.
        return null;
    }
}
