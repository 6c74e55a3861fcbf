/*
 * Reads the accelerometer through JSR-256 and turns each reading into three tilt values between
 * -1000 and 1000 for MidletApp. The constructor checks for a sensor, loads or creates the saved
 * "acc" setting, opens the connection through openConnection and registers itself as the listener
 * when enabled. dataReceived negates, scales, clamps and normalises each axis, and keeps the
 * clamped raw values in a ring of ten samples per axis for motion detection. Ranges, samples and
 * the connection are static, so every instance shares them.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.MeasurementRange;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

/**
 * Reads the accelerometer through JSR-256 and passes the
 * scaled tilt values on to the game.
 */
public final class SensorDriver implements DataListener {
  /** LR, FB, UD (Left Right, Forward Back, Up Down) ranges */
  private static int minX, maxX, minY, maxY, minZ, maxZ,
                     rawMinX, rawMaxX, rawMinY, rawMaxY, rawMinZ, rawMaxZ;

  /** Scale to use */
  private static int limitX = 64,
                     limitY = 64,
                     limitZ = 64,
                     scale  = 25;

  /**
   * Opened once by openConnection; setEnabled adds or removes the listener on it.
   */
  private static SensorConnection sensorConn;

  private static boolean supported;
  private boolean enabled;

  private static final int COUNT = 10;
  private static int sampleIndex;
  /**
   * Per-axis ring buffer of raw readings, written at sampleIndex, which wraps after COUNT samples.
   */
  private static int[][] samples = new int[3][COUNT];

  /** Static accessor for 'supported' member */
  public static boolean getSupported() {
    return supported;
  }

  /** Checks for an accelerometer, loads the saved setting and opens
    * the sensor connection */
  public SensorDriver() {
    supported = (SensorManager.findSensors("acceleration", null) != null);

    // Check for support
    if (supported) {
      byte[] enabler = Assets.readRecord("acc");

      if (enabler != null) {
        // The first byte of the record holds the setting, and 1 means enabled.
        enabled = enabler[0] == 1;
      } else {
        enabler = new byte[1];
        enabled = false;
        enabler[0] = 0;

        Assets.saveRecord("acc", enabler, 1);
      }

      openConnection();
      // supported is checked again because openConnection clears it when no sensor info exists or
      // the connection cannot be opened.
      if (enabled && supported) {
        // If we've got a data listener, then get notified
        sensorConn.setDataListener(this, 1);
      }
    }
  }

  /** Returns member 'enabled' */
  public final boolean getEnabled() {
    return enabled;
  }

  /** Reads the three values and passes them on as the tilt */
  public final void dataReceived(
      SensorConnection connection, Data acceleroData[], boolean lastSet) {
    // Read the x, y and z values
    int accX = -acceleroData[0].getIntValues()[0],
        accY = -acceleroData[1].getIntValues()[0],
        accZ = -acceleroData[2].getIntValues()[0];

    int x, y, z, rawX, rawY, rawZ;
    x = rawX = accX;
    y = rawY = accY;
    z = rawZ = accZ;

    // Do we need to scale?
    if (scale > 0) {
      // With scale 25, a raw 10 becomes 36, stays inside ±64 and is normalised below to 36 * 1000
      // / 64 = 562; a raw 20 gives 72, is clamped to 64 and becomes 1000.
      x = x * 90 / scale;
      y = y * 90 / scale;
      z = z * 90 / scale;
    }

    // Do we need to clamp?
    if      (x < minX) { x = minX; }
    else if (x > maxX) { x = maxX; }

    if      (y < minY) { y = minY; }
    else if (y > maxY) { y = maxY; }

    if      (z < minZ) { z = minZ; }
    else if (z > maxZ) { z = maxZ; }

    // Scale between -1000 & 1000
    x = x * 1000 / maxX;
    y = y * 1000 / maxY;
    z = z * 1000 / maxZ;

    MidletApp game = MidletApp.instance;

    // Store the samples
    final int axisX = 0, axisY = 1, axisZ = 2;

    // The motion check uses raw values rather than scaled ones, clamped to the sensor's own
    // reported range.
    addSample(axisX, rawX, rawMaxX, rawMinX);
    addSample(axisY, rawY, rawMaxY, rawMinY);
    addSample(axisZ, rawZ, rawMaxZ, rawMinZ);

    sampleIndex = (sampleIndex + 1) % COUNT;

    // Moved along any axis?
    game.setTilt(x, y, z);
    // setTilt is always called once; an axis that moved also has its samples cleared, so that
    // swing no longer fills its buffer, and the tilt is set again.
    if (hasMotion(axisX, rawMaxX, rawMinX)) {
       clearSamples(axisX);
       game.setTilt(x, y, z);
    }

    if (hasMotion(axisY, rawMaxY, rawMinY)) {
       clearSamples(axisY);
       game.setTilt(x, y, z);
    }

    if (hasMotion(axisZ, rawMaxZ, rawMinZ)) {
       clearSamples(axisZ);
       game.setTilt(x, y, z);
    }
  }

