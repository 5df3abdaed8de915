package com.lanrino.ioioscript;

import android.content.Context;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * A plugin: an object of a class loaded by name, from the app's classes or (outside a built APK) also
 * from the extracted plugins and dex files. Its public constructor with the most parameters that can be
 * given (the context, the event channel, the ChromeClient, the options) makes it; the script reaches the
 * object through the field plugin.
 */
public class PluginIF {
    public final Object plugin;

    public PluginIF(Context context, IEvent events, ChromeClient client, String name, boolean isBuiltApk, String options)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException {
        ClassLoader loader = context.getClassLoader();
        if (!isBuiltApk) {
            StringBuilder path = new StringBuilder();
            addCode(context.getDir("Plugins", Context.MODE_PRIVATE), path);
            addCode(context.getDir("dex", Context.MODE_PRIVATE), path);
            loader = new DexClassLoader(path.toString(), context.getCodeCacheDir().getPath(), null, loader);
        }
        Object[] offered = {context, events, client, options};
        Constructor<?> best = null;
        Object[] bestArgs = null;
        for (Constructor<?> constructor : loader.loadClass(name).getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            Object[] args = new Object[types.length];
            int given = 0;
            for (int n = 0; n < types.length; n++) {
                for (Object value : offered) {
                    if (types[n].isInstance(value)) {
                        args[n] = value;
                        given++;
                        break;
                    }
                }
            }
            if (given == types.length && (best == null || types.length > bestArgs.length)) {
                best = constructor;
                bestArgs = args;
            }
        }
        if (best == null) {
            throw new InstantiationException("No usable public constructor in " + name);
        }
        plugin = best.newInstance(bestArgs);
    }

    /** Adds the code files (.jar, .dex, .apk) in a folder and its subfolders to a class path. */
    private static void addCode(File folder, StringBuilder path) {
        File[] files = folder.listFiles();
        for (File file : files != null ? files : new File[0]) {
            if (file.isDirectory()) {
                addCode(file, path);
            } else if (file.getName().matches(".*\\.(jar|dex|apk)")) {
                path.append(path.length() > 0 ? File.pathSeparator : "").append(file.getPath());
            }
        }
    }
}
