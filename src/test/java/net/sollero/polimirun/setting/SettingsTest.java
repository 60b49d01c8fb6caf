package net.sollero.polimirun.setting;

import static net.sollero.polimirun.TestSupport.clickDialogButton;
import static net.sollero.polimirun.TestSupport.showsText;
import static net.sollero.polimirun.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.preference.PreferenceFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;

import java.util.Collections;

import net.sollero.polimirun.MyApplication;
import net.sollero.polimirun.AppTestCase;
import net.sollero.polimirun.R;
import net.sollero.polimirun.TestSupport;
import net.sollero.polimirun.login.LoginActivity;
import net.sollero.polimirun.login.reset.ResetPasswordWebActivity;
import net.sollero.polimirun.service.TrackLocationService;
import net.sollero.polimirun.setting.setting_user.SettingsUserActivity;
import net.sollero.polimirun.view.TitleBarActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SettingsTest extends AppTestCase {

    private static void storeLogin(Context c) {
        MyApplication.setUserID(c, 7);
        MyApplication.setToken(c, "a.b.c");
        MyApplication.setUserEmail(c, "anna.rossi@example.com");
    }

    private static void assertLoggedOutTo(android.app.Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull(MyApplication.getAuthToken(activity));
        assertEquals(0, MyApplication.getUserID(activity));
        assertEquals("", MyApplication.getUserEmail(activity));
    }

    @Test
    public void profileShowsStoredNameAndCountryAndLogsOut() {
        Context c = RuntimeEnvironment.getApplication();
        storeLogin(c);
        MyApplication.setPreferenceParam(c, "firstName", "Anna");
        MyApplication.setPreferenceParam(c, "country", "it");

        SettingsUserActivity activity = Robolectric.buildActivity(SettingsUserActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals("Anna", fragment.findPreference("firstName").getSummary().toString());
        assertEquals("Italy", fragment.findPreference("country").getSummary().toString());

        Preference logout = fragment.findPreference("logout");
        logout.getOnPreferenceClickListener().onPreferenceClick(logout);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertLoggedOutTo(activity);
    }

    @Test
    public void titleBarExitConfirmsAndLogsOut() {
        storeLogin(RuntimeEnvironment.getApplication());
        SettingsGeneralActivity activity = Robolectric.buildActivity(SettingsGeneralActivity.class).setup().get();
        TitleBarActivity.exitApp(activity);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertLoggedOutTo(activity);
    }

    @Test
    public void openSettingShowsGeneralSettingsUnlessASessionRecords() {
        SettingsGeneralActivity general = Robolectric.buildActivity(SettingsGeneralActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) general.getFragmentManager().findFragmentById(R.id.fragment_container);
        Preference syncTime = fragment.findPreference("sync_time_string");
        syncTime.getOnPreferenceChangeListener().onPreferenceChange(syncTime, "30");
        assertEquals(30, MyApplication.getCurrentSyncDelay(general));

        View button = general.findViewById(R.id.bt_profile);
        TitleBarActivity.openSetting(button);
        assertEquals(SettingsGeneralActivity.class.getName(),
                shadowOf(general).getNextStartedActivity().getComponent().getClassName());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(general, TrackLocationService.class);
        shadowOf((ActivityManager) general.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        TitleBarActivity.openSetting(button);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(general).getNextStartedActivity());
        assertTrue(showsText(general.getWindow().getDecorView(), general.getString(R.string.stop_before_change_settings)));
    }

    @Test
    public void resetPasswordWebScreenOpens() {
        ResetPasswordWebActivity activity = Robolectric.buildActivity(ResetPasswordWebActivity.class).setup().get();
        assertTrue(showsText(activity.getWindow().getDecorView(), activity.getString(R.string.reset_password_web)));
    }

    @Test
    public void profileIsRefreshedFromTheServer() throws Exception {
        TestSupport.logIn(RuntimeEnvironment.getApplication(), "anna.rossi@example.com", "Corsa2024");
        SettingsUserActivity activity = Robolectric.buildActivity(SettingsUserActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
        until("the refreshed profile", () -> "Anna".equals(String.valueOf(fragment.findPreference("firstName").getSummary())));
        assertEquals("anna.rossi", fragment.findPreference("username").getSummary().toString());
        assertEquals("Italy", fragment.findPreference("country").getSummary().toString());
    }
}
