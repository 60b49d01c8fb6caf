/*
 * Covers the forgotten-password flow end to end against the test backend. A helper signs up a
 * fresh user through the network layer, logs out, asks for a reset from the login screen and
 * fetches the link the backend mailed. Opening that link through the package manager leads to a
 * new-password form. Tests check the empty-email dialog, that a link sets the password and logs in
 * and then no longer works, that mismatched passwords are refused, and the broadcasts of the task
 * that checks a reset link.
 */
package net.sollero.polimirun.login.reset;

import static net.sollero.polimirun.TestSupport.lastMailedLink;
import static net.sollero.polimirun.TestSupport.until;
import static net.sollero.polimirun.TestSupport.waitForDialog;
import static net.sollero.polimirun.TestSupport.waitForStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sollero.polimirun.MyApplication;
import net.sollero.polimirun.MyUtility;
import net.sollero.polimirun.AppTestCase;
import net.sollero.polimirun.R;
import net.sollero.polimirun.TestSupport;
import net.sollero.polimirun.event.ListEventsActivity;
import net.sollero.polimirun.login.LoginActivity;
import net.sollero.polimirun.login.reset.new_password.FragmentNewRequestPassword;
import net.sollero.polimirun.login.reset.new_password.FragmentUpdatePassword;
import net.sollero.polimirun.login.reset.new_password.ResetPasswordActivity;
import net.sollero.polimirun.web.NAServerManager;
import net.sollero.polimirun.web.TaskOperation;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class PasswordResetTest extends AppTestCase {
    /**
     * nanoTime gives each test instance its own address, so sign-ups made in different tests do
     * not run into an already registered email.
     */
    private final String email = "reset." + System.nanoTime() + "@example.com";

    @Before
    public void startBackend() throws Exception {
        TestSupport.startBackend();
    }

    /**
     * The email typed here reaches the request screen through the intent the login screen starts,
     * so the request screen's button can be tapped without typing it again.
     */
    private void requestResetFromLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        login.findViewById(R.id.recoverPassword).performClick();
        Intent request = waitForStartedActivity(login, ResetPasswordRequestActivity.class);
        ResetPasswordRequestActivity screen = Robolectric.buildActivity(ResetPasswordRequestActivity.class, request).setup().get();
        screen.findViewById(R.id.recoverPassword).performClick();
        waitForStartedActivity(screen, ResetPasswordSendConfirmActivity.class);
    }

    /**
     * Resolves the link as the system would and requires ResetPasswordActivity to be the first
     * match, so the manifest's link handling is tested too; an empty match list fails on get(0).
     */
    private static ActivityController<ResetPasswordActivity> openLink(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        List<ResolveInfo> handlers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view, 0);
        assertEquals(ResetPasswordActivity.class.getName(), handlers.get(0).activityInfo.name);
        return Robolectric.buildActivity(ResetPasswordActivity.class, view).setup();
    }

    /**
     * Returns the fragment the reset screen placed in its content container, or null while there
     * is none yet.
     */
    private static Fragment shown(ResetPasswordActivity activity) {
        return activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Signs up through the app, asks for a reset from the login screen and gives the mailed link. */
    private String mailedLink() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // Both consents are given as accepted, as a sign-up needs them.
        Map<String, Boolean> accepted = new HashMap<>();
        accepted.put("accept1", true);
        accepted.put("privacy", true);
        NAServerManager.NARegistration(c, email, "First2024", "First2024", "en",
                "Rita", "Verdi", null, "1990/01/01", accepted, null);
        // Sign-up runs asynchronously; a stored auth token is the sign that it has finished.
        until("the sign-up", () -> MyApplication.getAuthToken(c) != null);
        // The auth data is cleared so the reset is asked for as a logged-out user, as it would be
        // from the login screen.
        MyApplication.removeAuthData(c);
        requestResetFromLogin();
        return lastMailedLink(email);
    }

    private static void submitNewPassword(ResetPasswordActivity reset, String password, String retyped) {
        // The form only appears after an asynchronous step, so the fragment is awaited before its
        // fields are filled.
        until("the new-password form", () -> shown(reset) instanceof FragmentUpdatePassword);
        View form = shown(reset).getView();
        ((EditText) form.findViewById(R.id.new_password)).setText(password);
        ((EditText) form.findViewById(R.id.retype_password)).setText(retyped);
        form.findViewById(R.id.recoverPassword).performClick();
    }

    @Test
    public void emptyEmailShowsItsDialog() {
        ResetPasswordRequestActivity screen = Robolectric.buildActivity(ResetPasswordRequestActivity.class,
                new Intent().putExtra("email", "")).setup().get();
        screen.findViewById(R.id.recoverPassword).performClick();
        assertEquals(screen.getString(R.string.empty_email), TestSupport.dialogMessage());
    }

    @Test
    public void mailedLinkSetsTheNewPasswordAndLogsInThenStopsWorking() throws Exception {
        String link = mailedLink();
        ActivityController<ResetPasswordActivity> controller = openLink(link);
        ResetPasswordActivity reset = controller.get();
        submitNewPassword(reset, "Second2024", "Second2024");
        waitForStartedActivity(reset, ListEventsActivity.class);
        assertTrue(MyUtility.isValidToken(reset, MyApplication.getAuthToken(reset)));
        // The event list opens in a new, cleared task: this screen goes.
        controller.pause().stop().destroy();

        // The same link, once used, now leads to the form for asking a new link, and its resend
        // button goes back to the confirmation screen.
        ResetPasswordActivity again = openLink(link).get();
        until("the new-request screen", () -> shown(again) instanceof FragmentNewRequestPassword);
        shown(again).getView().findViewById(R.id.button_resend).performClick();
        waitForStartedActivity(again, ResetPasswordSendConfirmActivity.class);
    }

    @Test
    public void mismatchedPasswordsAreRefused() throws Exception {
        ResetPasswordActivity reset = openLink(mailedLink()).get();
        submitNewPassword(reset, "Second2024", "Second2025");
        // The mismatch is caught by the form itself, so the dialog can be read without waiting on
        // the network.
        assertEquals(reset.getString(R.string.warning_password_mismatch), TestSupport.dialogMessage());
    }

    @Test
    public void checkingAResetUrlBroadcastsItAndABadUrlFailsWithoutRequest() throws Exception {
        String link = mailedLink();
        Context c = RuntimeEnvironment.getApplication();
        List<Intent> got = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        };
        // One receiver listens for both actions, so got records them in the order they arrive.
        IntentFilter filter = new IntentFilter(MyApplication.ACTION_CHECK_URL_RESET_PASS);
        filter.addAction(TaskOperation.ACTION_DONE);
        LocalBroadcastManager.getInstance(c).registerReceiver(receiver, filter);

        // A valid link gives two broadcasts in this order: the link echoed under reset_token, then
        // ACTION_DONE with a true result.
        new TaskOperation(c, TaskOperation.TASK_REQUEST_TOKEN_RESET).execute(link);
        until("the check", () -> got.size() == 2);
        assertEquals(link, got.get(0).getStringExtra("reset_token"));
        assertTrue(got.get(1).getBooleanExtra(TaskOperation.EXTRA_RESULT, false));

        got.clear();
        // A string that is not a URL gives only ACTION_DONE, with a false result and no check
        // broadcast before it.
        new TaskOperation(c, TaskOperation.TASK_REQUEST_TOKEN_RESET).execute("not a url");
        until("the failure", () -> got.size() == 1);
        assertEquals(TaskOperation.ACTION_DONE, got.get(0).getAction());
        assertFalse(got.get(0).getBooleanExtra(TaskOperation.EXTRA_RESULT, true));
    }
}
