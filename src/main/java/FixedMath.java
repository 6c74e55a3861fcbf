/**
 * Fixed-point helpers with 12 fractional bits that use long intermediates against overflow;
 * fixedRatio divides two plain integers, so fixedRatio(1, 2) = 2048.
 */
public final class FixedMath {
   public static final int fixedDivide(int left, int right) {
      return (int)(((long)left << 12) / (long)right);
   }

   public static final int fixedMultiply(int left, int right) {
      return (int)((long)left * (long)right >> 12);
   }

   public static final int fixedRatio(int left, int right) {
      return fixedDivide(left << 12, right << 12);
   }
}
