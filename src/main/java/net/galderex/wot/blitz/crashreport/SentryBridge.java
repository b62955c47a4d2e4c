/*
 * Connects native code to the Sentry Android SDK through static methods, most of them synchronized
 * on the class. initialize starts the SDK with a beforeSend hook that first asks a native callback
 * whether to keep each event, then folds mirrored context extras back into their contexts and may
 * attach the previous run's log. User, tags, contexts and breadcrumbs set before the first
 * initialize attempt are queued and replayed once the SDK is up. Each attachment path is also
 * saved in SharedPreferences, so the next launch can attach that file to an AppExitInfo event
 * whose timestamp falls inside the earlier run. The getEvent/setEvent methods let the native
 * callback read and edit the event it receives as a plain Object.
 */
package net.galderex.wot.blitz.crashreport;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dava.engine.DavaActivity;

import io.sentry.Attachment;
import io.sentry.Breadcrumb;
import io.sentry.Hint;
import io.sentry.IConnectionStatusProvider;
import io.sentry.Sentry;
import io.sentry.SentryBaseEvent;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.android.core.BuildInfoProvider;
import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.android.core.internal.util.AndroidConnectionStatusProvider;
import io.sentry.android.core.internal.util.AndroidCurrentDateProvider;
import io.sentry.protocol.Mechanism;
import io.sentry.protocol.Message;
import io.sentry.protocol.SentryException;
import io.sentry.protocol.SentryStackFrame;
import io.sentry.protocol.SentryStackTrace;
import io.sentry.protocol.User;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("UnusedDeclaration")
public final class SentryBridge {
    /**
     * The same string serves as the log tag and, separately, as the SharedPreferences file name.
     */
    private static final String TAG = "SentryBridge";
    private static final String LOG_PATH_PREFS = "SentryBridge";
    private static final String CURRENT_DAVA_LOG_PATH_KEY = "currentDavaLogPath";
    private static final String CURRENT_DAVA_LOG_RUN_STARTED_AT_MILLIS_KEY = "currentDavaLogRunStartedAtMillis";
    /**
     * Mirrored extras use the form prefix + context name + '.' + field name. For context "gpu" and
     * field "vendor" the key is "__dava_sentry_context.gpu.vendor".
     */
    private static final String MIRRORED_CONTEXT_EXTRA_PREFIX = "__dava_sentry_context.";
    private static final char MIRRORED_CONTEXT_FIELD_DELIMITER = '.';
    /**
     * These limits are applied when building mirrored extras and checked again when parsing them
     * in beforeSend, so a key over any limit is never promoted.
     */
    private static final int MAX_MIRRORED_CONTEXT_NAME_LENGTH = 64;
    private static final int MAX_MIRRORED_CONTEXT_FIELD_NAME_LENGTH = 128;
    private static final int MAX_MIRRORED_CONTEXT_FIELDS = 64;
    private static final int MAX_MIRRORED_CONTEXT_FIELD_VALUE_LENGTH = 1024;
    private static final int MAX_QUEUED_BREADCRUMBS = 100;
    private static final long FLUSH_TIMEOUT_MILLIS = 5000L;

    /**
     * The pending* collections hold state set before initialize and are replayed in insertion
     * order. A repeated tag or context name overwrites the earlier entry.
     */
    private static final Map<String, String> pendingTags = new LinkedHashMap<>();
    private static final Map<String, PendingContext> pendingContexts = new LinkedHashMap<>();
    private static final ArrayDeque<PendingBreadcrumb> pendingBreadcrumbs = new ArrayDeque<>();
    /**
     * Maps each context name to the mirrored extra keys last written for it, so keys that a later
     * update no longer produces can be removed from the scope.
     */
    private static final Map<String, Set<String>> mirroredContextExtraKeys = new LinkedHashMap<>();

    @SuppressWarnings("CanBeFinal")
    private static volatile long nativeBeforeSendHandle = 0L;

    private static boolean initialized = false;
    private static boolean crashedLastRun = false;
    private static boolean storageInApplicationCacheDir = false;
    private static String cachePath = "";
    private static PendingUser pendingUser = null;
    /**
     * Starts true so that calls made before the first initialize are queued. Every initialize
     * outcome and every shutdown sets it to false, and nothing sets it back, so later
     * uninitialized calls are dropped.
     */
    private static boolean acceptingPendingState = true;
    private static SharedPreferences logPathPreferences = null;
    private static String previousDavaLogPath = "";
    private static long previousDavaLogRunStartedAtMillis = 0L;
    private static long currentLaunchStartedAtMillis = 0L;

