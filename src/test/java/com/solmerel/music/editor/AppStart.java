/*
 * Runs as a JUnit test that walks the start-up path and asserts nothing. After
 * TestSupport.backend(), the test builds the launcher and taps the positive button of its latest
 * dialog. It then builds MainActivity from the intent the launcher started. printTexts walks the
 * decor view, and the whole window is drawn into an ARGB_8888 bitmap, which is saved as PNG at
 * quality 100.
 */
package com.solmerel.music.editor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solmerel.music.editor.activity.LauncherActivity;
import com.solmerel.music.editor.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric (README): the backend stand-in on loopback, the launcher and its
 * privacy dialog, then the main screen, whose texts are printed and whose picture is written to
 * target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static void printTexts(View view) {
        // A TextView's own children are never walked. A hidden ViewGroup is still walked, so a
        // TextView that is itself VISIBLE prints even inside a GONE parent.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void start() throws Exception {
        TestSupport.backend();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        Intent next = TestSupport.nextStarted(launcher);
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Idling runs the posted start-up work, so the texts and the view sizes are current before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        View root = main.getWindow().getDecorView();
        System.out.println("Main screen (" + main.getClass().getSimpleName() + "):");
        printTexts(root);
        // The decor view must already have a size, because createBitmap throws for a width or
        // height of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist under the working directory, or opening the
        // stream throws.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }
}
