import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import javax.microedition.lcdui.Display;
import org.junit.Test;

/** J26: with property 16 set in the MIDlet's descriptor, the secret digits turn cheats and the debug menus on. */
public class CheatsJobsTest {
   /** GameHarness.start, with MicroEmulator's --propertiesjad: the file's attributes are what getAppProperty reads. */
   static void startWithDescriptor(String attributes) throws Exception {
      File jad = File.createTempFile("cheats", ".jad");
      jad.deleteOnExit();
      FileWriter w = new FileWriter(jad);
      w.write(attributes);
      w.close();
      System.setProperty("java.awt.headless", "true");
      org.microemu.app.Headless.main(new String[] { "--propertiesjad", jad.getPath(), "--resizableDevice", "640", "360", "--appclassloader", "system", "MidletApp" });
      long end = System.currentTimeMillis() + 20000;
      while ((MidletApp.app == null || Display.getDisplay(MidletApp.app).getCurrent() == null || GameHarness.state() < 0) && System.currentTimeMillis() < end)
         Thread.sleep(50);
      GameHarness.canvas = (Assets) Display.getDisplay(MidletApp.app).getCurrent();
   }

   static void choose(int row) throws Exception {
      for (int i = 0; i < 20 && GameHarness.menu().getSelected() != row; i++)
         GameHarness.key(-2);
      GameHarness.key(53);
      Thread.sleep(200);
   }

   @Test
   public void secretDigitsOpenRaceCheatsAndDebugMenus() throws Exception {
      startWithDescriptor("DCHOC-16: 1\n");
      GameHarness.advanceTo(0);
      for (int k : new int[] { 50, 54, 50, 55, 56, 51, 55 })
         GameHarness.key(k);
      Object game = GameHarness.get(MidletApp.instance, "game");
      assertNotNull(GameHarness.get(game, "popup")); // "cheats on"
      byte[] saved = Assets.readRecord("gamedata0"), ghosts = Assets.readRecord("g");
      Thread.sleep(2000);
      choose(2); // Play
      choose(0); // Career
      choose(0); // Continue
      assertTrue(GameHarness.waitFor(57, 10000));
      GameHarness.key(53);
      GameHarness.key(53); // closes the level dialog
      GameHarness.canvas.keyPressed(54);
      for (int i = 0; i < 60 && !GameController.menuActive; i++)
         Thread.sleep(50);
      GameHarness.canvas.keyReleased(54);
      GameHarness.key(53); // closes the first race's prompt
      GameHarness.key(48); // '0': the debug menu
      assertEquals(24, GameHarness.state());
      MidletApp.instance.paint(javax.microedition.lcdui.Image.createImage(640, 360).getGraphics()); // draws over the race
      choose(0);
      assertEquals(26, GameHarness.state());
      for (int i = 0; i < 6; i++)
         GameHarness.key(42); // '*' deletes a digit
      GameHarness.key(49);
      GameHarness.key(50);
      GameHarness.key(51);
      choose(4); // Apply
      assertEquals(24, GameHarness.state());
      assertEquals(123, Tuning.powerUpDurations[0]);
      GameHarness.key(-7);
      assertEquals(10, GameHarness.state()); // pause menu
      choose(0); // resume
      assertEquals(50, GameHarness.state());
      assertTrue("finished holding RIGHT", RaceJobsTest.holdUntilEnd(54, 40000)); // a best run
      assertEquals(1, GameHelper.profiles[GameHelper.currentProfile].cellScores[0][0]);
      assertTrue(Arrays.equals(saved, Assets.readRecord("gamedata0"))); // saving stopped
      assertTrue(Arrays.equals(ghosts, Assets.readRecord("g"))); // the ghost too
      RaceJobsTest.leaveResults();
      choose(1); // Retry
      RaceJobsTest.startRace();
      int points = Game.getResult();
      GameHarness.key(42); // '*': finish with every bonus
      assertTrue(GameHarness.waitFor(58, 5000));
      assertTrue(Game.getResult() >= points + RouteTables.segmentLengths[0]);
   }
}
