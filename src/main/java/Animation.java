/*
 * Loads an animation from a binary resource stream and picks which frame to draw for a given time.
 * The constructor reads, in this fixed order: a header of size flags, the frame count, a loop
 * flag, the bounding box, one index byte per frame, the frame durations, an optional alternate box
 * followed by six effects, and then the data of each frame that owns its pixels. Slots whose index
 * byte is not 255 are then pointed at the frame they name, so several slots can share one Frame.
 * Resource id -1 builds a placeholder with one frame that lasts forever, and every such instance
 * shares it.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Animation {
   private int offsetX;
   private int offsetY;
   private int boxWidth;
   private int boxHeight;
   private Frame[] frames;
   private int[] frameDurations;
   private int[] frameStarts;
   private int[] frameIndices;
   /**
    * Stays at Integer.MAX_VALUE for the placeholder and whenever any frame has a zero duration, so
    * renderAt never wraps time for those animations.
    */
   private int totalDuration = Integer.MAX_VALUE;
   private boolean looping;
   private Effect[] effects;
   private int altX;
   private int altY;
   private int altWidth;
   private int altHeight;
   /**
    * One-element start and index arrays shared by all placeholder instances; these and maxArray
    * must not be written to.
    */
   private static final int[] zeroArray = new int[1];
   private static final int[] maxArray = new int[]{Integer.MAX_VALUE};
   /**
    * Created by the first placeholder construction and reused by every later one, so all
    * placeholders render the same Frame object.
    */
   private static Frame[] sharedFrames;

   public Animation(int resourceId, boolean keepResources) throws IOException {
      if(resourceId == -1) {
         if(sharedFrames == null) {
            sharedFrames = new Frame[1];
            sharedFrames[0] = new Frame(true, this);
         }

         this.frames = sharedFrames;
         this.frameDurations = maxArray;
         this.frameIndices = zeroArray;
         this.frameStarts = zeroArray;
      } else {
         if(!keepResources) {
            ImageCache.resetPending();
         }

         // Everything below reads the stream in sequence; moving any read shifts every field after
         // it.
         DataInputStream stream = Assets.openStream(resourceId);
         // header bit 0 clear: byte-sized coordinates, bit 1 clear: byte-sized durations
         int header = stream.read();
         // Bit 0 clear means offsets are signed bytes and sizes unsigned bytes; set means all four
         // are 16-bit shorts. The same choice applies to the alternate box, the effects and the
         // frame data.
         boolean smallCoords;
         if((header & 1) == 0) {
            smallCoords = true;
         } else {
            smallCoords = false;
         }

         boolean smallDurations;
         if((header & 2) == 0) {
            smallDurations = true;
         } else {
            smallDurations = false;
         }

         int frameCount = stream.read();
         this.frameDurations = new int[frameCount];
         this.frameStarts = new int[frameCount];
         // The index table exists only for more than one frame; isSharedFrame checks the frame
         // count before reading it.
         if(frameCount > 1) {
            this.frameIndices = new int[frameCount];
         }

         this.frames = new Frame[frameCount];
         if(stream.read() == 1) {
            this.looping = true;
         } else {
            this.looping = false;
         }

         stream.read();
         if(smallCoords) {
            this.offsetX = stream.readByte();
            this.offsetY = stream.readByte();
            this.boxWidth = stream.read();
            this.boxHeight = stream.read();
         } else {
            this.offsetX = stream.readShort();
            this.offsetY = stream.readShort();
            this.boxWidth = stream.readShort();
            this.boxHeight = stream.readShort();
         }

         stream.read();

         for(int index = 0; index < frameCount; ++index) {
            int frameIndex = stream.read();
            if(frameCount > 1) {
               this.frameIndices[index] = frameIndex;
            }

            // Owned frames are created here but filled later, because their data comes after the
            // durations and effects in the stream.
            if(!this.isSharedFrame(index)) {
               this.frames[index] = new Frame(false, this);
            }
         }

         boolean endless = false;
         int start = 0;

         for(int index = 0; index < frameCount; ++index) {
            int duration;
            if(smallDurations) {
               duration = stream.read();
            } else {
               // The mask turns the signed short into 0..65535, so 0xFFFF reads as 65535 rather
               // than -1.
               duration = 65535 & stream.readShort();
            }

            // a zero duration holds the frame forever
            if(duration == 0) {
               duration = Integer.MAX_VALUE;
               endless = true;
            }

            this.frameDurations[index] = duration;
            // Starts are running sums: durations 3, 5 and 4 give starts 0, 3 and 8 and a total of
            // 12.
            this.frameStarts[index] = start;
            start += duration;
         }

         if(!endless) {
            this.totalDuration = this.frameStarts[frameCount - 1] + this.frameDurations[frameCount - 1];
         }

         boolean hasAltBox;
         if(stream.read() == 1) {
            hasAltBox = true;
         } else {
            hasAltBox = false;
         }

         // Without an alternate box in the stream, the alternate box equals the main box.
         this.altX = this.offsetX;
         this.altY = this.offsetY;
         this.altWidth = this.boxWidth;
         this.altHeight = this.boxHeight;
         if(hasAltBox) {
            if(smallCoords) {
               this.altX = stream.readByte();
               this.altY = stream.readByte();
               this.altWidth = stream.read();
               this.altHeight = stream.read();
            } else {
               this.altX = stream.readShort();
               this.altY = stream.readShort();
               this.altWidth = stream.readShort();
               this.altHeight = stream.readShort();
            }

            // Effects exist only when the alternate box flag is 1; otherwise effects stays null
            // and hasEffects returns false.
            this.effects = new Effect[6];

            for(int index = 0; index < 6; ++index) {
               this.effects[index] = new Effect(index, this.totalDuration);
               this.effects[index].load(stream, smallCoords);
            }
         }

         for(int index = 0; index < frameCount; ++index) {
            if(!this.isSharedFrame(index)) {
               this.frames[index].load(stream, smallCoords, keepResources);
            }
         }

         stream.close();
         // Shared slots are resolved only after all owned frames are loaded, so each copied
         // reference already holds its data.
         if(frameCount > 1) {
            for(int index = 0; index < frameCount; ++index) {
               int source = this.frameIndices[index];
               if(this.isSharedFrame(index)) {
                  this.frames[index] = this.frames[source];
               }
            }

         }
      }
   }

   public final int getOffsetX() {
      return this.offsetX;
   }

   public final int getOffsetY() {
      return this.offsetY;
   }

   public final int getBoxWidth() {
      return this.boxWidth;
   }

   public final int getBoxHeight() {
      return this.boxHeight;
   }

   public final int getAltX() {
      return this.altX;
   }

   public final int getAltY() {
      return this.altY;
   }

   public final int getAltWidth() {
      return this.altWidth;
   }

   public final int getAltHeight() {
      return this.altHeight;
   }

   public final int getFrameCount() {
      return this.frames.length;
   }

   public final boolean isLooping() {
      return this.looping;
   }

   public final int getFrameStart(int index) {
      return this.frameStarts[index];
   }

   public final int getFrameDuration(int index) {
      return this.frameDurations[index];
   }

   public final Frame getFrame(int index) {
      return this.frames[index];
   }

   // a frame is shared when its index points to another frame (255 means own data)
   private boolean isSharedFrame(int index) {
      boolean shared;
      if(this.frames.length > 1 && this.frameIndices[index] != 255) {
         shared = true;
      } else {
         shared = false;
      }

      return shared;
   }

   public final int getEffectValue(int effect, int time, boolean loop) {
      return this.effects[effect].getValue(time, loop);
   }

   public final void renderAt(int x, int y, int time) {
      int total = this.totalDuration;
      // Time past the total wraps: with a total of 12, time 20 becomes 8. The backward search then
      // takes the last frame whose start is at most the time, here the one starting at 8. Time
      // must be zero or more, since a negative value matches no start and leaves frameIndex at -1.
      if(time >= total) {
         time %= total;
      }

      int frameIndex = -1;
      int index = this.frameDurations.length;

      while(--index >= 0) {
         if(time >= this.frameStarts[index]) {
            frameIndex = index;
            break;
         }
      }

      this.frames[frameIndex].render(x, y);
   }

   public final boolean hasEffects() {
      if(this.effects != null) {
         // Returns true as soon as any of the six effects has a count above zero.
         for(int index = 6; -1 < --index; ) {
            if(this.effects[index].getCount() > 0) {
               return true;
            }
         }
      }

      return false;
   }

   public final void resetFrames() {
      for(int index = this.frames.length; -1 < --index; ) {
         this.frames[index].reset();
      }

   }
}
