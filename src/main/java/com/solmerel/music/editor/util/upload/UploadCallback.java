/*
 * ImageUploader calls either method on the main thread.
 */
package com.solmerel.music.editor.util.upload;

public interface UploadCallback {
    void onSuccess(String url);

    void onFailure();
}
