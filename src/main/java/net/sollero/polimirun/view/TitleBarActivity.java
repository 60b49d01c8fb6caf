/*
 * Base activity with a custom title bar in which only the exit button stays visible; the profile,
 * activities and settings buttons are hidden. Its static helpers open settings, profile or
 * activities from any view and run the logout confirmation, and TitleBarPreferenceActivity reuses
 * them.
 */
package net.sollero.polimirun.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import net.sollero.polimirun.MyApplication;
import net.sollero.polimirun.R;
import net.sollero.polimirun.event.UserActivitiesActivity;
import net.sollero.polimirun.login.LoginActivity;
import net.sollero.polimirun.setting.SettingsGeneralActivity;
import net.sollero.polimirun.setting.setting_user.SettingsUserActivity;

public class TitleBarActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content is set, or Android throws.
        // setFeatureInt then places title_bar_main in the title area, and the buttons are looked
        // up only once both layouts are in place.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_title_bar);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar_main);

        findViewById(R.id.bt_settings).setOnClickListener(this);
        findViewById(R.id.bt_exit).setOnClickListener(this);
        // The settings button gets a click listener but is then hidden along with the profile and
        // activities buttons.
        findViewById(R.id.bt_profile).setVisibility(View.GONE);
        findViewById(R.id.bt_activities).setVisibility(View.GONE);
        findViewById(R.id.bt_settings).setVisibility(View.GONE);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_settings:
                openSetting(view);
                break;
            case R.id.bt_exit:
                exitApp(this);
                break;
        }
    }

    /**
     * Settings open only while MyApplication.isServiceRunning returns false. Otherwise a snackbar
     * asks the user to stop first, and its Close action has an empty body, so tapping it only
     * dismisses the snackbar.
     */
    public static void openSetting(View view) {
        // A null view returns quietly; the view supplies both the context that starts the activity
        // and the snackbar's anchor.
        if (view == null) return;
        if (!MyApplication.isServiceRunning(view.getContext()))
        {
            Intent intent = new Intent(view.getContext(), SettingsGeneralActivity.class);
            view.getContext().startActivity(intent);
        } else {
            Snackbar snackbar = Snackbar.make(view, R.string.stop_before_change_settings, Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.close, new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
            snackbar.show();
        }
    }

    public static void openProfile(View view) {
        if (view == null) return;
        Intent intent = new Intent(view.getContext(), SettingsUserActivity.class);
        view.getContext().startActivity(intent);
    }

    public static void openActivities(View view) {
        if (view == null) return;
        Intent intent = new Intent(view.getContext(), UserActivitiesActivity.class);
        view.getContext().startActivity(intent);
    }

    /**
     * Same logout flow as the profile screen: after confirmation it clears auth data and position
     * history, then restarts at the login screen in a cleared new task. The context must be able
     * to show a dialog, such as an activity.
     */
    public static void exitApp(final Context ctx) {
        if (ctx == null) return;
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.logout)
                .setMessage(R.string.are_you_sure_logout)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        MyApplication.removeAuthData(ctx);
                        MyApplication.removeAllPositionFromHistory(ctx);

                        Intent intent = new Intent(ctx, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        ctx.startActivity(intent);

                    }

                })
                .setNegativeButton(android.R.string.no, null).show();
    }

}
