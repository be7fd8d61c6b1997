import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The last wave clears the stage, as TA2_TD runs it. Thirty waves take too long to play, so a
 * battle is saved and quit on its first wave, and its saved record "data" then gets the last wave
 * (header int 8) and more gold (int 10) before the next start resumes it.
 */
public class TA2_TDStageEndTest {
    /** The saved record "data", read through the phone's record store as loadRecords reads it. */
    static int[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("data", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        int[] data = new int[36 + 6 * 128];
        for (int i = 0; i < data.length; i++) {
            data[i] = in.readInt();
        }
        return data;
    }

    static void write(int[] data) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i : data) {
            out.writeInt(i);
        }
        RecordStore store = RecordStore.openRecordStore("data", false);
        store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    @Test
    public void theLastWaveClearsTheStage() throws Exception {
        String home = Files.createTempDirectory("rms").toString();
        Host.startAnew("TA2_TD", home);
        TA2_TDBattleEntryTest.startBattle(3);
        TA2_TDBattleEntryTest.saveAndQuit();
        MIDlet first = MIDletBridge.getCurrentMIDlet();
        Host.waitFor("exit dialog", () -> Host.screenInts("dialogState")[0] == 1, Host.SOFT1);
        Host.waitFor("end", () -> MIDletBridge.getCurrentMIDlet() != first, Host.FIRE);
        int[] saved = record();
        assertEquals(3, saved[7]);
        assertEquals(0, saved[8]);
        saved[8] = 29;
        saved[10] = 1000;
        write(saved);

        Host.startAnew("TA2_TD", home);
        Host.waitFor("main menu", () -> Host.screen("screenId") == 3 && Host.screen("menuPhase") == 1, 0);
        Host.waitFor("continue prompt", () -> Host.screen("screenId") == 4, Host.FIRE);
        TA2_TDBattleEntryTest.press(Host.FIRE);
        Host.waitFor("enemy info",
                () -> Host.screen("screenId") == 10 && Host.screen("screenState") == 3 && Host.screen("state") == 1, 0);
        // The last wave: its three bosses wait on the routes.
        assertEquals(29, Host.screen("stageIndex"));
        assertEquals(3, Host.screen("activeEnemies"));
        Host.waitFor("enemy info closed", () -> Host.screen("state") != 1, Host.FIRE);
        Host.waitFor("battle", () -> Host.screen("screenState") == 9, 0);
        // A unit placed and upgraded to its last level with the saved gold (8 + 540).
        Host.waitFor("roster", () -> Host.screen("screenState") == 11, Host.FIRE);
        int unit = TA2_TDBattleTest.placeUnit(Host.RIGHT);
        for (int level = 1; level <= 6; level++) {
            Host.waitFor("upgrade panel", () -> Host.screen("screenState") == 10, Host.FIRE);
            Host.key(Host.UP);
            Host.waitFor("upgraded", () -> Host.screen("screenState") == 9, Host.FIRE);
        }
        assertEquals(6, TA2_TDBattleTest.cells()[unit][3]);
        assertEquals(1000 - 548, Host.screen("currentGold"));

        Host.waitFor("wave started", () -> (Boolean) Host.get(Host.type("GameScreen"), "canContinue"), Host.SOFT2);
        TA2_TDBattleTest.runUntil("wave cleared", () -> Host.screen("screenState") == 13);
        assertEquals(0, Host.screen("activeEnemies"));
        // Each boss that gets through takes 5 lives; some are left.
        assertTrue(Host.screen("funds") > 0);
        Host.waitFor("stage cleared", () -> Host.screen("screenState") == 14, Host.FIRE);

        // The score: 100 a wave, 200 a life, the gold and the banked bonus (coins).
        int score = Host.screen("totalScore");
        assertEquals(30 * 100 + Host.screen("funds") * 200 + Host.screen("currentGold") + Host.screen("coins")
                + (Host.screen("funds") == 20 ? 1000 : 0), score);
        // Map 3 is marked cleared (2 only with all 20 lives), and its records take the score,
        // in the saved record too.
        int status = Host.screen("funds") == 20 ? 2 : 1;
        assertEquals(status, Host.screenInts("saveData")[22 + 3]);
        assertEquals(score, Host.screenInts("saveData")[18 + 3]);
        assertEquals(score, Host.screenInts("saveData")[28 + 3]);
        saved = record();
        assertEquals(status, saved[22 + 3]);
        assertEquals(score, saved[18 + 3]);
        assertEquals(score, saved[28 + 3]);
        Host.waitFor("main menu", () -> Host.screen("screenId") == 3, Host.FIRE);
    }
}
