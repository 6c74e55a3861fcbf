/*
 * Tracks playback time within one selected animation of a shared array and draws the frame at that
 * time. advance moves time forward and then wraps it, counts a finished play or freezes on the
 * last millisecond; select switches the animation and its play count; getTotal and getRegions map
 * the time back to frames. Many methods are plain aliases of draw, advance, select and setFrame,
 * and the static transform is shared by all sprites.
 */
import javax.microedition.lcdui.Graphics;

/** Plays one of a set of animations: time, loops, finished, frame select and drawing. */
public final class Sprite {
   /** Transform for the following draws; 32768 mirrors vertically. */
   static int transform;
   Animation[] anims;
   private final boolean loop;
   private int current, time, loops, played;
   private boolean finished;

   /** loop true plays forever; false plays once and holds the last frame. */
   public Sprite(Animation[] anims, boolean loop) {
      this.anims = anims;
      this.loop = loop;
      // loops holds the number of plays wanted, -1 for forever; played counts the plays already
      // completed.
      this.loops = loop ? -1 : 1;
   }

   public Sprite(Animation animation, boolean loop) {
      this(new Animation[] { animation }, loop);
   }

   public Sprite(Animation animation) {
      this(animation, animation.isLooping());
   }

   public Sprite copy() {
      Sprite sprite = new Sprite(this.anims, this.loop);
      sprite.current = this.current;
      sprite.loops = this.loops;
      sprite.time = this.time;
      return sprite;
   }

   public void draw(Graphics g, int x, int y) {
      // Points Frame's static graphics at g before rendering the current animation at the elapsed
      // time.
      Frame.graphics = g;
      this.anims[this.current].renderAt(x, y, this.time);
   }

   public void advance(int ms) {
      int total = getTotal();
      if (this.finished)
         return;
      this.time += ms;
      if (this.time >= total) {
         // Example: total 300, loops 2, time 290 plus 20 gives 310; played becomes 1, below 2, so
         // time wraps to 10; on the next wrap played reaches 2 and the sprite finishes holding
         // time 299. With loops -1 the short-circuit skips the increment.
         if (this.loops < 0 || ++this.played < this.loops)
            this.time %= total;
         else {
            this.finished = true;
            this.time = total - 1;
         }
      }
   }

   /** loops: -1 forever, n > 0 n plays, 0 as the animation's own looping flag says. */
   public void select(int anim, int loops, boolean restart) {
      this.current = anim;
      // Without restart the new loops value applies but played is kept, so plays already counted
      // go toward it.
      this.loops = loops != 0 ? loops : this.anims[anim].isLooping() ? -1 : 1;
      if (restart) {
         this.time = this.played = 0;
         this.finished = false;
      }
   }

   public void setFrame(int frame) {
      this.time = this.anims[this.current].getFrameStart(frame);
      this.finished = false;
   }

   public void paint(Graphics g, int x, int y) {
      draw(g, x, y);
   }

   public void update(int ms) {
      advance(ms);
   }

   public void animate(int ms) {
      advance(ms);
   }

   public void setFrame(int anim, int loops, boolean restart) {
      select(anim, loops, restart);
   }

   public void start(int anim, int loops, boolean restart) {
      select(anim, loops, restart);
   }

   public void startAnimation(int anim, int loops, boolean restart) {
      select(anim, loops, restart);
   }

   public void render(Graphics g, int x, int y) {
      draw(g, x, y);
   }

   public void tick(int ms) {
      advance(ms);
   }

   public void play(int anim, int loops, boolean restart) {
      select(anim, loops, restart);
   }

   public void configure(int anim, int loops, boolean restart) {
      select(anim, loops, restart);
   }

   public void setIndex(int frame) {
      setFrame(frame);
   }

   public int getSize() {
      return getHeight();
   }

   public void setTime(int time) {
      this.time = time;
   }

   public boolean isFinished() {
      return this.finished;
   }

   public int getWidth() {
      return this.anims[this.current].getBoxWidth();
   }

   public int getHeight() {
      return this.anims[this.current].getBoxHeight();
   }

   /** Distance from the box's left edge to the anchor. */
   public int getOffsetX() {
      return -this.anims[this.current].getOffsetX();
   }

   public int getOffsetY() {
      return -this.anims[this.current].getOffsetY();
   }

   public int getHalfWidth() {
      return getWidth() >> 1;
   }

   public int getHalfHeight() {
      return getHeight() >> 1;
   }

   public Animation getAnimation() {
      return this.anims[this.current];
   }

   /**
    * An index past the frame's markers gives null; a negative index throws.
    */
   public Region getRegion(int i) {
      Region[] regions = getRegions();
      return i < regions.length ? regions[i] : null;
   }

   /** The markers of the frame shown now. */
   public Region[] getRegions() {
      Animation animation = this.anims[this.current];
      int frame = animation.getFrameCount() - 1;
      // Steps back from the last frame to the first whose start is not after the time taken modulo
      // one play, falling back to frame 0.
      while (frame > 0 && this.time % getTotal() < animation.getFrameStart(frame))
         frame--;
      return animation.getFrame(frame).regions;
   }

   /** Animations are shared through ImageCache, so nothing is freed here. */
   public void dispose() {
   }

   public static void setTransform(int t) {
      transform = t;
   }

   public static void resetTransform() {
      transform = 0;
   }

   /** Length of one play; Integer.MAX_VALUE when the last frame holds forever. */
   private int getTotal() {
      Animation animation = this.anims[this.current];
      int last = animation.getFrameCount() - 1;
      int duration = animation.getFrameDuration(last);
      // Example: a last frame starting at 200 and lasting 100 makes one play 300 ms.
      return duration == Integer.MAX_VALUE ? duration : animation.getFrameStart(last) + duration;
   }
}
