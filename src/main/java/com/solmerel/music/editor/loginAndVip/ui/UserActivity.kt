/*
 * Shows the current user's display name and VIP state, and logs out on request; the top bar's back
 * button only finishes the screen. Logging out clears the stored user, posts a UserEvent on the
 * default EventBus, then finishes.
 */
package com.solmerel.music.editor.loginAndVip.ui

import android.widget.TextView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.solmerel.music.editor.R
import com.solmerel.music.editor.ViewIds
import com.solmerel.music.editor.base.BaseActivity
import com.solmerel.music.editor.loginAndVip.model.UserEvent
import com.solmerel.music.editor.util.UserManager
import org.greenrobot.eventbus.EventBus

/** The logged-in user's name and VIP state, and log out. */
class UserActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.login_activity_user

    override fun init() {
        val topBar = findViewById<QMUITopBarLayout>(ViewIds.topBar)
        topBar.setTitle("个人信息")
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        // The run block finishes the screen and returns from init, so the views below are never
        // filled when no user is held.
        val user = UserManager.getInstance().curUser ?: run {
            finish()
            return
        }
        // Only a loginType equal to the string "1" shows the username; any other value, null
        // included, shows the nickname.
        findViewById<TextView>(ViewIds.tvUserName).text = if ("1" == user.loginType) user.username else user.nickName
        findViewById<TextView>(ViewIds.tvVipState).text = if (UserManager.getInstance().isVip) "VIP会员" else "普通用户"
        findViewById<TextView>(ViewIds.btnLogout).setOnClickListener {
            UserManager.getInstance().logout()
            EventBus.getDefault().post(UserEvent())
            finish()
        }
    }
}
