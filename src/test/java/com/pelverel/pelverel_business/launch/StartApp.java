/*
 * Drives one Robolectric run from launch to picture: start() reads the Intent that SplashActivity
 * queues, builds the screen it names with that same Intent, walks the screen's decor view with
 * printTexts, and draws the view into a bitmap. main wraps the same class in JUnitCore so it runs
 * from a plain JVM entry point, with the exit code reporting the result.
 */
package com.pelverel.pelverel_business.launch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelverel.pelverel_business.common.SplashActivity;
import com.pelverel.stub.ProviderServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher would: the stand-in server, then SplashActivity under Robolectric
 * and the screen it routes to. Prints that screen's texts and writes a PNG of it.
 *   mvn -q test-compile exec:exec
 * Not a test: its name is outside Surefire's includes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // The server is reached before any activity is built, and its base URL is printed for
        // reference.
        System.out.println("stand-in server: " + ProviderServer.shared().baseUrl());
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash is only set up, never inspected; this Intent is null and the next line throws
        // if the splash starts nothing during setup.
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The screen class is taken from the Intent's component name, and this cast is the
        // unchecked one the method suppresses.
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        // Passing the same Intent lets the routed screen read whatever extras the splash put on
        // it.
        Activity activity = Robolectric.buildActivity(screen, next).setup().get();
        // Idling the main looper runs posted work, such as queued callbacks and layout, before the
        // views are read.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("screen: " + screen.getSimpleName());
        printTexts(root);
        // The bitmap takes the decor view's laid-out size; 360 by 640 dp at xhdpi's factor of 2
        // makes a 720 by 1280 pixel screen.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode is what makes draw produce real pixels here.
        root.draw(new Canvas(bitmap));
        // The start.out system property overrides this default path, and any missing parent
        // folders are created next.
        File out = new File(System.getProperty("start.out", "target/screens/start.png"));
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("picture: " + out);
    }

    /**
     * Depth-first walk; a view that is not VISIBLE is skipped together with all of its children.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty EditText prints its hint instead, so an unfilled form still shows its field
            // labels, while an empty plain TextView prints nothing.
            CharSequence shown = text.getText().length() == 0 && view instanceof EditText ? text.getHint() : text.getText();
            if (shown != null && shown.length() > 0)
                System.out.println("  " + shown);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children print in child order, which is their order in the layout.
            for (int i = 0; i < group.getChildCount(); i++)
                printTexts(group.getChildAt(i));
        }
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // The exit code is 0 only if the single test passed, and each failure's stack trace has
        // gone to stderr first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
