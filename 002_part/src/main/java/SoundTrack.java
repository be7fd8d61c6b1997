import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One node per track id in a list from head; each node plays its track's sound from the archive.
 * Where the host refuses a player, the track stays silent and the game carries on.
 */
final class SoundTrack {
    static SoundTrack head;
    /**
     * 2 makes the next stopAll also close the players, as on pause.
     */
    static int stopMode = 0;
    /**
     * The track started last, with the volume level (0-100) it was started at; null once stopped.
     */
    static SoundTrack playing;
    int level;
    int id;
    SoundTrack next;
    private Player player;

    /**
     * Plays the track loops times (200 for the long requests) at the volume set, stopping the
     * others first.
     */
    void play(int loops) {
        stopAll();
        playing = this;
        level = BaseCanvas.volume * 100 / 3;
        try {
            if (player == null) {
                player = Manager.createPlayer(IconBank.openSound(id), "audio/x-wav");
                player.realize();
            }
            player.setLoopCount(loops);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(level);
            }
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    static void stopAll() {
        for (SoundTrack node = head; node != null; node = node.next) {
            if (node.player != null) {
                try {
                    node.player.stop();
                    if (stopMode == 2) {
                        node.player.close();
                        node.player = null;
                    }
                } catch (Exception e) {
                    node.player = null;
                }
            }
        }
        stopMode = 0;
        playing = null;
    }

    /**
     * Closes the players whose sound has ended, each frame.
     */
    static void update() {
        for (SoundTrack node = head; node != null; node = node.next) {
            if (node.player != null && node.player.getState() == Player.PREFETCHED) {
                node.player.close();
                node.player = null;
                if (playing == node) {
                    playing = null;
                }
            }
        }
    }
}
