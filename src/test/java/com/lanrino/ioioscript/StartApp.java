package com.lanrino.ioioscript;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the script file given by -Dscript in the launcher activity,
 * clicks the views named by -Dclick (comma-separated texts), runs the host action named by -Dhost
 * (a ScriptHost.Action class: events that the device would send), then prints the screen, the log and
 * the toasts and writes a screenshot to -Dshot (target/screenshot.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        ScriptHost host = new ScriptHost(new File(System.getProperty("script")));
        long millis = Long.parseLong(System.getProperty("millis", "3000"));
        host.run(millis);
        String clicks = System.getProperty("click", "");
        for (String text : clicks.isEmpty() ? new String[0] : clicks.split(",")) {
            System.out.println("== click " + text);
            host.click(text).run(millis);
        }
        String action = System.getProperty("host");
        if (action != null) {
            System.out.println("== host " + action);
            ((ScriptHost.Action) Class.forName(action).getDeclaredConstructor().newInstance()).act(host);
            host.run(millis);
        }
        System.out.println("== screen\n" + host.screen());
        System.out.println("== log");
        for (String line : ScriptHost.logs()) {
            System.out.println(line);
        }
        System.out.println("== toasts\n" + String.join("\n", host.toasts()));
        File shot = new File(System.getProperty("shot", "target/screenshot.png"));
        host.screenshot(shot);
        System.out.println("== screenshot " + shot.getAbsolutePath());
    }
}
