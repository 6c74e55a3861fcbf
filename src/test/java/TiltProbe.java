import static org.junit.Assert.*;
import org.junit.Test;
public class TiltProbe {
   @Test
   public void probe() throws Exception {
      GameHarness.startToMainMenu();
      RaceJobsTest.raceFromMainMenu();
      GameHarness.key(-6);
      assertTrue(GameHarness.waitFor(10, 2000));
      Menu menu = (Menu) RaceJobsTest.field(MidletApp.class, "menu", MidletApp.instance);
      System.out.println("tilt row label=" + (menu.labels[3] == null ? null : menu.labels[3][0]) + " toggle=" + menu.toggles[3]);
      while (menu.getSelected() != 3) GameHarness.key(56);
      GameHarness.key(54);
      Thread.sleep(300);
      System.out.println("toggle=" + menu.toggles[3] + " active=" + GameController.isServiceAvailable());
      RaceJobsTest.choose(0);
      assertTrue(GameHarness.waitFor(50, 2000));
      int x = Game.level.pointX[0];
      for (int i = 0; i < 60; i++) { MidletApp.instance.setTilt(0, -900, 0); Thread.sleep(40); }
      System.out.println("moved " + ((Game.level.pointX[0] - x) >> 12) + " px, gs=" + Game.state + " control=" + Game.level.controlType + " menuActive=" + GameController.menuActive);
   }
}
