/*
 * Shows the account screen, which has a back-button top bar, a name row, a VIP icon and a menu
 * list built from icon resources. The name row and the first menu entry both go through
 * openUserPage, and the VIP icon goes through openVipPage. Each of these opens its screen for a
 * logged-in user and otherwise opens RegisterActivity. The name text is filled in init and again
 * whenever a UserEvent arrives on the main thread after registerEventBus. Menu positions are
 * matched by index to the icon list, so the two must keep the same order.
 */
package com.solmerel.music.editor.loginAndVip.ui

import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.solmerel.music.editor.R
import com.solmerel.music.editor.activity.AboutUsActivity
import com.solmerel.music.editor.activity.FeedbackActivity
import com.solmerel.music.editor.activity.PrivacyActivity
import com.solmerel.music.editor.adapter.MineMenuAdapter
import com.solmerel.music.editor.base.AdManager
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.solmerel.music.editor.ViewIds
import com.solmerel.music.editor.base.BaseActivity
import com.solmerel.music.editor.loginAndVip.model.UserEvent
import com.solmerel.music.editor.util.UserManager
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

class MineActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.login_mine

    /**
     * Each of these view properties calls findViewById on every access instead of caching the
     * view, so they work only once the layout is inflated.
     */
    private val topBar: QMUITopBarLayout
        get() = findViewById(ViewIds.topBar)
    private val tv_personal: TextView
        get() = findViewById(ViewIds.tv_personal)
    private val ivVip: ImageView
        get() = findViewById(ViewIds.ivVip)
    private val recycler_mine: RecyclerView
        get() = findViewById(ViewIds.recycler_mine)

    /**
     * Re-renders the name row when a UserEvent is posted; EventBus delivers it only while this
     * activity is registered through registerEventBus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun doEventMessage(event: UserEvent) {
        refreshUserName()
    }

    override fun init() {
        topBar.setTitle("我的")
        topBar.addLeftBackImageButton().setOnClickListener { finish() }

        registerEventBus()
        refreshUserName()
        tv_personal.setOnClickListener {
            openUserPage()
        }
        ivVip.setOnClickListener { openVipPage() }

        // Each index in this list is the adapter position handled below: 0 is the user page, 1
        // feedback, 2 about, 3 privacy policy and 4 user agreement.
        val list = arrayListOf(
            R.mipmap.login_mine_personal,

            R.mipmap.icon_set_feedback,
            R.mipmap.icon_set_about_us,
            R.mipmap.icon_set_privacy_policy,
            R.mipmap.icon_set_user_agreement
        )


        // Only the vivo channel gets a sixth entry at position 5, and its icon reflects the
        // current notice setting; on other channels position 5 never exists.
        if (getString(R.string.channel) == "vivo") {
            list.add(if (AdManager.isNoticeOpen()) R.mipmap.icon_set_notice_open else R.mipmap.icon_set_notice_close)
        }

        val mAdapter = MineMenuAdapter(list)

        mAdapter.setOnItemClickListener { adapter, view, position ->
            when (position) {
                0 -> {
                    openUserPage()
                }
                1 -> {//反馈与建议
                    startActivity<FeedbackActivity>()
                }
                2 -> {//关于我们
                    startActivity<AboutUsActivity>()
                }
                3 -> {//隐私政策
                    PrivacyActivity.start(mContext, 0)
                }
                4 -> {//用户协议
                    PrivacyActivity.start(mContext, 1)
                }
                // Toggles the setting. For example, when it is open the row icon switches to the
                // closed one and false is stored, so the icon and AdManager stay in step.
                5 -> {
                    if (AdManager.isNoticeOpen()) {
                        mAdapter.setData(position, R.mipmap.icon_set_notice_close)
                        AdManager.setNoticeOpen(false)
                        Toast.makeText(this, "个性化推荐已关闭", Toast.LENGTH_SHORT).show()
                    } else {
                        mAdapter.setData(position, R.mipmap.icon_set_notice_open)
                        AdManager.setNoticeOpen(true)
                        Toast.makeText(this, "个性化推荐已开启", Toast.LENGTH_SHORT).show()
                    }

                }
            }
        }
        recycler_mine.layoutManager = LinearLayoutManager(mContext)
        (recycler_mine.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        recycler_mine.adapter = mAdapter
    }

    private fun openUserPage() {
        val mInstance = UserManager.getInstance()
        if (mInstance.isLoggedIn()) {
            startActivity<UserActivity>()
        } else {
            // The only difference between the two login fallbacks is the flag: false here and true
            // in openVipPage.
            RegisterActivity.start(mContext, false)
        }
    }

    private fun openVipPage() {
        val mInstance = UserManager.getInstance()
        if (mInstance.isLoggedIn()) {
            startActivity<VipActivity>()
        } else {
            RegisterActivity.start(mContext, true)
        }
    }

    private fun refreshUserName() {
        if (UserManager.getInstance().isLoggedIn()) {

            val user = UserManager.getInstance().curUser
            // Login type "1" shows the username; any other type shows the nickname.
            tv_personal.text = if ("1" == user.loginType) user.username else user.nickName
        } else {
            tv_personal.text = "登录/注册"
        }
    }
}
