package de.raltadex.datenspuren.bus.events;

/**
 * Event to start tracker with given name
 */
public class StartTrackerEvent extends BaseEvent {

    private String trackerName;

    /**
     * The name is passed through unchanged and may be null.
     */
    public StartTrackerEvent(String name) {
        this.trackerName = name;
    }

    public String getTrackerName() {
        return trackerName;
    }

}
