/*
 * Manages collectible checkpoints along the track. A static registry holds every unit, the shared
 * sprites and per-sprite tick flags, and each unit records a state for each player slot.
 * loadSprites must run before resetAll, which reinitialises every unit, and setUnits and
 * setTargets supply the units and players. Each frame, update ticks the active sprites and tests
 * every player's rider points against each pending unit's circle. A hit moves the slot from state
 * 0 (waiting) to 1 (hit and animating) and then to 2 (done), and draw and drawLabels render the
 * units on screen and on the map. Positions are fixed point with 12 fractional bits.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Checkpoint {
   /**
    * Number of player slots per unit; it sizes states and busy and bounds the collision loop in
    * update.
    */
   private static int slotCount = 2;
   private static Checkpoint[] units;
   private static int unitCount;
   private static Sprite[] sprites;
   private static boolean[] active;
   /**
    * Player slot p is tested against targets[p]; slot 0 alone drives scoring, the camera and hit
    * animations.
    */
   private static Player[] targets = new Player[slotCount];
   /**
    * Only type 1 units take ids from this counter, in construction order, so consecutive ids mean
    * consecutive track placement for the streak check.
    */
   public static int idCounter = 0;
   private static int lastUnitId;
   public static int streak;
   public static int type3Pickups;
   public static int type0Pickups;
   public static int type2Pickups;
   public static int type5Pickups;
   public static int type4Pickups;
   /**
    * Per-type radius in pixels for the hit circle, indexed by type 0..6; the constructor also
    * derives the placement offset and draw anchor from it.
    */
   private static final int[] frameOffsets = new int[]{27, 18, 27, 27, 27, 27, 27};
   /**
    * Maps the constructor's level argument to a vertical stacking step; the current table is the
    * identity for 0..39.
    */
   public static int[] levelIndices = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39};
   private int posX;
   private int posY;
   private int offsetX;
   private int offsetY;
   private int screenX;
   private int screenY;
   private int anchorX;
   private int anchorY;
   private Sprite sprite;
   private int type;
   private boolean visible;
   private int pending;
   private int[] states;
   private boolean[] busy;
   private int index;
   private int id;
   private int mapStep;

   public static void loadSprites() {
      // Reloading discards the current units, so setUnits must be called again afterwards.
      if(units != null) {
         release();
      }

      // Slots 0..6 are the idle sprites per unit type; 7 and 8 are hit animations swapped in by
      // setState for other types and for type 1.
      sprites = new Sprite[9];
      active = new boolean[9];
      sprites[0] = new Sprite(ImageCache.getTile(196707, false), true);
      sprites[1] = new Sprite(ImageCache.getTile(196921, false), true);
      sprites[2] = new Sprite(ImageCache.getTile(196711, false), true);
      sprites[3] = new Sprite(ImageCache.getTile(196699, false), true);
      sprites[4] = new Sprite(ImageCache.getTile(196698, false), true);
      sprites[5] = new Sprite(ImageCache.getTile(196712, false), true);
      sprites[6] = new Sprite(ImageCache.getTile(196863, false), true);
      sprites[7] = new Sprite(ImageCache.getTile(196701, false), true);
      sprites[8] = new Sprite(ImageCache.getTile(196923, false), true);
   }

   public static void setUnits(Vector list) {
      unitCount = list.size();
      // An empty list leaves units null and unitCount 0, so every loop over units is skipped.
      if(unitCount > 0) {
         units = new Checkpoint[list.size()];
         list.copyInto(units);
      } else {
         units = null;
      }

   }

   public static void release() {
      units = null;

      for(int i = 0; i < 9; ++i) {
         if(sprites[i] != null) {
            sprites[i].dispose();
         }
      }

      sprites = null;
   }

   public static void resetAll() {
      for(int i = 0; i < 9; ++i) {
         // The type 6 sprite is shared by all type 6 units and stays frozen at frame 0 until one
         // is hit; every other sprite ticks continuously.
         if(i == 6) {
            active[i] = false;
            sprites[i].setFrame(0);
         } else {
            active[i] = true;
         }
      }

      for(int i = 0; i < unitCount; ++i) {
         units[i].init();
      }

      // -1 makes the first type 1 unit (id 0) count as consecutive.
      lastUnitId = -1;
      streak = 0;
   }

   public static void setTargets(Player[] players) {
      targets = players;
   }

   public static void update(int dt, int screenCenterX, int screenCenterY) {
      // Update animated sprites
      for(int i = 0; i < 9; ++i) {
         if(active[i]) {
            sprites[i].tick(dt);
         }
      }

      // Process each checkpoint unit
      for(int i = 0; i < unitCount; ++i) {
         if(units[i].pending > 0) {
            Checkpoint unit = units[i];
            int worldX = unit.posX >> 12;
            int worldY = unit.posY >> 12;

            // Check collisions for each player
            for(int p = 0; p < slotCount; ++p) {
               // Only slot 0 plays a hit animation, so only slot 0 waits for it to finish before
               // completing.
               if(unit.states[p] == 1 && p == 0) {
                  // Active state: animate until done
                  if(unit.sprite.isFinished()) {
                     unit.setState(p, 2); // Complete
                  }
               } else if(targets[p] != null && unit.states[p] == 0) {
                  // Check collision with the target's points
                  for(int j = 0; unit.busy[p] && j < targets[p].riderCount; ++j) {
                     int angle = Effects.angleIndex(targets[p].pointAngle[j]);
                     int offsetX = Geometry.dirX(angle) * 12;
                     int offsetY = Geometry.dirY(angle) * 12;
                     // Subtraction binds before the shift, so the point is pulled back along its
                     // heading in fixed point and then converted to pixels.
                     int pointScreenX = targets[p].getPointX(j) - offsetX >> 12;
                     int pointScreenY = targets[p].getPointY(j) - offsetY >> 12;

                     // The circle centre is the unit's top-left pixel plus its radius; a type 0
                     // unit at pixel (100, 200) tests a circle centred at (127, 227) with radius
                     // 27.
                     if(Effects.inCircle(worldX + frameOffsets[unit.type], 
                                worldY + frameOffsets[unit.type], 
                                frameOffsets[unit.type], pointScreenX, pointScreenY)) {
                        unit.setState(p, 1); // Collision!
                     }
                  }
               }
            }

            // Update screen position
            if(units[i].visible) {
               // The position is relative to player 0's camera and needs targets[0] to be set; the
               // anchor adds the radius so that screenX marks the sprite centre.
               units[i].screenX = screenCenterX + (units[i].posX - targets[0].cameraX >> 12) + units[i].anchorX;
               units[i].screenY = screenCenterY + (units[i].posY - targets[0].cameraY >> 12) + units[i].anchorY;
            }
         }
      }
   }

   public static void drawLabels(Graphics g, int tick, int scrollX, int scrollY) {
      for(int i = 0; i < unitCount; ++i) {
         // The map is at 1/15 scale, so a track X of 61440 (15 px) becomes map pixel 1; mapStep * 3
         // separates stacked markers.
         int x = (TrackData.xs[units[i].index] >> 12) / 15 - scrollX;
         int y = (TrackData.ys[units[i].index] >> 12) / 15 + scrollY + units[i].mapStep * 3;
         Game.view.mapMarker.play(units[i].type, 0, true);
         Game.view.mapMarker.draw(g, x, y);
      }

   }

   public static void draw(Graphics g) {
      for(int i = 0; i < unitCount; ++i) {
         if(units[i].visible) {
            Checkpoint unit = units[i];
            Sprite sprite = unit.sprite;
            if(sprite != null) {
               int halfW = sprite.getHalfWidth();
               int halfH = sprite.getHalfHeight();
               int screenW = Game.view.viewWidth;
               int screenH = Game.view.viewHeight;
               
               // Simple culling check
               if(unit.screenX + halfW >= 0 && unit.screenX - halfW <= screenW && 
                  unit.screenY + halfH >= 0 && unit.screenY - halfH <= screenH) {
                  sprite.draw(g, unit.screenX, unit.screenY);
               }
            }
         }
      }
   }

   /**
    * index is a track point, type is 0..6 and selects the sprite and radius, and level indexes
    * levelIndices (0..39).
    */
   public Checkpoint(int index, int type, int level) {
      if(type == 1) {
         this.id = idCounter++;
      }

      this.states = new int[slotCount];
      this.busy = new boolean[slotCount];
      this.index = index;
      this.posX = TrackData.getX(index);
      this.posY = TrackData.getY(index);
      this.type = type;
      this.init();
      // offset is twice the radius in fixed point and the anchor is the radius in pixels; for type
      // 0, offsetX is 27 << 13 = 221184 (54 px) and anchorX is 27.
      this.offsetX = frameOffsets[this.type] << 13;
      this.offsetY = frameOffsets[this.type] << 13;
      this.anchorX = this.offsetX >> 13;
      this.anchorY = this.offsetY >> 13;
      int trackAngle = TrackData.headings[index];
      int levelDirection = 1;
      // The heading's quadrant decides which sides the unit is pushed back by a full diameter;
      // when dirY >= 0 the level stacking runs upward.
      if(Geometry.dirX(trackAngle) >= 0 && Geometry.dirY(trackAngle) >= 0) {
         this.posX -= this.offsetX;
         this.posY -= this.offsetY;
         levelDirection = -1;
      } else if(Geometry.dirX(trackAngle) < 0 && Geometry.dirY(trackAngle) >= 0) {
         this.posY -= this.offsetY;
         levelDirection = -1;
      } else if(Geometry.dirX(trackAngle) >= 0 && Geometry.dirY(trackAngle) < 0) {
         this.posX -= this.offsetX;
      }

      // Stacks units 28 px per level step; level 2 with direction -1 moves posY up by 56 px, and
      // mapStep stores the same signed step for the map.
      this.posY += levelDirection * (levelIndices[level] << 12) * 28;
      this.mapStep = levelDirection * levelIndices[level];
   }

   private void init() {
      // Restores the idle sprite, because a hit may have swapped in sprite 7 or 8.
      this.sprite = sprites[this.type];
      this.visible = true;

      for(int slot = 0; slot < slotCount; ++slot) {
         this.setState(slot, 0);
      }

      // pending counts slots not yet done; update skips the unit once it reaches 0.
      this.pending = slotCount;
   }

   /**
    * Stores the new state for one slot and runs that state's side effects; it is called from init,
    * update and nowhere else.
    */
   private void setState(int slot, int state) {
      this.states[slot] = state;
      switch(this.states[slot]) {
      case 0:
         // busy true re-enables collision testing for this slot.
         this.busy[slot] = true;
         if(slot == 0) {
            return;
         }
         break;
      case 1:
         if(this.type == 1) {
            // The sound plays for any slot, while score, the flying effect and the streak apply to
            // slot 0 only.
            Assets.playShort(131074);
            if(slot == 0) {
               targets[slot].addScore(1);
               int targetX = GameHelper.getRightPanelX() + Game.view.hudOffsetX;
               int targetY = Game.view.hudY;
               int effect = Effects.spawn(2, Game.view.getCenterX(), Game.view.getCenterY(), 4);
               Effects.flyTo(effect, targetX, targetY, 1000);
               if(GameMode.gameMode == 0) {
                  // Consecutive checkpoints build up a streak
                  if(this.id == lastUnitId + 1) {
                     ++streak;
                  } else {
                     streak = 1;
                  }

                  lastUnitId = this.id;
                  if(!ResultScreen.hasLeftBonus && streak == 3) {
                     targetX = GameHelper.getRightPanelX() + Game.view.hudOffsetX;
                     targetY = Game.view.hudY;
                     effect = Effects.spawn(3, Game.view.getCenterX(), Game.view.getCenterY(), 4);
                     Effects.flyTo(effect, targetX, targetY, 1000);
                     ResultScreen.hasLeftBonus = true;
                  }
               }
            }
         } else {
            if(GameController.mode == 50 && Game.state == 1) {
               // Types other than 1 and 6 open stage type + 21 if it is not yet completed, so type
               // 2 opens stage 23.
               int stageIndex = this.type + 21;
               if(this.type != 6 && !GameController.levelCompleted[stageIndex]) {
                  GameController.openStage(null, stageIndex);
               }
            }

            switch(this.type) {
            case 0:
               ++type0Pickups;
               break;
            case 2:
               if(slot == 0) {
                  targets[slot].addScore(10);
                  ++type2Pickups;
                  int targetX = GameHelper.getRightPanelX() + Game.view.hudOffsetX;
                  int targetY = Game.view.hudY;
                  int centerX = Game.view.getCenterX();
                  int centerY = Game.view.getCenterY();

                  for(int n = 0; n < 10; ++n) {
                     // Ten coins fly to the HUD, cycling through rider points with the side
                     // alternating; with riderCount 2, n = 0,1 use point 0 and n = 2,3 use point
                     // 1.
                     int point = n / Game.player.riderCount % Game.player.riderCount;
                     int side = n % 2;
                     int angle = Effects.angleIndex(Game.player.pointAngle[point]);
                     int startX = centerX + (Game.player.getPointX(point) - Game.player.cameraX >> 12);
                     int startY = centerY + (Game.player.getPointY(point) - Game.player.cameraY >> 12);
                     startX += Game.view.pointOffsetX[angle][side];
                     startY += Game.view.pointOffsetY[angle][side];
                     int duration = 1000 + Geometry.random(2000);
                     Effects.flyTo(Effects.spawn(2, startX, startY, 4), targetX, targetY, duration);
                  }
               }
               break;
            case 3:
               ++type3Pickups;
               break;
            case 4:
               ++type4Pickups;
               break;
            case 5:
               ++type5Pickups;
            }

            // Every type other than 1, for every slot, passes its type to the player as a
            // power-up.
            targets[slot].activatePowerUp(this.type);
         }

         // Clearing busy stops further collision tests for this slot.
         this.busy[slot] = false;
         if(slot == 0) {
            // Type 6 starts the shared sprite, so every type 6 unit animates at once; other types
            // switch to their own hit animation, which update waits on.
            if(this.type == 6) {
               active[this.type] = true;
               sprites[this.type].play(0, 1, true);
            } else {
               int spriteIndex = this.type == 1?8:7;
               this.sprite = sprites[spriteIndex];
               this.sprite.play(0, 1, true);
            }

            return;
         }
         break;
      case 2:
         // Type 6 stops ticking the shared sprite instead of hiding; other types are hidden only
         // for slot 0, and every slot decrements pending.
         if(this.type == 6) {
            active[this.type] = false;
         } else if(slot == 0) {
            this.visible = false;
         }

         this.busy[slot] = false;
         --this.pending;
      }

   }
}
