/*
 * Lets the user place up to five circular zones on an osmdroid map and save them as the zone
 * filter. Each zone sits at one shared index across four parallel lists (pin marker, circle
 * overlay, center, radius), so every add or remove touches all four together. Touches go from the
 * map's touch listener to a long-press detector, which adds zones, and to onMapTouch, which
 * resizes a circle when its rim is grabbed. Pin drag and click listeners move or delete zones. A
 * floating HUD shows the nearest named area and the radius, and Apply writes the zones to
 * preferences and broadcasts updates.
 */
package com.example.assistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;

public class MapActivity extends Activity {

    /**
     * Long-press adds are refused once this many zones exist, and the zone label shows the count
     * against it.
     */
    private static final int   MAX_ZONES      = 5;
    /**
     * Rim drags clamp the radius to this range in meters; new zones start at 5000, which is inside
     * it.
     */
    private static final double MIN_RADIUS    = 2000;
    private static final double MAX_RADIUS    = 10000;
    /**
     * Pixels the finger may wander from the down point before the touch counts as moved; a moved
     * touch cannot add a zone by long press.
     */
    private static final int   DRAG_THRESHOLD = 12;

    private MapView map;
    /**
     * Parallel lists: index i in markers, circles, selectedPoints and radiuses describes the same
     * zone, because addZone and removeZone change all four at one index.
     */
    private final List<Marker>   markers        = new ArrayList<Marker>();
    private final List<Polygon>  circles        = new ArrayList<Polygon>();
    private final List<GeoPoint> selectedPoints = new ArrayList<GeoPoint>();
    private final List<Double>   radiuses       = new ArrayList<Double>();

    private TextView zoneCountLabel;
    private TextView radiusHud;

    /**
     * Set on ACTION_DOWN when the press lands on a circle's rim; edgeDragIdx names that zone until
     * the finger lifts or the gesture is cancelled, then goes back to -1.
     */
    private boolean edgeDragging = false;
    private int     edgeDragIdx  = -1;
    private float   touchStartX, touchStartY;
    /**
     * Reset on each ACTION_DOWN and set once movement passes DRAG_THRESHOLD, so a long press fires
     * only for a finger held still.
     */
    private boolean touchMoved   = false;

    private final Handler  handler        = new Handler(Looper.getMainLooper());
    /**
     * Shared hide task: callers remove it before posting it again, so only the latest delay hides
     * the HUD, and a drag in progress cancels it to keep the HUD shown.
     */
    private Runnable       hideHudRunnable = new Runnable() {
        @Override public void run() { radiusHud.setVisibility(View.GONE); }
    };

    // ── Area list ──────────────────────────────────────────────
    static class Area { String name; double lat, lng;
        Area(String n, double la, double lo){ name=n; lat=la; lng=lo; }
    }
    private final List<Area> areaList = new ArrayList<Area>();