    /**
     * Returns true when the SDK is running after the call. A second call while initialized returns
     * true without applying the new arguments. An empty or null DSN shuts down any running SDK and
     * disables queuing.
     */
    public static synchronized boolean initialize(
            long beforeSendHandle,
            String dsn,
            String release,
            String environment,
            boolean debug,
            boolean autoSessionTracking) {
        if (dsn == null || dsn.isEmpty()) {
            Log.w(TAG, "Sentry is disabled because the Android DSN is empty");
            if (initialized) {
                shutdownSdk(FLUSH_TIMEOUT_MILLIS);
            }
            initialized = false;
            nativeBeforeSendHandle = 0L;
            clearStorageState();
            clearPendingStateAndDisable();
            return false;
        }
        if (initialized) {
            return true;
        }

        // Resets any cache, crash and log values left from an earlier run of this bridge before
        // new ones are read.
        clearStorageState();
        nativeBeforeSendHandle = beforeSendHandle;
        boolean sdkInitAttempted = false;
        try {
            final Context context = DavaActivity.instance().getApplicationContext();
            if (context == null) {
                Log.e(TAG, "Sentry initialization has no application context");
                clearPendingStateAndDisable();
                return false;
            }
            // The launch time marks the end of the window for matching the previous run, and it is
            // saved with each attachment path as the start of this run.
            currentLaunchStartedAtMillis = System.currentTimeMillis();
            // Loaded before the SDK starts, because the beforeSend hook registered below reads
            // these values.
            capturePreviousDavaLogPath(context);
            final File applicationCacheDir = context.getCacheDir();
            if (applicationCacheDir == null) {
                Log.e(TAG, "Sentry initialization has no application cache directory");
                clearPendingStateAndDisable();
                return false;
            }
            // From here on a failure may leave the SDK partly started, so it is shut down on error.
            sdkInitAttempted = true;
            SentryAndroid.init(context, options -> {
                options.setDsn(dsn);
                options.setRelease(release);
                options.setEnvironment(environment);
                options.setDebug(debug);
                options.setEnableAutoSessionTracking(autoSessionTracking);
                options.setShutdownTimeoutMillis(FLUSH_TIMEOUT_MILLIS);
                options.setFlushTimeoutMillis(FLUSH_TIMEOUT_MILLIS);
                options.setAnrEnabled(true);
                options.setEnableNdk(true);
                options.setEnableScopeSync(true);
                options.setEnableUncaughtExceptionHandler(true);
                options.setBeforeSend(SentryBridge::processBeforeSend);
                options.setConnectionStatusProvider(createConnectionStatusProvider(context, options));
            });
            // init can return without enabling the SDK, so success is judged by Sentry.isEnabled
            // rather than by the lack of an exception.
            initialized = Sentry.isEnabled();
            if (!initialized) {
                Log.e(TAG, "Sentry initialization did not enable the SDK");
                clearStorageState();
                clearPendingStateAndDisable();
                return false;
            }
            // The SDK must keep its files strictly inside the app cache directory. Otherwise it is
            // shut down and initialize reports failure.
            final String sdkCachePath = Sentry.getCurrentScopes().getOptions().getCacheDirPath();
            if (sdkCachePath == null || sdkCachePath.isEmpty()
                    || !isInApplicationCacheDir(applicationCacheDir, new File(sdkCachePath))) {
                Log.e(TAG, "Sentry storage is outside the application cache directory");
                shutdownSdk(FLUSH_TIMEOUT_MILLIS);
                initialized = false;
                clearStorageState();
                clearPendingStateAndDisable();
                return false;
            }
            cachePath = new File(sdkCachePath).getCanonicalPath();
            storageInApplicationCacheDir = true;
            // isCrashedLastRun may return null when the status is unknown. That case is stored as
            // false.
            final Boolean crashStatus = Sentry.isCrashedLastRun();
            crashedLastRun = crashStatus != null && crashStatus;
            // Replayed only after every check has passed, so queued state is discarded when
            // initialization fails.
            applyPendingState();
            Log.i(TAG, "Sentry initialized with SDK cache path: " + cachePath);
            return true;
        } catch (Throwable throwable) {
            if (sdkInitAttempted) {
                shutdownSdk(FLUSH_TIMEOUT_MILLIS);
            }
            initialized = false;
            nativeBeforeSendHandle = 0L;
            clearStorageState();
            clearPendingStateAndDisable();
            logFailure("initialization", throwable);
            return false;
        }
    }

