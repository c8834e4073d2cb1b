/*
 * Tests MapActivity, the osmdroid zone editor. Each test stores a city and a zones_data string,
 * opens the activity and drives the MapView with raw touch events. Long presses add zones, taps on
 * a pin remove its zone, drags on a ring change its radius and drags on a pin move it. Apply is
 * expected to write every zone as lat,lon,radius-in-metres; and to set filterMode 2.
 */
package com.example.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    private MapActivity activity;
    private MapView map;

    private void open(String city, String savedZones) {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("city", city).commit();
        // zones_data holds records ending in ';', each lat,lon,radius in metres; an empty string
        // makes the editor start with one zone at the city's default point.
        app.getSharedPreferences("zones", Context.MODE_PRIVATE).edit().putString("zones_data", savedZones).commit();
        // The main looper is idled after setup, so work posted during start-up has run before
        // tests read pins or pixel positions.
        activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        map = activity.findViewById(R.id.map);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        map.dispatchTouchEvent(e);
        e.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void longPress(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Holding for a second, longer than Android's long-press timeout, before lifting makes the
        // gesture a long press rather than a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Draws the pins as a frame would; a pin answers touches only once it has been drawn. */
    private List<Marker> pins() {
        List<Marker> pins = new ArrayList<>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
        for (Overlay o : map.getOverlays()) {
            // Only Marker overlays are collected, in overlay order, so pins().get(i) is the i-th
            // zone; other overlays are skipped.
            if (o instanceof Marker) {
                ((Marker) o).draw(canvas, map.getProjection());
                pins.add((Marker) o);
            }
        }
        return pins;
    }

    private Point px(GeoPoint p) {
        return map.getProjection().toPixels(p, null);
    }

    /** A touch on the pin's head, which stands above its point. */
    private void tapPin(Marker pin) {
        Point p = px(pin.getPosition());
        touch(MotionEvent.ACTION_DOWN, p.x, p.y - 10);
        touch(MotionEvent.ACTION_UP, p.x, p.y - 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String apply() {
        activity.findViewById(R.id.applyBtn).performClick();
        return activity.getSharedPreferences("zones", Context.MODE_PRIVATE).getString("zones_data", "");
    }

    @Test
    public void zonesAreAddedAppliedAndRestored() {
        // filterMode is static and outlives a test, so it is reset to 0 here and Apply must then
        // raise it to 2.
        AutoState.filterMode = 0;
        open("bangalore", "");
        // An empty store gives one zone at Bangalore's default point, shown in the readout as MG
        // ROAD with the default 5.0 km.
        assertEquals("Zones: 1 / 5", text(R.id.zoneCountLabel));
        assertEquals(new GeoPoint(12.9716, 77.5946), pins().get(0).getPosition());
        assertEquals("MG ROAD  •  5.0 km", text(R.id.radiusHud));

        // A long press at (20,20), near the top-left corner and away from the first zone, adds a
        // second zone where the finger was.
        longPress(20, 20);
        assertEquals("Zones: 2 / 5", text(R.id.zoneCountLabel));
        GeoPoint added = pins().get(1).getPosition();

        String saved = apply();
        // Worked example: two zones give two lat,lon,5000.0; records, each radius written as a
        // double in metres.
        assertEquals("12.9716,77.5946,5000.0;" + added.getLatitude() + "," + added.getLongitude() + ",5000.0;", saved);
        assertEquals(2, activity.getSharedPreferences("AutoClickPrefs", Context.MODE_PRIVATE).getInt("filterMode", 0));
        assertEquals(2, AutoState.filterMode);
        List<String> sent = new ArrayList<>();
        // Every broadcast must name this package, which limits delivery to receivers inside the
        // app.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertEquals("com.example.assistant", i.getPackage());
            sent.add(i.getAction());
        }
        assertTrue(sent.contains("com.example.assistant.ZONES_UPDATED"));
        assertTrue(sent.contains("com.example.assistant.UI_UPDATE"));

        open("bangalore", saved);
        assertEquals("Zones: 2 / 5", text(R.id.zoneCountLabel));
        assertEquals(added, pins().get(1).getPosition());
    }

    @Test
    public void refusalsKeepTheZones() {
        open("bangalore", "");
        // (170,200) falls inside the existing zone, so the long press is refused and the count
        // stays at 1.
        longPress(170, 200);
        assertEquals("Tap outside zones", ShadowToast.getTextOfLatestToast());
        assertEquals("Zones: 1 / 5", text(R.id.zoneCountLabel));

        tapPin(pins().get(0));
        assertEquals("Need at least 1 zone", ShadowToast.getTextOfLatestToast());
        assertEquals("Zones: 1 / 5", text(R.id.zoneCountLabel));

        longPress(20, 20);
        Marker second = pins().get(1);
        tapPin(pins().get(0));
        assertEquals("Zones: 1 / 5", text(R.id.zoneCountLabel));
        assertEquals(second, pins().get(0));

        // Radii without a decimal point, such as 2000, still load; five records reach the limit,
        // so a sixth long press is refused.
        open("bangalore", "14.0,77.0,2000;14.1,77.0,2000;14.2,77.0,2000;14.3,77.0,2000;14.4,77.0,2000;");
        assertEquals("Zones: 5 / 5", text(R.id.zoneCountLabel));
        longPress(20, 20);
        assertEquals("Max 5 zones", ShadowToast.getTextOfLatestToast());
        assertEquals("Zones: 5 / 5", text(R.id.zoneCountLabel));
    }

    @Test
    public void dragOnTheRingResizesBetweenTwoAndTenKm() {
        open("bangalore", "");
        GeoPoint center = pins().get(0).getPosition();
        Point c = px(center);
        // The ring's edge is taken as the point 5000 m due north of the centre, turned into
        // pixels.
        Point edge = px(center.destinationPoint(5000, 0));

        touch(MotionEvent.ACTION_DOWN, edge.x, edge.y);
        // Dragging the edge to 5 px from the centre asks for a radius near zero, which is expected
        // to be clamped up to 2.0 km.
        touch(MotionEvent.ACTION_MOVE, c.x, c.y - 5);
        touch(MotionEvent.ACTION_UP, c.x, c.y - 5);
        assertTrue(text(R.id.radiusHud), text(R.id.radiusHud).endsWith("  •  2.0 km"));
        assertTrue(apply().endsWith(",2000.0;"));

        edge = px(center.destinationPoint(2000, 0));
        touch(MotionEvent.ACTION_DOWN, edge.x, edge.y);
        // Dragging 400 px below the centre asks for far more than 10 km, so the radius is expected
        // to be clamped down to 10.0 km.
        touch(MotionEvent.ACTION_MOVE, c.x, c.y + 400);
        touch(MotionEvent.ACTION_UP, c.x, c.y + 400);
        assertTrue(text(R.id.radiusHud).endsWith("  •  10.0 km"));
        assertTrue(apply().endsWith(",10000.0;"));
    }

    @Test
    public void draggingAPinMovesItsZone() {
        open("bangalore", "");
        Marker pin = pins().get(0);
        Point p = px(pin.getPosition());

        // The press lands on the pin head and is held a second before moving, so the move drags
        // the pin.
        touch(MotionEvent.ACTION_DOWN, p.x, p.y - 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(MotionEvent.ACTION_MOVE, p.x + 40, p.y + 20);
        touch(MotionEvent.ACTION_UP, p.x + 40, p.y + 20);

        GeoPoint moved = pin.getPosition();
        assertNotEquals(new GeoPoint(12.9716, 77.5946), moved);
        // The pin's point must end exactly under the finger's last pixel, not shifted by the 10 px
        // head offset of the press.
        assertEquals(new Point(p.x + 40, p.y + 20), px(moved));
        assertEquals(moved.getLatitude() + "," + moved.getLongitude() + ",5000.0;", apply());
    }

    @Test
    public void badRecordsAndMissingAreasAreSkipped() {
        // Records with a non-numeric field or fewer than three parts are skipped, so only two
        // zones load; with city others, the readout shows the last zone as Zone 2 at 4.0 km.
        open("others", "13.1,80.3,3000.0;not,a,zone;13.2;13.0,80.2,4000.0;");
        assertEquals("Zones: 2 / 5", text(R.id.zoneCountLabel));
        assertEquals(new GeoPoint(13.1, 80.3), pins().get(0).getPosition());
        assertEquals(new GeoPoint(13.0, 80.2), pins().get(1).getPosition());
        assertEquals("Zone 2  •  4.0 km", text(R.id.radiusHud));
    }
}
