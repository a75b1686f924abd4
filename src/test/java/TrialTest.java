/*
 * Tests the trial gate kept in GameUi.screen. The time limit is driven by calling TrialScreen.tick
 * directly with elapsed milliseconds, and launches are counted in record "pc". The trial screens
 * are told apart by their soft key commands, 24 with 6 or 5 and 1 when the trial can start.
 * afterLaunches writes a launch count on one launch and starts the next, so the game reads that
 * count from the kept record stores.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The trial: its start, time limit, launch limit and link. */
public class TrialTest {
   /**
    * The trial is read afresh on each call because every launch loads new classes with new
    * statics.
    */
   private static Object trial(Phone phone) {
      return phone.get("GameUi", "screen");
   }

   /** The launch after this many earlier ones, counted in record "pc" as the game keeps it. */
   private static Phone afterLaunches(int launches) {
      Phone phone = Phone.install();
      phone.await("the trial screen", 5000, () -> phone.state() == 9);
      // The count is written through the game's own writeRecord as a single byte, so the next
      // launch reads it in the game's own format.
      phone.call("GameUi", "writeRecord", null, "pc", new byte[]{(byte) launches});
      return Phone.start();
   }

   @Test
   public void timeLimitBringsTheTrialScreenBackWithLinkAndQuit() {
      Phone phone = Phone.toMainMenu();
      assertEquals(Boolean.TRUE, Phone.field(trial(phone), "timerRunning"));
      // the loop hands the trial its elapsed time; 600 s is the descriptor's limit
      phone.call("TrialScreen", "tick", trial(phone), 600001);
      // Left command 24 with right command 6 is the limit screen, and the right soft key ends the
      // game without requesting any link.
      phone.await("the trial screen", 3000, () -> phone.state() == 9 && phone.leftKey() == 24);
      assertEquals(6, phone.rightKey());
      phone.press(Phone.SOFT_RIGHT);
      phone.await("the end", 3000, phone::ended);
      assertTrue(phone.links.isEmpty());
   }

   @Test
   public void timeBelowTheLimitKeepsPlaying() {
      Phone phone = Phone.toMainMenu();
      phone.call("TrialScreen", "tick", trial(phone), 590000);
      Phone.sleep(300);
      assertEquals(2, phone.state());
      // elapsed time adds up over the ticks
      phone.call("TrialScreen", "tick", trial(phone), 10000);
      // 590000 + 10000 = 600000 ms brings the screen back, so reaching the limit is enough;
      // exceeding it is not required.
      phone.await("the trial screen", 3000, () -> phone.state() == 9);
   }

   @Test
   public void launchesAreCountedInRecordPc() {
      Phone phone = Phone.install();
      phone.await("the trial screen", 5000, () -> phone.state() == 9);
      // The install counts itself as launch 1, and the next start makes it 2.
      assertEquals(1, phone.record("pc")[0]);
      Phone next = Phone.start();
      next.await("the trial screen", 5000, () -> next.state() == 9);
      assertEquals(2, next.record("pc")[0]);
      // 20 launches allowed, this is the second: 19 left, this one included
      Object[] screens = (Object[]) Phone.field(trial(next), "screens");
      // Only the tail of the second text on the first trial screen is compared, as format fills
      // text 164 with the remaining count.
      String shown = ((String[]) Phone.field(screens[0], "texts"))[1];
      assertTrue(shown.endsWith((String) next.call("GameUi", "format", null, next.text(164), new String[]{"19"})));
   }

   @Test
   public void overTheLaunchLimitOnlyTheLinkOrQuitIsOffered() {
      // After 20 earlier launches only command 24 is offered on the left, and choosing it ends the
      // game with the shop link.
      Phone next = afterLaunches(20);
      next.await("the trial screen", 5000, () -> next.state() == 9 && next.leftKey() == 24);
      assertEquals(6, next.rightKey());
      next.press(Phone.SOFT_LEFT);
      next.await("the end", 3000, next::ended);
      assertEquals("http://shop.example/dctriangle", next.links.get(0));
   }

   @Test
   public void atTheLaunchLimitTheTrialStillStarts() {
      // After 19 earlier launches the left command is still 1, and choosing it leads to the sound
      // question menu 2.
      Phone next = afterLaunches(19);
      next.await("the trial screen", 5000, () -> next.state() == 9 && next.leftKey() == 1);
      next.press(Phone.SOFT_LEFT);
      next.awaitMenu(2);
      assertFalse(next.ended());
   }

   @Test
   public void trialInfoFromTheMainMenuShowsTheLastScreenAndContinues() {
      Phone phone = Phone.toMainMenu();
      assertEquals(phone.text(171), phone.rows()[0]);
      phone.press(Phone.FIRE);
      phone.await("the trial screen", 3000, () -> phone.state() == 9 && phone.leftKey() == 24);
      // From the main menu the same screen offers right command 5 instead of 6, and the right soft
      // key returns to main menu 3 without ending the game.
      assertEquals(5, phone.rightKey());
      phone.press(Phone.SOFT_RIGHT);
      phone.awaitMenu(3);
      assertFalse(phone.ended());
   }
}
