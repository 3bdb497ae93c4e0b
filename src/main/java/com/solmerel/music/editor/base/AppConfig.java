package com.solmerel.music.editor.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.solmerel.music.editor.App;
import com.solmerel.music.editor.R;

/**
 * App-wide flags and the values of the backend config.
 */
public class AppConfig {
    /**
     * Also passed to the save gate's VIP dialog.
     */
    public static boolean skipAd = false;
    public static int vacation = 0;
    /** False once VIP is open: no ads and no save gate. */
    public static boolean showAd = true;

    private static final String AD_CODE_ID = "YOUR_AD_CODE_ID";

    private static SharedPreferences prefs() {
        return App.getContext().getSharedPreferences("AppConfig", Context.MODE_PRIVATE);
    }

    private static void put(String key, String value) {
        // apply(), so the write finishes in the background while reads already see it.
        prefs().edit().putString(key, value).apply();
    }

    /** This channel's value of the last full config, "1" before one has been loaded. */
    public static String getStatus() {
        // The key is this build's channel string. Only the setter whose key equals that string
        // changes the result.
        return prefs().getString(App.getContext().getString(R.string.channel), "1");
    }

    public static String getAdCodeId() {
        return AD_CODE_ID;
    }

    public static void setAppName(String value) {
        put("appName", value);
    }

    public static void setHuawei(String value) {
        put("huawei", value);
    }

    public static void setVivo(String value) {
        put("vivo", value);
    }

    public static void setXiaomi(String value) {
        put("xiaomi", value);
    }

    public static void setOppo(String value) {
        put("oppo", value);
    }
}
