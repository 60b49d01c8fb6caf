/*
 * Acts as the process-wide store for the tracking app: it holds the current run's live state in
 * static fields and reads and writes user, auth, config and sync settings in the default
 * SharedPreferences. Static state such as positions, distances, speeds, activity type and ban
 * status lives only in memory and is lost when the process ends. Preference values survive
 * restarts and are written with apply(). The JSON configuration is read from the stored "config"
 * entry, or from the bundled raw conf resource when that entry is absent. Positions waiting for
 * upload build up as a JSON array that addPositionsHistory appends to and
 * removePositionsFromHistory trims from the front.
 */
package net.sollero.polimirun;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import net.sollero.polimirun.model.LocationModel;
import net.sollero.polimirun.service.TrackLocationService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends MultiDexApplication {

    /**
     * Not used by the methods below; they log under literal tags or the simple class name.
     */
    private static final String TAG = MyApplication.class.getSimpleName();

    //Constants for type of activity
    public static final String NEVER_ALONE_SERVICE = "Neveralone";
    /**
     * Activity type codes, kept in activityType through setActivityType.
     */
    public static final int ACTIVITY_CYCLING = 2;
    public static final int ACTIVITY_RUNNING = 3;
    public static final int ACTIVITY_MTB = 4;

    /**
     * Broadcast action strings. The first seven carry the package prefix and the rest are bare
     * names.
     */
    public static final String ACTION_UI_UPDATE = "net.sollero.polimirun.ACTION_UI_UPDATE";
    public static final String ACTION_REGISTRATION_ERROR = "net.sollero.polimirun.ACTION_REGISTRATION_ERROR";
    public static final String ACTION_UPDATE_USERINFO = "net.sollero.polimirun.ACTION_UPDATE_USERINFO";
    public static final String ACTION_UPDATE_THUMB_IMAGE = "net.sollero.polimirun.ACTION_UPDATE_THUMB_IMAGE";
    public static final String ACTION_LOGIN_UPDATE = "net.sollero.polimirun.ACTION_LOGIN_UPDATE";
    public static final String ACTION_TOKEN_ACTIVITIES = "net.sollero.polimirun.ACTION_TOKEN_ACTIVITIES";
    public static final String ACTION_RESET_UPDATE = "net.sollero.polimirun.ACTION_RESET_UPDATE";
    public static final String ACTION_COMMUNITY_UPDATE = "ACTION_COMMUNITY_UPDATE";
    public static final String ACTION_USER_WEB_PAGE = "ACTION_USER_WEB_PAGE";
    public static final String ACTION_USER_ACTIVITY_WEB_PAGE = "ACTION_USER_ACTIVITY_WEB_PAGE";
    public static final String ACTION_EVENT_UPDATE = "ACTION_EVENT_UPDATE";
    public static final String ACTION_CHECK_URL_RESET_PASS = "ACTION_CHECK_URL_RESET_PASS";
    public static final String ACTION_REDIRECT_URL_REST_PASS = "ACTION_REDIRECT_URL_REST_PASS";

    /**
     * Shares its string with ACTION_COMMUNITY_UPDATE, so an intent sent under either name matches
     * a receiver filtered on the other.
     */
    public static final String ACTION_DOWNLOAD_PRIVACY = ACTION_COMMUNITY_UPDATE;

    public static final String ACTION_SEND_PASSWORD_SUCC = "ACTION_SEND_PASSWORD_SUCC";

    public static final String osType = "android";

    /**
     * Request codes that tell the camera and gallery image-pick results apart.
     */
    public static final int PICK_IMAGE_GALLERY = 2;
    public static final int PICK_IMAGE_CAMERA = 1;

    /**
     * Holds one of the ACTIVITY_* codes, set by the user's selection; it is never persisted.
     */
    private static int activityType;

    private static int activityId = 0;

    /**
     * True when the run's data is kept, false for a preview only.
     */
    private static boolean saveActivity;
    //put here all the speeds of every coordinates
    private static LinkedBlockingQueue<  Double  > speedsGps;

    /**
     * Last accepted fix, together with lastPositionTime; lastSendPosition and lastSendPositionTime
     * track the last fix that was uploaded.
     */
    private static Location lastPosition;
    //last position sent to server
    private static Location lastSendPosition;

    private static long lastPositionTime;

    private static long lastSendPositionTime;

    //current obtained position, can be changed even many times for secondo, depending by the accurancy.
    //can be change too when the accurancy is not good.
    //The obtained locations are compared and the less accurate are discarted
    //The right last position is putted then in lastPosition
    private static Location currentPosition;
    /**
     * Both totals are in whole metres; resetTotalDistance sets both to zero.
     */
    private static long totalDistance;
    private static long totalSendDistance;

    /**
     * Set together with banned_string by setBanned, so the message matches the flag.
     */
    private static boolean banned;
    private static String banned_string;

    /**
     * Memory-only flag that a new process resets to false.
     */
    private static boolean showGreylistNotice;


    @Override
    public void onCreate() {
        super.onCreate();

        // A weak reference lets the static holder point at the application without keeping it
        // reachable; getContext returns null before this runs.
        mContext = new WeakReference<Context>(this);
    }

    /**
     * Looks through the running services for TrackLocationService by its class name and returns
     * true on the first match.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager counts as not running, so callers still get an answer.
        if (manager == null) return false;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TrackLocationService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private static WeakReference<Context> mContext;
    public static Context getContext() {

        // Returns null before onCreate has set the reference, or once the referent has been
        // collected.
        if (mContext != null) {
            return mContext.get();
        }

        return null;
    }

    /**
     * Reads the bundled raw conf resource as a string; callers use it when no "config" preference
     * is stored.
     */
    public static String getStringJsonConfAndroid(Context c) {
        return MyUtility.convertStreamToString(c.getResources().openRawResource(
                R.raw.conf));
    }

    /**
     * The setPreferenceParam* helpers write one key with apply(). That updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    public static void setPreferenceParam(Context c, String key, String value) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(c).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void setPreferenceParamInteger(Context c, String key, int value) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(c).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void setPreferenceParamLong(Context c, String key, long value) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(c).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void setPreferenceParamBoolean(Context c, String key, Boolean value) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(c).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * A missing key gives an empty string, never null.
     */
    public static String getPreferenceParam(Context c, String param) {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(c);
        return sharedPref.getString(param, "");
    }

    public static boolean getPreferenceParamBoolean(Context c, String param) {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(c);
        return sharedPref.getBoolean(param, false);
    }

    /**
     * A missing key reads as 0, so a stored 0 and an absent key look the same.
     */
    public static Integer getPreferenceParamInteger(Context c, String param) {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(c);
        return sharedPref.getInt(param, 0);
    }

    /**
     * Unlike the other getters, returns null when the key is absent, so callers can tell that case
     * from a stored 0.
     */
    public static Long getPreferenceParamLong(Context c, String param) {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(c);
        if (sharedPref != null && sharedPref.contains(param)) {
            return sharedPref.getLong(param, 0);
        }
        return null;
    }

    /**
     * Returns true when a "config" entry is stored.
     */
    public static boolean isNullConfigParam(Context c) {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(c);
        return sharedPref.contains("config");
    }

    //stores the bundled raw configuration as config
    public static void setConfigParam(Context c) {

        setConfigParam(c, getStringJsonConfAndroid(c));
    }

    /**
     * Replaces the whole stored configuration, which getConfigParam then reads in place of the
     * bundled file.
     */
    public static void setConfigParam(Context c, String json_conf) {

        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(c).edit();
        editor.putString("config", json_conf);
        editor.apply();
    }

    //DELAY: save current sync delay
    public static void setCurrentSyncDelay(Context context, int current_delay) {

        // The int and string copies are written together so both keys hold the same delay.
        setPreferenceParamInteger(context, "sync_time", current_delay);
        //Correct migration from Integer value to String value
        setPreferenceParam(context, "sync_time_string", String.valueOf(current_delay));
    }

    //DELAY: get current set sync delay
    public static int getCurrentSyncDelay(Context context) {

        // A missing new_sync_time flag counts as the first run under the new scheme: any old
        // sync_time is dropped, 20 is stored and the flag is set, so this branch runs at most once
        // per install.
        int sync_time = 0;
        boolean new_sync_time = getPreferenceParamBoolean(context, "new_sync_time");
        if(!new_sync_time) {
            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(context).edit();
            editor.remove("sync_time");
            editor.apply();
            setCurrentSyncDelay(context, 20);
            sync_time = 20;
            setPreferenceParamBoolean(context, "new_sync_time", true);
        } else {
            // Later calls read the stored int, which getPreferenceParamInteger returns as 0 when
            // missing; the check below turns that 0 into 20.
            sync_time = getPreferenceParamInteger(context, "sync_time");
        }

        //a missing stored value falls back to the 20 s default
        if(sync_time == 0) {
            setCurrentSyncDelay(context, 20);
            sync_time = 20;
        }

        return sync_time;
    }

    /**
     * Stores the GPS-fixed choice under "fix_gps"; getGpsFixed reads it back as false when it was
     * never set.
     */
    public static void setGpsFixed(Context context, boolean selected) {
        setPreferenceParamBoolean(context, "fix_gps", selected);
    }

    public static boolean getGpsFixed(Context context) {
        return getPreferenceParamBoolean(context, "fix_gps");
    }

    /**
     * Stores the raw user JSON string as given, without parsing it.
     */
    public static void setLastUserInfo(Context c, String userInfoStr) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(c).edit();
        editor.putString("last_user_json", userInfoStr);
        editor.apply();
    }

    /**
     * Parses the whole configuration on every call. JSONObject.get throws JSONException when the
     * key is absent, and the caller must cast the Object to the expected type.
     */
    public static Object getConfigParam(Context c, String param) throws JSONException {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(c);
        // The bundled file is read eagerly as the default argument, even when "config" is stored.
        String jsonConf = sharedPref.getString("config", getStringJsonConfAndroid(c));
        JSONObject jsonObj_content = new JSONObject(jsonConf);

        Log.d("json_response", jsonObj_content.toString());

        return jsonObj_content.get(param);
    }

    /**
     * Returns an empty string when no email is stored, and 0 from getUserID when no id is stored.
     */
    public static String getUserEmail(Context c) {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(c);
        return sharedPref.getString("user_email", "");
    }

    public static void setUserEmail(Context c, String email) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(c).edit();
        editor.putString("user_email", email);
        editor.apply();
    }

    public static int getUserID(Context c) {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(c);
        return sharedPref.getInt("user_id", 0);
    }

    public static void setUserID(Context c, int id) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(c).edit();
        editor.putInt("user_id", id);
        editor.apply();
    }

    //get id for api
    public static int getTrackActivityID(Context c) {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(c);
        return sharedPref.getInt("personal_activity_id", 0);
    }

    public static void setTrackActivityID(Context c, int id) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(c).edit();
        editor.putInt("personal_activity_id", id);
        editor.apply();
    }

    public static String getAuthToken(Context c) {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(c);
        // Returns null, not an empty string, when no token is stored; getTokenActivities does the
        // same.
        return sharedPref.getString("token", null);
    }

    public static void setToken(Context c, String token) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(c).edit();
        editor.putString("token", token);
        editor.apply();
    }

    public static String getTokenActivities(Context c) {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(c);
        return sharedPref.getString("token_activities", null);
    }

    public static void setTokenActivities(Context c, String token) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(c).edit();
        editor.putString("token_activities", token);
        editor.apply();
    }

    /**
     * Clears token, user id and email; token_activities is left in place.
     */
    public static void removeAuthData(Context c) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(c).edit();
        editor.remove("token");
        editor.remove("user_id");
        editor.remove("user_email");
        editor.apply();
    }

    /**
     * Falls back to the device locale's language, lowercased, when the user has not picked one.
     */
    public static String getPreferredLanguage(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context).getString("user_language",
                        Locale.getDefault().getLanguage().toLowerCase());
    }

    public static void setPreferredLanguage(Context c, String language) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(c).edit();
        editor.putString("user_language", language);
        editor.apply();
    }

    /**
     * Picks the Italian URL key when the language is "it" in any case and the English key
     * otherwise. A missing key or a non-string value is logged and gives null.
     */
    public static String getPrivacyUrl(Context c) {
        try {
            if (getPreferredLanguage(c).equalsIgnoreCase("it")){
                 return (String)getConfigParam(c,"privacy_policy_url_it");
            } else {
                 return (String)getConfigParam(c,"privacy_policy_url_en");
            }
        } catch (Exception e){
            Log.e(MyApplication.class.getSimpleName(), e.getLocalizedMessage(), e);
        }
        return null;
    }

    /**
     * Follows the same language choice and null-on-error path as getPrivacyUrl, using the
     * terms-of-use keys.
     */
    public static String getTermsUrl(Context c) {
        try {
            if (getPreferredLanguage(c).equalsIgnoreCase("it")){
                return (String)getConfigParam(c,"terms_of_use_url_it");
            } else {
                return (String)getConfigParam(c,"terms_of_use_url_en");
            }
        } catch (Exception e){
            Log.e(MyApplication.class.getSimpleName(), e.getLocalizedMessage(), e);
        }
        return null;
    }

    /**
     * Memory-only flag that returns to false in a new process.
     */
    public static void setShowGreylistNotice(boolean show){
        showGreylistNotice = show;
    }

    public static boolean showGreylistNotice(){
        return showGreylistNotice;
    }


    //appends the location and stores the whole track as last_location and as locations_to_sync
    public static synchronized void addPositionsHistory(Context context, Location loc) throws JSONException {
        // Reads the pending array, appends the new point and writes the result back. Being static
        // synchronized, it shares the class lock with removePositionsFromHistory, so the
        // read-modify-write steps of the two cannot interleave.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        JSONArray jsonArray = getAllPositionFromHistory(context);
        // LocationModel.locationToMap turns the Location into the map that becomes this entry's
        // JSON object.
        JSONObject l = new JSONObject(LocationModel.locationToMap(loc, context));
        jsonArray.put(jsonArray.length(), l);
        // last_location gets the whole accumulated array, not only the newest point.
        prefs.edit().putString("last_location", jsonArray.toString()).apply();

        Log.d("jsontosync", jsonArray.toString());
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        // Because apply() updates the in-memory preferences at once, the next
        // getAllPositionFromHistory call already sees this array.
        editor.putString("locations_to_sync", jsonArray.toString());
        editor.apply();
    }

    /**
     * Returns a new empty array when nothing is pending; malformed stored JSON raises
     * JSONException.
     */
    public static JSONArray getAllPositionFromHistory(Context context) throws JSONException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String lastLocationJsonString = prefs.getString("locations_to_sync", null);
        if (lastLocationJsonString != null) {
            return new JSONArray(lastLocationJsonString);
        } else {
            return new JSONArray();
        }
    }

    /**
     * Drops every pending point, including any added after the last sync was prepared.
     */
    public static void removeAllPositionFromHistory(Context c){
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(c).edit();
        editor.remove("locations_to_sync");
        editor.apply();
    }

    /**
     * Removes the first count positions, the ones that a sync sent; positions added meanwhile stay
     * for the next sync.
     */
    public static synchronized void removePositionsFromHistory(Context c, int count) throws JSONException {
        // For example, with 5 stored points and count 3, the loop copies indices 3 and 4; a count
        // equal to or above the length leaves an empty array.
        JSONArray all = getAllPositionFromHistory(c);
        JSONArray rest = new JSONArray();
        for (int i = count; i < all.length(); i++) {
            rest.put(all.get(i));
        }
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString("locations_to_sync", rest.toString()).apply();
    }

    public static int getActivityType() {
        return activityType;
    }

    //set the type of activty which the user selected
    public static void setActivityType(int activityType) {
        MyApplication.activityType = activityType;
    }

    /**
     * Returns the in-memory id; the Context argument is not read.
     */
    public static int getActivityId(Context c) {
        return activityId;
    }

    public static void setActivityId(int activityId) {
        MyApplication.activityId = activityId;
    }

    public static boolean getSaveActivity() {
        return saveActivity;
    }

    //used to tell if I have to save data or just preview without keeping it in memory
    public static void setSaveActivity(boolean saveActivity) {
        MyApplication.saveActivity = saveActivity;
    }

    /**
     * The queue is created on first use. The check polls only when it holds more than 20, so it
     * settles at 21 entries: at 21, the next call removes the oldest and then adds one.
     */
    public static void addSpeed(double speed) {
        if(speedsGps == null)
            speedsGps = new LinkedBlockingQueue<>();

        //remove next oldest speed if space needed
        if(speedsGps.size() > 20)
            speedsGps.poll();

        speedsGps.add(speed);
    }

    /**
     * Returns 0 before any speed has been added; otherwise the mean of the stored speeds.
     */
    public static double getSpeedAvgGps() {
        if(speedsGps == null)
            return 0;
        double totalSpeed = 0;
        int size = speedsGps.size();
        for (Double speed: speedsGps) {
            totalSpeed += speed;
        }
        return totalSpeed/size;
    }

    public static long getTotalDistanceMt() {
        return totalDistance;
    }

    /**
     * Converts metres to kilometres and passes 3 places to MyUtility.round, so 12345 m gives
     * 12.345.
     */
    public static double getTotalDistanceKm() {
        return MyUtility.round(((double)totalDistance)/1000, 3);
    }

    //add space after location update
    public synchronized static void addDistanceMt(long distance) {
        totalDistance +=  distance;
    }

    public synchronized static void addSendDistanceMt(long distance) {
        // Adds to totalSendDistance and then copies that sum into totalDistance, so both counters
        // end equal. For example, send total 100 plus 50 sets both to 150.
        totalDistance = totalSendDistance +=  distance;
    }


    /**
     * Also removes the stored "startTime", so the next run starts with no saved start time.
     */
    public static void resetTotalDistance(Context c) {
        totalDistance = 0;
        totalSendDistance = 0;

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
        editor.remove("startTime");
        editor.apply();

    }

    /**
     * These position accessors only swap references; the Location objects are shared, not copied.
     */
    public static Location getLastPosition() {
        return lastPosition;
    }

    public static void setLastPosition(Location location) {
        MyApplication.lastPosition = location;
    }

    public static Location getLastSendPosition() {
        return lastSendPosition;
    }

    public static void setLastSendPosition(Location location) {
        MyApplication.lastSendPosition = location;
    }

    public static long getLastPositionTime() {
        return lastPositionTime;
    }

    public static void setLastPositionTime(long lastPositionTime) {
        MyApplication.lastPositionTime = lastPositionTime;
    }

    public static long getLastSendPositionTime() {
        return lastSendPositionTime;
    }

    public static void setLastSendPositionTime(long lastSendPositionTime) {
        MyApplication.lastSendPositionTime = lastSendPositionTime;
    }

    public static Location getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Holds the candidate fix while fixes are compared by accuracy; the better one then goes to
     * setLastPosition.
     */
    public static void setCurrentPosition(Location location) {
        currentPosition = location;
    }

    /**
     * Reads the in-memory ban flag; getBanned_string returns its message and is null until
     * setBanned is first called.
     */
    public static boolean isBanned() {
        return banned;
    }

    public static String getBanned_string() {
        return banned_string;
    }

    public static void setBanned(boolean banned, String banned_string) {
        MyApplication.banned = banned;
        MyApplication.banned_string = banned_string;
    }

}
