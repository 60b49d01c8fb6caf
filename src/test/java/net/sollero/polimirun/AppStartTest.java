/*
 * Robolectric checks of how the list screen handles the stored login at start: a missing login, an
 * expired token and a banned account each end at LoginActivity.
 */
package net.sollero.polimirun;

import static net.sollero.polimirun.TestSupport.dialogMessage;
import static net.sollero.polimirun.TestSupport.waitForStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import net.sollero.polimirun.event.ListEventsActivity;
import net.sollero.polimirun.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends AppTestCase {

    @Test
    public void launcherWithoutLoginOpensLogin() {
        // setup runs create, start and resume, so a redirect made in any of them is already
        // recorded.
        ListEventsActivity activity = Robolectric.buildActivity(ListEventsActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void expiredLoginIsClearedAndOpensLogin() {
        Context c = RuntimeEnvironment.getApplication();
        // exp 1000 becomes 1,000,000 ms after the epoch, long past, so isValidToken rejects an
        // otherwise well-formed token.
        String payload = Base64.encodeToString("{\"sub\":\"1\",\"exp\":1000}".getBytes(),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        MyApplication.setUserID(c, 1);
        MyApplication.setToken(c, "eyJhbGciOiJIUzI1NiJ9." + payload + ".c2lnbmF0dXJl");
        ListEventsActivity activity = Robolectric.buildActivity(ListEventsActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Besides the redirect, the stored token and user id must be cleared, and the user id then
        // reads back as 0.
        assertNull(MyApplication.getAuthToken(c));
        assertEquals(0, MyApplication.getUserID(c));
    }

    @Test
    public void bannedUserIsSentToLoginWhichShowsTheBan() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // This token is valid, so the redirect comes only after a network answer, which
        // waitForStartedActivity waits for.
        TestSupport.logIn(c, "banned.user@example.com", "Banned2024");
        ListEventsActivity list = Robolectric.buildActivity(ListEventsActivity.class).setup().get();
        Intent login = waitForStartedActivity(list, LoginActivity.class);
        assertNull(MyApplication.getAuthToken(c));

        // LoginActivity is started with the exact intent the list sent and must show the ban
        // dialog from it.
        Robolectric.buildActivity(LoginActivity.class, login).setup();
        assertEquals("Your account has been suspended for breaking the rules of the events.", dialogMessage());
    }
}
