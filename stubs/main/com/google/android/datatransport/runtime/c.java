// Stand-in for Google datatransport's EventInternal (minified name c): the event that is stored.
package com.google.android.datatransport.runtime;

public abstract class c {
}
