/*
 * Shows a login form and signs the user in over HTTP. Clicks arrive in loginBtnClick, which routes
 * them by comparing the clicked view with views fetched through findCachedView. The login button
 * goes through checkInputAndLogin, which calls doLogin only after every check passes. doLogin
 * posts the form, stores the returned user, broadcasts a UserEvent and closes the screen, first
 * opening the VIP page when buyFlag, read in init, is set.
 */
package com.solmerel.music.editor.loginAndVip.ui;

import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.solmerel.music.editor.App;
import com.solmerel.music.editor.R;
import com.solmerel.music.editor.ViewIds;
import com.solmerel.music.editor.activity.PrivacyActivity;
import com.solmerel.music.editor.base.BaseActivity;
import com.solmerel.music.editor.util.PasswordEncoder;
import com.solmerel.music.editor.util.UserManager;
import com.solmerel.music.editor.loginAndVip.model.ApiModel;
import com.solmerel.music.editor.loginAndVip.model.User;
import com.solmerel.music.editor.loginAndVip.model.UserEvent;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.rxjava.rxlife.RxLife;

import io.reactivex.rxjava3.functions.Consumer;
import kotlin.Pair;
import org.greenrobot.eventbus.EventBus;
import org.jetbrains.anko.internals.AnkoInternals;

import java.util.HashMap;

import rxhttp.wrapper.param.RxHttp;
import rxhttp.wrapper.param.RxHttpFormParam;

/**
 * 登录页
 */
public final class LoginActivity extends BaseActivity {
    // Set from the "isBuy" extra; a non-VIP user is sent on to the VIP page after logging in.
    private boolean buyFlag;
    /**
     * Maps view ids to views already looked up; it stays null until the first findCachedView call
     * creates it.
     */
    private HashMap viewCache;

    /**
     * Checks run in a fixed order: empty account, then empty password, then an unticked agreement.
     * Only the first failure shows a tip, anchored to the agreement row. Lengths are not trimmed,
     * so whitespace-only input passes.
     */
    private final void checkInputAndLogin() {
        View view = this.findCachedView(ViewIds.et_account);
        String account = ((EditText)view).getText().toString();
        if (account.length() == 0) {
            view = this.findCachedView(ViewIds.agreeLayout);
            this.showTip(view, "请输入账号");
        } else {
            view = this.findCachedView(ViewIds.et_password);
            String password = ((EditText)view).getText().toString();
            if (password.length() == 0) {
                view = this.findCachedView(ViewIds.agreeLayout);
                this.showTip(view, "请输入密码");
            } else {
                view = this.findCachedView(ViewIds.agree);
                // The agreement tick is the selected state of this image, flipped in
                // loginBtnClick.
                if (!((ImageView)view).isSelected()) {
                    view = this.findCachedView(ViewIds.agreeLayout);
                    this.showTip(view, "请阅读并勾选用户协议");
                } else {
                    this.doLogin(account, password);
                }
            }
        }
    }

