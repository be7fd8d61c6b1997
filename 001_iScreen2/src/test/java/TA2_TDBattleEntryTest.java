import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import org.junit.Test;

/**
 * Main menu, level select and the continue prompt, as the phone starts TA2_TD: its classes are
 * loaded by the emulator's MIDlet class loader, which also serves loadStage its /ST_n.bin.
 */
public class TA2_TDBattleEntryTest {
    static int get(String name) {
        return Host.intOf(Host.type("GameScreen"), name);
    }

    static int[] ints(String name) {
        return (int[]) Host.get(Host.type("GameScreen"), name);
    }

    /** A key once the screen takes input again (it ignores keys for a few frames after a change). */
    static void press(int key) {
        Host.waitFor("input", () -> get("delay") == 0, 0);
        Host.key(key);
    }

    /** The row of the first unit the player owns, or -1. */
    static int ownedUnit() {
        int[][] cells = (int[][]) Host.get(Host.type("GameScreen"), "cellData");
        for (int i = 0; i < 128; i++) {
            if (cells[i][1] == 1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * From the main menu through the level select into the battle on the map (1-3), which opens on
     * the roster of units.
     */
    static void startBattle(int map) {
        Host.waitFor("main menu", () -> get("screenId") == 3 && get("menuPhase") == 1, 0);
        Host.waitFor("level select", () -> get("screenId") == 5, Host.FIRE);
        Host.waitFor("level select shown", () -> ints("fadeState")[0] == 0, 0);
        Host.waitFor("map " + map, () -> get("selectedLevel") == map, Host.DOWN);
        Host.waitFor("map chosen", () -> get("levelSelectPhase") != 0, Host.FIRE);
        // The enemy info bar opens before the battle; fire closes it.
        Host.waitFor("enemy info", () -> get("screenId") == 10 && get("screenState") == 3 && get("state") == 1, 0);
        Host.waitFor("enemy info closed", () -> get("state") != 1, Host.FIRE);
        Host.waitFor("battle on the roster", () -> get("screenState") == 11, 0);
    }

    static void saveAndQuit() {
        Host.waitFor("pause menu", () -> get("screenState") == 15, Host.SOFT1);
        Host.waitFor("save and quit", () -> get("gameIdle") == 1, Host.DOWN);
        Host.waitFor("saved", () -> get("screenState") == 20, Host.FIRE);
        Host.waitFor("main menu", () -> get("screenId") == 3 && get("menuPhase") == 1, 0);
    }

    @Test
    public void levelSelectStartsTheChosenMapsBattle() throws Exception {
        Host.startAnew("TA2_TD", Files.createTempDirectory("rms").toString());
        startBattle(2);
        assertEquals(2, get("animPhase"));
        // The map's bank and its stage: every ground tile of /ST_2.bin is a record of 8 bytes.
        assertEquals(8, ints("frameCounts")[4]);
        int ground = 0;
        for (int[] row : (int[][]) Host.get(Host.type("GameScreen"), "tileFlags")) {
            for (int tile : row) {
                ground += tile == 1 ? 1 : 0;
            }
        }
        assertEquals((TA2_TDBattleEntryTest.class.getResourceAsStream("/ST_2.bin").available() - 4) / 8, ground);
        // Bank 0 keeps the common images the battle and the menus draw from.
        assertEquals(3, ints("frameCounts")[0]);
        assertEquals(20, get("funds"));
        assertEquals(40, get("alertTimer"));
    }

    @Test
    public void continuePromptResumesOrDeletesTheSavedBattle() throws Exception {
        Host.startAnew("TA2_TD", Files.createTempDirectory("rms").toString());
        startBattle(1);
        // A unit on the ground right of the cursor's start, paid in gold.
        Host.waitFor("unit chosen", () -> get("bottomBound") == 0, Host.FIRE);
        Host.waitFor("cursor on ground", () -> get("score") >= 22, Host.RIGHT);
        Host.waitFor("unit placed", () -> get("bottomBound") == -1, Host.FIRE);
        int gold = get("alertTimer");
        int unit = ownedUnit();
        assertTrue(gold < 40 && unit >= 0);
        saveAndQuit();
        assertEquals(1, ints("saveData")[2]);

        Host.waitFor("continue prompt", () -> get("screenId") == 4, Host.FIRE);
        assertEquals("Back", ((String[]) Host.get(Host.type("GameScreen"), "labels"))[0]);
        press(Host.FIRE);
        Host.waitFor("battle resumed", () -> get("screenId") == 10 && get("screenState") == 3, 0);
        assertEquals(1, get("animPhase"));
        assertEquals(gold, get("alertTimer"));
        assertEquals(unit, ownedUnit());
        // A save is resumed once.
        assertEquals(0, ints("saveData")[2]);
        Host.waitFor("enemy info", () -> get("state") == 1, 0);
        Host.waitFor("enemy info closed", () -> get("state") != 1, Host.FIRE);
        Host.waitFor("battle", () -> get("screenState") == 9, 0);

        saveAndQuit();
        Host.waitFor("continue prompt", () -> get("screenId") == 4, Host.FIRE);
        press(Host.DOWN);
        press(Host.FIRE);
        Host.waitFor("level select", () -> get("screenId") == 5, 0);
        assertEquals(0, ints("saveData")[2]);
    }
}
