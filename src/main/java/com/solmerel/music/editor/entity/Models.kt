package com.solmerel.music.editor.entity

import android.media.MediaPlayer
import com.doris.media.picker.model.MediaModel
import com.google.gson.Gson
import org.litepal.crud.LitePalSupport

/** One clip of a merge or mix: its player, crop range in ms and volume. */
class MergeModel(val mediaModel: MediaModel) {
    var mediaPlayer: MediaPlayer? = null
    /**
     * In ms. Both start at 0 until the crop is set.
     */
    var startTime = 0
    var endTime = 0
    /**
     * 1.0f plays the clip at its own volume.
     */
    var volume = 1.0f
    var isPrepared = false
}

/** An output format and the ffmpeg arguments it needs. */
class TransformTypeModel(val type: String, val cmd: String?)

/** The text recognised from one file, kept in the database. */
class RecordModel : LitePalSupport() {
    var filePath: String? = null
    var content: String? = null
}

/** The recogniser's JSON answer. */
class ToTextModel {
    var code = 0
    var message: String? = null
    /**
     * Named to match the JSON key, since Gson maps fields by name. Gson fills it even though it is
     * a val.
     */
    val flash_result: List<ResultModel>? = null

    class ResultModel {
        var text: String? = null
    }

    companion object {
        @JvmStatic
        fun getGsonModel(json: String): ToTextModel = Gson().fromJson(json, ToTextModel::class.java)
    }
}
