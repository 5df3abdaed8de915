/*
 * Lists a directory tree into a JSON object whose keys are directory paths and whose values are
 * arrays of entry objects (name, isFile, modified, length, hidden). listJson parses an option
 * string, resets the static depth and entry budgets, seeds the root key and calls listRecursive,
 * which fills that same object as it descends. The budgets are static fields shared by every call,
 * so they must be set before each listing, as listJson does.
 */
package unnamed;

import android.util.Log;

import com.lanrino.ioioscript.IOIOScript;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileLister {
    /**
     * Entries still allowed in the whole listing; once it reaches 0, every level stops adding and
     * recursing.
     */
    public static int entryLimit;
    /**
     * Levels still allowed below the current one; listRecursive takes one on entry and gives it
     * back on the normal and unreadable-directory exits. With maxdepth 1 only the root is listed;
     * with 2 its direct subdirectories are listed too.
     */
    public static int depthLimit;


    public static void listRecursive(String path, String pattern, boolean filesOnly, boolean foldersOnly, boolean alphaSort, boolean isRegex, boolean noempty, JSONObject result) {

        if(depthLimit-- <= 0)
            return; //Early out

        File dir = new File(path);
        File[] filesArray = dir.listFiles();
        // listFiles returns null for a non-directory or unreadable path; the level is handed back
        // before leaving.
        if(filesArray == null) {
            depthLimit++;
            return;
        }

        if(alphaSort) {
            Arrays.sort(filesArray, new Comparator<File>() {
                        @Override
                        public int compare(File file1, File file2) {
                            return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
                        }
                    });
        }

        for(File file : filesArray) {
            if(entryLimit <= 0)
                break; //The limit was reached deeper down

            String filepath = file.getAbsolutePath();
            String parent = file.getParent();

            try {
                //SELECT
                String filename = file.getName();
                String filenameLowerCase = filename.toLowerCase(Locale.ROOT);
                // Plain patterns are matched as a substring of the lower-cased name, but the
                // pattern itself is not lower-cased; regex patterns must match the whole name as
                // written.
                if((pattern != null && pattern.length() != 0)
                        && ((!isRegex && !filenameLowerCase.contains(pattern))|| (isRegex && !filename.matches(pattern)))){
                        //Skip this file
                } else if (file.isFile() || !noempty || (noempty && file.listFiles() != null && file.listFiles().length > 0)) {

                    if ((foldersOnly && file.isDirectory()) || (filesOnly && file.isFile()) || (!foldersOnly && !filesOnly))
                    {
                        long lastm = file.lastModified();
                        long length = file.length();
                        boolean isHidden = file.isHidden();
                        //Create a new entry to JSONArray
                        JSONObject obj = new JSONObject().put("name", file.getName()).put("isFile", file.isFile())
                                .put("modified", lastm).put("length", length).put("hidden", isHidden);
                        // The parent's array must already exist: listJson creates the root's, and
                        // the recursion below creates one for each subdirectory before descending.
                        result.getJSONArray(parent).put(obj);

                        if(--entryLimit <= 0)
                            return; //Early out
                    }
                }


                // RECURSE
                if(depthLimit > 0 && file.isDirectory()) {
                    result.put(filepath, new JSONArray());
                    listRecursive(file.getAbsolutePath(), pattern, filesOnly, foldersOnly, alphaSort, isRegex, noempty, result);  // recursive

                    // A subdirectory key left with no entries is dropped when noempty is set.
                    if (noempty && result.getJSONArray(filepath).length() == 0)
                        result.remove(filepath);
                }
            } catch (JSONException ex) {
                // A JSON failure skips only this entry; the loop goes on.
                Log.e("Nxt", "Failed list files", ex);
            }
        }
        depthLimit++;
    }


    public static String listJson(String path, String regex, int maxdepth, int filelimit, String optionString) throws JSONException {
        // Flags are found by substring search in the lower-cased option string, which must not be
        // null.
        optionString = optionString.toLowerCase(Locale.ROOT);
        JSONObject json = new JSONObject();
        boolean sort = optionString.indexOf("alphasort") > -1;
        boolean filesOnly = optionString.indexOf("files") > -1;
        boolean foldersOnly = (optionString.indexOf("folders") > -1);
        boolean regexflag = (optionString.indexOf("regex") > -1);
        //If filtering should be done and NOT empty folders should be appended to the list
        boolean noempty = (optionString.indexOf("noempty") > -1) || filesOnly || (regex != null && regex.length() > 0);

        // Zero or negative limits mean 100 levels and 1,000,000 entries.
        depthLimit = (maxdepth <= 0) ? 100 : maxdepth;
        entryLimit = (filelimit <=0) ? 1_000_000 : filelimit;
        path = ScriptUtils.resolvePath(path, IOIOScript.mainDir);
        json.put(path, new JSONArray());
        listRecursive(path, regex, filesOnly, foldersOnly, sort, regexflag, noempty, json);

        // If nothing was listed and noempty is set, the returned string is {}.
        if(noempty && (json.getJSONArray(path).length() == 0)) {
            json.remove(path);
        }

        return json.toString();
    }
}
