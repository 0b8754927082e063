// Stand-in for the support library's ViewCompat under its obfuscated name r.
package android.support.v4.view;

import android.view.View;

public class r {
    /** Invalidates the view on the next animation frame. */
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
