/**
 * Wraps an optional sensor driver behind a lazily created single instance. The constructor probes
 * for the sensor API class and asks the driver whether it is supported; any Throwable leaves
 * support off and the driver null, so the queries then report false or null.
 */
public final class SensorManager {
   private static boolean supported = false;
   private SensorDriver sensor;
   private static SensorManager instance;

   public SensorManager() {
      try {
         // probe for the optional sensor API before touching the driver
         Class.forName("javax.microedition.sensor.DataListener");
         this.sensor = new SensorDriver();
         supported = SensorDriver.getSupported();
      } catch (Throwable e) {
         supported = false;
      }

      if(!supported) {
         this.sensor = null;
      }

   }

   public final boolean setSensorFromKey(int key) {
      if(!supported) {
         return false;
      } else {
         // Key 4 enables the sensor and key 5 disables it; errors are swallowed, and the method
         // returns false in every case.
         if(key == 4 || key == 5) {
            try {
               boolean active = false;
               if(key == 4) {
                  active = true;
               }

               if(this.sensor != null) {
                  this.sensor.setEnabled(active);
               }
            } catch (Throwable ignored) {
            }
         }

         return false;
      }
   }

   public final boolean isSensorActive() {
      try {
         if(supported && this.sensor != null) {
            return this.sensor.getEnabled();
         }

         return false;
      } catch (Throwable e) {
         return false;
      }
   }

   public static boolean isSupported() {
      return supported;
   }

   public static String getSensorName() {
      String name;
      if(supported) {
         name = Assets.getString(31);
      } else {
         name = null;
      }

      return name;
   }

   public static SensorManager getInstance() {
      // Created on the first call and reused afterwards.
      if(instance == null) {
         instance = new SensorManager();
      }

      return instance;
   }
}
