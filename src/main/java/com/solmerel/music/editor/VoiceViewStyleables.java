package com.solmerel.music.editor;

/** VoiceView's attributes: index 0 is the bar width, 1 the colour. */
public final class VoiceViewStyleables {
    /**
     * attrs is the R.styleable array itself, not a copy, so writing to it changes
     * R.styleable.VoiceView.
     */
    public static final int[] attrs = R.styleable.VoiceView;
}
