/*
 * Provides the shared state and drawing for a screen: a title body and at most one popup form,
 * both ScrollBackground objects, plus key state and helpers that draw numbers and times. Each show
 * method first dismisses any existing form, builds a new one, sizes it, asks MidletApp to show,
 * and usually sets needsRebuild. The next onKey call consumes that flag by running onRebuild
 * before the key reaches the body. mapKey keeps keyFlags, a bit set of the directional and centre
 * keys currently held.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Base screen class */
public class BaseScreen {
	private int    titleHeight;
	/**
	 * Starts at the int default of 0, so the first onKey call only resets it to -1 and returns
	 * without passing that key to the body.
	 */
	private 	int    pendingCode;
	protected       int    availHeight;
	protected       int    topOffset;
	protected       int    titleIndex;
	/**
	 * Set by mapKey on event type 3; -1 means no key, and reset restores it.
	 */
	protected       int    command = -1;
	protected       int[]  cellWidths;
	protected       String textRows[][];
	/**
	 * Bit set built by mapKey: keys 4, 6, 2, 8 and 5 map to bits 1, 2, 4, 8 and 16.
	 */
	public int    inputFlags;
	protected int
    margin   = 10,
    padding  =  8,

    /** Screen width & height in pixels */
    width = Assets.getScreenWidth(),
    height = Assets.getScreenHeight();
  protected       int    barHeight = GameHelper.getPanelY();
	protected       ScrollBackground body;
	protected       ScrollBackground form;
	/**
	 * Set whenever a form is created or dismissed; onKey clears it and then calls onRebuild.
	 */
	protected       boolean needsRebuild;
	protected 			Sprite[] sprites;
  private static String[] DIGITS = {
    "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
	};

  public BaseScreen() {
    availHeight = height - barHeight;
    topOffset = 0;
  }

  /** Does nothing here; screens that load in steps override it. */
  protected void load(int selection) {}

	/** Builds a title bar from a resource string */
  protected final void buildTitle() {
    // titleIndex must already hold a valid string index; the title is drawn in upper case.
    body = new ScrollBackground();
    body.init(0, 0, 0);
    body.setTitle(
        Assets.getString(titleIndex).toUpperCase(),
        (Image) null, 3
    );
    body.resize(width, height, false);
    // Once place has laid out the body, its top field gives the title height, which becomes the
    // offset for content below it.
    titleHeight = body.headerHeight;

    topOffset = titleHeight;
    availHeight = height - barHeight - topOffset;
  }

	/** Frees the screen's image resources */
  public void dispose() {
		// Each sprite is disposed before the array is dropped, and the text rows are cleared too,
		// so one call frees both.
		cellWidths = null;
    if (sprites != null) {
      for (int i = 0, n = sprites.length; i < n; i++) {
        if (sprites[i] != null) {
          sprites[i].dispose();
          sprites[i] = null;
        }
      }

      sprites = null;
    }

    clearText();
  }

	/** Frees the screen's text resources */
  public final void clearText() {
    if (textRows != null) {
      for (int i = 0, n = textRows.length; i < n; i++) {
        String[] row = textRows[i];
				if (row != null) {
		      for (int j = 0, l = row.length; j < l; j++) {
        		row[j] = null;
					}
				}

		    textRows[i] = null;
      }

	    textRows = null;
    }
	}

	/** Rebuilds the screen; defaults to a no-op */
	protected void onRebuild() {}

	/**
   * Handles a pending rebuild and passes the key on to the body
	 *
   * @param key key to pass on
	 *
   * @return return code of 0
   */
  public int update(int key) {
    // A rebuild requested by a show or dismiss call runs here, before the key is handled, so the
    // body reflects the new form.
    if (needsRebuild) {
      needsRebuild = false;
      onRebuild();
    }

    if (pendingCode != -1) {
			pendingCode = -1;
			return 0;
		}

    if (body != null) {
      body.advance(key);
		}

    return 0;
  }

	/** Paints the screen's body, if we have one */
  public void paint(Graphics g) {
    if (body != null) {
      body.paint(g);
		}
  }

	/** Shows a message bar */
  public final void showMessage(String message)
	{
    // Remove any active forms
    dismissForm();

    // Construct form as a popup-list
    form = new ScrollBackground();

    // The second argument is the entry count, matching the row indices passed to addEntry.
    form.init(1, 1, 3);
    form.setStyle(4);

    form.addItem(0, 1, message, (Sprite) null, 0);
    Assets.getScreenHeight();
    GameHelper.getPanelY();
    // Placed 24 pixels in from each side and a quarter of the way down; with a screen height of
    // 320 and a panel Y of 40, top is 80 and getRightX gives 320 - 80 - 40 - 11 = 189 as the
    // height.
    form.setBounds(24, Assets.getScreenHeight() / 4,
        Assets.getScreenWidth() - 48, getRightX(Assets.getScreenHeight() / 4));

    MidletApp.instance.show();
    needsRebuild = true;
  }

