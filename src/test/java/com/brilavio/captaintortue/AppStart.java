package com.brilavio.captaintortue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.brilavio.captaintortue.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/*
 * The app's start (not a test: run with `mvn -q test -Dtest=AppStart`): starts the backend stand-in unless one
 * is listening, launches LoginActivity as the launcher does, writes target/screen.png and prints the screen's texts.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Two seconds of main-looper time let the start's posted and delayed work run before the
        // screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View root = root(activity);
        // Sized from the decor view after setup has laid it out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        endAnimations(root); // a draw by hand doesn't move the frame clock: show the fade-ins' end
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ": " + texts(root));
        // Same port and default as startBackend(), so the printed address is the one the app talks
        // to.
        System.out.println("Backend stand-in on http://127.0.0.1:" + Integer.getInteger("backend.port", 18080)
                + "/ (seeded login: " + USER + " / " + PASSWORD + ")");
    }

    /**
     * Walks the whole tree, depth first. clearAnimation() drops each view's running animation, so
     * the view is drawn as it stands without the animation's transform.
     */
    private static void endAnimations(View view) {
        view.clearAnimation();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                endAnimations(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
