package com.lanrino.ioioscript;

/** Runs a user's app in an activity of its own (app shortcuts, and apps started from the IDE). */
public class NewActivity extends ChromeActivity {
}
