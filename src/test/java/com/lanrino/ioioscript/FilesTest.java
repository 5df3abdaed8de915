/*
 * Tests the script file API by evaluating app calls with host.eval and comparing the JSON results
 * with what is on disk. The APP script builds the same fixture under the app folder before each
 * test. Its folder d holds b.txt, C.txt, a.js, Sub/x.txt and an empty folder, and each file's
 * content is its own path. Paths resolve against IOIOScript.appPath, with /sdcard and /assets
 * mapped separately. Static flags such as ChromeClient.isPremium are set and reset inside a test.
 */
package com.lanrino.ioioscript;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.AesCrypto;
import unnamed.ScriptUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Files, assets, archives, crypto and stored data, from a script. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * starts keeps a later OnStart, such as the one after extractAssetsAsync, from rewriting the
     * fixture; the async test relies on this counter.
     */
    static final String APP = "var starts = 0;\n"
            + "function OnStart() {\n"
            + "    if (++starts > 1) return;\n"
            + "    ['d/b.txt', 'd/C.txt', 'd/a.js', 'd/Sub/x.txt'].forEach(function (f) { app.encryptAndWrite(f, f); });\n"
            + "    app.createDirectory('d/empty');\n"
            + "}\n";

    static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static File app(String path) {
        return new File(IOIOScript.appPath, path);
    }

    @Test
    public void listsTheAppsFilesAndAssets() throws Exception {
        ScriptHost host = ScriptHost.start(APP);
        // 'alphasort' ignores case, so C.txt sorts between b.txt and empty.
        assertEquals("[\"a.js\",\"b.txt\",\"C.txt\",\"empty\",\"Sub\"]",
                host.eval("JSON.parse(app.listFiles('d', '', 0, 'alphasort'))"));
        assertEquals("[\"fontawesome-webfont.ttf\"]", host.eval("JSON.parse(app.listFiles('/assets/fonts', '', 0, ''))"));
        assertEquals("[\"app.js\"]", host.eval("JSON.parse(app.listFiles('/assets', 'app.js', 0, ''))"));
        // isAssetPath is true only for an existing asset file, and isAssetDir only for an asset
        // folder.
        assertEquals("[true,false,false,true,false]", host.eval("[app.isAssetPath('/assets/app.js'), "
                + "app.isAssetPath('/assets/fonts'), app.isAssetPath('/assets/none.js'), app.isAssetDir('/assets/fonts'), "
                + "app.isAssetDir('/assets/app.js')]"));
    }

    @Test
    public void listingOptions() throws Exception {
        ScriptHost host = ScriptHost.start(APP);
        // Each case pairs the arguments of listFiles with the expected JSON. The limit of 2 keeps
        // the first two names after sorting. The regex escapes twice: Java's four backslashes
        // become two in the JavaScript literal and one in the regex, which matches a literal dot.
        // 'readme' matches Readme.txt without regard to case.
        String[][] cases = {
            {"'d', '.txt', 0, 'alphasort'", "[\"b.txt\",\"C.txt\"]"},
            {"'d', '', 2, 'alphasort'", "[\"a.js\",\"b.txt\"]"},
            {"'d', '^[a-c]\\\\..*', 0, 'alphasort,regex'", "[\"a.js\",\"b.txt\"]"},
            {"'d', '', 0, 'alphasort,files'", "[\"a.js\",\"b.txt\",\"C.txt\"]"},
            {"'d', '', 0, 'alphasort,folders'", "[\"empty\",\"Sub\"]"},
            {"'d', '', 0, 'folders,noempty'", "[\"Sub\"]"},
            {"'d/none', '', 0, ''", "[]"},
            {"'/assets/sdcard', 'readme', 0, 'files'", "[\"Readme.txt\"]"},
            {"'/assets/fonts', '', 0, 'folders'", "[]"},
        };
        for (String[] c : cases) {
            // The arguments serve as the failure message, so a failure names the case that broke.
            assertEquals(c[0], c[1], host.eval("JSON.parse(app.listFiles(" + c[0] + "))"));
        }
        assertEquals("[\"" + app("d/Sub/x.txt").getPath() + "\"]", host.eval("JSON.parse(app.listFiles('d/Sub', '', 0, 'fullpath'))"));
        // The folder walk: a limit counts entries of every level, a plain pattern matches the lower-cased name.
        host.eval("tree = app.createFileTree('alphasort')");
        // tree.list returns an object that maps each folder to an array of its entries. The sum of
        // the array lengths shows the limit of 3 applied across the whole walk.
        assertEquals("3", host.eval("var t = JSON.parse(tree.list('d', '', 0, 3)), n = 0;"
                + "for (var k in t) n += t[k].length; n"));
        // The entries are objects, so only their names are kept. 'c.t' matches only C.txt, listed
        // under the full path of d.
        assertEquals("{\"" + app("d").getPath() + "\":[\"C.txt\"]}", host.eval("var t = JSON.parse(tree.list('d', 'c.t', 0, 0));"
                + "for (var k in t) t[k] = t[k].map(function (e) { return e.name; }); t"));
    }

    @Test
    public void pathRules() throws Exception {
        ScriptHost host = ScriptHost.start(APP);
        // A path starting with /sdcard lands under external storage, while a relative path lands
        // under the app folder.
        host.eval("app.encryptAndWrite('/sdcard/absolute/p.txt', 'p'); app.encryptAndWrite('rel/q.txt', 'q')");
        assertEquals("p", text(new File(Environment.getExternalStorageDirectory(), "absolute/p.txt")));
        assertEquals("q", text(app("rel/q.txt")));
        assertEquals("/android_asset/fonts", ScriptUtils.resolvePath("/assets/fonts", IOIOScript.appPath));
        assertEquals("content://x/1", ScriptUtils.resolvePath("content://x/1", IOIOScript.appPath));
        assertEquals("/etc/hosts", ScriptUtils.resolvePath("/etc/hosts", IOIOScript.appPath));
    }

    @Test
    public void textFilesAreWrittenReadReplacedAndEncrypted() throws Exception {
        ScriptHost host = ScriptHost.start(APP);
        // ISO-8859-1 stores each of the five characters in one byte, so the file is 5 bytes where
        // UTF-8 would need 7.
        assertEquals("\"Grüße\"", host.eval("app.encryptAndWrite('notes/a.txt', 'Grüße', '', 'ISO-8859-1');"
                + "app.readAssetText('notes/a.txt', 'ISO-8859-1')"));
        assertEquals(5, Files.size(app("notes/a.txt").toPath()));
        // The second write appends. The replacement pattern is a regular expression with a group:
        // 'l(ine)' with 'L$1' turns each 'line' into 'Line'.
        host.eval("app.encryptAndWrite('notes/b.txt', 'line one\\n'); app.encryptAndWrite('notes/b.txt', 'line two', 'append');"
                + "app.replaceInFile('notes/b.txt', 'l(ine)', 'L$1', '')");
        assertEquals("Line one\nLine two", text(app("notes/b.txt")));

        host.eval("app.encryptAndWrite('notes/s.txt', 'my secret', 'encrypt')");
        String stored = text(app("notes/s.txt"));
        assertFalse(stored.contains("secret"));
        // The stored text decrypts with the key derived from the file name, so the same name gives
        // the same key.
        assertEquals("my secret", new AesCrypto(null, "").decrypt(stored, host.activity.api.deriveKey("notes/s.txt")));
        host.eval("app.replaceInFile('notes/s.txt', 'my', 'your', 'decrypt')");
        // Without a built or premium app, the 'decrypt' option leaves the file untouched.
        assertEquals(stored, text(app("notes/s.txt")));
    }

    @Test
    public void decryptNeedsABuiltOrPremiumApp() throws Exception {
        ScriptHost host = ScriptHost.start(APP);
        // The per-file key: the name and its clock value (12 per character) in hex and decimal.
        assertEquals("s.txt3c60", host.activity.api.deriveKey("/any/s.txt"));
        host.eval("app.encryptAndWrite('s.txt', 'my secret', 'encrypt')");
        // The static premium flag is reset in finally, so a failure here cannot leave it set for
        // other tests.
        ChromeClient.isPremium = true;
        try {
            host.eval("app.replaceInFile('s.txt', 'my', 'your', 'decrypt')");
        } finally {
            ChromeClient.isPremium = false;
        }
        assertEquals("your secret", new AesCrypto(null, "").decrypt(text(app("s.txt")), "s.txt3c60"));
    }

    @Test
    public void filesAreMadeCopiedDeletedAndExtracted() throws Exception {
        ScriptHost host = ScriptHost.start(APP);
        String out = host.activity.getFilesDir().getPath();
        // After copyToStorage, the source d/b.txt no longer exists, and deleteStoredFile removes
        // Sub together with its contents.
        host.eval("app.createDirectory('made/deep'); app.copyToStorage('d/b.txt', 'moved/b2.txt');"
                + "app.copyToStorage('/assets/sdcard/Readme.txt', '" + out + "/Readme.txt'); app.deleteStoredFile('d/Sub')");
        assertTrue(app("made/deep").isDirectory());
        assertFalse(app("d/b.txt").exists());
        assertEquals("d/b.txt", text(app("moved/b2.txt")));
        assertTrue(text(new File(out, "Readme.txt")).startsWith("Files in this folder"));
        assertFalse(app("d/Sub").exists());

        // Extraction copies the whole asset tree, subfolders included.
        host.eval("app.extractAssets('/Sys/sdcard', '" + out + "/x1')");
        assertEquals("A second file, one folder down.\n", text(new File(out, "x1/docs/Notes.txt")));
        // A file placed beforehand shows that this extraction keeps existing files: Readme.txt
        // stays 'old' while the missing Notes.txt is added.
        File old = new File(out, "x2/Readme.txt");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), "old".getBytes());
        host.eval("app.extractAssetDirectory('/Sys/sdcard', '" + out + "/x2', false, '', 'txt')");
        assertEquals("old", text(new File(out, "x2/Readme.txt")));
        assertTrue(new File(out, "x2/docs/Notes.txt").exists());
        // Running from storage, a relative source is the app's own folder there.
        String own = "/sdcard/" + IOIOScript.appFolderName + "/App/src";
        host.eval("app.encryptAndWrite('" + own + "/s.txt', 's'); app.extractAssets('src', '" + out + "/x3')");
        assertEquals("s", text(new File(out, "x3/s.txt")));

        // A missing asset reads as null, which appears as the third element of the array.
        assertEquals("[\"A second file, one folder down.\\n\",\"Files in this folder are copied to the app folder on "
                + "first start.\\n\",null]", host.eval("[app.readAssetFile('/assets/sdcard/docs/Notes.txt'), "
                + "app.readAssetText('/assets/sdcard/Readme.txt', 'UTF-8'), app.readAssetFile('/assets/none.txt')]"));

        host.eval("app.extractAssetsAsync(false)");
        // The async extraction ends by running OnStart again; the wait polls until starts leaves
        // 1, and the counter then reads 2.
        ServicesTest.waitFor(host, () -> !"1".equals(host.eval("starts")));
        assertEquals("2", host.eval("starts"));
        assertTrue(new File(Environment.getExternalStorageDirectory(), IOIOScript.appFolderName + "/docs/Notes.txt").exists());
    }

    @Test
    public void archivesKeepSubFolders() throws Exception {
        ScriptHost host = ScriptHost.start(APP);
        // The zip listing is sorted without regard to case in the script, because the order of the
        // entries is not fixed. The names keep their Sub/ prefix.
        assertEquals("\"a.js,b.txt,C.txt,Sub/x.txt\"", host.eval("var zip = app.createZip(''); zip.zip('d', 'd.zip', '');"
                + "zip.unzip('d.zip', 'u', ''); zip.list('d.zip').split(',').sort(function (a, b) {"
                + " return a.toLowerCase() < b.toLowerCase() ? -1 : 1; }).join()"));
        assertEquals("d/Sub/x.txt", text(app("u/Sub/x.txt")));
        // The target 'u/../w' resolves to w under the app folder.
        host.eval("zip.unzip('d.zip', 'u/../w', '')");
        assertEquals("d/Sub/x.txt", text(app("w/Sub/x.txt")));
    }

    @Test
    public void cryptEncryptsDecryptsAndHashes() throws Exception {
        ScriptHost host = ScriptHost.start(APP);
        // crypt and secret are assigned without var so that later evals can use them.
        host.eval("crypt = app.createJavaBridge(''); secret = crypt.encrypt('Hello world', 'pass')");
        assertNotEquals("\"Hello world\"", host.eval("secret"));
        assertEquals("\"Hello world\"", host.eval("crypt.decrypt(secret, 'pass')"));
        // Decrypting with the wrong password throws; the catch turns that into 'refused'.
        assertTrue(host.eval("try { crypt.decrypt(secret, 'other') } catch (e) { 'refused' }").contains("refused"));
        // The hash comes back as Base64 text.
        assertEquals("\"ZOyIygCyaOW6GjVnihtTFtIS9PNmskdyMlNKiuyjfzw=\"", host.eval("crypt.hash('Hello world', 'SHA-256', '')"));
    }

    @Test
    public void storedDataOutlivesARestartAndDatabasesAreDeleted() throws Exception {
        ScriptHost host = ScriptHost.start(APP);
        host.eval("app.putStoredData('stored.key', 'kept')");
        // Recreating the activity shows that stored data survives the restart.
        host.controller.recreate();
        host.run(500);
        assertEquals("\"kept\"", host.eval("app.getStoredData('stored.key')"));

        assertEquals("\"" + host.activity.getFilesDir().getPath() + "\"", host.eval("app.getFilesDirPath(null, '')"));
        File db = host.activity.getDatabasePath("my.db");
        assertEquals("\"" + db.getParent() + "\"", host.eval("app.getDatabasePath()"));
        db.getParentFile().mkdirs();
        // A journal file named after the database is deleted with it, while other.db stays.
        for (String name : new String[]{"my.db", "my.db-journal", "other.db"}) {
            Files.write(new File(db.getParentFile(), name).toPath(), new byte[1]);
        }
        host.eval("app.deleteDatabase('my.db')");
        assertEquals("[other.db]", java.util.Arrays.toString(db.getParentFile().list()));
    }
}
