/*
 * Tests GetdiamondsActivity against the test server, which hands out one task at a time for the
 * screen to load in its WebView. The test delivers the page finish by hand, along with the HTML
 * that the page script would pass to checkDataFromHtml. like and follow build that HTML with the
 * flags the screen reads. shown and page wait out TASK_CHANGE_DELAY with idle(3), and leave goes
 * back and destroys the screen before checking the app's balance.
 */
package app.bratator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import standin.AppServer.Task;

/** Job 7: earning diamonds. */
public class GetdiamondsTest extends AppTest {

    private static final String P = "https://www.instagram.com/p/";

    private static String like(boolean liked) {
        // The like count and the saved flag are fixed; only viewer_has_liked varies, and true is
        // what earns the like bonus.
        return "<head>{\"edge_media_preview_like\":{\"count\":3},\"viewer_has_liked\":" + liked + ",\"viewer_has_saved\":false}</head>";
    }

    private static String follow(boolean followed, boolean requested) {
        // Either flag marks a follow; the second test shows that a pending request alone earns the
        // bonus.
        return "<head>{\"ProfilePage\":[{\"user\":{\"followed_by_viewer\":" + followed
                + ",\"requested_by_viewer\":" + requested + ",\"id\":\"7\"}}]}</head>";
    }

