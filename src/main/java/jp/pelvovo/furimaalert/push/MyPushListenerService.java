/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed token is passed to
 * FurimaAlert.httpPushToken, and a non-empty data payload becomes an item-found alert through
 * FurimaAlert.notificationFindItemAlert.
 */
package jp.pelvovo.furimaalert.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.pelvovo.furimaalert.FurimaAlert;

import org.json.JSONObject;

public class MyPushListenerService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The callback body is empty, so the token call's result is ignored here.
        FurimaAlert.httpPushToken(token, null, new FurimaAlert.OnApiResultCallback() {
            @Override
            public void onResult(JSONObject jsonObject) {
            }
        });
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Each of title, message, watch and thumbnail is null when the sender omits that key, and
        // is passed on as null.
        if(data.size() > 0) {
            String title = data.get("title");
            String message = data.get("message");
            String watchId = data.get("watch");
            String thumbnail = data.get("thumbnail");
            FurimaAlert.log("onMessageReceived message: " + message);
            FurimaAlert.notificationFindItemAlert(title, message, watchId, thumbnail);
        }
        // A notification payload is only logged and never shown from here.
        if(remoteMessage.getNotification() != null) {
            FurimaAlert.log("onMessageReceived notification: " + remoteMessage.getNotification().getBody());
        }
    }
}
