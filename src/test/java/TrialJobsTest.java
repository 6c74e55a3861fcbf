/*
 * Checks the trial limit, the exit nag and the buy link by relaunching the game with a chosen play
 * count written to "pc". launch starts the game once, adding a logger that appends the text of
 * each logged message to log, then writes the count and restarts. shownText reads the text of the
 * trial screen, and ended polls until the current MIDlet is no longer a MidletApp. log is shared
 * and never cleared, so the check in j06 that property 10 is absent depends on running before j25,
 * which checks that it is present.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.log.Logger;

/** J6, J24, J25: the trial gate, exit and the buy link (the play limit of data `p` is 5). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialJobsTest {
   private static final StringBuffer log = new StringBuffer();

   /** Launches the game (again) as after `plays` earlier plays: the launch counts one more. */
   static void launch(int plays) throws Exception {
      if (MidletApp.instance == null) {
         GameHarness.start();
         Logger.addAppender(e -> log.append(e.getMessage()).append('\n'));
      }
      Assets.saveRecord("pc", new byte[] { (byte) plays }, 1);
      GameHarness.restart();
      // The restart counts this launch; for example, launch(5) leaves 6.
      assertEquals(plays + 1, Assets.readRecord("pc")[0]);
   }

   /** The text of the trial screen shown. */
   static String shownText() throws Exception {
      // Waits up to 20 polls of 50 ms for a menu; if none comes, the next line throws and the test
      // fails.
      for (int i = 0; i < 20 && Assets.getMenuScreen().currentMenu == null; i++)
         Thread.sleep(50);
      return Assets.getMenuScreen().currentMenu.labels[1][0];
   }

   static boolean ended(int ms) throws Exception {
      for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50))
         if (!(MIDletBridge.getCurrentMIDlet() instanceof MidletApp))
            return true;
      return false;
   }

   @Test
   public void j06TrialGate() throws Exception {
      launch(0);
      GameHarness.advanceTo(47);
      // After 0 earlier plays, the text ends with message 304 filled in with the limit "5".
      assertTrue(shownText().endsWith(Assets.formatMessage(Assets.getString(304), new String[] { "5" })));
      GameHarness.canvas.hideNotify(); // an interruption: OK comes back up and still works
      GameHarness.canvas.showNotify();
      Thread.sleep(300);
      assertNotNull(GameHarness.button(1));
      GameHarness.key(-6);
      assertTrue(GameHarness.waitFor(0, 1000));

      launch(5);
      GameHarness.advanceTo(47);
      // At 5 plays the gate shows message 305, and neither '5' nor a tap leaves it for the menu.
      assertTrue(shownText().startsWith(Assets.getString(305)));
      assertArrayEquals(new int[] { 24, 6 }, Assets.getMenuScreen().currentMenu.softKeys);
      GameHarness.key(53);
      GameHarness.tap(320, 180);
      assertFalse(GameHarness.waitFor(0, 1000));
      GameHarness.key(-7);
      assertTrue(ended(2000));
      // Leaving from the gate never logs the link, unlike a purchase in j25.
      assertEquals(-1, log.indexOf(Assets.getAppProperty(10)));
   }

   @Test
   public void j24ExitShowsTheNagThenEnds() throws Exception {
      launch(1);
      GameHarness.advanceTo(0);
      for (int i = 0; i < 5; i++)
         GameHarness.key(56);
      // Five presses of 56 land on row 13 because the empty rows are skipped.
      assertEquals(13, GameHarness.menu().getSelected());
      GameHarness.key(53);
      assertTrue(GameHarness.waitFor(49, 2000));
      assertEquals(Assets.getString(309), shownText());
      // The nag keeps the game running until -7 is pressed.
      assertFalse(ended(300));
      GameHarness.key(-7);
      assertTrue(ended(2000));
   }

   @Test
   public void j25BuyOpensTheLinkThenEnds() throws Exception {
      launch(2);
      GameHarness.advanceTo(0);
      assertEquals(0, GameHarness.menu().getSelected());
      GameHarness.key(53);
      assertTrue(GameHarness.waitFor(52, 2000));
      GameHarness.tapButton(24);
      assertTrue(ended(2000));
      // Gives the log entry for the opened link time to arrive.
      Thread.sleep(300);
      assertTrue(log.indexOf(Assets.getAppProperty(10)) >= 0);
   }
}
