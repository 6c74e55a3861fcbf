/*
 * Screen showing the 21 unlockable icons in a grid of 7 columns and 3 rows, with a locked picture
 * for icons the profile has not yet unlocked. load runs in phases: 0 loads the sprites, 1 builds
 * the title and 2 measures the sprites to size and centre the grid, so phase 2 depends on phase 0.
 * Keys move a wrapping selection, a pointer press selects a cell and a release on that same cell
 * confirms it, and update reports the outcome through its return value. paint draws the frame, the
 * grid lines, the highlighted cell and the icons.
 */
import javax.microedition.lcdui.Graphics;

public final class GridScreen extends BaseScreen {
   public GridScreen(ShadowedFont large, ShadowedFont medium, ShadowedFont small, GameProgress progress) {
      this.largeFont = large;
      this.mediumFont = medium;
      this.smallFont = small;
      this.largeFont.getHeight();
      this.mediumFont.getHeight();
      this.smallFont.getHeight();
      this.progress = progress;
      this.titleIndex = 78;
   }

   public final void load(int phase) {
      if(phase == 0) {
         // 26 slots, of which only indices 0 to 21 are filled here.
         this.sprites = new Sprite[26];

         for(int index = 0; index < 21; ++index) {
            Animation tile = ImageCache.getTile(labelKeys[index], true);
            this.sprites[index] = new Sprite(tile, false);
         }

         // drawn in place of icons that are still locked
         Animation lockedTile = ImageCache.getTile(196822, true);
         this.sprites[21] = new Sprite(lockedTile, false);
      } else {
         if(phase == 1) {
            this.buildTitle();
            return;
         }

         if(phase == 2) {
            // bounds: x, y, width, height, cell width, cell height
            this.bounds = new int[6];
            this.maxLabelWidth = 0;
            this.maxLabelHeight = 0;
            int widest = 0;
            int index = 0;

            // Measures sprites 0 to 21, the locked picture included. Each cell is the widest
            // sprite plus 8 wide and the tallest plus 20 high (10 added to the height, then 10
            // more). Widths of 30 and heights of 20 give 38 by 40 cells and a 266 by 120 grid,
            // centred in the screen area and shifted down by topOffset.
            while(true) {
               if(index > 21) {
                  this.maxLabelHeight += 10;
                  this.bounds[4] = this.maxLabelWidth + 8;
                  this.bounds[5] = this.maxLabelHeight + 10;
                  this.bounds[2] = this.bounds[4] * 7;
                  this.bounds[3] = this.bounds[5] * 3;
                  this.bounds[0] = (this.width - this.bounds[2]) / 2;
                  this.bounds[1] = this.topOffset + (this.height - this.bounds[3]) / 2;
                  int start = 0;
                  this.selectedRow = start;
                  this.selectedColumn = start;
                  this.needsRebuild = true;
                  return;
               }

               Sprite sprite = this.sprites[index];
               int width = sprite.getWidth();
               int height = sprite.getHeight();
               if(widest < width) {
                  widest = width;
                  this.maxLabelWidth = widest;
               }

               if(this.maxLabelHeight < height) {
                  this.maxLabelHeight = height;
               }

               ++index;
            }
         }
      }

   }

   /**
    * Replaces any touch buttons with a single one of kind 5, which GameHelper gives command 5.
    */
   protected final void onRebuild() {
      GameHelper.clearTouchButtons();
      GameHelper.addTouchButton(5, 0);
   }

   public final int update(int key) {
      super.update(key);
      // Returns 50 for command 5, 0 after handling a move with selectedIndex recomputed, and 51
      // when the command is 0 or a pointer confirm has set bit 16. Input is reset on every path.
      if(this.command == 5) {
         this.resetInput();
         return 50;
      } else if(this.command != 0 && (this.inputFlags & 16) == 0) {
         // Bits 1 and 2 decrease or increase the column, wrapping between 0 and 6; bits 4 and 8 do
         // the same for the row between 0 and 2. Only the first set bit is applied.
         if((this.inputFlags & 1) != 0) {
            --this.selectedColumn;
            if(this.selectedColumn < 0) {
               this.selectedColumn = 6;
            }
         } else if((this.inputFlags & 2) != 0) {
            ++this.selectedColumn;
            if(this.selectedColumn > 6) {
               this.selectedColumn = 0;
            }
         } else if((this.inputFlags & 4) != 0) {
            --this.selectedRow;
            if(this.selectedRow < 0) {
               this.selectedRow = 2;
            }
         } else if((this.inputFlags & 8) != 0) {
            ++this.selectedRow;
            if(this.selectedRow > 2) {
               this.selectedRow = 0;
            }
         }

         // Row-major index from 0 to 20, matching iconUnlocked and the sprite order.
         this.selectedIndex = this.selectedRow * 7 + this.selectedColumn;
         this.resetInput();
         return 0;
      } else {
         this.resetInput();
         return 51;
      }
   }

