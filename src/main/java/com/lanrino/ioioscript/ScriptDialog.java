/*
 * Wraps an Android Dialog for script code, with its look and behaviour chosen by a lowercased
 * options string and a ThemeStyle. The constructor uses substring matches on the options to pick
 * the dialog theme, window flags and background, installs the content layout, and adds cancel and
 * key listeners that report to an IEvent handler under elementId. show() then sets the content
 * size and styles the title from the config, and the setters change bounds, size, title and
 * background afterwards. The static IOIOScript.blockTouches flag is set by modal and kiosk dialogs
 * and cleared when a dialog is closed, hidden, cancelled or dismissed by back.
 */
package com.lanrino.ioioscript;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrino.androidscriptfree.R;

import java.util.Locale;

import unnamed.CardViewImpl;
import unnamed.ColorMatrices;
import unnamed.DialogStyler;
import unnamed.RoundedDrawableFactory;
import unnamed.ScriptUtils;

public class ScriptDialog implements IBase {
	public IEvent eventHandler;
	public Context context;
	public String options;
	/**
	 * Together with noCancel, decides whether the back key dismisses the dialog; the back event is
	 * sent either way.
	 */
	public boolean dismissOnBack=true;
	/**
	 * Sent with "false" when the dialog is cancelled and with "true" when the back key dismisses
	 * it; null sends nothing.
	 */
	public String cancelEventName;
	/**
	 * Sent on every back key press, before any dismissal; null sends nothing.
	 */
	public String backEventName;
	public boolean noCancel=false;
	public Dialog dialog;
	/**
	 * Set by the first show(), after which setSize also sets the content layout to MATCH_PARENT.
	 */
	public boolean matchWidth=false;
	/**
	 * True once setSize or setBounds has run; show() then makes the content MATCH_PARENT instead
	 * of WRAP_CONTENT.
	 */
	public boolean sizeSet=false;
	public FrameLayout contentLayout;
	public ThemeStyle config;
	public String elementId;
	/**
	 * Title height in pixels as stored by setTitleHeight; 0 means not known yet, and
	 * getTitleHeight then takes it from config.
	 */
	public int titleHeight=0;

	
	@Override
	public void SetId(String elementId) {
		this.elementId = elementId;
	}

	public void addContent(ViewGroup view) {
		this.contentLayout.addView(view);
	}

	/**
	 * Builds one color matrix from the four values and applies it as a filter to the platform
	 * title text and to the title divider. Both views are looked up by platform id name and may be
	 * absent, for example in a dialog with no title, so each is null-checked.
	 */
	public void tintTitleAndDivider(int contrast,int brightness, int hue,int saturation ) {
			ColorMatrix colorMatrix=ColorMatrices.adjust(hue, saturation, brightness, contrast);
			
			   int titleId = context.getResources().getIdentifier("title", "id", "android");
			   TextView title=dialog.findViewById(titleId);
			   if(title!=null) title.getPaint().setColorFilter(new ColorMatrixColorFilter(colorMatrix));
			   
  			 int dividerId = context.getResources().getIdentifier("titleDivider", "id", "android");
			   View divider=dialog.findViewById(dividerId );
			   if(divider!=null) { 
			   	   // The divider gets a single-color gradient, and the filter tints that color.
			   	   GradientDrawable back = new GradientDrawable(
		      			    GradientDrawable.Orientation.TOP_BOTTOM,
		      			    new int[] { 0xff33B5E5, 0xff33B5E5 });
			   	   back.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
			   	   divider.setBackgroundDrawable(back);
			   	   // Unless the options contain "revert", the divider is cut to 1 px high; the
			   	   // cast assumes its parent is a LinearLayout.
			   	   if(options.contains("revert") == false ) {
				   	   LinearLayout.LayoutParams layout=(LinearLayout.LayoutParams)divider.getLayoutParams();
				   	   layout.height=1;
				   	   divider.setLayoutParams(layout);
			   	   }
		   }
	}
	
	/**
	 * Dismissing does not run the cancel listener, so no cancel event is sent; the touch block is
	 * cleared here instead.
	 */
	public void close() {
		this.dialog.dismiss();
		IOIOScript.blockTouches=false;
	}
	
	public void setDismissOnBack(boolean dismissOnBack) {
		this.dismissOnBack = dismissOnBack;
	}
	
	/**
	 * Returns the title height as a fraction of the display height, e.g. 120 px on a 1920 px
	 * display gives 0.0625. When nothing is stored yet, config.titleHeight truncated to an int is
	 * stored and used.
	 */
	public float getTitleHeight() {
		if(this.titleHeight == 0) this.titleHeight = (int)config.titleHeight;
		return (float)this.titleHeight/IOIOScript.displayHeight;
	}
	
