/*
 * Holds one player's progress: a grid of 9 rows by 11 columns with claimed rows, filled cells,
 * per-cell counts, scores, flag bytes and marks, plus 21 icon unlocks, counters and option
 * switches. load and save read and write the same fields in the same order with DataInputStream
 * and DataOutputStream primitives, so a change to one must be mirrored in the other. reset builds
 * a fresh state with only row 0 and cell (0,0) open, and advanceCell opens cells one at a time
 * along a row before moving on to the next unclaimed row. getTotalScore and getCellValue derive
 * numbers from the per-cell counts.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GameProgress {
   public int cursorRow;
   public int cursorCol;
   public int lastRow;
   public int lastCol;
   public int playTime;
   public int raceCount;
   public int scoreTotal;
   public int type3Pickups;
   public int type0Pickups;
   public int type2Pickups;
   public int type5Pickups;
   public int lostRiders;
   public int unlockedCount;
   public boolean rowChanged;
   public boolean gameOver;
   public boolean firstRun;
   public boolean[] rowClaimed;
   public boolean[][] cellFilled;
   public boolean[] iconUnlocked;
   /**
    * Flat copy of the grid with 99 entries; cell (row, column) lives at row * 11 + column, so (2,
    * 3) is index 25.
    */
   public byte[] cellData;
   public byte messageFlags;
   public int type4Pickups;
   public boolean soundOn;
   public boolean musicOn;
   public boolean vibrateOn;
   public boolean tutorialDone;
   public boolean hintShown;
   public int[][] cellScores;
   public boolean[][] cellMarked;
   /**
    * Eleven values in descending order; the high-score table shows the first nine.
    */
   public static final int[] scoreThresholds = new int[]{378000, 343000, 293000, 260000, 213000, 164000, 117000, 77000, 32000, 10000, 0};
   public int[][] cellCounts;

   /**
    * Allocates fresh arrays before reading, so a profile can be loaded without calling reset
    * first; a stream that ends early throws EOFException and leaves the arrays partly filled.
    */
   public final void load(DataInputStream stream) throws IOException {
      this.firstRun = stream.readBoolean();
      this.rowClaimed = new boolean[9];
      this.cellFilled = new boolean[9][11];
      this.cellScores = new int[9][11];
      this.cellCounts = new int[9][11];
      this.cellData = new byte[99];
      this.cellMarked = new boolean[9][11];

      for(int row = 0; row < 9; ++row) {
         this.rowClaimed[row] = stream.readBoolean();

         for(int column = 0; column < 11; ++column) {
            this.cellFilled[row][column] = stream.readBoolean();
            this.cellCounts[row][column] = stream.readInt();
            this.cellScores[row][column] = stream.readInt();
            this.cellData[row * 11 + column] = stream.readByte();
            this.cellMarked[row][column] = stream.readBoolean();
         }
      }

      this.unlockedCount = stream.readInt();
      this.iconUnlocked = new boolean[21];

      for(int index = 0; index < 21; ++index) {
         this.iconUnlocked[index] = stream.readBoolean();
      }

      this.raceCount = stream.readInt();
      this.scoreTotal = stream.readInt();
      this.playTime = stream.readInt();
      this.cursorRow = stream.readInt();
      this.cursorCol = stream.readInt();
      this.lastRow = stream.readInt();
      this.lastCol = stream.readInt();
      this.messageFlags = stream.readByte();
      this.type2Pickups = stream.readInt();
      this.type3Pickups = stream.readInt();
      this.type0Pickups = stream.readInt();
      this.type2Pickups = stream.readInt();
      this.type5Pickups = stream.readInt();
      this.lostRiders = stream.readInt();
      this.type4Pickups = stream.readInt();
      this.musicOn = stream.readBoolean();
      this.vibrateOn = stream.readBoolean();
      this.gameOver = stream.readBoolean();
      this.soundOn = stream.readBoolean();
      this.tutorialDone = stream.readBoolean();
      this.hintShown = stream.readBoolean();
   }

   /**
    * Returns the same stream so calls can be chained; nothing here flushes it.
    */
   public final DataOutputStream save(DataOutputStream stream) throws IOException {
      stream.writeBoolean(this.firstRun);

      for(int row = 0; row < 9; ++row) {
         stream.writeBoolean(this.rowClaimed[row]);

         for(int column = 0; column < 11; ++column) {
            stream.writeBoolean(this.cellFilled[row][column]);
            stream.writeInt(this.cellCounts[row][column]);
            stream.writeInt(this.cellScores[row][column]);
            stream.writeByte(this.cellData[row * 11 + column]);
            stream.writeBoolean(this.cellMarked[row][column]);
         }
      }

      stream.writeInt(this.unlockedCount);

      for(int index = 0; index < 21; ++index) {
         stream.writeBoolean(this.iconUnlocked[index]);
      }

      stream.writeInt(this.raceCount);
      stream.writeInt(this.scoreTotal);
      stream.writeInt(this.playTime);
      stream.writeInt(this.cursorRow);
      stream.writeInt(this.cursorCol);
      stream.writeInt(this.lastRow);
      stream.writeInt(this.lastCol);
      stream.writeByte(this.messageFlags);
      stream.writeInt(this.type2Pickups);
      stream.writeInt(this.type3Pickups);
      stream.writeInt(this.type0Pickups);
      stream.writeInt(this.type2Pickups);
      stream.writeInt(this.type5Pickups);
      stream.writeInt(this.lostRiders);
      stream.writeInt(this.type4Pickups);
      stream.writeBoolean(this.musicOn);
      stream.writeBoolean(this.vibrateOn);
      stream.writeBoolean(this.gameOver);
      stream.writeBoolean(this.soundOn);
      stream.writeBoolean(this.tutorialDone);
      stream.writeBoolean(this.hintShown);
      return stream;
   }

   /**
    * Replaces every array, so references taken before reset keep the old data.
    */
   public final void reset() {
      this.firstRun = true;
      this.rowClaimed = new boolean[9];
      this.cellFilled = new boolean[9][11];
      this.cellCounts = new int[9][11];
      this.cellScores = new int[9][11];
      this.cellData = new byte[99];
      this.cellMarked = new boolean[9][11];

      for(int row = 0; row < 9; ++row) {
         this.rowClaimed[row] = false;

         for(int column = 0; column < 11; ++column) {
            this.cellFilled[row][column] = false;
            this.cellCounts[row][column] = 0;
            this.cellScores[row][column] = 0;
            this.cellData[row * 11 + column] = 0;
            this.cellMarked[row][column] = false;
         }
      }

      // The starting state: row 0 is claimed with its first cell filled, which is why
      // unlockedCount starts at 1.
      this.rowClaimed[0] = true;
      this.cellFilled[0][0] = true;
      this.unlockedCount = 1;
      this.iconUnlocked = new boolean[21];

      for(int index = 0; index < 21; ++index) {
         this.iconUnlocked[index] = false;
      }

      this.raceCount = 0;
      this.scoreTotal = 0;
      this.playTime = 0;
      this.cursorRow = 0;
      this.cursorCol = 0;
      this.lastRow = 0;
      this.lastCol = 0;
      this.messageFlags = 1;
      this.type2Pickups = 0;
      this.type3Pickups = 0;
      this.type0Pickups = 0;
      this.type5Pickups = 0;
      this.lostRiders = 0;
      this.type4Pickups = 0;
      this.musicOn = true;
      this.vibrateOn = true;
      this.gameOver = false;
      this.soundOn = false;
      this.tutorialDone = false;
      this.hintShown = false;
   }

   public final void advanceCell() {
      this.rowChanged = false;
      // Nothing happens unless the cursor is on the last opened cell, so a cursor moved elsewhere
      // blocks advancing.
      if(this.cursorRow == this.lastRow && this.cursorCol == this.lastCol) {
         int filled = 0;

         // The scan stops at the first unfilled column, fills it and makes it both the cursor and
         // the last cell; filled then counts the columns before it, and it reaches 11 only when
         // the row had no gap.
         for(int column = 0; column < 11; ++column) {
            if(this.cellFilled[this.cursorRow][column]) {
               ++filled;
            } else {
               this.cellFilled[this.cursorRow][column] = true;
               this.lastCol = column;
               this.cursorCol = column;
               ++this.unlockedCount;
               break;
            }
         }

         this.rowChanged = false;
         // the row is full: open the next unclaimed row
         if(filled == 11) {
            // Rows are claimed lowest index first; if all nine are already claimed, the cursor
            // stays put and rowChanged stays false.
            for(int row = 0; row < 9; ++row) {
               if(!this.rowClaimed[row]) {
                  this.rowClaimed[row] = true;
                  this.lastRow = row;
                  this.cursorRow = row;
                  this.lastCol = 0;
                  this.cursorCol = 0;
                  this.cellFilled[this.cursorRow][0] = true;
                  this.rowChanged = true;
                  ++this.unlockedCount;
                  return;
               }
            }
         }

      }
   }

   /**
    * Sums cellCounts, not cellScores, over all 99 cells.
    */
   public final int getTotalScore() {
      int total = 0;

      for(int row = 0; row < 9; ++row) {
         for(int column = 0; column < 11; ++column) {
            total += this.cellCounts[row][column];
         }
      }

      return total;
   }

   /**
    * cell is a flat index; row is cell / 11 wrapped into 0..8 and column is what remains, so 25
    * gives row 2, column 3.
    */
   public final int getCellValue(int cell) {
      int row = cell / 11 % 9;
      int column = cell - row * 11;
      // Computes count * 80 / (100 * segment length) / 20 with integer division at each step: a
      // count of 500 on a segment of length 1 gives 40000 / 100 = 400, then 20. The segment length
      // must be nonzero. When both low bits of the cell's flag byte are set, one more is added.
      int scaled = 20 * this.cellCounts[row][column];
      int shifted = scaled << 2;
      int divisor = 100 * RouteTables.segmentLengths[cell];
      int ratio = shifted / divisor;
      int value = ratio / 20;
      if((this.cellData[cell] & 1) != 0 && (this.cellData[cell] & 2) != 0) {
         ++value;
      }

      return value;
   }
}
