/*
 * Reports whether external storage is mounted read-write by comparing Environment's state string
 * with MEDIA_MOUNTED, so a read-only mount returns false.
 */
package com.evvilio.vehicletracker.utils;

import android.os.Environment;

public class CheckForSDCard {


    // Checks if a volume containing external storage is available for read and write.
    public static boolean isSDCardPresent() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

}
