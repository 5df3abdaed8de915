package com.lanrino.ioioscript;

import android.util.Log;

import com.eclipsesource.v8.Releasable;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8ScriptExecutionException;

import java.util.TimerTask;

import unnamed.CardViewImpl;

public class ScriptRunnerTask extends TimerTask {
	 
	    public final Object script;
	    public final DelayCallback owner;
	 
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
	                		owner.chromeClient.scriptEngine.executeScript((String)this.script,null,0);
	                	}
	      				} catch(V8ScriptExecutionException e) {
	      					if(CardViewImpl.logEnabled) Log.d("Nxt", "Script error in " + e.getFileName() + "->" + e);
	      					owner.chromeClient.reportScriptError(e.getMessage(), e.getLineNumber(), "file://"+e.getFileName());
	      				} finally {
	                // Unlike ScriptCallbackTask, this releases the V8 function after calling it
	                // (also when the call throws), so this task must not run it again.
	                if(this.script instanceof Releasable) ((Releasable)this.script).release();
	      				}
	          }
	  				private Object script;
	  				// Copies the task's script into the Runnable before it is posted; this copy is
	  				// the one the finally block releases.
	  				Runnable init(Object script) {
	  					this.script=script;
	  					return this;
	  				}
	        }.init(this.script));
	    }
	 
	    public ScriptRunnerTask(DelayCallback owner,Object script) {
	    	super();
	    	this.owner = owner;
	      this.script = script;
	    }
}
