import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;

/**
 * The pause menu of a level (menu 10): resume, help, options, save and quit; Continue on the next
 * start brings the saved level back and it goes on; a save that can't be read shows notice 44.
 */
public class MainMidletSaveTest {
    static boolean menu(int type) {
        return Host.mm("screenState") == 2 && Host.mm("menuType") == type;
    }

    /** The date, money and level as saved: what Continue must bring back. */
    static String state() {
        byte[] units = (byte[]) Host.get(Host.type("BattleMenu"), "unitType");
        // The cells' kinds (road, edges, ...), not the bits of the flood fill that runs on in frames
        int[] cells = ((int[]) Host.get(Host.type("BattleMenu"), "tileFlags")).clone();
        for (int i = 0; i < cells.length; i++) {
            cells[i] &= 0x7FF;
        }
        return Host.mm("year") + "/" + Host.mm("month") + "/" + Host.mm("day") + " money " + Host.mm("totalScore")
                + " table " + Host.bm("currentTable") + " map " + Host.bm("mapWidth") + "x" + Host.bm("mapHeight")
                + " cursor " + Host.bm("cursorX") + "," + Host.bm("cursorY") + " " + Arrays.toString(units)
                + " cells " + Arrays.hashCode(cells);
    }

    /** The time of day in steps, as the hour and the step counter within it have it. */
    static int clock() {
        return Host.mm("hour") * 60 + Host.bm("tickCount");
    }

    static void mainMenu(String home) {
        Host.startAnew("MainMidlet", home);
        Host.waitFor("main menu", () -> Host.mm("screenState") == 1 && Host.mm("menuType") == 4, Host.FIRE);
    }

    /** Quit from the pause menu of a level: dialog 39, yes, the main menu. */
    static void quit() {
        Host.press(Host.SOFT2, "menu 10", () -> menu(10));
        Host.press(Host.UP, "Quit", () -> Host.option() == 36);
        Host.press(Host.FIRE, "dialog 39", () -> Host.mm("dialogMessage") == 39);
        Host.press(Host.FIRE, "main menu", () -> Host.mm("screenState") == 1 && Host.mm("menuType") == 4);
    }

    @Test
    public void pauseMenuSavesAndContinueGoesOnWithTheSavedLevel() throws Exception {
        String home = Files.createTempDirectory("rms").toString();
        mainMenu(home);
        Host.key(Host.FIRE);
        assertEquals(16, Host.mm("menuType"));
        assertEquals("no Continue before a save", 20, Host.option());
        Host.key(Host.FIRE);
        Host.key(Host.FIRE);
        Host.waitFor("map", () -> Host.bm("levelId") == 3 && Host.bm("currentTable") == 1, Host.FIRE);

        // Something to save: the cursor moved, a road laid for 25
        Host.press(Host.RIGHT, "cursor", () -> Host.bm("cursorX") == 6);
        Host.press(Host.DOWN, "cursor", () -> Host.bm("cursorY") == 6);
        Host.press('#', "menu 11", () -> menu(11));
        Host.press(Host.FIRE, "build grid", () -> Host.bm("levelId") == 6);
        Host.press(Host.FIRE, "path mode", () -> Host.bm("levelId") == 4);
        Host.press(Host.FIRE, "road", () -> Host.mm("totalScore") == 19975);
        Host.press(Host.SOFT2, "map", () -> Host.bm("levelId") == 3);

        // Key 11 opens menu 10; resume returns to the level
        Host.press(Host.SOFT2, "menu 10", () -> menu(10));
        assertEquals("[34, 35, 14, 13, 36]", Host.options());
        Host.press(Host.FIRE, "resumed", () -> Host.mm("screenState") == 3);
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
        Host.press(Host.FIRE, "dialog 42", () -> Host.mm("dialogMessage") == 42);
        Host.press(Host.FIRE, "notice 43", () -> Host.mm("dialogMessage") == 43);
        String saved = state();
        int clock = clock(), steps = Host.mm("timeMinutes");
        Host.press(Host.FIRE, "level", () -> Host.mm("screenState") == 3 && Host.mm("dialogMessage") == 0);
        Host.waitFor("the level goes on", () -> Host.mm("timeMinutes") > steps + 5, 0);
        // Quit: dialog 39, yes, the main menu
        quit();
        Host.exit();

        // The next start offers Continue, which brings the saved level back, and it goes on
        mainMenu(home);
        Host.key(Host.FIRE);
        assertEquals(19, Host.option());
        Host.key(Host.FIRE);
        assertEquals(3, Host.mm("screenState"));
        int loaded = clock(), loadedSteps = Host.mm("timeMinutes");
        assertEquals(saved, state());
        // The level runs on from the moment it comes back: the time is the saved one, a few steps on
        assertTrue(clock + " " + loaded, loaded >= clock && loaded < clock + 30);
        assertTrue(steps + " " + loadedSteps, loadedSteps >= steps && loadedSteps < steps + 30);
        Host.waitFor("the level goes on", () -> Host.mm("timeMinutes") > loadedSteps + 5, 0);
        quit();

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
        assertEquals(44, Host.mm("dialogMessage"));
        Host.key(Host.FIRE);
        assertEquals(0, Host.mm("dialogMessage"));
        assertEquals(1, Host.mm("screenState"));
        Host.key(Host.FIRE);
        assertEquals(16, Host.mm("menuType"));
        assertTrue("no Continue after notice 44", Host.option() == 20);
    }
}
