/*
 * Shows a non-cancelable membership prompt with buy, watch-ad and close buttons, unless the user
 * is already a member. showIfNeeded is the entry point: members get onVipAvailable at once, and
 * everyone else sees the dialog. onCreate inflates the layout, then initViews looks up the buttons
 * and applies hideAd, and only then does bindListeners attach clicks, so the buttons exist before
 * listeners are set.
 */
package com.solmerel.music.editor.loginAndVip.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.solmerel.music.editor.R;
import com.solmerel.music.editor.ad.AdRecord;
import com.solmerel.music.editor.util.UserManager;

public class VipDialog extends Dialog {

    public VipDialogListener listener;
    private ImageView buyButton;
    private ImageView showAdButton;
    private ImageView closeButton;
    /**
     * When true the ad button is GONE, leaving buy and close as the only ways out.
     */
    private final boolean hideAd;

    public VipDialog(Context context, VipDialogListener listener,boolean hideAd) {
        super(context, R.style.CustomDialog);
        this.listener = listener;
        this.hideAd = hideAd;
    }

    private void initViews() {
        buyButton = findViewById(R.id.buy);
        showAdButton = findViewById(R.id.showAd);
        closeButton =findViewById(R.id.close);

        showAdButton.setVisibility(hideAd ? View.GONE :View.VISIBLE);
    }

    private void bindListeners() {
        showAdButton.setOnClickListener(this::onCloseClick);
        buyButton.setOnClickListener(this::onBuyClick);
        closeButton.setOnClickListener(this::onCancelClick);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_dialog_vip);
        // Together with the next line, outside taps and back presses do nothing, so only a button
        // click closes the dialog.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        initViews();
        bindListeners();
    }

    /**
     * This is the only path that notifies the listener and stamps AdRecord.lastCloseTime; the
     * close button dismisses without either.
     */
    private void onCloseClick(View v) {
        if (this.listener != null) {
            this.listener.onDismissed();
        }
        AdRecord.lastCloseTime = System.currentTimeMillis();
        dismiss();
    }

    private void onBuyClick(View v) {
        // Logged-in users go to VipActivity, others to registration; the dialog closes either way.
        if (UserManager.getInstance().isLoggedIn()) {
            Context context = getContext();
            context.startActivity(new Intent(context, VipActivity.class));
        } else {
            RegisterActivity.start(getContext(), true);
        }
        dismiss();
    }

    private void onCancelClick(View v) {
        dismiss();
    }


    public static void showIfNeeded(Context context,VipDialogListener listener,boolean hideAd) {
        if (UserManager.getInstance().isVip()) {
            listener.onVipAvailable();
        } else {
            new VipDialog(context, listener,hideAd).show();
        }
    }
}
