package com.soldaza.savvydev;

import android.content.Context;
import android.text.format.Formatter;
import java.util.Locale;

/** Texts for play times and download sizes. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** 65000 gives "1:05", 3723000 gives "1:02:03"; a negative time shows as "0:00". */
    public static String formatMillis(int millis) {
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(int seconds) {
        int s = Math.max(seconds, 0);
        if (s >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        }
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /** template takes the bytes so far and the total, e.g. "Downloading %1$s of %2$s". */
    public static String formatDownloadProgress(Context context, long doneBytes, long totalBytes, String template) {
        return String.format(template, Formatter.formatShortFileSize(context, doneBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /** template takes the bytes so far, e.g. "Downloading %1$s". */
    public static String formatDownloadSize(Context context, long bytes, String template) {
        return String.format(template, Formatter.formatShortFileSize(context, bytes));
    }

    /** A byte count as a progress-bar value, in KiB so that large files fit an int. */
    public static int toProgressValue(long bytes) {
        return (int) (bytes / 1024);
    }
}
