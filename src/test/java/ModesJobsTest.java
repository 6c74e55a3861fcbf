import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** J15 series, J16 total score, J23 demo: each from the main menu and back to it. */
public class ModesJobsTest {
   @BeforeClass
   public static void start() throws Exception {
      GameHarness.startToMainMenu();
   }

   /** Moves the shown menu's selection down to row, then chooses it. */
   static void choose(int row) throws Exception {
      for (int i = 0; i < 20 && GameHarness.menu().getSelected() != row; i++)
         GameHarness.key(56);
      GameHarness.key(53);
      Thread.sleep(200);
   }

   /** Rides with RIGHT held, closing level dialogs with '5', while the game is in state 50. */
   static void ride() throws Exception {
      long end = System.currentTimeMillis() + 90000;
      while (GameHarness.state() == 50 && System.currentTimeMillis() < end) {
         if (GameController.menuActive)
            GameHarness.key(53);
         else if (!GameController.rightHeld)
            GameHarness.canvas.keyPressed(54);
         Thread.sleep(200);
      }
      GameHarness.canvas.keyReleased(54);
   }

   /** J15: Play, Series, 2 rounds, Classic, world 1, level 1: two rounds, then SeriesScreen with both times. */
   @Test
   public void seriesRacesItsRoundsAndShowsTheirTimes() throws Exception {
      assertEquals(0, GameHarness.state());
      choose(2);
      choose(1);
      choose(0);
      choose(0);
      choose(0);
      choose(0);
      assertTrue(GameHarness.waitFor(57, 10000));
      assertEquals(1, GameMode.gameMode);
      GameHarness.key(53);
      ride();
      assertTrue(GameHarness.waitFor(59, 5000));
      assertTrue(((Object[]) GameHarness.get(GameHarness.get(MidletApp.instance, "game"), "screens"))[0] instanceof SeriesScreen);
      assertEquals(2, SeriesScreen.round);
      assertTrue(SeriesScreen.times[0] > 5000 && SeriesScreen.times[1] > 5000);
      GameHarness.key(53);
      assertTrue(GameHarness.waitFor(0, 5000));
   }

   /** J16: locked until world 2 is reached; then a run on an unlocked level adds its points and counts it. */
   @Test
   public void totalScoreAddsUpRuns() throws Exception {
      assertEquals(0, GameHarness.state());
      choose(2);
      choose(2);
      assertEquals(83, GameHarness.state()); // "finish world 1" popup
      GameHarness.key(53);
      assertTrue(GameHarness.waitFor(13, 2000));
      GameHelper.profiles[GameHelper.currentProfile].cellFilled[1][0] = true;
      choose(2);
      assertTrue(GameHarness.waitFor(57, 10000));
      assertEquals(2, GameMode.gameMode);
      GameHarness.key(53);
      ride();
      assertEquals(21, GameHarness.state());
      assertEquals(1, ResultScreen2.secondScore);
      assertTrue(Game.getResult() > 0);
      assertEquals(Game.getResult() * 100, ResultScreen2.firstScore);
      choose(2); // Menu: the total score
      assertTrue(GameHarness.waitFor(60, 5000));
      assertTrue(((Object[]) GameHarness.get(GameHarness.get(MidletApp.instance, "game"), "screens"))[0] instanceof ResultScreen2);
      GameHarness.key(53);
      assertTrue(GameHarness.waitFor(0, 5000));
   }

   /** J23: Extras, Demo: the rider rides level 99 by itself; a key ends it, and so does its finish. */
   @Test
   public void demoRidesByItselfUntilAKeyOrTheFinish() throws Exception {
      assertEquals(0, GameHarness.state());
      choose(11);
      choose(4);
      assertTrue(GameHarness.waitFor(62, 10000));
      int segment = Game.player.pointSegment[0];
      Thread.sleep(1500);
      assertEquals(4, Game.state);
      assertTrue(Game.player.pointSegment[0] > segment);
      GameHarness.key(53);
      assertTrue(GameHarness.waitFor(0, 2000));
      choose(11);
      choose(4);
      assertTrue(GameHarness.waitFor(62, 10000));
      assertTrue(GameHarness.waitFor(0, 60000));
   }
}
