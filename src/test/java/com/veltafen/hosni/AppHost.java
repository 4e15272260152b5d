/*
 * Stands in for the platform's service lifecycle under Robolectric. The superclass records each
 * startService call, and a task posted to the main looper then creates the service on first use
 * through a ServiceController and delivers onStartCommand, or onBind followed by
 * onServiceConnected. One record per service class holds the live instance, the last start id, the
 * shared binder and a binding count. unbindService and stopIfDone read these records to decide
 * when onDestroy runs. The static helpers launch the screen, pump the main looper until a
 * condition holds, and find a running service through the installed shadow.
 */
package com.veltafen.hosni;

import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The system's part of the app under Robolectric, which only records startService and
 * bindService: this host creates the manifest's services when their intents arrive, delivers
 * start intents and bindings to them on the main thread, destroys a service once it is stopped
 * and unbound, gives the media player stand-in a duration for each data source, and launches the
 * app's launcher screen. robolectric.properties installs it for every test.
 */
@Implements(Instrumentation.class)
public class AppHost extends ShadowInstrumentation {
    /** Every data source plays for 1.5 s, as long as the shipped tones. */
    static final int TRACK_MILLIS = 1500;

    /**
     * One per live service class. lastStartId counts deliveries from 1 and stays 0 for a service
     * that was only bound, which unbindService uses to decide whether to destroy it; bindings
     * counts the connected clients sharing the one binder.
     */
    private static class Record {
        Service service;
        int lastStartId;
        IBinder binder;
        int bindings;
    }

    /**
     * Keyed by service class name, so each class has at most one live instance. connections maps
     * each client back to the class it bound, so unbindService can find the record.
     */
    private final Map<String, Record> records = new HashMap<>();
    private final Map<ServiceConnection, String> connections = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Launches the manifest's launcher screen and lets it settle. */
    static <T extends android.app.Activity> ActivityController<T> launch(Class<T> screen) {
        // Every MediaPlayer data source reports TRACK_MILLIS as its duration with a zero
        // preparation delay, so time labels and end-of-track timing are predictable in tests.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() takes the activity through create, start, postCreate, resume and visible; settle
        // then lets the posted service bindings connect.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller;
    }

    /** Runs the main looper until the background work started so far has reported back. */
    static void settle() {
        // The condition is never true, so this always pumps for the full 300 ms and returns false,
        // a result callers ignore.
        waitFor(() -> false, 300);
    }

    /** Runs the main looper until the condition holds; false when it did not within the time. */
    static boolean waitFor(BooleanSupplier condition, long millis) {
        // The timeout is wall-clock time, because the background threads being waited on do not
        // follow the looper's clock. The condition is checked at least once even when millis is 0.
        long end = System.currentTimeMillis() + millis;
        do {
            // idle runs everything already queued on the main looper; the 10 ms sleep below gives
            // background threads time to post their results. An interrupt ends the wait with
            // false.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** The running instance of a service, or null. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        // The records live on the shadow instance, which is reached from the registered
        // Instrumentation.
        AppHost host = Shadow.extract(InstrumentationRegistry.getInstrumentation());
        Record record = host.records.get(type.getName());
        return (record != null ? (T) record.service : null);
    }

    @Override
    protected ComponentName startService(final Intent intent) {
        // Delivery is posted rather than run inline, so onStartCommand runs on the main looper
        // after the caller returns, as it would on a device.
        super.startService(intent);
        main.post(() -> {
            Record record = record(intent.getComponent().getClassName());
            // Start ids count up from 1 per instance, and a newly created Record starts again at
            // 1. For example, two starts give ids 1 and 2.
            record.service.onStartCommand(intent, 0, ++record.lastStartId);
            // A service that stopped itself inside onStartCommand is destroyed right away unless
            // it is bound.
            stopIfDone(record);
        });
        return intent.getComponent();
    }

    @Override
    protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
        final String className = intent.getComponent().getClassName();
        // Stored before the posted connection, so unbindService can map this client to its class.
        connections.put(connection, className);
        main.post(() -> {
            Record record = record(className);
            // All clients share one binder. onBind runs only for the first binding after the last
            // unbind cleared it.
            if (record.binder == null) {
                record.binder = record.service.onBind(intent);
            }
            record.bindings++;
            connection.onServiceConnected(intent.getComponent(), record.binder);
        });
        return true;
    }

    @Override
    protected void unbindService(ServiceConnection connection) {
        // remove makes a second unbind of the same connection do nothing.
        String className = connections.remove(connection);
        Record record = (className != null ? records.get(className) : null);
        // Only the last unbind calls onUnbind. A service that was never started is destroyed then,
        // while a started one keeps running until it stops itself.
        if (record != null && --record.bindings == 0) {
            record.service.onUnbind(new Intent());
            record.binder = null;
            if (record.lastStartId == 0) {
                destroy(className);
            }
        }
    }

    private Record record(String className) {
        Record record = records.get(className);
        // An instance that already stopped itself is destroyed and replaced, so a new intent
        // reaches a fresh service.
        if (record != null && stopIfDone(record)) {
            record = null;
        }
        if (record == null) {
            record = new Record();
            ServiceController<? extends Service> controller;
            try {
                // Fails for a name that is not on the test classpath; the checked exception is
                // rethrown unchecked.
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            // Stored before onCreate, which runs queued main looper tasks that may reach it too.
            record.service = controller.get();
            records.put(className, record);
            controller.create();
        }
        return record;
    }

    /**
     * A service that stopped itself (stopSelf(), or stopSelf(id) for its last start) and has no
     * bindings is destroyed.
     */
    private boolean stopIfDone(Record record) {
        ShadowService shadow = shadowOf(record.service);
        // A stop id of 0 counts as stopping every start; any other id must equal the latest start
        // id. For example, stopSelf(1) after starts 1 and 2 leaves the service running.
        boolean done = shadow.isStoppedBySelf() && record.bindings == 0
                && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == record.lastStartId);
        if (done) {
            destroy(record.service.getClass().getName());
        }
        return done;
    }

    private void destroy(String className) {
        // Callers pass only a class with a live record. The record is dropped before onDestroy, so
        // later intents create a new instance.
        records.remove(className).service.onDestroy();
    }
}
