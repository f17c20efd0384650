/*
 * Loads the scenario through BattleThread.loadResources and checks the decoded tables against
 * fixed expected values. It checks each force's ruler, cities and capital, one general's full
 * record, and the city general lists. It also checks one battle map converted to terrain classes.
 * The map test calls the private loadMap by reflection and compares every grid cell with the raw
 * code in M071.dat, mapped through a small terrain table.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.Test;

import evsaria.Evsaria;

/** The scenario files written by tools/make_data.py, read by the t's own loaders. */
public class ScenarioDataTest {
    /**
     * No display is attached; these tests read only the loaded tables.
     */
    private static BattleThread loaded() {
        BattleThread t = new BattleThread();
        t.loadResources();
        return t;
    }

    /**
     * The tables are longer than their counts, so only the first count entries are compared.
     */
    private static short[] list(short[] ids, int count) {
        return Arrays.copyOf(ids, count);
    }

    @Test
    public void everyForceHasItsRulerAndCities() {
        BattleThread t = loaded();
        short[] rulers = {24, 1, 13, 5, 71, 81, 60, 38, 144, 124, 139, 112, 119, 177, 132, 115, 95, 216, 168};
        byte[][] cities = {{12}, {7}, {36, 37}, {15, 16}, {23, 24, 25}, {17, 18, 19, 20}, {31, 32}, {5},
                {14, 29}, {22}, {2, 3}, {1}, {8}, {9, 10}, {6}, {11}, {13}, {41}, {4}};
        // Forces are numbered from 1, while the expected arrays start at 0, hence f - 1.
        for (int f = 1; f <= 19; f++) {
            short ruler = rulers[f - 1];
            assertEquals(ruler, t.forceRulers[f]);
            assertArrayEquals("force " + f, cities[f - 1], Arrays.copyOf(t.forceCities[f], t.forceCityCounts[f]));
            // The capital is the ruler's debut city; force 1's ruler 24 has capital 12. City
            // owners hold the ruler's general id and not the force number.
            byte capital = t.generalDebutCities[ruler];
            assertEquals(ruler, t.cityOwners[capital]);
            assertEquals(ruler, t.cityGovernors[capital]);
            assertEquals(ruler, t.assignedGenerals[capital][0]);
            assertEquals(100, t.generalLoyalty[ruler]);
        }
    }

    @Test
    public void generalRecordDecodes() {
        BattleThread t = loaded();
        short g = 2; // 关羽, serving in 平原
        assertEquals("关羽", t.generalNames[g]);
        // The expected values follow the field order of the array below: serving flag, level,
        // troop type, war, soldiers, charisma, health, max health, intelligence, debut year,
        // loyalty, debut city, experience, weapon, armor.
        assertArrayEquals(new int[] {1, 1, 3, 38, 500, 71, 74, 74, 82, 190, 92, 7, 0, 0, 24},
                new int[] {t.generalServingFlags[g], t.generalLevels[g], t.generalTroopTypes[g], t.generalWar[g],
                        t.generalSoldiers[g], t.generalCharisma[g], t.generalHealth[g], t.maxHealth[g],
                        t.generalIntelligence[g], t.generalDebutYears[g], t.generalLoyalty[g], t.generalDebutCities[g],
                        t.generalExperience[g], t.generalWeapons[g], t.generalArmors[g]});
        assertEquals(207, t.generalDebutYears[356]); // 诸葛亮 debuts later in 新野
        assertEquals(30, t.generalDebutCities[356]);
        assertEquals(0, t.generalDebutYears[292]); // an heir: arrives through the debut table
    }

    @Test
    public void cityListsAreBuilt() {
        BattleThread t = loaded();
        // City 12's generals begin with its ruler, 24, as the capital check requires.
        assertArrayEquals(new short[] {24, 26, 27, 28, 29, 30, 31, 32, 37}, list(t.assignedGenerals[12], t.cityGeneralCounts[12]));
        assertArrayEquals(new short[] {205, 221}, list(t.cityHiddenGenerals[12], t.cityHiddenCounts[12]));
        assertEquals(5200, t.citySoldiers[12]);
        // 新野 belongs to nobody and only hides free generals
        assertEquals(0, t.cityOwners[30]);
        assertEquals(0, t.cityGeneralCounts[30]);
        assertArrayEquals(new short[] {162, 164}, list(t.cityHiddenGenerals[30], t.cityHiddenCounts[30]));
    }

    @Test
    public void battleMapLoadsAndConverts() throws Exception {
        // The device must be ready before a GameCanvas can be built.
        Game.device();
        BattleThread t = new BattleThread();
        t.setDisplay(new GameCanvas(new Evsaria()));
        t.battleCity = 7;
        Method loadMap = BattleThread.class.getDeclaredMethod("loadMap");
        loadMap.setAccessible(true);
        PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() { public void write(int b) {} })); // it logs every cell
        try {
            loadMap.invoke(t);
        } finally {
            System.setOut(out);
        }
        String[] raw;
        try (Scanner in = new Scanner(getClass().getResourceAsStream("/M071.dat"), "US-ASCII")) {
            // The \A delimiter reads the whole stream as one token, and a limit of -1 keeps
            // trailing empty fields, so the count is exact: 608 = 19 rows of 32.
            raw = in.useDelimiter("\\A").next().split(",", -1);
        }
        assertEquals(608, raw.length);
        // terrain class of the raw codes the script uses: plain 7, water 10, city 15, forest 20, mountain 26
        int[] terrain = new int[27];
        // Indexes not set here stay 0.
        terrain[7] = 0; terrain[10] = 6; terrain[15] = 2; terrain[20] = 5; terrain[26] = 7;
        for (int i = 0; i < 608; i++) {
            // Cell i is row i / 32 and column i % 32; for example 6*32+28 = 220 is row 6, column
            // 28, checked below as raw 15 giving class 2.
            assertEquals("cell " + i, terrain[Integer.parseInt(raw[i])], t.grid[i / 32][i % 32]);
        }
        assertEquals(15, Integer.parseInt(raw[6 * 32 + 28]));
        assertEquals(2, t.grid[6][28]);
    }
}
