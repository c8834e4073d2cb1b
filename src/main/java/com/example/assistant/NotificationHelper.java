/*
 * Builds the app's two notifications on one high-importance channel. One is an ongoing control
 * notification that shows whether auto mode is on and which filter is active, with an action to
 * toggle it; the other is a dismissable ride-accepted notice. show re-reads the enabled flag and
 * filter mode from AutoClickPrefs and copies them into AutoState before building, so calling it
 * again after a change refreshes the same notification in place. Tapping either notification opens
 * MainActivity, and exceptions are printed rather than thrown to the caller.
 */
package com.example.assistant;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class NotificationHelper {

    private static final String CHANNEL_ID = "auto_channel";
    /**
     * Separate ids let the ride notice appear beside the control notification instead of replacing
     * it.
     */
    private static final int NOTIF_ID = 1;
    private static final int RIDE_NOTIF_ID = 2;

    public static void show(Context context) {
        try {
            NotificationManager nm =
                    (NotificationManager) context.getSystemService(
                            Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            SharedPreferences prefs =
                    context.getSharedPreferences(
                            "AutoClickPrefs", Context.MODE_PRIVATE);
            // Preferences are the source here; AutoState is overwritten from them on every call.
            boolean isOn = prefs.getBoolean("enabled", false);
            AutoState.enabled = isOn;
            AutoState.filterMode = prefs.getInt("filterMode", 0);

            createChannel(nm);

            PendingIntent togglePi = getToggleIntent(context);
            PendingIntent openPi = getOpenIntent(context);

            String title = isOn
                    ? "🟢 AUTO ON — RideXPro"
                    : "🔴 AUTO OFF — RideXPro";
            String toggleLabel = isOn ? "⏹ Turn OFF" : "▶ Turn ON";
            String modeText;
            // Mode 1 is fare and 2 is zone, the value MapActivity's Apply sets; 0 or any other
            // value shows as KM.
            switch (AutoState.filterMode) {
                case 1:
                    modeText = "Fare filter";
                    break;
                case 2:
                    modeText = "Zone filter";
                    break;
                default:
                    modeText = "KM filter";
                    break;
            }
            String body = isOn
                    ? "Scanning... (" + modeText + ")"
                    : "Tap Turn ON to start";

            // Ongoing, with no timestamp and one toggle action; posting again under NOTIF_ID
            // replaces the earlier one.
            Notification.Builder builder =
                    new Notification.Builder(context, CHANNEL_ID)
                            .setContentTitle(title)
                            .setContentText(body)
                            .setSmallIcon(
                                    android.R.drawable.ic_dialog_info)
                            .setContentIntent(openPi)
                            .setOngoing(true)
                            .setShowWhen(false)
                            .addAction(0, toggleLabel, togglePi);

            nm.notify(NOTIF_ID, builder.build());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showRide(Context context, float pickupKm,
                                float tripKm, int fare, String drop) {
        try {
            NotificationManager nm =
                    (NotificationManager) context.getSystemService(
                            Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            createChannel(nm);
            PendingIntent openPi = getOpenIntent(context);
            // Capitalizes only the first letter of the drop name, so "north gate" becomes "North
            // gate"; null or empty shows "Unknown".
            String area = drop != null && !drop.isEmpty()
                    ? drop.substring(0, 1).toUpperCase()
                    + drop.substring(1)
                    : "Unknown";

            // Unlike the control notification, this one shows its time and disappears when tapped.
            Notification.Builder b =
                    new Notification.Builder(context, CHANNEL_ID)
                            .setContentTitle("🚖 Ride Accepted! ₹" + fare)
                            .setContentText(
                                    "📍 " + area
                                            + " • 🛣️ " + pickupKm + "km → "
                                            + tripKm + "km")
                            .setSmallIcon(
                                    android.R.drawable.ic_dialog_info)
                            .setContentIntent(openPi)
                            .setOngoing(false)
                            .setShowWhen(true)
                            .setAutoCancel(true);

            nm.notify(RIDE_NOTIF_ID, b.build());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void createChannel(NotificationManager nm) {
        // Channels exist only from API 26 on. Creating a channel with an existing id does not
        // change its importance, so these settings take effect when it is first created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch =
                    new NotificationChannel(CHANNEL_ID,
                            "Auto Control",
                            NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("RideXPro auto accept control");
            ch.setShowBadge(false);
            ch.enableVibration(false);
            ch.enableLights(false);
            nm.createNotificationChannel(ch);
        }
    }

    private static PendingIntent getToggleIntent(Context context) {
        Intent intent = new Intent(context, ToggleReceiver.class);
        // Request code 1 is for the toggle broadcast and 2 for opening the app.
        // FLAG_UPDATE_CURRENT reuses a matching pending intent, and FLAG_IMMUTABLE keeps the
        // sender's intent from being altered.
        return PendingIntent.getBroadcast(
                context, 1, intent,
                PendingIntent.FLAG_IMMUTABLE
                        | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent getOpenIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK lets the activity start from a context that may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(
                context, 2, intent,
                PendingIntent.FLAG_IMMUTABLE
                        | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
