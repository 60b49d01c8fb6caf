/*
 * Checks the screen that shows the user's performances in a WebView. With a valid login it loads
 * the performances page carrying the activities token; with a token that is not a JWT it shows the
 * invalid-session dialog and closes after OK.
 */
package net.sollero.polimirun.event;

import static net.sollero.polimirun.TestSupport.until;
import static net.sollero.polimirun.TestSupport.waitForDialog;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebView;

import net.sollero.polimirun.AppTestCase;
import net.sollero.polimirun.MyApplication;
import net.sollero.polimirun.R;
import net.sollero.polimirun.TestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class UserActivitiesActivityTest extends AppTestCase {

    @Test
    public void loadsThePerformancesPageWithTheActivitiesToken() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        TestSupport.logIn(c, "anna.rossi@example.com", "Corsa2024");
        UserActivitiesActivity activity = Robolectric.buildActivity(UserActivitiesActivity.class).setup().get();
        WebView page = activity.findViewById(R.id.wv_activities);
        until("the performances page", () -> shadowOf(page).getLastLoadedUrl() != null);
        String token = MyApplication.getTokenActivities(c);
        // Percent-decoded, the expected tail reads "#/performances/all&token=" followed by the
        // activities token stored at login.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("%23%2Fperformances%2Fall&token=" + token));
    }

    @Test
    public void aRefusedTokenShowsTheErrorAndClosesTheScreen() throws Exception {
        // No login runs in this test, so the backend is started by hand and a malformed token is
        // stored in place of a real one.
        TestSupport.startBackend();
        MyApplication.setToken(RuntimeEnvironment.getApplication(), "not.a.jwt");
        UserActivitiesActivity activity = Robolectric.buildActivity(UserActivitiesActivity.class).setup().get();
        waitForDialog("Your session is not valid.");
        TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
