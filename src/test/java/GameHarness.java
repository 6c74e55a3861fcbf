import java.lang.reflect.Field;
import javax.microedition.lcdui.Display;

/** Starts the game in MicroEmulator's headless mode, as MicroEmulator starts MidletApp, and presses keys and taps on its canvas. */
public class GameHarness {
   static Assets canvas;

   /** Starts MicroEmulator with MidletApp and waits until the game shows a state. */
   static void start() throws Exception {
      System.setProperty("java.awt.headless", "true");
      org.microemu.app.Headless.main(new String[] { "--resizableDevice", "640", "360", "--appclassloader", "system", "MidletApp" });
      long end = System.currentTimeMillis() + 20000;
      while ((MidletApp.app == null || Display.getDisplay(MidletApp.app).getCurrent() == null || state() < 0) && System.currentTimeMillis() < end)
         Thread.sleep(50);
      canvas = (Assets) Display.getDisplay(MidletApp.app).getCurrent();
   }

   /** Starts the game and goes through the first-run screens (language, sound, title, trial info) to the main menu. */
   static void startToMainMenu() throws Exception {
      start();
      int[][] steps = { { 42, 53 }, { 8, 53 }, { 7, 53 }, { 43, 53 }, { 47, -6 } };
      long end = System.currentTimeMillis() + 20000;
      while (state() != 0 && System.currentTimeMillis() < end) {
         for (int i = 0; i < steps.length; i++)
            if (state() == steps[i][0])
               key(steps[i][1]);
         Thread.sleep(50);
      }
   }

   static int state() throws Exception {
      if (MidletApp.instance == null)
         return -1;
      Field f = MidletApp.class.getDeclaredField("state");
      f.setAccessible(true);
      return f.getInt(MidletApp.instance);
   }

   /** Waits until the game is in state s; false after ms. */
   static boolean waitFor(int s, int ms) throws Exception {
      long end = System.currentTimeMillis() + ms;
      while (state() != s && System.currentTimeMillis() < end)
         Thread.sleep(20);
      return state() == s;
   }

   static void key(int code) throws Exception {
      canvas.keyPressed(code);
      Thread.sleep(120);
      canvas.keyReleased(code);
      Thread.sleep(120);
   }

   static void tap(int x, int y) throws Exception {
      canvas.pointerPressed(x, y);
      Thread.sleep(60);
      canvas.pointerReleased(x, y);
      Thread.sleep(200);
   }
}
