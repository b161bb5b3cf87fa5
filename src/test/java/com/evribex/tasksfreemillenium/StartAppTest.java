/*
 * Runs the app from its launcher entry to its main screen. The launch intent is resolved from the
 * package manager, the splash is run with it, and the main looper's clock is advanced so the
 * delayed hand-over fires. The captured intent is then used to build MainActivity. A depth-first
 * walk of the visible view tree prints every non-empty text, and the laid-out decor view is drawn
 * into a bitmap written as a PNG. NATIVE graphics mode is what makes that drawing produce real
 * pixels.
 */
package com.evribex.tasksfreemillenium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as a launcher does: the splash hands over to MainActivity, whose screen is
 * printed and saved as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void launcherStartsSplashThenMainActivity() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's launcher entry; the package manager returns
        // null when there is none, hence the assert below.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Moves the fake clock 250 ms ahead so the splash's delayed message runs; this passes only
        // if the splash delay is at most that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Building from the captured intent hands MainActivity whatever extras the splash put on
        // it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = controller.get();
        View root = main.getWindow().getDecorView();
        assertEquals(View.VISIBLE, main.findViewById(R.id.AppParameters).getVisibility());

        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Visible texts on MainActivity:\n" + texts);
        // setup() has already laid out the decor view, so its width and height are non-zero;
        // Bitmap.createBitmap throws on a zero size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and that directory's target
        // folder must exist, or FileOutputStream throws.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }

    /**
     * Pre-order walk: a view that is not VISIBLE cuts off its whole subtree, because its children
     * cannot show either. Empty TextViews are skipped, and buttons count because they are
     * TextViews.
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }
}
