/*
 * Runs the end-of-stage result screen as a state machine. update begins in state 4, which checks
 * saved progress against thresholds, queues one-time unlock and message popups, and returns -3. It
 * then steps through state 0, which fills a bar up to the static score while draining the view's
 * score meter; state 1, which adds and blinks the pending left, right and center bonuses; state 2,
 * which shows one queued popup per update; and state 3, which waits for a confirm and returns 26.
 * load must run phases 0, 1 and 2 in that order, because phase 2 reads the labels and sprites the
 * earlier phases build. The public static fields carry the run's figures in; this class also
 * writes wideLayout and clears the three bonus flags.
 */
import javax.microedition.lcdui.Graphics;

public final class ResultScreen extends BaseScreen {

    /**
     * Title string ids indexed by achievement slot 0 to 20; entry i is shown when
     * newAchievements[i] is set, alongside messageBodyIds[i] and messageImageIds[i].
     */
    private static int[] messageTitleIds;
    private static int[] messageBodyIds;

    static {
        // Every table here has 21 entries, matching the length of newAchievements and the loop
        // bound in state 2; changing one count without the others breaks the index match.
        int[] titles = new int[21];
        titles[0] = 235;
        titles[1] = 236;
        titles[2] = 237;
        titles[3] = 238;
        titles[4] = 239;
        titles[5] = 240;
        titles[6] = 241;
        titles[7] = 242;
        titles[8] = 243;
        titles[9] = 244;
        titles[10] = 245;
        titles[11] = 246;
        titles[12] = 247;
        titles[13] = 248;
        titles[14] = 249;
        titles[15] = 250;
        titles[16] = 251;
        titles[17] = 252;
        titles[18] = 253;
        titles[19] = 254;
        titles[20] = 255;
        messageTitleIds = titles;

        // Body string ids, one per achievement slot, kept parallel to the title ids above.
        int[] bodies = new int[21];
        bodies[0] = 256;
        bodies[1] = 257;
        bodies[2] = 258;
        bodies[3] = 259;
        bodies[4] = 260;
        bodies[5] = 261;
        bodies[6] = 262;
        bodies[7] = 263;
        bodies[8] = 264;
        bodies[9] = 265;
        bodies[10] = 266;
        bodies[11] = 267;
        bodies[12] = 268;
        bodies[13] = 269;
        bodies[14] = 270;
        bodies[15] = 271;
        bodies[16] = 272;
        bodies[17] = 273;
        bodies[18] = 274;
        bodies[19] = 275;
        bodies[20] = 276;
        messageBodyIds = bodies;
    }

    // --- static fields ---
    public static int score;
    /**
     * Set by load phase 2; when true, the bonus banner and its centered label are painted and
     * fly-to effects are spawned while the bar fills.
     */
    public static boolean wideLayout;
    /**
     * Image ids handed to showMessage together with the title and body at the same index.
     */
    private static int[] messageImageIds = new int[]{
        196797, 196780, 196794, 196819, 196787,
        196778, 196803, 196807, 196802, 196812,
        196806, 196817, 196796, 196789, 196801,
        196786, 196798, 196781, 196804, 196783,
        196814
    };
    /**
     * Shown zero-padded in labels[4] by updateLevelLabel.
     */
    public static int bestScore;
    /**
     * Compared in state 4 against 40000 for slot 13 and against GameProgress.scoreThresholds[0]
     * for slot 14.
     */
    public static int totalPoints;
    /**
     * Used in state 4 for getCellValue (slot 0), for the 49 and 98 checks (slots 15 and 16) and
     * for the 21 and 54 one-time messages.
     */
    public static int levelIndex;
    /**
     * Unlocks slot 11 once it reaches 650.
     */
    public static int topSpeed;
    /**
     * If this, hasRightBonus or hasCenterBonus is set when the fill ends, state 1 retires them one
     * at a time in the order left, right, center; it clears each flag and sets the matching Done
     * field. Only the left and right flags add to bonusTotal.
     */
    public static boolean hasLeftBonus;
    public static boolean hasRightBonus;
    public static boolean hasCenterBonus;