	/**
	 * Hides the window without dismissing it, so show() can bring it back; clears the touch block
	 * just as close() does.
	 */
	public void hideDialog() {
		this.dialog.hide();
		IOIOScript.blockTouches=false;
	}
	public boolean isDialogShowing() {
		return this.dialog.isShowing();
	}
	
	public void replaceContent(ViewGroup view) {
		IOIOScript.attachChildView(this.contentLayout, view,true);
	}
	/**
	 * A cornerRadius of -1 or less uses the theme corner radius. The radius is in dp and is converted to
	 * px.
	 */
	public void setBackgroundColor(int color,float cornerRadius) {
		float radius=cornerRadius > -1 ? cornerRadius:ChromeClient.theme.cornerRadius;
		radius=ScriptUtils.convertUnits(this.context,radius,"dip");
		this.dialog.getWindow().setBackgroundDrawable(RoundedDrawableFactory.create(color, radius));
	}
	
	public void setBackgroundImage(String drawable,String repeat) throws Exception {
		BitmapDrawable bitmapDrawable=null;
		// The "repeat" test is a case-insensitive substring match; only then is the bitmap tiled
		// in both directions, otherwise it is set untiled. A null repeat string throws.
		if(repeat.toLowerCase(Locale.ROOT).indexOf("repeat") > -1 ) {
			   bitmapDrawable=ScriptUtils.loadDrawable(context, drawable, IOIOScript.mainDir);
			   bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		} else
				bitmapDrawable=ScriptUtils.loadDrawable(context, drawable, IOIOScript.mainDir);
		dialog.getWindow().setBackgroundDrawable(bitmapDrawable);
	}
	
	public void setBackEventName(String backEventName) {
			this.backEventName = backEventName;
	}
	
	public void setCancelEventName(String cancelEventName) {
		this.cancelEventName = cancelEventName;
	}
	
	/**
	 * Values are raw pixels when units contain "px" (case-sensitive here), otherwise fractions of
	 * the display, e.g. x=0.25 on a 1080 px wide display gives 270 px. An argument of -1 or less
	 * leaves that attribute as it was.
	 */
	public void setBounds(float x,float y,float width,float height,String units) {
		   WindowManager.LayoutParams attributes = this.dialog.getWindow().getAttributes();
		   if(units.contains("px")) {
		 		if(x >-1 ) attributes.x=(int)x;
		 		if(y>-1) attributes.y=(int)y;
		 		if(width>-1) attributes.width=(int)width;
		 		if(height>-1) attributes.height=(int)height;
		   } else {
	 		if(x >-1 ) attributes.x=(int)(x*IOIOScript.displayWidth);
	 		if(y>-1) attributes.y=(int)(y*IOIOScript.displayHeight);
	 		if(width>-1) attributes.width=(int)(width*IOIOScript.displayWidth);
	 		if(height>-1) attributes.height=(int)(height*IOIOScript.displayHeight);
		   }
		this.dialog.getWindow().setAttributes(attributes);
		// Left or top gravity is set only for coordinates that were given, so x and y count from
		// the left and top edges; with neither, gravity 0 is set.
		this.dialog.getWindow().setGravity((x>-1 ?Gravity.LEFT:0)|(y>-1 ?Gravity.TOP:0));
		sizeSet=true;
		
	}
	
	/**
	 * Values are pixels when units contain "px" in any case, otherwise fractions of the display,
	 * e.g. 0.8 × 1080 = 864 px. Negative values pass through unchanged, so -1 gives MATCH_PARENT
	 * and -2 gives WRAP_CONTENT in Window.setLayout.
	 */
	public void setSize(float width,float height, String units) {
		if(units.toLowerCase(Locale.ROOT).contains("px")) {
			if (width>-1) width=(int)width;
			if(height>-1) height=(int)height;
		} else {
			if(width>-1) width=(int)(width*IOIOScript.displayWidth);
			if(height>-1) height=(int)(height*IOIOScript.displayHeight);
		}
		this.dialog.getWindow().setLayout((int)width,(int)height);
		if(this.matchWidth)DialogStyler.setLayoutSize(this.contentLayout, ViewGroup.LayoutParams.MATCH_PARENT);
		sizeSet=true;
		
	}
	
	/**
	 * Like the other title setters, this does nothing when the platform title view is not found.
	 */
	public void setTitleTextColor(int textColor) {
		int titleId = context.getResources().getIdentifier("title", "id", "android");
		TextView titleView = this.dialog.findViewById(titleId);
		if(titleView != null) titleView.setTextColor(textColor);
			
	}
	
	public void setTitleDividerColor(int dividerColor) {
		int dividerId = context.getResources().getIdentifier("titleDivider", "id", "android");
		View divider=this.dialog.findViewById(dividerId);
		if(divider!=null) divider.setBackgroundColor(dividerColor);
	}
	