    public static synchronized void shutdown(long timeoutMillis) {
        // Clear the handle first so that no later event reaches the native callback.
        nativeBeforeSendHandle = 0L;
        if (!initialized) {
            clearStorageState();
            clearPendingStateAndDisable();
            return;
        }
        shutdownSdk(timeoutMillis);
        initialized = false;
        clearStorageState();
        clearPendingStateAndDisable();
    }

    /**
     * Also detects an SDK closed without this bridge, such as through Sentry.close elsewhere. In
     * that case it resets the bridge state and reports false.
     */
    public static synchronized boolean isInitialized() {
        try {
            // If the SDK was disabled elsewhere, the bridge state is reset to match and queuing is
            // stopped. Before the first initialize attempt the queue is kept.
            final boolean ready = initialized && Sentry.isEnabled();
            if (initialized && !ready) {
                initialized = false;
                clearStorageState();
                clearPendingStateAndDisable();
            }
            return ready;
        } catch (Throwable throwable) {
            initialized = false;
            clearStorageState();
            clearPendingStateAndDisable();
            logFailure("readiness check", throwable);
            return false;
        }
    }

    /**
     * These getters return false or "" whenever the bridge is not initialized, whatever values are
     * stored.
     */
    public static synchronized boolean hasCrashedLastRun() {
        return initialized && crashedLastRun;
    }

    public static synchronized String getCachePath() {
        return initialized ? cachePath : "";
    }

    public static synchronized boolean isStorageInApplicationCacheDir() {
        return initialized && storageInApplicationCacheDir;
    }

    /**
     * When the bridge is not running, only the latest user is kept for replay.
     */
    public static synchronized void setUser(String userName, String userId) {
        if (initialized) {
            applyUser(userName, userId);
        } else if (acceptingPendingState) {
            pendingUser = new PendingUser(userName, userId);
        }
    }

    public static synchronized void setTag(String tagName, String tagValue) {
        if (initialized) {
            applyTag(tagName, tagValue);
        } else if (acceptingPendingState) {
            pendingTags.put(tagName, tagValue);
        }
    }

    public static synchronized void setContext(String contextName, String[] fieldNames, String[] fieldValues) {
        // Null or unequal arrays are rejected before queuing, so applyContext can index both
        // arrays together.
        if (fieldNames == null || fieldValues == null || fieldNames.length != fieldValues.length) {
            Log.w(TAG, "Sentry context data has mismatched keys and values");
            return;
        }
        if (initialized) {
            applyContext(contextName, fieldNames, fieldValues);
        } else if (acceptingPendingState) {
            pendingContexts.put(contextName, new PendingContext(fieldNames, fieldValues));
        }
    }

    /**
     * The type argument becomes the breadcrumb category and the data argument is read as its level
     * name. While queued, the oldest breadcrumb is dropped at 100 entries, so entry 101 removes
     * entry 1.
     */
    public static synchronized void addBreadcrumb(String message, String type, String data) {
        if (initialized) {
            applyBreadcrumb(message, type, data);
        } else if (acceptingPendingState) {
            if (pendingBreadcrumbs.size() == MAX_QUEUED_BREADCRUMBS) {
                pendingBreadcrumbs.removeFirst();
            }
            pendingBreadcrumbs.addLast(new PendingBreadcrumb(message, type, data));
        }
    }

    /**
     * Adds the file to the scope, so every later event carries it. The path is saved for the next
     * launch only when adding it to the scope succeeded.
     */
    public static synchronized void addAttachment(String pathName) {
        if (pathName == null || pathName.isEmpty() || !initialized) {
            return;
        }
        try {
            Sentry.configureScope(scope -> scope.addAttachment(new Attachment(pathName)));
        } catch (Throwable throwable) {
            logFailure("attachment", throwable);
            return;
        }
        storeCurrentDavaLogPath(pathName);
    }

