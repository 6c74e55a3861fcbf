import javax.microedition.lcdui.Graphics;

/**
 * The race view (Game.view, also every Player's view): camera, background, track, checkpoints,
 * ghost and riders, the HUD and the fade. Its statics hold the effect pool (coins flying to the HUD,
 * puffs, falling riders), the per-track tables the loader reads and the launch flags Player reads.
 * World positions are 12-bit fixed point; the view draws them relative to the main player's camera,
 * which sits at (getCenterX(), getCenterY()) of the play area.
 */
public final class Effects {
   /** Pool slots; a type of 0 marks a free slot. */
   private static final int POOL_SIZE = 48;
   private static int[] fxType = new int[POOL_SIZE];
   private static int[] fxLayer = new int[POOL_SIZE];
   private static int[] fxX = new int[POOL_SIZE];
   private static int[] fxY = new int[POOL_SIZE];
   private static int[] fxTargetX = new int[POOL_SIZE];
   private static int[] fxTargetY = new int[POOL_SIZE];
   private static int[] fxDuration = new int[POOL_SIZE];
   private static long[] fxStart = new long[POOL_SIZE];
   /** Screen position of world (0, 0) at the last paint; world effects are drawn against it. */
   private static int worldOriginX;
   private static int worldOriginY;

   /** Physics ticks run in the current frame. */
   public static int frameCounter;
   public static Sfx sfx = new Sfx();
   public static Sprite riderSprite;
   /** Track point of the launch marker (7), or -1; flagX is its y and flagRange how far above it the swing starts. */
   public static int flagIndex = -1;
   public static int flagX;
   public static int flagRange = 40 << 12;
   /** Per player slot: launched on this track. */
   public static boolean[] flagged = new boolean[2];
   /** false while the main player swings and waits for the kick. */
   public static boolean flagHeld = true;
   /** Largest y of the loaded track (its lowest point). */
   public static int peakY;
   /** Per track id: insert the launch marker at the lowest point. */
   public static boolean[] peakMarkerEnabled = new boolean[100];
   /** Per track id: playback waits for an edited recording; activeIndex is the loaded track. */
   public static boolean[] activeFlags = new boolean[100];
   public static int activeIndex;
   /** The race must be prepared again before it starts. */
   public static boolean refresh;

   public int focusIndex = -1;
   /** -1, or ms left of the flash after style points were lost; Game copies the player's points while -1. */
   public int bonusAnimState = -1;
   public int bonusValue;
   /** HUD coin counter, relative to the right edge of the play area and to its top. */
   public int hudOffsetX;
   public int hudY;
   public int viewWidth;
   public int viewHeight;
   /** Screen offsets from a rider point to the two ends of the rider, per heading in degrees. */
   public int[][] pointOffsetX = new int[360][2];
   public int[][] pointOffsetY = new int[360][2];
   public Sprite mapMarker;
   public Sprite bannerAnim;
   public Sprite dashboard;
   /** World position of the last launch; ready while its banner shows. */
   public int startX;
   public int startY;
   public boolean ready;
   /** Frame of the rider sprite. */
   public int flipIndex;
   /** Coins shown and coins collected, << 12. */
   public int shownScore;
   public int score;
   public boolean visible;
   public boolean playbackActive;
   public boolean fadeDone;
   private Player main;
   private Player ghost;
   private int centerX;
   private int centerY;
   private boolean running;
   private int clock;
   private int fadeTime;
   private int fadeLength;

   public Effects() {
      for (int a = 0; a < 360; ++a) {
         for (int side = 0; side < 2; ++side) {
            int along = side == 0 ? -32 : -16;
            pointOffsetX[a][side] = (along * Geometry.cos(a) - 16 * Geometry.sin(a)) >> 12;
            pointOffsetY[a][side] = (-along * Geometry.sin(a) - 16 * Geometry.cos(a)) >> 12;
         }
      }
      refresh();
   }

   /** Any whole degree to 0..359. */
   public static int angleIndex(int deg) {
      return ((deg % 360) + 360) % 360;
   }

