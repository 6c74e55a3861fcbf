/*
 * Paints a menu over an animated, horizontally scrolling background. loadSprites fills the static
 * sprite fields once, and they are shared by every instance. The paint methods and paintFrame read
 * these sprites without null checks, so loadSprites must run before them. advance moves the shared
 * fixed-point scrollOffset, and paintBackground turns it into pixel offsets for two of the layers.
 * layout sets header height, sidebar width, content width and text offset, which paintPanel and
 * the inherited painting then use.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollBackground extends Menu {

    /**
     * Holds three tiles: frame 0 is the left end, 1 the repeating middle and 2 the right end, as
     * paintTop selects them.
     */
    private static Sprite borderSprite;
    public static Sprite[] layerSprites;
    static Sprite emptySprite;
    private static Sprite frameSprites;
    private static Sprite altFrameSprites;
    public Image headerImage;
    /**
     * Fixed point with 12 fraction bits, so a value of 4096 is one pixel. It only decreases, and
     * advance wraps it back once it passes minus one screen width.
     */
    private static int scrollOffset;

    /**
     * Each group is built only while its field is null, so repeated calls reuse the sprites
     * already loaded.
     */
    public static void loadSprites() {
        if (borderSprite == null)
            borderSprite = new Sprite(ImageCache.getTiles(new int[] { 196661, 196640, 196649 }, true), false);

        if (emptySprite == null)
            emptySprite = new Sprite(ImageCache.getTiles(new int[] { -1, -1 }, true), false);

        // altFrameSprites is built only in this branch, so the check on frameSprites also guards
        // it.
        if (frameSprites == null) {
            frameSprites = new Sprite(ImageCache.getTiles(new int[] { 196669, 196671, 196665, 196666, 196670,
                    196667, 196668, 196664 }, true), false);
            altFrameSprites = new Sprite(ImageCache.getTiles(new int[] { 196680, 196684, 196683, 196675, 196687,
                    196685, 196676, 196686 }, true), false);
        }

        if (layerSprites == null) {
            // paintBackground draws these from index 4 down to 0, so index 0 ends up on top.
            layerSprites = new Sprite[5];
            layerSprites[0] = new Sprite(ImageCache.getTile(196901, false), false);
            layerSprites[1] = new Sprite(ImageCache.getTile(196898, false), true);
            layerSprites[2] = new Sprite(ImageCache.getTile(196902, false), false);
            layerSprites[3] = new Sprite(ImageCache.getTile(196899, false), false);
            layerSprites[4] = new Sprite(ImageCache.getTile(196900, false), false);
        }
    }

    @Override
    protected final void paintTop(Graphics gc, int bx, int by, int bw, int bh) {
        // Returns before the clip reset at the end, so the caller's clip is left as it was.
        if (state == 5)
            return;
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the header is centred horizontally and
        // starts 30 pixels above the origin. The border strip replaces it while any key is
        // pressed.
        if ((headerImage != null) && (GameHelper.pressedKeys == 0))
            gc.drawImage(headerImage, (bw - headerImage.getWidth()) / 2, -30, 20);
        else if (borderSprite != null) {
            int width = bw;
            gc.setClip(bx, by, bw, bh);
            borderSprite.select(0, 0, true);
            borderSprite.draw(gc, bx, by);
            // After both end tiles are subtracted, width is the span left for the middle. For
            // example, with bw 176 and 10-pixel ends it is 156, starting at bx + 10.
            width -= borderSprite.getWidth();
            bx += borderSprite.getWidth();
            borderSprite.select(2, 0, true);
            width -= borderSprite.getWidth();
            borderSprite.select(1, 0, true);
            // The middle tile repeats one tile past width so the strip has no gap; the right end
            // tile is drawn over it afterwards, and the clip set above cuts off the rest.
            for (int x = 0, delta = borderSprite.getWidth(); x < width + delta; x += delta)
                borderSprite.draw(gc, bx + x, by);
            borderSprite.select(2, 0, true);
            borderSprite.draw(gc, bx + width + borderSprite.getWidth(), by);
        }
        // Resets the clip to the whole menu so that later painting is not cut to the border strip.
        gc.setClip(0, 0, this.width, this.height);
    }

    @Override
    protected final void paintBackground(Graphics gc, int bx, int by, int bw, int bh) {
        // States 4 and 5 draw only a frame, state 1 draws nothing, and every other state draws sky
        // and layers.
        if ((state == 4) || (state == 5))
            paintFrame(gc, bx, by, bw, bh, true);
        else if (state != 1) {
            gc.setColor(0x0d98dd);
            gc.fillRect(bx, by, bw, bh);

            // parallax layers, drawn back to front
            int x;
            // Layer 2 is shifted by scrollOffset >> 11 (two pixels per offset pixel) and layer 4
            // by >> 13 (half a pixel). For example, an offset of -(40 << 12) starts layer 2 at -80
            // and layer 4 at -20, and tiles repeat until they pass bw.
            for (int layer = 4; layer > -1; layer--) {
                x = 0;
                int delta = layerSprites[layer].getWidth();
                if (layer == 2)
                    x = scrollOffset >> 11;
                else if (layer == 4)
                    x = scrollOffset >> 13;
                else if (layer == 1)
                    delta = bw;

                // Only layer 1 keeps the animation frame set by advance. Every other layer is held
                // at frame 0.
                if (layer != 1)
                    layerSprites[layer].setFrame(0);
                for (; x < bw; x += delta)
                    layerSprites[layer].draw(gc, bx + x, by + bh);
            }
            // In mode 1, a frame is added around the panel band, 10 pixels wider than the menu on
            // each side.
            if (mode == 1)
                paintFrame(gc, -10, panelY, bw + 20, panelHeight, true);
        }
    }

    @Override
    protected final void paintItems(Graphics gc, int row, int bx, int by, int bh) {
        // item counts across every line and column, so itemSprites, itemImages and itemTexts are
        // indexed line * cols + col.
        int[] widths = columnWidths[row];
        int[] heights = rowHeights[row];
        int[] aligns = alignments[row];
        int x, y, width, height, align, item = 0, cols = widths.length, rows = heights.length;
        Sprite sprite;
        Image image;
        String items[];
        gc.setColor(0xffffff);
        y = by;
        for (int line = 0; line < rows; line++) {
            height = heights[line] - 1;
            x = bx + 8;
            if (row == trackRow) {
                int delta = 3;
                // The highlight is clipped to the panel band, and this clip is not reset inside
                // this method.
                gc.setClip(0, panelY, this.width, panelHeight);
                // horizontal colour gradient across the highlighted row
                for (int x2 = 0, t = this.width; x2 < t; x2 += delta) {
                    // The last strip is narrowed so the gradient never paints past the menu width.
                    if (x2 + delta > t)
                        delta = t - x2;
                    // Fades from (255, 0, 255) at x2 = 0 to (140, 218, 12) at x2 = t - 1, in
                    // strips 3 pixels wide.
                    gc.setColor(255 + x2 * -115 / (t - 1), 0 + x2 * 218 / (t - 1), 255 + x2 * -243 / (t - 1));
                    gc.fillRect(x2, by, delta, bh);
                }
                // The three bands overlap: 3 light pixels, then 2 white over them, then 1 dark
                // pixel outermost. The bottom uses 4, 3 and 2.
                gc.setColor(0xe4ff98);
                gc.fillRect(0, by, this.width, 3);
                gc.fillRect(0, by + bh - 4, this.width, 4);
                gc.setColor(0xffffff);
                gc.fillRect(0, by, this.width, 2);
                gc.fillRect(0, by + bh - 3, this.width, 3);
                gc.setColor(0x4a2900);
                gc.fillRect(0, by, this.width, 1);
                gc.fillRect(0, by + bh - 2, this.width, 2);
            }
            for (int col = 0; col < cols; col++, item++) {
                // Content starts 3 pixels in and is 6 narrower than the column, leaving a 3-pixel
                // margin on each side.
                width = widths[col] - 6;
                align = aligns[col];
                int ix = x + 3;
                int iy = y;

                // For each item, a sprite wins over an image, and an image wins over text.
                if ((itemSprites[row] != null) && (itemSprites[row][item] != null)) {
                    sprite = itemSprites[row][item];
                    // Bit 1 centres horizontally and bit 4 right-aligns, with centre taking
                    // precedence. For example, a column width of 50 and a sprite 20 wide give ix
                    // += 15.
                    if ((align & 1) != 0)
                        ix += (width - sprite.getWidth()) >> 1;
                    else if ((align & 4) != 0)
                        ix += width - sprite.getWidth();

                    // Bit 2 centres vertically and bit 8 aligns to the bottom. With neither bit
                    // set, content stays at the top.
                    if ((align & 2) != 0)
                        iy += (height - sprite.getHeight()) >> 1;
                    else if ((align & 8) != 0)
                        iy += height - sprite.getHeight();

                    sprite.draw(gc, ix + sprite.getOffsetX(), iy + sprite.getOffsetY());
                } else if ((itemImages[row] != null) && (itemImages[row][item] != null)) {
                    image = itemImages[row][item];
                    if ((align & 1) != 0)
                        ix += (width - image.getWidth()) >> 1;
                    else if ((align & 4) != 0)
                        ix += width - image.getWidth();

                    if ((align & 2) != 0)
                        iy += (height - image.getHeight()) >> 1;
                    else if ((align & 8) != 0)
                        iy += height - image.getHeight();

                    gc.drawImage(image, ix, iy, 20);
                } else if ((itemTexts[row] != null) && (itemTexts[row][item] != null)) {
                    items = itemTexts[row][item];
                    // The block height uses rowHeight per line, while the lines themselves step
                    // down by lineSpacing.
                    int textHeight = items.length * rowHeight;
                    if ((align & 2) != 0)
                        iy += (height - textHeight) >> 1;
                    else if ((align & 8) != 0)
                        iy += height - textHeight;

                    for (String text : items) {
                        int tx = ix;
                        // Mask 5 tests both horizontal bits, so stringWidth is called only when
                        // alignment needs it.
                        if ((align & 5) != 0) {
                            int textWidth = font.stringWidth(text);
                            if ((align & 1) != 0)
                                tx += (width - textWidth) >> 1;
                            else if ((align & 4) != 0)
                                tx += width - textWidth;
                        }
                        font.drawString(gc, text, tx, iy, 20);
                        iy += lineSpacing;
                    }
                }
                // Moves by the full column width, margins included.
                x += widths[col];
            }
            y += heights[line];
        }
    }

    /**
     * Tile frames by placement: 0 top-left, 1 top edge, 2 top-right, 3 right edge, 4 bottom-right,
     * 5 bottom edge, 6 bottom-left, 7 left edge. The clip is set to the full screen and left
     * there.
     */
    public static final void paintFrame(Graphics gc, int x, int y, int width, int height, boolean type) {
        gc.setClip(0, 0, Assets.getScreenWidth(), Assets.getScreenHeight());
        Sprite sprite = type ? frameSprites : altFrameSprites;
        int xx = 0, yy = 0;

        // round the size up to whole tiles
        for (; xx < width; xx += sprite.getWidth())
            ;
        // Rounds up to whole tiles. For example, width 100 with 16-pixel tiles gives xx = 112.
        for (; yy < height; yy += sprite.getHeight())
            ;

        // The filled box is shifted back by an eighth of a tile and enlarged by a quarter, so it
        // reaches past the left and top edges under the tiles.
        int boxWidth = xx + (sprite.getWidth() >> 2);
        int boxHeight = yy + (sprite.getHeight() >> 2);
        fillBox(gc, x - (sprite.getWidth() >> 3), y - (sprite.getHeight() >> 3), boxWidth, boxHeight, 0x116a07,
                0x6aa32b, 3);

        // Stops one tile short, then places the last tile flush with x + width. For width 100 and
        // 16-pixel tiles, the tiles land at 0 to 80, then at 84, overlapping the one before.
        for (xx = 0; xx < width - sprite.getWidth(); xx += sprite.getWidth()) {
            sprite.select(1, 0, true);
            sprite.draw(gc, xx + x, y);
            sprite.select(5, 0, true);
            sprite.draw(gc, xx + x, y + height);
        }
        sprite.select(1, 0, true);
        sprite.draw(gc, width + x - sprite.getWidth(), y);
        sprite.select(5, 0, true);
        sprite.draw(gc, width + x - sprite.getWidth(), y + height);

        yy = 0;
        sprite.select(7, 0, true);
        for (; yy < height - sprite.getHeight(); yy += sprite.getHeight()) {
            sprite.select(7, 0, true);
            sprite.draw(gc, x, yy + y);
            sprite.select(3, 0, true);
            sprite.draw(gc, x + width, yy + y);
        }
        sprite.select(7, 0, true);
        sprite.draw(gc, x, y + height - sprite.getHeight());
        sprite.select(3, 0, true);
        sprite.draw(gc, x + width, y + height - sprite.getHeight());

        // Corners are drawn last so they cover the ends of the edge tiles.
        sprite.select(0, 0, true);
        sprite.draw(gc, x, y);
        sprite.select(2, 0, true);
        sprite.draw(gc, x + width, y);
        sprite.select(4, 0, true);
        sprite.draw(gc, x + width, y + height);
        sprite.select(6, 0, true);
        sprite.draw(gc, x, y + height);
    }

    @Override
    protected final void layout(boolean keepLabel) {
        // pad defaults to 0 and is set to 39 for every state except 5; it is later doubled as a
        // side margin.
        if (active) {
            int pad = 0, textW = 0;
            if (state != 5)
                pad = 39;

            if (iconImage != null) {
                textW = iconImage.getWidth() + 16;
                iconImage.getHeight();
            }
            // If both an icon sprite and an icon image exist, the sprite's width wins.
            if (iconSprite != null)
                textW = iconSprite.getWidth() + 16;
            sidebarWidth = textW;

            if (headerImage != null) {
                headerHeight = headerImage.getHeight() - 40;
                // The header image is kept only if at least three text lines fit below it and the
                // panel. Otherwise, when the border strip is loaded, the strip height plus 10 is
                // used and the image is dropped.
                if (Assets.getScreenHeight() - (headerHeight + GameHelper.getPanelY()) < 0 + lineSpacing * 3) {
                    if (borderSprite != null) {
                        borderSprite.select(0, 0, true);
                        headerHeight = borderSprite.getHeight() + 10;
                        headerImage = null;
                    }
                } else
                    pad = 0;
            } else if (borderSprite != null) {
                borderSprite.select(0, 0, true);
                headerHeight = borderSprite.getHeight() + 20;
            }
            int availW = (useAltWidth) ? altWidth : width;

            // Without a new label, the previous labelLines are measured again.
            if (label != null)
                labelLines = new String[] { label };

            int ww = 0;
            boolean valid = false;
            if (labelLines != null) {
                for (int i = 0; i < labelLines.length; i++)
                    ww = Math.max(ww, textMeasure.stringWidth(labelLines[i]));
                valid = true;
                // Clearing label here lets the next layout reuse labelLines instead of rebuilding
                // them.
                if (!keepLabel)
                    label = null;
            }
            if (valid) {
                // Caps the widest line. For example, with availW 240, no icon, pad 39 and ww 200:
                // min(200, 146) + 16 = 162, and centring gives textOffset (240 - 162) >> 1 = 39.
                contentWidth = Math.min(ww, availW - textW - 16 - (pad << 1));
                contentWidth += 16;
                textW += contentWidth;
            } else
                contentWidth = 0;
            textOffset = 0;
            if ((alignFlags & 1) != 0)
                textOffset = ((availW - textW) >> 1);
        } else
            headerHeight = 0;
    }

    @Override
    public final int[] advance(int delta) {
        if (layerSprites != null) {
            // Moves 10 pixels per 1000 units of delta. For example, delta 100 subtracts 4096, one
            // pixel, which moves layer 2 two pixels and layer 4 half a pixel.
            scrollOffset -= ((delta * 10) << 12) / 1000;
            if (scrollOffset < -(Assets.getScreenWidth() << 12))
                scrollOffset += (Assets.getScreenWidth() << 12);

            // Advances every layer's animation, though paintBackground shows the animation only on
            // layer 1.
            for (int layer = 4; layer > -1; layer--)
                layerSprites[layer].advance(delta);
        }
        return super.advance(delta);
    }

    @Override
    protected final void paintPanel(Graphics gc, int x, int y, int width) {
        // Mirrors paintTop: nothing is drawn while the header image is shown and no key is
        // pressed.
        if ((headerImage != null) && (GameHelper.pressedKeys == 0))
            return;
        int lw = contentWidth;
        int rw = sidebarWidth;
        paintBar(gc, -2, x, y, rw, width);
        // The content goes right of the sidebar, 10 pixels higher, with its last argument 10
        // smaller.
        paintContent(gc, -2, x + rw, y - 10, lw, width - 10);
    }
}
