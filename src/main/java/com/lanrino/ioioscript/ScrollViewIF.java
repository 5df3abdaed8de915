/*
 * Nests a vertical ScrollView inside this horizontal scroll view so content can scroll both ways.
 * The horizontal offset lives on the outer view and the vertical offset on the inner one. Children
 * are added to the inner view and touches are fed to both. The scaled getters and scroll methods
 * convert between pixels and fractions of the display size.
 */
package com.lanrino.ioioscript;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import unnamed.EventTarget;

public class ScrollViewIF extends HorizontalScrollView implements IBase {
/*
 * modeled on normal scrollview, allows both direction scrolling
 */
	public ScrollView innerScrollView;
	public String options;

	public ScrollViewIF(Context context, String options) {
		super(context);
		IOIOScript mainActivity = (IOIOScript) context;
		// Options are lowercased once and matched by substring, so "NoScrollBar" anywhere in the
		// string turns scrollbars off.
		this.options = options.toLowerCase();
		innerScrollView = new ScrollView(context);
		IOIOScript.setFillLayout(innerScrollView, this.options, "");
		addView(innerScrollView);
		innerScrollView.setFadingEdgeLength(4);
		setFadingEdgeLength(4);
		innerScrollView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// With "scrollfade" the scrollbars of both views fade when idle; otherwise they stay
		// visible.
		if (this.options.indexOf("scrollfade") > -1) {
			setScrollbarFadingEnabled(true);
			innerScrollView.setScrollbarFadingEnabled(true);
		} else {
			setScrollbarFadingEnabled(false);
			innerScrollView.setScrollbarFadingEnabled(false);
		}
		if (this.options.indexOf("noscrollbar") > -1) {
			setVerticalScrollBarEnabled(false);
			setHorizontalScrollBarEnabled(false);
			innerScrollView.setVerticalScrollBarEnabled(false);
			innerScrollView.setHorizontalScrollBarEnabled(false);
		}
		if (this.options.indexOf("nooverscroll") > -1) {
			setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
			innerScrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
		}
		innerScrollView.setScrollContainer(false);
		setScrollContainer(true);
		IOIOScript.setFillLayout(this, this.options, "");
	}

	@Override
	public void SetId(String id) {
	}

	public void setScrollBounds(EventTarget target, EventTarget child,
			int step) {
		IOIOScript.addChildView(innerScrollView, target, child, step);
	}

	public void addScrollableView(View view) {
		IOIOScript.attachChildView(innerScrollView, view, true);
	}

	public float getScaledScrollX () {
		// Gives a fraction of the display width; for example, scroll 540 on a 1080-pixel display
		// gives 0.5.
		return (float) getScrollX() / IOIOScript.displayWidth;
	}

	public float getScaledScrollY () {
		return (float) innerScrollView.getScrollY() / IOIOScript.displayHeight;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The outer view handles the event first for horizontal dragging. Offsetting x by its
		// scroll position then puts the coordinates into the inner view's frame before the inner
		// view handles vertical dragging. Returning true consumes every event.
		onTouchEvent(ev);
		ev.offsetLocation(getScrollX(), 0);

		//just pass the event back to scrollView:
		innerScrollView.dispatchTouchEvent(ev);
		return true;
	}
	public void removeScrollableView (View view) {
		IOIOScript.attachChildView(innerScrollView, view, false);
	}

	public void scrollByScaled (float dx, float dy) {
		// Each axis goes to the view that owns it; for example, dx 0.25 on a 1080-wide display
		// scrolls 270 pixels horizontally, truncated toward zero.
		this.smoothScrollBy((int) (dx * IOIOScript.displayWidth), 0);
		innerScrollView.smoothScrollBy(0, (int) (dy * IOIOScript.displayHeight));
	}

	public void scrollToScaled (float x, float y) {
		this.smoothScrollTo((int) (x * IOIOScript.displayWidth), 0);
		innerScrollView.smoothScrollTo(0, (int) (y * IOIOScript.displayHeight));
	}
}
