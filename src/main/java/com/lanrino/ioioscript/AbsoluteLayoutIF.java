package com.lanrino.ioioscript;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;

/**
 * A layout whose children sit where the script puts them: setPosition places a child's top left
 * corner, in fractions of the screen or, with "px", in pixels. Touch handling is the frame
 * layout's.
 */
public class AbsoluteLayoutIF extends FrameLayoutIF {
    public AbsoluteLayoutIF(Context context, String options) {
        super(context, options);
        childGravity = Gravity.TOP | Gravity.LEFT;
        layoutKind = 1;
    }

    public void setPosition(View child, float left, float top, String options) {
        boolean px = options != null && options.toLowerCase(Locale.ROOT).contains("px");
        ViewGroup.LayoutParams old = child.getLayoutParams();
        LayoutParams params = old instanceof LayoutParams ? (LayoutParams) old
                : old != null ? new LayoutParams(old) : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.leftMargin = (int) (px ? left : left * IOIOScript.screenWidth);
        params.topMargin = (int) (px ? top : top * IOIOScript.screenHeight);
        child.setLayoutParams(params);
    }
}
