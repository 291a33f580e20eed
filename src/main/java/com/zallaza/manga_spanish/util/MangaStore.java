package com.zallaza.manga_spanish.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The manga store: each manga is kept serialized under its name in the app's PreferenceStore, and
 * every read gives a copy of its own.
 */
public final class MangaStore {
    /** Is the manga stored. */
    public static boolean contains(String name) {
        return name != null && AppUtils.getManager().hasKey(name);
    }

    /** The stored copy, or null. */
    public static Manga get(String name) {
        if (!contains(name)) {
            return null;
        }
        try {
            byte[] data = Base64.decode(AppUtils.getManager().getString(name), Base64.DEFAULT);
            return (Manga) new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Saves the manga. */
    public static synchronized void save(Manga manga) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(manga);
            out.close();
            AppUtils.getManager().putString(manga.name, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
