/** Sound and vibration of the swing before a launch. */
public final class Sfx {
   private int pitch;

   /** A vibration of ms milliseconds. */
   public void pulse(int ms) {
      Assets.vibrate(ms);
   }

   /** A click each time the swing's pitch step changes. */
   public void setPitch(int pitch) {
      if (pitch != this.pitch) {
         this.pitch = pitch;
         Assets.playShort(131073);
      }
   }
}
