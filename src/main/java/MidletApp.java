import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game, runs the main loop on its own thread and builds every menu from
 * MENUS. States and menus share GameScreen's id space. A target is a state or menu id, a branch
 * id (BRANCHES), load(group, state) (run the load group, then enter the state), STAY or QUIT.
 */
public final class MidletApp extends MIDlet implements Runnable {
   public static MidletApp app;
   public static MidletApp instance;
   /** Set by Assets after a bundle or record access; the next frame then counts no time. */
   public static boolean loading;
   public boolean quitRequested;

   private static final int STAY = -1, QUIT = -2, TOGGLE = -3;
   private static final int FRAME = 40;

   /**
    * {id, title text, style, back target (also taken when GameScreen.isMenuEnabled skips the menu),
    * rows, then per item: row, text, action, target}. Row -1
    * stands for every row not listed; action 0 runs nothing; -1 makes a row that does not fire.
    * TOGGLE marks an off/on choice that stays in the menu. Style 4 is a message popup (OK key),
    * style 1 leaves the race visible behind; menus get select and, with a back target, back.
    */
   private static final int[][] MENUS = {
      {0, 400, 0, STAY, 14,   0, 50, 0, 45,   2, 401, 0, 13,   6, 402, 0, 4,   9, 403, 0, 5,   11, 404, 0, load(0, 2),   13, 405, 4, STAY},
      {2, 404, 0, 0, 5,   0, 81, 0, 22,   1, 79, 0, 64,   2, 78, 0, 61,   3, 438, 0, 23,   4, 439, 0, load(9, 62)},
      {3, 419, 0, 13, 2,   0, 422, 28, load(2, 57),   1, 423, 3, load(6, 55)},
      {4, 402, 0, 0, 5,   0, 406, 53, TOGGLE,   2, 407, 55, TOGGLE,   3, 31, 56, TOGGLE,   4, 408, 0, 9},
      {5, 403, 0, 0, 1,   0, 110, -1, STAY},
      {7, 411, 0, STAY, 2,   0, 412, 60, load(10, 43),   1, 413, 61, load(10, 43)},
      {8, 408, 0, 7, 0,   -1, -1, 62, 7},
      {9, 408, 0, 4, 0,   -1, -1, 57, 4},
      {10, 414, 1, STAY, 7,   0, 415, 19, 50,   1, 406, 20, TOGGLE,   3, 31, 22, TOGGLE,   4, 407, 21, TOGGLE,   5, 416, 31, load(2, 57),   6, 417, 25, load(10, 0)},
      {13, 418, 0, 0, 3,   0, 419, 5, 3,   1, 420, 5, 36,   2, 421, 6, 1003},
      {21, 432, 1, STAY, 3,   0, 433, 24, load(2, 57),   1, 434, 29, load(2, 57),   2, 435, 27, 1007},
      {22, -1, 0, 2, 0},
      {23, 440, 0, 2, 2,   0, 412, 58, 64,   1, 413, 0, 2},
      {24, 441, 0, 10, 15,   0, 442, 0, 26,   1, 443, 0, 27,   2, 444, 32, TOGGLE,   3, 445, 32, TOGGLE,   4, 446, 0, 28,
         5, 447, 0, 29,   6, 448, 0, 30,   7, 449, 32, TOGGLE,   8, 450, 0, 32,   9, 451, 0, 33,   10, 452, 0, 34,
         11, 453, 0, 35,   12, 454, 0, 40,   13, 455, 33, STAY,   14, 456, 34, STAY},
      {26, 442, 0, 24, 5,   -1, 457, -1, STAY,   4, 459, 35, 24},
      {27, 443, 0, 24, 3,   -1, 457, -1, STAY,   2, 459, 36, 24},
      {28, 446, 0, 24, 2,   -1, 457, -1, STAY,   1, 459, 37, 24},
      {29, 447, 0, 24, 2,   -1, 457, -1, STAY,   1, 459, 38, 24},
      {30, 448, 0, 24, 2,   -1, 457, -1, STAY,   1, 459, 41, 24},
      {32, 450, 0, 24, 3,   -1, 457, -1, STAY,   2, 459, 39, 24},
      {33, 451, 0, 24, 3,   -1, 457, -1, STAY,   1, 458, -1, TOGGLE,   2, 459, 40, 24},
      {34, 452, 0, 24, 4,   -1, 457, -1, STAY,   0, 458, -1, TOGGLE,   3, 459, 42, 24},
      {35, 453, 0, 24, 4,   -1, 457, -1, STAY,   3, 459, 43, 24},
      {40, 454, 0, 24, 41,   -1, 457, -1, STAY,   40, 459, 44, 24},
      {36, 424, 0, 13, 3,   0, 425, 47, 37,   1, 426, 47, 37,   2, 427, 47, 37},
      {37, 420, 0, 36, 2,   0, 428, 48, 65536,   1, 429, 0, 1004},
      {38, 429, 0, 37, 1,   0, 430, 48, 65536},
      {83, -1, 4, 13, 1,   0, 431, 0, 13},
      {84, -1, 4, 37, 1,   0, 431, 0, 37},
      {65536, -1, 0, 37, 9,   -1, 153, -256, 65543},
      {65537, -1, 0, 65536, 11,   -1, 162, -257, 65544},
      {65538, -1, 4, 65536, 1},
      {65539, -1, 4, 65537, 1},
   };

