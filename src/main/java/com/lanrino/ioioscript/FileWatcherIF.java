package com.lanrino.ioioscript;

import android.content.Context;

import java.io.File;
import java.util.Arrays;

/** A script's file list dialog (createFileWatcher): the app folder's files, read again at each show. */
public class FileWatcherIF extends ScriptLoader {

    public FileWatcherIF(Context context, String title, String options, ThemeStyle theme) {
        super(context, title, "", theme, options);
    }

    @Override
    public void show() {
        String[] names = new File(IOIOScript.mainDir).list();
        items.clear();
        if (names != null) {
            Arrays.sort(names);
            items.addAll(names);
        }
        super.show();
    }
}
