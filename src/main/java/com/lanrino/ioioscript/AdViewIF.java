package com.lanrino.ioioscript;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Locale;

/**
 * The ad banner. Ads come from an ad service that this build does not include: this is a plain
 * stand-in view of the banner's size that shows no ads (the unit and test ids are the service's).
 */
public class AdViewIF extends View {
    public AdViewIF(Context context, String unitId, String testId, float width, float height, String options) {
        super(context);
        if (options.toLowerCase(Locale.ROOT).indexOf("px") == -1) {
            width *= IOIOScript.screenWidth;
            height *= IOIOScript.screenHeight;
        }
        setLayoutParams(new LinearLayout.LayoutParams(width > -1 ? (int) width : LinearLayout.LayoutParams.WRAP_CONTENT, height > -1 ? (int) height : LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