	public void setDimAmount(float dim,String color) {
		DialogStyler.setDimAmount(dialog, context, dim, color);
	}
	
	/**
	 * Gravity words are matched as case-insensitive substrings, and "left" is checked before
	 * "right", so "left right" gives left. Anything else centers the title, and both side choices
	 * are also centered vertically.
	 */
	public void setTitleAndGravity(String title,String gravity) {
		this.dialog.setTitle(title);
		int titleId = context.getResources().getIdentifier("title", "id", "android");
		TextView titleView = this.dialog.findViewById(titleId);
		if(titleView != null) {
			gravity = gravity.toLowerCase();
			titleView.setGravity(gravity.indexOf("left")>-1 ?  (Gravity.LEFT | Gravity.CENTER_VERTICAL)  : (gravity.indexOf("right")>-1?(Gravity.RIGHT | Gravity.CENTER_VERTICAL):Gravity.CENTER));
		}
	}
	
	/**
	 * Sets 10 dp side margins and the converted height, and stores the pixel height for
	 * getTitleHeight; the cast assumes the title's parent is a LinearLayout.
	 */
	public void setTitleHeight(float titleHeight,String units) {
		int titleId = context.getResources().getIdentifier("title", "id", "android");
		TextView titleView = this.dialog.findViewById(titleId);
		if(titleView != null) {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)titleView.getLayoutParams();
			layoutParams.setMargins((int)(ScriptUtils.convertUnits(this.context, 10,"dip")), 0, (int)(ScriptUtils.convertUnits(this.context, 10,"dip")),0);
			layoutParams.height=(int)ScriptUtils.convertUnits(this.context, titleHeight, units);
			titleView.setLayoutParams(layoutParams);
			this.titleHeight=layoutParams.height;
		}
	}
	
	public void setTitleTextSize(float textSize,String units) {
		int titleId = context.getResources().getIdentifier("title", "id", "android");
		TextView titleView = this.dialog.findViewById(titleId);
		if(titleView != null) {
			((IOIOScript)context).setTextViewSize(titleView, textSize, units);
		}
	}

	
	/**
	 * ctx must be an IOIOScript, or the cast below throws ClassCastException.
	 */
	public ScriptDialog(Context ctx,IEvent eventHandler,String title,String options,ThemeStyle config) throws Exception {
		this.eventHandler=eventHandler;
		this.context=ctx;
		IOIOScript script = (IOIOScript) ctx;
		// Every option check below is a substring match on this lowercased copy, so one option
		// name inside another also matches: "touchmodal" also passes the "modal" check.
		this.options=options.toLowerCase();
		// A null config falls back to ChromeClient.dialogStyle, and the parameter is reassigned so
		// that later lines read the same style.
		this.config = config = config != null ? config : ChromeClient.dialogStyle;
	   // "fullscreen" wins over "fillscreen"; with neither, the app's own Dialog style is used.
	   if(this.options.contains("fullscreen") ) {
 			this.dialog = new Dialog(this.context,android.R.style.Theme_Black_NoTitleBar_Fullscreen);
   	} else
   	  if(this.options.contains("fillscreen") ) {
  			this.dialog = new Dialog(this.context,android.R.style.Theme_Black_NoTitleBar);
    	} else {
		    this.dialog = new Dialog(this.context,R.style.Dialog);
    	}
		if(this.options.indexOf("nocancel") > -1) {
			this.dialog.setCancelable(false);
			noCancel = true;
		}
		// The no-title feature has to be requested before setContentView below. It applies with
		// "notitle" or when the title is null or empty.
		if(this.options.contains("notitle") || !(title!=null && title.length()>0)) {
				this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		if(this.options.contains("autocancel")) this.dialog.setCanceledOnTouchOutside(true);


		if(this.options.contains("touchmodal")) dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		if(this.options.contains("notouch")) dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		if(this.options.contains("nofocus")) dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		if(this.options.contains("touchoutside")) dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		if(this.options.contains("system")) dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		if(this.options.contains("secure")) dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		if(this.options.contains("showlocked")) dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		if(this.options.contains("wakescreen")) dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		if(this.options.contains("screenon")) dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if(this.options.contains("overkeys")) dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		if(this.options.contains("nokeys")) dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// "modal" and "kiosk" block touches through the static flag until the dialog is closed,
		// hidden, cancelled or dismissed by back.
		if(this.options.contains("modal")) IOIOScript.blockTouches=true;
		if(this.options.contains("kiosk")) {
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			IOIOScript.blockTouches=true;
		}
	    // The dialog layout must hold a view with id dialog; it becomes contentLayout, which all
	    // the content methods use.
	    this.dialog.setContentView(R.layout.dialog);
		this.contentLayout=this.dialog.findViewById(R.id.dialog);
		this.dialog.setTitle(title);
		
		// For "system" dialogs, any touch that reaches the content layout itself is consumed.
		if(this.options.contains("system")) {
			if(CardViewImpl.logEnabled) Log.d ("Nxt", "Setting system ontouch listner");
				this.contentLayout.setOnTouchListener (
			            new View.OnTouchListener () {
			                @Override
			                public boolean onTouch (View v, MotionEvent event) {
			                	if(CardViewImpl.logEnabled) Log.d ("Nxt", "touch");
			                    return true;
			                }
			            }
			    );
		}
		
		// The double negation reduces to the options containing "nodim"; that or config.dimBehind
		// being false removes the dim behind the dialog.
		if(!(this.options.contains("nodim"))==false || config.dimBehind == false) dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		
		// Background order: the config image, then the config backColor when above -1, else a
		// fixed default color with zero corner radius under "old".
		if(config.backImage != null)
			this.setBackgroundImage(config.backImage, config.backImageOptions);
		else
		   if(config.backColor >-1)
		   	  this.setBackgroundColor((int)config.backColor, config.cornerRadius);
		   else
			   this.setBackgroundColor(0xff303030,!this.options.contains("old")?config.cornerRadius:0);

		// Runs whenever the dialog is cancelled, e.g. by an outside touch with "autocancel"; it
		// clears the touch block and sends the cancel event with "false".
		this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dlg) {
					IOIOScript.blockTouches=false;
	        	if(cancelEventName!=null) eventHandler.OnEvent(elementId, cancelEventName,"false");
	      }
		});
		this.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			  @Override
			  public boolean onKey(android.content.DialogInterface dialogInterface, int keyCode,
			      KeyEvent event) {
			          // Only key-down is handled. Back always sends the back event, then dismisses
			          // and sends the cancel event with "true" if dismissOnBack is set and
			          // "nocancel" was not given. Returning true consumes back even when the
			          // dialog stays open, while other keys return false and keep their default
			          // handling.
			          if (event.getAction() == KeyEvent.ACTION_DOWN) {
			              switch (keyCode) { 
			                  case KeyEvent.KEYCODE_BACK:
			  								if(CardViewImpl.logEnabled) Log.d ("Nxt", "Dlg: KEYCODE_BACK");
								        	if(backEventName!=null) eventHandler.OnEvent(elementId, backEventName,"");
	  		  							if(dismissOnBack && noCancel== false) {  
                	 					    dialog.dismiss();	
                	 					    IOIOScript.blockTouches=false;
								          	if(cancelEventName!=null) eventHandler.OnEvent(elementId, cancelEventName,"true");
	  		  							}
			                      return true; 
			              }
			          }
			          return false;
			  }
			});
	}
		
	
	public void show() {
		if(CardViewImpl.logEnabled) Log.d ("Nxt", " checking for navbar option 1");
		// With "nonavbar", the window is shown while not focusable and is made focusable again
		// right after show().
		if(this.options.contains("nonavbar")) {
			this.dialog.getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}
		if(CardViewImpl.logEnabled) Log.d ("Nxt", " showing dialog");
		this.dialog.show();
		if(CardViewImpl.logEnabled) Log.d ("Nxt", " checking for navbar option 2");
		if(this.options.contains("nonavbar")) {
			this.dialog.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}
		if(CardViewImpl.logEnabled) Log.d ("Nxt", " forcing layout");
		// Content fills the window only if setSize or setBounds ran before this call; otherwise it
		// wraps its content.
		DialogStyler.setLayoutSize(this.contentLayout, this.sizeSet?ViewGroup.LayoutParams.MATCH_PARENT:ViewGroup.LayoutParams.WRAP_CONTENT);
		if(CardViewImpl.logEnabled) Log.d ("Nxt", " setting theme");
		ThemeStyle.ThemeTint tint=ChromeClient.theme.tint;
		if(tint!=null) this.tintTitleAndDivider(tint.saturation, tint.contrast, tint.hue, tint.brightness);
		// "notitle" skips all title styling; "old" keeps the platform title height, text size and
		// dim, and applies only the colors, where -1 means unset.
		if(this.options.contains("notitle")==false){
			if(options.contains("old")==false) {
				this.setTitleHeight(this.config.titleHeight , this.config.titleHeightUnits);
				this.setTitleTextSize(this.config.titleTextSize, this.config.titleTextSizeUnits);
			}
      if(this.config.titleTextColor>-1) this.setTitleTextColor((int)this.config.titleTextColor);
      if(this.config.titleDividerColor >-1) this.setTitleDividerColor((int)this.config.titleDividerColor);
			if(this.options.contains("old")==false)DialogStyler.setDimAmount(this.dialog,this.context,this.config.dimAmount ,this.config.dimColor);
		}
		
		// From here on setSize also resizes the content layout.
		this.matchWidth=true;
	}
}
