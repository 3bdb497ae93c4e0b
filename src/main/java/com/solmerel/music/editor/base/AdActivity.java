package com.solmerel.music.editor.base;

/**
 * Parent of the main screen; keeps the splash timings that the launcher sets.
 */
public abstract class AdActivity extends BaseActivity {
    /**
     * 120 * 1000 ms, that is 120 s.
     */
    public static long splashTimeout = 120 * 1000;
    /**
     * 0 until the launcher sets them.
     */
    public static long launchTime = 0L;
    public static long splashStartTime = 0L;
}
