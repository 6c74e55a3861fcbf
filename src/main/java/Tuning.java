/**
 * Physics table and constants the riders read, in 12-bit fixed point per 20 ms tick unless noted. The
 * debug menus 26..35 edit them (the menuNN names); init restores the defaults.
 */
public final class Tuning {
   /**
    * One row per difficulty (GameController.lives; the demo uses row 2): push on steep uphill, push
    * elsewhere (1 = 128 per tick on flat ground), damping (v * d / 1024 per tick), brake, and the
    * landing limits / 1024 for losing the last rider and for losing all of them.
    */
   public static int[][] table;
   /** Milliseconds per power-up type; types 1 and 6 are not timed. */
   public static int[] baseValues;
   /** Power-up 0: push, push and damping in percent. */
   public static int menu26Second;
   public static int menu26Third;
   public static int menu26Fourth;
   /** Power-up 2: style points factor. */
   public static int menu27Second;
   /** Power-up 6: percent of 56 px taken off the jump height. */
   public static int menu30Value;
   /** Speed at which the points multiplier rises, and the speed it must drop to before it can rise again. */
   public static int menu32First;
   public static int menu32Second;
   /** Launch speed after the swing. */
   public static int kickSpeed;
   /** Milliseconds a bridge point holds after the leader crossed it. */
   public static int menu34Value;
   /** Style points per unit of landing stress, and per airborne ms as a fraction (second / third). */
   public static int menu35First;
   public static int menu35Second;
   public static int menu35Third;

   public static void init() {
      table = new int[][] { { 6, 3, 12, 8, -16, -24 }, { 7, 4, 12, 9, -18, -28 }, { 8, 5, 12, 10, -20, -32 } };
      baseValues = new int[] { 5000, 0, 10000, 5000, 5000, 3000, 0, 5000 };
      menu26Second = 200;
      menu26Third = 200;
      menu26Fourth = 50;
      menu27Second = 2;
      menu30Value = 50;
      menu32First = 32768;
      menu32Second = 20480;
      kickSpeed = 40960;
      menu34Value = 1500;
      menu35First = 1;
      menu35Second = 1;
      menu35Third = 100;
   }
}
