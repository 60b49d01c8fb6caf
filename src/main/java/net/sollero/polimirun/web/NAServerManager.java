/*
 * Wraps the app's server calls as static helpers that build an https URL from hostnames held in
 * the app config and queue a Volley StringRequest on the shared queue from MySingleton. Each call
 * returns at once, and the outcome arrives later in a callback that parses the body with org.json.
 * Results go out as caller-supplied intents (broadcast or started as activities), as local
 * broadcasts, as values saved through MyApplication, or as alert dialogs. Login and registration
 * store the user id and jwt. Later calls read them back: a stored user id of 0 makes several
 * methods return without a request, and the token goes into Authorization headers or form fields.
 */
package net.sollero.polimirun.web;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.sollero.polimirun.MyApplication;
import net.sollero.polimirun.MySingleton;
import net.sollero.polimirun.MyUtility;
import net.sollero.polimirun.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NAServerManager {
    /**
     * Most log lines use this tag, but several callbacks log under literal tags such as
     * "VolleyError" or "Response is", so filtering by TAG alone misses those lines.
     */
    private static final String TAG = NAServerManager.class.getSimpleName();

    public static final String IS_POLIMIRUN = "app";
    /**
     * Sent as the "app" value: in the query string of NAEvents and in the form params of
     * NAEventUserDetail.
     */
    public static final String POLIMIRUN_APP = "POLIMIRUN";


    /**
     * Shorthand for the API host: it takes the same path as NAUrlBuild(context, resource, false,
     * false), so the configured API path is put before the resource.
     */
    public static String NAUrlBuild(Context context, String resource)
            throws JSONException {
        return NAUrlBuild(context, resource, false);
    }

    /**
     * Keeps is_livetrack_website false, so the result points at the website host when is_website
     * is true and at the API host otherwise.
     */
    public static String NAUrlBuild(Context context, String resource, boolean is_website) throws JSONException {
        return NAUrlBuild(context,resource,is_website, false);
    }

    /**
     * Chooses one of three hostnames read from the app config and joins it with the resource into
     * an https URL string. A JSONException from reading the config reaches the caller, while a
     * MalformedURLException is logged and turns into a null return. Every caller here catches only
     * JSONException, so its url can stay null and that null is still passed to StringRequest.
     */
    public static String NAUrlBuild(Context context, String resource, boolean is_website, boolean is_livetrack_website)
            throws JSONException {
        String host;
        // The livetrack check comes first, so when both flags are true the livetrack host wins and
        // is_website is ignored.
        if(is_livetrack_website) {
            host = (String) MyApplication.getConfigParam(context,
                    "livetrack_hostname_prod");
            try {
                // java.net.URL places the file part straight after the host with no separator, so
                // on the two website branches the resource must begin with "/" to form a separate
                // path.
                return new URL("https", host, resource).toString();
            } catch (MalformedURLException e) {
                Log.e(NAServerManager.class.getSimpleName(), e.getLocalizedMessage(),e);
                return null;
            }
        }else if(is_website) {
            host = (String) MyApplication.getConfigParam(context,
                    "website_hostname_prod");
            try {
                return new URL("https", host, resource).toString();
            } catch (MalformedURLException e) {
                Log.e(NAServerManager.class.getSimpleName(), e.getLocalizedMessage(),e);
                return null;
            }
        }else {
            // The API branch is the one all request methods below use: host from
            // api_hostname_prod, path prefix from api_path_prod.
            host = (String) MyApplication.getConfigParam(context,
                    "api_hostname_prod");
            String path = (String) MyApplication.getConfigParam(context,
                    "api_path_prod");

            try {
                return new URL("https", host, path + "/" + resource).toString();
            } catch (MalformedURLException e) {
                Log.e(NAServerManager.class.getSimpleName(), e.getLocalizedMessage(),e);
                return null;
            }
        }
    }

    /**
     * Only sends when both email and password are non-null and non-empty. Otherwise it returns
     * with no request and no intent fired. A status=true reply stores the session and starts
     * i_success. A status=false or unreadable reply clears stored auth and broadcasts i_error.
     */
    public static void NALogin(final Context context, final String user_email, final
    String user_password, final Intent i_success, final Intent i_error) {

        // Because of this guard, user_email is known to be non-null in every callback below, which
        // the toLowerCase calls rely on.
        if (user_email != null && user_password != null && !user_email.isEmpty()
                && !user_password.isEmpty()) {
            String url = null;
            try {
                // If the config read fails, url stays null and the request below is still built
                // with it.
                url = NAServerManager.NAUrlBuild(context, "user/login");
                Log.d(TAG, "fetch login from: " + url);
            } catch (JSONException e) {
                Log.e(NAServerManager.class.getSimpleName(), e.getLocalizedMessage(),e);
            }


            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            Log.d(TAG, "NALogin:" + response);

                            try {
                                JSONObject jsonObj = new JSONObject(response);

                                // getBoolean throws when "status" is missing or not a boolean, so
                                // such a reply takes the catch path and counts as a failed login.
                                final boolean loggedIn = jsonObj.getBoolean("status");

                                if (loggedIn) {
                                    // user_id and jwt are stored before user_info is read. If
                                    // user_info or personal_activity_id is missing, the catch
                                    // below clears them again.
                                    MyApplication.setUserID(context, jsonObj.getInt("user_id"));
                                    // The stored token is what later calls read back through
                                    // MyApplication.getAuthToken for their Authorization values.
                                    MyApplication.setToken(context, jsonObj.getString("jwt"));

                                    //store authentication data
                                    MyApplication.setUserEmail(context, user_email);

                                    // getJSONObject throws if "user_info" is absent, after user_id
                                    // and jwt have already been stored.
                                    JSONObject user_info = jsonObj.getJSONObject("user_info");

                                    MyApplication.setTrackActivityID(context,
                                            user_info.getInt("personal_activity_id"));

                                    if (i_success != null) {
                                        // CLEAR_TASK together with NEW_TASK makes the success
                                        // activity the root of a fresh task, so the screens behind
                                        // it (for example the login screen) are dropped.
                                        i_success.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        // Receivers can tell this start apart from others by
                                        // action "login" and resultLogin "OK".
                                        i_success.putExtra("message", "logged in");
                                        i_success.putExtra("action", "login");
                                        i_success.putExtra("resultLogin", "OK");
                                        context.startActivity(i_success);
                                    }
                                } else {
                                    // The server's own message is passed on. If "message" is
                                    // missing, getString throws and the catch sends the generic
                                    // error text instead.
                                    String errMessage = jsonObj.getString("message");

                                    MyApplication.removeAuthData(context);
                                    if (i_error!=null) {
                                        // The flag is only carried on the intent. Since the intent
                                        // is sent with sendBroadcast, not started, it does not
                                        // reorder any activity.
                                        i_error.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                        // The email is lowercased only for the error extra; the
                                        // request params below send it with its case unchanged.
                                        i_error.putExtra("email", user_email.toLowerCase());
                                        i_error.putExtra("message", errMessage);
                                        i_error.putExtra("status", false);
                                        context.sendBroadcast(i_error);
                                    }
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, e.getLocalizedMessage(),e);
                                // An unreadable reply is a failed login: whatever it stored goes.
                                MyApplication.removeAuthData(context);
                                if (i_error != null) {
                                    i_error.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    i_error.putExtra("email", user_email.toLowerCase());
                                    i_error.putExtra("message", context.getResources().getString(R.string.generic_error));
                                    i_error.putExtra("status", false);
                                    context.sendBroadcast(i_error);
                                }

                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network or HTTP failure lands here and, unlike the two failure paths
                    // above, leaves any stored auth data untouched.
                    Log.d(TAG, "NALogin:" + error);

                    if (i_error!=null) {
                        i_error.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        i_error.putExtra("email", user_email.toLowerCase());
                        i_error.putExtra("message", context.getResources().getString(R.string.generic_error));
                        i_error.putExtra("status", false);
                        context.sendBroadcast(i_error);
                    }
                }
            }) {

                @Override
                protected Map<String, String> getParams() {
                    String language = Locale.getDefault().getLanguage();

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("email", user_email);
                    params.put("password", user_password);
                    // Locale.getLanguage() returns an empty string when the default locale has no
                    // language, and "en" is sent in that case.
                    params.put("lang", language.isEmpty() ? "en" : language);
                    params.put("osType", MyApplication.osType);
                    params.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));
                    params.put("appVersion", MyUtility.getApplicationVersionName(context));
                    params.put("origine", MyApplication.NEVER_ALONE_SERVICE);
                    return params;
                }
            };

            // The tag lets callers cancel pending login requests through the queue's
            // cancelAll(tag). NAGetTokenActivities uses the same tag, so such a cancel drops both.
            postRequest.setTag("LOGIN");

            MySingleton.getInstance(context).addToRequestQueue(postRequest);
        }
    }

    /**
     * Asks the server for a second token, with the stored jwt as proof. On success it stores that
     * token and sends a local broadcast; otherwise it reports through i_error.
     */
    public static void NAGetTokenActivities(final Context context, final Intent i_error) {

        // A null context would break every MyApplication lookup below, so the call stops here
        // without a request or broadcast.
        if (context==null)
            return;

        final String jwt = MyApplication.getAuthToken(context);

        // With no stored jwt the auth data is cleared and i_error is broadcast. Here the "message"
        // extra holds the int resource id R.string.error_token, not resolved text as on the other
        // paths.
        if (jwt == null) {
            MyApplication.removeAuthData(context);
            if (i_error!=null) {
                i_error.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                i_error.putExtra("message", R.string.error_token);
                i_error.putExtra("status", false);
                context.sendBroadcast(i_error);
            }
        }
        String url = null;
        try {
            url = NAServerManager.NAUrlBuild(context, "track/generate/token");
            Log.d(TAG, "fetch token from: " + url);
        } catch (JSONException e) {
            Log.e(NAServerManager.class.getSimpleName(), e.getLocalizedMessage(),e);
        }
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.d(TAG, "NAGetTokenActivities:" + response);
                        try {
                            JSONObject jsonObj = new JSONObject(response);

                            // Success is decided by the presence of "token", not by a "status"
                            // field as in the other replies.
                            if (jsonObj.has("token")) {
                                MyApplication.setTokenActivities(context, jsonObj.getString("token"));

                                // The local broadcast has no extras; receivers are expected to
                                // read the new token from MyApplication.
                                Intent i = new Intent(MyApplication.ACTION_USER_ACTIVITY_WEB_PAGE);

                                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                                localBroadcastManager.sendBroadcast(i);
                            } else {
                                // Without "token" the reply must carry "message", else getString
                                // throws and the catch below reports the exception text.
                                String errMessage = jsonObj.getString("message");

                                MyApplication.removeAuthData(context);
                                if (i_error!=null) {
                                    i_error.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    i_error.putExtra("message", errMessage);
                                    i_error.putExtra("status", false);
                                    context.sendBroadcast(i_error);
                                }
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, e.getLocalizedMessage(),e);
                            // As in NALogin, an unparseable reply clears the stored auth data.
                            MyApplication.removeAuthData(context);
                            if (i_error!=null) {
                                i_error.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                // The exception's own text is passed on here, where the other
                                // methods send R.string.generic_error.
                                i_error.putExtra("message", e.getLocalizedMessage());
                                i_error.putExtra("status", false);
                                context.sendBroadcast(i_error);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "NALogin:" + error);


                // As in NALogin, a network failure reports the error but keeps the stored auth
                // data.
                if (i_error!=null) {
                    i_error.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    i_error.putExtra("message", context.getResources().getString(R.string.generic_error));
                    i_error.putExtra("status", false);
                    context.sendBroadcast(i_error);
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                // Both values go into the form body, not into HTTP headers, since getParams only
                // builds the request body.
                params.put("Authorization", "Bearer " + jwt);
                params.put("jwt", jwt);

                return params;
            }
        };

        postRequest.setTag("LOGIN");

        MySingleton.getInstance(context).addToRequestQueue(postRequest);

    }

    /**
     * Refreshes the cached profile of the stored user. A user id of 0 is read as "no user", so the
     * method returns without a request.
     */
    public static void NAUserInfo(final Context context) {

        int userid = MyApplication.getUserID(context);

        if (userid == 0) {
            return;
        }

        String url = null;
        try {
            // The user id and language are put into the query unencoded, so the language code is
            // expected to be plain ASCII letters.
            url = NAServerManager.NAUrlBuild(context,
                    "track/users?userId=" + userid + "&lang=" + Locale.getDefault().getLanguage());
        } catch (JSONException e) {
            Log.e(NAServerManager.class.getSimpleName(), e.getLocalizedMessage(),e);
        }
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Response NAUserInfo", response);

                try {
                    JSONObject jsonObj = new JSONObject(response);

                    // A missing "status" throws and ends in the generic-error dialog in the catch.
                    final boolean status = jsonObj.getBoolean("status");

                    if (status) {

                        if (jsonObj.has("user_info")) {
                            // The field is read with getString and parsed again. This works when
                            // user_info is a nested object, since getString returns its JSON text,
                            // and also when it is a string that holds JSON.
                            JSONObject user_info = new JSONObject(jsonObj.getString("user_info"));
                            // Each field is saved only when present, so fields the server leaves
                            // out keep their earlier stored values instead of being cleared.
                            if(user_info.has("lang")) {
                                MyApplication.setPreferredLanguage(context, user_info.getString("lang"));
                            }

                            if (user_info.has("firstName")) {
                                Log.i("first_name" ,user_info.getString("firstName"));
                                MyApplication.setPreferenceParam(context, "firstName", user_info.getString("firstName"));
                            }

                            if (user_info.has("lastName")) {
                                MyApplication.setPreferenceParam(context, "lastName", user_info.getString("lastName"));
                            }

                            if (user_info.has("username")) {
                                MyApplication.setPreferenceParam(context, "username", user_info.getString("username"));
                            }

                            if (user_info.has("image")) {
                                MyApplication.setPreferenceParam(context, "image", user_info.getString("image"));
                            }

                            if (user_info.has("image_thumb")) {
                                MyApplication.setPreferenceParam(context, "image_thumb", user_info.getString("image_thumb"));
                            }

                            if (user_info.has("country")) {
                                MyApplication.setPreferenceParam(context, "country", user_info.getString("country"));
                            }

                            if (user_info.has("spot_key")) {
                                MyApplication.setPreferenceParam(context, "spot_key", user_info.getString("spot_key"));
                            }
                            if (user_info.has("livetrack_pin")) {
                                MyApplication.setPreferenceParam(context, "livetrack_pin", user_info.getString("livetrack_pin"));
                            }
                            if (user_info.has("livetrack_private")) {
                                // livetrack_private is saved as a boolean preference; the other
                                // profile fields are saved as strings.
                                MyApplication.setPreferenceParamBoolean(context, "livetrack_private", user_info.getBoolean("livetrack_private"));
                            }

                            // This is a global sendBroadcast, not the LocalBroadcastManager used
                            // elsewhere, and it is sent only when the reply contains user_info.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(MyApplication.ACTION_UPDATE_USERINFO);
                            broadcastIntent.putExtra("action", "updateuserinfo");
                            context.sendBroadcast(broadcastIntent);

                        }
                } else {
                        String errMessage = jsonObj.getString("message");
                        // Showing an AlertDialog needs a context that can host a window, such as
                        // an Activity, so callers of this method should pass one.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.error);
                        builder.setMessage(errMessage);
                        builder.setPositiveButton(R.string.close, null);
                        builder.show();
                }
            } catch (JSONException e) {
                    Log.e(NAServerManager.class.getSimpleName(), e.getLocalizedMessage(),e);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.error);
                    builder.setMessage(R.string.generic_error);
                    // The empty listener acts like null: pressing the button only closes the
                    // dialog.
                    builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
            }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(NAServerManager.class.getSimpleName(), error.getLocalizedMessage(), error);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.error);
                builder.setMessage(R.string.generic_error);
                builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders()  {
                Map<String, String> headers = new HashMap<String, String>();
                // Headers are built when Volley sends the request, so the token in use is the one
                // stored at that moment.
                headers.put("Authorization", "Bearer " + MyApplication.getAuthToken(context));
                headers.put("Accept-Language", Locale.getDefault().getLanguage());

                return headers;
            }
        };
        request.setTag("GETPROFILEINFO");
        MySingleton.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Sends a new avatar to the server for the stored user and, on success, saves the returned
     * thumbnail URL and broadcasts the change. Failures show a dialog and, when iparam is given,
     * start iparam with the error message.
     */
    public static void NAUploadProfilePicture(final Context context, final Bitmap
            bitmap, final Intent iavatar, final Intent iparam) {

        int userid = MyApplication.getUserID(context);

        Log.d(TAG, "TEST");
        if (userid == 0) {
            return;
        }

        String url = null;
        try {
            // The path ends with "/" after "avatar", for example "user/42/avatar/" for user id 42.
            url = NAServerManager.NAUrlBuild(context, "user/" + userid + "/avatar/");
        } catch (JSONException e) {
            Log.e(NAServerManager.class.getSimpleName(), e.getLocalizedMessage(),e);
        }

        try {
            // Compress image
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // JPEG at quality 100 is the least lossy setting, so the byte array can be large for
            // big bitmaps.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byte_arr = stream.toByteArray();
            // The same cache file name is reused on each call. FileOutputStream truncates an
            // existing file, so the file ends up holding only the latest image.
            File pictureFile = new File(context.getCacheDir(), "filename.jpeg");
            pictureFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(pictureFile);
            fos.write(byte_arr);
            fos.flush();
            fos.close();

            // PUT with form params: Volley encodes getParams below into the request body.
            StringRequest request = new StringRequest(Request.Method.PUT, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d("Saved image url", response);
                    try {
                        JSONObject jsonObj = new JSONObject(response);

                        final boolean status = jsonObj.getBoolean("status");

                        if (status) {

                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(MyApplication.ACTION_UPDATE_THUMB_IMAGE);

                            // The reply's "avatar" value is saved under image_thumb before the
                            // broadcast, so receivers of ACTION_UPDATE_THUMB_IMAGE can read it
                            // straight from preferences.
                            MyApplication.setPreferenceParam(context, "image_thumb", jsonObj.getString("avatar"));

                            broadcastIntent.putExtra("action", "update_image_thumb");
                            context.sendBroadcast(broadcastIntent);

                        } else {
                            String errMessage = jsonObj.getString("message");
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(R.string.error);
                            builder.setMessage(errMessage);
                            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            builder.show();
                            if (iparam != null) {
                                // setFlags replaces any flags the caller had set on iparam.
                                // NEW_TASK is needed because the given context may not be an
                                // Activity.
                                iparam.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                iparam.putExtra("message", errMessage);
                                context.startActivity(iparam);
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(NAServerManager.class.getSimpleName(), e.getLocalizedMessage(),e);
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.error);
                        builder.setMessage(R.string.generic_error);
                        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.show();
                        if (iparam != null) {
                            iparam.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            iparam.putExtra("message", context.getString(R.string.generic_error));
                            context.startActivity(iparam);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(NAServerManager.class.getSimpleName(), error.getLocalizedMessage(),error);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.error);
                    builder.setMessage(R.string.generic_error);
                    builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();

                    if (iparam != null) {
                        iparam.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        iparam.putExtra("message", context.getString(R.string.generic_error));
                        context.startActivity(iparam);
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", "Bearer " + MyApplication.getAuthToken(context));
                    headers.put("Accept-Language", Locale.getDefault().getLanguage());
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    // The image is Base64-encoded again from the bitmap by MyUtility when the body
                    // is built; "ext" tells the server the format.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("ext", "jpeg");
                    params.put("image", MyUtility.bitmapToBase64(bitmap));
                    return params;
                }
            };
            request.setTag("UPDATEPHOTO");
            MySingleton.getInstance(context).addToRequestQueue(request);

        } catch (Exception e) {
                Log.e(NAServerManager.class.getSimpleName(), e.getLocalizedMessage(),e);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.error);
                builder.setMessage(R.string.generic_error);
            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();


        }
    }

    /**
     * Asks the server to start a password recovery for the given address and reports the result
     * through i_success or i_error, both as broadcasts.
     */
    public static void NARecoverPassword(final Context context, final String user_email, final
    Intent i_success, final Intent i_error) {


        // user_email must not be null, since isEmpty is called on it directly. An empty address
        // sends nothing and fires no intent.
        if (!user_email.isEmpty()) {

            String url = null;
            try {
                url = NAServerManager.NAUrlBuild(context, "user/recovery");
            } catch (JSONException e) {
                Log.e(NAServerManager.class.getSimpleName(), e.getLocalizedMessage(),e);
            }
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("Response is", response);

                            try {
                                JSONObject jsonObj = new JSONObject(response);

                                final boolean status = jsonObj.getBoolean("status");

                                // Both "status" and "message" are read before branching, so a
                                // reply missing either one takes the generic-error catch, even if
                                // the status was true.
                                final String errMessage = jsonObj.getString("message");

                                Log.d("status", String.valueOf(status));

                                if (status) {
                                    if (i_success != null) {
                                        // The server text is sent under "message" on success too,
                                        // despite the local name errMessage.
                                        i_success.putExtra("message", errMessage);
                                        i_success.putExtra("status", true);
                                        context.sendBroadcast(i_success);
                                    }
                                } else {
                                    // Unlike NALogin, no activity flags are set on these intents
                                    // and no stored data is cleared.
                                    if (i_error!=null) {
                                        i_error.putExtra("message", errMessage);
                                        i_error.putExtra("status", false);
                                        context.sendBroadcast(i_error);
                                    }
                                }
                            } catch (JSONException e) {
                                Log.d("JSONException", String.valueOf(e));
                                if (i_error!=null) {
                                    i_error.putExtra("message", context.getString(R.string.generic_error));
                                    i_error.putExtra("status", false);
                                    context.sendBroadcast(i_error);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("VolleyError", String.valueOf(error));
                    if (i_error!=null) {
                        i_error.putExtra("message", context.getString(R.string.generic_error));
                        i_error.putExtra("status", false);
                        context.sendBroadcast(i_error);
                    }
                }
            }) {

                @Override
                public Map<String, String> getHeaders()  {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Accept-Language", Locale.getDefault().getLanguage());
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The address is sent under the key "username", unchanged in case.
                params.put("username", user_email);
                params.put("lang", Locale.getDefault().getLanguage());


                return params;
            }
        };
        postRequest.setTag("RECOVERPASSWORD");
        MySingleton.getInstance(context).addToRequestQueue(postRequest);
    }
    }

    /**
     * Checks a password-reset token with the server and reports the outcome as a local broadcast
     * of ACTION_CHECK_URL_RESET_PASS that carries status, message and the token.
     */
    public static void NACheckTokenResetPass(final Context context, final String token) {

        String url = null;
        try {
            // The token goes unencoded into the query of a POST that has no form params.
            url = NAServerManager.NAUrlBuild(context, "user/password/checkhash?h="+token);
        } catch (JSONException e) {
            Log.e(NAServerManager.class.getSimpleName(), e.getLocalizedMessage(),e);
        }
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Response status", response);


                        try {
                            Intent intent = new Intent();
                            JSONObject jsonObj = new JSONObject(response);
                            // The token is echoed back so the receiver can pass it on to
                            // NAUpdatePassword.
                            intent.putExtra("token", token);

                            // Only "status" is checked for presence. If it is present but
                            // "message" is missing, getString throws and the catch below only
                            // logs, so no broadcast is sent.
                            if (jsonObj.has("status")) {
                                intent.putExtra("status", jsonObj.getBoolean("status"));
                                intent.putExtra("message", jsonObj.getString("message"));
                            } else {
                                intent.putExtra("status", false);
                                intent.putExtra("message", context.getString(R.string.generic_error));

                            }
                            intent.setAction(MyApplication.ACTION_CHECK_URL_RESET_PASS);

                            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                            localBroadcastManager.sendBroadcast(intent);
                        } catch (Exception e) {
                            Log.e(NAServerManager.class.getSimpleName(), e.getLocalizedMessage(),e);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(NAServerManager.class.getSimpleName(), error.getLocalizedMessage(),error);
                // A network failure still broadcasts, with status false and the generic text, so
                // the receiver is not left waiting.
                Intent intent = new Intent();
                intent.putExtra("status", false);
                intent.putExtra("message", context.getString(R.string.generic_error));
                intent.putExtra("token", token);

                intent.setAction(MyApplication.ACTION_CHECK_URL_RESET_PASS);

                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                localBroadcastManager.sendBroadcast(intent);

            }
        });

        postRequest.setTag("CHECKTOKENPASSWORD");
        MySingleton.getInstance(context).addToRequestQueue(postRequest);
    }


    /**
     * Sets a new password for a checked reset token and reports through a local broadcast of
     * ACTION_SEND_PASSWORD_SUCC, whether it succeeds or fails.
     */
    public static void NAUpdatePassword(final Context context, final String token, final String password1, final String password2, final String user_email) {

        String url = null;
        try {
            // The token and language travel in the query; the two passwords go in the form body
            // built below.
            url = NAServerManager.NAUrlBuild(context, "user/password/change?h="+token+"&lang="+Locale.getDefault().getLanguage());
        } catch (JSONException e) {
            Log.e(NAServerManager.class.getSimpleName(), e.getLocalizedMessage(),e);
        }
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Response status", response);

                            // The intent is created before the try so the catch can reuse it.
                            // Extras put there overwrite any already set, since they use the same
                            // keys.
                            Intent intent = new Intent();

                        try {
                            JSONObject jsonObj = new JSONObject(response);

                            if (jsonObj.has("status")) {
                                intent.putExtra("status", jsonObj.getBoolean("status"));
                                intent.putExtra("message", jsonObj.getString("message"));
                            } else {
                                intent.putExtra("status", false);
                                intent.putExtra("message", context.getString(R.string.generic_error));

                            }
                            intent.setAction(MyApplication.ACTION_SEND_PASSWORD_SUCC);

                            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                            localBroadcastManager.sendBroadcast(intent);

                        } catch (Exception e) {
                            Log.e(TAG, e.getLocalizedMessage(), e);
                            intent.putExtra("status", false);
                            // The exception text is appended after a space to the generic message,
                            // for example "<generic text> <exception text>".
                            intent.putExtra("message", context.getString(R.string.generic_error)+" "+e.getLocalizedMessage());
                            intent.setAction(MyApplication.ACTION_SEND_PASSWORD_SUCC);

                            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                            localBroadcastManager.sendBroadcast(intent);

                        }
                    }

                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error)  {
                        Log.e(TAG, error.getLocalizedMessage(),error);
                        Intent intent = new Intent();
                        intent.putExtra("status", false);
                        // If the error has no message, string concatenation appends the word
                        // "null".
                        intent.putExtra("message", context.getString(R.string.generic_error)+" "+error.getLocalizedMessage());
                        intent.setAction(MyApplication.ACTION_SEND_PASSWORD_SUCC);

                        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                        localBroadcastManager.sendBroadcast(intent);

                    }
                }) {

            @Override
            public Map<String, String> getHeaders()  {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept-Language", Locale.getDefault().getLanguage());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("password1", password1);
                params.put("password2", password2);

                return params;
            }

        };
        // This request uses the same tag as NACheckTokenResetPass, so cancelling that tag stops
        // both kinds of request.
        postRequest.setTag("CHECKTOKENPASSWORD");
        MySingleton.getInstance(context).addToRequestQueue(postRequest);
    }



    /**
     * Creates an account from the form values. On success it stores the new user id and jwt and
     * starts i_success. On failure it broadcasts i_error with action "registration".
     */
    public static void NARegistration(final Context context, final String email, final String
            password, final String password2, final String language, final String firstname,
                                      final String lastname, final Intent i_success, final String dateofbirth,
                                      final Map<String, Boolean> privacyCheckBoxMap, final Intent i_error) {

        // Only these five fields are checked, and none may be null. password2 and dateofbirth are
        // sent as they are, and the method does nothing when a check fails.
        if (!email.isEmpty() && !password.isEmpty() && !language.isEmpty()
                && !firstname.isEmpty() && !lastname.isEmpty()) {


            String url = null;
            try {
                url = NAServerManager.NAUrlBuild(context, "user/na/registration");
            } catch (JSONException e) {
                Log.e(NAServerManager.class.getSimpleName(), e.getLocalizedMessage(),e);
            }
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("Response is", response);


                            try {
                                JSONObject jsonObj = new JSONObject(response);

                                final boolean status = jsonObj.getBoolean("status");

                                Log.d("status", String.valueOf(status));


                                if (status) {

                                    // Only user_id and jwt are stored here; the email and track
                                    // activity id that NALogin saves are not set by this path.
                                    MyApplication.setUserID(context, jsonObj.getInt("user_id"));
                                    MyApplication.setToken(context, jsonObj.getString("jwt"));


                                    if (i_success != null) {
                                        Log.d("i_success", "i_success");
                                        // As in NALogin, the success activity becomes the root of
                                        // a new task and replaces the back stack.
                                        i_success.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        i_success.putExtra("action", "registration");
                                        i_success.putExtra("status", true);
                                        context.startActivity(i_success);
                                    }
                                } else {
                                    String errMessage = jsonObj.getString("message");

                                    Log.d("message", errMessage);

                                    // the message may be a JSON array of messages; keep the first one
                                    try {
                                        // The server may send "message" as a JSON array in text.
                                        // For example, a message that parses to an array of "a"
                                        // and "b" becomes "a". Plain text fails to parse, is
                                        // logged and is passed on unchanged.
                                        JSONArray jsonArray = new JSONArray(errMessage);
                                        errMessage = jsonArray.get(0).toString();
                                    } catch (Exception e) {
                                        Log.e(NAServerManager.class.getSimpleName(), e.getLocalizedMessage(), e);
                                    }

                                    if (i_error != null) {
                                        i_error.putExtra("message", errMessage);
                                        i_error.putExtra("status", false);
                                        i_error.putExtra("action", "registration");
                                        context.sendBroadcast(i_error);
                                    }
                                }
                            } catch (JSONException e) {
                                Log.d("JSONException", String.valueOf(e));
                                if (i_error != null) {
                                    i_error.putExtra("message", context.getString(R.string.generic_error));
                                    i_error.putExtra("status", false);
                                    i_error.putExtra("action", "registration");
                                    context.sendBroadcast(i_error);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("VolleyError", String.valueOf(error));
                        if (i_error != null) {
                            i_error.putExtra("message", context.getString(R.string.generic_error));
                            i_error.putExtra("status", false);
                            i_error.putExtra("action", "registration");
                            context.sendBroadcast(i_error);
                        }
                }
            }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("firstname", firstname);
                    params.put("lastname", lastname);
                    params.put("birth_date", dateofbirth);
                    // The email is lowercased for the request, while the non-empty check above ran
                    // on the original value.
                    params.put("email", email.toLowerCase());
                    params.put("password", password);
                    params.put("password2", password2);
                    params.put("lang", language);
                    // Each checkbox is sent under its own key with its value turned into text,
                    // "true" or "false", or "null" for a null Boolean. The one exception is
                    // "newsletter", which is renamed "accept4", so newsletter=true becomes
                    // accept4="true". privacyCheckBoxMap must not be null.
                    for(String key : privacyCheckBoxMap.keySet()) {
                        if(key.equals("newsletter")) {
                            params.put("accept4", privacyCheckBoxMap.get(key) + "");
                        }else {
                            params.put(key, privacyCheckBoxMap.get(key) + "");
                        }
                    }
                    params.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));
                    params.put("appVersion", MyUtility.getApplicationVersionName(context));
                    params.put("osType", MyApplication.osType);

                    return params;
                }
            };
            postRequest.setTag("REGISTRATION");
            System.out.println(postRequest);
            MySingleton.getInstance(context).addToRequestQueue(postRequest);


        }
    }

    /**
     * Loads one event's details for the stored user and, when the reply status is true, starts
     * i_success with the event fields as extras. Failures are only logged.
     */
    public static void NAEventUserDetail(final Context context, int eventId, final Intent i_success) {


        int userid = MyApplication.getUserID(context);

        if (userid == 0) {
            return;
        }

        String url = null;
        try {
            // eventId is sent as the "activityId" query value.
            url = NAServerManager.NAUrlBuild(context,
                    "track/event?userId="+ userid +"&lang="+Locale.getDefault().getLanguage()+"&activityId="+eventId);
        } catch (JSONException e) {
            Log.e(NAServerManager.class.getSimpleName(), e.getLocalizedMessage(),e);
        }
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "EventDetails:" + response);

                try {
                    JSONObject jsonObj = new JSONObject(response);

                    final boolean status = jsonObj.getBoolean("status");

                    if (status) {

                        if (jsonObj.has("event")) {
                            // id, name, description, detail_text, sport and detail_image_url are
                            // required. If any is missing, getInt or getString throws, the catch
                            // logs it and no activity is started.
                            JSONObject event = new JSONObject(jsonObj.getString("event"));
                            i_success.putExtra("event_id", event.getInt("id"));
                            i_success.putExtra("event_name", event.getString("name"));
                            i_success.putExtra("event_subtitle", event.getString("description"));
                            i_success.putExtra("event_detail_text", event.getString("detail_text"));
                            i_success.putExtra("event_sport", event.getInt("sport"));
                            i_success.putExtra("event_img", event.getString("detail_image_url"));

                            // The banner URL and link are optional and are added only when
                            // present.
                            if (event.has("detail_banner_url")) {
                                i_success.putExtra("event_adv", event.getString("detail_banner_url"));
                            }

                            if (event.has("detail_banner_link")) {
                                i_success.putExtra("event_adv_link", event.getString("detail_banner_link"));
                            }
                        }

                        // The activity starts whenever status is true, even without an "event"
                        // object, and then has no event extras. A status of false starts nothing.
                        if (i_success != null) {
                            i_success.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            context.startActivity(i_success);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }
            }
        }, new Response.ErrorListener() {

            // Network failures are only logged, so the caller gets no signal at all.
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("VolleyError", String.valueOf(error));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + MyApplication.getAuthToken(context));
                headers.put("Accept-Language", Locale.getDefault().getLanguage());

                return headers;
            }

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("app", POLIMIRUN_APP);

                return params;
            }
        };

        request.setTag("EVENTDETAILS");

        MySingleton.getInstance(context).addToRequestQueue(request);

    }

    /**
     * Fetches one page of events for the stored user and sends the result as a local broadcast of
     * ACTION_EVENT_UPDATE. page and size go unchanged into the query.
     */
    public static void NAEvents(final Context context,  int page, int size ){

        int userid = MyApplication.getUserID(context);

        if (userid == 0) {
            return;
        }
        String url = null;
        try {
            url = NAServerManager.NAUrlBuild(context,
                    "track/events?userId="+ userid +"&lang="+Locale.getDefault().getLanguage()+"&orderBy=user&page="+page+"&size="+size+"&app="+POLIMIRUN_APP);
        } catch (JSONException e) {
            Log.e(NAServerManager.class.getSimpleName(), e.getLocalizedMessage(),e);
        }
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Events:" + response);

                try {
                    JSONObject jsonObj = new JSONObject(response);

                    // The action is set before status is read, so every reply that parses leads to
                    // a broadcast, whether it has events or not.
                    Intent intent = new Intent();
                    intent.setAction(MyApplication.ACTION_EVENT_UPDATE);

                    final boolean status = jsonObj.getBoolean("status");

                    if (status) {

                        JSONArray eventsJson = new JSONArray(jsonObj.getString("events"));

                        // With at least one event, the receiver gets the raw JSON array text plus
                        // the paging values. dimension_page and totalPage must be present, or the
                        // catch drops the broadcast.
                        if (eventsJson.length() > 0) {

                            intent.putExtra("json_events", eventsJson.toString());
                            intent.putExtra("dismiss_progress", false);
                            intent.putExtra("dimension_page", jsonObj.getInt("dimension_page"));
                            intent.putExtra("totalPage", jsonObj.getInt("totalPage"));

                            if (jsonObj.has("urlBanner"))
                                intent.putExtra("urlBanner", jsonObj.getString("urlBanner"));
                            if (jsonObj.has("linkBanner"))
                                intent.putExtra("linkBanner", jsonObj.getString("linkBanner"));

                        } else {
                            // An empty list and a status of false are reported the same way: the
                            // no-events text with dismiss_progress true.
                            intent.putExtra("message", context.getResources().getString(R.string.noevents));
                            intent.putExtra("dismiss_progress", true);
                        }

                    } else {
                        intent.putExtra("message", context.getResources().getString(R.string.noevents));
                        intent.putExtra("dismiss_progress", true);
                    }

                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                    localBroadcastManager.sendBroadcast(intent);
                } catch (JSONException e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors only log, with no broadcast, so a receiver waiting on
                // dismiss_progress gets no signal.
                Log.d("VolleyError", String.valueOf(error));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + MyApplication.getAuthToken(context));
                headers.put("Accept-Language", Locale.getDefault().getLanguage());

                return headers;
            }
        };

        request.setTag("EVENTS");

        MySingleton.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Fetches the privacy texts without checking for a stored user id. Every outcome except a
     * parse error sends the local broadcast ACTION_DOWNLOAD_PRIVACY.
     */
    public static void NAPrivacy(final Context context){

        String url = null;
        try {
            // The language and MyApplication.NEVER_ALONE_SERVICE go into the query; the
            // Authorization header below is sent too, even when no token is stored.
            url = NAUrlBuild(context, "user/privacy?lang="+Locale.getDefault().getLanguage()+"&service=" + MyApplication.NEVER_ALONE_SERVICE);
        } catch (JSONException e) {
            Log.e(NAServerManager.class.getSimpleName(), e.getLocalizedMessage(),e);
        }
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Communities:" + response);

                try {
                    JSONObject jsonObj = new JSONObject(response);

                    Intent intent = new Intent();

                    final boolean status = jsonObj.getBoolean("status");

                    if (status) {

                        // The privacy array is saved in preferences as JSON text, and the
                        // broadcast carries no extras, so receivers read the texts from the
                        // "privacy" preference.
                        JSONArray privacyInfo = new JSONArray(jsonObj.getString("privacy"));

                        intent.setAction(MyApplication.ACTION_DOWNLOAD_PRIVACY);
                        MyApplication.setPreferenceParam(context, "privacy", privacyInfo.toString());

                    } else {

                        // On status false the stored privacy preference is left as it was; the
                        // broadcast carries a message and dismiss_progress true.
                        intent.setAction(MyApplication.ACTION_DOWNLOAD_PRIVACY);
                        intent.putExtra("message", context.getResources().getString(R.string.nocommunities));
                        intent.putExtra("dismiss_progress", true);
                    }

                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                    localBroadcastManager.sendBroadcast(intent);
                } catch (JSONException e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("VolleyError", String.valueOf(error));
                Intent intent = new Intent();
                intent.setAction(MyApplication.ACTION_DOWNLOAD_PRIVACY);
                // A network failure sets the stored privacy text to an empty string before
                // broadcasting, so receivers find "" instead of earlier texts.
                MyApplication.setPreferenceParam(context, "privacy", "");
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                localBroadcastManager.sendBroadcast(intent);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + MyApplication.getAuthToken(context));
                headers.put("Accept-Language", Locale.getDefault().getLanguage());

                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // No form params are added; the request carries its inputs in the URL and headers.
                Map<String, String> params = new HashMap<String, String>();

                return params;
            }
        };

        request.setTag("COMMUNITIES");

        MySingleton.getInstance(context).addToRequestQueue(request);
    }



}
