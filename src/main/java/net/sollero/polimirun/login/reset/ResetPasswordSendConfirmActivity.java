/*
 * Confirms that a reset email was sent and offers a button that opens the device's email app. When
 * an "email" extra is present, it is saved through MyApplication.setUserEmail, where the resend
 * fragment reads it back later.
 */
package net.sollero.polimirun.login.reset;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import net.sollero.polimirun.MyApplication;
import net.sollero.polimirun.R;

public class ResetPasswordSendConfirmActivity extends AppCompatActivity {

    private static final String TAG = ResetPasswordSendConfirmActivity.class.getSimpleName();

    Button button_open_recover_email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reset_password_send_confirm);

        button_open_recover_email = findViewById(R.id.open_recover_email);

        // getExtras is used without a null check. Both reset screens that start this activity pass
        // an "email" extra.
        Bundle b = getIntent().getExtras();
        if (b.containsKey("email")) {
            MyApplication.setUserEmail(this, b.getString("email"));
        }

        button_open_recover_email.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {
                try {
                    // ACTION_MAIN with CATEGORY_APP_EMAIL opens the mail app's main screen. When
                    // no app matches, startActivity throws, and the catch shows a toast instead.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_APP_EMAIL);
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                    Toast.makeText(ResetPasswordSendConfirmActivity.this, R.string.no_email_client, Toast.LENGTH_LONG).show();
                }
            }

        });

        Window win = getWindow();
        // The fullscreen flag is set after the content view, which hides the status bar on this
        // screen.
        win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
