/*
 * Shows a statistics page built from the owning GameProgress. buildStats formats nine text rows
 * from string keys and totals taken from the per-world level tables, and buildMenu places each row
 * in a one-column ScrollBackground. onSelect drives these in order: cmd 0 sets the title, cmd 1
 * builds the text and cmd 2 lays it out, so 1 must come before 2 because buildMenu reads textRows.
 * Keys, pointer moves and painting go to that body.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatsScreen extends BaseScreen {
   private GameProgress owner;
   /**
    * The last row shows the best level; labelKeys puts key 188 there, so rows 4..7 keep their own
    * keys.
    */
   private static final int ROW_STAT_INDEX = 8;
   private static final int ROW_COUNT;
   private static final int[] labelKeys;
   private static final int[] valueKeys;

   static {
      ROW_COUNT = ROW_STAT_INDEX + 1;
      // labelKeys is indexed by row and valueKeys by world 0..8, giving the world name for the
      // best record.
      labelKeys = new int[]{184, 185, 186, 187, 189, 190, 191, 192, 188};
      valueKeys = new int[]{153, 154, 155, 156, 157, 158, 159, 160, 161};
   }

   public StatsScreen(GameProgress progress) {
      this.owner = progress;
   }

   public final void load(int cmd) {
      if(cmd == 0) {
         this.titleIndex = 79;
      } else if(cmd == 1) {
         this.buildStats();
      } else if(cmd == 2) {
         this.buildMenu();
         this.needsRebuild = true;
      }
   }

   public final void prepare() {
      this.buildStats();
      this.load(2);
   }

   public final void buildStats() {
      // Rows start as plain labels, and every one is overwritten with formatted text below.
      this.textRows = new String[ROW_COUNT][1];
      for(int row = 0; row < ROW_COUNT; ++row) {
         this.textRows[row][0] = Assets.getString(labelKeys[row]);
      }

      int flaggedCount = 0;
      int scoreSum = 0;
      int bestCol = 0;
      int bestValue = 0;
      int awardCount = 0;
      int cellSum = 0;
      int bestRow = 0;

      // 9 worlds of 11 levels give 99 cells, matching the cell index world * 11 + col and the 99
      // flags counted below.
      for(int world = 0; world < 9; ++world) {
         for(int col = 0; col < 11; ++col) {
            cellSum += this.owner.getCellValue(world * 11 + col);
            scoreSum += this.owner.cellCounts[world][col];
            // Using <= lets later cells win ties, and only positive records count, so bestValue 0
            // means no record.
            if(bestValue <= this.owner.cellScores[world][col] && this.owner.cellScores[world][col] > 0) {
               bestCol = col;
               bestRow = world;
               bestValue = this.owner.cellScores[world][col];
            }
         }
      }

      for(int i = 0; i < 99; ++i) {
         if((this.owner.cellData[i] & 4) != 0) {
            ++flaggedCount;
         }
      }

      this.textRows[0][0] = Assets.formatMessage(Assets.getString(labelKeys[0]), new String[]{"" + Geometry.formatNumber(scoreSum)});
      // Split the stored milliseconds into hours, minutes and seconds
      int seconds = this.owner.playTime / 1000;
      int hours = seconds / 3600;
      int rest = seconds - hours * 3600;
      int minutes = rest / 60;
      this.textRows[1][0] = Assets.formatMessage(Assets.getString(labelKeys[1]), new String[]{"" + hours, "" + minutes, "" + (rest - minutes * 60)});
      this.textRows[2][0] = Assets.formatMessage(Assets.getString(labelKeys[2]), new String[]{"" + cellSum});
      // Each term is scaled to 0..100 with integer division before the sum; cellSum 99 with 33
      // flagged gives (20 + 33) / 3 = 17.
      int percent = cellSum * 100 / 495 + flaggedCount * 100 / 99;
      percent /= 3;
      this.textRows[3][0] = Assets.formatMessage(Assets.getString(labelKeys[3]), new String[]{"" + percent});
      String worldName = Assets.getString(valueKeys[bestRow]);
      String levelName = Assets.getString(162) + " " + (bestCol + 1);
      // With no record, both names are blanked instead of showing world 0, level 1.
      if(bestValue == 0) {
         worldName = " ";
         levelName = " ";
      }

      this.textRows[ROW_STAT_INDEX][0] = Assets.formatMessage(Assets.getString(labelKeys[ROW_STAT_INDEX]), new String[]{worldName, levelName});
      this.textRows[4][0] = Assets.formatMessage(Assets.getString(labelKeys[4]), new String[]{"" + this.owner.raceCount});
      this.textRows[5][0] = Assets.formatMessage(Assets.getString(labelKeys[5]), new String[]{"" + flaggedCount});
      this.textRows[6][0] = Assets.formatMessage(Assets.getString(labelKeys[6]), new String[]{"" + Geometry.formatNumber(this.owner.scoreTotal)});

      // Counts the true entries among the 21 award flags.
      for(int i = 0; i < 21; ++i) {
         awardCount += this.owner.iconUnlocked[i]?1:0;
      }

      this.textRows[7][0] = Assets.formatMessage(Assets.getString(labelKeys[7]), new String[]{"" + awardCount});
   }

   public final void buildMenu() {
      this.body = new ScrollBackground();
      this.body.init(1, ROW_COUNT, 0);
      this.body.setTitle(Assets.getString(this.titleIndex).toUpperCase(), (Image)null, 3);

      for(int row = 0; row < ROW_COUNT; ++row) {
         this.body.addItem(row, 1, this.textRows[row][0], (Image[])null, 0);
      }

      this.body.resize(this.width, this.height, false);
      this.body.setStyle(3);
   }

   protected final void onRebuild() {
      GameHelper.addTouchButton(5, 0);
   }

   public final int update(int key) {
      super.update(key);
      this.body.advance(key);
      // Returns 50 when the last key was 5; otherwise 0, which stays on this screen.
      return this.command == 5?50:0;
   }

   public final void paint(Graphics g) {
      // The background gradient is drawn first so the body paints over it.
      Menu.fillBox(g, 0, 0, this.width, this.height, 1141255, 6988587, 3);
      this.body.paint(g);
   }

   public final void keyEvent(int x, int y) {
      super.keyEvent(x, y);
      this.body.handleKey(x, y);
   }

   public final void pointerEvent(int x, int y, int event) {
      super.pointerEvent(x, y, event);
      this.body.handlePointer(x, y, event);
   }
}
