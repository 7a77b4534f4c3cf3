/*
 * Tests TasksActivity, the signed-in user's task list loaded through get_tasks. It checks the
 * subtitle count, each row's fields and ready marker, the rate dialog and its two buttons,
 * deleting a row after a snackbar confirmation, the empty view, and opening a task full-screen.
 * Tasks go straight into AppServer through addTask, which dates them today at 12:00. The field
 * before records the dialog that is latest after sign-in, and rateDialog waits for a newer one.
 */
package app.bratator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 8: my tasks, their deletion, the rate dialog and the full-screen view. */
public class TasksTest extends AppTest {

    /**
     * The latest AlertDialog right after sign-in, such as the gift dialog; any later dialog is
     * taken to be the rate dialog.
     */
    private AlertDialog before;

    /**
     * Records before ahead of the click, so that a dialog shown by TasksActivity can be told apart
     * from the sign-in dialogs.
     */
    private TasksActivity open(String name) {
        MainActivity main = startSignedIn(name);
        before = ShadowAlertDialog.getLatestAlertDialog();
        click(main, R.id.text_mytasks);
        return next(main, TasksActivity.class);
    }

    /**
     * Null while the toolbar has no subtitle, which makes await keep waiting until the list has
     * loaded.
     */
    private static String subtitle(TasksActivity tasks) {
        CharSequence s = ((Toolbar) tasks.findViewById(R.id.toolbar)).getSubtitle();
        return s == null ? null : s.toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Populates the ListView's rows so that getChildAt, getCount and performItemClick see them.
     */
    private static ListView rows(TasksActivity tasks) {
        ListView list = tasks.findViewById(R.id.listView);
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * The lambda yields null until a dialog other than before appears, so await returns the rate
     * dialog itself.
     */
    private AlertDialog rateDialog() {
        return await(() -> ShadowAlertDialog.getLatestAlertDialog() != before ? ShadowAlertDialog.getLatestAlertDialog() : null);
    }

    /**
     * The empty view counts as shown only when both the sad icon and the no-tasks text are
     * visible.
     */
    private static boolean empty(TasksActivity tasks) {
        return tasks.findViewById(R.id.sad_icon).getVisibility() == View.VISIBLE
                && tasks.findViewById(R.id.txt_noTasks).getVisibility() == View.VISIBLE;
    }

    /**
     * Counts recorded forms with the given action; requests holds every form that AppServer
     * received, whatever it answered.
     */
    private long asked(String action) {
        return server.requests.stream().filter(r -> action.equals(r.get("action"))).count();
    }

    /**
     * Clicks the row, idles the main looper so that the confirmation snackbar shows, presses its
     * action, then expects the success snackbar.
     */
    private void deleteRow(TasksActivity tasks, int position) {
        shadowOf(rows(tasks)).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
        tasks.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertSnack(tasks, "Задание успешно удалено!");
    }

    @Test
    public void listShowsOwnTasksRateGoesToStoreIconOpensFullScreen() {
        // ann gets a likes task (type 0) of 5 with all 5 done and a followers task (type 1) of 3;
        // the third task belongs to another user and must not be listed.
        server.addTask("ann", "https://www.instagram.com/p/AAA/", 5, 0).ready = 5;
        server.addTask("ann", "https://www.instagram.com/p/BBB/", 3, 1);
        server.addTask("other", "https://www.instagram.com/p/CCC/", 4, 0);
        TasksActivity tasks = open("ann");
        // Two tasks are counted because get_tasks returns only tasks whose owner equals the
        // id_inst sent.
        assertEquals("Всего заданий: 2", await(() -> subtitle(tasks)));
        ListView list = rows(tasks);
        assertEquals(2, list.getChildCount());
        View likes = list.getChildAt(0), folls = list.getChildAt(1);
        assertEquals("Получено лайков", text(likes, R.id.txt_typeTask));
        assertEquals("Получено подписчиков", text(folls, R.id.txt_typeTask));
        // Ready and finish counts per row: 5 of 5 likes, then 0 of 3 followers.
        assertEquals("5 5 0 3", text(likes, R.id.txt_readyCNT) + " " + text(likes, R.id.txt_finishCNT) + " "
                + text(folls, R.id.txt_readyCNT) + " " + text(folls, R.id.txt_finishCNT));
        // The date is today's, set by addTask, followed by its fixed time 12:00 in parentheses.
        assertEquals(server.tasks.get(1).date + " (12:00)", text(folls, R.id.txt_dateTime));
        // The ready marker is visible only on the task whose ready has reached finish.
        assertEquals(View.VISIBLE, likes.findViewById(R.id.imageReady).getVisibility());
        assertEquals(View.INVISIBLE, folls.findViewById(R.id.imageReady).getVisibility());
        assertFalse(empty(tasks));

        // Yes opens the store page, sends no_more_rate (which sets user.rate on the server) and
        // closes the dialog.
        rateDialog().findViewById(R.id.button_rateYes).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=app.bratator",
                shadowOf(tasks).getNextStartedActivity().getDataString());
        await(() -> server.user("ann").rate);
        assertFalse(rateDialog().isShowing());

        // Tapping the task icon opens the publication full-screen and shows ready and finish as 5
        // of 5.
        likes.findViewById(R.id.imageIcon).performClick();
        TaskFullScreenActivity full = next(tasks, TaskFullScreenActivity.class);
        assertEquals("https://www.instagram.com/p/AAA/", ((WebView) full.findViewById(R.id.webFullScreen)).getUrl());
        assertEquals("Выполнено 5 из 5", ((TextView) full.findViewById(R.id.text_desc_full_3)).getText().toString());
    }

    @Test
    public void rateNoOnlyClosesAndYesDeletesOnServerAndInListUntilEmpty() {
        server.addTask("bea", "https://www.instagram.com/p/DDD/", 2, 0);
        server.addTask("bea", "https://www.instagram.com/p/EEE/", 6, 1);
        TasksActivity tasks = open("bea");
        await(() -> subtitle(tasks));
        AlertDialog rate = rateDialog();
        // No only closes the dialog: no activity starts, no no_more_rate is sent and rate stays
        // false.
        rate.findViewById(R.id.button_rateNo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rate.isShowing());
        assertNull(shadowOf(tasks).getNextStartedActivity());
        assertEquals(0, asked("no_more_rate"));
        assertFalse(server.user("bea").rate);

        // Deleting row 1 removes the EEE task on the server through del_task and from the list,
        // leaving DDD, with finish 2, as the only row and a count of 1.
        deleteRow(tasks, 1);
        assertEquals(1, server.tasks.size());
        assertEquals("https://www.instagram.com/p/DDD/", server.tasks.get(0).publication);
        assertEquals(1, rows(tasks).getCount());
        assertEquals("Всего заданий: 1", subtitle(tasks));
        assertEquals("2", text(rows(tasks).getChildAt(0), R.id.txt_finishCNT));
        assertFalse(empty(tasks));

        // Deleting the last row empties both the server and the list, and the empty view appears.
        deleteRow(tasks, 0);
        assertTrue(server.tasks.isEmpty());
        assertEquals(0, rows(tasks).getCount());
        assertTrue(empty(tasks));
    }

    @Test
    public void noTasksOrDemoShowTheEmptyView() throws InterruptedException {
        // With no tasks the subtitle shows the general title, the empty view appears, no rate
        // dialog follows and get_tasks was requested once.
        TasksActivity tasks = open("cid");
        await(() -> "Список всех заданий".equals(subtitle(tasks)));
        assertTrue(empty(tasks));
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, asked("get_tasks"));

        // With FULL_APP 0 the screen shows the empty view even though cid now has a task.
        server.settings.put("FULL_APP", "0");
        server.addTask("cid", "https://www.instagram.com/p/FFF/", 2, 0);
        TasksActivity demo = open("cid");
        assertTrue(empty(demo));
        // Half a second and an idle loop give any late request time to arrive; the count staying
        // at 1 shows that this screen did not ask for tasks.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, asked("get_tasks"));
    }
}
