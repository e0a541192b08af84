// Stand-in for Google Mobile Ads' AdSize (not served here): a banner size in dp.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.TypedValue;

public class AdSize {

    /** The standard banner, 320 x 50 dp. */
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int mWidth;
    private final int mHeight;

    public AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getHeightInPixels(Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mHeight,
                context.getResources().getDisplayMetrics());
    }
}
