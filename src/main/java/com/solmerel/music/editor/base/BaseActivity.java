/*
 * Common base for the app's screens. onCreate styles the status bar, inflates getLayoutId, binds
 * views and then calls init, so subclasses set up their UI in init. It keeps one loading dialog at
 * a time and shows short-lived tips. Saving goes through a gate: a VIP goes straight to the
 * storage permission, and anyone else goes through the VIP dialog and a rewarded video. EventBus
 * registration is optional, and any registration is undone in onDestroy.
 */
package com.solmerel.music.editor.base;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.solmerel.music.editor.loginAndVip.ui.VipDialog;
import com.solmerel.music.editor.loginAndVip.ui.VipDialogListener;
import com.solmerel.music.editor.util.PermissionUtils;

import org.greenrobot.eventbus.EventBus;

import butterknife.ButterKnife;

/**
 * Base of every screen: layout, status bar, loading and tip dialogs, the banner, the save gate
 * and the storage permission.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected Context mContext;
    private QMUITipDialog loadingDialog;

    protected abstract int getLayoutId();

    protected abstract void init();

    protected boolean hasTopBar() {
        return false;
    }

    protected boolean isStatusBarTransparent() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Either hook turns on the translucent, light-mode status bar; both default to false.
        if (hasTopBar() || isStatusBarTransparent()) {
            QMUIStatusBarHelper.translucent(this);
            QMUIStatusBarHelper.setStatusBarLightMode(this);
        }
        setContentView(getLayoutId());
        // Binding happens after setContentView and before init, so bound views are ready when init
        // runs.
        ButterKnife.bind(this);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResumeAction also serves as the base callback once the storage permission is granted.
        onResumeAction();
    }

    protected void onResumeAction() {
    }

    public void showLoading(String text) {
        // Dismissing first keeps a single loading dialog, so repeated calls replace it instead of
        // stacking.
        hideLoading();
        loadingDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord(text)
                .create(false);
        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void showTip(View view, String text) {
        showTipDialog(view, text, QMUITipDialog.Builder.ICON_TYPE_INFO);
    }

    public void showErrorTip(View view, String text) {
        showTipDialog(view, text, QMUITipDialog.Builder.ICON_TYPE_FAIL);
    }

    private void showTipDialog(View view, String text, int iconType) {
        QMUITipDialog tip = new QMUITipDialog.Builder(this)
                .setIconType(iconType)
                .setTipWord(text)
                .create();
        tip.show();
        // The tip closes itself 1.5 seconds later through the given view's message queue.
        view.postDelayed(tip::dismiss, 1500L);
    }

    public void loadBannerAd(FrameLayout container) {
        AdManager.loadBannerAd(this, container);
    }

    /**
     * Asked for before every save: a VIP passes at once, anyone else meets the VIP dialog.
     */
    public void showSaveGate() {
        VipDialog.showIfNeeded(this, new VipDialogListener() {
            @Override
            public void onVipAvailable() {
                // A VIP skips the ad and goes straight to the permission step.
                requestStoragePermission();
            }

            @Override
            public void onDismissed() {
                // A non-VIP who dismisses the dialog gets a rewarded video: closing it runs the
                // permission step, and a load failure shows an error tip instead.
                AdManager.showRewardVideoAd(BaseActivity.this, () -> requestStoragePermission(),
                        () -> showErrorTip(getWindow().getDecorView(), "广告加载失败"));
            }
        }, AppConfig.skipAd);
    }

    /**
     * Passed the save gate; screens override it to start their work after calling super.
     */
    protected void requestStoragePermission() {
        // On grant this base version calls onResumeAction; subclasses such as the speed screen add
        // their own work.
        PermissionUtils.requestPermission(this, this::onResumeAction,
                Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    }

    protected void onExitRequested() {
        finish();
    }

    protected void registerEventBus() {
        // Checked first because registering the same subscriber twice makes EventBus throw.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        hideLoading();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }
}
