package com.brameto.laguboomerangmp3offline;

/**
 * Resource ids that views read by name.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    public static final class Styleable {

        private Styleable() {
        }

        public static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
