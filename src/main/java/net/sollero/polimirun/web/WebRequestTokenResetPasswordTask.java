/*
 * Resolves a password-reset link in the background by requesting a fixed URL without following
 * redirects and picking the Location header that points to the account path. doInBackground calls
 * downloadToken, and onPostExecute broadcasts the result, or null, locally to the app.
 */
package net.sollero.polimirun.web;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import net.sollero.polimirun.MyApplication;

public class WebRequestTokenResetPasswordTask extends AsyncTask <String, Void, String>{

    // the url to request and the context used to broadcast the result
    private Context context;
    private String url;

    public WebRequestTokenResetPasswordTask (String url, Context context) {
        this.url = url;
        this.context = context;
    }



    @Override
    protected String doInBackground (String... strings) {
        // Arguments passed to execute are ignored; the request always uses the URL given to the
        // constructor.
        return downloadToken(url);
    }

    @Override
    protected void onPostExecute (String s) {
        // Receivers read the link under "url" (null on failure) and "status", which is true only
        // when a link was found.
        Intent intent = new Intent();
        intent.setAction(MyApplication.ACTION_REDIRECT_URL_REST_PASS);
        intent.putExtra("url",s);
        if(s!=null)
            intent.putExtra("status",true);
        else
        {
            intent.putExtra("status",false);
            Log.d("Error open url", "error");
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);


    }

    private String downloadToken (String urlString) {
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            // The redirect's own location is read, so it must not be followed.
            urlConnection.setInstanceFollowRedirects(false);

            // With redirects off, a 302 response still exposes its Location values here.
            List<String> linksList = urlConnection.getHeaderFields().get("location");

            int code = urlConnection.getResponseCode();

            // Only 302 and 200 are accepted, so a 301 redirect, for example, yields null.
            if (code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_OK) {
                // pick the redirect target that points to the account reset page
                Iterator<String> iterator = linksList.iterator();
                // The first Location value containing the account prefix wins; if none match, null
                // is returned.
                while (iterator.hasNext()) {
                    String l = iterator.next();
                    if (l.contains("https://api.service.example/account/"))
                        return l;
                }

                return null;
            }
            else
                return null;
        } catch (Exception e) {
            // Any failure lands here, including a missing Location header, whose null list cannot
            // be iterated; url here is the field.
            Log.w("Token downloader", "Error downloading link from " + url);
            return null;
        } finally {
            // The connection is released on every path, including early returns.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
