/*
 * Stand-in for the device's sensor API (JSR-256). Only the members the game calls exist.
 */
package javax.microedition.sensor;

import javax.microedition.io.Connection;

public interface SensorConnection extends Connection {
   void setDataListener(DataListener listener, int bufferSize);

   void removeDataListener();
}
