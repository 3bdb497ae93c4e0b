/*
 * Plays a chosen audio file and lets the user pick a start and end on a CropView. The user can
 * also add whole-second fade-in and fade-out and write the selection to a new MP3 with FFmpeg.
 * CropView reports range changes through onUpdateTime, which stores startPosition and endPosition,
 * seeks the player and resets the fade counts, whose limit is a third of the range in seconds.
 * While playing, a 50 ms scheduled tick posts to PlaybackHandler on the main thread, which moves
 * the timeline and rewinds to the start once playback reaches endPosition. validateCrop hands
 * accepted ranges to showSaveGate, and saveCroppedAudio runs when the storage permission asked for
 * in requestStoragePermission is granted, reading the same shared positions and fade counts.
 */
package com.solmerel.music.editor.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import com.solmerel.music.editor.App
import com.solmerel.music.editor.R
import com.solmerel.music.editor.ViewIds
import com.solmerel.music.editor.base.BaseActivity
import com.solmerel.music.editor.util.FileUtils
import com.solmerel.music.editor.util.MediaUtils
import com.solmerel.music.editor.util.PermissionUtils
import com.solmerel.music.editor.view.CropView
import com.doris.media.picker.model.MediaModel
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/*
 * 音频裁剪主页面
 */
@SuppressLint("SetTextI18n")
class CutActivity : BaseActivity(), CropView.Listener {
    /**
     * The one player for the screen; it is released in onDestroy, so nothing may touch it after
     * that.
     */
    private val mediaPlayer: MediaPlayer = MediaPlayer()
    /**
     * Bound to the main looper, so the view updates it makes from the timer's ticks run on the UI
     * thread.
     */
    private val handler = PlaybackHandler()
    /**
     * Position in ms taken in onPause only while playback was running, and sought to again in
     * onResume.
     */
    private var savedPosition: Int = 0
    private lateinit var audioManager: AudioManager
    /**
     * Guards the prepared-listener body so the labels and range set up there are applied once.
     */
    private var prepared = false
    /**
     * True while the volume bar is being dragged; handleMessage drops ticks for that time.
     */
    private var seeking = false
    /**
     * Selected range in milliseconds of the source file; only the prepared listener and
     * onUpdateTime set these.
     */
    private var startPosition = 0
    private var endPosition = 0
    private lateinit var mMediaModel: MediaModel
    /**
     * Null until the first startTimer; stopTimer(false) swaps in a new one and stopTimer(true)
     * leaves it null.
     */
    private var executor: ScheduledThreadPoolExecutor? = null
    private var timerRunning: Boolean = false
    /**
     * Upper bound for each fade count in whole seconds: a third of the selected range, rounded
     * down, so 10,000 ms gives 3.
     */
    private var maxFadeSeconds = 0
    private var fadeInSeconds = 0
    private var fadeOutSeconds = 0
    /**
     * Subscriber of the running ffmpeg job, held so onDestroy can dispose it.
     */
    private var conver: RxFFmpegSubscriber? = null

    /**
     * Handling the playback
     */
    private inner class PlaybackHandler : Handler(Looper.getMainLooper()) {
        /**
         * Each tick either shows the current time while playback is inside the selection, or, once
         * the player has stopped or reached endPosition, pauses it, rewinds to startPosition and
         * shows the play icon. The timeline is then drawn at position over the whole duration,
         * e.g. 30,000 of 120,000 ms gives 0.25.
         */
        override fun handleMessage(msg: Message) {
            if (seeking) {
                return
            }

            var millis = mediaPlayer.currentPosition

            if (mediaPlayer.isPlaying && millis < endPosition) {
                findViewById<TextView>(ViewIds.tv_play).text =
                    MediaUtils.formatTime(millis).toString()
            } else {
                if (mediaPlayer.isPlaying) mediaPlayer.pause()

                mediaPlayer.seekTo(startPosition)
                findViewById<QMUIAlphaImageButton>(ViewIds.qib_play)
                    .setImageResource(R.mipmap.ic_play)
                findViewById<TextView>(ViewIds.tv_play).text =
                    MediaUtils.formatTime(startPosition).toString()

                // In both branches the line ends at the selection start; a start of 0 is drawn as
                // 0f directly, without the division below.
                if (startPosition != 0) {
                    millis = startPosition
                } else {
                    findViewById<CropView>(ViewIds.crop_view).refreshTimeLine(0f)
                    return
                }
            }

            val progress = millis.toFloat() / mediaPlayer.duration
            findViewById<CropView>(ViewIds.crop_view).refreshTimeLine(progress)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_cut

    /**
     * Runs the base request, then asks for all-files access from a task posted to the top bar;
     * only a grant leads on to saveCroppedAudio.
     */
    override fun requestStoragePermission() {
        super.requestStoragePermission()
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).post {
            PermissionUtils.requestPermission(this, object :
                PermissionUtils.PermissionCallback {
                override fun onGranted() {
                    saveCroppedAudio()
                }
            }, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        }
    }

    override fun init() {
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).setTitle("音频裁剪")
        //判断传进来的音频时候为空
        val mediaModel: MediaModel? = intent.getParcelableExtra("model")
        // Closes the screen at once without a "model" extra, because the later steps read
        // mMediaModel.
        if (mediaModel == null) {
            finish()
            return
        }

        findViewById<QMUITopBarLayout>(ViewIds.top_bar).addLeftImageButton(
            R.mipmap.icon_back_new, R.id.top_bar_left_image
        ).setOnClickListener(View.OnClickListener { finish() })

        // Turns off swipe-back only when the first child of the content view is a SwipeBackLayout;
        // otherwise nothing changes.
        if ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) is
            SwipeBackLayout) {
            (((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)) as
                    SwipeBackLayout).setEnableSwipeBack(false)
        }