    // --- instance fields ---
    private int state;
    private ShadowedFont titleFont;
    private ShadowedFont textFont;
    private ShadowedFont smallFont;
    private int textFontHeight;
    private int titleFontHeight;
    /**
     * Number shown on screen, animated from 0 up to score in state 0.
     */
    private int barValue;
    /**
     * Bonus amount shown growing toward bonusTotal in state 1.
     */
    private int bonusValue;
    /**
     * Milliseconds into the current 4000 ms fill, reused for the bonus fill after being reset to
     * 0.
     */
    private int animTime;
    /**
     * Width in pixels of the clip that reveals the filled bar sprite; it is the sum of
     * baseBarWidth and bonusBarWidth once state 1 starts.
     */
    private int barWidth;
    /**
     * Bar width reached by the score alone, frozen when state 0 ends so the bonus width can be
     * added on top.
     */
    private int baseBarWidth;
    private int bonusBarWidth;
    /**
     * Accumulates milliseconds so fly-to effects are spawned at most about every 200 ms.
     */
    private int sfxTimer;
    private GameProgress saveData;
    /**
     * Null until state 4 builds it; state 2 indexes it, so state 2 must never run before state 4.
     * reset restores that order by setting state back to 4.
     */
    private boolean[] newAchievements;
    /**
     * Seven one-time message flags, filled in state 4 and consumed in index order by state 2.
     */
    private boolean[] newMessages;
    /**
     * Count of levels whose cell value is 5, filled by countProgress; it stays 0 once
     * iconUnlocked[1] is set, because the count is then skipped.
     */
    private int fiveStarLevels;
    private int oneFlagCount;
    private int twoFlagCount;
    private int fourFlagCount;
    private int filledCellCount;
    /**
     * Copied from saveData.rowChanged in prepare and consumed once in state 4 to queue message 2.
     */
    private boolean firstVisit;
    /**
     * Set when the left bonus is retired; paint then draws its slot with the lit icon.
     */
    private boolean leftBonusDone;
    private boolean rightBonusDone;
    private boolean centerBonusDone;
    /**
     * Milliseconds since the last bonus was retired; each bonus is shown for just over 2000 ms.
     */
    private int phaseTimer;
    private int blinkTimer;
    /**
     * Toggled between 0 and 1 every 200 ms; 1 draws the lit bonus icon and label, 0 draws the
     * plain icon.
     */
    private int blinkState;
    /**
     * Sum of the bonus amounts computed when state 0 ends; it is cleared by reset and by load
     * phase 2.
     */
    private int bonusTotal;
    /**
     * Positions built by load phase 2: 0 to 3 frame rectangle, 4 and 5 score label, 6 and 7
     * number, 8 and 9 best-score label, 10 to 13 bar rectangle, 18 to 21 bonus icon row, 22 and 23
     * banner center. Slots 14 to 17 and 24 are set only in the narrow branch.
     */
    private int[] layout;
    /**
     * One-string rows: 0 to 2 are bonus banner labels, 3 is the score caption, and 4 is the
     * best-score line written by updateLevelLabel.
     */
    private String[][] labels;

    // --- constructor ---
    public ResultScreen(ShadowedFont titleFont, ShadowedFont textFont, ShadowedFont smallFont, GameProgress saveData) {
        // Starting in state 4 makes the first update run the unlock and message checks before any
        // animation.
        this.state = 4;
        this.titleIndex = 277;
        this.titleFont = titleFont;
        this.textFont = textFont;
        this.smallFont = smallFont;
        this.titleFontHeight = titleFont.getHeight();
        this.textFontHeight = textFont.getHeight();
        this.smallFont.getHeight();
        this.saveData = saveData;
    }

    // --- lifecycle ---

    protected final void onRebuild() {
        // Registers the touch buttons that match the commands update checks. With no form, states
        // 0 and 1 get button 14 (the skip command) and state 3 gets button 1 (the confirm
        // command); while a form is shown, button 1 is registered so the popup can be dismissed.
        GameHelper.clearTouchButtons();
        if (form == null) {
            int musicId;
            switch (state) {
                case 0:
                    musicId = 0;
                    GameHelper.addTouchButton(14, musicId);
                    return;
                case 1:
                    musicId = 0;
                    GameHelper.addTouchButton(14, musicId);
                    return;
                case 3:
                    break;
                default:
                    return;
            }
        }
        int musicId = 0;
        GameHelper.addTouchButton(1, musicId);
    }

    /**
     * Returns the screen to state 4 so the next update re-runs the checks; clearing both queues to
     * null means they are rebuilt there.
     */
    public final void reset() {
        this.barValue = 0;
        this.bonusValue = 0;
        this.animTime = 0;
        this.barWidth = 0;
        this.baseBarWidth = 0;
        this.bonusBarWidth = 0;
        this.centerBonusDone = false;
        this.leftBonusDone = false;
        this.rightBonusDone = false;
        this.state = 4;
        this.newAchievements = null;
        this.newMessages = null;
        this.bonusTotal = 0;
    }

    public final void prepare() {
        super.prepare();
        // Captured before update so state 4 can queue message 2 for this visit.
        this.firstVisit = this.saveData.rowChanged;
    }

