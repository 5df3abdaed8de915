// Stand-in for the support CardView's delegate (the real one is the anonymous CardView$1), with the
// members unnamed.CardViewImpl uses: cardBackground and cardView (the real one's getCardBackground()
// and getCardView()), getPreventCornerOverlap and setShadowPadding.
package android.support.v7.widget;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import unnamed.CardDelegate;

public class CardViewDelegateImpl implements CardDelegate {
    public Drawable cardBackground;
    public final CardView cardView;
    public final Rect shadowBounds = new Rect();

    public CardViewDelegateImpl(CardView card, Drawable background) {
        cardView = card;
        cardBackground = background;
    }

    public boolean getPreventCornerOverlap() {
        return cardView.getPreventCornerOverlap();
    }

    public void setShadowPadding(int left, int top, int right, int bottom) {
        shadowBounds.set(left, top, right, bottom);
    }
}
