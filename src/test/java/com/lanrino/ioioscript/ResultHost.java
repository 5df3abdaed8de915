/*
 * Plays the other apps the script app talks to. act prints the broadcasts and pinned shortcuts,
 * then drains the activities started on the host activity. Each request with a non-negative
 * request code gets a result from answer, which picks the reply by code. Contacts is a content
 * provider that code 79 registers, so the URI that reply returns resolves to a row.
 */
package com.lanrino.ioioscript;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import static org.robolectric.Shadows.shadowOf;

/**
 * The other apps: prints the activities and broadcasts the app started, and answers each activity it
 * started for a result as the picker, chooser or settings screen would (by request code).
 */
public class ResultHost implements ScriptHost.Action {
    /** The contacts app's data: one picked row. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // The two columns a contact pick reads, with one row, whatever the URI or selection.
            MatrixCursor cursor = new MatrixCursor(new String[]{"display_name", "data1"});
            cursor.addRow(new Object[]{"Ann Lee", "+1 555 0100"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Override
    public void act(ScriptHost host) {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            System.out.println("broadcast: " + describe(intent));
        }
        for (ShortcutInfo shortcut : app.getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
            System.out.println("shortcut: " + shortcut.getShortLabel() + " " + describe(shortcut.getIntent()));
        }
        // Answering can make the app start further activities, so the loop asks for the pending
        // list again until one comes back empty.
        for (List<ShadowActivity.IntentForResult> requests = pending(host); !requests.isEmpty(); requests = pending(host)) {
            for (ShadowActivity.IntentForResult request : requests) {
                // Negative request codes are printed as plain starts and get no answer.
                System.out.println((request.requestCode < 0 ? "started: " : "for result " + request.requestCode + ": ")
                        + describe(request.intent));
                if (request.requestCode >= 0) {
                    answer(host, request.intent, request.requestCode);
                    // Lets the app handle one result before the next is answered.
                    host.run(200);
                }
            }
        }
    }

    /** The activities started since the last look, oldest first (permission requests are PermissionHost's). */
    static List<ShadowActivity.IntentForResult> pending(ScriptHost host) {
        List<ShadowActivity.IntentForResult> requests = new ArrayList<>();
        // Each call removes one request from the shadow. Inserting each at index 0 reverses the
        // order in which the shadow hands them out.
        for (ShadowActivity.IntentForResult request; (request = shadowOf(host.activity).getNextStartedActivityForResult()) != null;) {
            // Permission requests stay out of this list; they are still removed from the shadow
            // here.
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction())) {
                requests.add(0, request);
            }
        }
        return requests;
    }

    /** Answers one request as the other app would. */
    public static void answer(ScriptHost host, Intent request, int code) {
        Intent data = new Intent();
        // Unknown codes get RESULT_OK with an empty intent.
        int result = Activity.RESULT_OK;
        if (code == 13) {
            // The overlay permission is turned on while the result is RESULT_CANCELED, so the app
            // has to check the permission itself instead of trusting the result code.
            ShadowSettings.setCanDrawOverlays(true);
            result = Activity.RESULT_CANCELED;
        } else if (code == 33) {
            data.setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADocuments"));
        } else if (code == 66) {
            data.setAction("done").setData(Uri.parse("content://other/item/7")).putExtra("count", 3);
        } else if (code == 71) {
            data.putExtra("authAccount", "ann@example.com");
        } else if (code == 78) {
            data.setData(Uri.fromFile(new File("/sdcard/DCIM/picked.jpg")));
        } else if (code == 79) {
            // The provider is registered before the URI is returned, so the app's query on it
            // finds the row.
            Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
            data.setData(Uri.parse("content://com.android.contacts/data/5"));
        }
        // receiveResult routes the result to the activity for the original request intent, which
        // is why that intent is passed back.
        shadowOf(host.activity).receiveResult(request, result, data);
    }

    /** An intent with its extras (and a chooser's inner intent). */
    public static String describe(Intent intent) {
        Bundle extras = intent.getExtras();
        // A chooser carries its target in EXTRA_INTENT; recursion prints the title, then the
        // target, e.g. chooser "Share" -> the send intent with its extras.
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (inner != null) {
            return "chooser \"" + intent.getStringExtra(Intent.EXTRA_TITLE) + "\" -> " + describe(inner);
        }
        return intent + (extras != null && extras.size() > 0 ? " " + extras : "");
    }
}
