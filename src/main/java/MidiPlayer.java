/*
 * Plays background MIDI through one Player created from /44.mid when the object is built. play
 * stops it, checks its state, prefetches, sets the level from volume and starts endless looping.
 * stop halts it and resets the timing fields. A volume of 0 or less turns every play into a stop.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer {
    int pauseCount;
    int volume = 0;
    int lastTrack;
    boolean looping;

    Player player;
    int marker;
    /**
     * 255 is the value that stop() and setChannel(255) put back. track starts at 254 until play
     * stores a number.
     */
    int channelMask = 255; long stopTime = 255L; long startTime = 255L; int track = 254;

    public MidiPlayer() {
        this.lastTrack = -1;
        this.volume = 70;
        // A failed creation leaves player null, and play then fails inside its own catch.
        try {
            try {
                this.player = Manager.createPlayer(GameCanvas2.openResource(getClass(), "/44.mid"), "audio/midi");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }

    void setChannel(int channelMask) {
        this.channelMask = channelMask;
        this.startTime = 0L;
    }

    void play(int track, boolean looping) {
        if (volume <= 0) {
            setChannel(255);
            stop();
            return;
        }
        try {
            stop();
            this.track = track;
            setChannel(255);
            // 400 is Player.STARTED. If the player still reports it after stop(), the rest is
            // skipped.
            if (player.getState() == 400) {
                return;
            }
            player.prefetch();
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
            // A loop count of -1 loops without end. The looping argument is only stored below,
            // even when a step above threw.
            player.setLoopCount(-1);
            player.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.looping = looping;
    }

    void stop() {
        try {
            if (this.player != null) {
                this.player.stop();
            }
            stopTime = 255L;
            startTime = 255L;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Takes effect on the next play call; VolumeControl levels run from 0 to 100.
     */
    void setVolume(int volume) {
        this.volume = volume;
    }
}
