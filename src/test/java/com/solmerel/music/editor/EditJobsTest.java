/*
 * Robolectric tests of the editing screens: cut, speed, compress and format change, plus
 * extraction from video and the media picker. setUp grants storage, starts tracking media players
 * and sets the static AppConfig ad flags, so a value one test changes does not carry into the
 * next. open builds a screen with a MediaModel extra, fires the player's prepared event and idles
 * the main looper. save taps the top bar's right image. Output files are checked through probe for
 * duration, sample rate and bit rate, and through loudness, which runs ffmpeg's volumedetect
 * filter via TestSupport.run.
 */
package com.solmerel.music.editor;

import static com.solmerel.music.editor.TestSupport.className;
import static com.solmerel.music.editor.TestSupport.dialogText;
import static com.solmerel.music.editor.TestSupport.nextStarted;
import static com.solmerel.music.editor.TestSupport.probe;
import static com.solmerel.music.editor.TestSupport.saved;
import static com.solmerel.music.editor.TestSupport.tone;
import static com.solmerel.music.editor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.doris.media.picker.model.MediaModel;
import com.doris.media.picker.model.MediaPickerParameter;
import com.doris.media.picker.result.MediaPickerResult;
import com.doris.media.picker.result.contract.MediaPickerContract;
import com.doris.media.picker.ui.MediaPickerActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.solmerel.music.editor.activity.CompressActivity;
import com.solmerel.music.editor.activity.CutActivity;
import com.solmerel.music.editor.activity.MainActivity;
import com.solmerel.music.editor.activity.SpeedActivity;
import com.solmerel.music.editor.activity.TransformActivity;
import com.solmerel.music.editor.base.AppConfig;
import com.solmerel.music.editor.loginAndVip.ui.VipDialog;
import com.solmerel.music.editor.view.CropView;
import com.solmerel.music.editor.view.VoiceView;