    /**
     * Both result callbacks hide the loading indicator first, so it is removed on success, server
     * error and thrown error alike.
     */
    private final void doLogin(String account, String password) {
        this.showLoading("正在登录...");
        // This encoded value is also saved on the user, so the stored password matches what the
        // server received rather than the typed text.
        final String encodedPassword = PasswordEncoder.encode(password);
        RxHttpFormParam request = RxHttp.postForm("api/dologin");
        request.add("appid", "YOUR_APP_ID");
        request.add("username", account);
        request.add("pwd", encodedPassword);
        request.add("packageName", App.getContext().getPackageName());
        // Results are delivered on the main thread and tied to this activity's lifecycle, which
        // lets the callbacks touch views directly.
        request.asClass(ApiModel.class).to(RxLife.toMain(this)).subscribe(new Consumer<ApiModel>() {
            @Override
            public final void accept(ApiModel apiModel) {
                LoginActivity.this.hideLoading();
                // Any other code is a failure: the server message is shown when present, otherwise
                // a generic network tip.
                if (apiModel.getCode() == 200) {
                    Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();

                    User user = (User)apiModel.getObj();
                    user.setPassword(encodedPassword);
                    UserManager.getInstance().saveUser(user);
                    EventBus.getDefault().post(new UserEvent());
                    // Example: launched with isBuy true by a user whose isVip is 0, the VIP page
                    // starts and this screen still finishes. With isVip 1 or isBuy false, only the
                    // finish happens.
                    if (LoginActivity.this.buyFlag && user.getIsVip() == 0) {
                        AnkoInternals.internalStartActivity(LoginActivity.this, VipActivity.class, new Pair[0]);
                    }

                    // Tells the caller the login succeeded.
                    LoginActivity.this.setResult(RESULT_OK);
                    LoginActivity.this.finish();
                } else {
                    if (TextUtils.isEmpty(apiModel.getMsg())) {
                        LoginActivity.this.showErrorTip(LoginActivity.this.findCachedView(ViewIds.agreeLayout), "网络异常，请重试！");
                    } else {
                        LoginActivity.this.showErrorTip(LoginActivity.this.findCachedView(ViewIds.agreeLayout), apiModel.getMsg());
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable it) {
                LoginActivity.this.hideLoading();
                LoginActivity.this.showErrorTip(LoginActivity.this.findCachedView(ViewIds.agreeLayout), "登录失败");
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.login_activity_login;
    }

    @Override
    protected boolean hasTopBar() {
        return true;
    }

    /**
     * On a miss it falls back to findViewById and stores the result. A null result is stored too
     * but reads as a miss, so a missing view is searched for again on each call. Callers cast the
     * result, so each id must match the widget type they expect.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View)this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    @Override
    protected void init() {
        ((QMUITopBarLayout) this.findCachedView(ViewIds.topBar)).addLeftImageButton(R.mipmap.login_back, R.id.top_bar_left_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                LoginActivity.this.finish();
            }
        });
        ((QMUITopBarLayout) this.findCachedView(ViewIds.topBar)).setBackgroundAlpha(0);
        // Defaults to false when the extra is absent, so a plain login never opens the VIP page.
        this.buyFlag = this.getIntent().getBooleanExtra("isBuy", false);
    }

    /**
     * Compares the clicked view by identity against each known view in turn; a view matching none
     * of them is ignored.
     */
    public final void loginBtnClick(View v) {
        View target = this.findCachedView(ViewIds.passwordOp);

        if (v == target) {
            ImageButton button = (QMUIAlphaImageButton) this.findCachedView(ViewIds.passwordOp);
            // Selected means the password is shown; the icon and the transformation are swapped
            // together so they stay in step.
            button.setSelected(!button.isSelected());
            if (button.isSelected()) {
                ((QMUIAlphaImageButton) this.findCachedView(ViewIds.passwordOp)).setImageResource(R.mipmap.login_password_show);
                EditText passwordText = (EditText) this.findCachedView(ViewIds.et_password);
                passwordText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                ((QMUIAlphaImageButton) this.findCachedView(ViewIds.passwordOp)).setImageResource(R.mipmap.login_password_hide);
                EditText passwordText = (EditText) this.findCachedView(ViewIds.et_password);
                passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }

            // Changing the transformation can move the cursor, so it is put back at the end of the
            // text.
            target = this.findCachedView(ViewIds.et_password);
            ((EditText)target).setSelection(((EditText) this.findCachedView(ViewIds.et_password)).length());
        } else {
            target = this.findCachedView(ViewIds.loginBtn);
            if (v == target) {
                this.checkInputAndLogin();
            } else {
                target = this.findCachedView(ViewIds.agreeLayout);
                if (v == target) {
                    ImageView agree = (ImageView) this.findCachedView(ViewIds.agree);
                    // The flipped state is what checkInputAndLogin later reads as acceptance.
                    agree.setSelected(!agree.isSelected());
                    boolean selected = agree.isSelected();
                    ((ImageView) this.findCachedView(ViewIds.agree)).setImageResource(selected ? R.mipmap.login_checkbox_sel : R.mipmap.login_checkbox_nor);
                } else {
                    target = this.findCachedView(ViewIds.privacyPolicy);
                    if (v == target) {
                        // The privacy policy link passes 0 and the user agreement link passes 1 to
                        // the same page.
                        PrivacyActivity.Companion.start(this, 0);
                    } else {
                        target = this.findCachedView(ViewIds.userAgreement);
                        if (v == target) {
                            PrivacyActivity.Companion.start(this, 1);
                        }
                    }
                }
            }
        }

    }
}
