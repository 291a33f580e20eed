/*
 * Wraps the app's default SharedPreferences to store strings and string lists. A list is saved as
 * a single string, with its items joined by a fixed three-character separator, and is split on
 * that separator when read back. A missing key reads as an empty string or an empty list. Writes
 * reject a null key, or a null string value, with NullPointerException, and use apply.
 */
package com.zallaza.manga_spanish.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

public final class PreferenceStore {
    private SharedPreferences prefs;

    public PreferenceStore(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public final boolean hasKey(String str) {
        return prefs.contains(str);
    }

    public final String getString(String str) {
        return prefs.getString(str, "");
    }

    public final ArrayList<String> getList(String str) {
        // Returns a new mutable list; TextUtils.split turns the empty default into an empty list.
        return new ArrayList<>(Arrays.asList(TextUtils.split(prefs.getString(str, ""), "\u201a\u2017\u201a")));
    }

    public final void putString(String str, String str2) {
        requireNonNull(str);
        if (str2 == null) {
            throw new NullPointerException();
        }
        // apply updates the in-memory values at once and writes them to disk in the background.
        this.prefs.edit().putString(str, str2).apply();
    }

    public final void putList(String str, ArrayList<String> arrayList) {
        requireNonNull(str);
        // The separator must match the one getList splits on, or stored lists will not read back
        // item for item.
        this.prefs.edit().putString(str, TextUtils.join("\u201a\u2017\u201a", arrayList.toArray(new String[arrayList.size()]))).apply();
    }

    private static void requireNonNull(String str) {
        if (str == null) {
            throw new NullPointerException();
        }
    }
}
