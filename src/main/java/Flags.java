/*
 * Shows the eleven level cells of the world picked in the shared GameProgress as a sliding strip
 * over an animated background, and lets the player scroll between cells and open one. Loading runs
 * as load(0), load(1), then load(2): sprites and background animations first, then labels and
 * title, then the layout table, which reads the sprites and labels made earlier. update() switches
 * between subState 0, which reads input, and 1, which slides toward targetCol; it returns 9 to
 * open the chosen cell, 10 to leave and 0 otherwise. paint() draws the background, the cell strip
 * and two copies of the info panel, one for selectedCol and one for targetCol, shifted by the
 * scroll so they slide past each other. pointerEvent() turns touches on the arrows into the same
 * input bits the keys set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The inherited sprites array holds the cell images in slots 0 to 10, the world background in slot
 * 19 and the shared widgets named below in the other slots.
 */
public final class Flags extends BaseScreen {

    private static final int SPR_LINK = 11;
    private static final int SPR_MASK = 12;
    private static final int SPR_BAR_BACK = 13;
    private static final int SPR_STAR_OFF = 14;
    private static final int SPR_STAR_1 = 15;
    private static final int SPR_STAR_2 = 16;
    private static final int SPR_STAR_3 = 17;
    private static final int SPR_EFFECT_1 = 18;
    private static final int SPR_ARROW_LEFT = 20;
    private static final int SPR_ARROW_RIGHT = 21;
    private static final int SPR_NUMBER_ON = 22;

    /**
     * Indexes into the positions table that load(2) fills; slot 18 has no constant.
     */
    private static final int POS_PANEL_X = 0;
    private static final int POS_PANEL_Y = 1;
    private static final int POS_PANEL_WIDTH = 2;
    private static final int POS_PANEL_HEIGHT = 3;
    private static final int POS_LST_MAIN_CX = 4;
    private static final int POS_LST_MAIN_CY = 5;
    private static final int POS_NUMBER_WIDTH = 6;
    private static final int POS_LBL_STR_CX = 7;
    private static final int POS_LBL_STR_LY = 8;
    private static final int POS_BAR_X = 9;
    private static final int POS_BAR_Y = 10;
    private static final int POS_STARS_X = 11;
    private static final int POS_STARS_Y = 12;
    private static final int POS_STAR_STEP = 13;
    private static final int POS_LST_MAIN_X = 14;
    private static final int POS_ARROW_LEFT_X = 15;
    private static final int POS_ARROW_RIGHT_X = 16;
    private static final int POS_ARROW_MAIN_Y = 17;
    private static final int POS_BAR_WIDTH = 19;
    private static final int POS_BAR_OFFSET = 20;

    /**
     * String ids of the world names, looked up by currentWorld in show(); the table has nine
     * entries, so currentWorld must stay within 0 to 8.
     */
    private static final int WORLD_NAME_IDS[] = {
        153, 154, 155,
        156, 157, 158,
        159, 160, 161
    };

    private GameProgress progress;
    /**
     * selectedCol is the column the strip and the first info panel are centred on; targetCol is
     * the column being scrolled to, and the two differ only while subState is 1.
     */
    private int selectedCol, targetCol;
    /**
     * Both offsets are fixed point with 12 fractional bits (4096 is one pixel); scrollDir 1 means
     * moving to a higher column and 0 to a lower one.
     */
    private int scrollOffset, scrollTargetOffset, scrollDir;
    /**
     * Set when the screen is left with command 5 while GameMode.gameMode is 1.
     */
    public static boolean goToTitle = false;
    /**
     * 0 is idle and reads input, 1 runs the scroll animation, and 2 falls back to 0 on the next
     * update.
     */
    private int subState = 0;
    private ShadowedFont titleFont, headerFont, labelFont;
    private int labelHeight, lineSpacing;
    private int currentWorld;

    /**
     * dynX and dynY place each background element, indexed by region index; dynAmpX, dynAmpY and
     * dynMoveSpeed hold the positions and speeds of the two drifting sprites of world type 0, all
     * in 12-bit fixed point except dynX and dynY.
     */
    private int[] dynX, dynY, dynAmpX, dynAmpY, dynMoveSpeed;
    /**
     * Number of copies of the background drawn side by side in paint().
     */
    private int dynRepeatCount;
    private int dynElementsCount;
    /**
     * Index of the one-shot animation now playing in world type 2 (5 or 23), or -1 while none
     * plays.
     */
    private int dynAnimIndex;
    private Sprite[] dynAnims;
    private int[] positions;
    private String[][] labels;

    public Flags(ShadowedFont titleFont, ShadowedFont headerFont, ShadowedFont labelFont, GameProgress progress) {
        this.titleFont = titleFont;
        this.headerFont = headerFont;
        this.labelFont = labelFont;

        this.titleFont.getHeight();
        labelHeight = this.headerFont.getHeight();
        lineSpacing = this.labelFont.getHeight();

        this.progress = progress;
        // Starting column and world come from progress; show() may replace both.
        selectedCol = targetCol = this.progress.cursorCol;
        currentWorld = this.progress.cursorRow;

        titleIndex = 153;
    }

