import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu: an optional title and rows of items (text and icons), a cursor moved by keys and taps,
 * choices, value-entry rows and two soft keys. Rows scroll when they do not fit. advance returns
 * {row, action} once after an item, a choice or a command fired.
 */
public class Menu {
   private static final int PAD = 6;

   public int width, height, itemCount, mode, headerHeight;
   public int[] actions, toggles;
   /** Command ids of the left (-6) and right (-7) soft keys; -1 for none. */
   public int[] softKeys = { -1, -1 };
   public Sprite[] icons;
   public String[][] labels;
   public String[] labelLines;

   /** Style: 1 no background, 4 framed popup, 5 framed popup under its title. */
   protected int state;
   protected int panelY, panelHeight, trackRow = -1, rowHeight, lineSpacing;
   protected int sidebarWidth, contentWidth, textOffset, alignFlags, altWidth;
   protected boolean active, useAltWidth;
   protected int[][] columnWidths, rowHeights, alignments;
   protected Sprite[][] itemSprites;
   protected Image[][] itemImages;
   protected String[][][] itemTexts;
   protected ShadowedFont font, textMeasure;
   protected Image iconImage;
   protected Sprite iconSprite;
   protected String label;

   private int x, y, selected, scroll, contentHeight, pressY, lastY;
   private boolean dragged, pressed;
   private int[] pending;
   /** Row kinds: 0 item, 1 entry, 2 choice, 3 columns. */
   private int[] kinds, keypads, limits;
   private int[][] aligns, percents;
   private Image[] pictures;
   private Sprite[][] cellSprites;
   private String[][] options;

   public void init(int a, int rows, int c) {
      this.itemCount = rows;
      this.actions = new int[rows];
      this.toggles = new int[rows];
      this.icons = new Sprite[rows];
      this.labels = new String[rows][];
      this.kinds = new int[rows];
      this.keypads = new int[rows];
      this.limits = new int[rows];
      this.aligns = new int[rows][];
      this.percents = new int[rows][];
      this.pictures = new Image[rows];
      this.cellSprites = new Sprite[rows][];
      this.options = new String[rows][];
      this.columnWidths = new int[rows][];
      this.rowHeights = new int[rows][];
      this.alignments = new int[rows][];
      this.itemSprites = new Sprite[rows][];
      this.itemImages = new Image[rows][];
      this.itemTexts = new String[rows][][];
      for (int r = 0; r < rows; r++)
         this.actions[r] = -1;
   }

   /** icon: Sprite, Image or null; align bit 1 centres the title. */
   public void setTitle(String text, Object icon, int align) {
      this.label = text;
      this.labelLines = null;
      this.iconSprite = icon instanceof Sprite ? (Sprite) icon : null;
      this.iconImage = icon instanceof Image ? (Image) icon : null;
      this.alignFlags = align;
      this.active = true;
   }

   /** icon: Sprite, Image, Image[] or null; align 1 centres, 0 left-aligns. */
   public void addItem(int row, int align, String text, Object icon, int action) {
      setRow(row, 0, new String[] { text }, icon, new int[] { 2 | (align & 1) }, new int[] { 100 });
      this.actions[row] = action;
   }

   public void addEntry(int row, int keypadMode, String value, String label, Object icon, int maxLen, int flags) {
      setRow(row, 1, new String[] { label, value }, icon, new int[] { 2, 6 }, new int[] { 60, 40 });
      this.keypads[row] = keypadMode;
      this.limits[row] = maxLen;
      this.actions[row] = -1;
   }

   /** The chosen option index is toggles[row]. */
   public void addChoice(int row, String text, Object icon, String[] options, Object optIcon, int action) {
      setRow(row, 2, new String[] { text }, icon, new int[] { 2, 6 }, new int[] { 60, 40 });
      this.options[row] = options;
      this.actions[row] = action;
   }

   public void addRow(int row, int[] widthsPercent, int[] aligns, String[] cells, Sprite[] cellSprites) {
      setRow(row, 3, cells, null, aligns, widthsPercent);
      this.cellSprites[row] = cellSprites;
   }

   private void setRow(int row, int kind, String[] texts, Object icon, int[] aligns, int[] percents) {
      this.kinds[row] = kind;
      this.labels[row] = texts;
      this.icons[row] = icon instanceof Sprite ? (Sprite) icon : null;
      this.pictures[row] = icon instanceof Image ? (Image) icon : icon instanceof Image[] ? ((Image[]) icon)[0] : null;
      this.aligns[row] = aligns;
      this.percents[row] = percents;
      this.cellSprites[row] = null;
   }

