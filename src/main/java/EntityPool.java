import javax.microedition.lcdui.Graphics;

public final class EntityPool {

	static Entity[] sprites;
	static int activeCount;
	static int freeHead;
	static int headIndex;


	public static void renderSprites(Graphics g, int layer) {
		g.setClip(0, 0, Assets.getScreenWidth(), Assets.getScreenHeight());
		// After resetting the clip to the full screen, follows next links from headIndex until -1.
		// Only active layer 0 entities paint.
		for (int i = headIndex; i != -1; i = sprites[i].next) {
			if (sprites[i].active && sprites[i].layer == 0) {
				sprites[i].paint(g);
			}
		}
	}

}
