/*
 * Title bar for preference screens that keeps only the profile and activities buttons visible and
 * hides settings and exit. Clicks are passed to TitleBarActivity's static helpers, so navigation
 * stays the same as in that class.
 */
package net.sollero.polimirun.view;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import net.sollero.polimirun.R;

public class TitleBarPreferenceActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_title_bar);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_main);

        findViewById(R.id.bt_profile).setOnClickListener(this);
        findViewById(R.id.bt_activities).setOnClickListener(this);
        findViewById(R.id.bt_settings).setVisibility(View.GONE);
        findViewById(R.id.bt_exit).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        // Only the profile and activities buttons have listeners, so no other id reaches this
        // switch.
        switch (view.getId()) {
            case R.id.bt_profile:
                TitleBarActivity.openProfile(view);
                break;
            case R.id.bt_activities:
                TitleBarActivity.openActivities(view);
                break;
        }
    }

}
