import static org.junit.Assert.*;
import org.junit.Test;

public class SmokeTest {
   @Test
   public void reachesMainMenu() throws Exception {
      GameHarness.startToMainMenu();
      assertEquals(0, GameHarness.state());
   }
}
