/*
 * Binds each drawable id in the list to a row's icon and looks up the row's label in a fixed map
 * keyed by the same id.
 */
package com.solmerel.music.editor.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.solmerel.music.editor.R

/** The Mine page's menu: one row per icon, with the icon's word beside it. */
class MineMenuAdapter(list: MutableList<Int>) :
    BaseQuickAdapter<Int, BaseViewHolder>(R.layout.item_mine_menu, list) {

    private val labels = mapOf(
        R.mipmap.login_mine_personal to "个人中心",
        R.mipmap.icon_set_feedback to "反馈与建议",
        R.mipmap.icon_set_about_us to "关于我们",
        R.mipmap.icon_set_privacy_policy to "隐私政策",
        R.mipmap.icon_set_user_agreement to "用户协议",
        R.mipmap.icon_set_notice_open to "个性化推荐：已开启",
        R.mipmap.icon_set_notice_close to "个性化推荐：已关闭"
    )

    override fun convert(holder: BaseViewHolder, item: Int) {
        holder.setImageResource(R.id.item_icon, item)
        // An id missing from labels yields null; the two notice icons map to different labels, so
        // swapping the icon in the list is what changes the wording shown.
        holder.setText(R.id.item_label, labels[item])
    }
}
