/*
 * Drives the climbing challenge through the emulated phone. The challenge helper starts from a
 * fresh first launch, chooses the main menu's second row, and presses fire until play begins. Each
 * test then lands, misses, pauses or interrupts the climb. It checks the game's static fields and
 * saved records by reflection, with state 5 as play and menus as numbered forms.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The climbing challenge (level 45) and the pause menu. */
public class ClimbTest {
   /**
    * Fire is pressed only after the level's load stage reaches 100, and it stops once no
    * transition runs and the climb state is 0, so callers can jump straight away.
    */
   private static Phone challenge() {
      Phone phone = Phone.toMainMenu();
      phone.press(Phone.DOWN, Phone.FIRE);
      phone.await("the climb", 10000, () -> phone.state() == 5 && phone.climb("loadStage") >= 100);
      phone.fireUntil("play", 5000, () -> phone.climb("transition") == 0 && phone.climb("state") == 0);
      return phone;
   }

   @Test
   public void challengePlayedToItsResultEntersTheScoreTable() {
      Phone phone = challenge();
      phone.land();
      int[] hits = phone.hits();
      // One landing is counted, in whichever of the first three counters applies.
      assertEquals(1, hits[0] + hits[1] + hits[2]);
      // on level 45 the first miss ends the run
      phone.miss();
      // Index 3 is the miss counter that Phone.miss watches, and one miss on this level already
      // brings it to 3.
      assertEquals(3, phone.hits()[3]);
      phone.fireUntil("the result", 10000, () -> phone.climb("state") == 1 && phone.climb("transition") == 500);
      // Row 0 of the static score table belongs to this challenge, and entry 0 is its rank 0.
      int[] climbScores = ((int[][]) phone.get("DCTriangle", "scores"))[0];
      assertTrue(climbScores[0] > 0);
      byte[] settings = phone.record("s");
      // rank 0 is the last of the five rows after the two leading bytes and the round count
      int saved = (settings[6 + 4 * 12 + 4] & 0xFF) << 24 | (settings[6 + 4 * 12 + 5] & 0xFF) << 16
            | (settings[6 + 4 * 12 + 6] & 0xFF) << 8 | settings[6 + 4 * 12 + 7] & 0xFF;
      // The saved int is big-endian at bytes 58 to 61, where 58 = 6 + 4 * 12 + 4, so it must equal
      // the in-memory score exactly.
      assertEquals(climbScores[0], saved);
      phone.press(Phone.SOFT_RIGHT);
      phone.awaitMenu(3);

      // Quitting and reloading the classes with the same record stores means the fresh static
      // table can only have its score from record "s".
      Phone next = Phone.start();
      next.await("the trial screen", 5000, () -> next.state() == 9);
      assertEquals(climbScores[0], ((int[][]) next.get("DCTriangle", "scores"))[0][0]);
   }

   @Test
   public void pauseMenuContinuesSwitchesSoundLeavesForAGameToContinueAndRestarts() {
      Phone phone = challenge();
      phone.land();
      // After one landing, fire on the first row of menu 5 resumes at platform 1.
      phone.press(Phone.SOFT_RIGHT);
      phone.awaitMenu(5);
      phone.press(Phone.FIRE);
      phone.await("play", 3000, () -> phone.state() == 5);
      assertEquals(1, phone.climb("currentNode"));

      phone.press(Phone.SOFT_RIGHT);
      phone.awaitMenu(5);
      // The third row of menu 5 switches the sound level to 0.
      phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
      assertEquals(0, phone.call("GameUi", "getSoundLevel", null));

      phone.press(Phone.SOFT_RIGHT);
      phone.awaitMenu(4);
      phone.press(Phone.SOFT_LEFT);
      phone.awaitMenu(3);
      assertEquals(phone.text(5), phone.rows()[1]);
      // The second row of main menu 3 resumes the same game, so level 45 and platform 1 are
      // unchanged.
      phone.press(Phone.DOWN, Phone.FIRE);
      phone.await("the same game", 5000, () -> phone.state() == 5);
      assertEquals(45, phone.climb("level"));
      assertEquals(1, phone.climb("currentNode"));

      phone.press(Phone.SOFT_RIGHT);
      phone.awaitMenu(5);
      // The second row of menu 5 reloads the level, so the test waits for the load stage again and
      // finds the player back on platform 0.
      phone.press(Phone.DOWN, Phone.FIRE);
      phone.await("the restarted level", 10000, () -> phone.state() == 5 && phone.climb("loadStage") >= 100);
      assertEquals(0, phone.climb("currentNode"));
   }

   @Test
   public void interruptionDuringPlayShowsThePauseScreenThenThePauseMenu() throws Exception {
      Phone phone = challenge();
      // Calls pauseApp as the platform does on an interruption; fire leaves the paused flag set,
      // and only the left soft key clears it and opens menu 5.
      MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
      assertTrue((Boolean) phone.get("SplashScreen", "paused"));
      phone.press(Phone.FIRE);
      assertTrue((Boolean) phone.get("SplashScreen", "paused"));
      phone.press(Phone.SOFT_LEFT);
      phone.awaitMenu(5);
      assertFalse((Boolean) phone.get("SplashScreen", "paused"));
      phone.press(Phone.FIRE);
      phone.await("play", 3000, () -> phone.state() == 5);
   }
}