    /**
     * Returns 0 on ordinary frames, -3 on the update that leaves state 4, and 26 when state 3 is
     * confirmed.
     */
    public final int update(int deltaMs) {
        super.update(deltaMs);
        if (Game.view.visible) {
            Game.view.tick(5000);
        }

        // While a popup form is open, only the form advances and the state machine pauses; confirm
        // or input bit 0x10 closes it. This is how state 2 shows queued popups one at a time.
        if (form != null) {
            form.advance(deltaMs);
            if (command == 1 || (inputFlags & 0x10) != 0) {
                resetInput();
                dismissForm();
            }
            return 0;
        }

        // the bar is split into five segments: four for the score, one for the bonus
        int singleBarWidth = layout[12] / 5;
        // Example: layout[12] of 100 gives a segment of 20 and a score range of 80, leaving the
        // fifth segment for the bonus.
        int maxBarWidth = singleBarWidth << 2;
        switch(state) {
            case 0:
                if (animTime < 4000) {
                    animTime += deltaMs;
                    int oldBarValue = barValue;
                    // Linear fill over 4000 ms: with score 50 and animTime 2000, barValue is 25.
                    // The clamp covers the last step, where animTime can pass 4000.
                    barValue = score * animTime / 4000;
                    if (barValue > score) {
                        barValue = score;
                    }
                    if (barValue < score) {
                        int barDelta = barValue - oldBarValue;
                        int sfxSubType = Assets.getBaseX() + Game.view.hudOffsetX;
                        int screenX = Game.view.hudY;
                        sfxTimer += deltaMs;
                        if (sfxTimer >= 200 && wideLayout) {
                            // The effect flies from the HUD position to the number at layout[6],
                            // layout[7]; its last argument is built from Geometry.random over the
                            // time left in the fill, plus 500.
                            int effectX = Geometry.random(4000 - animTime - 500) + 500;
                            int effectIndex = Effects.spawn(2, sfxSubType, screenX, 4);
                            Effects.flyTo(effectIndex, layout[6], layout[7], effectX);
                            sfxTimer = 0;
                        }
                        // The meter drains by the same amount the bar grew, shifted left by 12 to
                        // match the meter's units. Once shownScore drops below zero, shownScore and
                        // score are both pinned at 0.
                        Game.view.shownScore -= barDelta << 12;
                        Game.view.score -= barDelta << 12;
                        if (Game.view.shownScore < 0) {
                            Game.view.shownScore = 0;
                            Game.view.score = 0;
                        }
                        // The full score range is levelId * 100. Example: levelId 3, barValue 150
                        // and maxBarWidth 80 give 150 * 80 / 300 = 40 pixels; levelId 0 is guarded
                        // to avoid division by zero.
                        barWidth = Game.levelId == 0 ? 0 : barValue * maxBarWidth / (Game.levelId * 100);
                    }
                }
                // The fill ends on the skip button, input bit 0x10, or 4000 ms elapsed; the bar
                // snaps to the final score so a skip shows the same end state.
                if (command == 14 || (inputFlags & 0x10) != 0 || animTime >= 4000) {
                    state = 1;
                    barValue = score;
                    animTime = 0;

                    if (Game.levelId == 0) {
                        barWidth = 0;
                    } else {
                        barWidth = barValue * maxBarWidth / (Game.levelId * 100);
                    }

                    baseBarWidth = barWidth;
                    bonusValue = barValue;

                    // Each of the left and right bonuses adds half of a fifth of the full range.
                    // Example: levelId 3 gives 60, so each adds 30; with both, the total of 60
                    // fills exactly one singleBarWidth in state 1.
                    int multiplierBonusAmount = Game.levelId * 100 / 5;
                    if (hasLeftBonus) {
                        bonusTotal += multiplierBonusAmount / 2;
                    }

                    if (hasRightBonus) {
                        bonusTotal += multiplierBonusAmount / 2;
                    }

                    needsRebuild = true;
                    break;
                }
                break;
            case 1:
                // The banner background sprite animates only while bonuses are being shown.
                sprites[9].update(deltaMs);
                // This branch is taken when no bonus is pending, either from the start or after
                // all have been retired. It jumps straight to the full bonus width and moves to
                // state 2.
                if (!hasLeftBonus && !hasRightBonus && !hasCenterBonus) {
                    bonusValue = bonusTotal;
                    if (Game.levelId == 0) {
                        bonusBarWidth = 0;
                    } else {
                        bonusBarWidth = bonusValue * singleBarWidth / (Game.levelId * 100 / 5);
                    }
                    barWidth = bonusBarWidth + baseBarWidth;
                    state = 2;
                } else {
                    phaseTimer += deltaMs;
                    blinkTimer += deltaMs;
                    animTime += deltaMs;
                    // Same 4000 ms linear fill as the score, applied to bonusTotal. The width is
                    // only refreshed while the fill is still short of the total.
                    bonusValue = animTime * bonusTotal / 4000;
                    if (bonusValue > bonusTotal) {
                        bonusValue = bonusTotal;
                    }
                    if (bonusValue < bonusTotal) {
                        if (Game.levelId == 0) {
                            bonusBarWidth = 0;
                        } else {
                            bonusBarWidth = bonusValue * singleBarWidth / (Game.levelId * 100 / 5);
                        }
                        barWidth = bonusBarWidth + baseBarWidth;
                    }
                    if (blinkTimer >= 200) {
                        blinkTimer = 0;
                        blinkState = blinkState == 0 ? 1 : 0;
                    }
                    // After just over 2000 ms the current bonus is retired. Once none remain, the
                    // next update takes the branch above and shows the full bonus. With a single
                    // bonus, state 2 is reached after about 2000 ms, before the 4000 ms fill ends.
                    if (phaseTimer > 2000) {
                        if (hasLeftBonus) {
                            hasLeftBonus = false;
                            leftBonusDone = true;
                        } else if (hasRightBonus) {
                            hasRightBonus = false;
                            rightBonusDone = true;
                        } else if (hasCenterBonus) {
                            hasCenterBonus = false;
                            centerBonusDone = true;
                        }
                        phaseTimer = 0;
                        // Starts the next bonus lit, so it is visible immediately.
                        blinkState = 1;
                    }
                }
                // Skipping retires all pending bonuses at once, shows the full bonus and drops any form.
                if (command == 14 || (inputFlags & 0x10) != 0) {
                    if (hasLeftBonus) {
                        hasLeftBonus = false;
                        leftBonusDone = true;
                    }
                    if (hasRightBonus) {
                        hasRightBonus = false;
                        rightBonusDone = true;
                    }
                    if (hasCenterBonus) {
                        hasCenterBonus = false;
                        centerBonusDone = true;
                    }
                    state = 2;
                    bonusValue = bonusTotal;
                    if (Game.levelId == 0) {
                        bonusBarWidth = 0;
                    } else {
                        bonusBarWidth = bonusValue * singleBarWidth / (Game.levelId * 100 / 5);
                    }
                    barWidth = bonusBarWidth + baseBarWidth;
                    dismissForm();
                    blinkState = 1;
                }
                break;
            case 2:
                // Shows the first pending achievement, clears it and returns. The open form pauses
                // the machine, so after each dismissal the loop resumes from the next slot;
                // achievements come before the seven messages.
                for (int i = 0; i < 21; i++) {
                    if (this.newAchievements[i]) {
                        showMessage(Assets.getString(messageTitleIds[i]), Assets.getString(messageBodyIds[i]), messageImageIds[i]);

                        this.newAchievements[i] = false;
                        return 0;
                    }
                }

                if (this.newMessages[0]) {
                    String levelText = Assets.getString(283);
                    String worldText = Assets.getString(291);
                    // The header joins two strings with " - " and shares body string 282 with
                    // message 1; only the second header string and the image differ.
                    String headerText = (new StringBuffer()).append(levelText).append(" - ").append(worldText).toString();
                    String bodyText = Assets.getString(282);
                    showMessage(headerText, bodyText, 196733);

                    this.newMessages[0] = false;
                    return 0;
                }

                if (this.newMessages[1]) {
                    String levelText = Assets.getString(283);
                    String worldText = Assets.getString(292);
                    String headerText = (new StringBuffer()).append(levelText).append(" - ").append(worldText).toString();
                    String bodyText = Assets.getString(282);
                    showMessage(headerText, bodyText, 196714);

                    this.newMessages[1] = false;
                    return 0;
                }

                if (this.newMessages[2]) {
                    showMessage(Assets.getString(299));
                    this.newMessages[2] = false;
                    return 0;
                }

                if (this.newMessages[3]) {
                    // Messages 3 and 4 are set by the same save condition in state 4, so both
                    // appear in turn.
                    showMessage(new String[]{Assets.getString(285), Assets.getString(287)});
                    this.newMessages[3] = false;
                    return 0;
                }

                if (this.newMessages[4]) {
                    showMessage(new String[]{Assets.getString(285), Assets.getString(286)});
                    this.newMessages[4] = false;
                    return 0;
                }

                if (this.newMessages[5]) {
                    showMessage(Assets.getString(134), Assets.getString(135));
                    this.newMessages[5] = false;
                    return 0;
                }

                if (this.newMessages[6]) {
                    showMessage(Assets.getString(137));
                    this.newMessages[6] = false;
                    return 0;
                }

                // When nothing is queued, the screen moves to state 3 and rebuilds so onRebuild
                // swaps in the confirm button.
                needsRebuild = true;
                state = 3;
                break;
            case 3:
                // Any form is dismissed before leaving, and 26 is returned to the caller.
                if (command == 1 || (inputFlags & 0x10) != 0) {
                    dismissForm();
                    return 26;
                }
                break;
            case 4:
                // Each check requires its slot to be still locked and marks it unlocked in
                // saveData, so each achievement is queued at most once per save. Several can fire
                // on the same visit and are then shown in index order.
                this.newAchievements = new boolean[21];
                if (!saveData.iconUnlocked[0] && saveData.getCellValue(levelIndex) == 5) {
                    this.newAchievements[0] = true;
                    saveData.iconUnlocked[0] = true;
                }
                // fiveStarLevels is counted only while this slot is locked, so this comparison
                // sees 0 after the unlock.
                if (!saveData.iconUnlocked[1] && this.fiveStarLevels >= 20) {
                    this.newAchievements[1] = true;
                    saveData.iconUnlocked[1] = true;
                }
                if (!saveData.iconUnlocked[2] && saveData.type3Pickups >= 10) {
                    this.newAchievements[2] = true;
                    saveData.iconUnlocked[2] = true;
                }
                if (!saveData.iconUnlocked[3] && saveData.lostRiders >= 30) {
                    this.newAchievements[3] = true;
                    saveData.iconUnlocked[3] = true;
                }
                if (!saveData.iconUnlocked[4] && saveData.type0Pickups >= 20) {
                    this.newAchievements[4] = true;
                    saveData.iconUnlocked[4] = true;
                }
                if (!saveData.iconUnlocked[5] && saveData.type5Pickups >= 5) {
                    this.newAchievements[5] = true;
                    saveData.iconUnlocked[5] = true;
                }
                if (!saveData.iconUnlocked[6] && saveData.type2Pickups >= 20) {
                    this.newAchievements[6] = true;
                    saveData.iconUnlocked[6] = true;
                }
                if (!saveData.iconUnlocked[7] && saveData.type2Pickups >= 80) {
                    this.newAchievements[7] = true;
                    saveData.iconUnlocked[7] = true;
                }
                if (!saveData.iconUnlocked[8] && this.oneFlagCount >= 3) {
                    this.newAchievements[8] = true;
                    saveData.iconUnlocked[8] = true;
                }
                if (!saveData.iconUnlocked[9] && this.twoFlagCount >= 5) {
                    this.newAchievements[9] = true;
                    saveData.iconUnlocked[9] = true;
                }
                // fourFlagCount can reach 99 only when every one of the 99 cells has bit 4 set.
                if (!saveData.iconUnlocked[10] && this.fourFlagCount == 99) {
                    this.newAchievements[10] = true;
                    saveData.iconUnlocked[10] = true;
                }
                if (!saveData.iconUnlocked[11] && topSpeed >= 650) {
                    this.newAchievements[11] = true;
                    saveData.iconUnlocked[11] = true;
                }
                if (!saveData.iconUnlocked[12] && score >= 1000) {
                    this.newAchievements[12] = true;
                    saveData.iconUnlocked[12] = true;
                }
                if (!saveData.iconUnlocked[13] && totalPoints > 40000) {
                    this.newAchievements[13] = true;
                    saveData.iconUnlocked[13] = true;
                }
                if (!saveData.iconUnlocked[14] && totalPoints >= GameProgress.scoreThresholds[0]) {
                    this.newAchievements[14] = true;
                    saveData.iconUnlocked[14] = true;
                }
                if (!saveData.iconUnlocked[15] && levelIndex == 49) {
                    this.newAchievements[15] = true;
                    saveData.iconUnlocked[15] = true;
                }
                if (!saveData.iconUnlocked[16] && levelIndex == 98) {
                    this.newAchievements[16] = true;
                    saveData.iconUnlocked[16] = true;
                }
                // Compares the whole messageFlags value with 7, not a single bit.
                if (!saveData.iconUnlocked[17] && saveData.messageFlags == 7) {
                    this.newAchievements[17] = true;
                    saveData.iconUnlocked[17] = true;
                }
                if (!saveData.iconUnlocked[18] && this.filledCellCount >= 10) {
                    this.newAchievements[18] = true;
                    saveData.iconUnlocked[18] = true;
                }
                if (!saveData.iconUnlocked[19] && saveData.scoreTotal >= 25000) {
                    this.newAchievements[19] = true;
                    saveData.iconUnlocked[19] = true;
                }
                if (!saveData.iconUnlocked[20] && saveData.playTime >= 7200000) {
                    this.newAchievements[20] = true;
                    saveData.iconUnlocked[20] = true;
                }

                // Bits 2 and 4 of saveData.messageFlags are used as one-time markers for the stage
                // 21 and stage 54 messages.
                this.newMessages = new boolean[7];
                if ((saveData.messageFlags & 2) == 0 && levelIndex == 21) {
                    saveData.messageFlags |= 2;
                    this.newMessages[0] = true;
                }

                if ((saveData.messageFlags & 4) == 0 && levelIndex == 54) {
                    saveData.messageFlags |= 4;
                    this.newMessages[1] = true;
                }

                // Queued once per prepare call in which saveData.rowChanged was true.
                if (this.firstVisit) {
                    this.firstVisit = false;
                    this.newMessages[2] = true;
                }

                if (saveData.cellFilled[1][0] && !saveData.tutorialDone) {
                    saveData.tutorialDone = true;
                    this.newMessages[3] = true;
                }

                if (saveData.cellFilled[1][0] && !saveData.hintShown) {
                    saveData.hintShown = true;
                    this.newMessages[4] = true;
                }

                // These two checks read GameController.levelIndex, not this class's static
                // levelIndex. Each is guarded by a saveData boolean that is set here, so each
                // message is queued at most once per save.
                if (GameController.levelIndex == 98 && !saveData.gameOver) {
                    saveData.gameOver = true;
                    this.newMessages[5] = true;
                }

                if (GameController.levelIndex == 98 && fiveStarLevels >= 99 && !saveData.soundOn) {
                    saveData.soundOn = true;
                    this.newMessages[6] = true;
                }

                // The screen returns -3 straight away, so the dismissForm at the end of update is skipped
                // on this frame.
                needsRebuild = true;
                state = 0;
                return -3;
        }
        // States 0 to 3 fall through to here and dismiss any form on every update.
        dismissForm();
        return 0;
    }

