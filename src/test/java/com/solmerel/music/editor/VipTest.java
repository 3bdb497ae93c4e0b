/*
 * Robolectric tests of the VIP screen, its payment result and the feedback form, run against the
 * loopback backend stub. Before each test, ads are switched on and a freshly named account is
 * registered through AccountTest.register, whose screen must finish first. The payment outcome is
 * the PayTask stub's static answer, which a test may set and tearDown resets. The feedback test
 * reads what the backend stored in its contacts list.
 */
package com.solmerel.music.editor;

import static com.solmerel.music.editor.TestSupport.className;
import static com.solmerel.music.editor.TestSupport.dialogText;
import static com.solmerel.music.editor.TestSupport.nextStarted;
import static com.solmerel.music.editor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.doris.media.picker.model.MediaModel;
import com.doris.media.picker.ui.MediaPickerActivity;
import com.solmerel.music.editor.activity.CutActivity;
import com.solmerel.music.editor.base.AppConfig;
import com.solmerel.music.editor.loginAndVip.ui.VipActivity;
import com.solmerel.music.editor.loginAndVip.ui.VipDialog;
import com.solmerel.music.editor.loginAndVip.ui.VipFeedbackActivity;
import com.solmerel.music.editor.util.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import rxhttp.wrapper.param.RxHttp;

