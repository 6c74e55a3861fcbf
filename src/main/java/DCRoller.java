import javax.microedition.lcdui.Graphics;

/**
 * Engine helper the game holds: switches the language and draws the plain loading bar.
 */
public final class DCRoller {
   /**
    * Soft-key commands as {command id, label text id, type}: type 0 confirms and, like 1, sits
    * on the left soft key; 2 sits on the right one. The labels are read at registration.
    */
   private static final int[] COMMANDS = {
      0, 3, 0,   1, 2, 0,   2, 15, 1,   5, 5, 2,   6, 4, 2,   7, 16, 2,   9, 48, 1,   13, 8, 2,   14, 19, 1
   };

   /** Switches the text language and registers the commands again so their labels follow. */
   public void setLanguage(int language) {
      Assets.setLanguage(language);
      for (int i = 0; i < COMMANDS.length; i += 3) {
         Assets.registerCommand(COMMANDS[i], COMMANDS[i + 1], COMMANDS[i + 2]);
      }
   }

   /** Black screen with a white bar filled to percent. */
   public static void paintLoading(Graphics g, int percent) {
      int w = Assets.getScreenWidth();
      int h = Assets.getScreenHeight();
      g.setClip(0, 0, w, h);
      g.setColor(0);
      g.fillRect(0, 0, w, h);
      g.setColor(0xFFFFFF);
      g.drawRect(w >> 2, (h >> 1) - 4, w >> 1, 8);
      g.fillRect(w >> 2, (h >> 1) - 4, (w >> 1) * percent / 100, 8);
   }
}