   /** Where the game-drawn states go on a return code of GameScreen.handleKey: {state, code, target}. */
   private static final int[][] EDGES = {
      {42, -2, 8}, {43, -2, 1001}, {47, -2, 0}, {44, -3, 49}, {49, -3, QUIT}, {45, -3, 52}, {52, -2, 0},
      {55, 7, 56}, {55, 8, 3}, {56, 9, load(2, 57)}, {56, 10, 55}, {57, -2, 50},
      {50, 1, 10}, {50, 13, 10}, {50, 15, 58}, {50, 16, 24}, {50, 17, 1005}, {50, 18, 21}, {50, 26, 21},
      {58, 26, 21}, {59, 46, 0}, {60, 46, 0}, {61, 50, 2}, {61, 51, 63}, {63, 52, 61}, {64, 50, 2}, {62, -2, 0},
   };

   /** {id, flag, target if GameScreen.queryFlag(flag), else target}; id == flag: GameScreen's own decision state. */
   private static final int[][] BRANCHES = {
      {1001, 69, 47, 0},                         // after the title: trial info when the trial is on
      {1002, 69, 44, QUIT},                      // exit: trial exit nag first
      {1003, 83, load(2, 57), 83},               // total score needs world 2
      {1004, 84, 38, 84},                        // random series needs world 2
      {1005, 77, 1006, load(7, 59)},             // series round done: next round or the series result
      {1006, 81, load(2, 57), 50},               // random series loads a level each round
      {1007, 76, load(7, 60), load(6, 56)},      // after the race: total score, or the stage picker
      {65543, 65543, 65538, 65537},              // chosen world locked?
      {65544, 65544, load(2, 57), 65539},        // chosen stage open?
   };

   private GameInterface game;
   private ScrollBackground menu;
   private int[] menuDef;
   private int state = -1;
   private int group = -1;
   private int percent = -1;
   private int wait;
   private boolean running;
   private boolean relayout;
   private final int[] pointer = new int[48];
   private int pointerCount;
   private int tiltX, tiltY;
   private boolean tilted;

   public MidletApp() {
      app = instance = this;
   }

   private static int load(int group, int state) {
      return (group + 1) << 20 | state;
   }

   protected void startApp() {
      if (running) {
         if (game != null) {
            game.onEnter();
            game.setPaused(false);
         }
         return;
      }
      running = true;
      Assets.setMidlet(this);
      Assets.initResources();
      Assets.showCanvas(true);
      new Thread(this).start();
   }

   public void pauseApp() {
      if (game != null) {
         game.setPaused(true);
         game.requestPause();
      }
   }

   /** Ends the MIDlet (once: MicroEmulator's notifyDestroyed calls destroyApp again). */
   public void destroyApp(boolean unconditional) {
      if (running) {
         running = false;
         Assets.stopAll();
         Assets.stopLongPlayers();
         notifyDestroyed();
      }
   }

   public static void openUrl(String url) {
      try {
         app.platformRequest(url);
      } catch (Exception e) {
      }
   }

   /** A screen put up a popup: repaint everything. */
   public void show() {
      Assets.getRenderer().markDirty(0, 0, Assets.getScreenWidth(), Assets.getScreenHeight());
   }

