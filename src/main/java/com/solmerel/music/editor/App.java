/*
 * Application entry point that stores itself in a static field for code that has no Context, then
 * sets up the utility, database and HTTP libraries and loads the saved user. It also resolves the
 * cache folder and the public music folder used for saving.
 */
package com.solmerel.music.editor;

import android.app.Application;
import android.os.Environment;

import com.blankj.utilcode.util.Utils;
import com.solmerel.music.editor.util.UserManager;

import org.litepal.LitePal;

import java.io.File;

import rxhttp.wrapper.param.RxHttp;

public class App extends Application {
    private static App context;

    public static App getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        Utils.init(this);
        LitePal.initialize(this);
        RxHttp.setBaseUrl(getString(R.string.base_url));
        UserManager.getInstance().loadUser();
    }

    public String getCachePath() {
        return getCacheDir().getAbsolutePath();
    }

    /** The app's public music folder, created on demand. */
    public String getSavePath() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                getString(R.string.app_name));
        // The result of mkdirs is ignored, and the path is returned whether or not the folder
        // exists afterwards.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