    private static String text(GetdiamondsActivity s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private ActivityController<GetdiamondsActivity> open(MainActivity main) {
        click(main, R.id.img_getdiamonds);
        return controller(next(main, GetdiamondsActivity.class));
    }

    /** Waits for the task page to load and returns the task caption shown after TASK_CHANGE_DELAY. */
    private static String shown(GetdiamondsActivity s, String url) {
        WebView web = s.findViewById(R.id.webGet);
        // A URL equal to the task's means the task has loaded; three seconds cover
        // TASK_CHANGE_DELAY before the caption is read.
        await(() -> url.equals(web.getUrl()));
        idle(3);
        return text(s, R.id.text_Task);
    }

    /** "Next", the site's page with the given HTML, and TASK_CHANGE_DELAY. */
    private static void page(GetdiamondsActivity s, String html) {
        click(s, R.id.button_Next);
        WebView web = s.findViewById(R.id.webGet);
        // The page finish and then the script's HTML are delivered in the order the screen
        // expects.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        ((GetdiamondsActivity.MyJavaScriptInterface) shadowOf(web).getJavascriptInterface("HTMLOUT")).checkDataFromHtml(html);
        idle(3);
    }

    private static void awaitEnd(GetdiamondsActivity s) {
        await(() -> s.findViewById(R.id.txt_Enough).getVisibility() == View.VISIBLE);
    }

    private static void leave(ActivityController<GetdiamondsActivity> c, int balance) {
        await(() -> text(c.get(), R.id.mydiamonds_cnt).equals("Мои алмазы: " + balance));
        click(c.get(), R.id.img_back_get);
        // The final balance is checked in WelcomeActivity only after destroy, which is when it
        // gets there.
        c.pause().stop().destroy();
        await(() -> WelcomeActivity.MY_DIAMONDS == balance);
    }

    @Test
    public void likeEarnsTheBonusAndLeavingSyncsTheBalance() {
        Task task = server.addTask("ann", P + "L1/", 5, 0);
        Task slow = server.addTask("ann", P + "L4/", 5, 0);
        ActivityController<GetdiamondsActivity> c = open(startSignedIn("kim"));
        GetdiamondsActivity s = c.get();
        // kim starts at 10 and the like earns +2, giving 12. The second task gets Next with no
        // HTML, earns nothing and stays not ready.
        assertEquals("+2 поставьте лайк на публикацию", shown(s, task.publication));
        assertEquals("Мои алмазы: 10", text(s, R.id.mydiamonds_cnt));
        page(s, like(true));
        shown(s, slow.publication);
        // "Next" again, and the page has not sent its HTML before the delay is over
        click(s, R.id.button_Next);
        idle(3);
        awaitEnd(s);
        leave(c, 12);
        assertEquals(1, task.ready);
        assertEquals(0, slow.ready);
        assertEquals(12, server.user("kim").diamonds);
    }

    /** get_data_task skips own and closed tasks; a done task is skipped after a restart; an undone one gives nothing. */
    @Test
    public void tasksComeByIndexAndDoneOnesStaySkipped() {
        server.addTask("lee", P + "own/", 5, 0);
        // lee's own task and the finished one are never served, so L2 is the first task shown.
        server.addTask("ann", P + "done/", 1, 0).ready = 1;
        Task liked = server.addTask("ann", P + "L2/", 5, 0);
        Task fol = server.addTask("bo", "https://www.instagram.com/bo/", 5, 1);
        MainActivity main = startSignedIn("lee");
        ActivityController<GetdiamondsActivity> c = open(main);
        assertEquals("+2 поставьте лайк на публикацию", shown(c.get(), liked.publication));
        page(c.get(), like(true));
        assertEquals("+3 нажмите кнопку Подписаться", shown(c.get(), fol.publication));
        // With neither flag set, the follow earns nothing, the task stays open and the list ends.
        page(c.get(), follow(false, false));
        awaitEnd(c.get());
        assertEquals(0, fol.ready);
        leave(c, 12);
        // The liked publication is kept under SKIPPED in the default preferences, so a new screen
        // starts at the follow task.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getString("SKIPPED", "").contains(liked.publication));

        c = open(main);
        GetdiamondsActivity s = c.get();
        assertEquals("Мои алмазы: 12", text(s, R.id.mydiamonds_cnt));
        assertEquals("+3 нажмите кнопку Подписаться", shown(s, fol.publication));
        // A pending request counts: +3 gives 15 and marks the task done.
        page(s, follow(false, true));
        awaitEnd(s);
        leave(c, 15);
        assertEquals(1, fol.ready);
        assertEquals(1, liked.ready);
        assertEquals(15, server.user("lee").diamonds);
    }

    /** One diamond per BONUS_MOD cycle, DIV_MODIFIER_BROKEN at most; DIV_MODIFIER_UPDATE syncs on the screen. */
    @Test
    public void timerCyclesAreCappedAndTheUpdateLimitSyncs() {
        server.settings.put("DIV_MODIFIER_UPDATE", "7");
        Task task = server.addTask("ann", P + "L3/", 5, 0);
        GetdiamondsActivity s = open(startSignedIn("max")).get();
        shown(s, task.publication);
        // 30 seconds give one diamond, making 11. 600 more seconds stop at 15, five above the
        // start. The server still holds 10 while the gain is under 7. The like brings the gain to
        // 7, so 17 is synced without leaving the screen.
        idle(30);
        assertEquals("Мои алмазы: 11", text(s, R.id.mydiamonds_cnt));
        idle(600);
        assertEquals("Мои алмазы: 15", text(s, R.id.mydiamonds_cnt));
        assertEquals(10, server.user("max").diamonds);
        page(s, like(true));
        await(() -> WelcomeActivity.MY_DIAMONDS == 17);
        assertEquals(17, server.user("max").diamonds);
        awaitEnd(s);
    }

    /** add_diamonds credits only the number that the app's hash carries. */
    @Test
    public void addDiamondsTakesOnlyTheNumberInTheHash() throws Exception {
        server.user("ned").diamonds = 4;
        // 21 sent with a hash built for 12 gets "0" and no change. 12 with the same hash is added
        // to 4, and the reply 16 is the new total.
        assertEquals("0", addDiamonds("21", GetdiamondsActivity.generateHash(12)));
        assertEquals(4, server.user("ned").diamonds);
        assertEquals("16", addDiamonds("12", GetdiamondsActivity.generateHash(12)));
    }

    private static String addDiamonds(String diamonds, String hash) throws Exception {
        // The form body goes straight to the server, without the other fields the app sends.
        HttpURLConnection http = (HttpURLConnection) new URL("http://backend.example/app/diamonds.php").openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(("action=add_diamonds&id_inst=ned&diamonds=" + diamonds + "&hash=" + hash)
                .getBytes(StandardCharsets.UTF_8));
        return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void demoOpensFailAndABannedUserIsRefused() {
        server.settings.put("FULL_APP", "0");
        // In the demo, the diamonds icon opens failActivity; a banned user tapping the caption
        // gets a snackbar and no new screen.
        MainActivity demo = startSignedIn("ola");
        click(demo, R.id.img_getdiamonds);
        next(demo, failActivity.class);

        server.settings.put("FULL_APP", "1");
        server.user("pia").ban = true;
        MainActivity main = startSignedIn("pia");
        click(main, R.id.text_getdiamonds);
        assertEquals("Возможность временно недоступна!", snack(main));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
