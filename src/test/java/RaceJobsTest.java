import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Races level 1 from a fresh start: race, pause, results, the menu after the race, the ghost (J10-J14). One session, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceJobsTest {
   @BeforeClass
   public static void start() throws Exception {
      GameHarness.startToMainMenu();
   }

   static Object field(Class<?> c, String name, Object o) throws Exception {
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
   }

   static GameScreen game() throws Exception {
      return (GameScreen) field(MidletApp.class, "game", MidletApp.instance);
   }

   static GameProgress profile() {
      return GameHelper.profiles[GameHelper.currentProfile];
   }

   /** Main menu -> Play -> Career -> Continue: the stage card (57), then the race (50) with its level dialog closed. */
   static void raceFromMainMenu() throws Exception {
      GameHarness.key(56); // down to Play (the buy row comes first in the trial)
      GameHarness.key(53);
      assertTrue(GameHarness.waitFor(13, 2000));
      GameHarness.key(53); // Career
      assertTrue(GameHarness.waitFor(3, 2000));
      GameHarness.key(53); // Continue
      startRace();
   }

   static void startRace() throws Exception {
      assertTrue(GameHarness.waitFor(57, 5000));
      GameHarness.key(53);
      assertTrue(GameHarness.waitFor(50, 2000));
      Thread.sleep(200);
      if (GameController.menuActive) {
         GameHarness.key(53); // closes the level dialog
      }
      assertFalse(GameController.menuActive);
   }

   /** Holds a key (or the right touch panel) until the race leaves state 50; false if it is still running after ms. */
   static boolean holdUntilEnd(int key, int ms) throws Exception {
      GameHarness.canvas.keyPressed(key);
      boolean ended = GameHarness.waitFor(58, ms);
      GameHarness.canvas.keyReleased(key);
      return ended;
   }

   @Test
   public void j10RaceMovesOnKeysAndTouchCountsCoinsAndEndsInACrash() throws Exception {
      raceFromMainMenu();
      // the race load painted the loading meter (not DCRoller's black screen) with a tip
      Image img = Image.createImage(640, 360);
      game().paintResults(img.getGraphics(), 50);
      int[] rgb = new int[1];
      img.getRGB(rgb, 0, 1, 0, 0, 1, 1);
      assertNotEquals("plain loading bar", 0, rgb[0] & 0xFFFFFF);
      assertTrue("a tip was chosen", (Integer) field(GameScreen.class, "tipIndex", null) >= 0);

      GameHarness.canvas.keyPressed(54); // 6 = RIGHT
      // the first input starts the hint timer: touch buttons drawn, then the first race's prompt after a second
      Thread.sleep(300);
      assertTrue("touch button hints", (Boolean) field(GameController.class, "timerRunning", null));
      for (int i = 0; i < 40 && !GameController.menuActive; i++)
         Thread.sleep(50);
      GameHarness.canvas.keyReleased(54);
      assertTrue("first race prompt", GameController.menuActive);
      Thread.sleep(200); // the release reaches the dialog a frame before OK
      GameHarness.key(53);
      assertEquals("RIGHT let go under the prompt stays let go", 0, field(GameController.class, "inputFlags", null));
      GameHarness.canvas.keyPressed(54);
      Thread.sleep(2500);
      GameHarness.canvas.keyReleased(54);
      assertTrue("control hint", GameController.messageShown);
      int x = Game.player.pointX[0];
      assertTrue("riding", Game.state == 1 && x > TrackData.xs[8]);
      assertTrue("coins counted", Game.getResult() > 0 && Game.view.shownScore > 0);
      GameHarness.canvas.pointerPressed(630, 180); // right touch panel
      Thread.sleep(800);
      GameHarness.canvas.pointerReleased(630, 180);
      assertTrue("touch moves on", Game.player.pointX[0] > x + (100 << 12));
      GameHarness.canvas.keyPressed(54);
      while (!TrackData.isSelected(null, Game.player.pointSegment[0] + 1)) {
         Thread.sleep(10);
      }
      GameHarness.canvas.keyReleased(54);
      // 4 = LEFT brakes: the rider stops on the bridge, it gives way and the crash ends the race
      assertTrue("the crash ends the race", holdUntilEnd(52, 10000));
      assertTrue(GameMode.fireHeld);
      assertEquals("a crash scores nothing", 0, profile().cellScores[0][0]);
   }

   /** Moves the open menu's cursor down to row, then selects it. */
   static void choose(int row) throws Exception {
      Menu menu = (Menu) field(MidletApp.class, "menu", MidletApp.instance);
      for (int i = 0; i < 10 && menu.getSelected() != row; i++) {
         GameHarness.key(56);
      }
      assertEquals(row, menu.getSelected());
      GameHarness.key(53);
   }

   /** Confirms the result screen until the menu after the race (21) shows. */
   static void leaveResults() throws Exception {
      for (int i = 0; i < 40 && GameHarness.state() != 21; i++) {
         GameHarness.key(53);
         Thread.sleep(300);
      }
      assertEquals(21, GameHarness.state());
   }

   @Test
   public void j11PauseByCommandOrHiddenCanvasResumesRestartsAndQuits() throws Exception {
      leaveResults();
      Menu after = (Menu) field(MidletApp.class, "menu", MidletApp.instance);
      assertNull("no next level after a crash", after.labels[0]);
      assertEquals("Retry highlighted", 1, after.trackRow);
      choose(1); // Retry
      startRace();
      GameHarness.key(-6); // the Pause soft key (command 9)
      assertTrue(GameHarness.waitFor(10, 2000));
      choose(0); // Resume
      assertTrue(GameHarness.waitFor(50, 2000));
      GameHarness.canvas.hideNotify();
      assertTrue("hidden canvas pauses", GameHarness.waitFor(10, 2000));
      choose(5); // Restart
      startRace();
      GameHarness.key(-6);
      assertTrue(GameHarness.waitFor(10, 2000));
      choose(6); // Quit
      assertTrue(GameHarness.waitFor(0, 3000));
   }

   /** The profile as saved in record gamedata0 (one leading byte, then GameProgress.save). */
   static GameProgress saved() throws Exception {
      java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(Assets.readRecord("gamedata0")));
      in.read();
      GameProgress p = new GameProgress();
      p.load(in);
      return p;
   }

   /** The input recorded in j12's finished race, which j14 gets back as the ghost. */
   static byte[] recorded;

   @Test
   public void j12FinishShowsScoreBarAndMedalAndSavesProgress() throws Exception {
      raceFromMainMenu();
      GameHarness.canvas.keyPressed(52); // LEFT and RIGHT together for a few ticks: one or two recorded bytes of all ones
      GameHarness.canvas.keyPressed(54);
      Thread.sleep(150);
      GameHarness.canvas.keyReleased(52);
      assertTrue("finished holding RIGHT", holdUntilEnd(54, 40000));
      recorded = ((byte[]) field(Game.class, "cellData", null)).clone();
      assertFalse(GameMode.fireHeld);
      int score = Game.getResult() * 100;
      assertTrue(score > 0);
      assertEquals(score, ResultScreen.score);
      Object screen = ((Object[]) field(GameScreen.class, "screens", game()))[1];
      for (int i = 0; i < 150 && (Integer) field(ResultScreen.class, "state", screen) != 3; i++) {
         Thread.sleep(100); // state 4 checks awards, 0 fills the bar, 1 the bonus part, 2 shows messages, 3 waits
         if (field(BaseScreen.class, "form", screen) != null) {
            GameHarness.key(53); // a message: award won or unlock
         }
      }
      assertEquals("the bar shows the score", score, field(ResultScreen.class, "barValue", screen));
      assertEquals("the points line shows this race's", Assets.getString(293) + " " + score, ((String[][]) field(ResultScreen.class, "labels", screen))[4][0]);
      assertTrue("rider medal shown", (Boolean) field(ResultScreen.class, "rightBonusDone", screen));
      GameProgress p = saved();
      assertTrue("next level unlocked", p.cellFilled[0][1]);
      assertEquals(score, p.cellCounts[0][0]);
      assertEquals(1, p.cellData[0] & 1);
      assertTrue("stars", p.getCellValue(0) > 0);
      assertTrue("award for 1000 points in one race", p.iconUnlocked[12]);
      assertEquals("one race finished", 1, p.raceCount);
      leaveResults();
   }

   @Test
   public void j13AfterAFinishNextLevelLoadsTheUnlockedLevel() throws Exception {
      Menu menu = (Menu) field(MidletApp.class, "menu", MidletApp.instance);
      assertNotNull("next level offered", menu.labels[0]);
      choose(0);
      assertTrue(GameHarness.waitFor(57, 5000));
      assertEquals(1, GameController.levelIndex);
      assertEquals(1, profile().cursorCol);
      startRace();
      GameHarness.key(-6);
      assertTrue(GameHarness.waitFor(10, 2000));
      choose(6); // Quit
      assertTrue(GameHarness.waitFor(0, 3000));
   }

   @Test
   public void j14TheBestRunIsReplayedAsTheGhost() throws Exception {
      assertTrue("record g holds level 1's run", Game.hasLevelData(0) && Assets.readRecord("g").length > 99 * 2 + 99 * 4);
      GameHarness.key(56);
      GameHarness.key(53);
      assertTrue(GameHarness.waitFor(13, 2000));
      GameHarness.key(53); // Career
      assertTrue(GameHarness.waitFor(3, 2000));
      choose(1); // Select level
      assertTrue(GameHarness.waitFor(55, 5000));
      GameHarness.key(53); // world 1
      assertTrue(GameHarness.waitFor(56, 2000));
      GameHarness.key(52); // back to level 1
      GameHarness.key(53);
      startRace();
      assertEquals(0, GameController.levelIndex);
      Player ghost = (Player) field(Game.class, "ghost", null);
      assertNotNull("ghost rider", ghost);
      assertArrayEquals("the saved run comes back whole", recorded, (byte[]) field(Game.class, "replayData", null));
      int x = ghost.pointX[0];
      GameHarness.canvas.keyPressed(54);
      Thread.sleep(2000);
      GameHarness.canvas.keyReleased(54);
      assertTrue("the ghost rides its recorded run", ghost.pointX[0] > x + (100 << 12));
   }
}
