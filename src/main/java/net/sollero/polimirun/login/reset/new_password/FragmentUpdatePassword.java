/*
 * Lets the user choose a new password after a reset, using a "token" extra from the host
 * activity's intent. Tapping the end icon of either field toggles it between hidden and visible
 * text. The submit button validates the pair with MyUtility.isValidPassword and sends it through
 * NAServerManager.NAUpdatePassword. broadcastReceiverUpdatePassword then handles
 * ACTION_SEND_PASSWORD_SUCC and, on success, logs in with the saved email and the new password.
 * receiver_ui_update listens for ACTION_LOGIN_UPDATE and reports only login failures.
 */
package net.sollero.polimirun.login.reset.new_password;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.sollero.polimirun.MyApplication;
import net.sollero.polimirun.MyUtility;
import net.sollero.polimirun.R;
import net.sollero.polimirun.event.ListEventsActivity;
import net.sollero.polimirun.web.NAServerManager;

public class FragmentUpdatePassword extends Fragment {

    private static final String TAG = FragmentUpdatePassword.class.getSimpleName();
    /**
     * Kept as a field because the update receiver reads it again to log in with the new password.
     */
    private EditText passwordField;
    private View mLoadingAnimation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_update_password, container, false);

        Button button = view.findViewById(R.id.recoverPassword);
        passwordField = view.findViewById(R.id.new_password);
        final EditText passwordField_retype = view.findViewById(R.id.retype_password);
        mLoadingAnimation = view.findViewById(R.id.loadingAnimation);

        // The extras are captured once here and read for the token on each click. If the intent
        // has no extras, that click throws inside the try and the message appears in the error
        // dialog.
        Intent i = getActivity().getIntent();
        Bundle extras = i.getExtras();

        passwordField.setOnTouchListener(new View.OnTouchListener(){

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Tap on the end drawable toggles password visibility
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A tap counts as on the icon when it lands within the icon's width of the
                    // right edge. For a field 600 wide with a 48 wide icon, that means x of 552 or
                    // more. Index 2 is the right drawable, which must be set for this check.
                    if (event.getX() >= passwordField.getWidth() - passwordField.getCompoundDrawables()[2].getBounds().width()) {

                        // Only the visible-password text type set below counts as
                        // shown. Any other input type, such as the layout's initial one, switches
                        // to visible.
                        if(passwordField.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            // The icon follows the new state: ic_visibility_on while the text is
                            // hidden, ic_visibility_off while it is shown.
                            passwordField.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0, R.drawable.ic_visibility_on, 0);
                        }
                        else {
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            passwordField.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0, R.drawable.ic_visibility_off, 0);
                        }

                        // Places the cursor after the last character once the input type has
                        // changed, so typing continues at the end.
                        passwordField.setSelection(passwordField.length());
                        // Returning true consumes a tap on the icon. Every other touch returns
                        // false and keeps normal editing behaviour.
                        return true;
                    }
                }
                return false;
            }
        });

        // Applies the same toggle to the retype field with its own icon and input type, so each
        // field is shown or hidden on its own.
        passwordField_retype.setOnTouchListener(new View.OnTouchListener(){

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getX() >= passwordField_retype.getWidth() - passwordField_retype.getCompoundDrawables()[2].getBounds().width()) {
                        if(passwordField_retype.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                            passwordField_retype.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            passwordField_retype.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0, R.drawable.ic_visibility_on, 0);
                        }
                        else {
                            passwordField_retype.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            passwordField_retype.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0, R.drawable.ic_visibility_off, 0);
                        }
                        passwordField_retype.setSelection(passwordField_retype.length());

                        return true;
                    }
                }
                return false;
            }
        });

        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {

                try
                {
                    // When validation returns false, nothing is sent. Any exception thrown in this
                    // block, including a missing token bundle, goes to the catch, whose message
                    // becomes the dialog text.
                    boolean valid_password = MyUtility.isValidPassword(passwordField.getText().toString(), passwordField_retype.getText().toString(), getActivity());

                    if(valid_password)
                    {
                        mLoadingAnimation.setVisibility(View.VISIBLE);
                        // Sends both entries to the server together with the intent's token and
                        // the saved email.
                        NAServerManager.NAUpdatePassword(getActivity(), extras.getString("token"), passwordField.getText().toString(), passwordField_retype.getText().toString(), MyApplication.getUserEmail(getActivity()));
                    }

                }
                catch(Exception e)
                {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.error);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setMessage(e.getMessage());
                    builder.setPositiveButton(R.string.close, null);
                    builder.show();
                    // The spinner is hidden here because the exception may come after it was
                    // shown.
                    mLoadingAnimation.setVisibility(View.INVISIBLE);
                }

            }
        });

        return view;
    }

    /**
     * Registered only with the local broadcast manager, for ACTION_SEND_PASSWORD_SUCC. A missing
     * "status" extra shows the generic error text, while status false shows the server's
     * "message".
     */
    private BroadcastReceiver broadcastReceiverUpdatePassword = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            mLoadingAnimation.setVisibility(View.INVISIBLE);
            Bundle extras = intent.getExtras();
            if(extras.containsKey("status")) {
                if(extras.getBoolean("status"))
                {
                    Intent intent_listevents = new Intent(getActivity(), ListEventsActivity.class);
                    Intent broadcastLogin = new Intent(MyApplication.ACTION_LOGIN_UPDATE);
                    // On success the new password is still in passwordField, so it is reused to
                    // log in. NALogin gets an intent for ListEventsActivity and a broadcast intent
                    // for ACTION_LOGIN_UPDATE, which receiver_ui_update listens for.
                    NAServerManager.NALogin(getActivity(), MyApplication.getUserEmail(getActivity()), passwordField.getText().toString(), intent_listevents, broadcastLogin);
                }

                else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.error);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setMessage(extras.getString("message"));
                    builder.setPositiveButton(R.string.close, null);
                    builder.show();
                }
            }
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.error);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(context.getString(R.string.generic_error));
                builder.setPositiveButton(R.string.close, null);
                builder.show();
            }
        }
    };

    /**
     * Only a false "status" produces a dialog. On true, the receiver only hides the spinner and
     * logs.
     */
    private BroadcastReceiver receiver_ui_update = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            Bundle extras = intent.getExtras();

            mLoadingAnimation.setVisibility(View.INVISIBLE);
            Log.d("Receiver", "receiver_ui_update");

            boolean status = extras.getBoolean("status");
            if(!status) {
                builder.setTitle(R.string.error);
                builder.setMessage(extras.getString("message"));
                builder.setPositiveButton(R.string.close, null);
                builder.show();
            }
        }
    };



    @Override
    public void onStart() {

        super.onStart();

        // The two receivers use different actions and mechanisms: the update result arrives as a
        // local broadcast, and the login result arrives through the activity context as
        // non-exported.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiverUpdatePassword, new IntentFilter(MyApplication.ACTION_SEND_PASSWORD_SUCC));

        ContextCompat.registerReceiver(getActivity(), receiver_ui_update, new IntentFilter(MyApplication.ACTION_LOGIN_UPDATE), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onStop() {

        super.onStop();

        // Both receivers are removed in onStop, matching their registration in onStart.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiverUpdatePassword);

        if(receiver_ui_update != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver_ui_update);
            getActivity().unregisterReceiver(receiver_ui_update);
        }
    }
}
