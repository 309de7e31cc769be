/*
 * The start command (README): MainActivity in Robolectric after the host's part. It prints the
 * texts the screen shows, in order, and saves target/screen.png where Robolectric's native graphics
 * runs.
 */
package org.torterix.apparecchio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Start {
    @Test
    public void start() throws Exception {
        var activity = Host.start();
        var screen = activity.getWindow().getDecorView();
        for (var text : Host.shown(screen)) {
            // Empty fields fall back to their hint, so input boxes print their placeholder text.
            var value = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (value != null && value.length() > 0) System.out.println(value);
        }
        try (var png = new FileOutputStream("target/screen.png")) {
            // Takes the first child of the content root and then its first child as the page; both
            // casts rely on the layout being nested that way.
            var content = ((ViewGroup) activity.findViewById(android.R.id.content))
                    .getChildAt(0);
            var page = ((ViewGroup) content).getChildAt(0);
            // Exact screen width with unspecified height lets the page take its full scrolling
            // height, not just the visible part.
            page.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(),
                    View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
            page.layout(0, 0, page.getMeasuredWidth(), page.getMeasuredHeight());
            var bitmap = Bitmap.createBitmap(page.getMeasuredWidth(), page.getMeasuredHeight(),
                    Bitmap.Config.ARGB_8888);
            // Fills the bitmap with a dark colour first so that areas the views leave transparent
            // do not come out empty.
            bitmap.eraseColor(0xFF202020);
            page.draw(new Canvas(bitmap));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            System.out.println("Schermata salvata in target/screen.png");
        } catch (Throwable noGraphics) {
            System.out.println("Schermata non salvata: " + noGraphics);
        }
    }
}