        findViewById<QMUITopBarLayout>(ViewIds.top_bar).addRightImageButton(
            R.mipmap.icon_save, R.id.top_bar_right_image
        ).setOnClickListener {
            //校验剪切的时间
            validateCrop()
        }
        findViewById<TextView>(ViewIds.tv_name).text =
            mediaModel.name
        // Must be set before preparePlayer, which reads its path.
        this.mMediaModel = mediaModel
        preparePlayer()
        bindFadeButtons()
        // Posted, so refreshView runs on a later pass of the main looper rather than inside init.
        findViewById<CropView>(ViewIds.crop_view)
            .post { findViewById<CropView>(ViewIds.crop_view).refreshView() }
        loadBannerAd(
            findViewById<FrameLayout>(ViewIds.fl_container)
        )

        // The volume bar maps one to one onto the music stream's steps: its max is the stream's
        // maximum and its start is the current volume.
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val originalVolume: Int = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val maxVolume: Int = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        findViewById<SeekBar>(ViewIds.sb_vol).max = maxVolume
        findViewById<SeekBar>(ViewIds.sb_vol).progress = originalVolume

        //是否开启淡入
        findViewById<CheckBox>(ViewIds.cb_fade_in).setOnCheckedChangeListener { buttonView, isChecked ->
            if (!isChecked) {
                // Unchecking zeroes the fade-in and disables both of its buttons; checking enables
                // only the add button, since the count is 0 at that point.
                fadeInSeconds = 0
                findViewById<TextView>(ViewIds.tv_time_in_v).text = "0s"
                findViewById<QMUIAlphaImageButton>(ViewIds.qib_reduce_in).isEnabled = false
                findViewById<QMUIAlphaImageButton>(ViewIds.qib_add_in).isEnabled =
                    false
            } else {
                findViewById<QMUIAlphaImageButton>(ViewIds.qib_reduce_in).isEnabled = false
                findViewById<QMUIAlphaImageButton>(ViewIds.qib_add_in).isEnabled =
                    true
            }
        }
        //是否开启淡出
        findViewById<CheckBox>(ViewIds.cb_fade_out).setOnCheckedChangeListener { buttonView, isChecked ->
            if (!isChecked) {
                // Same rules as the fade-in checkbox, applied to the fade-out count and its
                // buttons.
                fadeOutSeconds = 0
                findViewById<TextView>(ViewIds.tv_time_out_v).text = "0s"
                findViewById<QMUIAlphaImageButton>(ViewIds.qib_reduce_out).isEnabled = false
                findViewById<QMUIAlphaImageButton>(ViewIds.qib_add_out).isEnabled =
                    false
            } else {
                findViewById<QMUIAlphaImageButton>(ViewIds.qib_reduce_out).isEnabled = false
                findViewById<QMUIAlphaImageButton>(ViewIds.qib_add_out).isEnabled =
                    true
            }
        }
    }

    /**
     * 校验裁剪范围，通过后开始保存
     */
    private fun validateCrop() {
        // Refuses a save that would copy the whole file unchanged: no fades and a range still
        // spanning 0 to the full duration.
        if (fadeInSeconds == 0
            && fadeOutSeconds == 0
            && endPosition == mediaPlayer.duration
            && startPosition == 0
        ) {
            this.showTip(
                findViewById<QMUITopBarLayout>(ViewIds.top_bar),
                "未改变，无需保存"
            )
            return
        }

        // Selections under 1,000 ms are refused; 2,500 to 3,200 ms is 700 ms and stops here.
        if (endPosition - startPosition < 1000) {
            this.showTip(
                findViewById<QMUITopBarLayout>(ViewIds.top_bar),
                "裁剪时长最短1秒钟"
            )
            return
        }
        // Only ranges that pass both checks reach the inherited save step.
        showSaveGate()
    }

    /**
     * Each of the four click handlers keeps its count within 0 to maxFadeSeconds, enables the
     * opposite button and disables its own on reaching the bound; both reduce buttons start off
     * because the counts start at 0.
     */
    private fun bindFadeButtons() {
        findViewById<QMUIAlphaImageButton>(ViewIds.qib_reduce_in).isEnabled =
            false
        findViewById<QMUIAlphaImageButton>(ViewIds.qib_reduce_in).setOnClickListener {
            // Keeps the count from going below 0 even if the button is still enabled.
            if (fadeInSeconds <= 0)
                return@setOnClickListener

            fadeInSeconds--
            findViewById<TextView>(ViewIds.tv_time_in_v).text =
                "$fadeInSeconds" + "秒"
            findViewById<QMUIAlphaImageButton>(ViewIds.qib_add_in)
                .isEnabled = true
            if (fadeInSeconds == 0)
                findViewById<QMUIAlphaImageButton>(ViewIds.qib_reduce_in).isEnabled =
                    false
        }

        findViewById<QMUIAlphaImageButton>(ViewIds.qib_add_in)
            .setOnClickListener {
                if (fadeInSeconds >= maxFadeSeconds)
                    return@setOnClickListener
                fadeInSeconds++
                findViewById<TextView>(ViewIds.tv_time_in_v).text =
                    "$fadeInSeconds" + "秒"
                findViewById<QMUIAlphaImageButton>(ViewIds.qib_reduce_in).isEnabled = true
                // The count never passes maxFadeSeconds, and the add button is disabled on
                // reaching it; onUpdateTime resets the counts and enables it again whenever the
                // maximum changes.
                if (fadeInSeconds == maxFadeSeconds)
                    findViewById<QMUIAlphaImageButton>(ViewIds.qib_add_in)
                        .isEnabled = false
            }

        findViewById<QMUIAlphaImageButton>(ViewIds.qib_reduce_out).isEnabled =
            false
        findViewById<QMUIAlphaImageButton>(ViewIds.qib_reduce_out).setOnClickListener {
            if (fadeOutSeconds <= 0)
                return@setOnClickListener

            fadeOutSeconds--
            findViewById<TextView>(ViewIds.tv_time_out_v).text =
                "$fadeOutSeconds" + "秒"
            findViewById<QMUIAlphaImageButton>(ViewIds.qib_add_out)
                .isEnabled = true
            if (fadeOutSeconds == 0)
                findViewById<QMUIAlphaImageButton>(ViewIds.qib_reduce_out).isEnabled =
                    false
        }

        // Mirrors the fade-in add handler; with maxFadeSeconds 2, two clicks reach 2 and disable
        // this button.
        findViewById<QMUIAlphaImageButton>(ViewIds.qib_add_out).setOnClickListener {
            if (fadeOutSeconds >= maxFadeSeconds)
                return@setOnClickListener
            fadeOutSeconds++
            findViewById<TextView>(ViewIds.tv_time_out_v).text =
                "$fadeOutSeconds" + "秒"
            findViewById<QMUIAlphaImageButton>(ViewIds.qib_reduce_out).isEnabled = true
            if (fadeOutSeconds == maxFadeSeconds)
                findViewById<QMUIAlphaImageButton>(ViewIds.qib_add_out)
                    .isEnabled = false
        }
    }

    /**
     * Loads the file synchronously with prepare(), so duration is read from a prepared player; if
     * setDataSource or prepare throws, the exception leaves init.
     */
    private fun preparePlayer() {
        mediaPlayer.reset()
        mediaPlayer.setDataSource(mMediaModel.path)
        mediaPlayer.isLooping = false
        mediaPlayer.prepare()
        // Shows the total length, hands the duration to CropView, makes the range the whole file
        // and sets the fade limit to a third of it, e.g. 100,000 ms gives 33.
        mediaPlayer.setOnPreparedListener {
            if (!prepared) {
                val totalDurationFormat: String =
                    MediaUtils.formatTime(mediaPlayer.duration)

                findViewById<TextView>(ViewIds.tv_crop).text = "已选：$totalDurationFormat"
                findViewById<TextView>(ViewIds.tv_play).text = "00:00:00"
                findViewById<TextView>(ViewIds.tv_all).text = "全部：$totalDurationFormat"
                findViewById<TextView>(ViewIds.tv_time1).text = "00:00:00"
                findViewById<TextView>(ViewIds.tv_all).text = totalDurationFormat

                findViewById<CropView>(ViewIds.crop_view)
                    .setListener(mediaPlayer.duration, this)

                // Starting at the full duration makes validateCrop see an unchanged range until
                // CropView reports one.
                endPosition = mediaPlayer.duration
                prepared = true

                maxFadeSeconds = mediaPlayer.duration / 3000
            }
        }

        // Only the icon is reset here; if ticks are still running, the next one rewinds to
        // startPosition.
        mediaPlayer.setOnCompletionListener {
            findViewById<QMUIAlphaImageButton>(ViewIds.qib_play)
                .setImageResource(R.mipmap.ic_play)
        }

        // Resumes from wherever the player sits, which is startPosition after a tick has rewound
        // it.
        findViewById<QMUIAlphaImageButton>(ViewIds.qib_play).setOnClickListener {
            if (mediaPlayer.isPlaying) {
                findViewById<QMUIAlphaImageButton>(ViewIds.qib_play)
                    .setImageResource(R.mipmap.ic_play)
                mediaPlayer.pause()
                // Stops the ticks, which would otherwise rewind the paused player to the start.
                stopTimer(false)
            } else {
                findViewById<QMUIAlphaImageButton>(ViewIds.qib_play)
                    .setImageResource(R.mipmap.ic_pause)
                mediaPlayer.start()
                startTimer()
            }
        }

        findViewById<SeekBar>(ViewIds.sb_vol)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    // Percentage of the stream's maximum with integer division: 7 of 15 gives 700
                    // / 15 = 46%.
                    findViewById<TextView>(ViewIds.tv_vol).text =
                        "音量:${progress * 100 / findViewById<SeekBar>(ViewIds.sb_vol).max}%"
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    seeking = true
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    seeking = false
                    // The stream volume is written only when a touch ends; setting progress in
                    // code, as init does, changes just the label.
                    audioManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        findViewById<SeekBar>(ViewIds.sb_vol).progress,
                        AudioManager.FLAG_PLAY_SOUND
                    )
                }
            })
    }

    /**
     * Runs FFmpeg asynchronously; the subscriber hides the loading view and either shows an error
     * or scans the new file, shows a toast and closes the screen.
     */
    private fun saveCroppedAudio() {
        showLoading("保存中")
        //输出路径
        val outputPath: String = App.getContext().getSavePath().toString() +
                "/" + FileUtils.createFileName() + ".mp3"

        val command =
            RxFFmpegCommandList()
        // Seeking on the input starts the filters' timeline at the cut's start, where the fades
        // below are measured from.
        command.append("-ss")
        command.append((startPosition / 1000.0).toString())
        command.append("-i")
        command.append(mMediaModel.path)
        // Seconds with their fraction: a 3,200 ms to 12,700 ms selection gives 3.2 for -ss and
        // 9500 / 1000.0 = 9.5 for -t.
        val duration = (endPosition - startPosition) / 1000.0
        command.append("-t")
        command.append(duration.toString())
        command.append("-af")
        // The fade-out start is measured from the cut's own start, not the source file: with
        // duration 9.0 and fadeOutSeconds 3 it reads "afade=t=out:st=6.0:d=3". The fade-in is
        // left out when it is 0, since afade reads d=0 as unset and fades in over its default
        // length; a zero fade-out still emits d=0, which starts at the cut's end.
        command.append((if (fadeInSeconds > 0) "afade=t=in:ss=0:d=$fadeInSeconds," else "") + "afade=t=out:st=" +
                (duration - fadeOutSeconds) +
                ":d=" + fadeOutSeconds)
        // The output path goes last, after the filter, as the file ffmpeg writes under a generated
        // name in the app's save folder.
        command.append(outputPath)
        conver =
            object : RxFFmpegSubscriber() {
                override fun onError(message: String?) {
                    hideLoading()
                    this@CutActivity.showErrorTip(
                        findViewById<QMUITopBarLayout>(ViewIds.top_bar),
                        "音频有误或已被处理过！"
                    )
                }

                override fun onFinish() {
                    hideLoading()
                    MediaUtils.scanFile(
                        mContext, outputPath
                    )
                    Toast.makeText(
                        this@CutActivity,
                        "已保存", Toast.LENGTH_SHORT
                    ).show()
                    finish()
                }

                override fun onProgress(progress: Int, progressTime: Long) {
                    println("Speed-Change-Tone-progress: $progress")
                }

                override fun onCancel() {
                    println("Speed-Change-Tone-onCancel")
                }
            }

        RxFFmpegInvoke.getInstance().runCommandRxJava(
            command.build()
        ).subscribe(conver)

    }

    override fun onPause() {
        if (mediaPlayer.isPlaying) {

            findViewById<QMUIAlphaImageButton>(ViewIds.qib_play)
                .setImageResource(R.mipmap.ic_play)
            savedPosition = mediaPlayer.currentPosition
            mediaPlayer.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Seeks on every resume, including the first, where savedPosition is still 0.
        mediaPlayer.seekTo(savedPosition)
    }

    /**
     * Start media timer
     */
    private fun startTimer() {
        if (!timerRunning) {
            timerRunning = true
            // Called with false, so stopTimer replaces the executor with a fresh one; timerRunning
            // is set first because stopTimer only acts while it is true. Without this the executor
            // is still null and the !! below throws. stopTimer clears the flag, so it is set again
            // for the running timer.
            stopTimer(false)
            timerRunning = true

            // Ticks start at once and repeat every 50 ms; the executor only posts a message, so
            // all view work stays on the main thread through handler.
            executor!!.scheduleAtFixedRate(
                { handler.sendEmptyMessage(0) },
                0, 50, TimeUnit.MILLISECONDS
            )
        }
    }

    /**
     * Stop media timer
     */
    private fun stopTimer(destroy: Boolean) {
        // Does nothing when no timer runs; a shut-down executor cannot schedule again, which is
        // why destroy false replaces it with a new two-thread one.
        if (timerRunning) {
            timerRunning = false
            try {
                executor?.let {
                    it.shutdown()
                    // Waits out a tick being sent right now, so that none is queued after the
                    // clean-up below.
                    it.awaitTermination(1, TimeUnit.SECONDS)
                    executor = null
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                if (!destroy)
                    executor = ScheduledThreadPoolExecutor(2)
            }
            // Removes ticks already queued on the handler so none runs after the stop.
            handler.removeCallbacksAndMessages(null)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ticks are stopped before the player is released, since each tick reads mediaPlayer.
        stopTimer(true)
        mediaPlayer.release()
        conver?.apply { dispose() }
    }

    /**
     * Occurs on update start/end time
     */
    override fun onUpdateTime(start: Int, end: Int) {
        // Only a changed start seeks the player and moves the timeline; dragging just the end
        // handle leaves playback where it is.
        if (startPosition != start) {
            startPosition = start
            mediaPlayer.seekTo(startPosition)
            val progress = startPosition.toFloat() / mediaPlayer.duration
            findViewById<CropView>(ViewIds.crop_view)
                .refreshTimeLine(progress)
            findViewById<TextView>(ViewIds.tv_time1).text =
                MediaUtils.formatTime(start).toString()
        }

        if (endPosition != end) {
            endPosition = end
        }

        findViewById<TextView>(ViewIds.tv_crop).text =
            "已选：" + MediaUtils.formatTime(endPosition - startPosition)
        findViewById<TextView>(ViewIds.tv_play).text =
            MediaUtils.formatTime(startPosition).toString()

        // Any range report resets both fades, because the old counts may exceed the new limit:
        // 10,000 ms allows 3 s each, 5,000 ms only 1.
        maxFadeSeconds = (end - start) / 3000
        fadeInSeconds = 0
        fadeOutSeconds = 0
        findViewById<TextView>(ViewIds.tv_time_in_v).text =
            fadeInSeconds.toString() + "秒"
        findViewById<TextView>(ViewIds.tv_time_out_v).text =
            "$fadeOutSeconds" + "秒"
        findViewById<QMUIAlphaImageButton>(ViewIds.qib_reduce_in).isEnabled = false
        findViewById<QMUIAlphaImageButton>(ViewIds.qib_reduce_out).isEnabled =
            false
        // Add buttons come back only for fades whose checkbox is ticked; reduce buttons stay off
        // because both counts are now 0.
        findViewById<QMUIAlphaImageButton>(ViewIds.qib_add_in).isEnabled =
            findViewById<CheckBox>(ViewIds.cb_fade_in).isChecked
        findViewById<QMUIAlphaImageButton>(ViewIds.qib_add_out).isEnabled =
            findViewById<CheckBox>(ViewIds.cb_fade_out).isChecked
    }
}
