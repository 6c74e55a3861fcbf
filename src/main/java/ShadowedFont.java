/*
 * Wraps an LCDUI Font with a text colour and an optional shadow colour; drawString sets the font
 * and colour on the Graphics on each call and leaves them set afterwards, while stringWidth and
 * getHeight forward to the font.
 */
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A system font drawn in one colour over a shadow at +1,+1; shadowColor -1 draws no shadow. */
public final class ShadowedFont {
   private final Font font;
   private final int color, shadowColor;

   public ShadowedFont(Font font, int color, int shadowColor) throws IOException {
      this.font = font;
      this.color = color;
      this.shadowColor = shadowColor;
   }

   public void drawString(Graphics g, String text, int x, int y, int anchor) {
      g.setFont(this.font);
      // The shadow is drawn first so the main text overwrites it.
      if (this.shadowColor != -1) {
         g.setColor(this.shadowColor);
         g.drawString(text, x + 1, y + 1, anchor);
      }
      g.setColor(this.color);
      g.drawString(text, x, y, anchor);
   }

   public int stringWidth(String text) {
      return this.font.stringWidth(text);
   }

   public int getHeight() {
      return this.font.getHeight();
   }
}
