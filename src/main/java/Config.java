/**
 * Applies key-driven adjustments once start() has set started, on every GameMode.onKey call. Bits
 * 32 and 64 add the current level's full or half segment length to the score, set result bonus
 * flags and set shakeTimer to 2. Bits 4 and 8 step level within 2..4 and pass it to
 * Game.setStartX, and doubled to setStartY. Bit 128 sets shakeTimer to 16. GameMode.update returns
 * a nonzero shakeTimer as its command and then calls reset, which clears the timer and puts level
 * back to 2.
 */
public final class Config {
   private static boolean boostEnabled = true;
   private static boolean volumeEnabled = true;
   private static boolean shakeEnabled = true;
   private static int minLevel = 2;
   private static int maxLevel = 4;
   public static boolean started = false;
   private static int level;
   private static int shakeTimer;
   public static boolean paused = false;
   public static boolean reservedFlag = false;
   public static boolean spareFlag = false;
   /** Set, record "c" is not written. */
   public static boolean demoMode = false;
   /** Set, record "g" (stored ghosts) is not written. */
   public static boolean readOnly = false;
   /** Landing limits off (debug menu 24). */
   public static boolean noLimit = false;
   /** Every track point counts as selected (debug). */
   public static boolean markAllSelected = false;

   public static void reset() {
      shakeTimer = 0;
      if(volumeEnabled) {
         level = 2;
      }

   }

   public static void start() {
      started = true;
   }

   public static void handleKeys(int keys) {
      if(started) {
         if(boostEnabled) {
            if((keys & 32) != 0) {
               Game.player.addScore(RouteTables.segmentLengths[GameController.levelIndex]);
               ResultScreen.hasCenterBonus = true;
               ResultScreen.hasRightBonus = true;
               ResultScreen.hasLeftBonus = true;
               shakeTimer = 2;
            } else if((keys & 64) != 0) {
               Game.player.addScore(RouteTables.segmentLengths[GameController.levelIndex] / 2);
               ResultScreen.hasCenterBonus = true;
               ResultScreen.hasRightBonus = true;
               shakeTimer = 2;
            }
         }

         if(volumeEnabled) {
            if(level < maxLevel && (keys & 4) != 0) {
               ++level;
               Game.setStartX(level);
               Game.setStartY(level << 1);
            } else if(level > minLevel && (keys & 8) != 0) {
               --level;
               Game.setStartX(level);
               Game.setStartY(level << 1);
            }
         }

         if(shakeEnabled) {
            if((keys & 128) != 0) {
               shakeTimer = 16;
            }

         }
      }
   }

   public static int getShakeTimer() {
      return shakeTimer;
   }
}
