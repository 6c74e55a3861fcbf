import java.io.DataInputStream;
import java.io.IOException;

/** One keyframe channel of an animation: u8 keyCount, then keyCount x (u16 time, s16 value). */
public final class Effect {
   private final int total;
   private int[] times, values;

   public Effect(int channel, int total) {
      this.total = total;
   }

   public void load(DataInputStream in, boolean smallCoords) throws IOException {
      int count = in.read();
      this.times = new int[count];
      this.values = new int[count];
      for (int i = 0; i < count; i++) {
         this.times[i] = in.readUnsignedShort();
         this.values[i] = in.readShort();
      }
   }

   /** The value of the last key at or before time; 0 before the first key. */
   public int getValue(int time, boolean loop) {
      if (loop)
         time %= this.total;
      int value = 0;
      for (int i = 0; i < this.times.length && this.times[i] <= time; i++)
         value = this.values[i];
      return value;
   }

   public int getCount() {
      return this.times.length;
   }
}
