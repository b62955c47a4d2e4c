/*
 * Runs SentryBridge under Robolectric against a local HTTP listener that the DSN points at. It
 * checks initialize, shutdown and the read-outs, scope calls, the mirroring of contexts into
 * extras and their promotion back, attachments, the previous run's log on ANR events, native stack
 * traces, sessions, and the event accessors. Each test gets a fresh DavaActivity first. start()
 * initializes with the listener's DSN and asserts success, scope() reads the current scope, and
 * awaitEnvelope() polls what the listener has received, since delivery happens off the test
 * thread.
 */
package net.galderex.wot.blitz.crashreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;

import com.dava.engine.DavaActivity;
import com.sun.net.httpserver.HttpServer;

import io.sentry.Breadcrumb;
import io.sentry.Hint;
import io.sentry.IConnectionStatusProvider;
import io.sentry.IScope;
import io.sentry.Sentry;
import io.sentry.SentryCrashLastRunState;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.SentryOptions;
import io.sentry.android.core.BuildInfoProvider;
import io.sentry.android.core.internal.util.AndroidConnectionStatusProvider;
import io.sentry.android.core.internal.util.AndroidCurrentDateProvider;
import io.sentry.protocol.Device;
import io.sentry.protocol.Mechanism;
import io.sentry.protocol.SentryException;
import io.sentry.protocol.SentryStackFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

/** Calls SentryBridge as the engine does. Static state carries over, so every test shuts down. */
@RunWith(RobolectricTestRunner.class)
public class SentryBridgeTest {
    /**
     * The prefix of the extras keys under which each context field is mirrored, as prefix plus
     * name, a dot, and the key.
     */
    private static final String MIRROR = "__dava_sentry_context.";
    /**
     * Holds the decompressed body of each request the listener gets; it is copy-on-write because
     * the server thread appends while awaitEnvelope iterates on the test thread.
     */
    private static final List<String> envelopes = new CopyOnWriteArrayList<>();
    /**
     * Set once per JVM by dsn() and then reused, so every test in the JVM posts to the same
     * listener.
     */
    private static String dsn = null;

    private DavaActivity activity;

    @Before
    public void createHost() {
        activity = Robolectric.buildActivity(DavaActivity.class).setup().get();
    }

    @After
    public void shutdown() {
        // Without this the next test's start would keep the earlier SDK, because a second
        // initialize with a DSN leaves the first start in place.
        SentryBridge.shutdown(1000L);
    }

