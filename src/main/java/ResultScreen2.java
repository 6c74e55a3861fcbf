/*
 * Shows two labelled numbers, firstScore and secondScore, in a framed box over the body.
 * onSelect(0) loads the two uppercase labels and onSelect(1) computes the layout into cellWidths,
 * which paint reads. cmd 0 must come before cmd 1 because the layout measures the label strings.
 * onKey returns 46 on key 1 or when keyFlags bit 16 is set.
 */
import javax.microedition.lcdui.Graphics;

public final class ResultScreen2 extends BaseScreen {
   private ShadowedFont fontLarge;
   private ShadowedFont fontSmall;
   private ShadowedFont fontMedium;
   /**
    * These hold the three fonts' heights and set the vertical layout.
    */
   private int largeHeight;
   private int smallHeight;
   private int mediumHeight;
   public static int firstScore;
   public static int secondScore;

   public ResultScreen2(ShadowedFont large, ShadowedFont small, ShadowedFont medium) {
      this.fontLarge = large;
      this.fontSmall = small;
      this.fontMedium = medium;
      this.largeHeight = this.fontLarge.getHeight();
      this.smallHeight = this.fontSmall.getHeight();
      this.mediumHeight = this.fontMedium.getHeight();
      this.titleIndex = 277;
   }

   public final void load(int cmd) {
      if(cmd == 0) {
         this.textRows = new String[2][];
         this.textRows[0] = new String[1];
         this.textRows[0][0] = Assets.getString(297).toUpperCase();
         this.textRows[1] = new String[1];
         this.textRows[1][0] = Assets.getString(298).toUpperCase();
         this.buildTitle();
      } else if(cmd == 1) {
         // Layout slots: 0..3 hold the frame's x, y, width and height; 4/5 place the first label,
         // 6/7 the first number, 8/9 the second label and 10/11 the second number.
         this.cellWidths = new int[12];
         this.cellWidths[0] = 16;
         this.cellWidths[2] = this.width - 32;
         // The frame height stacks the large font once, the small font twice, the medium font and
         // two margins, capped at the space below the panel minus 12.
         this.cellWidths[3] = this.largeHeight + (this.margin << 1) + (this.smallHeight << 1) + this.mediumHeight;
         if(this.cellWidths[3] > this.height - GameHelper.getPanelY()) {
            this.cellWidths[3] = this.height - GameHelper.getPanelY() - 12;
         }

         // Centres the frame vertically in the space below the panel.
         this.cellWidths[1] = (this.height - GameHelper.getPanelY() - this.cellWidths[3]) / 2;
         this.cellWidths[4] = this.cellWidths[0] + (this.cellWidths[2] - this.fontSmall.stringWidth(this.textRows[0][0])) / 2;
         this.cellWidths[5] = this.cellWidths[1] + this.margin;
         // The first number is centred as six digits, matching the six digits drawNumber is given
         // in paint.
         this.cellWidths[6] = this.cellWidths[0] + (this.cellWidths[2] - this.fontLarge.stringWidth("0") * 6) / 2;
         this.cellWidths[7] = this.cellWidths[5] + this.smallHeight - this.margin;
         this.cellWidths[8] = this.cellWidths[0] + (this.cellWidths[2] - this.fontMedium.stringWidth(this.textRows[1][0])) / 2;
         this.cellWidths[9] = this.cellWidths[7] + this.largeHeight + this.margin;
         this.cellWidths[10] = this.cellWidths[0] + (this.cellWidths[2] - this.fontSmall.stringWidth("00/00") / 2) / 2;
         this.cellWidths[11] = this.cellWidths[9] + this.mediumHeight;
         this.needsRebuild = true;
      }

   }

   protected final void onRebuild() {
      GameHelper.clearTouchButtons();
      GameHelper.addTouchButton(1, 0);
   }

   public final int update(int key) {
      super.update(key);
      // Any other key returns 0, which stays on this screen.
      return this.command != 1 && (this.inputFlags & 16) == 0?0:46;
   }

   public final void paint(Graphics g) {
      this.body.paint(g);
      ScrollBackground.paintFrame(g, this.cellWidths[0], this.cellWidths[1], this.cellWidths[2], this.cellWidths[3], true);
      this.fontSmall.drawString(g, this.textRows[0][0], this.cellWidths[4], this.cellWidths[5], 20);
      this.drawNumber(g, this.fontLarge, firstScore, 6, this.cellWidths[6], this.cellWidths[7], true);
      this.fontMedium.drawString(g, this.textRows[1][0], this.cellWidths[8], this.cellWidths[9], 20);
      // The second score is drawn as two digits.
      this.drawNumber(g, this.fontSmall, secondScore, 2, this.cellWidths[10], this.cellWidths[11], true);
   }
}
