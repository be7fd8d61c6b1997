import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Part 2's game from the main menu: level select, the intro's script, level 1 on its map and the
 * jobs in it (cursor, path, building, building menu, screens, calendar, fast forward), won.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the rules first, before the level's start
public class MainMidletLevelTest {
    /** Runs the level with '*' held, confirming each message, until the condition holds. */
    static void until(String what, Host.Condition c) {
        while (!c.holds()) {
            Host.display().keyPressed('*');
            Host.waitFor(what, () -> c.holds() || Host.mm("activeMessage") != -1, 0);
            Host.display().keyReleased('*');
            Host.pause(100);
            if (!c.holds()) {
                Host.messages();
            }
        }
    }

    /** A key for the level, once the messages the script or events queue meanwhile are confirmed. */
    static void press(int key) {
        Host.messages();
        Host.key(key);
    }

    static void keys(int key, int n) {
        for (int i = 0; i < n; i++) {
            press(key);
        }
    }

    /**
     * Rules the level rests on, called on the suite's classes: a fork waits while every script
     * thread is busy, the road fill reaches every road cell though its queue wraps more than once,
     * and a period's end moves the whole stat history back, the day's taxes (slot 0) too.
     */
    @Test(timeout = 10000)
    public void aForkWaitsTheFillReachesEveryRoadAndTheHistoryMovesWhole() {
        Host.set(BattleMenu.class, "activeTable", new int[] {50, 51, 50, 52, 50, 50});
        int[] threads = (int[]) Host.get(BattleMenu.class, "effectTimes");
        System.arraycopy(new int[] {0, 4, 4, 4}, 0, threads, 0, 4);
        Host.call(BattleMenu.class, "runScript");
        assertEquals("[0, 4, 4, 4]", Arrays.toString(threads));

        String[] map = {
            ".#..........#..#.",
            "#................",
            ".................",
            ".............#...",
            ".................",
            "#................",
            "...B.............",
            ".................",
            ".................",
            ".........#.......",
        };
        int[] flags = new int[17 * 10];
        int roads = 0;
        for (int i = 0; i < flags.length; i++) {
            if (map[i / 17].charAt(i % 17) != '#') {
                flags[i] = 0x40;
                roads++;
            }
        }
        BattleMenu.mapWidth = 17;
        Host.set(BattleMenu.class, "mapHeight", 10);
        Host.set(BattleMenu.class, "tileFlags", flags);
        Host.set(BattleMenu.class, "baseTileX", 3);
        Host.set(BattleMenu.class, "baseTileY", 6);
        do {
            Host.call(BattleMenu.class, "advanceFill");
        } while (Host.intOf(BattleMenu.class, "cursorColumn") != 0);
        assertEquals(roads, Host.intOf(BattleMenu.class, "fireCooldown"));

        MainMenu.statBuffer[0] = 7;
        MainMenu.recentStats[0] = 5;
        MainMenu.shiftStatBuffer();
        MainMenu.shiftRecentStats();
        assertEquals(7, MainMenu.statBuffer[10]);
        assertEquals(5, MainMenu.recentStats[10]);
    }

