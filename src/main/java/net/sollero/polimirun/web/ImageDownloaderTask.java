package net.sollero.polimirun.web;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Task che effettua il dowload di immagini del web
 */
public class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {
  /**
   * Held weakly so a pending download does not keep the view, and its activity, alive. The view
   * may be gone by the time the bitmap arrives.
   */
  private final WeakReference<ImageView> imageViewReference;


  public ImageDownloaderTask(ImageView imageView) {
    imageViewReference = new WeakReference<>(imageView);
  }

  @Override
  // Actual download method, run in the task thread
  protected Bitmap doInBackground(String... params) {
    return downloadBitmap(params[0]);
  }

  @Override
  // Once the image is downloaded, associates it to the imageView
  protected void onPostExecute(Bitmap bitmap) {
    // A cancelled task drops its result, so a late image never lands on a view that has moved on.
    if (isCancelled()) {
      bitmap = null;
    }

    ImageView imageView = imageViewReference.get();
    if (imageView != null) {
      if (bitmap != null) {
        imageView.setImageBitmap(bitmap);
      }
    }
  }

  /**
   * Dato l'url, scarica l'immagine
   *
   * @param urlString correntemente punta allìimmagine da scaricare
   * @return l'immagine scaricata, oppure null in caso di errore
   */
  private Bitmap downloadBitmap(String urlString) {
    HttpURLConnection urlConnection = null;
    try {
      URL url = new URL(urlString);
      urlConnection = (HttpURLConnection) url.openConnection();
      // Any status other than 200 returns null without decoding the body.
      int statusCode = urlConnection.getResponseCode();
      if (statusCode != HttpURLConnection.HTTP_OK) {
        return null;
      }

      InputStream inputStream = urlConnection.getInputStream();
      if (inputStream != null) {
        // Instanzia l'immagine costruita dallo stream
        return BitmapFactory.decodeStream(inputStream);
      }
    } catch (Exception e) {
      // Bad URLs, I/O errors and decode errors are only logged. The caller gets null in every
      // case.
      Log.w("ImageDownloader", "Error downloading image from " + urlString);
    } finally {
      if (urlConnection != null) {
        // Runs on every path, including the early non-200 return and successful decodes.
        urlConnection.disconnect();
      }
    }
    return null;
  }

}
