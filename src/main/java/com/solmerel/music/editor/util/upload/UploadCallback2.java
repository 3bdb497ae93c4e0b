package com.solmerel.music.editor.util.upload;

/** One answer for a whole batch: the result, or null when the upload failed. */
public interface UploadCallback2<T> {
    /**
     * An empty batch gives an empty list, not null.
     */
    void onUploaded(T result);
}
