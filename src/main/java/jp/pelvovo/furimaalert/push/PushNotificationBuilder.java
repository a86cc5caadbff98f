/*
 * Builds an item-found notification that may carry a thumbnail. The chained setters collect the
 * title, message, watch id and image URL. doInBackground downloads and decodes the image off the
 * UI thread. onPostExecute then hands the texts and the bitmap to
 * FurimaAlert.notificationFindItemAlertWithThumbnail. Setters must be called before execute(),
 * because the fields are read only once the task runs.
 */
package jp.pelvovo.furimaalert.push;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.pelvovo.furimaalert.FurimaAlert;

public class PushNotificationBuilder extends AsyncTask<Void, Void, Bitmap> {

    private String title;
    private String message;
    private String watchId;
    private String thumbnailUrl;

    public PushNotificationBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public PushNotificationBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public PushNotificationBuilder setWatchId(String watchId) {
        this.watchId = watchId;
        return this;
    }

    public PushNotificationBuilder setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
        return this;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        Bitmap bitmap = null;
        // A null or empty URL skips the network and yields a null bitmap.
        if(this.thumbnailUrl != null && this.thumbnailUrl.length() > 0) {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(this.thumbnailUrl);
                conn = (HttpURLConnection)url.openConnection();
                conn.setDoInput(true);
                // The 3 s connect and 5 s read timeouts bound how long a slow image host can delay
                // the notification.
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(5000);
                conn.connect();
                //レスポンス受け取り
                InputStream is = conn.getInputStream();
                // decodeStream gives null for undecodable data, which then flows on like a failed
                // download.
                bitmap = BitmapFactory.decodeStream(is);
            } catch (Exception e) {
                FurimaAlert.log("PushNotificationBuilder " + e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Runs on the UI thread after doInBackground, with a bitmap that may be null.
        FurimaAlert.notificationFindItemAlertWithThumbnail(this.title, this.message, this.watchId, bitmap);
    }
}
