package app.bratator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;

/** Job 1: a blocked user stops at the start (a class of its own: the flag lasts as long as the process). */
public class BlockedUserTest extends AppTest {

    @Test
    public void blockedUserStaysAtTheStart() {
        server.user("carl").block = true;
        MainActivity main = startSignedIn("carl");
        WelcomeActivity welcome = next(main, WelcomeActivity.class);
        await(() -> server.requests.stream().filter(r -> "get_settings".equals(r.get("action"))).count() == 2);
        assertEquals("Ваш аккаунт заблокирован!", await(() -> {
            String text = ((TextView) welcome.findViewById(R.id.text_welcome)).getText().toString();
            return text.startsWith("Ваш") ? text : null;
        }));
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }
}
