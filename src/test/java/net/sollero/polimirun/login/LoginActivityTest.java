/*
 * Tests the login screen in two parts. Local checks of email and password show a dialog and send
 * nothing. A round trip to the test backend shows the server's message for a wrong password, and
 * for the right one stores the user's data and opens the event list.
 */
package net.sollero.polimirun.login;

import static net.sollero.polimirun.TestSupport.dialogMessage;
import static net.sollero.polimirun.TestSupport.pendingRequests;
import static net.sollero.polimirun.TestSupport.waitForDialog;
import static net.sollero.polimirun.TestSupport.waitForStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import net.sollero.polimirun.MyApplication;
import net.sollero.polimirun.MyUtility;
import net.sollero.polimirun.AppTestCase;
import net.sollero.polimirun.R;
import net.sollero.polimirun.TestSupport;
import net.sollero.polimirun.event.ListEventsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppTestCase {

    /**
     * Fills both fields, taps login and returns the dialog text, so each call in a test reports
     * the dialog opened by its own tap.
     */
    private String submit(LoginActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login).performClick();
        return dialogMessage();
    }

    @Test
    public void eachMissingOrBadFieldShowsItsDialogAndSendsNothing() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // The checks run in this order: empty email, malformed email, then empty password. Each
        // call keeps the other field valid, so only one check can fail at a time.
        assertEquals(activity.getString(R.string.empty_email), submit(activity, "", "Corsa2024"));
        assertEquals(activity.getString(R.string.email_not_valid), submit(activity, "anna.rossi", "Corsa2024"));
        assertEquals(activity.getString(R.string.empty_pwd), submit(activity, "anna.rossi@example.com", ""));

        // None of the three taps put a request in flight, and the loading animation stayed hidden
        // throughout.
        assertEquals(0, pendingRequests(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loadingAnimation).getVisibility());
    }

    @Test
    public void registeredUserLogsInAndWrongPasswordShowsServerMessage() throws Exception {
        TestSupport.startBackend();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        submit(activity, "anna.rossi@example.com", "Wrong2024");
        // The dialog text comes from the server's answer, not from a local check, which is why the
        // backend is started first.
        waitForDialog("Wrong email or password.");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loadingAnimation).getVisibility());

        submit(activity, "anna.rossi@example.com", "Corsa2024");
        waitForStartedActivity(activity, ListEventsActivity.class);
        // Values stored from the backend's stub answer for this user: user id 1 and tracking
        // activity id 1001; the token must also pass the app's own validity check.
        assertEquals(1, MyApplication.getUserID(activity));
        assertTrue(MyUtility.isValidToken(activity, MyApplication.getAuthToken(activity)));
        assertEquals("anna.rossi@example.com", MyApplication.getUserEmail(activity));
        assertEquals(1001, MyApplication.getTrackActivityID(activity));
    }
}
