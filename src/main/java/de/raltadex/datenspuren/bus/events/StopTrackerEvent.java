package de.raltadex.datenspuren.bus.events;

/**
 * Event to stop tracker with given name
 */
public class StopTrackerEvent extends BaseEvent {

    private String trackerName;

    /**
     * The name is passed through unchanged and may be null.
     */
    public StopTrackerEvent(String name) {
        this.trackerName = name;
    }

    public String getTrackerName() {
        return trackerName;
    }

}