   /** Lays the menu out over the area (0,0,w,h). */
   public void resize(int w, int h, boolean keepLabel) {
      this.x = this.y = 0;
      this.width = w;
      this.height = h;
      relayout(keepLabel);
   }

   public void setBounds(int x, int y, int w, int h) {
      this.x = x;
      this.y = y;
      this.width = w;
      this.height = h;
      relayout(false);
   }

   /** The height the menu needs at width w, at most maxH. */
   public int measureHeight(int w, int maxH) {
      this.width = w;
      relayout(false);
      return Math.min(maxH, this.headerHeight + this.contentHeight + 2 * PAD);
   }

   /** The width the title and the unwrapped rows need, at most availW. */
   public int getContentWidth(int availW) {
      defaultFonts();
      String[] title = this.label != null ? new String[] { this.label } : this.labelLines;
      int max = 0;
      for (int i = 0; title != null && i < title.length; i++)
         max = Math.max(max, this.textMeasure.stringWidth(title[i]) + this.sidebarWidth + 48);
      for (int r = 0; r < this.itemCount; r++) {
         int w = 16 + (this.icons[r] != null ? this.icons[r].getWidth() + 6 : this.pictures[r] != null ? this.pictures[r].getWidth() + 6 : 0);
         for (int i = 0; this.labels[r] != null && i < this.labels[r].length; i++)
            w += this.labels[r][i] == null ? 0 : this.font.stringWidth(this.labels[r][i]) + 6;
         if (this.kinds[r] == 2)
            w += this.font.stringWidth("< " + this.options[r][this.toggles[r]] + " >") + 6;
         max = Math.max(max, w);
      }
      return Math.min(availW, max);
   }

   public void setStyle(int style) {
      this.state = style;
   }

   public int getStyle() {
      return this.state;
   }

   public int getSelected() {
      return this.selected;
   }

   public void setSelected(int row) {
      this.selected = row;
      show();
   }

   /** The value of an entry row; null for other rows. */
   public String getInput(int row) {
      return this.kinds[row] == 1 ? this.labels[row][1] : null;
   }

   /** title for the title, item for the rows; null keeps the current font. The third is not used. */
   public void setFonts(ShadowedFont title, ShadowedFont item, ShadowedFont third) {
      if (title != null)
         this.textMeasure = title;
      if (item != null)
         this.font = item;
   }

   /** Drops an unread result and a press made before it opened, and puts up the touch buttons of the soft keys. */
   public void open() {
      this.pending = null;
      this.pressed = false;
      if (this.selected >= this.itemCount || this.labels[this.selected] == null) {
         step(1);
         show();
      }
      if (this.softKeys[0] >= 0 || this.softKeys[1] >= 0) {
         GameHelper.clearTouchButtons();
         for (int i = 0; i < 2; i++)
            if (this.softKeys[i] >= 0)
               GameHelper.addTouchButton(this.softKeys[i], 0);
      }
   }

   /** Moves the selection by dir to the next row that was filled. */
   private void step(int dir) {
      for (int i = 0; i < this.itemCount; i++) {
         this.selected = ((this.selected + dir) % this.itemCount + this.itemCount) % this.itemCount;
         if (this.labels[this.selected] != null)
            return;
      }
   }

   public void close() {
      this.pending = null;
   }

   public int[] advance(int ms) {
      if (this.iconSprite != null)
         this.iconSprite.advance(ms);
      if (this.selected < this.itemCount && this.icons[this.selected] != null)
         this.icons[this.selected].advance(ms);
      int[] result = this.pending;
      this.pending = null;
      return result;
   }

   /** action 0 press, 1 release, 2 repeat, 3 command id. */
   public void handleKey(int key, int action) {
      if (action == 3) {
         if (key == 0)
            activate(1);
         else
            this.pending = new int[] { this.selected, key };
         return;
      }
      if (action == 1 || this.itemCount == 0)
         return;
      int row = this.selected, k = Assets.mapKey(key);
      if (this.kinds[row] == 1 && ((key >= 48 && key <= 57) || key == 42)) {
         String value = this.labels[row][1];
         if (key == 42)
            value = value.substring(0, Math.max(0, value.length() - 1));
         else if (value.length() < this.limits[row])
            value += Assets.getKeypadChars(key, this.keypads[row])[0];
         this.labels[row][1] = value;
         relayout(false);
      } else if (k == 50 || k == 56) {
         step(k == 50 ? -1 : 1);
         show();
      } else if (action == 0 && (k == 53 || (this.kinds[row] == 2 && (k == 52 || k == 54))))
         activate(k == 52 ? -1 : 1);
   }

