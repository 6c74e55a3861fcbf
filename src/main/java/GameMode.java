/*
 * Connects the app shell to GameController. startGame loads checkpoint sprites, initialises the
 * controller only once and resets Config, and handleEvent copies the current profile's cursor into
 * the controller. update collects elapsed time and steps the controller in clamped chunks, then
 * turns finish commands 4 and 2 into per-mode screen codes. onKey maps keys to bits for
 * Config.handleKeys before passing the raw key to the controller.
 */
import javax.microedition.lcdui.Graphics;

public final class GameMode {
   private int keyBits;
   private int pendingAction = -1;
   private int currentAction;
   private int nextAction;
   private int holdTicks;
   private boolean needsRefresh;
   public static boolean fireHeld;
   /**
    * Mode 0, 1 or 2; it chooses the finish screen code in update, and only mode 1 takes difficulty
    * from the menu.
    */
   public static int gameMode;
   /**
    * Series kind in mode 1: 0 one fixed level (its coins are left out), 1 a random level each
    * cycle; -1 outside a series.
    */
   public static int subType;
   public static int sessionCount;
   private static boolean initialized = false;

   public static void startGame() {
      Checkpoint.loadSprites();
      if(!initialized) {
         GameController.init();
         initialized = true;
      }

      Config.reset();
      GameController.difficulty = gameMode == 1 ? GameHelper.menuSelection : 0;
      GameController.attemptCount = SeriesScreen.round + 1;
   }

   public static void handleEvent(int evt, int arg) {
      switch(evt) {
      case 0:
         break;
      case 2:
         GameProgress prof = GameHelper.profiles[GameHelper.currentProfile];
         if(arg == 0) {
            if(gameMode == 2) {
               // Mode 2 picks a random cell from the first unlockedCount (unlocked) indices; idx 25
               // gives row 2 and column 3.
               int idx = Geometry.random(prof.unlockedCount);
               int row = idx / 11 % 9;
               prof.cursorRow = row;
               prof.cursorCol = idx - row * 11;
            }

            GameScreen.clearGameData();
            startGame();
         }

         // The controller copies the profile after any random pick, so mode 2 starts at the chosen
         // cell.
         GameController.coinCount = prof.cursorRow % 3;
         GameController.worldIndex = prof.cursorRow;
         GameController.levelColumn = prof.cursorCol;
         GameController.unlockedCount = prof.unlockedCount;
         GameController.handleMenuEvent(evt, arg);
         break;
      case 9:
         // A race's unload released the checkpoint sprites the demo track needs.
         if(arg == 0) {
            startGame();
         }

         GameController.handleMenuEvent(evt, arg);
         return;
      }

   }

   public static void onScreenChange(int screen) {
      switch(screen) {
      case 2:
         Checkpoint.release();
      }

      GameController.onExit(screen);
   }

   public final int update(int dt) {
      // An action queued by requestRefresh takes effect here, and that frame returns 0 without
      // stepping the game.
      if(this.nextAction != -1) {
         this.currentAction = this.nextAction;
         this.nextAction = -1;
         if(this.currentAction == 0) {
            fireHeld = false;
         }

         this.resetKeyState();
         this.showPending();
         return 0;
      } else {
         if(this.needsRefresh) {
            this.showPending();
            this.needsRefresh = false;
         }

         if(this.pendingAction != -1) {
            int act = this.pendingAction;
            this.resetKeyState();
            switch(act) {
            case 9:
               return 1;
            }
         }

         // Waits until at least 16 ms have built up, then caps a step at 333 ms; a 500 ms gap
         // steps 333 and drops the rest.
         this.holdTicks += dt;
         if(this.holdTicks < 16) {
            return 0;
         } else {
            int ticks = this.holdTicks;
            if(ticks > 333) {
               ticks = 333;
            }

            this.holdTicks = 0;
            int cmd = GameController.update(ticks);
            int shake = Config.getShakeTimer();
            // A nonzero shake timer replaces the controller's command: 2 is handled as a finish
            // with fireHeld false, and 16 is returned unchanged.
            if(shake != 0) {
               cmd = shake;
               Config.reset();
            }

            // Command 4 or 2 becomes screen 15, 17 or 18 for modes 0, 1 and 2; fireHeld records
            // whether it was 4.
            if(cmd == 4 || cmd == 2) {
               fireHeld = cmd == 4;
               if(gameMode == 0) {
                  return 15;
               }

               if(gameMode == 1) {
                  return 17;
               }

               if(gameMode == 2) {
                  return 18;
               }
            }

            return cmd;
         }
      }
   }

   public static void paint(Graphics g) {
      GameController.render(g);
   }

   public final void onKey(int key, int type) {
      if(type == 0 || type == 1) {
         int bit = 0;
         int k = Assets.mapKey(key);
         // Handset key codes for '#', '*', '0', '2', '4', '5', '6' and '8' become single bits;
         // other keys give 0 and change nothing.
         switch(k) {
         case 35:
            bit = 64;
            break;
         case 42:
            bit = 32;
            break;
         case 48:
            bit = 128;
            break;
         case 50:
            bit = 4;
            break;
         case 52:
            bit = 1;
            break;
         case 53:
            bit = 16;
            break;
         case 54:
            bit = 2;
            break;
         case 56:
            bit = 8;
         }

         // Type 0 (press) sets the bit and type 1 (release) clears it.
         if(type == 0) {
            this.keyBits |= bit;
         } else {
            this.keyBits &= ~bit;
         }
      }

      Config.handleKeys(this.keyBits);
      GameController.handleKey(key, type);
      // keyBits is cleared after every event, so Config sees only the key just handled and not
      // keys still held.
      this.resetKeyState();
   }

   public static void dispatch(int type, int cmd, int arg) {
      GameController.handlePointer(type, cmd, arg);
   }

   public static void enableSound() {
      Config.start();
   }

   public final void onPause() {
      this.resetKeyState();
      // Forces the sprites to be rebuilt on the next update after resuming.
      this.needsRefresh = true;
      MidletApp.instance.pauseApp();
   }

   public final void requestRefresh() {
      this.needsRefresh = true;
      this.nextAction = 0;
   }

   public final void resetKeyState() {
      this.pendingAction = -1;
      this.keyBits = 0;
   }

   /**
    * Action 0 shows sprite 1 while the controller's menu is active, and sprite 9 otherwise.
    */
   private void showPending() {
      GameHelper.clearTouchButtons();
      switch(this.currentAction) {
      case 0:
         if(GameController.menuActive) {
            GameHelper.addTouchButton(1, 0);
         } else {
            GameHelper.addTouchButton(9, 0);
         }
      }

   }
}
