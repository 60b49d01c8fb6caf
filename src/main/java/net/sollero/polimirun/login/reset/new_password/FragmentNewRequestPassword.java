/*
 * Resends the reset email to the address saved in MyApplication, without asking the user for it
 * again. The resend button shows the spinner and calls NAServerManager.NARecoverPassword.
 * receiver_ui_update is registered for ACTION_RESET_UPDATE between onStart and onStop: it hides
 * the spinner and either shows the error message or opens ResetPasswordSendConfirmActivity with
 * the saved address. The class extends the framework android.app.Fragment, and getActivity
 * supplies its context throughout.
 */
package net.sollero.polimirun.login.reset.new_password;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.sollero.polimirun.MyApplication;
import net.sollero.polimirun.R;
import net.sollero.polimirun.login.reset.ResetPasswordSendConfirmActivity;
import net.sollero.polimirun.web.NAServerManager;

public class FragmentNewRequestPassword extends Fragment {

    /**
     * Set in onCreateView and read by the receiver. onStart, where the receiver is registered,
     * runs after onCreateView, so the view exists before any broadcast can arrive.
     */
    private View mLoadingAnimation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_new_request_password, container, false);

        Button button_resend = view.findViewById(R.id.button_resend);
        mLoadingAnimation = view.findViewById(R.id.loadingAnimation);

        button_resend.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View v) {

                // Success and failure intents share one action, and the receiver tells them apart
                // by the "status" extra.
                Intent broadcastReset = new Intent(MyApplication.ACTION_RESET_UPDATE);
                Intent broadcastResetFailed = new Intent(MyApplication.ACTION_RESET_UPDATE);

                mLoadingAnimation.setVisibility(View.VISIBLE);

                // The address is the one an earlier step saved with setUserEmail, such as
                // ResetPasswordSendConfirmActivity.
                NAServerManager.NARecoverPassword(getActivity(), MyApplication.getUserEmail(getActivity()), broadcastReset, broadcastResetFailed);
            }
        });

        return view;
    }

    /**
     * Extras are used without a null check. A missing "status" reads as false and shows the
     * "message" extra as an error.
     */
    private BroadcastReceiver receiver_ui_update = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            mLoadingAnimation.setVisibility(View.INVISIBLE);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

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
                Intent send_confirm = new Intent(context, ResetPasswordSendConfirmActivity.class);
                // Nothing is saved here, unlike in the request activity, because the address
                // already comes from getUserEmail.
                send_confirm.putExtra("email",MyApplication.getUserEmail(getActivity()));
                Log.d("check email reset","");
                startActivity(send_confirm);
            }
        }
    };

    @Override
    public void onStart() {

        super.onStart();

        // Registering both with the local broadcast manager and with the activity context as
        // non-exported lets the action arrive through either mechanism. onStop removes both.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver_ui_update, new IntentFilter(MyApplication.ACTION_RESET_UPDATE));
        ContextCompat.registerReceiver(getActivity(), receiver_ui_update, new IntentFilter(MyApplication.ACTION_RESET_UPDATE), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onStop() {

        super.onStop();

        if(receiver_ui_update != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver_ui_update);
            // getActivity is still attached during onStop, so this call has a context to
            // unregister from.
            getActivity().unregisterReceiver(receiver_ui_update);
        }
    }
}
