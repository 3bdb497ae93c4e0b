/*
 * Drives the merge and mix screens under Robolectric, from picking tones made by ffmpeg to
 * checking the saved files with ffprobe. Each test builds a screen, feeds clips through a faked
 * picker result, taps row and save buttons, then checks dialogs, toasts, output lengths and the
 * states of the tracked shadow players. setUp resets the shared static state first, so
 * TestSupport.players counts from zero and the save folder starts empty. Player indices follow
 * creation order: on the mix screen index 0 is the preview player and the rows' players follow it.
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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.doris.media.picker.model.MediaModel;
import com.doris.media.picker.ui.MediaPickerActivity;
import com.solmerel.music.editor.activity.MergeActivity;
import com.solmerel.music.editor.activity.MixActivity;
import com.solmerel.music.editor.activity.TransformActivity;
import com.solmerel.music.editor.base.AppConfig;
import com.solmerel.music.editor.loginAndVip.ui.VipDialog;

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
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MergeMixTest {

    @Before
    public void setUp() throws Exception {
        // Each call makes a fresh temporary external-storage folder, so saved() sees only what
        // this test writes.
        TestSupport.grantStorage();
        TestSupport.trackPlayers();
        // Both flags are static. Logging in as VIP here lets saves pass the gate that
        // aNonVipMeetsTheGateBeforeMixing closes again.
        AppConfig.showAd = true;
        TestSupport.loginVip(true);
    }

    /** Picks the clips through the screen's add button and the picker. */
    private static void pick(Activity screen, int addButton, MediaModel... clips) {
        // The add button has to start the picker before a result can be delivered. nextStarted
        // consumes that intent, so a later nextStarted returns the screen's following start.
        screen.findViewById(addButton).performClick();
        Intent picker = nextStarted(screen);
        assertEquals(MediaPickerActivity.class.getName(), className(picker));
        ArrayList<MediaModel> data = new ArrayList<>(java.util.Arrays.asList(clips));
        // Hands the clips back as if the picker returned them under its DATA key, so the screen
        // builds one row per clip.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(MediaPickerActivity.DATA, data));
        // The rows' players are prepared synchronously, and their prepared listeners only run when
        // the test fires them. Idling the looper then runs the work those listeners posted.
        TestSupport.firePrepared();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static double seconds(File file) throws Exception {
        // ffprobe gives the container duration as a decimal string, e.g. "3.000000".
        return Double.parseDouble(probe(file.getPath(), "duration"));
    }

    @Test
    public void mergeJoinsTheTrimmedClipsAndTransformSavesThem() throws Exception {
        ActivityController<MergeActivity> controller = Robolectric.buildActivity(MergeActivity.class).setup();
        MergeActivity merge = controller.get();
        // Saving before any clip is picked must stop at the dialog asking for at least two clips.
        merge.findViewById(R.id.btnSave).performClick();
        assertTrue(dialogText().contains("请选择至少两个音频"));
        pick(merge, R.id.btnPick, tone("a.mp3", 3), tone("b.mp3", 4));
        // The second clip loses a second at its end: 3 s + 3 s.
        ((android.view.ViewGroup) merge.findViewById(R.id.ll_music_list)).getChildAt(1).findViewById(R.id.btn_end_minus).performClick();
        merge.findViewById(R.id.btnSave).performClick();
        // Merge passes the joined file on to the transform screen under "model", and the test
        // reads its length: 3 s + (4 − 1) s = 6 s, give or take 0.3 s.
        Intent next = nextStarted(merge);
        assertEquals(TransformActivity.class.getName(), className(next));
        MediaModel joined = next.getParcelableExtra("model");
        assertEquals(6.0, seconds(new File(joined.getPath())), 0.3);

        // The joined file is registered with the shadow player as type 3, so the transform screen
        // can load it.
        TransformActivity transform = EditJobsTest.open(TransformActivity.class, TestSupport.known(joined.getPath(), 3));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView types = transform.findViewById(R.id.recycler_transform);
        // Choosing position 1 in the type list makes the saved output a WAV whose first stream is
        // 16-bit PCM.
        types.findViewHolderForAdapterPosition(1).itemView.performClick();
        EditJobsTest.save(transform);
        waitFor(transform::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(transform).getResultCode());
        // After saving, the transform screen deletes its input, the temporary joined file.
        assertFalse(new File(joined.getPath()).exists());
        File[] wav = new File(TestSupport.app().getSavePath()).listFiles((d, n) -> n.endsWith(".wav"));
        assertEquals("pcm_s16le", probe(wav[0].getPath(), "codec_name"));
        assertEquals(6.0, seconds(wav[0]), 0.3);
        // An OK result from the transform screen must finish the merge screen as well.
        shadowOf(merge).receiveResult(next, Activity.RESULT_OK, null);
        assertTrue(merge.isFinishing());
    }

    @Test
    public void mergeKeepsFractionsStopsPlayAtTheEndAndReleasesItsPlayers() throws Exception {
        // Counts the timer threads running before the screen exists, so later waits can check that
        // the screen's own timers have ended.
        long idle = TestSupport.timerThreads();
        ActivityController<MergeActivity> controller = Robolectric.buildActivity(MergeActivity.class).setup();
        MergeActivity merge = controller.get();
        pick(merge, R.id.btnPick, tone("a.mp3", 2.5), tone("b.mp3", 3));
        ViewGroup rows = merge.findViewById(R.id.ll_music_list);
        // The trim keeps fractions: a 2.5 s clip minus one second is 1.5 s. With the 3 s clip the
        // join is 4.5 s.
        rows.getChildAt(0).findViewById(R.id.btn_end_minus).performClick();
        rows.getChildAt(0).findViewById(R.id.btn_item_play).performClick();
        ShadowMediaPlayer first = TestSupport.players.get(0);
        // Playing the trimmed row must pause on its own at the new end rather than run to 2.5 s.
        // The row's progress timer must then stop.
        waitFor(() -> first.getState() == ShadowMediaPlayer.State.PAUSED);
        waitFor(() -> TestSupport.timerThreads() <= idle);

        merge.findViewById(R.id.btnSave).performClick();
        MediaModel joined = nextStarted(merge).getParcelableExtra("model");
        assertEquals(4.5, seconds(new File(joined.getPath())), 0.2);

        // Deleting the row must release its player, putting the shadow in END.
        rows.getChildAt(0).findViewById(R.id.btn_item_delete).performClick();
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
        // After the second pick, player 1, from the b row, must also be released. Then the row at
        // index 1 is played.
        pick(merge, R.id.btnPick, tone("c.mp3", 3), tone("d.mp3", 3));
        assertEquals(ShadowMediaPlayer.State.END, TestSupport.players.get(1).getState());
        rows.getChildAt(1).findViewById(R.id.btn_item_play).performClick();
        // Destroying the screen while a row plays must stop its timer and release player 3, the
        // one created for the fourth clip.
        controller.pause().stop().destroy();
        waitFor(() -> TestSupport.timerThreads() <= idle);
        assertEquals(ShadowMediaPlayer.State.END, TestSupport.players.get(3).getState());
    }

    @Test
    public void mergeRefusesAClipUnderASecond() throws Exception {
        MergeActivity merge = Robolectric.buildActivity(MergeActivity.class).setup().get();
        pick(merge, R.id.btnPick, tone("a.mp3", 3), tone("b.mp3", 3));
        android.view.View row = ((android.view.ViewGroup) merge.findViewById(R.id.ll_music_list)).getChildAt(0);
        // Three taps on start-plus shrink the first 3 s clip below the one-second minimum. Save
        // then shows the minimum-length dialog instead of merging.
        row.findViewById(R.id.btn_start_plus).performClick();
        row.findViewById(R.id.btn_start_plus).performClick();
        row.findViewById(R.id.btn_start_plus).performClick();
        merge.findViewById(R.id.btnSave).performClick();
        assertTrue(dialogText().contains("裁剪时长最短1秒钟"));
    }

    @Test
    public void leavingTransformByBackDeletesTheSource() throws Exception {
        MediaModel source = tone("joined.mp3", 2);
        TransformActivity transform = EditJobsTest.open(TransformActivity.class, source);
        // The top bar's back image finishes the transform screen and deletes the file it was
        // given.
        transform.findViewById(R.id.top_bar_left_image).performClick();
        assertTrue(transform.isFinishing());
        assertFalse(new File(source.getPath()).exists());
    }

    @Test
    public void mixIsAsLongAsTheLongestClip() throws Exception {
        MixActivity mix = Robolectric.buildActivity(MixActivity.class).setup().get();
        // Saving with no clips only raises a toast asking for at least two.
        EditJobsTest.save(mix);
        assertEquals("请添加至少2个音频", ShadowToast.getTextOfLatestToast());
        // The mix of a 2 s and a 4 s tone is saved as one file as long as the longer input, 4 s
        // within 0.3 s.
        pick(mix, R.id.ll_add_music, tone("a.mp3", 2), tone("b.mp3", 4));
        EditJobsTest.save(mix);
        waitFor(mix::isFinishing);
        assertEquals(1, saved().length);
        assertEquals(4.0, seconds(saved()[0]), 0.3);
    }

    @Test
    public void mixPreviewPlaysAFileThatLeavingDeletes() throws Exception {
        // Any source the shadow player loads reports 4000 ms, including the preview file the
        // screen writes itself.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        MixActivity mix = Robolectric.buildActivity(MixActivity.class).setup().get();
        pick(mix, R.id.ll_add_music, tone("a.mp3", 2), tone("b.mp3", 4));
        // Previewing first writes the mixed file into the save folder, which is why exactly one
        // file exists while it plays. Leaving by the back image deletes that file.
        mix.findViewById(R.id.btn_play).performClick();
        ShadowMediaPlayer preview = TestSupport.players.get(0);
        waitFor(() -> preview.getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(1, saved().length);
        mix.findViewById(R.id.top_bar_left_image).performClick();
        assertEquals(0, saved().length);
        assertTrue(mix.isFinishing());
    }

    @Test
    public void mixTracksTheRowPlayedAfterADeleteSavesWhilePreviewingAndReleasesOnClose() throws Exception {
        long idle = TestSupport.timerThreads();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        ActivityController<MixActivity> controller = Robolectric.buildActivity(MixActivity.class).setup();
        MixActivity mix = controller.get();
        pick(mix, R.id.ll_add_music, tone("a.mp3", 2), tone("b.mp3", 3), tone("c.mp3", 3));
        ViewGroup rows = mix.findViewById(R.id.ll_music_list);
        // Deleting the first row must release player 1, its player. Player 0 is the preview
        // player.
        rows.getChildAt(0).findViewById(R.id.btn_item_delete).performClick();
        assertEquals(ShadowMediaPlayer.State.END, TestSupport.players.get(1).getState());
        // After the delete, the row at index 1 holds the third clip, whose player is index 3. Its
        // end is trimmed, so playing it must end paused rather than still STARTED.
        View last = rows.getChildAt(1);
        last.findViewById(R.id.btn_end_minus).performClick();
        last.findViewById(R.id.btn_item_play).performClick();
        ShadowMediaPlayer track = TestSupport.players.get(3);
        waitFor(() -> track.getState() != ShadowMediaPlayer.State.STARTED);
        assertEquals(ShadowMediaPlayer.State.PAUSED, track.getState());
        waitFor(() -> TestSupport.timerThreads() <= idle);

        mix.findViewById(R.id.btn_play).performClick();
        ShadowMediaPlayer preview = TestSupport.players.get(0);
        waitFor(() -> preview.getState() == ShadowMediaPlayer.State.STARTED);
        android.widget.TextView played = mix.findViewById(R.id.tv_played_time);
        // The elapsed-time label reaching one second shows the preview's progress timer is running
        // before save is pressed mid-preview.
        waitFor(() -> "00:00:01".equals(played.getText().toString()));
        EditJobsTest.save(mix);
        waitFor(mix::isFinishing);
        // Saving while the preview plays must still finish the screen with the "已保存" toast and
        // leave one file.
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        assertEquals(1, saved().length);
        controller.pause().stop().destroy();
        waitFor(() -> TestSupport.timerThreads() <= idle);
        // After destroy, every player this screen created must be released, whether it belongs to
        // the preview or to a row.
        for (ShadowMediaPlayer player : TestSupport.players) assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void aNonVipMeetsTheGateBeforeMixing() throws Exception {
        // Logging out of VIP means save must open the VIP dialog and write nothing.
        TestSupport.loginVip(false);
        MixActivity mix = Robolectric.buildActivity(MixActivity.class).setup().get();
        pick(mix, R.id.ll_add_music, tone("a.mp3", 2), tone("b.mp3", 2));
        EditJobsTest.save(mix);
        assertTrue(ShadowDialog.getLatestDialog() instanceof VipDialog);
        assertEquals(0, saved().length);
    }
}