@RunWith(RobolectricTestRunner.class)
public class VipTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
        AppConfig.showAd = true;
        // The nanoTime suffix keeps names unique, because the backend keeps accounts in memory for
        // its whole run and rejects an existing username on doRegister.
        String name = "buyer" + System.nanoTime();
        waitFor(AccountTest.register(name, "secret1", "secret1")::isFinishing);
    }

    @After
    public void tearDown() {
        // The answer is static, so the paid 9000 set by one test is put back to the cancelled 6001
        // before the next test.
        PayTask.answerWith("6001");
    }

    private static VipActivity openVip() {
        VipActivity vip = Robolectric.buildActivity(VipActivity.class).setup().get();
        // The label contains ¥ only once the prices are shown.
        waitFor(() -> ((TextView) vip.findViewById(R.id.openVip)).getText().toString().contains("¥"));
        return vip;
    }

    @Test
    public void pricesAreShownAndAnUnpaidOrderLeavesTheUserAsHeWas() {
        VipActivity vip = openVip();
        assertEquals("¥98  开通VIP", ((TextView) vip.findViewById(R.id.openVip)).getText().toString());
        assertEquals("¥18", ((TextView) vip.findViewById(R.id.price3)).getText().toString());
        vip.findViewById(R.id.vipLayout3).performClick();
        assertEquals("¥18  开通VIP", ((TextView) vip.findViewById(R.id.openVip)).getText().toString());
        vip.findViewById(R.id.openVip).performClick();
        // With the default answer 6001, the payment ends in a dialog with 支付取消. The user stays
        // non-VIP and the screen stays open.
        waitFor(() -> dialogText().contains("支付取消"));
        assertFalse(UserManager.getInstance().isVip());
        assertFalse(vip.isFinishing());
    }

    @Test
    public void aPaidOrderOpensVipAndTheNextSavePassesTheGate() throws Exception {
        PayTask.answerWith("9000");
        VipActivity vip = openVip();
        vip.findViewById(R.id.openVip).performClick();
        waitFor(vip::isFinishing);
        // A paid order finishes the screen with RESULT_OK, marks the user VIP and turns ads off,
        // which is why setUp turned them on.
        assertEquals(Activity.RESULT_OK, shadowOf(vip).getResultCode());
        assertTrue(UserManager.getInstance().isVip());
        assertFalse(AppConfig.showAd);

        TestSupport.grantStorage();
        TestSupport.trackPlayers();
        CutActivity cut = EditJobsTest.open(CutActivity.class, TestSupport.tone("a.mp3", 3));
        cut.onUpdateTime(0, 2000);
        EditJobsTest.save(cut);
        // Right after the save, the latest dialog must not be the VipDialog. The VIP passes the
        // gate and exactly one file is saved.
        assertFalse(ShadowDialog.getLatestDialog() instanceof VipDialog);
        waitFor(cut::isFinishing);
        assertEquals(1, TestSupport.saved().length);
    }

    @Test
    public void aFailedPriceLoadOffersRetry() {
        // Points RxHttp at loopback port 9, where no server is expected, so the price request
        // fails and the retry dialog appears.
        RxHttp.setBaseUrl("http://127.0.0.1:9/");
        VipActivity vip = Robolectric.buildActivity(VipActivity.class).setup().get();
        waitFor(() -> dialogText().contains("会员数据加载失败"));
        // The base URL is restored from the app's resources before 重试 is clicked, so the retry
        // reaches the backend and ¥98 appears.
        RxHttp.setBaseUrl(TestSupport.app().getString(R.string.base_url));
        TestSupport.clickDialogText("重试");
        waitFor(() -> ((TextView) vip.findViewById(R.id.openVip)).getText().toString().contains("¥98"));
    }

    private static void send(Activity screen) {
        screen.findViewById(R.id.top_bar_right_image).performClick();
    }

    @Test
    public void feedbackChecksItsFieldsThenSendsTheUploadedScreenshots() throws Exception {
        VipActivity vip = openVip();
        vip.findViewById(R.id.feedback).performClick();
        // Robolectric only records a started activity, so the test builds VipFeedbackActivity
        // itself below.
        assertEquals(VipFeedbackActivity.class.getName(), className(nextStarted(vip)));

        VipFeedbackActivity feedback = Robolectric.buildActivity(VipFeedbackActivity.class).setup().get();
        send(feedback);
        assertTrue(dialogText().contains("请输入反馈内容"));
        ((EditText) feedback.findViewById(R.id.content)).setText("付款后没有开通");
        send(feedback);
        assertTrue(dialogText().contains("请输入联系方式"));
        ((EditText) feedback.findViewById(R.id.contact)).setText("13800000000");

        feedback.findViewById(R.id.addImage).performClick();
        Intent picker = nextStarted(feedback);
        assertEquals(MediaPickerActivity.class.getName(), className(picker));
        ArrayList<MediaModel> shots = new ArrayList<>();
        File dir = java.nio.file.Files.createTempDirectory("shots").toFile();
        for (String name : new String[]{"1.png", "2.png"}) {
            File png = new File(dir, name);
            TestSupport.run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "color=c=red:size=8x8", "-frames:v", "1", png.getPath());
            shots.add(new MediaModel(png.getPath(), name, 1, png.length(), 0));
        }
        // Hands the two PNGs back as the picker's result under MediaPickerActivity.DATA, as if the
        // user had chosen them.
        shadowOf(feedback).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(MediaPickerActivity.DATA, shots));
        // 0 is View.VISIBLE, so the second image slot shows once two images are picked.
        assertEquals(0, feedback.findViewById(R.id.img2Layout).getVisibility());

        // The list lasts as long as the backend, so this submission is the entry at index before.
        int before = TestSupport.backend().contacts.size();
        send(feedback);
        waitFor(feedback::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        Map<String, String> sent = TestSupport.backend().contacts.get(before);
        assertEquals("付款后没有开通", sent.get("content"));
        String[] urls = sent.get("imgs").split(",");
        assertEquals(2, urls.length);
        // imgs holds the comma-joined upload URLs. The /files/ part matches the URL that
        // BackendServer.upload answers, so the shots were uploaded before the form was saved.
        assertTrue(urls[1].contains("/files/"));

        // After logout, a new feedback screen shows the 您还未登录哦 dialog instead of sending.
        UserManager.getInstance().logout();
        VipFeedbackActivity anonymous = Robolectric.buildActivity(VipFeedbackActivity.class).setup().get();
        send(anonymous);
        assertTrue(dialogText().contains("您还未登录哦"));
    }
}
