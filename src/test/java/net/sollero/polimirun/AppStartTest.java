package net.sollero.polimirun;

import static net.sollero.polimirun.TestSupport.dialogMessage;
import static net.sollero.polimirun.TestSupport.waitForStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import net.sollero.polimirun.event.ListEventsActivity;
import net.sollero.polimirun.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends AppTestCase {

    @Test
    public void launcherWithoutLoginOpensLogin() {
        ListEventsActivity activity = Robolectric.buildActivity(ListEventsActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void bannedUserIsSentToLoginWhichShowsTheBan() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        TestSupport.logIn(c, "banned.user@example.com", "Banned2024");
        ListEventsActivity list = Robolectric.buildActivity(ListEventsActivity.class).setup().get();
        Intent login = waitForStartedActivity(list, LoginActivity.class);
        assertNull(MyApplication.getToken_2(c));

        Robolectric.buildActivity(LoginActivity.class, login).setup();
        assertEquals("Your account has been suspended for breaking the rules of the events.", dialogMessage());
    }
}
