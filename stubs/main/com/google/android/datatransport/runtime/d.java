// Stand-in for Google datatransport's TransportContext (minified name d): where an event goes.
package com.google.android.datatransport.runtime;

public abstract class d {
}
