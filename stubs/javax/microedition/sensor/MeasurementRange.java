/*
 * Stand-in for the device's sensor API (JSR-256). Only the members the game calls exist.
 */
package javax.microedition.sensor;

public class MeasurementRange {
   private final double smallest;
   private final double largest;

   public MeasurementRange(double smallest, double largest) {
      this.smallest = smallest;
      this.largest = largest;
   }

   public double getLargestValue() {
      return largest;
   }

   public double getSmallestValue() {
      return smallest;
   }
}
