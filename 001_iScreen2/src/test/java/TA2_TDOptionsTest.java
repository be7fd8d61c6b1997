import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.Arrays;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Options act at once (music and key sounds through GraphicsUtil at the volume set, volume 0
 * mutes), are kept in the save record "data" and come back on the next start.
 */
public class TA2_TDOptionsTest {
    static int volume() {
        return Host.intOf(Host.type("GraphicsUtil"), "volume");
    }

    static String channels() {
        return Arrays.toString(Host.screenInts("channelValue"));
    }

    static void mainMenu() {
        Host.waitFor("main menu", () -> Host.screen("screenId") == 3 && Host.screen("menuPhase") == 1
                && Host.screenInts("fadeState")[0] == 0, 0);
    }

    @Test
    public void optionsActAtOnceAndComeBackOnTheNextStart() throws Exception {
        String home = Files.createTempDirectory("rms").toString();
        Host.startAnew("TA2_TD", home);
        mainMenu();
        // No record yet: a fresh save with volume 2 and vibration on.
        assertEquals(1, Host.screenInts("saveData")[1]);
        assertEquals(2, Host.screenInts("saveData")[3]);
        assertEquals(1, Host.screenInts("saveData")[4]);
        Host.waitFor("options item", () -> Host.screen("menuCursor") == 2, Host.DOWN);
        Host.waitFor("options", () -> Host.screen("screenId") == 7, Host.FIRE);
        Host.waitFor("options shown", () -> Host.screenInts("fadeState")[0] == 0, 0);
        // The option's description is written in the dark text colour on its beige panel.
        Host.waitFor("description shown", () -> {
            BufferedImage screen = Host.screenImage();
            int left = Host.screen("offsetX") + 21, top = Host.screen("offsetY") + 183;
            for (int y = top; y < top + 14; y++) {
                for (int x = left; x < left + 99; x++) {
                    if ((screen.getRGB(x, y) & 0xFFFFFF) == 0x452827) {
                        return true;
                    }
                }
            }
            return false;
        }, 0);
        // The menu music (18-20) plays on channels 0-2, the key sounds on channel 3.
        assertEquals("[19, 20, 21, 26]", channels());
        assertEquals(66, volume());
        Host.waitFor("volume 3", () -> Host.screenInts("saveData")[3] == 3, Host.RIGHT);
        assertEquals(100, volume());
        Host.key(Host.RIGHT);
        assertEquals(0, Host.screenInts("saveData")[3]);
        assertFalse((Boolean) Host.get(Host.type("GraphicsUtil"), "soundOn"));
        assertEquals("[0, 0, 0, 0]", channels());
        Host.key(Host.RIGHT);
        assertEquals(33, volume());
        assertEquals("[19, 20, 21, 26]", channels());
        Host.key(Host.DOWN);
        Host.key(Host.RIGHT);
        assertEquals(0, Host.screenInts("saveData")[4]);
        Host.key(Host.DOWN);
        Host.key(Host.RIGHT);
        assertTrue((Boolean) Host.get(Host.type("DeviceControl"), "enabled"));
        Host.key(Host.SOFT1);
        mainMenu();
        // Exit and yes end the MIDlet.
        MIDlet first = MIDletBridge.getCurrentMIDlet();
        Host.waitFor("exit dialog", () -> Host.screenInts("dialogState")[0] == 1, Host.SOFT1);
        Host.key(Host.FIRE);
        Host.waitFor("end", () -> MIDletBridge.getCurrentMIDlet() != first, 0);

        Host.startAnew("TA2_TD", home);
        mainMenu();
        assertEquals(1, Host.screenInts("saveData")[3]);
        assertEquals(0, Host.screenInts("saveData")[4]);
        assertEquals(33, volume());
        // The * key steps the volume on any screen.
        Host.key('*');
        Host.waitFor("volume by *", () -> Host.screenInts("saveData")[3] == 2, 0);
    }
}
