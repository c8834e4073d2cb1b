/*
 * Checks that a first launch of MainActivity posts the status notification and that the zone
 * button starts MapActivity. Also checks that a filter mode applied in the editor reaches the
 * notification once MainActivity resumes.
 */
package com.example.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void postsStatusNotificationAndOpensZoneEditor() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        NotificationManager nm =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification status = shadowOf(nm).getAllNotifications().get(0);
        // With no enabled flag stored, the title reads AUTO OFF; get(0) relies on the status
        // notification being the only one posted.
        assertTrue(status.extras.getString(Notification.EXTRA_TITLE).contains("AUTO OFF"));

        activity.findViewById(R.id.zonesBtn).performClick();
        assertEquals(MapActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void zoneFilterAppliedInTheEditorShowsOnReturn() {
        // enabled is set first because the text names the filter only while auto is on; when off
        // it asks to turn it on, as NotificationHelperTest expects.
        RuntimeEnvironment.getApplication().getSharedPreferences("AutoClickPrefs", Context.MODE_PRIVATE)
                .edit().putBoolean("enabled", true).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.zonesBtn).performClick();
        MapActivity editor = Robolectric.buildActivity(MapActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        // MainActivity is paused and stopped before Apply is clicked, so the only refresh after
        // Apply is the restart and resume; Apply is expected to store filterMode 2, which the
        // notification names Zone filter.
        main.pause().stop();
        editor.findViewById(R.id.applyBtn).performClick();
        main.restart().resume();

        NotificationManager nm =
                (NotificationManager) main.get().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Scanning... (Zone filter)", shadowOf(nm).getAllNotifications().get(0)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
