package com.soldaza.savvydev;

/**
 * The app's download-cache settings, fixed when the app is built.
 */
public final class CacheSettings {

    /** Downloads are kept: a cached entry stays valid while its file is there. */
    public static boolean isDownloadAllowed() {
        return true;
    }

    /** A download left QUEUED (its service was stopped before it ran) is started again. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