   /** action 0 press, 1 release, 2 drag. A release on a row, pressed in this menu without dragging, selects and fires it. */
   public void handlePointer(int px, int py, int action) {
      if (action == 0) {
         this.pressY = this.lastY = py;
         this.dragged = false;
         this.pressed = true;
      } else if (action == 2) {
         this.dragged |= Math.abs(py - this.pressY) > 8;
         if (this.dragged) {
            this.scroll += this.lastY - py;
            this.lastY = py;
            place();
         }
      } else if (this.pressed && !this.dragged && px >= this.x && px < this.x + this.width && py >= top() && py < bottom()) {
         int ry = top() + offset() - this.scroll;
         for (int r = 0; r < this.itemCount; ry += this.rowHeights[r++][0])
            if (py >= ry && py < ry + this.rowHeights[r][0]) {
               setSelected(r);
               activate(1);
               return;
            }
      }
   }

   /** Fires the selected row; a choice first steps its option by dir. */
   private void activate(int dir) {
      int row = this.selected;
      if (row >= this.itemCount)
         return;
      if (this.kinds[row] == 2) {
         int n = this.options[row].length;
         this.toggles[row] = (this.toggles[row] + dir + n) % n;
         relayout(false);
      }
      if (this.actions[row] != -1)
         this.pending = new int[] { row, this.actions[row] };
   }

   public void paint(Graphics g) {
      g.setClip(this.x, this.y, this.width, this.height);
      paintBackground(g, this.x, this.y, this.width, this.height);
      int top = top(), bottom = bottom(), ry = top + offset() - this.scroll;
      for (int r = 0; r < this.itemCount; r++) {
         int h = this.rowHeights[r][0];
         Sprite icon = this.icons[r];
         // Icons with three animations show the third on the highlighted row.
         if (icon != null && icon.anims.length > 2)
            icon.select(r == this.trackRow ? 2 : 0, 0, false);
         if (ry + h > top && ry < bottom) {
            g.setClip(this.x, top, this.width, bottom - top);
            paintItems(g, r, this.x, ry, h);
         }
         ry += h;
      }
      g.setClip(this.x, this.y, this.width, this.height);
      if (this.active) {
         paintTop(g, this.x, this.y, this.width, this.headerHeight);
         paintPanel(g, this.x + this.textOffset, this.y, this.headerHeight);
      }
   }

   protected void paintBackground(Graphics g, int bx, int by, int bw, int bh) {
      if (this.state != 1)
         fillBox(g, bx, by, bw, bh, 0x116a07, 0x6aa32b, 3);
      if (this.state == 4 || this.state == 5) {
         g.setColor(0xffffff);
         g.drawRect(bx, by, bw - 1, bh - 1);
      }
   }

   protected void paintTop(Graphics g, int bx, int by, int bw, int bh) {
   }

   protected void paintItems(Graphics g, int row, int bx, int by, int bh) {
      if (row == this.trackRow) {
         g.setColor(0x4a2900);
         g.fillRect(bx, by, this.width, bh);
      }
      for (int col = 0, x = bx + 8; col < this.columnWidths[row].length; x += this.columnWidths[row][col++]) {
         int w = this.columnWidths[row][col] - 6, align = this.alignments[row][col];
         Sprite sprite = this.itemSprites[row][col];
         Image image = this.itemImages[row][col];
         String[] lines = this.itemTexts[row][col];
         if (sprite != null)
            sprite.draw(g, x + 3 + ((align & 1) != 0 ? (w - sprite.getWidth()) >> 1 : 0) + sprite.getOffsetX(),
                  by + ((bh - sprite.getHeight()) >> 1) + sprite.getOffsetY());
         else if (image != null)
            g.drawImage(image, x + 3 + ((align & 1) != 0 ? (w - image.getWidth()) >> 1 : 0), by + ((bh - image.getHeight()) >> 1), 20);
         for (int i = 0; sprite == null && image == null && lines != null && i < lines.length; i++) {
            int tw = w - this.font.stringWidth(lines[i]);
            this.font.drawString(g, lines[i], x + 3 + ((align & 1) != 0 ? tw >> 1 : (align & 4) != 0 ? tw : 0),
                  by + ((bh - lines.length * this.rowHeight) >> 1) + i * this.lineSpacing, 20);
         }
      }
   }

