import javax.microedition.lcdui.Graphics;

public final class EntityPool {

	static Widget[] entries;
	static int count;
	static int tail;
	static int head;


	public static void renderSprites(Graphics g, int layer) {
		g.setClip(0, 0, Assets.getScreenWidth(), Assets.getScreenHeight());
		// After resetting the clip to the full screen, follows next links from head until -1.
		// Only active entities of the given layer paint.
		for (int i = head; i != -1; i = entries[i].next) {
			if (entries[i].active && entries[i].layer == layer) {
				entries[i].paint(g);
			}
		}
	}

}
