package net.sollero.polimirun.setting;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import net.sollero.polimirun.MyApplication;
import net.sollero.polimirun.R;
import net.sollero.polimirun.view.TitleBarPreferenceActivity;

/**
 * The general settings: how often the recorded positions are sent to the server.
 */
public class SettingsGeneralActivity extends TitleBarPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new GeneralPreferenceFragment())
                    .commit();
        }
    }

    public static class GeneralPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Reading the delay first settles its stored value (and its one-time migration), so
            // the list shows it and a change made here is the one that stays.
            MyApplication.getCurrentSyncDelay(getActivity());
            addPreferencesFromResource(R.xml.pref_general);
            findPreference("sync_time_string").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    MyApplication.setCurrentSyncDelay(getActivity(), Integer.parseInt(newValue.toString()));
                    return true;
                }
            });
        }
    }
}
