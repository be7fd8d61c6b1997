import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The sound effect playing now, started by BaseCanvas.playSound; clear() releases it and the
 * tracks before the MIDlet ends. Where the host refuses a player, the effect stays silent.
 */
final class EffectQueue {
    private static Player effect;

    /**
     * Plays sound id once in place of the effect before it.
     */
    static void play(int id) {
        try {
            if (effect != null) {
                effect.close();
            }
            effect = Manager.createPlayer(IconBank.openSound(id), "audio/x-wav");
            effect.start();
        } catch (Exception e) {
            effect = null;
        }
    }

    static void clear() {
        if (effect != null) {
            effect.close();
            effect = null;
        }
        SoundTrack.stopMode = 2;
        SoundTrack.stopAll();
        SoundTrack.head = null;
    }
}
