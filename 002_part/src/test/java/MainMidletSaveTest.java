import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The pause menu of a level (menu 10): resume, help, options, save and quit; Continue on the next
 * start brings the saved level back and it goes on; a save that can't be read shows notice 44.
 */
public class MainMidletSaveTest {
    static int mm(String name) {
        return Host.of("MainMenu", name);
    }

    static int bm(String name) {
        return Host.of("BattleMenu", name);
    }

    static boolean menu(int type) {
        return mm("screenState") == 2 && mm("menuType") == type;
    }

    /** The date, money and level as saved: what Continue must bring back. */
    static String state() {
        byte[] units = (byte[]) Host.get(Host.type("BattleMenu"), "unitType");
        // The cells' kinds (road, edges, ...), not the bits of the flood fill that runs on in frames
        int[] cells = ((int[]) Host.get(Host.type("BattleMenu"), "tileFlags")).clone();
        for (int i = 0; i < cells.length; i++) {
            cells[i] &= 0x7FF;
        }
        return mm("kills") + "/" + mm("hits") + "/" + mm("lives") + " money " + mm("totalScore") + " table "
                + bm("currentTable") + " map " + bm("mapWidth") + "x" + bm("mapHeight") + " cursor " + bm("cursorX")
                + "," + bm("cursorY") + " " + Arrays.toString(units) + " cells " + Arrays.hashCode(cells);
    }

    /** The time of day in steps, as the hour and the step counter within it have it. */
    static int clock() {
        return mm("gold") * 60 + bm("tickCount");
    }

    static void mainMenu(String home) {
        Host.startAnew("MainMidlet", home);
        Host.waitFor("main menu", () -> mm("screenState") == 1 && mm("menuType") == 4, Host.FIRE);
    }

    /** Exit from the main menu: the MIDlet ends. */
    static void exit() {
        MIDlet running = MIDletBridge.getCurrentMIDlet();
        Host.waitFor("Exit", () -> Host.option() == 17, Host.UP);
        Host.key(Host.FIRE);
        Host.key(Host.FIRE);
        Host.waitFor("end", () -> MIDletBridge.getCurrentMIDlet() != running, 0);
    }

    @Test
    public void pauseMenuSavesAndContinueGoesOnWithTheSavedLevel() throws Exception {
        String home = Files.createTempDirectory("rms").toString();
        mainMenu(home);
        Host.key(Host.FIRE);
        assertEquals(16, mm("menuType"));
        assertEquals("no Continue before a save", 20, Host.option());
        Host.key(Host.FIRE);
        Host.key(Host.FIRE);
        Host.waitFor("map", () -> bm("levelId") == 3 && bm("currentTable") == 1, Host.FIRE);

        // Something to save: the cursor moved, a road laid for 25
        Host.press(Host.RIGHT, "cursor", () -> bm("cursorX") == 6);
        Host.press(Host.DOWN, "cursor", () -> bm("cursorY") == 6);
        Host.press('#', "menu 11", () -> menu(11));
        Host.press(Host.FIRE, "build grid", () -> bm("levelId") == 6);
        Host.press(Host.FIRE, "path mode", () -> bm("levelId") == 4);
        Host.press(Host.FIRE, "road", () -> mm("totalScore") == 19975);
        Host.press(Host.SOFT2, "map", () -> bm("levelId") == 3);

        // Key 11 opens menu 10; resume returns to the level
        Host.press(Host.SOFT2, "menu 10", () -> menu(10));
        int[] options = (int[]) Host.get(Host.type("BaseCanvas"), "options");
        assertEquals("[34, 35, 14, 13, 36]", Arrays.toString(Arrays.copyOf(options, Host.of("BaseCanvas", "optionCount"))));
        Host.press(Host.FIRE, "resumed", () -> mm("screenState") == 3);
        // Help: a topic's text, back to the topics, back to menu 10 on Help
        Host.press(Host.SOFT2, "menu 10", () -> menu(10));
        Host.press(Host.DOWN, "Help", () -> Host.option() == 14);
        Host.press(Host.FIRE, "help", () -> menu(5));
        Host.press(Host.FIRE, "help text", () -> menu(8));
        Host.press(Host.SOFT2, "help topics", () -> menu(5));
        Host.press(Host.SOFT2, "menu 10 on Help", () -> menu(10) && Host.option() == 14);
        // Options and back to menu 10 on Options
        Host.press(Host.DOWN, "Options", () -> Host.option() == 13);
        Host.press(Host.FIRE, "options", () -> menu(6));
        Host.press(Host.SOFT2, "menu 10 on Options", () -> menu(10) && Host.option() == 13);
        // Save: dialog 42, yes, notice 43, back to the level
        Host.press(Host.UP, "Save", () -> Host.option() == 35);
        Host.press(Host.FIRE, "dialog 42", () -> mm("dialogMessage") == 42);
        Host.press(Host.FIRE, "notice 43", () -> mm("dialogMessage") == 43);
        String saved = state();
        int clock = clock(), steps = mm("gems");
        Host.press(Host.FIRE, "level", () -> mm("screenState") == 3 && mm("dialogMessage") == 0);
        Host.waitFor("the level goes on", () -> mm("gems") > steps + 5, 0);
        // Quit: dialog 39, yes, the main menu
        Host.press(Host.SOFT2, "menu 10", () -> menu(10));
        Host.press(Host.UP, "Quit", () -> Host.option() == 36);
        Host.press(Host.FIRE, "dialog 39", () -> mm("dialogMessage") == 39);
        Host.press(Host.FIRE, "main menu", () -> mm("screenState") == 1 && mm("menuType") == 4);
        exit();

        // The next start offers Continue, which brings the saved level back, and it goes on
        mainMenu(home);
        Host.key(Host.FIRE);
        assertEquals(19, Host.option());
        Host.key(Host.FIRE);
        assertEquals(3, mm("screenState"));
        int loaded = clock(), loadedSteps = mm("gems");
        assertEquals(saved, state());
        // The level runs on from the moment it comes back: the time is the saved one, a few steps on
        assertTrue(clock + " " + loaded, loaded >= clock && loaded < clock + 30);
        assertTrue(steps + " " + loadedSteps, loadedSteps >= steps && loadedSteps < steps + 30);
        Host.waitFor("the level goes on", () -> mm("gems") > loadedSteps + 5, 0);
        Host.press(Host.SOFT2, "menu 10", () -> menu(10));
        Host.press(Host.UP, "Quit", () -> Host.option() == 36);
        Host.press(Host.FIRE, "dialog 39", () -> mm("dialogMessage") == 39);
        Host.press(Host.FIRE, "main menu", () -> mm("screenState") == 1 && mm("menuType") == 4);

        // A save cut short (header and stats whole, the level cut off) cannot be read: notice 44, and
        // Continue is hidden
        Method load = Host.type("IconBank").getDeclaredMethod("loadRecord", String.class);
        Method save = Host.type("IconBank").getDeclaredMethod("saveRecord", String.class, int[].class);
        load.setAccessible(true);
        save.setAccessible(true);
        save.invoke(null, "savegame", Arrays.copyOf((int[]) load.invoke(null, "savegame"), 600));
        Host.key(Host.FIRE);
        assertEquals(19, Host.option());
        Host.key(Host.FIRE);
        assertEquals(44, mm("dialogMessage"));
        Host.key(Host.FIRE);
        assertEquals(0, mm("dialogMessage"));
        assertEquals(1, mm("screenState"));
        Host.key(Host.FIRE);
        assertEquals(16, mm("menuType"));
        assertTrue("no Continue after notice 44", Host.option() == 20);
    }
}
