/*
 * Immutable bus event that carries a notification event type and an increment count, both fixed
 * when it is constructed.
 */
package de.raltadex.datenspuren.bus.events;

/**
 * Event: add new notification with the given eventType
 */
public class NewNotificationEvent extends BaseEvent {
    private int eventType;
    private int incrementValue;

    public NewNotificationEvent(int eventType, int incrementCount) {
        this.eventType = eventType;
        this.incrementValue = incrementCount;
    }

    public int getEventType() {
        return eventType;
    }


}
