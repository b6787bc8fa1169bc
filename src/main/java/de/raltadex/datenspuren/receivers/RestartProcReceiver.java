package de.raltadex.datenspuren.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.raltadex.datenspuren.services.EventQueueIntentService;
import de.raltadex.datenspuren.trackers.TrackingService;
import de.raltadex.datenspuren.utils.PreferencesNames;

/**
 * The half-hour alarm: restarts the trackers and sends the stored events of a logged-in user
 */
public class RestartProcReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!context.getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE)
                .getBoolean(PreferencesNames.getIsLoggedIn(), false)) {
            return;
        }
        Intent tracking = new Intent(context, TrackingService.class);
        tracking.putExtra("sender", getClass().getCanonicalName());
        tracking.putExtra("trackerName", "all");
        context.startService(tracking);

        Intent queue = new Intent(context, EventQueueIntentService.class);
        queue.putExtra("command", "sendEvents");
        queue.putExtra("sender", getClass().getCanonicalName());
        context.startService(queue);
    }
}
