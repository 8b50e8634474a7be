/*
 * Hosts the plug-in the way a Flutter app would, inside a Robolectric activity, so tests can talk
 * to it through its channels. The constructor first sets system properties pointing the broadcast
 * address, camera folder and account list at this machine, keeping any values already set. It
 * starts the account server once per class load and the LAN search responder once per JVM. Then it
 * starts MainActivity, adds MonitorxPlugin to its engine and subscribes to the general event
 * channel. From then on, call sends method calls and view creates platform views. waitFor runs the
 * main looper, which is where replies and events are delivered, so tests must poll through it.
 */
package com.solberel.monitorx_app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.p2p.pppp_api.LanSearchResponder;
import com.solberel.common.Constants.Constants;
import com.solberel.monitorx.MonitorxPlugin;
import com.solberel.server.AccountServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Flutter app's part under Robolectric: starts MainActivity (its engine), adds
 * MonitorxPlugin as a generated registrant does, listens on the plug-in's event channel, sends
 * method calls on "monitorx" and creates platform views. The camera folder, the broadcast address
 * and the account server are settings pointed at this machine.
 */
public class MonitorxHost {
    /**
     * The field is static, so every host created in one class loader shares the server and its
     * URL.
     */
    public static AccountServer server;
    /**
     * Appended to under its own lock as events arrive; waitFor tests it under the same lock.
     */
    public final List<String> events = new ArrayList<>();
    public final MainActivity activity;
    private final BinaryMessenger messenger;
    private final boolean print;
    /**
     * Gives each created view a distinct id, starting at 1.
     */
    private int viewId;

    public MonitorxHost(boolean print) throws Exception {
        this.print = print;
        System.setProperty("monitorx.broadcast", "127.0.0.1");
        // DeviceJobsTest sets this property to its copy before any host exists, so that value is
        // kept.
        if (System.getProperty("monitorx.camera.dir") == null) System.setProperty("monitorx.camera.dir", "stubs/camera");
        if (System.getProperty(AccountServer.ACCOUNTS_PROPERTY) == null) System.setProperty(AccountServer.ACCOUNTS_PROPERTY, "demo:demo123");
        if (server == null) {
            // Port 0 lets the system choose a free port, and baseUrl gives the address actually in
            // use.
            server = AccountServer.start(0);
            System.setProperty("monitorx.server.url", server.baseUrl());
            // once per JVM: a test in another Robolectric sandbox (e.g. @GraphicsMode) loads this class again
            if (System.getProperty("monitorx.lan.started") == null) LanSearchResponder.start();
            // The property outlives the static field, which starts out null again in every
            // sandbox. So the server starts once per sandbox, but the responder starts only once.
            System.setProperty("monitorx.lan.started", "true");
        }
        // setup() runs the activity up to resumed, which creates its Flutter engine.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The plug-in is added by hand, the way a generated registrant would add it.
        activity.getFlutterEngine().getPlugins().add(new MonitorxPlugin());
        messenger = activity.getFlutterEngine().getDartExecutor();
        // Each event is stored as its string form, which the tests later parse with json().
        messenger.listen(Constants.CHANNEL.EVENT_GENERAL_CHANNEL, null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                synchronized (events) {
                    events.add(String.valueOf(event));
                }
                if (MonitorxHost.this.print) System.out.println("event: " + event);
            }

            @Override
            public void endOfStream() {
                if (MonitorxHost.this.print) System.out.println("event stream ended");
            }
        });
    }

    /** Sends a method call and returns its reply ("notImplemented" when there is none), after waiting up to waitMs for it. */
    public Object call(String method, String jsonArgs, long waitMs) throws Exception {
        // One-element arrays let the anonymous Result write back values that this method then
        // reads.
        final Object[] reply = {null};
        final boolean[] answered = {false};
        // jsonArgs are turned into Java maps and lists by toJava. A null jsonArgs gives a call
        // with null arguments.
        messenger.invokeMethod("monitorx", new MethodCall(method, jsonArgs == null ? null : toJava(new JSONObject(jsonArgs))), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
                answered[0] = true;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // An error reply comes back as one string, so tests can compare it like any other
                // reply.
                reply[0] = "error " + errorCode + ": " + errorMessage;
                answered[0] = true;
            }

            @Override
            public void notImplemented() {
                reply[0] = "notImplemented";
                answered[0] = true;
            }
        });
        // The predicate ignores the events and stops as soon as any of the three callbacks has
        // run. Those callbacks only run while the looper is being idled.
        waitFor(e -> answered[0], waitMs);
        if (print) System.out.println("reply " + method + ": " + (answered[0] ? reply[0] : "(none)"));
        // A null return means no reply arrived within waitMs. It is different from the
        // "notImplemented" string.
        return answered[0] ? reply[0] : null;
    }

    public PlatformView view(String viewType, String jsonArgs) throws Exception {
        PlatformView view = activity.getFlutterEngine().getPlatformViewsController().createView(activity, viewType, ++viewId, toJava(new JSONObject(jsonArgs)));
        if (print) System.out.println("view " + viewType + ": " + (view == null ? "none" : view.getClass().getSimpleName()));
        return view;
    }

    /** Runs the main looper until an event matches (or, with a null test, for the whole time). */
    public boolean waitFor(Predicate<List<String>> test, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // The loop body runs at least once, so even with ms of 0 pending looper tasks still run.
        do {
            // Runs the tasks already posted to the main looper, which delivers method replies and
            // channel events.
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (events) {
                // With a null test this never returns true. The loop then runs for the whole time
                // and ends with false.
                if (test != null && test.test(events)) return true;
            }
            // Sleeping gives background threads time to post more work to the looper.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** The broadcasts of one action that the app receives from now on. */
    public List<Intent> broadcasts(String action) {
        // The receiver adds on the main thread while tests read the list from their own
        // predicates.
        List<Intent> received = new CopyOnWriteArrayList<>();
        activity.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        return received;
    }

    public boolean waitForEvent(String text, long ms) throws InterruptedException {
        // A plain substring match on the raw event text, so a fragment such as "\"code\":2001"
        // works.
        return waitFor(e -> e.stream().anyMatch(s -> s.contains(text)), ms);
    }

    /**
     * Converts recursively. For example, {"a":[1,null]} becomes a map whose key a holds a list of
     * 1 and null, because JSONObject.NULL turns into Java null.
     */
    static Object toJava(Object o) throws Exception {
        if (o instanceof JSONObject) {
            Map<String, Object> m = new HashMap<>();
            for (Iterator<String> it = ((JSONObject) o).keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, toJava(((JSONObject) o).get(k)));
            }
            return m;
        }
        if (o instanceof JSONArray) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) o).length(); i++) l.add(toJava(((JSONArray) o).get(i)));
            return l;
        }
        return o == JSONObject.NULL ? null : o;
    }
}
