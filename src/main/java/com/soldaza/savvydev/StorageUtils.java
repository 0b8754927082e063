package com.soldaza.savvydev;

import android.os.Environment;

/** The device's shared storage, where downloads go. */
public final class StorageUtils {
    private StorageUtils() {
    }

    /** True when the external storage is mounted for reading and writing. */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
