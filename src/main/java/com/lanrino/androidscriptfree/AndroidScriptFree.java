package com.lanrino.androidscriptfree;

import com.lanrino.ioioscript.IOIOScript;

/** The launcher activity: the script host as it is. */
public class AndroidScriptFree extends IOIOScript {
}
