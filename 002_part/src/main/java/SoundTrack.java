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
    int id;
    SoundTrack next;
    private Player player;

    /**
     * Plays the track loops times (200 for the long requests) at the volume set, stopping the
     * others first.
     */
    void play(int loops) {
        stopAll();
        try {
            if (player == null) {
                player = Manager.createPlayer(IconBank.openSound(id), "audio/x-wav");
                player.realize();
            }
            player.setLoopCount(loops);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(BaseCanvas.volume * 100 / 3);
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
    }

    /**
     * Closes the players whose sound has ended, each frame.
     */
    static void update() {
        for (SoundTrack node = head; node != null; node = node.next) {
            if (node.player != null && node.player.getState() == Player.PREFETCHED) {
                node.player.close();
                node.player = null;
            }
        }
    }
}
