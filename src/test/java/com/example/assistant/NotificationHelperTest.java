/*
 * Tests NotificationHelper. show builds the status notification, id 1, from AutoClickPrefs and
 * copies enabled and filterMode into AutoState. Its single action sends the toggle broadcast.
 * showRide posts a separate, dismissable notification with id 2.
 */
package com.example.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    private Application app;
    private ShadowNotificationManager shade;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shade = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The AutoState fields are static and keep their values across tests in the same JVM, so
        // they are reset to off and mode 0 before each test.
        AutoState.enabled = false;
        AutoState.filterMode = 0;
    }

    private Notification status() {
        return shade.getNotification(1);
    }

    private static String text(Notification n, String key) {
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void toggleActionTurnsAutoOnAndOff() throws Exception {
        NotificationHelper.show(app);
        Notification off = status();
        assertTrue(text(off, Notification.EXTRA_TITLE).startsWith("🔴 AUTO OFF — "));
        assertEquals("Tap Turn ON to start", text(off, Notification.EXTRA_TEXT));
        assertEquals(1, off.actions.length);
        assertEquals("▶ Turn ON", off.actions[0].title.toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(off.contentIntent).getSavedIntent().getComponent().getClassName());

        // send() fires the action's PendingIntent; idling the main looper delivers the broadcast
        // so the receiver can flip the flag and repost.
        off.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification on = status();
        assertTrue(text(on, Notification.EXTRA_TITLE).startsWith("🟢 AUTO ON — "));
        // With no filterMode stored, mode 0 is named KM filter.
        assertEquals("Scanning... (KM filter)", text(on, Notification.EXTRA_TEXT));
        assertEquals("⏹ Turn OFF", on.actions[0].title.toString());
        assertTrue(AutoState.enabled);

        on.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(status(), Notification.EXTRA_TITLE).startsWith("🔴 AUTO OFF — "));
        assertFalse(AutoState.enabled);
    }

    @Test
    public void filterModeNamesTheFilter() {
        String[] names = {"KM filter", "Fare filter", "Zone filter"};
        // Mode 0 is covered by the toggle test, so the loop checks 1 and 2; names is indexed by
        // mode, so mode 2 gives Zone filter.
        for (int mode = 1; mode <= 2; mode++) {
            app.getSharedPreferences("AutoClickPrefs", Context.MODE_PRIVATE).edit()
                    .putBoolean("enabled", true).putInt("filterMode", mode).commit();
            NotificationHelper.show(app);
            assertEquals("Scanning... (" + names[mode] + ")", text(status(), Notification.EXTRA_TEXT));
            assertEquals(mode, AutoState.filterMode);
        }
    }

    @Test
    public void rideNotificationStandsBesideStatus() {
        NotificationHelper.show(app);
        // Worked example: 1.5f, 8.0f, 120 and whitefield are expected to show as 1.5km → 8.0km in
        // the body, ₹120 in the title and Whitefield capitalised.
        NotificationHelper.showRide(app, 1.5f, 8.0f, 120, "whitefield");

        assertEquals(2, shade.size());
        Notification ride = shade.getNotification(2);
        assertEquals("🚖 Ride Accepted! ₹120", text(ride, Notification.EXTRA_TITLE));
        String body = text(ride, Notification.EXTRA_TEXT);
        assertTrue(body, body.contains("Whitefield") && body.contains("1.5km → 8.0km"));
        // The ride notification clears itself when tapped and is not ongoing, while the status one
        // stays ongoing.
        assertTrue((ride.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(0, ride.flags & Notification.FLAG_ONGOING_EVENT);
        assertTrue((status().flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // A null and an empty drop area must both show as Unknown.
        for (String drop : new String[] {null, ""}) {
            NotificationHelper.showRide(app, 1.5f, 8.0f, 120, drop);
            assertTrue(text(shade.getNotification(2), Notification.EXTRA_TEXT).contains("Unknown"));
        }
    }
}