    /**
     * Replaces the event's exception list with one exception whose frames carry only hex
     * instruction addresses, for example 4096 becomes "0x1000". The event argument must be a
     * SentryEvent.
     */
    public static synchronized void attachStackTrace(Object event, long[] stack, String type, String description) {
        final SentryEvent sentryEvent = (SentryEvent) event;
        if (sentryEvent == null) {
            Log.e(TAG, "Invalid sentry event ");
            return;
        }

        final SentryException sentryException = new SentryException();
        sentryException.setType(type);
        sentryException.setValue(description);

        final List<SentryStackFrame> stackFrames = new ArrayList<>();
        for (int i = 0; i < stack.length; i++) {
            final SentryStackFrame stackFrame = new SentryStackFrame();
            stackFrame.setInstructionAddr(String.format("0x%x", stack[i]));
            stackFrame.setInApp(true);
            stackFrames.add(stackFrame);
        }
        final SentryStackTrace stackTrace = new SentryStackTrace();
        stackTrace.setFrames(stackFrames);

        sentryException.setStacktrace(stackTrace);
        sentryEvent.setExceptions(Collections.singletonList(sentryException));
    }

    public static synchronized void startSession() {
        runWhenInitialized("session start", Sentry::startSession);
    }

    public static synchronized void endSession() {
        runWhenInitialized("session end", Sentry::endSession);
    }

    /**
     * Objects that are not SentryEvent instances are ignored.
     */
    public static synchronized void sendEvent(Object event) {
        if (event instanceof SentryEvent) {
            Sentry.captureEvent((SentryEvent) event);
        }
    }

    private static IConnectionStatusProvider createConnectionStatusProvider(
            Context context, SentryAndroidOptions options) {
        final AndroidConnectionStatusProvider delegate = new AndroidConnectionStatusProvider(
                context,
                options,
                new BuildInfoProvider(options.getLogger()),
                AndroidCurrentDateProvider.getInstance());
        // The SDK's own Android provider is passed in as the delegate that the returned provider
        // wraps.
        return new BlitzConnectionStatusProvider(context, delegate);
    }

    /**
     * Both paths are made canonical so that links and ".." segments cannot place a path outside
     * the root. The appended separator means the cache directory itself does not count, and
     * neither does a sibling such as "/x/cache2" when the root is "/x/cache".
     */
    private static boolean isInApplicationCacheDir(File cacheDir, File storagePath) throws IOException {
        final String cacheRoot = cacheDir.getCanonicalPath();
        final String canonicalStoragePath = storagePath.getCanonicalPath();
        return canonicalStoragePath.startsWith(cacheRoot + File.separator);
    }

    /**
     * Failures are logged and swallowed, so a caller from native code never sees an exception.
     */
    private static void runWhenInitialized(String operation, Runnable runnable) {
        if (initialized) {
            try {
                runnable.run();
            } catch (Throwable throwable) {
                logFailure(operation, throwable);
            }
        }
    }

    /**
     * Replays in the order user, tags, contexts, breadcrumbs. The finally block clears the queues
     * and stops queuing even if a replay step throws.
     */
    private static void applyPendingState() {
        try {
            if (pendingUser != null) {
                applyUser(pendingUser.username, pendingUser.userId);
            }
            for (Map.Entry<String, String> pending : pendingTags.entrySet()) {
                applyTag(pending.getKey(), pending.getValue());
            }
            for (Map.Entry<String, PendingContext> pending : pendingContexts.entrySet()) {
                final PendingContext context = pending.getValue();
                applyContext(pending.getKey(), context.keys, context.values);
            }
            for (PendingBreadcrumb breadcrumb : pendingBreadcrumbs) {
                applyBreadcrumb(breadcrumb.message, breadcrumb.category, breadcrumb.level);
            }
        } finally {
            clearPendingState();
            acceptingPendingState = false;
        }
    }

    /**
     * Empty strings are left unset. A call with both values empty sets an empty user and clears
     * any earlier username and id.
     */
    private static void applyUser(String userName, String userId) {
        runWhenInitialized("user update", () -> {
            final User user = new User();
            if (userName != null && !userName.isEmpty()) {
                user.setUsername(userName);
            }
            if (userId != null && !userId.isEmpty()) {
                user.setId(userId);
            }
            Sentry.setUser(user);
        });
    }

    private static void applyTag(String tagName, String tagValue) {
        runWhenInitialized("tag update", () -> Sentry.setTag(tagName, tagValue));
    }

