/*
 * Shows the signed-in user's profile as preferences whose summaries mirror stored values, plus a
 * country list built from a bundled JSON resource and a logout entry. onCreate fills two parallel
 * lists of country codes and names and wires the country list and the logout dialog. onResume
 * refreshes the summaries from the default shared preferences and asks NAServerManager for user
 * info. Between onStart and onStop a receiver repeats that refresh when a broadcast's "action"
 * extra is "updateuserinfo". The stored country is upper-cased before it is matched against the
 * codes.
 */
package net.sollero.polimirun.setting.setting_user;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.ArrayList;
import java.util.Objects;

import net.sollero.polimirun.MyApplication;
import net.sollero.polimirun.MyUtility;
import net.sollero.polimirun.R;
import net.sollero.polimirun.login.LoginActivity;
import net.sollero.polimirun.web.NAServerManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsUserProfilePreferenceFragment extends PreferenceFragment {

	private static final String TAG = SettingsUserProfilePreferenceFragment.class.getSimpleName();

	/**
	 * Shared summary listener: for a ListPreference the summary becomes the display entry at the
	 * index of the matching value (for example, "IT" at index 3 shows entries[3]), and an
	 * unmatched value gives index -1 and a null summary. Any other preference shows the raw
	 * string. Returning true lets the new value be stored.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();

			if (preference instanceof ListPreference) {
				ListPreference listPreference = (ListPreference) preference;
				int index = listPreference.findIndexOfValue(stringValue);
				preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

			} else {
				preference.setSummary(stringValue);
			}
			return true;
		}
	};
	/**
	 * Parallel lists filled in onCreate in the same order, so the name at index i in entries
	 * belongs to the code at index i in entryValues.
	 */
	private ArrayList<String> entries = new ArrayList<>();
	private ArrayList<String> entryValues = new ArrayList<>();
	/**
	 * Registered in onStart and unregistered in onStop, so it only updates the screen while the
	 * fragment is started.
	 */
	private BroadcastReceiver receiver_ui_update = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if(extras!=null){
				Log.d(TAG, extras.getString("action"));
				if(Objects.equals(extras.getString("action"), "updateuserinfo")){
					bindPreferenceSummaryToValue(findPreference("firstName"));
					bindPreferenceSummaryToValue(findPreference("lastName"));
					bindPreferenceSummaryToValue(findPreference("username"));
					bindPreferenceSummaryToValue(findPreference("user_email"));
					// Upper-casing lets a stored lower-case code such as "it" match the code "IT".
					// An empty country skips the lookup, and a code that is not found leaves the
					// list unchanged.
					if(!(MyApplication.getPreferenceParam(SettingsUserProfilePreferenceFragment.this.getActivity(), "country").toUpperCase().isEmpty())){
						int searchIndex = entryValues.indexOf(MyApplication.getPreferenceParam(SettingsUserProfilePreferenceFragment.this.getActivity(), "country").toUpperCase());
						ListPreference lp = (ListPreference) findPreference("country");
						if(searchIndex>=0){
							lp.setValueIndex(searchIndex);
							lp.setSummary(entries.get(searchIndex));
						}
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_user);
		setHasOptionsMenu(true);
		final PreferenceScreen logout_pref = (PreferenceScreen) findPreference("logout");

		// The resource must hold an object with a "countries" array whose items have "Code" and
		// "Name". A JSONException ends the loop, and any countries read before it stay in both
		// lists.
		String json = MyUtility.convertStreamToString(getResources().openRawResource(R.raw.countries));

		JSONArray countries;
		try {
			JSONObject country_collection = new JSONObject(json);
			countries = country_collection.getJSONArray("countries");

			for (int i=0; i<countries.length(); i++){
				JSONObject country = (JSONObject) countries.get(i);
				entryValues.add(country.getString("Code"));
				entries.add(country.getString("Name"));
			}
		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), e.getLocalizedMessage(), e);
		}

		ListPreference lp = (ListPreference) findPreference("country");
		lp.setEntries(entries.toArray(new String[entries.size()]));
		lp.setEntryValues(entryValues.toArray(new String[entryValues.size()]));
		lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// The list only offers values from entryValues, so the index maps the chosen code
				// back to its display name.
				int searchIndex = entryValues.indexOf(newValue.toString());
				preference.setSummary(entries.get(searchIndex));
				return true;
			}
		});
		// setValueIndex stores the matching code as the list's value but does not call the change
		// listener, so onResume sets the summary.
		if(!(MyApplication.getPreferenceParam(SettingsUserProfilePreferenceFragment.this.getActivity(), "country").toUpperCase().isEmpty())) {
			int searchIndex = entryValues.indexOf(MyApplication.getPreferenceParam(SettingsUserProfilePreferenceFragment.this.getActivity(), "country").toUpperCase());
			if(searchIndex>=0) {
				lp.setValueIndex(searchIndex);
			}
		}
		logout_pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {

				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.logout)
						.setMessage(R.string.are_you_sure_logout)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {
								// Auth data and position history are cleared before the login
								// screen starts. CLEAR_TASK only takes effect together with
								// NEW_TASK, and the two together drop the current task so Back
								// cannot return here. NO_HISTORY keeps the login activity off the
								// stack once it is left.
								MyApplication.removeAuthData(SettingsUserProfilePreferenceFragment.this.getActivity());
								MyApplication.removeAllPositionFromHistory(SettingsUserProfilePreferenceFragment.this.getActivity());
								Intent intent = new Intent(SettingsUserProfilePreferenceFragment.this.getActivity(), LoginActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
								intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}

						})
						.setNegativeButton(android.R.string.no, null).show();
				return false;
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		menuInflater.inflate(R.menu.menu_settings_about, menu);
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	/**
	 * Registers the shared listener and then calls it once with the stored string (empty if the
	 * key is absent), so the summary is correct at once rather than only after the next edit. It
	 * is static, so it takes the preference as a parameter.
	 */
	public static void bindPreferenceSummaryToValue(Preference preference) {
		preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

		sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
				PreferenceManager.getDefaultSharedPreferences(preference.getContext())
						.getString(preference.getKey(), ""));
	}

	@Override
	public void onResume() {
		super.onResume();
		bindPreferenceSummaryToValue(findPreference("firstName"));
		bindPreferenceSummaryToValue(findPreference("lastName"));
		bindPreferenceSummaryToValue(findPreference("username"));
		bindPreferenceSummaryToValue(findPreference("user_email"));
		// The list's value and summary change only when the stored code is one of the loaded
		// codes.
		int searchIndex = entryValues.indexOf(MyApplication.getPreferenceParam(SettingsUserProfilePreferenceFragment.this.getActivity(), "country").toUpperCase());
		ListPreference lp = (ListPreference) findPreference("country");
		if(searchIndex>=0) {
			lp.setValueIndex(searchIndex);
			lp.setSummary(entries.get(searchIndex));
		}
		// Requests the user's info from the server each time the screen resumes. The summaries
		// here are refreshed again only when the update broadcast reaches receiver_ui_update.
		NAServerManager.NAUserInfo(getActivity());
	}

	@Override
	public void onStart(){
		super.onStart();
		// Must stay paired with the unregister in onStop, because unregistering a receiver that is
		// not registered throws IllegalArgumentException.
		getActivity().registerReceiver(receiver_ui_update, new IntentFilter(MyApplication.ACTION_UPDATE_USERINFO));
	}

	@Override
	public void onStop(){
		super.onStop();
		getActivity().unregisterReceiver(receiver_ui_update);
	}

}
