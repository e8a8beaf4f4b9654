package com.nortetix.util;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/** Settings kept in a Preferences node, written to its backing store at once. */
public class PropertiesHolder {
    private final Preferences preferences;

    public PropertiesHolder(Preferences preferences) throws BackingStoreException {
        this.preferences = preferences;
        preferences.sync();
    }

    public String get(String key) {
        return preferences.get(key, null);
    }

    public void put(String key, String value) throws BackingStoreException {
        preferences.put(key, value);
        preferences.flush();
    }
}