   /** Draws the title in a header of height h at x,y: the icon, then the text lines. */
   protected void paintPanel(Graphics g, int x, int y, int h) {
      paintBar(g, -2, x, y, this.sidebarWidth, h);
      paintContent(g, -2, x + this.sidebarWidth, y, this.contentWidth, h);
   }

   /** Draws the title icon centred in the box; row -2 is the title. */
   protected void paintBar(Graphics g, int row, int x, int y, int w, int h) {
      if (this.iconSprite != null)
         this.iconSprite.draw(g, x + ((w - this.iconSprite.getWidth()) >> 1) + this.iconSprite.getOffsetX(),
               y + ((h - this.iconSprite.getHeight()) >> 1) + this.iconSprite.getOffsetY());
      else if (this.iconImage != null)
         g.drawImage(this.iconImage, x + (w >> 1), y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
   }

   /** Draws the title lines centred vertically in the box; row -2 is the title. */
   protected void paintContent(Graphics g, int row, int x, int y, int w, int h) {
      if (this.labelLines == null)
         return;
      int lh = this.textMeasure.getHeight();
      for (int i = 0, ty = y + ((h - this.labelLines.length * lh) >> 1); i < this.labelLines.length; i++, ty += lh)
         this.textMeasure.drawString(g, this.labelLines[i], x + 8, ty, 20);
   }

   /** Sets headerHeight and the title layout for the current width. */
   protected void layout(boolean keepLabel) {
      if (!this.active) {
         this.headerHeight = 0;
         return;
      }
      int iconH = 0;
      this.sidebarWidth = 0;
      if (this.iconSprite != null) {
         this.sidebarWidth = this.iconSprite.getWidth() + 16;
         iconH = this.iconSprite.getHeight();
      } else if (this.iconImage != null) {
         this.sidebarWidth = this.iconImage.getWidth() + 16;
         iconH = this.iconImage.getHeight();
      }
      if (this.label != null)
         this.labelLines = layoutText(this.label, this.textMeasure, this.width - this.sidebarWidth - 32);
      this.contentWidth = 0;
      for (int i = 0; this.labelLines != null && i < this.labelLines.length; i++)
         this.contentWidth = Math.max(this.contentWidth, this.textMeasure.stringWidth(this.labelLines[i]) + 16);
      int lines = this.labelLines == null ? 0 : this.labelLines.length;
      this.headerHeight = Math.max(iconH, lines * this.textMeasure.getHeight()) + 2 * PAD;
      this.textOffset = (this.alignFlags & 1) != 0 ? (this.width - this.sidebarWidth - this.contentWidth) >> 1 : 0;
   }

   private void relayout(boolean keepLabel) {
      defaultFonts();
      this.rowHeight = this.lineSpacing = this.font.getHeight();
      layout(keepLabel);
      this.contentHeight = 0;
      for (int r = 0; r < this.itemCount; r++)
         this.contentHeight += layoutRow(r, this.width - 16);
      show();
   }

   /** Menus made before the font banks exist take them at layout. */
   private void defaultFonts() {
      if (this.textMeasure == null)
         this.textMeasure = GameHelper.largeFont;
      if (this.font == null)
         this.font = GameHelper.mediumFont;
   }

   /** Splits row r into columns over width w (icon column first) and returns its height. */
   private int layoutRow(int r, int w) {
      String[] texts = this.labels[r] == null ? new String[0] : this.labels[r];
      if (this.kinds[r] == 2)
         texts = new String[] { texts[0], "< " + this.options[r][this.toggles[r]] + " >" };
      Sprite sprite = this.icons[r];
      Image image = this.pictures[r];
      int lead = sprite != null || image != null ? 1 : 0;
      int n = texts.length == 1 && texts[0] == null ? 0 : texts.length, cols = Math.max(1, lead + n), h = 0;
      int[] widths = new int[cols], aligns = new int[cols];
      Sprite[] sprites = new Sprite[cols];
      Image[] images = new Image[cols];
      String[][] lines = new String[cols][];
      widths[0] = w;
      if (lead == 1) {
         sprites[0] = sprite;
         images[0] = image;
         h = sprite != null ? sprite.getHeight() : image.getHeight();
         if (n > 0)
            widths[0] = (sprite != null ? sprite.getWidth() : image.getWidth()) + 6;
         aligns[0] = n > 0 ? 3 : this.aligns[r][0];
      }
      for (int c = lead; c < lead + n; c++) {
         int i = c - lead;
         widths[c] = (w - (lead == 1 ? widths[0] : 0)) * this.percents[r][i] / 100;
         aligns[c] = this.aligns[r][i];
         if (this.cellSprites[r] != null && this.cellSprites[r][i] != null)
            h = Math.max(h, (sprites[c] = this.cellSprites[r][i]).getHeight());
         else if (texts[i] != null)
            h = Math.max(h, (lines[c] = layoutText(texts[i], this.font, widths[c] - 6)).length * this.lineSpacing);
      }
      this.columnWidths[r] = widths;
      this.alignments[r] = aligns;
      this.itemSprites[r] = sprites;
      this.itemImages[r] = images;
      this.itemTexts[r] = lines;
      // A row that was never filled takes no space.
      h = this.labels[r] == null ? 0 : h + 8;
      this.rowHeights[r] = new int[] { h };
      return h;
   }

   private int top() {
      return this.y + this.headerHeight + PAD;
   }

   private int bottom() {
      return this.y + this.height - PAD - (this.state == 4 || this.state == 5 ? 0 : GameHelper.getPanelY());
   }

   /** Rows shorter than the area are centred in it. */
   private int offset() {
      return Math.max(0, (bottom() - top() - this.contentHeight) >> 1);
   }

   /** Scrolls so the selected row is in view. */
   private void show() {
      if (this.rowHeights == null || this.selected < 0 || this.selected >= this.itemCount || this.rowHeights[this.selected] == null)
         return;
      int ry = 0, h = this.rowHeights[this.selected][0];
      for (int r = 0; r < this.selected; r++)
         ry += this.rowHeights[r][0];
      this.scroll = Math.min(this.scroll, ry);
      this.scroll = Math.max(this.scroll, ry + h - (bottom() - top()));
      place();
   }

   /** Keeps the scroll in range and places the highlight; popups show none. */
   private void place() {
      int top = top(), bottom = bottom();
      this.scroll = Math.max(0, Math.min(this.scroll, this.contentHeight - (bottom - top)));
      this.trackRow = this.state == 4 || this.state == 5 ? -1 : this.selected;
      if (this.selected < 0 || this.selected >= this.itemCount || this.rowHeights[this.selected] == null)
         return;
      int ry = top + offset() - this.scroll;
      for (int r = 0; r < this.selected; r++)
         ry += this.rowHeights[r][0];
      this.panelY = Math.max(ry, top);
      this.panelHeight = Math.max(0, Math.min(ry + this.rowHeights[this.selected][0], bottom) - this.panelY);
   }

   /** Word-wraps text to width w; a real '\n' and the two characters "\n" break lines. */
   public static String[] layoutText(String text, ShadowedFont font, int w) {
      Vector out = new Vector();
      String line = "";
      for (int i = 0, n = text.length(); i <= n;) {
         int j = i;
         while (j < n && text.charAt(j) != ' ' && text.charAt(j) != '\n' && !text.startsWith("\\n", j))
            j++;
         String word = text.substring(i, j);
         String next = line.length() == 0 ? word : line + " " + word;
         if (line.length() > 0 && font.stringWidth(next) > w) {
            out.addElement(line);
            next = word;
         }
         line = next;
         if (j == n || text.charAt(j) != ' ') {
            out.addElement(line);
            line = "";
         }
         i = j + (text.startsWith("\\n", j) ? 2 : 1);
      }
      String[] lines = new String[out.size()];
      out.copyInto(lines);
      return lines;
   }

   /** Fills the box in strips of step pixels shading from c1 at the top to c2 at the bottom. */
   public static void fillBox(Graphics g, int x, int y, int w, int h, int c1, int c2, int step) {
      for (int i = 0; i < h; i += step) {
         int color = 0;
         for (int s = 16; s >= 0; s -= 8) {
            int a = (c1 >> s) & 255;
            color |= (a + (((c2 >> s) & 255) - a) * i / h) << s;
         }
         g.setColor(color);
         g.fillRect(x, y + i, w, Math.min(step, h - i));
      }
   }
}
