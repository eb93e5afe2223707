import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays track GameScreen.musicTrack of resource s0 once; GameScreen restarts it.
 */
final class MusicPlayer {
    Player midiPlayer;
    VolumeControl volumeControl;

    MusicPlayer(String type) {
        try {
            // The slice of musicData for the current track, from noteOffsets for noteTable bytes.
            // musicTrack must be set before construction.
            midiPlayer = Manager.createPlayer(new ByteArrayInputStream(GameScreen.musicData,
                    GameScreen.noteOffsets[GameScreen.musicTrack], GameScreen.noteTable[GameScreen.musicTrack]), type);
            midiPlayer.realize();
            midiPlayer.prefetch();
        } catch (Exception ex) {
            // On any failure the player is null and getState reports CLOSED.
            midiPlayer = null;
        }
    }

    int getState() {
        return midiPlayer == null ? Player.CLOSED : midiPlayer.getState();
    }

    void start() {
        try {
            midiPlayer.start();
        } catch (MediaException ex) {
        }
    }

    void stop() {
        try {
            if (midiPlayer != null) {
                midiPlayer.stop();
            }
        } catch (MediaException ex) {
        }
    }
}
