/*
 * Exercises the main menu from a fresh first launch. open presses down once per row from the top,
 * then fire. Each test waits for the numbered menu form and compares its rows with the game's text
 * table. It then checks the sound level, records, static flags or the links the game hands to
 * platformRequest. The file also covers a progress reset with a board game in progress and a cheat
 * code typed at the menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The main menu's options, help, about, links, exit and cheat. */
public class MenuTest {
   /**
    * These are rows of main menu 3, counted as down presses from its first row.
    */
   private static final int CLIMB = 1, MORE_GAMES = 3, OPTIONS = 4, HELP = 5, ABOUT = 6;

   private static Phone open(int row) {
      Phone phone = Phone.toMainMenu();
      for (int i = 0; i < row; i++) {
         phone.press(Phone.DOWN);
      }
      phone.press(Phone.FIRE);
      return phone;
   }

   @Test
   public void soundSwitchInOptionsTurnsSoundOffAndOnAndIsSaved() {
      Phone phone = open(OPTIONS);
      phone.awaitMenu(6);
      // Row 2 of options menu 6 is the sound switch, and its value starts at 1.
      assertEquals(phone.text(139), phone.rows()[2]);
      assertEquals(1, ((int[]) Phone.field(phone.form(), "values"))[2]);
      // One down press from the starting selection reaches the switch, and fire sets the sound
      // level to 0.
      phone.press(Phone.DOWN, Phone.FIRE);
      assertEquals(0, phone.call("GameUi", "getSoundLevel", null));
      phone.press(Phone.SOFT_RIGHT);
      phone.awaitMenu(3);
      // Byte 1 of record "s" holds the sound level, so the change is saved as soon as the menu is
      // left.
      assertEquals(0, phone.record("s")[1]);
      phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
      phone.awaitMenu(6);
      // the cached options menu keeps its selection on the switch
      phone.press(54);
      // Toggling back gives level 1, not the 3 that answering the sound question gives.
      assertEquals(1, phone.call("GameUi", "getSoundLevel", null));
      phone.press(Phone.SOFT_RIGHT);
      phone.awaitMenu(3);
      assertEquals(1, phone.record("s")[1]);
   }

   @Test
   public void resetProgressClearsTheBoardAndStartsANewRound() {
      Phone phone = Phone.toMainMenu();
      // This plays one full climb and places its piece, so that a board game exists with its
      // record "pm".
      phone.toFirstClimb();
      phone.climbToPlacement();
      phone.press(Phone.FIRE);
      phone.await("the piece strip", 10000, () -> phone.board("gameMode") == 4 && phone.climb("transition") == 0 && phone.takesKeys());
      assertNotNull(phone.record("pm"));
      // The round count is kept so the test can show that the reset adds exactly one.
      int round = phone.getInt("DCTriangle", "roundCount");
      phone.press(Phone.SOFT_RIGHT);
      phone.awaitMenu(3);
      // Down presses reach the options row, fire on the first row of menu 6 opens confirmation
      // menu 8, and the left soft key accepts it.
      for (int i = 0; i < OPTIONS; i++) {
         phone.press(Phone.DOWN);
      }
      phone.press(Phone.FIRE);
      phone.awaitMenu(6);
      phone.press(Phone.FIRE);
      phone.awaitMenu(8);
      assertEquals(phone.text(17), phone.rows()[0]);
      phone.press(Phone.SOFT_LEFT);
      phone.awaitMenu(3);
      // The reset deletes record "pm", clears the loaded flag, zeroes the total score and starts a
      // new round.
      assertNull(phone.record("pm"));
      assertFalse((Boolean) phone.get("BoardGame", "saveLoaded"));
      assertEquals(0, phone.call("BoardGame", "totalScore", null));
      assertEquals(round + 1, phone.getInt("DCTriangle", "roundCount"));
   }

