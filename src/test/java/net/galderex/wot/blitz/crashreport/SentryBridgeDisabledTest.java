/*
 * Checks that a first initialize with an empty DSN returns false and discards what was queued
 * before it: a tag set beforehand is missing from the scope after a later, successful start
 * against the local test listener.
 */
package net.galderex.wot.blitz.crashreport;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.dava.engine.DavaActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An empty DSN as the first initialize attempt, in a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
public class SentryBridgeDisabledTest {
    @After
    public void shutdown() {
        SentryBridge.shutdown(1000L);
    }

    @Test
    public void emptyDsnDropsWhatWasQueued() throws Exception {
        // setup() runs onCreate, which makes this activity the one DavaActivity.instance() returns
        // before any bridge call.
        Robolectric.buildActivity(DavaActivity.class).setup();
        SentryBridge.setTag("queued", "dropped");
        assertFalse(SentryBridge.initialize(0L, "", "test@1.0", "test", false, false));

        // A real start is needed so that there is a scope to read; the queued tag would show up
        // here if the failed attempt had kept it.
        SentryBridgeTest.start(0L);
        assertNull(SentryBridgeTest.scope().getTags().get("queued"));
    }
}
