import javax.microedition.lcdui.Graphics;

/** Draws text wrapped to a box, each line centred, the block centred vertically and clipped to the box. */
public final class TextBox {
   public static void drawWrapped(Graphics g, String text, ShadowedFont font, int x, int y, int w, int h) {
      int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
      String[] lines = Menu.layoutText(text, font, w);
      g.setClip(x, y, w, h);
      y += (h - lines.length * font.getHeight()) / 2;
      for (int i = 0; i < lines.length; i++, y += font.getHeight())
         font.drawString(g, lines[i], x + w / 2, y, Graphics.TOP | Graphics.HCENTER);
      g.setClip(cx, cy, cw, ch);
   }
}
