package com.example.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void postsStatusNotificationAndOpensZoneEditor() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        NotificationManager nm =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification status = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(status.extras.getString(Notification.EXTRA_TITLE).contains("AUTO OFF"));

        activity.findViewById(R.id.zonesBtn).performClick();
        assertEquals(MapActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