	/** Shows a list of options */
  public final void showMessage(String options[])
	{
    // Remove any active forms
    dismissForm();

    // Construct form as a popup-list
    int entries = options.length;

    form = new ScrollBackground();

    // One row per option, so row i holds options[i]; an empty array gives a form with no entries.
    form.init(1, entries, 3);
    form.setStyle(4);

    for (int i = 0; i < entries; i++) {
      form.addItem(i, 1, options[i], (Sprite) null, 0);
		}

    Assets.getScreenHeight();
    GameHelper.getPanelY();
    form.setBounds(24, Assets.getScreenHeight() / 4,
        Assets.getScreenWidth() - 48, getRightX(Assets.getScreenHeight() / 4));

    MidletApp.instance.show();
    needsRebuild = true;
  }

	/**
   * Shows a modal dialog with a title, an image and a message, centred
   * vertically above the panel
   * @param title Title of the message
	 *
   * @param message Message to show
	 *
   * @param imageIndex Index of the message image
   */
  public final void showMessage(String title, String message, int imageIndex) {
    // Remove any active forms
    dismissForm();

    // Construct form as a popup-list
    form = new ScrollBackground();

    form.init(1, 3, 3);
    form.setStyle(4);

    // Rows are title, image and message, and the image sprite is built from the cached tile for
    // imageIndex.
    Sprite image = new Sprite(ImageCache.getTile(imageIndex, true), false);

    form.addItem(0, 1, title, (Sprite) null, 0);
    form.addItem(1, 1, null,  image, 0);
    form.addItem(2, 1, message, (Sprite) null, 0);

    int top    = GameHelper.getPanelY(),
        bottom = height;

    // The width leaves 2 * padding on each side, 16 pixels with padding 8, matching the left edge
    // of padding << 1 below.
    int height = form.measureHeight(width - (padding << 2), bottom - top);
    // bottom becomes the space left after the panel offset and the form, and half of it is the
    // top; with screenHeight 320, panel Y 40 and height 100, bottom is 180 and top is 90.
    top = (bottom -= top + height) / 2;

    form.setBounds(padding << 1, top, Assets.getScreenWidth() - (padding << 2), height);

    MidletApp.instance.show();
    needsRebuild = true;
  }

	/**
   * Shows a titled message, centred vertically above the panel
   * @param title Title of the message
   * @param message Message to show
   */
  public final void showMessage(String title, String message) {
    // Remove any active forms
    dismissForm();

    // Construct form as a popup-list
    form = new ScrollBackground();

    form.init(1, 1, 3);
    form.setTitle(title, (Image) null, 3);
    // Unlike the other popups this form has a title row and uses mode 5.
    form.setStyle(5);
    form.addItem(0, 1, message, (Sprite) null, 0);

    int top    = GameHelper.getPanelY(),
        bottom = height;

    int height = form.measureHeight(width - (padding << 2), bottom - top);
    top = (bottom -= top + height) / 2;

    form.setBounds(padding << 1, top, Assets.getScreenWidth() - (padding << 2), height);

    MidletApp.instance.show();
    needsRebuild = true;
  }

  /** Returns the height left between 'top' and the panel, less a small margin */
  private static int getRightX(int top) {
    return Assets.getScreenHeight() - top - GameHelper.getPanelY() - 11;
  }

	/**
   * Shows a text box in the given area
   * @param intro Text to show
	 *
   * @param left Left coordinate of the box
   * @param top Top coordinate of the box
   * @param width Width of the box
   * @param height Height of the box
   */
  public final void showBox(String intro, int left, int top, int width, int height)
	{
    // Remove any active forms
    dismissForm();

    // Construct form as a popup-list
    form = new ScrollBackground();

    form.init(1, 1, 3);
    form.setStyle(4);
    form.addItem(0, 1, intro, (Image[]) null, 0);
    // Unlike the other show methods this does not set needsRebuild, so a rebuild happens only if
    // dismissForm removed an earlier form.
    form.setBounds(left, top, width, height);

    MidletApp.instance.show();
  }

  /** Deletes global forms */
  protected final void dismissForm() {
    if (form != null) {
      form.close();
      form = null;

      // Removing a form always requests a rebuild; nothing happens when no form is active.
      needsRebuild = true;
    }
  }

