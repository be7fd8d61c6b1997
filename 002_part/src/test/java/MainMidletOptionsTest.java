import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.nio.file.Files;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Options (menu 6) are saved on leaving the menu and come back on the next start. */
public class MainMidletOptionsTest {
    static int get(String type, String name) {
        return Host.intOf(Host.type(type), name);
    }

    static String text(int id) {
        return ((String[]) Host.get(Host.type("IconBank"), "texts"))[id];
    }

    @Test
    public void speedAndLanguageComeBackOnTheNextStart() throws Exception {
        String home = Files.createTempDirectory("rms").toString();
        Host.startAnew("MainMidlet", home);
        Host.waitFor("main menu", () -> get("MainMenu", "menuType") == 4, Host.FIRE);
        String label0 = text(31);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertEquals(6, get("MainMenu", "menuType"));
        Host.key(Host.DOWN);
        Host.key(Host.RIGHT);
        Host.key(Host.DOWN);
        Host.key(Host.RIGHT);
        assertEquals(1, get("BaseCanvas", "gameSpeed"));
        assertEquals(1, get("BaseCanvas", "language"));
        String label1 = text(31);
        assertNotEquals("the texts of language 2", label0, label1);
        // Back saves the options; Exit and yes end the MIDlet.
        Host.key(Host.SOFT2);
        assertEquals(4, get("MainMenu", "menuType"));
        MIDlet first = MIDletBridge.getCurrentMIDlet();
        Host.waitFor("Exit", () -> ((int[]) Host.get(Host.type("BaseCanvas"), "options"))[get("BaseCanvas", "selectedIndex")] == 17, Host.UP);
        Host.key(Host.FIRE);
        Host.key(Host.FIRE);
        Host.waitFor("end", () -> MIDletBridge.getCurrentMIDlet() != first, 0);

        Host.startAnew("MainMidlet", home);
        Host.waitFor("options read", () -> (Boolean) Host.get(Host.type("GameView"), "initialized"), 0);
        assertEquals(1, get("BaseCanvas", "gameSpeed"));
        assertEquals(1, get("BaseCanvas", "language"));
        assertEquals(label1, text(31));
    }
}
