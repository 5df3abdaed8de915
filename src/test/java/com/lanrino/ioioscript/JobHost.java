/*
 * Drives the job path by hand: schedules a repeating job through ScriptUtils, prints and cancels
 * what the scheduler holds, then starts DSJobService directly and, after the host runs, prints the
 * pending jobs again.
 */
package com.lanrino.ioioscript;

import android.app.job.JobScheduler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import unnamed.ScriptUtils;

/** Schedules a repeating job, then does the system's part: runs DSJobService when it is due. */
public class JobHost implements ScriptHost.Action {
    @Override
    public void act(ScriptHost host) {
        ScriptUtils.scheduleJob(RuntimeEnvironment.getApplication(), 60000, "repeat", 0);
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        System.out.println("== scheduled " + scheduler.getAllPendingJobs());
        // Cleared so the second print shows only what the job run schedules.
        scheduler.cancelAll();
        Robolectric.buildService(DSJobService.class).create().get().onStartJob(null);
        host.run(500);
        System.out.println("== scheduled again " + scheduler.getAllPendingJobs());
    }
}
