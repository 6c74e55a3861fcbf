/*
 * Shows a picker of 21 items with a detail view. Load pass 3 builds one sprite per item, showing
 * its own tile if unlocked or a shared placeholder tile if not, and records the largest sprite
 * size. Pass 4 sets the fixed parts of the layout table. selectItem, which needs pass 4 to have
 * run, opens a text box for an item and places a hint marker over the sprite's regions. update and
 * paint then animate and draw that marker, but only for unlocked items. update returns 0x34 when
 * command 5 arrives and 0 otherwise.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends BaseScreen {
    private ShadowedFont titleFont;
    private ShadowedFont itemFont;
    private ShadowedFont hintFont;
    /**
     * Its iconUnlocked flags decide both the tile loaded for each item and whether the hint marker
     * runs.
     */
    private GameProgress unlockState;
    /**
     * The largest getSize() among the 21 item sprites; it sets the height of the item row above
     * the text box.
     */
    private int maxItemWidth;

    /**
     * Screen positions of the selected sprite's regions, shifted to where paint draws that sprite.
     */
    private int[] itemX;
    private int[] itemY;
    /**
     * Random index into itemX/itemY that gives the marker's current position.
     */
    private int hintIndex;
    private int itemCount;
    /**
     * Counts down only after the marker animation finishes; at 0 or below a new marker starts.
     */
    private int hintTimer;
    private int selectedIndex;
    private boolean hintShown;
    /**
     * [0] box x = margin * 2, [1] box top, [2] box width = width - margin * 4, [3] box height, [4]
     * horizontal centre, [5] top of the item row. For example, a width of 240 with margin 8 gives
     * 16, 208 and 120.
     */
    private int[] layout;


    // Item image resource IDs
    private static final int[] itemTextIds = {
            196797, 196780, 196794, 196819,
            196787, 196778, 196803, 196807,
            196802, 196812, 196806, 196817,
            196796, 196789, 196801, 196786,
            196798, 196781, 196804, 196783,
            196814
    };

    // Item title text resource IDs
    private static final int[] itemIconIds = {
            235, 236, 237, 238,
            239, 240, 241, 242,
            243, 244, 245, 246,
            247, 248, 249, 250,
            251, 252, 253, 254,
            255
    };

    // Item detail text resource IDs
    private static final int[] itemLabelIds = {
            256, 257, 258, 259, 260, 261, 262, 263,
            264, 265, 266, 267, 268, 269, 270, 271,
            272, 273, 274, 275, 276
    };

    public MenuScreen(ShadowedFont titleFont, ShadowedFont itemFont, ShadowedFont hintFont, GameProgress unlockState) {
        this.titleFont = titleFont;
        this.itemFont = itemFont;
        this.hintFont = hintFont;
        this.titleFont.getHeight();
        this.itemFont.getHeight();
        this.hintFont.getHeight();
        // Starting at -1 is harmless, because update and paint test hintShown before they index
        // iconUnlocked with this.
        this.selectedIndex = -1;
        this.unlockState = unlockState;
    }

    @Override
    public final void load(int pass) {
        if (pass == 3) {
            sprites = new Sprite[25];
            int[] textIds = itemTextIds;
            maxItemWidth = 0;

            for (int i = 0; i < 21; i++) {
                if (unlockState.iconUnlocked[i]) {
                    sprites[i] = new Sprite(ImageCache.getTile(textIds[i], true), false);
                }
                else {
                    sprites[i] = new Sprite(ImageCache.getTile(196828, true), false);
                }
                // The widest sprite across all 21 items, locked placeholders included, sets
                // maxItemWidth.
                if (maxItemWidth < sprites[i].getSize()) {
                    maxItemWidth = sprites[i].getSize();
                }
            }
            // Slot 23 is the hint marker animation and slot 24 the backdrop drawn behind unlocked
            // items.
            sprites[23] = new Sprite(ImageCache.getTile(196774, true), false);
            sprites[24] = new Sprite(ImageCache.getTile(196773, true), true);
        }
        else {
            if (pass == 4) {
                layout = new int[6];
                buildTitle();

                layout[0] = margin << 1;
                layout[2] = width - (margin << 2);
                layout[4] = width / 2;
            }
        }
    }

    @Override
    protected final void onRebuild() {
        GameHelper.addTouchButton(5, 0);
    }

    /**
     * index must be 0 to 20. The box starts maxItemWidth + padding below the row top and reaches
     * down to the panel less padding.
     */
    public final void selectItem(int index) {
        dismissForm();

        String title = Assets.getString(itemLabelIds[index]);
        Menu.layoutText(title, hintFont, layout[2]);


        layout[5] = topOffset;
        layout[1] = layout[5] + maxItemWidth + padding;
        layout[3] = Assets.getScreenHeight() - GameHelper.getPanelY() - layout[1] - padding;
        hintShown = true;
        showBox(title, layout[0], layout[1], layout[2], layout[3]);

        System.out.println("currentText " + index);

        Region[] points = sprites[index].getRegions();
        itemCount = points.length;
        itemX = null;
        itemY = null;
        itemX = new int[itemCount];
        itemY = new int[itemCount];

        // The same offsets paint uses for the sprite are added here, so the hint marker lands on
        // the drawn regions.
        for (int i = 0; i < itemCount; i++) {
            itemX[i] = points[i].x + layout[4];
            itemY[i] = points[i].y + layout[5] + maxItemWidth / 2;
        }

        selectedIndex = index;

        // Locked items get no marker.
        if (hintShown && unlockState.iconUnlocked[selectedIndex]) {
            startHint();
        }


        body.setTitle(Assets.getString(itemIconIds[index]), (Image) null, 3);
        body.resize(width, height, false);
        needsRebuild = true;
    }

    private void startHint() {
        if (itemCount > 0) {
            // With no regions nothing starts, which keeps hintIndex inside itemX.
            hintIndex = Geometry.random(itemCount);
            sprites[23].startAnimation(0, 1, true);
            hintTimer = 2000;
        }
    }

    @Override
    public final int update(int ticks) {
        super.update(ticks);

        if (hintShown && unlockState.iconUnlocked[selectedIndex]) {
            sprites[23].update(ticks);
            sprites[24].update(ticks);

            if (sprites[23].isFinished()) {
                // For example, with 50 ticks per frame, 2000 lasts 40 frames before the next
                // marker.
                hintTimer -= ticks;
                if (hintTimer <= 0) {
                    startHint();
                }
            }
        }

        if (command == 5) {
            // Command 5 is answered at once and form.advance is skipped for that tick.
            resetInput();
            return 0x34;
        } else {
            form.advance(ticks);
            return 0;
        }
    }

    @Override
    public final void paint(Graphics g) {
        body.paint(g);
        form.paint(g);

        if (hintShown) {
            // The band is 6 * padding tall and centred on the item's y. It reaches 10 pixels past
            // each screen edge so no side borders show.
            ScrollBackground.paintFrame(g, -10, layout[5] + maxItemWidth / 2 - padding * 3, width + 20, padding * 6, false);

            if (unlockState.iconUnlocked[selectedIndex]) {
                sprites[24].draw(g, layout[4], layout[5] + maxItemWidth / 2);
            }

            sprites[selectedIndex].draw(g, layout[4], layout[5] + maxItemWidth / 2);

            // The marker is drawn only while its animation runs.
            if (!sprites[23].isFinished() && unlockState.iconUnlocked[selectedIndex]) {
                sprites[23].draw(g, itemX[hintIndex], itemY[hintIndex]);
            }
        }
    }
}
