/*
 * Plays MIDI sounds from resources /1.mid to /19.mid, creating all players on the first play call
 * and keeping them in a table keyed by the decimal track number. Only one player is tracked at a
 * time: play starts a track only when nothing is running, and stop halts and releases it.
 * setSoundEnabled turns play into a no-op without stopping a running sound.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {

    private static final void loadPlayers() {
        SoundPlayer.players = new Hashtable<String, Player>();
        // Index 0 is never loaded, so its flag stays false, as does the flag of any resource whose
        // player cannot be created. After the loop, currentPlayer holds the last created player,
        // which has not been started.
        for (int i = 1; i < SoundPlayer.soundCount; ++i) {
            final String s = new StringBuffer().append("/").append(i).append(".mid").toString();
            final InputStream resourceAsStream;
            if ((resourceAsStream = MainMidlet.instance.getClass().getResourceAsStream(s)) != null) {
                try {
                    SoundPlayer.currentPlayer = Manager.createPlayer(resourceAsStream, "audio/midi");
                    SoundPlayer.players.put(new StringBuffer().append("").append(i).toString(), SoundPlayer.currentPlayer);
                    SoundPlayer.loaded[i] = true;
                }
                catch (Exception ex) {}
            }
            else {
                SoundPlayer.loaded[i] = false;
            }
        }
        SoundPlayer.initialized = true;
    }

    public static final void play(final int soundId, final int priority) {
        if (!SoundPlayer.soundEnabled) {
            return;
        }
        if (soundId == -1) {
            return;
        }
        if (!SoundPlayer.initialized) {
            loadPlayers();
            SoundPlayer.initialized = true;
        }
        // Only the low 16 bits select the track, so 0x10003 plays track 3.
        final int trackIndex = toTrackIndex(soundId);
        if (SoundPlayer.loaded[trackIndex]) {
            // A new sound is skipped while another is playing, and there is no
            // queue. The priority argument is not read.
            if (SoundPlayer.currentPlayer != null && SoundPlayer.currentPlayer.getState() == Player.STARTED) {
                return;
            }
            try {
                SoundPlayer.currentPlayer = (Player)SoundPlayer.players.get(new StringBuffer().append("").append(trackIndex).toString());
                SoundPlayer.currentPlayer.prefetch();
                SoundPlayer.currentPlayer.start();
            }
            catch (Exception ex) {}
        }
    }

    public static final void stop() {
        try {
            if (SoundPlayer.currentPlayer != null) {
                SoundPlayer.currentPlayer.stop();
                // deallocate frees the player's resources but leaves it in the table, where a
                // later play prefetches it again.
                SoundPlayer.currentPlayer.deallocate();
                SoundPlayer.currentPlayer = null;
            }
        }
        catch (Exception ex) {}
        // Repeated so currentPlayer ends up null even when stop or deallocate throws.
        SoundPlayer.currentPlayer = null;
    }

    private static final int toTrackIndex(final int id) {
        return id & 0xFFFF;
    }

    private static boolean soundEnabled;
    private static int soundCount;
    private static Hashtable players;
    private static boolean[] loaded;
    private static Player currentPlayer;
    private static boolean initialized;

    public static final void setSoundEnabled(final boolean soundEnabled) {
        SoundPlayer.soundEnabled = soundEnabled;
    }

    static {
        SoundPlayer.soundEnabled = true;
        SoundPlayer.soundCount = 20;
        SoundPlayer.loaded = new boolean[SoundPlayer.soundCount];
        SoundPlayer.initialized = false;
    }
}
