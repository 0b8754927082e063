/*
 * Checks under Robolectric how AspectRatioImageView sizes itself around a 100x50 drawable. The
 * aspectFlags attribute chooses whether the height follows the width, the width follows the
 * height, both (fitting inside the given box) or neither. An aspectRatioAnchor ancestor with an
 * aspectWidthRatio caps the size. Each case builds a view from an attribute set, as a layout
 * would, measures it with the given specs and compares the measured width and height.
 */
package com.soldaza.savvydev;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private static final int EXACTLY = View.MeasureSpec.EXACTLY;
    private static final int AT_MOST = View.MeasureSpec.AT_MOST;

    /** A view showing a 100x50 drawable, measured with the given specs; returns {width, height}. */
    private int[] measure(AspectRatioImageView view, int widthMode, int width, int heightMode, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, widthMode), View.MeasureSpec.makeMeasureSpec(height, heightMode));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    private AspectRatioImageView view(String flags) {
        // Passes the flags as text, as in XML, e.g. "heightFromWidth|widthFromHeight" for both
        // flags.
        return new AspectRatioImageView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFlags, flags).build());
    }

    @Test
    public void measuresByItsFlags() {
        // An exact width of 300 with a 2:1 drawable gives a height of 300 * 50 / 100 = 150, well
        // under the 1000 cap.
        int[] heightFromWidth = measure(view("heightFromWidth"), EXACTLY, 300, AT_MOST, 1000);
        assertEquals(300, heightFromWidth[0]);
        assertEquals(150, heightFromWidth[1]);
        // An exact height of 100 gives a width of 100 * 100 / 50 = 200.
        int[] widthFromHeight = measure(view("widthFromHeight"), AT_MOST, 1000, EXACTLY, 100);
        assertEquals(200, widthFromHeight[0]);
        assertEquals(100, widthFromHeight[1]);
        // With both flags in a 300x300 box, keeping 2:1 gives 300 wide and 150 high.
        int[] fitInside = measure(view("heightFromWidth|widthFromHeight"), EXACTLY, 300, EXACTLY, 300);
        assertEquals(300, fitInside[0]);
        assertEquals(150, fitInside[1]);
        // With no flags, the view takes the exact specs unchanged.
        int[] neither = measure(new AspectRatioImageView(activity, Robolectric.buildAttributeSet().build()), EXACTLY, 300, EXACTLY, 300);
        assertEquals(300, neither[0]);
        assertEquals(300, neither[1]);
    }

    @Test
    public void anAnchorCapsTheSizeByItsRatio() {
        FrameLayout anchor = new FrameLayout(activity);
        anchor.setId(R.id.toolbar);
        anchor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFlags, "heightFromWidth").addAttribute(R.attr.aspectRatioAnchor, "@id/toolbar")
                .addAttribute(R.attr.aspectWidthRatio, "0.5").build());
        FrameLayout parent = new FrameLayout(activity);
        // The anchor is the view's grandparent and is found by its id, R.id.toolbar.
        anchor.addView(parent);
        parent.addView(view);
        // The width stays at the exact 300, but the height is 100 rather than the 150 of the plain
        // case, so the 400-wide anchor and the 0.5 ratio limit it.
        int[] size = measure(view, EXACTLY, 300, AT_MOST, 1000);
        assertEquals(300, size[0]);
        assertEquals(100, size[1]);
    }
}