    private static void applyContext(String contextName, String[] fieldNames, String[] fieldValues) {
        runWhenInitialized("context update", () -> {
            // When field names repeat, the last value wins, both here and in the mirrored map.
            final Map<String, String> fields = new LinkedHashMap<>();
            for (int i = 0; i < fieldNames.length; i++) {
                fields.put(fieldNames[i], fieldValues[i]);
            }
            final Map<String, String> mirroredFields = createMirroredContextExtras(contextName, fieldNames, fieldValues);
            Sentry.configureScope(scope -> {
                // The context is also mirrored into prefixed extras, which are promoted back
                // into the event context before sending.
                scope.setContexts(contextName, fields);
                final Set<String> previousKeys = mirroredContextExtraKeys.get(contextName);
                if (previousKeys != null) {
                    for (String key : previousKeys) {
                        if (!mirroredFields.containsKey(key)) {
                            // Do not leave stale mirrored extras attached to the scope.
                            scope.removeExtra(key);
                        }
                    }
                }
                for (Map.Entry<String, String> field : mirroredFields.entrySet()) {
                    scope.setExtra(field.getKey(), field.getValue());
                }
            });
            if (mirroredFields.isEmpty()) {
                mirroredContextExtraKeys.remove(contextName);
            } else {
                // Stores a copy of the key set, so the record does not depend on the map that was
                // just built.
                mirroredContextExtraKeys.put(contextName, new LinkedHashSet<>(mirroredFields.keySet()));
            }
        });
    }

    /**
     * Returns an empty map when the name is null, empty, over 64 characters or contains '.', and
     * the context is then kept without a mirror. Field names that are null, empty or over 128
     * characters are dropped, as is every field after the 64th distinct key.
     */
    private static Map<String, String> createMirroredContextExtras(String contextName, String[] fieldNames, String[] fieldValues) {
        final Map<String, String> result = new LinkedHashMap<>();
        if (contextName == null || contextName.isEmpty() || contextName.length() > MAX_MIRRORED_CONTEXT_NAME_LENGTH) {
            Log.w(TAG, "Sentry context mirror was skipped because the context name is invalid");
            return result;
        }
        if (contextName.indexOf(MIRRORED_CONTEXT_FIELD_DELIMITER) != -1) {
            Log.w(TAG, "Sentry context mirror was skipped because the context name contains the mirror delimiter");
            return result;
        }

        int lostFields = 0;
        int truncatedFields = 0;
        for (int i = 0; i < fieldNames.length; i++) {
            final String fieldName = fieldNames[i];
            if (fieldName == null || fieldName.isEmpty() || fieldName.length() > MAX_MIRRORED_CONTEXT_FIELD_NAME_LENGTH
                    || result.size() == MAX_MIRRORED_CONTEXT_FIELDS) {
                lostFields++;
                continue;
            }

            // A null value is mirrored as an empty string, and values longer than 1024 characters
            // are cut to the first 1024.
            String value = fieldValues[i] == null ? "" : fieldValues[i];
            if (value.length() > MAX_MIRRORED_CONTEXT_FIELD_VALUE_LENGTH) {
                value = value.substring(0, MAX_MIRRORED_CONTEXT_FIELD_VALUE_LENGTH);
                truncatedFields++;
            }
            result.put(MIRRORED_CONTEXT_EXTRA_PREFIX + contextName + MIRRORED_CONTEXT_FIELD_DELIMITER + fieldName, value);
        }
        if (lostFields > 0) {
            Log.w(TAG, "Sentry context mirror dropped " + lostFields + " entries due to configured limits");
        }
        if (truncatedFields > 0) {
            Log.w(TAG, "Sentry context mirror truncated " + truncatedFields + " values to "
                    + MAX_MIRRORED_CONTEXT_FIELD_VALUE_LENGTH + " characters");
        }
        return result;
    }

    private static void applyBreadcrumb(String message, String category, String level) {
        runWhenInitialized("breadcrumb", () -> {
            final Breadcrumb breadcrumb = new Breadcrumb();
            breadcrumb.setMessage(message);
            breadcrumb.setCategory(category);
            breadcrumb.setLevel(toSentryLevel(level));
            Sentry.addBreadcrumb(breadcrumb);
        });
    }

    private static SentryLevel toSentryLevel(String level) {
        if ("debug".equalsIgnoreCase(level)) {
            return SentryLevel.DEBUG;
        }
        if ("warning".equalsIgnoreCase(level)) {
            return SentryLevel.WARNING;
        }
        if ("error".equalsIgnoreCase(level)) {
            return SentryLevel.ERROR;
        }
        if ("fatal".equalsIgnoreCase(level)) {
            return SentryLevel.FATAL;
        }
        return SentryLevel.INFO;
    }

