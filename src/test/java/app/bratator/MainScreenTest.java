/*
 * Drives the main screen with Robolectric against the in-process AppServer held in server: the
 * daily gift dialog and then the ad dialog, a one-time prize and the outdated-version notice, a
 * user answer with too few fields that sends the app back to WelcomeActivity, and the support
 * form. Each test first signs in with startSignedIn. It then relaunches, clicks or swaps the HTTP
 * proxy, and checks dialogs, snackbars and server state. Entries put into server.settings before
 * sign-in reach the app through get_settings. WelcomeActivity's static fields such as MY_DIAMONDS
 * hold the balance the app last read.
 */
package app.bratator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Job 2 (the main screen) and job 9 (support). */
public class MainScreenTest extends AppTest {

    /**
     * Reads a text view from the most recently shown AlertDialog, so it only finds the gift or ad
     * text while that dialog is the latest one.
     */
    private static String dialogText(int id) {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(id)).getText().toString();
    }

    /**
     * Starts WelcomeActivity afresh and follows it to MainActivity, the path of a second launch by
     * a saved user; the server keeps its user records between launches.
     */
    private static MainActivity launchAgain() {
        return next(Robolectric.buildActivity(WelcomeActivity.class).setup().get(), MainActivity.class);
    }

    @Test
    public void giftOnceADayThenTheAd() {
        // REK_SHOW 1 lets the ad dialog appear; it must be set before sign-in so that get_settings
        // carries it.
        server.settings.put("REK_SHOW", "1");
        // Registers Picasso's content provider, which Robolectric does not install by itself.
        Robolectric.setupContentProvider(PicassoProvider.class);
        startSignedIn("me");
        // The first get_user of the day answers gift 1 and adds BONUS_GIFT to the new user's 0
        // diamonds, which the test expects to give 10.
        assertEquals("Подарок 10 алмазов!", dialogText(R.id.textBonusCap));
        assertEquals(10, WelcomeActivity.MY_DIAMONDS);

        // The gift dialog is kept so that the wait below can tell when a different dialog, the ad,
        // has replaced it as the latest.
        AlertDialog gift = ShadowAlertDialog.getLatestAlertDialog();
        launchAgain();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != gift);
        assertEquals("Попробуйте наше новое приложение!", dialogText(R.id.text_rek));
        // Still 10: the second get_user finds lastLaunch equal to today, so it adds no gift.
        assertEquals(10, server.user("me").diamonds);
    }

    @Test
    public void prizeOnceThenOutdatedVersion() {
        // get_user reports a stored prize once, then resets it to 0.
        server.user("me").prize = 15;
        assertSnack(startSignedIn("me"), "Получено +15 призовых алмазов");

        // A required version above the app's own (2.6, as StartTest expects) makes the next launch
        // show the outdated notice.
        server.settings.put("UPDATE_VER", "2.7");
        MainActivity main = launchAgain();
        assertSnack(main, "У вас устаревшая версия приложения!");
        // The prize was handed out by the first launch, so the second get_user returned 0 and left
        // it at 0.
        assertEquals(0, server.user("me").prize);
    }

    @Test
    public void aShortUserAnswerSendsBackToTheStart() throws Exception {
        startSignedIn("me");
        // A second HTTP server on a free port answers every request, get_settings included, with
        // three star-separated fields, fewer than the eight that get_user returns.
        HttpServer older = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        older.createContext("/", exchange -> {
            byte[] answer = "1*7*0".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        older.start();
        // Pointing http.proxyPort here sends the app's next plain HTTP requests to this server
        // instead of AppServer; the proxy host stays 127.0.0.1.
        System.setProperty("http.proxyPort", String.valueOf(older.getAddress().getPort()));
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Waits until MainActivity starts another activity and then checks that it is
            // WelcomeActivity.
            Intent back = await(() -> shadowOf(main).getNextStartedActivity());
            assertEquals(WelcomeActivity.class.getName(), back.getComponent().getClassName());
        } finally {
            older.stop(0);
        }
        // MY_DIAMONDS still holds the 10 from the first sign-in, so the short answer did not
        // change the stored balance.
        assertEquals(10, WelcomeActivity.MY_DIAMONDS);
    }

    @Test
    public void supportMessageChecksSendsOnceAndMainShowsTheResult() {
        MainActivity main = startSignedIn("me");
        shadowOf(main).clickMenuItem(R.id.action_contactus);
        SupportActivity support = next(main, SupportActivity.class);
        EditText question = support.findViewById(R.id.edit_Question), email = support.findViewById(R.id.edit_yourEmail);
        click(support, R.id.button_Send);
        assertSnack(support, "Введите текст обращения!");
        question.setText("Не начислились алмазы");
        click(support, R.id.button_Send);
        assertSnack(support, "Вы не указали ваш E-mail");
        email.setText("me@mail");
        click(support, R.id.button_Send);
        assertSnack(support, "Укажите корректный E-mail");
        email.setText("me@mail.example");
        click(support, R.id.button_Send);
        // The activity finishing marks a successful send, after which the new_message form is the
        // first entry in server.messages.
        await(support::isFinishing);
        assertEquals("Не начислились алмазы", server.messages.get(0).get("message"));
        assertEquals("me@mail.example", server.messages.get(0).get("email"));

        // Once main is shown again, advancing the main looper by 500 ms runs the work MainActivity
        // posted on its return, which shows the result snackbar.
        reshow(main);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertSnack(main, "Cообщение отправлено!\nМы свяжемся с вами по E-mail");

        shadowOf(main).clickMenuItem(R.id.action_contactus);
        SupportActivity again = next(main, SupportActivity.class);
        ((EditText) again.findViewById(R.id.edit_Question)).setText("Ещё вопрос");
        click(again, R.id.button_Send);
        // A second question is refused on the device once a message has been sent, and the server
        // still holds a single message.
        assertSnack(again, "Уже обращались в техподдержку!\nДождитесь ответа на E-mail");
        assertEquals(1, server.messages.size());
    }
}
