package com.lanrino.ioioscript;

/** Runs a user's app started from another user's app. */
public class UserActivity extends ChromeActivity {
}
