package com.lanrino.ioioscript;

/** The system restarts the app's activity (as on a configuration change); its script starts again. */
public class RestartHost implements ScriptHost.Action {
    @Override
    public void act(ScriptHost host) {
        host.controller.recreate();
        host.run(500);
    }
}
