/*
 * Checks how a script's app calls become Android intents, broadcasts, shortcuts and permission
 * requests under Robolectric. Each test starts a ScriptHost running APP, whose OnStart writes
 * notes.txt and whose keep() gathers callback arguments into got, then evaluates script calls with
 * host.eval. started() collects the activity starts the host recorded, unwrapping choosers, while
 * ResultHost and PermissionHost answer as the other apps and the permission dialog so that script
 * callbacks fire. The tests then read got back through host.eval.
 */
package com.lanrino.ioioscript;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Intents, sharing, pickers and permissions, with the other apps played by the host. */
@RunWith(RobolectricTestRunner.class)
public class IntentsTest {
    /**
     * keep pushes each argument separately, so a callback with two values adds two entries;
     * notes.txt gives the sharing tests a file of known length, 10 characters.
     */
    static final String APP = "var got = [];\nfunction keep() { got.push.apply(got, arguments); }\n"
            + "function OnStart() { app.encryptAndWrite('notes.txt', 'Some notes'); }\n";

    /** The activities the app started since the last look, as intents (a chooser's inner intent). */
    static List<Intent> started(ScriptHost host) {
        List<Intent> intents = new ArrayList<>();
        for (ShadowActivity.IntentForResult request : ResultHost.pending(host)) {
            // A chooser carries the real target in EXTRA_INTENT; a plain start has none, so the
            // intent itself is kept.
            Intent inner = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            intents.add(inner != null ? inner : request.intent);
        }
        return intents;
    }

    @Test
    public void intentsBroadcastsLaunchesAndShortcuts() throws Exception {
        ScriptHost host = ScriptHost.start(APP);
        // The argument 'result' makes the start wait for an answer, whose result code and data as
        // JSON reach the callback.
        host.eval("app.startIntent(null, null, 'com.example.PICK', null, null, null, null, 'result',"
                + " function (code, data) { keep(code, JSON.parse(data).extras.count); })");
        ShadowActivity.IntentForResult request = ResultHost.pending(host).get(0);
        // The test expects request code 66 and answers with that same code.
        assertEquals(66, request.requestCode);
        ResultHost.answer(host, request.intent, 66);
        host.run(200);
        // -1 is Activity.RESULT_OK; 3 is the count extra carried in the answer's data.
        assertEquals("[-1,3]", host.eval("got"));

        // The broadcast extra comes as JSON with a type, so n arrives as the int 5.
        host.eval("app.sendBroadcast('com.example.PING', null, null, null, '[{\"name\":\"n\",\"type\":\"int\",\"value\":\"5\"}]', '');"
                + "app.openUrl('http://example.org/', null, null); app.openFile('notes.txt', null, null);"
                + "app.launchApp('com.lanrino.androidscriptfree', false); app.launchApp('com.example.none', false);"
                + "app.launchApp('com.example.none', true); app.createShortcut('My App', null, 'App.js', '');"
                + "app.finishChildActivity()");
        Application app = RuntimeEnvironment.getApplication();
        // Broadcasts go through the application, so they are read from its shadow rather than the
        // activity's.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.example.PING 5", broadcast.getAction() + " " + broadcast.getIntExtra("n", 0));
        List<Intent> intents = started(host);
        // Four starts: the URL, the file, the installed package and the store page; launchApp of
        // the missing package with false starts nothing, and the broadcast, shortcut and
        // finishChildActivity add none.
        assertEquals(4, intents.size());
        assertEquals(Uri.parse("http://example.org/"), intents.get(0).getData());
        // openFile resolves the name against appPath and types a .txt file as text/plain.
        assertEquals("file://" + IOIOScript.appPath + "notes.txt text/plain",
                intents.get(1).getData() + " " + intents.get(1).getType());
        // Launching this app's own package resolves to its launcher class.
        assertEquals("com.lanrino.androidscriptfree.AndroidScriptFree", intents.get(2).getComponent().getClassName());
        // With true, a missing package leads to its store page instead.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.none", intents.get(3).getDataString());
        // createShortcut pins a shortcut whose intent carries the script's full path under
        // app_file.
        ShortcutInfo shortcut = app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals("My App " + IOIOScript.appPath + "App.js",
                shortcut.getShortLabel() + " " + shortcut.getIntent().getStringExtra("app_file"));
    }

