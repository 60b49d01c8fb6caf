/*
 * Hosts the user-profile preference fragment inside the title-bar activity's fragment container.
 */
package net.sollero.polimirun.setting.setting_user;

import android.os.Bundle;

import net.sollero.polimirun.R;
import net.sollero.polimirun.view.TitleBarPreferenceActivity;

/**
 * The user's profile: SettingsUserProfilePreferenceFragment under the title bar.
 */
public class SettingsUserActivity extends TitleBarPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the existing one, so no second copy is stacked.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new SettingsUserProfilePreferenceFragment())
                    .commit();
        }
    }
}
