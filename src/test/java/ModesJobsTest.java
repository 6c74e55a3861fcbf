import static org.junit.Assert.*;
import java.lang.reflect.Field;
import org.junit.Test;

public class ModesJobsTest {
   static int sel() throws Exception {
      Field f = MidletApp.class.getDeclaredField("menu");
      f.setAccessible(true);
      Menu m = (Menu) f.get(MidletApp.instance);
      return m == null ? -99 : m.getSelected();
   }
   static void p(String s) throws Exception {
      System.out.println(s + " state=" + GameHarness.state() + " sel=" + sel() + " mode=" + GameMode.gameMode + " sub=" + GameMode.subType);
   }
   static Object f(Class<?> c, Object o, String n) throws Exception {
      Field f = c.getDeclaredField(n);
      f.setAccessible(true);
      return f.get(o);
   }
   static void shot(String name) throws Exception {
      javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(640, 360);
      MidletApp.instance.paint(img.getGraphics());
      javax.imageio.ImageIO.write((java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) img).getImage(), "png", new java.io.File("/tmp/jobsC2/" + name + ".png"));
   }
   @Test
   public void exploreTotal() throws Exception {
      GameHarness.startToMainMenu();
      GameProgress pr = GameHelper.profiles[GameHelper.currentProfile];
      p("main");
      GameHarness.key(56); GameHarness.key(53); p("play");
      GameHarness.key(56); GameHarness.key(56); p("down2");
      shot("modes_locked");
      GameHarness.key(53); p("total-locked"); shot("total_locked");
      GameHarness.key(53); p("ok");
      for (int i = 0; i < 11; i++) pr.cellFilled[1][i] = true;
      pr.rowClaimed[1] = true; pr.moveCount = 12;
      GameHarness.key(56); GameHarness.key(56); GameHarness.key(53); p("total");
      for (int run = 0; run < 3; run++) {
         Thread.sleep(3000); p("loaded lvl=" + GameController.levelIndex); 
         GameHarness.key(53); p("start");
         for (int i = 0; i < 60; i++) {
            Thread.sleep(500);
            if (GameController.menuActive) GameHarness.key(53);
            if (GameHarness.state() == 50 && Game.state == 0) { GameHarness.canvas.keyReleased(54); Thread.sleep(100); GameHarness.canvas.keyPressed(54); }
            if (GameHarness.state() != 50) break;
         }
         GameHarness.canvas.keyReleased(54);
         p("after run " + ResultScreen2.firstScore + " " + ResultScreen2.secondScore);
         shot("total_menu21_" + run);
         if (run < 2) { GameHarness.key(53); p("next"); }
      }
      GameHarness.key(56); GameHarness.key(56); p("menu row"); GameHarness.key(53); Thread.sleep(1500); p("result");
      shot("total_result");
      GameHarness.key(53); p("back");
   }

   @Test
   public void exploreDemo() throws Exception {
      GameHarness.startToMainMenu();
      for (int i = 0; i < 4; i++) GameHarness.key(56);
      p("extras?"); GameHarness.key(53); Thread.sleep(1500); p("extras");
      for (int i = 0; i < 4; i++) GameHarness.key(56);
      p("demo?"); shot("extras"); GameHarness.key(53);
      for (int i = 0; i < 100; i++) {
         Thread.sleep(i > 24 ? 100 : 500);
         if (GameHarness.state() != 62 || i > 60) break;
         System.out.println("d" + i + " st=" + GameHarness.state() + " gs=" + Game.state + " seg=" + Game.level.pointSegment[0] + "/" + TrackData.pointCount + " lvl=" + GameController.levelIndex + " demo=" + Config.demoMode + " pst=" + Game.level.state + " te=" + Game.level.trackEnd + " isDemo=" + Game.level.isDemo);
         if (i == 8 || i == 70) shot("demo" + i);
      }
      GameHarness.key(53); Thread.sleep(500); p("key");
      shot("after_demo");
   }

   @Test
   public void explore() throws Exception {
      GameHarness.startToMainMenu();
      p("main");
      GameHarness.key(56); p("down");
      GameHarness.key(53); p("play");
      GameHarness.key(56); p("down");
      GameHarness.key(53); p("series");
      GameHarness.key(53); p("len2");
      GameHarness.key(53); p("fixed");
      GameHarness.key(53); p("world");
      GameHarness.key(53); p("stage");
      Thread.sleep(3000); p("loaded");
      GameHarness.key(53); p("start");
      Thread.sleep(1000); p("x");
      GameHarness.key(53); p("start");
      GameHarness.canvas.keyPressed(54);
      for (int i = 0; i < 60; i++) {
         Thread.sleep(1000);
         if (GameController.menuActive) GameHarness.key(53);
         if (GameHarness.state() == 50 && Game.state == 0) { GameHarness.canvas.keyReleased(54); Thread.sleep(100); GameHarness.canvas.keyPressed(54); }
         System.out.println("t" + i + " st=" + GameHarness.state() + " gs=" + Game.state + " round=" + SeriesScreen.round + " seg=" + Game.level.pointSegment[0] + "/" + TrackData.pointCount + " score=" + Game.getResult() + " times=" + java.util.Arrays.toString(SeriesScreen.times) + java.util.Arrays.toString(SeriesScreen.scores) + " menu=" + GameController.menuActive + " gcmode=" + GameController.mode + " rh=" + GameController.rightHeld + " pk=" + GameHelper.pressedKeys + " if=" + f(GameController.class, null, "inputFlags") + " ta=" + f(GameController.class, null, "timeAccumulator") + " fc=" + f(GameController.class, null, "frameCounter"));
         if (GameHarness.state() == 59) break;
      }
      p("end");
      Thread.sleep(1000);
      shot("series");
      for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
         System.out.println("THREAD " + e.getKey().getName());
         for (StackTraceElement el : e.getValue()) System.out.println("   " + el);
      }
   }
}
