/*
 * Shows an item's details without looked-up info. It removes dialog 3, blanks artist, album, year
 * and shoutcast, takes the title and description from the item, updates the views and opens dialog
 * 2.
 */
package com.soldaza.savvydev;

final class AudioTrackRunnable implements Runnable {
	final AudioItem item;
	final Audio596496 audio;

	AudioTrackRunnable(Audio596496 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.hideTrackProgress();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.updateTrackViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
