/*
 * Loads one HashMap from a serialized file on first access and rewrites the whole file on every
 * set, under the class lock. A missing or unreadable file gives an empty map. Save failures are
 * only logged, so the value in memory stays changed even when it is not written to the file.
 */
package com.telvator.bfglib;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * The library's settings: values are kept in memory and saved, serialized, in the app's files dir,
 * so they survive a restart. Setting null removes a value.
 */
public class bfgSettings {

    private static final String TAG = bfgSettings.class.getSimpleName();
    public static final String FILE_NAME = "bfgSettings.ser";

    private static HashMap<String, Object> sValues;

    public static synchronized Object get(String key) {
        return values().get(key);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        Object value = get(key);
        // A stored value of another type gives the default, as does a missing key.
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public static synchronized void set(String key, Object value) {
        if (value == null) {
            values().remove(key);
        } else {
            values().put(key, value);
        }
        // The whole map is written each time, so every stored value must be Serializable, or the
        // save fails and is logged.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file()))) {
            out.writeObject(sValues);
        } catch (Exception ex) {
            bfgLog.e(TAG, "Unable to save settings", ex);
        }
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> values() {
        if (sValues == null) {
            sValues = new HashMap<>();
            if (file().exists()) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file()))) {
                    sValues = (HashMap<String, Object>) in.readObject();
                } catch (Exception ex) {
                    bfgLog.e(TAG, "Unable to load settings - starting empty", ex);
                }
            }
        }
        return sValues;
    }

    private static File file() {
        // Needs bfgManager.initializeWithActivity to have set the base context first.
        return new File(bfgManager.getBaseContext().getFilesDir(), FILE_NAME);
    }
}
