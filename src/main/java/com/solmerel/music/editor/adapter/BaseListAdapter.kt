package com.solmerel.music.editor.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/** A single-choice list: the first item starts checked, and a click moves the check. */
abstract class BaseListAdapter<T, VH : BaseViewHolder>(layoutResId: Int, data: List<T>) :
    BaseQuickAdapter<T, VH>(layoutResId, data.toMutableList()) {

    /**
     * Starts at 0, so the first item is checked before any click.
     */
    var baseCheckPosition = 0

    /** Moves the check to position; false when there is no item there. */
    fun isCheckable(position: Int): Boolean {
        // An out-of-range position leaves the check where it was.
        if (position < 0 || position >= data.size) return false
        val old = baseCheckPosition
        baseCheckPosition = position
        // Both the old row and the new row redraw. When position equals old, the same row is
        // notified twice.
        notifyItemChanged(old)
        notifyItemChanged(position)
        return true
    }
}
