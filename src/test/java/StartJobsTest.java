/*
 * Takes the game through its first launch, from the intro to the main menu, and checks each screen
 * on the way. GameHarness sends keys and taps and waits for numbered states. All tests share one
 * running game and its saved records. Each test calls reach, which starts the game only if none is
 * running and then advances to the state the test needs. Because the methods run in name order,
 * each one depends on what the earlier ones chose and saved.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J1-J5 and J7: the first launch, from the start to the main menu (the tests run in name order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartJobsTest {
   /** Starts the game once and goes on through the first-run screens to state s. */
   static void reach(int s) throws Exception {
      // A running game is reused, together with everything the earlier tests saved.
      if (MidletApp.instance == null)
         GameHarness.start();
      GameHarness.advanceTo(s);
      // Fails at once if advancing stops at another state, so no check runs on the wrong screen.
      assertEquals(s, GameHarness.state());
   }

   @Test
   public void j01Start() throws Exception {
      reach(42);
      assertSame(GameHarness.canvas, Display.getDisplay(MidletApp.app).getCurrent());
      assertEquals(640, Assets.getScreenWidth());
      assertNotNull(Assets.getAppProperty(10));
      assertEquals(2, Assets.getLanguages().length);
      // The play counter "pc" reads 1 after this first launch; TrialJobsTest.launch relies on the
      // same rule that each launch counts one play.
      assertEquals(1, Assets.readRecord("pc")[0]);
      assertTrue(SensorManager.isSupported());
      assertEquals(0, Assets.readRecord("acc")[0]);
      assertNotNull(Assets.readRecord("gamedata0"));
   }

   @Test
   public void j02IntroSkipsOnATap() throws Exception {
      reach(42);
      assertNotNull(GameHarness.get(GameHarness.get(MidletApp.instance, "game"), "animation"));
      // Timing from before the press bounds the press and the wait together.
      long t = System.currentTimeMillis();
      GameHarness.canvas.pointerPressed(320, 195); // over the second row of the language list to come
      assertTrue(GameHarness.waitFor(8, 1000));
      assertTrue(System.currentTimeMillis() - t < 1500);
      GameHarness.canvas.pointerReleased(320, 195); // its release fires no row of the list
      // Gives the release time to be handled; the state is still 8 afterwards, so the release
      // picked no language.
      Thread.sleep(300);
      assertEquals(8, GameHarness.state());
      // No settings exist yet; j03 writes them once a language is chosen, with the chosen index 1
      // as the first byte.
      assertNull(Assets.readRecord("settings"));
   }

   @Test
   public void j03FirstRunLanguage() throws Exception {
      reach(8);
      Menu m = GameHarness.menu();
      assertEquals("English", m.labels[0][0]);
      assertEquals("Deutsch", m.labels[1][0]);
      assertEquals(Assets.getLanguages()[0][1], GameHarness.button(0).text);
      // 56 is the code of the '8' key, which moves the highlight down one row; the first button's
      // text follows the highlighted language.
      GameHarness.key(56);
      assertEquals(1, m.getSelected());
      assertEquals(Assets.getLanguages()[1][1], GameHarness.button(0).text);
      // 53 is the code of the '5' key, which confirms the highlighted row.
      GameHarness.key(53);
      assertTrue(GameHarness.waitFor(7, 1000));
      assertEquals(1, Assets.readRecord("settings")[0]);
      // String 3 now comes from the chosen language.
      assertEquals(Assets.getLanguages()[1][1], Assets.getString(3));
   }

   @Test
   public void j04SoundPromptYes() throws Exception {
      reach(7);
      assertEquals(0, Assets.getMusicState());
      assertEquals(0, GameHarness.menu().getSelected());
      GameHarness.key(53);
      assertTrue(GameHarness.waitFor(43, 2000));
      assertEquals(3, Assets.getMusicState());
   }

   @Test
   public void j05TitleWaitsThenFireGoesOn() throws Exception {
      reach(43);
      Object game = GameHarness.get(MidletApp.instance, "game");
      assertNotNull(GameHarness.get(game, "logo"));
      assertNotNull(GameHarness.get(game, "banner"));
      assertEquals(65541, GameHarness.get(game, "lastSelection"));
      // After a second without input the title is still up: it waits for a key.
      Thread.sleep(1000);
      assertEquals(43, GameHarness.state());
      GameHarness.key(-5);
      assertTrue(GameHarness.waitFor(47, 1000));
      // the language chosen on this first run reaches the trial screen and the race tips
      assertEquals("Dies ist eine Testversion.", TrialJobsTest.shownText().substring(0, 26));
      assertEquals("Tipp", GameHarness.get(GameHarness.get(MidletApp.instance, "game"), "caption"));
   }

   @Test
   public void j07MainMenuSoftKeysAndTouchButtons() throws Exception {
      reach(0);
      Menu m = GameHarness.menu();
      // The two arrays pair by index: row 0 shows string 50, row 2 shows 401, and so on.
      int[] rows = { 0, 2, 6, 9, 11, 13 };
      int[] texts = { 50, 401, 402, 403, 404, 405 };
      for (int i = 0; i < rows.length; i++)
         assertEquals(Assets.getString(texts[i]), m.labels[rows[i]][0]);
      // Row 1 is empty, and one press of 56 goes from row 0 straight to row 2.
      assertNull(m.labels[1]);
      GameHarness.key(56);
      assertEquals(2, m.getSelected());
      // Soft key -6 leads to state 13, and -7 then returns to menu state 0.
      GameHarness.key(-6);
      assertTrue(GameHarness.waitFor(13, 1000));
      GameHarness.key(-7);
      assertTrue(GameHarness.waitFor(0, 1000));
      GameHarness.key(56);
      GameHarness.key(56);
      assertEquals(6, GameHarness.menu().getSelected());
      // From row 6, touch button 0 opens state 4 and button 5 comes back.
      GameHarness.tapButton(0);
      assertTrue(GameHarness.waitFor(4, 1000));
      GameHarness.tapButton(5);
      assertTrue(GameHarness.waitFor(0, 1000));
   }
}
