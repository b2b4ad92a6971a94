package com.dorvetec.mobile.android.truMePod;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.dorvetec.mobile.android.truMePod.Activity.SelfRegistration.EnterLocationCodeActivity;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): the host starts the launcher activity with the stub server up,
 * prints the screen's visible text and writes a PNG screenshot to target/screen.png.
 */
public class StartApp extends KioskTestBase {
    @Test
    public void start() throws Exception {
        Activity a = launch(EnterLocationCodeActivity.class);
        waitFor(() -> !a.isFinishing() && a.getWindow().getDecorView().getWidth() > 0);
        View root = a.getWindow().getDecorView();
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        System.out.println("=== " + a.getClass().getSimpleName() + " ===\n" + sb);
        Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(b));
        File out = new File("target/screen.png");
        try (FileOutputStream f = new FileOutputStream(out)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }
}
