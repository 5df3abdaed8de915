package com.lanrino.ioioscript;

import static unnamed.CardViewImpl.logEnabled;

import android.util.Log;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.Releasable;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

import java.util.Timer;

//Interval function. (arg1 = function, arg2 = time in ms. arg1 is repeatedly called every arg2 ms.)
public class IntervalCallback implements JavaCallback {
	public final ChromeClient chromeClient;

	public IntervalCallback(final ChromeClient chromeClient) { this.chromeClient = chromeClient; }

	@Override
	public Object invoke( V8Object receiver, V8Array parameters ) 
	{
		Object script = parameters.get(0);
		Object delayArg = parameters.get(1);
		// Argument 1 must be a number, or the cast throws. Its value is read before its handle is
		// released.
		long delay  = ((Number) delayArg).longValue(); 
		if( delayArg instanceof Releasable ) ((Releasable) delayArg).release();  //Release the V8 handle.

		// A zero interval becomes 1 ms, which is used as both the first delay and the period.
		if( delay==0 ) delay = 1;
		if( delay<0 ) delay = 1;

		if( logEnabled ) Log.d("Nxt", "interval: " + delay);

		//Create a new timer and add it to the map.
		Timer timer = new Timer();
		// The id is pre-incremented, so the returned value is this timer's key in the map.
		ChromeClient.timers.put( ++chromeClient.lastTimerId, timer );
		// At a fixed rate, later runs keep to the first run's schedule instead of drifting after a
		// slow callback.
		timer.scheduleAtFixedRate(new ScriptCallbackTask ( this, script ), delay, delay) ;

		return chromeClient.lastTimerId;
	}
}