    private GestureDetector lpDetector;
    /**
     * True between a pin's drag start and drag end, so a long press during a pin drag adds no
     * zone.
     */
    private boolean isDraggingMarker = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_map);

            map             = findViewById(R.id.map);
            zoneCountLabel  = findViewById(R.id.zoneCountLabel);
            radiusHud       = findViewById(R.id.radiusHud);
            Button applyBtn = findViewById(R.id.applyBtn);
            TextView infoBtn = findViewById(R.id.infoBtn);

            // ── Load areas from city JSON ──────────────────────
            loadAreas();

            map.setTileSource(TileSourceFactory.MAPNIK);
            map.setMultiTouchControls(true);
            map.getController().setZoom(12.0);

            // The same "user"/"city" preference picks both the start center and the area asset, so
            // HUD names belong to the map's city.
            SharedPreferences userPrefs =
                    getSharedPreferences("user", MODE_PRIVATE);
            String city = userPrefs.getString("city", "chennai");
            final GeoPoint start = getCityCenter(city);
            map.getController().setCenter(start);

            // Posted so it runs after layout, when the map has a size and a projection. Saved
            // zones load first, and a default 5000 m zone goes at the city center only if none
            // were restored.
            map.post(() -> {
                loadSavedZones();
                if (selectedPoints.isEmpty())
                    addZone(start, 5000,
                            map.getWidth()/2f, map.getHeight()/2f);
            });

            // Apply stores the zones, sets the shared filter mode to 2, which NotificationHelper
            // labels as the zone filter, persists that mode, and sends an in-package UI_UPDATE
            // broadcast.
            applyBtn.setOnClickListener(v -> {
                saveZones();
                AutoState.filterMode = 2;
                getSharedPreferences("AutoClickPrefs", MODE_PRIVATE)
                        .edit()
                        .putInt("filterMode", 2)
                        .apply();
                Intent ui = new Intent("com.example.assistant.UI_UPDATE");
                ui.setPackage(getPackageName());
                sendBroadcast(ui);
                Toast.makeText(this, "Zones Saved ✓",
                        Toast.LENGTH_SHORT).show();
            });

            infoBtn.setOnClickListener(v ->
                    new AlertDialog.Builder(this)
                            .setTitle("ℹ️ How to use Map")
                            .setMessage(
                                    "➕  ADD ZONE\n" +
                                            "Long press on map to add a zone\n\n" +
                                            "↔️  RESIZE ZONE\n" +
                                            "Drag the circle edge to resize\n\n" +
                                            "📍  MOVE ZONE\n" +
                                            "Drag the pin to move zone\n\n" +
                                            "🗑️  DELETE ZONE\n" +
                                            "Tap the pin to remove zone\n\n" +
                                            "✅  SAVE\n" +
                                            "Tap APPLY ZONES when done"
                            )
                            .setPositiveButton("Got it!", null)
                            .show()
            );

            // ── GestureDetector for long press ────────────────
            lpDetector = new GestureDetector(this,
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public void onLongPress(MotionEvent e) {
                            // Ignore long presses that come from a moving finger or that land
                            // during a rim or pin drag.
                            if (touchMoved || edgeDragging || isDraggingMarker)
                                return;
                            GeoPoint p = (GeoPoint) map.getProjection()
                                    .fromPixels((int) e.getX(), (int) e.getY());
                            // A press inside an existing circle is refused, so a new center is
                            // never inside another zone when it is added.
                            if (isInsideAnyZone(p)) {
                                Toast.makeText(MapActivity.this,
                                        "Tap outside zones",
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (selectedPoints.size() >= MAX_ZONES) {
                                Toast.makeText(MapActivity.this,
                                        "Max 5 zones",
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            addZone(p, 5000, e.getX(), e.getY());
                        }
                    });

            // Every event reaches the gesture detector first. Returning true from onMapTouch
            // during a rim drag keeps the map from also handling the event and panning.
            map.setOnTouchListener((v, event) -> {
                lpDetector.onTouchEvent(event);
                return onMapTouch(event);
            });

        } catch (Throwable t) {
            showError(t.getMessage());
        }
    }

    // ── Touch ──────────────────────────────────────────────────

    private boolean onMapTouch(MotionEvent event) {
        float ex = event.getX(), ey = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = ex; touchStartY = ey; touchMoved = false;
                // A press on a rim starts a resize and is consumed; any other press falls through
                // so the map can pan or zoom.
                int eIdx = getEdgeHitIndex(ex, ey);
                if (eIdx != -1) {
                    edgeDragging = true; edgeDragIdx = eIdx;
                    // Cancelling the pending hide keeps the HUD up for the whole resize.
                    handler.removeCallbacks(hideHudRunnable);
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ex-touchStartX)>DRAG_THRESHOLD ||
                        Math.abs(ey-touchStartY)>DRAG_THRESHOLD)
                    touchMoved = true;
                if (edgeDragging && edgeDragIdx != -1) {
                    GeoPoint center = selectedPoints.get(edgeDragIdx);
                    GeoPoint finger = (GeoPoint) map.getProjection()
                            .fromPixels((int) ex, (int) ey);
                    // The new radius is the ground distance from the center to the finger, then
                    // clamped: a finger 12 km out gives 10000 m, and one 1.5 km out gives 2000 m.
                    double newR = center.distanceToAsDouble(finger);
                    newR = Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, newR));
                    radiuses.set(edgeDragIdx, newR);
                    // Only the circle's points are replaced while the pin and center stay put, so
                    // the rim follows the finger.
                    circles.get(edgeDragIdx)
                            .setPoints(Polygon.pointsAsCircle(center, newR));
                    showHud((int) newR, edgeDragIdx, ex, ey);
                    map.invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (edgeDragging) {
                    edgeDragging = false; edgeDragIdx = -1;
                    handler.removeCallbacks(hideHudRunnable);
                    // The HUD stays visible for 2 s after the finger lifts or the gesture is
                    // cancelled.
                    handler.postDelayed(hideHudRunnable, 2000);
                    return true;
                }
                break;
        }
        // Events not handled here return false and go on to the map's own touch handling.
        return false;
    }

    // ── Zone management ────────────────────────────────────────

    private void addZone(GeoPoint p, double radius,
                         float fingerX, float fingerY) {
        // Builds the circle and a draggable center pin, wires the pin's listeners, then appends to
        // all four lists at the same new index. Zone count and radius limits are checked by the
        // long-press caller, not here.
        Polygon circle = new Polygon();
        circle.setPoints(Polygon.pointsAsCircle(p, radius));
        // The fill uses the stroke's RGB with a low alpha, so the area is a faint tint under a
        // solid rim.
        circle.setFillColor(0x191E88E5);
        circle.setStrokeColor(0xFF1E88E5);
        circle.setStrokeWidth(2.5f);
        map.getOverlays().add(circle);

        final Marker marker = new Marker(map);
        marker.setPosition(p);
        // Anchored at center-bottom so the pin's tip sits on the zone center.
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        marker.setDraggable(true);
        // With no info window, a tap goes only to the click listener that deletes the zone.
        marker.setInfoWindow(null);

        marker.setOnMarkerDragListener(
                new Marker.OnMarkerDragListener() {
                    @Override
                    public void onMarkerDragStart(Marker m) {
                        isDraggingMarker = true;
                        handler.removeCallbacks(hideHudRunnable);
                    }
                    @Override
                    public void onMarkerDrag(Marker m) {
                        // Looks the zone up by marker identity on each drag event, because indices
                        // shift when earlier zones are removed; -1 means the zone is gone.
                        int i = markers.indexOf(m);
                        if (i == -1) return;
                        GeoPoint newPos = m.getPosition();
                        // The center and circle follow the pin while the radius stays the same,
                        // and the HUD is placed 80 px above the pin's screen point.
                        selectedPoints.set(i, newPos);
                        circles.get(i).setPoints(
                                Polygon.pointsAsCircle(
                                        newPos, radiuses.get(i)));
                        Point px = map.getProjection()
                                .toPixels(newPos, null);
                        if (px != null)
                            showHud((int) radiuses.get(i).doubleValue(),
                                    i, px.x, px.y - 80);
                        map.invalidate();
                    }
                    @Override
                    public void onMarkerDragEnd(Marker m) {
                        isDraggingMarker = false;
                        int i = markers.indexOf(m);
                        if (i == -1) return;
                        Point px = map.getProjection()
                                .toPixels(m.getPosition(), null);
                        if (px != null)
                            showHud((int) radiuses.get(i).doubleValue(),
                                    i, px.x, px.y - 80);
                        // Hide the HUD 2 s after the pin is dropped.
                        handler.removeCallbacks(hideHudRunnable);
                        handler.postDelayed(hideHudRunnable, 2000);
                    }
                });

        // Tapping a pin deletes its zone; removeZone refuses when it is the last zone, and
        // returning true consumes the tap.
        marker.setOnMarkerClickListener((m, mapView) -> {
            int index = markers.indexOf(m);
            removeZone(index);
            return true;
        });

        map.getOverlays().add(marker);
        markers.add(marker);
        circles.add(circle);
        selectedPoints.add(p);
        radiuses.add(radius);
        updateZoneCount();
        map.invalidate();

        // The new zone is last in the lists, so its index is size-1; its HUD stays for 3 s, longer
        // than the 2 s used after drags.
        showHud((int) radius, selectedPoints.size() - 1, fingerX, fingerY);
        handler.removeCallbacks(hideHudRunnable);
        handler.postDelayed(hideHudRunnable, 3000);
    }

    // ── Show HUD with area name + distance ────────────────────

    private void showHud(int meters, int index, float fingerX, float fingerY) {
        // Out-of-range indices are ignored.
        if (index < 0 || index >= selectedPoints.size()) return;
        final GeoPoint p = selectedPoints.get(index);
        // The label is the nearest named area in capitals, or "Zone n" counted from 1 when no
        // areas were loaded.
        String area = getNearestArea(p);
        final String areaStr = area.isEmpty()
                ? "Zone " + (index + 1)
                : area.toUpperCase();
        // Values of 1000 or more show as kilometers with one decimal, so 5000 becomes "5.0 km";
        // smaller values show as whole meters.
        final String distStr = meters >= 1000
                ? String.format("%.1f km", meters / 1000f)
                : meters + " m";
        final String hudText = areaStr + "  •  " + distStr;

        // The text is set first, then a second post waits for the HUD to be laid out with that
        // text, so its new width and height are known before it is placed.
        handler.post(() -> {
            radiusHud.setText(hudText);
            radiusHud.setVisibility(View.VISIBLE);
            radiusHud.post(() -> {
                int hudW = radiusHud.getWidth();
                int hudH = radiusHud.getHeight();
                // Centered over the point and 40 px above it, then clamped inside the map; for a
                // 200 px wide HUD at x 50, x is -50 and clamps to 0.
                float x  = fingerX - hudW / 2f;
                float y  = fingerY - hudH - 40;
                x = Math.max(0, Math.min(x, map.getWidth()  - hudW));
                y = Math.max(0, Math.min(y, map.getHeight() - hudH));
                radiusHud.setX(x);
                radiusHud.setY(y);
            });
        });
    }

    // ── Helpers ────────────────────────────────────────────────

    private int getEdgeHitIndex(float ex, float ey) {
        // Scans from newest to oldest, so where rims overlap, the most recently added zone wins.
        for (int i = selectedPoints.size() - 1; i >= 0; i--) {
            GeoPoint center = selectedPoints.get(i);
            Point centerPx  = map.getProjection().toPixels(center, null);
            if (centerPx == null) continue;
            float touchDist = (float) Math.hypot(
                    ex - centerPx.x, ey - centerPx.y);
            double r = radiuses.get(i);
            // Finds the rim's pixel radius from a point r meters due north, at about 111320 m per
            // degree of latitude; 5000 m is about 0.0449 degrees. Only the vertical pixel gap is
            // used.
            GeoPoint edgeGeo = new GeoPoint(
                    center.getLatitude() + (r / 111320.0),
                    center.getLongitude());
            Point edgePx = map.getProjection().toPixels(edgeGeo, null);
            if (edgePx == null) continue;
            float radiusPx = Math.abs(centerPx.y - edgePx.y);
            // A hit is any touch within 35 px of the drawn ring, inside or outside it.
            if (Math.abs(touchDist - radiusPx) <= 35f) return i;
        }
        return -1;
    }

    /**
     * Inside means within a zone's radius of its center, with the edge included.
     */
    private boolean isInsideAnyZone(GeoPoint p) {
        for (int i = 0; i < selectedPoints.size(); i++)
            if (selectedPoints.get(i)
                    .distanceToAsDouble(p) <= radiuses.get(i))
                return true;
        return false;
    }

    /**
     * Overlays are removed before the list entries because they are looked up through
     * markers.get(i). The last remaining zone is always kept.
     */
    private void removeZone(int i) {
        if (i < 0 || i >= markers.size()) return;
        if (markers.size() <= 1) {
            Toast.makeText(this, "Need at least 1 zone",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        map.getOverlays().remove(markers.get(i));
        map.getOverlays().remove(circles.get(i));
        markers.remove(i);
        circles.remove(i);
        selectedPoints.remove(i);
        radiuses.remove(i);
        updateZoneCount();
        map.invalidate();
        Toast.makeText(this, "Zone removed", Toast.LENGTH_SHORT).show();
    }

    private void updateZoneCount() {
        zoneCountLabel.setText(
                "Zones: " + selectedPoints.size() + " / " + MAX_ZONES);
    }

    /**
     * Unknown names, including the preference default "chennai", fall through to the default
     * center.
     */
    private GeoPoint getCityCenter(String city) {
        switch (city) {
            case "bangalore":  return new GeoPoint(12.9716, 77.5946);
            case "hyderabad":  return new GeoPoint(17.3850, 78.4867);
            case "mumbai":     return new GeoPoint(19.0760, 72.8777);
            case "delhi":      return new GeoPoint(28.6139, 77.2090);
            case "pune":       return new GeoPoint(18.5204, 73.8567);
            case "kolkata":    return new GeoPoint(22.5726, 88.3639);
            case "ahmedabad":  return new GeoPoint(23.0225, 72.5714);
            case "jaipur":     return new GeoPoint(26.9124, 75.7873);
            case "lucknow":    return new GeoPoint(26.8467, 80.9462);
            case "kochi":      return new GeoPoint(9.9312,  76.2673);
            case "coimbatore": return new GeoPoint(11.0168, 76.9558);
            case "vizag":      return new GeoPoint(17.6868, 83.2185);
            case "nagpur":     return new GeoPoint(21.1458, 79.0882);
            case "bhopal":     return new GeoPoint(23.2599, 77.4126);
            case "indore":     return new GeoPoint(22.7196, 75.8577);
            case "patna":      return new GeoPoint(25.5941, 85.1376);
            case "bhubaneswar":return new GeoPoint(20.2961, 85.8245);
            case "chandigarh": return new GeoPoint(30.7333, 76.7794);
            case "mysuru":     return new GeoPoint(12.2958, 76.6394);
            default:           return new GeoPoint(13.0600, 80.2400);
        }
    }

    // ── Load areas from city JSON ──────────────────────────────
    private void loadAreas() {
        // Reads assets/<city>.json, expecting an object whose "areas" array holds name, lat and
        // lng. Any failure is printed and keeps the areas read so far, or none, and then the HUD
        // falls back to zone numbers.
        try {
            SharedPreferences p = getSharedPreferences("user", MODE_PRIVATE);
            String city = p.getString("city", "chennai");
            InputStream is = getAssets().open(city + ".json");
            byte[] buf = new byte[is.available()];
            is.read(buf);
            is.close();
            JSONArray arr = new JSONObject(
                    new String(buf, "UTF-8")).getJSONArray("areas");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                areaList.add(new Area(obj.getString("name"),
                        obj.getDouble("lat"), obj.getDouble("lng")));
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    // ── Get nearest area name to a GeoPoint ───────────────────
    private String getNearestArea(GeoPoint point) {
        // Linear scan for the smallest ground distance; on a tie the earlier area wins.
        if (areaList.isEmpty()) return "";
        String nearest  = "";
        double minDist  = Double.MAX_VALUE;
        for (Area area : areaList) {
            GeoPoint ap = new GeoPoint(area.lat, area.lng);
            double dist = point.distanceToAsDouble(ap);
            if (dist < minDist) {
                minDist = dist;
                nearest = area.name;
            }
        }
        return nearest;
    }

    /**
     * The saved text holds "lat,lng,radius;" per zone, as saveZones writes it. The empty piece
     * after the final ";" is skipped, and a malformed entry is dropped without stopping the rest.
     */
    private void loadSavedZones() {
        String data = getSharedPreferences("zones", MODE_PRIVATE)
                .getString("zones_data", "");
        if (data.isEmpty()) return;
        for (String z : data.split(";")) {
            if (z.isEmpty()) continue;
            try {
                String[] parts = z.split(",");
                // Each restored zone goes through addZone, so it gets the same listeners and HUD
                // as a new one; the HUD ends up showing the last restored zone at the map center.
                addZone(
                        new GeoPoint(
                                Double.parseDouble(parts[0]),
                                Double.parseDouble(parts[1])),
                        Double.parseDouble(parts[2]),
                        map.getWidth()/2f,
                        map.getHeight()/2f);
            } catch (Exception e) { /* skip */ }
        }
    }

    /**
     * Writes zones in list order, so a reload restores the same indices and Zone n numbering, then
     * broadcasts ZONES_UPDATED within this package.
     */
    private void saveZones() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < selectedPoints.size(); i++) {
            GeoPoint p = selectedPoints.get(i);
            sb.append(p.getLatitude()).append(",")
                    .append(p.getLongitude()).append(",")
                    .append(radiuses.get(i)).append(";");
        }
        getSharedPreferences("zones", MODE_PRIVATE)
                .edit().putString("zones_data", sb.toString()).apply();
        Intent i = new Intent("com.example.assistant.ZONES_UPDATED");
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }

    private void showError(String msg) {
        new AlertDialog.Builder(this)
                .setTitle("Error").setMessage(msg)
                .setPositiveButton("OK", null).show();
    }

    /**
     * Forwards the activity's resume and pause to the MapView so its own lifecycle work runs in
     * step.
     */
    @Override protected void onResume() { super.onResume(); map.onResume(); }
    @Override protected void onPause()  { super.onPause();  map.onPause();  }
}
