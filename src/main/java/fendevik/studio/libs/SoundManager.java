/*
 * Plays short sound effects through a SoundPool of up to 10 streams, keyed by indexes the caller
 * chooses. InitSounds must run before AddSound or PlaySound, and again after Destroy.
 */
package fendevik.studio.libs;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundManager {
	private SoundPool mSoundPool;
	private HashMap mSoundPoolMap;
	private AudioManager audioManager;
	private Context context;
	private boolean Play;

	public void InitSounds(Context _context) {
		Play = true;
		context = _context;
		mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		mSoundPoolMap = new HashMap();
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
	}

	public void AddSound(int index, int soundID) {
		// The map holds the pool's sound ID for each index; the pool loads the sound
		// asynchronously.
		mSoundPoolMap.put(index, mSoundPool.load(context,
				soundID, 1));
	}

	public void PlaySound(int index) {
		if (Play) {
			float streamVolume = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Scales playback to the music stream setting: volume 5 of a maximum 15 plays at about
			// 0.33 on both channels.
			streamVolume = streamVolume
					/ audioManager
							.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			mSoundPool.play(
					(Integer) mSoundPoolMap.get(index), streamVolume,
					streamVolume, 10, 0, 1f);
		}
	}

	public void Destroy() {
		mSoundPool.release();
		mSoundPoolMap.clear();
		audioManager = null;
	}

	public void SetPlayState(boolean flag) {
		Play = flag;
	}

	public boolean GetPlayState() {
		return Play;
	}

}
