/*
 * Series result (mode 1), shown once the last round is done: one row per round with its time and
 * score, and a total row. GameScreen fills the statics as the rounds finish. OK (command 1) or
 * the centre key returns 46.
 */
import javax.microedition.lcdui.Graphics;

public final class SeriesScreen extends BaseScreen {
   /** Round being raced, 0-based; it equals the series length once the series is over. */
   public static int round;
   /** Random-level cycles done (subType 1 only). */
   public static int cycle;
   /** Race time per round in ms; scores per round are points * 100. */
   public static int[] times;
   public static int[] scores;
   private ShadowedFont fontLarge;
   private ShadowedFont fontSmall;

   public SeriesScreen(ShadowedFont large, ShadowedFont small, ShadowedFont medium) {
      this.fontLarge = large;
      this.fontSmall = small;
      this.titleIndex = 291;
   }

   public final void load(int step) {
      if(step == 0) {
         this.buildTitle();
         this.needsRebuild = true;
      }
   }

   protected final void onRebuild() {
      GameHelper.clearTouchButtons();
      GameHelper.addTouchButton(1, 0);
   }

   public final int update(int ms) {
      super.update(ms);
      return this.command != 1 && (this.inputFlags & 16) == 0 ? 0 : 46;
   }

   public final void paint(Graphics g) {
      this.body.paint(g);
      int rowH = this.fontSmall.getHeight();
      int frameW = this.width - 32;
      int frameH = rowH * times.length + this.fontLarge.getHeight() + (this.margin << 1);
      int y = this.topOffset + this.margin;
      int timeX = 16 + frameW / 3;
      // Scores are drawn as six digits, right-aligned at the frame's inner edge.
      int scoreRight = 16 + frameW - this.padding;
      ScrollBackground.paintFrame(g, 16, y, frameW, frameH, true);
      y += this.margin;
      int totalTime = 0;
      int totalScore = 0;

      for(int i = 0; i < times.length; ++i) {
         this.fontSmall.drawString(g, (i + 1) + ".", 16 + this.padding, y, Graphics.LEFT | Graphics.TOP);
         drawTime(g, this.fontSmall, times[i], timeX, y);
         drawNumber(g, this.fontSmall, scores[i], 6, scoreRight - this.fontSmall.stringWidth("0") * 6, y, false);
         totalTime += times[i];
         totalScore += scores[i];
         y += rowH;
      }

      this.fontLarge.drawString(g, Assets.getString(288), 16 + this.padding, y, Graphics.LEFT | Graphics.TOP);
      drawTime(g, this.fontLarge, totalTime, timeX, y);
      drawNumber(g, this.fontLarge, totalScore, 6, scoreRight - this.fontLarge.stringWidth("0") * 6, y, false);
   }
}
