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
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.doris.media.picker.model.MediaModel;
import com.doris.media.picker.model.MediaPickerParameter;
import com.doris.media.picker.result.MediaPickerResult;
import com.doris.media.picker.result.contract.MediaPickerContract;
import com.doris.media.picker.ui.MediaPickerActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.solmerel.music.editor.activity.CompressActivity;
import com.solmerel.music.editor.activity.CutActivity;
import com.solmerel.music.editor.activity.MainActivity;
import com.solmerel.music.editor.activity.SpeedActivity;
import com.solmerel.music.editor.base.AppConfig;
import com.solmerel.music.editor.loginAndVip.ui.VipDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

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
        TestSupport.firePrepared();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void save(Activity activity) {
        activity.findViewById(R.id.top_bar_right_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static double seconds(File file) throws Exception {
        return Double.parseDouble(probe(file.getPath(), "duration"));
    }

    @Test
    public void cutSavesTheChosenRangeWithAFadeForAVip() throws Exception {
        TestSupport.loginVip(true);
        CutActivity cut = open(CutActivity.class, tone("a.mp3", 6));
        cut.onUpdateTime(1000, 4000);
        ((CheckBox) cut.findViewById(R.id.cb_fade_in)).setChecked(true);
        cut.findViewById(R.id.qib_add_in).performClick();
        save(cut);
        waitFor(cut::isFinishing);
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        assertEquals(1, saved().length);
        assertEquals(3.0, seconds(saved()[0]), 0.2);
    }

    @Test
    public void cutRefusesAnUnchangedOrTooShortRange() throws Exception {
        TestSupport.loginVip(true);
        CutActivity cut = open(CutActivity.class, tone("a.mp3", 4));
        save(cut);
        assertTrue(dialogText().contains("未改变，无需保存"));
        cut.onUpdateTime(1000, 1800);
        save(cut);
        assertTrue(dialogText().contains("裁剪时长最短1秒钟"));
        assertEquals(0, saved().length);
    }

    @Test
    public void aNonVipMeetsTheGateAndTheAdThatNeverFillsSavesNothing() throws Exception {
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
        save(speed);
        waitFor(speed::isFinishing);
        assertEquals(4.0, seconds(saved()[0]), 0.2);
    }

    @Test
    public void compressNeedsAStrengthThenUsesItsRatePair() throws Exception {
        TestSupport.loginVip(true);
        CompressActivity compress = open(CompressActivity.class, tone("a.mp3", 3));
        save(compress);
        assertEquals("请设置压缩强度", ShadowToast.getTextOfLatestToast());
        SeekBar bar = compress.findViewById(R.id.sbPercent);
        bar.setProgress(bar.getMax());
        save(compress);
        waitFor(compress::isFinishing);
        File out = saved()[0];
        assertEquals("8000", probe(out.getPath(), "sample_rate"));
        assertTrue(Integer.parseInt(probe(out.getPath(), "bit_rate")) <= 16000);
    }

    private static void extract(MainActivity main, MediaModel video) {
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
        TestSupport.run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=3:size=64x64:rate=10",
                "-f", "lavfi", "-i", "sine=duration=3", "-shortest", "-c:v", "mpeg4", "-c:a", "aac", video.getPath());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        extract(main, TestSupport.known(video.getPath(), 2));
        waitFor(() -> "已保存".equals(ShadowToast.getTextOfLatestToast()));
        File[] mp3 = new File(TestSupport.app().getCachePath()).listFiles((d, n) -> n.endsWith(".mp3"));
        assertEquals(1, mp3.length);
        assertEquals(3.0, seconds(mp3[0]), 0.2);

        File broken = new File(dir, "broken.mp4");
        java.nio.file.Files.write(broken.toPath(), "not a video".getBytes());
        extract(main, new MediaModel(broken.getPath(), "broken.mp4", 2, 11, 3000));
        waitFor(() -> dialogText().contains("音频有误或已被处理过！"));
    }

    @Test
    public void pickerKeepsToItsMaxAndReturnsThePick() throws Exception {
        FakeMediaStore.files.clear();
        for (String name : new String[]{"a.mp3", "b.mp3", "c.mp3"}) FakeMediaStore.files.add(tone(name, 2));
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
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
        MediaPickerResult result = new MediaPickerContract().parseResult(Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(java.util.Arrays.asList(FakeMediaStore.files.get(0).getPath(), FakeMediaStore.files.get(1).getPath()),
                result.getPathData());
        assertFalse(new MediaPickerContract().parseResult(Activity.RESULT_CANCELED, null).isPicker());
    }
}
