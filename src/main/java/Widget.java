/*
 * Holds the position, clip area, text and sprite shared by on-screen parts, and leaves update and
 * paint to subtypes. The constructor clamps the centre so the box stays on screen, derives the
 * top-left corner, and sets the clip rectangle from the sprite's first region or, for text widgets
 * without one, from the box itself.
 */
import javax.microedition.lcdui.Graphics;

/** Abstract 'Widget' (Part) class */
public abstract class Widget {
  public int next, centerX, centerY, width, height, layer;
  public boolean active;

  protected int currentState, pendingState, command, clipWidth, clipHeight, clipX, clipY;
  protected ShadowedFont font;
  protected String text;
  protected Sprite images = null;

  private int top, left;

  /** Creates a widget centred on the given point, kept inside the screen */
  protected Widget(int next, int centerX, int centerY, int width, int height,
      int layer, ShadowedFont font, int textIndex, int image, int command) {
    clipWidth = clipHeight = 0;
    if (image != -1) {
      images = new Sprite(ImageCache.getTile(image, true), false);

      Region r = images.getRegion(0);
      if (r != null) {
        clipX = r.x;
        clipY = r.y;
        clipWidth  = r.width;
        clipHeight = r.height;
      }
    }

    active = true;
    this.centerX = centerX;
    this.centerY = centerY;
    this.width = width;
    this.height = height;

    // With height 40 and centerY 10, half the height is 20, so the centre moves to 20 and the top
    // edge sits at 0.
    if (this.centerY - (height >> 1) < 0) {
      this.centerY = (height >> 1);
    } else if (this.centerY + (height >> 1) > Assets.getScreenHeight()) {
      this.centerY = Assets.getScreenHeight() - (height >> 1);
    }

    if (this.centerX - (width >> 1) < 0) {
      this.centerX = (width >> 1);
    } else if (this.centerX + (width >> 1) > Assets.getScreenWidth()) {
      this.centerX = Assets.getScreenWidth() - (width >> 1);
    }
    this.left = this.centerX - (this.width >> 1);
    this.top = this.centerY - (this.height >> 1);
    
    this.layer = layer;
    this.font = font;

    if ((this.text = Assets.getString(textIndex)) != null) {
      if (clipWidth == 0) {
        clipX = left;
        clipY = top;
        clipWidth  = this.width;
        clipHeight = this.height;
      } else {
        // When there is text, the sprite region's offsets are taken relative to the clamped
        // centre.
        clipX += this.centerX;
        clipY += this.centerY;
      }
    }

    this.command = command;
    this.next = -1; // Default
  }

  /** Releases images as necessary */
  public final void release() {
    if (images != null) {
      // The sprite reference stays set after dispose.
      images.dispose();
    }
  }

  /** Updates the widget; implemented by subtypes */
  public abstract int update(int time, int keyFlags, int lastKey);

  /** Updates and cycles through the state */
  public void applyState(int newState) {
    // Whatever is stored in pendingState becomes the current state here.
    if (pendingState != currentState) {
      currentState = pendingState;
    }
  }

  /** Paints things on the screen buffer */
  public abstract void paint(Graphics g);
}
