/*
 * Lets the user play an audio file, mark a start and an end on a crop view, pick an output format
 * from a two-column list, and have ffmpeg write that range to a new file in the app's save folder.
 * init reads the media model from the intent and calls prepareMediaPlayer, which wires up the
 * player, the play button and the format list. The crop view then reports range changes through
 * onUpdateTime, which sets startTime and endTime. While the timer is scheduled, a background
 * executor ticks every 50 ms into ProgressHandler on the main thread, which moves the timeline and
 * rewinds to the start mark once playback passes the end mark or stops. Saving builds the ffmpeg
 * command in runTransform, and on success deletes the source file and closes with RESULT_OK.
 */
package com.solmerel.music.editor.activity

import android.Manifest
import android.annotation.SuppressLint
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.solmerel.music.editor.App
import com.solmerel.music.editor.R
import com.solmerel.music.editor.ViewIds
import com.solmerel.music.editor.adapter.BaseListAdapter
import com.solmerel.music.editor.base.BaseActivity
import com.solmerel.music.editor.entity.TransformTypeModel
import com.solmerel.music.editor.util.FileUtils
import com.solmerel.music.editor.util.MediaUtils
import com.solmerel.music.editor.util.NetworkUtils
import com.solmerel.music.editor.util.PermissionUtils
import com.solmerel.music.editor.view.CropView
import com.doris.media.picker.model.MediaModel
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber
import java.util.Locale
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

@SuppressLint("SetTextI18n")
class TransformActivity : BaseActivity(), CropView.Listener {

    override fun getLayoutId() = R.layout.activity_transform

    /**
     * Filled from the "model" extra in init. Its path is both the playback source and the ffmpeg
     * input, and the file at that path is deleted on exit and after a successful save.
     */
    private lateinit var mediaModel: MediaModel

    /**
     * Starts as the adapter's item at baseCheckPosition and changes only on clicks the adapter
     * reports as checkable. Its type gives the output extension and its cmd gives the extra ffmpeg
     * arguments.
     */
    private lateinit var transformType: TransformTypeModel

    override fun init() {
        // This local helper shadows the member override below inside init, so the save button goes
        // straight to the permission request and runs the transform only when permission is
        // granted.
        fun requestStoragePermission() {
            PermissionUtils.requestPermission(this, object : PermissionUtils.PermissionCallback {
                    override fun onGranted() {
                        runTransform()
                    }
                },
                Manifest.permission.MANAGE_EXTERNAL_STORAGE
            )
        }

        findViewById<QMUITopBarLayout>(ViewIds.topBar).setTitle("拼合")
        findViewById<QMUITopBarLayout>(ViewIds.topBar).addLeftImageButton(R.mipmap.icon_back_new, R.id.top_bar_left_image).setOnClickListener { onExitRequested() }
        findViewById<QMUITopBarLayout>(ViewIds.topBar).addRightImageButton(R.mipmap.icon_save, R.id.top_bar_right_image).setOnClickListener { requestStoragePermission() }
        // Without a model the screen closes, and init returns before the player, the crop view or
        // the ad are set up.
        mediaModel = intent.getParcelableExtra("model") ?: run {
            finish()
            return
        }
        prepareMediaPlayer()
        (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0).let {
            if (it is SwipeBackLayout) {
                (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0).let {
                    (it as SwipeBackLayout).setEnableSwipeBack(false)
                }
            }
        }
        // Posted so that it runs after the crop view's first layout pass.
        findViewById<CropView>(ViewIds.cropView).post {
            findViewById<CropView>(ViewIds.cropView).noCropView()
            findViewById<CropView>(ViewIds.cropView).refreshView()
        }

        loadBannerAd(findViewById<FrameLayout>(ViewIds.contentFrame))
    }

    /**
     * Leaving by the back button deletes the input file before the usual exit, just as a
     * successful save does.
     */
    override fun onExitRequested() {
        FileUtils.deleteFile(mediaModel.path)
        super.onExitRequested()
    }

    /**
     * Passing the save gate runs the transform, posted after the top bar lays out, with whatever
     * crop range and type are current; the save button runs it through its own permission request.
     */
    override fun requestStoragePermission() {
        super.requestStoragePermission()
        findViewById<QMUITopBarLayout>(ViewIds.topBar).post {
            runTransform()
        }
    }

    /**
     * Set in onDestroy so that a tick handled after the player is released returns without
     * touching the player.
     */
    private var released = false