    public final void paint(Graphics graphicsContext) {
        // The clip is reset first because a previous paint may have left the narrower bar clip in
        // place.
        graphicsContext.setClip(0, 0, width, height);
        ScrollBackground.paintFrame(graphicsContext, layout[0], layout[1], layout[2], layout[3], true);
        textFont.drawString(graphicsContext, labels[3][0], layout[4], layout[5], 20);
        // The score is drawn 10 pixels below layout[7], the position the fly-to effects target.
        drawNumber(graphicsContext, titleFont, barValue, 4, layout[6], layout[7] + 10, false);
        textFont.drawString(graphicsContext, labels[4][0], layout[8], layout[9], 20);
        // Horizontal offset that places the fill region inside the bar sprite. Example: a sprite
        // 120 wide with layout[12] of 100 gives 10.
        int sprtWidthDiff = (sprites[4].getWidth() - layout[12]) / 2;
        sprites[5].draw(graphicsContext, layout[10], layout[11]);
        // The empty bar (sprites[5]) is drawn whole, then the full bar (sprites[4]) is drawn
        // through a clip barWidth pixels wide, so only the filled part shows.
        graphicsContext.setClip(layout[10] + sprtWidthDiff, layout[11], barWidth, layout[13]);
        sprites[4].draw(graphicsContext, layout[10], layout[11]);
        graphicsContext.setClip(0, 0, width, height);
        if (state == 0) {
            // Flying effects are painted only during the score fill, the only state that spawns
            // them.
            Effects.paintLayer(graphicsContext, 4);
        }
        int xOffset = layout[18];
        // Three bonus slots spaced by icon width plus 8. A retired bonus keeps its lit icon; any
        // other slot shows the plain icon.
        for (int bonusIndex = 0; bonusIndex < 3; ++bonusIndex) {
            if (leftBonusDone && bonusIndex == 0 && !hasLeftBonus) {
                sprites[1].draw(graphicsContext, xOffset, layout[19]);
            } else if (rightBonusDone && bonusIndex == 1 && !hasRightBonus) {
                sprites[2].draw(graphicsContext, xOffset, layout[19]);
            } else if (centerBonusDone && bonusIndex == 2 && !hasCenterBonus) {
                sprites[3].draw(graphicsContext, xOffset, layout[19]);
            } else {
                sprites[0].draw(graphicsContext, xOffset, layout[19]);
            }
            xOffset += layout[20] + 8;
        }
        // In states 1 and 3, the active bonus slot (step xOffset, doubled for center) blinks, and
        // in wide mode its banner and centered label are drawn.
        if (state == 1 || state == 3) {
            xOffset = (layout[20] + 8);
            int labelX;
            if (hasLeftBonus) {
                if (wideLayout) {
                    sprites[9].draw(graphicsContext, layout[22], layout[23]);
                    sprites[6].draw(graphicsContext, layout[22], layout[23]);
                }
                if (blinkState == 1) {
                    sprites[1].draw(graphicsContext, layout[18], layout[19]);
                    if (wideLayout) {
                        labelX = (width - titleFont.stringWidth(labels[0][0])) / 2;
                        titleFont.drawString(graphicsContext, labels[0][0], labelX, layout[23] - titleFontHeight / 2, 20);
                    }
                } else {
                    sprites[0].draw(graphicsContext, layout[18], layout[19]);
                }
            } else if (hasRightBonus) {
                if (wideLayout) {
                    sprites[9].draw(graphicsContext, layout[22], layout[23]);
                    sprites[7].draw(graphicsContext, layout[22], layout[23]);
                }
                if (blinkState == 1) {
                    sprites[2].draw(graphicsContext, layout[18] + xOffset, layout[19]);
                    if (wideLayout) {
                        labelX = (width - titleFont.stringWidth(labels[1][0])) / 2;
                        titleFont.drawString(graphicsContext, labels[1][0], labelX, layout[23] - titleFontHeight / 2, 20);
                    }
                } else {
                    sprites[0].draw(graphicsContext, layout[18] + xOffset, layout[19]);
                }
            } else if (hasCenterBonus || centerBonusDone) {
                if (wideLayout) {
                    sprites[9].draw(graphicsContext, layout[22], layout[23]);
                    sprites[8].draw(graphicsContext, layout[22], layout[23]);
                }
                if (blinkState == 1) {
                    sprites[3].draw(graphicsContext, layout[18] + (xOffset << 1), layout[19]);
                    if (wideLayout) {
                        labelX = (width - titleFont.stringWidth(labels[2][0])) / 2;
                        titleFont.drawString(graphicsContext, labels[2][0], labelX, layout[23] - titleFontHeight / 2, 20);
                    }
                } else {
                    sprites[0].draw(graphicsContext, layout[18] + (xOffset << 1), layout[19]);
                }
            }
        }
        // The popup form is painted last so it covers the screen.
        if (form != null) {
            form.paint(graphicsContext);
        }
    }

