/*
 * Lets the user pick up to five audio files, trim each one to a start and end window, and mix them
 * with ffmpeg into one mp3, which is either played as a preview or saved. Picking fills
 * mergeModels, and rebuildMergeList builds one row per model with its own MediaPlayer; the row's
 * buttons and CropView write startTime and endTime back into the model. Preview and save share one
 * path: onSaveClicked, then requestStoragePermission, then cutSegment for each model in order,
 * then exportMix. At the end, the isPlaying flag decides whether the result is played or saved.
 * One scheduled executor posts ticks every 50 ms to mHandler, which moves the preview seek bar and
 * the row picked by surIndex; startProgress and onTimerPause start and stop that executor.
 */
package com.solmerel.music.editor.activity

import android.Manifest
import android.annotation.SuppressLint
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import com.solmerel.music.editor.App
import com.solmerel.music.editor.R
import com.solmerel.music.editor.ViewIds
import com.solmerel.music.editor.base.AppConfig
import com.solmerel.music.editor.base.BaseActivity
import com.solmerel.music.editor.entity.MergeModel
import com.solmerel.music.editor.util.FileUtils
import com.solmerel.music.editor.util.MediaUtils
import com.solmerel.music.editor.util.PermissionUtils
import com.solmerel.music.editor.view.CropView
import com.doris.media.picker.model.MediaModel
import com.doris.media.picker.model.MediaPickerParameter
import com.doris.media.picker.result.MediaPickerResult
import com.doris.media.picker.result.contract.MediaPickerContract
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.QMUITopBarLayout

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread

@SuppressLint("SetTextI18n")
class MixActivity : BaseActivity() {
    /**
     * ffmpeg命令执行订阅器
     */
    private var mixSubscriber: RxFFmpegSubscriber? = null
    /**
     * True while the executor is running the 50 ms tick; onTimerPause returns at once when this is
     * false, so it acts only on a running timer.
     */
    private var hasStartProgress = false
    /**
     * Holds the executor that drives the tick. After onTimerPause(false) it holds a fresh idle
     * executor, and after onTimerPause(true) it holds null.
     */
    private var progressService: ScheduledThreadPoolExecutor? = null
    /**
     * False until the preview player has been given its first data source. playFile uses it to
     * decide whether a reset is needed first.
     */
    private var hasInitPlay = false
    private lateinit var previewPlayer: MediaPlayer
    /**
     * Set by the play button to mark that the running mix is a preview, and cleared by the save
     * button, the preview reset message, a row's play button and onPause. exportMix reads it to
     * choose between playing and saving.
     */
    private var isPlaying = false
    /**
     * Kept index for index in step with mergeModels. The delete button removes the same position
     * from both lists, and the picker gets this list back as its preselection.
     */
    private val selectMediaModels = arrayListOf<MediaModel>()
    /**
     * One model per row of ll_music_list, in the same order. Each model holds its trim window in
     * milliseconds and the MediaPlayer of its row.
     */
    private val mergeModels = arrayListOf<MergeModel>()

    /**
     * Path of the last mix built for preview. A later save and leaving the screen both delete this
     * file.
     */
    private var outputFilePath = ""

    /**
     * 播放时控制进度条滚动
     */
    @SuppressLint("HandlerLeak")
    private val mHandler: Handler = object : Handler(Looper.getMainLooper()) {
        // Runs on the main looper, so touching views and players here needs no extra thread
        // hand-off.
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                MIX_HANDLE_UPDATE_PROGRESS -> {
                    // The preview seek bar has its max set to the preview duration, so the current
                    // position in milliseconds maps straight onto it.
                    if (previewPlayer.isPlaying) {
                        val seekBar = findViewById<SeekBar>(ViewIds.sb_player_bar)
                        seekBar.progress = previewPlayer.currentPosition
                        val durTime = findViewById<TextView>(ViewIds.tv_played_time)
                        val pos = previewPlayer.currentPosition.toLong()
                        durTime.text = MediaUtils.formatTime(pos)
                    }
                }

                // Resets the preview to its idle state: bar at 0, time label "00:00", player
                // paused, flag cleared and play icon shown. The preview player's completion
                // listener and the play button's pause branch both send this message.
                MIX_HANDLE_INIT_PROGRESS -> {
                    val seekBar = findViewById<SeekBar>(ViewIds.sb_player_bar)
                    seekBar.progress = 0
                    val durTime = findViewById<TextView>(ViewIds.tv_played_time)
                    durTime.text = "00:00"
                    previewPlayer.pause()
                    isPlaying = false
                    findViewById<QMUIAlphaImageButton>(ViewIds.btn_play).setImageResource(R.mipmap.ic_play)
                }
            }

