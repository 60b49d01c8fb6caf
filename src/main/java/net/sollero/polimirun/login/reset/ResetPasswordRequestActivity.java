/*
 * Lets the user ask for a password-reset email. A tap on the recover control checks connectivity
 * and that the address is not empty. It then shows a spinner and passes the address to
 * NAServerManager.NARecoverPassword along with two intents for ACTION_RESET_UPDATE.
 * receiver_ui_update is registered from onStart to onStop and handles that action: it hides the
 * spinner, then either shows the server message or saves the email and opens
 * ResetPasswordSendConfirmActivity. onStop also cancels queued Volley requests tagged
 * "RECOVERPASSWORD".
 */
package net.sollero.polimirun.login.reset;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;

import net.sollero.polimirun.MyApplication;
import net.sollero.polimirun.MySingleton;
import net.sollero.polimirun.MyUtility;
import net.sollero.polimirun.R;
import net.sollero.polimirun.web.NAServerManager;

public class ResetPasswordRequestActivity extends AppCompatActivity {

    /**
     * The click handler reads this field, and the receiver reads it again after the reply to save
     * and forward the same address.
     */
    private EditText edittext_email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_request_password);

        Intent i =getIntent();
        edittext_email = findViewById(R.id.email);
        // Prefills the field from the "email" extra. A missing extra yields null, which a TextView
        // shows as empty text.
        edittext_email.setText(i.getStringExtra("email"));
        TextView b = findViewById(R.id.recoverPassword);
        b.setOnClickListener(new TextView.OnClickListener(){
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ResetPasswordRequestActivity.this);

                // Connectivity is checked first, so an offline user sees this error even when the
                // address is also empty. The return stops before any request is built.
                if(!MyUtility.isInternetAvailable(ResetPasswordRequestActivity.this))
                {
                    builder.setTitle(R.string.error);
                    builder.setMessage(R.string.no_internet_connection);
                    builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                    return;
                }
                // Only emptiness is checked here. No format check is made before the request is
                // sent.
                if(edittext_email.getText().toString().isEmpty())
                {
                    builder.setTitle(R.string.reset_pwd_title);
                    builder.setMessage(R.string.empty_email);
                    builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();

                }
                else
                {
                    // Both intents carry the same action, so success and failure reach the same
                    // receiver, which tells them apart by the "status" extra.
                    Intent broadcastRegister = new Intent(MyApplication.ACTION_RESET_UPDATE);
                    Intent broadcastFailed = new Intent(MyApplication.ACTION_RESET_UPDATE);
                    InputMethodManager imm = (InputMethodManager) ResetPasswordRequestActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden only when some view has focus, because that view's
                    // window token is needed to dismiss it.
                    if(imm != null && ResetPasswordRequestActivity.this.getCurrentFocus() != null)
                        imm.hideSoftInputFromWindow(ResetPasswordRequestActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // The spinner stays visible until receiver_ui_update hides it on the reply.
                    findViewById(R.id.loadingAnimation).setVisibility(View.VISIBLE);
                    NAServerManager.NARecoverPassword(ResetPasswordRequestActivity.this, edittext_email.getText().toString(), broadcastRegister, broadcastFailed);
                }

            }
        });
    }

    @Override
    protected void onStop() {

        // onStart registers the receiver both with the local broadcast manager and with the
        // activity context, so both registrations are undone here.
        if(receiver_ui_update != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver_ui_update);
            unregisterReceiver(receiver_ui_update);
        }

        // Cancelling by tag drops any in-flight recovery request, so no reply is delivered to this
        // screen after it stops.
        RequestQueue requestQueue = MySingleton.getInstance(getApplicationContext()).getRequestQueue();
        if (requestQueue != null) {
            requestQueue.cancelAll("RECOVERPASSWORD");
        }
        super.onStop();
    }

    /**
     * Extras are read without a null check, so each broadcast for this action must carry extras. A
     * missing "status" reads as false and is shown as an error carrying the "message" extra.
     */
    private BroadcastReceiver receiver_ui_update = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            findViewById(R.id.loadingAnimation).setVisibility(View.INVISIBLE);
            AlertDialog.Builder builder = new AlertDialog.Builder(ResetPasswordRequestActivity.this);
            Bundle extras = intent.getExtras();
            boolean status = extras.getBoolean("status");
            Log.d("Receiver", "receiver_ui_update");

            if(!status) {

                builder.setTitle(R.string.error);
                builder.setMessage(extras.getString("message"));
                builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
            else {
                // On success, the address currently in the field is both saved through
                // MyApplication.setUserEmail and passed as the "email" extra to the confirmation
                // screen.
                Intent send_confirm = new Intent(context, ResetPasswordSendConfirmActivity.class);
                send_confirm.putExtra("email", edittext_email.getText().toString());
                MyApplication.setUserEmail(context, edittext_email.getText().toString());
                Log.d("check email reset", "");
                startActivity(send_confirm);

            }
        }
    };

    @Override
    protected void onStart() {

        super.onStart();
        // Registering in onStart pairs with removal in onStop, so replies that arrive while the
        // activity is stopped are not handled here.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver_ui_update, new IntentFilter(MyApplication.ACTION_RESET_UPDATE));
        ContextCompat.registerReceiver(this, receiver_ui_update, new IntentFilter(MyApplication.ACTION_RESET_UPDATE), ContextCompat.RECEIVER_NOT_EXPORTED);
    }
}
