package com.lanrino.ioioscript;

import static unnamed.CardViewImpl.logEnabled;

import android.util.Log;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.Releasable;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

import java.util.Timer;

//Delay function. (arg1 = function, arg2 = time in ms. arg1 is called after arg2 ms.)
public class DelayCallback implements JavaCallback {
	public final ChromeClient chromeClient;

	public DelayCallback(final ChromeClient chromeClient) { this.chromeClient = chromeClient; }

	@Override
	public Object invoke( V8Object receiver, V8Array parameters ) 
	{
		// Argument 0 is handed to the task unchanged. Argument 1 must be a number, or the cast
		// throws.
		Object script = parameters.get(0);
		Object delayArg = parameters.get(1);
		long delay  = ((Number) delayArg).longValue(); 
		if( delayArg instanceof Releasable ) ((Releasable) delayArg).release();  //Release the V8 handle.

		// Zero is tested before negative, so 0 becomes 1 ms and -5 becomes 0 ms.
		if( delay==0 ) delay = 1;
		if( delay<0 ) delay = 0;

		if( logEnabled ) Log.d("Nxt", "delay: " + delay);

		//Create a new timer and add it to the map.
		Timer timer = new Timer();
		// The id is pre-incremented, so the returned value is this timer's key in the map.
		ChromeClient.timers.put( ++chromeClient.lastTimerId, timer );
		timer.schedule(new ScriptRunnerTask ( this, script ), delay) ;

		return chromeClient.lastTimerId;
	}
}
