/*
 * Watches posted notifications and rebroadcasts each one inside this package as "<app
 * name>_OnNotify". The broadcast carries the key, package, title, text, big text and whether it is
 * a group summary. When the "_OnNotify_StartSvc" preference is "true", it first starts the script
 * service. A receiver registered in onCreate and unregistered in onDestroy takes "<app
 * name>_OnNotifyCmd" broadcasts that cancel one notification or all of them. onNotifyCall turns a
 * received "_OnNotify" intent back into a JavaScript call.
 */
package com.lanrino.ioioscript;

import static unnamed.CardViewImpl.logEnabled;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.Objects;

import org.json.JSONObject;

import unnamed.ScriptUtils;

public class DSNotifyService extends NotificationListenerService {

    @Override
    public IBinder onBind(Intent intent) {
        // onBind and onUnbind return the superclass result unchanged and only add logging.
        IBinder binder = super.onBind(intent);
        if( logEnabled ) Log.i( "Nxt", "onBind" );
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        boolean unbound = super.onUnbind(intent);
        if( logEnabled ) Log.i( "Nxt", "onUnbind" );
        return unbound;
    }

	@Override
	public void onCreate()
	{
		super.onCreate();
		if( logEnabled ) Log.d( "Nxt", "DSNotifyService::onCreate" );

		//Register for command broadcasts.
		if( logEnabled ) Log.d( "Nxt", "Registering for OnNotifyCmd broadcasts"  );
        
		String prefix = ScriptUtils.getAppName( this );
		IntentFilter cmdFilter = new IntentFilter( prefix+"_OnNotifyCmd" );
		// From Android 13 the receiver is registered as not exported, so only broadcasts from
		// inside this app reach it. Older releases use the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(commandReceiver, cmdFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(commandReceiver, cmdFilter);
	}

	@Override
	public void onDestroy()
	{
		unregisterReceiver(commandReceiver);
		super.onDestroy();
	}


	@Override
	public void onNotificationPosted( StatusBarNotification sbn ) { 
		try {
			String packageName	= sbn.getPackageName();
			Bundle bundle 		= sbn.getNotification().extras;
			String key 			= sbn.getKey();
			// Objects.toString with a null default keeps a missing extra as null rather than the
			// text "null".
			String title 		= Objects.toString(bundle.getCharSequence("android.title"), null);
			String text  		= Objects.toString(bundle.getCharSequence("android.text"), null);
			String big  		= Objects.toString(bundle.getCharSequence("android.bigText"), null);
			// Group summary notifications are reported with type "Header", all others with
			// "Normal".
			boolean isHeader = (sbn.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) != 0;
			if( logEnabled ) Log.d( "Nxt", "NotificationPosted:" + sbn.getId() + "\t " + packageName );
			SharedPreferences prefs = this.getSharedPreferences("spremote", MODE_MULTI_PROCESS);
			// The value is lowercased, so "TRUE" also starts the service. A missing key defaults
			// to "false".
			String onNotifyStartSvcVal = prefs.getString("_OnNotify_StartSvc", "false").toLowerCase();
			
			if (onNotifyStartSvcVal.equals("true")) {
				Intent intent = new Intent();
				intent.setClassName(this.getPackageName(), "com.lanrino.droidscript.ScriptService");
				// On Android 8 and later the service is started with startForegroundService, on
				// earlier releases with startService.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					startForegroundService(intent);
				else 
					startService(intent);
			}
			
			String prefix = ScriptUtils.getAppName( this );
			
			Intent intent = new Intent( prefix+"_OnNotify" );
			// setPackage limits the broadcast to this app's own package.
			intent.setPackage( getPackageName() );
			intent.putExtra( "key", key );
			intent.putExtra( "package", packageName );
			intent.putExtra( "title", title );
			intent.putExtra( "message", text );
			intent.putExtra( "big", big );
			intent.putExtra( "type", isHeader ? "Header" : "Normal"); 
			sendBroadcast(intent);
		} 
		catch( Exception e ) { 
			if( logEnabled ) Log.e( "Nxt", "onNotificationPosted failed: ", e ); 
		}
	}

	@Override
	public void onNotificationRemoved( StatusBarNotification sbn ) { 
		try {
			// Removals are only logged. No broadcast is sent for them.
			if( logEnabled ) Log.d( "Nxt", "NotificationRemoved: " + sbn.getId() );
		} 
		catch( Exception e ) { 
			if( logEnabled ) Log.e( "Nxt", "onNotificationRemoved failed: ", e ); 
		}
	}

	/** The script's call OnNotify(key, package, title, message, big, type) for an "_OnNotify" broadcast, when the script defines it. **/
	public static String onNotifyCall( Intent intent ) {
		// Only the key gets no leading comma. Each value is quoted and escaped by
		// JSONObject.quote, so extras "k1", "p", "T", "M", "B", "Normal" give if(typeof
		// OnNotify=='function')OnNotify("k1","p","T","M","B","Normal").
		StringBuilder js = new StringBuilder( "if(typeof OnNotify=='function')OnNotify(" );
		for( String name : new String[] { "key", "package", "title", "message", "big", "type" } )
			js.append( name.equals("key") ? "" : "," ).append( JSONObject.quote( intent.getStringExtra( name ) ) );
		return js.append( ")" ).toString();
	}

	/** Create a broadcast receiver to listen for notification commands. **/
	public final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			try {
				// If the extras or "cmd" are missing, an exception is thrown, then caught and
				// logged below. A key of "*" cancels every notification.
				String cmd = intent.getExtras().getString("cmd");
				String key  = intent.getExtras().getString("key");

				//Cancel a notification(s).
				if ( cmd.equals("cancel")) { 
					if (key.equals("*")) cancelAllNotifications();
					else cancelNotification( key );
				}
			}
			catch( Exception e ) { Log.e( "Nxt", "Failed to cancel notification(s)", e ); }
		}
	};
}