	/** Remaps a key to the dPad for key input */
  public void keyEvent(int key, int eventType) {
		// Only handle key down (0) and key up (1)
		if (eventType != 0 && eventType != 1) {
			// Event type 3 only records the key in lastKey; any other type is ignored.
			if (eventType == 3) {
				command = key;
			}

			return;
		}

		// Keys are first translated by Assets.mapKey; keys outside the five cases leave keyCode at
		// 0, so keyFlags stays unchanged.
		key = Assets.mapKey(key);
		int keyCode = 0;

		switch (key) {
			case Canvas.KEY_NUM2: { keyCode = 4;  break; }
			case Canvas.KEY_NUM4: { keyCode = 1;  break; }
			case Canvas.KEY_NUM6: { keyCode = 2;  break; }
			case Canvas.KEY_NUM8: { keyCode = 8;  break; }
			case Canvas.KEY_NUM5: { keyCode = 16; break; }
		}

		// Add / remove the keyCode
		if (eventType == 0) {
			// A press sets the bit and a release clears it, so several directions can be held at
			// once.
			inputFlags |= keyCode;
		} else {
			inputFlags &= ~keyCode;
		}
	}

	/** Moves the scrollBar */
	public void pointerEvent(int x, int y, int action) {
		if (form != null) {
			form.handlePointer(x, y, action);
		}
	}

	/** Resets any state vars */
	protected final void resetInput() { inputFlags = 0; command = -1; }

	/** Resets the screen's state; defaults to the key state */
	public void reset() { resetInput(); }

	/** Rebuilds the screen's content before it is shown again; defaults to a no-op */
	public void prepare() {}

	/**
	 * Draws a number right-aligned in a field of 'digits' cells;
	 * 'n' gives the number to show, unused cells are filled with spaces -
	 * if digits equals -1 then we print digits until 'n' is exhausted
	 * @param	g		Graphics object
	 * @param	f		Shadowed font to use
	 * @param n		Number to print
	 * @param digits	Number of cells to fill
	 * @param left		Left coordinate to show the number at
	 * @param top		Top coordinate	 
	 * @param fixed		Boolean indicating whether to fill the prefix with '0' or ' '
	 */
	public static void drawNumber(Graphics g, ShadowedFont f, int n, int digits, int left, int top, boolean fixed) {
		int digit;
		// Starts one cell past the right end of the field; each loop pass steps one digit width
		// left before drawing.
		left += f.stringWidth("0") * digits;

		// Count the significant digits
		int s = 0;
		// Counts the decimal digits of n; for n = 42 and digits 4, step goes 1, 10, 100 and s ends
		// at 2.
		for (int step = 1; (digits == -1 || digits >= s) && n >= step; s++, step *= 10) {}
		if (n == 0) { s = 1; }
		// fixed puts a digit in every cell, which gives leading zeros because n has reached 0 by
		// then.
		if (fixed) { s = digits; }

		// Draw from the rightmost cell leftwards
		boolean done = false;
		int o = 0;
		while (!done)
		{
			left -= f.stringWidth("0");

			if (s > o) {
				// n must not be negative, since n % 10 indexes DIGITS; with n = 42, digits 4 and
				// fixed false this draws 2, 4 and then two spaces, right to left.
				f.drawString(g, DIGITS[n % 10], left, top, Graphics.LEFT | Graphics.TOP);
			} else {
				f.drawString(g, " ", left, top, Graphics.LEFT | Graphics.TOP);
			}

			n /= 10;
			o++;
			done = digits != -1 ? (digits == o) : (n == 0);
		}
	}

	/** Prints a time string on a set of coordinates */
	public static void drawTime(Graphics g, ShadowedFont f, int time, int left, int top) {
		if (time > 599990) {
			time = 599990;
		}

		int t1, t2, t3;
		// Taking time as milliseconds, 83450 gives t1 = 83 seconds, t2 = 45 hundredths and t3 = 1
		// minute, with t1 then reduced to 23, so the display reads 1:23:45; the cap above keeps
		// minutes to one digit.
		t1 = time / 1000;
		t2 = (time - t1 * 1000) / 10;
		t3 = t1 / 60;
		t1 %= 60;

		// A quarter of the width of "00/00" is used as one digit cell when stepping past each
		// number.
		int pad = f.stringWidth("00/00") / 4;
		int width = f.stringWidth(":");

		drawNumber(g, f, t3, 1, left, top, true);
		left += pad;
		f.drawString(g, ":", left, top, Graphics.LEFT | Graphics.TOP);
		left += width;
		drawNumber(g, f, t1, 2, left, top, true);
		left += 2 * pad;
		f.drawString(g, ":", left, top, Graphics.LEFT | Graphics.TOP);
		left += width;
		drawNumber(g, f, t2, 2, left, top, true);
	}

	/** Requests a rebuild and resets the key state */
	public void refresh() { needsRebuild = true; resetInput(); }
}
