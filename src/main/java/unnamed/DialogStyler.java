package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/** Styling helpers for dialogs and custom button backgrounds. */
public class DialogStyler {

    /**
     * Colours a button layer-list whose layer 1 is a shape (the body) and layer 0 its edge. mode 0
     * fills the body with color, any other mode with a vertical gradient from a lighter shade to
     * color. The pressed look uses pressedColor, or color darkened by a quarter when pressedColor
     * is negative. lineWidth and radius are in dip.
     */
    public static void styleLayers(Context context, LayerDrawable layers, int mode, int color, float alpha,
            int lineColor, int lineWidth, float radius, long pressedColor, boolean pressed) {
        layers.mutate();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float radiusPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radius, metrics);
        int fill = color;
        if (pressed) {
            fill = pressedColor >= 0 ? (int) pressedColor : shade(color, 0.75f);
        }
        GradientDrawable body = (GradientDrawable) layers.getDrawable(1);
        if (mode == 0) {
            body.setColor(fill);
        } else {
            body.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
            body.setColors(new int[] {shade(fill, 1.4f), fill});
        }
        body.setCornerRadius(radiusPx);
        if (lineWidth > 0) {
            body.setStroke((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, lineWidth, metrics), lineColor);
        }
        body.setAlpha((int) (alpha * 255));
        Drawable edge = layers.getDrawable(0);
        if (edge instanceof GradientDrawable) {
            ((GradientDrawable) edge).setCornerRadius(radiusPx);
        }
    }

    /** Sets both the width and the height of the view to size (MATCH_PARENT, WRAP_CONTENT or pixels). */
    public static void setLayoutSize(View view, int size) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = size;
        params.height = size;
        view.setLayoutParams(params);
    }

    /**
     * Sets how much the dialog dims what is behind it (0 to 1; below 0 keeps the theme's amount).
     * With a colour ("#rrggbb" or a colour name) the activity behind is tinted with that colour at
     * that amount instead of dimmed black, until the dialog is dismissed.
     */
    public static void setDimAmount(Dialog dialog, Context context, float dim, String color) {
        Window window = dialog.getWindow();
        if (dim >= 0) {
            window.setDimAmount(dim);
        }
        if (color != null && color.length() > 0) {
            float amount = window.getAttributes().dimAmount;
            int tint = Color.parseColor(color);
            final View behind = ((Activity) context).getWindow().getDecorView();
            behind.setForeground(new ColorDrawable(Color.argb((int) (amount * 255), Color.red(tint),
                    Color.green(tint), Color.blue(tint))));
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    behind.setForeground(null);
                }
            });
        }
    }

    /** Multiplies the red, green and blue of a colour by factor, keeping its alpha. */
    private static int shade(int color, float factor) {
        return Color.argb(Color.alpha(color), Math.min(255, (int) (Color.red(color) * factor)),
                Math.min(255, (int) (Color.green(color) * factor)), Math.min(255, (int) (Color.blue(color) * factor)));
    }
}
