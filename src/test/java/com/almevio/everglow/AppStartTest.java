package com.almevio.everglow;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start under Robolectric, its host here: launches the screen named by -Dscreen
 * (Audio507389 by default) through its launcher entry, waits for its playlist manager's answer
 * where its playlist needs expanding, and leaves a screenshot of it in target/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void startsTheNamedScreen() throws Exception {
        String screen = System.getProperty("screen", "Audio507389");
        AppHost host = new AppHost();
        // An expandable playlist is listed once its manager has expanded it; a failed expansion
        // stops the spinner and leaves the list empty.
        String error = "com.almevio.everglow." + screen + ".PlaylistManager.broadcast.ERROR";
        Broadcasts answers = new Broadcasts(host, error);
        Activity activity = host.launch(screen).get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 || answers.last(error) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View window = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        File file = new File("target", screen + ".png");
        file.delete();
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(file.length() > 0);
    }
}