   @Test
   public void helpPagesAndTheParValuesPage() {
      Phone phone = open(HELP);
      phone.awaitMenu(9);
      // Help menu 9 lists four page titles with even text ids, and the first title's page opens
      // menu 11 starting with text 25.
      assertArrayEquals(new String[]{phone.text(24), phone.text(26), phone.text(28), phone.text(30)}, phone.rows());
      phone.press(Phone.FIRE);
      phone.awaitMenu(11);
      assertEquals(phone.text(25), phone.rows()[0]);
      phone.press(Phone.SOFT_RIGHT);
      phone.awaitMenu(9);
      // Three down presses reach the fourth row, the par values page in menu 19.
      phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
      phone.awaitMenu(19);
      // every piece's par is the level's levelPar / 768: 8 platforms give 4
      String[] fours = {"4", "4", "4", "4", "4", "4", "4"};
      // GameUi.format is called as the game calls it, so text 31 with seven "4" values must match
      // the row exactly.
      assertEquals(phone.call("GameUi", "format", null, phone.text(31), fours), phone.rows()[0]);
   }

   @Test
   public void aboutShowsTheTextOfAStartedTrial() {
      Phone phone = open(ABOUT);
      // About menu 10 starts with text 19, and the right soft key returns to main menu 3.
      phone.awaitMenu(10);
      assertEquals(phone.text(19), phone.rows()[0]);
      phone.press(Phone.SOFT_RIGHT);
      phone.awaitMenu(3);
   }

   @Test
   public void moreGamesOpensItsLinkAndEndsTheGame() {
      Phone phone = open(MORE_GAMES);
      // The game ends itself after handing one link to platformRequest, which the phone records
      // and answers with false.
      phone.await("the end", 3000, phone::ended);
      assertEquals("http://games.example", phone.links.get(0));
   }

   @Test
   public void exitIsCancelledThenConfirmedThroughThePortalLink() {
      Phone phone = Phone.toMainMenu();
      // The first right soft key leaves the game running. The second clears gameRunning without
      // ending the game, so the closing step still waits for a confirmation.
      phone.press(Phone.SOFT_RIGHT);
      assertTrue((Boolean) phone.get("SplashScreen", "gameRunning"));
      phone.press(Phone.SOFT_RIGHT);
      assertFalse((Boolean) phone.get("SplashScreen", "gameRunning"));
      assertFalse(phone.ended());
      // Right then left does not end the game, but one more left soft key ends it and requests the
      // portal link.
      phone.press(Phone.SOFT_RIGHT, Phone.SOFT_LEFT);
      assertFalse(phone.ended());
      phone.press(Phone.SOFT_LEFT);
      phone.await("the end", 3000, phone::ended);
      assertEquals("http://portal.example", phone.links.get(0));
   }

   @Test
   public void cheatCodeOpensItsDialogAndScoresAreNotRecorded() {
      Phone phone = Phone.toMainMenu();
      // Each digit is pressed as the key code of its character, 150 ms apart; the code opens menu
      // 20, led by text 40, and sets cheatUnlocked.
      phone.type("2624368");
      phone.awaitMenu(20);
      assertEquals(phone.text(40), phone.rows()[0]);
      assertTrue((Boolean) phone.get("DCTriangle", "cheatUnlocked"));
      phone.press(Phone.SOFT_RIGHT);
      phone.awaitMenu(3);
      // One down press and fire enter the climb by the same path as the climbing tests.
      for (int i = 0; i < CLIMB; i++) {
         phone.press(Phone.DOWN);
      }
      phone.press(Phone.FIRE);
      phone.await("the climb", 10000, () -> phone.state() == 5 && phone.climb("loadStage") >= 100);
      phone.fireUntil("play", 5000, () -> phone.climb("transition") == 0 && phone.climb("state") == 0);
      // the cheat's '*' skips ahead to the top
      phone.press('*');
      phone.fireUntil("the result", 20000, () -> phone.climb("state") == 1 && phone.climb("transition") == 500);
      // The climb reaches its result, yet rank 0 of its score row stays 0 because the cheat is on.
      assertEquals(0, ((int[][]) phone.get("DCTriangle", "scores"))[0][0]);
   }
}
