// Stand-in for the support CardView's delegate (the real one is the anonymous CardView$1), under the
// obfuscated name unnamed.CardViewImpl uses: field a = the card background, a() = getPreventCornerOverlap,
// b(...) = setShadowPadding.
package android.support.v7.widget;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import unnamed.CardDelegate;

public class CardViewDelegateImpl implements CardDelegate {
    public Drawable a;
    public final CardView this$0;
    public final Rect shadowBounds = new Rect();

    public CardViewDelegateImpl(CardView card, Drawable background) {
        this$0 = card;
        a = background;
    }

    public boolean a() {
        return this$0.getPreventCornerOverlap();
    }

    public void b(int left, int top, int right, int bottom) {
        shadowBounds.set(left, top, right, bottom);
    }
}
