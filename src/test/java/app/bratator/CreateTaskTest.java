/*
 * Drives the likes and followers screens end to end under Robolectric, then reads the task that
 * the test server stored. Each WebView page finish, the profile JSON and any dialog input are
 * delivered by hand. Small helpers chain into flows: askLikes and go bring a screen to its
 * confirmation snackbar, create accepts it and waits for the screen to finish, and message reshows
 * MainActivity to read the result snackbar. Snackbars are left to time out between steps so that
 * the next read does not pick up an old one.
 */
package app.bratator;

import static com.google.android.material.R.id.snackbar_action;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Jobs 5 and 6: get likes and get followers create tasks on the server stand-in. */
public class CreateTaskTest extends AppTest {

    /**
     * CREATED and REFUSED are the result snackbars that MainActivity shows after a confirmed task.
     */
    static final String INST = WelcomeActivity.URL_BASE_INST,
            CREATED = "Задание успешно создано!\nПосмотреть процесс можно в заданиях", REFUSED = "Невозможно создать задание!\nВозможно такое уже существует";

    /** Runs the main looper's clock on (delays, snackbars going). */
    static void tick(int ms) {
        // Moves the main looper's clock forward, running everything posted with a delay up to that
        // point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String snackbar(Activity a) {
        String shown = snack(a);
        // Five seconds let the snackbar time out, so a later snack() does not read the old text.
        tick(5000);
        return shown;
    }

    /** Says yes to a new task and returns MainActivity's message once the screen has closed. */
    static String create(Activity a, MainActivity main) {
        // Accepting the action sends the task. The screen then finishes, and the result appears on
        // MainActivity, not on the task screen.
        assertEquals("Создать новое задание?", snack(a));
        click(a, snackbar_action);
        await(a::isFinishing);
        return message(main);
    }

    static String message(MainActivity main) {
        // Pausing and resuming MainActivity acts as the closed screen uncovering it; half a second
        // lets its delayed snackbar appear.
        reshow(main);
        tick(500);
        return snackbar(main);
    }

    /** The WebView's page has finished; its title is the URL (Robolectric) or the one given. */
    static void finished(Activity a, int id, String title) {
        WebView web = a.findViewById(id);
        String url = web.getUrl();
        // Robolectric reports the URL as the title; a pushed history entry lets the screen see a
        // title such as Page not found.
        if (title != null) shadowOf(web).pushEntryToHistory(title);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    static void dialogInput(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the OK click posted without moving the clock.
        tick(0);
    }

    static void checkPage(Activity likes, boolean isPrivate) {
        ((GetlikesActivity.MyJavaScriptInterface) shadowOf((WebView) likes.findViewById(R.id.webCheck)).getJavascriptInterface("HTMLOUT"))
                .checkForCloseAcc("{\"is_private\":" + isPrivate + ",\"id\":7}");
    }

    static <T extends Activity> T open(MainActivity main, int id, Class<T> type) {
        click(main, id);
        return next(main, type);
    }

    /** Sets the count and presses Continue. */
    static void go(Activity a, int count) {
        // Both screens share this helper; the activity's class decides which seek bar and Continue
        // button are used.
        boolean likes = a instanceof GetlikesActivity;
        ((SeekBar) a.findViewById(likes ? R.id.seekLikesCNT : R.id.seekFollsCNT)).setProgress(count);
        click(a, likes ? R.id.button_Continue_likes : R.id.button_Continue_Foll);
    }

    /** Get likes: the profile page, a publication picked in it, Continue twice. */
    static GetlikesActivity askLikes(MainActivity main, String publication, int count) {
        GetlikesActivity likes = open(main, R.id.img_getlikes, GetlikesActivity.class);
        // First the profile check page finishes and reports a public profile. Then the grid loads,
        // a tap on the publication is delivered as a navigation to its URL, and that page
        // finishes. Continue is pressed twice, and the second press shows the check's result.
        finished(likes, R.id.webCheck, null);
        checkPage(likes, false);
        WebView web = likes.findViewById(R.id.webLikes);
        finished(likes, R.id.webLikes, null);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, publication);
        finished(likes, R.id.webLikes, null);
        go(likes, count);
        go(likes, count);
        return likes;
    }

    String task() {
        standin.AppServer.Task t = server.tasks.get(0);
        // Owner, publication, type (0 likes, 1 followers), count, the app's balance and the
        // server's balance.
        return t.owner + " " + t.publication + " " + t.type + " " + t.finish + " " + WelcomeActivity.MY_DIAMONDS + " " + server.user(t.owner).diamonds;
    }

    static void anotherAccount(Activity folls, String name, String title) {
        click(folls, R.id.button_AnotherIst_Foll);
        dialogInput(name);
        finished(folls, R.id.webFoll, title);
        // Three seconds let the delayed check of the loaded profile run before Continue is
        // pressed.
        tick(3000);
        go(folls, 5);
    }

    @Test
    public void likesTaskForAPickedPublication() {
        server.user("lily").diamonds = 50;
        MainActivity main = startSignedIn("lily");
        // lily ends with 20 diamonds both in the app and on the server.
        assertEquals(CREATED, create(askLikes(main, INST + "p/AAA/", 20), main));
        assertEquals("lily " + INST + "p/AAA/ 0 20 20 20", task());
    }

