package android.support.a.a.c;

import android.util.Base64;

import com.zallaza.manga_spanish.util.AppUtils;
import com.zallaza.manga_spanish.util.Manga;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The manga store: each manga is kept serialized under its name in the app's PreferenceStore, and
 * every read gives a copy of its own.
 */
public final class a {
  /** Is the manga stored. */
  public static boolean a(String name) {
    return name != null && AppUtils.getManager().hasKey(name);
  }

  /** The stored copy, or null. */
  public static Manga b(String name) {
    if (!a(name)) {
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
  public static synchronized void a(Manga manga) {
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

  /** Saves the manga. */
  public static void b(Manga manga) {
    a(manga);
  }

  /** Saves the manga. */
  public static void c(Manga manga) {
    a(manga);
  }
}
