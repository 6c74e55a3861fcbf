import java.util.Random;

/**
 * Integer geometry for the race: angles in degrees, sines and unit vectors scaled by 4096, lengths in
 * the caller's fixed-point units, and the shared random source.
 */
public final class Geometry {
   private static int[] sines;
   /** 65536 * tan of each 4096th of a turn up to an eighth (0..512), for angle. */
   private static int[] tangents;
   private static final Random random = new Random();

   /** Builds the sine table for whole degrees 0..359. */
   public static void init() {
      sines = new int[360];
      for (int deg = 0; deg < 360; ++deg) {
         sines[deg] = (int) Math.floor(Math.sin(Math.toRadians(deg)) * 4096 + 0.5);
      }
      tangents = new int[513];
      for (int t = 0; t <= 512; ++t) {
         tangents[t] = (int) Math.floor(Math.tan(t * Math.PI / 2048) * 65536 + 0.5);
      }
   }

   /** Any whole degree, negative or past 360, gives 4096 * sin. */
   public static int sin(int deg) {
      return sines[((deg % 360) + 360) % 360];
   }

   public static int cos(int deg) {
      return sin(deg + 90);
   }

   /** Heading unit vector in screen coordinates (y grows downward): heading 0 points right, 90 up. */
   public static int dirX(int deg) {
      return cos(deg);
   }

   public static int dirY(int deg) {
      return -sin(deg);
   }

   /**
    * Direction of (x, y) as a fraction of a turn, 0..4095, measured from +y toward +x: (0, 1) gives 0,
    * (1, 0) 1024, (0, -1) 2048 and (-1, 0) 3072. The vector need not be of unit length.
    */
   public static int angle(int x, int y, boolean raw) {
      long ax = Math.abs((long) x), ay = Math.abs((long) y), small = Math.min(ax, ay), big = Math.max(ax, ay);
      // The largest step, up to an eighth of a turn, whose tangent does not pass small / big.
      int lo = 0, hi = big == 0 ? 0 : 512;
      while (lo < hi) {
         int mid = (lo + hi + 1) >> 1;
         if (tangents[mid] * big <= small << 16) {
            lo = mid;
         } else {
            hi = mid - 1;
         }
      }
      int turn = ax > ay ? 1024 - lo : lo;
      if (y < 0) {
         turn = 2048 - turn;
      }
      return (x < 0 ? 4096 - turn : turn) & 4095;
   }

   /** Length of (x, y) in the same units. */
   public static int distance(int x, int y) {
      return (int) Math.sqrt((double) x * x + (double) y * y);
   }

   /** Fixed-point square root: sqrt(v * 4096). */
   public static int sqrt(int v) {
      return (int) Math.sqrt(v * 4096.0);
   }

   /** 0..n-1, or 0 when n is 0 or less. */
   public static int random(int n) {
      return n > 0 ? random.nextInt(n) : 0;
   }

   /** Groups the digits in threes: 1234567 gives "1,234,567". */
   public static String formatNumber(int n) {
      String digits = String.valueOf(Math.abs(n));
      StringBuffer text = new StringBuffer();
      for (int i = 0; i < digits.length(); ++i) {
         if (i > 0 && (digits.length() - i) % 3 == 0) {
            text.append(',');
         }
         text.append(digits.charAt(i));
      }
      return n < 0 ? "-" + text : text.toString();
   }
}
