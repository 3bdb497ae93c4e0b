/*
 * Static helpers for naming, deleting and measuring files.
 */
package com.solmerel.music.editor.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {
    /** A new file name from the current time, e.g. 20261213_052430_123. */
    public static String createFileName() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.CHINA).format(new Date());
    }

    public static boolean deleteFile(String path) {
        // A null or empty path returns false without touching the file system; otherwise the
        // result is whatever File.delete returns.
        return path != null && !path.isEmpty() && new File(path).delete();
    }

    public static long getFileSize(File file) {
        // Directories and paths that do not exist both report size 0.
        return file.isFile() ? file.length() : 0L;
    }
}
