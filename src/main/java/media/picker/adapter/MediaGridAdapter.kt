/*
 * Binds one grid cell of the media picker and handles selection taps on it, keeping the order of
 * selectedItems as the selection order. Each bind first resets the check box, the overlay and both
 * number labels. It then shows the ones the current mode needs: preview with a tap-to-count label,
 * preview with a check box overlay, or no preview, where tapping the thumbnail selects. Number
 * labels show an item's index in selectedItems plus one, so removals call notifyItemChanged on
 * each later item to renumber it. Additions stop at parameter.max, except that a max of 1 swaps
 * the previous pick for the new one.
 */
package media.picker.adapter

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.doris.media.picker.model.MediaModel
import com.doris.media.picker.model.MediaPickerParameter
import com.qmuiteam.qmui.widget.QMUIRadiusImageView2
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import media.picker.R

class MediaGridAdapter(
    parameter: MediaPickerParameter,
    listener: MediaSelectListener
) : MediaPickerBaseAdapter(
    parameter,
    listener,
    R.layout.item_media_grid
) {
    override fun convert(holder: BaseViewHolder, item: MediaModel) {
        // Adapter position of this item, compared with currentPosition to choose the playing or
        // stopped icon for type 3 items.
        val position = getItemPosition(item) //图片的角标
        val ivPhoto = holder.getView<QMUIRadiusImageView2>(R.id.iv_media)
        // Type 3 cells load no image; they are tinted with audioIconColorRes only when it differs
        // from the default colour.
        if (item.type == 3) {
            // A recycled holder may still show an image, or be loading one.
            Glide.with(context).clear(ivPhoto)
            if (parameter.audioIconColorRes != R.color.audio_icon_default) {
                ivPhoto.setColorFilter(
                    ContextCompat.getColor(
                        context,
                        parameter.audioIconColorRes
                    )
                )
            }
        } else {
            // Clears any tint left by a recycled type 3 cell before loading the thumbnail from
            // item.path.
            ivPhoto.clearColorFilter()
            Glide.with(context).load(item.path).into(ivPhoto)
        }
        // Only types 2 and 3 show a duration; other types get an empty text so a recycled cell
        // does not keep an old one.
        if (item.type == 2 || item.type == 3) {
            holder.setText(R.id.tv_duration, item.durationTransform)
        } else holder.setText(R.id.tv_duration, "")
        val checkBox = holder.getView<CheckBox>(R.id.cb_select)
        val viewGroup = holder.getView<View>(R.id.v_select)
        val tvNum = holder.getView<TextView>(R.id.tv_num)
        val tvPickerNum = holder.getView<TextView>(R.id.tv_picker_num)
        val ivType = holder.getView<ImageView>(R.id.iv_type) //多类型
        // Each toggleable view is reset here because holders are reused; the mode branches below
        // switch back on only what they need.
        checkBox.visibility = View.GONE
        viewGroup.visibility = View.GONE
        checkBox.isChecked = selectedItems.contains(item)
        tvNum.visibility = View.GONE
        tvPickerNum.visibility = View.GONE
        // indexLocation is -1 when the item is unselected; for example, with selectedItems [A, B,
        // C], B gets the label 2.
        val indexLocation = selectedItems.indexOf(item)
        if (indexLocation < 0) { //不存在集合中
            tvNum.text = ""
        } else { //已经存在选中的集合中
            tvNum.text = (indexLocation + 1).toString()
        }
        tvPickerNum.text = if (indexLocation < 0) "" else (indexLocation + 1).toString()
        // Mutates the label's own GradientDrawable to add a 1 dp border in numBorderColorRes; a
        // background of any other drawable type would fail this cast.
        val tvNumDrawable = tvNum.background as GradientDrawable
        tvNumDrawable.setStroke(
            QMUIDisplayHelper.dp2px(
                context,
                1
            ), ContextCompat.getColor(context, parameter.numBorderColorRes)
        )
        tvNum.background = tvNumDrawable
        // Shown for type 3 only; hidden again when a recycled holder shows another type.
        if (item.type == 3) {
            ivType.visibility = View.VISIBLE
            ivType.setImageResource(if (currentPosition == position) R.drawable.ic_audio_playing else R.drawable.ic_audio_stop)
        } else ivType.visibility = View.GONE
        //是否需要预览图片
        if (parameter.needPreview) {
            // In preview mode, a tap on the thumbnail opens the preview through the listener
            // instead of selecting the item.
            ivPhoto.setOnClickListener { listener.onPreview(ivPhoto, item) }
            if (parameter.showNum) { //计数模式
                tvPickerNum.visibility = View.VISIBLE
                //选择按钮点击事件
                tvPickerNum.setOnClickListener {
                    if (selectedItems.contains(item)) {   //已经存在选中的集合中
                        // Removes by index, then refreshes each item that moved down one place.
                        // For example, removing A from [A, B, C] leaves [B, C], and B and C are
                        // rebound to show 1 and 2. This cell's own label is cleared directly.
                        val removeLocation = selectedItems.indexOf(item)
                        selectedItems.removeAt(removeLocation)
                        //刷新移除item后面的item
                        val len = selectedItems.size
                        for (i in removeLocation until len) {
                            notifyItemChanged(getItemPosition(selectedItems[i]))
                        }
                        tvPickerNum.text = ""
                    } else {       //不存在，进行添加
                        // Appending makes the new item last, so its number is the new list size.
                        if (selectedItems.size < parameter.max) {
                            selectedItems.add(item)
                            tvPickerNum.text = selectedItems.size.toString()
                        } else {        //多选模式，如果点击数大于max进行提示
                            //当最大配置数为1的时候，直接帮他把上一个取消掉
                            if (parameter.max == 1) {
                                //取消上一个
                                val removeLocation = getItemPosition(selectedItems[0])
                                // The old pick's position is read before clearing;
                                // selectedItems[0] exists here because the size has reached max of
                                // 1. That row is then rebound to drop its mark.
                                selectedItems.clear()
                                selectedItems.add(item)
                                notifyItemChanged(removeLocation)
                                tvPickerNum.text = selectedItems.size.toString()
                            } else {
                                // For any max other than 1, a full selection is left unchanged and
                                // the listener is told instead.
                                listener.onMaxReached()
                            }
                        }
                    }
                }
            } else { //显示选中框
                // In this mode the overlay over the cell takes the selection tap, while the
                // thumbnail still opens the preview.
                checkBox.visibility = View.VISIBLE
                viewGroup.visibility = View.VISIBLE
                //选择框点击事件
                viewGroup.setOnClickListener {
                    if (selectedItems.contains(item)) { //已经存在选中的集合中
                        val removeLocation = selectedItems.indexOf(item)
                        selectedItems.removeAt(removeLocation)
                        //刷新移除item后面的item
                        val len = selectedItems.size
                        for (i in removeLocation until len) {
                            notifyItemChanged(getItemPosition(selectedItems[i]))
                        }
                        // Only this cell's check state is set directly; no rebind is requested for
                        // it.
                        checkBox.isChecked = false
                    } else { //不存在，进行添加
                        if (selectedItems.size < parameter.max) {
                            selectedItems.add(item)
                            checkBox.isChecked = true
                        } else {
                            //当最大配置数为1的时候，直接帮他把上一个取消掉
                            if (parameter.max == 1) {
                                //取消上一个
                                val removeLocation = getItemPosition(selectedItems[0])
                                selectedItems.clear()
                                selectedItems.add(item)
                                notifyItemChanged(removeLocation)
                                checkBox.isChecked = true
                            } else {
                                listener.onMaxReached()
                            }
                        }
                    }
                }
            }
        } else {
            // Without preview, the number label appears only for selected items, and selection is
            // toggled by tapping the thumbnail.
            if (parameter.showNum) { //计数模式
                if (selectedItems.contains(item)) {
                    tvNum.visibility = View.VISIBLE
                } else {
                    tvNum.visibility = View.GONE
                }
            } else { //显示选中框
                checkBox.visibility = View.VISIBLE
            }
            //点击图片事件
            ivPhoto.setOnClickListener {
                if (selectedItems.contains(item)) {  //已经存在选中的集合中
                    val removeLocation = selectedItems.indexOf(item)
                    selectedItems.removeAt(removeLocation)
                    //刷新之前选择过的item以及参数均在选择后面的item，让他们与实体类的排列顺序统一
                    val len = selectedItems.size
                    for (i in removeLocation until len) {
                        notifyItemChanged(getItemPosition(selectedItems[i]))
                    }
                    // The check box and label are updated in place; whichever of them this mode
                    // hides stays hidden.
                    checkBox.isChecked = false
                    tvNum.visibility = View.GONE
                } else {      //不存在，进行添加
                    if (selectedItems.size < parameter.max) {
                        selectedItems.add(item)
                        checkBox.isChecked = true
                        // The label text is set even in check box mode, but it is made visible
                        // only when showNum is on.
                        tvNum.text = selectedItems.size.toString()
                        if (parameter.showNum) {
                            tvNum.visibility = View.VISIBLE
                        }
                    } else {
                        //当最大配置数为1的时候，直接帮他把上一个取消掉
                        if (parameter.max == 1) {
                            //取消上一个
                            val removeLocation = getItemPosition(selectedItems[0])
                            selectedItems.clear()
                            selectedItems.add(item)
                            notifyItemChanged(removeLocation)
                            checkBox.isChecked = true
                            tvNum.text = selectedItems.size.toString()
                            if (parameter.showNum) {
                                tvNum.visibility = View.VISIBLE
                            }
                        } else {
                            listener.onMaxReached()
                        }
                    }
                }
            }
        }
    }
}
