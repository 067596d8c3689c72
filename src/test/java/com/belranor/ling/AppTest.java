package com.belranor.ling;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belranor.ling.model.Store;
import com.belranor.ling.model.User;
import com.belranor.ling.service.MainService;
import com.belranor.ling.utils.Constant;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.Backend;

/**
 * The one test helper: the backend stand-in in-process, a clean app state, and waiting for the app's
 * network and worker threads as a person would wait for the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public abstract class AppTest {

    /** The services the app started in this test, by class name, each created once as on Android. */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Every service command run in this test, in order. */
    protected static final List<Intent> serviceCommands = new ArrayList<>();
    /** How far waitUntil moves the looper's clock each round, for delayed callbacks; null keeps it still. */
    protected static Duration clockStep;

    @Before
    public void cleanState() {
        // Started if not yet running, then reset so every test begins from the same data.
        Backend.ensureStarted();
        Backend.reset();
        // Services are created anew in each test, as in a new process.
        services.clear();
        serviceCommands.clear();
        clockStep = null;
        // The app keeps these in static fields, which would otherwise carry over from one test to
        // the next.
        Constant.key = "-1";
        User.setInstance(null);
        Store.setInstance(null);
        MainService.storeUpdateLocationOpen = -1;
        cn.jpush.im.android.api.model.ChatService.reset();
        Constant.nowCity = Constant.nowLocationAddress = null;
        Constant.nowLat = Constant.nowLon = Constant.centerLat = Constant.centerLon = 0;
        facecloud.FaceCloud.reset();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (and the services the app started) until the condition holds, 10 s at most. */
    protected static boolean waitUntil(BooleanSupplier condition) {
        // Gives up after 10 s and returns false instead of throwing, so callers wrap it in
        // assertTrue.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Services run first, so whatever they post or broadcast is handled by the looper in
            // the same round.
            runStartedServices();
            if (clockStep == null) {
                // idle() runs only what is already due; idleFor also moves the clock, so callbacks
                // posted with a delay run.
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(clockStep);
            }
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // Gives the app's network and worker threads time between rounds, about 20 ms
                // each.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return false;
    }

    /** Lets in-flight calls finish: waits a moment with the looper running. */
    protected static void settle() {
        // 600 ms of real time with the looper running; nothing is asserted.
        long end = System.currentTimeMillis() + 600;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /** Robolectric only records startService: run each started command as Android would. */
    protected static void runStartedServices() {
        Intent intent;
        // Each started command is taken only once, so a later call runs only newer ones.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    // Created once per class name; later commands reuse the instance with the new
                    // intent, as Android does with a running service.
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, service);
            } else {
                service.withIntent(intent);
            }
            serviceCommands.add(intent);
            service.startCommand(0, 1);
        }
    }

    /** The next activity the given one started, built and shown. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The started intent is taken either way; a wrong or absent one fails with what was
        // started instead.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Every text on screen, in order. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden view hides its whole subtree as well.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out; each text takes one line, parents before children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
