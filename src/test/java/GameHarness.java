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

   /** Goes through the first-run screens (as startToMainMenu) until the game is in state s. */
   static void advanceTo(int s) throws Exception {
      int[][] steps = { { 42, 53 }, { 8, 53 }, { 7, 53 }, { 43, 53 }, { 47, -6 } };
      long end = System.currentTimeMillis() + 20000;
      while (state() != s && System.currentTimeMillis() < end) {
         for (int i = 0; i < steps.length && state() != s; i++)
            if (state() == steps[i][0])
               key(steps[i][1]);
         Thread.sleep(50);
      }
   }

   /**
    * Launches MidletApp again in the same MicroEmulator: the record stores stay. Its classes stay loaded
    * (system class loader), so the trial controller Assets keeps is dropped, as a new launch on a phone
    * starts without it and counts a play.
    */
   static void restart() throws Exception {
      MidletApp old = MidletApp.instance;
      Field trial = Assets.class.getDeclaredField("menu");
      trial.setAccessible(true);
      trial.set(null, null);
      old.destroyApp(true);
      Thread.sleep(200); // its loop ends before the next launch takes the canvas
      ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
      long end = System.currentTimeMillis() + 20000;
      while ((MidletApp.instance == old || Display.getDisplay(MidletApp.app).getCurrent() == null || state() < 0) && System.currentTimeMillis() < end)
         Thread.sleep(50);
      canvas = (Assets) Display.getDisplay(MidletApp.app).getCurrent();
   }

   /** A field of target (a Class for a static one), private ones too. */
   static Object get(Object target, String name) throws Exception {
      Class c = target instanceof Class ? (Class) target : target.getClass();
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(target instanceof Class ? null : target);
   }

   /** The menu MidletApp shows, or null. */
   static Menu menu() throws Exception {
      return (Menu) get(MidletApp.instance, "menu");
   }

   /** The touch button of a soft-key command, or null. */
   static Widget button(int command) {
      for (int i = EntityPool.head; i != -1; i = EntityPool.entries[i].next)
         if (EntityPool.entries[i].command == command)
            return EntityPool.entries[i];
      return null;
   }

   /** A quick tap on the touch button of a command: press and release reach the game together. */
   static void tapButton(int command) throws Exception {
      for (int i = 0; i < 20 && button(command) == null; i++)
         Thread.sleep(50); // put up by the screen's next frame
      Widget b = button(command);
      canvas.pointerPressed(b.centerX, b.centerY);
      canvas.pointerReleased(b.centerX, b.centerY);
      Thread.sleep(300);
   }
}
