/*
 * Checks the three scrim-inset layouts with real drawing (native graphics mode). Each layout gets
 * insets through fitSystemWindows, then drawWithInsets adds a green 100×100 child, lays the layout
 * out at exactly 100×100 and draws it into a bitmap. The test reads single pixels: with a red
 * insetForeground, the inset bands are red on top of the child; with no drawable, the child shows
 * everywhere.
 */
package com.soldaza.savvydev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsLayoutTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private Bitmap drawWithInsets(ViewGroup layout, Rect insets) {
        // The green child fills the whole layout, so any pixel that is not green was drawn over
        // it.
        View child = new View(activity);
        child.setBackgroundColor(Color.GREEN);
        layout.addView(child, new ViewGroup.LayoutParams(100, 100));
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static boolean fit(ViewGroup layout, Rect insets) {
        // Each call is made through the concrete class, because the three layouts share no type of
        // their own.
        if (layout instanceof ScrimInsetsFrameLayout) return ((ScrimInsetsFrameLayout) layout).fitSystemWindows(insets);
        if (layout instanceof ScrimInsetsLinearLayout) return ((ScrimInsetsLinearLayout) layout).fitSystemWindows(insets);
        return ((ScrimInsetsRelativeLayout) layout).fitSystemWindows(insets);
    }

    @Test
    public void drawsTheScrimOverTheInsetBandsOnTopOfChildren() {
        AttributeSet red = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#FFFF0000").build();
        ViewGroup[] layouts = {new ScrimInsetsFrameLayout(activity, red), new ScrimInsetsLinearLayout(activity, red),
                new ScrimInsetsRelativeLayout(activity, red)};
        for (ViewGroup layout : layouts) {
            // Left 10, top 20, right 5, bottom 15 on a 100-pixel square: the bands are x<10, y<20,
            // x≥95 and y≥85, so (50,10), (50,90), (5,50) and (97,50) fall in them and (50,50) does
            // not.
            Rect insets = new Rect(10, 20, 5, 15);
            // Each layout must report the insets as consumed.
            assertTrue(fit(layout, insets));
            Bitmap bitmap = drawWithInsets(layout, insets);
            assertEquals(Color.RED, bitmap.getPixel(50, 10));  // top
            assertEquals(Color.RED, bitmap.getPixel(50, 90));  // bottom
            assertEquals(Color.RED, bitmap.getPixel(5, 50));   // left
            assertEquals(Color.RED, bitmap.getPixel(97, 50));  // right
            assertEquals(Color.GREEN, bitmap.getPixel(50, 50));
        }
    }

    @Test
    public void drawsNothingExtraWithoutADrawable() {
        // An empty attribute set means no insetForeground, so the same band pixels stay green.
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, Robolectric.buildAttributeSet().build());
        Rect insets = new Rect(10, 20, 5, 15);
        assertTrue(layout.fitSystemWindows(insets));
        Bitmap bitmap = drawWithInsets(layout, insets);
        assertEquals(Color.GREEN, bitmap.getPixel(50, 10));
        assertEquals(Color.GREEN, bitmap.getPixel(5, 50));
    }
}
