/*
 * Shows three membership plans loaded from the server, lets the user pick a plan and a payment
 * channel, takes payment, and then reports the order to the server so the account becomes a
 * member. init selects the permanent plan and Alipay, then loadVipPrices fills vipList and
 * refreshPriceViews writes names and prices into the three cards. vipBtnClick handles every click
 * and sends a purchase to payByAlipay or payByWechat. The success path of each payment calls
 * updateVip, whose two callbacks retry through the shared retryCount before onVipOpened saves the
 * user and closes the page with RESULT_OK. vipType, vipList and retryCount are shared by all of
 * these callbacks, which run on the main thread through RxLife.toMain, runOnUiThread or
 * View.postDelayed.
 */
package com.solmerel.music.editor.loginAndVip.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solmerel.music.editor.App;
import com.solmerel.music.editor.R;
import com.solmerel.music.editor.ViewIds;
import com.solmerel.music.editor.activity.PrivacyActivity;
import com.solmerel.music.editor.base.BaseActivity;
import com.solmerel.music.editor.base.AppConfig;
import com.solmerel.music.editor.loginAndVip.model.ApiModel;
import com.solmerel.music.editor.loginAndVip.model.User;
import com.solmerel.music.editor.loginAndVip.model.VipConfigModel;
import com.solmerel.music.editor.loginAndVip.model.VipGoodsModel;
import com.solmerel.music.editor.loginAndVip.wechatpay.OnRequestListener;
import com.solmerel.music.editor.loginAndVip.wechatpay.WechatModel;
import com.solmerel.music.editor.loginAndVip.wechatpay.WechatPayTools;
import com.solmerel.music.editor.util.UserManager;
import com.solmerel.music.editor.util.VipTypeMapper;
import com.solmerel.music.editor.util.pay.AlipayCallback;
import com.solmerel.music.editor.util.pay.PaySigner;
import com.solmerel.music.editor.util.pay.alipay.AlipayClient;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.rxjava.rxlife.ObservableLife;
import com.rxjava.rxlife.RxLife;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import io.reactivex.rxjava3.functions.Consumer;
import org.jetbrains.anko.internals.AnkoInternals;

import kotlin.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import rxhttp.wrapper.param.RxHttp;
import rxhttp.wrapper.param.RxHttpFormParam;

/**
 * 会员中心页
 */
public final class VipActivity extends BaseActivity {
    /**
     * Chinese product name of the selected plan. It is matched against VipGoodsModel product names
     * in getCurrentPrice and refreshPriceViews, and converted by VipTypeMapper before it is sent
     * to the server.
     */
    private String vipType;
    /**
     * Products returned by the price query. getCurrentPrice scans it in order, so the first
     * product with a matching name supplies the price.
     */
    private final ArrayList<VipGoodsModel> vipList = new ArrayList<>();
    /**
     * Remaining updateVip retries after a payment, shared by both response callbacks. payByWechat
     * resets it to 3, each failed attempt decrements it, and at 0 the user is marked as a member
     * locally instead.
     */
    private int retryCount = 3;
    /**
     * Chooses the channel when the open button is pressed: true sends the purchase to payByWechat,
     * false to payByAlipay.
     */
    private boolean wechatSelected = true;
    /**
     * Raw map from boxed view id to View, created on first use by findCachedView.
     */
    private HashMap viewCache;

    @Override
    protected int getLayoutId() {
        return R.layout.login_activity_vip;
    }

