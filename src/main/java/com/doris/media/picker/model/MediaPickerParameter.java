/*
 * Builds the request the picker screen reads: which media type to list, how many files may be
 * selected, a request code echoed back in the result, display options and the files already
 * selected. The fluent setters return this so calls can be chained before the object goes to the
 * contract, which parcels it into the launch intent. The parcel constructor reads fields in
 * exactly the order writeToParcel writes them.
 */
package com.doris.media.picker.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import media.picker.R;

/** What the picker shows (images by default) and how many may be picked. */
public class MediaPickerParameter implements Parcelable {
    /**
     * 1 image, 2 video, 3 audio, matching MediaModel.type; there is no image() setter because 1 is
     * the default.
     */
    public int type = 1;
    public int max = 1;
    public int requestCode = 0;
    public boolean needPreview = true;
    public boolean showNum = false;
    public int audioIconColorRes = R.color.audio_icon_default;
    public int numBorderColorRes = R.color.num_border;
    public ArrayList<MediaModel> pickerData = new ArrayList<>();

    public MediaPickerParameter() {
    }

    public MediaPickerParameter audio() {
        type = 3;
        return this;
    }

    public MediaPickerParameter video() {
        type = 2;
        return this;
    }

    public MediaPickerParameter max(int max) {
        this.max = max;
        return this;
    }

    public MediaPickerParameter requestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    /** The files shown as already picked. */
    public MediaPickerParameter pickerData(ArrayList<MediaModel> data) {
        // Copies the given list, so later changes to the caller's list do not reach the parameter;
        // a null list throws here.
        pickerData = new ArrayList<>(data);
        return this;
    }

    protected MediaPickerParameter(Parcel in) {
        type = in.readInt();
        max = in.readInt();
        requestCode = in.readInt();
        // Booleans travel as ints, 1 for true, mirroring writeToParcel.
        needPreview = in.readInt() == 1;
        showNum = in.readInt() == 1;
        audioIconColorRes = in.readInt();
        numBorderColorRes = in.readInt();
        // createTypedArrayList rebuilds each MediaModel through its CREATOR and pairs with
        // writeTypedList in writeToParcel.
        pickerData = in.createTypedArrayList(MediaModel.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(max);
        dest.writeInt(requestCode);
        dest.writeInt(needPreview ? 1 : 0);
        dest.writeInt(showNum ? 1 : 0);
        dest.writeInt(audioIconColorRes);
        dest.writeInt(numBorderColorRes);
        dest.writeTypedList(pickerData);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaPickerParameter> CREATOR = new Creator<MediaPickerParameter>() {
        @Override
        public MediaPickerParameter createFromParcel(Parcel in) {
            return new MediaPickerParameter(in);
        }

        @Override
        public MediaPickerParameter[] newArray(int size) {
            return new MediaPickerParameter[size];
        }
    };
}
