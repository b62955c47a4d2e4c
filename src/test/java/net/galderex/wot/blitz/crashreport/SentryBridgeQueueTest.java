/*
 * Fills the bridge's queue before any initialize attempt and checks what the first successful
 * start replays into the scope. The user comes through, and a tag or context that was set twice
 * keeps only its later value. A context whose key and value arrays differ in length is dropped,
 * and of 105 breadcrumbs only the newest 100 remain.
 */
package net.galderex.wot.blitz.crashreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.dava.engine.DavaActivity;

import io.sentry.Breadcrumb;
import io.sentry.IScope;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The queue before the first initialize attempt, which exists once per JVM: this class has its own. */
@RunWith(RobolectricTestRunner.class)
public class SentryBridgeQueueTest {
    @After
    public void shutdown() {
        SentryBridge.shutdown(1000L);
    }

    @Test
    public void stateQueuedBeforeTheFirstInitializeIsReplayed() throws Exception {
        Robolectric.buildActivity(DavaActivity.class).setup();
        // A readiness check before the first initialize keeps the queue.
        assertFalse(SentryBridge.isInitialized());
        SentryBridge.setUser("player", "42");
        SentryBridge.setTag("map", "himmelsdorf");
        // The second set of map wins: the scope ends up with mines, not himmelsdorf.
        SentryBridge.setTag("map", "mines");
        SentryBridge.setContext("battle", new String[] {"id"}, new String[] {"1"});
        // The same holds for contexts: battle ends up with id 2 alone.
        SentryBridge.setContext("battle", new String[] {"id"}, new String[] {"2"});
        // One key but no values: the lengths differ, so no broken context appears after the
        // replay.
        SentryBridge.setContext("broken", new String[] {"a"}, new String[] {});
        // With 105 breadcrumbs and 100 kept, crumb 0 to crumb 4 fall away, leaving crumb 5 first
        // and crumb 104 last.
        for (int i = 0; i < 105; i++) {
            SentryBridge.addBreadcrumb("crumb " + i, "game", "info");
        }
        // Start uses the local listener's DSN and asserts success; the replay happens here.
        SentryBridgeTest.start(0L);

        final IScope scope = SentryBridgeTest.scope();
        assertEquals("42", scope.getUser().getId());
        assertEquals("mines", scope.getTags().get("map"));
        assertEquals(Collections.singletonMap("id", "2"), scope.getContexts().get("battle"));
        assertNull(scope.getContexts().get("broken"));
        final List<Breadcrumb> breadcrumbs = new ArrayList<>(scope.getBreadcrumbs());
        assertEquals(100, breadcrumbs.size());
        assertEquals("crumb 5", breadcrumbs.get(0).getMessage());
        assertEquals("crumb 104", breadcrumbs.get(99).getMessage());
    }
}
