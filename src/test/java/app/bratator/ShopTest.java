/*
 * Tests the diamond shop BY_Activity: opening it from either main-screen control, buying the first
 * pack while Store answers unpaid or paid, and a shop closed by OPEN_SHOP.
 */
package app.bratator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;

import app.bratator.billing.Store;

/** Job 10: the shop. */
public class ShopTest extends AppTest {

    /**
     * Store keeps its answer in a static field, so it is reset after each test to let the next
     * test start unpaid.
     */
    @After
    public void unpaid() {
        Store.setPaid(false);
    }

    /**
     * Populates the list's rows so that row 0 exists before the click that buys it.
     */
    private static void buyFirstPack(BY_Activity shop) {
        ListView packs = shop.findViewById(R.id.list_packs);
        shadowOf(packs).populateItems();
        shadowOf(packs).performItemClick(0);
    }

    @Test
    public void unpaidPurchaseLeavesTheBalance() {
        MainActivity main = startSignedIn("erin");
        click(main, R.id.text_morediamonds);
        BY_Activity shop = next(main, BY_Activity.class);
        assertEquals("Мои алмазы: 10", ((TextView) shop.findViewById(R.id.text_by_diamonds)).getText().toString());
        buyFirstPack(shop);
        assertEquals("Покупка не состоялась!", snack(shop));
        assertEquals(10, server.user("erin").diamonds);
    }

    @Test
    public void paidPurchaseCreditsThePack() {
        MainActivity main = startSignedIn("fay");
        click(main, R.id.img_morediamonds);
        BY_Activity shop = next(main, BY_Activity.class);
        Store.setPaid(true);
        buyFirstPack(shop);
        // The first pack adds 100 diamonds, taking the starting 10 to 110, and the shop's header
        // label shows the new total.
        assertEquals("Получено +100 алмазов", snack(shop));
        assertEquals(110, server.user("fay").diamonds);
        assertEquals("Мои алмазы: 110", ((TextView) shop.findViewById(R.id.text_by_diamonds)).getText().toString());
    }

    @Test
    public void closedShopSaysSo() {
        server.settings.put("OPEN_SHOP", "0");
        MainActivity main = startSignedIn("gus");
        click(main, R.id.text_morediamonds);
        // With OPEN_SHOP 0 the shop control only shows a snackbar and starts no activity.
        assertEquals("Временно недоступно!\nПопробуйте немного позже", snack(main));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
