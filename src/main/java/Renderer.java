/** Holds the dirty rectangle of the canvas; Assets.refreshScreen repaints the whole canvas. */
public final class Renderer {
   private int width, height, dirtyX, dirtyY, dirtyWidth, dirtyHeight;

   public void resize(int w, int h) {
      this.width = w;
      this.height = h;
   }

   public void clearDirty() {
      this.dirtyWidth = this.dirtyHeight = 0;
   }

   public void markDirty(int x, int y, int w, int h) {
      this.dirtyX = x;
      this.dirtyY = y;
      this.dirtyWidth = w;
      this.dirtyHeight = h;
   }
}
