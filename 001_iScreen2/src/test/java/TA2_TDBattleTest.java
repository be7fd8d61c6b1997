import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import org.junit.Test;

/**
 * A battle as TA2_TD runs it from its start: units placed and upgraded from the roster, waves
 * started with the right soft key and run faster while the speed key (0) is held, a wave cleared
 * and the next one coming, an item bought, and a battle lost.
 */
public class TA2_TDBattleTest {
    static final int SPEED = '0';

    static int[][] cells() {
        return (int[][]) Host.get(Host.type("GameScreen"), "cellData");
    }

    static boolean canPlace() {
        return (Boolean) Host.get(Host.type("GameScreen"), "canPlace");
    }

    /** Waits for the condition while the waves run on, the speed key held. */
    static void runUntil(String what, Host.Condition c) {
        Host.display().keyPressed(SPEED);
        try {
            long end = System.currentTimeMillis() + 90000;
            while (!c.holds()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("never reached: " + what);
                }
                Host.pause(50);
            }
        } finally {
            Host.display().keyReleased(SPEED);
        }
    }

    /** The first unit of the roster placed on the first ground tile the key reaches. */
    static int placeUnit(int key) {
        Host.waitFor("unit chosen", () -> Host.screen("bottomBound") == 0, Host.FIRE);
        Host.waitFor("cursor on ground", () -> canPlace(), key);
        Host.waitFor("unit placed", () -> Host.screen("bottomBound") == -1, Host.FIRE);
        return TA2_TDBattleEntryTest.ownedUnit();
    }

    @Test
    public void unitsArePlacedAndUpgradedAndAClearedWaveLeadsToTheNext() throws Exception {
        Host.startAnew("TA2_TD", Files.createTempDirectory("rms").toString());
        TA2_TDBattleEntryTest.startBattle(1);
        int unit = placeUnit(Host.RIGHT);
        // Unit 0 costs 8 gold at level 1 and 15 more for level 2.
        assertTrue(unit >= 0);
        assertEquals(32, Host.screen("currentGold"));
        Host.waitFor("upgrade panel", () -> Host.screen("screenState") == 10, Host.FIRE);
        Host.key(Host.UP);
        Host.waitFor("upgraded", () -> Host.screen("screenState") == 9, Host.FIRE);
        assertEquals(1, cells()[unit][3]);
        assertEquals(17, Host.screen("currentGold"));

        // The first wave waits along the map's routes until the right soft key starts it.
        assertEquals(20, Host.screen("activeEnemies"));
        Host.waitFor("waves started", () -> (Boolean) Host.get(Host.type("GameScreen"), "canContinue"), Host.SOFT2);
        int last = 128;
        for (int i = 128; i < 192; i++) {
            if (cells()[i][1] == 2 && cells()[i][11] > cells()[last][11]) {
                last = i;
            }
        }
        // Each frame the enemies age once, four times while the speed key is held.
        int age = cells()[last][5], ticks = Host.screen("pauseTicks");
        Host.display().keyPressed(SPEED);
        Host.waitFor("frames", () -> Host.screen("pauseTicks") - 20 > ticks, 0);
        Host.display().keyReleased(SPEED);
        assertTrue(cells()[last][5] - age > 3 * (Host.screen("pauseTicks") - ticks) - 8);

        runUntil("wave cleared", () -> Host.screen("screenState") == 13);
        assertEquals(0, Host.screen("activeEnemies"));
        assertEquals(20, Host.screen("funds"));
        assertTrue(Host.screen("currentGold") > 17);
        Host.waitFor("next wave", () -> Host.screen("stageIndex") == 1, Host.FIRE);
        assertEquals(3, Host.screen("screenState"));
        assertEquals(20, Host.screen("activeEnemies"));
    }

    @Test
    public void anItemCostsLivesAndItsEffectRuns() throws Exception {
        Host.startAnew("TA2_TD", Files.createTempDirectory("rms").toString());
        TA2_TDBattleEntryTest.startBattle(1);
        placeUnit(Host.RIGHT);
        // Items are sold once the waves have started; here they are paused again.
        Host.waitFor("waves started", () -> (Boolean) Host.get(Host.type("GameScreen"), "canContinue"), Host.SOFT2);
        Host.waitFor("waves paused", () -> (Boolean) Host.get(Host.type("GameScreen"), "paused"), Host.SOFT2);
        Host.waitFor("cursor off the unit", () -> Host.screen("cameraX2") < 0, Host.DOWN);
        Host.waitFor("roster", () -> Host.screen("screenState") == 11, Host.FIRE);
        Host.waitFor("item 0", () -> Host.screen("screenState") == 17, Host.UP);
        Host.waitFor("buy?", () -> Host.screen("screenState") == 18, Host.FIRE);
        Host.key(Host.UP);
        Host.waitFor("item's effect", () -> Host.screen("screenState") == 19, Host.FIRE);
        Host.waitFor("battle", () -> Host.screen("screenState") == 9 && Host.screen("funds") < 20, 0);
        // Item 0 costs 5 lives and doubles the units' range.
        assertEquals(15, Host.screen("funds"));
        int[] bonus = (int[]) Host.get(Host.type("GameScreen"), "bonusStats");
        assertEquals(1, bonus[0]);
        assertEquals(100, bonus[4]);
    }

    @Test
    public void losingAllLivesEndsTheBattleWithItsResults() throws Exception {
        Host.startAnew("TA2_TD", Files.createTempDirectory("rms").toString());
        TA2_TDBattleEntryTest.startBattle(3);
        placeUnit(Host.RIGHT);
        // Wave after wave until the enemies outgrow the one unit.
        while (Host.screen("screenState") != 12) {
            if (Host.screen("screenState") == 9 && !(Boolean) Host.get(Host.type("GameScreen"), "canContinue")) {
                Host.key(Host.SOFT2);
            } else if (Host.screen("screenState") == 9) {
                runUntil("wave's end", () -> Host.screen("screenState") != 9);
            } else {
                Host.key(Host.FIRE);
            }
        }
        // Lost: no lives left, and the map's record takes the score.
        assertEquals(0, Host.screen("funds"));
        assertEquals(Host.screen("totalScore"), Host.screenInts("saveData")[18 + 3]);
        Host.waitFor("main menu", () -> Host.screen("screenId") == 3, Host.FIRE);
    }

    /**
     * Reach, called on GameScreen: a splash with the nearest-three flag hits the three nearest
     * enemies, however they come, and an enemy still below the board is not yet sighted.
     */
    @Test
    public void aSplashHitsTheNearestEnemiesAndOnlyEnemiesOnTheBoardAreSighted() {
        int[][] cells = GameScreen.cellData;
        for (int slot = 128; slot < 130; slot++) {
            cells[slot][1] = 2;
            cells[slot][9] = 1000;
        }
        cells[128][18] = 30;
        cells[129][18] = 10;
        GameScreen.applyTargetsAround(-1, 0, 0, 40, 100, 0, 0, 2, 0);
        assertTrue(cells[128][9] < 1000);
        assertTrue(cells[129][9] < 1000);

        GameScreen.damageValue = 240;
        GameScreen.doorState = 240;
        GameScreen.copyIndex = 1; // its kind, 0, was sighted before
        int[] enemy = new int[36];
        enemy[18] = 100;
        enemy[19] = 300;
        GameScreen.markVisible(enemy);
        assertEquals(0, enemy[17] & 1);
    }

    /**
     * A shaped unit (type 0), called on GameScreen: a diagonal direction takes the diagonal ray
     * (4 of 32), and the point it moves after its shot stops on its range's edge.
     */
    @Test
    public void aShapedUnitReachesAlongItsDiagonalAndMovesToItsRangesEdge() {
        int[][] cells = GameScreen.cellData;
        for (int ray = 0; ray < 32; ray++) {
            GameScreen.mapGrid[0][ray] = ray + 1;
        }
        assertEquals(5 * 5, GameScreen.computeRadius(0, 10, 10));

        // Home (100, 100), range 20; the shot is at (200, 100), so the point heads right.
        int[] unit = cells[1];
        unit[18] = unit[19] = unit[13] = unit[14] = 100;
        unit[10] = 200;
        unit[11] = 2;
        cells[200][1] = 5;
        cells[200][18] = 200;
        cells[200][19] = 100;
        GameScreen.screenState = 9;
        GameScreen.bottomBound = -1;
        GameScreen.canContinue = true;
        GameScreen.updateUnitAction(unit, 1, 0, 0, 20);
        assertEquals(120, unit[13]);
        assertEquals(101, unit[14]);
    }

    /** The orbits of item 1's effect turn through negative angles, whose sine is negative. */
    @Test
    public void sineOfANegativeAngleIsNegative() {
        assertEquals(-GameScreen.sin(512), GameScreen.sin(-512));
        assertEquals(GameScreen.sin(512), GameScreen.sin(-3584));
    }
}
