/*
 * Only inflates the activity_reset_password_web layout; onCreate does no other setup.
 */
package net.sollero.polimirun.login.reset;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.sollero.polimirun.R;

public class ResetPasswordWebActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password_web);
    }

}
