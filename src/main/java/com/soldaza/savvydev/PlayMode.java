package com.soldaza.savvydev;

/**
 * How a remote episode is played: streamed from its URL, or downloaded to the cache first and
 * played when the download ends. Stored by name under the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD_AND_PLAY
}
