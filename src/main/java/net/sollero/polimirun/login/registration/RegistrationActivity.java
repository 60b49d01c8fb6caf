/*
 * Builds a sign-up form, checks each field locally, and sends the data to the server through
 * NAServerManager.NARegistration. Consent rows are built from a JSON array stored in the "privacy"
 * preference whenever a local ACTION_DOWNLOAD_PRIVACY broadcast arrives, and each row's switch
 * state is kept in acceptedPrivacy. That map is checked against the rows marked obligatory before
 * submitting, and then passed along with the request. Receivers are registered in onStart and
 * removed in onStop, which also cancels pending requests tagged "REGISTRATION" and resets the
 * button and loading animation.
 */
package net.sollero.polimirun.login.registration;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.util.ArrayMap;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

import net.sollero.polimirun.MyApplication;
import net.sollero.polimirun.MySingleton;
import net.sollero.polimirun.MyUtility;
import net.sollero.polimirun.R;
import net.sollero.polimirun.event.ListEventsActivity;
import net.sollero.polimirun.login.registration.privacy.PrivacyActivity;
import net.sollero.polimirun.login.registration.privacy.TermsActivity;
import net.sollero.polimirun.web.NAServerManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationActivity extends AppCompatActivity {
    private final static String TAG = RegistrationActivity.class.getSimpleName();

    private EditText birthDateField;
    private EditText passwordField;
    /**
     * Holds the chosen birth date; it starts at the current date, so the first picker opens on
     * today, and later pickers open on the last choice.
     */
    private Calendar myCalendar = Calendar.getInstance();
    private DatePickerDialog.OnDateSetListener birthDatePicker;
    /**
     * Stays null until createPrivacy runs. Keys are the JSON "key" values, and values follow the
     * row switches.
     */
    private Map<String, Boolean> acceptedPrivacy;

    private LinearLayout linearPrivacy;

    /**
     * Expects extras carrying a boolean "status" and a "message". The form is unlocked on every
     * broadcast, but the dialog appears only when status is false.
     */
    private BroadcastReceiver receiver_error = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            AlertDialog.Builder bld = new AlertDialog.Builder(RegistrationActivity.this);

            Bundle bundle = intent.getExtras();
            findViewById(R.id.loadingAnimation).setVisibility(View.GONE);
            findViewById(R.id.registration).setEnabled(true);
            if (!bundle.getBoolean("status")) {
                bld.setTitle(R.string.error).setMessage(bundle.getString("message")).setPositiveButton(R.string.close, null);
                bld.show();
            }
        }
    };


    /**
     * Fires after the privacy list download, so rows are built only once the preference holds
     * data.
     */
    private BroadcastReceiver receive_privacy = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            createPrivacy();

        }
    };


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);


        setContentView(R.layout.activity_registration);
        birthDateField = findViewById(R.id.birthDate);
        passwordField = findViewById(R.id.password);

        linearPrivacy = findViewById(R.id.linearPrivacy);

        // Both intents go to NARegistration. The error action matches the filter receiver_error is
        // registered with in onStart.
        final Intent i_success = new Intent(getApplicationContext(), ListEventsActivity.class);
        final Intent i_error = new Intent(MyApplication.ACTION_REGISTRATION_ERROR);

        birthDatePicker = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // Month is zero-based here, as DatePicker reports it and Calendar stores it.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateBirthDateLabel();
            }
        };


        birthDateField.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Seeding from myCalendar makes a reopened picker show the date picked before.
                new DatePickerDialog(RegistrationActivity.this, birthDatePicker, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // Tapping the trailing icon toggles password visibility
        passwordField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // getCompoundDrawables returns left, top, right, bottom, so index 2 is the
                // trailing icon in a left-to-right layout.
                final int DRAWABLE_RIGHT = 2;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A tap counts when it lands within the icon's width of the right edge. For
                    // example, with a field 600 px wide and a 48 px icon, x must be at least 552.
                    if (event.getX() >= (passwordField.getWidth() - passwordField
                            .getCompoundDrawables()[DRAWABLE_RIGHT]
                            .getBounds().width())) {
                        if (passwordField.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            passwordField.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_visibility_on, 0);
                        } else {
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            passwordField.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_visibility_off, 0);
                        }
                        // Changing the input type resets the cursor, so it is moved back to the
                        // end of the text.
                        passwordField.setSelection(passwordField.length());
                        // Consuming the event keeps the icon tap from also being handled as a
                        // normal touch on the field.
                        return true;
                    }
                }
                return false;


            }
        });

        Button button = findViewById(R.id.registration);

        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {

                // These lookups run when the listener is created, after setContentView, so the
                // views already exist.
                EditText edittext_email = findViewById(R.id.email);
                EditText edittext_password = findViewById(R.id.password);
                EditText edittext_firstName = findViewById(R.id.firstName);
                EditText edittext_lastName = findViewById(R.id.lastName);

                @Override
                public void onClick(View v) {

                    AlertDialog.Builder bld = new AlertDialog.Builder(RegistrationActivity.this);


                    try {

                        // With no connection the click ends here, with no dialog shown from this
                        // method.
                        if (!MyUtility.isInternetAvailable(RegistrationActivity.this))
                            return;

                        // Each failed check throws with a localized message that the catch below
                        // shows. The order of checks decides which problem is reported first.
                        if (edittext_email.getText().toString().isEmpty())
                            throw new Exception(getString(R.string.empty_email));

                        if (!MyUtility.isValidEmail(edittext_email.getText().toString()))
                            throw new Exception(getString(R.string.email_not_valid));


                        if (passwordField.getText().toString().isEmpty())
                            throw new Exception(getString(R.string.empty_pwd));

                        if (!MyUtility.isValidPassword(passwordField.getText().toString()))
                            throw new Exception(getString(R.string.warning_password_insecure));


                        if (edittext_firstName.getText().toString().isEmpty())
                            throw new Exception(getString(R.string.warning_empty_firstName));

                        if (edittext_lastName.getText().toString().isEmpty())
                            throw new Exception(getString(R.string.warning_empty_lastName));

                        if (birthDateField.getText().toString().isEmpty())
                            throw new Exception(getString(R.string.warning_birth_date_not_sel));

                        // The pattern matches the one updateBirthDateLabel writes. Text that does
                        // not parse throws a ParseException, which also ends up in the error
                        // dialog.
                        Date date = new SimpleDateFormat("yyyy/MM/dd", Locale.ITALIAN).parse(birthDateField.getText().toString());

                        // The cutoff is now minus 18 years, keeping the current time of day. A
                        // birth date parsed at midnight on the same calendar day passes, because
                        // the cutoff is later that day. Any later birth date fails.
                        Calendar diff18 = GregorianCalendar.getInstance();

                        diff18.set(Calendar.YEAR, diff18.get(Calendar.YEAR) - 18);

                        if (!diff18.getTime().after(date))
                            throw new Exception(getString(R.string.warning_birth_18));


                        // The consent check runs last and throws into the same catch, so its
                        // message is shown the same way.
                        controlPrivacyCheck();


                    } catch (Exception e) {
                        Log.e(TAG, e.getLocalizedMessage(), e);

                        bld.setTitle(R.string.error);
                        bld.setIcon(android.R.drawable.ic_dialog_alert);
                        bld.setMessage(e.getMessage()).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        bld.show();
                        return;

                    }

                    // The button stays disabled until receiver_error, or onStop dropping the
                    // request, re-enables it.
                    findViewById(R.id.loadingAnimation).setVisibility(View.VISIBLE);
                    // Disabling the button blocks double submission while the request is in
                    // flight.
                    v.setEnabled(false);

                    // The language is sent as the lowercase code of the device locale, for example
                    // "it".
                    NAServerManager.NARegistration(RegistrationActivity.this,
                            edittext_email.getText().toString(),
                            edittext_password.getText().toString(),
                            edittext_password.getText().toString(),
                            Locale.getDefault().getLanguage().toLowerCase(),
                            edittext_firstName.getText().toString(),
                            edittext_lastName.getText().toString(),
                            i_success,
                            birthDateField.getText().toString(),
                            acceptedPrivacy,
                            i_error
                    );
                }
            });
        }
        // Requests the privacy list up front, so the consent rows can be built before the user
        // reaches them.
        NAServerManager.NAPrivacy(this);

    }

    @Override
    protected void onStop() {

        if (receiver_error != null) {
            RegistrationActivity.this.unregisterReceiver(receiver_error);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receive_privacy);


        RequestQueue requestQueue = MySingleton.getInstance(getApplicationContext()).getRequestQueue();
        if (requestQueue != null) {
            // Only requests tagged "REGISTRATION" are dropped; other queued requests keep running.
            requestQueue.cancelAll("REGISTRATION");
            // A dropped request sends no error broadcast, so the form is made ready for another try.
            findViewById(R.id.loadingAnimation).setVisibility(View.GONE);
            findViewById(R.id.registration).setEnabled(true);
        }
        super.onStop();
    }

    @Override
    protected void onStart() {

        super.onStart();
        final IntentFilter intentFilter = new IntentFilter(MyApplication.ACTION_REGISTRATION_ERROR);

        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from inside this app.
        ContextCompat.registerReceiver(RegistrationActivity.this, receiver_error, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // The local broadcast manager delivers only in-process broadcasts. It is unregistered in
        // onStop, so no rows are built while the screen is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(receive_privacy,
                new IntentFilter(MyApplication.ACTION_DOWNLOAD_PRIVACY));

    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.setShowGreylistNotice(true);

    }

    private void updateBirthDateLabel() {

        String myFormat = "yyyy/MM/dd";
        // Locale.US keeps the digits ASCII, so the text can be parsed back with the same pattern.
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        birthDateField.setText(sdf.format(myCalendar.getTime()));
    }

    private void createPrivacy() {

        try {

            // Each call starts a fresh map, so consents recorded before this call are discarded.
            acceptedPrivacy = new ArrayMap<>();


            // Each element is expected to be an object with "key" and "descriptionHtml".
            // controlPrivacyCheck also reads "obligatory" and "description" from the same array.
            JSONArray j_privacy = new JSONArray(MyApplication.getPreferenceParam(this, "privacy"));


            for (int i = 0; i < j_privacy.length(); i++) {

                final JSONObject j_row = (JSONObject) j_privacy.get(i);

                // Inflating with attachToRoot false lets the layout params come from
                // linearPrivacy, and the row is added explicitly below.
                View view = getLayoutInflater().inflate(R.layout.row_privacy, linearPrivacy, false);

                TextView textPrivacy = view.findViewById(R.id.text_privacy);

                textPrivacy.setText(Html.fromHtml(j_row.getString("descriptionHtml")));

                Switch switchPrivacy = view.findViewById(R.id.switch_privacy);

                final String key_param = j_row.getString("key");

                // Defaulting to false means a switch the user never touches counts as not
                // accepted.
                acceptedPrivacy.put(key_param, false);

                switchPrivacy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // key_param is final and captured per row, so each switch updates only its
                        // own entry.
                        acceptedPrivacy.put(key_param, b);
                    }
                });


                linearPrivacy.addView(view);

                Log.d(TAG, key_param);

                // The "accept1" row opens the terms screen. Every other row opens the privacy
                // screen, and "newsletter" adds an extra for that screen to use.
                if (key_param.equalsIgnoreCase("accept1")) {

                    textPrivacy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent iTerm = new Intent(getApplicationContext(), TermsActivity.class);
                            startActivity(iTerm);

                        }
                    });
                } else {


                    textPrivacy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {


                            Intent iPrivacy = new Intent(getApplicationContext(), PrivacyActivity.class);

                            if (key_param.equalsIgnoreCase("newsletter"))
                                iPrivacy.putExtra("newsletter", "#/newsletter");

                            startActivity(iPrivacy);
                        }
                    });
                }


            }
        } catch (JSONException e) {
            // A malformed entry stops the loop. Rows added before it stay on screen and in the
            // map.
            Log.e(getClass().getSimpleName(), e.getLocalizedMessage(), e);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
    }


    /**
     * Re-reads the stored JSON instead of the views, so obligatory rows are judged even if no row
     * was built for them.
     */
    private void controlPrivacyCheck() throws Exception {

        JSONArray privacy = new JSONArray(MyApplication.getPreferenceParam(this, "privacy"));

        // An empty or never-downloaded list blocks registration rather than passing with no
        // consents.
        if (privacy.length() == 0) throw new Exception(getString(R.string.warning_problem_with_privacy_json));

        for (int i = 0; i < privacy.length(); i++) {

            JSONObject j_row = privacy.getJSONObject(i);


            // Only the string "true" matches. A JSON boolean true is read as a Boolean, and that
            // does not equal the string.
            if (j_row.get("obligatory").equals("true")) {

                // A null map or a key missing from it counts as unaccepted. The message names the
                // row through its "description".
                if (acceptedPrivacy == null || !Boolean.TRUE.equals(acceptedPrivacy.get(j_row.getString("key"))))
                    throw new Exception(getString(R.string.warning_unchecked_privacy) + j_row.getString("description"));

            }


        }


    }


}
