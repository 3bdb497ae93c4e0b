/*
 * Holds what the picker returned: whether the user confirmed, the request code of the launch and
 * the chosen models, with helpers for the first item and for the list of paths.
 */
package com.doris.media.picker.result;

import com.doris.media.picker.model.MediaModel;

import java.util.ArrayList;

/** What the picker returns: isPicker is false when it was left without confirming. */
public class MediaPickerResult {
    private final boolean isPicker;
    private final int requestCode;
    private final ArrayList<MediaModel> data;

    public MediaPickerResult(boolean isPicker, int requestCode, ArrayList<MediaModel> data) {
        this.isPicker = isPicker;
        this.requestCode = requestCode;
        this.data = data;
    }

    public boolean isPicker() {
        return isPicker;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public ArrayList<MediaModel> getData() {
        return data;
    }

    public MediaModel getFirst() {
        // Returns null rather than throwing when nothing was picked.
        return data.isEmpty() ? null : data.get(0);
    }

    public ArrayList<String> getPathData() {
        // Keeps the order of data, one path per model.
        ArrayList<String> paths = new ArrayList<>();
        for (MediaModel model : data) {
            paths.add(model.getPath());
        }
        return paths;
    }
}