   public static boolean inCircle(int cx, int cy, int r, int px, int py) {
      return (px - cx) * (px - cx) + (py - cy) * (py - cy) <= r * r;
   }

   /**
    * Takes a free or expired slot and returns its index, or -1 when all are in use. Types 1 (puff), 5
    * (falling rider), 6 (burst) and 7 (speed streak) take world coordinates; 2 (coin), 3 (streak icon)
    * and 4 (riders icon) screen pixels. Layer 0 is drawn with the track, layer 4 over the HUD.
    */
   public static int spawn(int type, int x, int y, int layer) {
      long now = System.currentTimeMillis();
      for (int i = 0; i < POOL_SIZE; ++i) {
         if (fxType[i] == 0 || now - fxStart[i] >= fxDuration[i]) {
            fxType[i] = type;
            fxLayer[i] = layer;
            fxX[i] = fxTargetX[i] = x;
            fxY[i] = fxTargetY[i] = y;
            fxDuration[i] = type == 5 ? 1500 : type == 2 || type == 3 || type == 4 ? 1000 : 400;
            fxStart[i] = now;
            return i;
         }
      }
      return -1;
   }

   /** Moves the effect in a straight line to the target over ms, then frees it. */
   public static void flyTo(int index, int targetX, int targetY, int ms) {
      if (index >= 0) {
         fxTargetX[index] = targetX;
         fxTargetY[index] = targetY;
         fxDuration[index] = ms;
         fxStart[index] = System.currentTimeMillis();
      }
   }

   public static void clearAll() {
      for (int i = 0; i < POOL_SIZE; ++i) {
         fxType[i] = 0;
      }
   }

   /** Draws the effects of one layer; an effect is freed once its time is over. */
   public static void paintLayer(Graphics g, int layer) {
      long now = System.currentTimeMillis();
      for (int i = 0; i < POOL_SIZE; ++i) {
         if (fxType[i] == 0 || fxLayer[i] != layer) {
            continue;
         }
         int t = (int) (now - fxStart[i]);
         if (t >= fxDuration[i]) {
            fxType[i] = 0;
            continue;
         }
         int x = fxX[i] + (int) ((long) (fxTargetX[i] - fxX[i]) * t / fxDuration[i]);
         int y = fxY[i] + (int) ((long) (fxTargetY[i] - fxY[i]) * t / fxDuration[i]);
         if (fxType[i] == 1 || fxType[i] >= 5) {
            x = worldOriginX + (x >> 12);
            y = worldOriginY + (y >> 12);
         }
         switch (fxType[i]) {
         case 1:
            g.setColor(0xe0e0e0);
            g.fillArc(x - 2 - t / 100, y - 2 - t / 100, 4 + t / 50, 4 + t / 50, 0, 360);
            break;
         case 2:
            g.setColor(0xf0c020);
            g.fillArc(x - 4, y - 4, 8, 8, 0, 360);
            break;
         case 3:
         case 4:
            g.setColor(fxType[i] == 3 ? 0xf08020 : 0xd03030);
            g.fillRect(x - 6, y - 6, 12, 12);
            break;
         case 5:
            // A lost rider tumbles down and back: 1 px per 10 ms sideways, falling with gravity.
            g.setColor(0xd03030);
            g.drawRect(x - 4 - t / 10, y - 16 + t * t / 2000, 8, 16);
            break;
         case 6:
            g.setColor(0xffffff);
            g.drawArc(x - t / 8, y - t / 8, t / 4, t / 4, 0, 360);
            break;
         case 7:
            g.setColor(0xffffff);
            g.drawLine(x - 12, y, x - 4, y);
         }
      }
   }

   /** Takes the track's launch marker (kind 7), if any, and remembers the track id. */
   public static void onTrackLoaded(int trackId) {
      activeIndex = trackId;
      flagIndex = -1;
      for (int i = 0; i < TrackData.markers[0].length; ++i) {
         if (TrackData.markers[0][i] == 7) {
            flagIndex = TrackData.markers[1][i];
            flagX = TrackData.ys[flagIndex];
         }
      }
   }

