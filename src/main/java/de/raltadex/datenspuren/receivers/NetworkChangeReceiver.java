package de.raltadex.datenspuren.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.raltadex.datenspuren.services.EventQueueIntentService;
import de.raltadex.datenspuren.utils.ConnectivityCheckerUtils;
import de.raltadex.datenspuren.utils.PreferencesNames;

/**
 * Sends the stored events as soon as a logged-in user's phone is online again
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean loggedIn = context.getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE)
                .getBoolean(PreferencesNames.getIsLoggedIn(), false);
        if (loggedIn && ConnectivityCheckerUtils.checkInternetConnection(context)) {
            Intent service = new Intent(context, EventQueueIntentService.class);
            service.putExtra("command", "sendEvents");
            service.putExtra("sender", getClass().getCanonicalName());
            context.startService(service);
        }
    }
}