    // 按id缓存查找到的视图
    public View findCachedView(int id) {
        // The map is created lazily, so the first lookup of any id pays the allocation.
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = (View) viewCache.get(id);
        // A null result is stored as well, but get returns null for it again, so an id that is not
        // found is looked up again on every call.
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void init() {

        //初始化顶部条
        ((QMUITopBarLayout) findCachedView(ViewIds.topBar)).setBackgroundAlpha(0);
        ((QMUITopBarLayout) findCachedView(ViewIds.topBar)).addLeftImageButton(R.mipmap.login_back, R.id.top_bar_left_image)
                .setOnClickListener(v -> finish());

        // The default plan matches the selected first card, and refreshPriceViews later uses it to
        // choose which price goes on the open button.
        vipType = ("永久会员");
        ((LinearLayout) findCachedView(ViewIds.vipLayout1)).setSelected(true);
        ((TextView) findCachedView(ViewIds.originalPrice1)).setPaintFlags(((TextView) findCachedView(ViewIds.originalPrice1)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        ((TextView) findCachedView(ViewIds.originalPrice2)).setPaintFlags(((TextView) findCachedView(ViewIds.originalPrice2)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        ((TextView) findCachedView(ViewIds.originalPrice3)).setPaintFlags(((TextView) findCachedView(ViewIds.originalPrice3)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        ((ImageView) findCachedView(ViewIds.payWechat)).setImageResource(R.mipmap.login_vip_wechat_pay_nor);
        ((ImageView) findCachedView(ViewIds.payAli)).setImageResource(R.mipmap.login_vip_ali_pay_sel);

        //隐藏微信支付，只显示支付宝支付
        ((ImageView) findCachedView(ViewIds.payWechat)).setVisibility(View.GONE);
        ((ImageView) findCachedView(ViewIds.payAli)).setVisibility(View.VISIBLE);
        // Keeps the channel flag consistent with the visible Alipay icon, so pressing open goes to
        // payByAlipay.
        wechatSelected = false;

        //禁用微信，支付宝支付
        ((ImageView) findCachedView(ViewIds.payWechat)).setEnabled(false);
        ((ImageView) findCachedView(ViewIds.payAli)).setEnabled(false);

        // Called last so that vipType is already set when refreshPriceViews reads it.
        loadVipPrices();
    }

    /**
     * Single click handler for the payment icons, the plan cards, the open button, the agreement
     * text and the feedback icon. It identifies the sender by comparing it with each cached view
     * in turn.
     */
    @SuppressLint("SetTextI18n")
    public final void vipBtnClick(View view) {
        if (view.equals((ImageView) findCachedView(ViewIds.payWechat))) {
            // Switching channel only flips the flag and swaps the selected and normal icon images;
            // the price shown is unchanged.
            wechatSelected = true;
            ((ImageView) findCachedView(ViewIds.payWechat)).setImageResource(R.mipmap.login_vip_wechat_pay_sel);
            ((ImageView) findCachedView(ViewIds.payAli)).setImageResource(R.mipmap.login_vip_ali_pay_nor);
        } else if (view.equals((ImageView) findCachedView(ViewIds.payAli))) {
            wechatSelected = false;
            ((ImageView) findCachedView(ViewIds.payWechat)).setImageResource(R.mipmap.login_vip_wechat_pay_nor);
            ((ImageView) findCachedView(ViewIds.payAli)).setImageResource(R.mipmap.login_vip_ali_pay_sel);
        } else if (view.equals((LinearLayout) findCachedView(ViewIds.vipLayout1))) {
            // The button text copies whatever the card shows, for example "¥98" becomes "¥98
            // 开通VIP". The first card uses its own check1/normal1 backgrounds, unlike the other two
            // cards.
            vipType = ("永久会员");
            ((TextView) findCachedView(ViewIds.openVip)).setText((((TextView) findCachedView(ViewIds.price1)).getText()) + "  开通VIP");
            ((LinearLayout) findCachedView(ViewIds.vipLayout1)).setSelected(true);
            ((LinearLayout) findCachedView(ViewIds.vipLayout2)).setSelected(false);
            ((LinearLayout) findCachedView(ViewIds.vipLayout3)).setSelected(false);

            ((LinearLayout) findCachedView(ViewIds.vipLayout1)).setBackgroundResource(R.mipmap.login_vip_price_check1);
            ((LinearLayout) findCachedView(ViewIds.vipLayout2)).setBackgroundResource(R.mipmap.login_vip_price_normal);
            ((LinearLayout) findCachedView(ViewIds.vipLayout3)).setBackgroundResource(R.mipmap.login_vip_price_normal);
        } else if (view.equals((LinearLayout) findCachedView(ViewIds.vipLayout2))) {
            // Selects the annual plan. The first card falls back to its normal1 background while
            // the second card shows the check background.
            vipType = ("年度会员");
            ((TextView) findCachedView(ViewIds.openVip)).setText((((TextView) findCachedView(ViewIds.price2)).getText()) + "  开通VIP");
            ((LinearLayout) findCachedView(ViewIds.vipLayout1)).setSelected(false);
            ((LinearLayout) findCachedView(ViewIds.vipLayout2)).setSelected(true);
            ((LinearLayout) findCachedView(ViewIds.vipLayout3)).setSelected(false);

            ((LinearLayout) findCachedView(ViewIds.vipLayout1)).setBackgroundResource(R.mipmap.login_vip_price_normal1);
            ((LinearLayout) findCachedView(ViewIds.vipLayout2)).setBackgroundResource(R.mipmap.login_vip_price_check);
            ((LinearLayout) findCachedView(ViewIds.vipLayout3)).setBackgroundResource(R.mipmap.login_vip_price_normal);
        } else if (view.equals((LinearLayout) findCachedView(ViewIds.vipLayout3))) {
            // Selects the monthly plan, with the same background handling as the other cards.
            vipType = ("月度会员");
            ((TextView) findCachedView(ViewIds.openVip)).setText((((TextView) findCachedView(ViewIds.price3)).getText()) + "  开通VIP");
            ((LinearLayout) findCachedView(ViewIds.vipLayout1)).setSelected(false);
            ((LinearLayout) findCachedView(ViewIds.vipLayout2)).setSelected(false);
            ((LinearLayout) findCachedView(ViewIds.vipLayout3)).setSelected(true);

            ((LinearLayout) findCachedView(ViewIds.vipLayout1)).setBackgroundResource(R.mipmap.login_vip_price_normal1);
            ((LinearLayout) findCachedView(ViewIds.vipLayout2)).setBackgroundResource(R.mipmap.login_vip_price_normal);
            ((LinearLayout) findCachedView(ViewIds.vipLayout3)).setBackgroundResource(R.mipmap.login_vip_price_check);
        } else if (view.equals((TextView) findCachedView(ViewIds.openVip))) {

            // An existing member is stopped here, before any order number is created.
            if (UserManager.getInstance().isVip()) {
                showTip((QMUITopBarLayout) findCachedView(ViewIds.topBar), ("您已经是会员了"));
                return;
            }

            // getCurrentPrice falls back to "0" when no product matches, so this check only
            // catches a null or empty price string stored on a product.
            String price = getCurrentPrice();
            if (price == null || price.length() == 0) {
                showErrorTip((QMUITopBarLayout) findCachedView(ViewIds.topBar), ("会员数据加载失败"));
                return;
            }
            // The price must be a whole-number string; for example "98" gives 98, while a string
            // such as "9.9" makes parseInt throw.
            int totalFee = Integer.parseInt(price);

            // The two channels receive different amounts from the same price: 98 becomes 9800 for
            // payByWechat and stays 98 for payByAlipay.
            if (wechatSelected) {
                payByWechat(totalFee * 100);
            } else {
                payByAlipay(totalFee);
            }
        } else if (view.equals((TextView) findCachedView(ViewIds.agreement))) {
            // Opens PrivacyActivity through its companion with the argument 2.
            PrivacyActivity.Companion companion = PrivacyActivity.Companion;
            // 进入协议页面
            companion.start(this, 2);
        } else if (view.equals((ImageView) findCachedView(ViewIds.feedback))) {
            // 进入反馈界面
            AnkoInternals.internalStartActivity(this, VipFeedbackActivity.class, new Pair[0]);
        }
    }


    /**
     * 生成订单号
     */
    private String createOrderNo() {
        // Math.random() lies in [0,1), so the result spans 1000 to 9999; for example, 0.5 gives
        // (4.5+1)*1000 = 5500.
        int ranNum = (int) ((Math.random() * 9 + 1) * 1000);
        // Builds the order number as "<current millis>_<four digits>_<channel string>". The same
        // value is later sent to updateVip.
        return System.currentTimeMillis() + "_" + ranNum + "_" + getString(R.string.channel);
    }

    /**
     * Reads the package name back from the PackageManager entry for this app. It returns null if
     * the lookup throws, and that null is then passed on to WechatModel.
     */
    private String getAppPackageName() {
        String packgename = null;
        try {
            packgename = App.getContext().getPackageManager().getPackageInfo(
                    App.getContext().getPackageName(), 0).packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packgename;
    }

    /**
     * Returns the raw price string of the first product whose name equals vipType, or "0" when
     * none matches, for example when prices have not loaded.
     */
    private String getCurrentPrice() {
        //[1]获取服务器缓存的价格
        for (int i = 0; i < vipList.size(); i++) {
            VipGoodsModel vipGoodsModel = vipList.get(i);
            if (vipType.equals(vipGoodsModel.getProductName())) {
                return vipGoodsModel.getProductPrice();
            }
        }
        //[2]返回默认值
        return "0";
    }

    /**
     * Shows a loading indicator and posts the app key to the price query. The response is
     * delivered on the main thread and tied to this activity's lifecycle by RxLife.toMain.
     */
    private void loadVipPrices() {
        showLoading("请稍后...");

        RxHttpFormParam post = RxHttp.postForm("api/queryVipPriceByKey");
        post.add("key", "YOUR_APP_ID");
        ((ObservableLife) post.asClass(VipConfigModel.class)
                .to(RxLife.toMain(this)))
                .subscribe(new Consumer<VipConfigModel>() {
                    @Override
                    public void accept(VipConfigModel apiModel) {
                        // Success needs three things: code 200, a non-empty product list, and
                        // exactly three products in total. Any other outcome, including a request
                        // error, opens the retry dialog.
                        if (apiModel.getCode() == 200) {
                            Collection<VipGoodsModel> tmpList = apiModel.getObj();
                            if (!tmpList.isEmpty()) {
                                vipList.addAll(tmpList);
                                // The layout has exactly three fixed plan cards, so only a list of
                                // that size is drawn.
                                if (vipList.size() == 3) {
                                    refreshPriceViews();
                                } else {
                                    showRetryDialog();
                                }
                            } else {
                                showRetryDialog();
                            }
                        } else {
                            showRetryDialog();
                        }

                        // In the success consumer the indicator is hidden after the dialog is
                        // shown; in the error consumer it is hidden first.
                        hideLoading();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        hideLoading();
                        showRetryDialog();
                    }
                });
    }

    /**
     * Reports a paid order with the current user's username, password, mapped plan type and order
     * number. Both callbacks carry the same orderNo, so every retry reports the same order.
     */
    private void updateVip(String orderNo) {
        RxHttpFormParam post = RxHttp.postForm("api/updateVip");
        post.add("appid", "YOUR_APP_ID");
        post.add("username", UserManager.getInstance().getCurUser().getUsername());
        post.add("psw", UserManager.getInstance().getCurUser().getPassword());
        post.add("vipType", VipTypeMapper.getServerVipType(vipType));
        post.add("orderNo", orderNo);
        ((ObservableLife) post.asClass(ApiModel.class).to(RxLife.toMain(this)))
                .subscribe(new ApiSuccessCallback<>(this, orderNo), new ApiErrorCallback<>(this, orderNo));
    }

    /**
     * The dialog cannot be dismissed, so the user must either leave the page or reload the prices.
     */
    private void showRetryDialog() {
        QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(this);
        builder.setTitle(("提示"));
        builder.setMessage("会员数据加载失败");
        builder.setCancelable(false);
        builder.addAction(("退出"), (dialog, index) -> {
            dialog.dismiss();
            finish();
        });
        builder.addAction(0, ("重试"), 0, (dialog, index) -> {
            dialog.dismiss();
            loadVipPrices();
        });
        builder.create(R.style.QMUI_Dialog).show();
    }

    /**
     * Alipay path. The order number is created, the subject is built from the app name plus the
     * selected card's name, and the params are signed, producing "<encoded params>&<signature>".
     */
    private void payByAlipay(int totalFee) {
        String orderId = createOrderNo();
        if (TextUtils.isEmpty(orderId)) {
            finish();
            Toast.makeText(this, ("请重新登录"), Toast.LENGTH_SHORT).show();
            return;
        }

        //支付宝支付
        String subject = getString(R.string.app_name);
        if (vipType.equals("永久会员")) {
            // For example the subject becomes "<app name>-永久会员" when the card shows the server's
            // product name.
            subject += ("-") + ((TextView) findCachedView(ViewIds.name1)).getText().toString();
        } else if (vipType.equals("年度会员")) {
            subject += ("-") + ((TextView) findCachedView(ViewIds.name2)).getText().toString();
        } else if (vipType.equals("月度会员")) {
            subject += ("-") + ((TextView) findCachedView(ViewIds.name3)).getText().toString();
        }

        // The amount is passed as the plain integer string, for example "98".
        Map<String, String> params = PaySigner.buildOrderParamMap("YOUR_ALIPAY_APP_ID", true, App.getContext().getPackageName(), String.valueOf(totalFee), subject, orderId);
        String orderStr = PaySigner.buildOrderParam(params) + "&" + PaySigner.getSign(params, "YOUR_RSA_PRIVATE_KEY", true);
        // On success the indicator is left showing; it is hidden later by the updateVip callbacks.
        showLoading("正在支付，请稍后...");

        AlipayClient alipayClient = new AlipayClient(this);
        alipayClient.setOrderInfo(orderStr);
        alipayClient.setCallback(new AlipayCallback() {
            @Override
            public void onResult(String resultStatus, String memo, String result) {
                // "9000" is the status this code treats as a successful payment and leads to
                // updateVip. "6001" shows the payment-cancelled tip, and every other status shows
                // the failure tip.
                if ("9000".equals(resultStatus)) {
                    updateVip(orderId);
                } else if ("6001".equals(resultStatus)) {
                    hideLoading();
                    showErrorTip((QMUITopBarLayout) findCachedView(ViewIds.topBar), ("支付取消"));
                } else {
                    hideLoading();
                    showErrorTip((QMUITopBarLayout) findCachedView(ViewIds.topBar), ("支付失败"));
                }
            }
        });
        alipayClient.setShowLoading(true);
        alipayClient.pay();
    }

    /**
     * WeChat path. It builds a WechatModel for the selected plan with the order number, the fee
     * string, the description "<card name>-<app name>", the package name and a fixed URL, then
     * places a unified order.
     */
    private void payByWechat(int totalFee) {
        final String orderNo = createOrderNo();
        if (TextUtils.isEmpty(orderNo)) {
            Toast.makeText(VipActivity.this, ("请重新登录"), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        WechatModel wechatModel = null;
        if (vipType.equals("永久会员")) {
            wechatModel = new WechatModel(orderNo, String.valueOf(totalFee), ((TextView) findCachedView(ViewIds.name1)).getText() + "-" + getString(R.string.app_name), getAppPackageName(), "https://www.baidu.com/");
        } else if (vipType.equals("年度会员")) {
            wechatModel = new WechatModel(orderNo, String.valueOf(totalFee), ((TextView) findCachedView(ViewIds.name2)).getText() + "-" + getString(R.string.app_name), getAppPackageName(), "https://www.baidu.com/");
        } else if (vipType.equals("月度会员")) {
            wechatModel = new WechatModel(orderNo, String.valueOf(totalFee), ((TextView) findCachedView(ViewIds.name3)).getText() + "-" + getString(R.string.app_name), getAppPackageName(), "https://www.baidu.com/");
        }
        // The model stays null only when vipType matches none of the three plan names. In that
        // case the page shows a toast and closes without paying.
        if (wechatModel == null) {
            Toast.makeText(VipActivity.this, ("会员信息获取失败"), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        showLoading("正在支付，请稍后...");

        // Reset before each WeChat payment, so the follow-up updateVip gets three retries.
        retryCount = 3;

        WechatPayTools.wechatPayUnifyOrder(this, (""), (""), (""), wechatModel, new WechatPayCallback(this, orderNo));
    }

    /**
     * Final step of every paid order. It saves the given user, sets the global showAd flag to
     * false, and returns RESULT_OK so the caller knows membership was opened.
     */
    private void onVipOpened(User user) {
        Toast.makeText(VipActivity.this, ("会员开通成功"), Toast.LENGTH_SHORT).show();

        //更新当前用户的会员状态
        UserManager.getInstance().saveUser(user);

        AppConfig.showAd = false;
        setResult(Activity.RESULT_OK); //VIP开通成功
        finish();
    }

    /**
     * Writes each server product into the card that matches its name, then copies the selected
     * card's price onto the open button. Products with unknown names are ignored.
     */
    @SuppressLint("SetTextI18n")
    private void refreshPriceViews() {
        for (int i = 0; i < vipList.size(); i++) {
            final VipGoodsModel vipGoodsModel = vipList.get(i);
            final String productName = vipGoodsModel.getProductName();
            // A switch on a null String throws NullPointerException, so products with no name are
            // skipped first.
            if (productName == null) {
                continue;
            }
            switch (productName) {
                case ("永久会员"):
                    ((TextView) findCachedView(ViewIds.name1)).setText(vipGoodsModel.getProductName());
                    ((TextView) findCachedView(ViewIds.price1)).setText(("¥") + vipGoodsModel.getProductPrice());
                    ((TextView) findCachedView(ViewIds.originalPrice1)).setText(("¥") + vipGoodsModel
                            .getProductOriginalPrice());
                    break;
                case ("年度会员"):
                    ((TextView) findCachedView(ViewIds.name2)).setText(vipGoodsModel.getProductName());
                    ((TextView) findCachedView(ViewIds.price2)).setText(("¥") + vipGoodsModel.getProductPrice());
                    ((TextView) findCachedView(ViewIds.originalPrice2)).setText(("¥") + vipGoodsModel
                            .getProductOriginalPrice());
                    break;
                case ("月度会员"):
                    ((TextView) findCachedView(ViewIds.name3)).setText(vipGoodsModel.getProductName());
                    ((TextView) findCachedView(ViewIds.price3)).setText(("¥") + vipGoodsModel.getProductPrice());
                    ((TextView) findCachedView(ViewIds.originalPrice3)).setText(("¥") + vipGoodsModel
                            .getProductOriginalPrice());
                    break;
            }
        }

        //显示价格
        switch (vipType) {
            case ("永久会员"):
                ((TextView) findCachedView(ViewIds.openVip)).setText((((TextView) findCachedView(ViewIds.price1)).getText()) + "  开通VIP");
                break;
            case ("年度会员"):
                ((TextView) findCachedView(ViewIds.openVip)).setText((((TextView) findCachedView(ViewIds.price2)).getText()) + "  开通VIP");
                break;
            case ("月度会员"):
                ((TextView) findCachedView(ViewIds.openVip)).setText((((TextView) findCachedView(ViewIds.price3)).getText()) + "  开通VIP");
                break;
        }
    }

    /**
     * Handles a failed updateVip request. Starting from 3, it allows up to three delayed retries;
     * if every call fails, that is four calls in total before the local fallback.
     */
    final class ApiErrorCallback<T> implements Consumer<Throwable> {
        final VipActivity activity;
        final String orderNo;

        ApiErrorCallback(VipActivity activity, String orderNo) {
            this.activity = activity;
            this.orderNo = orderNo;
        }

        @Override
        public final void accept(Throwable throwable) {
            hideLoading();

            if (retryCount > 0) {
                // Each retry is posted on the top bar view one second later and goes through
                // RetryUpdateVipErrorTask.
                retryCount--;
                ((QMUITopBarLayout) activity.findCachedView(ViewIds.topBar)).postDelayed(new RetryUpdateVipErrorTask(this),
                        1000L);
            } else {
                hideLoading();

                // After the retries run out, the current user is marked as a member locally with
                // the mapped plan type and order number, and the failed-open flag is set so the
                // record shows the server was not updated.
                User user = UserManager.getInstance().getCurUser();
                user.setIsVip(1);
                String vipType = VipTypeMapper.getServerVipType(VipActivity.this.vipType);
                user.setVipType(vipType);
                user.setOrderNo(orderNo);
                user.setOpenVipFaild(true);
                onVipOpened(user);
            }
        }
    }

    /**
     * Receives the WeChat unified-order result and moves its handling onto the UI thread, because
     * WechatPayResultTask touches views and starts the updateVip request.
     */
    final class WechatPayCallback implements OnRequestListener {
        final VipActivity activity;
        final String orderNo;

        WechatPayCallback(VipActivity activity, String orderNo) {
            this.activity = activity;
            this.orderNo = orderNo;
        }

        @Override
        public final void onCallback(int errorCode, String errorText) {
            VipActivity.this.runOnUiThread(new WechatPayResultTask(this, errorCode, errorText));
        }
    }

    /**
     * Code 0 continues to updateVip with the callback's order number. Any other code hides the
     * indicator and shows the returned message as an error tip.
     */
    final class WechatPayResultTask implements Runnable {
        final WechatPayCallback callback;
        final int code;
        final String message;

        WechatPayResultTask(WechatPayCallback callback, int code, String message) {
            this.callback = callback;
            this.code = code;
            this.message = message;
        }

        @Override
        public final void run() {
            if (code == 0) {
                updateVip(callback.orderNo);
            } else {
                hideLoading();

                showErrorTip((QMUITopBarLayout) callback.activity.findCachedView(ViewIds.topBar), message);
            }
        }
    }

    /**
     * Handles an updateVip response. Code 200 takes the user object from the server and keeps the
     * locally stored password on it; any other code retries or falls back, using the same
     * retryCount as ApiErrorCallback.
     */
    final class ApiSuccessCallback<T> implements Consumer<ApiModel> {
        final VipActivity activity;
        final String orderNo;
        ApiSuccessCallback(VipActivity activity, String orderNo) {
            this.activity = activity;
            this.orderNo = orderNo;
        }

        @Override
        public final void accept(ApiModel apiModel) {
            hideLoading();

            User user;
            if (apiModel.getCode() == 200) {
                user = apiModel.getObj();
                user.setPassword(UserManager.getInstance().getCurUser().getPassword());
            } else {
                if (retryCount > 0) {
                    // The counter is shared with ApiErrorCallback, so request errors and non-200
                    // replies together use up the same three retries.
                    retryCount--;
                    ((QMUITopBarLayout) activity.findCachedView(ViewIds.topBar)).postDelayed(new RetryUpdateVipTask(this),
                            1000L);
                    // Returning here means onVipOpened runs only once, on the final outcome of the
                    // order.
                    return;
                }

                hideLoading();

                // Same local fallback as in ApiErrorCallback: the user is marked as a member with
                // the failed-open flag and the order number.
                user = UserManager.getInstance().getCurUser();
                user.setIsVip(1);
                String vipType = VipTypeMapper.getServerVipType(VipActivity.this.vipType);
                user.setVipType(vipType);
                user.setOrderNo(orderNo);
                user.setOpenVipFaild(true);
            }
            onVipOpened(user);
        }
    }

    /**
     * Delayed retry posted by ApiErrorCallback; it resends the same order number.
     */
    final class RetryUpdateVipErrorTask implements Runnable {
        final ApiErrorCallback callback;

        RetryUpdateVipErrorTask(ApiErrorCallback callback) {
            this.callback = callback;
        }

        @Override
        public final void run() {
            updateVip(callback.orderNo);
        }
    }

    /**
     * Delayed retry posted by ApiSuccessCallback after a non-200 reply; it reports the same order
     * again.
     */
    final class RetryUpdateVipTask implements Runnable {
        final ApiSuccessCallback callback;
        RetryUpdateVipTask(ApiSuccessCallback callback) {
            this.callback = callback;
        }

        @Override
        public final void run() {
            updateVip(callback.orderNo);
        }
    }
}