   /** The player in the slot has launched; this track's launch is used up for it. */
   public static void beginRun(int slot) {
      flagged[slot] = true;
      if (slot == 0) {
         flagHeld = true;
      }
   }

   /** Lays out the view for the current screen size. */
   public void refresh() {
      viewWidth = GameHelper.getRightPanelX();
      viewHeight = Assets.getScreenHeight();
      hudOffsetX = -24;
      hudY = 14;
      centerX = viewWidth / 3;
      centerY = viewHeight / 2;
   }

   /** Staged loading of the view's sprites (steps 0..5); later loads keep them. */
   public void handleAction(int step) {
      if (step == 0 && riderSprite == null) {
         riderSprite = new Sprite(ImageCache.getTile(196620, true), true);
      } else if (step == 1 && mapMarker == null) {
         mapMarker = new Sprite(ImageCache.getTiles(new int[] { 196621, 196622, 196623, 196624, 196625, 196626, 196627 }, true), true);
      } else if (step == 2 && bannerAnim == null) {
         bannerAnim = new Sprite(ImageCache.getTile(196628, true), false);
         dashboard = new Sprite(ImageCache.getTile(196629, true), true);
      } else if (step == 5) {
         refresh();
      }
   }

   /** Starts a race view for the main player and the ghost (or null). */
   public void setPlayers(Player main, Player ghost) {
      this.main = main;
      this.ghost = ghost;
      main.view = this;
      if (ghost != null) {
         ghost.view = this;
      }
      Checkpoint.setTargets(new Player[] { main, ghost });
      Checkpoint.resetAll();
      TrackData.resetCounters();
      clearAll();
      flagged[0] = false;
      flagged[1] = false;
      flagHeld = true;
      shownScore = 0;
      score = 0;
      bonusAnimState = -1;
      bonusValue = 0;
      fadeLength = 0;
      fadeDone = false;
      ready = false;
      running = false;
      visible = true;
      centerX = viewWidth / 3;
      centerY = viewHeight / 2;
   }

   public void setRunning(boolean running) {
      this.running = running;
   }

   /** Advances the view's clocks: rider frames, banner, fade, coin counter and the style points flash. */
   public void tick(int ms) {
      if (running) {
         clock += ms;
         flipIndex = main.speed > 0 ? (clock / 150) & 1 : 0;
      }
      bannerAnim.advance(ms);
      ready = ready && !bannerAnim.isFinished();
      fadeTime += ms;
      fadeDone = fadeLength > 0 && fadeTime >= fadeLength;
      shownScore = Math.min(score, shownScore + (ms << 12) / 50);
      if (bonusAnimState >= 0) {
         bonusAnimState -= ms;
         if (bonusAnimState < 0) {
            bonusAnimState = -1;
         }
      } else if (main.bonusPoints < bonusValue) {
         bonusAnimState = 600;
      }
   }

   /**
    * Checkpoints, power-up timers and bridges: a bridge point (selected) the leader crossed gives way
    * Tuning.bridgeHoldTime ms later, and then sinks.
    */
   public void updateEffects(int ms) {
      Checkpoint.update(ms, centerX, centerY);
      main.tickPowerUps(ms);
      if (ghost != null) {
         ghost.tickPowerUps(ms);
      }
      for (int row = 0; row < 2; ++row) {
         for (int i = Math.max(TrackData.firstMarked, 0); i <= TrackData.lastMarked; ++i) {
            if (TrackData.sums[row][i] != 0) {
               TrackData.counts[row][i] += ms;
               if (TrackData.counts[row][i] >= TrackData.sums[row][i]) {
                  TrackData.flags[row][i] |= 1;
                  TrackData.offsets[row][i] += ms;
               }
            }
         }
      }
   }

   /** Eases the camera point: further left and up the faster the riders go right and down. */
   public void updateScroll(int ms) {
      int targetX = viewWidth / 3 - (main.velocityX >> 10);
      int targetY = viewHeight / 2 - (main.velocityY >> 10);
      targetX = Math.max(viewWidth / 6, Math.min(viewWidth / 2, targetX));
      targetY = Math.max(viewHeight / 4, Math.min(viewHeight * 3 / 4, targetY));
      ms = Math.min(ms, 200);
      centerX += (targetX - centerX) * ms / 400;
      centerY += (targetY - centerY) * ms / 400;
   }

