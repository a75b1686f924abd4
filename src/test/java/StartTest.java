import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest {
   @Test
   public void loadsToFullThenShowsTheTrialScreen() {
      Phone phone = Phone.install();
      phone.await("the trial screen", 5000, () -> phone.state() == 9);
      assertEquals(100, ((int[]) phone.get("DCTriangle", "stateVars"))[0]);
   }
}
