package com.lanrino.ioioscript;

import static unnamed.CardViewImpl.logEnabled;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.util.Log;

import unnamed.ScriptUtils;

public class DSJobService extends JobService {

	public ScriptEng scriptEngine;
	public String appName = "";

	//Called when the job starts.
	public boolean onStartJob(JobParameters params) 
	{   
		if( logEnabled ) Log.d( "Nxt", "Staring Job service..." );

		//Schedule the next job if repeating.
		int delay = (int)ScriptUtils.getSharedPreferenceFloat( getApplicationContext(), "_JobSvc_delay", 0, "spremote" );
		
		String options = ScriptUtils.getSharedPreferenceString( getApplicationContext(), "_JobSvc_options", "", "spremote" );
		
		if (options.contains("repeat"))
			ScriptUtils.scheduleJob(getApplicationContext(), delay, options, 0);

		try {
			//Set screen size variables.
			IOIOScript.updateScreenMetrics( this );

			//Set thread policy. 
			// onStartJob runs on the main thread. Permitting everything lets the script engine do
			// disk and network work there.
			StrictMode.setThreadPolicy( new StrictMode.ThreadPolicy.Builder().permitAll().build() );

			//Switch logging off for release build.
			if( getPackageName().indexOf("com.lanrino.androidscript") == -1 ) { ChromeClient.isReleaseBuild = true; logEnabled = false; }

			//Read 'ops' file from assets folder.
			String ops = ScriptUtils.readAssetText( getAssets(), "ops" );

			//Enable logging if ops file has 'debug' in it.
			if( ops!=null && ops.contains("debug") ) logEnabled = true;	
			
			//Create the script engine.
			scriptEngine = new ScriptEng( this, "" );
			
			appName = ScriptUtils.getAppLabel( this );
			if( logEnabled ) Log.d( "Nxt", "App Name = " + appName ); 

			//If running inside the DroidScript app itself
			if( appName.equals( "DroidScript" ) )
			{
				//Load job.js file from SD card.
				String appRoot = "/sdcard/DroidScript/";
				SharedPreferences prefs = getSharedPreferences( "spremote", MODE_MULTI_PROCESS );
				// With no current app stored, the path becomes appRoot + "/Job.js".
				String curApp = prefs.getString( "_CurApp", "" );

				if( logEnabled ) Log.d( "Nxt", "Current App = " + curApp ); 
				scriptEngine.runFile( appRoot+curApp+"/Job.js" );
			}
			else scriptEngine.runFile( "/assets/user/Job.js" );
		}
		catch( Exception e ) { 
			Log.e( "Nxt", "Failed to create Job Service", e );
		}
		// runFile has run the job's script, so the job is finished (or its startup failed).
		return false;
	}

	//Called just before the system determines that this job should be cancelled.
	public boolean onStopJob(JobParameters params) 
	{
		// true asks the system to reschedule the stopped job.
		return true;
	}    

}
