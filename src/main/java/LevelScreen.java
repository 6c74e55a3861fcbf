/*
 * Draws a level-select screen that shows one of nine levels at a time and slides sideways between
 * neighbours. Loading is staged through load(0), load(1) and load(2): sprites first, then strings,
 * then a layout table computed from both, so the stages must run in that order. update() runs a
 * two-state machine: READY reads arrow input and confirmation, and SCROLL moves a 12-bit
 * fixed-point offset until the incoming level is centred. paint() draws the current level shifted
 * by scrollOffset and, while a slide runs, the target level shifted by scrollRemaining, each with
 * an emblem, two captions and an 11-cell progress row taken from GameProgress.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelScreen extends BaseScreen
{

    private ShadowedFont    largeFont;
    private ShadowedFont    mediumFont;
    private ShadowedFont    smallFont;

    private int             largeHeight;
    private int             mediumHeight;
    /**
     * Phases of update(): SCROLL animates a slide between two levels, while READY waits for input
     * and draws the arrows.
     */
    private static final int  STATE_SCROLL = 0;

    private static final int  STATE_READY = 1;

    private int             phase            = STATE_READY;
    /**
     * selectedIndex is the level currently shown (0..8); targetIndex is the level being slid in,
     * and it equals selectedIndex when the screen is idle.
     */
    private int             selectedIndex;
    /**
     * scrollOffset and scrollRemaining are pixel offsets shifted left by 12 bits; the sign of
     * scrollRemaining also carries the slide direction, and it becomes zero when a slide ends.
     */
    private int             scrollOffset;
    private int             scrollRemaining;
    private int             targetIndex;
    private int             scrollDirection;
    /**
     * Static, so the last confirmed level survives when a new screen instance is created.
     */
    private static int      lastSelected     = 0;
    private GameProgress    progress;
    /**
     * Precomputed screen positions: 0..3 the frame rectangle, 4..5 the emblem, 6..9 the medium and
     * large caption positions, 10..11 the start of the cell row, 12..14 the arrows, and 15..16 the
     * caption x values of the incoming level.
     */
    private int[]           layout;
    /**
     * Entries 0..2 are captions chosen by level % 3; entries 3..11 are the numbered level names,
     * indexed by 3 + level.
     */
    private String[][]      texts;

    public LevelScreen(ShadowedFont large, ShadowedFont medium,
              ShadowedFont small, GameProgress progress)
    {
        largeFont = large;
        mediumFont = medium;
        smallFont = small;
        largeHeight = largeFont.getHeight();
        mediumHeight = mediumFont.getHeight();
        smallFont.getHeight();
        this.progress = progress;
        titleIndex = 85;
    }

    public final void load(int state)
    {
        if (state == 0)
        {
            // Sprites 0..2 are the cell states, 3..5 the emblems picked by level % 3 with level /
            // 3 as the frame, and 6 and 7 the left and right arrows.
            sprites = new Sprite[8];
            sprites[0] = new Sprite(ImageCache.getTile(196727, true), false);
            sprites[1] = new Sprite(ImageCache.getTile(196730, true), false);
            sprites[2] = new Sprite(ImageCache.getTile(196735, true), false);
            sprites[3] = new Sprite(ImageCache.getTile(196726, true), false);
            sprites[4] = new Sprite(ImageCache.getTile(196732, true), false);
            sprites[5] = new Sprite(ImageCache.getTile(196734, true), false);
            sprites[6] = new Sprite(ImageCache.getTile(196935, true), true);
            sprites[7] = new Sprite(ImageCache.getTile(196937, true), true);

        }
        else if (state == 1)
        {
            texts = new String[12][1];
            texts[0][0] = Assets.getString(82);
            texts[1][0] = Assets.getString(83);
            texts[2][0] = Assets.getString(84);
            texts[3][0] = "1. " + Assets.getString(153).toUpperCase();
            texts[4][0] = "2. " + Assets.getString(154).toUpperCase();
            texts[5][0] = "3. " + Assets.getString(155).toUpperCase();
            texts[6][0] = "4. " + Assets.getString(156).toUpperCase();
            texts[7][0] = "5. " + Assets.getString(157).toUpperCase();
            texts[8][0] = "6. " + Assets.getString(158).toUpperCase();
            texts[9][0] = "7. " + Assets.getString(159).toUpperCase();
            texts[10][0] = "8. " + Assets.getString(160).toUpperCase();
            texts[11][0] = "9. " + Assets.getString(161).toUpperCase();
            buildTitle();
        }
        else if (state == 2)
        {
            // This stage reads the sprites from stage 0 and the texts from stage 1, so running it
            // earlier fails on null arrays.
            layout = new int[17];
            // The frame height covers both captions, one cell row and three paddings.
            layout[3] = largeHeight + mediumHeight + sprites[0].getHeight() + padding * 3;
            int v1 = (layout[3] + sprites[3].getOffsetY());
            layout[4] = (width >> 1);
            layout[5] = (topOffset + sprites[3].getHeight() + ((availHeight - v1) / 2));
            // The frame starts 10 px left of the screen and is 20 px wider than it, so its side
            // edges stay off-screen.
            layout[0] = -10;
            layout[2] = width + 20;
            layout[1] = layout[5];
            // Check if goes out of y bounds, adjust accordingly
            if (layout[1] + layout[3] > height - GameHelper.getPanelY())
            {
                // The frame and the emblem both move up by the overflow plus one padding, so they
                // keep their positions relative to each other.
                int delta = ((layout[1] + layout[3]) - (height - GameHelper.getPanelY()));
                layout[1] -= delta+ padding;
                layout[5] -= delta+ padding;
            }
            // Captions are centred by halving the leftover width; for example, a 100 px name on a
            // 240 px screen starts at x 70.
            layout[8] = ((width - largeFont.stringWidth(texts[3 + selectedIndex][0])) / 2);
            layout[9] = layout[5] + padding;
            layout[6] = ((width - mediumFont.stringWidth(texts[0 + (
                      (selectedIndex % 3) + 0)][0])) / 2);
            layout[7] = layout[9] + largeHeight;

            // The incoming caption positions start equal to the current ones; refreshLabels()
            // recomputes them once a target is chosen.
            layout[16] = layout[8];
            layout[15] = layout[6];

            // Eleven cells with ten 4 px gaps give a row 11*w + 40 wide; with 16 px cells on a 240
            // px screen the row starts at (240 - 176 - 40) / 2 = 12, plus the sprite's x offset.
            layout[10] = (((width - (sprites[0].getWidth() * 11) - 40) / 2) + sprites[0].getOffsetX());
            layout[11] = layout[7] + mediumHeight + sprites[0].getOffsetY() + padding;
            layout[12] = (8 + sprites[6].getOffsetY());
            layout[13] = (width - 8 - sprites[6].getOffsetY());
            layout[14] = layout[9] + largeHeight;

            needsRebuild = true;
        }
    }

    /**
     * Recomputes the centred caption x values for both targetIndex and selectedIndex, because the
     * names of the two levels differ in width.
     */
    private void refreshLabels()
    {
        layout[16] = ((width - largeFont.stringWidth(texts[3 + (
                  targetIndex)][0])) / 2);
        layout[15] = ((width - mediumFont.stringWidth(texts[0
                  + (targetIndex % 3)][0])) / 2);
        layout[8] = ((width - largeFont.stringWidth(texts[3 + (
                  selectedIndex)][0])) / 2);
        layout[6] = ((width - mediumFont.stringWidth(texts[0
                  + (selectedIndex % 3)][0])) / 2);
    }

    /**
     * The start comes from progress.cursorRow, but in game mode 1 either the remembered
     * lastSelected is restored after a return to title (which clears the flag) or both indices
     * restart at 0.
     */
    public final void resetSelection()
    {
        selectedIndex = targetIndex = progress.cursorRow;

        if (GameMode.gameMode == 1)
        {
            if (Flags.goToTitle)
            {
                selectedIndex = lastSelected;
                Flags.goToTitle = false;
            }
            else
            {
                selectedIndex = 0;
                targetIndex = 0;
            }
        }
        // Must follow the index changes so that caption positions match the chosen level.
        refreshLabels();

    }

    /**
     * With a form open only button 1 is offered; otherwise buttons 0 and 5 are offered.
     */
    protected final void onRebuild()
    {
        GameHelper.clearTouchButtons();
        if (form != null)
        {
            GameHelper.addTouchButton(1, 0);
        }
        else
        {
            GameHelper.addTouchButton(0, 0);
            GameHelper.addTouchButton(5, 0);

        }
    }

    public final int update(int deltaTime)
    {
        super.update(deltaTime);
        if (form != null)
        {
            // While a form is shown it takes every update, and command 1 or input bit 16 closes
            // it; the level list does not move meanwhile.
            form.advance(deltaTime);
            if (command == 1 || (inputFlags & 16) != 0)
            {
                resetInput();
                dismissForm();
            }
        }
        else
        {
            switch (phase)
            {
            default:
                break;

            case STATE_SCROLL:

                // offsets are 12-bit fixed point
                if (scrollDirection == 1)
                {
                    // A step of 1638400 / 1000 per ms in 12-bit fixed point is 400 px per second;
                    // at 16 ms a frame both values move by 26214, so a 240 px slide (983040) takes
                    // about 38 frames.
                    scrollOffset -= deltaTime * 1638400 / 1000;
                    scrollRemaining -= deltaTime * 1638400 / 1000;
                    // Passing zero, or pressing the same arrow again, ends the slide at once.
                    if (scrollRemaining < 0 || (inputFlags & 2) != 0)
                    {
                        scrollRemaining = 0;
                        resetInput();
                    }
                }
                else
                {
                    scrollOffset += deltaTime * 1638400 / 1000;
                    scrollRemaining += deltaTime * 1638400 / 1000;
                    if (scrollRemaining > 0 || (inputFlags & 1) != 0)
                    {
                        scrollRemaining = 0;
                        resetInput();
                    }
                }
                // On completion the target becomes the current level, and its caption positions
                // are copied over so the next paint does not jump.
                if (scrollRemaining == 0)
                {
                    scrollOffset = 0;
                    selectedIndex = targetIndex;
                    layout[8] = layout[16];
                    layout[6] = layout[15];
                    phase = STATE_READY;
                }
                break;

            case STATE_READY:
                sprites[6].animate(deltaTime);
                sprites[7].animate(deltaTime);
                // Command 5 leaves this screen with result 8.
                if (command == 5)
                {
                    resetInput();
                    return 8;
                }
                if (command != 0 && (inputFlags & 16) == 0)
                {
                    if ((inputFlags & 2) != 0)
                    {
                        // Only levels 0..8 exist; at either end scrollRemaining stays zero and no
                        // slide starts.
                        if (targetIndex < 8)
                        {
                            targetIndex++;
                            scrollDirection = 1;
                            // The incoming level starts one screen width to the right (or to the
                            // left, for the negative value below) and slides to zero.
                            scrollRemaining = (width << 12);
                        }
                    }
                    else if ((inputFlags & 1) != 0
                              && targetIndex > 0)
                    {
                        targetIndex--;
                        scrollDirection = 0;
                        scrollRemaining = (-width << 12);
                    }
                    if (scrollRemaining != 0)
                    {
                        refreshLabels();
                        phase = STATE_SCROLL;
                        resetInput();
                    }
                    break;
                }
                // Reaching here confirms the shown level: it is stored in progress.cursorRow and
                // lastSelected, and if rowClaimed is false for it a message is shown and 0 keeps
                // this screen; otherwise 7 is returned.
                resetInput();
                progress.cursorRow = selectedIndex;
                lastSelected = selectedIndex;
                if (!progress.rowClaimed[progress.cursorRow])
                {
                    if (GameMode.gameMode == 1)
                    {
                        showMessage(Assets.getString(164));
                    }
                    else
                        showMessage(Assets.getString(163));
                    // Touch buttons are rebuilt for the message form just opened.
                    needsRebuild = true;
                    return 0;
                }
                return 7;
            }
        }
        return 0;
    }

    public final void paint(Graphics g)
    {
        body.paintBackground(g, 0, 0, width, height);

        // Drawing order matters: the frame, the outgoing level, the incoming level and the arrows
        // come first, then the header and the form on top, so sliding content never covers them.
        ScrollBackground.paintFrame(g, layout[0],
                  layout[1], layout[2],
                  layout[3], true);

        int xOffset = scrollOffset >> 12;
        // One emblem sprite is shared by every level with the same remainder, so its frame is set
        // right before each paint.
        sprites[3 + ((selectedIndex % 3) + 0)]
                  .setFrame(selectedIndex / 3);
        sprites[3 + ((selectedIndex % 3) + 0)].paint(g, layout[4]
                  + xOffset, layout[5]);

        largeFont.drawString(g, texts[3 + (
                  selectedIndex)][0], layout[8] + xOffset, layout[9],
                  20);
        mediumFont.drawString(g, texts[0
                  + ((selectedIndex % 3) + 0)][0], layout[6] + xOffset, layout[7],
                  20);

        int row = selectedIndex;
        int tx = 4 + sprites[0].getWidth();
        // The current row starts at the centred layout[10], as the incoming row below does.
        int cursor = layout[10] + xOffset;
        for (int col = 0; col < 11; col++)
        {
            // A filled cell whose value is 5 uses sprite 0, any other filled cell uses sprite 2,
            // and an empty cell uses sprite 1; cell values are addressed as row * 11 + col.
            if (progress.cellFilled[row][col])
            {
                if (progress.getCellValue(row * 11 + col) == 5)
                    sprites[0].paint(g, cursor, layout[11]);
                else
                    sprites[2].paint(g, cursor, layout[11]);
            }
            else
                sprites[1].paint(g, cursor, layout[11]);
            cursor += tx;
        }

        // During a slide the target level is drawn at scrollRemaining, which runs from ±width to 0
        // while scrollOffset runs from 0 to ∓width, so the two levels stay exactly one width
        // apart.
        if (scrollRemaining != 0)
        {
            xOffset = scrollRemaining >> 12;
            sprites[3 + ((targetIndex % 3) + 0)]
                      .setFrame(targetIndex / 3);
            sprites[3 + ((targetIndex % 3) + 0)].paint(g, layout[4]
                      + xOffset, layout[5]);

            largeFont.drawString(g, texts[3 + (
                      targetIndex)][0], layout[16] + xOffset, layout[9],
                      20);
            mediumFont.drawString(g, texts[0
                      + ((targetIndex % 3) + 0)][0], layout[15] + xOffset, layout[7],
                      20);
            row = targetIndex;
            tx = 4 + sprites[0].getWidth();
            cursor = layout[10] + xOffset;
            for (int col = 0; col < 11; col++)
            {
                if (progress.cellFilled[row][col])
                {
                    if (progress.getCellValue(row * 11 + col) == 5)
                        sprites[0].paint(g, cursor, layout[11]);
                    else
                        sprites[2].paint(g, cursor, layout[11]);
                }
                else
                    sprites[1].paint(g, cursor, layout[11]);
                cursor += tx;
            }
        }
        // Arrows show only when idle, and only toward a neighbour that exists.
        if (phase == STATE_READY)
        {
            if (selectedIndex > 0)
                sprites[6].paint(g, layout[12],
                          layout[14]);
            if (selectedIndex < 8)
                sprites[7].paint(g, layout[13],
                          layout[14]);
        }

        body.paintTop(g, 0, 0, width, body.headerHeight);
        body.paintPanel(g, (width - largeFont
                  .stringWidth(body.labelLines[0])) / 2, 0, body.headerHeight);
        if (form != null)
            form.paint(g);
    }

    public final void pointerEvent(int x, int y, int type)
    {
        super.pointerEvent(x, y, type);
        // The hit boxes are the arrow sprites' bounds, derived from their drawing anchors minus
        // the sprite offsets.
        int lx = layout[12] - sprites[6].getOffsetX();
        int rx = layout[13] - sprites[6].getOffsetX();
        int py = layout[14] - sprites[6].getOffsetY();
        int lw = sprites[6].getWidth();
        int lh = sprites[6].getHeight();
        int bits = 0;
        if (x > lx && x < lx + lw && py <= y && py + lh >= y)
            bits = 1;
        else if (rx <= x && rx + lw >= x && py <= y && py + lh >= y)
            bits = 2;
        // A press (type 0) sets bit 1 for the left arrow or bit 2 for the right one, and a release
        // (type 1) clears it, so update() sees a held arrow.
        if (type == 0)
            inputFlags |= bits;
        else if (type == 1)
            inputFlags &= ~bits;

    }

}
