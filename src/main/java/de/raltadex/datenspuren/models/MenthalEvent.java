package de.raltadex.datenspuren.models;

/**
 * One recorded data point: when, what and of which type
 */
public class MenthalEvent {
    private long id;
    private long time;
    private String data;
    private int type;

    public MenthalEvent(long time, String data, int type) {
        this.time = time;
        this.data = data;
        this.type = type;
    }

    public MenthalEvent(long id, long time, String data, int type) {
        this(time, data, type);
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    public String getData() {
        return data;
    }

    public int getType() {
        return type;
    }
}
