package com.lannerel.guccimane;

/**
 * The attribute sets of the app's own views.
 */
final class ViewAttrs {
    private ViewAttrs() {
    }

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
