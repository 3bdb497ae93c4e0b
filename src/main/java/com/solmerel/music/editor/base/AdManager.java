/*
 * Wraps the ad SDK behind static calls: start-up with the app id, loading a banner into a
 * container, playing a rewarded video with success and failure callbacks, and a stored
 * personalised-recommendation switch. Each ad request uses the same slot built from AppConfig's
 * code id. All calls reach the SDK through the App context or the given activity.
 */
package com.solmerel.music.editor.base;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.solmerel.music.editor.App;

/**
 * The app's one door to the ad SDK: start-up, banners, rewarded videos and the
 * personalised-recommendation flag.
 */
public class AdManager {
    private static final String AD_APP_ID = "YOUR_AD_APP_ID";

    public static void initSdk(TTAdSdk.InitCallback callback) {
        TTAdSdk.init(App.getContext(), AD_APP_ID, callback);
    }

    public static TTAdManager getAdSdk() {
        return TTAdSdk.getAdManager();
    }

    /**
     * Read from the "AdManager" preferences file, and true until setNoticeOpen has stored a value.
     */
    public static boolean isNoticeOpen() {
        return App.getContext().getSharedPreferences("AdManager", Context.MODE_PRIVATE)
                .getBoolean("noticeOpen", true);
    }

    /**
     * apply writes to disk in the background, but the in-memory preferences already return the new
     * value to isNoticeOpen.
     */
    public static void setNoticeOpen(boolean open) {
        App.getContext().getSharedPreferences("AdManager", Context.MODE_PRIVATE)
                .edit().putBoolean("noticeOpen", open).apply();
    }

    private static AdSlot slot() {
        return new AdSlot.Builder().setCodeId(AppConfig.getAdCodeId()).build();
    }

    /** Fills the container with a banner; stays empty without ads or when none fills. */
    public static void loadBannerAd(Activity activity, FrameLayout container) {
        // Nothing is requested when there is no container, when skipAd is set, or when showAd is
        // false.
        if (container == null || AppConfig.skipAd || !AppConfig.showAd) {
            return;
        }
        getAdSdk().createAdNative(activity).loadBannerExpressAd(slot(), new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                // Clearing on error, as on load, keeps an earlier banner from staying after a
                // failed reload.
                container.removeAllViews();
            }

            @Override
            public void onNativeExpressAdLoad(View adView) {
                container.removeAllViews();
                container.addView(adView);
            }
        });
    }

    /** Plays a rewarded video; onClose runs only when a watched video is closed. */
    public static void showRewardVideoAd(Activity activity, Runnable onClose, Runnable onFail) {
        getAdSdk().createAdNative(activity).loadRewardVideoAd(slot(), new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // A load failure runs onFail and never onClose, so the caller's gated action is
                // skipped.
                onFail.run();
            }

            @Override
            public void onRewardVideoAdLoad() {
            }

            @Override
            public void onAdClose() {
                onClose.run();
            }
        });
    }
}
