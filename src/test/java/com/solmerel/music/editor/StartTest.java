/*
 * Covers the launch path and the main menu's buttons, then a few plain screens: about, feedback
 * and privacy. Each test starts a local backend at the app's base URL and resets two static ad
 * settings, so the launcher's config request gets a real answer. Launch tests follow the privacy
 * dialog to MainActivity. Menu tests check which screen each button starts, and for buttons that
 * go through the picker, that the picked path reaches the screen.
 */
package com.solmerel.music.editor;

import static com.solmerel.music.editor.TestSupport.className;
import static com.solmerel.music.editor.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.doris.media.picker.model.MediaModel;
import com.doris.media.picker.ui.MediaPickerActivity;
import com.solmerel.music.editor.activity.AboutUsActivity;
import com.solmerel.music.editor.activity.CompressActivity;
import com.solmerel.music.editor.activity.CutActivity;
import com.solmerel.music.editor.activity.FeedbackActivity;
import com.solmerel.music.editor.activity.LauncherActivity;
import com.solmerel.music.editor.activity.MainActivity;
import com.solmerel.music.editor.activity.MergeActivity;
import com.solmerel.music.editor.activity.MixActivity;
import com.solmerel.music.editor.activity.PrivacyActivity;
import com.solmerel.music.editor.activity.SpeedActivity;
import com.solmerel.music.editor.activity.ToTextActivity;
import com.solmerel.music.editor.base.AdActivity;
import com.solmerel.music.editor.base.AppConfig;
import com.solmerel.music.editor.loginAndVip.ui.MineActivity;
import com.solmerel.music.editor.view.PrivacyDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import rxhttp.wrapper.param.RxHttp;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        // Starts the local backend at the app's base_url string, so the launcher's config request
        // is answered.
        TestSupport.backend();
        AppConfig.skipAd = false;
        // Static ad settings are reset before each test. A timeout of 0 makes any other value
        // afterwards come from the served config.
        AdActivity.splashTimeout = 0;
    }

    private LauncherActivity launch() {
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    @Test
    public void firstRunAgreedLoadsTheConfigAndEndsInMain() {
        LauncherActivity launcher = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PrivacyDialog);
        // The privacy dialog appears on first run, and only its positive button lets the launcher
        // continue to MainActivity.
        dialog.findViewById(R.id.positive).performClick();

        assertEquals(MainActivity.class.getName(), className(nextStarted(launcher)));
        assertTrue(launcher.isFinishing());
        // The served config: vacation 1 gives a 60 s splash timeout, and the channel's entry is kept.
        assertEquals(60_000, AdActivity.splashTimeout);
        assertEquals("1.0", AppConfig.getStatus());
    }

    @Test
    public void configThatFailsThreeTimesStillReachesMain() {
        // Marking "first" as false in the "LuckyPrivacy" preferences skips the privacy dialog. The
        // launcher goes straight to loading config.
        TestSupport.app().getSharedPreferences("LuckyPrivacy", Context.MODE_PRIVATE).edit().putBoolean("first", false).commit();
        // Port 9 on the loopback address is not served here, so every config request fails. The
        // launcher must still reach MainActivity and leave splashTimeout at 0.
        RxHttp.setBaseUrl("http://127.0.0.1:9/");
        LauncherActivity launcher = launch();
        assertEquals(MainActivity.class.getName(), className(nextStarted(launcher)));
        assertEquals(0, AdActivity.splashTimeout);
    }

    @Test
    public void decliningPrivacyClosesTheApp() {
        LauncherActivity launcher = launch();
        // The negative button finishes the launcher without starting any screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.negtive).performClick();
        assertTrue(launcher.isFinishing());
        assertEquals(null, shadowOf(launcher).getNextStartedActivity());
    }

    private static Intent pickerResult(String path, int type) {
        ArrayList<MediaModel> data = new ArrayList<>();
        // A single picked item: path, name "a.mp3", the given type, size 1000 and duration 3000.
        data.add(new MediaModel(path, "a.mp3", type, 1000, 3000));
        return new Intent().putParcelableArrayListExtra(MediaPickerActivity.DATA, data);
    }

    @Test
    public void eachMainButtonOpensItsScreen() throws Exception {
        TestSupport.grantStorage();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // These buttons start their screens directly. Each pair is a button id and the activity
        // class it must start.
        Object[][] direct = {{R.id.btnMine, MineActivity.class}, {R.id.btnMerge, MergeActivity.class}, {R.id.btnMix, MixActivity.class}};
        for (Object[] row : direct) {
            main.findViewById((Integer) row[0]).performClick();
            assertEquals(((Class<?>) row[1]).getName(), className(nextStarted(main)));
        }
        Object[][] picked = {{R.id.btnCut, CutActivity.class}, {R.id.btnSpeed, SpeedActivity.class},
                {R.id.btnCompress, CompressActivity.class}, {R.id.btnToText, ToTextActivity.class}};
        // These buttons open the picker first. Its result must then start the paired screen with
        // the picked model's path under "model".
        for (Object[] row : picked) {
            main.findViewById((Integer) row[0]).performClick();
            Intent picker = nextStarted(main);
            assertEquals(MediaPickerActivity.class.getName(), className(picker));
            shadowOf(main).receiveResult(picker, Activity.RESULT_OK, pickerResult("/x/a.mp3", 3));
            Intent screen = nextStarted(main);
            assertEquals(((Class<?>) row[1]).getName(), className(screen));
            assertEquals("/x/a.mp3", ((MediaModel) screen.getParcelableExtra("model")).getPath());
        }
        // Extract is only checked as far as opening the picker.
        main.findViewById(R.id.btnExtract).performClick();
        assertEquals(MediaPickerActivity.class.getName(), className(nextStarted(main)));
    }

    @Test
    public void aboutShowsTheCustomerQq() {
        // Fills AppInfo, including customerQq, before the screen reads it. The length check rules
        // out an empty or very short number.
        com.solmerel.music.editor.data.AppInfo.initInfo();
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        String text = ((TextView) about.findViewById(R.id.tvCustomerService)).getText().toString();
        assertEquals("客服QQ: " + com.solmerel.music.editor.data.AppInfo.customerQq, text);
        assertTrue(com.solmerel.music.editor.data.AppInfo.customerQq.length() > 4);
    }

    @Test
    public void feedbackThanksAndCloses() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Submitting with untouched fields still thanks the user and closes the screen.
        feedback.findViewById(R.id.submitButton).performClick();
        assertEquals("谢谢您的宝贵建议~", ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void privacyScreenShowsTheTextOfEachType() {
        String[] texts = TestSupport.app().getResources().getStringArray(R.array.privacy_texts);
        // Types 0 to 2 index the privacy_texts array in order. Idling lets the screen set its
        // text, then the shown text must equal the entry for that type.
        for (int type = 0; type < 3; type++) {
            Intent intent = new Intent(TestSupport.app(), PrivacyActivity.class).putExtra("type", type);
            PrivacyActivity screen = Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(texts[type], ((TextView) screen.findViewById(R.id.tvContent)).getText().toString());
        }
    }
}
