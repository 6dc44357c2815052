/*
 * Singleton that loads the game's sound effects and looping background music from internal asset
 * files and plays them when the matching flag allows. loadSounds must run before any playback;
 * until it does, or if it stops partway, the fields left null make the play and music methods
 * return silently. Both flags start false, so nothing is heard until setSoundEnabled or
 * setMusicEnabled turns them on. Load, playback and disposal errors are logged under the "xo" tag
 * and not rethrown.
 */
package app.manager;

import com.badlogic.gdx.utils.GdxRuntimeException;

import com.badlogic.gdx.Gdx;

import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;

public class SoundManager {

    // Instance of the singleton sound manager
    private static SoundManager INSTANCE = new SoundManager();
    // Kotlin callers read the instance as SoundManager.instance
    public static final SoundManager instance = INSTANCE;

    // Sounds and music
    private Sound menuClickSound;
    private Sound myMoveSound;
    private Sound opponentMoveSound;
    private Sound loseSound;
    private Sound winSound;
    private Sound levelUpSound;
    private Sound explosionSound;
    private Sound doubleValSound;
    private Music music;

    // Flags of enabled/disabled status
    private boolean soundEnabled = false;
    private boolean musicEnabled = false;

    // Constructor
    private SoundManager() { }

    // Instance getter
    public static SoundManager getInstance() {
        return INSTANCE;
    }

    // Sound on/off getters
    public boolean isMusicEnabled() {
        return musicEnabled;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    // Loads the sounds and music
    public void loadSounds() {
        // Files load in order, and an exception stops the rest: effects loaded before the failing
        // file stay usable, and later fields keep their previous values.
        try {
            menuClickSound = Gdx.audio.newSound(Gdx.files.internal("sounds/menu_click.mp3"));
            myMoveSound = Gdx.audio.newSound(Gdx.files.internal("sounds/my_move.wav"));
            opponentMoveSound = Gdx.audio.newSound(Gdx.files.internal("sounds/opponent_move.wav"));
            loseSound = Gdx.audio.newSound(Gdx.files.internal("sounds/lose.wav"));
            winSound = Gdx.audio.newSound(Gdx.files.internal("sounds/win.wav"));
            levelUpSound = Gdx.audio.newSound(Gdx.files.internal("sounds/level_up.ogg"));
            explosionSound = Gdx.audio.newSound(Gdx.files.internal("sounds/explosion.wav"));
            doubleValSound = Gdx.audio.newSound(Gdx.files.internal("sounds/double_val.wav"));
            music = Gdx.audio.newMusic(Gdx.files.internal("bgr_music.wav"));
            // The track repeats until paused and plays at half volume.
            music.setLooping(true);
            music.setVolume(0.5f);
        } catch (NullPointerException e) {
            Gdx.app.error("xo", "", e);
        } catch (GdxRuntimeException e) {
            Gdx.app.error("xo", "", e);
        }
    }

    // Pauses music if music is enabled
    public void pauseMusic() {
        // With music disabled this does nothing, so a track that is still playing keeps playing;
        // setMusicPlaying(false) pauses it regardless of the flag.
        if (musicEnabled) {
            if (music == null) return;
            try {
                music.pause();
            } catch (Exception e) {
                Gdx.app.error("xo", "", e);
            }
        }
    }

    // Starts of stops the music based on the 'play' parameter. Should be called after loadSounds
    public void setMusicPlaying(boolean play) {
        try {
            if (music == null) return;
            // Playback starts only when it is both requested and enabled; any other combination
            // pauses, so setMusicPlaying(true) while music is disabled silences the track.
            if (play && musicEnabled) {
                music.play();
            } else {
                music.pause();
            }
        } catch (Exception e) {
            Gdx.app.error("xo", "", e);
        }
    }

    // Make sounds

    public void playExplosion() {
        // Each effect plays at 0.4 volume, and only if its file loaded and effects are enabled; a
        // missing file just means silence.
        if (explosionSound != null && soundEnabled) {
            explosionSound.play(0.4f);
        }
    }

    public void playMenuClick() {
        if (menuClickSound != null && soundEnabled) {
            menuClickSound.play(0.4f);
        }
    }

    public void playDoubleVal() {
        if (doubleValSound != null && soundEnabled) {
            doubleValSound.play(0.4f);
        }
    }

    public void playOpponentMove() {
        if (opponentMoveSound != null && soundEnabled) {
            opponentMoveSound.play(0.4f);
        }
    }

    public void playLevelUp() {
        if (levelUpSound != null && soundEnabled) {
            levelUpSound.play(0.4f);
        }
    }

    public void playLose() {
        if (loseSound != null && soundEnabled) {
            loseSound.play(0.4f);
        }
    }

    public void playMyMove() {
        if (myMoveSound != null && soundEnabled) {
            myMoveSound.play(0.4f);
        }
    }

    public void playWin() {
        if (winSound != null && soundEnabled) {
            winSound.play(0.4f);
        }
    }

    // Try to resume the music
    public void resumeMusic() {
        // Unlike setMusicPlaying, this never pauses: when music is disabled or not loaded, nothing
        // happens.
        if (musicEnabled) {
            if (music == null) {
                return;
            }
            try {
                music.play();
            } catch (Exception e) {
                Gdx.app.error("xo", "", e);
            }
        }
    }

    // Enabled/disabled the music
    public void setMusicEnabled(boolean musicEnabled) {
        // Only the flag changes; current playback continues until pauseMusic, resumeMusic or
        // setMusicPlaying acts on it.
        this.musicEnabled = musicEnabled;
    }

    // Enabled/disabled the sounds
    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    // Disposes the sounds
    public void disposeSounds() {
        // One try block covers all fields, so the first null reference ends disposal and the
        // fields after it are left undisposed.
        try {
            menuClickSound.dispose();
            myMoveSound.dispose();
            opponentMoveSound.dispose();
            loseSound.dispose();
            winSound.dispose();
            levelUpSound.dispose();
            explosionSound.dispose();
            doubleValSound.dispose();
            music.dispose();
        } catch (NullPointerException e) {
            Gdx.app.error("xo", "", e);
        } catch (Exception e) {
            Gdx.app.error("xo", "", e);
        }
    }
}
