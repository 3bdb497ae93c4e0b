/*
 * Helpers shared by the Robolectric tests. They prepare the environment, wait on background work,
 * and inspect screens, dialogs and saved files. Media comes from the ffmpeg and ffprobe programs
 * on the test machine: tone writes a sine file and registers its measured duration with the shadow
 * MediaPlayer. trackPlayers must run before a screen creates players, so players and firePrepared
 * see every one in creation order. waitFor is the one polling loop; nextStarted and the tests'
 * timer checks are built on it.
 */
package com.solmerel.music.editor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.doris.media.picker.model.MediaModel;
import com.google.gson.Gson;
import com.solmerel.music.editor.loginAndVip.model.User;
import com.solmerel.music.editor.util.UserManager;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
        // Every call makes a new empty temporary folder and points external storage at it.
        java.nio.file.Path sdcard = java.nio.file.Files.createTempDirectory("sdcard");
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(sdcard);
        org.robolectric.shadows.ShadowEnvironment.addExternalDir(sdcard.toString());
        // Maps this process's uid to the app's package, then grants all-files access, so the
        // screens' storage permission checks pass.
        shadowOf(app().getPackageManager()).setPackagesForUid(android.os.Process.myUid(), app().getPackageName());
        shadowOf(app()).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
    }

    /** Runs the main looper (and its clock) until the condition holds, 60 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline uses the wall clock, not the looper's clock, which idleFor moves forward.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Advancing the main looper by 50 ms lets delayed posts and progress updates fire. The
            // short real sleep gives background threads, such as ffmpeg jobs and timer pools, time
            // to run.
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
        // A one-element array carries the result out of the lambda. Each getNextStartedActivity
        // call removes the intent it returns, so repeated calls step through the starts in order.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Runs a command on this machine and returns what it printed. */
    public static String run(String... command) throws Exception {
        // Error output is merged into the same stream, so a failure message includes it. Reading
        // all output before waitFor keeps the process from blocking on a full pipe.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        if (p.waitFor() != 0) throw new AssertionError(String.join(" ", command) + ": " + out);
        return out;
    }

    /** One entry of the first audio stream or of the format, e.g. "sample_rate" or "duration". */
    public static String probe(String path, String entry) throws Exception {
        // Duration is read from the container's format section; every other entry comes from the
        // first audio stream. The nw=1:nk=1 writer prints the bare value with no section wrapper
        // or key.
        String section = entry.equals("duration") ? "format" : "stream";
        return run("ffprobe", "-v", "error", "-select_streams", "a:0", "-show_entries", section + "=" + entry,
                "-of", "default=nw=1:nk=1", path);
    }

    /** A sine tone of the given length made with ffmpeg, known to Robolectric's MediaPlayer. */
    public static MediaModel tone(String name, double seconds) throws Exception {
        // Each tone gets its own temporary folder, so reusing a name such as "a.mp3" across calls
        // does not collide.
        java.io.File file = new java.io.File(java.nio.file.Files.createTempDirectory("media").toFile(), name);
        run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, file.getPath());
        // Type 3 is the value the tests use for picked audio.
        return known(file.getPath(), 3);
    }

    public static MediaModel known(String path, int type) throws Exception {
        // The measured length is truncated to whole milliseconds: 2.5 s gives 2500. The shadow
        // player then reports that duration for this path.
        int ms = (int) (Double.parseDouble(probe(path, "duration")) * 1000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
        return new MediaModel(path, new java.io.File(path).getName(), type, new java.io.File(path).length(), ms);
    }

    /** Live threads of the screens' 50 ms progress timers (default pool names). */
    public static long timerThreads() {
        // Counts live threads whose names start with "pool-". Tests compare this count before and
        // after a screen's timers should have stopped.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
    }

    /** Prepared listeners fire after a synchronous prepare() on a device; here the test fires them. */
    public static final List<ShadowMediaPlayer> players = new ArrayList<>();

    public static void trackPlayers() {
        // Clearing first means index 0 is the first player created after this call. The listener
        // appends each new player's shadow.
        players.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    public static void firePrepared() {
        for (ShadowMediaPlayer player : players) {
            // Only players sitting in PREPARED get their listener fired, so players already
            // started or released are left alone.
            if (player.getState() == ShadowMediaPlayer.State.PREPARED) player.invokePreparedListener();
        }
    }

    public static void loginVip(boolean vip) {
        // Saves a user parsed from JSON with isVip 1 or 0. The VIP gate reads this user.
        UserManager.getInstance().saveUser(new Gson().fromJson(
                "{\"username\":\"tester1\",\"password\":\"x\",\"loginType\":\"1\",\"isVip\":" + (vip ? 1 : 0) + "}", User.class));
    }

    /** All texts shown in the latest dialog. */
    public static String dialogText() {
        StringBuilder sb = new StringBuilder();
        // Walks the latest dialog's views depth-first and appends each TextView's text plus a
        // newline, so tests can check for a phrase with contains.
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
        }
    }

    /** Clicks the view of the latest dialog that shows the text. */
    public static void clickDialogText(String text) {
        // Clicks the first exact match found depth-first. Idling afterwards runs the work the
        // click posted.
        View view = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no " + text);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // contentEquals compares against the CharSequence itself, so styled text still matches its
        // plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The files in the app's save folder. */
    public static java.io.File[] saved() {
        java.io.File[] files = new java.io.File(app().getSavePath()).listFiles();
        // listFiles returns null when the save folder does not exist yet. That case becomes an
        // empty array.
        return files == null ? new java.io.File[0] : files;
    }

    public static String className(Intent intent) {
        // Expects an explicit intent; an implicit one has no component here.
        return intent.getComponent().getClassName();
    }
}
