package com.soldaza.savvydev;

/**
 * The attribute arrays the custom views read, backed by the declare-styleable resources in
 * res/values/attrs.xml (their indices follow the order the views read them in).
 */
public final class StyleableAttrs {
    public static final class Styleable {
        /** 0 orientation flags, 1 height ratio, 2 anchor view id, 3 width ratio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
        /** 0 the scrim drawable. */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
