package de.raltadex.datenspuren.bus;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Instance of the bus for app internal use
 */
public class BusProvider {
    static Bus eventbus = null;

    public static Bus getInstance() {
        // Created lazily on first call; the check is unsynchronized, so two threads racing here
        // could each build a Bus. ThreadEnforcer.ANY lets events be posted from any thread.
        if (eventbus == null) eventbus = new Bus(ThreadEnforcer.ANY);
        return eventbus;
    }
}
