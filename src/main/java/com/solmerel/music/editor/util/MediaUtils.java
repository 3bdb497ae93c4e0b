package com.solmerel.music.editor.util;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.util.Locale;

public class MediaUtils {
    /** Milliseconds as HH:mm:ss. */
    public static String formatTime(long millis) {
        // The sub-second rest is dropped and hours do not wrap, e.g. 90061500 ms gives "25:01:01".
        long seconds = millis / 1000;
        return String.format(Locale.CHINA, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static String formatTime(int millis) {
        return formatTime((long) millis);
    }

    /** Tells the media store about a new file so that other apps see it. */
    public static void scanFile(Context context, String path) {
        // Null MIME types let the scanner infer the type; no callback is given, so completion is
        // not observed.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
