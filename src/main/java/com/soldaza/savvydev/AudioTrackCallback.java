package com.soldaza.savvydev;

/**
 * Forwards track callbacks for one item to the activity; only a status page that could not
 * be read is recorded, every other status is ignored.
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
	public final void onBadHtml(String url, int responseCode) {
		// only these two codes record the URL as the last bad one
		if (responseCode == StreamInfoLoader.NOT_A_STATUS_PAGE
				|| responseCode == StreamInfoLoader.CONNECTION_FAILED) {
			audio.lastBadHtml = url;
		}
	}
}