   public void startFade(int ms) {
      fadeLength = ms;
      fadeTime = 0;
      fadeDone = false;
   }

   public int getCenterX() {
      return centerX;
   }

   public int getCenterY() {
      return centerY;
   }

   public void addScore(int value) {
      score += value << 12;
   }

   /** A rider left the chain at world (x, y): it tumbles away, with a burst on a hard impact. */
   public void placeRider(int x, int y, int lives, boolean burst, int rider, boolean ghost) {
      if (!ghost) {
         spawn(5, x, y, 0);
         if (burst) {
            spawn(6, x, y, 0);
         }
      }
   }

   /** Sky, hills, track, checkpoints, ghost, riders, world effects and the launch banner. */
   public void paint(Graphics g) {
      int camX = main.cameraX >> 12;
      int camY = main.cameraY >> 12;
      worldOriginX = centerX - camX;
      worldOriginY = centerY - camY;
      int theme = GameController.coinCount;
      Menu.fillBox(g, 0, 0, viewWidth, viewHeight, theme == 0 ? 0x60a0e0 : theme == 1 ? 0xe09060 : 0x303870, 0xd0e8f0, 8);
      g.setColor(theme == 2 ? 0x283040 : 0x7090a0);
      int hillX = -(camX / 4 % 160);
      for (int x = hillX - 160; x < viewWidth + 160; x += 160) {
         g.fillArc(x, viewHeight / 2 - 40 - camY / 8, 200, 160, 0, 180);
      }
      g.fillRect(0, viewHeight / 2 + 40 - camY / 8, viewWidth, viewHeight);

      for (int i = 0; i + 1 < TrackData.pointCount; ++i) {
         int x1 = worldOriginX + (TrackData.xs[i] >> 12);
         int x2 = worldOriginX + (TrackData.xs[i + 1] >> 12);
         if (Math.max(x1, x2) < 0 || Math.min(x1, x2) > viewWidth) {
            continue;
         }
         int y1 = worldOriginY + (TrackData.ys[i] >> 12);
         int y2 = worldOriginY + (TrackData.ys[i + 1] >> 12);
         if (TrackData.isSelected(null, i)) {
            int drop = TrackData.offsets[0][i] * TrackData.offsets[0][i] / 5000;
            g.setColor(0x8a5a2a);
            g.fillRect(Math.min(x1, x2), Math.min(y1, y2) + drop, Math.abs(x2 - x1) + 1, 4);
            continue;
         }
         g.setColor(0x4a8a30);
         g.fillTriangle(x1, y1, x2, y2, x2, viewHeight);
         g.fillTriangle(x1, y1, x1, viewHeight, x2, viewHeight);
         g.setColor(TrackData.isFlagged(null, i) ? 0xd02020 : 0x2a4a18);
         g.drawLine(x1, y1, x2, y2);
         g.drawLine(x1, y1 + 1, x2, y2 + 1);
         if (TrackData.cornerMarks[i]) {
            g.drawLine(x1, y1, x1, y1 - 10);
         }
      }
      for (int i = 0; i < TrackData.markers[0].length; ++i) {
         int kind = TrackData.markers[0][i];
         if (kind <= 4 || kind == 7) {
            int point = TrackData.markers[1][i];
            int x = worldOriginX + (TrackData.xs[point] >> 12);
            int y = worldOriginY + (TrackData.ys[point] >> 12);
            g.setColor(kind == 7 ? 0xd02020 : 0x604020);
            g.fillRect(x - 1, y - 30, 3, 30);
            g.fillRect(x + 2, y - 30, 12, 8);
         }
      }

      Checkpoint.draw(g);
      if (ghost != null) {
         g.setColor(0xe0e0ff);
         for (int r = 0; r < ghost.riderCount; ++r) {
            int a = ghost.pointAngle[r];
            int x = worldOriginX + ((ghost.pointX[r] - 24 * Geometry.cos(a) - (Geometry.sin(a) << 4)) >> 12);
            int y = worldOriginY + ((ghost.pointY[r] + 24 * Geometry.sin(a) - (Geometry.cos(a) << 4)) >> 12);
            g.drawRect(x - 5, y - 16, 10, 16);
         }
      }
      main.paint(g, centerX, centerY);
      paintLayer(g, 0);
      if (ready) {
         bannerAnim.draw(g, worldOriginX + (startX >> 12), worldOriginY + (startY >> 12) - 40);
      }
   }