    @Test
    public void likesRefusedBeforeAsking() {
        MainActivity main = startSignedIn("rita");
        // 4 is below the minimum of 5. 20 likes need 40 with only 10 held, which is two per like.
        // The action opens the shop, and afterwards 5 likes reach a confirmation that is left to
        // expire.
        GetlikesActivity likes = askLikes(main, INST + "p/OK/", 4);
        assertEquals("Минимальное количество: 5", snackbar(likes));
        go(likes, 20);
        assertEquals("Недостаточно алмазов!\nНеобходимо 40 у вас 10", snack(likes));
        click(likes, snackbar_action);
        next(likes, BY_Activity.class);
        reshow(likes);
        go(likes, 5);
        assertSnack(likes, "Создать новое задание?");
        tick(5000);
        click(likes, R.id.img_back_likes);

        // A fresh screen has no publication, and a pasted link whose title is Page not found is
        // refused. A tapped publication passes, but a private profile then brings a dialog instead
        // of a task.
        likes = open(main, R.id.img_getlikes, GetlikesActivity.class);
        go(likes, 5);
        assertEquals("Вы не выбрали публикацию!", snackbar(likes));
        click(likes, R.id.button_PastLink);
        dialogInput(INST + "p/GONE/");
        finished(likes, R.id.webLikes, "Page not found");
        go(likes, 5);
        assertEquals("Публикация недоступна!\nПроверьте её и попробуйте снова", snackbar(likes));
        WebView web = likes.findViewById(R.id.webLikes);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, INST + "p/OK2/");
        finished(likes, R.id.webLikes, null);
        go(likes, 5);
        assertEquals("Создать новое задание?", snackbar(likes));
        checkPage(likes, true);
        go(likes, 5);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_ok).performClick();
        assertTrue(server.tasks.isEmpty());
    }

    @Test
    public void likesRefusedByTheServerOrTooSoon() {
        server.user("sam").diamonds = 490;
        MainActivity main = startSignedIn("sam");
        // After a 100-like task, the server refuses the same publication. 101 likes are refused in
        // the app as too soon after a big task, and a server balance cut to 5 refuses a 5-like
        // task. The app still shows 300.
        assertEquals(CREATED, create(askLikes(main, INST + "p/BIG/", 100), main));
        assertEquals(REFUSED, create(askLikes(main, INST + "p/BIG/", 5), main));
        assertEquals("Вы недавно создали большое задание!\nПодождите несколько минут...", snackbar(askLikes(main, INST + "p/NEW/", 101)));
        server.user("sam").diamonds = 5;
        assertEquals(REFUSED, create(askLikes(main, INST + "p/NEW/", 5), main));
        assertEquals("sam " + INST + "p/BIG/ 0 100 300 5", task());
        assertEquals(1, server.tasks.size());
    }

    @Test
    public void demoVersionTakesAnImage() {
        server.settings.put("FULL_APP", "0");
        MainActivity main = startSignedIn("dora");
        // A null result means a cancelled picker. Both outcomes finish the screen, but only a
        // picked image sets SHOW_SNACK.
        for (Intent image : new Intent[] {null, new Intent().setType("image/png")}) {
            GetlikesActivity likes = open(main, R.id.img_getlikes, GetlikesActivity.class);
            Intent chooser = shadowOf(likes).getNextStartedActivityForResult().intent;
            shadowOf(likes).receiveResult(chooser, image == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, image);
            assertTrue(likes.isFinishing() && MainActivity.SHOW_SNACK == (image != null));
        }
        assertEquals("Задание успешно создано!\nВсе задания сначала проходят модерацию.", message(main));
    }

    @Test
    public void followersTaskForOwnProfile() {
        server.user("fred").diamonds = 20;
        MainActivity main = startSignedIn("fred");
        GetfollowersActivity folls = open(main, R.id.img_getfollowers, GetfollowersActivity.class);
        go(folls, 6);
        go(folls, 6);
        assertEquals(CREATED, create(folls, main));
        // For the user's own profile, the publication is the profile URL and the type is 1.
        assertEquals("fred " + INST + "fred 1 6 12 12", task());
    }

    @Test
    public void followersForAnotherAccount() {
        server.user("gina").diamonds = 20;
        MainActivity main = startSignedIn("gina");
        GetfollowersActivity folls = open(main, R.id.img_getfollowers, GetfollowersActivity.class);
        // Every input is refused: the empty one with its own message, the rest as not a bare
        // username.
        for (String name : new String[] {"", "a/b", "http", "x.com", "a:b"}) {
            click(folls, R.id.button_AnotherIst_Foll);
            dialogInput(name);
            assertEquals(name.isEmpty() ? "Вы не указали инстаграм!" : "Укажите только инстаграм", snackbar(folls));
        }
        // A title of Page not found is refused; a title naming the account passes, and a further
        // Continue reaches the confirmation.
        anotherAccount(folls, "ghost", "Page not found");
        assertEquals("К сожалению, эта страница недоступна", snackbar(folls));
        anotherAccount(folls, "carol", "carol • Instagram");
        go(folls, 5);
        assertEquals(CREATED, create(folls, main));
        assertEquals("gina " + INST + "carol 1 5 15 15", task());
    }
}
