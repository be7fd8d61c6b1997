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
    /** The current screen's looping track plays and no request waits (it plays at the next frame). */
    static boolean looping() {
        return SoundTrack.playing != null && MainMenu.pendingScreen == -1 && (Boolean) Host.get(MainMenu.class, "pendingFast")
                && SoundTrack.playing.id == (Integer) Host.get(MainMenu.class, "currentScreen");
    }

    @Test
    public void pauseStopsTheLevelAndResumeBringsBackItsMusic() throws Exception {
        Host.newGame();
        Host.waitFor("map", () -> Host.bm("levelId") == 3 && MainMenu.activeMessage == -1, Host.FIRE);
        // The level's looping track (a one-shot one is not played again on resume).
        Host.waitFor("level music", MainMidletPauseTest::looping, 0);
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

        Host.waitFor("level music", MainMidletPauseTest::looping, 0);
        Canvas canvas = Host.canvas();
        Display display = Display.getDisplay(MainMidlet.instance);
        display.setCurrent(new Form(""));
        Host.waitFor("hidden", () -> GameView.paused, 0);
        assertNull(SoundTrack.playing);
        display.setCurrent(canvas);
        Host.waitFor("shown", () -> display.getCurrent() == canvas, 0);
        int x = Host.bm("cursorX"), y = Host.bm("cursorY");
        Host.tap(40, 120);
        assertFalse(GameView.paused);
        Host.waitFor("music back", () -> SoundTrack.playing != null && SoundTrack.playing.id == track, 0);
        // The tap only resumes: it does not reach the map.
        assertEquals(x + "," + y, Host.bm("cursorX") + "," + Host.bm("cursorY"));
    }
}