    /**
     * Must be called with 0, 1 and 2 in that order: step 2 reads sprites[0] and the star, link and
     * mask sprites from step 0 and the labels from step 1, and would fail on null otherwise.
     */
    public final void load(int index) {
        // Sprites

        if (index == 0) {
            // Slots 0 to 22 cover the eleven cells, the background in slot 19 and the widget
            // constants.
            sprites = new Sprite[23];

            // Fills slots 0 to 10 and 19 and the dynAnims array before the widgets are added.
            buildItems();

            sprites[SPR_LINK] = new Sprite(ImageCache.getTile(196769, true), false);
            sprites[SPR_MASK] = new Sprite(ImageCache.getTile(196702, true), false);
            sprites[SPR_BAR_BACK] = new Sprite(ImageCache.getTile(196703, true), false);
            sprites[SPR_STAR_OFF] = new Sprite(ImageCache.getTile(196705, true), false);
            sprites[SPR_STAR_1] = new Sprite(ImageCache.getTile(196709, true), false);
            sprites[SPR_STAR_2] = new Sprite(ImageCache.getTile(196708, true), false);
            sprites[SPR_STAR_3] = new Sprite(ImageCache.getTile(196704, true), false);
            sprites[SPR_ARROW_LEFT] = new Sprite(ImageCache.getTile(196935, true), true);
            sprites[SPR_ARROW_RIGHT] = new Sprite(ImageCache.getTile(196937, true), true);
            sprites[SPR_NUMBER_ON] = new Sprite(ImageCache.getTile(196928, true), false);

            sprites[SPR_EFFECT_1] = new Sprite(ImageCache.getTile(196722, true), true);

            return;
        }

        // Labels

        if (index == 1) {
            buildLabels();

            buildTitle();

            return;
        }

        // Position
        if (index == 2) {
            // Slots 0 to 20, matching the POS_ constants.
            positions = new int[21];

            positions[POS_PANEL_X] = 16;
            positions[POS_PANEL_WIDTH] = width - 32;
            // The panel holds one header line and one row of stars, with three paddings.
            positions[POS_PANEL_HEIGHT] = labelHeight + sprites[SPR_STAR_1].getHeight() + padding * 3;
            // Panel plus cell strip plus a gap of four paddings, centred in availHeight below
            // topOffset; for example availHeight 200 and blockHeight 120 put the strip 40 pixels
            // below topOffset.
            int blockHeight = positions[POS_PANEL_HEIGHT] + sprites[0].getHeight() + (padding << 2);
            // The cell sprite's Y offset is added because drawing positions are anchor points:
            // pointerEvent subtracts the offset to get back the top edge.
            positions[POS_LST_MAIN_CY] = topOffset + (availHeight - blockHeight) / 2 + sprites[0].getOffsetY();
            positions[POS_LST_MAIN_CX] = width / 2;
            positions[POS_PANEL_Y] = positions[POS_LST_MAIN_CY] + sprites[0].getHeight() + (padding << 2);
            // Centres the selected column's label; update() recomputes it whenever a scroll ends.
            positions[POS_LBL_STR_CX] = (width - headerFont.stringWidth(labels[selectedCol][0])) / 2;
            positions[POS_LBL_STR_LY] = positions[POS_PANEL_Y] + padding;
            positions[POS_STAR_STEP] = sprites[SPR_STAR_1].getWidth() + 8;
            positions[POS_BAR_X] = positions[POS_PANEL_X] + 8;
            // Right-aligns the three stars by stepping back three star steps from the panel's
            // right edge.
            positions[POS_STARS_X] = positions[POS_PANEL_X] + positions[POS_PANEL_WIDTH] - positions[POS_STAR_STEP] * 3;
            positions[POS_STARS_Y] = positions[POS_LBL_STR_LY] + 8 + sprites[SPR_STAR_1].getOffsetY() + labelHeight;
            // Centres the bar on the star row, then raises it by one label line.
            positions[POS_BAR_Y] = positions[POS_STARS_Y] + (sprites[SPR_STAR_1].getHeight() - sprites[SPR_BAR_BACK].getHeight()) / 2 - lineSpacing;
            // The link sprite's width is the spacing between cells and drives every column offset
            // in paint() and update().
            positions[POS_NUMBER_WIDTH] = sprites[SPR_LINK].getWidth();
            positions[POS_ARROW_MAIN_Y] = positions[POS_LST_MAIN_CY];
            // Arrows sit one cell width left and right of the strip centre.
            positions[POS_ARROW_LEFT_X] = positions[POS_LST_MAIN_CX] - sprites[0].getWidth();
            positions[POS_ARROW_RIGHT_X] = positions[POS_LST_MAIN_CX] + sprites[0].getWidth();
            Region frames[] = sprites[SPR_MASK].getRegions();
            // The fill width comes from the mask's first region, and the offset centres that fill
            // inside the mask sprite.
            positions[POS_BAR_WIDTH] = frames[0].width;
            positions[POS_BAR_OFFSET] = (sprites[SPR_MASK].getWidth() - positions[POS_BAR_WIDTH]) / 2;

            // Needs POS_NUMBER_WIDTH, set just above.
            layoutItems();

            needsRebuild = true;
        }
    }

