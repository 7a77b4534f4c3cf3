package app.bratator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import standin.AppServer;

/** Runs the app under Robolectric against the server stand-in, each test with a new one. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTest {

    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new HashMap<>();
    protected AppServer server;

    @Before
    public void startServer() throws Exception {
        server = new AppServer();
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** Runs the main looper until the value is there (not null, not false), or fails after 10 s. */
    protected static <T> T await(Supplier<T> value) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            if (System.currentTimeMillis() > deadline) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The screen that the activity starts next, built from its intent as Android would. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = await(() -> shadowOf(from).getNextStartedActivity());
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            fail("started " + intent.getComponent().getClassName() + ", not " + type.getName());
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        return controller.get();
    }

    /** The controller of a screen that next() built, to run its lifecycle on. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> ActivityController<T> controller(T activity) {
        return (ActivityController<T>) CONTROLLERS.get(activity);
    }

    /** The activity is shown again, as when the screen above it closes. */
    protected static void reshow(Activity activity) {
        controller(activity).pause().resume();
    }

    /** Waits for a snackbar with this text (an older one may still be leaving). */
    protected static void assertSnack(Activity activity, String expected) {
        List<String> shown = new ArrayList<>();
        try {
            await(() -> {
                shown.clear();
                collectSnacks(activity.getWindow().getDecorView(), shown);
                return shown.contains(expected);
            });
        } catch (AssertionError e) {
            assertEquals(expected, String.join(" | ", shown));
        }
    }

    private static void collectSnacks(View view, List<String> texts) {
        if (view.getId() == com.google.android.material.R.id.snackbar_text) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectSnacks(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Starts the app at WelcomeActivity with the username saved by an earlier sign-in. */
    protected MainActivity startSignedIn(String username) {
        RuntimeEnvironment.getApplication().getSharedPreferences(WelcomeActivity.SET, Context.MODE_PRIVATE)
                .edit().putString(WelcomeActivity.KEY, username).commit();
        MainActivity main = next(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), MainActivity.class);
        // a first launch of the day brings the gift dialog once get_user is answered
        if (WelcomeActivity.FULL_APP) await(ShadowAlertDialog::getLatestAlertDialog);
        return main;
    }

    /** Waits for the snackbar of the activity and returns its text. */
    protected static String snack(Activity activity) {
        return await(() -> {
            View view = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
            return view == null ? null : ((TextView) view).getText().toString();
        });
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
