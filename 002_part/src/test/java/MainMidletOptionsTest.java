/*
 * Checks that gameSpeed and language set in the options menu survive a restart. Text 31 is read
 * before and after the language change to show it took effect. Soft2 back to the main menu (type
 * 4) saves the options. After exit, the second start waits for GameView.initialized before
 * comparing the values and the label.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.nio.file.Files;
import org.junit.Test;

/** Options (menu 6) are saved on leaving the menu and come back on the next start. */
public class MainMidletOptionsTest {
    static String text(int id) {
        return ((String[]) Host.get(Host.type("IconBank"), "texts"))[id];
    }

    @Test
    public void speedAndLanguageComeBackOnTheNextStart() throws Exception {
        // Both starts use this directory, so the second one finds the records the first one wrote.
        String home = Files.createTempDirectory("rms").toString();
        Host.startAnew("MainMidlet", home);
        Host.mainMenu();
        String label0 = text(31);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertEquals(6, Host.mm("menuType"));
        Host.key(Host.DOWN);
        Host.key(Host.RIGHT);
        Host.key(Host.DOWN);
        Host.key(Host.RIGHT);
        assertEquals(1, Host.of("BaseCanvas", "gameSpeed"));
        assertEquals(1, Host.of("BaseCanvas", "language"));
        String label1 = text(31);
        assertNotEquals("the texts of language 2", label0, label1);
        // Back saves the options; Exit and yes end the MIDlet.
        Host.key(Host.SOFT2);
        assertEquals(4, Host.mm("menuType"));
        Host.exit();

        Host.startAnew("MainMidlet", home);
        Host.waitFor("options read", () -> (Boolean) Host.get(Host.type("GameView"), "initialized"), 0);
        assertEquals(1, Host.of("BaseCanvas", "gameSpeed"));
        assertEquals(1, Host.of("BaseCanvas", "language"));
        assertEquals(label1, text(31));
    }
}