    /**
     * Picks one of four images for each of the eleven cells: unfilled, filled with value 5, filled
     * and last played (matching lastCol and lastRow), or any other filled cell. It then picks the
     * background sprite and its animations by currentWorld % 3; each dynAnims slot must match a
     * region index of sprite 19, since layoutItems() stores positions by that index and paint()
     * draws by it.
     */
    public final void buildItems() {
        for (int i = 0; i < 11; i++) {
            if (progress.cellFilled[currentWorld][i]) {
                // The flat cell index is currentWorld * 11 + i, so world 2 cell 3 reads value 25.
                if (progress.getCellValue(currentWorld * 11 + i) == 5) {
                    sprites[i] = new Sprite(ImageCache.getTile(196716, true), false);
                } else {
                    if (progress.lastCol == i && progress.lastRow == currentWorld) {
                        sprites[i] = new Sprite(ImageCache.getTile(196858, true), false);
                    } else {
                        sprites[i] = new Sprite(ImageCache.getTile(196728, true), false);
                    }
                }
            } else {
                sprites[i] = new Sprite(ImageCache.getTile(196729, true), false);
            }
        }

        int type = currentWorld % 3;
        if (type == 0) {
            sprites[19] = new Sprite(ImageCache.getTile(196771, true), false);

            dynAnims = new Sprite[8];

            dynAnims[1] = new Sprite(ImageCache.getTile(196847, true), true);
            // Copies share the tile, and setFrame starts them on different frames so identical
            // elements do not animate in step.
            dynAnims[3] = dynAnims[1].copy();
            dynAnims[5] = dynAnims[1].copy();

            dynAnims[3].setFrame(2);
            dynAnims[5].setFrame(3);

            dynAnims[0] = new Sprite(ImageCache.getTile(196840, true), true);
            dynAnims[2] = dynAnims[0].copy();
            dynAnims[4] = dynAnims[0].copy();

            dynAnims[6] = new Sprite(ImageCache.getTile(196844, true), true);
            dynAnims[7] = new Sprite(ImageCache.getTile(196838, true), true);

            return;
        }

        if (type == 1) {
            sprites[19] = new Sprite(ImageCache.getTile(196875, true), false);

            dynAnims = new Sprite[9];

            dynAnims[0] = new Sprite(ImageCache.getTile(196879, true), true);
            dynAnims[6] = dynAnims[0].copy();

            dynAnims[1] = new Sprite(ImageCache.getTile(196880, true), true);
            dynAnims[7] = new Sprite(ImageCache.getTile(196877, true), true);

            dynAnims[2] = new Sprite(ImageCache.getTile(196878, true), true);
            dynAnims[3] = dynAnims[2].copy();
            dynAnims[4] = dynAnims[2].copy();
            dynAnims[5] = dynAnims[2].copy();
            dynAnims[8] = dynAnims[2].copy();

            return;
        }

        if (type == 2) {
            sprites[19] = new Sprite(ImageCache.getTile(196849, true), false);

            // Slots 5 and 23 are the one-shot animations run by startRandomAnimation(); update()
            // and paint() skip them in their loops.
            dynAnims = new Sprite[27];

            dynAnims[0] = new Sprite(ImageCache.getTile(196867, true), true);
            dynAnims[3] = new Sprite(ImageCache.getTile(196864, true), true);

            dynAnims[5] = new Sprite(ImageCache.getTile(196850, true), false);
            dynAnims[24] = new Sprite(ImageCache.getTile(196866, true), true);

            dynAnims[1] = dynAnims[0].copy();
            dynAnims[1].setFrame(1);

            dynAnims[2] = dynAnims[0].copy();
            dynAnims[2].setFrame(2);

            dynAnims[7] = dynAnims[0].copy();
            dynAnims[7].setFrame(3);

            dynAnims[8] = dynAnims[0].copy();

            dynAnims[15] = dynAnims[0].copy();
            dynAnims[15].setFrame(1);

            dynAnims[16] = dynAnims[0].copy();
            dynAnims[16].setFrame(2);

            dynAnims[17] = dynAnims[0].copy();
            dynAnims[17].setFrame(3);

            dynAnims[18] = dynAnims[0].copy();

            dynAnims[19] = dynAnims[0].copy();
            dynAnims[19].setFrame(1);

            dynAnims[4] = dynAnims[3].copy();
            dynAnims[4].setFrame(1);

            dynAnims[6] = dynAnims[3].copy();
            dynAnims[6].setFrame(2);

            dynAnims[9] = dynAnims[3].copy();
            dynAnims[9].setFrame(3);

            dynAnims[10] = dynAnims[3].copy();

            dynAnims[11] = dynAnims[3].copy();
            dynAnims[11].setFrame(1);

            dynAnims[12] = dynAnims[3].copy();
            dynAnims[12].setFrame(2);

            dynAnims[13] = dynAnims[3].copy();
            dynAnims[13].setFrame(3);

            dynAnims[14] = dynAnims[3].copy();

            dynAnims[20] = dynAnims[3].copy();
            dynAnims[20].setFrame(1);

            dynAnims[21] = dynAnims[3].copy();

            dynAnims[22] = dynAnims[3].copy();

            dynAnims[23] = dynAnims[5].copy();

            dynAnims[25] = dynAnims[24].copy();
            dynAnims[26] = dynAnims[24].copy();
        }
    }

