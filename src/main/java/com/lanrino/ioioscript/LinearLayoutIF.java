/*
 * A LinearLayout that reads its layout string for gravity, baseline alignment and touch flags, and
 * that reports touches to named script handlers. For each event, dispatchTouchEvent runs first:
 * unless smartWatch is set, it may hide the script's menu, report the event early when touchSpy is
 * set, and swallow the event while hidden. onTouchEvent builds an object-literal string of
 * view-relative and screen-relative coordinates and passes it, with the target name, to callObject
 * on the context. onLayout queues a relayout when autosize is on and the screen aspect has changed
 * since the last one it queued.
 */
package com.lanrino.ioioscript;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import java.util.Locale;

import unnamed.CardViewImpl;
import unnamed.LayoutRunnable;
import unnamed.ViewTransitionAnimator;

public class LinearLayoutIF extends LinearLayout implements IBase {

	public String controlId;
	public String pendingTarget;
	public String downTarget;
	public String moveTarget;
	public String upTarget;
	public String allEventsTarget;

	public Context context;
	public IOIOScript script;
	public ViewTransitionAnimator eventSender;
	public boolean interceptInvisible = true;

	public boolean touchThrough = false;
	public boolean autoSize;
	public float layoutMark;
	public float[] samples = null;
	public boolean touchSpy=false ;

	public String label = "";
	public float weight = 0f;
	public String options = "";

	public boolean smartWatch = false ;
	/**
	 * Cleared at the start of each dispatch and set after the spy report, so the onTouchEvent call
	 * for the same event returns without reporting it a second time.
	 */
	private boolean spyReported = false ;
	

	@Override
	public synchronized boolean onTouchEvent(MotionEvent e) {

		// The spy already reported this event from dispatchTouchEvent; this is the call for a
		// touch that no child took.
		if ( spyReported )
			return(true) ;

		String action ="";
		String target = null ;
		// Only up, move and down are matched; any other action value leaves action empty, so no
		// call is made for it.
		int motionAction = e.getAction () ;
		
		if ( allEventsTarget != null
		  || upTarget != null
		  || moveTarget != null
		  || downTarget != null) {

			if ( motionAction == MotionEvent.ACTION_UP ) {
				action = "Up" ;
				target = upTarget ;
			} else if ( motionAction == MotionEvent.ACTION_MOVE ) {
				action = "Move" ;
				target = moveTarget ;
			} else if ( motionAction == MotionEvent.ACTION_DOWN ) {
				action = "Down" ;
				target = downTarget ;
			}
	
			// Positions are divided by the view size to give fractions of the view, e.g. x 150 in
			// a 300-pixel-wide view gives 0.5.
			float X0=CardViewImpl.getAxisX(e,0)/this.getWidth() ;
			float Y0=CardViewImpl.getAxisY(e,0)/this.getHeight() ;
	
			float X1=CardViewImpl.getAxisX(e,1)/this.getWidth() ;
			float Y1=CardViewImpl.getAxisY(e,1)/this.getHeight() ;
	
			float X2=CardViewImpl.getAxisX(e,2)/this.getWidth() ;
			float Y2=CardViewImpl.getAxisY(e,2)/this.getHeight() ;
	
			int count=CardViewImpl.getPointerCount(e) ;
			float rawX = e.getRawX () ;
			float rawY = e.getRawY () ;
			// Raw position as a fraction of the screen, e.g. rawX 540 on a 1080-wide screen gives
			// 0.5.
			float screenX = rawX/IOIOScript.screenWidth ;
			float screenY = rawY/IOIOScript.screenHeight ;
			// This overrides the per-action target but not the action, so the all-events handler
			// still gets only up, move and down.
			if ( allEventsTarget != null ) {
				target = allEventsTarget ;
			}
		
			// Each quote in the built text is preceded by a backslash.
			if ( target != null 
			  && action.length() > 0 ) {
						
				((IOIOScript)context).callObject(
						controlId,
						target,
							"{"
							+ "source:_map[\\\"" + controlId + "\\\"],"
							+ "action:\\\"" + action + "\\\","
							+ "count:"+count+","
							+ "X:" + X0 + ","
							+ "Y:" + Y0 + ","
							+ "screenX:" + screenX + ","
							+ "screenY:" + screenY + ","
							+ "rawX:" + rawX + ","
							+ "rawY:" + rawY + ","
							+ "x:[" + X0 + "," + X1 + "," + X2+"],"
							+ "y:[" + Y0 + "," + Y1 + "," + Y2 +"]}",
									0) ;
			
			}
		}
			
		if ( touchSpy )
			return(true) ;
		
		// When touchThrough is set or the view is hidden, the default LinearLayout handling
		// decides; otherwise the layout consumes every touch that reaches it.
		if(touchThrough || (getVisibility() == INVISIBLE) || (getVisibility() == GONE) )	{
			return super.onTouchEvent(e);
		}else {
			return true;
		}
	}
	
	 

