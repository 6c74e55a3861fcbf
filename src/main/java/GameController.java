/*
 * Routes key, touch and tilt input into one shared bit set, inputFlags, and steps the game each
 * frame, turning its results into return codes. It paints the game between two 85-pixel side touch
 * strips and shows one-off stage dialogs and text hints. init must run first: it loads images and
 * HUD sprites and restores progress from record "c", which saveProgress writes in the same layout.
 * While menuActive is set, handleKey, handlePointer, update and render all go to the dialog
 * instead of the game, and closing the dialog marks levelCompleted[currentStage]. Mode 50 is the
 * playable race, 62 ends on a select press, and 57 is set up and painted like 50 but not stepped.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameController {
    /**
     * Screen mode; the code acts on 50, 57 and 62, and for any other value update returns 0 and
     * render draws no game.
     */
    public static int   mode;
    /**
     * While true, every input, update and render call goes to menu instead of the game; showDialog
     * sets it and handleKey clears it.
     */
    public static boolean menuActive;
    /**
     * The single dialog that showDialog fills; init builds it.
     */
    private static ScrollBackground menu;
    private static Menu optionActionMenu;
    /**
     * Stage icons in the slots openStage picks; handleMenuEvent event 2 allocates 11 slots, and
     * openStage refills them.
     */
    private static Sprite[] sprites;
    private static int hintStage;
    private static Sprite buttonLeftUp;
    public static Sprite buttonRightUp;
    /**
     * Stage whose dialog or hint is current; handleKey marks this stage completed when the dialog
     * closes.
     */
    public static int currentStage;

    /**
     * Shows a stage's one-time dialog with text from stringIds[stage]: stages 3 and 16–20 keep
     * subTitle as heading, 21 and 23–26 drop it, any other stage has no icon. Stage 24 uses
     * sprites[9] and 25 uses sprites[8]. E.g. openStage(title, 17) shows sprites[2] with string
     * 177.
     */
    public static void openStage(String subTitle, int stage) {
        String str = Assets.getString(stringIds[stage]);
        // The icons are rebuilt on each call, so sprites must already be allocated.
        sprites[0] = new Sprite(ImageCache.getTile(196921, true), false);
        sprites[1] = new Sprite(ImageCache.getTile(196673, true), false);
        sprites[2] = new Sprite(ImageCache.getTile(196679, true), false);
        sprites[3] = new Sprite(ImageCache.getTile(196682, true), false);
        sprites[4] = new Sprite(ImageCache.getTile(196681, true), false);
        sprites[5] = new Sprite(ImageCache.getTile(196678, true), false);
        sprites[6] = new Sprite(ImageCache.getTile(196707, true), true);
        sprites[7] = new Sprite(ImageCache.getTile(196711, true), true);
        sprites[8] = new Sprite(ImageCache.getTile(196698, true), true);
        sprites[9] = new Sprite(ImageCache.getTile(196699, true), true);
        sprites[10] = new Sprite(ImageCache.getTile(196712, true), true);

        switch (stage) {
            case 3:
                showDialog(subTitle, sprites[0], str);
                break;
            case 16:
                showDialog(subTitle, sprites[1], str);
                break;
            case 17:
                showDialog(subTitle, sprites[2], str);
                break;
            case 18:
                showDialog(subTitle, sprites[3], str);
                break;
            case 19:
                showDialog(subTitle, sprites[4], str);
                break;
            case 20:
                showDialog(subTitle, sprites[5], str);
                break;
            case 21:
                showDialog(null, sprites[6], str);
                break;
            case 23:
                showDialog(null, sprites[7], str);
                break;
            case 24:
                showDialog(null, sprites[9], str);
                break;
            case 25:
                showDialog(null, sprites[8], str);
                break;
            case 26:
                showDialog(null, sprites[10], str);
                break;
            default:
                showDialog(null, null, str);
                break;
        }
        currentStage = stage;
    }

    /**
     * Flags a hint message without opening a dialog; hintStage keeps the stage so render can
     * pick messages[hintStage - 4], which limits stage to 4..6.
     */
    private static void setStage(int stage) {
        currentStage = stage;
        hintStage = stage;
        messageShown = true;
    }

    /**
     * Action 0 sets bits and action 1 clears them for a key translated by Assets.mapKey; action 3
     * carries a raw code compared without mapKey: 1 closes the dialog, 9 requests pause and 14
     * selects. In mode 50 mapped keys 50, 52, 53, 54 and 56 drive bits 4, 1, 0x10, 2 and 8; update
     * reads bit 1 as left and bit 2 as right.
     */
    public static void handleKey(int keyCode, int action) {
        if (menuActive) {
            timeAccumulator = 0;
            // The dialog closes on command 1 or an action-0 key mapping to 53; any other input
            // goes to the dialog itself.
            if ((action == 3) && (keyCode == 1) || ((action == 0) && (Assets.mapKey(keyCode) == 53))) {
                menuActive = false;
                // Marking the stage done keeps setMode and update from opening the same stage
                // dialog again.
                levelCompleted[currentStage] = true;
                // Re-registers the touch buttons for the current mode and waiting state.
                resetHud();
                // A key or touch let go while the dialog showed never reached the release below.
                inputFlags = 0;
                return;
            }
            menu.handleKey(keyCode, action);
            return;
        }
        switch (mode) {
            case 50:
                if (action == 3) {
                    // Bit 0x40 is a pause request that update consumes.
                    if (keyCode == 9)
                        inputFlags |= 0x40;
                    else if (keyCode == 14)
                        if (waitingForInput)
                            selectRequested = true;
                }

                if (action == 0) {
                    int keyCodeMapped;
                    // A mapped 53 while waiting asks update to treat the frame as finished and
                    // also sets bit 0x10 below.
                    if (((keyCodeMapped = Assets.mapKey(keyCode)) == 53) && (waitingForInput))
                        selectRequested = true;
                    switch (keyCodeMapped) {
                        case 50:
                            inputFlags |= 4;
                            break;
                        case 52:
                            inputFlags |= 1;
                            break;
                        case 53:
                            inputFlags |= 0x10;
                            break;
                        case 54:
                            inputFlags |= 2;
                            break;
                        case 56:
                            inputFlags |= 8;
                    }
                }
                // Each mask is the complement of the bit its press set, so only that bit clears;
                // e.g. flags 0x07 with key 50 released become 0x07 & ~4 = 0x03.
                if (action == 1) {
                    switch (Assets.mapKey(keyCode)) {
                        case 50:
                            inputFlags &= -5;
                            break;
                        case 52:
                            inputFlags &= -2;
                            break;
                        case 53:
                            inputFlags &= -17;
                            break;
                        case 54:
                            inputFlags &= -3;
                            break;
                        case 56:
                            inputFlags &= -9;
                    }
                }
                break;
            case 62:
                // In mode 62 select only sets bit 0x10; update then returns 2 because inputFlags
                // is non-zero.
                if (((action == 0) && (Assets.mapKey(keyCode) == 53)) || ((action == 3) && (keyCode == 14)))
                    inputFlags |= 0x10;
                break;
        }
    }

    /**
     * True only with an accelerometer present and active; render, update and handleTilt switch
     * behaviour on this.
     */
    public static boolean isServiceAvailable() {
        if (Assets.getAccelerometer() == null)
            return false;
        return Assets.getAccelerometer().isSensorActive();
    }

    /**
     * Bits of the side strips being touched, which render tests to highlight the left or right
     * strip.
     */
    private static int touchState;
    private static  int touchLeftFlag = 1;
    private static  int touchRightFlag = 2;

    /**
     * Turns tilt into synthetic key events. tiltY is negated, clamped to -1000..1000 and scaled to
     * tiltSpeed in -10..10; e.g. tiltY -450 gives i 450, tiltSpeed 4 and key 54. The key is
     * pressed only when |tiltSpeed| exceeds frameCounter % 10, so speed 4 presses on counter
     * values 0–3 of each ten and speed 10 on all of them.
     */
    public static void handleTilt(int tiltX, int tiltY) {
        if (!isServiceAvailable())
            return;
        int i = -tiltY;
        if (i > 1000)
            i = 1000;
        if (i < -1000)
            i = -1000;
        tiltSpeed = i * 10 / 1000;
        Game.player.controlType = 2;
        int j = 0;
        if (tiltSpeed < 0)
            j = 52;
        else if (tiltSpeed > 0)
            j = 54;
        // tiltDirection keeps its value after the release, so the release is repeated on later
        // calls; update zeroes it when a pause is taken with tilt.
        if (tiltDirection != 0)
            handleKey(tiltDirection, 1);
        if (Math.abs(tiltSpeed) > frameCounter % 10) {
            handleKey(j, 0);
            tiltDirection = j;
        }
    }

    /**
     * Only mode 50 reacts: while canPlay holds, actions 0 and 2 inside the 85-pixel left or right
     * strip set inputFlags to 1 or 2, and anything else sets it to 0. Example: on a 480-wide
     * screen the right strip starts past 395, so x 420 selects 2.
     */
    public static void handlePointer(int x, int y, int action) {
        if (menuActive) {
            menu.handlePointer(x, y, action);
            return;
        }
        switch (mode) {
            case 50:
                Game.player.controlType = 1;
                int key;
                if ((canPlay()) && ((action == 0) || (action == 2)) && (x < 85)) {
                    key = 1;
                    touchState |= touchLeftFlag;
                } else if ((canPlay()) && ((action == 0) || (action == 2)) && (x > Assets.getScreenWidth() - 85)) {
                    key = 2;
                    touchState |= touchRightFlag;
                } else {
                    // Any other event clears both strip highlights at once.
                    touchState = 0;
                    key = 0;
                }
                // When the zone changes away from a non-zero value, the old value goes to
                // MidletApp.instance.handleKey with action 1 before inputFlags is replaced.
                if ((key != inputFlags) && (inputFlags != 0))
                    MidletApp.instance.handleKey(inputFlags, 1);
                inputFlags = key;
        }
    }

    /**
     * Set by setStage so render draws hint text; resumeGame and handleMenuEvent event 2 clear it.
     */
    public static boolean messageShown;
    /**
     * Set by startIntro; while true setMode opens no intro dialog, and with waitingForInput it
     * makes canPlay false.
     */
    public static boolean dialogActive;

    /**
     * Per-frame step; elapsed is in milliseconds. In mode 50 it returns 26 while waiting at
     * the start prompt on finish, 2 when the race ends, 4 for Game result 2, 1 to request pause,
     * otherwise 0.
     */
    public static int update(int elapsed) {

        if (menuActive) {
            menu.advance(elapsed);
            return 0;
        }

        // The hint timer starts on the first left or right input, not at the start of the level.
        if (!timerStarted)
            if (((inputFlags & 1) != 0) || ((inputFlags & 2) != 0)) {
                timerStarted = true;
                timerRunning = true;
                elapsedTicks = 0;
            }
        if ((timerRunning) && (timerStarted)) {
            elapsedTicks += elapsed;
            // The hint window is 5000 ms, widened with tilt to 10000 ms above speed 100 and to
            // 20000 ms otherwise; render shows the steering buttons only while it runs.
            int j = 5000;
            if (isServiceAvailable())
                j *= (Game.player.getSpeed() > 100 ? 2 : 4);

            timerRunning = (elapsedTicks < j);
        }
        // Once elapsedTicks passes 1000 in mode 50 with Game.state 1, at most one hint opens per
        // frame: the stage 0 dialog on difficulty 1, else the text hint for controlType 1 (set by
        // handlePointer), 0, or 2 (set by handleTilt), each only until completed and while no hint
        // is shown.
        if ((elapsedTicks > 1000) && (mode == 50) && (Game.state == 1)) {
            if ((!levelCompleted[0]) && (difficulty == 1))
                GameController.openStage(null, 0);
            else if ((!levelCompleted[4]) && (Game.player.controlType == 1) && (!messageShown))
                GameController.setStage(4);
            else if ((!levelCompleted[5]) && (Game.player.controlType == 0) && (!messageShown))
                GameController.setStage(5);
            else if ((!levelCompleted[6]) && (Game.player.controlType == 2) && (!messageShown))
                GameController.setStage(6);
        }

        if (mode == 50) {
            frameCounter += 1;
            // Mirrored each frame from bits 2 and 1 for the button frames in render.
            rightHeld = ((inputFlags & 2) != 0);
            leftHeld = ((inputFlags & 1) != 0);

            if (leftHeld)
                wasLeftPressed = true;

            if (rightHeld) {
                if (!Game.player.accelerated)
                    Game.player.accelerated = true;
                if (!warned) {
                    warned = true;
                }
            }
            // Capping the step at 120 ms keeps a slow frame from moving the game too far; a 300 ms
            // frame advances it by 120.
            int i = Game.update(Math.min(elapsed, 120));

            // A select press forces result 1, the same path as a finished level.
            if (selectRequested) {
                selectRequested = false;
                i = 1;
            }
            switch (i) {
                case 1:
                    if (waitingForInput)
                        return 26;
                    // With GameHelper.pressedKeys 58 the level ends without saving best or
                    // progress.
                    if (GameHelper.pressedKeys != 58) {
                        waitingForInput = false;
                        hasStarted = false;
                        GameProgress profile;
                        int j;
                        if (GameMode.gameMode == 0) {
                            profile = GameHelper.profiles[GameHelper.currentProfile];
                            j = profile.cellCounts[profile.cursorRow][profile.cursorCol];

                            // Best is saved only when the score beats the stored cell value for
                            // the profile cursor position; stored values are points * 100.
                            if (Game.getResult() * 100 > j)
                                Game.saveLevel(levelIndex);
                        }

                        // Runs after hasStarted is cleared, so the record stores 0 for it.
                        saveProgress();
                    }
                    return 2;
                case 2:
                    return 4;
            }

            // handleKey, advanceAttempt and resumeGame reset this play-time sum.
            if (Game.isPlaying())
                timeAccumulator += elapsed;
            if ((inputFlags & 0x40) != 0) {

                // Without tilt, a pause request is dropped when left or right is held that frame
                // and the bit clears either way; with tilt the bit stays set and only the pending
                // tilt key is forgotten.
                if (!isServiceAvailable()) {
                    if (((inputFlags & 1) != 0) || ((inputFlags & 2) != 0)) {
                        inputFlags = (inputFlags ^ 0x40);
                        return 0;
                    }
                    inputFlags = (inputFlags ^ 0x40);
                }

                if (isServiceAvailable())
                    tiltDirection = 0;
                return 1;
            }
            return 0;
        }

        // Mode 62 accumulates demoTime and returns 2 once the game reports non-zero or any input
        // bit is set.
        if (mode == 62) {
            int min = Math.min(elapsed, 120);
            demoTime += min;
            if (Game.update(min) == 0 && inputFlags == 0)
                return 0;
            return 2;
        }

        return 0;
    }

    /**
     * Record layout: started flag, playerDifficulty, then 27 completion bytes (1 = done). init reads exactly
     * this order, so both must change together. Nothing is written in demo mode.
     */
    public static final void saveProgress() {

        if (Config.demoMode) {
            return;
        }

        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(byteOut);

        try {
            output.writeByte(hasStarted ? (byte) 1 : (byte) 0);
            output.writeByte(playerDifficulty);

            for (int i = 0; i < 27; i++) {
                output.writeByte((levelCompleted[i]) ? (byte) 1 : (byte) 0);
            }
        } catch (IOException localIOException) {
        }
        // An IOException is only swallowed, so whatever bytes were written before it are still
        // stored.
        Assets.saveRecord("c", byteOut.toByteArray());
    }

    /**
     * Returns progress to fresh values: all 27 stages unseen, timers off, coins, column and
     * difficulty 0, hasStarted true. init calls it before reading the record, so values the record
     * lacks keep these defaults.
     */
    public static final void resetProgress() {

        hasStarted = true;

        for (int i = 0; i < 27; i++) {
            levelCompleted[i] = false;
        }

        timerRunning = false;
        timerStarted = false;
        Game.raceTime = 0;
        coinCount = 0;

        levelColumn = 0;
        playerDifficulty = 0;
        warned = false;
    }

    /**
     * Slots in hudSprites: slot 0 and spriteRight are the left strip's idle and pressed icons,
     * spriteLeft and spriteCenter the right strip's, spriteTop and spriteBottom the left and right
     * corner pieces.
     */
    private static int spriteRight = 1;
    private static int spriteLeft = 2;
    private static int spriteCenter = 3;

    private static int spriteTop = 4;


    private static int spriteBottom = 5;
    private static int spriteCount = 6;
    private static Sprite[] hudSprites;

    /**
     * Paints in two passes: the game area shifted right by 85 and clipped to rightPanelX wide,
     * then the two 85-pixel side strips in screen coordinates. The closing translate must undo the
     * first one before the strips are drawn.
     */
    public static void render(Graphics graphics) {

        int rightPanelX = GameHelper.getRightPanelX();
        int i = Assets.getScreenHeight();
        graphics.translate(85, 0);
        graphics.setClip(0, 0, rightPanelX, i);

        switch (mode) {
            case 50:
            case 57:
                Game.paint(graphics);
                // The steering buttons show only while the hint timer runs; tilt devices use their
                // own pair.
                if ((hasStarted) && (timerRunning) ) {


                    Sprite confirm = buttonLeftUp;
                    Sprite cancel = buttonRightUp;
                    if (isServiceAvailable()) {
                        confirm = buttonLeftUpTilt;
                        cancel = buttonRightUpTilt;
                    }
                    confirm.setFrame(leftHeld ? 1 : 0, -1, false);
                    cancel.setFrame(rightHeld ? 1 : 0, -1, false);
                    confirm.setTime(Game.player.frameTime);
                    cancel.setTime(Game.player.frameTime);

                    // Both at half screen height, one at each edge of the game area.
                    confirm.paint(graphics, 0, i >> 1);
                    cancel.paint(graphics, rightPanelX, i >> 1);
                }
                if (messageShown) {
                    String message = messages[(hintStage - 4)];
                    int textW = GameHelper.largeFont.stringWidth(message);
                    int textH = GameHelper.largeFont.getHeight();
                    int x = (rightPanelX - textW) / 2;
                    int padding = 10;

                    // Example: height 360, dashboard 40, panel offset 0 and text height 20 give y
                    // 278 and panelTop 248, so the text ends 10 pixels above y.
                    int y = i - Game.view.dashboard.getHeight() - 42 - GameHelper.getPanelY();
                    int panelTop = y - textH - padding;
                    graphics.setClip(0, 0, rightPanelX, i);

                    ScrollBackground.paintFrame(graphics, x - 8, panelTop, textW + 16, textH, true);

                    GameHelper.largeFont.drawString(graphics, message, x, panelTop, 20);
                }
                break;

            case 62:
                Game.paint(graphics);
                break;
        }
        if (menuActive) {
            // The dialog's renderer is resized and fully marked dirty each frame so the whole
            // dialog repaints over the game.
            Assets.getRenderer().resize(Assets.getScreenWidth(), Assets.getScreenHeight());
            Assets.getRenderer().clearDirty();
            Assets.getRenderer().markDirty(0, 0, Assets.getScreenWidth(), Assets.getScreenHeight());
            menu.paint(graphics);
        }
        graphics.translate(-85, 0);

        // Outside play both strips are filled with color 0 and nothing else is drawn.
        if (!canPlay()) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 85, Assets.getScreenHeight());
            graphics.fillRect(0, 0, 85, Assets.getScreenHeight());
            graphics.setClip(Assets.getScreenWidth() - 85, 0, 85, Assets.getScreenHeight());
            graphics.fillRect(Assets.getScreenWidth() - 85, 0, 85, Assets.getScreenHeight());
            return;
        }
        // Corner pieces sit half their size in from the edges; the top copy is drawn under
        // transform 32768, the bottom one after resetTransform.
        int kk = hudSprites[spriteTop].getWidth() >> 1;
        int mm = hudSprites[spriteTop].getHeight() >> 1;

        int nn = hudSprites[spriteBottom].getWidth() >> 1;
        int oo = hudSprites[spriteBottom].getHeight() >> 1;

        // Centres the arrow icons about x 42 from each edge, shifted by the sprite offset; e.g.
        // width 30 and offset 0 give ll 27.
        int ll = 42 - (hudSprites[0].getWidth() >> 1) + hudSprites[0].getOffsetX();
        int pp = Assets.getScreenWidth() - 42 - (hudSprites[spriteLeft].getWidth() >> 1) + hudSprites[spriteLeft].getOffsetX();
        // A touched strip gets the highlight color and pressed icon; otherwise the branches paint
        // the same.
        if ((touchState & touchLeftFlag) != 0) {
            graphics.setColor(464967);
            graphics.setClip(0, 0, 85, Assets.getScreenHeight());
            graphics.fillRect(0, 0, 85, Assets.getScreenHeight());
            Sprite.setTransform(32768);
            hudSprites[spriteTop].paint(graphics, kk, mm);
            Sprite.resetTransform();
            hudSprites[spriteTop].paint(graphics, kk, Assets.getScreenHeight() - mm);
            hudSprites[spriteRight].paint(graphics, ll, Assets.getScreenHeight() >> 1);
        } else {
            graphics.setColor(265511);
            graphics.setClip(0, 0, 85, Assets.getScreenHeight());
            graphics.fillRect(0, 0, 85, Assets.getScreenHeight());
            Sprite.setTransform(32768);
            hudSprites[spriteTop].paint(graphics, kk, mm);
            Sprite.resetTransform();
            hudSprites[spriteTop].paint(graphics, kk, Assets.getScreenHeight() - mm);
            hudSprites[0].paint(graphics, ll, Assets.getScreenHeight() >> 1);
        }
        if ((touchState & touchRightFlag) != 0) {
            graphics.setColor(464967);
            graphics.setClip(Assets.getScreenWidth() - 85, 0, 85, Assets.getScreenHeight());
            graphics.fillRect(Assets.getScreenWidth() - 85, 0, 85, Assets.getScreenHeight());
            Sprite.setTransform(32768);
            hudSprites[spriteBottom].paint(graphics, Assets.getScreenWidth() - nn, oo);
            Sprite.resetTransform();
            hudSprites[spriteBottom].paint(graphics, Assets.getScreenWidth() - nn, Assets.getScreenHeight() - oo);
            hudSprites[spriteCenter].paint(graphics, pp, Assets.getScreenHeight() >> 1);
        } else {
            graphics.setColor(265511);
            graphics.setClip(Assets.getScreenWidth() - 85, 0, 85, Assets.getScreenHeight());
            graphics.fillRect(Assets.getScreenWidth() - 85, 0, 85, Assets.getScreenHeight());
            Sprite.setTransform(32768);
            hudSprites[spriteBottom].paint(graphics, Assets.getScreenWidth() - nn, oo);
            Sprite.resetTransform();
            hudSprites[spriteBottom].paint(graphics, Assets.getScreenWidth() - nn, Assets.getScreenHeight() - oo);
            hudSprites[spriteLeft].paint(graphics, pp, Assets.getScreenHeight() >> 1);
        }
    }

    /**
     * Stores the result of attempt attemptCount and saves the level when no earlier attempt scored
     * strictly higher, so ties save too: earlier 50 and 70 with a new 70 saves. It then counts the
     * attempt, clears timeAccumulator and restarts the level.
     */
    public static void advanceAttempt() {
        int i = Game.getResult();
        attemptScores[(attemptCount - 1)] = i;
        int j = 1;
        if (attemptCount > 1) {
            for (int k = 0; k < attemptCount - 1; k++) {
                if (attemptScores[k] > i)
                    j = 0;
            }
        }
        if (j != 0)
            Game.saveLevel(levelIndex);
        attemptCount += 1;
        timeAccumulator = 0;
        Game.restartLevel();
        waitingForInput = false;
    }

    /**
     * 12 for inputs 0, 2 and 9, 0 for anything else.
     */
    public static int getPointsFor(int i) {
        switch (i) {
            case 0:
            case 2:
            case 9:
                return 12;
        }
        return 0;
    }

    /**
     * Event 9 enters mode 99, clearing coinCount on item 0. Event 2 on item 0 derives levelIndex
     * and the bonus flags; on any item it then changes mode with the current levelIndex and loads
     * the hint texts and stage icons.
     */
    public static void handleMenuEvent(int eventCode, int selectedIndex) {
        switch (eventCode) {
            case 9:
                if (selectedIndex == 0) {
                    coinCount = 0;
                }
                Game.changeMode(99, selectedIndex, 3, 6);
                break;
            case 0:
                break;
            case 2:
                if (selectedIndex == 0) {
                    messageShown = false;
                    difficulty = (GameMode.gameMode + 1);
                    // Eleven levels per world: world 2, column 3 gives level 25.
                    levelIndex = (worldIndex * 11 + levelColumn);
                    // Difficulty above 1 gets a locked bonus; difficulty 1 gets an unlocked one
                    // only when level data exists.
                    if (difficulty > 1) {
                        Game.hasBonus = true;
                        Game.bonusLocked = true;
                    } else if (Game.hasLevelData(levelIndex)) {
                        Game.hasBonus = true;
                        Game.bonusLocked = false;
                    } else {
                        Game.hasBonus = false;
                        Game.bonusLocked = false;
                    }
                }
                Game.changeMode(levelIndex, selectedIndex, 3, 6);

                // Hint texts for stages 4, 5 and 6, read by render as messages[hintStage - 4].
                messages = new String[3];
                messages[0] = Assets.getString(stringIds[4]);
                messages[1] = Assets.getString(stringIds[5]);
                messages[2] = Assets.getString(stringIds[6]);

                sprites = new Sprite[11];
                sprites[0] = new Sprite(ImageCache.getTile(196921, true), false);
                sprites[1] = new Sprite(ImageCache.getTile(196673, true), false);
                sprites[2] = new Sprite(ImageCache.getTile(196679, true), false);
                sprites[3] = new Sprite(ImageCache.getTile(196682, true), false);
                sprites[4] = new Sprite(ImageCache.getTile(196681, true), false);
                sprites[5] = new Sprite(ImageCache.getTile(196678, true), false);
                sprites[6] = new Sprite(ImageCache.getTile(196707, true), true);
                sprites[7] = new Sprite(ImageCache.getTile(196711, true), true);
                sprites[8] = new Sprite(ImageCache.getTile(196698, true), true);
                sprites[9] = new Sprite(ImageCache.getTile(196699, true), true);
                sprites[10] = new Sprite(ImageCache.getTile(196712, true), true);
        }


    }

    /**
     * Events 9 and 2 drop the loaded track data; other events keep it.
     */
    public static void onExit(int eventCode) {
        switch (eventCode) {
            case 9:
            case 2:
                TrackData.clear();
        }
    }

    /**
     * Switches mode, rebuilds its touch buttons and drops held input. Entering 50 or 57 with
     * Effects.refresh set and code not 24 sets the players up, opens a stage dialog or a generic
     * one, then clears refresh so later calls skip this. Mode 62 restarts demoTime.
     */
    public static void setMode(int code, int newMode) {
        mode = newMode;
        resetHud();
        inputFlags = 0;

        switch (newMode) {
            case 50:
            case 57:
                if (Game.state == 2)
                    Game.hasBonus = false;

                if ((code != 24) && (Effects.refresh)) {
                    Game.setupPlayers();

                    if (!dialogActive) {
                        // Heading is string 162 plus the one-based level number; levelIndex 4
                        // shows 5.
                        String title = new StringBuffer().append(Assets.getString(162)).append(" ").append(levelIndex + 1).toString();

                        // Checked in order, so at most one stage dialog opens; stage 3 only on
                        // level 0 in game mode 0.
                        if ((!levelCompleted[3]) && (levelIndex == 0) && (GameMode.gameMode == 0))
                            openStage(title, 3);
                        else if ((!levelCompleted[16]) && (levelIndex == 7))
                            openStage(title, 16);
                        else if ((!levelCompleted[17]) && (levelIndex == 5))
                            openStage(title, 17);
                        else if ((!levelCompleted[18]) && (levelIndex == 8))
                            openStage(title, 18);
                        else if ((!levelCompleted[20]) && (levelIndex == 2))
                            openStage(title, 20);
                        else {
                            int catIdx = 56;

                            // The generic text is string 57 when the active effect flag is set,
                            // else 56.
                            if (Effects.activeFlags[Effects.activeIndex]) {
                                catIdx = 57;
                            }
                            showDialog(title, null, Assets.getString(catIdx));
                        }
                    }
                    Game.player.reset();

                    Effects.refresh = false;
                    Game.player.syncCamera();
                    Effects.clearAll();

                    wasLeftPressed = false;
                }
                break;
            case 62:
                Game.beginEdit();
                Game.refreshScreen();
                demoTime = 0;
        }


    }

    private static int demoTime;

    /**
     * Must run before other methods: geometry, the image table and level data load before any tile
     * is fetched, then the dialog, an option menu and HUD sprites are built and progress is
     * restored.
     */
    public static void init() {

        Geometry.init();

        ImageCache.loadTable();

        Game.loadLevelData();

        buttonLeftUp = new Sprite(ImageCache.getTiles(new int[]{196870,196872}, true), true);

        buttonRightUp = new Sprite(ImageCache.getTiles(new int[]{196869,196868}, true), true);

        // Render uses the tilt buttons only when isServiceAvailable, which needs this
        // accelerometer.
        if (Assets.getAccelerometer()!=null){
            buttonLeftUpTilt = new Sprite(ImageCache.getTiles(new int[]{196933,196930}, true), true);
            buttonRightUpTilt = new Sprite(ImageCache.getTiles(new int[]{196931,196932}, true), true);
        }

        menu = new ScrollBackground();

        menu.init(1, 2, 1);
        menu.setStyle(5);
        // open() shows OK (command 1) on the left soft key; handleKey closes the dialog on it.
        menu.softKeys[0] = 1;

        optionActionMenu = new Menu();

        optionActionMenu.init(1, 1, 1);
        optionActionMenu.setTitle(Assets.getString(88), (Image) null, 0);
        optionActionMenu.setStyle(3);

        hudSprites = new Sprite[spriteCount];

        hudSprites[0] = new Sprite(ImageCache.getTile(196939, false));
        hudSprites[spriteRight] = new Sprite(ImageCache.getTile(196940, false));
        hudSprites[spriteLeft] = new Sprite(ImageCache.getTile(196941, false));
        hudSprites[spriteCenter] = new Sprite(ImageCache.getTile(196942, false));
        hudSprites[spriteTop] = new Sprite(ImageCache.getTile(196944, false));
        hudSprites[spriteBottom] = new Sprite(ImageCache.getTile(196943, false));

        resetProgress();

        byte[] data = null;

        // A record shorter than 29 bytes makes readByte throw EOFException, an IOException; fields
        // read before it keep the record's values and the rest keep resetProgress defaults.
        if ((data = Assets.readRecord("c")) != null) {

            try {

                ByteArrayInputStream input = new ByteArrayInputStream(data);
                DataInputStream dataIn = new DataInputStream(input);

                hasStarted = dataIn.readByte() == 1;
                playerDifficulty = dataIn.readByte();

                for (int i = 0; i < 27; i++) {

                    levelCompleted[i] = dataIn.readByte() == 1 ? true : false;
                }
            } catch (IOException localIOException) {
            }
        }
    }

    /**
     * Builds a two-item dialog, icon then text, 16 pixels in from the left and 32 narrower than
     * the game area, focuses item 0, opens it and plays a sound. Setting menuActive hands input
     * and frames to it until handleKey closes it.
     */
    private static void showDialog(String heading, Sprite iconSprite, String bodyText) {

        GameController.menu.setFonts(GameHelper.largeFont, GameHelper.mediumFont, GameHelper.smallFont);

        int menuWidth = GameHelper.getRightPanelX() - 32;
        int menuHeight = Assets.getScreenHeight() - GameHelper.getPanelY();

        GameController.menu.setTitle(heading, (Image) null, 1);
        GameController.menu.addItem(0, 1, null, iconSprite, -1);
        GameController.menu.addItem(1, 1, bodyText, (Image[]) null, -1);
        GameController.menu.setBounds(16, 0, menuWidth, Assets.getScreenHeight());

        // measure the content, then center the dialog vertically
        int itemHeight = GameController.menu.measureHeight(menuWidth, menuHeight);
        // Example: menuHeight 320 and content height 200 put the top at 60.
        GameController.menu.setBounds(16, (menuHeight - itemHeight) / 2, menuWidth, itemHeight);

        int itemIndex = 0;
        int focusFlag = 1;
        GameController.menu.toggles[itemIndex] = focusFlag;
        GameController.menu.open();
        menuActive = true;
        Assets.playShort(196608);
    }

    /**
     * One touch button per mode: in 50 code 14 while waiting for input, else 9; in 62 code 14;
     * none otherwise. handleKey turns 14 into selectRequested or bit 0x10 and 9 into bit 0x40.
     */
    private static void resetHud() {
        GameHelper.clearTouchButtons();

        switch (mode) {
            case 50:
                if (waitingForInput) {
                    GameHelper.addTouchButton(14, 0);
                } else {
                    GameHelper.addTouchButton(9, 0);
                }
                break;
            case 62:
                GameHelper.addTouchButton(14, 0);
                break;
        }
    }

    /**
     * canPlay stays false until waitingForInput clears, and a select meanwhile makes update return
     * 26.
     */
    public static void startIntro() {
        Game.startLevel();
        dialogActive = true;
        waitingForInput = true;
    }

    /**
     * Leaves the waiting state, hides any hint and resets timeAccumulator and the left-press flag.
     */
    public static void resumeGame() {
        timeAccumulator = 0;
        Game.refreshScreen();
        waitingForInput = false;
        messageShown = false;
        wasLeftPressed = false;
    }

    public static int attemptCount;
    public static boolean selectRequested;
    private static int timeAccumulator;
    private static boolean introPending = false;
    private static boolean waitingForInput = false;
    /**
     * advanceAttempt writes slot attemptCount - 1, so attemptCount must lie in 1..4.
     */
    private static int[] attemptScores = new int[4];
    private static boolean muteFlag = false;
    /**
     * Shared input bits: 1 left, 2 right, 4, 8 and 0x10 from other mapped keys, 0x40 pause
     * request; touch input overwrites it with 1, 2 or 0.
     */
    private static int inputFlags;


    private static String[] messages;
    public static boolean wasLeftPressed;
    /**
     * Text id per stage, the same length 27 as levelCompleted; openStage reads it by stage and
     * handleMenuEvent reads entries 4 to 6.
     */
    private static int[] stringIds = new int[]{
            168, -1, -1, 178, 170, 172, 171, 169, -1, -1, -1, -1, -1, -1, 58, 59, 176, 177, 174,
            173, 175, 179, -1, 181, 180, 183, 182
    };

    public static boolean rightHeld;
    public static boolean leftHeld;
    /**
     * Counts mode 50 frames; handleTilt uses it modulo 10.
     */
    private static int frameCounter;
    private static boolean warned;
    private static int tiltDirection;
    public static int tiltSpeed;
    private static Sprite buttonRightUpTilt;
    private static Sprite buttonLeftUpTilt;

    /**
     * Rederives world and column from the new index; levelIndex 10 becomes 11, world 1, column 0.
     */
    public static void selectNextLevel() {
        levelIndex++;
        worldIndex = levelIndex / 11;
        levelColumn = levelIndex % 11;
    }

    public static void clearWaiting() {
        waitingForInput = false;
    }

    public static boolean isWaitingInput() {
        return waitingForInput;
    }

    /**
     * Per-stage seen flags, written by saveProgress and restored by init.
     */
    public static boolean[] levelCompleted = new boolean[27];

    public static int levelIndex = 0;
    public static int levelColumn;
    public static int difficulty;

    public static int achievedPoints;
    public static int lastPoints;
    public static int worldIndex;
    private static boolean timerRunning;
    private static int elapsedTicks;
    private static boolean timerStarted;
    private static boolean hasStarted;
    public static int playerDifficulty;
    public static int coinCount;
    /** Number of unlocked levels (the profile's unlockedCount); mode 2 picks a random one of them. */
    public static int unlockedCount;
    /** Tuning row of the ghost rider, stored with its recording. */
    public static int ghostDifficulty;

    /**
     * Play input counts only in mode 50, with no dialog open, not during the intro wait and not
     * when GameHelper.pressedKeys is 10 or 11; handlePointer and render depend on it.
     */
    private static boolean canPlay() {
        if ((mode != 50) || (((dialogActive) && (waitingForInput)) || (menuActive) || (GameHelper.pressedKeys == 10) || (GameHelper.pressedKeys == 11)))
            return false;

        return true;
    }

}
