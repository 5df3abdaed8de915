package com.lanrino.ioioscript;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import unnamed.CardViewImpl;
import unnamed.LayoutRunnable;
import unnamed.ViewTransitionAnimator;

/**
 * Interfaces CardLayout
 */
public class CardLayoutIF extends CardView implements IBase {
	public String moveScript;
	public String downScript;
	public String elementId;
	public ViewTransitionAnimator helper;
	public float lastLayoutMarker;
	public String touchScript;
	public String upScript;
	public boolean interceptWhenHidden = true;
	public boolean touchThrough = false;
	public boolean touchSpy = false;
	public Context context;
	public IOIOScript script;
	public boolean autoSize;
	public boolean smartwatch;
	private boolean spyReported;

	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		// The spy already reported this event from dispatchTouchEvent; this is the call for a
		// touch that no child took.
		if (spyReported) return true;
		// Only builds an event when at least one touch script is set.
		if (touchScript != null || upScript != null || moveScript != null || downScript != null) {
			String action = "";
			String target = null;
			// Other actions (cancel, pointer down/up) leave action empty and fire no script.
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				action = "Move";
				target = moveScript;
				break;
			case MotionEvent.ACTION_UP:
				action = "Up";
				target = upScript;
				break;
			case MotionEvent.ACTION_DOWN:
				action = "Down";
				target = downScript;
				break;
			}
			// Pointer positions are fractions of this view's size; for example, x 150 in a
			// 300px-wide view gives 0.5. screenX and screenY are fractions of the screen size.
			float X1 = CardViewImpl.getAxisX(event, 0) / getWidth();
			float Y1 = CardViewImpl.getAxisY(event, 0) / getHeight();
			float X2 = CardViewImpl.getAxisX(event, 1) / getWidth();
			float Y2 = CardViewImpl.getAxisY(event, 1) / getHeight();
			float X3 = CardViewImpl.getAxisX(event, 2) / getWidth();
			float Y3 = CardViewImpl.getAxisY(event, 2) / getHeight();
			int count = CardViewImpl.getPointerCount(event);
			float rawX = event.getRawX();
			float rawY = event.getRawY();
			float screenX = rawX / IOIOScript.screenWidth;
			float screenY = rawY / IOIOScript.screenHeight;
			// touchScript takes precedence over the per-action scripts.
			if (touchScript != null) target = touchScript;
			if (target != null && action.length() > 0) {
				// X1 and Y1 always with respect to current view:
				String eventData = "{source:_map[\\\"" + elementId + "\\\"],action:\\\"" + action + "\\\",count:" + count + ",X:" + X1 + ",Y:" + Y1 + ",screenX:" + screenX + ",screenY:" + screenY + ",rawX:" + rawX + ",rawY:" + rawY + ",x:[" + X1 + "," + X2 + "," + X3 + "],y:[" + Y1 + "," + Y2 + "," + Y3 + "]}";
				((IOIOScript) context).callObject(elementId, target, eventData, 0);
			}
		}
		// The event is consumed when touchSpy is set, or when the view is visible and not
		// touchthrough; otherwise it passes to CardView.
		if (touchSpy || (!touchThrough && (this.getVisibility() != View.INVISIBLE && this.getVisibility() != View.GONE))) {
			return true;
		} else {
			return super.onTouchEvent(event);
		}
	}
	/**
	*Contstructor
	@param context activity
	@param style style of CardLayout
	 */

	public CardLayoutIF(Context context, String style) {
		super(context);
		this.context = context;
		if (!ChromeClient.serviceMode) this.script = (IOIOScript) context;
		// Receives the style before lowercasing.
		IOIOScript.setFillLayout(this, style, "Wrap");
		style = style.toLowerCase();
		if (style.contains("autosize")) autoSize = true;

		// Default, center
		if (style.indexOf("left") > -1) {
			this.setForegroundGravity(Gravity.LEFT);
		} else if (style.indexOf("right") > -1) {
			this.setForegroundGravity(Gravity.RIGHT);
		} else {
			this.setForegroundGravity(Gravity.CENTER_HORIZONTAL);
		}

		// Default, top
		if (style.indexOf("bottom") > -1) {
			this.setForegroundGravity(getForegroundGravity() & Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.BOTTOM);
		} else if (style.indexOf("vcenter") > -1) {
			this.setForegroundGravity(getForegroundGravity() & Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.CENTER_VERTICAL);
		} else {
			this.setForegroundGravity(getForegroundGravity() & Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.TOP);
		}
		if (style.indexOf("smartwatch") > -1) {
			smartwatch = true;
		}
		if (style.indexOf("touchthrough") > -1) {
			touchThrough = true;
		}
		if (style.indexOf("touchspy") > -1) {
			touchSpy = true;
		}
		this.setPersistentDrawingCache(PERSISTENT_ANIMATION_CACHE);
	}

	@Override
	public void SetId(String id) {
		elementId = id;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		spyReported = false;
		if (!smartwatch) {
			// touchspy sees every event before the children do. A hidden view, or one with
			// interceptWhenHidden cleared, consumes the event so no child gets it. Smartwatch
			// views skip both steps.
			if (touchSpy == true) {
				this.onTouchEvent(ev);
				spyReported = true;
			}
			if ((!interceptWhenHidden || (this.getVisibility() == View.INVISIBLE || this.getVisibility() == View.GONE))) {
				if (CardViewImpl.logEnabled) Log.d("Nxt", "Blocking touch event for invisible child");
				return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	/**
	*posts a relayout when the screen aspect changed
	 @param changed whether this view was re-laid out
	 @param l left coordinate of view
	 @param t top coordinate of view
	 @param r right coordinate of view
	 @param b bottom coordinate of view
	*/
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {

		// A layout made in service mode has no script to relay it out.
		if (autoSize == true && script != null) {
			// A relayout is posted at most once per change of screen aspect.
			if (lastLayoutMarker != IOIOScript.screenAspect) {
				script.handler.post(new LayoutRunnable(this, 2));
				lastLayoutMarker = IOIOScript.screenAspect;
			}
		}
		super.onLayout(changed, l, t, r, b);
	}
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

}
