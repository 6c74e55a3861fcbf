import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped data: every level can be raced to its finish, every text the code uses exists in both languages. */
public class DataTest {
   @BeforeClass
   public static void start() throws Exception {
      GameHarness.startToMainMenu();
      assertEquals(0, GameHarness.state());
   }

   /** Loads each level as load group 2 (the demo track 99 as group 9) does and races it with RIGHT held. */
   @Test
   public void everyLevelIsFinishedHoldingRight() {
      GameProgress profile = GameHelper.profiles[GameHelper.currentProfile];
      GameMode.gameMode = 0;
      for (int level = 0; level < 100; level++) {
         if (level < 99) {
            profile.cursorRow = level / 11;
            profile.cursorCol = level % 11;
         }
         for (int step = 0; step < GameController.getPointsFor(2); step++) {
            GameMode.handleEvent(level < 99 ? 2 : 9, step);
         }
         assertTrue("level " + level + " has no track", TrackData.pointCount > 40);
         Effects.refresh = true;
         GameController.setMode(0, 50);
         int result = 0;
         for (int ms = 0; ms < 180000 && result == 0; ms += 40) {
            if (GameController.menuActive) {
               GameController.handleKey(1, 3); // OK closes a level dialog or hint
            }
            GameController.handleKey(54, 0); // '6' = RIGHT, held
            result = GameController.update(40);
         }
         assertEquals("level " + level + " (2 finished, 4 crashed, 0 still riding)", 2, result);
         assertTrue("level " + level + " ended without reaching the finish", Game.player.isDead());
         GameController.handleKey(54, 1);
      }
   }

   /** Turning the sound on in the options plays the jingle 65542, which has no player in MicroEmulator; the game must go on. */
   @Test
   public void soundToggleWithoutPlayerKeepsRunning() throws Exception {
      GameHarness.key(56);
      GameHarness.key(56);
      GameHarness.key(53); // main menu: Options
      assertTrue(GameHarness.waitFor(4, 3000));
      GameHarness.key(53); // sound off
      GameHarness.key(53); // sound on: jingle
      GameHarness.key(-7); // back
      assertTrue("the game stopped after the sound toggle", GameHarness.waitFor(0, 3000));
   }

   /** Id tables the code reads texts through (besides literal getString(n) calls in the sources): class, field. */
   private static final String[][] ID_TABLES = {
      { "GameController", "stringIds" }, { "GameScreen", "labelIds" }, { "GameScreen", "ENTRY_IDS_NORMAL" },
      { "GameScreen", "ENTRY_IDS_ALT" }, { "MenuScreen", "itemIconIds" }, { "MenuScreen", "itemLabelIds" },
      { "StatsScreen", "labelKeys" }, { "StatsScreen", "valueKeys" }, { "ResultScreen", "messageTitleIds" },
      { "ResultScreen", "messageBodyIds" }, { "Flags", "WORLD_NAME_IDS" },
   };

   @Test
   public void everyUsedTextExistsInBothLanguages() throws Exception {
      TreeSet<Integer> ids = new TreeSet<>();
      // literal ids: getString(n), titleIndex = n (BaseScreen titles), textId = n / catIdx = n (GameScreen, GameController),
      // registerCommand(command, n, type) (soft-key labels)
      Pattern literal = Pattern.compile("(?:getString\\(|titleIndex = |textId = |catIdx = |registerCommand\\(\\d+, )(\\d+)");
      try (Stream<Path> files = Files.list(Paths.get("src/main/java"))) {
         for (Path file : (Iterable<Path>) files::iterator) {
            Matcher m = literal.matcher(new String(Files.readAllBytes(file), "UTF-8"));
            while (m.find()) {
               ids.add(Integer.valueOf(m.group(1)));
            }
         }
      }
      assertTrue("the source scan found too few ids: " + ids, ids.size() > 60);
      for (String[] table : ID_TABLES) {
         for (int id : (int[]) field(table[0], table[1])) {
            ids.add(id);
         }
      }
      int[] commands = (int[]) field("DCRoller", "COMMANDS"); // {command, label text, type}
      for (int i = 1; i < commands.length; i += 3) {
         ids.add(commands[i]);
      }
      for (int[] menu : (int[][]) field("MidletApp", "MENUS")) { // {id, title, style, back, rows, {row, text, action, target}...}
         ids.add(menu[1]);
         for (int i = 6; i < menu.length; i += 4) {
            ids.add(menu[i]);
         }
      }
      ids.remove(-1); // no text
      String[] codes = { "en", "de" };
      for (int language = 0; language < 2; language++) {
         Assets.setLanguage(language);
         assertEquals(codes[language], Assets.getString(1));
         for (int id : ids) {
            String text = Assets.getString(id);
            assertTrue("text " + id + " missing in l" + language + "_0", text != null && text.trim().length() > 0);
         }
      }
      Assets.setLanguage(0);
   }

   private static Object field(String className, String name) throws Exception {
      Field f = Class.forName(className).getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
   }
}
