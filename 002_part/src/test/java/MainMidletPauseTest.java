import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * pauseApp or hiding the canvas shows "Pause [5]" and stops the level's music and clock; key 5 or
 * a tap resumes and the music comes back.
 */
public class MainMidletPauseTest {
    static int battle(String name) {
        return Host.intOf(BattleMenu.class, name);
    }

    @Test
    public void pauseStopsTheLevelAndResumeBringsBackItsMusic() throws Exception {
        Host.start("MainMidlet");
        Host.waitFor("main menu", () -> Host.intOf(MainMenu.class, "menuType") == 4, Host.FIRE);
        Host.key(Host.FIRE);
        Host.key(Host.FIRE);
        Host.key(Host.FIRE);
        Host.waitFor("map", () -> battle("levelId") == 3 && MainMenu.activeMessage == -1, Host.FIRE);
        Host.waitFor("level music", () -> SoundTrack.playing != null, 0);
        int track = SoundTrack.playing.id;

        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(GameView.paused);
        assertNull(SoundTrack.playing);
        int clock = BattleMenu.tickCount;
        Host.pause(500);
        assertEquals(clock, BattleMenu.tickCount);
        // The phone resumes the MIDlet; the player then presses 5.
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue(GameView.paused);
        Host.key('5');
        assertFalse(GameView.paused);
        Host.waitFor("music back", () -> SoundTrack.playing != null && SoundTrack.playing.id == track, 0);

        Canvas canvas = Host.canvas();
        Display display = Display.getDisplay(MainMidlet.instance);
        display.setCurrent(new Form(""));
        Host.waitFor("hidden", () -> GameView.paused, 0);
        assertNull(SoundTrack.playing);
        display.setCurrent(canvas);
        Host.waitFor("shown", () -> display.getCurrent() == canvas, 0);
        int x = battle("cursorX"), y = battle("cursorY");
        Host.tap(40, 120);
        assertFalse(GameView.paused);
        Host.waitFor("music back", () -> SoundTrack.playing != null && SoundTrack.playing.id == track, 0);
        // The tap only resumes: it does not reach the map.
        assertEquals(x + "," + y, battle("cursorX") + "," + battle("cursorY"));
    }
}
