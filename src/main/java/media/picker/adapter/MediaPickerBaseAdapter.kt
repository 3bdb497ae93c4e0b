package media.picker.adapter

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.doris.media.picker.model.MediaModel
import com.doris.media.picker.model.MediaPickerParameter

/** The picker's selection rules live in the grid; this holds the selection and the playing item. */
abstract class MediaPickerBaseAdapter(
    val parameter: MediaPickerParameter,
    val listener: MediaSelectListener,
    layoutResId: Int
) : BaseQuickAdapter<MediaModel, BaseViewHolder>(layoutResId) {
    /**
     * A copy of the earlier picks, so changes here leave pickerData as it was.
     */
    val selectedItems = ArrayList<MediaModel>(parameter.pickerData)
    /**
     * -1 means no item is playing.
     */
    var currentPosition = -1
}

interface MediaSelectListener {
    fun onPreview(view: View, item: MediaModel)

    fun onMaxReached()
}
