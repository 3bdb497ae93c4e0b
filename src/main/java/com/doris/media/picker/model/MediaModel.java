/*
 * Describes one media file chosen in the picker and carries it between screens as a Parcelable.
 * Two models are equal whenever their paths match, so lists and sets treat the same file as one
 * entry whatever its name, size or duration. The readable size and duration strings are built on
 * demand from the raw byte and millisecond values, and the size string needs the App context to be
 * set.
 */
package com.doris.media.picker.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Formatter;

import com.solmerel.music.editor.App;
import com.solmerel.music.editor.util.MediaUtils;

import java.util.Objects;

/** One picked file: type 1 image, 2 video, 3 audio; size in bytes, duration in ms. */
public class MediaModel implements Parcelable {
    /**
     * Empty by default, and path is the identity that equals and hashCode use.
     */
    private String path = "";
    private String name = "";
    private int type = 1;
    private long size;
    private long duration;

    public MediaModel() {
    }

    public MediaModel(String path, String name, int type, long size, long duration) {
        this.path = path;
        this.name = name;
        this.type = type;
        this.size = size;
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Formats through the platform Formatter with App.getContext(), so it only works after
     * App.onCreate has stored the context.
     */
    public String getSizeTransform() {
        return Formatter.formatFileSize(App.getContext(), size);
    }

    public String getDurationTransform() {
        return MediaUtils.formatTime(duration);
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests on the path alone: two models with the same path but different names or
        // sizes are equal, and a null path equals only another null path.
        return o instanceof MediaModel && Objects.equals(path, ((MediaModel) o).path);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order path, name, type, size, duration must match the argument order CREATOR
        // reads back; reordering either side silently swaps fields.
        dest.writeString(path);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeLong(size);
        dest.writeLong(duration);
    }

    public static final Creator<MediaModel> CREATOR = new Creator<MediaModel>() {
        @Override
        public MediaModel createFromParcel(Parcel in) {
            return new MediaModel(in.readString(), in.readString(), in.readInt(), in.readLong(), in.readLong());
        }

        @Override
        public MediaModel[] newArray(int size) {
            return new MediaModel[size];
        }
    };
}
