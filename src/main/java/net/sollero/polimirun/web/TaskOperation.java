/*
 * Runs one network operation in the background, chosen by the operation string passed to the
 * constructor, and reports its outcome to the app through a local broadcast. doInBackground
 * dispatches to one of six private do* methods. Each builds an OkHttp request, runs it
 * synchronously, requires HTTP 200 and, for most of them, a true JSON "status", then writes the
 * results into MyApplication's stored state. onPostExecute broadcasts ACTION_DONE with the
 * operation tag and the boolean result. The context is held weakly, so every operation re-reads it
 * first and fails if it is gone; doStopSession also runs doSyncLocations inline before its own
 * request.
 */
package net.sollero.polimirun.web;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import net.sollero.polimirun.MyApplication;
import net.sollero.polimirun.MyUtility;
import net.sollero.polimirun.OffLineActivity;
import net.sollero.polimirun.login.LoginActivity;
import net.sollero.polimirun.model.LocationModel;
import net.sollero.polimirun.service.TrackLocationService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gestisce le operazioni di rete che hanno bisogno di un controllo molto minore rispetto al traking
 */
public class TaskOperation extends AsyncTask<String, Void, Boolean> {
  /**
   * Operation tags. One is passed to the constructor to select the branch in doInBackground, and
   * the same string is echoed back in EXTRA_TAG so that receivers can tell which operation
   * finished.
   */
  public static final String TASK_TAG_SYNCLOCATIONS = "sync_locations";
  public static final String TASK_TAG_CHECKSESSION = "check_session";
  public static final String TASK_TAG_CONFIG = "download_config";
  public static final String TASK_START_SESSION = "request_start_session";
  public static final String TASK_STOP_SESSION = "request_stop_session";
  public static final String TASK_REQUEST_TOKEN_RESET = "request_token_reset";

  //Costanti da letttura del valore di ritorno dell'interoperazione
  public static final String ACTION_DONE = "GcmTaskService#ACTION_DONE";
  /**
   * Keys on the ACTION_DONE broadcast: EXTRA_RESULT carries the boolean outcome and EXTRA_TAG
   * carries the operation string.
   */
  public static final String EXTRA_RESULT = "extra_result";
  public static final String EXTRA_TAG = "extra_tag";
  private static final String TAG = TaskOperation.class.getSimpleName();
  /**
   * One client per task instance; doStopSession reuses it for its inline location sync.
   */
  private OkHttpClient mClient = new OkHttpClient();
  /**
   * Held weakly so that an activity or fragment that has finished is not kept alive while a
   * request is in flight; getContext then returns null and the operation fails.
   */
  private WeakReference<Context> mContext;
  /**
   * Expected to be one of the tag constants. A value that matches no case runs nothing, and the
   * task reports true.
   */
  private String mOperation;

  /**
   * Inizializza la classe
   *
   * @param context contesto esterno, nel caso di un fragment necessita di doppia referenza
   * @param operation operazione da eseguire;
   */
  public TaskOperation(Context context, String operation) {
    mContext = new WeakReference<>(context);
    mOperation = operation;
  }

  /**
   * Runs on the AsyncTask worker thread. result starts as true, so an unrecognised operation is
   * reported as a success; every recognised branch overwrites it with the outcome of its do*
   * method.
   */
  @Override
  protected Boolean doInBackground(String... params) {
    boolean result = true;
    switch (mOperation) {
      case TASK_TAG_CONFIG:
        result = doDownloadConfig(mClient);
        break;
      case TASK_TAG_SYNCLOCATIONS:
        result = doSyncLocations(mClient);
        break;
      case TASK_TAG_CHECKSESSION:
        result = doCheckSession(mClient);
        break;
      case TASK_REQUEST_TOKEN_RESET:
        // Only the token reset operation reads params, taking params[0] as the URL to check. It
        // returns false at once when the caller passed no argument.
        if (params.length < 1) {
          return false;
        }
        result = doGetRecoverPasswordData(mClient, params[0]);
        break;
      case TASK_START_SESSION:
        result = doStartSession(mClient);
        break;

      case TASK_STOP_SESSION:
        result = doStopSession(mClient);
        break;
    }
    return result;
  }

  @Override
  protected void onPreExecute() {
  }

  @Override
  protected void onProgressUpdate(Void... values) {
  }

