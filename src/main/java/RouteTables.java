// Static value table: one segment length per level.
public final class RouteTables {
    /**
     * Public and not final, so any code can replace or change the table for every reader.
     */
    public static int[] segmentLengths;

    static {
        // Filled once when the class first initialises; it holds 99 entries, so valid indices run
        // from 0 to 98.
        segmentLengths = new int[]{30, 37, 36, 36, 30, 31, 30, 31, 32, 31, 44, 36, 36, 26, 29, 24, 40, 45, 47, 44, 45, 40, 30, 25,
                33, 31, 31, 24, 41, 46, 43, 47, 48, 41, 40, 46, 45, 44, 38, 45, 44, 44, 44, 40, 47, 48, 41, 40, 45, 46,
                47, 51, 40, 41, 41, 44, 42, 48, 43, 44, 42, 42, 42, 41, 36, 46, 43, 41, 42, 41, 36, 41, 48, 40, 46, 42,
                48, 38, 36, 44, 42, 47, 33, 39, 35, 50, 42, 36, 49, 46, 35, 48, 48, 42, 42, 38, 40, 48, 34};
    }
}
