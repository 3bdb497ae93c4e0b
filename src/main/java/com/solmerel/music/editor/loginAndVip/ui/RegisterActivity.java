/*
 * Runs the sign-up screen. A user enters an account and a password twice and ticks an agreement
 * box, and the form is then posted to the register endpoint. A WeChat path swaps an authorization
 * code for an access token, fetches the profile, and registers with the openid; if the server
 * answers code 1, it logs in with that openid instead. Every successful path stores the returned
 * user with the encoded password, posts a UserEvent, opens VipActivity in buy mode for a non-VIP
 * user, and finishes. View lookups go through findViewCached, and registerBtnClick routes clicks
 * by comparing the clicked view with cached views.
 */
package com.solmerel.music.editor.loginAndVip.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.solmerel.music.editor.App;
import com.solmerel.music.editor.R;
import com.solmerel.music.editor.ViewIds;
import com.solmerel.music.editor.activity.PrivacyActivity;
import com.solmerel.music.editor.base.BaseActivity;
import com.solmerel.music.editor.util.PasswordEncoder;
import com.solmerel.music.editor.util.UserManager;
import com.solmerel.music.editor.util.WechatLoginHelper;
import com.solmerel.music.editor.loginAndVip.model.ApiModel;
import com.solmerel.music.editor.loginAndVip.model.User;
import com.solmerel.music.editor.loginAndVip.model.UserEvent;
import com.solmerel.music.editor.loginAndVip.wechatpay.WechatLoginModel;
import com.solmerel.music.editor.loginAndVip.wechatpay.WechatUserInfo;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.rxjava.rxlife.RxLife;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.rxjava3.functions.Consumer;
import kotlin.Pair;
import kotlin.TuplesKt;

import java.util.HashMap;

import rxhttp.wrapper.param.RxHttp;
import rxhttp.wrapper.param.RxHttpFormParam;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.anko.internals.AnkoInternals;

/**
 * Screen that reads the isBuy extra into buyMode during init and consults it after each successful
 * login or registration.
 */
public final class RegisterActivity extends BaseActivity {
    /**
     * Single shared launcher; the private Launcher constructor means no other instance can be
     * made.
     */
    public static final Launcher LAUNCHER = new Launcher();
    /**
     * Copied from the isBuy extra at the end of init. It is forwarded to LoginActivity and, after
     * success, decides whether VipActivity is opened for a user whose isVip is 0.
     */
    private boolean buyMode;
    /**
     * Raw map from boxed view id to View, created on first use by findViewCached.
     */
    private HashMap viewCache;

