package unnamed;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the app: script paths (relative, "/sdcard", APK assets), files, folders and assets,
 * preferences, number and unit parsing, fonts, images, the Storage Access Framework, jobs and the UI loop.
 */
public final class ScriptUtils {
    /** Fonts loaded so far, by path. */
    public static Hashtable<String, Typeface> typefaceCache = new Hashtable<>();

    private static final String EXTERNAL_STORAGE = "com.android.externalstorage.documents";

    /** Font Awesome 4 glyphs of the icon names that scripts write as "[fa-name]". */
    private static final Map<String, Character> ICONS = new HashMap<>();

    static {
        String[] table = {"home", "f015", "cog", "f013", "gear", "f013", "search", "f002", "star", "f005",
            "heart", "f004", "user", "f007", "check", "f00c", "times", "f00d", "close", "f00d", "plus", "f067",
            "minus", "f068", "trash", "f1f8", "trash-o", "f014", "play", "f04b", "pause", "f04c", "stop", "f04d",
            "forward", "f04e", "backward", "f04a", "arrow-left", "f060", "arrow-right", "f061", "arrow-up", "f062",
            "arrow-down", "f063", "chevron-left", "f053", "chevron-right", "f054", "chevron-up", "f077",
            "chevron-down", "f078", "refresh", "f021", "camera", "f030", "envelope", "f0e0", "phone", "f095",
            "bars", "f0c9", "info", "f129", "info-circle", "f05a", "question", "f128", "question-circle", "f059",
            "warning", "f071", "exclamation-triangle", "f071", "folder", "f07b", "folder-open", "f07c",
            "file", "f15b", "save", "f0c7", "floppy-o", "f0c7", "edit", "f044", "pencil", "f040", "share", "f064",
            "lock", "f023", "unlock", "f09c", "bell", "f0f3", "music", "f001", "volume-up", "f028",
            "volume-off", "f026", "microphone", "f130", "wifi", "f1eb", "bluetooth", "f293", "power-off", "f011",
            "calendar", "f073", "clock-o", "f017", "globe", "f0ac", "download", "f019", "upload", "f093",
            "android", "f17b", "circle", "f111", "square", "f0c8", "thumbs-up", "f164", "thumbs-down", "f165",
            "lightbulb-o", "f0eb", "map-marker", "f041", "list", "f03a", "th", "f00a", "print", "f02f",
            "copy", "f0c5", "cut", "f0c4", "paste", "f0ea", "undo", "f0e2", "repeat", "f01e", "mobile", "f10b",
            "desktop", "f108", "comment", "f075", "eye", "f06e", "eye-slash", "f070", "flag", "f024",
            "image", "f03e", "video-camera", "f03d", "bolt", "f0e7", "cloud", "f0c2", "tag", "f02b",
            "shopping-cart", "f07a", "gamepad", "f11b", "sign-in", "f090", "sign-out", "f08b", "link", "f0c1",
            "filter", "f0b0", "expand", "f065", "compress", "f066", "wrench", "f0ad", "paper-plane", "f1d8"};
        for (int n = 0; n < table.length; n += 2) {
            ICONS.put(table[n], (char) Integer.parseInt(table[n + 1], 16));
        }
    }

    // --- Paths ---

    /**
     * Makes a script path absolute: relative paths resolve against baseDir, "/sdcard" is the external storage,
     * "/assets" becomes "/android_asset" (APK assets); URLs (http:, file:, content:...) stay as they are.
     */
    public static String resolvePath(String path, String baseDir) {
        if (path == null) {
            return null;
        }
        if (path.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            return path;
        }
        if (path.equals("/assets") || path.startsWith("/assets/")) {
            return "/android_asset/" + path.substring(Math.min(8, path.length()));
        }
        if (path.equals("/sdcard") || path.startsWith("/sdcard/")) {
            return Environment.getExternalStorageDirectory().getPath() + path.substring(7);
        }
        if (path.startsWith("/") || baseDir == null || baseDir.isEmpty()) {
            return path;
        }
        String base = resolvePath(baseDir, "");
        return base.endsWith("/") ? base + path : base + "/" + path;
    }