    // --- helpers ---
    public final void load(int phase) {
        // Phase 0 builds the labels. updateLevelLabel fills labels[4] and recounts progress from
        // saveData, so saveData must be ready first.
        if (phase == 0) {
            labels = new String[5][];
            labels[0] = new String[1];
            labels[0][0] = Assets.getString(295);
            labels[1] = new String[1];
            labels[1][0] = Assets.getString(294);
            labels[2] = new String[1];
            labels[2][0] = Assets.getString(296);
            labels[3] = new String[1];
            labels[3][0] = Assets.getString(288);
            labels[4] = new String[1];
            updateLevelLabel();
        } else if (phase == 1) {
            // Phase 1 loads the ten sprites. Only sprites[9], the banner background, is built with
            // true, and it is the one update animates.
            sprites = new Sprite[10];
            sprites[0] = new Sprite(ImageCache.getTile(196705, true), false);
            sprites[1] = new Sprite(ImageCache.getTile(196708, true), false);
            sprites[2] = new Sprite(ImageCache.getTile(196709, true), false);
            sprites[3] = new Sprite(ImageCache.getTile(196704, true), false);
            sprites[4] = new Sprite(ImageCache.getTile(196702, true), false);
            sprites[5] = new Sprite(ImageCache.getTile(196703, true), false);
            sprites[6] = new Sprite(ImageCache.getTile(196700, true), false);
            sprites[7] = new Sprite(ImageCache.getTile(196706, true), false);
            sprites[8] = new Sprite(ImageCache.getTile(196710, true), false);
            sprites[9] = new Sprite(ImageCache.getTile(196773, true), true);
        } else if (phase == 2) {
            // Phase 2 needs labels and sprites from phases 0 and 1 for text widths and sprite
            // sizes.
            leftBonusDone = false;
            rightBonusDone = false;
            centerBonusDone = false;
            layout = new int[25];
            layout[0] = 16;
            layout[2] = this.width - 32;
            // Frame height: one title line, two text lines, the bar, the bonus icon row and six
            // paddings.
            layout[3] = this.titleFontHeight + (this.textFontHeight << 1) + this.sprites[4].getHeight() + this.sprites[1].getHeight() + this.padding * 6;
            wideLayout = true;
            // If the frame exceeds availHeight, it is shrunk to the space above the panel minus 12
            // and the narrow arrangement is used.
            if (layout[3] > this.availHeight) {
                this.layout[3] = this.height - GameHelper.getPanelY() - 12;
                wideLayout = false;
            }

            int ySubOffset;
            if (wideLayout) {
                // Wide mode also needs room for the banner sprite plus two paddings. If that does
                // not fit, the banner is dropped and the frame is centered alone, but the stacked
                // positions below are still used.
                ySubOffset = layout[3] + this.sprites[6].getHeight() + (this.padding << 1);
                if (ySubOffset >= this.height - GameHelper.getPanelY()) {
                    wideLayout = false;
                    this.layout[1] = (this.height - GameHelper.getPanelY() - this.layout[3]) / 2;
                } else {
                    wideLayout = true;
                    // The banner block is centered in the free space above the panel, and the
                    // frame starts just below the banner.
                    this.layout[23] = (this.height - GameHelper.getPanelY() - ySubOffset) / 2;
                    this.layout[1] = this.layout[23] + this.sprites[6].getHeight() + (this.padding << 1);
                    this.layout[23] += this.sprites[6].getOffsetY();
                }

                this.layout[22] = this.width / 2;
                this.layout[4] = this.layout[0] + (this.layout[2] - this.textFont.stringWidth(this.labels[3][0])) / 2;
                this.layout[5] = this.layout[1] + this.padding;
                // The number is centered using the width of the text "00/00".
                this.layout[6] = this.layout[0] + (this.layout[2] - this.textFont.stringWidth("00/00")) / 2;
                this.layout[7] = this.layout[5] + this.textFontHeight - this.padding;
                Animation anim = this.sprites[4].getAnimation();
                this.layout[12] = anim.getAltWidth();
                this.layout[10] = (this.width - this.sprites[4].getWidth()) / 2;
                this.layout[11] = this.layout[7] + this.textFontHeight + (this.padding << 1);
                this.layout[13] = this.sprites[4].getHeight();
                this.layout[20] = this.sprites[1].getWidth();
                this.layout[21] = this.sprites[1].getHeight();
                // Centers three icons plus 16 pixels of gaps. Example: layout[2] 208 and icon
                // width 40 give 120 + 16 = 136, so the row starts at 16 + (208 - 136) / 2 = 52
                // plus the sprite offset.
                this.layout[18] = this.layout[0] + (this.layout[2] - (this.layout[20] * 3 + 16)) / 2 + this.sprites[1].getOffsetX();
                this.layout[19] = this.layout[11] + this.layout[13] + (this.padding << 1) + this.sprites[1].getOffsetY();
                this.layout[8] = this.layout[0] + (this.layout[2] - this.textFont.stringWidth(this.labels[4][0])) / 2;
                this.layout[9] = this.layout[19] + this.layout[21] + this.padding - this.sprites[1].getOffsetY();
            } else {
                // Narrow arrangement: caption and number sit side by side, centered as a pair, and
                // the bar box is sized from the frame height instead of the sprite.
                this.layout[1] = (this.height - GameHelper.getPanelY() - this.layout[3]) / 2;
                this.layout[4] = this.layout[0] + (this.layout[2] - this.textFont.stringWidth(this.labels[3][0])) / 2 - this.textFont.stringWidth("00/00") / 2;
                this.layout[5] = this.layout[1] + this.padding;
                this.layout[6] = this.layout[4] + this.textFont.stringWidth(this.labels[3][0]);
                this.layout[7] = this.layout[5];
                this.layout[15] = this.layout[7] + this.textFontHeight + (this.padding << 1);
                this.layout[17] = this.textFontHeight;
                // The bar gets five segments of layout[24], inset by 2 on each side. Example:
                // layout[3] 138 gives 170 / 7 = 24, a box 124 wide and a bar 120 wide, so update's
                // singleBarWidth is 24.
                this.layout[24] = (this.layout[3] + 32) / 7;
                this.layout[16] = this.layout[24] * 5 + 4;
                this.layout[14] = this.layout[0] + (this.layout[2] - this.layout[16]) / 2;
                this.layout[10] = this.layout[14] + 2;
                this.layout[11] = this.layout[15] + 2;
                this.layout[12] = this.layout[16] - 4;
                this.layout[13] = this.layout[17] - 4;
                this.layout[20] = this.sprites[1].getWidth();
                this.layout[21] = this.sprites[1].getHeight();
                this.layout[18] = this.layout[0] + (this.layout[2] - (this.layout[20] * 3 + 16)) / 2 + this.sprites[1].getOffsetX();
                this.layout[19] = this.layout[11] + this.layout[13] + (this.padding << 1) + this.sprites[1].getOffsetY();
                this.layout[8] = this.layout[0] + (this.layout[2] - this.textFont.stringWidth(this.labels[4][0])) / 2;
                this.layout[9] = this.layout[19] + this.layout[21] + (this.padding << 1) - this.sprites[1].getOffsetY();
            }

            // Rebuilding registers touch buttons for the new layout; bonusTotal is cleared so a
            // fresh visit starts with no bonus.
            this.needsRebuild = true;
            this.bonusTotal = 0;
        }
    }

