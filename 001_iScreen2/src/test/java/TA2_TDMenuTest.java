import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Records, help and the exit dialog of the main menu. */
public class TA2_TDMenuTest {
    static void mainMenu() {
        Host.waitFor("main menu", () -> GameScreen.screenId == 3 && GameScreen.menuPhase == 1 && GameScreen.isFadeFinished(), 0);
    }

    /** The rows of the screen that hold the colour of the menu's slider, whose band is six rows high. */
    static int sliderRows() {
        BufferedImage screen = Host.screenImage();
        int rows = 0;
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                if ((screen.getRGB(x, y) & 0xFFFFFF) == 0xE55F2B) {
                    rows++;
                    break;
                }
            }
        }
        return rows;
    }

    @Test
    public void recordsSwitchHelpScrollsAndExitEndsTheMidlet() {
        Host.start("TA2_TD");
        mainMenu();
        // Records open on the totals; the right soft key names and shows the other column.
        Host.waitFor("records item", () -> GameScreen.menuCursor == 3, Host.DOWN);
        // Only the item under the cursor is highlighted.
        Host.waitFor("one highlight", () -> sliderRows() == 6, 0);
        Host.waitFor("records", () -> GameScreen.screenId == 8, Host.FIRE);
        assertEquals(1, GameScreen.recordsMode);
        assertEquals("Total", GameScreen.labels[1]);
        Host.waitFor("best results", () -> GameScreen.recordsMode == 0, Host.SOFT2);
        assertEquals("Best", GameScreen.labels[1]);
        Host.key(Host.SOFT1);
        mainMenu();

        // Help: up and down scroll a page, left and right turn it.
        Host.waitFor("help item", () -> GameScreen.menuCursor == 1, Host.UP);
        Host.waitFor("help", () -> GameScreen.screenId == 6, Host.FIRE);
        Host.waitFor("help shown", () -> GameScreen.isFadeFinished(), 0);
        assertTrue(GameScreen.helpScrollMax > 0);
        Host.waitFor("end of the page", () -> GameScreen.helpScroll == -GameScreen.helpScrollMax, Host.DOWN);
        Host.waitFor("top of the page", () -> GameScreen.helpScroll == 0, Host.UP);
        Host.key(Host.RIGHT);
        assertEquals(1, GameScreen.helpPage);
        Host.key(Host.SOFT1);
        mainMenu();

        // Exit: no keeps the menu, yes ends the MIDlet.
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Host.waitFor("exit dialog", () -> GameScreen.isDialogActive(), Host.SOFT1);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        mainMenu();
        assertEquals(midlet, MIDletBridge.getCurrentMIDlet());
        Host.waitFor("exit dialog", () -> GameScreen.isDialogActive(), Host.SOFT1);
        Host.key(Host.FIRE);
        Host.waitFor("end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 0);
        assertEquals(1, GameScreen.achievements[24]);
        assertNotEquals(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
