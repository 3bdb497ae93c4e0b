/*
 * Changes the speed of one audio file with an ffmpeg atempo filter and writes the result as a new
 * MP3 in the app's save folder. When ads are off the save button goes straight to the storage
 * permission; otherwise it goes through the base class save gate. A granted permission then starts
 * the conversion. The running command's subscriber is kept so it can be disposed when the screen
 * is destroyed.
 */
package com.solmerel.music.editor.activity

import android.Manifest
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import com.doris.media.picker.model.MediaModel
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.solmerel.music.editor.App
import com.solmerel.music.editor.R
import com.solmerel.music.editor.ViewIds
import com.solmerel.music.editor.base.AppConfig
import com.solmerel.music.editor.base.BaseActivity
import com.solmerel.music.editor.util.FileUtils
import com.solmerel.music.editor.util.MediaUtils
import com.solmerel.music.editor.util.PermissionUtils
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber

/** Changes the speed of an audio file (ffmpeg atempo) and saves it through the save gate. */
class SpeedActivity : BaseActivity() {

    private lateinit var mediaModel: MediaModel
    private var subscriber: RxFFmpegSubscriber? = null

    private val topBar: QMUITopBarLayout
        get() = findViewById(ViewIds.topBar)
    private val rgSpeed: RadioGroup
        get() = findViewById(ViewIds.rgSpeed)

    override fun getLayoutId(): Int = R.layout.activity_speed

    override fun init() {
        topBar.setTitle("音频变速")
        topBar.addLeftImageButton(R.mipmap.icon_back_new, R.id.top_bar_left_image).setOnClickListener { finish() }
        // Without a model extra the screen finishes, and init returns before the save button and
        // title are set up.
        mediaModel = intent.getParcelableExtra("model") ?: run {
            finish()
            return
        }
        topBar.addRightImageButton(R.mipmap.icon_save, R.id.top_bar_right_image).setOnClickListener {
            if (!AppConfig.showAd) requestStoragePermission() else showSaveGate()
        }
        findViewById<TextView>(ViewIds.tvTitle).text = mediaModel.name
        loadBannerAd(findViewById<FrameLayout>(ViewIds.frameContainer))
    }

    override fun requestStoragePermission() {
        super.requestStoragePermission()
        // Posted on the top bar's queue, so it runs after the current call returns and after super
        // has made its own request; on grant it starts the conversion.
        topBar.post {
            PermissionUtils.requestPermission(this, object : PermissionUtils.PermissionCallback {
                override fun onGranted() {
                    changeSpeed()
                }
            }, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        }
    }

    private fun changeSpeed() {
        // The checked button's text is its tempo, e.g. "1.5".
        val speed = findViewById<RadioButton>(rgSpeed.checkedRadioButtonId).text.toString()
        showLoading("调整中")
        // The output name comes from FileUtils.createFileName under App.getSavePath, which creates
        // the folder when needed.
        val out = "${App.getContext().getSavePath()}/${FileUtils.createFileName()}.mp3"
        val commandList = RxFFmpegCommandList()
        // Builds "-i input -filter:a atempo=1.5 output" when 1.5 is checked; the .mp3 extension of
        // out selects the output format.
        commandList.append("-i").append(mediaModel.path).append("-filter:a").append("atempo=$speed").append(out)
        subscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                hideLoading()
                // The new file is passed to MediaUtils.scanFile before the toast and finish.
                MediaUtils.scanFile(mContext, out)
                Toast.makeText(this@SpeedActivity, "已保存", Toast.LENGTH_SHORT).show()
                finish()
            }

            override fun onProgress(progress: Int, progressTime: Long) {}

            override fun onCancel() {}

            override fun onError(message: String?) {
                hideLoading()
                showErrorTip(topBar, "音频有误或已被处理过！")
            }
        }
        RxFFmpegInvoke.getInstance().runCommandRxJava(commandList.build()).subscribe(subscriber)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing after super stops a conversion that is still running when the screen goes
        // away.
        subscriber?.dispose()
    }
}
