/*
 * Lets the user pick up to two audio files, trim each one with a crop view and one-second step
 * buttons, preview the trimmed range, and then join the trimmed parts into one MP3. Each picked
 * file becomes a MergeModel in mergeList, which holds the row's MediaPlayer, its start and end
 * times in milliseconds, and its volume. Row i of llMusicList must always match entry i of
 * mergeList and of mediaModels. During preview, a 50 ms timer on a pool thread posts messages to
 * progressHandler, which moves the playhead shown for the row at currentIndex and stops playback
 * once it reaches that row's end time. Saving trims every clip to a cache file, one at a time
 * through FFmpeg, then joins those files with FFmpeg's concat protocol into the save folder,
 * deletes the temporary files, and opens TransformActivity.
 */
package com.solmerel.music.editor.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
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
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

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

/**
 * Screen for joining audio clips; all playback, cropping and FFmpeg work is driven from the main
 * thread, except the timer ticks and the deletion of temporary files.
 */
@SuppressLint("SetTextI18n")
class MergeActivity : BaseActivity() {

    /**
     * Picker results, kept in the same order as mergeList and passed back to the picker so the
     * current choices appear already selected.
     */
    private val mediaModels = ArrayList<MediaModel>() // 选中的音频列表
    /**
     * One model per row, in display order; its player, start time, end time and volume feed both
     * the preview and the FFmpeg commands.
     */
    private val mergeList = ArrayList<MergeModel>() // 选中的音频列表

    /**
     * Opens TransformActivity for the joined file; when that screen returns RESULT_OK, this one
     * finishes too.
     */
    private lateinit var resultLauncher: ActivityResultLauncher<Intent>
    /**
     * The FFmpeg subscriber for the step that is running now (a trim or the final join); it is
     * replaced at each step and disposed in onDestroy.
     */
    private var subscriber: RxFFmpegSubscriber? = null

    /**
     * Guard flag that makes scheduleProgressTimer and shutdownTimer safe to call again while
     * already in the state they set.
     */
    private var timerRunning = false
    private var executor: ScheduledThreadPoolExecutor? = null
    /**
     * Index of the row the progress handler updates; -1, or any index outside mergeList, makes
     * each tick do nothing.
     */
    private var currentIndex = -1

    /**
     * Calls findViewById again on every access; nothing is cached.
     */
    private val llMusicList: LinearLayout
        get() = findViewById(ViewIds.llMusicList)

    private val topBar: QMUITopBarLayout
        get() = findViewById(ViewIds.topBar)

    /**
     * Runs on the main looper, so every tick from the executor thread touches players and views
     * only on the UI thread.
     */
    private val progressHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // 防止 currentIndex 越界
            if (currentIndex < 0 || currentIndex >= mergeList.size) return

            // The player must exist here, because currentIndex is set only from a row's play
            // button, after rebuildTrackViews has attached that row's player.
            val mm = mergeList[currentIndex]
            val mp = mm.mediaPlayer!!
            val end = mm.endTime
            val start = mm.startTime
            val position = mp.currentPosition
            val child = llMusicList.getChildAt(currentIndex)