  /** Add an accelerometer pattern to the samples store */
  private static void addSample(int axis, int value, int high, int low) {
    if (value > high) {
      value = high;
    } else if (value < low) {
      value = low;
    }

    samples[axis][sampleIndex] = value;
  }

  /** Clears the samples store */
  private static void clearSamples(int axis) {
    int[] buffer = samples[axis];

    for (int i = COUNT; --i >= 0;) {
      buffer[i] = 0;
    }
  }

  /** Verify if there's been a marked change in the accelerometer values */
  private static boolean hasMotion(int axis, int high, int low) {
    int[] buffer = samples[axis];
    int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE, value;

    for (int i = COUNT; --i >= 0;) {
      if ((value = buffer[i]) > max) {
        max = value;
      }

      if (value < min) {
        min = value;
      }
    }

    // Motion means the spread of the last ten samples reaches 70% of the raw range; for a range of
    // -20 to 20 that is 40 * 7 / 10 = 28, and the zeros left by clearSamples count as samples.
    return (max - min >= (high - low) * 7 / 10);
  }

  /** Searches for the accelerometer sensor, reads its ranges and opens
    * the connection - marks the sensor as unsupported if this fails */
  private static void openConnection() {
    SensorInfo infos[] = SensorManager.findSensors("acceleration", null);
    String reference = "";
    SensorInfo info = null;

    // Only the last sensor in the list is kept.
    for (int i = 0, n = infos.length; i < n; i++) {
      info = infos[i];
      reference = info.getUrl();
    }

    if (info != null) {
      ChannelInfo x, y, z;
      MeasurementRange range;

      x = info.getChannelInfos()[0];
      y = info.getChannelInfos()[1];
      z = info.getChannelInfos()[2];

      range = x.getMeasurementRanges()[0];
      maxX   = rawMaxX = (int) range.getLargestValue();
      minX   = rawMinX = (int) range.getSmallestValue();
      // With a positive limit the scaled range becomes symmetric, ±64 by default, while the raw
      // range is kept for addSample and hasMotion.
      if (limitX > 0) { minX = (maxX = limitX) * -1; }

      range = y.getMeasurementRanges()[0];
      maxY  = rawMaxY = (int) range.getLargestValue();
      minY  = rawMinY = (int) range.getSmallestValue();
      if (limitY > 0) { minY = (maxY = limitY) * -1; }

      range = z.getMeasurementRanges()[0];
      maxZ  = rawMaxZ = (int) range.getLargestValue();
      minZ  = rawMinZ = (int) range.getSmallestValue();
      if (limitZ > 0) { minZ = (maxZ = limitZ) * -1; }

      try {
        sensorConn = (SensorConnection)Connector.open(reference);
        return;
      } catch (IOException ioe) { }
    }

    // Unsupported
    supported = false;
  }

  /** Toggles the class' enabled state - automatically saves to disk */
  public final void setEnabled(boolean value) {
    // The record is written only when the value changes, but the listener is attached or removed
    // on every call.
    if (enabled != value) {
      enabled = value;
      byte[] enabler = new byte[1];

      enabler[0] = (byte)(enabled ? 1 : 0);
      Assets.saveRecord("acc", enabler, 1);
    }

    if (value) {
      sensorConn.setDataListener(this, 1);
    } else {
      sensorConn.removeDataListener();
    }
  }
}
