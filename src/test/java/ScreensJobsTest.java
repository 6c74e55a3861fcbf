/*
 * Reaches each menu screen from the main menu with keys or taps, after writing the current
 * profile's fields directly. It then checks what the screen shows through menu labels, private
 * fields read by reflection, and colours painted into an offscreen image. One game session is
 * started for the whole class. Before every test, mainMenu backs out to state 0 and resets the
 * profile. Texts are compared through Assets.getString, so the checks hold in whichever language
 * is set. The tests run in name order.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu screens (J8, J9, J18-J22), each reached from the main menu by keys or taps, showing the profile. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensJobsTest {
   @BeforeClass
   public static void start() throws Exception {
      GameHarness.startToMainMenu();
   }

   /** Each test starts on the main menu with a new player's profile. */
   @Before
   public void mainMenu() throws Exception {
      // Presses back up to six times without waiting for any particular state. If state 0 was
      // still not reached, the assert fails the test before it starts.
      for (int i = 0; i < 6 && GameHarness.state() != 0; i++)
         back(-1);
      assertEquals(0, GameHarness.state());
      profile().reset();
   }

   /**
    * Reads field name, declared by class c, from object o, private fields included. Pass o as null
    * for a static field.
    */
   static Object field(Object o, Class c, String name) throws Exception {
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
   }

   static Menu menu() throws Exception {
      return (Menu) field(MidletApp.instance, MidletApp.class, "menu");
   }

   /**
    * Slot i of the private screens array of the running GameScreen. Both are read again on every
    * call.
    */
   static BaseScreen screen(int i) throws Exception {
      Object game = field(MidletApp.instance, MidletApp.class, "game");
      return ((BaseScreen[]) field(game, GameScreen.class, "screens"))[i];
   }

   /** Moves the menu cursor down with '8' to the row showing text, then presses '5'; waits for state next. */
   static void choose(String text, int next) throws Exception {
      // Compares only the first label of the selected row, so the loop stops at the first matching
      // row. If 20 presses of '8' do not reach it, the assert fails instead of choosing a wrong
      // row.
      for (int i = 0; i < 20 && !text.equals(menu().labels[menu().getSelected()][0]); i++)
         GameHarness.key(56);
      assertEquals(text, menu().labels[menu().getSelected()][0]);
      GameHarness.key(53);
      assertTrue("state " + next, GameHarness.waitFor(next, 5000));
   }

   /** Taps the menu row showing text (rows below the highlighted one); waits for state next. */
   static void tapRow(String text, int next) throws Exception {
      // Starts at panelY and adds the first height of each row from the selected one down to the
      // target row, stepping over rows that have no labels. For example, with row 0 selected, rows
      // 30 pixels high and the text in row 2, y is panelY + 60 and the tap lands at panelY + 64,
      // in the middle of the width.
      Menu m = menu();
      int y = m.panelY;
      for (int r = m.getSelected(); m.labels[r] == null || !text.equals(m.labels[r][0]); r++)
         y += m.rowHeights[r][0];
      GameHarness.tap(m.width / 2, y + 4);
      assertTrue("state " + next, GameHarness.waitFor(next, 5000));
   }

   /**
    * A negative next skips the wait. mainMenu uses this when it does not know which screen it is
    * backing out of.
    */
   static void back(int next) throws Exception {
      GameHarness.key(-7);
      assertTrue("state " + next, next < 0 || GameHarness.waitFor(next, 5000));
   }

   static GameProgress profile() {
      return GameHelper.profiles[GameHelper.currentProfile];
   }

   /** Main menu -> Play -> Career -> Select level: the world picker. */
   static void toWorlds() throws Exception {
      // Texts 401, 419 and 423 lead through states 13 and 3 to state 55. The sleep lets the picker
      // paint its first frame before any pixels are read.
      choose(Assets.getString(401), 13);
      choose(Assets.getString(419), 3);
      choose(Assets.getString(423), 55);
      Thread.sleep(300);
   }

   @Test
   public void j08chooseWorld() throws Exception {
      // cellData 3 and a score of segment length times 100 make the picker paint level 1's marker
      // in 0xF0D040. Level 2, never unlocked, is painted 0x707070.
      profile().cellData[0] = 3; // level 1 done with five stars
      profile().cellCounts[0][0] = RouteTables.segmentLengths[0] * 100;
      toWorlds();
      LevelScreen worlds = (LevelScreen) screen(0);
      int[] layout = (int[]) field(worlds, LevelScreen.class, "layout");
      assertEquals(0xF0D040, pixel(worlds, layout[10] + 4, layout[11])); // its marker
      assertEquals(0x707070, pixel(worlds, layout[10] + 32, layout[11])); // level 2: locked
      // The slide to world 2 needs its 2.5 s. Choosing the locked world opens a form with text 163
      // and leaves the state at 55, and the next '5' clears the form.
      GameHarness.key(54); // 6: slide to world 2, locked
      Thread.sleep(2500);
      GameHarness.key(53);
      assertNotNull("locked world refused", worlds.form);
      assertEquals(Assets.getString(163), worlds.form.labels[0][0]);
      assertEquals(55, GameHarness.state());
      GameHarness.key(53); // closes the message
      assertNull(worlds.form);
      // Tapping the left arrow at layout[12], layout[14] slides back to world 1. The left soft key
      // then picks it, which opens state 56 with cursorRow 0.
      GameHarness.tap(layout[12], layout[14]); // left arrow
      Thread.sleep(2500);
      GameHarness.key(-6); // select world 1
      assertTrue(GameHarness.waitFor(56, 5000));
      assertEquals(0, profile().cursorRow);
      // Backs out to state 13 and goes into series mode: texts 420, 425 and 428 lead through
      // states 36 and 37 to 65536. That list has nine rows, and row 1 joins text 154 with text 28
      // in brackets. Choosing row 1 shows state 65538 with text 164 on top, and the left soft key
      // returns to 65536.
      back(55);
      back(3);
      back(13);
      choose(Assets.getString(420), 36); // the list of series mode
      choose(Assets.getString(425), 37);
      choose(Assets.getString(428), 65536);
      assertEquals(9, menu().itemCount);
      assertEquals(Assets.getString(154) + " (" + Assets.getString(28) + ")", menu().labels[1][0]);
      choose(menu().labels[1][0], 65538);
      assertEquals(Assets.getString(164), menu().labels[0][0]);
      GameHarness.key(-6);
      assertTrue(GameHarness.waitFor(65536, 5000));
   }

   /** The colour the screen paints at (x,y). */
   static int pixel(BaseScreen s, int x, int y) {
      // Paints the whole screen into a new image of the game's screen size and reads one pixel.
      // The alpha byte is masked off so the value compares with 0xRRGGBB constants.
      javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(Assets.getScreenWidth(), Assets.getScreenHeight());
      s.paint(image.getGraphics());
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xFFFFFF;
   }

   @Test
   public void j09chooseStage() throws Exception {
      GameProgress p = profile();
      // With cellData 7, the picker paints three stars in 0xF0E040 on row pos[12], pos[13] apart
      // starting at pos[11]. A full best score colours the pixel two left of
      // pos[9]+pos[20]+pos[19] in 0x202020.
      p.cellFilled[0][1] = true; // stage 1 finished with all three stars and a full score, stage 2 open
      p.cellData[0] = 7;
      p.cellCounts[0][0] = RouteTables.segmentLengths[0] * 100;
      toWorlds();
      GameHarness.key(53);
      assertTrue(GameHarness.waitFor(56, 5000));
      Thread.sleep(300);
      Flags stages = (Flags) screen(1);
      int[] pos = (int[]) field(stages, Flags.class, "positions");
      for (int j = 0; j < 3; j++) // stars of stage 1
         assertEquals(0xF0E040, pixel(stages, pos[11] + pos[13] * j, pos[12]));
      assertEquals(0x202020, pixel(stages, pos[9] + pos[20] + pos[19] - 2, pos[10] + 6)); // best-score bar full
      // Stage 2 is open but not played, so its first star slot is 0x606060. Choosing the locked
      // stage 3 opens a form with text 151, and the next '5' closes it.
      GameHarness.tap(pos[16], pos[17]); // right arrow: stage 2, open, no stars yet
      Thread.sleep(1500);
      assertEquals(0x606060, pixel(stages, pos[11], pos[12]));
      GameHarness.key(54); // 6: stage 3, locked
      Thread.sleep(1500);
      GameHarness.key(53);
      assertEquals(Assets.getString(151), stages.form.labels[0][0]);
      GameHarness.key(53);
      // Each slide needs its 1.5 s before the next key, so two presses of '4' get back to stage 1.
      // Playing stage 1 keeps cursorCol at 0.
      GameHarness.key(52); // 4, 4: back to stage 1
      Thread.sleep(1500);
      GameHarness.key(52);
      Thread.sleep(1500);
      GameHarness.key(53); // plays it
      assertTrue(GameHarness.waitFor(57, 8000));
      assertEquals(0, p.cursorCol);
      Thread.sleep(500);
      GameHarness.key(53);
      assertTrue(GameHarness.waitFor(50, 8000));
      Thread.sleep(500);
      // pauseApp during the race leads to state 10. The row showing text 417 then returns to state
      // 0.
      MidletApp.instance.pauseApp(); // pause, then quit the race
      assertTrue(GameHarness.waitFor(10, 5000));
      choose(Assets.getString(417), 0);
   }

   @Test
   public void j18help() throws Exception {
      // The help text starts with text 110. It ends with text 111 exactly when SensorManager
      // reports support, so the check holds whether or not the device has a sensor.
      choose(Assets.getString(403), 5);
      String text = menu().labels[0][0];
      assertTrue(text, text.startsWith(Assets.getString(110)));
      assertEquals(SensorManager.isSupported(), text.endsWith(Assets.getString(111)));
      back(0);
   }

   @Test
   public void j19highScores() throws Exception {
      // A score of 100000 ranks the player 8th, so the list selects row 7, which shows "8.", text
      // 150 and the score. The fixed 117000 stays 7th and 32000 10th. Rows are tapped rather than
      // keyed, to cover touch input.
      profile().cellCounts[3][4] = 100000; // between the 7th (117000) and 8th (77000) fixed scores
      tapRow(Assets.getString(404), 2);
      tapRow(Assets.getString(81), 22);
      Menu m = menu();
      assertEquals(Assets.getString(81), m.labelLines[0]);
      assertEquals(7, m.getSelected());
      assertArrayEquals(new String[] { "8.", Assets.getString(150), "100000" }, m.labels[7]);
      assertArrayEquals(new String[] { "7.", Assets.getString(147), "117000" }, m.labels[6]);
      assertArrayEquals(new String[] { "10.", Assets.getString(149), "32000" }, m.labels[9]);
      back(2);
      back(0);
   }

   @Test
   public void j20statistics() throws Exception {
      GameProgress p = profile();
      // World 2, level 3 is cellData index 13, that is 1*11+2, and cellCounts[1][2].
      p.cellData[13] = 7; // world 2, level 3: three stars, full score, played twice
      p.cellCounts[1][2] = RouteTables.segmentLengths[13] * 100;
      p.cellScores[1][2] = 2;
      p.playTime = 3723000;
      choose(Assets.getString(404), 2);
      choose(Assets.getString(79), 64);
      String[][] rows = screen(0).textRows;
      // Row 0 formats the total score and row 1 the values 1, 2 and 3. Row 8 formats text 188 with
      // text 154 and with text 162 plus the number 3, and StatsScreen's body menu holds that same
      // string in its row 8.
      assertEquals(Assets.formatMessage(Assets.getString(184), new String[] { Geometry.formatNumber(p.getTotalScore()) }), rows[0][0]);
      assertEquals(Assets.formatMessage(Assets.getString(185), new String[] { "1", "2", "3" }), rows[1][0]);
      assertEquals(Assets.formatMessage(Assets.getString(186), new String[] { "5" }), rows[2][0]);
      assertEquals(Assets.formatMessage(Assets.getString(188), new String[] { Assets.getString(154), Assets.getString(162) + " 3" }), rows[8][0]);
      assertEquals(rows[8][0], ((StatsScreen) screen(0)).body.labels[8][0]);
      back(2);
      back(0);
   }

   @Test
   public void j21resetProgress() throws Exception {
      GameProgress p = profile();
      p.cellCounts[0][0] = 5000;
      p.iconUnlocked[2] = true;
      ((byte[][]) field(null, Game.class, "levelData"))[0] = new byte[] { 1 }; // a ghost
      GameController.levelCompleted[0] = true; // a tutorial seen, in record c
      // Saves all the seeded data, so the reset has to clear the records as well as memory. Texts
      // 404, 438 and 412 then lead through states 2 and 23 to 64, the statistics screen.
      GameController.saveProgress();
      choose(Assets.getString(404), 2);
      choose(Assets.getString(438), 23);
      choose(Assets.getString(412), 64);
      assertEquals(0, p.getTotalScore());
      assertFalse(p.iconUnlocked[2]);
      assertFalse(Game.hasLevelData(0));
      assertEquals(0, Assets.readRecord("c")[2]);
      String[][] rows = screen(0).textRows;
      assertEquals(Assets.formatMessage(Assets.getString(184), new String[] { "0" }), rows[0][0]);
      assertEquals(Assets.formatMessage(Assets.getString(192), new String[] { "0" }), rows[7][0]);
      // Reads the profile's gamedata record as RaceJobsTest does: one leading byte, then
      // GameProgress.load. This confirms that the saved total is 0 too.
      GameProgress saved = new GameProgress();
      byte[] data = Assets.readRecord("gamedata" + GameHelper.currentProfile);
      java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
      in.read();
      saved.load(in);
      assertEquals(0, saved.getTotalScore());
      // Sprites are compared by identity: award 2's entry must hold the same animation object as
      // entry 0.
      Sprite[] awards = screen(2).sprites;
      assertSame("award 2's detail shows the locked picture", awards[0].getAnimation(), awards[2].getAnimation());
      back(2);
      back(0);
   }

   @Test
   public void j22awards() throws Exception {
      // Three presses of '6' move the grid selection from award 0 to award 3, unlocked above. '5'
      // opens its detail, state 63, showing texts 238 and 259 and 0xC09030 at the middle of the
      // picture.
      profile().iconUnlocked[3] = true;
      choose(Assets.getString(404), 2);
      choose(Assets.getString(78), 61);
      GridScreen grid = (GridScreen) screen(1);
      for (int i = 0; i < 3; i++)
         GameHarness.key(54);
      assertEquals(3, grid.selectedIndex);
      GameHarness.key(53);
      assertTrue(GameHarness.waitFor(63, 5000));
      MenuScreen detail = (MenuScreen) screen(2);
      assertEquals(Assets.getString(238), detail.body.labelLines[0]);
      assertEquals(Assets.getString(259), detail.form.labels[0][0]);
      int[] layout = (int[]) field(detail, MenuScreen.class, "layout");
      int imageY = layout[5] + ((Integer) field(detail, MenuScreen.class, "maxItemWidth")).intValue() / 2;
      assertEquals(0xC09030, pixel(detail, layout[4], imageY));
      back(61);
      // b[0] and b[1] are the grid origin and b[4] and b[5] the cell size, so b[0]+b[4]*7/2 is the
      // centre of column 3. The tap at 3/2 and 5/2 hits column 1, row 2, which is award 15 when
      // there are seven awards to a row.
      int[] b = (int[]) field(grid, GridScreen.class, "bounds");
      assertEquals(0x505050, pixel(grid, b[0] + b[4] / 2, b[1] + b[5] / 2)); // award 0: locked
      assertEquals(0xD0A040, pixel(grid, b[0] + b[4] * 7 / 2, b[1] + b[5] / 2)); // award 3: won
      GameHarness.tap(b[0] + b[4] * 3 / 2, b[1] + b[5] * 5 / 2); // award 15, locked
      assertTrue(GameHarness.waitFor(63, 5000));
      assertEquals(Assets.getString(250), detail.body.labelLines[0]);
      assertEquals(0x505050, pixel(detail, layout[4], imageY)); // locked picture
      back(61);
      back(2);
      back(0);
   }
}
