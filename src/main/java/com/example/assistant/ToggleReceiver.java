/*
 * Inverts the stored enabled flag in AutoClickPrefs on each broadcast, then reposts the status
 * notification from the new value.
 */
package com.example.assistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Receives the status notification's Turn ON / Turn OFF action. It flips the stored flag, and
 * NotificationHelper.show then rebuilds the notification and AutoState from it.
 */
public class ToggleReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs =
                context.getSharedPreferences("AutoClickPrefs", Context.MODE_PRIVATE);
        // A missing flag reads as false, so the first toggle turns it on; apply() updates the
        // in-memory prefs at once, so show() below sees the new value.
        prefs.edit().putBoolean("enabled", !prefs.getBoolean("enabled", false)).apply();
        NotificationHelper.show(context);
    }
}
