/*
 * Drives the game end to end through Phone, which starts it, presses keys, waits for conditions
 * and reads or calls members of game classes by name. Each test starts at the main menu and enters
 * the first climb, then checks the piece earned by a climbing level, the retry question after
 * misses, the campaign map, strip, placement, unlock and swap, the refusal of a piece on a cell it
 * may not use, and the save record across launches. The helpers below wrap the common steps of
 * placing a piece, closing dialogs and picking a strip slot.
 */
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The board campaign and the climbing levels that earn its pieces. */
public class BoardTest {
   /**
    * Cell value the tests treat as an empty board cell.
    */
   private static final int EMPTY = 9;

   /** An empty cell the current piece may not be placed on, or -1. */
   private static int unmarkedCell(Phone phone) {
      // Scans the triangular board: row r has size - r columns, cell r * size + c, returning the
      // first match in row order.
      boolean[] marked = (boolean[]) phone.get("BoardGame", "marked");
      byte[] cells = phone.cells();
      int size = phone.board("boardSize");
      for (int row = 0; row < size; row++) {
         for (int col = 0; col < size - row; col++) {
            if (!marked[row * size + col] && cells[row * size + col] == EMPTY) {
               return row * size + col;
            }
         }
      }
      return -1;
   }

   private static void place(Phone phone) {
      // Waits up to 15 seconds for board mode 4 or 13; 13 is where the unlock dialog appears after
      // a placement.
      phone.press(Phone.FIRE);
      phone.await("the piece strip", 15000, () -> phone.board("gameMode") == 4 || phone.board("gameMode") == 13);
   }

   private static void closeDialogs(Phone phone) {
      // Keeps pressing fire until no transition runs and the board is back in mode 4.
      phone.fireUntil("no dialog", 10000, () -> phone.climb("transition") == 0 && phone.board("gameMode") == 4);
   }

   /** Picks a strip slot by its index with the arrow keys and fires. */
   private static void pickSlot(Phone phone, int index) {
      // Each press of RIGHT moves the strip selection one slot until it reaches the index.
      while (phone.board("selectedIndex") != index) {
         phone.press(Phone.RIGHT);
      }
      phone.press(Phone.FIRE);
   }

   @Test
   public void climbingLevelEarnsAPieceDespiteAMissAndGivesItToTheBoard() {
      Phone phone = Phone.toMainMenu();
      phone.toFirstClimb();
      // The first climb is level 38.
      assertEquals(38, phone.climb("level"));
      phone.land();
      phone.land();
      phone.miss();
      // Two landings and a miss leave the climber on node 2 with one entry at index 3 of hits.
      assertEquals(2, phone.climb("currentNode"));
      assertEquals(1, phone.hits()[3]);
      phone.climbToResult();
      int progress = phone.climb("progress");
      // Arms are progress * 6 / par, capped at 6; e.g. progress 90 with par 60 gives 9, so 6.
      int arms = Math.min(progress * 6 / ((int[]) phone.get("GameScreen2", "levelPar"))[38], 6);
      phone.climbToPlacement();
      // The selected piece holds the arms in its upper bits and the pending value is progress >>
      // 7, e.g. progress 300 gives 2.
      assertEquals(arms << 4, phone.board("selectedPiece"));
      assertEquals(progress >> 7, phone.board("pendingPiece"));
      int cell = phone.board("cursorRow") * phone.board("boardSize") + phone.board("cursorCol");
      place(phone);
      assertEquals(arms << 4, phone.cells()[cell]);
      // After placement the board total equals the pending value.
      assertEquals(progress >> 7, phone.call("BoardGame", "totalScore", null));
   }

   @Test
   public void thirdMissOffersARetryOrTheBoardWithoutThePiece() {
      Phone phone = Phone.toMainMenu();
      phone.toFirstClimb();
      phone.land();
      phone.miss();
      phone.miss();
      phone.miss();
      // After the third miss the question with text 33 appears; the right soft key goes to the
      // board without a piece, leaving the score 0.
      phone.await("the question", 3000, () -> phone.climb("transition") == 500);
      assertEquals(phone.text(33), phone.dialog()[0]);
      phone.press(Phone.SOFT_RIGHT);
      phone.await("the piece strip", 10000, () -> phone.getInt("DCTriangle", "gameMode") == 1 && phone.board("gameMode") == 4);
      assertEquals(0, phone.call("BoardGame", "totalScore", null));
   }

