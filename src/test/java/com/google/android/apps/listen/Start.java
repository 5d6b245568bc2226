/*
 * Launches HomeActivity in Robolectric at a fixed phone size, then renders the screen the user
 * ends up on into a PNG and prints that screen's visible text. If HomeActivity starts another
 * activity, that one screen is followed. A help WebView, if present, is told its page finished
 * before the window is drawn. Host.setUp must run before the first activity is built, and
 * Host.tearDown runs last. collectText walks the view tree depth first and reads a WebView's text
 * from its asset file rather than from a rendered page.
 */
package com.google.android.apps.listen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The start, not a test: launches HomeActivity as a phone would, with the host's part done, then
 * the screen it opens, and writes that screen to target/start-screen.png and its text to stdout.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
    @Test
    public void start() throws Exception {
        // Host state must be ready before setup() drives the activity through onCreate to
        // onResume.
        Host.setUp();
        Activity screen = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Only the first Intent HomeActivity started is followed; null means HomeActivity itself
        // is the screen shown.
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next != null) {
            // Building with the Intent itself hands its extras to the new activity, as a real
            // launch would.
            screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class),
                    next).setup().get();
        }
        View web = screen.findViewById(R.id.help_contents);
        if (web != null) {
            // Only a screen holding R.id.help_contents gets this call, and the cast requires that
            // view to be a WebView.
            Host.pageFinished((WebView) web);
        }
        Host.waitFor(() -> true);
        View root = screen.getWindow().getDecorView();
        // The decor view has been laid out by setup(), so its size follows the w360dp-h640dp
        // qualifier; a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder text = new StringBuilder();
        collectText(screen, root, text);
        System.out.println("Screen " + screen.getClass().getSimpleName() + ", shown in " + file);
        System.out.println(text);
        Host.tearDown();
    }

    /** The text of each shown view; a WebView's is its page's text. */
    private static void collectText(Activity activity, View view, StringBuilder text)
            throws Exception {
        // A hidden or gone view adds no text, and neither does anything beneath it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView && ((WebView) view).getUrl() != null) {
            String asset = ((WebView) view).getUrl().replace("file:///android_asset/", "");
            try (InputStream in = activity.getAssets().open(asset)) {
                String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // Tags become spaces and whitespace runs collapse, so "<p>Hi</p>\n<p>there</p>"
                // gives " Hi \n there ", then " Hi there ", then "Hi there".
                text.append(html.replaceAll("(?s)<[^>]*>", " ").replaceAll("\\s+", " ").trim())
                        .append('\n');
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(activity, group.getChildAt(i), text);
            }
        }
    }
}
