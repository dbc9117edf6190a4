/*
 * Keeps one SoundPool of up to four simultaneous sounds on the music stream, created once by
 * createSoundPlay with the application context.
 */
package org.fenrivex.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * One SoundPool for the process: sounds are loaded once by raw resource id and played by the
 * id addSound gave.
 */
public class SoundPlay {

	private static SoundPlay instance;
	private Context context;
	private SoundPool pool;

	private SoundPlay(Context context) {
		this.context = context.getApplicationContext();
		pool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	}

	public static synchronized SoundPlay createSoundPlay(Context context) {
		if (instance == null)
			instance = new SoundPlay(context);
		return instance;
	}

	/**
	 * Loads a raw sound; the id is above 0, or 0 when the sound could not be loaded.
	 */
	public static int addSound(int resId) {
		// Static and reads instance, so createSoundPlay must have run first; SoundPool loads
		// asynchronously, so playing the id at once may be silent.
		return instance.pool.load(instance.context, resId, 1);
	}

	public void play(int id) {
		// Full volume on both sides, priority 1, no loop and normal rate.
		pool.play(id, 1f, 1f, 1, 0, 1f);
	}
}
