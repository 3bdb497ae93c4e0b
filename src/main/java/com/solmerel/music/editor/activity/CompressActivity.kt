/*
 * Plays a chosen audio file, lets the user mark a time range on a CropView and a strength on a
 * seek bar, then runs ffmpeg to write that range as a resampled, re-encoded mp3. init reads the
 * MediaModel from the intent and calls preparePlayer, which wires the player and the controls.
 * CropView reports the range through onUpdateTime into startTime and endTime. While playing, a 50
 * ms executor timer sends messages to a main-thread handler, which moves the clock and timeline
 * and rewinds at endTime. Saving goes from the top-bar button through requestStoragePermission to
 * startCompress, and onDestroy tears down the timer, handler, subscription and player in turn.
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
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import com.solmerel.music.editor.App
import com.solmerel.music.editor.R
import com.solmerel.music.editor.ViewIds
import com.solmerel.music.editor.base.AppConfig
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

@SuppressLint("SetTextI18n")
class CompressActivity : BaseActivity(), CropView.Listener {

    /**
     * Shared by the controls, the handler ticks and the lifecycle callbacks, and released only in
     * onDestroy, so nothing may touch it after that.
     */
    private val player = MediaPlayer()
    /**
     * Guards the duration-dependent setup in onPrepared so it runs at most once.
     */
    private var prepared = false
    private lateinit var mediaModel: MediaModel
    /**
     * Holds the position captured by onPause only while playing; onResume seeks back to it, and it
     * stays 0 if playback never ran.
     */
    private var savedPosition = 0

    private var executor: ScheduledThreadPoolExecutor? = null
    /**
     * Tells stopTimer whether there is anything to tear down, and keeps startTimer from scheduling
     * a second task.
     */
    private var timerRunning = false
    /**
     * Both are player positions in milliseconds; endTime stays 0 until onPrepared sets it to the
     * full duration.
     */
    private var startTime = 0
    private var endTime = 0

    private fun preparePlayer() {
        player.reset()
        player.setDataSource(mediaModel.path)
        player.isLooping = false
        player.prepare()
        // Sets the clock labels and hands the duration to CropView, which then reports range
        // changes back through onUpdateTime.
        player.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(player: MediaPlayer?) {
                if (!prepared) {
                    val totalTime = MediaUtils.formatTime(this@CompressActivity.player.duration)
                    findViewById<TextView>(ViewIds.tvPlay).text = "00:00:00"
                    findViewById<TextView>(ViewIds.tvAll).text = totalTime
                    findViewById<CropView>(ViewIds.cropView).setListener(
                        this@CompressActivity.player.duration, this@CompressActivity
                    )
                    // With no range chosen yet, the whole file counts as selected.
                    endTime = this@CompressActivity.player.duration
                    prepared = true
                }
            }
        })
        player.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(player: MediaPlayer?) {
                // Only the icon changes here; the next tick sees the player stopped and rewinds it
                // to startTime.
                findViewById<QMUIAlphaImageButton>(ViewIds.btnPlay).setImageResource(R.mipmap.ic_play)
            }
        })
        findViewById<TextView>(ViewIds.tvTitle).text = mediaModel.name
        findViewById<QMUIAlphaImageButton>(ViewIds.btnPlay).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                if (player.isPlaying) {
                    findViewById<QMUIAlphaImageButton>(ViewIds.btnPlay).setImageResource(R.mipmap.ic_play)
                    player.pause()
                    // Stops the ticks, which would otherwise rewind the paused player to the start.
                    stopTimer(false)
                } else {
                    findViewById<QMUIAlphaImageButton>(ViewIds.btnPlay).setImageResource(R.mipmap.ic_pause)
                    player.start()
                    startTimer()
                }
            }
        })
        // With eight bitrates the bar runs 0 to 8, and 0 means no strength chosen, which the save
        // button rejects.
        findViewById<SeekBar>(ViewIds.sbPercent).max = bitrates.size
        findViewById<SeekBar>(ViewIds.sbPercent).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar?, progress: Int, fromUser: Boolean
            ) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                seeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                seeking = false
                // Integer division, so progress 3 of 8 shows "37%".
                findViewById<TextView>(ViewIds.tvPercent).text =
                    "${(findViewById<SeekBar>(ViewIds.sbPercent).progress * 100) / findViewById<SeekBar>(ViewIds.sbPercent).max}%"
            }
        })
    }

    private var subscriber: RxFFmpegSubscriber? = null

    private var seeking = false

    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // seeking is set while the strength bar is dragged, so ticks make no UI changes during
            // that drag.
            if (seeking) return
            val current = player.currentPosition
            // Any tick where the player is not playing, or has reached endTime, falls into the
            // reset branch. The pause button stops the ticks first, so it keeps its position.
            if (player.isPlaying && current < endTime) {
                findViewById<TextView>(ViewIds.tvPlay).text = MediaUtils.formatTime(current)
                val max = player.duration
                // For example, 30000 ms into a 120000 ms file gives 0.25 for the timeline.
                val p = current.toFloat() / max.toFloat()
                findViewById<CropView>(ViewIds.cropView).refreshTimeLine(p)
            } else {
                if (player.isPlaying) {
                    player.pause()
                }
                // Rewinds to the start of the selected range, not to 0, so the next play starts
                // from the range start.
                player.seekTo(startTime)
                findViewById<QMUIAlphaImageButton>(ViewIds.btnPlay).setImageResource(R.mipmap.ic_play)
                findViewById<TextView>(ViewIds.tvPlay).text = MediaUtils.formatTime(startTime)
                findViewById<CropView>(ViewIds.cropView).refreshTimeLine(0f)
            }
        }
    }

    /**
     * Ordered low to high; the label text is turned into an ffmpeg value by replacing " kbit/s"
     * with "k".
     */
    private val bitrates = arrayListOf(
        "16 kbit/s",
        "32 kbit/s",
        "64 kbit/s",
        "96 kbit/s",
        "128 kbit/s",
        "160 kbit/s",
        "192 kbit/s",
        "256 kbit/s"
    )

    private val sampleRates = arrayListOf(
        "48000",
        "44100",
        "32000",
        "24000",
        "22050",
        "16000",
        "12000",
        "8000"
    )

    private fun startCompress() {
        // Shifts the bar value to a list index. For example, progress 3 gives index 2, so "32000"
        // as sample rate and bitrates[5], "160 kbit/s", sent as "160k".
        val sampleRateIndex = findViewById<SeekBar>(ViewIds.sbPercent).progress - 1
        PermissionUtils.requestPermission(this, object : PermissionUtils.PermissionCallback {
            override fun onGranted() {
                showLoading("调整中")
                // Each save gets a fresh file name under the app's save path, so earlier outputs
                // stay.
                val out =
                    "${App.getContext().getSavePath()}/${FileUtils.createFileName()}.mp3"
                // Sample rates run from high to low while bitrates run from low to high,
                // so the bitrate is taken from the mirrored position.
                val commandList = RxFFmpegCommandList()
                // Times are turned from milliseconds into seconds, so a 15000 to 45000 range gives
                // -ss 15.0 and -t 30.0.
                commandList.append("-i").append(mediaModel.path).append("-ss")
                    .append((startTime / 1000.0).toString()).append("-t")
                    .append(((endTime - startTime) / 1000.0).toString()).append("-ar")
                    .append(sampleRates[sampleRateIndex]).append("-ab")
                    .append(bitrates[bitrates.size - 1 - sampleRateIndex].replace(" kbit/s", "k"))
                    .append(out)
                subscriber = object : RxFFmpegSubscriber() {
                    override fun onFinish() {
                        hideLoading()
                        // Scans the new file so other apps can find it before the screen closes.
                        MediaUtils.scanFile(mContext, out)
                        Toast.makeText(this@CompressActivity, "已保存", Toast.LENGTH_SHORT).show()
                        finish()
                    }

                    override fun onProgress(progress: Int, progressTime: Long) {
                        println("Adjust-progress: $progress")
                    }

                    override fun onCancel() {
                        println("Adjust-onCancel")
                    }

                    // Any ffmpeg failure ends up here; the loading view is hidden and the user
                    // sees a tip on the top bar.
                    override fun onError(message: String?) {
                        hideLoading()
                        showTip(
                            findViewById<QMUITopBarLayout>(ViewIds.topBar), "音频有误或已被处理过！"
                        )
                    }
                }
                // The command runs asynchronously; the subscriber is kept in a field so onDestroy
                // can dispose it.
                RxFFmpegInvoke.getInstance().runCommandRxJava(commandList.build())
                    .subscribe(subscriber)
            }
        }, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
    }

    private fun startTimer() {
        if (!timerRunning) {
            timerRunning = true
            // timerRunning must be set to true before this call, or stopTimer does nothing and
            // executor stays null for the !! below. With the flag set, stopTimer shuts down any
            // old executor and builds a new one, so there is only ever one repeating task; it
            // clears the flag, so the flag is set again for the running timer.
            stopTimer(false)
            timerRunning = true
            // No first delay and a 50 ms period. The task runs on an executor thread, so it only
            // sends a message, and the handler does the view and player work on the main thread.
            executor!!.scheduleAtFixedRate(object : Runnable {
                override fun run() {
                    handler.sendEmptyMessage(0)
                }
            }, 0, 50, TimeUnit.MILLISECONDS)
        }
    }

    // Shuts the executor down and, unless stopping for good, replaces it with a fresh one.
    private fun stopTimer(stop: Boolean) {
        if (timerRunning) {
            timerRunning = false
            try {
                if (null != executor) {
                    executor!!.shutdown()
                    // Waits out a tick being sent right now, so that none is queued after the
                    // clean-up below.
                    executor!!.awaitTermination(1, TimeUnit.SECONDS)
                    executor = null
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                if (!stop) {
                    // A fresh pool is made here so the next startTimer has an executor to schedule
                    // on.
                    executor = ScheduledThreadPoolExecutor(2)
                }
            }
            // Drops ticks already queued, so none reaches the handler after the timer stops.
            handler.removeCallbacksAndMessages(null)
        }
    }


    override fun getLayoutId(): Int {
        return R.layout.activity_compress
    }

    override fun init() {
        findViewById<QMUITopBarLayout>(ViewIds.topBar).setTitle("音频压缩")
        findViewById<QMUITopBarLayout>(ViewIds.topBar).addLeftImageButton(R.mipmap.icon_back_new, R.id.top_bar_left_image)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    finish()
                }
            })
        // The screen can't work without a model, so it closes at once; mediaModel stays
        // uninitialized and preparePlayer is never called.
        val model: MediaModel? = intent.getParcelableExtra("model")
        if (null == model) {
            finish()
            return
        }
        findViewById<QMUITopBarLayout>(ViewIds.topBar).addRightImageButton(R.mipmap.icon_save, R.id.top_bar_right_image)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Progress 0 maps to index -1, which startCompress can't use to pick a sample
                    // rate.
                    if ((findViewById<SeekBar>(ViewIds.sbPercent).progress - 1) < 0) {
                        Toast.makeText(this@CompressActivity, "请设置压缩强度", Toast.LENGTH_SHORT)
                            .show()
                        return
                    }
                    // Without ads, saving goes straight to the permission step; otherwise
                    // showSaveGate is called.
                    if (!AppConfig.showAd) {
                        requestStoragePermission()
                    } else {
                        showSaveGate()
                    }

                }
            })
        findViewById<TextView>(ViewIds.tvSize).text = model.sizeTransform
        this.mediaModel = model
        preparePlayer()
        // Turns off swipe-back only when the content root's first child is a SwipeBackLayout.
        if ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) is SwipeBackLayout) {
            ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) as (SwipeBackLayout)).setEnableSwipeBack(
                false
            )
        }
        // Deferred until the view has been attached and laid out, so CropView can size its
        // drawing.
        findViewById<CropView>(ViewIds.cropView).post(object : Runnable {
            override fun run() {
                findViewById<CropView>(ViewIds.cropView).noCropView()
                findViewById<CropView>(ViewIds.cropView).refreshView()
            }
        })
        // The banner goes into frameContainer once the rest of the screen is set up.
        loadBannerAd(findViewById<FrameLayout>(ViewIds.frameContainer))
    }

    override fun requestStoragePermission() {
        super.requestStoragePermission()
        // Posted to the top bar, so compression starts on a later main-thread pass rather than
        // inside the caller of requestStoragePermission.
        findViewById<QMUITopBarLayout>(ViewIds.topBar).post {
            startCompress()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing true shuts the executor down without replacing it. Pending handler messages and
        // the ffmpeg subscription are then dropped, so no tick or callback touches the views or
        // the released player after destroy.
        stopTimer(true)
        handler.removeCallbacksAndMessages(null)
        subscriber?.dispose()
        player.release()
    }

    override fun onPause() {
        if (player.isPlaying) {
            findViewById<QMUIAlphaImageButton>(ViewIds.btnPlay).setImageResource(R.mipmap.ic_play)
            // The position is captured before pausing so onResume can return to it.
            savedPosition = player.currentPosition
            player.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first, when savedPosition is still 0.
        player.seekTo(savedPosition)
    }

    override fun onUpdateTime(activceStart: Int, activeEnd: Int) {
        // The player seeks only when the range start moves, so changing just the end doesn't
        // interrupt the current position.
        if (startTime != activceStart) {
            this.startTime = activceStart
            player.seekTo(startTime)
        }
        if (endTime != activeEnd) {
            this.endTime = activeEnd
        }
        // The clock shows the range start after each change, matching where a rewind would place
        // the player.
        findViewById<TextView>(ViewIds.tvPlay).text = MediaUtils.formatTime(startTime)
    }
}