  /**
   * Runs on the main thread with the value from doInBackground. The intent is built first but sent
   * only if the weak context still resolves. Otherwise the outcome is only logged and no listener
   * hears about it, even when the network operation succeeded.
   */
  @Override
  protected void onPostExecute(Boolean result) {
    if (!result) {
      Log.e(TAG, "risultato fallito MyTaskService su Operazione: " + mOperation);
    }
    Intent messageIntent = new Intent();
    messageIntent.setAction(ACTION_DONE);
    messageIntent.putExtra(EXTRA_TAG, mOperation);
    messageIntent.putExtra(EXTRA_RESULT, result);
    Context c = getContext();
    if (c == null) {
      Log.e(TAG, "Context null su MyaskService: " + mOperation);
      return;
    }
    LocalBroadcastManager.getInstance(c).sendBroadcast(messageIntent);
  }

  /**
   * Ricava il contesto sterno dal riferimento debole
   *
   * @return context esterno
   */
  private Context getContext() {
    // Returns null both when no reference was stored and when its referent has been collected.
    // Every caller treats null as failure.
    Context c = null;
    if (mContext != null) {
      c = mContext.get();
    }
    return c;
  }

  /**
   * Tenta di riottenere le informazioni dell utente
   */
  private boolean doCheckSession(OkHttpClient client) {
    // A missing context fails quietly. A missing token clears the stored auth data and opens
    // LoginActivity; FLAG_ACTIVITY_NEW_TASK is needed because the context is not necessarily an
    // activity.
    Context context = getContext();
    if (context == null) {
      return false;
    }
    if (MyApplication.getAuthToken(context) == null) {
      //Se è stato eliminato il token
      MyApplication.removeAuthData(context);
      Intent loginIntent = new Intent(context, LoginActivity.class);
      loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(loginIntent);
      return false;
    }

    Intent intentOutside;
    String urlStart;
    try {
      // NAUrlBuild can throw JSONException, which ends the check as a failure before anything is
      // sent.
      urlStart = NAServerManager.NAUrlBuild(context, "track/users/check_session");
    } catch (JSONException e) {
      Log.e(TAG, e.getLocalizedMessage(), e);
      return false;
    }
    // Form fields: user id, the device language code (for example "it"), MyApplication.osType, the
    // SDK level as a number string, and the app version name.
    RequestBody body = new FormEncodingBuilder()
                            .add("userId", String.valueOf(MyApplication.getUserID(context)))
                            .add("lang", Locale.getDefault().getLanguage())
                            .add("osType", MyApplication.osType)
                            .add("osVersion", String.valueOf(Build.VERSION.SDK_INT))
                            .add("appVersion", MyUtility.getApplicationVersionName(context))
                            .build();
    //Costruzione dell'url
    Request request = new Request.Builder()
                          .url(urlStart)
                          .method("POST", body)
                          .addHeader("Authorization",
                                     "Bearer " + MyApplication.getAuthToken(context))
                          .build();
    Response response;
    try {
      // This blocking call runs on the worker thread that called doInBackground. A network error
      // returns false without touching the stored session.
      response = client.newCall(request).execute();
    } catch (IOException e) {
      Log.e(TAG, "fetchUrl:error" + e.toString());
      return false;
    }
    String responseBody;
    try {
      // The body is read before the status check so that its length can be logged; string()
      // consumes the response body, so it is read only once.
      responseBody = response.body().string();
    } catch (IOException e) {
      Log.e(TAG, "fetchUrl:error" + e.toString());
      return false;
    }
    //La risposta contiene il token: se ne registra solo la lunghezza
    Log.d(TAG, "fetchUrl:response length:" + responseBody.length());
    // A non-200 status returns false and keeps the stored auth data. In contrast, a false "status"
    // or an unparseable body further down logs the user out.
    int httpStatus = response.code();
    if (httpStatus != HttpURLConnection.HTTP_OK) {
      Log.d(TAG, "RESULT_RESCHEDULE");
      return false;
    }
    try {
      JSONObject jResponse = new JSONObject(responseBody);
      // When status is true, user_info is always stored. The token and profile fields are written
      // only if MyUtility.isValidToken accepts the returned jwt; a rejected jwt keeps the previous
      // token and profile, and the method still returns true.
      if (jResponse.getBoolean("status")) {
        //Se lo stato è OK
        JSONObject userinfo = new JSONObject(jResponse.getString("user_info"));
        MyApplication.setLastUserInfo(context, jResponse.getString("user_info"));
        if (MyUtility.isValidToken(context, jResponse.getString("jwt"))) {
          //Aggiorno solo in caso in cui il token sia effettivamente buono
          MyApplication.setToken(context, jResponse.getString("jwt"));
          // email is read with getString, which throws if the key is absent and sends the flow to
          // the logout catch even though the new token was already saved. Every later field is
          // copied only when present.
          MyApplication.setUserEmail(context, userinfo.getString("email"));
          if (userinfo.has("lang")) {
            MyApplication.setPreferredLanguage(context, userinfo.getString("lang"));
          }
          if (userinfo.has("firstName")) {
            MyApplication.setPreferenceParam(context, "firstName", userinfo.getString("firstName"));
          }
          if (userinfo.has("lastName")) {
            MyApplication.setPreferenceParam(context, "lastName", userinfo.getString("lastName"));
          }
          if (userinfo.has("username")) {
            MyApplication.setPreferenceParam(context, "username", userinfo.getString("username"));
          }
          if (userinfo.has("nickname")) {
            MyApplication.setPreferenceParam(context, "nickname", userinfo.getString("nickname"));
          }
          if (userinfo.has("image")) {
            MyApplication.setPreferenceParam(context, "image", userinfo.getString("image"));
          }
          if (userinfo.has("image_thumb")) {
            MyApplication.setPreferenceParam(context, "image_thumb",
                                             userinfo.getString("image_thumb"));
          }
          if (userinfo.has("country")) {
            MyApplication.setPreferenceParam(context, "country", userinfo.getString("country"));
          }
          if (userinfo.has("spot_key")) {
            MyApplication.setPreferenceParam(context, "spot_key", userinfo.getString("spot_key"));
          }
          if (userinfo.has("livetrack_pin")) {
            MyApplication.setPreferenceParam(context, "livetrack_pin",
                                             userinfo.getString("livetrack_pin"));
          }
          // livetrack_private is stored through the boolean setter and personal_activity_id
          // through the integer setter; all other profile fields are stored as strings.
          if (userinfo.has("livetrack_private")) {
            MyApplication.setPreferenceParamBoolean(
                context, "livetrack_private", userinfo.getBoolean("livetrack_private"));
          }
          if (userinfo.has("personal_activity_id")) {
            MyApplication.setPreferenceParamInteger(
                context, "personal_activity_id", userinfo.getInt("personal_activity_id"));
          }
        }
      } else {
        //Per qualsiasi altro motivo, ad esempio l'utente viene bannato,
        // Segnaliamo la sessione scaduta
        if (jResponse.has("banned") && jResponse.getBoolean("banned")) {
          // "banned" is optional. When it is present and true, the server message is recorded with
          // setBanned before the session is cleared.
          MyApplication.setBanned(true, jResponse.getString("message"));
        }

        // Any false status, banned or not, clears auth data and sends the user to login.
        MyApplication.removeAuthData(context);
        intentOutside = new Intent(context, LoginActivity.class);
        intentOutside.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intentOutside);

        return false;
      }
    } catch (JSONException e) {
      // Malformed JSON or missing keys (status, user_info, jwt, email) end the session the same
      // way as a false status.
      Log.e(TAG, e.getLocalizedMessage(), e);
      //In caso di errore, Per qualsiasi altro motivo, segnaliamo la sessione scaduta
      MyApplication.removeAuthData(context);
      intentOutside = new Intent(context, LoginActivity.class);
      intentOutside.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intentOutside);
      return false;
    }
    //Successo
    return true;
  }

  /**
   * scarica e conferma la validità della configurazione
   *
   * @param client per il download
   * @return esito dell operazione
   */
  private boolean doDownloadConfig(OkHttpClient client) {
    // Unlike the other operations, this one does not check for an auth token. It uses a fixed base
    // address instead of NAUrlBuild, and the request carries no Authorization header.
    Context context = getContext();
    if (context == null) {
      return false;
    }
    String serverUrl = "https://api.tracking-service.example/";
    // No method is set, so the builder sends a GET.
    Request request = new Request.Builder()
                          .url(serverUrl + "api/v2/track/notkn/conf/android")
                          .build();
    Log.d(TAG, "download config from: " + serverUrl + "api/v2/track/notkn/conf/android");
    Response response;
    try {
      response = client.newCall(request).execute();
    } catch (IOException e) {
      Log.e(TAG, "fetchUrl:error" + e.toString());
      return false;
    }
    String responseBody;
    try {
      responseBody = response.body().string();
    } catch (IOException e) {
      Log.e(TAG, "fetchUrl:error" + e.toString());
      return false;
    }
    Log.d(TAG, "fetchUrl:response:" + responseBody);
    int httpStatus = response.code();
    // A non-200 status returns false before any configuration is stored.
    if (httpStatus != HttpURLConnection.HTTP_OK) {
      return false;
    }
    // A body without json_conf, or one that is not JSON, is only logged. The check below then
    // reads whatever configuration was stored earlier.
    try {
      JSONObject response4app = new JSONObject(responseBody);
      //Inizializzo tutti i parametri di configurazione
      MyApplication.setConfigParam(context, response4app.getString("json_conf"));
    } catch (JSONException e) {
      Log.e(TAG, e.getLocalizedMessage(), e);
    }
    try {
      // When service_active is false, OffLineActivity opens and the method still returns true.
      // Only a JSONException while reading that parameter reports failure. The value is cast
      // directly to Boolean.
      if (!(Boolean) MyApplication.getConfigParam(context, "service_active")) {
        //Se c'eè stata una configurazione non accettabile apre una schermata di servizio non
        // disponibile
        Intent intent = new Intent(context, OffLineActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        //Non segnala l'operazione come fallita
      }
    } catch (JSONException e) {
      Log.e(TAG, e.getLocalizedMessage(), e);
      //segnala la configurazione fallita
      return false;
    }
    //tutto ok
    return true;
  }

  /**
   * Gestisce l'operazione di invio dei dati al server
   *
   * @param client con il quele effettuare l'operazione
   * @return esito dell'operazione/
   */
  private boolean doSyncLocations(OkHttpClient client) {
    // A missing context or token returns false without contacting the server or changing the
    // stored history.
    Context context = getContext();
    if (context == null) {
      Log.e(TAG, "doSyncLocations - Contesto null");
      return false;
    }
    if (MyApplication.getAuthToken(context) == null) {
      Log.e(TAG, "doSyncLocations - Token null");
      return false;
    }
    String urlLocations;
    try {
      urlLocations = NAServerManager.NAUrlBuild(context, "track/locations");
    } catch (JSONException e) {
      Log.e(TAG, e.getLocalizedMessage(), e);
      return false;
    }
    JSONArray listLocation;
    try {
      // A snapshot of the stored positions. Its length is reused after a successful upload to
      // decide how many entries to remove.
      listLocation = MyApplication.getAllPositionFromHistory(context);
    } catch (JSONException e) {
      Log.e(TAG, e.getLocalizedMessage(), e);
      return false;
    }
    // An empty history counts as success and sends no request.
    if (listLocation.length() == 0) {
      //La lista è vuota
      return true;
    }
    // The whole snapshot goes as a single JSON array string in "locations", together with the
    // device model, the activity id and NAServerManager.POLIMIRUN_APP.
    RequestBody body = new FormEncodingBuilder()
               .add("userId", String.valueOf(MyApplication.getUserID(context)))
               .add("lang", Locale.getDefault().getLanguage())
               .add("device", Build.MODEL)
               .add("deviceType", "android")
               .add("locations", listLocation.toString())
               .add("activityId", String.valueOf(MyApplication.getActivityId(context)))
               .add("app", NAServerManager.POLIMIRUN_APP)
               .build();
    // Writes the device model and the full location list to standard output as well as to the log.
    System.out.println(
        "request body " + Build.MODEL + " androidlocations " + listLocation.toString());
    Request request = new Request.Builder()
                          .url(urlLocations)
                          .method("POST", body)
                          .addHeader("Authorization",
                                     "Bearer " + MyApplication.getAuthToken(context))
                          .build();
    Response response;
    try {
      response = client.newCall(request).execute();
    } catch (IOException e) {
      Log.e(TAG, "fetchUrl:error" + e.toString());
      return false;
    }
    String responseBody;
    try {
      responseBody = response.body().string();
    } catch (IOException e) {
      Log.e(TAG, "fetchUrl:error" + e.toString());
      return false;
    }
    Log.d(TAG, "fetchUrl:response location:" + responseBody);
    int httpStatus = response.code();
    // A non-200 status keeps the history, so the same positions are sent again on the next sync.
    if (httpStatus != HttpURLConnection.HTTP_OK) {
      return false;
    }
    try {
      JSONObject jResponse = new JSONObject(responseBody);
      // Only a true status trims the history. The count comes from the snapshot, not from a fresh
      // read: if 12 positions were sent, the call is removePositionsFromHistory(context, 12). A
      // false status keeps every entry and returns false.
      if (jResponse.getBoolean("status")) {
        //Se lo stato è OK
        MyApplication.removePositionsFromHistory(context, listLocation.length());
        Log.d("SYNC_SUCCESS", listLocation.toString());
      } else {
        return false;
      }
    } catch (JSONException e) {
      Log.e(TAG, e.getLocalizedMessage(), e);
      return false;
    }
    return true;
  }

  /**
   * Effettua la chiamata per inizializzare una sessione valida per il tracciamento
   *
   * @param client con il quele effettuare l'operazione
   * @return esito dell'operazione/
   */
  private boolean doStartSession(OkHttpClient client) {
    // Besides the context and token checks, it refuses to start when
    // MyApplication.isServiceRunning reports an active session. No request is sent, and
    // ACTION_DONE carries false.
    Context context = getContext();
    if (context == null) {
      Log.e(TAG, "doStartSession - Contesto null");
      return false;
    }
    if (MyApplication.getAuthToken(context) == null) {
      Log.e(TAG, "doStartSession - Token null");
      return false;
    }
    if (MyApplication.isServiceRunning(context)) {
      Log.e(TAG, "doStartSession - Sessione già attiva. Non attivo il servizio");
      return false;
    }
    String urlStart;
    try {
      urlStart = NAServerManager.NAUrlBuild(context, "track/session_app/start");
    } catch (JSONException e) {
      Log.e(TAG, e.getLocalizedMessage(), e);
      return false;
    }
    // Form fields: user id, language, activity type, activity id and the app identifier.
    RequestBody body = new FormEncodingBuilder()
                            .add("userId", String.valueOf(MyApplication.getUserID(context)))
                            .add("lang", Locale.getDefault().getLanguage())
                            .add("activity", String.valueOf(MyApplication.getActivityType()))
                            .add("activityId", String.valueOf(MyApplication.getActivityId(context)))
                            .add("app", NAServerManager.POLIMIRUN_APP)
                            .build();
    Request request = new Request.Builder()
                          .url(urlStart)
                          .method("POST", body)
                          .addHeader("Authorization",
                                     "Bearer " + MyApplication.getAuthToken(context))
                          .build();
    Response response;
    try {
      response = client.newCall(request).execute();
    } catch (IOException e) {
      Log.e(TAG, "fetchUrl:error" + e.toString());
      return false;
    }
    String responseBody;
    try {
      responseBody = response.body().string();
    } catch (IOException e) {
      Log.e(TAG, "fetchUrl:error" + e.toString());
      return false;
    }
    Log.d(TAG, "fetchUrl:response start body:" + responseBody);
    int httpStatus = response.code();
    if (httpStatus != HttpURLConnection.HTTP_OK) {
      return false;
    }
    try {
      Log.i(TAG, responseBody);
      JSONObject jResponse = new JSONObject(responseBody);
      // Only the first element of "session" is read. An empty or missing array throws
      // JSONException and returns false before any preference is written.
      if (jResponse.getBoolean("status")) {
        //Se lo stato è OK, ottiene il prossimo obbiettivo da Json
        JSONArray session = jResponse.getJSONArray("session");

        JSONObject eventSession = session.getJSONObject(0);
        //Salvo il tipo di obbiettivo raggiunto
        String eventType = (String) eventSession.get("type");
        MyApplication.setPreferenceParam(context, "eventType", eventType);
        //Salvo il nome dell'obbiettivo
        try {
          MyApplication.setPreferenceParam(context, "eventName",
                                           (String) eventSession.get("name"));
        } catch (Exception e) {
          Log.e(TAG, e.getLocalizedMessage(), e);
        }
        //Salvo l'unità di  misura (il nome può essere nullo)
        try {
          MyApplication.setPreferenceParam(context, "eventUnit",
                                           (String) eventSession.get("unit"));
        } catch (Exception e) {
          Log.e(TAG, e.getLocalizedMessage(), e);
        }
        //Salvo il sessionId (il nome può essere nullo)
        try {
          MyApplication.setPreferenceParam(context, "sessionId",
                                           String.valueOf(eventSession.get("sessionId")));
        } catch (Exception e) {
          Log.e(TAG, e.getLocalizedMessage(), e);
        }
        //salvo la distanza
        MyApplication.setPreferenceParamInteger(context, "eventDistance",
                                                eventSession.getInt("distance"));
        //Salva il tempo di refresh
        int refresh = eventSession.getInt("refresh");
        // "distance" and "refresh" are required; if either is missing, the method returns false
        // after the earlier preferences are already saved. A refresh of 0 keeps the current sync
        // delay, and TRAINING events (case-insensitive) never change it. Otherwise the previous
        // delay is kept as old_sync_time: with a previous delay of 30 and a refresh of 10, the
        // delay becomes 10 and old_sync_time becomes "30".
        if ((refresh != 0) && !eventType.equalsIgnoreCase("TRAINING")) {
          int old_refresh = MyApplication.getCurrentSyncDelay(
              context); //Passa all'esterno il precedente valore
          //Salva il nuovo valore di sincronizzazione
          MyApplication.setCurrentSyncDelay(context, refresh);
          //Setta il vecchio tempo di sincronizzazione
          MyApplication.setPreferenceParam(context, "old_sync_time", String.valueOf(old_refresh));
        }
        //Se è tutto ok può inizializzare l'attività principale
        //Start Service
        Intent intent = new Intent(context, TrackLocationService.class);
        // Stopping first means the tracking service starts fresh after the new session values are
        // stored, rather than continuing an instance that was already running.
        context.stopService(intent);
        //Start Service come ForeGround
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          ContextCompat.startForegroundService(context, intent);
        } else {
          context.startService(intent);
        }
        // Runs only after the service start, on the true-status path.
        MyUtility.startUpdatingInfo(context);
        Log.d("START_SUCCESS", jResponse.toString());
      } else {
        return false;
      }
    } catch (JSONException e) {
      Log.e(TAG, e.getLocalizedMessage(), e);
      return false;
    }
    return true;
  }

  /**
   * Effettua la chiamata al server per terminare la sessione
   *
   * @param client con il quele effettuare l'operazione
   * @return esito dell'operazione/
   */
  private boolean doStopSession(OkHttpClient client) {
    // Requires a context and a token. Unlike doStartSession, it does not check whether the service
    // is running.
    Context context = getContext();
    if (context == null) {
      Log.e(TAG, "doStopSession - Contesto null");
      return false;
    }
    if (MyApplication.getAuthToken(context) == null) {
      Log.e(TAG, "doStopSession - Token null");
      return false;
    }

    String urlStop;
    try {
      // The stop URL is built before the sync so that a configuration error fails fast, without
      // uploading anything.
      urlStop = NAServerManager.NAUrlBuild(context, "track/session_app/stop");
    } catch (JSONException e) {
      Log.e(TAG, e.getLocalizedMessage(), e);
      return false;
    }

    //forzo sync locations prima dello stop; if it fails, the stop carries the positions it left
    JSONArray listLocation = new JSONArray();
    // Syncs pending positions with this task's client before stopping. On success, the uploaded
    // entries were trimmed, so listLocation stays empty. On failure, the stored history is
    // reloaded and sent with the stop request; if reloading throws, the list stays empty.
    if (!doSyncLocations(mClient)) {
      try {
        listLocation = MyApplication.getAllPositionFromHistory(context);
      } catch (JSONException e) {
        Log.e(TAG, e.getLocalizedMessage(), e);
      }
    }

    // A final entry for the current position is appended only when both the last and the current
    // positions exist. The last position is only checked, never sent.
    Location last = MyApplication.getLastPosition();
    Location current = MyApplication.getCurrentPosition();
    //costruisco la chiamata al server
    if (last != null && current != null) {
      //creo l'oggetto da inviare al server
      JSONObject finalLocations = new JSONObject(LocationModel.locationToMap(current, context));
      //inserisco i dati
      try {
        // Putting at index length() appends after any reloaded history entries.
        listLocation.put(listLocation.length(), finalLocations);
      } catch (JSONException e) {
        Log.e(getClass().getSimpleName(), e.getLocalizedMessage(), e);
      }
    }
    Log.d("STOP API" , listLocation.toString()) ;
    // An empty list is sent as an empty string rather than "[]". uid repeats the user id, and save
    // comes from MyApplication.getSaveActivity.
    RequestBody body = new FormEncodingBuilder()
               .add("userId", String.valueOf(MyApplication.getUserID(context)))
               .add("lang", Locale.getDefault().getLanguage())
               .add("device", Build.MODEL)
               .add("deviceType", "android")
               .add("locations",
                    (listLocation.toString().equals("[]") ? "" : listLocation.toString()))
               .add("uid", String.valueOf(MyApplication.getUserID(context)))
               .add("save", String.valueOf(MyApplication.getSaveActivity()))
               .add("activityId", String.valueOf(MyApplication.getActivityId(context)))
               .build();
    Request request = new Request.Builder()
                          .url(urlStop)
                          .method("POST", body)
                          .addHeader("Authorization",
                                     "Bearer " + MyApplication.getAuthToken(context))
                          .build();
    Response response;
    try {
      response = client.newCall(request).execute();
    } catch (IOException e) {
      Log.e(TAG, "fetchUrl:error" + e.toString());
      return false;
    }
    String responseBody;
    try {
      responseBody = response.body().string();
    } catch (IOException e) {
      Log.e(TAG, "fetchUrl:error" + e.toString());
      return false;
    }
    Log.d(TAG, "fetchUrl:response:" + responseBody);
    int httpStatus = response.code();
    // A non-200 status leaves the stored history untouched.
    if (httpStatus != HttpURLConnection.HTTP_OK) {
      return false;
    }
    try {
      JSONObject jResponse = new JSONObject(responseBody);
      // A true status clears the whole history, not just the entries sent. A false status or
      // unparseable JSON keeps it.
      if (jResponse.getBoolean("status")) {
        //Se lo stato è OK
        MyApplication.removeAllPositionFromHistory(context);
        Log.d("STOP_SUCCESS", jResponse.toString());
      } else {
        return false;
      }
    } catch (JSONException e) {
      Log.e(TAG, e.getLocalizedMessage(), e);
      return false;
    }
    return true;
  }

  /**
   * Controlla se prelevabile correttamente i dati a partire dall'url di resettaggio della pasword
   *
   * @param client con il quele effettuare l'operazione
   * @return esito dell'operazione/
   */
  private boolean doGetRecoverPasswordData(OkHttpClient client, String url) {
    // The URL comes from params[0] in doInBackground. A malformed URL is logged and reported as
    // false before any request is made.
    Context context = getContext();
    if (context == null) {
      return false;
    }
    URL resetUrl;
    try {
      resetUrl = new URL(url);
    } catch (MalformedURLException e) {
      Log.e(TAG, e.getLocalizedMessage(), e);
      return false;
    }
    // A GET with no Authorization header; only the URL is checked.
    Request request = new Request.Builder()
                          .url(resetUrl)
                          .build();
    Response response;
    String responseBody;
    // One catch covers both the call and the body read, including runtime exceptions from either.
    try {
      response = client.newCall(request).execute();
      responseBody = response.body().string();
    } catch (Exception e) {
      Log.e(TAG, "fetchUrl:error" + e.toString());
      return false;
    }
    Log.d(TAG, "fetchUrl:response:" + responseBody);
    // Only the HTTP status decides the outcome. The body is logged but never parsed.
    int httpStatus = response.code();
    if (httpStatus != HttpURLConnection.HTTP_OK) {
      Log.d(TAG, "RESULT_RESCHEDULE");
      return false;
    }
    // On 200, it broadcasts ACTION_CHECK_URL_RESET_PASS with the full request URL as reset_token.
    // This is separate from, and sent before, the ACTION_DONE broadcast from onPostExecute. It is
    // sent from the worker thread; LocalBroadcastManager delivers it to receivers on the main
    // looper.
    Intent messageIntent = new Intent();
    messageIntent.setAction(MyApplication.ACTION_CHECK_URL_RESET_PASS);
    messageIntent.putExtra("reset_token", request.urlString());
    LocalBroadcastManager.getInstance(context).sendBroadcast(messageIntent);
    //successo
    return true;
  }

}
