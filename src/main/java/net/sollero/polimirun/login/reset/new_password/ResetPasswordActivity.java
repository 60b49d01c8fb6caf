/*
 * Handles a password-reset deep link in two network steps. onCreate keeps the link's data URI and,
 * when a connection is available, hands its text to WebRequestTokenResetPasswordTask. The redirect
 * receiver reads a "status" flag and a "url", pulls the token out of that URL's query and asks
 * NAServerManager to check it. The validity receiver then either stores the token and shows
 * FragmentUpdatePassword or falls back to changeActivity. Both receivers listen through
 * LocalBroadcastManager, and cancelling any error dialog finishes the activity.
 */
package net.sollero.polimirun.login.reset.new_password;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.URI;

import net.sollero.polimirun.MyApplication;
import net.sollero.polimirun.MyUtility;
import net.sollero.polimirun.R;
import net.sollero.polimirun.login.reset.ResetPasswordRequestActivity;
import net.sollero.polimirun.web.NAServerManager;
import net.sollero.polimirun.web.WebRequestTokenResetPasswordTask;

public class ResetPasswordActivity extends AppCompatActivity {

    /**
     * Set in onCreate from the launching intent; execCallAsynchRedirect calls toString on it, so
     * the activity must be started with a data URI.
     */
    private Uri appLinkData;

    /**
     * Expects the extras "status" (boolean) and "url". A true status leads to token extraction, a
     * false one to showError, and a bundle without "status" to a generic error dialog whose button
     * restarts the redirect step.
     */
    private BroadcastReceiver broadcastReceiverRedirectUrl = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.containsKey("status")) {
                if (bundle.getBoolean("status")) {
                    try {
                        // A URL with no query, or a query with no "&r", throws inside this block,
                        // and the catch logs it and offers a retry through showError. For example,
                        // "h=abc&r=1" gives indexes 0+2 and 5, so the token is "abc".
                        URI uri = new URI(bundle.getString("url"));
                        String query = uri.getQuery();
                        // the token sits between "h=" and "&r" in the redirect query
                        String token = query.substring(query.indexOf("h=") + 2, query.indexOf("&r"));
                        // A query such as "h=&r=1" yields an empty token. The user is then sent to
                        // ResetPasswordRequestActivity, and the flags clear the current task so
                        // Back does not return here.
                        if (token != null && !token.isEmpty()) {
                            callWebServiceCheckToken(token);
                        } else {
                            Intent requestIntent = new Intent(context, ResetPasswordRequestActivity.class);
                            requestIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(requestIntent);
                        }
                    } catch (Exception ex) {
                        Log.e(getClass().getSimpleName(), ex.getLocalizedMessage(), ex);
                        showError();
                    }
                } else {
                    showError();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.error);
                builder.setMessage(R.string.generic_error);
                builder.setPositiveButton(R.string.generic_error, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        asynchCall();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                builder.show();
            }
        }
    };

    /**
     * Expects "status" and, for success and retry, "token"; a null bundle is ignored.
     */
    private BroadcastReceiver broadcastReceiverValidToken = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("status")) {
                    // On success the token is written as "token" into this activity's own
                    // launching intent, where later getIntent() callers can find it, and
                    // FragmentUpdatePassword replaces the window content. On failure,
                    // changeActivity picks the next screen.
                    if (bundle.getBoolean("status")) {
                        // inserire token nell'intent
                        getIntent().putExtra("token", bundle.getString("token"));
                        // change fragment
                        getFragmentManager().beginTransaction().
                                replace(android.R.id.content, new FragmentUpdatePassword()).commit();
                    } else {
                        changeActivity();
                    }
                } else {
                    // Without a status, the "message" extra is shown, and the button repeats the
                    // check with the token from the same broadcast, going back through the
                    // connectivity test.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.error);
                    builder.setMessage(bundle.getString("message"));
                    builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            callWebServiceCheckToken(bundle.getString("token"));
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });
                    builder.show();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        // Get the intent that started this activity
        Intent intent = getIntent();
        appLinkData = intent.getData();

        asynchCall();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Receivers are live only between onStart and onStop, so broadcasts sent while the
        // activity is stopped are not delivered.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiverValidToken,
                new IntentFilter(MyApplication.ACTION_CHECK_URL_RESET_PASS));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiverRedirectUrl,
                new IntentFilter(MyApplication.ACTION_REDIRECT_URL_REST_PASS));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiverValidToken);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiverRedirectUrl);
    }

    // checks the reset token, offering a retry when offline
    public void callWebServiceCheckToken(final String token) {
        // As with asynchCall, the retry button calls execWebServiceTokenCall directly, so the
        // second attempt does not recheck connectivity.
        if (MyUtility.connectionStatus(this)) {
            execWebServiceTokenCall(token);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error);
            builder.setMessage(R.string.no_internet_connection);
            builder.setPositiveButton(R.string.retry_verify_email, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    execWebServiceTokenCall(token);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            builder.show();
        }
    }

    /**
     * Entry point for the redirect step, used by onCreate, showError and the redirect receiver's
     * dialog. When offline, its retry button goes straight to execCallAsynchRedirect without
     * testing the connection again.
     */
    public void asynchCall() {
        if (MyUtility.connectionStatus(this)) {
            execCallAsynchRedirect();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error);
            builder.setMessage(R.string.no_internet_connection);
            builder.setPositiveButton(R.string.retry_verify_email, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    execCallAsynchRedirect();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            builder.show();
        }
    }

    /**
     * Delegates the check to NAServerManager with this activity as context;
     * broadcastReceiverValidToken is the receiver this class registers for
     * ACTION_CHECK_URL_RESET_PASS.
     */
    public void execWebServiceTokenCall(String token) {
        NAServerManager.NACheckTokenResetPass(this, token);
    }

    /**
     * Passes the full deep-link text and this activity to the task.
     */
    public void execCallAsynchRedirect() {
        new WebRequestTokenResetPasswordTask(appLinkData.toString(), ResetPasswordActivity.this).execute();
    }

    /**
     * Shared failure dialog for the redirect step: retry runs asynchCall again, and cancel
     * finishes the activity.
     */
    public void showError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error);
        builder.setMessage(R.string.generic_error);
        builder.setPositiveButton(R.string.retry_verify_email, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                asynchCall();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                ResetPasswordActivity.this.finish();
            }
        });
        builder.show();
    }

    /**
     * Fallback after a rejected token. With a stored, non-empty user email, the new-request
     * fragment replaces the content inside this activity. Otherwise ResetPasswordRequestActivity
     * opens with an empty "email" extra, and this activity stays on the back stack.
     */
    public void changeActivity() {
        if(MyApplication.getUserEmail(ResetPasswordActivity.this) != null &&
                !MyApplication.getUserEmail(ResetPasswordActivity.this).isEmpty())
        {
            getFragmentManager().beginTransaction().
                    replace(android.R.id.content, new FragmentNewRequestPassword()).commit();
        }else {
            Intent intent = new Intent(ResetPasswordActivity.this, ResetPasswordRequestActivity.class);
            intent.putExtra("email", "");
            startActivity(intent);
        }
    }

}
