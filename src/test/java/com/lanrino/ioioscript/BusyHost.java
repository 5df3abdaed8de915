package com.lanrino.ioioscript;

import android.view.View;
import android.view.ViewGroup;

/**
 * A long search: while the code editor's document is held busy, clicks the button -Dbusy (which starts a find
 * or a replace) and shows the screen after 400 ms; then lets the search run.
 */
public class BusyHost implements ScriptHost.Action {
    @Override
    public void act(ScriptHost host) {
        synchronized (editor(host.activity.mainLayout).getDocument()) {
            host.click(System.getProperty("busy"));
            host.run(400);
            System.out.println("== while busy\n" + host.screen());
        }
    }

    static CodeEditIF editor(View view) {
        if (view instanceof CodeEditIF) {
            return (CodeEditIF) view;
        }
        for (int n = 0; view instanceof ViewGroup && n < ((ViewGroup) view).getChildCount(); n++) {
            CodeEditIF found = editor(((ViewGroup) view).getChildAt(n));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
