/*
 * Exercises the sign-up screen against the test backend, which supplies the consent rows; 3 rows
 * are loaded before each test. The helpers fill the form, pick a birth date through the real date
 * dialog, toggle a row's consent switch and tap register. Tests cover the local warnings in the
 * order the form raises them, a successful sign-up that opens the event list, and the server's
 * message for a known email. They also check a screen that leaves and returns while its request is
 * in flight, and which page each consent row opens, in which language.
 */
package net.sollero.polimirun.login.registration;

import static net.sollero.polimirun.TestSupport.clickDialogButton;
import static net.sollero.polimirun.TestSupport.dialogMessage;
import static net.sollero.polimirun.TestSupport.until;
import static net.sollero.polimirun.TestSupport.waitForDialog;
import static net.sollero.polimirun.TestSupport.waitForStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Calendar;

import net.sollero.polimirun.MyApplication;
import net.sollero.polimirun.AppTestCase;
import net.sollero.polimirun.R;
import net.sollero.polimirun.TestSupport;
import net.sollero.polimirun.event.ListEventsActivity;
import net.sollero.polimirun.login.registration.privacy.PrivacyActivity;
import net.sollero.polimirun.login.registration.privacy.TermsActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class RegistrationActivityTest extends AppTestCase {
    /**
     * Kept so a test can drive the screen's lifecycle after setup.
     */
    private ActivityController<RegistrationActivity> controller;
    private RegistrationActivity activity;
    /**
     * Holds one child per consent item sent by the server, in the server's order.
     */
    private LinearLayout rows;

    @Before
    public void openWithServerPrivacyRows() throws Exception {
        TestSupport.startBackend();
        controller = Robolectric.buildActivity(RegistrationActivity.class).setup();
        activity = controller.get();
        rows = activity.findViewById(R.id.linearPrivacy);
        // The rows come from an asynchronous call, so every test starts only once all 3 are
        // present.
        until("the privacy rows", () -> rows.getChildCount() == 3);
    }

    private View row(int i) {
        return rows.getChildAt(i);
    }

    /**
     * Sets a fixed password and name, then picks a birth date yearsAgo years back and one day
     * earlier in the month, so the age is exactly yearsAgo completed years. With 17 the form
     * raises the age warning below; with 30 it passes.
     */
    private void fill(String email, int yearsAgo) {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText("Corsa2024");
        ((EditText) activity.findViewById(R.id.firstName)).setText("Carla");
        ((EditText) activity.findViewById(R.id.lastName)).setText("Bianchi");
        activity.findViewById(R.id.birthDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar birth = Calendar.getInstance();
        picker.updateDate(birth.get(Calendar.YEAR) - yearsAgo, birth.get(Calendar.MONTH), birth.get(Calendar.DAY_OF_MONTH) - 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the date set by the positive button reach the form before the next step reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The index follows the server's row order: 0 is the terms row, 1 the privacy policy.
     */
    private void accept(int i, boolean on) {
        ((Switch) row(i).findViewById(R.id.switch_privacy)).setChecked(on);
    }

    /**
     * Taps register and returns the text of the dialog that the tap opened.
     */
    private String register() {
        activity.findViewById(R.id.registration).performClick();
        return dialogMessage();
    }

    @Test
    public void checksTheFormThenRegistersAndOpensTheEventList() {
        assertEquals("I accept the terms of use",
                ((TextView) row(0).findViewById(R.id.text_privacy)).getText().toString());

        // A 17-year-old with an all-lowercase password gets the password warning first; the age
        // warning only appears once the password is fixed.
        fill("carla.bianchi@example.com", 17);
        ((EditText) activity.findViewById(R.id.password)).setText("corsacorsa");
        assertEquals(activity.getString(R.string.warning_password_insecure), register());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        ((EditText) activity.findViewById(R.id.password)).setText("Corsa2024");
        assertEquals(activity.getString(R.string.warning_birth_18), register());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        fill("carla.bianchi@example.com", 30);
        accept(0, true);
        // Only row 0 is accepted, so the warning appends the text of the missing row to the
        // generic message.
        assertEquals(activity.getString(R.string.warning_unchecked_privacy) + "the privacy policy", register());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // Rows 0 and 1 are enough: row 2 stays off and the sign-up still goes through.
        accept(1, true);
        register();
        waitForStartedActivity(activity, ListEventsActivity.class);
        // A new user id and token are stored; their values come from the backend, so the test only
        // checks that they were set.
        assertNotEquals(0, MyApplication.getUserID(activity));
        assertNotEquals(null, MyApplication.getAuthToken(activity));
    }

    @Test
    public void knownEmailShowsTheServerMessage() {
        fill("anna.rossi@example.com", 30);
        accept(0, true);
        accept(1, true);
        register();
        waitForDialog("This email is already registered.");
        // This screen hides its loading animation with GONE, while the login screen uses
        // INVISIBLE.
        assertEquals(View.GONE, activity.findViewById(R.id.loadingAnimation).getVisibility());
    }

    @Test
    public void leavingBeforeTheAnswerLetsTheFormBeSentAgain() {
        fill("dario.neri@example.com", 30);
        accept(0, true);
        accept(1, true);
        activity.findViewById(R.id.registration).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingAnimation).getVisibility());
        // Leaving and returning while the request is still unanswered must undo the busy state:
        // the button is enabled again and the animation is gone, so the form can be sent again.
        controller.pause().stop().start().resume();
        assertTrue(activity.findViewById(R.id.registration).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingAnimation).getVisibility());
    }

    /**
     * Reads the URL last loaded in the WebView with the privacy view id; the terms and privacy
     * screens share that id.
     */
    private static String loadedUrl(Activity screen) {
        return shadowOf((WebView) screen.findViewById(R.id.privacywebview)).getLastLoadedUrl();
    }

    @Test
    public void termsRowOpensTermsAndOtherRowsThePrivacyPolicy() {
        row(0).findViewById(R.id.text_privacy).performClick();
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());
        TermsActivity termsScreen = Robolectric.buildActivity(TermsActivity.class, terms).setup().get();
        // The terms page URL carries the preferred language as a path segment.
        assertEquals("https://www.tracking-service.example/en/terms", loadedUrl(termsScreen));

        // Changing the stored preference and building a new screen from the same intent gives the
        // Italian path; English is restored afterwards for the rest of the test.
        MyApplication.setPreferredLanguage(activity, "it");
        TermsActivity italian = Robolectric.buildActivity(TermsActivity.class, terms).setup().get();
        assertEquals("https://www.tracking-service.example/it/terms", loadedUrl(italian));
        MyApplication.setPreferredLanguage(activity, "en");

        row(2).findViewById(R.id.text_privacy).performClick();
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());
        PrivacyActivity privacyScreen = Robolectric.buildActivity(PrivacyActivity.class, privacy).setup().get();
        // Row 2, the third consent item, opens the privacy policy at its newsletter anchor.
        assertEquals("https://www.tracking-service.example/en/privacy#/newsletter", loadedUrl(privacyScreen));
    }
}
