/*
 * Turns the audio or video file passed in the "model" extra into text, shows it in an editable
 * field, and lets the user copy it or save it as a local record. init first looks up a saved
 * RecordModel for the file path on a background thread. If one exists, its content is shown;
 * otherwise, when the network is available, type 2 goes through convertAudio and type 3 goes
 * straight to recognizeOrUpload. convertAudio rewrites mediaModel's path, size and name to the
 * converted mp3 before calling recognizeOrUpload, which picks uploadFile or recognize by size, and
 * recognize fills et_text. The hasRecord flag, set by the lookup, tells saveRecord whether to
 * update the found row or create a new one.
 */
package com.solmerel.music.editor.activity

import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.widget.Toast
import com.blankj.utilcode.util.ClipboardUtils
import com.blankj.utilcode.util.ToastUtils
import com.solmerel.music.editor.App
import com.solmerel.music.editor.R
import com.solmerel.music.editor.base.BaseActivity
import com.solmerel.music.editor.entity.RecordModel
import com.solmerel.music.editor.entity.ToTextModel
import com.solmerel.music.editor.util.FileUtils
import com.solmerel.music.editor.util.NetworkUtils
import com.solmerel.music.editor.util.upload.ImageUploader
import com.solmerel.music.editor.util.upload.UploadCallback
import com.doris.media.picker.model.MediaModel
import g.g.a.a.a.b
import g.g.a.a.a.c
import android.widget.EditText
import android.widget.FrameLayout
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.solmerel.music.editor.ViewIds
import org.litepal.LitePal
import java.io.File
import kotlin.concurrent.thread

class ToTextActivity : BaseActivity() {

    /**
     * Filled in init from the intent, or with an empty MediaModel; convertAudio later replaces its
     * path, size and name so the following steps work on the converted file.
     */
    private lateinit var mediaModel: MediaModel
    /**
     * True only once the lookup in init has found a saved record for this path; saveRecord reads
     * it to choose between reloading that row and making a new one.
     */
    private var hasRecord = false

    /**
     * Each of these view properties calls findViewById on every access rather than holding the
     * view.
     */
    private val topBar: QMUITopBarLayout
        get() = findViewById(ViewIds.topBar)
    private val btnCopy: QMUIAlphaImageButton
        get() = findViewById(ViewIds.btnCopy)
    private val et_text: EditText
        get() = findViewById(ViewIds.et_text)
    private val btnSaveContent: QMUIAlphaImageButton
        get() = findViewById(ViewIds.btnSaveContent)
    private val flFullContainer: FrameLayout
        get() = findViewById(ViewIds.flFullContainer)

    override fun getLayoutId(): Int = R.layout.activity_to_text

