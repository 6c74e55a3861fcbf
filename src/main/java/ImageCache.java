import java.io.IOException;
import java.util.Hashtable;

/** Loads animations by resource id; with keep they are cached and shared. */
public final class ImageCache {
   private static final Hashtable cache = new Hashtable();

   /** A resource that fails to load gives the empty animation (id -1) instead. */
   public static Animation getTile(int id, boolean keep) {
      Integer key = new Integer(id);
      Animation animation = (Animation) cache.get(key);
      if (animation == null) {
         try {
            animation = new Animation(id, keep);
         } catch (IOException e) {
            animation = empty();
         } catch (RuntimeException e) {
            animation = empty();
         }
         if (keep)
            cache.put(key, animation);
      }
      return animation;
   }

   private static Animation empty() {
      try {
         return new Animation(-1, false);
      } catch (IOException e) {
         return null;
      }
   }

   public static Animation[] getTiles(int[] ids, boolean keep) {
      Animation[] animations = new Animation[ids.length];
      for (int i = 0; i < ids.length; i++)
         animations[i] = getTile(ids[i], keep);
      return animations;
   }

   /** Tiles load on first use, so there is no table to read ahead. */
   public static void loadTable() {
   }

   /** Frames hold no images, so no image loads are pending. */
   public static void resetPending() {
   }
}
