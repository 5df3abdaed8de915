/*
 * Abstract event source holding a copy-on-write SourceListener list and an enabled flag set at
 * construction; subclasses implement execute.
 */
package unnamed;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class EventSource {

	// Member variables
	public CopyOnWriteArrayList<SourceListener> listeners;
	public boolean enabled;

	// Constructor
	public EventSource( boolean enabled ) { 
		listeners = new CopyOnWriteArrayList<SourceListener>();
		this.enabled = enabled;
	}
	
	public abstract void execute();
}