    /**
     * Rebuilds cell images and background for the current world; layoutItems() reads positions, so
     * load(2) must have run first.
     */
    public final void prepare() {
        buildItems();
        layoutItems();
    }

    private void buildLabels() {
        labels = new String[11][1];

        for (int i = 0; i < 11; i++) {
            // Builds the id-162 string, a space and the 1-based column number, so column 0 gets
            // number 1.
            labels[i][0] = new StringBuffer().append(Assets.getString(162)).append(" ").append(i + 1).toString();
        }
    }

    /**
     * Sets the background's fixed-point x and the element positions from sprite 19's regions, then
     * the start state of the world type's animations and the tiling count.
     */
    public final void layoutItems() {
        // Background
        if (sprites[19] != null) {
            // Half the screen minus half the selected column's offset: width 240, cell width 40
            // and selectedCol 3 give (120 - 60) << 12.
            positions[POS_LST_MAIN_X] = ((width / 2) - (positions[POS_NUMBER_WIDTH] * selectedCol) / 2) << 12;

            Region[] frames = sprites[19].getRegions();
            // One background element per region of sprite 19; region indexes must stay below this
            // count.
            dynElementsCount = frames.length;

            dynX = new int[dynElementsCount];
            dynY = new int[dynElementsCount];

            for (int i = 0; i < dynElementsCount; i++) {
                int index = frames[i].index;

                dynX[index] = frames[i].x;
                // Y is shifted by half the screen height because paint() draws the background at
                // height / 2.
                dynY[index] = frames[i].y + height / 2;
            }

            if (currentWorld % 3 == 0) {
                dynAmpX = new int[2];
                dynAmpY = new int[2];
                dynMoveSpeed = new int[2];

                dynAmpX[0] = dynAmpX[1] = -100 << 12 + positions[POS_LST_MAIN_X];

                // Start heights are half the height plus half the width, the second 10 pixels
                // lower; height 320 and width 240 give 280 and 290 before the shift.
                dynAmpY[0] = height / 2 + width / 2;
                dynAmpY[1] = dynAmpY[0] + 10;
                dynAmpY[0] <<= 12;
                dynAmpY[1] <<= 12;

                // 163840 is 40 pixels per second and 122880 is 30 pixels per second in 12-bit
                // fixed point; vertical speed is half of each.
                dynMoveSpeed[0] = 2560 * 64;
                dynMoveSpeed[1] = 2560 * 48;
            } else if (currentWorld % 3 == 2) {
                startRandomAnimation();
            }

            // One copy per strip length of eleven cells, plus two, plus one for a remainder: a
            // 500-pixel background with 40-pixel cells gives 500 / 440 = 1, then 3, then 4 because
            // 60 remains.
            dynRepeatCount = sprites[19].getWidth() / (positions[POS_NUMBER_WIDTH] * 11) + 2;
            if (sprites[19].getWidth() % (positions[POS_NUMBER_WIDTH] * 11) > 0) {
                dynRepeatCount++;
            }
        }
    }

    /**
     * Chooses slot 23 when the roll is below 50 and slot 5 otherwise, then starts it.
     */
    private void startRandomAnimation() {
        int rand = Geometry.random(100);

        dynAnimIndex = 5;
        if (rand < 50) {
            dynAnimIndex = 23;
        }

        dynAnims[dynAnimIndex].start(0, 1, true);
    }

    /**
     * While a message form is up, only button 1 is offered, which update() treats as dismiss;
     * otherwise buttons 0 and 5, which update() treats as confirm and leave.
     */
    protected final void onRebuild() {
        GameHelper.clearTouchButtons();

        if (form != null) {
            GameHelper.addTouchButton(1, 0);

            return;
        }

        GameHelper.addTouchButton(0, 0);
        GameHelper.addTouchButton(5, 0);
    }

