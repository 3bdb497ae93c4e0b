/*
 * Shows a consent dialog that cannot be cancelled; its message links to two documents, and
 * acceptance is recorded in SharedPreferences. showPrivacy opens it only while the stored flag is
 * still unset. Accepting writes the flag so the dialog is not shown again; declining leaves it, so
 * the next showPrivacy call shows it again. Both buttons report to the OnClickBottomListener and
 * then dismiss.
 */
package com.solmerel.music.editor.view;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.solmerel.music.editor.R;
import com.solmerel.music.editor.activity.PrivacyActivity;
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;

public class PrivacyDialog extends Dialog {

    public OnClickBottomListener onClickBottomListener;
    private TextView negtiveBn;
    private QMUIAlphaImageButton positiveBn;
    private TextView messageTv;

    /**
     * Both buttons call the listener without a null check, so it must be non-null.
     */
    public PrivacyDialog(Context context,OnClickBottomListener onClickBottomListener) {
        super(context, R.style.CustomDialog);
        this.onClickBottomListener = onClickBottomListener;
    }

    private void acceptPrivacy(View view) {
        // Uses the same preference file and key that showPrivacy reads; apply writes in the
        // background but updates the in-memory value at once.
        SharedPreferences.Editor editor = getContext().getSharedPreferences("LuckyPrivacy", Context.MODE_PRIVATE).edit();
        editor.putBoolean("first", false).apply();
        onClickBottomListener.onPositiveClick();
        dismiss();
    }

    private void declinePrivacy(View view) {
        onClickBottomListener.onNegtiveClick();
        dismiss();
    }

    private void initEvent() {
        positiveBn.setOnClickListener((view)->acceptPrivacy(view));
        negtiveBn.setOnClickListener((view)->declinePrivacy(view));
    }

    private void initView() {
        negtiveBn = findViewById(R.id.negtive);
        positiveBn = findViewById(R.id.positive);
        messageTv = findViewById(R.id.message);
    }

    private void refreshView() {
        // The span offsets are hard-coded: 9–13 and 16–20 cover the four characters inside each
        // pair of title brackets, so any change to the text needs new offsets.
        SpannableStringBuilder sp = new SpannableStringBuilder();
        sp.append("请您先阅读并了解《用户协议》和《隐私政策》我们将严格按照上述协议为您提供服务，保护您的信息安全，点击“同意”即表示您已阅读并同意全部条款，可以继续使用我们的产品和服务。");
        ClickableSpan protocolSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                PrivacyActivity.start(getContext(), 1);
            }
        };
        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                PrivacyActivity.start(getContext(), 0);
            }
        };

        // PrivacyActivity gets 1 for the agreement and 0 for the policy.
        sp.setSpan(protocolSpan, 9, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(privacySpan, 16, 20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        messageTv.setText(sp);
        ForegroundColorSpan privacyBlueSpan = new ForegroundColorSpan(Color.parseColor("#6295FF"));
        ForegroundColorSpan protocolBlueSpan = new ForegroundColorSpan(Color.parseColor("#6295FF"));
        sp.setSpan(protocolBlueSpan, 9, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(privacyBlueSpan, 16, 20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is what routes taps to the ClickableSpans.
        messageTv.setMovementMethod(LinkMovementMethod.getInstance());
        messageTv.setText(sp);
    }

    public static boolean showPrivacy(Context context,OnClickBottomListener onClickBottomListener) {
        // Returns whether the dialog was opened; the flag defaults to true, so the dialog shows
        // when the key was never written.
        SharedPreferences sp = context.getSharedPreferences("LuckyPrivacy", Context.MODE_PRIVATE);
        boolean first = sp.getBoolean("first", true);
        if (first) {
            new PrivacyDialog(context, onClickBottomListener).show();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_privacy);
        // Neither an outside tap nor back closes it, so only the two buttons end the dialog.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // Views must be found before refreshView and initEvent use them.
        initView();
        refreshView();
        initEvent();
    }

    @Override
    public void show() {
        // The first super.show runs onCreate, which already fills the text; this call fills it
        // again on every show.
        super.show();
        refreshView();
    }

    public interface OnClickBottomListener {
        void onNegtiveClick();

        void onPositiveClick();
    }
}
