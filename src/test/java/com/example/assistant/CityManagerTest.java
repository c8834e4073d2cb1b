/*
 * Loads the city list through CityManager.init and checks the lookups by id, label and position,
 * including what comes back for an unknown id or an out-of-range position.
 */
package com.example.assistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CityManagerTest {

    @Test
    public void citiesComeFromTheAssetInFileOrder() {
        CityManager.init(RuntimeEnvironment.getApplication());

        // Exactly 20 entries are expected, so index 19 is the last one.
        assertEquals(20, CityManager.getIds().length);
        assertArrayEquals(new String[] {"Chennai", "Bangalore", "Hyderabad"},
                Arrays.copyOf(CityManager.getLabels(), 3));
        assertEquals("mysuru", CityManager.getIds()[19]);
        assertEquals("Bhubaneswar", CityManager.getLabelForId("bhubaneswar"));
        assertEquals("kochi", CityManager.getIdAt(10));
        assertEquals(12, CityManager.getPositionForId("vizag"));
    }

    @Test
    public void unknownIdsAndPositionsFallBack() {
        CityManager.init(RuntimeEnvironment.getApplication());

        // An unknown id falls back to its own text as label and to position 0; position 20, one
        // past the last entry, gives the first id instead of throwing.
        assertEquals("atlantis", CityManager.getLabelForId("atlantis"));
        assertEquals(0, CityManager.getPositionForId("atlantis"));
        assertEquals("chennai", CityManager.getIdAt(20));
    }
}
