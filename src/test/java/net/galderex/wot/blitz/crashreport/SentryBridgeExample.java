/*
 * Plays the engine's side of one launch, in order: scope calls made before initialize, initialize
 * with the DSN from the sentry.dsn property, more scope calls, a log attachment and a session,
 * then a native-style crash event filled through the event setters and sent, the session ended,
 * the read-outs printed, and shutdown.
 */
package net.galderex.wot.blitz.crashreport;

import com.dava.engine.DavaActivity;

import io.sentry.SentryEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Does the engine's part, as the game does through JNI, under Robolectric as the Android host. It is
 * not in the default test run; the README gives the command, with the DSN in -Dsentry.dsn.
 */
@RunWith(RobolectricTestRunner.class)
public class SentryBridgeExample {
    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(DavaActivity.class).setup();

        // Queued until initialize.
        SentryBridge.setUser("player", "42");
        SentryBridge.setTag("map", "himmelsdorf");
        SentryBridge.setContext("hardware", new String[] {"gpu", "ram"}, new String[] {"Mali-G78", "8192"});
        SentryBridge.addBreadcrumb("loading screen", "ui", "info");

        // With no -Dsentry.dsn the DSN is empty, so initialize returns false, as the other tests
        // show, and the run still goes on to the end and prints that result.
        final boolean initialized = SentryBridge.initialize(
                0L, System.getProperty("sentry.dsn", ""), "example@1.0", "example", false, false);

        SentryBridge.setTag("mode", "random battle");
        SentryBridge.setContext("battle", new String[] {"id", "players"}, new String[] {"1001", "14"});
        SentryBridge.addBreadcrumb("battle started", "game", "warning");
        // The log is written into the activity's files directory before addAttachment, so the file
        // exists when its path is handed over, and its two lines are what the attachment carries.
        final File log = new File(DavaActivity.instance().getFilesDir(), "dava.log");
        Files.write(log.toPath(), "engine started\nbattle 1001 started\n".getBytes(StandardCharsets.UTF_8));
        SentryBridge.addAttachment(log.getPath());
        SentryBridge.startSession();

        final SentryEvent event = new SentryEvent();
        // The two addresses become the stack frames; SIGSEGV becomes the exception type and the
        // text its value.
        SentryBridge.attachStackTrace(event, new long[] {0x7f001000L, 0x7f0020a4L}, "SIGSEGV", "Segmentation fault");
        SentryBridge.setEventMessage(event, "Native crash in the example");
        SentryBridge.setEventLevel(event, "fatal");
        SentryBridge.setEventTag(event, "thread", "render");
        SentryBridge.setEventExtra(event, "frame", "4242");
        SentryBridge.sendEvent(event);
        SentryBridge.endSession();

        // The read-outs are printed rather than asserted, so the run also completes without a
        // server.
        System.out.println("initialize: " + initialized);
        System.out.println("isInitialized: " + SentryBridge.isInitialized());
        System.out.println("getCachePath: " + SentryBridge.getCachePath());
        System.out.println("isStorageInApplicationCacheDir: " + SentryBridge.isStorageInApplicationCacheDir());
        System.out.println("hasCrashedLastRun: " + SentryBridge.hasCrashedLastRun());
        SentryBridge.shutdown(5000L);
    }
}
