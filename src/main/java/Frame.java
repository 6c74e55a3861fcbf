import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

/**
 * One frame of an animation: plain coloured boxes and marker regions, relative to the anchor.
 * Data: u8 partCount, each part coord x, coord y, size w, size h, s32 colour 0xRRGGBB, u8 style
 * (0 fill, 1 outline); then u8 markerCount, each marker u8 index, coord x, coord y, size w, size h.
 * A coord is s8 and a size u8 with smallCoords, both s16 otherwise.
 */
public final class Frame {
   /** The Graphics that render draws on; Sprite.draw sets it. */
   static Graphics graphics;
   private int[] parts = new int[0];
   Region[] regions = new Region[0];
   private int width, height;

   public Frame(boolean empty, Animation owner) {
   }

   public void load(DataInputStream in, boolean smallCoords, boolean keepResources) throws IOException {
      this.parts = new int[in.read() * 6];
      int left = Integer.MAX_VALUE, top = left, right = Integer.MIN_VALUE, bottom = right;
      for (int i = 0; i < this.parts.length; i += 6) {
         int x = this.parts[i] = coord(in, smallCoords);
         int y = this.parts[i + 1] = coord(in, smallCoords);
         int w = this.parts[i + 2] = size(in, smallCoords);
         int h = this.parts[i + 3] = size(in, smallCoords);
         this.parts[i + 4] = in.readInt();
         this.parts[i + 5] = in.read();
         left = Math.min(left, x);
         top = Math.min(top, y);
         right = Math.max(right, x + w);
         bottom = Math.max(bottom, y + h);
      }
      if (this.parts.length > 0) {
         this.width = right - left;
         this.height = bottom - top;
      }
      this.regions = new Region[in.read()];
      for (int i = 0; i < this.regions.length; i++) {
         Region r = this.regions[i] = new Region();
         r.index = in.read();
         r.x = coord(in, smallCoords);
         r.y = coord(in, smallCoords);
         r.width = size(in, smallCoords);
         r.height = size(in, smallCoords);
      }
   }

   private static int coord(DataInputStream in, boolean small) throws IOException {
      return small ? in.readByte() : in.readShort();
   }

   private static int size(DataInputStream in, boolean small) throws IOException {
      return small ? in.read() : in.readShort();
   }

   /** Draws the parts with the anchor at x,y; Sprite.setTransform(32768) mirrors them vertically. */
   public void render(int x, int y) {
      for (int i = 0; i < this.parts.length; i += 6) {
         int py = Sprite.transform == 32768 ? -this.parts[i + 1] - this.parts[i + 3] : this.parts[i + 1];
         graphics.setColor(this.parts[i + 4]);
         if (this.parts[i + 5] == 0)
            graphics.fillRect(x + this.parts[i], y + py, this.parts[i + 2], this.parts[i + 3]);
         else
            graphics.drawRect(x + this.parts[i], y + py, this.parts[i + 2] - 1, this.parts[i + 3] - 1);
      }
   }

   /** Frames hold no images, so there is nothing to drop. */
   public void reset() {
   }

   public int getWidth() {
      return this.width;
   }

   public int getHeight() {
      return this.height;
   }
}
