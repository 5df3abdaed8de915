/*
 * Copies the launch extras into inherited fields, marks the activity as a sub application, runs
 * the parent's creation, and then reports this process id to the chrome client if there is one.
 * The fields are all set before super.onCreate runs.
 */
package com.lanrino.ioioscript;

import static unnamed.CardViewImpl.logEnabled;

import android.os.Bundle;
import android.os.Process;
import android.util.Log;

public class ChromeActivity extends IOIOScript
{
	//Called when the activity is first created.
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (logEnabled) Log.d( "Nxt", "Starting ChromeActivity" );
		Bundle extras = getIntent().getExtras();
		if( extras!=null ) {
			startUrl = extras.getString("app_file");
			if( logEnabled ) Log.d( "Nxt", "EXTRA_APP_FILE = " + startUrl );

			appOptions = extras.getString("app_options");
			if( logEnabled ) Log.d( "Nxt", "EXTRA_APP_OPTIONS = " + appOptions );

			appIntent = extras.getString("app_intent");
			if( logEnabled ) Log.d( "Nxt", "EXTRA_APP_INTENT = " + appIntent );

			alarmName = extras.getString("app_alarm");
			if( logEnabled ) Log.d( "Nxt", "EXTRA_APP_ALARM = " + alarmName );

			// Bundle.getInt returns 0 when "app_alarm_id" is missing.
			alarmId = extras.getInt("app_alarm_id");
			if( logEnabled ) Log.d( "Nxt", "EXTRA_APP_ALARM_ID = " + alarmId );
		}

        //Set this app as a sub application.
        isSubApp = true;
		super.onCreate(savedInstanceState);

		// The data string is "PID," plus the process id, for example "PID,12345". Nothing is sent
		// when chromeClient is still null.
		if( chromeClient!=null ) chromeClient.sendCommand( "SetData", "PID,"+Process.myPid(), true );
	}
}
