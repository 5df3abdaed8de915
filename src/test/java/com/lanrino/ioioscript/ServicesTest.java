/*
 * Robolectric tests that start a script app through ScriptHost, click its buttons, and check what
 * reaches the service, job scheduler, alarm manager, notification listener, process shadow and
 * view tree. app builds a script with a text view and buttons, write places further scripts in the
 * app folder, and waitFor runs the looper until a condition holds. Tests that call needsV8 are
 * skipped rather than failed when os.arch is not amd64.
 */
package com.lanrino.ioioscript;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrino.droidscript.ScriptService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import unnamed.ScriptUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

/** Child apps, the service, jobs, alarms, notifications, timers, plugins and ads (needsV8: J2V8 is x86_64 only). */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * A script line that starts ScriptService in this package; tests put it on a Start button.
     */
    static final String START = "app.startService('com.lanrino.androidscriptfree', 'com.lanrino.droidscript.ScriptService');";
    final Application context = RuntimeEnvironment.getApplication();
    /**
     * Shared by the alarm tests to see and fire what the app scheduled.
     */
    final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));

    @Before
    public void forgetEarlierService() {
        // instance is static and outlives a test, so it is cleared first; otherwise waitFor could
        // see the previous test's service.
        ScriptService.instance = null;
    }

    /** An app with a text view (OnMessage shows what came) and buttons: pairs of a text and the lines a click runs. */
    static String app(String... buttons) {
        // The text view starts as "none", which is how tests find it. OnMessage keeps every
        // message and shows them all joined by commas, e.g. "eval ping,timeout".
        StringBuilder js = new StringBuilder("var got = [], txt;\nfunction OnMessage(m) { got.push(m); txt.setText(got.join()); }\n"
                + "function OnStart() {\n  var lay = app.createLayout('linear', '');\n"
                + "  txt = app.createTextView('none', 0.8, 0.1, ''); lay.addView(txt);\n");
        for (int n = 0; n < buttons.length; n += 2) {
            // buttons[n] is the label and buttons[n + 1] the click script; %1$d reuses n as the
            // variable suffix, giving b0, b2, b4.
            js.append(String.format("  var b%d = app.createButton('%s', 0.4, 0.1, ''); lay.addView(b%1$d);"
                    + " b%1$d.setClickScript(function () { %s });\n", n, buttons[n], buttons[n + 1]));
        }
        return js.append("  app.addToDrawer(lay, '');\n}\n").toString();
    }

    static void write(String name, String text) throws Exception {
        // Tests call this after the app has started but before the click that makes the app read
        // the file.
        Files.writeString(new File(IOIOScript.appPath, name).toPath(), text);
    }

    static void waitFor(ScriptHost host, BooleanSupplier condition) {
        // At most 100 rounds of 50 ms, about 5 s of looper time, ending as soon as the condition
        // holds.
        for (int n = 0; n < 100 && !condition.getAsBoolean(); n++) {
            host.run(50);
        }
        // A failure message lists the app's log lines and the warnings.
        assertTrue(String.join("\n", ScriptHost.logs()), condition.getAsBoolean());
    }

    static void needsV8() {
        // assumeTrue makes the test count as skipped, not failed.
        assumeTrue("amd64".equals(System.getProperty("os.arch")));
    }

    static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void startScriptOpensAChildAppThatReportsItsPidAndQuits() throws Exception {
        // A fixed pid lets the test check that the child reports it and that quitApp kills it.
        ShadowProcess.setPid(4321);
        // The two premium-only modes throw, and their messages go through OnMessage, so the text
        // shows both joined by a comma.
        ScriptHost host = ScriptHost.start(app("Go", "['transparent', 'fast'].forEach(function (o) {"
                + " try { app.startScript('Child.js', o, ''); } catch (e) { OnMessage(e.message); } });"
                + " app.startScript('Child.js', '', 'hi'); app.killProcess(99);"));
        write("Child.js", app("Quit", "app.quitApp(true);"));
        host.click("Go");
        assertNotNull(ScriptHost.find(host.activity.mainLayout,
                "Transparent Apps are a Premium feature!,Fast mode is a Premium feature!"));
        assertTrue(ShadowProcess.wasKilled(99));
        // peek leaves the intent queued for ChildHost.startNext below.
        Intent started = shadowOf(context).peekNextStartedActivity();
        assertEquals(UserActivity.class.getName() + " hi", className(started) + " " + started.getStringExtra("app_intent"));
        Activity child = ChildHost.startNext(host);
        assertEquals("4321", host.activity.dataMap.get("PID"));
        ScriptHost.find(child.getWindow().getDecorView(), "Quit").performClick();
        host.run(300);
        assertTrue(child.isFinishing());
        // quitApp(true) in the child kills the pid set above.
        assertTrue(ShadowProcess.wasKilled(4321));
    }

    @Test
    public void serviceRunsItsScriptAndTalksWithTheApp() throws Exception {
        needsV8();
        ScriptHost host = ScriptHost.start(app("Start", START, "Ping", "app.evalJs(\"OnMessage('ping')\");",
                "Stop", "app.stopService();"));
        // On each message the service evaluates a reply in the app, sets a 10 ms timer, sends a
        // plugin message and stops the foreground. OnNotify relays notifications to the app.
        write("Service.js", "function OnMessage(m) { app.evalJs(\"app.sendServiceMessage('eval \" + m + \"')\");"
                + " setTimeout(function () { app.sendServiceMessage('timeout'); }, 10);"
                + " app.sendPluginMessage('Plug', 'p', 'u', 'e1', 'e2'); app.stopForeground(); }\n"
                + "function OnNotify(key, pack, title, msg) { app.sendServiceMessage('notify ' + title + ' ' + msg); }\n");
        host.click("Start");
        // Waits for the service to exist and for the app to have registered as its one client.
        waitFor(host, () -> ScriptService.instance != null && ScriptService.instance.clients.size() == 1);
        ScriptService service = ScriptService.instance;
        assertFalse(ChromeClient.serviceMode);
        List<String> plugins = new ArrayList<>();
        // Puts a client under key 0 whose handler records "cmd plugin" from each message it gets,
        // which catches sendPluginMessage.
        service.clients.put(0, new ScriptService.Client(new Messenger(new Handler(Looper.getMainLooper(),
                message -> plugins.add(message.getData().getString("cmd") + " " + message.getData().getString("plugin"))))));
        TextView txt = (TextView) ScriptHost.find(host.activity.mainLayout, "none");
        host.click("Ping");
        // The timer reply and the evalJs reply can arrive in either order, so both orders match.
        waitFor(host, () -> txt.getText().toString().matches("eval ping,timeout|timeout,eval ping"));
        assertTrue(plugins.contains("plugin Plug"));
        assertTrue(shadowOf(service).isForegroundStopped());
        NotifyHost.post(Robolectric.buildService(DSNotifyService.class).create().get(), "Anna", "See you at eight");
        waitFor(host, () -> txt.getText().toString().endsWith(",notify Anna See you at eight"));
        host.click("Stop");
        // Stopping clears the static instance.
        assertNull(ScriptService.instance);
        host.click("Ping");
        // With the service gone, Ping still runs locally through evalJs in the app.
        assertTrue(txt.getText().toString().endsWith(",ping"));
        // The text is styled; the broadcast's message extra must carry the plain string "Hi".
        NotifyHost.post(Robolectric.buildService(DSNotifyService.class).create().get(), "Bo", Html.fromHtml("<b>Hi</b>", Html.FROM_HTML_MODE_LEGACY));
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        assertEquals("Hi", sent.get(sent.size() - 1).getStringExtra("message"));
    }

    @Test
    public void scheduledJobRunsJobJsAndSchedulesAgainOnlyWhenRepeating() throws Exception {
        needsV8();
        ScriptHost host = ScriptHost.start("");
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // "repeat" is tried first, then no options. After cancelAll only a repeating job leaves a
        // pending job behind once onStartJob runs.
        for (String options : new String[]{"repeat", ""}) {
            // Job 0 with a 5000 ms minimum latency.
            ScriptUtils.scheduleJob(context, 5000, options, 0);
            assertEquals(5000, scheduler.getPendingJob(0).getMinLatencyMillis());
            assertEquals(DSJobService.class.getName(), scheduler.getPendingJob(0).getService().getClassName());
            scheduler.cancelAll();
            Robolectric.buildService(DSJobService.class).create().get().onStartJob(null);
            assertEquals(options.equals("repeat"), scheduler.getPendingJob(0) != null);
        }
        // The log line shows the job's script actually ran.
        waitFor(host, () -> ScriptHost.logs().stream().anyMatch(line -> line.contains("Job ran at")));
        // onStartJob returns false, so the scheduler treats the job as finished at once.
        assertFalse(Robolectric.buildService(DSJobService.class).create().get().onStartJob(null));
    }

    @Test
    public void alarmStartsTheAppWithTheAlarmsNameAndId() throws Exception {
        // 1e13 is a trigger time in milliseconds; "exact" is the option the app passes on.
        ScriptHost host = ScriptHost.start(app("Set", "app.scheduleAlarm('set', 42, 'wake up', 1e13, 0, 'exact');"));
        host.click("Set");
        assertEquals(10000000000000L, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        host.run(100);
        IOIOScript woken = (IOIOScript) ChildHost.startNext(host);
        // The started activity carries the alarm's name and id, and the same app file as the one
        // that set it.
        assertEquals("wake up 42 " + host.activity.appFile, woken.alarmName + " " + woken.alarmId + " " + woken.appFile);
    }

    @Test
    public void alarmsSetByTheServiceStartItOrTheCurrentApp() throws Exception {
        needsV8();
        ScriptHost host = ScriptHost.start(app("Start", START));
        // Two alarms: 'svc' with no options and 'app', repeating every 60000 ms with the 'app'
        // option.
        write("Service.js", "app.scheduleAlarm('set', 7, 'svc', 1e13, 0, '');"
                + " app.scheduleAlarm('repeat', 8, 'app', 1e13, 60000, 'app');");
        host.click("Start");
        waitFor(host, () -> alarms.getScheduledAlarms().size() == 2);
        // Empties the started-services queue so the check after firing sees only services the
        // alarms started.
        while (shadowOf(context).getNextStartedService() != null) {
            continue;
        }
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        host.run(100);
        // The alarm without the 'app' option starts the service.
        assertEquals(ScriptService.class.getName(), className(shadowOf(context).getNextStartedService()));
        // The alarm with the 'app' option starts the app with its name, id and file.
        Intent app = shadowOf(context).getNextStartedActivity();
        assertEquals("app 8 " + host.activity.appFile, app.getStringExtra("app_alarm") + " " + app.getIntExtra("app_alarm_id", 0)
                + " " + app.getStringExtra("app_file"));
    }

    @Test
    public void notifyServiceHandsPostedNotificationsToTheAppAndCancelsOnCommand() throws Exception {
        String prefix = context.getPackageName();
        // The Clear button sends the package-prefixed _OnNotifyCmd broadcast with extras
        // cmd=cancel and key=*. OnNotify joins all its arguments with '|'.
        ScriptHost host = ScriptHost.start(app("Clear", "app.sendBroadcast('" + prefix + "_OnNotifyCmd', null, null, null,"
                + " JSON.stringify([{name: 'cmd', type: 'string', value: 'cancel'}, {name: 'key', type: 'string', value: '*'}]));")
                + "function OnNotify() { OnMessage([].slice.call(arguments).join('|')); }\n");
        context.getSharedPreferences("spremote", Context.MODE_PRIVATE).edit().putString("_OnNotify_StartSvc", "True").commit();
        TextView txt = (TextView) ScriptHost.find(host.activity.mainLayout, "none");
        DSNotifyService listener = Robolectric.buildService(DSNotifyService.class).create().get();
        NotifyHost.post(listener, "Anna", "See you at eight");
        Intent handed = shadowOf(context).getBroadcastIntents().stream()
                .filter(intent -> intent.getAction().equals(prefix + "_OnNotify")).findFirst().get();
        assertEquals("Anna See you at eight Normal com.example.chat", handed.getStringExtra("title") + " "
                + handed.getStringExtra("message") + " " + handed.getStringExtra("type") + " " + handed.getStringExtra("package"));
        assertEquals(ScriptService.class.getName(), className(shadowOf(context).getNextStartedService()));
        host.run(100);
        // The fields the app receives include the id 7, the null tag and the post time 1000 that
        // NotifyHost.post set.
        assertEquals("0|com.example.chat|7|null|1000|com.example.chat|Anna|See you at eight||Normal", txt.getText().toString());
        host.click("Clear");
        // Cancelling with key * leaves the listener no active notifications.
        assertEquals(0, listener.getActiveNotifications().length);
    }

    @Test
    public void timerPluginAdBannerAndResetKeyboard() throws Exception {
        // Inserts, before the addToDrawer line, a timer that stops itself at its third tick, a
        // plugin TextView, an ad view at half the screen width, the debug panel, and a label
        // showing isBannerVisible.
        ScriptHost host = ScriptHost.start(app("Reset", "app.resetKeyboard(true);").replace("  app.addToDrawer",
                "  var n = 0, tmr = app.createTimer(function () { txt.setText('tick ' + (++n)); if (n >= 3) tmr.stop(); });\n"
                + "  tmr.start(20); app.extractPlugins(); app.initPlugins();\n"
                + "  var plugin = app.createPlugin('android.widget.TextView', '')._get('plugin');\n"
                + "  plugin.setText('plugin view'); lay.addView(plugin);\n"
                + "  lay.addView(app.createAdView('unit', 'test', 0.5, 0.1, '')); app.showDebugPanel(true, '');\n"
                + "  lay.addView(app.createTextView('banner ' + app.isBannerVisible(), 0.8, 0.1, ''));\n  app.addToDrawer"));
        ViewGroup lay = (ViewGroup) ScriptHost.find(host.activity.mainLayout, "plugin view").getParent();
        TextView txt = (TextView) lay.getChildAt(0);
        // Accepts any tick of 3 or more, so a timer that kept running after stop() fails on the
        // next assert instead of timing out here.
        waitFor(host, () -> txt.getText().toString().matches("tick ([3-9]|\\d\\d+)"));
        host.run(300);
        // The extra 300 ms is 15 periods of 20 ms; the text stays "tick 3" only if stop() held.
        assertEquals("No tick comes after stop()", "tick 3", txt.getText().toString());
        // The ad view is the child right after the plugin view.
        View ad = lay.getChildAt(lay.indexOfChild(ScriptHost.find(lay, "plugin view")) + 1);
        assertEquals(AdViewIF.class, ad.getClass());
        assertEquals(IOIOScript.screenWidth / 2, ad.getLayoutParams().width);
        assertNotNull(ScriptHost.find(lay, "banner true"));
        assertTrue(context.getDir("Plugins", Context.MODE_PRIVATE).isDirectory());
        // A PID and a pending job are set up so that Reset has a process to kill and a job to
        // cancel.
        host.activity.dataMap.put("PID", "4321");
        ScriptUtils.scheduleJob(context, 5000, "", 0);
        host.click("Reset");
        // The reset is logged as a Back action under the app's tag.
        assertTrue(ScriptHost.logs().contains("Nxt: Action: Back"));
        assertTrue(ShadowProcess.wasKilled(4321));
        assertEquals(ScriptService.class.getName(), className(shadowOf(context).getNextStoppedService()));
        assertTrue(context.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
    }

    @Test
    public void serviceTimersTreatZeroAndNegativeDelaysAsSoonAndRepeatUntilCleared() throws Exception {
        needsV8();
        ScriptHost host = ScriptHost.start(app("Start", START));
        // The service script logs each timer that fires: delays of 0 and -5 must still fire, a
        // string body runs as code, a cleared timeout never fires, and each interval clears itself
        // on its 3rd or 2nd run.
        write("Service.js", "var log = [];\n"
                + "setTimeout(function () { log.push('zero'); }, 0);\n"
                + "setTimeout(function () { log.push('negative'); }, -5);\n"
                + "setTimeout(\"log.push('text')\", 10);\n"
                + "clearTimeout(setTimeout(function () { log.push('cleared'); }, 30));\n"
                + "var k = 0, id = setInterval(function () { if (++k == 3) { clearInterval(id); log.push('repeat ' + k); } }, 20);\n"
                + "var j = 0, id2 = setInterval(function () { if (++j == 2) { clearInterval(id2); log.push('negative interval'); } }, -5);\n");
        host.click("Start");
        waitFor(host, () -> ScriptService.instance != null);
        ScriptEng engine = ScriptService.instance.scriptEngine;
        // Five entries are expected; "cleared" would make a sixth.
        waitFor(host, () -> engine.executeScript("log.length", "", 0).equals(5));
        // Extra time gives a cleared or late timer the chance to add an entry before the final
        // check.
        host.run(200);
        // Sorting makes the check independent of the order the timers fired in.
        assertEquals("negative,negative interval,repeat 3,text,zero", engine.executeScript("log.sort().join()", "", 0));
    }
}
