import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import org.junit.Test;

/**
 * Main menu, level select and the continue prompt, as the phone starts TA2_TD: its classes are
 * loaded by the emulator's MIDlet class loader, which also serves loadStage its /ST_n.bin.
 */
public class TA2_TDBattleEntryTest {
    /** A key once the screen takes input again (it ignores keys for a few frames after a change). */
    static void press(int key) {
        Host.waitFor("input", () -> Host.screen("delay") == 0, 0);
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
        Host.waitFor("main menu", () -> Host.screen("screenId") == 3 && Host.screen("menuPhase") == 1, 0);
        Host.waitFor("level select", () -> Host.screen("screenId") == 5, Host.FIRE);
        Host.waitFor("level select shown", () -> Host.screenInts("fadeState")[0] == 0, 0);
        Host.waitFor("map " + map, () -> Host.screen("selectedLevel") == map, Host.DOWN);
        Host.waitFor("map chosen", () -> Host.screen("levelSelectPhase") != 0, Host.FIRE);
        // The enemy info bar opens before the battle; fire closes it.
        Host.waitFor("enemy info",
                () -> Host.screen("screenId") == 10 && Host.screen("screenState") == 3 && Host.screen("state") == 1, 0);
        Host.waitFor("enemy info closed", () -> Host.screen("state") != 1, Host.FIRE);
        Host.waitFor("battle on the roster", () -> Host.screen("screenState") == 11, 0);
    }

    static void saveAndQuit() {
        Host.waitFor("pause menu", () -> Host.screen("screenState") == 15, Host.SOFT1);
        Host.waitFor("save and quit", () -> Host.screen("gameIdle") == 1, Host.DOWN);
        Host.waitFor("saved", () -> Host.screen("screenState") == 20, Host.FIRE);
        Host.waitFor("main menu", () -> Host.screen("screenId") == 3 && Host.screen("menuPhase") == 1, 0);
    }

    @Test
    public void levelSelectStartsTheChosenMapsBattle() throws Exception {
        Host.startAnew("TA2_TD", Files.createTempDirectory("rms").toString());
        startBattle(2);
        assertEquals(2, Host.screen("animPhase"));
        // The map's bank and its stage: every ground tile of /ST_2.bin is a record of 8 bytes.
        assertEquals(8, Host.screenInts("loadedFileIds")[4]);
        int ground = 0;
        for (int[] row : (int[][]) Host.get(Host.type("GameScreen"), "tileFlags")) {
            for (int tile : row) {
                ground += tile == 1 ? 1 : 0;
            }
        }
        assertEquals((TA2_TDBattleEntryTest.class.getResourceAsStream("/ST_2.bin").available() - 4) / 8, ground);
        // Bank 0 keeps the common images the battle and the menus draw from.
        assertEquals(3, Host.screenInts("loadedFileIds")[0]);
        assertEquals(20, Host.screen("funds"));
        assertEquals(40, Host.screen("currentGold"));
        // While a unit is placed, its cursor is drawn over the map: the cursor's left edge shows
        // and its inside keeps the map (cursor at grid cell 20, 20: x 120, y 102 on the board).
        Host.waitFor("unit chosen", () -> Host.screen("bottomBound") == 0, Host.FIRE);
        Host.waitFor("cursor over the map", () -> {
            BufferedImage screen = Host.screenImage();
            int x = Host.screen("offsetX") + 120, y = Host.screen("offsetY") + 102;
            return screen.getRGB(x, y) != screen.getRGB(x - 8, y);
        }, 0);
    }

    @Test
    public void continuePromptResumesOrDeletesTheSavedBattle() throws Exception {
        Host.startAnew("TA2_TD", Files.createTempDirectory("rms").toString());
        startBattle(1);
        // A unit on the ground right of the cursor's start, paid in gold.
        Host.waitFor("unit chosen", () -> Host.screen("bottomBound") == 0, Host.FIRE);
        Host.waitFor("cursor on ground", () -> Host.screen("score") >= 22, Host.RIGHT);
        Host.waitFor("unit placed", () -> Host.screen("bottomBound") == -1, Host.FIRE);
        int gold = Host.screen("currentGold");
        int unit = ownedUnit();
        assertTrue(gold < 40 && unit >= 0);
        saveAndQuit();
        assertEquals(1, Host.screenInts("saveData")[2]);

        Host.waitFor("continue prompt", () -> Host.screen("screenId") == 4, Host.FIRE);
        assertEquals("Back", ((String[]) Host.get(Host.type("GameScreen"), "labels"))[0]);
        press(Host.FIRE);
        Host.waitFor("battle resumed", () -> Host.screen("screenId") == 10 && Host.screen("screenState") == 3, 0);
        assertEquals(1, Host.screen("animPhase"));
        assertEquals(gold, Host.screen("currentGold"));
        assertEquals(unit, ownedUnit());
        // A save is resumed once.
        assertEquals(0, Host.screenInts("saveData")[2]);
        Host.waitFor("enemy info", () -> Host.screen("state") == 1, 0);
        Host.waitFor("enemy info closed", () -> Host.screen("state") != 1, Host.FIRE);
        Host.waitFor("battle", () -> Host.screen("screenState") == 9, 0);

        saveAndQuit();
        Host.waitFor("continue prompt", () -> Host.screen("screenId") == 4, Host.FIRE);
        press(Host.DOWN);
        press(Host.FIRE);
        Host.waitFor("level select", () -> Host.screen("screenId") == 5, 0);
        assertEquals(0, Host.screenInts("saveData")[2]);
    }
}
