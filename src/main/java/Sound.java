/*
 * Keeps the music volume and the effect level, restores them from settings on construction and
 * writes them back in save. Music plays one track at a time through an MMAPI Player, which
 * stopMusic closes before any new track starts.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music and the sound-effect setting, kept in settings. The music art is missing, so the tracks
 * are silent placeholder files.
 */
public class Sound {

    /** Music volume, 0 to 100. */
    public int volume = 100;
    /** 0 is off, 5 on; 1 marks on while the audio screen is open. */
    public int sfxLevel = 5;
    /** The track playing, -1 for none. */
    public int track = -1;
    private Player player;

    public Sound() {
        // aS is written only by save, so until then the defaults stay. Otherwise readSetting's 0
        // for absent keys would mean silent music and effects off.
        if (BaseScreen.readSetting("aS") != 0) {
            volume = BaseScreen.readSetting("mV");
            sfxLevel = BaseScreen.readSetting("fx");
        }
    }

    public void setVolume(int volume) {
        // Clamps to 0 to 100, so 150 becomes 100 and -5 becomes 0.
        this.volume = Math.max(0, Math.min(100, volume));
    }

    public void setSfxLevel(int level) {
        // Unlike volume, the level is stored as given, with no clamping.
        sfxLevel = level;
    }

    /** Takes the localised audio-mode labels; no screen shows them. */
    public void setModes(String[] labels) {
    }

    public void save() {
        BaseScreen.writeSetting(volume, "mV");
        BaseScreen.writeSetting(sfxLevel, "fx");
        // aS is written last, after both values.
        BaseScreen.writeSetting(1, "aS");
    }

    /** Starts a track at the music volume; loops -1 repeats it endlessly. */
    public void play(int track, int loops) {
        // Any earlier player is closed first, so at most one plays.
        stopMusic();
        // The track number is recorded before the player is built, so it stays set even when no
        // audio could start.
        this.track = track;
        try {
            // Track 0, for example, reads "/music0.wav".
            InputStream in = getClass().getResourceAsStream("/music" + track + ".wav");
            player = Manager.createPlayer(in, "audio/x-wav");
            player.realize();
            // The loop count is set before start, since a started Player does not accept it.
            player.setLoopCount(loops);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            // A player without volume control plays at its own level.
            if (control != null) control.setLevel(volume);
            player.start();
        } catch (Exception exception) {
            // no audio device
        }
    }

    /** Stops the music; it starts again only through play. */
    public void stopMusic() {
        track = -1;
        if (player != null) {
            // close releases the player's resources, so it cannot be restarted.
            player.close();
            player = null;
        }
    }
}
