/*
 * Builds WelcomeActivity through its full setup and prints the text of each of five views that is
 * visible. It then draws the window's decor view into a bitmap and saves it as a PNG.
 */
package soltetec.welnovex.com.soltetec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: launches the app's launcher screen on Robolectric, prints the texts it shows and
 * writes its screenshot to target/welcome.png. Not a test; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WelcomeExample {

    @Test
    public void start() throws Exception {
        WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
        for (int id : new int[]{R.id.textViewWelcome, R.id.textViewRegister, R.id.textViewActive,
                R.id.ButtonGetStarted, R.id.ButtonStopSolteTec}) {
            // Each id is read as a TextView, which the buttons also are; hidden views are skipped.
            TextView view = activity.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                System.out.println("Shows: " + view.getText());
            }
        }
        View screen = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; createBitmap throws if either side is 0.
        Bitmap screenshot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(screenshot));
        // The path is relative to the working directory, and the target folder must already exist.
        // PNG ignores the quality value of 100.
        try (FileOutputStream out = new FileOutputStream("target/welcome.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/welcome.png");
    }
}
