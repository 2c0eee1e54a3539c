package com.dralatec;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Holds the one event bus of the SDK. Posts come from background threads too (connect task,
 * network receiver, DLC and Query threads), so the bus takes them from any thread.
 */
public final class BusProvider {

    /**
     * ThreadEnforcer.ANY accepts posts and registrations from any thread; MAIN would throw for the
     * background posters.
     */
    private static Bus sBus = new Bus(ThreadEnforcer.ANY);

    private BusProvider() {
    }

    public static Bus getInstance() {
        return sBus;
    }
}
