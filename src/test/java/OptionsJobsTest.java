/*
 * Checks the options menu, pausing and resizing, and tilt control in one running game, launched by
 * the first call to mainMenu and kept for the tests after it. Before each check, mainMenu returns
 * to the main menu from a race, a pause or a submenu. Tilt readings reach the game through a
 * temporary file whose path is put in the sensor.readings system property before launch; tilt
 * appends lines to that file and then waits for them to be read. The tests run in name order, and
 * j28 switches the sensor on only if j17 has not already done so.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** J17, J27, J28: options, interruptions and resize, tilt control (the tests run in name order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsJobsTest {
   /**
    * The tilt readings file. It is created and registered on the first launch, and null before
    * then.
    */
   private static File readings;

   /** Starts once (the sensor stand-in reads a file the tests add lines to) and goes to the main menu. */
   static void mainMenu() throws Exception {
      // MidletApp.instance is null only before the first launch in this JVM. The file and the
      // property are therefore set once, before start, so the path is in place when the game
      // launches.
      if (MidletApp.instance == null) {
         readings = File.createTempFile("tilt", ".txt");
         readings.deleteOnExit();
         System.setProperty("sensor.readings", readings.getPath());
         GameHarness.start();
      }
      // A race in state 50 is paused with the left soft key. A pause left over from an earlier
      // test is also caught here, and row 6 of the pause menu quits to the main menu, as in
      // RaceJobsTest.
      if (GameHarness.state() == 50)
         GameHarness.key(-6);
      if (GameHarness.waitFor(10, 500))
         choose(6);
      // Backs out with -7 as long as the shown menu's second soft key is 5. advanceTo then steps
      // through any first-run screens that are still up.
      while (GameHarness.state() != 0 && GameHarness.menu() != null && GameHarness.menu().softKeys[1] == 5)
         GameHarness.key(-7);
      GameHarness.advanceTo(0);
      assertEquals(0, GameHarness.state());
   }

   /** Selects the item in row `row` of the current menu with key 8, then presses 5. */
   static void choose(int row) throws Exception {
      // Presses '8' at most 20 times. If the row is never reached, the assert fails the test
      // instead of choosing the wrong row.
      for (int i = 0; i < 20 && GameHarness.menu().getSelected() != row; i++)
         GameHarness.key(56);
      assertEquals(row, GameHarness.menu().getSelected());
      GameHarness.key(53);
   }

   /** Tilts: one "x y z" reading a line, 50 ms each. */
   static void tilt(String line, int count) throws Exception {
      // Opens in append mode so that earlier readings stay in the file. The wait allows 50 ms per
      // reading plus 300 ms, so 4 readings wait 500 ms.
      FileWriter w = new FileWriter(readings, true);
      for (int i = 0; i < count; i++)
         w.write(line + "\n");
      w.close();
      Thread.sleep(50 * count + 300);
   }

   /**
    * Starts level 1 through rows 2, 0 and 0, passing states 13 and 3 to state 57, then '5' to
    * ride. The five extra '5' presses close any dialogs shown at the start of the race.
    */
   static void race() throws Exception {
      mainMenu();
      choose(2);
      assertTrue(GameHarness.waitFor(13, 1000));
      choose(0);
      assertTrue(GameHarness.waitFor(3, 1000));
      choose(0);
      assertTrue(GameHarness.waitFor(57, 5000));
      GameHarness.key(53);
      assertTrue(GameHarness.waitFor(50, 2000));
      for (int i = 0; i < 5; i++)
         GameHarness.key(53);
   }

   @Test
   public void j17Options() throws Exception {
      // Music state goes from 3 to 0 through row 0. Vibration (row 2) is saved as byte 2 of record
      // settings. Row 3, labelled text 31, turns the sensor on and saves byte 0 of record acc. Row
      // 4 opens the language list (state 9), whose row 1 "Deutsch" is saved as byte 0 of settings,
      // after which text 3 equals the second language's name entry.
      mainMenu();
      choose(6);
      assertTrue(GameHarness.waitFor(4, 1000));
      assertEquals(3, Assets.getMusicState());
      choose(0);
      assertEquals(0, Assets.getMusicState());
      choose(2);
      assertTrue(Assets.isVibrateEnabled());
      assertEquals(1, Assets.readRecord("settings")[2]);
      assertEquals(Assets.getString(31), GameHarness.menu().labels[3][0]);
      choose(3);
      assertTrue(SensorManager.getInstance().isSensorActive());
      assertEquals(1, Assets.readRecord("acc")[0]);
      choose(4);
      assertTrue(GameHarness.waitFor(9, 1000));
      assertEquals("Deutsch", GameHarness.menu().labels[1][0]);
      choose(1);
      assertTrue(GameHarness.waitFor(4, 1000));
      assertEquals(1, Assets.readRecord("settings")[0]);
      assertEquals(Assets.getLanguages()[1][1], Assets.getString(3));
   }

   @Test
   public void j27InterruptionsAndResize() throws Exception {
      mainMenu();
      Object game = GameHarness.get(MidletApp.instance, "game");
      Menu shown = GameHarness.menu();
      // Hiding the canvas on the main menu sets lastSelection to -1. Showing it again builds a new
      // Menu object and stays in state 0.
      GameHarness.canvas.hideNotify();
      Thread.sleep(200);
      assertEquals(-1, GameHarness.get(game, "lastSelection"));
      GameHarness.canvas.showNotify();
      Thread.sleep(200);
      assertNotSame(shown, GameHarness.menu());
      assertEquals(0, GameHarness.state());

      // Rides right for a second, then hides the canvas. The race pauses into state 10, and the
      // rider's x stays the same even after showNotify.
      race();
      int start = Game.player.pointX[0];
      GameHarness.canvas.keyPressed(54);
      Thread.sleep(1000);
      GameHarness.canvas.hideNotify();
      assertTrue(GameHarness.waitFor(10, 1000));
      int x = Game.player.pointX[0];
      GameHarness.canvas.keyReleased(54);
      GameHarness.canvas.showNotify();
      Thread.sleep(500);
      assertEquals(10, GameHarness.state());
      assertEquals(x, Game.player.pointX[0]);
      assertTrue(x > start);
      choose(0);
      assertTrue(GameHarness.waitFor(50, 1000));

      // Resizing to 480x320 pauses the race and lays the menu out 480 wide. The finally block
      // restores 640x360 even when an assert fails, so the later checks and tests see the usual
      // size.
      J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
      try {
         display.setDisplayRectangle(new Rectangle(0, 0, 480, 320));
         MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
         assertTrue(GameHarness.waitFor(10, 1000));
         assertEquals(480, GameHarness.menu().width);
         assertTrue(Game.player.pointX[0] > start);
      } finally {
         display.setDisplayRectangle(new Rectangle(0, 0, 640, 360));
         MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
      }
      Thread.sleep(300);
      assertEquals(640, GameHarness.menu().width);
   }

   @Test
   public void j28TiltControl() throws Exception {
      mainMenu();
      choose(6);
      assertTrue(GameHarness.waitFor(4, 1000));
      if (!SensorManager.getInstance().isSensorActive())
         choose(3);
      assertTrue(SensorManager.getInstance().isSensorActive());
      // Four tilted readings followed by four level ones move the options selection from row 0 to
      // row 2.
      GameHarness.menu().setSelected(0);
      tilt("0 10 0", 4);
      tilt("0 0 0", 4);
      assertEquals(2, GameHarness.menu().getSelected());

      // In the race, 30 tilted readings, waited for 1.8 s, set the rider's controlType to 2 and
      // move it right.
      race();
      int x = Game.player.pointX[0];
      tilt("0 10 0", 30);
      assertEquals(2, Game.player.controlType);
      assertTrue(Game.player.pointX[0] > x);
   }
}