    @Test
    public void sharingSendsFilesTextAndMail() throws Exception {
        ScriptHost host = ScriptHost.start(APP);
        // Five calls start five activities in order: file share, image share, text share, plain
        // mail, mail with attachment.
        host.eval("app.shareFile('notes.txt', 'My notes', 'See the file', 'Share'); app.shareImage('/sdcard/p.jpg', null);"
                + "app.shareText('Hello', 'Greeting', 'Share text'); app.sendMail('ann@example.com', 'Hi', 'Body', null, null, '');"
                + "app.sendMail('ann@example.com', 'Report', 'See attached', 'notes.txt', 'text/plain', '')");
        List<Intent> intents = started(host);
        Uri file = intents.get(0).getParcelableExtra(Intent.EXTRA_STREAM);
        // Files are shared as a content URI from the app's FileProvider: root followed by the
        // absolute path.
        assertEquals("content://com.lanrino.androidscriptfree.file.provider/root" + IOIOScript.appPath + "notes.txt", file.toString());
        // Querying the URI gives name then size; 10 is the length of Some notes, written in
        // OnStart.
        try (Cursor cursor = host.activity.getContentResolver().query(file, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("notes.txt 10", cursor.getString(0) + " " + cursor.getLong(1));
        }
        assertEquals("image/jpeg", intents.get(1).getType());
        // A path outside the app folder is shared too, its URI ending in the same file name.
        assertTrue(intents.get(1).getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/p.jpg"));
        assertEquals("Hello Greeting", intents.get(2).getStringExtra(Intent.EXTRA_TEXT) + " "
                + intents.get(2).getStringExtra(Intent.EXTRA_SUBJECT));
        // Without an attachment, mail uses SENDTO with a bare mailto: URI and the address in
        // EXTRA_EMAIL.
        assertEquals(Intent.ACTION_SENDTO + " mailto: ann@example.com", intents.get(3).getAction() + " "
                + intents.get(3).getData() + " " + intents.get(3).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // With an attachment it uses SEND instead, streaming the same content URI as shareFile.
        assertEquals(Intent.ACTION_SEND + " " + file, intents.get(4).getAction() + " "
                + intents.get(4).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void pickersHandTheChoiceToTheScript() throws Exception {
        ScriptHost host = ScriptHost.start(APP);
        // Each picker opens from the previous one's callback, so the chain advances only as each
        // answer arrives, and keep records the choices in order.
        host.eval("app.pickImage('external', function (p) { keep(p);"
                + " app.saveFile('Save as', 'text/plain', function (p) { keep(p);"
                + "  app.pickContact('phone', function (c) { keep(c); app.chooseAccount(keep); }); }, null, ''); })");
        // One ResultHost act answers the whole chain; the test expects pickImage and saveFile to
        // report the same path.
        new ResultHost().act(host);
        assertEquals("[\"/sdcard/DCIM/picked.jpg\",\"/sdcard/DCIM/picked.jpg\",\"Ann Lee,+1 555 0100\",\"ann@example.com\"]",
                host.eval("got"));
    }

    @Test
    public void permissionsAreRequestedAndReported() throws Exception {
        ScriptHost host = ScriptHost.start(APP);
        // Before any request the status lists no group and CAMERA is not held.
        assertEquals("[\"\",false]", host.eval("[app.getPermissionStatus('camera,contacts'), app.hasPermission('android.permission.CAMERA')]"));
        host.eval("app.requestPermission('camera,contacts', keep)");
        // Answered with READ_CONTACTS named; afterwards the callback's first argument is that
        // permission, CAMERA is held and the status lists only Camera.
        new PermissionHost("android.permission.READ_CONTACTS").act(host);
        assertEquals("[\"android.permission.READ_CONTACTS\",\"Camera\",true]", host.eval("[got[0],"
                + " app.getPermissionStatus('camera,contacts'), app.hasPermission('android.permission.CAMERA')]"));

        // The second request is made inside the first one's callback, so both are answered by the
        // one ResultHost act below.
        host.eval("got = []; app.requestPermission('overlay', function (m) { keep(m, app.getPermissionStatus('overlay'));"
                + " app.requestPermission('external', keep); })");
        new ResultHost().act(host);
        // overlay reports an empty message and status yes; external hands back the tree URI of the
        // chosen folder.
        assertEquals("[\"\",\"yes\",\"content://com.android.externalstorage.documents/tree/primary%3ADocuments\"]",
                host.eval("got"));
    }

    @Test
    public void permissionNames() throws Exception {
        ScriptHost host = ScriptHost.start(APP);
        String groups = "storage,media,camera,sms,location,contacts,record,body,phone,accounts,calendar,notify,"
                + "android.permission.VIBRATE,bogus";
        // Group names expand to Android permissions, a full permission name passes through and
        // bogus adds nothing.
        host.eval("app.requestPermission('" + groups + "', keep)");
        String[] asked = shadowOf(host.activity).getLastRequestedPermission().requestedPermissions;
        // Compared after stripping the android.permission. prefix, so the list also fixes the
        // order of the request.
        assertEquals(Arrays.asList("WRITE_EXTERNAL_STORAGE", "ACCESS_MEDIA_LOCATION", "CAMERA", "SEND_SMS", "RECEIVE_SMS",
                "ACCESS_FINE_LOCATION", "READ_CONTACTS", "RECORD_AUDIO", "BODY_SENSORS", "CALL_PHONE", "READ_PHONE_STATE",
                "ACCESS_COARSE_LOCATION", "GET_ACCOUNTS", "READ_CALENDAR", "WRITE_CALENDAR", "POST_NOTIFICATIONS", "VIBRATE"),
                Arrays.asList(String.join(",", asked).replace("android.permission.", "").split(",")));
        // Answered with no permission named; the callback then receives an empty string.
        new PermissionHost().act(host);
        assertEquals("[\"\"]", host.eval("got"));
        // Storage counts only before Android 13; a group counts when any of its permissions is granted.
        assertEquals("\"Media,Camera,SMS,Location,Contacts,Record,Body,Phone,Accounts,Calendar,Notify,android.permission.VIBRATE\"",
                host.eval("app.getPermissionStatus('" + groups + "')"));
    }

    @Test
    public void extrasTypes() throws Exception {
        ScriptHost host = ScriptHost.start(APP);
        // Extras are a JSON array of name, type and value, and the type decides how value is
        // parsed into the intent.
        host.eval("app.startIntent('com.example', 'com.example.Main', 'com.example.GO', 'com.example.CAT', 'content://x/1', null,"
                + " JSON.stringify([{name: 's', type: 'String', value: 'text'}, {name: 'f', type: 'float', value: '1.5'},"
                + " {name: 'i', type: 'int', value: '2.6'}, {name: 'l', type: 'long', value: '12345678901'},"
                + " {name: 'b', type: 'bool', value: 'true'}, {name: 'list', type: 'list', value: 'a,b'},"
                + " {name: 'file', type: 'file', value: '/sdcard/x.txt'}, {name: 'uri', type: 'uri', value: 'http://x.org/'},"
                + " {name: 'down', type: 'keydown', value: '66'}, {name: 'up', type: 'keyup', value: '4'},"
                + " {name: 'odd', type: 'other', value: '1'}]), '', null)");
        Intent intent = started(host).get(0);
        assertEquals("com.example.Main com.example.GO com.example.CAT content://x/1", intent.getComponent().getClassName()
                + " " + intent.getAction() + " " + intent.getCategories().iterator().next() + " " + intent.getData());
        // int rounds 2.6 to 3, and long keeps a value beyond the int range.
        assertEquals("text 1.5 3 12345678901 true", intent.getStringExtra("s") + " " + intent.getFloatExtra("f", 0) + " "
                + intent.getIntExtra("i", 0) + " " + intent.getLongExtra("l", 0) + " " + intent.getBooleanExtra("b", false));
        assertArrayEquals(new String[]{"a", "b"}, intent.getStringArrayExtra("list"));
        assertEquals(Uri.parse("file:///sdcard/x.txt"), intent.getParcelableExtra("file"));
        assertEquals(Uri.parse("http://x.org/"), intent.getParcelableExtra("uri"));
        KeyEvent down = intent.getParcelableExtra("down");
        KeyEvent up = intent.getParcelableExtra("up");
        // keydown and keyup become KeyEvents with ACTION_DOWN (0) and ACTION_UP (1) and the value
        // as key code.
        assertEquals("0 66 1 4", down.getAction() + " " + down.getKeyCode() + " " + up.getAction() + " " + up.getKeyCode());
        // The unknown type is dropped, so 11 entries yield 10 extras.
        assertTrue(!intent.hasExtra("odd") && intent.getExtras().size() == 10);
    }
}
