/*
 * Stand-in for the device's sensor API (JSR-256). Only the members the game calls exist.
 */
package javax.microedition.sensor;

public interface Data {
   int[] getIntValues();
}
