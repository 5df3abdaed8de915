/*
 * Runs a stored script each time its timer fires by posting it to the owner's chrome client
 * handler, so the script runs on that handler's thread rather than the timer thread. A V8Function
 * is called with the engine runtime as receiver and no arguments, a String is run as source, and
 * any other type is ignored.
 */
package com.lanrino.ioioscript;

import android.util.Log;

import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8ScriptExecutionException;

import java.util.TimerTask;

import unnamed.CardViewImpl;

public class ScriptCallbackTask extends TimerTask {
	 
    public final Object script;
    public final IntervalCallback owner;
 
    @Override
    public void run() {
      owner.chromeClient.handler.post(new Runnable(){
          @Override
          public void run(){
              try {
              	if(this.script instanceof V8Function) {
              		((V8Function)this.script).call(owner.chromeClient.scriptEngine.runtime,null);
              	} else
                	if(this.script instanceof String) {
                		// The function is not released here, so the same task can fire again and
                		// again.
                		owner.chromeClient.scriptEngine.executeScript((String)this.script,null,0);
                	}
      				} catch(V8ScriptExecutionException e) {
      					if(CardViewImpl.logEnabled) Log.d("Nxt", "Script error in " + e.getFileName() + "->" + e);
      					owner.chromeClient.reportScriptError(e.getMessage(), e.getLineNumber(), "file://"+e.getFileName());
      				}
          }
  				private Object script;
  				Runnable init(Object script) {
  					this.script=script;
  					return this;
  				}
        }.init(this.script));
    }
 
    public ScriptCallbackTask(IntervalCallback owner,Object script) {
    	super();
    	this.owner = owner;
      this.script = script;
    }
}
