package net.sollero.polimirun.login;

import static net.sollero.polimirun.TestSupport.dialogMessage;
import static net.sollero.polimirun.TestSupport.pendingRequests;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import net.sollero.polimirun.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private String submit(LoginActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login).performClick();
        return dialogMessage();
    }

    @Test
    public void eachMissingOrBadFieldShowsItsDialogAndSendsNothing() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertEquals(activity.getString(R.string.empty_email), submit(activity, "", "Corsa2024"));
        assertEquals(activity.getString(R.string.email_not_valid), submit(activity, "anna.rossi", "Corsa2024"));
        assertEquals(activity.getString(R.string.empty_pwd), submit(activity, "anna.rossi@example.com", ""));

        assertEquals(0, pendingRequests(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loadingAnimation).getVisibility());
    }
}
