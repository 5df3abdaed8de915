/*
 * Stacks child views with a default gravity taken from the option words, and reports touches to
 * the script as JavaScript calls. The constructor parses the options once, and onViewAdded then
 * gives that gravity to every child that arrives without one. dispatchTouchEvent decides whether a
 * touch may reach the children; in spy mode it also reports the event first and sets spyReported,
 * so that onTouchEvent, if reached later for the same event, does not report it again. onLayout
 * queues a relayout through the script's handler when autoSize is on and screenAspect has changed
 * since the last one.
 */
package com.lanrino.ioioscript;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Locale;

import unnamed.CardViewImpl;
import unnamed.LayoutRunnable;

/**
 * A layout that stacks its children on top of each other, placed by the gravity of its options
 * (left/right, bottom/vcenter; default centred at the top). Touches call the script's touch
 * targets, which the script sets as fields.
 */
public class FrameLayoutIF extends FrameLayout implements IBase {
    /**
     * Set through SetId; sent as the first argument of callObject and used as the `_map` key that
     * names the event's source on the script side.
     */
    public String controlId;
    /**
     * Each target is JavaScript source naming the script's callback for one action;
     * allEventsTarget replaces whichever of them the action would pick.
     */
    public String downTarget;
    public String moveTarget;
    public String upTarget;
    public String allEventsTarget;
    /**
     * When false, dispatchTouchEvent consumes every event (unless smartWatch is set), so neither
     * the children nor onTouchEvent ever see a touch.
     */
    public boolean interceptInvisible = true;
    public boolean touchThrough;
    public boolean touchSpy;
    public boolean smartWatch;
    public boolean autoSize;
    /**
     * Cleared at the start of each dispatchTouchEvent and set once the spy has reported that
     * event.
     */
    private boolean spyReported;
    /**
     * The screenAspect at the last queued relayout; it starts at 0, so the first autoSize layout
     * after the screen metrics are known queues one.
     */
    public float layoutMark;
    /** The gravity that children without their own get. */
    public int childGravity;
    /** The LayoutRunnable kind that relays this layout out (3: frame). */
    public int layoutKind = 3;
    public Context context;
    public IOIOScript script;

    public FrameLayoutIF(Context context, String options) {
        super(context);
        this.context = context;
        // The cast is made only outside service mode; there script stays null, which onLayout
        // checks before posting.
        if (!ChromeClient.serviceMode) {
            script = (IOIOScript) context;
        }
        // A new view has no layout params yet, so this starts from wrap-content in both directions
        // and then applies any "fillx", "filly" or "fillxy" words.
        IOIOScript.setFillLayout(this, options, "Wrap");
        String lower = options.toLowerCase(Locale.ROOT);
        autoSize = lower.contains("autosize");
        smartWatch = lower.contains("smartwatch");
        touchThrough = lower.contains("touchthrough");
        touchSpy = lower.contains("touchspy");
        // Words are matched as substrings, and "left" is tested before "right" and "bottom" before
        // "vcenter"; for example "Left,VCenter" gives LEFT|CENTER_VERTICAL, and no gravity words
        // give CENTER_HORIZONTAL|TOP.
        int horizontal = lower.contains("left") ? Gravity.LEFT
                : lower.contains("right") ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL;
        int vertical = lower.contains("bottom") ? Gravity.BOTTOM
                : lower.contains("vcenter") ? Gravity.CENTER_VERTICAL : Gravity.TOP;
        childGravity = horizontal | vertical;
        setPersistentDrawingCache(PERSISTENT_ANIMATION_CACHE);
    }

    @Override
    public void SetId(String id) {
        controlId = id;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // The cast holds because a FrameLayout gives added children FrameLayout.LayoutParams; only
        // children with UNSPECIFIED_GRAVITY are changed, so a gravity set by the caller is kept.
        LayoutParams params = (LayoutParams) child.getLayoutParams();
        if (params.gravity == LayoutParams.UNSPECIFIED_GRAVITY) {
            params.gravity = childGravity;
        }
    }

