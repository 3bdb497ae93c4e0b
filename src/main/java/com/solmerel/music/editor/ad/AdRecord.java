package com.solmerel.music.editor.ad;

/**
 * Static, so it resets to 0 each time the process starts.
 */
public class AdRecord {
    /** When the VIP dialog's watch-ad button was last taken, in ms. */
    public static long lastCloseTime = 0L;
}
