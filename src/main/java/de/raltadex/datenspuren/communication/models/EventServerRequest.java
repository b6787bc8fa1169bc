/*
 * Gson body model for event uploads: the outer object serializes as an "objects" array, and each
 * element carries its data strings, time and type under those keys.
 */
package de.raltadex.datenspuren.communication.models;

import com.google.gson.annotations.SerializedName;

public class EventServerRequest {
    /**
     * Wraps the data that will be send to the server into an object
     */
    @SerializedName("objects")
    public EventObject[] objects;

    public EventServerRequest(EventObject[] eventObjects) {
        super();
        this.objects = eventObjects;

    }

    public static class EventObject {

        @SerializedName("data")
        public String[] data;

        @SerializedName("time")
        public long time;

        @SerializedName("type")
        public int type;

        public EventObject(String[] data, long time, int type) {
            this.data = data;
            this.time = time;
            this.type = type;
        }
    }
}
