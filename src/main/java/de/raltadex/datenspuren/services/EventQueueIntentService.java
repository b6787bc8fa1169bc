package de.raltadex.datenspuren.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import de.raltadex.datenspuren.communication.MenthalRestClient;
import de.raltadex.datenspuren.communication.models.EventServerRequest;
import de.raltadex.datenspuren.database.DbRxJavaManipulator;
import de.raltadex.datenspuren.models.MenthalEvent;
import de.raltadex.datenspuren.utils.ConnectivityCheckerUtils;

import java.util.List;

import retrofit.RetrofitError;

import timber.log.Timber;

/**
 * Uploads the stored events in batches. Commands (extra "command"): "sendEvents",
 * "setBlock(true)" and "setBlock(false)"; while blocked, nothing is sent.
 */
public class EventQueueIntentService extends IntentService {
    private static final int BATCH_SIZE = 100;
    private static volatile boolean blocked = false;

    public EventQueueIntentService() {
        super("EventQueueIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String command = intent == null ? null : intent.getStringExtra("command");
        Timber.d("command: %s", command);
        if ("setBlock(true)".equals(command)) {
            blocked = true;
        } else if ("setBlock(false)".equals(command)) {
            blocked = false;
        } else if ("sendEvents".equals(command)) {
            sendEvents();
        }
    }

    /**
     * Sends batch after batch until none is left. Sent events are removed, a 400 answer
     * invalidates the batch, any other failure unblocks all events and ends this try.
     */
    private void sendEvents() {
        DbRxJavaManipulator db = DbRxJavaManipulator.getInstance();
        while (!blocked && ConnectivityCheckerUtils.checkInternetConnection(this)) {
            List<MenthalEvent> events = db.getTopNEventsObservable(BATCH_SIZE).toBlocking().first();
            if (events.isEmpty()) {
                return;
            }
            long[] ids = new long[events.size()];
            EventServerRequest.EventObject[] objects = new EventServerRequest.EventObject[events.size()];
            for (int i = 0; i < events.size(); i++) {
                MenthalEvent event = events.get(i);
                ids[i] = event.getId();
                objects[i] = new EventServerRequest.EventObject(toDataArray(event.getData()), event.getTime(), event.getType());
            }
            try {
                MenthalRestClient.get().sendEvent(new EventServerRequest(objects));
                db.removeEventsObservable(ids).toBlocking().first();
            } catch (RetrofitError error) {
                if (error.getResponse() != null && error.getResponse().getStatus() == 400) {
                    Timber.e("Server refused %s events", ids.length);
                    db.invalidateObservable(ids).toBlocking().first();
                } else {
                    Timber.e("Sending events failed: %s", error.getMessage());
                    db.removeAllBlocksObservable().toBlocking().first();
                    return;
                }
            }
        }
    }

    /**
     * Data stored from a list is a JSON array: its items are sent one by one. Any other data is
     * sent as the only item.
     */
    private static String[] toDataArray(String data) {
        try {
            JsonElement json = JsonParser.parseString(data);
            if (json.isJsonArray()) {
                String[] items = new String[json.getAsJsonArray().size()];
                for (int i = 0; i < items.length; i++) {
                    JsonElement item = json.getAsJsonArray().get(i);
                    items[i] = item.isJsonPrimitive() ? item.getAsString() : item.toString();
                }
                return items;
            }
        } catch (JsonParseException e) {
            Timber.d("data is no JSON: %s", data);
        }
        return new String[]{data};
    }
}