    /** The asset name of a resolved "/android_asset/..." path, or null for any other path. */
    private static String assetName(String path) {
        if (path.equals("/android_asset")) {
            return "";
        }
        return path.startsWith("/android_asset/") ? path.substring(15) : null;
    }

    private static String join(String folder, String name) {
        return folder.isEmpty() ? name : name.isEmpty() ? folder : folder + "/" + name;
    }

    public static String getInternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** The root of the removable SD card that holds file ("/storage/XXXX-XXXX"), or null. */
    public static String getExtSdCardFolder(Context context, File file) {
        File primary = context.getExternalFilesDir(null);
        for (File dir : context.getExternalFilesDirs(null)) {
            int end = dir == null ? -1 : dir.getAbsolutePath().indexOf("/Android/data/");
            if (end > 0 && !dir.equals(primary)) {
                String root = dir.getAbsolutePath().substring(0, end);
                if (file.getAbsolutePath().startsWith(root)) {
                    return root;
                }
            }
        }
        return null;
    }

    /** The mount folder of a removable USB drive ("/mnt/media_rw/XXXX-XXXX"). */
    public static String getUsbStoragePath(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            for (StorageVolume volume : manager.getStorageVolumes()) {
                if (volume.isRemovable() && volume.getUuid() != null) {
                    return "/mnt/media_rw/" + volume.getUuid();
                }
            }
        }
        return "/mnt/media_rw";
    }

    // --- Storage Access Framework ---

    /** The tree URI of the primary storage's root. */
    public static String getPrimaryTreeUri() {
        return DocumentsContract.buildTreeDocumentUri(EXTERNAL_STORAGE, "primary").toString();
    }

    /** The external-storage document id of a path ("primary:Documents/a.txt"), or null. */
    private static String documentId(File file) {
        String path = file.getAbsolutePath();
        String primary = getInternalStoragePath();
        if (path.equals(primary) || path.startsWith(primary + "/")) {
            return "primary:" + path.substring(primary.length()).replaceFirst("^/", "");
        }
        Matcher m = Pattern.compile("^/(?:storage|mnt/media_rw)/([^/]+)/?(.*)$").matcher(path);
        return m.matches() ? m.group(1) + ":" + m.group(2) : null;
    }

    /** The persisted tree permission that covers the file, or null. */
    private static Uri treeFor(Context context, File file) {
        String id = documentId(file);
        if (id == null) {
            return null;
        }
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            Uri uri = permission.getUri();
            List<String> segments = uri.getPathSegments();
            if (segments.size() >= 2 && segments.get(0).equals("tree")) {
                String tree = DocumentsContract.getTreeDocumentId(uri);
                if (id.equals(tree) || id.startsWith(tree.endsWith(":") ? tree : tree + "/")) {
                    return uri;
                }
            }
        }
        return null;
    }

    /** True when the file can only be reached through a persisted tree permission (not as a plain file). */
    public static boolean isSafFile(Context context, File file) {
        return !file.canRead() && treeFor(context, file) != null;
    }

    /**
     * The document of a file under a persisted tree (a plain-file DocumentInfo when no tree covers it).
     * create makes a missing document (a folder when isDirectory); mustExist gives null for a missing one.
     */
    public static DocumentInfo getDocumentFile(Context context, File file, boolean isDirectory, boolean create,
            boolean mustExist) {
        Uri tree = treeFor(context, file);
        if (tree == null) {
            return new DocumentInfo(file);
        }
        String id = documentId(file);
        String mime = null;
        String[] columns = {DocumentsContract.Document.COLUMN_MIME_TYPE};
        try (Cursor cursor = context.getContentResolver()
                .query(DocumentsContract.buildDocumentUriUsingTree(tree, id), columns, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                mime = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            mime = null;
        }
        if (mime == null && create && file.getParentFile() != null) {
            DocumentInfo parent = getDocumentFile(context, file.getParentFile(), true, true, true);
            try {
                mime = isDirectory ? DocumentsContract.Document.MIME_TYPE_DIR : getMimeType(file.getName());
                Uri made = DocumentsContract.createDocument(context.getContentResolver(), parent.getUri(), mime,
                        file.getName());
                id = DocumentsContract.getDocumentId(made);
            } catch (Exception e) {
                Log.e("Nxt", "Could not create document " + file, e);
                mime = null;
            }
        }
        if (mime == null && mustExist) {
            return null;
        }
        boolean folder = mime != null ? DocumentsContract.Document.MIME_TYPE_DIR.equals(mime) : isDirectory;
        return new DocumentInfo(context, tree, id, file.getName(), folder);
    }

    // --- Files, folders and assets ---

    private static Charset charset(String encoding) {
        try {
            if (encoding != null && !encoding.trim().isEmpty() && Charset.isSupported(encoding.trim())) {
                return Charset.forName(encoding.trim());
            }
        } catch (IllegalArgumentException e) {
            Log.d("Nxt", "Not an encoding: " + encoding);
        }
        return StandardCharsets.UTF_8;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return CardViewImpl.readAllBytes(stream);
        }
    }

    private static InputStream open(AssetManager assets, String path) throws IOException {
        String asset = assetName(path);
        return asset != null ? assets.open(asset) : new FileInputStream(path);
    }

    private static void copyTo(InputStream in, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        CardViewImpl.copyStream(in, new FileOutputStream(target), true);
    }

    /** True when extensions (e.g. "js,.html") is empty or holds the name's extension. */
    private static boolean matchesExtension(String name, String extensions) {
        if (extensions == null || extensions.trim().isEmpty()) {
            return true;
        }
        for (String ext : extensions.toLowerCase(Locale.ROOT).split(",")) {
            if (name.toLowerCase(Locale.ROOT).endsWith("." + ext.trim().replaceFirst("^\\.", ""))) {
                return true;
            }
        }
        return false;
    }

    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    /** Reads a text file from the APK assets or storage; the encoding (or options) defaults to UTF-8. */
    public static String readTextFile(AssetManager assets, String file, String encoding, String basePath)
            throws IOException {
        return new String(readAll(open(assets, resolvePath(file, basePath))), charset(encoding));
    }

    /** An asset's text ("ops", "templates/x.js"), or null when it cannot be read. */
    public static String readAssetText(AssetManager assets, String path) {
        try {
            return readTextFile(assets, "/android_asset/" + path, null, "");
        } catch (IOException e) {
            return null;
        }
    }

    /** A storage file's text, or null when it cannot be read. */
    public static String readFileSafe(String path, String baseDir) {
        try {
            return new String(readAll(new FileInputStream(resolvePath(path, baseDir))), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** A file's bytes; "/Storage/..." (a WebView "ds:" URL) means the external storage. */
    public static byte[] readFileBytes(Context context, String path, String baseDir) throws IOException {
        if (path.startsWith("/Storage/")) {
            path = "/sdcard/" + path.substring(9);
        }
        return readAll(open(context.getAssets(), resolvePath(path, baseDir)));
    }

    /** Writes text to a file, creating its folder; the option "append" appends. Failures are logged. */
    public static void writeFile(Context context, String file, String text, String options, String encoding,
            String basePath) {
        File target = new File(resolvePath(file, basePath));
        boolean append = options != null && options.toLowerCase(Locale.ROOT).contains("append");
        try {
            File parent = target.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (OutputStream out = new FileOutputStream(target, append)) {
                out.write(text.getBytes(charset(encoding)));
            }
        } catch (IOException e) {
            Log.e("Nxt", "Could not write " + target, e);
        }
    }

    public static void writeTextFile(String path, String text, String encoding, String baseDir) {
        writeFile(null, path, text, "", encoding, baseDir);
    }

    /** Whether a file or folder exists, in the APK assets or in storage. */
    public static boolean fileExists(AssetManager assets, String path, String basePath) {
        String resolved = resolvePath(path, basePath);
        String asset = assetName(resolved);
        if (asset == null) {
            return new File(resolved).exists();
        }
        try {
            assets.open(asset).close();
            return true;
        } catch (IOException e) {
            return isFolder(assets, path, basePath);
        }
    }

    public static boolean fileExists(String path, String baseDir) {
        return new File(resolvePath(path, baseDir)).exists();
    }

    /** Whether the file exists with exactly this name's case; the option "ignorecase" also accepts other cases. */
    public static boolean fileExistsCaseSensitive(Context context, String path, String options) {
        File file = new File(path).getAbsoluteFile();
        String[] names = file.getParentFile() != null ? file.getParentFile().list() : null;
        boolean ignoreCase = options != null && options.toLowerCase(Locale.ROOT).contains("ignorecase");
        for (String name : names != null ? names : new String[0]) {
            if (ignoreCase ? name.equalsIgnoreCase(file.getName()) : name.equals(file.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Whether the path is a folder, in the APK assets or in storage. */
    public static boolean isFolder(AssetManager assets, String path, String basePath) {
        String resolved = resolvePath(path, basePath);
        String asset = assetName(resolved);
        if (asset == null) {
            return new File(resolved).isDirectory();
        }
        try {
            String[] names = assets.list(asset);
            return names != null && names.length > 0;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean assetDirExists(AssetManager assets, String path, String baseDir) {
        return isFolder(assets, path, baseDir);
    }

    public static void makeFolder(Context context, String path, String basePath) {
        new File(resolvePath(path, basePath)).mkdirs();
    }

    public static void ensureDirectory(Context context, String path, String baseDir) {
        makeFolder(context, path, baseDir);
    }

    /** Deletes a file, or a folder with everything in it. */
    public static void deleteFile(Context context, String path, String basePath) {
        deleteRecursive(new File(resolvePath(path, basePath)));
    }

    public static void deleteFileByPath(String path, String baseDir) {
        deleteRecursive(new File(resolvePath(path, baseDir)));
    }

    /** Moves a file or folder; an APK asset is copied (assets cannot be removed). Failures are logged. */
    public static void moveFile(Context context, String source, String destination, String basePath) {
        String from = resolvePath(source, basePath);
        File to = new File(resolvePath(destination, basePath));
        try {
            if (assetName(from) != null) {
                copyTo(context.getAssets().open(assetName(from)), to);
            } else if (!new File(from).renameTo(to)) {
                copyFolder(new File(from), to, true, false, null);
                deleteRecursive(new File(from));
            }
        } catch (IOException e) {
            Log.e("Nxt", "Could not move " + from + " to " + to, e);
        }
    }

    /** Copies a file, or a folder's files (with sub-folders unless shallow) whose extension is listed. */
    public static void copyFolder(File from, File to, boolean overwrite, boolean shallow, String extensions)
            throws IOException {
        File[] children = from.listFiles();
        if (children == null) {
            if (overwrite || !to.exists()) {
                copyTo(new FileInputStream(from), to);
            }
            return;
        }
        to.mkdirs();
        for (File child : children) {
            File target = new File(to, child.getName());
            if (child.isDirectory()) {
                if (!shallow) {
                    copyFolder(child, target, overwrite, false, extensions);
                }
            } else if (matchesExtension(child.getName(), extensions) && (overwrite || !target.exists())) {
                copyTo(new FileInputStream(child), target);
            }
        }
    }

    /**
     * Copies the asset folder source (the part subPath of it; "" for all) to the folder dest, with sub-folders
     * unless shallow and only the listed extensions; the option "doevents" keeps the UI running. Failures are logged.
     */
    public static void extractAssetDir(AssetManager assets, String source, String dest, boolean overwrite,
            boolean shallow, String subPath, String options, String extensions) {
        String folder = join(source, subPath);
        try {
            for (String name : assets.list(folder)) {
                String relative = join(subPath, name);
                if (assets.list(join(folder, name)).length > 0) {
                    if (!shallow) {
                        extractAssetDir(assets, source, dest, overwrite, false, relative, options, extensions);
                    }
                    continue;
                }
                File target = new File(resolvePath(dest, ""), relative);
                if (matchesExtension(name, extensions) && (overwrite || !target.exists())) {
                    copyTo(assets.open(join(folder, name)), target);
                }
                if (options != null && options.contains("doevents")) {
                    doEvents(0);
                }
            }
        } catch (IOException e) {
            Log.e("Nxt", "Could not extract assets from " + folder, e);
        }
    }

    /**
     * The names in a storage folder as comma-separated JSON strings, filtered like the asset and SAF listings.
     * With useIsDirectory FALSE every entry counts as a file; useProject keeps only project folders (those
     * holding a script named after the folder).
     */
    public static String listFiles2(String folder, String filter, String separator, Boolean useIsDirectory,
            int limit, String basePath, boolean alphaSort, boolean fullPath, boolean useRegex, boolean filesOnly,
            boolean foldersOnly, boolean hideEmpty, boolean useProject) {
        File[] files = new File(resolvePath(folder, basePath)).listFiles();
        if (files == null) {
            return "";
        }
        if (alphaSort) {
            Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        }
        StringBuilder list = new StringBuilder();
        int count = 0;
        for (int n = 0; n < files.length && (limit <= 0 || count < limit); n++) {
            String name = files[n].getName();
            boolean isDir = !Boolean.FALSE.equals(useIsDirectory) && files[n].isDirectory();
            String[] children = isDir ? files[n].list() : null;
            if ((filter == null || filter.isEmpty() || !useRegex && name.toLowerCase(Locale.ROOT).contains(filter)
                    || useRegex && name.matches(filter))
                    && (!filesOnly || !isDir) && (!foldersOnly || isDir)
                    && (!hideEmpty || !isDir || children != null && children.length > 0)
                    && (!useProject || isDir && children != null && isProject(name, children))) {
                list.append(list.length() > 0 ? separator : "").append('"')
                        .append(CardViewImpl.escape(fullPath ? files[n].getPath() : name)).append('"');
                count++;
            }
        }
        return list.toString();
    }

    private static boolean isProject(String folder, String[] children) {
        List<String> names = Arrays.asList(children);
        return names.contains(folder + ".js") || names.contains(folder + ".html") || names.contains(folder + ".py")
                || names.contains(folder + ".dsj");
    }

    // --- MIME types ---

    public static String getMimeType(String url) {
        String name = url.split("\\?")[0];
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (ext.equals("js")) {
            return "application/javascript";
        } else if (ext.equals("css")) {
            return "text/css";
        } else if (ext.equals("json")) {
            return "application/json";
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(name);
        }
        return type != null ? type : "application/octet-stream";
    }

    // --- Preferences ---

    private static SharedPreferences prefs(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_MULTI_PROCESS);
    }

    public static String getSharedPreferenceString(Context context, String key, String def, String file) {
        return prefs(context, file).getString(key, def);
    }

    public static boolean getSharedPreferenceBoolean(Context context, String key, boolean def, String file) {
        return prefs(context, file).getBoolean(key, def);
    }

    public static float getSharedPreferenceFloat(Context context, String key, float def, String file) {
        return prefs(context, file).getFloat(key, def);
    }

    public static void setSharedPreferenceString(Context context, String key, String value, String file) {
        prefs(context, file).edit().putString(key, value).apply();
    }

    // --- Numbers and units ---

    /** A number, possibly written with a fraction, rounded to an int; 0 when it is not a number. */
    public static int parseRoundedInt(String s) {
        try {
            return (int) Math.round(Double.parseDouble(s.trim()));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static int parseIntOrDefault(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    public static float parseFloatSafe(String s) {
        try {
            return Float.parseFloat(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static boolean parseBooleanSafe(String s) {
        return s != null && s.trim().equalsIgnoreCase("true");
    }

    /** A size in pixels from a size in "px", "sp", "dip"/"dp", "mm", "pt" or "in" (dip when not given). */
    public static float convertUnits(Context context, float value, String units) {
        String u = units == null ? "" : units.toLowerCase(Locale.ROOT);
        int unit = u.contains("px") ? TypedValue.COMPLEX_UNIT_PX : u.contains("sp") ? TypedValue.COMPLEX_UNIT_SP
                : u.contains("mm") ? TypedValue.COMPLEX_UNIT_MM : u.contains("pt") ? TypedValue.COMPLEX_UNIT_PT
                : u.equals("in") ? TypedValue.COMPLEX_UNIT_IN : TypedValue.COMPLEX_UNIT_DIP;
        return TypedValue.applyDimension(unit, value, context.getResources().getDisplayMetrics());
    }

    /** A dimension in dp (e.g. a theme's corner radius) in pixels. */
    public static float parseDimension(float value, Context context) {
        return convertUnits(context, value, "dip");
    }

    /** Shifts a colour's brightness by fraction: light colours get darker, dark ones lighter. */
    public static int adjustColorShade(int color, float fraction) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = hsv[2] > 0.5F ? Math.max(0, hsv[2] - fraction) : Math.min(1, hsv[2] + fraction);
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /** The AudioManager stream of a name ("music", "alarm", "notification", "ring", "system", "voice_call"). */
    public static int getAudioStreamType(String name, int def) {
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        switch (n) {
            case "music":
                return AudioManager.STREAM_MUSIC;
            case "alarm":
                return AudioManager.STREAM_ALARM;
            case "notification":
                return AudioManager.STREAM_NOTIFICATION;
            case "ring":
                return AudioManager.STREAM_RING;
            case "system":
                return AudioManager.STREAM_SYSTEM;
            case "voice_call":
                return AudioManager.STREAM_VOICE_CALL;
            case "dtmf":
                return AudioManager.STREAM_DTMF;
            default:
                return def;
        }
    }

    // --- App, resources, fonts and images ---

    /** The prefix of the app's broadcasts (its package name). */
    public static String getAppName(Context context) {
        return context.getPackageName();
    }

    public static String getAppLabel(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    /** The id of a resource "type/name" in the package. */
    public static int getResourceIdInPackage(Context context, String name, String packageName) {
        return context.getResources().getIdentifier(name, null, packageName);
    }

    /** The id of an app resource named "name.ext" (a raw resource) or "type/name". */
    public static int getResourceId(Context context, String name) {
        String entry = name.replaceFirst("\\.[^./]*$", "");
        return context.getResources().getIdentifier(entry, entry.contains("/") ? null : "raw", context.getPackageName());
    }

    /** A font file (or asset), cached by path; null when it cannot be loaded. */
    public static Typeface loadTypeface(Context context, String path, String baseDir) {
        String resolved = resolvePath(path, baseDir);
        Typeface font = typefaceCache.get(resolved);
        try {
            if (font == null) {
                String asset = assetName(resolved);
                font = asset != null ? Typeface.createFromAsset(context.getAssets(), asset)
                        : Typeface.createFromFile(resolved);
                typefaceCache.put(resolved, font);
            }
        } catch (RuntimeException e) {
            Log.e("Nxt", "Could not load font " + resolved, e);
        }
        return font;
    }

    /** Replaces the icon names "[fa-name]" with their Font Awesome glyphs; unknown names stay. */
    public static String expandFontAwesomeIcons(Context context, String text) {
        if (text == null) {
            return null;
        }
        Matcher m = Pattern.compile("\\[fa-([a-z0-9-]+)\\]").matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            Character glyph = ICONS.get(m.group(1));
            m.appendReplacement(out, Matcher.quoteReplacement(glyph != null ? glyph.toString() : m.group()));
        }
        return m.appendTail(out).toString();
    }

    /** The bounds of the text laid out at textSize in width pixels (on one line when singleLine). */
    public static Rect measureText(CharSequence text, TextPaint paint, int width, float textSize, boolean singleLine) {
        TextPaint p = new TextPaint(paint);
        p.setTextSize(textSize);
        int layoutWidth = singleLine ? (int) Math.ceil(Layout.getDesiredWidth(text, p)) : width;
        StaticLayout layout = new StaticLayout(text, p, Math.max(layoutWidth, 1), Layout.Alignment.ALIGN_NORMAL,
                1.0F, 0.0F, true);
        float lineWidth = 0;
        for (int n = 0; n < layout.getLineCount(); n++) {
            lineWidth = Math.max(lineWidth, layout.getLineWidth(n));
        }
        return new Rect(0, 0, (int) Math.ceil(lineWidth), layout.getHeight());
    }

    /** An image file (or asset) as a drawable. */
    public static BitmapDrawable loadImage(Context context, String path, String basePath) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeStream(open(context.getAssets(), resolvePath(path, basePath)));
        if (bitmap == null) {
            throw new IOException("Not an image: " + path);
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static BitmapDrawable loadDrawable(Context context, String file, String baseDir) throws IOException {
        return loadImage(context, file, baseDir);
    }

    /**
     * Base64 of the region (x, y, w, h) of the bitmap (all of it when w or h is not positive), encoded as PNG
     * when format says "png", else as JPEG; wrapped as a data URL when dataUrl. Null when there is no bitmap.
     */
    public static String encodeBitmapRegion(Bitmap bitmap, Object lock, String format, int x, int y, int w, int h,
            boolean dataUrl) {
        boolean png = format != null && format.toLowerCase(Locale.ROOT).contains("png");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        synchronized (lock) {
            if (bitmap == null) {
                return null;
            }
            Bitmap region = w > 0 && h > 0 ? Bitmap.createBitmap(bitmap, x, y, Math.min(w, bitmap.getWidth() - x),
                    Math.min(h, bitmap.getHeight() - y)) : bitmap;
            region.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        String data = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        return dataUrl ? "data:image/" + (png ? "png" : "jpeg") + ";base64," + data : data;
    }

    // --- UI loop, scrolling and jobs ---

    /**
     * Keeps the UI running for ms: on the main thread it handles the messages that are due until ms have passed
     * (at least once), stopping at a sync barrier (a frame being laid out); on another thread it sleeps.
     */
    public static void doEvents(int ms) {
        long end = System.currentTimeMillis() + ms;
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                MessageQueue queue = Looper.myQueue();
                Field head = MessageQueue.class.getDeclaredField("mMessages");
                Method next = MessageQueue.class.getDeclaredMethod("next");
                head.setAccessible(true);
                next.setAccessible(true);
                do {
                    for (Message first = (Message) head.get(queue); first != null && first.getTarget() != null
                            && first.getWhen() <= SystemClock.uptimeMillis(); first = (Message) head.get(queue)) {
                        Message message = (Message) next.invoke(queue);
                        message.getTarget().dispatchMessage(message);
                    }
                    if (System.currentTimeMillis() < end) {
                        Thread.sleep(Math.min(10, Math.max(1, end - System.currentTimeMillis())));
                    }
                } while (System.currentTimeMillis() < end);
            } else if (ms > 0) {
                Thread.sleep(ms);
            }
        } catch (Exception e) {
            Log.e("Nxt", "DoEvents failed", e);
        }
    }

    /**
     * Scrolls the view as a drag from (x, y) by (dx, dy) would (all fractions of the view's size) in steps;
     * a fling spreads the steps over time and slows down.
     */
    public static void simulateScroll(final View view, float x, float y, float dx, float dy, int steps,
            boolean fling) {
        final int totalX = Math.round(-dx * view.getWidth());
        final int totalY = Math.round(-dy * view.getHeight());
        int doneX = 0;
        int doneY = 0;
        for (int n = 1; n <= steps; n++) {
            float t = (float) n / steps;
            float share = fling ? 1 - (1 - t) * (1 - t) : t;
            final int stepX = Math.round(totalX * share) - doneX;
            final int stepY = Math.round(totalY * share) - doneY;
            doneX += stepX;
            doneY += stepY;
            if (fling) {
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.scrollBy(stepX, stepY);
                    }
                }, n * 10L);
            } else {
                view.scrollBy(stepX, stepY);
            }
        }
    }

    /**
     * Schedules DSJobService to run after delayMs (job id jobId) and stores the delay and options that the service
     * reads to schedule itself again ("repeat"). The options "network" and "charging" add those conditions.
     */
    public static void scheduleJob(Context context, int delayMs, String options, int jobId) {
        prefs(context, "spremote").edit().putFloat("_JobSvc_delay", delayMs).putString("_JobSvc_options", options)
                .apply();
        String opts = options == null ? "" : options.toLowerCase(Locale.ROOT);
        JobInfo.Builder builder = new JobInfo.Builder(jobId,
                new ComponentName(context.getPackageName(), "com.lanrino.ioioscript.DSJobService"));
        builder.setMinimumLatency(delayMs);
        if (opts.contains("network")) {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        }
        if (opts.contains("charging")) {
            builder.setRequiresCharging(true);
        }
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(builder.build());
    }
}
