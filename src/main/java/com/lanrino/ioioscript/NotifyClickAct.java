package com.lanrino.ioioscript;

import android.app.Activity;
import android.os.Bundle;

/** Target of the download notification: opening it brings the app's task to the front, then it closes. */
public class NotifyClickAct extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