   public final void paint(Graphics graphics) {
      this.body.paint(graphics);
      ScrollBackground.paintFrame(graphics, this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], true);
      int lineX = this.bounds[0] + this.bounds[4];
      graphics.setColor(0);
      int halfCellWidth = this.bounds[4] / 2;
      int halfCellHeight = this.bounds[5] / 2;

      // Six inner vertical lines split the seven columns, and two horizontal lines split the three
      // rows.
      for(int line = 0; line < 6; ++line) {
         graphics.drawLine(lineX, this.bounds[1], lineX, this.bounds[1] + this.bounds[3]);
         lineX += this.bounds[4];
      }

      int lineY = this.bounds[1] + this.bounds[5];

      for(int line = 0; line < 2; ++line) {
         graphics.drawLine(this.bounds[0], lineY, this.bounds[0] + this.bounds[2], lineY);
         lineY += this.bounds[5];
      }

      int left = this.bounds[0];
      int top = this.bounds[1];
      graphics.setColor(11265024);
      // The fill is inset by one pixel and one pixel narrower, so it stops short of the grid lines
      // drawn before it.
      graphics.fillRect(left + this.bounds[4] * this.selectedColumn + 1, top + this.bounds[5] * this.selectedRow + 1, this.bounds[4] - 1, this.bounds[5] - 1);
      int cellX = left + halfCellWidth;
      // Drawing points start half a cell from the grid corner and step by a whole cell, so each
      // icon is drawn at its cell's centre.
      int cellY = top + halfCellHeight;

      for(int row = 0; row < 3; ++row) {
         for(int column = 0; column < 7; ++column) {
            int icon = row * 7 + column;
            if(this.progress.iconUnlocked[icon]) {
               this.sprites[icon].draw(graphics, cellX, cellY);
            } else {
               this.sprites[21].draw(graphics, cellX, cellY);
            }

            cellX += this.bounds[4];
         }

         cellY += this.bounds[5];
         cellX = left + halfCellWidth;
      }

   }

   public final void pointerEvent(int x, int y, int action) {
      super.pointerEvent(x, y, action);
      int column = -1;
      int row = -1;

      // Edges are inclusive, so a point on a shared border goes to the lower-index cell, which is
      // found first.
      for(int index = 0; index < 7; ++index) {
         int cellLeft = this.bounds[0] + index * this.bounds[4];
         if(x >= cellLeft && x <= cellLeft + this.bounds[4]) {
            column = index;
            break;
         }
      }

      for(int index = 0; index < 3; ++index) {
         int cellTop = this.bounds[1] + index * this.bounds[5];
         if(y >= cellTop && y <= cellTop + this.bounds[5]) {
            row = index;
            break;
         }
      }

      if(column != -1 && row != -1) {
         // Action 0 moves the selection; action 1 confirms only when it lands on the cell already
         // selected, setting bit 16 for the next update.
         if(action == 0) {
            this.selectedColumn = column;
            this.selectedRow = row;
            this.selectedIndex = this.selectedRow * 7 + this.selectedColumn;
            return;
         }

         if(action == 1 && this.selectedColumn == column && this.selectedRow == row) {
            this.inputFlags |= 16;
         }
      }

   }

   private static final int[] labelKeys = new int[]{196791, 196782, 196800, 196785, 196805, 196790, 196777, 196788, 196792, 196784, 196799, 196779, 196818, 196795, 196813, 196810, 196793, 196811, 196815, 196808, 196809};
   private ShadowedFont largeFont;
   private ShadowedFont mediumFont;
   private ShadowedFont smallFont;
   private GameProgress progress;
   private int maxLabelWidth;
   private int maxLabelHeight;
   public int selectedIndex;
   private int selectedRow;
   private int selectedColumn;
   private int[] bounds;
}
