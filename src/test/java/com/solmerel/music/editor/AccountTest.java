/*
 * Robolectric tests of registration, login, logout and the mine page's menu; they drive real
 * activities through their views. TestSupport.backend() runs before each test. The register helper
 * opens RegisterActivity with isBuy set, fills the account and both password fields, taps msgView
 * and then registerBtn. Checks that depend on a server answer poll with waitFor, while checks of
 * input rules assert straight after the click. Account names come from the nano clock, so
 * registrations made in one run do not collide.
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
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solmerel.music.editor.base.AdManager;
import com.solmerel.music.editor.loginAndVip.ui.LoginActivity;
import com.solmerel.music.editor.loginAndVip.ui.MineActivity;
import com.solmerel.music.editor.loginAndVip.ui.RegisterActivity;
import com.solmerel.music.editor.loginAndVip.ui.UserActivity;
import com.solmerel.music.editor.loginAndVip.ui.VipActivity;
import com.solmerel.music.editor.util.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
    }

    private static String unique() {
        // For example "user" followed by the nanoTime digits; two calls within a run return
        // different names.
        return "user" + System.nanoTime();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static RegisterActivity register(String name, String password, String again) {
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class,
                new Intent(TestSupport.app(), RegisterActivity.class).putExtra("isBuy", true)).setup().get();
        type(screen, R.id.et_account, name);
        type(screen, R.id.et_password, password);
        type(screen, R.id.et_password1, again);
        screen.findViewById(R.id.msgView).performClick();
        screen.findViewById(R.id.registerBtn).performClick();
        return screen;
    }

    private static String personal(MineActivity mine) {
        return ((TextView) mine.findViewById(R.id.tv_personal)).getText().toString();
    }

    @Test
    public void registeringLogsInOpensVipAndTheMinePageShowsTheName() {
        // The mine page is built before registering, so the test can watch its personal text
        // change in place from the login prompt to the new name.
        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        assertEquals("登录/注册", personal(mine));
        String name = unique();
        RegisterActivity screen = register(name, "secret1", "secret1");
        // The screen finishes some time after the click returns, so the test waits on isFinishing
        // before reading the activity it started.
        waitFor(screen::isFinishing);
        assertEquals(VipActivity.class.getName(), className(nextStarted(screen)));
        // Running the main looper's pending tasks lets the already open mine page take in the new
        // user before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(name, personal(mine));
        // A restart reads the user back from the preferences.
        TestSupport.app().onCreate();
        assertEquals(name, UserManager.getInstance().getCurUser().getUsername());
    }

    @Test
    public void aTakenNameIsRefusedAndAShortPasswordNeverLeaves() {
        String name = unique();
        // The first registration must finish so that the name is taken before the second attempt.
        waitFor(register(name, "secret1", "secret1")::isFinishing);
        // Logging out keeps the account on the server but clears the local user, so the later
        // isLoggedIn check reflects only the short-password attempt.
        UserManager.getInstance().logout();
        RegisterActivity again = register(name, "secret1", "secret1");
        waitFor(() -> dialogText().contains("账号已存在"));
        // A refused name leaves the register screen open.
        assertFalse(again.isFinishing());

        // These two refusals are asserted without waiting, so the length and match checks happen
        // on the click itself, and no user gets logged in.
        register(unique(), "123", "123");
        assertTrue(dialogText().contains("密码的长度不能少于6个字符"));
        assertFalse(UserManager.getInstance().isLoggedIn());
        // Passwords of equal, valid length that differ, secret1 and secret2, get the mismatch
        // text.
        register(unique(), "secret1", "secret2");
        assertTrue(dialogText().contains("密码不一致"));
    }

    @Test
    public void loginShowsTheServersMessageForAWrongPassword() {
        String name = unique();
        waitFor(register(name, "secret1", "secret1")::isFinishing);
        UserManager.getInstance().logout();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_account, name);
        type(login, R.id.et_password, "wrong12");
        login.findViewById(R.id.loginBtn).performClick();
        // The first tap, with the agreement not yet ticked, only gets the agreement prompt;
        // tapping agreeLayout ticks it for the next try.
        assertTrue(dialogText().contains("请阅读并勾选用户协议"));
        login.findViewById(R.id.agreeLayout).performClick();
        login.findViewById(R.id.loginBtn).performClick();
        // The wrong-password text comes back with the server's answer, so this check waits rather
        // than asserting at once.
        waitFor(() -> dialogText().contains("密码错误"));
        type(login, R.id.et_password, "secret1");
        login.findViewById(R.id.loginBtn).performClick();
        waitFor(login::isFinishing);
        // A successful login finishes with RESULT_OK for its caller and leaves a user logged in.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(UserManager.getInstance().isLoggedIn());
    }

    @Test
    public void loggingOutShowsLoginOnTheMinePageAgain() {
        String name = unique();
        waitFor(register(name, "secret1", "secret1")::isFinishing);
        // The user from registration is still logged in, so the personal row opens UserActivity.
        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        mine.findViewById(R.id.tv_personal).performClick();
        assertEquals(UserActivity.class.getName(), className(nextStarted(mine)));
        // Robolectric only records the started intent, so UserActivity is built directly here.
        UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
        assertEquals(name, ((TextView) user.findViewById(R.id.tvUserName)).getText().toString());
        user.findViewById(R.id.btnLogout).performClick();
        // Idling lets the mine page react to the logout before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("登录/注册", personal(mine));
        // With no user, the VIP icon leads to registration with isBuy set.
        mine.findViewById(R.id.ivVip).performClick();
        Intent next = nextStarted(mine);
        assertEquals(RegisterActivity.class.getName(), className(next));
        assertTrue(next.getBooleanExtra("isBuy", false));
    }

    @Test
    public void theVivoRowTogglesThePersonalisedFlag() {
        // The flag starts open, and the test ends by opening it again, leaving it as it found it.
        assertTrue(AdManager.isNoticeOpen());
        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView menu = mine.findViewById(R.id.recycler_mine);
        // The menu has six rows, and the one at index 5 toggles personalised recommendation.
        assertEquals(6, menu.getAdapter().getItemCount());
        menu.findViewHolderForAdapterPosition(5).itemView.performClick();
        assertEquals("个性化推荐已关闭", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the row's label shows the closed state as well as the toast.
        assertEquals("个性化推荐：已关闭", ((TextView) menu.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.item_label)).getText().toString());
        assertFalse(AdManager.isNoticeOpen());
        // A newly built MineActivity starts from the closed state, so one tap on its row turns
        // personalisation back on.
        MineActivity reopened = Robolectric.buildActivity(MineActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) reopened.findViewById(R.id.recycler_mine)).findViewHolderForAdapterPosition(5).itemView.performClick();
        assertEquals("个性化推荐已开启", ShadowToast.getTextOfLatestToast());
    }
}
