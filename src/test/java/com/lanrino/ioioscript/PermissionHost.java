/*
 * Answers the permission request the activity made last. Each requested permission either gets
 * PERMISSION_DENIED in the results or is granted on the application's shadow, and then the results
 * go to the activity's onRequestPermissionsResult.
 */
package com.lanrino.ioioscript;

import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/** The user answers the app's permission request: grants each permission except those in -Ddeny (comma-separated). */
public class PermissionHost implements ScriptHost.Action {
    private final List<String> deny;

    public PermissionHost() {
        this(System.getProperty("deny", "").split(","));
    }

    public PermissionHost(String... deny) {
        // Matching is by exact string, so names in deny must be full permission names.
        this.deny = Arrays.asList(deny);
    }

    @Override
    public void act(ScriptHost host) {
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        System.out.println("asked: " + Arrays.toString(request.requestedPermissions));
        // A new int array is all zeros, which is PERMISSION_GRANTED, so only the denied entries
        // need setting.
        int[] results = new int[request.requestedPermissions.length];
        for (int n = 0; n < results.length; n++) {
            String permission = request.requestedPermissions[n];
            if (deny.contains(permission)) {
                results[n] = PackageManager.PERMISSION_DENIED;
            } else {
                // Granting on the shadow as well makes later checkSelfPermission calls agree with
                // the result the activity receives.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
            }
        }
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        host.run(200);
    }
}
