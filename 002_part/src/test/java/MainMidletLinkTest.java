import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** With gmg_url in the JAD, the main menu's Link entry hands the URL to the phone. */
public class MainMidletLinkTest {
    @Test
    public void linkEntryRequestsTheUrl() throws Exception {
        File jad = File.createTempFile("link", ".jad");
        Files.write(jad.toPath(), (new String(Files.readAllBytes(Paths.get(System.getProperty("suite.jad"))), "UTF-8")
                + "gmg_url: http://link.example/\n").getBytes("UTF-8"));
        // MicroEmulator shows a platform request as a message of its own.
        Vector<String> shown = new Vector<String>();
        Message.addListener((level, title, text, e) -> shown.add(text));
        Host.start("MainMidlet", jad.getPath());
        Host.mainMenu();
        assertEquals(16, BaseCanvas.options[4]);
        Host.waitFor("Link", () -> Host.option() == 16, Host.DOWN);
        Host.key(Host.FIRE);
        Host.waitFor("request", () -> shown.toString().contains("http://link.example/"), 0);
        // This phone handles the request while the MIDlet runs, so no exit dialog is needed.
        assertEquals(0, BaseCanvas.dialogMessage);
    }
}