    /**
     * Returns 0 to stay, 9 after storing a confirmed column in progress.cursorCol, and 10 to
     * leave; while a form is shown, only dismissing it is handled.
     */
    public final int update(int ms) {
        super.update(ms);

        if (form != null) {
            form.advance(ms);

            // Command 1 or input bit 0x10 closes the message.
            if ((command == 1) || ((inputFlags & 0x10) != 0)) {
                resetInput();

                dismissForm();
            }

            return 0;
        }

        // World type 0 advances every background element plus the two drifting sprites in slots 6
        // and 7.
        if (currentWorld % 3 == 0) {
            for (int i = 0; i < dynElementsCount; i++) {
                dynAnims[i].advance(ms);
            }

            for (int i = 0; i < 2; i++) {
                dynAnims[i + 6].advance(ms);

                // X gains speed * ms / 1000 and y loses half as much: speed 163840 and ms 50 move
                // 2 pixels right and 1 pixel up.
                dynAmpX[i] += dynMoveSpeed[i] * ms / 1000;
                dynAmpY[i] -= dynMoveSpeed[i] * ms / 2000;

                // Past the right edge a sprite wraps to the left and goes back to its starting
                // height.
                if (dynAmpX[i] > width << 12) {
                    dynAmpX[i] = -100 << 12;

                    dynAmpY[i] = height / 2 + width / 2 + (i * 10) << 12;
                }
            }
        } else if (currentWorld % 3 == 1) {
            for (int i = 0; i < dynElementsCount; i++) {
                dynAnims[i].advance(ms);
            }
        } else if (currentWorld % 3 == 2) {
            // Slots 5 and 23 advance only while chosen as the one-shot below.
            for (int i = 0; i < dynElementsCount; i++) {
                if (i == 5 || i == 23) {
                    continue;
                }

                dynAnims[i].advance(ms);
            }

            // A one-shot plays until it finishes; afterwards each frame a roll below 10 out of
            // 1000 starts another.
            if (dynAnimIndex > -1) {
                dynAnims[dynAnimIndex].advance(ms);

                if (dynAnims[dynAnimIndex].isFinished()) {
                    dynAnimIndex = -1;
                }
            } else {
                if (Geometry.random(1000) < 10) {
                    startRandomAnimation();
                }
            }
        }

        switch (subState) {
            case 0: {
                sprites[SPR_EFFECT_1].advance(ms);
                sprites[SPR_ARROW_LEFT].advance(ms);
                sprites[SPR_ARROW_RIGHT].advance(ms);

                // Command 5 leaves the screen; in gameMode 1 it also asks to return to the title.
                if (command == 5) {
                    if (GameMode.gameMode == 1) {
                        goToTitle = true;
                    }

                    resetInput();

                    return 10;
                }

                // Any command except 0 without bit 0x10 is a move: bit 2 steps right and bit 1
                // steps left, the same bits pointerEvent sets for the arrows. Command 0 or bit
                // 0x10 confirms.
                if (!(command == 0 || (inputFlags & 0x10) != 0)) {
                    if ((inputFlags & 2) != 0) {
                        if (targetCol < 10) {
                            targetCol++;

                            scrollDir = 1;
                            // One cell width in fixed point, positive for right and negative for
                            // left; state 1 brings it back to zero.
                            scrollTargetOffset = positions[POS_NUMBER_WIDTH] << 12;
                        }
                    } else {
                        if ((inputFlags & 1) != 0) {
                            if (targetCol > 0) {
                                targetCol--;

                                scrollDir = 0;
                                scrollTargetOffset = -positions[POS_NUMBER_WIDTH] << 12;
                            }
                        }
                    }

                    // At column 0 or 10 no step is taken, the offset stays 0 and the state stays
                    // idle.
                    if (scrollTargetOffset != 0) {
                        subState = 1;

                        resetInput();
                    }

                    break;
                }

                resetInput();

                // An unfilled cell cannot be opened: a mode-dependent message is shown and the
                // screen stays.
                if (!progress.cellFilled[currentWorld][selectedCol]) {
                    if (GameMode.gameMode == 1) {
                        showMessage(Assets.getString(152));
                    } else {
                        showMessage(Assets.getString(151));
                    }
                    needsRebuild = true;

                    return 0;
                }

                progress.cursorCol = selectedCol;

                return 9;
            }
            case 1: {
                // 1228800 is 300 pixels per second in fixed point; with ms 40 each frame moves 12
                // pixels, so a 40-pixel cell takes four frames.
                int speed = 3 * 4096 * 100;
                int lastOffset = scrollTargetOffset;

                if (scrollDir == 1) {
                    scrollOffset -= speed * ms / 1000;
                    scrollTargetOffset -= speed * ms / 1000;

                    // Passing zero, or pressing right again mid-scroll, snaps the offset to 0 and
                    // ends the scroll.
                    if ((scrollTargetOffset < 0) || (inputFlags & 2) != 0) {
                        scrollTargetOffset = 0;

                        resetInput();
                    }

                    // The drifting sprites move with the strip so they keep their place over the
                    // background.
                    if (currentWorld % 3 == 0) {
                        for (int i = 0; i < 2; i++) {
                            dynAmpX[i] -= speed * ms / 1000;
                        }
                    }
                } else {
                    scrollOffset += speed * ms / 1000;
                    scrollTargetOffset += speed * ms / 1000;

                    if ((scrollTargetOffset > 0) || (inputFlags & 1) != 0) {
                        scrollTargetOffset = 0;

                        resetInput();
                    }

                    if (currentWorld % 3 == 0) {
                        for (int i = 0; i < 2; i++) {
                            dynAmpX[i] += speed * ms / 1000;
                        }
                    }
                }

                // The background moves by half the strip's change for a parallax effect: a drop of
                // 49152 moves it 24576, which is 6 pixels.
                int d = (scrollTargetOffset - lastOffset);
                positions[POS_LST_MAIN_X] += d / 2;

                // At zero the target becomes the selection, and the label is centred for its text
                // width.
                if (scrollTargetOffset == 0) {
                    scrollOffset = 0;
                    selectedCol = targetCol;
                    subState = 0;
                    positions[POS_LBL_STR_CX] = (width - headerFont.stringWidth(labels[selectedCol][0])) / 2;
                }

                break;
            }
            case 2: {
                subState = 0;

                break;
            }
        }

        return 0;
    }

