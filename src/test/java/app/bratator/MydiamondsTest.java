/*
 * Tests the diamonds screen opened from the main screen: the balance and the user's own promo
 * code, copying and sharing that code, and entering a friend's code through a dialog. The expected
 * snackbars for unknown, repeated and same-day codes match AppServer's enter_promo answers 0, 1
 * and 3, and success matches answer 2. Empty and own codes are expected to be refused before any
 * of those answers matter.
 */
package app.bratator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 4: my diamonds, the own promo code and a friend's. */
public class MydiamondsTest extends AppTest {

    /**
     * Signs in, taps the diamonds counter on MainActivity and returns the MydiamondsActivity that
     * it starts.
     */
    private MydiamondsActivity open(String username) {
        MainActivity main = startSignedIn(username);
        click(main, R.id.text_mydiamonds);
        return next(main, MydiamondsActivity.class);
    }

    /**
     * Opens the promo dialog, types the code into its view and presses the positive button; the
     * latest AlertDialog is taken to be the dialog just opened.
     */
    private static void enterPromo(MydiamondsActivity screen, String code) {
        click(screen, R.id.text_enter_promo_1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void balanceCodeCopyAndShareOnce() {
        MydiamondsActivity screen = open("me");
        String code = WelcomeActivity.MY_PROMOCODE;
        // The user's own code is expected to be one to ten capital letters.
        assertTrue(code.matches("[A-Z]{1,10}"));
        assertEquals("10", ((TextView) screen.findViewById(R.id.text_mydiamondsCNT)).getText().toString());
        assertEquals(code, ((TextView) screen.findViewById(R.id.text_mypromocode)).getText().toString());

        click(screen, R.id.img_copyPromo);
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Both share controls are used; each sends no_more_share.
        click(screen, R.id.text_share_1);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(code));
        click(screen, R.id.img_share);
        // The server adds BONUS_SHARE only while user.share is false, so two share requests pay
        // once, taking the balance from 10 to the 30 that the test expects.
        await(() -> server.requests.stream().filter(r -> "no_more_share".equals(r.get("action"))).count() == 2);
        assertEquals(30, server.user("me").diamonds);
    }

    @Test
    public void friendsCodeIsCheckedHereThenByTheServer() {
        server.user("friend").promocode = "FRIEND1";
        server.user("other").promocode = "OTHER22";
        MydiamondsActivity screen = open("me");
        enterPromo(screen, "");
        assertSnack(screen, "Вы не ввели промокод!");
        // The user's own code typed in lower case is still recognised as their own.
        enterPromo(screen, WelcomeActivity.MY_PROMOCODE.toLowerCase());
        assertSnack(screen, "Это ваш промокод!");
        enterPromo(screen, "NOSUCHCODE1");
        assertSnack(screen, "Такого промокода не существует!");

        // enter_promo compares codes exactly, so this succeeds only because the app sends friend1
        // as FRIEND1; the bonus is added to me (10 to 25) and both to the friend's diamonds and
        // prize.
        enterPromo(screen, "friend1");
        assertSnack(screen, "Промокод введен успешно!\nПолучено +15 алмазов");
        assertEquals("25", ((TextView) screen.findViewById(R.id.text_mydiamondsCNT)).getText().toString());
        assertEquals(25, server.user("me").diamonds);
        assertEquals(15, server.user("friend").prize);

        // A code already entered gets answer 1; the entered check comes before the same-day check.
        enterPromo(screen, "FRIEND1");
        assertSnack(screen, "Уже вводили этот промокод!");
        // OTHER22 is a valid new code, but a code was already accepted today, so the answer is 3
        // and the balance stays 25.
        enterPromo(screen, "OTHER22");
        assertSnack(screen, "Сегодня вы вводили промокод!");
        assertEquals(25, server.user("me").diamonds);
    }
}
