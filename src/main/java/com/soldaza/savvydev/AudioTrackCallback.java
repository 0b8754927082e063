package com.soldaza.savvydev;

/**
 * Forwards track callbacks for one item to the activity; only a failed file-name lookup is
 * recorded, every other status is ignored.
 */
final class AudioTrackCallback implements StreamInfoLoader.TrackCallback {
	final AudioItem item;
	final Audio596496 audio;

	AudioTrackCallback(Audio596496 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(StreamInfo streamInfo) {
		audio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onBadHtml(String fileName, int status) {
		// only the two error codes keep the returned text
		if (status == -3
				|| status == -1) {
			audio.lastBadHtml = fileName;
		}
	}
}