    public final void paint(Graphics g) {
        // Background
        g.setClip(0, 0, width, height);

        if (currentWorld % 3 == 0) {
            // A two-colour fill chosen by world type.
            Menu.fillBox(g, 0, 0, width, height, 0x707A4E, 0x93715C, 3);
        } else {
            if (currentWorld % 3 == 1) {
                Menu.fillBox(g, 0, 0, width, height, 0x869275, 0xC3BA81, 3);
            } else {
                Menu.fillBox(g, 0, 0, width, height, 0x74A9FC, 0x4C6CA0, 3);
            }
        }

        // Background copies are drawn every 320 pixels, shifted by the fixed-point x converted to
        // pixels.
        for (int i = 0; i < dynRepeatCount; i++) {
            int dX = i * 320;

            int deltaX = positions[POS_LST_MAIN_X] >> 12;

            if (currentWorld % 3 == 0) {
                sprites[19].draw(g, deltaX + dX, height / 2);

                for (int j = 0; j < dynElementsCount; j++) {
                    dynAnims[j].draw(g, dynX[j] + deltaX + dX, dynY[j]);
                }
            } else if (currentWorld % 3 == 1) {
                sprites[19].draw(g, deltaX + dX, height / 2);

                for (int j = 0; j < dynElementsCount; j++) {
                    dynAnims[j].draw(g, dynX[j] + deltaX + dX, dynY[j]);
                }
            } else if (currentWorld % 3 == 2) {
                // World type 2 draws its elements behind the background sprite and the one-shot in
                // front; the other types draw the background first.
                for (int j = 0; j < dynElementsCount; j++) {
                    if (j == 5 || j == 23) {
                        continue;
                    }

                    dynAnims[j].draw(g, dynX[j] + deltaX + dX, dynY[j]);
                }

                sprites[19].draw(g, deltaX + dX, height / 2);

                if (dynAnimIndex > -1) {
                    dynAnims[dynAnimIndex].draw(g, dynX[dynAnimIndex] + deltaX + dX, dynY[dynAnimIndex]);
                }
            }
        }

        // The drifting sprites are drawn over the tiled background, slot 7 before slot 6.
        if (currentWorld % 3 == 0) {
            dynAnims[7].draw(g, dynAmpX[1] >> 12, dynAmpY[1] >> 12);
            dynAnims[6].draw(g, dynAmpX[0] >> 12, dynAmpY[0] >> 12);
        }

        // Header bar, with the title centred on its width in titleFont.
        body.paintTop(g, 0, 0, width, body.headerHeight);
        body.paintPanel(g, width / 2 - titleFont.stringWidth(body.labelLines[0]) / 2, 0, body.headerHeight);

        if (subState == 0) {
            // Cursor
            sprites[SPR_EFFECT_1].draw(g, positions[POS_LST_MAIN_CX], positions[POS_LST_MAIN_CY]);
        }

        // Levels
        int animOffset = scrollOffset >> 12;
        // Each cell sits at centre + width * (i - selectedCol) + animOffset: centre 120, width 40,
        // selectedCol 3, i 5 and animOffset -8 give 192.
        int offsetX = 0;

        // Ten links join the eleven cells, drawn first so the cells cover their ends.
        for (int i = 0; i < 10; i++) {
            offsetX = positions[POS_LST_MAIN_CX] + positions[POS_NUMBER_WIDTH] * i - positions[POS_NUMBER_WIDTH] * selectedCol + animOffset;

            // Cells fully off screen are not drawn; the check uses the cell sprite's width.
            if (offsetX < width && offsetX + sprites[0].getWidth() > 0) {
                sprites[SPR_LINK].draw(g, offsetX, positions[POS_LST_MAIN_CY]);
            }
        }

        for (int i = 0; i < 11; i++) {
            offsetX = positions[POS_LST_MAIN_CX] + positions[POS_NUMBER_WIDTH] * i - positions[POS_NUMBER_WIDTH] * selectedCol + animOffset;

            if (offsetX < width && offsetX + sprites[0].getWidth() > 0) {
                sprites[i].draw(g, offsetX, positions[POS_LST_MAIN_CY]);
            }

            int data = currentWorld * 11 + i;

            // The number overlay is drawn for each cell that has level data, without the
            // visibility check.
            if (Game.hasLevelData(data)) {
                sprites[SPR_NUMBER_ON].draw(g, offsetX, positions[POS_LST_MAIN_CY]);
            }
        }

        // Info panel
        int listX = animOffset;
        // The panel slides a full screen width per cell width of scroll: animOffset -20, width 240
        // and cell 40 give -120.
        int listY = (listX * width) / positions[POS_NUMBER_WIDTH];

        // This first panel shows selectedCol and slides out; the second, below, shows targetCol
        // and slides in. While idle both sit at offset 0 on the same column.
        ScrollBackground.paintFrame(g, positions[POS_PANEL_X] + listY, positions[POS_PANEL_Y], positions[POS_PANEL_WIDTH], positions[POS_PANEL_HEIGHT], true);
        headerFont.drawString(g, labels[selectedCol][0], positions[POS_LBL_STR_CX] + listY, positions[POS_LBL_STR_LY], Graphics.TOP | Graphics.LEFT);
        int cellValue = currentWorld * 11 + selectedCol;
        int flag;

        // Star j is lit only when bit 1 << j of the cell's data is set.
        for (int j = 0; j < 3; j++) {
            // Stars
            if ((progress.cellData[cellValue] & 1) != 0 && j == 0) {
                flag = SPR_STAR_1;
            } else {
                if ((progress.cellData[cellValue] & 2) != 0 && j == 1) {
                    flag = SPR_STAR_2;
                } else {
                    if ((progress.cellData[cellValue] & 4) != 0 && j == 2) {
                        flag = SPR_STAR_3;
                    } else {
                        flag = SPR_STAR_OFF;
                    }
                }
            }

            sprites[flag].draw(g, positions[POS_STARS_X] + positions[POS_STAR_STEP] * j + listY, positions[POS_STARS_Y]);
        }

        sprites[SPR_BAR_BACK].draw(g, positions[POS_BAR_X] + listY, positions[POS_BAR_Y]);

        // Progress bar: four fifths follow the count, each star adds half a fifth
        int barStep = positions[POS_BAR_WIDTH] / 5;
        // Four of the five steps follow the count.
        int barFull = barStep << 2;
        // Count over segment length times 100: a 100-pixel bar (step 20, full 80) with count 150
        // and length 3 gives 150 * 80 / 300 = 40.
        int barWidth = progress.cellCounts[currentWorld][selectedCol] * barFull / (RouteTables.segmentLengths[cellValue] * 100);

        // Each of the first two stars adds half a step, 10 pixels in that example.
        if ((progress.cellData[cellValue] & 1) != 0) {
            barWidth += barStep / 2;
        }

        if ((progress.cellData[cellValue] & 2) != 0) {
            barWidth += barStep / 2;
        }

        // Without the third star, a bar reaching five steps loses half a step, so 80 + 10 + 10 =
        // 100 becomes 90.
        if ((progress.cellData[cellValue] & 4) == 0 && barWidth >= barStep * 5) {
            barWidth -= barStep / 2;
        }

        if (barWidth > 0) {
            // Clipping to barWidth from the fill's left edge shows only the filled part of the
            // mask.
            g.setClip(positions[POS_BAR_X] + positions[POS_BAR_OFFSET] + listY, positions[POS_BAR_Y], barWidth, height);

            sprites[SPR_MASK].draw(g, positions[POS_BAR_X] + listY, positions[POS_BAR_Y]);
        }

        // The second panel follows the remaining target offset, so it arrives at 0 as the scroll
        // ends.
        listX = scrollTargetOffset >> 12;
        listY = (listX * width) / positions[POS_NUMBER_WIDTH];

        ScrollBackground.paintFrame(g, positions[POS_PANEL_X] + listY, positions[POS_PANEL_Y], positions[POS_PANEL_WIDTH], positions[POS_PANEL_HEIGHT], true);
        headerFont.drawString(g, labels[targetCol][0], positions[POS_LBL_STR_CX] + listY, positions[POS_LBL_STR_LY], Graphics.TOP | Graphics.LEFT);
        cellValue = currentWorld * 11 + targetCol;

        for (int j = 0; j < 3; j++) {
            // Stars
            if ((progress.cellData[cellValue] & 1) != 0 && j == 0) {
                flag = SPR_STAR_1;
            } else {
                if ((progress.cellData[cellValue] & 2) != 0 && j == 1) {
                    flag = SPR_STAR_2;
                } else {
                    if ((progress.cellData[cellValue] & 4) != 0 && j == 2) {
                        flag = SPR_STAR_3;
                    } else {
                        flag = SPR_STAR_OFF;
                    }
                }
            }

            sprites[flag].draw(g, positions[POS_STARS_X] + positions[POS_STAR_STEP] * j + listY, positions[POS_STARS_Y]);
        }

        sprites[SPR_BAR_BACK].draw(g, positions[POS_BAR_X] + listY, positions[POS_BAR_Y]);

        barWidth = progress.cellCounts[currentWorld][targetCol] * barFull / (RouteTables.segmentLengths[cellValue] * 100);

        if ((progress.cellData[cellValue] & 1) != 0) {
            barWidth += barStep / 2;
        }

        if ((progress.cellData[cellValue] & 2) != 0) {
            barWidth += barStep / 2;
        }

        if ((progress.cellData[cellValue] & 4) == 0 && barWidth >= barStep * 5) {
            barWidth -= barStep / 2;
        }

        if (barWidth > 0) {
            g.setClip(positions[POS_BAR_X] + positions[POS_BAR_OFFSET] + listY, positions[POS_BAR_Y], barWidth, height);

            sprites[SPR_MASK].draw(g, positions[POS_BAR_X] + listY, positions[POS_BAR_Y]);
        }

        // Arrows
        if (subState == 0) {
            // Restores the full clip after the bar clipping; arrows show only while idle and are
            // hidden at column 0 or 10.
            g.setClip(0, 0, width, height);

            if (selectedCol > 0) {
                sprites[SPR_ARROW_LEFT].draw(g, positions[POS_ARROW_LEFT_X], positions[POS_ARROW_MAIN_Y]);
            }

            if (selectedCol < 10) {
                sprites[SPR_ARROW_RIGHT].draw(g, positions[POS_ARROW_RIGHT_X], positions[POS_ARROW_MAIN_Y]);
            }
        }

        // The message form is drawn last, on top of everything.
        if (form != null) {
            form.paint(g);
        }
    }

