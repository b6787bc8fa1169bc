package de.raltadex.datenspuren.bus.events;

/**
 * base event for events that are posted in the bus
 */
public class BaseEvent {
    /**
     * Common parent type for all events posted on the bus.
     */
    public BaseEvent() {
        super();
    }
}
