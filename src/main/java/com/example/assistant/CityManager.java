/*
 * Loads a city list from the cities.json asset into two parallel arrays, labels and ids, once per
 * process. On any load or parse error it falls back to a fixed five-city list. The lookups map
 * between ids, labels and list positions. Each returns a default instead of failing when init has
 * not run or nothing matches.
 */
package com.example.assistant;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class CityManager {

    private static String[] labels;
    private static String[] ids;

    /**
     * Returns at once when labels is already set, so only the first load counts, whether it came
     * from the file or the fallback.
     */
    public static void init(Context context) {
        if (labels != null) return;
        try {
            InputStream is = context.getAssets().open("cities.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            JSONObject obj = new JSONObject(json);
            JSONArray cities = obj.getJSONArray("cities");
            labels = new String[cities.length()];
            ids = new String[cities.length()];
            // Each entry needs both label and id strings. A missing key throws, and the catch then
            // replaces both arrays with the fallback, dropping any entries already parsed.
            for (int i = 0; i < cities.length(); i++) {
                JSONObject city = cities.getJSONObject(i);
                labels[i] = city.getString("label");
                ids[i] = city.getString("id");
            }
        } catch (Exception e) {
            Log.e("CityManager", "Failed to load cities.json: " + e.getMessage());
            // Fallback
            labels = new String[]{"Chennai", "Bangalore", "Hyderabad", "Mumbai", "Delhi"};
            ids = new String[]{"chennai", "bangalore", "hyderabad", "mumbai", "delhi"};
        }
    }

    public static String[] getLabels() { return labels; }
    public static String[] getIds() { return ids; }

    /**
     * Linear search. An unknown id, or a call before init, returns the id itself as its label.
     */
    public static String getLabelForId(String id) {
        if (ids == null) return id;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].equals(id)) return labels[i];
        }
        return id;
    }

    public static String getIdAt(int position) {
        // Positions past the end, or a call before init, give chennai instead of null.
        if (ids == null || position >= ids.length) return "chennai";
        return ids[position];
    }

    /**
     * Unknown ids, and calls before init, map to position 0.
     */
    public static int getPositionForId(String id) {
        if (ids == null) return 0;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].equals(id)) return i;
        }
        return 0;
    }
}
