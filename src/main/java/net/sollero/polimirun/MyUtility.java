/*
 * Static helpers used across the app: they convert streams and numbers, check tokens, emails and
 * passwords, read network state, encode images, ask for the battery-optimisation exemption and
 * send local UI-update broadcasts. None of them keeps state of its own. The request code ties
 * ignoreBatteryOptimization to the activity result that answers it, and sendUiUpdate is how
 * services and helpers reach MainActivity's receiver.
 */
package net.sollero.polimirun;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class MyUtility {
    private static final String TAG = MyUtility.class.getSimpleName();

    /**
     * Request code of the battery-optimisation exemption; ListEventsActivity.onActivityResult
     * answers it.
     */
    public static final int REQUEST_IGNORE_BATTERY_OPTIMIZATION = 1234;

    /**
     * Reads to the end in 4 KB chunks and decodes all the bytes together as UTF-8, so a multi-byte
     * character split across two reads still decodes whole. On an IOException the error is logged
     * and whatever was read so far is returned, and an empty stream gives an empty string.
     */
    public static String convertStreamToString(InputStream is) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            is.close();
        } catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Scales, rounds half up to a long and scales back: round(3.14159, 2) turns 314.159 into 314
     * and then into 3.14. Negative places round to tens: round(1234, -2) gives 1200.
     */
    public static double round(double value, int places) {
        double factor = Math.pow(10, places);
        return Math.round(value * factor) / factor;
    }

    public static String getApplicationVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return BuildConfig.VERSION_NAME;
        }
    }

    /**
     * A token is valid when it is a well-formed JWT (three dot-separated parts whose payload is
     * base64url JSON) and its exp claim, when present, lies ahead.
     */
    public static boolean isValidToken(Context context, String jwt) {
        if (jwt == null) {
            return false;
        }
        // split takes a regex, hence the escaped dot. Trailing empty parts are dropped, so "a.b."
        // yields two parts and fails.
        String[] parts = jwt.split("\\.");
        if (parts.length != 3) {
            return false;
        }
        try {
            JSONObject payload = new JSONObject(new String(
                    Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP),
                    StandardCharsets.UTF_8));
            // exp is in seconds and currentTimeMillis is in milliseconds, hence the factor 1000. A
            // token without exp is accepted.
            return !payload.has("exp") || payload.getLong("exp") * 1000 > System.currentTimeMillis();
        } catch (IllegalArgumentException | JSONException e) {
            return false;
        }
    }

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean connectionStatus(Context context) {
        return isInternetAvailable(context);
    }

    public static boolean isValidEmail(CharSequence email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * At least 8 characters, with at least one letter and one digit.
     */
    public static boolean isValidPassword(String password) {
        // \p{L} accepts a letter of any script, and matches must cover the whole string, hence the
        // .* on both sides: "abcdefg1" passes, while "abcdefgh" fails for lack of a digit.
        return password != null && password.length() >= 8
                && password.matches(".*\\p{L}.*") && password.matches(".*\\d.*");
    }

    /**
     * Returns true, or throws an Exception whose message is the text to show.
     */
    public static boolean isValidPassword(String password1, String password2, Context context) throws Exception {
        // The first failing check picks the message, so a weak first password is reported even
        // when the two passwords also differ.
        if (password1.isEmpty() || password2.isEmpty())
            throw new Exception(context.getString(R.string.empty_pwd));
        if (!isValidPassword(password1))
            throw new Exception(context.getString(R.string.warning_password_insecure));
        if (!password1.equals(password2))
            throw new Exception(context.getString(R.string.warning_password_mismatch));
        return true;
    }

    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG drops any alpha channel, and NO_WRAP keeps the base64 on one line.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Asks for the battery-optimisation exemption while the app does not have it, so that the
     * tracking service keeps running with the screen off.
     */
    public static void ignoreBatteryOptimization(Activity activity) {
        // The exemption exists only from API 23, so older versions return without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // The prompt is shown again on each call until the exemption is granted.
        if (pm == null || pm.isIgnoringBatteryOptimizations(activity.getPackageName())) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, REQUEST_IGNORE_BATTERY_OPTIMIZATION);
    }

    /**
     * Opens the battery-optimisation settings where a screen handles them.
     */
    public static void startPowerSaverIntent(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        // Without this check, a device with no screen for the action would make startActivity
        // throw.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            // NEW_TASK lets a context that is not an activity, such as a service, start the
            // screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void startUpdatingInfo(Context context) {
        sendUiUpdate(context, "startUpdatingInfo");
    }

    /**
     * Asks MainActivity, through a local ACTION_UI_UPDATE broadcast, to run the named update.
     */
    public static void sendUiUpdate(Context context, String action) {
        Intent intent = new Intent(MyApplication.ACTION_UI_UPDATE);
        intent.putExtra("action", action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
