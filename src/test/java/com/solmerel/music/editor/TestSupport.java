package com.solmerel.music.editor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** Shared by the tests: the backend stand-in, waiting on other threads, started screens. */
public final class TestSupport {
    public static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    public static BackendServer backend() throws Exception {
        return BackendServer.start(app().getString(R.string.base_url));
    }

    public static void grantStorage() throws java.io.IOException {
        java.nio.file.Path sdcard = java.nio.file.Files.createTempDirectory("sdcard");
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(sdcard);
        org.robolectric.shadows.ShadowEnvironment.addExternalDir(sdcard.toString());
        shadowOf(app().getPackageManager()).setPackagesForUid(android.os.Process.myUid(), app().getPackageName());
        shadowOf(app()).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
    }

    /** Runs the main looper (and its clock) until the condition holds, 60 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next screen the activity started, waiting for it. */
    public static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    public static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }
}