    override fun init() {
        topBar.addLeftImageButton(
            R.mipmap.icon_back_new,
            R.id.top_bar_left_image
        ).setOnClickListener { finish() }

        // A missing extra falls back to an empty MediaModel, whose empty path then ends the
        // activity in the check below.
        mediaModel = intent.getParcelableExtra("model") ?: MediaModel()

        // Stops before any title, listener or lookup is set up, since every later step uses the
        // path as the database key or as the input file.
        if (TextUtils.isEmpty(mediaModel.path)) {
            ToastUtils.showShort("文件有误")
            finish()
            return
        }

        // 2 为视频
        if (mediaModel.type == 2) {
            topBar.setTitle("视频转文字")
        } else {
            topBar.setTitle("音频转文字")
        }

        // 保存
        topBar.addRightImageButton(
            R.mipmap.icon_save,
            R.id.top_bar_right_image
        ).setOnClickListener { saveRecord() }

        // 复制
        btnCopy.setOnClickListener {
            if (et_text.text.toString().isEmpty()) {
                ToastUtils.showShort("无内容")
            } else {
                ClipboardUtils.copyText(et_text.text.toString())
                ToastUtils.showShort("已复制到剪贴板")
            }
        }

        // 设置滚动效果
        et_text.movementMethod = ScrollingMovementMethod.getInstance()

        // The database lookup runs off the main thread, and its result is handed back with
        // runOnUiThread because the branches touch views and show dialogs.
        thread {

            // 如果本地存在record，直接显示结果
            LitePal.where("filePath=?", mediaModel.path)
                .findFirst(RecordModel::class.java).apply {
                    runOnUiThread {
                        // 如果本地存在录音转文字则直接设置text
                        if (this != null) {
                            hasRecord = true
                            et_text.setText(this.content)
                        } else if (NetworkUtils.isNetworkAvailable(this@ToTextActivity)) {
                            // Video files (type 2) are first converted to mp3, while type 3 goes
                            // to recognition directly; any other type starts nothing and leaves
                            // the field empty.
                            when (mediaModel.type) {
                                2 -> convertAudio()
                                3 -> recognizeOrUpload()
                            }
                        } else {
                            // With no saved result and no network there is nothing to show, so the
                            // dialog's only action closes the activity.
                            QMUIDialog.MessageDialogBuilder(this@ToTextActivity)
                                .setMessage("网络不可用~")
                                .addAction("确定",
                                    object : QMUIDialogAction.ActionListener {
                                        override fun onClick(
                                            dialog: QMUIDialog?,
                                            index: Int
                                        ) {
                                            dialog!!.dismiss()
                                            finish()

                                        }
                                    })
                                .show()
                        }
                    }
                }
        }


        // This bottom button and the top-bar save button both call saveRecord.
        btnSaveContent.setOnClickListener { saveRecord() }

        loadBannerAd(flFullContainer)
    }

    /**
     *  超过5MB 上传到服务器识别文字
     */
    private fun recognizeOrUpload() {
        // Sizes above 5 * 1024 * 1024 = 5,242,880 are uploaded first. For example, a size of
        // 6,000,000 calls uploadFile, while 4,000,000 calls recognize(null) at once.
        if (mediaModel.size > 5 * 1024 * 1024) {
            uploadFile()
        } else {
            recognize(null)
        }
    }

    /**
     *  转换音频文件
     */
    private fun convertAudio() {
        showLoading(
            "正在转换音频文件"
        )

        val cacheDir = App.getContext().cachePath
        // The output goes to the app cache path, under a name from FileUtils.createFileName with
        // an .mp3 suffix.
        val outFilePath = cacheDir + "/" + FileUtils.createFileName() + ".mp3"

        // mediaModel.path is passed as the source and outFilePath as the target, with the object
        // below receiving the outcome.
        d.b.a(
            mediaModel.path,
            outFilePath,
            d.b.c.MP3,
            object : d.c {
                // Progress is ignored, so the loading text stays the same until success or
                // failure.
                override fun b(percent: Float) {}

                override fun onSuccess() {
                    runOnUiThread {
                        hideLoading()
                        // Pointing mediaModel at the converted file, with its new size and the
                        // name "mp3", makes the size check in recognizeOrUpload and the format
                        // taken in recognize apply to the mp3 rather than the original video.
                        mediaModel.path = outFilePath
                        mediaModel.size = FileUtils.getFileSize(File(outFilePath))
                        mediaModel.name = "mp3"
                        recognizeOrUpload()
                    }
                }

                // On failure the activity stays open with an empty field, and the user only sees a
                // toast.
                override fun a() {
                    runOnUiThread {
                        hideLoading()
                        ToastUtils.showShort("转换音频文件失败")
                    }
                }
            }
        )
    }

    /**
     * 上传文件
     */
    private fun uploadFile() {
        showLoading(
            "正在上传文件"
        )

        ImageUploader.getInstance().upload(
            mediaModel.path,
            object : UploadCallback {

                // The url returned by the upload is handed to recognize.
                override fun onSuccess(url: String?) {
                    this@ToTextActivity.hideLoading()
                    recognize(url)
                }

                override fun onFailure() {
                    this@ToTextActivity.hideLoading()
                    // After a failed upload the dialog only dismisses itself, and the activity
                    // stays open.
                    QMUIDialog.MessageDialogBuilder(this@ToTextActivity)
                        .setMessage(
                            "文件上传失败了！"
                        )
                        .addAction("确定", QMUIDialogAction.ActionListener { dialog, _ -> dialog.dismiss() })
                        .show()
                }
            }
        )
    }