    private static void shutdownSdk(long timeoutMillis) {
        try {
            Sentry.flush(timeoutMillis);
        } catch (Throwable throwable) {
            logFailure("flush", throwable);
        }
        try {
            Sentry.close();
        } catch (Throwable throwable) {
            logFailure("close", throwable);
        }
    }

    private static void clearStorageState() {
        crashedLastRun = false;
        cachePath = "";
        storageInApplicationCacheDir = false;
        previousDavaLogPath = "";
        previousDavaLogRunStartedAtMillis = 0L;
        currentLaunchStartedAtMillis = 0L;
        logPathPreferences = null;
    }

    private static void clearPendingStateAndDisable() {
        clearPendingState();
        mirroredContextExtraKeys.clear();
        acceptingPendingState = false;
    }

    /**
     * Returning null tells the SDK to drop the event. The native callback runs first, so promotion
     * and the attachment happen only for events that will be sent.
     */
    private static SentryEvent processBeforeSend(SentryEvent event, Hint hint) {
        if (!shouldSendEvent(event)) {
            return null;
        }
        promoteMirroredContextExtras(event);
        addPreviousDavaLogAttachment(event, hint);
        return event;
    }

    /**
     * Any failure leaves the previous path empty and the preferences null, which turns off both
     * the ANR attachment and saving new paths for this launch.
     */
    private static void capturePreviousDavaLogPath(Context context) {
        try {
            logPathPreferences = context.getSharedPreferences(LOG_PATH_PREFS, Context.MODE_PRIVATE);
            previousDavaLogPath = logPathPreferences.getString(CURRENT_DAVA_LOG_PATH_KEY, "");
            if (previousDavaLogPath == null) {
                previousDavaLogPath = "";
            }
            previousDavaLogRunStartedAtMillis = logPathPreferences.getLong(CURRENT_DAVA_LOG_RUN_STARTED_AT_MILLIS_KEY, 0L);
        } catch (Throwable throwable) {
            previousDavaLogPath = "";
            previousDavaLogRunStartedAtMillis = 0L;
            logPathPreferences = null;
            logFailure("previous DAVA log path", throwable);
        }
    }

    /**
     * commit writes synchronously, so the path is on disk before this call returns even if the
     * process stops soon after.
     */
    private static void storeCurrentDavaLogPath(String pathName) {
        if (logPathPreferences == null) {
            return;
        }
        try {
            if (!logPathPreferences.edit()
                    .putString(CURRENT_DAVA_LOG_PATH_KEY, pathName)
                    .putLong(CURRENT_DAVA_LOG_RUN_STARTED_AT_MILLIS_KEY, currentLaunchStartedAtMillis)
                    .commit()) {
                Log.w(TAG, "Failed to persist the current DAVA log path");
            }
        } catch (Throwable throwable) {
            logFailure("current DAVA log path", throwable);
        }
    }

    /**
     * The file goes on the hint rather than the scope, so only this event carries it. The file
     * must still exist and be readable when the event is sent.
     */
    private static void addPreviousDavaLogAttachment(SentryEvent event, Hint hint) {
        if (!isAppExitInfoAnr(event) || previousDavaLogPath.isEmpty()) {
            return;
        }
        if (!matchesPreviousDavaLogRun(event)) {
            Log.d(TAG, "Previous DAVA log does not match AppExitInfo ANR timestamp");
            return;
        }

        final File previousLog = new File(previousDavaLogPath);
        if (!previousLog.isFile() || !previousLog.canRead()) {
            Log.w(TAG, "Previous DAVA log is unavailable for AppExitInfo ANR: " + previousDavaLogPath);
            return;
        }

        hint.addAttachment(new Attachment(previousDavaLogPath, previousLog.getName(), "text/plain"));
        Log.i(TAG, "Previous DAVA log attachment registered for AppExitInfo ANR: " + previousDavaLogPath);
    }

