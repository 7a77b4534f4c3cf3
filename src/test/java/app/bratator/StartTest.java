/*
 * Tests launch, sign-in and the main menu. WelcomeActivity sends a user with no saved key to
 * LoginActivity, whose WebView passes page HTML to the MyJavaScriptInterface registered as
 * HTMLOUT; a username found there is saved to shared preferences and opens MainActivity. The tests
 * also cover a saved user going straight to the main screen, exit clearing the saved key, a retry
 * snackbar while AppServer is down, and the rate, contact and about menu items.
 */
package app.bratator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


/** Job 1 (start and sign-in) and job 3 (the main menu). */
public class StartTest extends AppTest {

    /**
     * True when WelcomeActivity's preferences file holds the saved-user key; the tests use this as
     * the sign-in state.
     */
    private static boolean saved() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(WelcomeActivity.SET, Context.MODE_PRIVATE)
                .contains(WelcomeActivity.KEY);
    }

    @Test
    public void signInFindsTheUsernameInTheAccountPage() {
        // A fresh launch with nothing saved is expected to open LoginActivity on the profile edit
        // page.
        LoginActivity login = next(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), LoginActivity.class);
        WebView web = login.findViewById(R.id.webEnter);
        assertEquals(WelcomeActivity.URL_PROFILE_EDIT, web.getUrl());
        ((LoginActivity.MyJavaScriptInterface) shadowOf(web).getJavascriptInterface("HTMLOUT")).getDataFromHtml("<head><script>{\"config\":{\"username\":\"Anna.Smith\",\"full_name\":\"Anna\"}}"
                + " ".repeat(150) + "</script></head>");

        // The page named Anna.Smith, and the main screen shows it lower-cased as anna.smith.
        MainActivity main = next(login, MainActivity.class);
        assertEquals("anna.smith", ((TextView) main.findViewById(R.id.text_Profile_short)).getText().toString());
        assertTrue(saved());
        // Waits until AppServer holds a user under the lower-cased name, which the first request
        // carrying that id_inst creates.
        await(() -> server.users.get("anna.smith"));
    }

    @Test
    public void signInTakesOnlyTheUsernameFieldEvenAtThePageEnd() {
        LoginActivity login = next(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), LoginActivity.class);
        LoginActivity.MyJavaScriptInterface page = (LoginActivity.MyJavaScriptInterface) shadowOf((WebView) login.findViewById(R.id.webEnter))
                .getJavascriptInterface("HTMLOUT");
        // An input element named username has no value, so this page saves nothing, even with
        // padding after it.
        page.getDataFromHtml("<head><input name=\"username\" type=\"text\">" + " ".repeat(150) + "</head>");
        assertFalse(saved());
        // A bare JSON username field is accepted even at the very end of the page, with no padding
        // after it.
        page.getDataFromHtml("<head>{\"username\":\"anna\"}</head>");
        MainActivity main = next(login, MainActivity.class);
        assertEquals("anna", ((TextView) main.findViewById(R.id.text_Profile_short)).getText().toString());
    }

    @Test
    public void savedUserGoesToMainAndExitAsksToSignInAgain() {
        MainActivity main = startSignedIn("bob");
        assertEquals("bob", ((TextView) main.findViewById(R.id.text_Profile_short)).getText().toString());
        assertEquals(10, WelcomeActivity.MY_DIAMONDS);

        // Exit goes back through WelcomeActivity to LoginActivity and removes the saved key.
        shadowOf(main).clickMenuItem(R.id.action_exit);
        WelcomeActivity welcome = next(main, WelcomeActivity.class);
        next(welcome, LoginActivity.class);
        assertFalse(saved());
    }

    @Test
    public void noServerOffersToTryAgain() throws Exception {
        // With AppServer stopped, the proxy properties still point at its closed ports, so
        // WelcomeActivity's first request fails.
        server.stop();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals("Отсутствует соединение с сервером!", snack(welcome));
        // A new AppServer gets new ports and sets the proxy properties to them in start; replacing
        // the field lets later checks use it.
        server = new standin.AppServer();
        server.start();
        // Pressing the snackbar's action retries, and this time the launch goes on to
        // LoginActivity.
        welcome.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        next(welcome, LoginActivity.class);
    }

    @Test
    public void menuItemsDoWhatTheySay() {
        MainActivity main = startSignedIn("dan");
        shadowOf(main).clickMenuItem(R.id.action_rateapp);
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=app.bratator", rate.getDataString());

        shadowOf(main).clickMenuItem(R.id.action_contactus);
        assertEquals(SupportActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.action_about);
        // The about item shows version 2.6, the value MainScreenTest compares against UPDATE_VER.
        assertEquals("Версия приложения 2.6", snack(main));
        // Runs whatever is still queued on the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