   /** Back from an interruption: show the canvas, count no time, and enter the state again (music). */
   public void resumeApp() {
      Assets.showCanvas(true);
      loading = true;
      relayout = true;
   }

   /** 4: the screen size changed; remake the screens (a race only lays out its view) and lay the current state out again. */
   public void setState(int s) {
      if (s == 4 && percent < 0) {
         game.onUpdate();
         if (group == 2) {
            Game.refreshScreen();
         } else if (group >= 0) {
            loadGroup(group);
         }
         reenter();
      }
   }

   /** Enters the current state again; a race pauses instead of starting over. */
   private void reenter() {
      if (state == 50) {
         game.requestPause();
      } else {
         enter(state);
      }
   }

   /** Sensor thread; applied on the loop thread. */
   public void setTilt(int x, int y, int z) {
      tiltX = x;
      tiltY = y;
      tilted = true;
   }

   /** System thread; queued for the loop thread. */
   public void handlePointer(int x, int y, int action) {
      synchronized (pointer) {
         if (pointerCount < pointer.length) {
            pointer[pointerCount++] = x;
            pointer[pointerCount++] = y;
            pointer[pointerCount++] = action;
         }
      }
   }

   /** Keys and commands (action 3) from Assets.flushInput; commands 1 (OK) and 5 (back) leave a menu. */
   public void handleKey(int key, int action) {
      if (menu != null && action == 3 && (key == 1 || key == 5)) {
         game.requestBack();
      } else if (menu != null) {
         menu.handleKey(key, action);
      }
      game.onAction(state, key, action);
   }

   public void paint(Graphics g) {
      if (percent >= 0) {
         game.paintResults(g, percent);
      } else if (menu != null) {
         game.paintOverlay(state, g, menu);
         EntityPool.renderSprites(g, 0);
      } else {
         game.paintScreen(state, g);
      }
   }

