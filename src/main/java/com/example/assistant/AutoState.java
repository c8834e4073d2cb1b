/*
 * Holds the assistant's settings as public static fields with no accessors, so every reader sees
 * the latest write, and every value returns to these defaults when the process restarts.
 */
package com.example.assistant;

/** Runtime-only state. No persistence. Resets on process death. */
public class AutoState {
    public static boolean enabled = false;
    public static boolean debugMode = false;
    public static boolean vehicleKnown = false;

    public static int filterMode = 0;



    public static float minPickupKm = 0.0F;
    public static float maxPickupKm = 3.0F;
    public static float minTripKm = 5.0F;
    public static float maxTripKm = 20.0F;
    public static int minFare = 0;
    public static int maxFare = 9999;
    public static boolean rejectBikeBoost = false;

}