   @Test
   public void campaignMapStripPlacementUnlockAndSwap() {
      Phone phone = Phone.toMainMenu();
      phone.toFirstClimb();
      phone.climbToPlacement();
      place(phone);
      closeDialogs(phone);
      assertTrue((Integer) phone.call("BoardGame", "totalScore", null) > 0);

      // the map: the second island is locked, the first opens its strip again
      pickSlot(phone, 4);
      phone.await("the map", 3000, () -> phone.board("gameMode") == 0);
      phone.fireUntil("no dialog", 5000, () -> phone.climb("transition") == 0);
      phone.press(Phone.RIGHT);
      assertEquals(1, phone.board("currentLevel"));
      phone.press(Phone.FIRE);
      phone.await("the locked island", 3000, () -> phone.climb("transition") == 500);
      assertEquals(phone.text(41), phone.dialog()[0]);
      phone.press(Phone.FIRE);
      phone.press(Phone.LEFT);
      assertEquals(0, phone.board("currentLevel"));
      phone.press(Phone.FIRE);
      phone.await("the strip", 3000, () -> phone.board("gameMode") == 4);

      // a locked piece type is refused
      pickSlot(phone, 1);
      phone.await("the refusal", 3000, () -> phone.climb("transition") == 500);
      assertEquals(phone.text(44), phone.dialog()[0]);
      closeDialogs(phone);

      // a second piece brings the score past 37, which unlocks piece type 1
      pickSlot(phone, 0);
      phone.await("the climb", 10000, () -> phone.getInt("DCTriangle", "gameMode") == 2 && phone.climb("loadStage") >= 100);
      phone.climbToPlacement();
      place(phone);
      int score = (Integer) phone.call("BoardGame", "totalScore", null);
      assertTrue(score >= 37);
      // The unlock shows text 43 on the second dialog line and sets unlockFlags[1].
      phone.await("the unlock", 10000, () -> phone.board("gameMode") == 13 && phone.climb("transition") == 500);
      assertEquals(phone.text(43), phone.dialog()[1]);
      assertEquals(1, ((byte[]) phone.get("BoardGame", "unlockFlags"))[1]);
      closeDialogs(phone);

      // the swap tool moves a piece to another cell
      byte[] before = phone.cells().clone();
      pickSlot(phone, 3);
      phone.await("the swap tool", 3000, () -> phone.board("gameMode") == 11);
      int size = phone.board("boardSize");
      int source = 0;
      // Source is the first filled cell inside the triangle, where column plus row is below size.
      while (before[source] == EMPTY || source % size + source / size >= size) {
         source++;
      }
      phone.moveCursor(source % size, source / size);
      phone.press(Phone.FIRE);
      assertEquals(1, phone.board("selectState"));
      boolean[] marked = (boolean[]) phone.get("BoardGame", "marked");
      int target = 0;
      // Target is the first cell marked for the swap once the source is chosen.
      while (!marked[target]) {
         target++;
      }
      phone.moveCursor(target % size, target / size);
      phone.press(Phone.FIRE);
      phone.await("the swap", 5000, () -> phone.board("gameMode") == 4);
      byte[] after = phone.cells();
      assertEquals(before[source], after[target]);
      assertEquals(before[target], after[source]);
      // Swapping exchanges the two cells without changing the score.
      assertEquals(score, phone.call("BoardGame", "totalScore", null));
   }

   @Test
   public void pieceNeedingLinksIsRefusedOnAnUnlinkedCell() {
      Phone phone = Phone.toMainMenu();
      phone.toFirstClimb();
      // Placing two pieces leads to level 39, whose piece has type 1 in its low bits.
      for (int piece = 0; piece < 2; piece++) {
         phone.climbToPlacement();
         place(phone);
         closeDialogs(phone);
         pickSlot(phone, piece == 0 ? 0 : 1);
         phone.await("the climb", 10000, () -> phone.getInt("DCTriangle", "gameMode") == 2 && phone.climb("loadStage") >= 100);
      }
      assertEquals(39, phone.climb("level"));
      phone.climbToPlacement();
      assertEquals(1, phone.board("selectedPiece") & 0xf);
      int refused = unmarkedCell(phone);
      int size = phone.board("boardSize");
      int placed = phone.board("cursorRow") * size + phone.board("cursorCol");
      phone.moveCursor(refused % size, refused / size);
      phone.press(Phone.FIRE);
      phone.await("the refusal", 3000, () -> phone.climb("transition") == 500);
      // The refusal dialog has three lines: a literal backslash-n, then texts 113 and 114; the
      // refused cell stays empty.
      assertArrayEquals(new String[]{"\\n", phone.text(113), phone.text(114)}, phone.dialog());
      phone.press(Phone.FIRE);
      assertEquals(EMPTY, phone.cells()[refused] & 0xf);
      phone.moveCursor(placed % size, placed / size);
      place(phone);
      assertEquals(1, phone.cells()[placed] & 0xf);
   }

   @Test
   public void progressSavedInOneLaunchIsThereInTheNext() {
      Phone phone = Phone.toMainMenu();
      phone.toFirstClimb();
      phone.climbToPlacement();
      place(phone);
      byte[][] cells = (byte[][]) phone.get("BoardGame", "boardCells");
      byte[] record = phone.record("pm");
      // unlocked levels, progress, 3 boards of byte+short cells, visited nodes, 9 unlock flags,
      // 6 ints of statistics, one flag per level-table row, the highest rank
      assertEquals(2 + 3 * (36 + 25 + 9) + 13 + 8 + 4 + 9 + 24 + 46 + 1, record.length);

      // A fresh launch reaches the trial screen in state 9 with the same cells and score and
      // without ending.
      Phone next = Phone.start();
      next.await("the trial screen", 5000, () -> next.state() == 9);
      assertTrue((Boolean) next.get("BoardGame", "saveLoaded"));
      assertTrue(Arrays.deepEquals(cells, (byte[][]) next.get("BoardGame", "boardCells")));
      assertEquals(phone.call("BoardGame", "totalScore", null), next.call("BoardGame", "totalScore", null));
      assertNotEquals(0, next.call("BoardGame", "totalScore", null));
      assertFalse(next.ended());

      // a score saved past the first three nodes (37, 107, 241) before their unlocks were shown:
      // the next launch marks all three and unlocks the piece of the third
      assertArrayEquals(new boolean[4], ((boolean[][]) next.get("BoardGame", "visited"))[0]);
      ((short[][]) next.get("BoardGame", "boardValues"))[0][0] += 241;
      // save writes the raised value directly, so the third launch finds a score past 241 with no
      // node visited.
      next.call("BoardGame", "save", null);
      Phone third = Phone.start();
      third.await("the trial screen", 5000, () -> third.state() == 9);
      assertArrayEquals(new boolean[]{true, true, true, false}, ((boolean[][]) third.get("BoardGame", "visited"))[0]);
      assertEquals(1, ((byte[]) third.get("BoardGame", "unlockFlags"))[2]);
   }
}
