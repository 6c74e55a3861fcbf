/*
 * Stand-in for the device's sensor API (JSR-256), which no registry serves: it reports one
 * accelerometer. Only the members the game calls exist.
 */
package javax.microedition.sensor;

public final class SensorManager {
   private SensorManager() {
   }

   public static SensorInfo[] findSensors(String quantity, String contextType) {
      if (!"acceleration".equals(quantity)) {
         return new SensorInfo[0];
      }
      return new SensorInfo[] { new Accelerometer() };
   }
}
