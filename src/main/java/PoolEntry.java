/*
 * Acts as a button with press and release tracking. update hit-tests the pointer against a box
 * centred on centerX/centerY. A press inside shows frame 1, and a release inside returns command
 * when currentState is 1. Otherwise it returns -2 for inside and -1 for outside, and a release
 * outside cancels the press. paint draws the image and scrolling text.
 */
import javax.microedition.lcdui.Graphics;

public final class PoolEntry extends Widget {
   public PoolEntry(int next, int centerX, int centerY, int width, int height, int style, ShadowedFont font, int textIndex, int image, int command) {
      super(next, centerX, centerY, width, height, 0, font, textIndex, image, command);
   }

   public final int update(int px, int py, int event) {
      int left = this.centerX - (this.width >> 1);
      int top = this.centerY - (this.height >> 1);
      // Strict bounds leave out the edge: width 40 centred at 100 gives left 80, so only px
      // 81..119 hit.
      if(px > left && px < left + this.width && py > top && py < top + this.height) {
         if(event == 0) {
            this.pendingState = 1;
            if(this.images != null) {
               this.images.setFrame(1);
            }
         } else if(event == 1 && this.pendingState == 1) {
            if(this.images != null) {
               this.images.setFrame(0);
            }

            if(this.currentState == 1) {
               this.pendingState = 0;
               GameHelper.delayBriefly();
               return this.command;
            }
         }

         // Inside the box without an action; a release also ends here when currentState is not 1.
         return -2;
      } else {
         // A release outside resets the frame and clears the press, so a later release inside
         // returns nothing.
         if(event == 1 && this.currentState == 1) {
            if(this.images != null) {
               this.images.setFrame(0);
            }

            this.pendingState = 0;
         }

         return -1;
      }
   }

   public final void applyState(int state) {
      super.applyState(state);
   }

   public final void paint(Graphics g) {
      // The clip is reset to the full screen because drawWrapped below sets its own clip region.
      g.setClip(0, 0, Assets.getScreenWidth(), Assets.getScreenHeight());
      if(this.images != null) {
         g.setColor(16514043);
         this.images.draw(g, this.centerX, this.centerY);
      }

      if(this.text != null) {
         TextBox.drawWrapped(g, this.text, this.font, this.clipX, this.clipY, this.clipWidth, this.clipHeight);
      }

   }
}