    /** A listener on this machine takes what the SDK posts to the DSN. */
    static synchronized String dsn() throws Exception {
        // Only the first call starts a server; synchronized keeps two first callers from starting
        // two.
        if (dsn == null) {
            // Port 0 lets the system choose a free port; the second 0 asks for the default
            // backlog.
            final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/api/", exchange -> {
                // Bodies are read through GZIPInputStream, so the listener expects the SDK to send
                // them compressed.
                try (InputStream body = new GZIPInputStream(exchange.getRequestBody())) {
                    envelopes.add(new String(body.readAllBytes(), StandardCharsets.UTF_8));
                    // A length of -1 answers 200 with no response body.
                    exchange.sendResponseHeaders(200, -1);
                } finally {
                    exchange.close();
                }
            });
            server.start();
            // The chosen port goes into a DSN with public key "key" and project 1, so the SDK
            // posts under /api/1/, which the /api/ context catches.
            dsn = "http://key@127.0.0.1:" + server.getAddress().getPort() + "/1";
        }
        return dsn;
    }

    static void start(long beforeSendHandle) throws Exception {
        assertTrue(SentryBridge.initialize(beforeSendHandle, dsn(), "test@1.0", "test", false, false));
    }

    static IScope scope() {
        // A one-element array lets the lambda pass the scope out, since configureScope runs its
        // callback before returning.
        final IScope[] current = new IScope[1];
        Sentry.configureScope(scope -> current[0] = scope);
        return current[0];
    }

    private static void awaitEnvelope(String... parts) throws InterruptedException {
        // Polls up to 100 times with a 100 ms sleep in between, about ten seconds in all.
        for (int attempt = 0; attempt < 100; attempt++) {
            for (String envelope : envelopes) {
                boolean all = true;
                for (String part : parts) {
                    // An envelope matches only if it holds every part; once a part is missing, &=
                    // keeps all false.
                    all &= envelope.contains(part);
                }
                if (all) {
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No envelope holds " + String.join(", ", parts));
    }

    private static SentryEvent beforeSend(SentryEvent event, Hint hint) {
        // Runs the beforeSend callback from the running SDK's options directly on the given event
        // and hint, without anything being posted.
        return Sentry.getCurrentScopes().getOptions().getBeforeSend().execute(event, hint);
    }

    @Test
    public void initializeStartsTheSdkWithItsStorageInTheApplicationCache() throws Exception {
        start(0L);
        final SentryOptions options = Sentry.getCurrentScopes().getOptions();
        assertEquals("test@1.0", options.getRelease());
        assertEquals("test", options.getEnvironment());
        assertTrue(SentryBridge.isStorageInApplicationCacheDir());
        // The cache path must lie under the canonical cache directory; the added separator stops a
        // sibling directory whose name only starts with the same text from passing.
        assertTrue(SentryBridge.getCachePath().startsWith(activity.getCacheDir().getCanonicalPath() + File.separator));

        // A second call with a DSN keeps the first start.
        assertTrue(SentryBridge.initialize(5L, "http://other@127.0.0.1:1/2", "other", "other", false, false));
        // This call returned true, yet the DSN is still the listener's, not the other one.
        assertEquals(dsn(), Sentry.getCurrentScopes().getOptions().getDsn());

        // An empty DSN, by contrast, closes the running SDK and returns false.
        assertFalse(SentryBridge.initialize(0L, "", "test@1.0", "test", false, false));
        assertFalse(Sentry.isEnabled());
        assertFalse(SentryBridge.isInitialized());
    }

    @Test
    public void shutdownClosesTheSdkAndNothingIsQueuedAfterIt() throws Exception {
        start(0L);
        SentryBridge.shutdown(1000L);
        assertFalse(Sentry.isEnabled());
        assertEquals("", SentryBridge.getCachePath());

        // The first attempt is over and nothing is running, so this tag is not queued: the next
        // start comes up without it.
        SentryBridge.setTag("late", "dropped");
        start(0L);
        assertNull(scope().getTags().get("late"));
    }

    @Test
    public void readOutsFollowTheSdk() throws Exception {
        start(0L);
        assertFalse(SentryBridge.hasCrashedLastRun());
        final String cachePath = SentryBridge.getCachePath();
        SentryBridge.shutdown(1000L);
        // A last_crash file is left in the cache directory while the SDK is down, marking the
        // previous run as crashed for the next start.
        assertTrue(new File(cachePath, "last_crash").createNewFile());
        // The crash state is reset so the next start reads the file again instead of the value
        // already held from the first start.
        SentryCrashLastRunState.getInstance().reset();
        start(0L);
        assertTrue(SentryBridge.hasCrashedLastRun());

        // The SDK closed elsewhere resets the bridge.
        Sentry.close();
        assertFalse(SentryBridge.isInitialized());
        assertEquals("", SentryBridge.getCachePath());
        assertFalse(SentryBridge.hasCrashedLastRun());
    }

    @Test
    public void scopeStateIsAppliedOnceInitialized() throws Exception {
        start(0L);
        SentryBridge.setUser("player", "42");
        SentryBridge.setTag("map", "himmelsdorf");
        SentryBridge.setContext("battle", new String[] {"id"}, new String[] {"1001"});
        // Two keys but only one value, so no broken context appears.
        SentryBridge.setContext("broken", new String[] {"a", "b"}, new String[] {"1"});
        SentryBridge.addBreadcrumb("battle started", "game", "warning");

        final IScope scope = scope();
        assertEquals("player", scope.getUser().getUsername());
        assertEquals("42", scope.getUser().getId());
        assertEquals("himmelsdorf", scope.getTags().get("map"));
        assertEquals(Collections.singletonMap("id", "1001"), scope.getContexts().get("battle"));
        // Besides the context itself, each field is copied into an extra, here MIRROR +
        // "battle.id".
        assertEquals("1001", scope.getExtras().get(MIRROR + "battle.id"));
        assertNull(scope.getContexts().get("broken"));
        // The newest breadcrumb is the last in the list, and it is the one just added.
        final Breadcrumb breadcrumb = new ArrayList<>(scope.getBreadcrumbs()).get(scope.getBreadcrumbs().size() - 1);
        assertEquals("battle started", breadcrumb.getMessage());
        assertEquals("game", breadcrumb.getCategory());
        assertEquals(SentryLevel.WARNING, breadcrumb.getLevel());
    }

    @Test
    public void contextMirrorsDropStaleFieldsAndSkipDottedNames() throws Exception {
        start(0L);
        SentryBridge.setContext("battle", new String[] {"id", "map"}, new String[] {"1", "himmelsdorf"});
        // Setting battle again with only id removes the mirror of map, so the mirrors follow the
        // latest fields.
        SentryBridge.setContext("battle", new String[] {"id"}, new String[] {"2"});
        // A context a.b with key k would give the same mirror key as a context a with key b.k;
        // this one gets no mirror.
        SentryBridge.setContext("a.b", new String[] {"k"}, new String[] {"v"});

        final Map<String, Object> extras = scope().getExtras();
        assertEquals("2", extras.get(MIRROR + "battle.id"));
        assertFalse(extras.containsKey(MIRROR + "battle.map"));
        assertFalse(extras.containsKey(MIRROR + "a.b.k"));
    }

    @Test
    public void mirroredExtrasArePromotedIntoContextsBeforeSending() throws Exception {
        start(0L);
        final SentryEvent event = new SentryEvent();
        // The event already holds a battle map and a Device object. The three mirrors cover a
        // field the context already has, a context the event lacks, and a name held as a typed
        // context.
        event.getContexts().put("battle", new HashMap<>(Collections.singletonMap("id", "kept")));
        event.getContexts().setDevice(new Device());
        event.setExtra(MIRROR + "battle.id", "mirrored");
        event.setExtra(MIRROR + "hardware.gpu", "Mali");
        event.setExtra(MIRROR + "device.model", "kept as extra");

        beforeSend(event, new Hint());
        // The existing field wins over its mirror.
        assertEquals("kept", ((Map<?, ?>) event.getContexts().get("battle")).get("id"));
        // The missing context is rebuilt from its mirror.
        assertEquals("Mali", ((Map<?, ?>) event.getContexts().get("hardware")).get("gpu"));
        // Promoted mirrors leave the extras; only the device mirror, whose context the event holds
        // as a Device object, stays an extra.
        assertEquals(Collections.singletonMap(MIRROR + "device.model", "kept as extra"), event.getExtras());
    }

    @Test
    public void attachmentRidesOnEventsAndItsPathIsPersisted() throws Exception {
        start(0L);
        final File log = new File(activity.getFilesDir(), "dava.log");
        Files.write(log.toPath(), "log".getBytes(StandardCharsets.UTF_8));
        SentryBridge.addAttachment(log.getPath());

        final SentryEvent event = new SentryEvent();
        SentryBridge.sendEvent(event);
        // Waits for one envelope holding both this event's id and an attachment item named
        // dava.log.
        awaitEnvelope(event.getEventId().toString(), "\"filename\":\"dava.log\"");
        // The attached path is also stored in the SentryBridge preferences under
        // currentDavaLogPath, where it outlives the process.
        assertEquals(log.getPath(), activity.getSharedPreferences("SentryBridge", Context.MODE_PRIVATE)
                .getString("currentDavaLogPath", ""));
    }

    @Test
    public void appExitInfoAnrOfThePreviousRunGetsItsLog() throws Exception {
        previousRunWithLog();
        // The ANR time is taken after the previous run has ended and before this start, so it
        // falls inside the previous run's window.
        final long anrAt = System.currentTimeMillis();
        // An ANR exit record for this package, with a minimal main-thread trace, is added to the
        // shadow ActivityManager so that the SDK finds it on start.
        shadowOf(activity.getSystemService(ActivityManager.class)).addApplicationExitInfo(
                ApplicationExitInfoBuilder.newBuilder().setReason(ApplicationExitInfo.REASON_ANR)
                        .setTimestamp(anrAt).setProcessName(activity.getPackageName())
                        .setTraceInputStream(new ByteArrayInputStream(("\"main\" prio=5 tid=1 Sleeping\n"
                                + "  at java.lang.Thread.sleep(Native method)\n").getBytes(StandardCharsets.UTF_8)))
                        .build());
        // The 5 ms pause puts the new start strictly after the ANR time.
        Thread.sleep(5);
        start(0L);
        // The ANR arrives with the previous run's log, previous.log, attached.
        awaitEnvelope("AppExitInfo", "\"filename\":\"previous.log\"");
    }

    @Test
    public void previousLogIsAttachedOnlyToAppExitInfoAnrsInsideThePreviousRun() throws Exception {
        previousRunWithLog();
        final long previousStart = System.currentTimeMillis();
        // previousStart lies after the previous run began, and the 5 ms sleep puts it before this
        // start.
        Thread.sleep(5);
        start(0L);

        // At previousStart, inside the previous run: one attachment.
        assertEquals(1, attachmentsFor(anr(previousStart, "AppExitInfo")));
        // A minute earlier, before the previous run had begun: no attachment.
        assertEquals(0, attachmentsFor(anr(previousStart - 60_000L, "AppExitInfo")));
        // After this start, so inside the current run: no attachment.
        assertEquals(0, attachmentsFor(anr(System.currentTimeMillis(), "AppExitInfo")));
        // Right time, but with the HistoricalAppExitInfo mechanism: no attachment, since only
        // AppExitInfo qualifies.
        assertEquals(0, attachmentsFor(anr(previousStart, "HistoricalAppExitInfo")));
    }

    /** A launch that attaches its log and ends. */
    private void previousRunWithLog() throws Exception {
        start(0L);
        final File log = new File(activity.getFilesDir(), "previous.log");
        Files.write(log.toPath(), "previous run".getBytes(StandardCharsets.UTF_8));
        SentryBridge.addAttachment(log.getPath());
        // Shutting down ends this run, so previous.log is the log of the run before the next
        // start.
        SentryBridge.shutdown(1000L);
    }

    /**
     * Builds an event shaped like an exit-info ANR: a single exception with the given mechanism
     * type, dated at the given time.
     */
    private static SentryEvent anr(long timestamp, String mechanismType) {
        final Mechanism mechanism = new Mechanism();
        mechanism.setType(mechanismType);
        final SentryException exception = new SentryException();
        exception.setMechanism(mechanism);
        final SentryEvent event = new SentryEvent(new Date(timestamp));
        event.setExceptions(Collections.singletonList(exception));
        return event;
    }

    /**
     * Counts the attachments that beforeSend put on the hint, which is where the previous log
     * goes, rather than on the event.
     */
    private static int attachmentsFor(SentryEvent event) {
        final Hint hint = new Hint();
        beforeSend(event, hint);
        return hint.getAttachments().size();
    }

    @Test
    public void attachStackTraceBuildsOneExceptionFromNativeAddresses() {
        // The event starts out with a Java exception, and attachStackTrace replaces it with a
        // single native one.
        final SentryEvent event = new SentryEvent(new IllegalStateException("replaced"));
        SentryBridge.attachStackTrace(event, new long[] {4096L, 0xABCDEFL}, "SIGSEGV", "Segmentation fault");

        assertEquals(1, event.getExceptions().size());
        final SentryException exception = event.getExceptions().get(0);
        assertEquals("SIGSEGV", exception.getType());
        assertEquals("Segmentation fault", exception.getValue());
        final List<SentryStackFrame> frames = exception.getStacktrace().getFrames();
        // Addresses become lower-case hex with 0x: 4096 gives 0x1000, and 0xABCDEF gives 0xabcdef.
        assertEquals("0x1000", frames.get(0).getInstructionAddr());
        assertEquals("0xabcdef", frames.get(1).getInstructionAddr());
        assertTrue(frames.get(1).isInApp());
    }

    @Test
    public void sessionsStartAndEnd() throws Exception {
        start(0L);
        SentryBridge.startSession();
        assertNotNull(scope().getSession());
        SentryBridge.endSession();
        assertNull(scope().getSession());
    }

    @Test
    public void sendEventCapturesSentryEventsOnly() throws Exception {
        start(0L);
        // A non-event argument is ignored without throwing; only the SentryEvent reaches the
        // listener.
        SentryBridge.sendEvent("not an event");
        final SentryEvent event = new SentryEvent();
        SentryBridge.setEventMessage(event, "sent");
        SentryBridge.sendEvent(event);
        // formatted is the JSON field under which the message text arrives.
        awaitEnvelope(event.getEventId().toString(), "\"formatted\":\"sent\"");
    }

    @Test
    public void eventAccessorsReadAndEditTheEvent() {
        final SentryEvent event = new SentryEvent();
        SentryBridge.setEventMessage(event, "message");
        SentryBridge.setEventLevel(event, "WARNING");
        SentryBridge.setEventTag(event, "map", "himmelsdorf");
        SentryBridge.setEventExtra(event, "frame", "42");
        assertEquals("message", SentryBridge.getEventMessage(event));
        // Level names are matched regardless of case and read back in lower case: WARNING gives
        // warning.
        assertEquals("warning", SentryBridge.getEventLevel(event));
        assertEquals("himmelsdorf", SentryBridge.getEventTag(event, "map"));
        assertEquals("42", SentryBridge.getEventExtra(event, "frame"));
        SentryBridge.removeEventTag(event, "map");
        assertNull(SentryBridge.getEventTag(event, "map"));

        SentryBridge.setEventLevel(event, "unknown");
        // An unrecognized name falls back to info, replacing the earlier warning.
        assertEquals("info", SentryBridge.getEventLevel(event));
        // Given a non-event, the accessors return null or do nothing instead of throwing.
        assertNull(SentryBridge.getEventMessage("not an event"));
        SentryBridge.setEventTag("not an event", "map", "x");
    }

    @Test
    public void nativeBeforeSendThatFailsLetsTheEventThrough() throws Exception {
        // No native library is loaded, so the native filter fails.
        start(42L);
        final SentryEvent event = new SentryEvent();
        SentryBridge.sendEvent(event);
        awaitEnvelope(event.getEventId().toString());
    }

    @Test
    public void connectionStatusComesFromTheSdksAndroidProvider() throws Exception {
        start(0L);
        final SentryOptions options = Sentry.getCurrentScopes().getOptions();
        final IConnectionStatusProvider provider = options.getConnectionStatusProvider();
        assertTrue(provider instanceof BlitzConnectionStatusProvider);
        // A separately built Android provider for the same context serves as the reference for
        // what the wrapper's answers should be.
        final AndroidConnectionStatusProvider android = new AndroidConnectionStatusProvider(activity, options,
                new BuildInfoProvider(options.getLogger()), AndroidCurrentDateProvider.getInstance());
        assertEquals(android.getConnectionStatus(), provider.getConnectionStatus());
        // Matching status and type show that the wrapper answers through the SDK's own Android
        // logic.
        assertEquals(android.getConnectionType(), provider.getConnectionType());
    }
}