    /**
     * Returns true if any exception on the event has the mechanism type "AppExitInfo".
     */
    private static boolean isAppExitInfoAnr(SentryEvent event) {
        if (event.getExceptions() == null) {
            return false;
        }
        for (SentryException exception : event.getExceptions()) {
            final Mechanism mechanism = exception.getMechanism();
            if (mechanism != null && "AppExitInfo".equals(mechanism.getType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The event time must fall in [previous run start, current launch). With a previous start of
     * 1000 and a current launch of 5000, a timestamp of 3000 matches, while 5000 or 900 does not.
     * A missing or zero start time never matches.
     */
    private static boolean matchesPreviousDavaLogRun(SentryEvent event) {
        if (event.getTimestamp() == null || previousDavaLogRunStartedAtMillis <= 0L
                || currentLaunchStartedAtMillis <= previousDavaLogRunStartedAtMillis) {
            return false;
        }
        final long eventTimestampMillis = event.getTimestamp().getTime();
        return eventTimestampMillis >= previousDavaLogRunStartedAtMillis
                && eventTimestampMillis < currentLaunchStartedAtMillis;
    }

    private static boolean shouldSendEvent(SentryEvent event) {
        // The volatile handle is read once, so a shutdown that clears it during this call cannot
        // make the check and the native call see different values.
        final long handle = nativeBeforeSendHandle;
        if (handle == 0L) {
            return true;
        }
        try {
            return nativeBeforeSend(handle, event);
        } catch (Throwable throwable) {
            // If the callback throws, the event is still sent.
            logFailure("before-send callback", throwable);
            return true;
        }
    }

    private static native boolean nativeBeforeSend(long handle, Object event);

    /**
     * A field already present in the target context keeps its value, but its mirrored extra is
     * still removed. Keys are gathered first and removed after the loop, so the extras map is not
     * changed while it is being iterated.
     */
    private static void promoteMirroredContextExtras(SentryEvent event) {
        final Map<String, Object> extras = event.getExtras();
        if (extras == null || extras.isEmpty()) {
            return;
        }

        final Set<String> promotedExtraKeys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> extra : extras.entrySet()) {
            final MirroredContextKey key = parseMirroredContextExtraKey(extra.getKey(), extra.getValue());
            if (key == null) {
                continue;
            }
            final Map<String, Object> context = getMapContext(event, key.contextName);
            if (context == null) {
                continue;
            }
            try {
                if (!context.containsKey(key.fieldName)) {
                    context.put(key.fieldName, extra.getValue());
                }
                promotedExtraKeys.add(extra.getKey());
            } catch (RuntimeException exception) {
                // Leave the original extra in place if the context rejects the value.
                logFailure("context extra promotion", exception);
            }
        }

        for (String key : promotedExtraKeys) {
            event.removeExtra(key);
        }
    }

    /**
     * Returns null for anything that is not a well-formed mirrored key with a String value within
     * the length limits. That includes a missing delimiter, an empty context name and an empty
     * field name.
     */
    private static MirroredContextKey parseMirroredContextExtraKey(String key, Object value) {
        if (key == null || !key.startsWith(MIRRORED_CONTEXT_EXTRA_PREFIX) || !(value instanceof String)) {
            return null;
        }
        final int prefixLength = MIRRORED_CONTEXT_EXTRA_PREFIX.length();
        final int delimiter = key.indexOf(MIRRORED_CONTEXT_FIELD_DELIMITER, prefixLength);
        if (delimiter == -1 || delimiter == prefixLength || delimiter == key.length() - 1) {
            return null;
        }
        // Mirrored context names never contain the delimiter, so the first dot after the
        // prefix ends the context name.
        final String contextName = key.substring(prefixLength, delimiter);
        // Everything after that dot is the field name, so field "a.b" in context "gpu" is
        // recovered intact.
        final String fieldName = key.substring(delimiter + 1);
        final String fieldValue = (String) value;
        if (contextName.isEmpty() || fieldName.isEmpty()
                || contextName.length() > MAX_MIRRORED_CONTEXT_NAME_LENGTH
                || fieldName.length() > MAX_MIRRORED_CONTEXT_FIELD_NAME_LENGTH
                || fieldValue.length() > MAX_MIRRORED_CONTEXT_FIELD_VALUE_LENGTH) {
            return null;
        }
        return new MirroredContextKey(contextName, fieldName);
    }

    /**
     * Creates and registers an empty map when the context is missing. Returns null when the
     * existing value is not a Map, which leaves that extra in place.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> getMapContext(SentryEvent event, String contextName) {
        final Object current = event.getContexts().get(contextName);
        if (current == null) {
            final Map<String, Object> created = new LinkedHashMap<>();
            event.getContexts().put(contextName, created);
            return created;
        }
        if (current instanceof Map<?, ?>) {
            return (Map<String, Object>) current;
        }
        return null;
    }

    /**
     * Prefers the formatted text and falls back to the raw message. Returns null when the argument
     * is not a SentryEvent or has no message.
     */
    public static String getEventMessage(Object event) {
        final SentryEvent sentryEvent = asSentryEvent(event);
        if (sentryEvent == null || sentryEvent.getMessage() == null) {
            return null;
        }
        final Message message = sentryEvent.getMessage();
        return message.getFormatted() != null ? message.getFormatted() : message.getMessage();
    }

    /**
     * Only the formatted text is set. The raw message and its parameters are kept.
     */
    public static void setEventMessage(Object event, String message) {
        final SentryEvent sentryEvent = asSentryEvent(event);
        if (sentryEvent == null) {
            return;
        }
        Message sentryMessage = sentryEvent.getMessage();
        if (sentryMessage == null) {
            sentryMessage = new Message();
            sentryEvent.setMessage(sentryMessage);
        }
        sentryMessage.setFormatted(message);
    }

    /**
     * Gives the lowercase enum name, for example WARNING becomes "warning", which toSentryLevel
     * maps back to the same level.
     */
    public static String getEventLevel(Object event) {
        final SentryEvent sentryEvent = asSentryEvent(event);
        final SentryLevel level = sentryEvent != null ? sentryEvent.getLevel() : null;
        return level != null ? level.name().toLowerCase(Locale.ROOT) : null;
    }

    /**
     * Unknown or null level names become INFO, as in toSentryLevel.
     */
    public static void setEventLevel(Object event, String level) {
        final SentryEvent sentryEvent = asSentryEvent(event);
        if (sentryEvent != null) {
            sentryEvent.setLevel(toSentryLevel(level));
        }
    }

    public static String getEventTag(Object event, String tagName) {
        final SentryBaseEvent sentryEvent = asSentryEvent(event);
        return sentryEvent != null && tagName != null ? sentryEvent.getTag(tagName) : null;
    }

    public static void setEventTag(Object event, String tagName, String tagValue) {
        final SentryBaseEvent sentryEvent = asSentryEvent(event);
        if (sentryEvent != null && tagName != null) {
            sentryEvent.setTag(tagName, tagValue);
        }
    }

    public static void removeEventTag(Object event, String tagName) {
        final SentryBaseEvent sentryEvent = asSentryEvent(event);
        if (sentryEvent != null && tagName != null) {
            sentryEvent.removeTag(tagName);
        }
    }

    /**
     * Non-string extras are returned through String.valueOf.
     */
    public static String getEventExtra(Object event, String extraName) {
        final SentryBaseEvent sentryEvent = asSentryEvent(event);
        if (sentryEvent != null && extraName != null) {
            final Object value = sentryEvent.getExtra(extraName);
            return value != null ? String.valueOf(value) : null;
        }
        return null;
    }

    public static void setEventExtra(Object event, String extraName, String extraValue) {
        final SentryBaseEvent sentryEvent = asSentryEvent(event);
        if (sentryEvent != null && extraName != null) {
            sentryEvent.setExtra(extraName, extraValue);
        }
    }

    private static SentryEvent asSentryEvent(Object event) {
        return event instanceof SentryEvent ? (SentryEvent) event : null;
    }

    private static void clearPendingState() {
        pendingUser = null;
        pendingTags.clear();
        pendingContexts.clear();
        pendingBreadcrumbs.clear();
    }

    private static void logFailure(String operation, Throwable throwable) {
        Log.e(TAG, "Sentry " + operation + " failed", throwable);
    }

    private static final class PendingUser {
        private final String username;
        private final String userId;

        private PendingUser(String username, String userId) {
            this.username = username;
            this.userId = userId;
        }
    }

    private static final class PendingContext {
        private final String[] keys;
        private final String[] values;

        /**
         * The arrays are cloned, so later changes by the caller do not alter the queued context.
         */
        private PendingContext(String[] keys, String[] values) {
            this.keys = keys.clone();
            this.values = values.clone();
        }
    }

    private static final class PendingBreadcrumb {
        private final String message;
        private final String category;
        private final String level;

        private PendingBreadcrumb(String message, String category, String level) {
            this.message = message;
            this.category = category;
            this.level = level;
        }
    }

    private static final class MirroredContextKey {
        private final String contextName;
        private final String fieldName;

        private MirroredContextKey(String contextName, String fieldName) {
            this.contextName = contextName;
            this.fieldName = fieldName;
        }
    }
}