    public final void updateLevelLabel() {
        // The best score is zero-padded to four digits, so 7 becomes " 0007". Values from 1000 up are
        // shown unpadded.
        if (bestScore < 10) {
            this.labels[4][0] = (new StringBuffer()).append(Assets.getString(293)).append(" 000").append(bestScore).toString();
        } else if (bestScore < 100) {
            this.labels[4][0] = (new StringBuffer()).append(Assets.getString(293)).append(" 00").append(bestScore).toString();
        } else if (bestScore < 1000) {
            this.labels[4][0] = (new StringBuffer()).append(Assets.getString(293)).append(" 0").append(bestScore).toString();
        } else {
            this.labels[4][0] = (new StringBuffer()).append(Assets.getString(293)).append(" ").append(bestScore).toString();
        }
        // Recounts progress whenever the label is refreshed, so the state 4 checks use current
        // save data.
        countProgress();
    }

    private void countProgress() {
        int rIdx;
        // Counts the 99 level cells whose value is 5. The scan is skipped once iconUnlocked[1] is
        // set, because only that check reads the count.
        this.fiveStarLevels = 0;
        if (!saveData.iconUnlocked[1]) {
            for (rIdx = 0; rIdx < 99; ++rIdx) {
                if (saveData.getCellValue(rIdx) == 5) {
                    ++this.fiveStarLevels;
                }
            }
        }

        this.oneFlagCount = 0;
        this.twoFlagCount = 0;
        this.fourFlagCount = 0;
        this.filledCellCount = 0;

        // Counts bits 1, 2 and 4 of each of the 99 cellData entries separately, so one entry can
        // add to all three counters.
        for (rIdx = 0; rIdx < 99; ++rIdx) {
            if ((saveData.cellData[rIdx] & 1) != 0) {
                ++this.oneFlagCount;
            }
            if ((saveData.cellData[rIdx] & 2) != 0) {
                ++this.twoFlagCount;
            }
            if ((saveData.cellData[rIdx] & 4) != 0) {
                ++this.fourFlagCount;
            }
        }

        // Counts the set entries of the 9 by 11 cellMarked grid; the state 4 check unlocks slot 18
        // at 10.
        for (rIdx = 0; rIdx < 9; ++rIdx) {
            for (int cIdx = 0; cIdx < 11; ++cIdx) {
                if (saveData.cellMarked[rIdx][cIdx]) {
                    ++this.filledCellCount;
                }
            }
        }
    }
}
