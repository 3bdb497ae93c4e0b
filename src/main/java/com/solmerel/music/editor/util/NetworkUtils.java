/*
 * Reports whether a connected network exists, and lists the audio output formats with the codec
 * argument each needs.
 */
package com.solmerel.music.editor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solmerel.music.editor.entity.TransformTypeModel;

import java.util.ArrayList;
import java.util.List;

public class NetworkUtils {
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null ConnectivityManager and no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The output formats, each with the ffmpeg arguments it needs. */
    public static List<TransformTypeModel> getTransformTypes() {
        // Each call builds a new list, so a caller may change it freely; AAC and M4A share the aac
        // encoder and differ only in their label.
        List<TransformTypeModel> list = new ArrayList<>();
        list.add(new TransformTypeModel("MP3", "-acodec libmp3lame"));
        list.add(new TransformTypeModel("WAV", "-acodec pcm_s16le"));
        list.add(new TransformTypeModel("AAC", "-acodec aac"));
        list.add(new TransformTypeModel("M4A", "-acodec aac"));
        list.add(new TransformTypeModel("FLAC", "-acodec flac"));
        list.add(new TransformTypeModel("OGG", "-acodec libvorbis"));
        return list;
    }
}
