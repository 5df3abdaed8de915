package com.lanrino.ioioscript;

/** Runs a user's app in a transparent activity (the "transparent" option; its theme is translucent). */
public class TransActivity extends ChromeActivity {
}
