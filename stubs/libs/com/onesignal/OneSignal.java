// Stand-in for OneSignal (OneSignal push SDK): a push service. It keeps the tags sent, gives this install a player
// id (made once and kept in SharedPreferences), and hands the app's handler, on the main thread, each notification
// that the host delivers with deliverNotification. There is no push token, so the registration id is null.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class OneSignal {

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public static final class Builder {

        private final Context context;
        private NotificationReceivedHandler notificationReceivedHandler;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            notificationReceivedHandler = handler;
            return this;
        }

        public void init() {
            OneSignal.init(context, notificationReceivedHandler);
        }
    }

    private static final String PREFS = "onesignal";
    private static final String PLAYER_ID = "player_id";

    private static final Map<String, String> tags = new HashMap<>();
    private static final List<IdsAvailableHandler> waitingForIds = new ArrayList<>();
    private static String playerId;
    private static NotificationReceivedHandler receivedHandler;

    private OneSignal() {
    }

    public static Builder startInit(Context context) {
        return new Builder(context.getApplicationContext());
    }

    private static void init(Context context, NotificationReceivedHandler handler) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        playerId = prefs.getString(PLAYER_ID, null);
        if (playerId == null) {
            playerId = UUID.randomUUID().toString();
            prefs.edit().putString(PLAYER_ID, playerId).apply();
        }
        receivedHandler = handler;
        handOverIds();
    }

    public static void sendTag(String key, String value) {
        tags.put(key, value);
    }

    /** The tags sent so far, for the host. */
    public static Map<String, String> getTags() {
        return new HashMap<>(tags);
    }

    /** Tells the handler this install's player id on the main thread, once init has run. */
    public static void idsAvailable(IdsAvailableHandler handler) {
        waitingForIds.add(handler);
        if (playerId != null) {
            handOverIds();
        }
    }

    private static void handOverIds() {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                while (!waitingForIds.isEmpty()) {
                    waitingForIds.remove(0).idsAvailable(playerId, null);
                }
            }
        });
    }

    /** Called by the host when the push service delivers a notification to this install. */
    public static void deliverNotification(String title, String body, JSONObject additionalData) {
        final OSNotification notification = new OSNotification(title, body, additionalData);
        onMainThread(new Runnable() {
            @Override
            public void run() {
                if (receivedHandler != null) {
                    receivedHandler.notificationReceived(notification);
                }
            }
        });
    }

    private static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
