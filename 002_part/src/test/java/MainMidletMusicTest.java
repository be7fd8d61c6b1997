/*
 * Starts the MIDlet, answers the sound prompt with Fire, then follows SoundTrack.playing as keys
 * change the volume: track 104 at level 33 after the prompt, silence once the title is left, 66
 * and back to 33 as Right and Left step the volume in the options menu (type 6), and silence when
 * volume reaches 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The menu track 104 plays at the volume set: the sound prompt's yes, then options; 0 stops it. */
public class MainMidletMusicTest {
    /**
     * Polls until the playing track has both this id and this level.
     */
    static void waitForTrack(int id, int level) {
        Host.waitFor("track " + id + " at " + level,
                () -> SoundTrack.playing != null && SoundTrack.playing.id == id && SoundTrack.playing.level == level, 0);
    }

    @Test
    public void menuTrackFollowsTheVolume() {
        Host.start("MainMidlet");
        Host.waitFor("sound prompt", () -> Host.mm("menuType") == 2, Host.FIRE);
        assertNull(SoundTrack.playing);
        Host.key(Host.FIRE);
        assertEquals(1, BaseCanvas.volume);
        waitForTrack(104, 33);
        // Leaving the title stops the music.
        Host.key(Host.FIRE);
        Host.waitFor("silence", () -> SoundTrack.playing == null, 0);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        assertEquals(6, Host.mm("menuType"));
        Host.key(Host.RIGHT);
        waitForTrack(104, 66);
        Host.key(Host.LEFT);
        waitForTrack(104, 33);
        Host.key(Host.LEFT);
        assertEquals(0, BaseCanvas.volume);
        Host.waitFor("silence", () -> SoundTrack.playing == null, 0);
    }
}