    @Test
    public void levelZeroLeadsIntoLevelOneWhichIsPlayedAndWon() {
        Host.start("MainMidlet");
        Host.mainMenu();
        Host.key(Host.FIRE); // Play
        Host.key(Host.FIRE); // New game
        assertEquals(9, Host.mm("menuType"));
        assertEquals(1, BaseCanvas.optionCount - 1); // level 0 and back
        Host.key(Host.FIRE);
        // The intro's script: messages with portraits, then it unlocks level 1 and starts it
        Host.waitFor("intro", () -> Host.mm("activeMessage") == 273, 0);
        assertEquals(0, Host.bm("currentTable"));
        Host.waitFor("map", () -> Host.bm("levelId") == 3, Host.FIRE);
        assertEquals(1, MainMenu.unlockedLevels);
        assertEquals(1, Host.bm("currentTable"));
        assertEquals(20, Host.bm("mapWidth"));
        assertEquals(20000, MainMenu.totalScore);
        assertEquals(0, Host.bm("unitType", 0)); // the base
        Host.messages();

        // Cursor and view: the view follows the cursor to the right
        assertEquals(4, Host.bm("cursorX"));
        keys(Host.RIGHT, 6);
        assertEquals(10, Host.bm("cursorX"));
        assertTrue(Host.bm("viewX") > 0);
        keys(Host.LEFT, 5);
        keys(Host.DOWN, 1); // on (5,6), grass

        // Path mode: '#' → action menu → build grid → path entry → a road cell for 25
        press('#');
        assertEquals(11, Host.mm("menuType"));
        press(Host.FIRE);
        Host.messages();
        assertEquals(6, Host.bm("levelId"));
        press(Host.FIRE);
        assertEquals(4, Host.bm("levelId"));
        press(Host.FIRE);
        assertEquals(0x40, Host.bm("tileFlags", 5 + 6 * 20) & 0x40);
        assertEquals(19975, MainMenu.totalScore);
        press(Host.SOFT2);
        assertEquals(3, Host.bm("levelId"));

        // Building: the grid's third row holds type 2; it is placed, paid, built and staffed
        press('#');
        press(Host.FIRE);
        keys(Host.RIGHT, 2);
        press(Host.FIRE);
        assertEquals(5, Host.bm("levelId"));
        assertEquals(2, Host.bm("selectedUnit"));
        keys(Host.RIGHT, 4);
        press(Host.FIRE);
        assertEquals(2, Host.bm("unitType", 1));
        assertEquals(18975, MainMenu.totalScore);
        int minute = MainMenu.timeMinutes;
        until("built", () -> Host.bm("unitState", 1) == 2);
        assertTrue(MainMenu.timeMinutes > minute);

        // Fast forward while '*' is held
        Host.display().keyPressed('*');
        Host.waitFor("fast", () -> Host.bm("stepsPerFrame") > 1, 0);
        Host.display().keyReleased('*');
        Host.waitFor("normal", () -> Host.bm("stepsPerFrame") == 1, 0);

        // The script's objectives screen, then the stats, finance and history screens
        until("objectives", () -> Host.bm("levelId") == 21);
        press(Host.FIRE);
        press('#');
        keys(Host.DOWN, 2);
        press(Host.FIRE);
        assertEquals(13, Host.bm("levelId"));
        press(Host.RIGHT);
        assertEquals(14, Host.bm("levelId"));
        press(Host.SOFT2);
        assertEquals(65, BaseCanvas.options[BaseCanvas.selectedIndex]);
        keys(Host.DOWN, 2);
        press(Host.FIRE);
        assertEquals(15, Host.bm("levelId"));
        press(Host.SOFT2);
        press(Host.UP);
        press(Host.FIRE);
        assertEquals(12, Host.bm("levelId"));
        press(Host.SOFT2);
        press(Host.SOFT2);
        assertEquals(3, Host.mm("screenState"));

        // Building menu: sell type 2 for half its price
        press(Host.FIRE);
        assertEquals(7, Host.bm("levelId"));
        press(Host.DOWN);
        press(Host.FIRE);
        press(Host.FIRE);
        int money = MainMenu.totalScore;
        until("sold", () -> Host.bm("unitType", 1) == -1);
        assertTrue(MainMenu.totalScore >= money + 500);

        // Type 19 opens next; built, its menu's upgrade costs 300 and wins the level
        press('#');
        press(Host.FIRE);
        press(Host.RIGHT);
        press(Host.FIRE);
        assertEquals(19, Host.bm("selectedUnit"));
        keys(Host.UP, 4);
        press(Host.FIRE);
        assertEquals(19, Host.bm("unitType", 1)); // in the sold one's slot
        until("built 19", () -> Host.bm("unitState", 1) == 2);
        until("19 counted", () -> Host.mm("activeMessage") == 294);
        Host.messages();
        press(Host.FIRE);
        Host.messages();
        assertEquals(7, Host.bm("levelId"));
        money = MainMenu.totalScore;
        press(Host.FIRE);
        press(Host.FIRE);
        assertEquals(money - 300, MainMenu.totalScore);

        // Won: 22 → 23 unlocks level 2, saves it and starts it on its map
        until("won", () -> Host.bm("levelId") >= 22);
        Host.waitFor("next", () -> Host.bm("currentTable") == 2 && Host.bm("levelId") == 3, Host.FIRE);
        assertEquals(2, MainMenu.unlockedLevels);
        assertEquals(2, IconBank.loadRecord("options.cfg")[3]);
    }
}
