/*
 * Bridges the Activity Result API and the picker screen. createIntent parcels the parameter into
 * the launch intent, and parseResult turns the returned intent into a MediaPickerResult. The
 * request code is kept in a field between the two calls, so the same contract instance carries it
 * from launch to result.
 */
package com.doris.media.picker.result.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import com.doris.media.picker.model.MediaModel;
import com.doris.media.picker.model.MediaPickerParameter;
import com.doris.media.picker.result.MediaPickerResult;
import com.doris.media.picker.ui.MediaPickerActivity;

import java.util.ArrayList;

/** Opens the picker with a parameter and reads its pick back. */
public class MediaPickerContract extends ActivityResultContract<MediaPickerParameter, MediaPickerResult> {
    private int requestCode;

    @Override
    public Intent createIntent(Context context, MediaPickerParameter input) {
        requestCode = input.requestCode;
        return new Intent(context, MediaPickerActivity.class).putExtra(MediaPickerActivity.PARAMETER, input);
    }

    @Override
    public MediaPickerResult parseResult(int resultCode, Intent intent) {
        ArrayList<MediaModel> data = intent == null ? null
                : intent.<MediaModel>getParcelableArrayListExtra(MediaPickerActivity.DATA);
        // Counts as picked only with RESULT_OK and a data extra; pressing back or a missing extra
        // gives isPicker false with an empty list.
        boolean picked = resultCode == Activity.RESULT_OK && data != null;
        return new MediaPickerResult(picked, requestCode, picked ? data : new ArrayList<>());
    }
}
