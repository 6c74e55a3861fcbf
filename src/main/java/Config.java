/**
 * Applies key-driven adjustments once start() has set started, on every GameMode.onKey call. Bits
 * 32 and 64 add the current level's full or half segment length to the score, set result bonus
 * flags and set shakeTimer to 2. Bits 4 and 8 step riderCount within 2..4 and pass it to
 * Game.setRiderCount, and doubled to setLifePool. Bit 128 sets shakeTimer to 16. GameMode.update
 * returns a nonzero shakeTimer as its command and then calls reset, which clears the timer and puts
 * riderCount back to 2.
 */
public final class Config {
   private static boolean bonusKeysEnabled = true;
   private static boolean riderKeysEnabled = true;
   private static boolean shakeKeysEnabled = true;
   private static int minRiders = 2;
   private static int maxRiders = 4;
   public static boolean started = false;
   private static int riderCount;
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
      if(riderKeysEnabled) {
         riderCount = 2;
      }

   }

   public static void start() {
      started = true;
   }

   public static void handleKeys(int keys) {
      if(started) {
         if(bonusKeysEnabled) {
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

         if(riderKeysEnabled) {
            if(riderCount < maxRiders && (keys & 4) != 0) {
               ++riderCount;
               Game.setRiderCount(riderCount);
               Game.setLifePool(riderCount << 1);
            } else if(riderCount > minRiders && (keys & 8) != 0) {
               --riderCount;
               Game.setRiderCount(riderCount);
               Game.setLifePool(riderCount << 1);
            }
         }

         if(shakeKeysEnabled) {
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