    /**
     * prepare() is synchronous, so the file is ready when this returns, and a failure to open it
     * throws here.
     */
    private fun prepareMediaPlayer() {
        mediaPlayer.reset()
        mediaPlayer.setDataSource(mediaModel.path)
        mediaPlayer.isLooping = false
        mediaPlayer.prepare()
        // The prepared flag makes the labels, the crop listener and endTime get set only once,
        // even if the player reports prepared again.
        mediaPlayer.setOnPreparedListener {
            if (!prepared) {
                val duration = MediaUtils.formatTime(mediaPlayer.duration)
                findViewById<TextView>(ViewIds.tv_play).text = "00:00:00"
                findViewById<TextView>(ViewIds.tv_all).text = duration
                findViewById<TextView>(ViewIds.tv_time1).text = "00:00:00"
                // From here on the crop view can call onUpdateTime. Until it does, the range
                // covers the whole file, from 0 to the duration.
                findViewById<CropView>(ViewIds.cropView).setListener(mediaPlayer.duration, this)
                endTime = mediaPlayer.duration
                prepared = true
            }
        }
        // Only the icon is reset here. The next tick sees the player stopped and rewinds it to
        // startTime.
        mediaPlayer.setOnCompletionListener {
            findViewById<QMUIAlphaImageButton>(ViewIds.btnPlay).setImageResource(R.mipmap.ic_play)
        }
        findViewById<QMUIAlphaImageButton>(ViewIds.btnPlay).setOnClickListener {
            if (mediaPlayer.isPlaying) {
                findViewById<QMUIAlphaImageButton>(ViewIds.btnPlay).setImageResource(R.mipmap.ic_play)
                mediaPlayer.pause()
                // Stops the ticks, which would otherwise rewind the paused player to the start.
                stopScheduler(false)
            } else {
                findViewById<QMUIAlphaImageButton>(ViewIds.btnPlay).setImageResource(R.mipmap.ic_pause)
                mediaPlayer.start()
                scheduleProgressUpdates()
            }
        }
        val mAdapter = TransformTypeAdapter(R.layout.item_transform_type, NetworkUtils.getTransformTypes())
        transformType = mAdapter.getItem(mAdapter.baseCheckPosition)
        mAdapter.setOnItemClickListener { _, _, position ->
            if (mAdapter.isCheckable(position)) {
                transformType = mAdapter.getItem(position)
            }
        }
        // Change animations are off so that rows redrawn with a new check icon swap without a
        // cross-fade.
        findViewById<RecyclerView>(ViewIds.recycler_transform).layoutManager = GridLayoutManager(this, 2)
        (findViewById<RecyclerView>(ViewIds.recycler_transform).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        findViewById<RecyclerView>(ViewIds.recycler_transform).adapter = mAdapter
    }

    /**
     * Crop range on the player's timeline in milliseconds. endTime starts at the full duration
     * once the player is prepared.
     */
    private var startTime = 0
    private var endTime = 0

    private var transformSubscriber: RxFFmpegSubscriber? = null

    private fun runTransform() {
        showLoading("转换中")
        // Output goes to the app's save folder under a new name, with the type lowercased as the
        // extension; for example, a type of "MP3" gives ".mp3".
        val target = "${App.getContext().getSavePath()}/${FileUtils.createFileName()}.${transformType.type.lowercase(Locale.CHINA)}"
        val list = RxFFmpegCommandList()
        list.append("-i")
        list.append(mediaModel.path)
        // With -ss and -t placed after -i, ffmpeg trims on output: it reads from the start of the
        // input and drops audio before startTime.
        list.append("-ss")
        // Times are held in milliseconds and passed to ffmpeg in seconds with their fraction,
        // e.g. startTime 2500 and endTime 9800 give "-ss 2.5" and "-t 7.3".
        list.append("${startTime / 1000.0}")
        list.append("-t")
        list.append("${(endTime - startTime) / 1000.0}")
        // The type's cmd is split on single spaces into separate arguments and placed between the
        // range and the output path. No quoting is kept, so an option value cannot contain a
        // space.
        transformType.cmd?.let {
            val strings = it.split(" ")
            for (string in strings) {
                list.append(string)
            }
        }
        list.append(target)
        transformSubscriber = object : RxFFmpegSubscriber() {
            // On success the new file is registered with the media scanner, the input file is
            // deleted, and the caller gets RESULT_OK.
            override fun onFinish() {
                System.out.println("Transform-onFinish")
                hideLoading()
                MediaUtils.scanFile(mContext, target)
                Toast.makeText(this@TransformActivity, "已保存", Toast.LENGTH_SHORT).show()
                FileUtils.deleteFile(mediaModel.path)
                setResult(RESULT_OK)
                finish()
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                System.out.println("Transform-progress: $progress")
            }

            override fun onCancel() {
                System.out.println("Transform-onCancel")
            }

            // On failure the loading view is hidden and the screen stays open with the input kept,
            // so the range or type can be changed and the save retried.
            override fun onError(message: String?) {
                hideLoading()
                showErrorTip(findViewById<QMUITopBarLayout>(ViewIds.topBar), "音频有误或已被处理过！")
            }
        }
        RxFFmpegInvoke.getInstance().runCommandRxJava(list.build()).subscribe(transformSubscriber)
    }

    /**
     * Created in the init block at the end of the class and bound to the main looper, so ticks
     * sent from executor threads update views on the UI thread.
     */
    private lateinit var progressHandler: ProgressHandler
    private val mediaPlayer = MediaPlayer()
    private var prepared = false
    /**
     * Position saved in onPause and restored in onResume. It stays 0 until the first pause, so the
     * first resume seeks to the start of the file.
     */
    private var pausedPosition = 0
    private var scheduler: ScheduledThreadPoolExecutor? = null
    /**
     * True while ticks are scheduled. Scheduling and stopping each act only when this flag has the
     * matching value, so repeated calls do nothing.
     */
    private var timerRunning = false

    inner class ProgressHandler(looper: Looper) : Handler(looper) {

        override fun handleMessage(msg: Message) {
            if (released) {
                return
            }
            val currentPosition = mediaPlayer.currentPosition
            // Inside the range, the label and the timeline follow the player; for example, at 3000
            // ms of a 12000 ms file the timeline gets 0.25. The rate is measured against the whole
            // duration, not the crop range.
            if (mediaPlayer.isPlaying && currentPosition < endTime) {
                findViewById<TextView>(ViewIds.tv_play).text = MediaUtils.formatTime(currentPosition).toString()
                val posRate: Float = currentPosition.toFloat() / mediaPlayer.duration.toFloat()
                findViewById<CropView>(ViewIds.cropView).refreshTimeLine(posRate)
            } else {
                if (mediaPlayer.isPlaying){
                    mediaPlayer.pause()
                }
                mediaPlayer.seekTo(startTime)
                findViewById<QMUIAlphaImageButton>(ViewIds.btnPlay).setImageResource(R.mipmap.ic_play)
                findViewById<TextView>(ViewIds.tv_play).text = MediaUtils.formatTime(startTime).toString()
                findViewById<CropView>(ViewIds.cropView).refreshTimeLine(0F)
            }
        }

    }

    /**
     * The timerRunning flag guards against a second schedule when play is pressed again; it is
     * set before stopScheduler(false), which then builds a fresh executor for the 50 ms ticks,
     * and set again after it, since that call clears it.
     */
    private fun scheduleProgressUpdates() {
        if (!timerRunning) {
            timerRunning = true
            stopScheduler(false)
            timerRunning = true
            // An initial delay of 0 gives a first update at once, then one every 50 ms until the
            // executor is shut down.
            scheduler!!.scheduleAtFixedRate({
                progressHandler.sendEmptyMessage(0)
            }, 0, 50, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * With stopOnly false, a new idle executor is left ready for the next scheduleProgressUpdates;
     * with true, scheduler stays null. Nothing at all happens when no timer is running.
     */
    private fun stopScheduler(stopOnly: Boolean) {
        if (timerRunning) {
            timerRunning = false
            try {
                if (scheduler != null) {
                    scheduler!!.shutdown()
                    // Waits out a tick being sent right now, so that none is queued after the
                    // clean-up below.
                    scheduler!!.awaitTermination(1, TimeUnit.SECONDS)
                    scheduler = null
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            } finally {
                // The new executor is made in finally, so it exists even if the shutdown or the
                // wait throws.
                if (!stopOnly) {
                    scheduler = ScheduledThreadPoolExecutor(2)
                }
            }
            // Drops ticks already queued on the main thread, so none arrives after the stop.
            progressHandler.removeCallbacksAndMessages(null)
        }
    }

    /**
     * Ticks are stopped and flushed and released is set before the player is released, so no
     * handler call reads a released player. A conversion that is still running is then disposed.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopScheduler(true)
        progressHandler.removeCallbacksAndMessages(null)
        released = true
        mediaPlayer.release()
        transformSubscriber?.dispose()
    }

    /**
     * While paused, the ticks, if still scheduled, rewind the player to startTime. onResume then
     * seeks back to the position saved here.
     */
    override fun onPause() {
        if (mediaPlayer.isPlaying) {
            findViewById<QMUIAlphaImageButton>(ViewIds.btnPlay).setImageResource(R.mipmap.ic_play)
            pausedPosition = mediaPlayer.currentPosition
            mediaPlayer.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        mediaPlayer.seekTo(pausedPosition)
    }

    /**
     * Called by the crop view with the new range. The player seeks only when the start mark moved,
     * so moving only the end mark leaves playback where it is. The label then shows the start
     * mark, not the playing position.
     */
    override fun onUpdateTime(startTime: Int, endTime: Int) {
        if (this.startTime != startTime) {
            this.startTime = startTime
            mediaPlayer.seekTo(startTime)
        }
        if (this.endTime != endTime) {
            this.endTime = endTime
        }
        findViewById<TextView>(ViewIds.tv_play).text = MediaUtils.formatTime(this.startTime).toString()
    }

    class TransformTypeAdapter(layoutResId: Int, data: List<TransformTypeModel>) :
        BaseListAdapter<TransformTypeModel, BaseViewHolder>(layoutResId, data) {
        /**
         * The check icon comes from comparing this item's position with baseCheckPosition, so only
         * that row shows as checked.
         */
        override fun convert(holder: BaseViewHolder, item: TransformTypeModel) {
            holder.setText(R.id.item_tv, item.type)
            holder.setImageResource(R.id.item_checkbox, if (getItemPosition(item) == baseCheckPosition) R.mipmap.icon_checked else R.mipmap.icon_unchecked)
        }
    }

    /**
     * Runs after the property initializers above it, so mediaPlayer already exists. The handler
     * must exist before any tick, stopScheduler call or onDestroy uses it.
     */
    init {
        progressHandler = ProgressHandler(Looper.getMainLooper())
    }

}
