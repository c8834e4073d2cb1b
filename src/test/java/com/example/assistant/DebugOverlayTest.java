/*
 * Drives DebugOverlay as a window added through WindowManager. Repeated show calls must keep one
 * view and only change its text. A touch drag must move the window by the finger's offset and
 * store the new place in the overlay prefs. After hide, show must put the window back at that
 * stored place.
 */
package com.example.assistant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class DebugOverlayTest {

    /**
     * Builds a single event whose down time equals its event time, with meta state 0, and sends it
     * straight to the view; recycle returns it to MotionEvent's shared pool.
     */
    private static void touch(TextView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void overlayShowsFollowsADragAndComesBackWhereLeft() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowWindowManagerImpl windows =
                (ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE));

        DebugOverlay.show(app, "first");
        // A second call before the first layout pass must not leave the first view behind.
        DebugOverlay.show(app, "first");
        // Idling the main looper runs any posted work, so the view count is checked only after it
        // has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, windows.getViews().size());
        TextView view = (TextView) windows.getViews().get(0);
        assertEquals("first", view.getText().toString());

        DebugOverlay.show(app, "second");
        assertEquals(1, windows.getViews().size());
        assertEquals("second", view.getText().toString());

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        // Worked example: a drag from (100,100) to (150,130) is an offset of 50 and 30, so the
        // window must end at x+50, y+30 from wherever it started.
        int x = params.x, y = params.y;
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_MOVE, 150, 130);
        touch(view, MotionEvent.ACTION_UP, 150, 130);
        params = (WindowManager.LayoutParams) view.getLayoutParams();
        assertEquals(x + 50, params.x);
        assertEquals(y + 30, params.y);
        // Both keys are read with -1 as the default, so a missing write fails the check instead of
        // matching.
        SharedPreferences stored = app.getSharedPreferences("overlay", Context.MODE_PRIVATE);
        assertEquals(x + 50, stored.getInt("x", -1));
        assertEquals(y + 30, stored.getInt("y", -1));

        DebugOverlay.hide(app);
        assertEquals(0, windows.getViews().size());

        DebugOverlay.show(app, "again");
        params = (WindowManager.LayoutParams) windows.getViews().get(0).getLayoutParams();
        assertEquals(x + 50, params.x);
        assertEquals(y + 30, params.y);
        DebugOverlay.hide(app);
    }
}
