package com.obdenix;

/**
 * Resource arrays that library-style views read by name. The styleable arrays come from R, so
 * their order is aapt's order of the attributes declared in res/values/attrs.xml.
 */
public final class AppResources {

    private AppResources() {
    }

    public static final class Styleable {

        /**
         * Index 0 adjust flags (1 width, 2 height), 1 heightRatio, 2 targetAncestor, 3 widthRatio.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
