/*
 * Checks a fresh install's start: loading up to trial screen 9, the sound question and its saving
 * in record "s", and the logo and title screens timing out to the main menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Start, the sound question and the logo screens. */
public class StartTest {
   @Test
   public void loadsToFullThenShowsTheTrialScreen() {
      Phone phone = Phone.install();
      phone.await("the trial screen", 5000, () -> phone.state() == 9);
      // The load counter in stateVars[0] has reached 100 by the time the trial screen shows.
      assertEquals(100, ((int[]) phone.get("DCTriangle", "stateVars"))[0]);
      // screen 0 of the trial offers its start command on the left soft key
      assertEquals(1, phone.leftKey());
   }

   @Test
   public void soundQuestionAnsweredOffThenOnIsSavedInRecordS() {
      Phone phone = Phone.toSoundQuestion();
      assertArrayEquals(new String[]{"\\n", phone.text(141)}, phone.rows());
      phone.press(Phone.SOFT_RIGHT);
      phone.await("the logo", 3000, () -> phone.state() == 3);
      assertEquals(0, phone.call("GameUi", "getSoundLevel", null));
      byte[] settings = phone.record("s");
      // Record "s" is 79 bytes, and its byte 1 holds the sound level, 0 after the right soft key.
      assertEquals(79, settings.length);
      assertEquals(0, settings[1]);

      // A new install starts with empty record stores, so the left soft key answers afresh and
      // gives level 3.
      Phone next = Phone.toSoundQuestion();
      next.press(Phone.SOFT_LEFT);
      next.await("the logo", 3000, () -> next.state() == 3);
      assertEquals(3, next.call("GameUi", "getSoundLevel", null));
      assertEquals(3, next.record("s")[1]);
   }

   @Test
   public void logoScreensTimeOutToTheMainMenu() {
      Phone phone = Phone.toSoundQuestion();
      phone.press(Phone.SOFT_LEFT);
      phone.await("the logo", 3000, () -> phone.state() == 3);
      // With no key pressed, the logo gives way to the title within 4 s and the title to main menu
      // 3 within 10 s.
      phone.await("the title", 4000, () -> phone.state() == 4);
      phone.awaitMenu(3, 10000);
      assertEquals(phone.text(171), phone.rows()[0]);
      assertEquals(phone.text(4), phone.rows()[1]);
      assertEquals(phone.text(3), phone.rows()[2]);
   }
}