   public void run() {
      try {
         ImageCache.loadTable();
         DCRoller roller = new DCRoller();
         roller.setLanguage(Assets.getLanguageIndex());
         game = new GameScreen(roller, new ShadowedFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE), 0xFFFFFF, 0x202020),
               new ShadowedFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xFFFFFF, 0x202020),
               new ShadowedFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFF, 0x202020));
      } catch (IOException e) {
         destroyApp(true);
         return;
      }
      // One button measures the soft-key tile, which GameHelper.getPanelY and every layout use.
      GameHelper.addTouchButton(0, 0);
      GameHelper.clearTouchButtons();
      loadGroup(3);
      group = -1; // the start-up group stays loaded
      go(load(5, 42));
      long last = System.currentTimeMillis();
      while (running) {
         long now = System.currentTimeMillis();
         int elapsed = (int) (now - last);
         last = now;
         if (loading) {
            loading = false;
            elapsed = 0;
         }
         step(elapsed);
         Assets.refreshScreen();
         try {
            Thread.sleep(Math.max(5, FRAME - (System.currentTimeMillis() - now)));
         } catch (InterruptedException e) {
         }
      }
   }

   private void step(int elapsed) {
      int[] events;
      synchronized (pointer) {
         // Up to the first press: a touch button takes a release only a frame after its press.
         int n = 0;
         while (n < pointerCount && (n == 0 || pointer[n - 1] != 0)) {
            n += 3;
         }
         events = new int[n];
         System.arraycopy(pointer, 0, events, 0, n);
         System.arraycopy(pointer, n, pointer, 0, pointerCount -= n);
      }
      for (int i = 0; i < events.length; i += 3) {
         pointer(events[i], events[i + 1], events[i + 2]);
      }
      if (tilted) {
         tilted = false;
         if (state == 50) {
            GameController.handleTilt(tiltX, tiltY);
         } else {
            Assets.updateAxes(tiltX, tiltY);
         }
      }
      Assets.flushInput();
      if (relayout) {
         relayout = false;
         game.onUpdate(); // the trial screens' menus are built again and put their buttons back up
         reenter();
      }
      if (quitRequested) {
         quitRequested = false;
         go(1002);
         return;
      }
      if (wait > 0) {
         wait -= elapsed;
         return;
      }
      // -1 stay, 0 back (requestBack), 1 pause, -2 next, -3 other exit, above 1 an action to run
      int code = game.handleKey(state, elapsed);
      int[] fired = menu == null ? null : menu.advance(elapsed);
      if (code == 0 && menuDef != null) {
         go(menuDef[3]);
      } else if (code != -1) {
         if (code > 1) {
            game.runCommand(code);
         }
         int[] edge = find(EDGES, state, code);
         go(edge == null ? STAY : edge[2]);
      } else if (fired != null) {
         game.runCommand(fired[1]);
         int i = item(menuDef, fired[0]);
         go(i < 0 ? STAY : menuDef[i + 3]);
      }
   }

   /** Touch buttons first (a release on one fires its command), then the menu and the game. */
   private void pointer(int x, int y, int action) {
      for (int i = EntityPool.head; i != -1; i = EntityPool.entries[i].next) {
         int command = EntityPool.entries[i].update(x, y, action);
         if (command != -1) {
            if (command >= 0) {
               handleKey(command, 3);
            }
            return;
         }
      }
      if (menu != null) {
         menu.handlePointer(x, y, action);
      }
      game.onEvent(state, x, y, action);
   }

   private void go(int target) {
      while (target >= 0) {
         int[] branch = find(BRANCHES, target, -1);
         int[] def = find(MENUS, target, -1);
         if (branch != null) {
            if (branch[0] == branch[1]) {
               game.configureMenu(state, target, menu);
               state = target;
            }
            target = game.queryFlag(branch[1]) ? branch[2] : branch[3];
         } else if (def != null && !game.isMenuEnabled(target)) {
            target = def[3];
         } else {
            if (target >> 20 > 0) {
               loadGroup((target >> 20) - 1);
               target &= 0xFFFFF;
            }
            enter(target);
            return;
         }
      }
      if (target == QUIT) {
         destroyApp(true);
      }
   }

   private void enter(int s) {
      game.onKeyConfirm(state, 1);
      GameHelper.clearTouchButtons();
      int previous = state;
      state = s;
      wait = game.getTransitionDelay(s);
      menuDef = find(MENUS, s, -1);
      menu = menuDef == null ? null : buildMenu(menuDef);
      game.configureMenu(previous, s, menu);
   }

   /** Disposes the loaded group, then runs the steps of group g with the loading screen between them. */
   private void loadGroup(int g) {
      if (group >= 0) {
         game.disposeScreens(group, 0);
      }
      group = g;
      int steps = game.getNextState(g);
      for (int i = 0; i < steps; i++) {
         percent = i * 100 / steps;
         Assets.refreshScreen();
         game.createScreens(g, i);
      }
      percent = -1;
      loading = true;
   }

   private ScrollBackground buildMenu(int[] d) {
      int id = d[0];
      ScrollBackground m = new ScrollBackground();
      game.addOption(id, m, 1, d[4], 3);
      game.prepareMenu(id, m, 0);
      if (d[1] >= 0) {
         game.addSpriteItem(m, game.getLabel(id, d[1], -1), null, 1);
      }
      game.prepareMenu(id, m, 1);
      String[] offOn = {Assets.getString(409), Assets.getString(410)};
      for (int row = 0; row < d[4]; row++) {
         int i = item(d, row);
         String text = i < 0 ? null : game.getLabel(id, d[i + 1], row);
         if (text == null) {
            continue;
         }
         if (d[i + 3] == TOGGLE) {
            game.addTextOption(id, m, row, text, null, null, offOn, null, null, d[i + 2]);
         } else {
            game.addLabeledItem(id, m, row, 1, text, null, null, d[i + 2]);
         }
      }
      game.prepareMenu(id, m, 2);
      game.setMenuStyle(m, d[2]);
      game.layoutMenu(m);
      m.softKeys[0] = d[2] == 4 ? 1 : 0;
      m.softKeys[1] = d[2] != 4 && d[3] != STAY ? 5 : -1;
      m.open();
      return m;
   }

   /** Index in d of the item for row (the row -1 item when row is not listed), or -1. */
   private static int item(int[] d, int row) {
      int any = -1;
      for (int i = 5; i < d.length; i += 4) {
         if (d[i] == row) {
            return i;
         }
         if (d[i] == -1) {
            any = i;
         }
      }
      return any;
   }

   /** The row of table starting with id (and code, unless code is -1). */
   private static int[] find(int[][] table, int id, int code) {
      for (int i = 0; i < table.length; i++) {
         if (table[i][0] == id && (code == -1 || table[i][1] == code)) {
            return table[i];
         }
      }
      return null;
   }
}
