/*
 * Static helpers shared by the screens: the three fonts, the player profiles with the selected
 * one, a high-score table built into a Menu, and the touch buttons. addTouchButton measures the
 * button tile once on its first call, positions a button along the bottom edge, appends it to the
 * EntityPool list through head, tail and each entry's next index, and registers its command with
 * Assets. clearTouchButtons releases every pooled entry, empties the list and clears the commands,
 * so a screen calls it before adding its own buttons.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Static helpers shared across screens: the fonts, the profiles and the touch-button pool.
 */
public abstract class GameHelper implements GameInterface {
   public static int pressedKeys;
   public static ShadowedFont largeFont;
   public static ShadowedFont mediumFont;
   public static ShadowedFont smallFont;
   public static int screenId;
   private static boolean initialized;
   /**
    * Zero until the first addTouchButton call measures the tile; getPanelY reads buttonHeight as
    * well.
    */
   private static int buttonWidth;
   private static int buttonHeight;
   /**
    * Only one slot, so currentProfile must stay 0.
    */
   public static GameProgress[] profiles = new GameProgress[1];
   public static int currentProfile;
   public static int menuSelection;

   public static void initFonts(ShadowedFont large, ShadowedFont medium, ShadowedFont small) {
      largeFont = large;
      mediumFont = medium;
      smallFont = small;
      Font.getFont(32, 1, 8);
   }

   public static void showHighScores(Menu menu) {
      String[] scores = new String[10];
      String[] names = new String[10];
      names[0] = Assets.getString(141);
      names[1] = Assets.getString(142);
      names[2] = Assets.getString(143);
      names[3] = Assets.getString(144);
      names[4] = Assets.getString(145);
      names[5] = Assets.getString(146);
      names[6] = Assets.getString(147);
      names[7] = Assets.getString(148);
      names[8] = Assets.getString(149);
      names[9] = Assets.getString(150);
      // The table uses the first nine score thresholds plus the current profile's total in the
      // tenth place.
      int totalScore = profiles[currentProfile].getTotalScore();
      scores[0] = GameProgress.scoreThresholds[0] + "";
      scores[1] = GameProgress.scoreThresholds[1] + "";
      scores[2] = GameProgress.scoreThresholds[2] + "";
      scores[3] = GameProgress.scoreThresholds[3] + "";
      scores[4] = GameProgress.scoreThresholds[4] + "";
      scores[5] = GameProgress.scoreThresholds[5] + "";
      scores[6] = GameProgress.scoreThresholds[6] + "";
      scores[7] = GameProgress.scoreThresholds[7] + "";
      scores[8] = GameProgress.scoreThresholds[8] + "";
      scores[9] = totalScore + "";
      // Starts at the last row, which stays selected when the total is below every threshold and
      // the loop swaps nothing.
      int cursor = 9;
      int[] values = new int[10];

      for(int index = 0; index < 10; ++index) {
         values[index] = GameProgress.scoreThresholds[index];
      }

      values[9] = totalScore;

      // moves the player's score up to its place in the table
      for(int index = 9; index >= 1; --index) {
         // One upward pass is enough because the nine thresholds are already in descending order,
         // so only the player's entry moves. A total of 100000 passes 32000 and 77000, stops below
         // 117000 and leaves cursor at 7, with the names moved alongside. The test is >=, so a
         // total equal to a threshold goes above it.
         if(values[index] >= values[index - 1]) {
            cursor = index - 1;
            int value = values[index - 1];
            values[index - 1] = values[index];
            values[index] = value;
            String name = names[index - 1];
            names[index - 1] = names[index];
            names[index] = name;
            String score = scores[index - 1];
            scores[index - 1] = scores[index];
            scores[index] = score;
         }
      }

      menu.init(1, 10, 3);
      menu.setTitle(Assets.getString(81), (Image)null, 3);

      for(int index = 0; index < 10; ++index) {
         int[] widths = new int[]{14, 56, 30};
         int[] aligns = new int[]{6, 2, 6};
         String[] cells = new String[]{index + 1 + ".", "" + names[index], values[index] + ""};
         menu.addRow(index, widths, aligns, cells, null);
      }

      menu.softKeys[1] = 5;
      // Puts the menu selection on the player's row found by the pass above.
      menu.setSelected(cursor);
      int cursorX = menu.width;
      int cursorY = menu.height;
      menu.resize(cursorX, cursorY, false);
      menu.mode = 1;
      menu.advance(0);
      menu.mode = 0;
   }

