/*
 * Stand-in for the device's sensor API (JSR-256): the one accelerometer it reports, with three
 * channels (x, y, z) that share an int range of -20 to 20.
 */
package javax.microedition.sensor;

final class Accelerometer implements SensorInfo, ChannelInfo {
   public String getUrl() {
      return "sensor:acceleration";
   }

   public ChannelInfo[] getChannelInfos() {
      return new ChannelInfo[] { this, this, this };
   }

   public MeasurementRange[] getMeasurementRanges() {
      return new MeasurementRange[] { new MeasurementRange(-20, 20) };
   }
}
