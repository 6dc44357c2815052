package fendevik.studio.libs;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundManager {
	private SoundPool mSoundManagerPool;
	private HashMap mSoundManagerPoolMap;
	private AudioManager audioManager;
	private Context context;
	private boolean Play;

	public void InitSounds(Context _context) {
		Play = true;
		context = _context;
		mSoundManagerPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		mSoundManagerPoolMap = new HashMap();
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
	}

	public void AddSound(int index, int mSoundManagerID) {
		mSoundManagerPoolMap.put(index, mSoundManagerPool.load(context,
				mSoundManagerID, 1));
	}

	public void PlaySound(int index) {
		if (Play) {
			float streamVolume = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			streamVolume = streamVolume
					/ audioManager
							.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			mSoundManagerPool.play(
					(Integer) mSoundManagerPoolMap.get(index), streamVolume,
					streamVolume, 10, 0, 1f);
		}
	}

	public void Destroy() {
		mSoundManagerPool.release();
		mSoundManagerPoolMap.clear();
		audioManager = null;
	}

	public void SetPlayState(boolean flag) {
		Play = flag;
	}

	public boolean GetPlayState() {
		return Play;
	}

}