import media.picker.adapter.MediaGridAdapter;
import media.picker.adapter.MediaSelectListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EditJobsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.grantStorage();
        TestSupport.trackPlayers();
        AppConfig.showAd = true;
        AppConfig.skipAd = false;
    }

    static <T extends Activity> T open(Class<T> cls, MediaModel model) {
        Intent intent = new Intent(TestSupport.app(), cls).putExtra("model", model);
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        // The prepared event is fired and the looper idled inside open, so the screen's start-up
        // work has run before the caller touches it.
        TestSupport.firePrepared();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void save(Activity activity) {
        // top_bar_right_image is the save action on each editing screen used here. Idling runs the
        // click's posted work, but the output can finish later, which is why tests wait on
        // isFinishing.
        activity.findViewById(R.id.top_bar_right_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static double seconds(File file) throws Exception {
        // probe returns text, which is parsed as seconds; for example "3.000000" gives 3.0.
        return Double.parseDouble(probe(file.getPath(), "duration"));
    }

    @Test
    public void cutSavesTheChosenRangeWithAFadeForAVip() throws Exception {
        // A VIP login lets the save go straight through; the non-VIP test shows the gate that
        // appears otherwise.
        TestSupport.loginVip(true);
        CutActivity cut = open(CutActivity.class, tone("a.mp3", 6));
        // onUpdateTime is called directly, in milliseconds. Selecting 1000 to 4000 of the 6 s tone
        // should give a 3 s file.
        cut.onUpdateTime(1000, 4000);
        ((CheckBox) cut.findViewById(R.id.cb_fade_in)).setChecked(true);
        // With the fade-in box ticked, this tap lengthens the fade-in.
        cut.findViewById(R.id.qib_add_in).performClick();
        save(cut);
        waitFor(cut::isFinishing);
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        assertEquals(1, saved().length);
        assertEquals(3.0, seconds(saved()[0]), 0.2);
        // The 0.3 s at the start must be more than 6 dB quieter than the 0.3 s from 1.5 s on; that
        // is how the fade is detected.
        assertTrue(loudness(saved()[0], 0.05) < loudness(saved()[0], 1.5) - 6);
    }

    /** Mean loudness in dB of the 0.3 s from the given second on. */
    private static double loudness(File file, double from) throws Exception {
        // ffmpeg seeks to from, decodes 0.3 s, measures it with volumedetect and discards the
        // audio through the null muxer.
        String out = TestSupport.run("ffmpeg", "-ss", String.valueOf(from), "-t", "0.3", "-i", file.getPath(), "-af", "volumedetect", "-f", "null", "-");
        // (?s) lets .* span lines, so the whole output collapses to the number; for example
        // "mean_volume: -20.5 dB" gives -20.5. Output without that line leaves the full text, and
        // parseDouble throws.
        return Double.parseDouble(out.replaceAll("(?s).*mean_volume: (\\S+) dB.*", "$1"));
    }

    @Test
    public void cutKeepsTheSelectionWithItsFractionAndNoUnaskedFade() throws Exception {
        TestSupport.loginVip(true);
        CutActivity cut = open(CutActivity.class, tone("a.mp3", 6));
        // 2500 to 5000 ms gives a fractional length, expected as 2.5 s within 0.1 s.
        cut.onUpdateTime(2500, 5000);
        save(cut);
        waitFor(cut::isFinishing);
        assertEquals(2.5, seconds(saved()[0]), 0.1);
        // Loudness near the start and near the end stays within 3 dB of the middle, so no fade was
        // added without being asked for.
        assertEquals(loudness(saved()[0], 1.0), loudness(saved()[0], 0.05), 3.0);
        assertEquals(loudness(saved()[0], 1.0), loudness(saved()[0], 2.1), 3.0);
    }

    @Test
    public void cutFadesStayWithinTheirMaximum() throws Exception {
        // This test only moves the fade controls and never saves, so no VIP login is set.
        CutActivity cut = open(CutActivity.class, tone("a.mp3", 6));
        ((CheckBox) cut.findViewById(R.id.cb_fade_in)).setChecked(true);
        View add = cut.findViewById(R.id.qib_add_in);
        // The fade's limit follows the range length. At 2 s, one tap still shows 0 seconds; at 3
        // s, one tap reaches the limit and disables add; widening the range to 6 s enables add
        // again.
        cut.onUpdateTime(0, 2000);
        add.performClick();
        assertEquals("0秒", ((TextView) cut.findViewById(R.id.tv_time_in_v)).getText().toString());
        cut.onUpdateTime(0, 3000);
        add.performClick();
        assertFalse(add.isEnabled());
        cut.onUpdateTime(0, 6000);
        assertTrue(add.isEnabled());
    }

    /**
     * Only a DOWN and a MOVE of dx pixels are sent, both at time 0 and with no UP; the assertions
     * show this is enough to move a handle.
     */
    private static void drag(View handle, float dx) {
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, dx, 0, 0));
    }

    @Test
    public void aNewDurationResetsTheCropStartAndTheWaveformDrawsAtAnySize() throws Exception {
        CutActivity cut = open(CutActivity.class, tone("a.mp3", 6));
        CropView crop = cut.findViewById(R.id.crop_view);
        TextView played = cut.findViewById(R.id.tv_play);
        // Dragging the left handle 60 px moves the start, so the play time is no longer zero.
        drag(crop.findViewById(R.id.iv_crop_left), 60);
        assertFalse(played.getText().toString().equals("00:00:00"));
        // setListener with a new duration of 3000 resets the crop start, so a small drag of the
        // right handle afterwards shows the play time back at zero.
        crop.setListener(3000, null);
        drag(crop.findViewById(R.id.iv_crop_right), -5);
        assertEquals("00:00:00", played.getText().toString());

        // The waveform view is drawn once at 100x16 and once at 400x60 on the same canvas; the
        // check passes as long as neither draw throws.
        VoiceView wave = new VoiceView(cut, Robolectric.buildAttributeSet().build());
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 60, Bitmap.Config.ARGB_8888));
        wave.layout(0, 0, 100, 16);
        wave.draw(canvas);
        wave.layout(0, 0, 400, 60);
        wave.draw(canvas);
    }

    @Test
    public void pausedPlayKeepsItsPlaceAndClosingStopsTheTimerAndReleasesThePlayer() throws Exception {
        // Counts the live timer threads before any screen opens, as the baseline that each pause
        // and each close must return to.
        long idle = TestSupport.timerThreads();
        MediaModel model = tone("a.mp3", 6);
        // The same play, pause, resume and close sequence runs for three screens; only the cut
        // screen uses a different play button id.
        for (Class<? extends Activity> cls : Arrays.asList(CutActivity.class, CompressActivity.class, TransformActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls,
                    new Intent(TestSupport.app(), cls).putExtra("model", model)).setup();
            TestSupport.firePrepared();
            // The newest tracked player belongs to the screen just built.
            ShadowMediaPlayer player = TestSupport.players.get(TestSupport.players.size() - 1);
            View play = controller.get().findViewById(cls == CutActivity.class ? R.id.qib_play : R.id.btn_item_play);
            play.performClick();
            // Half a second of main-looper time lets playback advance, so the second tap pauses it
            // at a position above zero.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            play.performClick();
            int paused = player.getCurrentPositionRaw();
            assertTrue(paused > 0);
            // Once paused, the timer threads must drop back to the baseline, and the position must
            // stay where the pause left it.
            waitFor(() -> TestSupport.timerThreads() <= idle);
            assertEquals(paused, player.getCurrentPositionRaw());
            // Playback resumes before the screen is paused, stopped and destroyed, so closing is
            // tested while the audio is playing. The player must end in END, the state that
            // follows a release.
            play.performClick();
            controller.pause().stop().destroy();
            waitFor(() -> TestSupport.timerThreads() <= idle);
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }
    }

    @Test
    public void cutRefusesAnUnchangedOrTooShortRange() throws Exception {
        TestSupport.loginVip(true);
        CutActivity cut = open(CutActivity.class, tone("a.mp3", 4));
        // Saving the untouched range gets the unchanged message. 1000 to 1800 ms is 0.8 s, below
        // the 1 s minimum. Neither attempt writes a file.
        save(cut);
        assertTrue(dialogText().contains("未改变，无需保存"));
        cut.onUpdateTime(1000, 1800);
        save(cut);
        assertTrue(dialogText().contains("裁剪时长最短1秒钟"));
        assertEquals(0, saved().length);
    }

    @Test
    public void aNonVipMeetsTheGateAndTheAdThatNeverFillsSavesNothing() throws Exception {
        // A non-VIP save opens VipDialog. Its showAd button starts an ad load that ends in the
        // load-failed text, and the screen stays open with nothing saved.
        TestSupport.loginVip(false);
        CutActivity cut = open(CutActivity.class, tone("a.mp3", 4));
        cut.onUpdateTime(1000, 3000);
        save(cut);
        assertTrue(ShadowDialog.getLatestDialog() instanceof VipDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.showAd).performClick();
        waitFor(() -> dialogText().contains("广告加载失败"));
        assertFalse(cut.isFinishing());
        assertEquals(0, saved().length);
    }

    @Test
    public void speedChangesTheTempo() throws Exception {
        TestSupport.loginVip(true);
        SpeedActivity speed = open(SpeedActivity.class, tone("a.mp3", 6));
        // Saving without touching the speed control turns the 6 s tone into about 4 s, so the
        // default tempo is 6 / 4 = 1.5 times.
        save(speed);
        waitFor(speed::isFinishing);
        assertEquals(4.0, seconds(saved()[0]), 0.2);
    }

    @Test
    public void compressNeedsAStrengthThenUsesItsRatePair() throws Exception {
        TestSupport.loginVip(true);
        CompressActivity compress = open(CompressActivity.class, tone("a.mp3", 3));
        // With the strength bar untouched, the save is refused with a toast and no file is
        // written.
        save(compress);
        assertEquals("请设置压缩强度", ShadowToast.getTextOfLatestToast());
        SeekBar bar = compress.findViewById(R.id.sbPercent);
        // At the bar's maximum the output uses 8000 Hz and a bit rate of at most 16000 bit/s.
        bar.setProgress(bar.getMax());
        save(compress);
        waitFor(compress::isFinishing);
        File out = saved()[0];
        assertEquals("8000", probe(out.getPath(), "sample_rate"));
        assertTrue(Integer.parseInt(probe(out.getPath(), "bit_rate")) <= 16000);

        // A second screen at strength 7 must also save, giving two files in all.
        CompressActivity seventh = open(CompressActivity.class, tone("b.mp3", 3));
        ((SeekBar) seventh.findViewById(R.id.sbPercent)).setProgress(7);
        save(seventh);
        waitFor(seventh::isFinishing);
        assertEquals(2, saved().length);
    }

    private static void extract(MainActivity main, MediaModel video) {
        // Taps extract, checks that the media picker was started, then answers that picker intent
        // with RESULT_OK carrying the one video under MediaPickerActivity.DATA.
        main.findViewById(R.id.btnExtract).performClick();
        Intent picker = nextStarted(main);
        assertEquals(MediaPickerActivity.class.getName(), className(picker));
        ArrayList<MediaModel> data = new ArrayList<>();
        data.add(video);
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(MediaPickerActivity.DATA, data));
    }

    @Test
    public void extractWritesTheVideosAudioOrShowsItsError() throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("video").toFile();
        File video = new File(dir, "v.mp4");
        // Builds a 3 s test video from ffmpeg's lavfi sources: a 64x64 pattern at 10 fps and a
        // sine tone. -shortest cuts it to the shorter stream, with MPEG-4 video and AAC audio.
        TestSupport.run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=3:size=64x64:rate=10",
                "-f", "lavfi", "-i", "sine=duration=3", "-shortest", "-c:v", "mpeg4", "-c:a", "aac", video.getPath());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        extract(main, TestSupport.known(video.getPath(), 2));
        waitFor(() -> "已保存".equals(ShadowToast.getTextOfLatestToast()));
        // The extracted audio lands as a single .mp3 in the app's cache path and keeps the video's
        // 3 s length.
        File[] mp3 = new File(TestSupport.app().getCachePath()).listFiles((d, n) -> n.endsWith(".mp3"));
        assertEquals(1, mp3.length);
        assertEquals(3.0, seconds(mp3[0]), 0.2);

        // A text file named as .mp4 makes extraction end in the error dialog instead.
        File broken = new File(dir, "broken.mp4");
        java.nio.file.Files.write(broken.toPath(), "not a video".getBytes());
        extract(main, new MediaModel(broken.getPath(), "broken.mp4", 2, 11, 3000));
        waitFor(() -> dialogText().contains("音频有误或已被处理过！"));
    }

    @Test
    public void pickerKeepsToItsMaxAndReturnsThePick() throws Exception {
        // The static file list is cleared so entries from other tests do not appear. Three 2 s
        // tones are added, and the provider is registered under the "media" authority.
        FakeMediaStore.files.clear();
        for (String name : new String[]{"a.mp3", "b.mp3", "c.mp3"}) FakeMediaStore.files.add(tone(name, 2));
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        // max(2) caps the selection, so the third tap is refused with the limit toast.
        Intent intent = new Intent(TestSupport.app(), MediaPickerActivity.class)
                .putExtra(MediaPickerActivity.PARAMETER, new MediaPickerParameter().audio().max(2));
        MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = picker.findViewById(R.id.picker_recycler);
        for (int i = 0; i < 3; i++) {
            grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.v_select).performClick();
        }
        assertEquals("最多只能选择2个", ShadowToast.getTextOfLatestToast());
        picker.findViewById(R.id.picker_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result is parsed as a caller would parse it: the paths must be the first two files,
        // in order. A cancelled result with no intent parses as no pick.
        MediaPickerResult result = new MediaPickerContract().parseResult(Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(java.util.Arrays.asList(FakeMediaStore.files.get(0).getPath(), FakeMediaStore.files.get(1).getPath()),
                result.getPathData());
        assertFalse(new MediaPickerContract().parseResult(Activity.RESULT_CANCELED, null).isPicker());
    }

    @Test
    public void aRecycledPickerTileDropsTheAudioMarks() throws Exception {
        MediaPickerParameter parameter = new MediaPickerParameter();
        // Setting an audio icon colour gives audio tiles a tint on iv_media. The test binds the
        // audio item and then a non-audio item to the same holder, and expects both the tint and
        // the type icon to be gone.
        parameter.audioIconColorRes = android.R.color.black;
        MediaGridAdapter adapter = new MediaGridAdapter(parameter, new MediaSelectListener() {
            public void onPreview(View view, MediaModel item) {}

            public void onMaxReached() {}
        });
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(screen);
        grid.setLayoutManager(new GridLayoutManager(screen, 3));
        grid.setAdapter(adapter);
        adapter.setList(Arrays.asList(tone("a.mp3", 1), new MediaModel("/none.png", "none.png", 1, 1, 0)));
        // One holder is created and then bound twice, which copies how a RecyclerView reuses a
        // tile for another item.
        BaseViewHolder holder = adapter.onCreateViewHolder(grid, 0);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        assertEquals(null, ((ImageView) holder.getView(R.id.iv_media)).getColorFilter());
        assertEquals(View.GONE, holder.getView(R.id.iv_type).getVisibility());
    }
}
