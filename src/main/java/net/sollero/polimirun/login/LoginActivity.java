/*
 * Signs a user in with email and password, and links to the registration and password-reset
 * screens. The login button checks, in order, the internet connection, an empty email, the email
 * format and an empty password. At the first failure it shows an error dialog and stops. Otherwise
 * it shows the loading animation and calls NAServerManager.NALogin with a ListEventsActivity
 * intent and an ACTION_LOGIN_UPDATE intent. receiver_ui_update, registered in onStart, hides the
 * animation and shows any error message. onStop unregisters it and cancels queued requests tagged
 * LOGIN.
 */
package net.sollero.polimirun.login;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;

import net.sollero.polimirun.MyApplication;
import net.sollero.polimirun.MySingleton;
import net.sollero.polimirun.MyUtility;
import net.sollero.polimirun.R;
import net.sollero.polimirun.event.ListEventsActivity;
import net.sollero.polimirun.login.registration.RegistrationActivity;
import net.sollero.polimirun.login.reset.ResetPasswordRequestActivity;
import net.sollero.polimirun.web.NAServerManager;

public class LoginActivity extends AppCompatActivity {

    /**
     * Kept as a field because the touch listener switches its input type and icon.
     */
    private EditText passwordField;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        MyApplication.setConfigParam(this);

        Intent intent = getIntent();
        ((EditText) findViewById(R.id.email)).setText(intent.getStringExtra("email"));
        passwordField = findViewById(R.id.password);


        //Set onClick listeners

