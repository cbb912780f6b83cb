/*
 * Plays the game's MIDI clips through the MIDP media API. The constructor reads all nine clip
 * files into byte arrays once. playTrack builds a Player from those bytes on first use, keeps it
 * in players, and reuses it on later calls. Switching to a different clip first closes the player
 * of the clip in currentTrack. A static flag gates both playTrack and stopAll, so nothing plays or
 * stops until setSoundEnabled(true) is called.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer {

    /**
     * Index of the clip last requested, or -1 before any; it is static, so all instances share it.
     */
    public static int currentTrack = -1;
    private Player[] players = new Player[9];
    private byte[][] trackData = new byte[9][];
    private static boolean soundEnabled;
    public String[] trackFiles = {
        "main_menu.mid",
        "navigation_back.mid",
        "navigation_valid.mid",
        "grid_complete.mid",
        "grid_failed.mid",
        "draw_block.mid",
        "draw_cross.mid",
        "hurry.mid",
        "ending.mid"
    };
    /**
     * Loop count per clip index, passed to setLoopCount: -1 repeats without end (clips 0 and 8),
     * and 1 plays once.
     */
    private int[] loopCounts = { -1, 1, 1, 1, 1, 1, 1, 1, -1, 1, 1, 1 };

    public MidiPlayer() {
        this.loadTracks();
        // Because the flag is static, creating an instance also mutes any other instance.
        MidiPlayer.soundEnabled = false;
    }

    private void loadTracks() {
        MidiPlayer.currentTrack = -1;
        for (int i = 0; i < 9; i++) {
            this.trackData[i] = Resources.loadBytes(this.trackFiles[i]);
        }
    }

    public final void playTrack(int track) {
        if (!MidiPlayer.soundEnabled) {
            return;
        }
        // -1 means no track and never changes currentTrack.
        if (track != -1) {
            // Frees the previous clip's player before switching; asking for the same clip again
            // skips this and restarts it instead.
            if (MidiPlayer.currentTrack != track
                    && MidiPlayer.currentTrack != -1
                    && this.players[MidiPlayer.currentTrack] != null) {
                try {
                    this.players[MidiPlayer.currentTrack].stop();
                    this.players[MidiPlayer.currentTrack].deallocate();
                    this.players[MidiPlayer.currentTrack].close();
                    this.players[MidiPlayer.currentTrack] = null;
                } catch (Exception e) {
                }
            }
            if (this.players[track] != null) {
                try {
                    if (this.players[track].getState() == Player.STARTED) {
                        this.players[track].stop();
                    }
                    this.players[track].start();
                    System.out.println("PLAY SOUND");
                } catch (Exception e) {
                }
            } else {
                try {
                    ByteArrayInputStream stream = new ByteArrayInputStream(this.trackData[track]);
                    // Built from the cached bytes, so the file is read only once; an IOException
                    // or MediaException is swallowed and no sound plays.
                    this.players[track] = Manager.createPlayer(stream, "audio/midi");
                    this.players[track].setLoopCount(this.loopCounts[track]);
                    this.players[track].prefetch();
                    this.players[track].start();
                } catch (IOException e) {
                } catch (MediaException e) {
                }
            }
            // Recorded even when creation failed.
            MidiPlayer.currentTrack = track;
        }
    }

    public final void stopAll() {
        if (!MidiPlayer.soundEnabled) {
            return;
        }
        // currentTrack is left as it is; the next playTrack for any clip finds a null slot and
        // creates a fresh player.
        for (int i = 0; i < 9; i++) {
            if (this.players[i] != null) {
                try {
                    this.players[i].stop();
                    this.players[i].close();
                    this.players[i] = null;
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Only gates later calls: with the flag false, stopAll returns early, so call stopAll before
     * disabling to silence a clip already playing.
     */
    public static void setSoundEnabled(boolean enabled) {
        MidiPlayer.soundEnabled = enabled;
    }
}