	public LinearLayoutIF(Context context, String layout) {

		super(context);
		
		this.context = context;

		// In service mode script stays null, so the menu check and the autosize relayout are
		// skipped.
		if (!ChromeClient.serviceMode) {
			script = (IOIOScript) context;			
		}

		IOIOScript.setFillLayout(this, layout, "Wrap");

		// Flags are substring tests on the lowercased string, e.g. "Left,VCenter,TouchSpy" gives
		// left and vertically centred gravity plus touchSpy; "left" wins over "right" and "bottom"
		// wins over "vcenter".
		String lower = layout.toLowerCase(Locale.ROOT);	
		
		if (lower.contains("autosize")) {
			autoSize = true;
		}

		if (lower.indexOf("left") > -1) {
			this.setHorizontalGravity(Gravity.LEFT);
		} else if (lower.indexOf("right") > -1) {
			this.setHorizontalGravity(Gravity.RIGHT);
		} else {
			this.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
		}

		if (lower.indexOf("bottom") > -1) {
			this.setVerticalGravity(Gravity.BOTTOM);
		} else if (lower.indexOf("vcenter") > -1) {
			this.setVerticalGravity(Gravity.CENTER_VERTICAL);
		} else {
			this.setVerticalGravity(Gravity.TOP);
		}
		
		if ( !lower.contains("basealign") ) {
			this.setBaselineAligned(false);	
		}
		
		if ( lower.indexOf("smartwatch") > -1 ) {
			smartWatch = true ;
		}
		
		if ( lower.indexOf("touchthrough") > -1 ) {
			touchThrough = true ;
		}
		if ( lower.indexOf("touchspy") > -1 ) {
			touchSpy = true ;
		}

		
		this.setPersistentDrawingCache(PERSISTENT_ANIMATION_CACHE); 
	}

	@Override
	public void SetId(String id) {
		controlId = id;
	}

	
	public void forwardEvent(
			String animationName, 
			final String callbackName,
			final int duration) {

		// Created on the first call and reused after that.
		if (eventSender == null) {
			eventSender = new ViewTransitionAnimator();
		}
		eventSender.start(script, this, animationName, callbackName, duration);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {

	spyReported = false ;

	// A touch down outside the menu area hides the menu.
	if ( !smartWatch ) {
		if ( script != null
				&& script.menuLayout != null ) {
			float X0=CardViewImpl.getAxisX(e,0)/this.getWidth() ;
			float Y0=CardViewImpl.getAxisY(e,0)/this.getHeight() ;
			
			// Outside means above the menu band or beside it, e.g. with menuHeight 0.3, any Y0
			// below 0.7 counts. Only a down consumes the event.
			if( Y0 < 1f-script.menuHeight
			 || X0 < script.menuTopMargin
			 || X0 > script.menuTopMargin + script.menuWidthRatio) {
				if ( e.getAction() == MotionEvent.ACTION_DOWN ) {
					script.hideMenu() ;
					return true;
				}
			}
		}
		
		if ( touchSpy ) {
			// The spy report happens before children see the event.
			onTouchEvent (e) ;
			spyReported = true ;
		}
		
		// Consumed here, so neither the children nor onTouchEvent get the event.
		if(!interceptInvisible 
		    || (getVisibility() == INVISIBLE) 
		    || (getVisibility() == GONE) ) {
			if(CardViewImpl.logEnabled) {
				Log.d("Nxt", "Blocking touch event for invisible control");
			}
			return true;
		}
	}
		
		return(super.dispatchTouchEvent(e)) ;	
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		
		// A layout made in service mode has no script to relay it out.
		if (autoSize && script != null) {
			// The aspect is recorded once the relayout is queued, so repeated layouts at the same
			// aspect queue nothing more.
			if (layoutMark != IOIOScript.screenAspect) {
				script.handler.postDelayed(new LayoutRunnable(this, 4), 10);
				layoutMark = IOIOScript.screenAspect;
			}
		}

		super.onLayout(changed, l, t, r, b);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public void requestLayout() {

		super.requestLayout();
	}

}