    /**
     * Reloads the world from progress.cursorRow and, when asked, picks the start column, then
     * rebuilds labels and title.
     */
    public final void show(boolean loadLabels) {
        currentWorld = progress.cursorRow;

        if (loadLabels) {
            // Select cursor

            int i = 0;

            // Finds the first filled cell; i ends at 11 when none is filled.
            while (i < 11) {
                if (progress.cellFilled[currentWorld][i]) {
                    break;
                }

                i++;
            }

            if (GameMode.gameMode == 1) {
                targetCol = selectedCol = 0;
            } else {
                // Outside gameMode 1 the saved column is kept only for the last played world when
                // it has a filled cell; otherwise column 0.
                if (!(currentWorld == progress.lastRow && i != 11)) {
                    targetCol = selectedCol = 0;
                } else {
                    selectedCol = targetCol = progress.cursorCol;
                }
            }
        }

        clearText();

        buildLabels();

        String worldName = Assets.getString(WORLD_NAME_IDS[currentWorld]).toUpperCase();
        // Prefixes the upper-cased name with the 1-based world number, so row 0 gives "1 . " and
        // the name.
        worldName = new StringBuffer().append(progress.cursorRow + 1).append(" . ").append(worldName).toString();
        body.setTitle(worldName, (Image) null, 3);
        body.resize(width, height, false);
    }

