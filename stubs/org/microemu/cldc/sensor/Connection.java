/*
 * Stand-in for the device's sensor API (JSR-256): MicroEmulator's Connector opens a "sensor:" URL
 * by creating org.microemu.cldc.<scheme>.Connection and calling openConnection. The connection reads the
 * file named by the system property sensor.readings, one line of three ints "x y z" per reading,
 * and passes one reading every 50 ms to the registered listener; lines added to the file later
 * follow. Without the property or the file the sensor exists but sends nothing.
 */
package org.microemu.cldc.sensor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, SensorConnection, Runnable {
   private BufferedReader readings;
   private DataListener listener;
   private Thread feeder;

   public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
         throws IOException {
      String file = System.getProperty("sensor.readings");
      if (file != null && new File(file).isFile()) {
         readings = new BufferedReader(new FileReader(file));
      }
      return this;
   }

   /** Readings flow while a listener is set; the feed pauses without one. */
   public synchronized void setDataListener(DataListener listener, int bufferSize) {
      this.listener = listener;
      if (feeder == null && readings != null) {
         feeder = new Thread(this);
         feeder.setDaemon(true);
         feeder.start();
      }
   }

   public synchronized void removeDataListener() {
      listener = null;
   }

   public synchronized void close() throws IOException {
      listener = null;
      if (readings != null) {
         readings.close();
         readings = null;
      }
   }

   public void run() {
      try {
         for (;;) {
            Thread.sleep(50);
            DataListener target;
            String line = null;
            synchronized (this) {
               target = listener;
               if (readings == null) {
                  feeder = null;
                  return;
               }
               if (target != null) {
                  line = readings.readLine();
               }
            }
            if (line == null) {
               continue;
            }
            StringTokenizer values = new StringTokenizer(line);
            Data[] data = new Data[3];
            for (int axis = 0; axis < 3; axis++) {
               data[axis] = new Reading(Integer.parseInt(values.nextToken()));
            }
            target.dataReceived(this, data, false);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /** One channel's value of one reading. */
   private static final class Reading implements Data {
      private final int value;

      Reading(int value) {
         this.value = value;
      }

      public int[] getIntValues() {
         return new int[] { value };
      }
   }
}
