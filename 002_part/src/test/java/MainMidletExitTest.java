import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit (dialog 41): no returns to the menu; yes saves the options and ends the MIDlet. */
public class MainMidletExitTest {
    @Test
    public void exitDialogEndsTheMidlet() throws Exception {
        Host.start("MainMidlet");
        Host.mainMenu();
        // With no gmg_url in the JAD there is no Link entry.
        assertEquals("[12, 13, 14, 15, 17]", Host.options());
        Host.key(Host.UP);
        Host.key(Host.FIRE);
        assertEquals(41, BaseCanvas.dialogMessage);
        Host.key(Host.SOFT2);
        assertEquals(0, BaseCanvas.dialogMessage);
        assertEquals(4, Host.mm("menuType"));
        Host.key(Host.FIRE);
        assertEquals(41, BaseCanvas.dialogMessage);
        RecordStore.deleteRecordStore("options.cfg");
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Host.key(Host.FIRE);
        Host.waitFor("end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 0);
        assertEquals(3, MainMidlet.state);
        assertNotNull(IconBank.loadRecord("options.cfg"));
    }
}
