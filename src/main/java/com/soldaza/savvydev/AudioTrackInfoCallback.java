/*
 * Fills the activity's track fields for one item and shows the result. It removes dialog 3, resets
 * the track info, then takes the title and description from the item. Artist, album and year come
 * from the info, or are empty strings when the info is null, and dialog 2 is then shown.
 */
package com.soldaza.savvydev;

final class AudioTrackInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio596496 audio;

	AudioTrackInfoCallback(Audio596496 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackTitle = item.title;

		if (info != null) {
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackYear = info.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}

		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.updateTrackViews();
		// The views are updated and the flag set before dialog 2 opens, so the dialog shows the
		// new values.
		audio.showingTrackInfo = true;
		audio.hideTrackProgress();
		audio.showDialog(2);
	}
}
