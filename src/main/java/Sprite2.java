/*
 * Wraps an Image, holding a Graphics only for mutable images, and adds an optional clip rectangle
 * that works as a sub-image window. While the clip has a nonzero width and height, getWidth and
 * getHeight report the clip size and getPixels offsets coordinates by the clip origin. setClip
 * also clips drawing on mutable images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite2 {
    Image image;
    Graphics graphics;
    int[] pixels;
    int[][] pixelRows;
    int clipX;
    int clipY;
    int clipW;
    int clipH;

    /**
     * Immutable images get no Graphics, so setClip then only stores the window.
     */
    public Sprite2(Image source) {
        this.image = source;
        if (this.image.isMutable()) {
            this.graphics = source.getGraphics();
        }

    }

    /**
     * Shares the image and Graphics; the clip is not copied, so the new object starts with no
     * clip.
     */
    public Sprite2(Sprite2 other) {
        this.image = other.image;
        if (other.image.isMutable()) {
            this.graphics = other.graphics;
        }

    }

    public Sprite2(int width, int height) {
        this.image = Image.createImage(width, height);
        this.graphics = this.image.getGraphics();
    }

    public Sprite2(int resourceId) {
        this(Assets.loadImage(resourceId));
    }

    /**
     * A zero width or height turns the window off and resets drawing to the whole image.
     */
    public final void setClip(int x, int y, int width, int height) {
        this.clipX = x;
        this.clipY = y;
        this.clipW = width;
        this.clipH = height;
        if (this.image.isMutable()) {
            if (this.hasClip()) {
                this.graphics.setClip(x, y, width, height);
            } else {
                this.graphics.setClip(0, 0, this.image.getWidth(), this.image.getHeight());
            }
        }

    }

    public final boolean hasClip() {
        if (this.clipW != 0 && this.clipH != 0) {
            return true;
        } else {
            return false;
        }
    }


    public final int getHeight() {
        return this.hasClip() ? this.clipH : this.image.getHeight();
    }

    /**
     * x and y are relative to the clip origin while a clip is set.
     */
    public final void getPixels(int[] rgb, int offset, int scanLength, int x, int y, int width, int height) {
        if (this.hasClip()) {
            x += this.clipX;
            y += this.clipY;
        }
        image.getRGB(rgb, offset, scanLength, x, y, width, height);
    }

    public final int getWidth() {
        return this.hasClip() ? this.clipW : this.image.getWidth();
    }
}