   /**
    * HUD: style points (top left), minimap (top middle), coins (top right), the dashboard with riders
    * left and power-up timers (bottom), the swing hint and the fade.
    */
   public void paintOverlay(Graphics g) {
      if (!visible) {
         return;
      }
      ShadowedFont font = GameHelper.mediumFont;
      g.setColor(0xf0c020);
      g.fillArc(viewWidth + hudOffsetX - 4, hudY - 4, 8, 8, 0, 360);
      font.drawString(g, String.valueOf(shownScore >> 12), viewWidth + hudOffsetX - 8, hudY - font.getHeight() / 2, 24);
      if (bonusAnimState >= 0) {
         g.setColor(0xd02020);
         g.fillRect(2, 2, font.stringWidth(String.valueOf(bonusValue >> 12)) + 4, font.getHeight() + 2);
      }
      font.drawString(g, String.valueOf(bonusValue >> 12), 4, 3, 20);

      int mapX = viewWidth / 3;
      int mapW = viewWidth / 3;
      int scrollX = Math.max(0, (main.pointX[0] >> 12) / 15 - mapW / 2) - mapX;
      int scrollY = 6 - (TrackData.minY >> 12) / 15;
      g.setClip(mapX, 0, mapW, (peakY - TrackData.minY >> 12) / 15 + 12);
      g.setColor(0xffffff);
      for (int i = 0; i < TrackData.pointCount; i += 4) {
         g.fillRect((TrackData.xs[i] >> 12) / 15 - scrollX, (TrackData.ys[i] >> 12) / 15 + scrollY, 1, 1);
      }
      Checkpoint.drawLabels(g, clock, scrollX, scrollY);
      g.setColor(0xd02020);
      g.fillRect((main.pointX[0] >> 12) / 15 - scrollX - 1, (main.pointY[0] >> 12) / 15 + scrollY - 1, 3, 3);
      g.setClip(0, 0, viewWidth, viewHeight);

      dashboard.draw(g, viewWidth / 2, viewHeight);
      int y = viewHeight - dashboard.getHeight() / 2;
      g.setColor(0xd03030);
      for (int r = 0; r < main.riderCount; ++r) {
         g.fillRect(8 + r * 10, y - 6, 6, 12);
      }
      for (int i = 0; i < main.activeCount; ++i) {
         int type = main.powerUpOrder[i];
         if (type >= 0 && Tuning.powerUpDurations[type] > 0) {
            int x = viewWidth - 60 - i * 56;
            mapMarker.select(type, 0, true);
            mapMarker.draw(g, x - 6, y);
            g.setColor(0xffffff);
            g.drawRect(x, y - 3, 48, 6);
            g.fillRect(x, y - 3, 48 * main.powerUpTimers[type] / Tuning.powerUpDurations[type], 6);
         }
      }
      if (!flagHeld && (clock & 512) != 0) {
         g.setColor(0xffffff);
         g.fillTriangle(viewWidth / 2 - 10, viewHeight / 3 - 12, viewWidth / 2 - 10, viewHeight / 3 + 12, viewWidth / 2 + 14, viewHeight / 3);
      }
      if (fadeLength > 0) {
         g.setColor(0);
         int rows = Math.min(8, 8 * fadeTime / fadeLength);
         for (int line = 0; line < viewHeight; line += 8) {
            g.fillRect(0, line, viewWidth, rows);
         }
      }
   }
}
