/*
 * Shows a three-column grid of the device's MediaStore files of the requested type, newest first,
 * and leaves tracking the selection to the grid adapter. Confirming returns the adapter's selected
 * items under DATA with RESULT_OK, while the back button finishes with no result. For audio, a
 * preview tap plays or stops the file through a single MediaPlayer, and the adapter's
 * currentPosition marks which tile is playing.
 */
package com.doris.media.picker.ui

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.doris.media.picker.model.MediaModel
import com.doris.media.picker.model.MediaPickerParameter
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import media.picker.R
import media.picker.adapter.MediaGridAdapter
import media.picker.adapter.MediaSelectListener

/** Lists the MediaStore files of the asked type in a grid and returns the pick. */
class MediaPickerActivity : AppCompatActivity(), MediaSelectListener {

    private lateinit var parameter: MediaPickerParameter
    private lateinit var adapter: MediaGridAdapter
    private var player: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_picker)
        // Falls back to a default parameter for single-pick images when the screen is launched
        // without one.
        parameter = intent.getParcelableExtra(PARAMETER) ?: MediaPickerParameter()
        val topBar = findViewById<QMUITopBarLayout>(R.id.picker_top_bar)
        // The type indexes TITLES directly: 1 image, 2 video, 3 audio; index 0 is unused.
        topBar.setTitle(TITLES[parameter.type])
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        topBar.addRightTextButton("确定", R.id.picker_confirm).setOnClickListener {
            setResult(RESULT_OK, Intent().putParcelableArrayListExtra(DATA, adapter.selectedItems))
            finish()
        }
        // The confirm listener reads this adapter, which is set before any click can arrive
        // because clicks only come after onCreate returns.
        adapter = MediaGridAdapter(parameter, this)
        adapter.setList(query())
        val recycler = findViewById<RecyclerView>(R.id.picker_recycler)
        recycler.layoutManager = GridLayoutManager(this, 3)
        recycler.adapter = adapter
    }

    private fun query(): List<MediaModel> {
        val uri = when (parameter.type) {
            3 -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            2 -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            else -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        val columns = arrayOf(
            MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DURATION
        )
        val list = ArrayList<MediaModel>()
        // Sorted by DATE_ADDED descending so the newest files come first; a null cursor leaves the
        // list empty, and use closes the cursor.
        contentResolver.query(uri, columns, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC")?.use {
            while (it.moveToNext()) {
                // Column indexes follow the columns array: 0 path, 1 display name, 2 size, 3
                // duration.
                list.add(MediaModel(it.getString(0), it.getString(1), parameter.type, it.getLong(2), it.getLong(3)))
            }
        }
        return list
    }

    /** Plays or stops an audio file; the playing tile shows the playing icon. */
    override fun onPreview(view: View, item: MediaModel) {
        if (item.type != 3) return
        val position = adapter.getItemPosition(item)
        val old = adapter.currentPosition
        // Any current playback is released first, so at most one player exists at a time.
        player?.release()
        player = null
        // Tapping the playing tile again stops it and clears the marker; for example, old 4 and
        // position 4 set currentPosition to -1 and start nothing.
        if (old == position) {
            adapter.currentPosition = -1
        } else {
            player = MediaPlayer().apply {
                setDataSource(item.path)
                prepare()
                start()
            }
            adapter.currentPosition = position
        }
        // Both the previous and the new tile are redrawn so the playing icon moves; old is -1 when
        // nothing was playing.
        if (old >= 0) adapter.notifyItemChanged(old)
        adapter.notifyItemChanged(position)
    }

    override fun onMaxReached() {
        Toast.makeText(this, "最多只能选择${parameter.max}个", Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        player?.release()
        super.onDestroy()
    }

    companion object {
        const val PARAMETER = "parameter"
        const val DATA = "data"
        private val TITLES = arrayOf("", "选择图片", "选择视频", "选择音频")
    }
}