    /**
     * Hit-tests both arrows, turning drawing points back into top-left corners by subtracting the
     * sprite offsets.
     */
    public final void pointerEvent(int x, int y, int action) {
        super.pointerEvent(x, y, action);

        // check arrows

        int cursorMask = 0;

        int arrowLeftX = positions[POS_ARROW_LEFT_X] - sprites[SPR_ARROW_LEFT].getOffsetX();
        int arrowRightX = positions[POS_ARROW_RIGHT_X] - sprites[SPR_ARROW_LEFT].getOffsetX();
        int arrowY = positions[POS_ARROW_MAIN_Y] - sprites[SPR_ARROW_LEFT].getOffsetY();
        int arrowWidth = sprites[SPR_ARROW_LEFT].getWidth();
        int arrowHeight = sprites[SPR_ARROW_LEFT].getHeight();

        if (x > arrowLeftX && x < arrowLeftX + arrowWidth && arrowY <= y && arrowY + arrowHeight >= y) {
            cursorMask = 1;
        } else {
            if (arrowRightX <= x && arrowRightX + arrowWidth >= x && arrowY <= y && arrowY + arrowHeight >= y) {
                cursorMask = 2;
            }
        }

        // Action 0 sets the bit for the arrow under the touch and action 1 clears it; touches
        // elsewhere give mask 0 and change nothing.
        if (action == 0) {
            inputFlags |= cursorMask;

            return;
        }

        if (action == 1) {
            inputFlags &= ~cursorMask;
        }
    }

}
