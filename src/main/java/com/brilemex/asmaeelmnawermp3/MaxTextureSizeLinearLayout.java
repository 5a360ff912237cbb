/*
 * LinearLayout that, on its first draw on a hardware-accelerated canvas, copies that canvas's
 * maximum bitmap width and height into TextureLimits and then stops drawing itself.
 */
package com.brilemex.asmaeelmnawermp3;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Helper class to determine the maximum allowed bitmap size in onDraw() method
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this, a LinearLayout may never have onDraw() called, and the limits would not be
        // read.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }

        // Turned off after the first draw even when no limits were read, so a software-rendered
        // first draw leaves TextureLimits unchanged.
        setWillNotDraw(true);
    }
}