            // Example: start 2000, end 8000, duration 10000 and position 5000 give a time label of
            // 5000 ms and a timeline fraction of 0.5. The fraction is measured against the whole
            // file, not the cropped range.
            if (mp.isPlaying && position < end) {
                //刷新播放进度
                child.findViewById<TextView>(ViewIds.tvPlay).text = MediaUtils.formatTime(position.toLong())
                val per = position.toFloat() / mp.duration
                child.findViewById<CropView>(ViewIds.cropView).refreshTimeLine(per)
            } else {
                //到达结束时间或未播放时回到开始时间
                if (mp.isPlaying) {
                    // Reaching the end time pauses playback, stops the ticks (a fresh pool is kept
                    // ready for the next play), and resets the row's icon.
                    mp.pause()
                    shutdownTimer(false)
                    llMusicList.getChildAt(currentIndex).findViewById<QMUIAlphaImageButton>(ViewIds.btnPlay).setImageResource(R.mipmap.ic_play)
                }
                // This branch also runs on every tick while the player is paused and the timer is
                // still going. Each such tick seeks back to start, so the next play begins at the
                // crop start.
                mp.seekTo(start)
                child.findViewById<TextView>(ViewIds.tvPlay).text = MediaUtils.formatTime(start.toLong())
                val per = start.toFloat() / mp.duration
                child.findViewById<CropView>(ViewIds.cropView).refreshTimeLine(per)
            }
        }
    }
    override fun getLayoutId() = R.layout.activity_merge

    /**
     * Builds the top bar with back and save, registers the result launcher and the picker, and
     * turns off swipe-to-go-back. All registerForActivityResult calls happen here, during setup.
     */
    override fun init() {
        topBar.apply {
            setTitle("音频拼接")
            addLeftImageButton(R.mipmap.icon_back_new, R.id.top_bar_left_image).setOnClickListener { finish() }
            addRightImageButton(R.mipmap.icon_save, R.id.top_bar_right_image).setOnClickListener { validateAndSave() }
        }
        //回调返回
        resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK)
                finish()
        }

        // 禁用侧滑返回
        val content = findViewById<View>(android.R.id.content) as? ViewGroup
        // Swipe-back is switched off only when the content view's first child is a
        // SwipeBackLayout.
        if (content?.getChildAt(0) is SwipeBackLayout) {
            (content?.getChildAt(0) as SwipeBackLayout).setEnableSwipeBack(false)
        }

        //选择挑入的音频
        setupPickerButtons()
        // The picker and save buttons are wired before the banner is loaded into the container
        // view.
        loadBannerAd(findViewById<FrameLayout>(ViewIds.container))

    }

    // 裁剪后的临时文件路径
    private val tempPaths = ArrayList<String>()

    /**
     * The save button and the top bar's save icon both lead here; it checks the input and then
     * either asks for storage permission or calls showSaveGate.
     */
    private fun validateAndSave() {
        // Joining needs at least two clips. One clip, or none, shows a tip and stops here.
        if (mergeList.size < 2) {
            showTip(topBar, "请选择至少两个音频")
            return
        }
        //判断剪辑的时长是否正常
        var mark = true
        // The loop does not stop at the first failure, so any single clip shorter than 1000 ms
        // blocks saving. Example: 2500 to 3200 gives 700 and fails.
        for (mm in mergeList)
            if (mm.endTime - mm.startTime < 1000) {
                mark = false
            }
        if (mark) {
            // When AppConfig.showAd is false, permission is requested directly; otherwise
            // showSaveGate is called.
            if (!AppConfig.showAd)
                requestStoragePermission()
            else {
                showSaveGate()
            }
        } else {
            showTip(topBar, "裁剪时长最短1秒钟")
        }
    }

    /**
     * Calls the base implementation first, then requests the permission on a later pass of the top
     * bar's message queue. When the permission is granted, the trim chain starts at clip 0.
     */
    override fun requestStoragePermission() {
        super.requestStoragePermission()
        topBar.post {
            PermissionUtils.requestPermission(this@MergeActivity, object : PermissionUtils.PermissionCallback {
                override fun onGranted() {
                    //方案是剪辑然后合并
                    showLoading("合并中")
                    // Clearing tempPaths ensures that only this run's trimmed files are joined, in
                    // list order.
                    tempPaths.clear()
                    trimClip(0)
                }
            }, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        }
    }

    //裁剪音频
    private fun trimClip(index: Int) {
        // Trims clip `index` into cache file temp<index>.mp3, then starts the trim for the next
        // clip or, after the last one, calls concatAudio. Paths depend only on the index, so a
        // later save writes over the same files.
        val path = App.getContext().getCachePath() + "/temp$index.mp3"
        val mm = mergeList[index]
        // 用 RxFFmpegCommandList 拼指令  -ss时间 保留帧  -t 长度
        val list = RxFFmpegCommandList()
        // The command is: -i source, -ss start, -t length, -af volume=<model volume>, then the
        // output path.
        list.append("-i")
        list.append(mm.mediaModel.path)
        list.append("-ss")
        // Start and length go in seconds with their fraction: startTime 2500 and endTime 9800
        // give "-ss 2.5 -t 7.3".
        list.append((mm.startTime / 1000.0).toString())
        list.append("-t")
        list.append(((mm.endTime - mm.startTime) / 1000.0).toString())
        // The model's volume value is applied as an FFmpeg audio filter while trimming.
        list.append("-af");//音量调节
        list.append("volume=${mm.volume}");//音量调节
        list.append(path)
        subscriber = object : RxFFmpegSubscriber() {
            override fun onCancel() {
                println("Merge-change-onCancel")
            }

            // On an error the chain stops: the loading indicator is hidden, no further clips are
            // trimmed, and no join happens.
            override fun onError(message: String?) {
                hideLoading()
                showErrorTip(topBar, "音频有误或已被处理过！")
            }

            // Each clip is trimmed only after the previous one finishes, so tempPaths fills in the
            // same order as mergeList.
            override fun onFinish() {
                tempPaths.add(path)
                val i = index + 1
                if (i >= mergeList.size) {
                    concatAudio()
                } else {
                    trimClip(i)
                }
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Merge-change-progress: $progress")
            }
        }
        RxFFmpegInvoke.getInstance().runCommandRxJava(list.build()).subscribe(subscriber)
    }

    // 用 FFmpeg 的 concat 协议把裁剪后的片段直接拼接
    private fun concatAudio() {
        // 输出文件路径
        val outPath = App.getContext().getSavePath() + "/" + FileUtils.createFileName() + ".mp3"

        // 拼指令
        var source=""
        val list = RxFFmpegCommandList()
        list.append("-i")
        // Builds "concat:" followed by every temporary path plus "|", then cuts off the trailing
        // pipe. Example: temp0 and temp1 give "concat:/c/temp0.mp3|/c/temp1.mp3".
        val sb = StringBuffer("concat:")
        tempPaths.forEach {
            (sb).append(it).append("|")
        }
         //-i concat:/path/to/segment1.mp3|/path/to/segment2.mp3|/path/to/segment3.mp3
        source= sb.toString()
        source=source.substring(0,sb.length-1)
        list.append(source)
        // "-acodec copy" copies the joined audio stream without re-encoding it.
        list.append("-acodec")
        list.append("copy")
        list.append(outPath)


        subscriber = object : RxFFmpegSubscriber() {
            override fun onCancel() {
                println("Merge-onCancel")
            }

            override fun onError(message: String?) {
                // After a failed join the temporary files are still deleted, on a background
                // thread.
                thread { tempPaths.forEach { FileUtils.deleteFile(it) } }
                hideLoading()
                showErrorTip(topBar, "音频有误或已被处理过！")
            }

            // Deleting files happens off the main thread. Hiding the loading indicator and opening
            // the next screen are sent back to the UI thread.
            override fun onFinish() {
                // 清理中间文件
                thread {
                    tempPaths.forEach { FileUtils.deleteFile(it) }

                    runOnUiThread {
                        hideLoading()

                        launchTransformActivity(outPath)

                    }
                }

            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Merge-progress: $progress")
            }
        }
        RxFFmpegInvoke.getInstance().runCommandRxJava(list.build()).subscribe(subscriber)
    }

    /**
     * The timer is shut down without a replacement pool, and pending ticks are removed before the
     * players are released, so no queued message can reach a released player. The FFmpeg
     * subscriber is disposed last.
     */
    override fun onDestroy() {
        super.onDestroy()
        shutdownTimer(true)
        progressHandler.removeCallbacksAndMessages(null)
        mergeList.forEach { it.mediaPlayer?.release() }

        subscriber?.dispose()
    }

    /**
     * Playing clips are paused and their icons reset. The timer is left running, so its ticks then
     * seek those players back to their start times.
     */
    override fun onPause() {
        super.onPause()
        mergeList.forEachIndexed { index, mm ->
            //暂停正在播放的音频
            if (mm.mediaPlayer?.isPlaying == true) {
                mm.mediaPlayer?.pause()
                val child = llMusicList.getChildAt(index)
                child.findViewById<QMUIAlphaImageButton>(ViewIds.btnPlay).setImageResource(R.mipmap.ic_play)
            }
        }
    }

    private fun applyBarsVisibility(visible: Boolean) {
        // INVISIBLE hides the connector images but keeps their space in the layout.
        findViewById<View>(ViewIds.spaceView).visibility = if (visible) View.VISIBLE else View.INVISIBLE
        findViewById<View>(ViewIds.imgBarLeft).visibility = if (visible) View.VISIBLE else View.INVISIBLE
        findViewById<View>(ViewIds.imgBarRight).visibility = if (visible) View.VISIBLE else View.INVISIBLE

    }

    /**
     * Registers the picker contract and wires the pick and save buttons. It is called from init,
     * before the activity is started.
     */
    private fun setupPickerButtons() {

        // 注册选择器回调
        val launcher = registerForActivityResult(MediaPickerContract()) { result ->
            if (result.isPicker) {//结果回调
                // A new pick replaces the whole selection: the old players are released, then a
                // new model and row are built for each picked file.
                mediaModels.clear()
                mediaModels.addAll(result.data)
                mergeList.forEach { it.mediaPlayer?.release() }
                mergeList.clear()
                for (mm in mediaModels) {
                    val mode = MergeModel(mm)
                    mergeList.add(mode)
                }
                rebuildTrackViews()
                applyBarsVisibility(true)
            }
        }
        // 挑选音乐
        val btnPick = findViewById<QMUIAlphaImageButton>(ViewIds.btnPick)
        btnPick.setOnClickListener {

            // The picker opens only while fewer than two clips are listed, and it is limited to
            // two audio items.
            val canRun = mergeList.size < 2
            if (canRun) {
                PermissionUtils.requestPermission(this, object : PermissionUtils.PermissionCallback {
                    override fun onGranted() {
                        // Passing mediaModels shows the current choices as preselected in the
                        // picker.
                        launcher.launch(MediaPickerParameter().audio().max(2).pickerData(mediaModels))
                    }
                }, Manifest.permission.MANAGE_EXTERNAL_STORAGE)


            } else {
                Toast.makeText(this, "最多只能选择两个音频", Toast.LENGTH_SHORT).show()
            }

        }

        val btnSave = findViewById<QMUIAlphaImageButton>(ViewIds.btnSave)
        btnSave.setOnClickListener {
            validateAndSave()
        }
    }


    /**
     * Clears the list and adds one row per model, in order, which sets up the index match between
     * rows and mergeList.
     */
    private fun rebuildTrackViews() {
        llMusicList.removeAllViews()

        mergeList.forEachIndexed { index, mm ->
            //item加入
            val item = LayoutInflater.from(this).inflate(R.layout.item_music, llMusicList, false)
            // The first row hides its connector bars and later rows show them; the -15 dp top
            // margin makes each row overlap the one above it.
            val leftBar = item.findViewById<ImageView>(R.id.item_img_bar_left)
            val rightBar = item.findViewById<ImageView>(R.id.item_img_bar_right)
            val layoutParams = item.layoutParams as LinearLayout.LayoutParams
            if (index == 0) {
                leftBar.visibility = View.INVISIBLE
                rightBar.visibility = View.INVISIBLE
            } else {
                leftBar.visibility = View.VISIBLE
                rightBar.visibility = View.VISIBLE
            }
            layoutParams.topMargin = QMUIDisplayHelper.dpToPx(-15)
            item.layoutParams = layoutParams
            // The crop view is refreshed in a post, which runs after the row has been attached and
            // measured.
            item.findViewById<CropView>(ViewIds.cropView).post {
                item.findViewById<CropView>(ViewIds.cropView).refreshView()
            }
            //item视图初始化
            item.findViewById<TextView>(ViewIds.tvTitle1).text = mm.mediaModel.name

            //播放器对象
            val mp = MediaPlayer()
            // Each row gets its own MediaPlayer, prepared synchronously on the main thread; the
            // model keeps it for playback, trimming and release.
            mp.setDataSource(mm.mediaModel.path)
            mp.isLooping = false
            // 初始化 player并设置初始化变量
            mp.prepare()
            // The isPrepared flag stops this setup from running twice for the same model. The
            // setup fills in the length labels, attaches the crop listener, and sets endTime to
            // the full duration.
            mp.setOnPreparedListener {
                if (mm.isPrepared) {
                    return@setOnPreparedListener
                }
                item.findViewById<TextView>(ViewIds.tvTime1).text = "已选:" + MediaUtils.formatTime(it.duration.toLong())
                item.findViewById<TextView>(ViewIds.tvAll).text = MediaUtils.formatTime(it.duration.toLong())
                item.findViewById<TextView>(ViewIds.tvTimeOutV).text = (it.duration / 1000).toString() + "s"

                // The crop view reports start and end in milliseconds. A new start time seeks the
                // player and moves the timeline; a new end time is only stored.
                item.findViewById<CropView>(ViewIds.cropView).setListener(mp.duration, object : CropView.Listener {
                    override fun onUpdateTime(startTime: Int, endTime: Int) {
                        //设置开始时间,
                        if (mm.startTime != startTime) {
                            mm.startTime = startTime
                            mm.mediaPlayer?.seekTo(startTime)
                            val per = startTime.toFloat() / mp.duration
                            item.findViewById<CropView>(ViewIds.cropView).refreshTimeLine(per)
                        }
                        //设置结束时间,
                        if (mm.endTime != endTime) {
                            mm.endTime = endTime
                        }
                        val start = MediaUtils.formatTime(startTime.toLong())
                        item.findViewById<TextView>(ViewIds.tvTime).text = start
                        item.findViewById<TextView>(ViewIds.tvTimeInV).text = (startTime / 1000).toString() + "s"
                        item.findViewById<TextView>(ViewIds.tvAll).text = MediaUtils.formatTime(endTime.toLong())
                        item.findViewById<TextView>(ViewIds.tvTimeOutV).text = (endTime / 1000).toString() + "s"
                        // Example: start 2000 and end 9500 give a selected length of 7500 ms,
                        // which is formatted for the label.
                        val distence = endTime - startTime
                        val distence1 = MediaUtils.formatTime(distence.toLong())
                        item.findViewById<TextView>(ViewIds.tvTime1).text = "已选：$distence1"
                        item.findViewById<TextView>(ViewIds.tvPlay).text = MediaUtils.formatTime(mp.currentPosition.toLong())
                    }
                })
                mm.endTime = it.duration
                mm.isPrepared = true
            }
            mp.setOnCompletionListener {
                item.findViewById<QMUIAlphaImageButton>(ViewIds.btnPlay).setImageResource(R.mipmap.ic_play)
            }
            // Storing the player on the model lets the handler, the play and remove buttons,
            // onPause and onDestroy all reach it.
            mm.mediaPlayer = mp
            //开始减1秒
            val btnStartMinus = item.findViewById<QMUIAlphaImageButton>(ViewIds.btnStartMinus)
            //开始加1秒
            val btnStartPlus = item.findViewById<QMUIAlphaImageButton>(ViewIds.btnStartPlus)
            //结束减1秒
            val btnEndMinus = item.findViewById<QMUIAlphaImageButton>(ViewIds.btnEndMinus)
            //结束加1秒
            val btnEndPlus = item.findViewById<QMUIAlphaImageButton>(ViewIds.btnEndPlus)
            val btnRemove = item.findViewById<QMUIAlphaImageButton>(ViewIds.btnRemove)
            // Example: a start of 500 would become -500, so it is clamped to 0. The clamp branch
            // moves the timeline but not the crop bar.
            btnStartMinus.setOnClickListener {
                val newStart = mm.startTime - 1000
                if (newStart >= 0) {
                    mm.startTime = newStart
                    mm.mediaPlayer?.seekTo(newStart)
                    val start = MediaUtils.formatTime(newStart.toLong())
                    item.findViewById<TextView>(ViewIds.tvTime).text = start
                    item.findViewById<TextView>(ViewIds.tvTimeInV).text = (newStart / 1000).toString() + "s"
                    val per = newStart.toFloat() / mp.duration
                    item.findViewById<CropView>(ViewIds.cropView).moveCropBar(per, true)
                    item.findViewById<CropView>(ViewIds.cropView).refreshTimeLine(per)
                } else {
                    mm.startTime = 0
                    mm.mediaPlayer?.seekTo(0)
                    item.findViewById<TextView>(ViewIds.tvTime).text = "00:00:00"
                    item.findViewById<TextView>(ViewIds.tvTimeInV).text = "0s"
                    item.findViewById<CropView>(ViewIds.cropView).refreshTimeLine(0.0f)
                }
                val distence = mm.endTime - mm.startTime
                val distence1 = MediaUtils.formatTime(distence.toLong())
                item.findViewById<TextView>(ViewIds.tvTime1).text = "已选：$distence1"


            }
            // The new start must stay below the end. Example: start 8500 and end 9000 give 9500,
            // which is refused. Smaller steps can still leave a clip under a second long, and
            // validateAndSave rejects that.
            btnStartPlus.setOnClickListener {
                val newStart = mm.startTime + 1000
                if (newStart < mm.endTime) {
                    mm.startTime = newStart
                    mm.mediaPlayer?.seekTo(newStart)
                    val start = MediaUtils.formatTime(newStart.toLong())
                    item.findViewById<TextView>(ViewIds.tvTime).text = start
                    item.findViewById<TextView>(ViewIds.tvTimeInV).text = (newStart / 1000).toString() + "s"
                    val per = newStart.toFloat() / mp.duration
                    item.findViewById<CropView>(ViewIds.cropView).moveCropBar(per, true)
                    item.findViewById<CropView>(ViewIds.cropView).refreshTimeLine(per)

                }
                val distence = mm.endTime - mm.startTime
                val distence1 = MediaUtils.formatTime(distence.toLong())
                item.findViewById<TextView>(ViewIds.tvTime1).text = "已选：$distence1"
            }
            // In this handler and the next, newStart holds the new end time. A step is refused if
            // it would leave less than 1000 ms; example: start 2000 and end 3500 give 2500, which
            // is only 500 ms.
            btnEndMinus.setOnClickListener {
                val newStart = mm.endTime - 1000
                if (newStart - mm.startTime >= 1000) {
                    mm.endTime = newStart
                    item.findViewById<TextView>(ViewIds.tvAll).text = MediaUtils.formatTime(newStart.toLong())
                    item.findViewById<TextView>(ViewIds.tvTimeOutV).text = (newStart / 1000).toString() + "s"
                    val per = newStart.toFloat() / mp.duration
                    item.findViewById<CropView>(ViewIds.cropView).moveCropBar(per, false)

                }
                val distence = mm.endTime - mm.startTime
                val distence1 = MediaUtils.formatTime(distence.toLong())
                item.findViewById<TextView>(ViewIds.tvTime1).text = "已选：$distence1"
            }
            // The end can grow only up to the duration. Example: duration 10000 and end 9500 give
            // 10500, which is refused.
            btnEndPlus.setOnClickListener {
                val newStart = mm.endTime + 1000
                if (newStart <= mp.duration) {
                    mm.endTime = newStart
                    item.findViewById<TextView>(ViewIds.tvAll).text = MediaUtils.formatTime(newStart.toLong())
                    item.findViewById<TextView>(ViewIds.tvTimeOutV).text = (newStart / 1000).toString() + "s"
                    val per = newStart.toFloat() / mp.duration
                    item.findViewById<CropView>(ViewIds.cropView).moveCropBar(per, false)
                }
                val distence = mm.endTime - mm.startTime
                val distence1 = MediaUtils.formatTime(distence.toLong())
                item.findViewById<TextView>(ViewIds.tvTime1).text = "已选：$distence1"

            }

            //删除音频
            btnRemove.setOnClickListener {
                //暂停播放器
                if (mm.mediaPlayer?.isPlaying == true) {
                    mm.mediaPlayer?.pause()
                }
                // The player is released first. Then the model, the picker entry and the row are
                // removed at one shared index, and currentIndex is moved down if the removed row
                // came before it.
                mm.mediaPlayer?.release()
                // Index is looked up at click time because earlier removals shift positions; the
                // two lists, the row views and the playing index must stay aligned.
                val index = mergeList.indexOf(mm)
                if (index < currentIndex) currentIndex--
                mediaModels.removeAt(index)
                mergeList.removeAt(index)
                llMusicList.removeViewAt(index)
                //刷新bar
                for (i in 0 until llMusicList.childCount) {
                    // Connector bars are reapplied to the rows that remain, so whichever row is
                    // now first hides them.
                    val child = llMusicList.getChildAt(i)
                    val leftBar = child.findViewById<ImageView>(R.id.item_img_bar_left)
                    if (i == 0) {
                        leftBar.visibility = View.INVISIBLE
                        child.findViewById<ImageView>(R.id.item_img_bar_right).visibility = View.INVISIBLE
                    } else {
                        leftBar.visibility = View.VISIBLE
                        child.findViewById<ImageView>(R.id.item_img_bar_right).visibility = View.VISIBLE
                    }

                }
                // When no rows remain, the top-level connector images are hidden as well.
                if (llMusicList.childCount == 0) {
                    applyBarsVisibility(false)
                }
            }
            //播放 把其他的停止掉
            val btnPlay = item.findViewById<QMUIAlphaImageButton>(ViewIds.btnPlay)
            // Pauses every other playing clip, marks this row as current, makes sure the timer is
            // running, and then toggles this clip between play and pause.
            btnPlay.setOnClickListener { it ->
                mergeList.forEachIndexed { index, mm1 ->
                    if (mm1 != mm) {
                        if (mm1.mediaPlayer?.isPlaying == true) {
                            mm1.mediaPlayer?.pause()
                            llMusicList.getChildAt(index).findViewById<QMUIAlphaImageButton>(ViewIds.btnPlay).setImageResource(R.mipmap.ic_play)
                        }
                    }
                }
                // 记录当前播放项并启动进度定时器
                currentIndex = mergeList.indexOf(mm)
                // If the timer is already running, this call does nothing, so ticks keep going
                // while the clip is paused.
                scheduleProgressTimer()
                //播放或暂停当前音频
                if (mm.mediaPlayer?.isPlaying == true) {
                    mm.mediaPlayer?.pause()
                    btnPlay.setImageResource(R.mipmap.ic_play)
                } else {
                    mm.mediaPlayer?.start()
                    btnPlay.setImageResource(R.mipmap.ic_pause)
                }
            }
            llMusicList.addView(item)
        }
    }

    /**
     * Starts ticks at a fixed 50 ms rate from the pool. Each tick only sends message 0 to
     * progressHandler, which does all the work.
     */
    private fun scheduleProgressTimer() {
        if (timerRunning) {
            return
        }
        timerRunning = true
        // Replaces any old pool with a new ScheduledThreadPoolExecutor, which the next line
        // schedules on; that call clears the flag, so it is set again for the running timer.
        shutdownTimer(false)
        timerRunning = true
        // 初始化定时器，延迟 0ms 开始，每隔 50ms 执行一次
        executor!!.scheduleAtFixedRate(
            Runnable {
                // 向主线程发送消息
                progressHandler.sendEmptyMessage(0)
            }, 0, 50, TimeUnit.MILLISECONDS
        )
    }

    /**
     * Stops the pool and clears timerRunning. With shutdownHere false it installs a new two-thread
     * pool, which scheduleProgressTimer depends on; with true, executor stays null.
     */
    private fun shutdownTimer(shutdownHere: Boolean) {
        if (!timerRunning) {
            return
        }
        timerRunning = false
        try {
            executor?.shutdown()
            executor = null
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // 不是彻底关闭时换一个新的线程池
            if (!shutdownHere)
                executor = ScheduledThreadPoolExecutor(2)
        }
    }

    //跳转到转换页
    private fun launchTransformActivity(outPath: String) {
        //创建 MediaModel
        val mediaModel = MediaModel()
        // Wraps the output path in a MediaModel with type 3 and sends it as the "model" extra
        // through resultLauncher, so a RESULT_OK from TransformActivity closes this screen.
        mediaModel.path = outPath
        mediaModel.type = 3
        val intent = Intent(this@MergeActivity, TransformActivity::class.java)
        intent.putExtra("model", mediaModel)
        resultLauncher.launch(intent)
    }
}
