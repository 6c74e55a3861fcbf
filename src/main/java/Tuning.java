/**
 * Physics table and constants the riders read, in 12-bit fixed point per 20 ms tick unless noted. The
 * debug menus 26..35 edit them; init restores the defaults.
 */
public final class Tuning {
   /**
    * One row per difficulty (GameController.playerDifficulty; the demo uses row 2): push on steep uphill, push
    * elsewhere (1 = 128 per tick on flat ground), damping (v * d / 1024 per tick), brake, and the
    * landing limits / 1024 for losing the last rider and for losing all of them.
    */
   public static int[][] table;
   /** Milliseconds per power-up type; types 1 and 6 are not timed. */
   public static int[] powerUpDurations;
   /** Power-up 0: push, push and damping in percent. */
   public static int pedalPercent;
   public static int brakePercent;
   public static int dampingPercent;
   /** Power-up 2: style points factor. */
   public static int pointsScale;
   /** Power-up 6: percent of 56 px taken off the jump height. */
   public static int jumpCutPercent;
   /** Speed at which the points multiplier rises, and the speed it must drop to before it can rise again. */
   public static int upperThreshold;
   public static int lowerThreshold;
   /** Launch speed after the swing. */
   public static int kickSpeed;
   /** Milliseconds a bridge point holds after the leader crossed it. */
   public static int bridgeHoldTime;
   /** Style points per unit of landing stress, and per airborne ms as a fraction (airPoints / airPointsDivisor). */
   public static int stressPoints;
   public static int airPoints;
   public static int airPointsDivisor;

   public static void init() {
      table = new int[][] { { 6, 3, 12, 8, -16, -24 }, { 7, 4, 12, 9, -18, -28 }, { 8, 5, 12, 10, -20, -32 } };
      powerUpDurations = new int[] { 5000, 0, 10000, 5000, 5000, 3000, 0, 5000 };
      pedalPercent = 200;
      brakePercent = 200;
      dampingPercent = 50;
      pointsScale = 2;
      jumpCutPercent = 50;
      upperThreshold = 32768;
      lowerThreshold = 20480;
      kickSpeed = 40960;
      bridgeHoldTime = 1500;
      stressPoints = 1;
      airPoints = 1;
      airPointsDivisor = 100;
   }
}
