/*
 * Only the constructor has an effect: it ties the activity's volume keys to STREAM_MUSIC, the
 * stream SoundPlay plays on.
 */
package org.fenrivex.utils;

import android.app.Activity;
import android.media.AudioManager;

/**
 * Makes the volume keys of the activity set the volume of the sounds it plays.
 */
public class SoundManager {

	public SoundManager(Activity activity) {
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
}
