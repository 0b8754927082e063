/*
 * Removes dialog 3 on the activity and shows a long toast saying track information could not be
 * obtained.
 */
package com.soldaza.savvydev;

import android.widget.Toast;

final class AudioTrackErrorRunnable implements Runnable {
	final Audio596496 audio;

	AudioTrackErrorRunnable(Audio596496 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
