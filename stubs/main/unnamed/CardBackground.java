// Stand-in for cardview's RoundRectDrawable (the API 21 card background), as unnamed.CardViewImpl names it:
// elevation = the shadow padding, cornerRadius = the radius, useCompatPadding/insetForRadius = inset for padding/radius.
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class CardBackground extends Drawable {
    public float elevation;
    public float cornerRadius;
    public boolean useCompatPadding;
    public boolean insetForRadius;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF boundsF = new RectF();

    public void recomputeBounds(Rect bounds) {
        if (bounds == null) {
            bounds = getBounds();
        }
        boundsF.set(bounds);
        if (useCompatPadding) {
            boundsF.inset((float) Math.ceil(ShadowDrawable.computeInset(elevation, cornerRadius, insetForRadius)),
                    (float) Math.ceil(ShadowDrawable.computeScaledInset(elevation, cornerRadius, insetForRadius)));
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        recomputeBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        // This stub applies no tint and gives no rounded outline, unlike cardview's
        // RoundRectDrawable, which applies its tint in draw and outlines its rounded rectangle in
        // getOutline.
        canvas.drawRoundRect(boundsF, cornerRadius, cornerRadius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
