/*
 * Robolectric tests of ToTextActivity, which takes a MediaModel as the "model" extra and fills
 * et_text with the text recognised from that file. Each test makes real media in its own temporary
 * directory, opens the screen through open and waits on the field through text. Saves are checked
 * in the LitePal table "recordmodel". The offline cases clear the active network in the
 * ConnectivityManager shadow before opening.
 */
package com.solmerel.music.editor;

import static com.solmerel.music.editor.TestSupport.dialogText;
import static com.solmerel.music.editor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.doris.media.picker.model.MediaModel;
import com.solmerel.music.editor.activity.ToTextActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ToTextTest {
    private File dir;

    @Before
    public void setUp() throws Exception {
        dir = java.nio.file.Files.createTempDirectory("speech").toFile();
    }

    private MediaModel speech(String name) throws Exception {
        File wav = new File(dir, name);
        // espeak-ng -w writes the spoken sentence to the WAV file instead of playing it, which
        // gives real speech to recognise.
        TestSupport.run("espeak-ng", "-w", wav.getPath(), "hello world, this is a test of the audio editor");
        // The size is read only after espeak-ng has written the file, so it is the real byte count
        // of the WAV.
        return new MediaModel(wav.getPath(), name, 3, wav.length(), 3000);
    }

    private static ToTextActivity open(MediaModel model) {
        Intent intent = new Intent(TestSupport.app(), ToTextActivity.class).putExtra("model", model);
        // setup() runs create, start and resume, so the screen has already begun its work on the
        // model when this returns.
        return Robolectric.buildActivity(ToTextActivity.class, intent).setup().get();
    }

    private static String text(ToTextActivity screen) {
        return ((EditText) screen.findViewById(R.id.et_text)).getText().toString();
    }

    private static long rows() {
        return DatabaseUtils.queryNumEntries(LitePal.getDatabase(), "recordmodel");
    }

    @Test
    public void speechIsRecognisedSavedAndShownAgainWithoutRecognition() throws Exception {
        MediaModel model = speech("speech.wav");
        ToTextActivity screen = open(model);
        // Non-empty text is taken as the finished recognition result.
        waitFor(() -> !text(screen).isEmpty());
        String recognised = text(screen);
        screen.findViewById(R.id.btnSaveContent).performClick();
        waitFor(screen::isFinishing);
        assertEquals("保存成功~", ShadowToast.getTextOfLatestToast());

        // Offline now: the stored record is shown at once, and saving again updates the same row.
        shadowOf((ConnectivityManager) TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ToTextActivity again = open(model);
        waitFor(() -> !text(again).isEmpty());
        assertEquals(recognised, text(again));
        ((EditText) again.findViewById(R.id.et_text)).setText("edited");
        again.findViewById(R.id.btnSaveContent).performClick();
        waitFor(again::isFinishing);
        assertEquals(1, rows());
        // The record is looked up by its filePath column, which holds the model's path, and its
        // content must now be the edited text.
        assertEquals("edited", LitePal.where("filePath=?", model.getPath())
                .findFirst(com.solmerel.music.editor.entity.RecordModel.class).getContent());
    }

    @Test
    public void videoIsConvertedToMp3BeforeRecognition() throws Exception {
        MediaModel wav = speech("speech.wav");
        File video = new File(dir, "talk.mp4");
        // ffmpeg muxes an endless generated 64x64 colour video at 10 fps with the WAV as audio,
        // and -shortest ends the file when the audio ends.
        TestSupport.run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "color=size=64x64:rate=10", "-i", wav.getPath(),
                "-shortest", "-c:v", "mpeg4", "-c:a", "aac", video.getPath());
        ToTextActivity screen = open(new MediaModel(video.getPath(), "talk.mp4", 2, video.length(), 3000));
        waitFor(() -> !text(screen).isEmpty());
        // Exactly one .mp3 in the app's cache path shows that the video was converted to a single
        // MP3 there.
        assertTrue(new File(TestSupport.app().getCachePath()).listFiles((d, n) -> n.endsWith(".mp3")).length == 1);
    }

    @Test
    public void offlineWithoutARecordShowsTheDialogThatCloses() throws Exception {
        // Set before open, so the screen starts with no network and with no stored record for this
        // new file.
        shadowOf((ConnectivityManager) TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ToTextActivity screen = open(speech("speech.wav"));
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        assertTrue(dialogText().contains("网络不可用~"));
        TestSupport.clickDialogText("确定");
        assertTrue(screen.isFinishing());
        assertEquals(0, rows());
    }

    @Test
    public void aFileThatCannotBeRecognisedShowsItsDialogAndAnEmptyPathCloses() throws Exception {
        File broken = new File(dir, "broken.mp3");
        // Five bytes of text under an .mp3 name are not decodable audio, and 5 is passed as the
        // model's size to match.
        java.nio.file.Files.write(broken.toPath(), "noise".getBytes());
        ToTextActivity screen = open(new MediaModel(broken.getPath(), "broken.mp3", 3, 5, 1000));
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null && dialogText().contains("转换失败"));
        TestSupport.clickDialogText("确定");
        assertTrue(screen.isFinishing());

        ToTextActivity empty = open(new MediaModel());
        // No wait is needed: a model without a path finishes the screen during setup itself, and
        // the field stays empty.
        assertTrue(empty.isFinishing());
        assertFalse(text(empty).length() > 0);
    }
}