   public static void addTouchButton(int kind, int arg) {
      int textId = 4;
      int side = 2;
      int command = -1;

      // Button size comes from frame 0 of the tile and is measured only once; resetFrames is
      // called right after measuring.
      if(!initialized) {
         Animation animation = ImageCache.getTile(196897, true);
         Frame frame = animation.getFrame(0);
         buttonHeight = frame.getHeight();
         buttonWidth = frame.getWidth();
         animation.resetFrames();
         initialized = true;
      }

      switch(kind) {
      case 0:
         textId = 3;
         command = 0;
         side = -1;
         break;
      case 1:
         textId = 2;
         command = 1;
         side = -1;
         break;
      case 2:
         textId = 15;
         command = 2;
         side = -1;
         break;
      case 5:
         textId = 5;
         command = 5;
         side = 1;
         break;
      case 6:
         textId = 4;
         command = 6;
         side = 1;
         break;
      case 7:
         textId = 16;
         command = 7;
         side = 1;
         break;
      case 9:
         textId = 48;
         command = 9;
         side = -1;
         break;
      case 13:
         textId = 8;
         command = 13;
         side = 1;
         break;
      case 14:
         textId = 19;
         command = 14;
         side = -1;
         break;
      case 24:
         textId = 307;
         command = 24;
         side = -1;
         break;
      // Unlisted kinds keep textId 4, side 2 and command -1. Side 2 leaves x at -buttonWidth, which
      // places the sprite off screen.
      default:
         break;
      }

      int screenHeight = Assets.getScreenHeight();
      int halfHeight = buttonHeight >> 1;
      // The y is half a button plus 6 pixels above the bottom edge: a 320-pixel screen and a
      // 40-pixel button give 320 - 20 - 6 = 294.
      int y = screenHeight - halfHeight - 6;
      int x = -buttonWidth;
      // side -1 places at the left edge, 0 in the middle, 1 at the right edge
      switch(side) {
      case -1:
         // Left buttons get 12 plus half the width, for example 12 + 30 = 42 for a 60-pixel
         // button; right buttons subtract the same amounts from the screen width.
         x = 12 + (buttonWidth >> 1);
         break;
      case 0:
         x = Assets.getScreenWidth() >> 1;
         break;
      case 1:
         int screenWidth = Assets.getScreenWidth();
         int halfWidth = buttonWidth >> 1;
         x = screenWidth - halfWidth - 12;
      }

      int slot = -1;
      // The pool holds at most 30 entries. When it is full, nothing is added, but the command is
      // still placed.
      if(EntityPool.count < 30) {
         // Takes the lowest empty index, so freed slots are reused before higher ones.
         for(int index = 0; index < 30; ++index) {
            if(EntityPool.entries[index] == null) {
               slot = index;
               break;
            }
         }
      }

      if(slot > -1) {
         // The new entry is appended at the tail: the first entry also becomes the head, and the
         // previous tail's next is set to this slot.
         EntityPool.entries[slot] = new PoolEntry(slot, x, y, buttonWidth, buttonHeight, 0, mediumFont, textId, 196897, command);
         ++EntityPool.count;
         if(EntityPool.head == -1) {
            EntityPool.head = slot;
         }

         if(EntityPool.tail != -1) {
            EntityPool.entries[EntityPool.tail].next = slot;
         }

         EntityPool.tail = slot;
      }

      Assets.placeTouchCommand(kind, side);
   }

   public static void clearTouchButtons() {
      for(int index = 0; index < 30; ++index) {
         if(EntityPool.entries[index] != null) {
            EntityPool.entries[index].release();
            EntityPool.entries[index] = null;
         }
      }

      // -1 marks an empty list for both ends, which addTouchButton relies on to pick a new head.
      EntityPool.tail = -1;
      EntityPool.head = -1;
      EntityPool.count = 0;
      Assets.clearCommands();
   }

   public static final int getRightPanelX() {
      // For a 240-pixel-wide screen this gives 70.
      return Assets.getScreenWidth() - 170;
   }

   public static final int getPanelY() {
      // Before any button is measured buttonHeight is 0, so this returns 11; with 40-pixel buttons
      // it returns 51.
      return Math.max(0, buttonHeight + 11);
   }

   public static final void delayBriefly() {
      Assets.delay(200);
   }
}