        // view / hide password
        passwordField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only a finger lift counts. Index 2 of getCompoundDrawables is the right
                // drawable, so a lift inside the icon's width from the right edge toggles
                // visibility. For example, a 600 px field with a 48 px icon reacts when x >= 552.
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if(motionEvent.getX() >= (passwordField.getWidth() - passwordField
                            .getCompoundDrawables()[2].getBounds().width())) {
                        // The exact-value comparison treats any other input type as hidden. Hidden
                        // switches to plain text with the "off" icon, and visible returns to
                        // TEXT|PASSWORD with the "on" icon.
                        if(passwordField.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            // Set drawable image here
                            passwordField.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,R.drawable.ic_visibility_on,0);
                        } else {
                            passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            // Set drawable image here
                            passwordField.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,R.drawable.ic_visibility_off,0);
                        }
                        // Set cursor at the end
                        passwordField.setSelection(passwordField.length());
                        // Returning true consumes the tap on the icon. Every other touch returns
                        // false, so normal editing still works.
                        return true;
                    }
                }
                return false;
            }
        });

        Button button = findViewById(R.id.login);

        button.setOnClickListener(new View.OnClickListener() {

            // These lookups run once, when the listener is created after setContentView, and are
            // reused on every click.
            EditText edittext_email = findViewById(R.id.email);
            EditText edittext_password = findViewById(R.id.password);

            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);

                // A no-op listener, so Close only dismisses the dialog.
                DialogInterface.OnClickListener dummy = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                };

                //check internet connection
                if (!MyUtility.isInternetAvailable(LoginActivity.this)) {

                    // set title
                    builder.setTitle(R.string.error);
                    builder.setMessage(R.string.no_internet_connection);

                    builder.setPositiveButton(R.string.close, dummy);

                    // show alert dialog
                    builder.show();

                    return;
                }

                //check empty email
                if(edittext_email.getText().toString().isEmpty()){

                    // set title
                    builder.setTitle(R.string.error);
                    builder.setMessage(R.string.empty_email);

                    builder.setPositiveButton(R.string.close, dummy);

                    // show alert dialog
                    builder.show();

                    return;
                }

                //check valid email
                if(!MyUtility.isValidEmail(edittext_email.getText().toString())){

                    // set title
                    builder.setTitle(R.string.error);
                    builder.setMessage(R.string.email_not_valid);

                    builder.setPositiveButton(R.string.close, dummy);

                    // show alert dialog
                    builder.show();

                    return;
                }

                //check empty password
                if(edittext_password.getText().toString().isEmpty()){

                    // set title
                    builder.setTitle(R.string.error);
                    builder.setMessage(R.string.empty_pwd);

                    builder.setPositiveButton(R.string.close, dummy);

                    // show alert dialog
                    builder.show();

                    return;
                }

                View loadingAnimation = findViewById(R.id.loadingAnimation);
                loadingAnimation.setVisibility(View.VISIBLE);

                Intent i_success = new Intent(LoginActivity.this, ListEventsActivity.class);
                // i_error carries ACTION_LOGIN_UPDATE, the action receiver_ui_update listens for.
                // When that broadcast arrives, the animation is hidden and any error is shown.
                Intent i_error = new Intent(MyApplication.ACTION_LOGIN_UPDATE);
                NAServerManager.NALogin(
                        LoginActivity.this,
                        edittext_email.getText().toString(),
                        edittext_password.getText().toString(),
                        i_success,
                        i_error
                );
            }
        });

        TextView registrationView = findViewById(R.id.registration);
        registrationView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // Registration checks the connection with connectionStatus and calls
                // noConnectionAlert when offline. The reset link below performs no check.
                if (MyUtility.connectionStatus(getApplicationContext())) {
                    Intent intent = new Intent(getApplicationContext(), RegistrationActivity.class);
                    startActivity(intent);
                }
                else{
                    noConnectionAlert();
                }
            }
        });

        TextView recoverPasswordView = findViewById(R.id.recoverPassword);
        recoverPasswordView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                EditText email = findViewById(R.id.email);
                Intent intent = new Intent(getApplicationContext(), ResetPasswordRequestActivity.class);
                Log.d("emailtoreset",String.valueOf(email.getText()));
                // The reset screen receives whatever is typed in the email field, even if it is
                // empty or invalid.
                intent.putExtra("email",email.getText().toString());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onStop() {
        if (receiver_ui_update != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver_ui_update);
            unregisterReceiver(receiver_ui_update);
        }
        // Requests in the shared queue tagged LOGIN are cancelled when the screen stops.
        RequestQueue rq = MySingleton.getInstance(getApplicationContext()).getRequestQueue();
        if (rq != null) {
            rq.cancelAll("LOGIN");
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        //method will be called when back button is pressed.
        Intent setIntent = new Intent(Intent.ACTION_MAIN);
        setIntent.addCategory(Intent.CATEGORY_HOME);
        setIntent.setFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        startActivity(setIntent);
    }

    protected void onStart(){
        super.onStart();

        // The receiver is registered each time the screen starts, paired with the unregister in
        // onStop.
        registerReceiver(receiver_ui_update, new IntentFilter(MyApplication.ACTION_LOGIN_UPDATE));

    }

    private BroadcastReceiver receiver_ui_update = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
            Bundle bundle = intent.getExtras();

            View loadingAnimation = findViewById(R.id.loadingAnimation);
            loadingAnimation.setVisibility(View.INVISIBLE);

            Log.d("Receiver", "receiver_ui_update");
            // Only failures are handled here, and a missing status extra counts as a failure. A
            // null button listener lets Close just dismiss the dialog.
            if(!bundle.getBoolean("status")) {
                // set title
                builder.setTitle(R.string.error);
                builder.setMessage(bundle.getString("message"));
                builder.setPositiveButton(R.string.close, null);
                // show alert dialog
                builder.show();
            }
        }
    };

    protected void onResume(){
        super.onResume();
        // The greylist notice flag is set to true again on every resume.
        MyApplication.setShowGreylistNotice(true);

        /* Alert for banned users */
        if(MyApplication.isBanned()){
            new AlertDialog.Builder(this)
                    .setMessage(MyApplication.getBanned_string())
                    .setIcon(android.R.drawable.ic_menu_info_details)
                    .show();
            MyApplication.setBanned(false,"");
        }

    }

    //connectionStatus alert
    public void noConnectionAlert(){
        // Shown by the registration link when offline. It also hides the loading animation in case
        // it was visible.
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);

        // set title
        builder.setTitle(R.string.error);
        builder.setMessage(R.string.no_internet_connection);

        builder.setPositiveButton(R.string.close, null);

        // show alert dialog
        builder.show();

        View loadingAnimation = findViewById(R.id.loadingAnimation);
        loadingAnimation.setVisibility(View.INVISIBLE);
    }
}