            // Runs after every message, whatever its type. When surIndex points at a row, this
            // block mirrors that row's player on its time label and crop timeline. When surIndex
            // is -1, as during preview playback, the block is skipped.
            if (surIndex >= 0 && surIndex < mergeModels.size) {
                val mergeModel = mergeModels[surIndex]
                val mediaPlayer: MediaPlayer = mergeModel.mediaPlayer!!
                val end = mergeModel.endTime
                val start = mergeModel.startTime
                val curr = mediaPlayer.currentPosition

                val parentView = findViewById<LinearLayout>(ViewIds.ll_music_list).getChildAt(surIndex)
                val currentTextView = parentView.findViewById<TextView>(ViewIds.tv_play)
                val currentCropView = parentView.findViewById<CropView>(ViewIds.crop_view)
                // A row whose player has stopped, whether paused, done or never started, stops the
                // shared timer on this tick and is rewound to its start. The timer therefore only
                // keeps running while the tracked row is still playing.
                if (mediaPlayer.isPlaying) { // 播放中
                    // 播放到结束的时候
                    if (curr >= end) {
                        mediaPlayer.pause()
                        val parentView = findViewById<LinearLayout>(ViewIds.ll_music_list).getChildAt(surIndex)
                        val currentPlayIv = parentView.findViewById<QMUIAlphaImageButton>(ViewIds.btn_item_play)
                        currentPlayIv.setImageResource(R.mipmap.ic_play)

                        onTimerPause(false)
                        mediaPlayer.seekTo(start) // 停止后seekTo到开始的位置

                        currentTextView.text = MediaUtils.formatTime(start.toLong())
                        // The timeline takes a fraction of the whole file. For example, a start of
                        // 30000 ms in a 120000 ms file gives 0.25.
                        val pos = start.toFloat() / mediaPlayer.duration
                        currentCropView.refreshTimeLine(pos)
                    } else {
                        currentTextView.text = MediaUtils.formatTime(curr.toLong())
                        currentCropView.refreshTimeLine(curr.toFloat() / mediaPlayer.duration)
                    }
                } else {
                    onTimerPause(false)
                    mediaPlayer.seekTo(start)
                    currentTextView.text = MediaUtils.formatTime(start.toLong())
                    currentCropView.refreshTimeLine(start.toFloat() / mediaPlayer.duration)
                }
            }
        }
    }

    /**
     * Index into mergeModels of the row the tick should track, or -1 for none. It is set when a
     * row's play button is pressed and cleared by playFile.
     */
    private var surIndex = -1

    /**
     * Stops the tick by shutting down the executor. When release is false, it puts a new idle
     * executor in place so that startProgress can schedule on it later. When release is true, it
     * leaves progressService null, which is the teardown case used by onDestroy.
     */
    private fun onTimerPause(release: Boolean) {
        if (!hasStartProgress) {
            return
        }
        hasStartProgress = false
        try {
            if (progressService != null) {
                progressService!!.shutdown()
                progressService = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (!release) {
                progressService = ScheduledThreadPoolExecutor(2)
            }
        }
    }

    /**
     * The flag is set before calling onTimerPause so that call really shuts down the old executor
     * and creates a new one. onTimerPause clears the flag, so it is set again for the running
     * timer, which a later onTimerPause then stops.
     */
    private fun startProgress() {
        if (!hasStartProgress) {
            hasStartProgress = true
            onTimerPause(false)
            hasStartProgress = true
            // Fires with no initial delay and then every 50 ms, about 20 ticks a second. Each tick
            // only posts a message, so all UI work stays on the main thread.
            progressService!!.scheduleAtFixedRate({
                mHandler.sendEmptyMessage(
                    MIX_HANDLE_UPDATE_PROGRESS
                )
            }, 0, 50, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Plays a finished mix in the preview player and hands the shared timer over to it. The
     * preview's prepared listener fills in the total duration and the seek bar max.
     */
    private fun playFile(filePath: String?) {
        findViewById<QMUIAlphaImageButton>(ViewIds.btn_play).setImageResource(R.mipmap.ic_pause) // 设置为暂停按钮
        if (!hasInitPlay) {
            hasInitPlay = true
            previewPlayer.setDataSource(filePath)
        } else {
            // A MediaPlayer accepts a new data source only from its idle state, so after the first
            // file it must be reset before setDataSource.
            previewPlayer.reset()
            previewPlayer.setDataSource(filePath)
        }
        // The prepare call is synchronous and blocks the main thread until the file is ready, so
        // start can follow straight after it.
        previewPlayer.prepare() // 准备
        previewPlayer.start()
        // No row is tracked while the preview plays, so the shared timer keeps running for it.
        surIndex = -1
        startProgress()
    }

    private fun initListeners() {
        // 选择文件
        val mediaPickerResultLauncher = registerForActivityResult(MediaPickerContract()) { result: MediaPickerResult ->
            if (result.isPicker) {
                // A completed pick replaces the whole selection. The old row players are released
                // before their models are dropped, and then the rows are rebuilt from scratch.
                selectMediaModels.clear()
                selectMediaModels.addAll(result.data)
                mergeModels.forEach { it.mediaPlayer?.release() }
                mergeModels.clear()
                selectMediaModels.forEach {
                    val mergeModel = MergeModel(it)
                    mergeModels.add(mergeModel)
                }
                rebuildMergeList()
                setCropBarVisible(true)
            }
        }
        val selectLayout = findViewById<LinearLayout>(ViewIds.ll_add_music)
        selectLayout.setOnClickListener {
            PermissionUtils.requestPermission(this, object : PermissionUtils.PermissionCallback {
                override fun onGranted() {
                    // At most five audio files can be picked, and the current selection is passed
                    // in so it shows as already chosen.
                    mediaPickerResultLauncher.launch(
                        MediaPickerParameter()
                            .audio()
                            .max(5)
                            .pickerData(selectMediaModels)
                    )
                }
            }, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        }

        val playIv = findViewById<QMUIAlphaImageButton>(ViewIds.btn_play)
        playIv.setOnClickListener { // 播放预览
            // A mix needs at least two inputs. onSaveClicked runs the same check, but this one
            // stops the preview branch before isPlaying is set.
            if (mergeModels.size < 2) {
                val toast = Toast.makeText(this, "请添加至少2个音频", Toast.LENGTH_SHORT)
                toast.show()
                return@setOnClickListener
            }
            // Both the player state and the flag must show idle, because the flag is already true
            // while a preview mix is still being built and nothing is playing yet. A second press
            // during the build therefore takes the pause branch instead of starting another mix.
            if (!previewPlayer.isPlaying && !isPlaying) {
                isPlaying = true
                // Preview builds the mix file through the same path as saving. exportMix then sees
                // isPlaying is true and plays the result instead of saving it.
                onSaveClicked()
            } else {
                playIv.setImageResource(R.mipmap.ic_play)
                previewPlayer.pause()
                mHandler.sendEmptyMessage(MIX_HANDLE_INIT_PROGRESS)
                isPlaying = false
            }
        }
    }

    /**
     * Builds the top bar, turns off swipe-back, wires the listeners and the banner, and creates
     * the single preview player that the rest of the screen reuses.
     */
    override fun init() {
        val topbar = findViewById<QMUITopBarLayout>(ViewIds.top_bar)
        topbar.setTitle("音频混合")
        topbar.addLeftImageButton(
            R.mipmap.icon_back_new,
            R.id.top_bar_left_image
        ).setOnClickListener { v: View? -> onExitRequested() }
        topbar.addRightImageButton(R.mipmap.icon_save, R.id.top_bar_right_image)
            .setOnClickListener { v: View? ->
                // A save is never a preview, even while the preview plays.
                isPlaying = false
                onSaveClicked()
            }

        //在这个Activity里面取消SwipeBackLayout的滑动关闭
        val swipeTemp =
            (this.findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)
        // The check is needed because the first child of the content view is a SwipeBackLayout
        // only when the base activity has installed one.
        if (swipeTemp is SwipeBackLayout) {
            swipeTemp.setEnableSwipeBack(false)
        }

        initListeners()

        val containerLayout = findViewById<FrameLayout>(ViewIds.fl_banner)
        loadBannerAd(containerLayout)

        // 初始化播放预览
        previewPlayer = MediaPlayer()
        // Looping is off so that the completion listener fires and resets the preview controls
        // when the mix ends.
        previewPlayer.isLooping = false
        previewPlayer.setOnPreparedListener { mediaPlayer: MediaPlayer ->
            val maxDur = mediaPlayer.duration
            val durTime = findViewById<TextView>(ViewIds.tv_audio_duration)
            durTime.text = MediaUtils.formatTime(maxDur.toLong())
            val curTime = findViewById<TextView>(ViewIds.tv_played_time)
            curTime.text = "00:00"
            val curBar = findViewById<SeekBar>(ViewIds.sb_player_bar)
            curBar.max = maxDur
        }
        // When the preview finishes, the handler's reset message puts the bar, label, flag and
        // icon back to idle.
        previewPlayer.setOnCompletionListener { mHandler.sendEmptyMessage(MIX_HANDLE_INIT_PROGRESS) }
    }

    /**
     * 点击保存
     */
    private fun onSaveClicked() {
        // Gates both preview and save: there must be at least two models, and every window must be
        // at least 1000 ms long.
        if (mergeModels.size < 2) {
            val toast = Toast.makeText(this, "请添加至少2个音频", Toast.LENGTH_SHORT)
            toast.show()
            return
        }
        var checkCut = true
        // 检查最短裁剪时长
        for (i in mergeModels.indices) {
            val model = mergeModels[i]
            // Window lengths are in milliseconds. For example, start 2000 and end 2800 give 800,
            // which fails the check and shows the "at least 1 second" tip instead of mixing.
            if (model.endTime - model.startTime < 1000) {
                checkCut = false
            }
        }

        if (checkCut) {
            // Without VIP the save gate comes first; passing it mixes through
            // requestStoragePermission.
            if (AppConfig.showAd) {
                showSaveGate()
                return
            }
            requestStoragePermission()
        } else {
            showTip(
                findViewById(ViewIds.top_bar),
                "裁剪时长最短1秒钟"
            )
        }
    }

    /**
     * Paths of the trimmed temporary files, in the same order as mergeModels. They are cleared at
     * the start of each run, and exportMix reads them as its inputs.
     */
    private val tempFiles = arrayListOf<String>()

    override fun requestStoragePermission() {
        super.requestStoragePermission()
        // 延迟执行
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).post {
            PermissionUtils.requestPermission(this, object : PermissionUtils.PermissionCallback {
                override fun onGranted() {
                    showLoading("混合中")
                    tempFiles.clear()
                    // Starts the chain at the first model. Each ffmpeg run starts the next one
                    // from its finish callback, so the segments are cut one after another, never
                    // at the same time.
                    cutSegment(0)
                }
            }, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        }

    }

    /**
     * Cuts one model's trim window out of its source file and applies its volume, writing to
     * temp<index>.mp3 in the cache directory. Because the names depend only on the index, every
     * run reuses and overwrites the same files.
     */
    private fun cutSegment(index: Int) {
        val saveMusicPath = App.getContext().cachePath
        val outputPath = "$saveMusicPath/temp${index}.mp3"
        tempFiles.add(outputPath)
        val mergeModel = mergeModels[index]
        val cmdList = RxFFmpegCommandList()
        cmdList.append("-i")
        cmdList.append(mergeModel.mediaModel.path)
        cmdList.append("-ss")
        // Start and length are passed to ffmpeg in seconds with their fraction. For example,
        // startTime 2500 and endTime 7900 give "-ss 2.5" and "-t 5.4".
        cmdList.append((mergeModel.startTime / 1000.0).toString())
        cmdList.append("-t")
        cmdList.append(((mergeModel.endTime - mergeModel.startTime) / 1000.0).toString())
        cmdList.append("-af")
        // The model's volume value is passed to ffmpeg's volume filter, which scales the gain of
        // this segment only.
        cmdList.append("volume=${mergeModel.volume}")
        cmdList.append(outputPath)
        mixSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                val nextIndex = index + 1
                // When the last index finishes, every segment is on disk and the mix can start.
                // For example, with three models this runs temp0, temp1 and temp2, then exportMix.
                if (nextIndex >= mergeModels.size) {
                    exportMix()
                } else {
                    cutSegment(nextIndex)
                }
            }

            // Any failed segment ends the chain. The loading indicator is hidden and no mix is
            // built.
            override fun onError(message: String?) {
                hideLoading()
                showErrorTip(
                    findViewById(ViewIds.top_bar),
                    "音频有误或已被处理过！"
                )
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Mix-change-progress: $progress")
            }

            override fun onCancel() {
                println("Mix-change-onCancel")
            }
        }
        // Replacing mixSubscriber on each step keeps onDestroy pointed at whichever ffmpeg run is
        // current.
        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(cmdList.build())
            .subscribe(mixSubscriber!!)
    }

    private fun setCropBarVisible(visible: Boolean) {
        val cropBarView = findViewById<View>(ViewIds.space_view)
        cropBarView.visibility = if (visible) View.VISIBLE else View.INVISIBLE

        val cropBarLeftIv = findViewById<ImageView>(ViewIds.img_bar_left)
        cropBarLeftIv.visibility = if (visible) View.VISIBLE else View.INVISIBLE

        val cropBarRightIv = findViewById<ImageView>(ViewIds.img_bar_right)
        cropBarRightIv.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Mixes all the temporary segments into one mp3 in the save directory, using a generated file
     * name.
     */
    private fun exportMix() {
        val saveMusicPath = App.getContext().savePath
        val outputPath = "$saveMusicPath/${FileUtils.createFileName()}.mp3"
        val cmdList = RxFFmpegCommandList()
        // Each temporary file becomes one ffmpeg input, in list order, and amix below is told the
        // same count.
        tempFiles.forEach {
            cmdList.append("-i")
            cmdList.append("$it")
        }
        cmdList.append("-filter_complex")
        // The duration=longest option makes the output as long as the longest input. For example,
        // segments of 5.4 s and 8 s give an 8 s mix, and the shorter one falls silent after 5.4 s.
        cmdList.append("amix=inputs=${tempFiles.size}:duration=longest")
        cmdList.append("-f")
        cmdList.append("mp3")
        cmdList.append(outputPath)
        mixSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                // File deletion runs off the main thread. The UI work after it returns to the main
                // thread through runOnUiThread.
                thread {
                    tempFiles.forEach {
                        FileUtils.deleteFile(it)
                    }
                    runOnUiThread {
                        hideLoading()


                        // The same export path serves both preview and save. isPlaying is set by
                        // the play button and cleared by the save button before onSaveClicked, so
                        // here it tells the two apart. Preview keeps the file and plays it, while
                        // save deletes the earlier preview, scans the new file into the media
                        // store and closes the screen.
                        if (isPlaying) {
                            // 播放合成的文件
                            outputFilePath = outputPath
                            playFile(outputPath)
                        } else {
                            // Before the new file is scanned into the media store, the earlier
                            // preview file is deleted so it is not left behind, and the screen
                            // closes.
                            FileUtils.deleteFile(outputFilePath)
                            MediaUtils.scanFile(mContext, outputPath)

                            val toast = Toast.makeText(this@MixActivity, "已保存", Toast.LENGTH_SHORT)
                            toast.show()

                            finish()
                        }
                    }
                }
            }

            override fun onError(message: String?) {
                hideLoading()
                showErrorTip(
                    findViewById(ViewIds.top_bar),
                    "音频有误或已被处理过！"
                )
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Mix-progress: $progress")
            }

            override fun onCancel() {
                println("Mix-onCancel")
            }
        }
        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(cmdList.build())
            .subscribe(mixSubscriber!!)
    }

    /**
     * Discards every row view and builds a fresh row for each model. Each row gets its own
     * prepared MediaPlayer and listeners that capture that model and row view.
     */
    private fun rebuildMergeList() {
        findViewById<LinearLayout>(ViewIds.ll_music_list).removeAllViews()
        mergeModels.forEachIndexed { index, model ->
            val inflater = LayoutInflater.from(this)
            val musicCutView =
                inflater.inflate(R.layout.item_music, findViewById<LinearLayout>(ViewIds.ll_music_list), false)

            val cropLeftBarView = musicCutView.findViewById<ImageView>(R.id.item_img_bar_left)
            val cropRightBarView = musicCutView.findViewById<ImageView>(R.id.item_img_bar_right)
            val musicCutLayoutParams = musicCutView.layoutParams as LinearLayout.LayoutParams
            // The first row hides both side bar images, and every later row shows them. The delete
            // handler applies the same rule again after the rows shift.
            if (index == 0) {
                cropLeftBarView.visibility = View.INVISIBLE
                cropRightBarView.visibility = View.INVISIBLE
            } else {
                cropLeftBarView.visibility = View.VISIBLE
                cropRightBarView.visibility = View.VISIBLE
            }

            // A negative top margin of 15 dp pulls each row up so that it overlaps the row above
            // it.
            musicCutLayoutParams.topMargin = QMUIDisplayHelper.dpToPx(-15)
            musicCutView.layoutParams = musicCutLayoutParams
            // The refresh is posted so that CropView runs it after the row has been laid out and
            // has a size.
            musicCutView.findViewById<CropView>(ViewIds.crop_view).post {
                musicCutView.findViewById<CropView>(ViewIds.crop_view).refreshView()
            }

            val musicNameTextView = musicCutView.findViewById<TextView>(ViewIds.tv_title1)
            musicNameTextView.text = model.mediaModel.name

            val mediaPlayer = MediaPlayer()
            mediaPlayer.setDataSource(model.mediaModel.path)
            mediaPlayer.isLooping = false
            // The prepare call is synchronous, so duration is readable on this player as soon as
            // it returns.
            mediaPlayer.prepare()
            mediaPlayer.setOnPreparedListener {
                // The isPrepared guard makes this setup run once per model. The labels, the
                // CropView listener and the default end time are set only the first time.
                if (!model.isPrepared) {
                    val selectedTextView = musicCutView.findViewById<TextView>(ViewIds.tv_time1)
                    selectedTextView.text = "已选:${MediaUtils.formatTime(it.duration.toLong())}"

                    val otherTextView = musicCutView.findViewById<TextView>(ViewIds.tv_all)
                    otherTextView.text = MediaUtils.formatTime(it.duration.toLong())

                    val otherTimeTextView = musicCutView.findViewById<TextView>(ViewIds.tv_time_out_v)
                    otherTimeTextView.text = "${it.duration / 1000}s"

                    val cropView = musicCutView.findViewById<CropView>(ViewIds.crop_view)
                    cropView.setListener(it.duration, object : CropView.Listener {
                        override fun onUpdateTime(start: Int, end: Int) {
                            // The player is only seeked when the start actually moved. Dragging
                            // just the end bar leaves the playback position alone.
                            if (model.startTime != start) {
                                model.startTime = start
                                model.mediaPlayer?.seekTo(start)
                                val pos = start.toFloat() / mediaPlayer.duration
                                musicCutView.findViewById<CropView>(ViewIds.crop_view).refreshTimeLine(pos)
                            }

                            if (model.endTime != end) {
                                model.endTime = end
                            }

                            val timeTextView = musicCutView.findViewById<TextView>(ViewIds.tv_time)
                            timeTextView.text = MediaUtils.formatTime(start.toLong())

                            val timeTextViewV = musicCutView.findViewById<TextView>(ViewIds.tv_time_in_v)
                            // Integer division floors the seconds label. For example, a start of
                            // 2500 ms shows "2s".
                            timeTextViewV.text = "${(start / 1000)}s"

                            musicCutView.findViewById<TextView>(ViewIds.tv_all).text =
                                MediaUtils.formatTime(end.toLong())

                            musicCutView.findViewById<TextView>(ViewIds.tv_time_out_v).text = "${(end / 1000)}s"

                            musicCutView.findViewById<TextView>(ViewIds.tv_time1).text =
                                "已选：" + MediaUtils.formatTime((end - start).toLong())

                            musicCutView.findViewById<TextView>(ViewIds.tv_play).text =
                                MediaUtils.formatTime(mediaPlayer.currentPosition.toLong())
                        }
                    })

                    // A new row selects the whole track by default, from 0 to the full duration in
                    // milliseconds.
                    model.endTime = it.duration // 初始化，默认为最大值

                    model.isPrepared = true
                }
            }

            mediaPlayer.setOnCompletionListener {
                // 更新界面为播放状态
                musicCutView.findViewById<QMUIAlphaImageButton>(ViewIds.btn_item_play)
                    .setImageResource(R.mipmap.ic_play)
            }
            // Storing the player on the model lets the handler, the delete and play buttons,
            // onPause, onDestroy and a new pick all reach it.
            model.mediaPlayer = mediaPlayer

            musicCutView.findViewById<QMUIAlphaImageButton>(ViewIds.btn_start_minus).setOnClickListener {
                // Steps the start back by one second. If that would go below zero, the start is
                // set to 0. For example, a start of 600 ms becomes 0, not -400.
                var startTime = model.startTime - 1_000
                if (startTime >= 0) {
                    model.startTime = startTime
                    model.mediaPlayer?.seekTo(startTime)

                    musicCutView.findViewById<TextView>(ViewIds.tv_time).text =
                        MediaUtils.formatTime(startTime.toLong())
                    musicCutView.findViewById<TextView>(ViewIds.tv_time_in_v).text = "${(startTime / 1000)}s"

                    val pos = startTime.toFloat() / mediaPlayer.duration
                    musicCutView.findViewById<CropView>(ViewIds.crop_view).moveCropBar(pos, true)
                    musicCutView.findViewById<CropView>(ViewIds.crop_view).refreshTimeLine(pos)
                } else {
                    startTime = 0
                    model.startTime = startTime
                    model.mediaPlayer?.seekTo(startTime)

                    musicCutView.findViewById<TextView>(ViewIds.tv_time).text = "00:00:00"
                    musicCutView.findViewById<TextView>(ViewIds.tv_time_in_v).text = "${(startTime / 1000)}s"

                    musicCutView.findViewById<CropView>(ViewIds.crop_view).refreshTimeLine(0f)
                }

                musicCutView.findViewById<TextView>(ViewIds.tv_time1).text =
                    "已选：" + MediaUtils.formatTime((model.endTime - model.startTime).toLong())
            }
            musicCutView.findViewById<QMUIAlphaImageButton>(ViewIds.btn_start_plus).setOnClickListener {
                var startTime = model.startTime + 1_000

                // The start may only move forward while it stays before the end. For example, with
                // an end of 5000, a start of 4500 would become 5500 and is refused.
                if (startTime < model.endTime) {
                    model.startTime = startTime
                    model.mediaPlayer?.seekTo(startTime)

                    musicCutView.findViewById<TextView>(ViewIds.tv_time).text =
                        MediaUtils.formatTime(startTime.toLong())
                    musicCutView.findViewById<TextView>(ViewIds.tv_time_in_v).text = "${(startTime / 1000)}s"

                    val pos = startTime.toFloat() / mediaPlayer.duration
                    musicCutView.findViewById<CropView>(ViewIds.crop_view).moveCropBar(pos, true)
                    musicCutView.findViewById<CropView>(ViewIds.crop_view).refreshTimeLine(pos)
                }

                musicCutView.findViewById<TextView>(ViewIds.tv_time1).text =
                    "已选：" + MediaUtils.formatTime((model.endTime - model.startTime).toLong())
            }

            musicCutView.findViewById<QMUIAlphaImageButton>(ViewIds.btn_end_minus).setOnClickListener {

                val endTime = model.endTime - 1_000
                // The end may only move back while the window stays at least 1000 ms long. For
                // example, start 3000 and end 4500 would give 3500, which leaves only 500 ms, so
                // the step is refused.
                if (endTime - model.startTime >= 1000) {
                    model.endTime = endTime
                    musicCutView.findViewById<TextView>(ViewIds.tv_all).text =
                        MediaUtils.formatTime(endTime.toLong())

                    musicCutView.findViewById<TextView>(ViewIds.tv_time_out_v).text = "${(endTime / 1000)}s"

                    val pos = endTime.toFloat() / mediaPlayer.duration
                    musicCutView.findViewById<CropView>(ViewIds.crop_view).moveCropBar(pos, false)
                }

                musicCutView.findViewById<TextView>(ViewIds.tv_time1).text =
                    "已选：" + MediaUtils.formatTime((model.endTime - model.startTime).toLong())
            }

            musicCutView.findViewById<QMUIAlphaImageButton>(ViewIds.btn_end_plus).setOnClickListener {

                val endTime = model.endTime + 1_000

                // The end can grow one second at a time, but only up to the file's full duration.
                if (endTime <= mediaPlayer.duration) {
                    model.endTime = endTime
                    musicCutView.findViewById<TextView>(ViewIds.tv_all).text =
                        MediaUtils.formatTime(endTime.toLong())

                    musicCutView.findViewById<TextView>(ViewIds.tv_time_out_v).text = "${(endTime / 1000)}s"

                    val pos = endTime.toFloat() / mediaPlayer.duration
                    musicCutView.findViewById<CropView>(ViewIds.crop_view).moveCropBar(pos, false)
                }

                musicCutView.findViewById<TextView>(ViewIds.tv_time1).text =
                    "已选：" + MediaUtils.formatTime((model.endTime - model.startTime).toLong())
            }

            // Releases this row's player and removes its model and view. The side bar visibility
            // is then redone so that the new first row hides its bars.
            musicCutView.findViewById<QMUIAlphaImageButton>(ViewIds.btn_item_delete).setOnClickListener {
                val player = model.mediaPlayer
                if (player != null && player.isPlaying) {
                    player.pause()
                }
                player?.release()
                // The index is looked up at click time rather than using the captured index,
                // because earlier deletions shift positions. selectMediaModels, mergeModels, the
                // row views and the tracked surIndex are kept in step.
                val pos = mergeModels.indexOf(model)
                // Rows after the deleted one move up by one position, so a tracked index above the
                // deleted row is moved down with them.
                if (pos < surIndex) surIndex--
                selectMediaModels.removeAt(pos)
                mergeModels.removeAt(pos)

                // 移除对应的布局
                findViewById<LinearLayout>(ViewIds.ll_music_list).removeViewAt(pos)

                // 重置是否显示隐藏的按钮
                for (i in 0 until findViewById<LinearLayout>(ViewIds.ll_music_list).childCount) {
                    val v = findViewById<LinearLayout>(ViewIds.ll_music_list).getChildAt(i)
                    val cropBarLeft = v.findViewById<ImageView>(R.id.item_img_bar_left)
                    if (i == 0) {
                        cropBarLeft.visibility = View.INVISIBLE
                        v.findViewById<ImageView>(R.id.item_img_bar_right).visibility =
                            View.INVISIBLE
                    } else {
                        cropBarLeft.visibility = View.VISIBLE
                        v.findViewById<ImageView>(R.id.item_img_bar_right).visibility = View.VISIBLE
                    }

                }

                // When the last row is gone, the top crop bar images are hidden again, the reverse
                // of what a pick does.
                if (findViewById<LinearLayout>(ViewIds.ll_music_list).childCount == 0) { // 列表为空
                    setCropBarVisible(false)
                }
            }

            // Makes this row the only source playing. Every other row and the preview are paused,
            // this row becomes the one the timer tracks, and then its player is toggled between
            // play and pause.
            musicCutView.findViewById<QMUIAlphaImageButton>(ViewIds.btn_item_play).setOnClickListener {

                for (i in mergeModels.indices) {
                    val m = mergeModels[i]
                    if (m != model) {
                        val player = m.mediaPlayer
                        if (player?.isPlaying == true) {
                            player.pause()
                            // 更新界面为播放状态
                            val parentView =
                                findViewById<LinearLayout>(ViewIds.ll_music_list).getChildAt(i)
                            val currentPlayIv =
                                parentView.findViewById<QMUIAlphaImageButton>(ViewIds.btn_item_play)
                            currentPlayIv.setImageResource(R.mipmap.ic_play)
                        }
                    }
                    // This check sits inside the loop, so the preview is paused on the first pass
                    // in which it is still playing, and its timer is restarted idle.
                    if (previewPlayer.isPlaying) {
                        previewPlayer.pause()
                        onTimerPause(false)
                        findViewById<QMUIAlphaImageButton>(ViewIds.btn_play).setImageResource(R.mipmap.ic_play)
                    }

                }
                // 停止全部的合成
                if (previewPlayer.isPlaying) {
                    previewPlayer.pause()
                    findViewById<QMUIAlphaImageButton>(ViewIds.btn_play).setImageResource(R.mipmap.ic_play)
                }
                isPlaying = false

                // surIndex tells the shared timer which row to track, looked up at click time
                // because earlier deletions shift positions.
                surIndex = mergeModels.indexOf(model)
                // The timer is started before the toggle. If this press pauses the row, the next
                // tick sees a player that is not playing, stops the timer and rewinds the row.
                startProgress()
                val player = model.mediaPlayer
                if (player?.isPlaying == true) {
                    player.pause()
                    // 更新界面为播放状态
                    musicCutView.findViewById<QMUIAlphaImageButton>(ViewIds.btn_item_play)
                        .setImageResource(R.mipmap.ic_play)
                } else {
                    model.mediaPlayer?.start()
                    // 更新界面为暂停状态
                    musicCutView.findViewById<QMUIAlphaImageButton>(ViewIds.btn_item_play)
                        .setImageResource(R.mipmap.ic_pause)

                }
            }

            findViewById<LinearLayout>(ViewIds.ll_music_list).addView(musicCutView)
        }
    }

    /**
     * Stops the timer without making a new executor, drops pending handler messages so no tick
     * touches released players, releases every player, and disposes the current ffmpeg run.
     */
    override fun onDestroy() {
        super.onDestroy()
        onTimerPause(true)
        mHandler.removeCallbacksAndMessages(null)
        previewPlayer.release()
        mergeModels.forEach { it.mediaPlayer?.release() }
        if (mixSubscriber != null) {
            mixSubscriber!!.dispose()
        }
    }

    /**
     * 退出时，只删除保存的文件
     */
    override fun onExitRequested() {
        FileUtils.deleteFile(outputFilePath)
        super.onExitRequested()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_mix
    }

    /**
     * Pauses every row player and the preview when the screen leaves the foreground. The tick, if
     * it is running, notices the tracked row has stopped and halts itself.
     */
    override fun onPause() {
        super.onPause()
        for (i in mergeModels.indices) {
            val m = mergeModels[i]
            val player = m.mediaPlayer
            if (player?.isPlaying == true) {
                player.pause()
                // 更新界面为播放状态
                val parentView = findViewById<LinearLayout>(ViewIds.ll_music_list).getChildAt(i)
                val currentPlayIv = parentView.findViewById<QMUIAlphaImageButton>(ViewIds.btn_item_play)
                currentPlayIv.setImageResource(R.mipmap.ic_play)
            }
        }
        if (previewPlayer.isPlaying) {
            findViewById<QMUIAlphaImageButton>(ViewIds.btn_play).setImageResource(R.mipmap.ic_play)
            previewPlayer.pause()
            isPlaying = false
        }
    }

    /**
     * Message codes for mHandler: 0 is a 50 ms progress tick, and 1 resets the preview controls.
     */
    companion object {
        const val MIX_HANDLE_UPDATE_PROGRESS = 0
        const val MIX_HANDLE_INIT_PROGRESS = 1
    }
}
