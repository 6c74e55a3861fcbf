/*
 * Stage card of state 57, drawn over the race view before a race: the world name, "Level N" and
 * the start prompt in a frame. refresh() reads the level from the profile cursor. The start
 * command (14) or the centre key returns -2, which starts the race.
 */
import javax.microedition.lcdui.Graphics;

public final class StageScreen extends BaseScreen {
   private ShadowedFont fontLarge;
   private ShadowedFont fontSmall;
   private ShadowedFont fontMedium;
   private GameProgress profile;
   private String[] lines;

   public StageScreen(ShadowedFont large, ShadowedFont small, ShadowedFont medium, GameProgress profile) {
      this.fontLarge = large;
      this.fontSmall = small;
      this.fontMedium = medium;
      this.profile = profile;
   }

   public final void refresh() {
      super.refresh();
      // World names are texts 153..161; text 162 is "Level" and 19 the start label.
      this.lines = new String[]{Assets.getString(153 + this.profile.cursorRow),
            Assets.getString(162) + " " + (this.profile.cursorCol + 1), Assets.getString(19)};
   }

   protected final void onRebuild() {
      GameHelper.clearTouchButtons();
      GameHelper.addTouchButton(14, 0);
   }

   public final int update(int ms) {
      super.update(ms);
      return this.command != 14 && (this.inputFlags & 16) == 0 ? 0 : -2;
   }

   public final void paint(Graphics g) {
      int frameH = this.fontLarge.getHeight() + this.fontMedium.getHeight() + this.fontSmall.getHeight() + (this.margin << 1);
      int y = (this.height - this.barHeight - frameH) / 2;
      int x = this.width >> 1;
      ScrollBackground.paintFrame(g, 16, y, this.width - 32, frameH, true);
      y += this.margin;
      this.fontLarge.drawString(g, this.lines[0], x, y, Graphics.HCENTER | Graphics.TOP);
      y += this.fontLarge.getHeight();
      this.fontMedium.drawString(g, this.lines[1], x, y, Graphics.HCENTER | Graphics.TOP);
      y += this.fontMedium.getHeight();
      this.fontSmall.drawString(g, this.lines[2], x, y, Graphics.HCENTER | Graphics.TOP);
   }
}
