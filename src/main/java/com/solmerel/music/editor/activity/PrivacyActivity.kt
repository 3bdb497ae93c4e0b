/*
 * Shows one legal text chosen by the type extra, taking the title and the body from the same
 * position in two string arrays.
 */
package com.solmerel.music.editor.activity

import android.content.Context
import android.widget.TextView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.solmerel.music.editor.R
import com.solmerel.music.editor.ViewIds
import com.solmerel.music.editor.base.BaseActivity
import org.jetbrains.anko.startActivity

/** Shows the privacy policy (type 0), the user agreement (1) or the VIP agreement (2). */
class PrivacyActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_privacy

    override fun init() {
        // Defaults to 0, the privacy policy, when no type is passed; the value indexes both
        // arrays, so it must be within their length.
        val type = intent.getIntExtra("type", 0)
        val topBar = findViewById<QMUITopBarLayout>(ViewIds.topBar)
        topBar.setTitle(resources.getStringArray(R.array.privacy_titles)[type])
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        findViewById<TextView>(ViewIds.tvContent).text = resources.getStringArray(R.array.privacy_texts)[type]
    }

    companion object {
        @JvmStatic
        fun start(context: Context, type: Int) {
            // Puts the type under the same "type" key that init reads.
            context.startActivity<PrivacyActivity>("type" to type)
        }
    }
}