    @Override
    public synchronized boolean onTouchEvent(MotionEvent e) {
        // The spy already reported this event from dispatchTouchEvent; this is the call for a
        // touch that no child took.
        if (spyReported) {
            return true;
        }
        // Nothing is built unless at least one target is set, but the return value below is still
        // decided by the touch flags.
        if (allEventsTarget != null || upTarget != null || moveTarget != null || downTarget != null) {
            String action = "";
            String target = null;
            // getAction() carries the pointer index for pointer-down and pointer-up events, so
            // those, like CANCEL, fall to the default case; with an empty action nothing is
            // reported.
            switch (e.getAction()) {
                case MotionEvent.ACTION_UP:
                    action = "Up";
                    target = upTarget;
                    break;
                case MotionEvent.ACTION_MOVE:
                    action = "Move";
                    target = moveTarget;
                    break;
                case MotionEvent.ACTION_DOWN:
                    action = "Down";
                    target = downTarget;
                    break;
                default:
                    break;
            }
            if (allEventsTarget != null) {
                target = allEventsTarget;
            }
            if (target != null && action.length() > 0) {
                // Positions become fractions of this view's size: a touch 150 px from the left of
                // a 300 px wide layout gives X 0.5; three pointers are always sent.
                float[] x = new float[3];
                float[] y = new float[3];
                for (int n = 0; n < 3; n++) {
                    x[n] = CardViewImpl.getAxisX(e, n) / getWidth();
                    y[n] = CardViewImpl.getAxisY(e, n) / getHeight();
                }
                float rawX = e.getRawX();
                float rawY = e.getRawY();
                // The event object is JavaScript source whose quotes are written as \" because
                // callObject unescapes them; screenX and screenY are fractions of the screen, e.g.
                // rawX 540 on a 1080 px screen gives 0.5.
                script.callObject(controlId, target, "{source:_map[\\\"" + controlId + "\\\"],action:\\\"" + action
                        + "\\\",count:" + CardViewImpl.getPointerCount(e) + ",X:" + x[0] + ",Y:" + y[0]
                        + ",screenX:" + rawX / IOIOScript.screenWidth + ",screenY:" + rawY / IOIOScript.screenHeight
                        + ",rawX:" + rawX + ",rawY:" + rawY + ",x:[" + x[0] + "," + x[1] + "," + x[2] + "],y:["
                        + y[0] + "," + y[1] + "," + y[2] + "]}", 0);
            }
        }
        // A spy layout consumes the event, which also keeps the rest of the gesture coming here
        // after a DOWN.
        if (touchSpy) {
            return true;
        }
        // Deferring to FrameLayout lets the touch fall through to views behind, unless this layout
        // is clickable.
        if (touchThrough || getVisibility() != VISIBLE) {
            return super.onTouchEvent(e);
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        spyReported = false;
        if (!smartWatch) {
            // The spy reports each event before any child can take it; the flag then stops the
            // report being made again if the children decline and dispatch calls onTouchEvent.
            if (touchSpy) {
                onTouchEvent(e);
                spyReported = true;
            }
            // Events swallowed here reach neither the children nor onTouchEvent, though the spy
            // report above has already been made.
            if (!interceptInvisible || getVisibility() != VISIBLE) {
                if (CardViewImpl.logEnabled) {
                    Log.d("Nxt", "Blocking touch event for invisible control");
                }
                return true;
            }
        }
        return super.dispatchTouchEvent(e);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // A layout made in service mode has no script to relay it out.
        if (autoSize && script != null && layoutMark != IOIOScript.screenAspect) {
            // The relayout runs 10 ms later on the handler rather than inside this layout pass;
            // layoutMark is updated at once, so later passes with the same aspect queue nothing
            // more.
            script.handler.postDelayed(new LayoutRunnable(this, layoutKind), 10);
            layoutMark = IOIOScript.screenAspect;
        }
        super.onLayout(changed, l, t, r, b);
    }
}
