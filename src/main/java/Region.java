/** A marker rectangle of a frame, relative to the sprite anchor. */
public final class Region {
   public int index, x, y, width, height;
}