    /**
     * Sets up the top bar (back button, transparent background, a text button to LoginActivity),
     * hides the WeChat button and reads buyMode.
     */
    @Override
    protected void init() {

        ((QMUITopBarLayout)this.findViewCached(ViewIds.topBar)).addLeftImageButton(R.mipmap.login_back, R.id.top_bar_left_image).setOnClickListener( new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                RegisterActivity.this.finish();
            }
        });
        ((QMUITopBarLayout)this.findViewCached(ViewIds.topBar)).setBackgroundAlpha(0);

        // Registered here, not inside the click listener, because androidx only accepts result
        // registrations before the activity reaches STARTED.
        final ActivityResultLauncher<Intent> loginLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public final void onActivityResult(ActivityResult it) {
                // A successful sign-in on LoginActivity also closes this screen, so the user does
                // not come back to the sign-up form afterwards.
                if (it.getResultCode() == RESULT_OK) {
                    RegisterActivity.this.finish();
                }

            }
        });
        ImageButton button = (QMUIAlphaImageButton)this.findViewCached(ViewIds.wechatLogin);
        button.setVisibility(View.GONE);
        // This right-hand text button switches to password login on LoginActivity, launched for a
        // result through loginLauncher.
        Button textButton = ((QMUITopBarLayout)this.findViewCached(ViewIds.topBar)).addRightTextButton("密码登录", R.id.top_bar_right_text);
        textButton.setTextColor(Color.parseColor("#AEAEAE"));
        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                // Read at click time, so it carries the value assigned at the end of init, not the
                // default false.
                intent.putExtra("isBuy", buyMode);
                loginLauncher.launch(intent);
            }
        });


        // Creates the WeChat SDK handle and registers the app with it.
        IWXAPI api = WXAPIFactory.createWXAPI( this, "", false);
        api.registerApp("");

        // Falls back to false when the extra is absent, for example when the screen is started
        // without Launcher.
        buyMode = this.getIntent().getBooleanExtra("isBuy", false);
    }

    /**
     * Requires the agreement box to be selected before starting WeChat authorization. On success,
     * the returned code goes to loginWithWechat; cancel and failure only show a tip.
     */
    private final void onWechatLoginClick() {
        ImageView agree = (ImageView)this.findViewCached(ViewIds.agree);
        if (!agree.isSelected()) {
            this.showTip(this.findViewCached(ViewIds.msgView), "请阅读并勾选用户协议");
        } else {
            WechatLoginHelper.init( this, "");
            WechatLoginHelper.getInstance().login(new WechatLoginHelper.Callback() {
                @Override
                public void onSuccess(String code) {
                    loginWithWechat(code);
                }

                @Override
                public void onCancel() {
                    showTip(findViewCached(ViewIds.msgView), "用户取消");
                }

                @Override
                public void onFailure() {
                    showTip(findViewCached(ViewIds.msgView), "登录失败");
                }
            });
        }
    }

    /**
     * First of up to four chained requests: token, profile, register, and possibly login. The
     * loading dialog shown here stays up across them and is hidden by whichever callback ends the
     * chain.
     */
    private final void loginWithWechat(String code) {
        this.showLoading("正在登录...");
        //  https://api.weixin.qq.com/sns/oauth2/access_token?appid=APPID&secret=SECRET&code=CODE&grant_type=authorization_code
        String format = String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code", "", "", code);
        // RxLife.toMain delivers the result on the main thread and ties the subscription to this
        // activity, so the callbacks can touch views safely.
        RxHttp.get(format).asClass(WechatLoginModel.class).to(RxLife.toMain(this)).subscribe(new Consumer<WechatLoginModel>() {
            @Override
            public final void accept(WechatLoginModel response) {
                // Loading is deliberately left visible; fetchWechatUserInfo continues the chain
                // with the openid and access token.
                RegisterActivity.this.fetchWechatUserInfo(response.openid, response.access_token);
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable it) {
                RegisterActivity.this.hideLoading();
                RegisterActivity.this.showTip(RegisterActivity.this.findViewCached(ViewIds.msgView), "登录失败，请重试");
            }
        });
    }

    /**
     * Checks run in a fixed order: empty account, account shorter than 6, empty password, password
     * shorter than 6, confirmation mismatch, agreement not ticked. Only the first failing check's
     * message is shown. For example, account "abc12" has length 5 and stops at the second check,
     * so the passwords are never read. Lengths count raw characters with no trimming, so six
     * spaces pass.
     */
    private final void validateAndRegister() {
        EditText accountEdit = (EditText)this.findViewCached(ViewIds.et_account);
        String account = accountEdit.getText().toString();
        String errorMsg = null;
        boolean errorCheck = account.length() == 0;
        LinearLayout view = null;
        if (errorCheck) {
            view = (LinearLayout)this.findViewCached(ViewIds.msgView);
            errorMsg = "请输入账号";
        } else if (account.length() < 6) {
            view = (LinearLayout)this.findViewCached(ViewIds.msgView);
            errorMsg = "账号的长度不能少于6个字符";
        } else {
            final EditText passwordEdit = (EditText)this.findViewCached(ViewIds.et_password);
            final String password = passwordEdit.getText().toString();
            if (password.length() == 0) {
                view = (LinearLayout)this.findViewCached(ViewIds.msgView);
                errorMsg = "请输入密码";
            } else if (password.length() < 6) {
                view = (LinearLayout)this.findViewCached(ViewIds.msgView);
                errorMsg = "密码的长度不能少于6个字符";
            } else {
                EditText passwordEdit1 = (EditText)this.findViewCached(ViewIds.et_password1);
                // Exact, case-sensitive comparison: "Secret1" and "secret1" count as a mismatch.
                if (!password.equals(passwordEdit1.getText().toString())) {
                    view = (LinearLayout)this.findViewCached(ViewIds.msgView);
                    errorMsg = "密码不一致";
                } else {
                    ImageView agree = (ImageView)this.findViewCached(ViewIds.agree);
                    if (agree.isSelected()) {
                        // Returning here skips the showTip below; that line is reached only when a
                        // check failed, so view and errorMsg are both set.
                        registerWithPassword(account, password);
                        return;
                    } else {
                        view = (LinearLayout)this.findViewCached(ViewIds.msgView);
                        errorMsg = "请阅读并勾选用户协议";
                    }
                }
            }
        }
        this.showTip(view, errorMsg);
    }

    /**
     * Called only from registerWithWechat when the account already exists, with the openid as both
     * username and password. It shows no loading of its own and hides the one opened by
     * loginWithWechat.
     */
    private final void loginWithPassword(String username, String password) {
        // Encoding the same openid the same way yields the pwd value that registerWithWechat sent
        // when the account was created.
        final String encodedPassword = PasswordEncoder.encode(password);
        RxHttpFormParam request = RxHttp.postForm("api/dologin");
        request.add("appid", "YOUR_APP_ID");
        request.add("username", username);
        request.add("pwd", encodedPassword);
        // The app's package name goes with every login and register request.
        request.add("packageName", App.getContext().getPackageName());
        request.asClass(ApiModel.class).to(RxLife.toMain(this)).subscribe(new Consumer<ApiModel>() {
            @Override
            public final void accept(ApiModel apiModel) {
                hideLoading();
                // Any code other than 200 is a failure. An empty server message falls back to a
                // generic network tip; otherwise the server text is shown.
                if (apiModel.getCode() == 200) {
                    Toast.makeText(RegisterActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                    User user = apiModel.getObj();
                    user.setPassword(encodedPassword);
                    UserManager.getInstance().saveUser(user);
                    EventBus.getDefault().post(new UserEvent());
                    if (buyMode && user.getIsVip() == 0) {
                        AnkoInternals.internalStartActivity( RegisterActivity.this, VipActivity.class, new Pair[0]);
                    }

                    finish();
                } else if (TextUtils.isEmpty(apiModel.getMsg())) {
                    showErrorTip(findViewCached(ViewIds.msgView), "网络异常，请重试！");
                } else {
                    showErrorTip(findViewCached(ViewIds.msgView), apiModel.getMsg());
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable it) {
                hideLoading();
                RegisterActivity.this.showErrorTip(RegisterActivity.this.findViewCached(ViewIds.msgView), "登录失败");
            }
        });
    }

    /**
     * Password registration, sent with loginType "1"; registerWithWechat uses "2" on the same
     * endpoint.
     */
    private final void registerWithPassword(String username, String password) {
        showLoading("请稍后...");
        final String encodedPassword = PasswordEncoder.encode(password);
        RxHttpFormParam request = RxHttp.postForm("api/doRegister");
        request.add("appid", "YOUR_APP_ID");
        request.add("username", username);
        request.add("pwd", encodedPassword);
        request.add("loginType", "1");
        request.add("packageName", App.getContext().getPackageName());

        request.asClass(ApiModel.class).to(RxLife.toMain(this)).subscribe(new Consumer<ApiModel>() {
            @Override
            public final void accept(ApiModel apiModel) {
                hideLoading();
                if (apiModel.getCode() == 200) {
                    Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
                    User user = apiModel.getObj();
                    // The encoded value, not the typed password, is what gets stored with the
                    // saved user.
                    user.setPassword(encodedPassword);
                    UserManager.getInstance().saveUser(user);
                    EventBus.getDefault().post(new UserEvent());
                    // VipActivity is started before finish, so a buying user goes straight from
                    // sign-up to the purchase page; an isVip of 0 counts as non-VIP.
                    if (buyMode && user.getIsVip() == 0) {
                        AnkoInternals.internalStartActivity(RegisterActivity.this, VipActivity.class, new Pair[0]);
                    }
                    finish();
                } else {
                    // Code 1 means the username is taken and gets a fixed tip; other codes show
                    // the server message, or the network tip when it is empty.
                    if (apiModel.getCode() == 1) {
                        showErrorTip(findViewCached(ViewIds.msgView), "账号已存在");
                    } else if (!TextUtils.isEmpty(apiModel.getMsg())) {
                        showErrorTip(findViewCached(ViewIds.msgView), apiModel.getMsg());
                    } else {
                        showErrorTip(findViewCached(ViewIds.msgView), "网络异常，请重试！");
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable it) {
                hideLoading();
                showErrorTip(RegisterActivity.this.findViewCached(ViewIds.msgView), "网络异常，请重试！");
            }
        });
    }

    /**
     * Each id is resolved with findViewById once and then served from the map. A null result is
     * also stored, but it reads as a miss, so a missing view is looked up again on every call.
     * Callers cast the returned View to the type they expect.
     */
    public View findViewCached(int id) {

        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }

        View cachedView = (View)this.viewCache.get(id);
        if (cachedView == null) {
            cachedView = this.findViewById(id);
            this.viewCache.put(id, cachedView);
        }
        return cachedView;
    }

    /**
     * Second WeChat step: uses the access token and openid to fetch the user's profile, with
     * lang=zh_CN, then hands the profile to registerWithWechat.
     */
    private void fetchWechatUserInfo(String openId, String accessToken) {
        //         https://api.weixin.qq.com/sns/userinfo?access_token=ACCESS_TOKEN&openid=OPENID
        String format = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s&lang=zh_CN", accessToken, openId);
        RxHttp.get(format).asClass(WechatUserInfo.class).to(RxLife.toMain(this)).subscribe(new Consumer<WechatUserInfo>() {
            @Override
            public final void accept(WechatUserInfo response) {
                // WeChat reports errors inside a normal response body, so a non-empty errcode
                // counts as failure even though the HTTP call succeeded.
                if(response.errcode == null || response.errcode.length() == 0) {
                    registerWithWechat(response);
                } else {
                    RegisterActivity.this.hideLoading();
                    RegisterActivity.this.showTip(RegisterActivity.this.findViewCached(ViewIds.msgView), "登录失败，请重试");
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable it) {
                RegisterActivity.this.hideLoading();
                RegisterActivity.this.showTip(RegisterActivity.this.findViewCached(ViewIds.msgView), "登录失败，请重试");
            }
        });
    }

    /**
     * Uses the openid as the username and its encoded form as the password, adding loginType "2"
     * and the WeChat nickname. These values let loginWithPassword rebuild the same credentials
     * later.
     */
    private void registerWithWechat(final WechatUserInfo userInfo) {
        final String encodedPassword = PasswordEncoder.encode(userInfo.openid);
        RxHttpFormParam request = RxHttp.postForm("api/doRegister");
        request.add("appid", "YOUR_APP_ID");
        request.add("username", userInfo.openid);
        request.add("pwd", encodedPassword);
        request.add("loginType", "2");
        request.add("nickName", userInfo.nickname);
        request.add("packageName", App.getContext().getPackageName());

        request.asClass(ApiModel.class).to(RxLife.toMain(this)).subscribe(new Consumer<ApiModel>() {
            @Override
            public final void accept(ApiModel apiModel) {

                // Loading is hidden only on the branches that end the chain here; the code-1
                // branch leaves it for loginWithPassword to close.
                if (apiModel.getCode() == 200) {
                    hideLoading();
                    Toast.makeText(RegisterActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                    User user = apiModel.getObj();
                    user.setPassword(encodedPassword);
                    UserManager.getInstance().saveUser(user);
                    EventBus.getDefault().post(new UserEvent());
                    if (buyMode && user.getIsVip() == 0) {
                        AnkoInternals.internalStartActivity(RegisterActivity.this, VipActivity.class, new Pair[0]);
                    }
                    finish();
                } else if (apiModel.getCode() == 1) {
                    // Account already registered: log in with the openid instead
                    loginWithPassword(userInfo.openid, userInfo.openid);
                } else {
                    hideLoading();
                    if (TextUtils.isEmpty(apiModel.getMsg())) {
                        showErrorTip(findViewCached(ViewIds.msgView), "网络异常，请重试！");
                    } else {
                        showErrorTip(findViewCached(ViewIds.msgView), apiModel.getMsg());
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable it) {
                hideLoading();
                showErrorTip(RegisterActivity.this.findViewCached(ViewIds.msgView), "网络异常，请重试！");
            }
        });
    }

    /**
     * Layout inflated for this screen.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.login_activity_register;
    }

    /**
     * Together with the top bar's zero background alpha, this lets the layout show behind the
     * status bar.
     */
    @Override
    protected boolean isStatusBarTransparent() {
        return true;
    }

    // Shared click handler for the buttons of this screen
    public final void registerBtnClick(View v) {
        // Compares the clicked view with each cached view in turn; the first match handles the
        // click, and an unmatched view is ignored.
        if (v.equals(this.findViewCached(ViewIds.passwordOp))) {
            QMUIAlphaImageButton passwordToggle = (QMUIAlphaImageButton)this.findViewCached(ViewIds.passwordOp);
            // The toggle's selected state is the show/hide flag: selected shows the plain text,
            // unselected masks it. The cursor is then put back at the end of the text.
            passwordToggle.setSelected(!passwordToggle.isSelected());
            EditText passwordEdit;
            if (passwordToggle.isSelected()) {
                ((QMUIAlphaImageButton)this.findViewCached(ViewIds.passwordOp)).setImageResource(R.mipmap.login_password_show);
                passwordEdit = (EditText)this.findViewCached(ViewIds.et_password);
                passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                ((QMUIAlphaImageButton)this.findViewCached(ViewIds.passwordOp)).setImageResource(R.mipmap.login_password_hide);
                passwordEdit = (EditText)this.findViewCached(ViewIds.et_password);
                passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            ((EditText)this.findViewCached(ViewIds.et_password)).setSelection(((EditText)this.findViewCached(ViewIds.et_password)).length());
        } else {
            // Same show/hide toggle, applied to the confirmation field.
            if (v.equals(this.findViewCached(ViewIds.password1Op))) {
                QMUIAlphaImageButton confirmToggle = (QMUIAlphaImageButton)this.findViewCached(ViewIds.password1Op);
                confirmToggle.setSelected(!confirmToggle.isSelected());
                EditText confirmEdit;
                if (confirmToggle.isSelected()) {
                    ((QMUIAlphaImageButton)this.findViewCached(ViewIds.password1Op)).setImageResource(R.mipmap.login_password_show);
                    confirmEdit = (EditText)this.findViewCached(ViewIds.et_password1);
                    confirmEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    ((QMUIAlphaImageButton)this.findViewCached(ViewIds.password1Op)).setImageResource(R.mipmap.login_password_hide);
                    confirmEdit = (EditText)this.findViewCached(ViewIds.et_password1);
                    confirmEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }

                ((EditText)this.findViewCached(ViewIds.et_password1)).setSelection(((EditText)this.findViewCached(ViewIds.et_password1)).length());
            } else if (v.equals(this.findViewCached(ViewIds.registerBtn))) {
                this.validateAndRegister();
            } else if (v.equals(this.findViewCached(ViewIds.wechatLogin))) {
                this.onWechatLoginClick();
            } else if (v.equals(this.findViewCached(ViewIds.msgView))) {
                // Tapping msgView flips the agreement box that validateAndRegister and
                // onWechatLoginClick read, and swaps its checkbox image to match. msgView is also
                // the anchor for every tip on this screen.
                ImageView agreeView = (ImageView)this.findViewCached(ViewIds.agree);
                agreeView.setSelected(!agreeView.isSelected());
                boolean agreed = agreeView.isSelected();
                ((ImageView)this.findViewCached(ViewIds.agree)).setImageResource(agreed ? R.mipmap.login_checkbox_sel : R.mipmap.login_checkbox_nor);
            } else if (v.equals(this.findViewCached(ViewIds.agreement))) {
                // The agreement link passes 0 and the privacy-protocol link passes 1 to
                // PrivacyActivity.
                PrivacyActivity.Companion.start(this, 0);
            } else if (v.equals(this.findViewCached(ViewIds.PrivacyProtocol))) {
                PrivacyActivity.Companion.start(this, 1);
            }
        }
    }

    /**
     * Static entry point that delegates to the shared launcher.
     */
    public static final void start(Context context, boolean isBuy) {
        LAUNCHER.launch(context, isBuy);
    }


    public static final class Launcher {
        /**
         * A null context is ignored without error; otherwise isBuy travels as the extra that init
         * reads into buyMode.
         */
        public final void launch(Context context, boolean isBuy) {
            if (context != null) {
                AnkoInternals.internalStartActivity( context, RegisterActivity.class, new Pair[]{TuplesKt.to("isBuy", isBuy)});
            }
        }

        /**
         * Private, so LAUNCHER is the only instance.
         */
        private Launcher() {
        }

    }
}