    /**
     * 录音转文字
     */
    private fun recognize(url: String?) {
        // The request built below takes the format from the part of mediaModel.name after its
        // first dot: "clip.m4a" gives "m4a". A name with no dot, such as "mp3" from convertAudio,
        // gives indexOf -1 + 1 = 0, so the whole name "mp3" is used.
        showLoading(
            "正在提取文字"
        )

        // 创建识别实例
        val asrClient = b(
            "YOUR_APP_ID",
            "YOUR_SECRET_ID",
            "YOUR_SECRET_KEY"
        )

        asrClient.m(
            object : c {
                override fun a(asrTask: b?, s: String?, e: Exception?) {
                    // A null or empty result string means there is no response to parse; the
                    // loading view is hidden and confirming the dialog closes the activity.
                    if (s.isNullOrEmpty()) {
                        hideLoading()
                        QMUIDialog.MessageDialogBuilder(this@ToTextActivity)
                            .setMessage("转换失败")
                            .addAction("确定",
                                object : QMUIDialogAction.ActionListener {
                                    override fun onClick(
                                        dialog: QMUIDialog?,
                                        index: Int
                                    ) {
                                        dialog!!.dismiss()
                                        finish()

                                    }
                                })
                            .show()
                    } else {
                        // Either branch hides the loading view before its dialog or its text.
                        val resultModel = ToTextModel.getGsonModel(s)

                        hideLoading()

                        // A parsed response is accepted only when code is 0 and flash_result has
                        // at least one entry; otherwise its message is shown and confirming closes
                        // the activity.
                        if (resultModel.code != 0 || resultModel.flash_result.isNullOrEmpty()) {
                            QMUIDialog.MessageDialogBuilder(this@ToTextActivity)
                                .setMessage(resultModel.message)
                                .addAction("确定",
                                    object : QMUIDialogAction.ActionListener {
                                        override fun onClick(
                                            dialog: QMUIDialog?,
                                            index: Int
                                        ) {
                                            dialog!!.dismiss()
                                            finish()

                                        }
                                    })
                                .show()
                        } else {
                            // Only the text of the first flash_result entry is shown, and any
                            // further entries are not used.
                            et_text.setText(resultModel.flash_result[0].text)
                        }

                    }
                }
            }
        )
        // 创建识别参数
        val asrRequest = g.g.a.a.a.f.b.l() as g.g.a.a.a.f.b

        // 设置录音文件路径
        asrRequest.D(mediaModel.path)
        // 设置录音文件格式
        asrRequest.F(mediaModel.name.substring(mediaModel.name.indexOf(".") + 1))

        // 开始录音文件识别
        asrClient.l(asrRequest)
    }

    /**
     * 保存
     **/
    private fun saveRecord() {
        // The content is trimmed, and blank text returns before any loading view or database
        // write.
        et_text.text.toString().trim().let { content ->
            if (TextUtils.isEmpty(content)) return
            showLoading("")

            // With hasRecord set, the existing row for this path is fetched again and its content
            // replaced, so saving twice updates one row instead of adding another. Otherwise a new
            // RecordModel keyed by the path is made.
            val record = (if (hasRecord) {
                LitePal.where("filePath=?", mediaModel.path).findFirst(RecordModel::class.java)
            } else {
                RecordModel().apply {
                    filePath = mediaModel.path
                }
            }).apply {
                this.content = content
            }

            // saveOrUpdate runs off the main thread. The toast and finish come back on the UI
            // thread after it returns, so the activity closes only once the write is done.
            thread {
                record.saveOrUpdate()
                runOnUiThread {
                    Toast.makeText(this@ToTextActivity, "保存成功~", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
    }
}
