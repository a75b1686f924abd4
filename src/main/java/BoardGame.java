/*
 * Runs the puzzle meta-game as static state: a scrolling world map of three levels, a triangular
 * board per level on which pieces are placed or swapped, and two scrolling story sequences. The
 * integer gameMode selects what update, paint and keyPressed do, and setMode is where it changes;
 * setMode restarts the stepwise resource load whenever the new mode belongs to another screen
 * group. While stageTimer is below 100, each update call performs one loading step and paint shows
 * a loading screen. Board cells hold a piece type in the low nibble and a variant in the high
 * nibble. Their values add up to a level score, and that score reaches the entries of nodeTable in
 * order, unlocking pieces, map tiles and the level goal. Progress goes to the record "pm" through
 * save and load, which use one fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardGame {

    /**
     * Drawn by drawMap after backTiles, so these tiles overlap the back layer; drawTiles reads
     * them as (map cell, tile) pairs, where the cell indexes the position table in spriteData and
     * the tile indexes tileSprites.
     */
    private static byte[] frontTiles = { 9, 14, 3, 14, 4, 14, 5, 14, 6, 14, 8, 14,
                                       7, 14, 14, 8, 13, 17, 15, 11, 17, 18, 20, 20, 23, 2, 16, 1, 18,
                                       7, 24, 22, 25, 24, 12, 6, 21, 0, 19, 4, 22, 12, 26, 23, 31, 25,
                                       32, 21, 27, 19, 33, 5, 34, 10 };
    /**
     * Back layer of the map, in the same pair layout as frontTiles.
     */
    private static byte[] backTiles = { 0, 3, 1, 15, 2, 13, 10, 9, 11, 16 };
    /**
     * Resource ids that loadMap loads into tileSprites, one per index; tileSprites is sized from
     * this array. Indices 0 to 2 are the level tiles whose frame shows board completion, and
     * drawMap uses index 16 as the overall progress sprite.
     */
    private static final int[] levelIds = { 393224, 393226, 327699, 262234,
                                            327681, 327685, 262273, 327683, 262275, 393273, 393259,
                                            393307, 393309, 393299, 458760, 393302, 393253, 458758,
                                            458764, 458766, 458773, 458775, 458768, 458806, 524289,
                                            655483 };
    /**
     * Glide progress of the cursor or held piece in milliseconds, capped at 400 by update; in mode
     * 4 it instead holds the strip position at 400 per slot, so 1200 centres the fourth slot.
     */
    private static int slideProgress;
    /**
     * Map pan progress from 0 to 1000. setMode and level changes reset it and update raises it by
     * delta; drawMap turns it into an eased camera move.
     */
    private static int cameraZoom;
    // Per level: groups of four ints (score needed, type, value, message id)
    private static final int[][] nodeTable = { { 37, 0, 1, -1, 107, 1, 12, 71,
                                                 241, 0, 2, -1, 495, 2, -1, -1 },
                                               { 115, 0, 3, -1, 276, 1, 15, 72,
                                                 501, 0, 4, -1, 817, 1, 17, 73,
                                                 1259, 1, 18, 74, 1877, 1, 22,
                                                 75, 2743, 2, -1, -1, 3955, 1,
                                                 19, 76 },
                                               { 160, 1, 31, 78, 352, 0, 5,
                                                 -1, 582, 1, 20, 79, 859, 0,
                                                 6, -1, 1191, 1, 25, 77, 1589,
                                                 1, 13, 80, 2067, 1, 14, 81,
                                                 2640, 1, 24, 82, 3328, 1, 32,
                                                 83, 4153, 1, 26, 84, 5144, 2,
                                                 -1, -1, 6333, 1, 27, 85, 7759,
                                                 1, 33, 86 } };
    /**
     * Pieces offered in the selection strip of each level, indexed by selectedIndex. Every row
     * ends with 7, the swap tool, and 8, which returns to the map, so slots[length - 3] is the
     * highest placeable piece of the level.
     */
    private static final byte slotOrder[][] = { { 0, 1, 2, 7, 8 },
                                               { 0, 1, 2, 3, 4, 7, 8 },
                                               { 0, 1, 2, 3, 4, 5, 6, 7, 8 } };
    // Pairs of (message id, total score needed)
    private static int[] scoreThresholds = { 87, 0, 88, 9300, 89, 10400, 90,
                                             11700, 91, 13300, 92, 15200,
                                             };
    /**
     * Highest rank already announced, -1 before the first; update shows the rank message only when
     * rank() goes above it.
     */
    private static int highestStage;
    /**
     * visited[level][node] becomes true once entry node * 4 of nodeTable[level] has been reached;
     * load sizes it at a quarter of the row length.
     */
    private static boolean[][] visited;
    /**
     * Per piece type: 0 locked, 1 newly unlocked and shown with a marker, 2 already used or seen.
     */
    private static byte[] unlockFlags;
    private static int screenHeight = GameUi.getHeight();
    private static int screenWidth = GameUi.getWidth();
    /**
     * Tip state per index: 0 unused, 1 pending, 2 shown; queueTip and takeTip move between them.
     */
    public static byte[] tokenStates = new byte[13];
    private static int cameraX;
    private static int cameraY;
    /**
     * Selects the behaviour of update, paint and keyPressed; changing it through setMode keeps
     * resources, music and soft keys in step.
     */
    public static int gameMode;
    /**
     * Edge length of the current board, copied from boardSizes in setMode once loading is done;
     * row r holds boardSize - r cells.
     */
    private static int boardSize;
    public static int currentLevel;
    private static int previousLevel;
    /**
     * Highest level the player may enter; reaching 3 starts the ending in mode 14.
     */
    public static int unlockedLevels;
    /**
     * Set when load read a record or the cheat opened everything; save writes nothing while it is
     * false.
     */
    public static boolean saveLoaded;
    public static int savedProgress;
    private static final byte boardSizes[] = { 3, 5, 6 };
    private static AnimatedSprite boardSprite;
    private static int boardTop;
    /**
     * Per level, a boardSize * boardSize array of which only the triangle col + row < size is
     * used; 9 marks an empty cell, otherwise the low nibble is the piece type and the high nibble
     * its variant.
     */
    private static byte boardCells[][];
    /**
     * Score value of the piece in each cell, indexed like boardCells; recalcScores sums them into
     * levelScores.
     */
    private static short boardValues[][];
    /**
     * Score value carried by the piece about to be placed; it is written into boardValues when the
     * drop of mode 2 lands.
     */
    public static int pendingPiece;
    /**
     * Sized for the largest board so every level can reuse it; updateMarks clears and refills it
     * for the selected piece.
     */
    private static boolean marked[] = new boolean[boardSizes[2]
                                                  * boardSizes[2]];
    private static AnimatedSprite bonusSprite;
    private static AnimatedSprite markerSprite;
    private static AnimatedSprite pieceSprites[];
    private static AnimatedSprite sideSprites[];
    private static AnimatedSprite cursorSprite;
    /**
     * Swap animation time from 0 to 1000 ms; update applies the swap once it passes 1000.
     */
    private static int moveProgress;
    /**
     * Flat cell indices, row * boardSize + col, of the swap source and target.
     */
    private static int selectedCells[] = new int[2];
    /**
     * Pieces lifted out of the two swap cells while the animation runs; applySwap writes them back
     * crossed.
     */
    private static byte[] savedCells = new byte[2];
    /**
     * True when the swap target was empty: only the source piece moves and the source cell stays
     * empty.
     */
    private static boolean reverseSwap;
    /**
     * Swap progress in mode 11: 0 picking the source, 1 picking the target, 2 animating.
     */
    public static int selectState;
    private static AnimatedSprite hudSprites[];
    private static AnimatedSprite levelSprites[];
    private static AnimatedSprite pieceImages[];
    /**
     * Loading progress in steps of 10; at 100 the resources of the current screen group are ready.
     * setMode, unload and reset set it back to 0.
     */
    private static int stageTimer;
    private static int cursorCol;
    private static int cursorRow;
    private static int prevCol;
    private static int prevRow;
    /**
     * Milliseconds since the last setMode; it drives blinking, the lightning sweep and the mode 4
     * and mode 15 timings.
     */
    private static int elapsed;
    /**
     * Milliseconds of play added up in update; used for the blinking score bar.
     */
    private static int totalTime;
    /**
     * Time spent in the map reveal of mode 7; a key press sets it to 65535 to skip the reveal.
     */
    private static int holdTime;
    private static int[] levelScores;
    /**
     * Score gain shown rising over the placed cell, computed when a drop lands.
     */
    private static int popupText;
    /**
     * Score shown on the bar. In mode 5 it counts towards the level's real score, and it is held
     * at each node score until that node has been handled.
     */
    private static int targetScore;
    /**
     * Packed drop: selectedPiece from bit 8 up and the flat cell index in the low byte, which fits
     * since the largest board has 36 cells.
     */
    private static int pendingMove;
    /**
     * 0 hides the popup; from 1 up update keeps counting it, and paint shows the popup only below
     * 1000.
     */
    public static int popupTimer;
    private static int popupX;
    private static int popupY;
    /**
     * Drop animation time in mode 2; the piece lands at 1500.
     */
    private static int moveTimer;
    /**
     * Map clock for the idle camera orbit and the clouds; update advances it only while the board
     * is not on screen.
     */
    public static int scrollTime;
    private static AnimatedSprite cellSprites[][];
    private static Image backImage;
    /**
     * 0 and 1 show the intro dialogs over the map, 2 scrolls the story, and 3 and 4 track the tip
     * of mode 15.
     */
    private static int introStage;
    /**
     * Time spent in modes 6, 14 and 15; setMode chooses the music by whether it is under 15000.
     */
    private static int warmupTimer;
    private static int[] menuIds = { 107, 108, 109, 110 };
    /**
     * Story scroll position, running to 17000 in mode 6 and to 12000 in mode 14.
     */
    public static int pageScroll;
    /**
     * Text panel clock: from -1000 to 0 the panel slides in, then each text line gets 3000 ms.
     */
    private static int slideTimer;
    /**
     * True while the text panel of activeSection is open and the scroll is halted.
     */
    public static boolean slideDone;
    /**
     * Index into pageText of the last section opened, -1 before the first.
     */
    public static int activeSection;
    /**
     * Backdrop element index before this frame's advance, compared afterwards to restart the
     * overlay animation.
     */
    private static int lastCount;
    /**
     * pageScroll values at which the two marked points of the mode 6 backdrop reach mid-screen.
     */
    private static int[] stageThresholds;
    /**
     * The same two hold points for the page sprite of mode 14.
     */
    private static int[] pageThresholds;
    private static AnimatedSprite ribbonSprite;
    private static AnimatedSprite stripSprite;
    private static AnimatedSprite tileSprite;
    private static AnimatedSprite backdropSprites[] = new AnimatedSprite[2];
    private static AnimatedSprite pageSprite;
    private static String pageText[][];
    /**
     * Height of the story text panel, three text lines.
     */
    private static int pageHeight;
    private static int[] pageLineMax;
    private static AnimatedSprite bonusEffect;
    private static AnimatedSprite timerSprite;
    private static AnimatedSprite navButtons[];
    private static AnimatedSprite cloudSprite;
    /**
     * Map sprites, one per entry of levelIds.
     */
    private static AnimatedSprite tileSprites[] = new AnimatedSprite[levelIds.length];
    private static byte spriteData[];
    private static String labelText[][];
    private static boolean autoFilled;
    /**
     * Wrapped hint text per level, shown under the map.
     */
    private static String hintText[][];
    public static int selectedPiece;
    /**
     * Position in the slotOrder row of the current level.
     */
    private static int selectedIndex;
    /**
     * Top of the selection panel, recomputed each update from labelHeight and the soft key height.
     */
    private static int panelTop;
    private static int prevIndex;
    /**
     * Offset into the current nodeTable row of the node being handled, so +2 is its value and +3
     * its message id.
     */
    private static int unlockIndex;
    /**
     * Map cell revealed in mode 7.
     */
    private static int targetCell;
    /**
     * Output of cellPosition and a scratch point in drawTiles; callers read it right after the
     * call, since the next call overwrites it.
     */
    private static int[] scratchPos = new int[2];
    private static byte[] cloudCells = { 28, 29, 30 };
    /**
     * Sized to levelPar in load; this class only stores and restores it.
     */
    public static boolean introSeen[];
    public static boolean loading;
    /**
     * Sprite ids per piece type. Rows 0 to 6 hold one id per variant, the high nibble of a cell,
     * and the single-id rows from 7 up are drawn with variant 0.
     */
    public static final int levelTileIds[][] = {
        { 0x80005, 0x80007, 0x8000c, 0x80011, 0x80016, 0x80017, 0x80018 },
        { 0x80019, 0x8001a, 0x8001b, 0x8001c, 0x8001d, 0x8001e, 0x8001f },
        { 0x80020, 0x80021, 0x80022, 0x80023, 0x80024, 0x80025, 0x80026 },
        { 0x80027, 0x80028, 0x80029, 0x8002a, 0x8002b, 0x8002c, 0x8002d },
        { 0x8002e, 0x8002f, 0x80030, 0x80031, 0x80032, 0x80033, 0x80034 },
        { 0x80035, 0x80036, 0x80037, 0x80038, 0x80039, 0x8003a, 0x8003b },
        { 0x8003c, 0x8003d, 0x8003e, 0x8003f, 0x80040, 0x80041, 0x80042 },
        { 0x80043 }, { 0x80045 }, { 0x80047 }, { 0x8004a }, { 0x8004e }, { 0x8004f } };

    /**
     * Private, so the class is used only through its static members.
     */
    private BoardGame() {
    }

    // Screen position of a board cell, stored in scratchPos
    private static final void cellPosition(int col, int row) {
        // Cached entry 0 of the board sprite gives the base offset. Each column steps 29 px right
        // and each row 22 px up and half a cell right, plus one pixel per two rows. Example: col
        // 1, row 2 gives an x offset of 29 + 29 + 1 = 59 and a y offset of -44.
        int[] origin = boardSprite.getCachedEntry(0);
        scratchPos[0] = origin[0] + (screenWidth >> 1) + col * 29 + (row * 29 >> 1) + (row >> 1);
        scratchPos[1] = origin[1] + boardTop - row * 22;
    }

    /**
     * Piece number of the strip slot under selectedIndex; keyPressed treats 7 as the swap tool and
     * 8 as the way back to the map.
     */
    private static final int selectedSlot() {
        return slotOrder[currentLevel][selectedIndex];
    }

    // 0: intro and ending, 1: world map, 2: board
    private static final int screenGroup() {
        // Modes 6 and 14 form group 0 and the nine modes listed below form the board group 2;
        // modes 0, 7, 8, 12, 15 and any other value fall to group 1, the map. setMode restarts
        // loading when a mode change crosses groups.
        if (gameMode != 6 && gameMode != 14) {
            if (gameMode != 1 && gameMode != 10 && gameMode != 2 && gameMode != 5 && gameMode != 4 && gameMode != 3
                    && gameMode != 9 && gameMode != 11 && gameMode != 13) {
                return 1;
            }
            return 2;
        }
        return 0;
    }

    /**
     * Draws a flickering bolt from (x1, y1) to (x2, y2) as a run of short jittered segments, of
     * which only a travelling window of 20 is lit.
     */
    private static final void drawLightning(Graphics graphics, int x1, int y1, int x2, int y2) {
        int lastX = x1;
        int lastY = y1;
        int dx = Math.abs(x1 - x2);
        int dy = Math.abs(y1 - y2);
        // Approximates the distance as the longer side plus half the shorter, which needs no
        // square root; a 28 by 0 edge gives 28 and so five segments.
        int length = Math.max(dx, dy) + (Math.min(dx, dy) >> 1);
        int segments = length / 5;
        // start sweeps from -segments to just under +segments once per second of elapsed, so the
        // lit window slides along the bolt; with five segments it runs from -5 to 4.
        int start = -segments + (elapsed % 1000 * segments << 1) / 1000;
        // Perpendicular to the bolt, scaled by 256, so the jitter below pushes points sideways.
        int normalX = (y2 - y1 << 8) / length;
        int normalY = -(x2 - x1 << 8) / length;
        for (int index = 0; index < segments; index++) {
            // Jitter from two sines of elapsed, limited to 2 * index either way, so the bolt stays
            // close near its start and spreads further along.
            int offset = Math.max(Math.min(GameScreen2.sineAt(index * 45 + (index + 3) * (index + 1) + (elapsed >> 1))
                    * (GameScreen2.sineAt((index << 5) + (elapsed >> 1)) * 5 >> 10) >> 10, index << 1), -index << 1);
            int nextX = x1 + (x2 - x1) * index / segments + (normalX * offset >> 8);
            int nextY = y1 + (y2 - y1) * index / segments + (normalY * offset >> 8);
            if (index >= start && index < start + 20) {
                graphics.setColor(16776960);
                // The yellow glow is offset across the bolt's main direction: steep bolts widen
                // sideways, flat ones widen vertically.
                if (dy > dx) {
                    graphics.drawLine(lastX - 1, lastY, nextX - 1, nextY);
                    graphics.drawLine(lastX + 1, lastY, nextX + 1, nextY);
                } else {
                    graphics.drawLine(lastX, lastY - 1, nextX, nextY - 1);
                    graphics.drawLine(lastX, lastY + 1, nextX, nextY + 1);
                }
                // White core drawn over the glow.
                graphics.setColor(16777215);
                graphics.drawLine(lastX, lastY, nextX, nextY);
            }
            lastX = nextX;
            lastY = nextY;
        }
    }

    /**
     * The low nibble picks the sprite row; only types 0 to 6 have variants, so for the tool and
     * marker sprites above 6 the high nibble is ignored.
     */
    private static final void drawPiece(Graphics graphics, int x, int y, int piece) {
        int variant = 0;
        if ((piece & 0xf) <= 6) {
            variant = piece >> 4;
        }
        cellSprites[piece & 0xf][variant].paint(graphics, x, y);
    }

    /**
     * The arrows slide outward from one button width inside towards a 4 px margin every 700 ms,
     * then jump back.
     */
    private static final void drawArrows(Graphics graphics, int y) {
        int width = navButtons[0].getExtentX();
        int inset = width - width * (Math.abs(elapsed) % 700) / 700;
        navButtons[0].paint(graphics, inset + 4, y);
        navButtons[1].paint(graphics, screenWidth - 4 - inset, y);
    }

    /**
     * Draws the score bar and the next-node marker. On the board it tiles a header and shows the
     * counting targetScore; elsewhere it shows the level hint and the stored level score.
     */
    private static final void drawScoreBar(Graphics graphics) {
        int score = targetScore;
        if (screenGroup() == 2) {
            hudSprites[1].paint(graphics, 0, 0);
            int right = screenWidth - hudSprites[3].getExtentX();
            // Tiles the middle piece between the left and right caps; the last tile may run under
            // the right cap.
            for (int x = hudSprites[1].getExtentX(); x < right; x += hudSprites[5].getExtentX()) {
                hudSprites[5].paint(graphics, x, 0);
            }
            hudSprites[3].paint(graphics, right, 0);
            hudSprites[0].paint(graphics, screenWidth >> 1, 0);
        } else {
            int lineHeight = GameScreen2.mainText.getHeight();
            int maxHeight = 0;
            int level = 3;
            // Reserves room for the tallest hint of the three levels, so arrows and bar stay in
            // place when the level changes.
            while (--level >= 0) {
                maxHeight = Math.max(maxHeight, hintText[level].length * lineHeight);
            }
            String[] lines = hintText[currentLevel];
            int top = screenHeight - GameUi.getSoftKeyHeight() - maxHeight;
            GameScreen2.drawLines(graphics, lines, top + (maxHeight - lines.length * lineHeight >> 1), maxHeight, GameScreen2.mainText);
            drawArrows(graphics, top + (maxHeight >> 1));
            score = levelScores[currentLevel];
        }
        int centerX = screenWidth >> 1;
        int[] numberRect = hudSprites[4].getCachedEntry(1);
        GameScreen2.drawNumber(graphics, score, 10000, centerX + numberRect[0], numberRect[1], 1);
        // While tip 3 is pending in mode 1, the bar is hidden for the last 500 ms of each second,
        // so it blinks.
        if (gameMode != 1 || tokenStates[3] != 1 || totalTime % 1000 >= 500) {
            int goal = goalScore();
            hudSprites[4].paint(graphics, centerX, 0);
            int[] barRect = hudSprites[4].getCachedEntry(0);
            // Fill width in pixels, capped at the goal. Example: goal 495, score 241 and a 100 px
            // bar fill 48 px.
            int fill = Math.min(goal, score) * barRect[2] / goal;
            // Clipping the full bar sprite to the fill width draws only the filled part; the clip
            // is restored right after.
            graphics.setClip(centerX + barRect[0], 0, fill, screenHeight);
            hudSprites[6].paint(graphics, centerX, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // The marker sits at the score of the next unvisited node. It is skipped when that
            // node is the goal or lies beyond it, which also covers Integer.MAX_VALUE once every
            // node is visited.
            if (nextNodeScore() < goal) {
                int barLeft = centerX + barRect[0];
                hudSprites[2].paint(graphics, barLeft + nextNodeScore() * barRect[2] / goal, 0);
            }
        }
    }

    // The node of type 2 holds the score that completes the level
    private static final int goalScore() {
        // Steps four ints at a time until the type field is 2; every row of nodeTable has one, at
        // 495, 2743 and 5144.
        int index;
        for (index = 0; nodeTable[currentLevel][index + 1] != 2; index += 4) {}
        return nodeTable[currentLevel][index];
    }

    /**
     * Score of the first unvisited node in table order, or Integer.MAX_VALUE once all are visited;
     * scores rise along each row, so this is the next threshold to reach.
     */
    private static int nextNodeScore() {
        for (int node = 0; node < visited[currentLevel].length; node++) {
            if (!visited[currentLevel][node]) {
                return nodeTable[currentLevel][node << 2];
            }
        }
        return Integer.MAX_VALUE;
    }

    // Tiles are pairs of (map cell, sprite index)
    private static final void drawTiles(byte[] tiles, Graphics graphics) {
        // Tiles 0 to 2 are the level tiles and are drawn with a frame for board completion. Any
        // other tile stays hidden while a type 1 node for its cell is unvisited in one of the
        // three levels.
        int length = tiles.length;
        int index = 0;
        while (index < length) {
            byte cell = tiles[index++];
            byte tile = tiles[index++];
            boolean current = false;
            if (tile != 0 && tile != 1 && tile != 2) {
                if (isLocked(1, cell, 0) || isLocked(1, cell, 1) || isLocked(1, cell, 2)) {
                    continue;
                }
            } else {
                int level = 0;
                if (tile == 1) {
                    level = 1;
                } else if (tile == 2) {
                    level = 2;
                }
                current = currentLevel == level;
                int lastFrame = tileSprites[level].getElementCount() - 1;
                // Scales the completion percent to the frame range. Example: 11 frames and 60
                // percent give frame 6.
                tileSprites[tile].setElement(completion(level) * lastFrame / 100);
            }
            AnimatedSprite sprite = tileSprites[tile];
            // Map coordinates minus the camera position give screen coordinates.
            scratchPos[0] = spriteX(cell) - cameraX;
            scratchPos[1] = spriteY(cell) - cameraY;
            if (sprite.isVisible(graphics, scratchPos[0], scratchPos[1])) {
                int baseY = scratchPos[1];
                // The target tile of mode 7 grows upward out of its base during the first 3000 ms
                // of holdTime.
                boolean revealing = targetCell == cell && gameMode == 7 && holdTime < 3000;
                if (revealing && DCTriangle.gameState == 5) {
                    int fullHeight = sprite.getExtentY();
                    // The visible height grows linearly. Example: holdTime 1500 on a 60 px tile
                    // shows 30 px, with the tile moved down 30 px and the clip starting at that
                    // same line.
                    int shown = Math.min(3000, holdTime) * sprite.getExtentY() / 3000;
                    int clipTop = scratchPos[1] - sprite.getOriginY() + (fullHeight - shown);
                    scratchPos[1] += fullHeight - shown;
                    graphics.setClip(0, clipTop, screenWidth, shown);
                }
                sprite.paint(graphics, scratchPos[0], scratchPos[1]);
                // On the idle map the current level tile gets an overlay from sideSprites, two per
                // level. The second is loaded only while the level is locked, which is exactly
                // when locked is 1.
                if (current && gameMode == 0 && DCTriangle.gameState == 5) {
                    int pair = currentLevel << 1;
                    int locked = currentLevel > unlockedLevels ? 1 : 0;
                    sideSprites[pair + locked].paint(graphics, scratchPos[0], scratchPos[1]);
                }
                if (revealing) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    if (DCTriangle.gameState == 5) {
                        // The frame data starts with a point count and one more header value, then
                        // five values per point whose first two are offsets from the tile; a timer
                        // sprite is drawn at each point.
                        short[] data = sprite.getFrame();
                        int pos = sprite.getElementOffset();
                        int count = data[pos];
                        pos += 2;
                        while (--count >= 0) {
                            timerSprite.paintAdvanced(graphics, scratchPos[0] + data[pos], baseY + data[pos + 1], count << 8);
                            pos += 5;
                        }
                    }
                }
            }
        }
    }

    /**
     * Places the camera for the current state and draws the map layers, the clouds and, in mode 7,
     * letterbox bars.
     */
    public static final void drawMap(Graphics graphics) {
        AnimatedSprite sprite = tileSprites[0 + currentLevel];
        // Map cell holding each level's tile, 21, 16 and 23 for levels 0 to 2; the camera centres
        // on it.
        int cell = 21;
        if (currentLevel == 1) {
            cell = 16;
        } else if (currentLevel == 2) {
            cell = 23;
        }
        // Mode 15 focuses cell 16 with the pan already finished.
        if (gameMode == 15) {
            cell = 16;
            cameraZoom = 1000;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Outside game state 5 the camera orbits the rectangle in cached entry 2 of
        // tileSprites[3], with the swing reduced by half a screen so the view stays inside it. The
        // x axis uses the angle shifted by 16384, so the path is a closed loop rather than a line.
        if (DCTriangle.gameState != 5) {
            int[] rect = tileSprites[3].getCachedEntry(2);
            int left = rect[0];
            int top = rect[1];
            int halfWidth = rect[2] >> 1;
            int halfHeight = rect[3] >> 1;
            int centerX = left + halfWidth;
            int centerY = top + halfHeight;
            int angle = scrollTime;
            int y = centerY + (GameScreen2.smoothSine(angle) * (halfHeight - (screenHeight >> 1)) >> 10);
            cameraX = centerX + (GameScreen2.smoothSine(angle + 16384) * (halfWidth - (screenWidth >> 1)) >> 10);
            cameraY = y;
        } else if (gameMode == 7) {
            cameraX = spriteX(targetCell);
            cameraY = spriteY(targetCell);
        } else {
            int previousCell = 21;
            if (previousLevel == 1) {
                previousCell = 16;
            } else if (previousLevel == 2) {
                previousCell = 23;
            }
            AnimatedSprite previousSprite = tileSprites[0 + previousLevel];
            int toX = spriteX(cell) - sprite.getOriginX() + (sprite.getExtentX() >> 1);
            int toY = spriteY(cell) - sprite.getOriginY() + (sprite.getExtentY() >> 1);
            int fromX = spriteX(previousCell) - previousSprite.getOriginX() + (previousSprite.getExtentX() >> 1);
            int fromY = spriteY(previousCell) - previousSprite.getOriginY() + (previousSprite.getExtentY() >> 1);
            // Ease-out of the pan: one minus the squared remaining fraction, in millionths.
            // Example: cameraZoom 500 gives 750000, three quarters of the way from the old tile to
            // the new one.
            int ease = 1000000 - (1000 - cameraZoom) * (1000 - cameraZoom);
            cameraX = fromX + (toX - fromX) * ease / 1000000;
            cameraY = fromY + (toY - fromY) * ease / 1000000;
        }
        // Turns the focus point into the top-left corner of the view.
        cameraX -= screenWidth >> 1;
        cameraY -= screenHeight >> 1;
        // The map is 675 x 450 pixels
        cameraX = Math.min(675 - screenWidth, Math.max(0, cameraX));
        cameraY = Math.min(450 - screenHeight, Math.max(0, cameraY));
        // A screen wider or taller than the 675 by 450 map centres the map instead, and
        // paintBackground fills the uncovered border.
        if (screenWidth > 675) {
            cameraX = screenWidth - 675 >> 1;
        }
        if (screenHeight > 450) {
            cameraY = screenHeight - 450 >> 1;
        }
        if (screenWidth > 675 || screenHeight > 450) {
            DCTriangle.paintBackground(graphics, false);
        }
        // Progress frame from the share of filled cells over all boards; the three triangles hold
        // 6, 15 and 21 cells, 42 in all, so 21 filled cells give 50 percent.
        int lastFrame = tileSprites[16].getElementCount() - 1;
        AnimatedSprite progressSprite = tileSprites[16];
        int totalCells = 0;
        int emptyTotal = 0;
        int level = 3;
        while (--level >= 0) {
            totalCells += boardSizes[level] * (boardSizes[level] + 1) >> 1;
            emptyTotal += emptyCells(level);
        }
        progressSprite.setElement(lastFrame * ((totalCells - emptyTotal) * 100 / totalCells) / 100);
        // Back layer first, so the front tiles overlap it.
        drawTiles(backTiles, graphics);
        drawTiles(frontTiles, graphics);
        for (int index = 0; index < cloudCells.length; index++) {
            // Each cloud has its own period, 36000, 31000 and 26000 ms, and crosses from one
            // screen width left of the map to one screen width past its right edge.
            int period = 36000 - index * 5000;
            int x = scrollTime % period * (675 + (screenWidth << 1)) / period - screenWidth;
            cloudSprite.paint(graphics, x - cameraX, spriteY(cloudCells[index]) - cameraY);
        }
        if (gameMode == 7 && DCTriangle.gameState == 5) {
            // The bars are at least the soft key height, or cover the space outside the 450 px map
            // if that is larger.
            int bar = Math.max(GameUi.getSoftKeyHeight(), screenHeight - 450 >> 1);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, bar);
            graphics.fillRect(0, screenHeight - bar, screenWidth, bar);
        }
    }

    /**
     * Scans the level's nodes from the end for the first one whose type has bit 0 set and whose
     * value is cell; that node alone decides, and the cell stays locked until it is visited.
     */
    private static final boolean isLocked(int type, int cell, int level) {
        int[] nodes = nodeTable[level];
        for (int index = nodes.length - 4; index >= 0; index -= 4) {
            if ((nodes[index + 1] & 1) != 0 && nodes[index + 2] == cell) {
                if (!visited[level][index / 4]) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Draws a piece icon and a number in a pair of board sprite rectangles, entry rectIndex for
     * the icon and rectIndex + 1 for the number, so callers pass 1 or 3 for the two slots.
     */
    private static final void drawSlot(Graphics graphics, int piece, int value, int rectIndex) {
        int[] iconRect = boardSprite.getCachedEntry(rectIndex++);
        int centerX = screenWidth >> 1;
        levelSprites[piece].paint(graphics, centerX + iconRect[0], boardTop + iconRect[1]);
        int[] valueRect = boardSprite.getCachedEntry(rectIndex);
        GameScreen2.drawNumber(graphics, value, 1000, centerX + valueRect[0], boardTop + valueRect[1], 4);
    }

    /**
     * Draws the loading screen, the board, the map or a story page for the current mode, then the
     * mode's overlays and the dialog. While a transition runs without redraw set, only the dialog
     * is painted.
     */
    public static final void paint(Graphics graphics) {
        if (stageTimer < 100) {
            DCTriangle.paintBackground(graphics, true);
            Form.drawLoading(graphics, stageTimer, false);
            return;
        }
        if (GameScreen2.transition == 0 || GameScreen2.redraw) {
            // On for the first 512 ms of every 1024 ms of elapsed.
            boolean blink = (elapsed & 0x3ff) < 512;
            if (screenGroup() == 2) {
                Graphics bufferGraphics = GameScreen2.backgroundTiles.getGraphics();
                // The tiled backdrop is cached in backgroundTiles and rebuilt only when redraw is
                // set.
                if (GameScreen2.redraw) {
                    GameScreen2.tileImage(bufferGraphics, backImage, 0, 0, screenWidth, screenHeight);
                }
                graphics.drawImage(GameScreen2.backgroundTiles, 0, 0, 20);
                byte[] cells = boardCells[currentLevel];
                // Higher rows sit higher on screen, so drawing from the top row down lets nearer
                // rows overlap the rows behind them.
                int row = boardSize;
                while (--row >= 0) {
                    cellPosition(0, row);
                    int x = scratchPos[0];
                    int y = scratchPos[1];
                    for (int col = 0; col < boardSize - row; col++) {
                        byte piece;
                        // First pass lays the floor: every cell gets floor sprite 9, and empty
                        // marked cells get 12 to show where the piece may go.
                        if ((piece = cells[row * boardSize + col]) == 9) {
                            if (marked[row * boardSize + col]) {
                                piece = 12;
                            }
                        } else {
                            piece = 9;
                        }
                        drawPiece(graphics, x, y, piece);
                        x += 29;
                    }
                }
                // The second pass draws all pieces after the whole floor, so no floor tile covers
                // a piece of the row in front.
                int pieceRow = boardSize;
                while (--pieceRow >= 0) {
                    cellPosition(0, pieceRow);
                    int x = scratchPos[0];
                    int y = scratchPos[1];
                    for (int col = 0; col < boardSize - pieceRow; col++) {
                        byte piece;
                        if ((piece = cells[pieceRow * boardSize + col]) != 9) {
                            cellSprites[piece & 0xf][piece >> 4].paintAdvanced(graphics, x, y, col << 8);
                        }
                        x += 29;
                    }
                }
                int[] slotRect = boardSprite.getCachedEntry(5);
                int centerX = screenWidth >> 1;
                pieceImages[selectedSlot()].paint(graphics, centerX + slotRect[0], boardTop + slotRect[1]);
                drawScoreBar(graphics);
                // Occupied marked cells blink with the marker in placement, in selection (except
                // on slot 8) and in the swap mode.
                if (blink && (gameMode == 1 || gameMode == 4 && selectedSlot() != 8 || gameMode == 11)) {
                    for (int markRow = 0; markRow < boardSize; markRow++) {
                        for (int markCol = 0; markCol < boardSize - markRow; markCol++) {
                            int cell = markRow * boardSize + markCol;
                            if (marked[cell] && boardCells[currentLevel][cell] != 9) {
                                cellPosition(markCol, markRow);
                                drawPiece(graphics, scratchPos[0], scratchPos[1], 12);
                            }
                        }
                    }
                }
                // In placement the left slot shows the piece under the cursor and the right slot
                // the piece being placed. The held piece glides from the previous cursor cell over
                // 400 ms of slideProgress, lifted 7 px and bobbing on a sine.
                if (gameMode == 1) {
                    int cell = cursorCol + cursorRow * boardSize;
                    drawSlot(graphics, boardCells[currentLevel][cell] & 0xf, boardValues[currentLevel][cell], 1);
                    drawSlot(graphics, selectedPiece & 0xf, pendingPiece, 3);
                    cellPosition(cursorCol, cursorRow);
                    int toX = scratchPos[0];
                    int toY = scratchPos[1];
                    cellPosition(prevCol, prevRow);
                    drawPiece(graphics, scratchPos[0] + (toX - scratchPos[0]) * slideProgress / 400,
                            scratchPos[1] + (toY - scratchPos[1]) * slideProgress / 400 - 7
                                    + (GameScreen2.sineAt(elapsed >> 3) * 22 >> 12), selectedPiece);
                } else if (gameMode == 11) {
                    // During swap selection the left slot shows the hovered or chosen source, and
                    // the right slot the hovered target unless it is the source itself.
                    int cell = cursorRow * boardSize + cursorCol;
                    if (selectState == 0) {
                        drawSlot(graphics, boardCells[currentLevel][cell] & 0xf, boardValues[currentLevel][cell], 1);
                        drawSlot(graphics, 9, 0, 3);
                    } else if (selectState == 1) {
                        drawSlot(graphics, boardCells[currentLevel][selectedCells[0]] & 0xf,
                                boardValues[currentLevel][selectedCells[0]], 1);
                        if (cell != selectedCells[0]) {
                            drawSlot(graphics, boardCells[currentLevel][cell] & 0xf, boardValues[currentLevel][cell], 3);
                        } else {
                            drawSlot(graphics, 9, 0, 3);
                        }
                    }
                } else {
                    drawSlot(graphics, 9, 0, 1);
                    drawSlot(graphics, 9, 0, 3);
                }
                // posX equal to Integer.MAX_VALUE means no bonus effect; otherwise posX is in
                // 1/256 px.
                if (bonusEffect.posX != Integer.MAX_VALUE) {
                    cellPosition(0, 0);
                    int x = bonusEffect.posX >> 8;
                    int y = scratchPos[1] + 22;
                    bonusEffect.paint(graphics, x, y);
                    // In mode 10 the bonus piece flies from the effect's anchor point to the
                    // cursor cell while the effect timer goes from 0 to 1000.
                    if (gameMode == 10) {
                        int[] rect = bonusEffect.getCachedEntry(0);
                        int fromX = x + rect[0];
                        int fromY = y + rect[1];
                        cellPosition(cursorCol, cursorRow);
                        int dx = scratchPos[0] - fromX;
                        int dy = scratchPos[1] - fromY;
                        drawPiece(graphics, fromX + bonusEffect.timer * dx / 1000, fromY + bonusEffect.timer * dy / 1000,
                                selectedPiece);
                    }
                }
            } else if (gameMode != 14 && gameMode != 6) {
                drawMap(graphics);
                if (gameMode == 15) {
                    if (elapsed < 200) {
                        // Flash white, yellow, white
                        int[] colors = { 16777215, 16776960, 16777215 };
                        int step = elapsed / 100;
                        int mix = elapsed % 100;
                        int rest = 100 - mix;
                        int from = colors[step];
                        int to = colors[step + 1];
                        graphics.setColor(((from >> 16) * rest + (to >> 16) * mix) / 100 << 16
                                | ((from >> 8 & 0xff) * rest + (to >> 8 & 0xff) * mix) / 100 << 8
                                | ((from & 0xff) * rest + (to & 0xff) * mix) / 100);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                    }
                } else if (gameMode == 0) {
                    drawScoreBar(graphics);
                }
            } else {
                // Before the story starts, mode 6 shows the map beneath its intro dialogs.
                if (introStage != 2 && gameMode != 14) {
                    drawMap(graphics);
                } else {
                    Form.fillGradient(graphics, 0, 15513729, 15444839, 1);
                    AnimatedSprite backdrop = pageSprite;
                    int scroll;
                    // Mode 6 maps pageScroll onto the backdrop width beyond the screen over 17000
                    // but stops moving at 15000; mode 14 maps it over 12000. update derives
                    // stageThresholds and pageThresholds from these same formulas.
                    if (gameMode == 6) {
                        backdrop = backdropSprites[1];
                        int clamped = Math.min(pageScroll, 15000);
                        scroll = -backdrop.getOriginX() + clamped * (backdrop.getExtentX() - screenWidth) / 17000;
                    } else {
                        scroll = -backdrop.getOriginX() + pageScroll * (backdrop.getExtentX() - screenWidth) / 12000;
                    }
                    int tileWidth = tileSprite.getExtentX();
                    int tileHeight = tileSprite.getExtentY();
                    // The background tiles scroll with the page; the abs and modulo keep the first
                    // column between one tile width left of the screen and the left edge.
                    int startX = -tileWidth + Math.abs(65535 - scroll) % tileWidth;
                    for (int y = 0; y < screenHeight; y += tileHeight) {
                        for (int x = startX; x < screenWidth; x += tileWidth) {
                            tileSprite.paint(graphics, x, y);
                        }
                    }
                    backdrop.paint(graphics, -scroll, screenHeight >> 1);
                    int[] rect;
                    // The overlay animation sits at cached point 1 of the backdrop and is hidden
                    // once it finishes or while a text panel is open.
                    if (gameMode == 6 && (rect = backdrop.getCachedEntry(1)) != null && !backdropSprites[0].isFinished()
                            && !slideDone) {
                        backdropSprites[0].paint(graphics, -scroll + rect[0], (screenHeight >> 1) + rect[1]);
                    }
                    int section = activeSection;
                    // The panel is drawn from slideTimer -1000 on; below 0 it is pushed up by the
                    // remaining fraction. Example: slideTimer -500, pageHeight 45 and a 10 px
                    // strip shift it up 27 px.
                    if (slideTimer >= -1000 && section >= 0) {
                        graphics.setColor(16769709);
                        int lineHeight = GameScreen2.mainText.getHeight();
                        int shift = Math.min(0, slideTimer) * (pageHeight + stripSprite.getExtentY()) / 1000;
                        graphics.fillRect(0, 0, screenWidth, pageHeight + shift);
                        for (int x = 0; x < screenWidth; x += stripSprite.getExtentX()) {
                            stripSprite.paint(graphics, x, pageHeight + shift);
                        }
                        // Each line of the page is revealed 3000 ms after the previous one
                        int phase = slideTimer % 3000;
                        int lastLine = slideTimer / 3000;
                        if (slideTimer < 0) {
                            lastLine = -1;
                        }
                        // The text scrolls up one line during the last 500 ms of each 3000, and
                        // the cap stops it once the last line is on the panel's bottom row.
                        // Example: lineHeight 15 and slideTimer 5750 give lastLine 1 and y = 30 -
                        // 22 = 8.
                        int y = lineHeight * 2 - Math.min(lineHeight * lastLine + Math.max(phase - 2500, 0) * lineHeight / 500,
                                lineHeight * (pageText[section].length - 1));
                        for (int line = 0; line < pageText[section].length; line++) {
                            if (line <= lastLine) {
                                graphics.setClip(0, 0, screenWidth, pageHeight);
                                GameScreen2.mainText.drawString(graphics, pageText[section][line], 4, y, 20);
                                y += GameScreen2.mainText.getHeight();
                            }
                        }
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                }
            }
            // Overlays that belong to a single mode.
            switch (gameMode) {
                case 2:
                    cellPosition(cursorCol, cursorRow);
                    // The piece drops from 11 px above the cell and lands at moveTimer 1500, the
                    // offset being -(1500 - moveTimer) * 22 / 3000.
                    drawPiece(graphics, scratchPos[0], scratchPos[1] - (1500 - moveTimer) * 22 / 3000, selectedPiece);
                    break;
                case 5:
                    cellPosition(cursorCol, cursorRow);
                    // The high nibble of the dropped piece, its variant, selects the second impact
                    // sprite for variants 5 and up.
                    if (pendingMove >> 8 >> 4 >= 5) {
                        pieceSprites[1].paint(graphics, scratchPos[0], scratchPos[1]);
                        break;
                    }
                    pieceSprites[0].paint(graphics, scratchPos[0], scratchPos[1]);
                    break;
                case 11:
                    {
                        // With a source chosen, four bolts outline its 28 by 22 box, marked
                        // targets blink, and a bolt joins the cursor to the source when the cursor
                        // is on a valid target; the popup moves to their midpoint.
                        if (selectState == 1) {
                            cellPosition(selectedCells[0] % boardSize, selectedCells[0] / boardSize);
                            drawLightning(graphics, scratchPos[0] - 14, scratchPos[1] - 11, scratchPos[0] + 14, scratchPos[1] - 11);
                            drawLightning(graphics, scratchPos[0] + 14, scratchPos[1] + 11, scratchPos[0] - 14, scratchPos[1] + 11);
                            drawLightning(graphics, scratchPos[0] + 14, scratchPos[1] - 11, scratchPos[0] + 14, scratchPos[1] + 11);
                            drawLightning(graphics, scratchPos[0] - 14, scratchPos[1] + 11, scratchPos[0] - 14, scratchPos[1] - 11);
                            int fromX = scratchPos[0];
                            int fromY = scratchPos[1];
                            if (blink) {
                                for (int row = 0; row < boardSize; row++) {
                                    for (int col = 0; col < boardSize - row; col++) {
                                        cellPosition(col, row);
                                        if (marked[row * boardSize + col]) {
                                            drawPiece(graphics, scratchPos[0], scratchPos[1], 12);
                                        }
                                    }
                                }
                            }
                            if (marked[cursorRow * boardSize + cursorCol]) {
                                cellPosition(cursorCol, cursorRow);
                                popupX = fromX + scratchPos[0] >> 1;
                                popupY = fromY + scratchPos[1] >> 1;
                                if (scratchPos[0] != fromX || scratchPos[1] != fromY) {
                                    drawLightning(graphics, scratchPos[0], scratchPos[1], fromX, fromY);
                                }
                            }
                        }
                        if (selectState == 2) {
                            int firstRow = selectedCells[0] / boardSize;
                            int firstCol = selectedCells[0] - firstRow * boardSize;
                            int secondRow = selectedCells[1] / boardSize;
                            int secondCol = selectedCells[1] - secondRow * boardSize;
                            cellPosition(firstCol, firstRow);
                            int firstX = scratchPos[0];
                            int firstY = scratchPos[1];
                            cellPosition(secondCol, secondRow);
                            int secondX = scratchPos[0];
                            int secondY = scratchPos[1];
                            // With both cells occupied, the pieces turn about their midpoint, the
                            // angle reaching 128 at moveProgress 1000 in the units of cosAt and
                            // sineAt, whose results are scaled back by 10 bits. Into an empty
                            // target, the single piece slides straight across.
                            if (!reverseSwap) {
                                // Both pieces rotate around their midpoint
                                int angle = (moveProgress << 7) / 1000;
                                int midX = firstX + secondX >> 1;
                                int midY = firstY + secondY >> 1;
                                int firstDx = firstX - midX;
                                int firstDy = firstY - midY;
                                int secondDx = secondX - midX;
                                int secondDy = secondY - midY;
                                int rotatedFirstX = midX + (firstDx * GameScreen2.cosAt(angle) - firstDy * GameScreen2.sineAt(angle) >> 10);
                                int rotatedFirstY = midY + (firstDx * GameScreen2.sineAt(angle) + firstDy * GameScreen2.cosAt(angle) >> 10);
                                int rotatedSecondX = midX + (secondDx * GameScreen2.cosAt(angle) - secondDy * GameScreen2.sineAt(angle) >> 10);
                                int rotatedSecondY = midY + (secondDx * GameScreen2.sineAt(angle) + secondDy * GameScreen2.cosAt(angle) >> 10);
                                drawPiece(graphics, rotatedFirstX, rotatedFirstY, savedCells[0]);
                                drawPiece(graphics, rotatedSecondX, rotatedSecondY, savedCells[1]);
                                break;
                            }
                            drawPiece(graphics, firstX + moveProgress * (secondX - firstX) / 1000,
                                    firstY + moveProgress * (secondY - firstY) / 1000, savedCells[0]);
                            break;
                        }
                        // Otherwise the cursor glides from the previous cell, timed like the held
                        // piece of mode 1.
                        cellPosition(cursorCol, cursorRow);
                        int toX = scratchPos[0];
                        int toY = scratchPos[1];
                        cellPosition(prevCol, prevRow);
                        cursorSprite.paint(graphics, scratchPos[0] + (toX - scratchPos[0]) * slideProgress / 400,
                                scratchPos[1] + (toY - scratchPos[1]) * slideProgress / 400);
                        break;
                    }
                default:
                    break;
            }
            if (screenGroup() == 2) {
                if (popupTimer >= 1 && popupTimer < 1000) {
                    // The popup rises 22 px over its first second; the drawNumber call with null
                    // graphics is used only for its returned value, half of which centres the
                    // text.
                    int rise = -popupTimer * 22 / 1000;
                    GameScreen2.drawNumber(graphics, popupText, -1,
                            popupX - (GameScreen2.drawNumber(null, popupText, -1, 0, 0, 1) >> 1), popupY + rise, 1);
                }
                if (gameMode == 4) {
                    // The panel slides up from below the screen during the first 600 ms with an
                    // ease-out. Example: elapsed 300 gives ease 150, leaving the panel a quarter
                    // of the distance below panelTop.
                    int remaining = 600 - Math.min(elapsed, 600);
                    int ease = remaining * remaining / 600;
                    int bottom = screenHeight + 22;
                    int y = panelTop + (bottom - panelTop) * ease / 600;
                    drawArrows(graphics, y);
                    // The clip leaves room for the arrows, so slots scroll out of sight beneath
                    // them.
                    int arrowSpace = navButtons[0].getExtentX() + 8;
                    int clipLeft = arrowSpace + navButtons[0].getExtentX();
                    graphics.setClip(clipLeft, 0, screenWidth - (clipLeft << 1), screenHeight);
                    // Slots are 37 px apart and slideProgress holds 400 per slot, so the selected
                    // slot sits in the centre once the slide settles.
                    int scroll = slideProgress * 37 / 400;
                    int x = (screenWidth >> 1) - scroll;
                    for (int slot = 0; slot < slotOrder[currentLevel].length; slot++) {
                        byte piece = slotOrder[currentLevel][slot];
                        int pieceY = y;
                        if (slot == selectedIndex) {
                            pieceY -= 5;
                        }
                        // Strip icons use variant 1 of each piece.
                        drawPiece(graphics, x, pieceY, piece | 0x10);
                        if (slot == selectedIndex) {
                            cellSprites[10][0].paint(graphics, x, pieceY);
                        }
                        // Locked pieces get the lock marker; newly unlocked ones get the sprite of
                        // type 11.
                        if (unlockFlags[piece] == 0) {
                            markerSprite.paint(graphics, x, pieceY);
                        } else if (unlockFlags[piece] == 1) {
                            cellSprites[11][0].paint(graphics, x, pieceY);
                        }
                        x += 37;
                    }
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    y += 13;
                    // The label of the selected piece sits under the strip.
                    GameScreen2.drawLines(graphics, labelText[selectedSlot()], y, labelHeight(), GameScreen2.mainText);
                }
            }
        }
        GameScreen2.drawDialog(graphics);
    }

    /**
     * Rebuilds marked for selectedPiece: legal target cells for a normal piece, movable sources or
     * targets for the chosen source with the swap tool, and nothing for slot 8.
     */
    private static final void updateMarks() {
        if (gameMode == 4) {
            selectedPiece = selectedSlot();
        }
        int length = marked.length;
        while (--length >= 0) {
            marked[length] = false;
        }
        if (selectedPiece != 8) {
            byte[] cells = boardCells[currentLevel];
            int row = boardSize;
            while (--row >= 0) {
                int col = boardSize - row;
                cellLoop: while (--col >= 0) {
                    int cell = row * boardSize + col;
                    // Type 7 is the swap tool.
                    if (selectedPiece == 7) {
                        if (selectState == 1) {
                            marked[cell] = canSwap(selectedCells[0], row * boardSize + col);
                            continue;
                        }
                        // A source is movable if some other cell, empty or not, can trade places
                        // with it without leaving any piece short of links.
                        if (cells[cell] != 9) {
                            int otherRow = boardSize;
                            while (--otherRow >= 0) {
                                int otherCol = boardSize - otherRow;
                                while (--otherCol >= 0) {
                                    int other = otherRow * boardSize + otherCol;
                                    if (cell != other && canSwap(other, cell)) {
                                        marked[cell] = true;
                                        continue cellLoop;
                                    }
                                }
                            }
                        }
                        continue;
                    }
                    // Only unlocked pieces mark anything; canPlace does not check that the cell is
                    // empty, so occupied cells can be marked as well.
                    if (unlockFlags[selectedPiece & 0xf] != 0) {
                        marked[cell] = canPlace(col, row, selectedPiece);
                    }
                }
            }
        }
    }

    /**
     * Opens the text panel only when none is open and section lies past the last one opened, so
     * each section opens once per story; slideTimer -1000 starts the slide-in.
     */
    private static final void showSection(int section) {
        if (!slideDone && section > activeSection) {
            slideDone = true;
            slideTimer = -1000;
            activeSection = section;
        }
    }

    public static final void updateScreenSize() {
        screenWidth = GameUi.getWidth();
        screenHeight = GameUi.getHeight();
    }

    public static final void loadButtons() {
        navButtons = new AnimatedSprite[] { GameScreen2.createSprite(655399), GameScreen2.createSprite(655402) };
    }

    /**
     * Returns false for modes 0, 4, 6, 9, 11 and 15 and true for the other modes up to 15.
     */
    public static final boolean isBusy() {
        if (gameMode != 3 && gameMode != 5 && gameMode != 8 && gameMode != 12 && gameMode != 13 && gameMode != 1
                && gameMode != 2 && gameMode != 3 && gameMode != 7 && gameMode != 10 && gameMode != 14) {
            return false;
        }
        return true;
    }

    /**
     * An interrupted load restarts from step 0; otherwise the screen buffers are prepared again
     * and the soft keys reset.
     */
    public static final void suspend() {
        if (stageTimer < 100) {
            stageTimer = 0;
            return;
        }
        DCTriangle.playMusic(-1, 1);
        GameScreen2.prepareBuffers(false);
        updateSoftKeys();
    }

    /**
     * Height of the tallest wrapped label, so the panel keeps one size for every piece.
     */
    private static final int labelHeight() {
        int height = 0;
        int length = labelText.length;
        while (--length >= 0) {
            height = Math.max(labelText[length].length * GameScreen2.mainText.getHeight(), height);
        }
        return height;
    }

    /**
     * Ends a swap: the source piece lands on the target, and unless reverseSwap the target piece
     * lands on the source; keyPressed already traded the values when the target was chosen.
     */
    public static final void applySwap() {
        byte[] cells = boardCells[currentLevel];
        cells[selectedCells[1]] = savedCells[0];
        if (!reverseSwap) {
            cells[selectedCells[0]] = savedCells[1];
        }
    }

    /**
     * Index of the highest threshold that totalScore reaches, or -1 until all three levels are
     * open. Example: a total of 11000 passes 0, 9300 and 10400, giving 2.
     */
    private static final int rank() {
        if (unlockedLevels < 3) {
            return -1;
        }
        int found = 0;
        for (int index = 0; index < scoreThresholds.length; index += 2) {
            if (totalScore() >= scoreThresholds[index + 1]) {
                found = index;
            }
        }
        return found / 2;
    }

    /**
     * Advances one frame by delta ms. During loading it performs one load step per call;
     * afterwards it runs layout, dialogs, timers and the logic of the current mode.
     */
    public static final void update(int delta) {
        if (stageTimer < 100) {
            // Resources are loaded in steps of 10 until the timer reaches 100
            loading = true;
            GameBase.freeMemory();
            updateScreenSize();
            // Step 10 clears the soft keys and the previous screen's resources before the new ones
            // load.
            if (stageTimer == 10) {
                updateSoftKeys();
                DCTriangle.playMusic(-1, 1);
                unload();
                GameScreen2.unload();
            } else if (screenGroup() == 0) {
                if (stageTimer == 20) {
                    backdropSprites[0] = GameScreen2.createSpriteFromId(524415);
                    backdropSprites[1] = GameScreen2.createSpriteFromId(589824);
                    backdropSprites[0].setFrame(0, false);
                    backdropSprites[1].setFrame(0, false);
                    pageScroll = 0;
                    activeSection = -1;
                    stageThresholds = new int[2];
                    int[] first = backdropSprites[1].getCachedEntry(0);
                    // pageScroll at which cached point 0 of the backdrop reaches mid-screen under
                    // paint's scroll formula; the scroll halts there for section 0, and the next
                    // value does the same for point 1.
                    stageThresholds[0] = 17000 * (backdropSprites[1].getOriginX() + first[0] - (screenWidth >> 1))
                            / (backdropSprites[1].getExtentX() - screenWidth);
                    int[] second = backdropSprites[1].getCachedEntry(1);
                    stageThresholds[1] = 17000 * (backdropSprites[1].getOriginX() + second[0] - (screenWidth >> 1))
                            / (backdropSprites[1].getExtentX() - screenWidth);
                    // The map sprites are loaded here as well, because mode 6 shows the map first.
                    if (!saveLoaded) {
                        loadMap();
                    }
                } else if (stageTimer == 30) {
                    pageThresholds = new int[2];
                    (pageSprite = GameScreen2.createSpriteFromId(655380)).setFrame(0, false);
                    stripSprite = GameScreen2.createSpriteFromId(655394);
                    tileSprite = GameScreen2.createSpriteFromId(655396);
                    ribbonSprite = GameScreen2.createSpriteFromId(655398);
                    int[] first = pageSprite.getCachedEntry(0);
                    pageThresholds[0] = 12000 * (pageSprite.getOriginX() + first[0] - (screenWidth >> 1))
                            / (pageSprite.getExtentX() - screenWidth);
                    int[] second = pageSprite.getCachedEntry(1);
                    pageThresholds[1] = 12000 * (pageSprite.getOriginX() + second[0] - (screenWidth >> 1))
                            / (pageSprite.getExtentX() - screenWidth);
                    pageHeight = 3 * GameScreen2.mainText.getHeight();
                }
            } else if (screenGroup() == 1) {
                if (stageTimer != 50) {
                    if (stageTimer == 60) {
                        if (gameMode == 0) {
                            // Lock overlays for levels 1 and 2 are loaded only while those levels
                            // are locked; drawTiles picks index level * 2 + locked.
                            sideSprites = new AnimatedSprite[] { GameScreen2.createSpriteFromId(393231), null, GameScreen2.createSpriteFromId(393230),
                                    unlockedLevels < 1 ? GameScreen2.createSpriteFromId(393235) : null, GameScreen2.createSpriteFromId(393228),
                                    unlockedLevels < 2 ? GameScreen2.createSpriteFromId(393232) : null };
                        }
                    } else if (stageTimer == 70 && gameMode == 7) {
                        timerSprite = GameScreen2.createSpriteFromId(393236);
                    }
                }
            } else {
                // slots[length - 3] is the highest piece of the level because every row ends with
                // 7 and 8; sprites for pieces above it are not loaded.
                byte[] slots = slotOrder[currentLevel];
                byte lastPiece = slots[slots.length - 3];
                if (stageTimer == 20) {
                    cellSprites = new AnimatedSprite[levelTileIds.length][0];
                    for (int type = 0; type < levelTileIds.length; type++) {
                        // Types past lastPiece up to 6 get empty arrays, while 7 and up, the tools
                        // and markers, are loaded on every board. Example: level 0 loads types 0
                        // to 2 and 7 to 12.
                        if (type <= lastPiece || type > 6) {
                            cellSprites[type] = new AnimatedSprite[levelTileIds[type].length];
                            for (int frame = 0; frame < levelTileIds[type].length; frame++) {
                                cellSprites[type][frame] = GameScreen2.createSpriteFromId(levelTileIds[type][frame]);
                            }
                        }
                    }
                } else if (stageTimer == 30) {
                    cursorSprite = GameScreen2.createSpriteFromId(458762);
                    backImage = AnimatedSprite.loadImage(458797);
                    bonusSprite = GameScreen2.createSpriteFromId(655482);
                } else if (stageTimer == 40) {
                    int[] ids = { 524378, 524379, 524380, 524381, 524382, 524383, 524384, -1, -1, 524413 };
                    levelSprites = new AnimatedSprite[10];
                    for (int index = 0; index < 10; index++) {
                        if (ids[index] != -1 && (index <= lastPiece || index > 6)) {
                            levelSprites[index] = GameScreen2.createSpriteFromId(ids[index]);
                        }
                    }
                } else if (stageTimer == 50) {
                    if (gameMode == 10) {
                        bonusEffect = GameScreen2.createSpriteFromId(655420);
                        // Starts just off the left edge, in 1/256 px.
                        bonusEffect.posX = -bonusEffect.getExtentX() + bonusEffect.getOriginX() << 8;
                    } else {
                        bonusEffect = new AnimatedSprite();
                        // A blank sprite with posX Integer.MAX_VALUE stands for no effect; paint
                        // and update test for that value.
                        bonusEffect.posX = Integer.MAX_VALUE;
                    }
                } else if (stageTimer == 60) {
                    int[] ids = { 655405, 655407, 655411, 655412, 655413, 655414, 655415, 655416 };
                    pieceImages = new AnimatedSprite[10];
                    for (int index = 0; index < 8; index++) {
                        if (index <= lastPiece || index > 6) {
                            pieceImages[index] = GameScreen2.createSpriteFromId(ids[index]);
                        }
                    }
                    // Entries 8 and 9 reuse image 7.
                    pieceImages[8] = pieceImages[7];
                    pieceImages[9] = pieceImages[7];
                } else if (stageTimer == 70) {
                    int[] ids = { 655417, 655419, 655418 };
                    boardSprite = GameScreen2.createSpriteFromId(ids[currentLevel]);
                } else if (stageTimer == 80) {
                    pieceSprites = new AnimatedSprite[] { GameScreen2.createSpriteFromId(393301), GameScreen2.createSpriteFromId(393295) };
                    pieceSprites[1].setFrame(0, false);
                    // Advanced far ahead so that it starts in its end state until mode 2 resets it
                    // to frame 0.
                    pieceSprites[1].advance(65535);
                }
            }
            // Step 90 loads the HUD and wraps the texts for whichever group is loading.
            if (stageTimer == 90) {
                if (gameMode != 7) {
                    boolean board = screenGroup() == 2;
                    // Board-only HUD parts stay null elsewhere; drawScoreBar reads them only on
                    // the board.
                    hudSprites = new AnimatedSprite[] { board ? GameScreen2.createSpriteFromId(655423) : null,
                            board ? GameScreen2.createSpriteFromId(655425) : null, GameScreen2.loadSprite(new int[] { 655428, 655430 }),
                            board ? GameScreen2.createSpriteFromId(655431) : null, GameScreen2.createSpriteFromId(655432),
                            board ? GameScreen2.createSpriteFromId(655434) : null, GameScreen2.createSpriteFromId(655436) };
                    markerSprite = GameScreen2.createSpriteFromId(393294);
                }
                // The arrows rest on their last frame until a key press replays them from frame 0.
                navButtons[0].looping = false;
                navButtons[0].setElement(navButtons[0].getElementCount() - 1);
                navButtons[1].looping = false;
                navButtons[1].setElement(navButtons[1].getElementCount() - 1);
                recalcScores();
                // The text is narrower than the screen by 16 px and four arrow widths, so it fits
                // between the arrows.
                int arrowsWidth = screenWidth - 16 - (navButtons[0].getExtentX() << 1);
                int textWidth = arrowsWidth - (navButtons[0].getExtentX() << 1);
                if (screenGroup() == 1) {
                    if (gameMode != 7) {
                        int[] ids = { 120, 121, 122 };
                        hintText = new String[3][];
                        for (int index = 0; index < 3; index++) {
                            hintText[index] = Form.wrapText(GameUi.getText(ids[index]), GameScreen2.mainText, textWidth);
                        }
                    }
                } else if (screenGroup() == 0) {
                    pageText = new String[menuIds.length][];
                    pageLineMax = new int[pageText.length];
                    for (int page = 0; page < pageText.length; page++) {
                        pageText[page] = Form.wrapText(GameUi.getText(menuIds[page]), GameScreen2.mainText, screenWidth - 8);
                        for (int line = 0; line < pageText[page].length; line++) {
                            pageLineMax[page] = Math.max(pageLineMax[page], pageText[page][line].length());
                        }
                    }
                } else {
                    int[] ids = { 123, 124, 125, 126, 127, 128, 129, 34, 35 };
                    labelText = new String[ids.length][];
                    for (int index = 0; index < ids.length; index++) {
                        String text = GameUi.getText(ids[index]);
                        if (index <= 6) {
                            // The cost shown is the per-size value of the piece, where
                            // GameScreen2.levelPar holds it scaled by 768.
                            int cost = GameScreen2.levelPar[index + 38] / 768;
                            text = GameUi.format(text, new String[] { Integer.toString(cost) });
                        }
                        labelText[index] = Form.wrapText(text, GameScreen2.mainText, textWidth);
                    }
                }
            }
            // Final step: collect garbage, reset keys, drop the CRC table, prepare buffers and run
            // setMode again, so the mode starts with its resources in place.
            if ((stageTimer += 10) == 100) {
                System.gc();
                GameUi.resetKeys();
                AnimatedSprite.crcTable = null;
                GameScreen2.prepareBuffers(false);
                setMode(gameMode);
                DCTriangle.resetTimer();
                loading = false;
            }
            return;
        }
        loading = false;
        totalTime += delta;
        if (screenGroup() == 2) {
            // The panel fits the tallest label and the board sits midway between the 52 px header
            // and the panel. Example: height 320, labels 45 px and soft keys 20 px give panelTop
            // 231, boardTop 141, and then panelTop 242.
            int panelHeight = 24 + labelHeight() + GameUi.getSoftKeyHeight();
            panelTop = screenHeight - panelHeight;
            boardTop = 52 + (panelTop - 52 >> 1);
            panelTop += 11;
        }
        if (gameMode == 6 || gameMode == 15 || gameMode == 14) {
            warmupTimer += DCTriangle.frameDelta;
        }
        GameScreen2.messageTimer = Math.max(0, GameScreen2.messageTimer - delta);
        // While a dialog is opening, open or closing, the game logic pauses; mode 1 with tip 3
        // pending keeps running so its blinking bar stays live.
        if (GameScreen2.transition != 0) {
            GameScreen2.updateDialog(delta);
            GameScreen2.messageTimer = 0;
            if (gameMode != 1 || tokenStates[3] != 1) {
                return;
            }
            GameScreen2.redraw = true;
        }
        GameScreen2.totalTime += DCTriangle.frameDelta;
        if (gameMode != 7) {
            GameScreen2.updateSprites(navButtons, delta);
        }
        int newRank;
        // A rank above highestStage is announced once, and the frame ends there.
        if (unlockedLevels >= 3 && (gameMode == 4 || gameMode == 0) && (newRank = rank()) > highestStage) {
            highestStage = newRank;
            DCTriangle.finishRound(5, 0);
            GameScreen2.showDialog(null, scoreThresholds[highestStage << 1], null, 2);
            return;
        }
        if (gameMode == 4) {
            // The strip moves at delta times the number of slots jumped, so any jump takes about
            // 400 ms. Example: wrapping from slot 0 to 4 covers 1600 at 4 * delta.
            int target = selectedIndex * 400;
            int step = delta * Math.abs(selectedIndex - prevIndex);
            if (target < slideProgress) {
                slideProgress = Math.max(slideProgress - step, target);
            } else {
                slideProgress = Math.min(slideProgress + step, target);
            }
        } else {
            slideProgress = Math.min(slideProgress + delta, 400);
        }
        cameraZoom = Math.min(cameraZoom + delta, 1000);
        elapsed += delta;
        if (screenGroup() == 2) {
            for (int type = 0; type < 9; type++) {
                GameScreen2.updateSprites(cellSprites[type], delta);
            }
            if (popupTimer >= 1) {
                popupTimer += delta;
            }
            GameScreen2.updateSprites(pieceImages, delta);
        }
        switch (gameMode) {
            case 0:
                // queueTip keeps returning true until takeTip marks the tip as shown when its
                // dialog closes.
                if (queueTip(5)) {
                    GameScreen2.showDialog(null, 54, null, 2);
                    break;
                }
                GameScreen2.updateSprites(sideSprites, delta);
                break;
            case 1:
                if (queueTip(2)) {
                    GameScreen2.showDialog(null, 51, null, 2);
                    break;
                }
                if (queueTip(3)) {
                    GameScreen2.showDialog(null, 52, null, 2);
                    break;
                }
                if ((selectedPiece & 0xf) != 0 && queueTip(9)) {
                    GameScreen2.showDialog(cellSprites[12][0], 106, null, 2);
                }
                break;
            case 2:
                // After 1500 ms the drop lands: the packed piece and cell are written, the scores
                // recomputed and the gain shown as a popup before mode 5 counts it.
                if ((moveTimer += delta) > 1500) {
                    int cell = pendingMove & 0xff;
                    boardCells[currentLevel][cell] = (byte) (pendingMove >> 8);
                    boardValues[currentLevel][cell] = (short) pendingPiece;
                    moveTimer = 0;
                    recalcScores();
                    // The first piece that lands unlocks the swap tool as new.
                    if (unlockFlags[7] == 0) {
                        unlockFlags[7] = 1;
                    }
                    popupText = levelScores[currentLevel] - targetScore;
                    pieceSprites[1].setFrame(0, false);
                    setMode(5);
                    popupTimer = 1;
                }
                break;
            case 3:
                GameScreen2.showDialog(null, 57, null, 2);
                break;
            case 4:
                // If the level score differs from the displayed one, mode 5 counts it first.
                if (targetScore != levelScores[currentLevel]) {
                    setMode(5);
                    break;
                }
                if (unlockFlags[1] == 1 && queueTip(0)) {
                    GameScreen2.showDialog(bonusSprite, 47, null, 2);
                    break;
                }
                if (unlockFlags[2] == 1 && queueTip(10)) {
                    GameScreen2.showDialog(null, 105, null, 2);
                    break;
                }
                if (currentLevel == 2 && queueTip(11)) {
                    GameScreen2.showDialog(null, 56, null, 2);
                    break;
                }
                selectedPiece = selectedSlot();
                break;
            case 5:
                GameScreen2.updateSprites(pieceSprites, delta);
                // While the marker sprite loops, the bar counts. Once it is switched to frame 1 at
                // a node, the branch below waits for that animation to finish.
                if (hudSprites[2].isLooping()) {
                    // Count the displayed score towards the real one
                    int step = Math.max(1, delta / 3);
                    // Example: delta 30 moves the bar 10 points per frame.
                    if (DCTriangle.cheatUnlocked) {
                        step *= 20;
                    }
                    // Counting down does not stop at nodes.
                    if (targetScore > levelScores[currentLevel]) {
                        targetScore = Math.max(targetScore - step, levelScores[currentLevel]);
                        break;
                    }
                    targetScore = Math.min(targetScore + step, levelScores[currentLevel]);
                    int nextScore = nextNodeScore();
                    // Counting up halts at the next node and starts the marker animation.
                    if (targetScore >= nextScore) {
                        targetScore = nextScore;
                        hudSprites[2].setFrame(1, false);
                        break;
                    }
                    if (targetScore == levelScores[currentLevel]) {
                        boolean complete = completion(currentLevel) == 100;
                        // The level advances only when its board is full, the goal is reached and
                        // it is the newest open level; with the cheat, level 2 also advances once
                        // all three boards are full.
                        boolean advance = complete && targetScore >= goalScore() && unlockedLevels == currentLevel;
                        if (DCTriangle.cheatUnlocked) {
                            advance |= unlockedLevels == 2 && completion(0) == 100 && completion(1) == 100
                                    && completion(2) == 100;
                        }
                        // Passing the third level, unlockedLevels 3, starts the ending story with
                        // the page scroll reset and activeSection 1, so only sections 2 and 3 open
                        // in it.
                        if (advance && ++unlockedLevels == 3) {
                            slideDone = false;
                            pageScroll = 0;
                            slideTimer = -1000;
                            activeSection = 1;
                            setMode(14);
                        }
                        DCTriangle.finishRound(5, 0);
                        GameScreen2.redraw = true;
                        // A full board either offers the next level in mode 9 or shows message 46,
                        // unless autoFilled is set, meaning the board was already full before this
                        // drop or was filled by the cheat.
                        if (complete) {
                            if (advance && unlockedLevels < 3) {
                                setMode(9);
                            } else if (!autoFilled && unlockedLevels < 3) {
                                GameScreen2.showDialog(null, 46, null, 1);
                                setMode(4);
                            }
                        }
                        // Any outcome that left the mode at 5 returns to selection.
                        if (gameMode == 5) {
                            setMode(4);
                        }
                    }
                    break;
                }
                // Once the marker and impact animations are done, the node is consumed: it is
                // marked visited and then handled by its type field.
                if (hudSprites[2].isFinished() && pieceSprites[1].isFinished()) {
                    hudSprites[2].setFrame(0, true);
                    int node = nextNode();
                    unlockIndex = node;
                    visited[currentLevel][node / 4] = true;
                    int type = nodeTable[currentLevel][node + 1];
                    int value = nodeTable[currentLevel][node + 2];
                    // Goal node: with a full board the counting goes on, otherwise mode 3 shows
                    // message 57.
                    if (type == 2) {
                        if (completion(currentLevel) == 100) {
                            setMode(5);
                            break;
                        }
                        setMode(3);
                        break;
                    }
                    // Reveal node: its value is the map cell to uncover in mode 7.
                    if (type == 1) {
                        targetCell = value;
                        holdTime = 0;
                        setMode(7);
                        break;
                    }
                    // Piece node: the piece is unlocked as new and preselected; selectedIndex =
                    // value works because every slotOrder row starts 0, 1, 2 and so on, so slot
                    // index equals piece number for these pieces.
                    unlockFlags[value] = 1;
                    selectedIndex = value;
                    selectedPiece = selectedSlot();
                    setMode(13);
                }
                break;
            case 6:
            case 14:
                {
                    int step = delta;
                    // Before stage 2, mode 6 only shows the two intro dialogs; keyPressed advances
                    // introStage as each one closes.
                    if (introStage != 2 && gameMode != 14) {
                        if (introStage == 0) {
                            GameScreen2.showDialog(null, 111, null, 2);
                            break;
                        }
                        if (introStage == 1) {
                            GameScreen2.showDialog(null, 112, null, 2);
                        }
                        break;
                    }
                    // With no panel open the page scrolls; while one is open, the panel clock runs
                    // instead.
                    if (!slideDone) {
                        slideTimer -= step;
                        // Mode 6: the overlay animation restarts whenever the backdrop moves on to
                        // its next element.
                        if (gameMode == 6) {
                            lastCount = backdropSprites[1].getElementIndex();
                            pageScroll += step;
                            backdropSprites[1].advance(step);
                            backdropSprites[0].advance(step);
                            if (lastCount != backdropSprites[1].getElementIndex()) {
                                backdropSprites[0].setFrame(0, false);
                            }
                            // The scroll is held at each threshold until the backdrop animation
                            // reaches element 18 or 50 and the matching section has opened.
                            if (backdropSprites[0].getElementIndex() < 18 && pageScroll >= stageThresholds[0] && activeSection < 0) {
                                pageScroll = stageThresholds[0];
                            }
                            if (backdropSprites[0].getElementIndex() < 50 && pageScroll >= stageThresholds[1] && activeSection < 1) {
                                pageScroll = stageThresholds[1];
                            }
                            if (pageScroll >= stageThresholds[0] && backdropSprites[1].getElementIndex() >= 18) {
                                showSection(0);
                            }
                            if (pageScroll >= stageThresholds[1] && backdropSprites[1].getElementIndex() >= 50) {
                                showSection(1);
                            }
                            // Past 17000 the intro ends and mode 15 begins.
                            if (pageScroll >= 17000) {
                                introStage = 3;
                                setMode(15);
                            }
                            break;
                        }
                        // Mode 14 follows the same pattern with the page sprite, elements 42 and
                        // 60 and sections 2 and 3, and at 12000 moves on to the results in mode 8.
                        pageScroll += step;
                        if (pageSprite.getElementIndex() < 42 && pageScroll >= pageThresholds[0] && activeSection < 2) {
                            pageScroll = pageThresholds[0];
                        }
                        if (pageSprite.getElementIndex() < 60 && pageScroll >= pageThresholds[1] && activeSection < 3) {
                            pageScroll = pageThresholds[1];
                        }
                        pageSprite.advance(step);
                        if (pageScroll >= pageThresholds[0] && pageSprite.getElementIndex() >= 42) {
                            showSection(2);
                        }
                        if (pageScroll >= pageThresholds[1] && pageSprite.getElementIndex() >= 60) {
                            showSection(3);
                        }
                        if (pageScroll >= 12000) {
                            setMode(8);
                        }
                        break;
                    }
                    slideTimer += step;
                    ribbonSprite.advance(step);
                    // After 3000 ms per line the panel closes. slideTimer restarts at 0 and the
                    // scroll branch counts it down again, so the panel slides out over 1000 ms.
                    if (slideTimer > 3000 * pageText[activeSection].length) {
                        slideDone = false;
                        slideTimer = 0;
                    }
                    break;
                }
            case 7:
                if (queueTip(5)) {
                    GameScreen2.showDialog(null, 54, null, 2);
                    break;
                }
                timerSprite.advance(delta);
                // Five seconds into the reveal, the node's message, its fourth field, is shown.
                if ((holdTime += delta) >= 5000) {
                    int[] nodes = nodeTable[currentLevel];
                    GameScreen2.showDialog(null, nodes[unlockIndex + 3], null, 2);
                }
                break;
            case 8:
                {
                    highestStage = rank();
                    int title = scoreThresholds[highestStage << 1];
                    // Play time is split into minutes and two second digits. Example: 754 s gives
                    // 12, 3 and 4.
                    int seconds = GameScreen2.totalTime / 1000;
                    GameScreen2.showDialogAt(null, title, 93,
                            new String[] { Integer.toString(totalScore()), Integer.toString(GameScreen2.bestComboTotal),
                                    Integer.toString(GameScreen2.hitTotals[0]), Integer.toString(GameScreen2.hitTotals[1]),
                                    Integer.toString(GameScreen2.hitTotals[2]), Integer.toString(seconds / 60),
                                    Integer.toString(seconds % 60 / 10), Integer.toString(seconds % 10) }, 2);
                    break;
                }
            case 9:
                GameScreen2.showDialog(null, 55, null, 2);
                GameScreen2.setDialogAction(65541);
                break;
            case 11:
                // Only the animating state advances; after 1000 ms the swap is written and
                // selection resumes.
                if (selectState == 2 && (moveProgress += delta) > 1000) {
                    applySwap();
                    setMode(4);
                }
                break;
            case 12:
                if (tileSprites[17] != null) {
                    GameScreen2.showDialog(tileSprites[17], 70, null, 2);
                    break;
                }
                GameScreen2.showDialog(null, 70, null, 2);
                break;
            case 13:
                {
                    int[] nodes = nodeTable[currentLevel];
                    GameScreen2.showDialog(pieceImages[nodes[unlockIndex + 2]], 43, null, 2);
                    GameScreen2.setDialogAction(65541);
                    break;
                }
            case 15:
                // At 4000 ms the intro tip is shown once and elapsed is set back to 4000, so
                // placement begins 4000 ms after that point; a fire press adds 4000 to skip ahead.
                if (elapsed >= 4000 && introStage == 3) {
                    queueTip(5);
                    GameScreen2.showDialog(null, 54, null, 2);
                    elapsed = 4000;
                    introStage = 4;
                    break;
                }
                if (elapsed >= 8000) {
                    startPlacement();
                }
                break;
            default:
                break;
        }
        if (screenGroup() == 2) {
            int length = levelTileIds.length;
            while (--length >= 0) {
                GameScreen2.updateSprites(cellSprites[length], delta);
            }
            GameScreen2.updateSprites(hudSprites, delta);
            // The bonus slides in until the middle of the screen, then waits
            int stopX = screenWidth << 7;
            // posX grows by delta * 8 in 1/256 px, about 31 px per second, until it crosses half
            // the screen; the crossing test fires only on the frame that crosses.
            if (bonusEffect.state == 0) {
                if (bonusEffect.posX != Integer.MAX_VALUE) {
                    bonusEffect.advance(delta);
                    int oldX = bonusEffect.posX;
                    bonusEffect.posX += delta << 3;
                    if (bonusEffect.posX >= stopX && oldX < stopX) {
                        bonusEffect.posX = stopX;
                        bonusEffect.state = 1;
                    }
                    return;
                }
            } else {
                // After waiting 1000 ms the effect moves one unit past the stop, so the crossing
                // test cannot fire again, and placement starts.
                bonusEffect.timer += delta;
                if (bonusEffect.timer >= 1000) {
                    bonusEffect.posX++;
                    bonusEffect.state = 0;
                    setMode(1);
                }
            }
            return;
        }
        // Away from the board, only the map clock and the map sprites advance.
        scrollTime += delta;
        GameScreen2.updateSprites(tileSprites, delta);
    }

    // Swaps two cells for a moment and checks that every piece still has enough links
    private static boolean canSwap(int from, int to) {
        // The cells are swapped in place and restored before returning, so callers see the board
        // unchanged.
        boolean valid = false;
        if (from != to) {
            byte[] cells = boardCells[currentLevel];
            byte first = cells[from];
            byte second = cells[to];
            cells[from] = second;
            cells[to] = first;
            valid = true;
            int row = boardSize;
            rowLoop: while (--row >= 0) {
                int col = boardSize - row;
                int needed;
                // Empty cells and cells with enough links are skipped, and the first piece short
                // of links ends the check as invalid. Example: a type 3 piece with two linking
                // neighbours fails.
                do {
                    if (--col < 0) {
                        continue rowLoop;
                    }
                } while ((needed = cells[row * boardSize + col] & 0xf) == 9 || neighbourLinks(col, row) >= needed);
                valid = false;
                break;
            }
            cells[from] = first;
            cells[to] = second;
            return valid;
        }
        return valid;
    }

    /**
     * Clears tips, deletes the stored record and rebuilds a fresh game through load.
     */
    public static final void resetProgress() {
        tokenStates = new byte[13];
        GameUi.writeRecord("pm", null);
        load();
    }

    /**
     * Loads the map layout read by spriteX and spriteY, the cloud sprite and every map tile
     * sprite.
     */
    public static final void loadMap() {
        spriteData = GameUi.getData(720927);
        cloudSprite = GameScreen2.getOrCreateSprite(131093, false);
        for (int index = 0; index < levelIds.length; index++) {
            tileSprites[index] = GameScreen2.getOrCreateSprite(levelIds[index], false);
        }
    }

    public static final void unload() {
        if (stageTimer >= 100) {
            stageTimer = 0;
        }
        labelText = null;
        hintText = null;
        backImage = null;
    }

    /**
     * Marks the highest-numbered pending tip as shown and returns its index, or -1; keyPressed
     * calls it when a dialog closes, whichever tip that dialog showed.
     */
    public static final int takeTip() {
        int index = 13;
        while (--index >= 0) {
            if (tokenStates[index] == 1) {
                tokenStates[index] = 2;
                return index;
            }
        }
        return -1;
    }

    /**
     * Handles a key; kind 0 reads a game action and kind 3 a soft key or command. Keys are ignored
     * while loading.
     */
    public static final void keyPressed(int key, int type) {
        if (stageTimer >= 100) {
            int action = GameUi.getKeyChar(key);
            boolean fire = type == 0 && action == 53;
            boolean back = false;
            if (type == 3) {
                // Key 13 of kind 3 leaves to menu 3.
                if (key == 13) {
                    GameScreen2.redraw = true;
                    DCTriangle.goToMenu(3);
                    return;
                }
                int softKey = GameUi.softKeyAt(key);
                // Soft key 0 acts as fire and soft key 2 as back.
                fire |= softKey == 0;
                back = softKey == 2;
            }
            // With DCTriangle.cheatUnlocked, one action on the board hands out a random-size piece
            // of the selected slot and another fills the whole board with the level's highest
            // piece; off the board the second action opens every node, piece and level.
            if (DCTriangle.cheatUnlocked && type == 0) {
                if (screenGroup() == 2) {
                    if (action == 35) {
                        int slot;
                        if ((slot = selectedSlot()) <= 6) {
                            int size = GameScreen2.nextRandom(6);
                            // The value grows with size, as levelPar holds 768 times the per-size
                            // value. Example: size 6 gives 6 * par / 768 = par >> 7, the value the
                            // board fill below uses.
                            pendingPiece = size * GameScreen2.levelPar[slot + 38] / 768;
                            selectedPiece = slot | size << 4;
                            setMode(1);
                        }
                    } else if (action == 42) {
                        byte[] slots = slotOrder[currentLevel];
                        byte lastPiece = slots[slots.length - 3];
                        int row = boardSize;
                        while (--row >= 0) {
                            int col = boardSize - row;
                            while (--col >= 0) {
                                // 0x60 puts variant 6 in the high nibble.
                                boardCells[currentLevel][row * boardSize + col] = (byte) (0x60 | lastPiece);
                                boardValues[currentLevel][row * boardSize + col] = (short) (GameScreen2.levelPar[lastPiece + 38] >> 7);
                            }
                        }
                        autoFilled = true;
                        GameScreen2.redraw = true;
                        recalcScores();
                        setMode(5);
                    }
                } else if (action == 42) {
                    int level = visited.length;
                    while (--level >= 0) {
                        int node = visited[level].length;
                        while (--node >= 0) {
                            visited[level][node] = true;
                        }
                    }
                    unlockedLevels = 2;
                    int piece = unlockFlags.length;
                    while (--piece >= 0) {
                        unlockFlags[piece] = 2;
                    }
                    saveLoaded = true;
                }
            }
            // While a dialog is fully open the key goes to it, and fire or back closes it and
            // moves the mode on; during a transition, fire calls updateDialog with 500 instead.
            if (GameScreen2.transition != 0) {
                if (GameScreen2.transition == 500) {
                    GameScreen2.dialog.keyEvent(key, type);
                    if (fire || back) {
                        int tip = takeTip();
                        GameScreen2.closeDialog();
                        if (gameMode == 8) {
                            setMode(12);
                        } else {
                            if (gameMode != 9) {
                                if (gameMode == 6) {
                                    if (introStage == 0) {
                                        introStage = 1;
                                        updateSoftKeys();
                                        return;
                                    }
                                    if (introStage == 1) {
                                        introStage = 2;
                                        updateSoftKeys();
                                        return;
                                    }
                                } else {
                                    if (gameMode == 13) {
                                        GameScreen2.messageTimer = 0;
                                        setMode(5);
                                        return;
                                    }
                                    if (gameMode == 7) {
                                        if (tip == -1) {
                                            GameScreen2.messageTimer = 0;
                                            popupTimer = 0;
                                            setMode(5);
                                            return;
                                        }
                                        updateSoftKeys();
                                        return;
                                    }
                                    if (gameMode == 12) {
                                        if (fire) {
                                            setMode(0);
                                            return;
                                        }
                                        gameMode = 4;
                                        DCTriangle.goToMenu(3);
                                        return;
                                    }
                                    if (gameMode == 3) {
                                        setMode(5);
                                        return;
                                    }
                                    // Other modes run their update once with no time passed, so
                                    // they react to the closed dialog.
                                    update(0);
                                    updateSoftKeys();
                                }
                                return;
                            }
                            // Mode 9 moves on to the next level on the map.
                            currentLevel++;
                            setMode(0);
                        }
                    }
                } else if (fire) {
                    GameScreen2.updateDialog(500);
                    return;
                }
            } else if (gameMode == 7) {
                if (fire) {
                    holdTime = 65535;
                    return;
                }
            } else if (gameMode == 14) {
                if (fire) {
                    // An open panel is closed first; otherwise fire jumps to the next hold point
                    // and its sprite element, or past the last one ends the story.
                    if (slideDone) {
                        slideTimer = 0;
                        slideDone = false;
                        return;
                    }
                    if (pageScroll >= pageThresholds[0] && pageSprite.getElementIndex() >= 42) {
                        if (pageScroll >= pageThresholds[1] && pageSprite.getElementIndex() >= 60) {
                            setMode(8);
                            return;
                        }
                        pageSprite.setElement(60);
                        pageScroll = pageThresholds[1];
                        return;
                    }
                    pageSprite.setElement(42);
                    pageScroll = pageThresholds[0];
                    return;
                }
            } else if (gameMode == 15) {
                if (fire) {
                    elapsed += 4000;
                    return;
                }
            } else if (gameMode != 1 && gameMode != 11) {
                if (gameMode == 0) {
                    if (fire) {
                        // Entering an open level starts the strip at the first slot, with the bar
                        // showing the stored score.
                        if (unlockedLevels >= currentLevel) {
                            targetScore = levelScores[currentLevel];
                            selectedIndex = 0;
                            selectedPiece = selectedSlot();
                            slideProgress = 400 * selectedIndex;
                            cursorCol = 0;
                            cursorRow = 0;
                            popupTimer = 0;
                            setMode(4);
                            return;
                        }
                        GameScreen2.showDialog(null, 41, null, 0);
                        return;
                    }
                    if (type == 0) {
                        int oldLevel = currentLevel;
                        // Left adds 2, which the modulo turns into one step back; the pan restarts
                        // from the old level.
                        if (action == 52) {
                            currentLevel += 2;
                            navButtons[0].setFrame(0, false);
                        } else if (action == 54) {
                            currentLevel++;
                            navButtons[1].setFrame(0, false);
                        }
                        if (oldLevel != currentLevel) {
                            previousLevel = oldLevel;
                            currentLevel %= 3;
                            cameraZoom = 0;
                            GameScreen2.redraw = true;
                        }
                        return;
                    }
                } else if (gameMode == 6) {
                    if (fire) {
                        if (slideDone) {
                            slideTimer = 0;
                            slideDone = false;
                            return;
                        }
                        if (pageScroll >= stageThresholds[0] && backdropSprites[1].getElementIndex() >= 18) {
                            if (pageScroll >= stageThresholds[1] && backdropSprites[1].getElementIndex() >= 50) {
                                pageScroll = 17000;
                                return;
                            }
                            backdropSprites[1].setElement(50);
                            pageScroll = stageThresholds[1];
                            return;
                        }
                        backdropSprites[1].setElement(18);
                        pageScroll = stageThresholds[0];
                        return;
                    }
                } else if (gameMode == 4) {
                    int slot = selectedSlot();
                    if (!fire) {
                        if (type == 0) {
                            prevIndex = selectedIndex;
                            int count = slotOrder[currentLevel].length;
                            // Left adds count - 1, which is one step back after the modulo.
                            if (action == 52) {
                                selectedIndex += count - 1;
                                navButtons[0].setFrame(0, false);
                            } else if (action == 54) {
                                selectedIndex++;
                                navButtons[1].setFrame(0, false);
                            }
                            selectedIndex %= count;
                            if (prevIndex != selectedIndex) {
                                selectedPiece = selectedSlot();
                                GameScreen2.redraw = true;
                                updateMarks();
                            }
                        }
                        return;
                    }
                    // Swap tool: refused on an empty board; otherwise mode 11 opens if any piece
                    // can move, and the tool is marked as seen in both cases.
                    if (slot == 7) {
                        if (completion(currentLevel) == 0) {
                            GameScreen2.showDialog(null, 39, null, 0);
                        } else {
                            if (hasMarks()) {
                                selectState = 0;
                                moveProgress = 0;
                                setMode(11);
                            } else {
                                GameScreen2.showDialog(null, 36, null, 0);
                            }
                            unlockFlags[7] = 2;
                        }
                    } else if (slot == 8) {
                        setMode(0);
                    } else if (unlockFlags[slot] == 0) {
                        GameScreen2.showDialog(null, 44, null, 0);
                    } else if (!hasMarks()) {
                        GameScreen2.showDialog(null, 42, null, 0);
                    } else {
                        startPlacement();
                    }
                } else if (gameMode == 10 && fire) {
                    bonusEffect.posX = Integer.MAX_VALUE;
                    setMode(1);
                }
            } else {
                if (gameMode == 1) {
                    if (fire) {
                        if (canPlace(cursorCol, cursorRow, selectedPiece)) {
                            // Packs the piece and cell for the drop; autoFilled records whether
                            // the board was already full before it.
                            pendingMove = selectedPiece << 8 | cursorRow * boardSize + cursorCol;
                            cellPosition(cursorCol, cursorRow);
                            popupX = scratchPos[0];
                            popupY = scratchPos[1];
                            autoFilled = completion(currentLevel) == 100;
                            setMode(2);
                        } else {
                            int piece = selectedPiece & 0xf;
                            // Message per piece type, shown with message 113; type 0 has -1
                            // because canPlace never refuses it.
                            int[] messages = { -1, 114, 115, 116, 117, 118, 119 };
                            GameScreen2.showDialogAt(pieceImages[piece], 113, messages[piece], null, 0);
                        }
                    } else if (back) {
                        updateMarks();
                        setMode(4);
                    }
                } else {
                    if (fire) {
                        int cell = cursorRow * boardSize + cursorCol;
                        // The source must hold a piece.
                        if (selectState == 0) {
                            if (boardCells[currentLevel][cell] != 9) {
                                selectedCells[selectState++] = cell;
                                updateMarks();
                            } else {
                                GameScreen2.showDialog(null, 38, null, 1);
                            }
                        } else if (selectState == 1) {
                            // Choosing a marked target lifts the source, trades the two values at
                            // once and lifts the target too if it held a piece; choosing the
                            // source again acts as back.
                            if (marked[cell]) {
                                selectedCells[selectState++] = cell;
                                savedCells[0] = boardCells[currentLevel][selectedCells[0]];
                                boardCells[currentLevel][selectedCells[0]] = 9;
                                short value = boardValues[currentLevel][cell];
                                boardValues[currentLevel][cell] = boardValues[currentLevel][selectedCells[0]];
                                boardValues[currentLevel][selectedCells[0]] = value;
                                if (!(reverseSwap = boardCells[currentLevel][cell] == 9)) {
                                    savedCells[1] = boardCells[currentLevel][cell];
                                    boardCells[currentLevel][cell] = 9;
                                    moveProgress = 0;
                                }
                                GameScreen2.redraw = true;
                                updateSoftKeys();
                            } else if (selectedCells[0] == cell) {
                                back = true;
                            } else {
                                GameScreen2.showDialog(null, 37, null, 1);
                            }
                        }
                    }
                    if (back) {
                        if (selectState == 1) {
                            selectState = 0;
                            updateMarks();
                        } else if (selectState == 0) {
                            setMode(4);
                        }
                    }
                }
                // Cursor moves wrap within the triangle, where row r has boardSize - r cells.
                // Example: on a size 5 board at row 2, stepping right from col 2 wraps to col 0.
                if (type == 0) {
                    prevCol = cursorCol;
                    prevRow = cursorRow;
                    if (action == 52) {
                        if (--cursorCol < 0) {
                            cursorCol = boardSize - cursorRow - 1;
                        }
                        slideProgress = 0;
                        return;
                    }
                    if (action == 54) {
                        if (++cursorCol >= boardSize - cursorRow) {
                            cursorCol = 0;
                        }
                        slideProgress = 0;
                        return;
                    }
                    if (action == 50) {
                        // Past the top row the cursor wraps to row 0 at the middle column, and the
                        // column is then clamped to the row's width.
                        if (++cursorRow >= boardSize) {
                            cursorRow = 0;
                            cursorCol = boardSize >> 1;
                        }
                        cursorCol = Math.min(cursorCol, boardSize - cursorRow - 1);
                        slideProgress = 0;
                        return;
                    }
                    if (action == 56) {
                        if (--cursorRow < 0) {
                            cursorRow = boardSize - 1;
                            cursorCol = 0;
                        }
                        slideProgress = 0;
                        return;
                    }
                }
            }
        }
    }

    private static final boolean hasMarks() {
        int length = marked.length;
        while (--length >= 0) {
            if (marked[length]) {
                return true;
            }
        }
        return false;
    }

    // Tip states: 1 waiting to be shown, 2 already shown
    public static final boolean queueTip(int index) {
        // Returns true and marks the tip pending unless it was already shown.
        if (tokenStates[index] != 2) {
            tokenStates[index] = 1;
            return true;
        }
        return false;
    }

    private static final int emptyCells(int level) {
        // Counts cells holding 9 inside the triangle of the level's board.
        int count = 0;
        byte size = boardSizes[level];
        byte[] cells = boardCells[level];
        int row = size;
        while (--row >= 0) {
            int col = size - row;
            while (--col >= 0) {
                if (cells[col + row * size] == 9) {
                    count++;
                }
            }
        }
        return count;
    }

    // Counts the neighbouring pieces that have an arm pointing at this cell
    private static final int neighbourLinks(int col, int row) {
        byte[] cells = boardCells[currentLevel];
        int links = 0;
        // Sides 0 to 5 step by (0,-1), (-1,0), (-1,+1), (0,+1), (+1,0) and (+1,-1) in (col, row),
        // and side + 3 is the opposite side.
        int side = 6;
        while (--side >= 0) {
            int x = col;
            int y = row;
            if (side == 0) {
                y--;
            } else if (side == 1) {
                x--;
            } else if (side == 2) {
                x--;
                y++;
            } else if (side == 3) {
                y++;
            } else if (side == 4) {
                x++;
            } else {
                x++;
                y--;
            }
            // Neighbours outside the triangle col + row < boardSize are skipped.
            if (y >= 0 && y < boardSize && x >= 0 && x + y < boardSize) {
                byte piece = cells[y * boardSize + x];
                int opposite = (side + 3) % 6;
                // A piece's arms start at its type, the low nibble, and cover as many sides as its
                // variant. Example: a neighbour on side 0 with type 2 and variant 2 covers sides 2
                // and 3, so it points back at this cell; empty cells have variant 0 and no arms.
                int base = piece & 0xf;
                int arms = piece >> 4;
                while (--arms >= 0) {
                    if ((base + arms) % 6 == opposite) {
                        links++;
                        break;
                    }
                }
            }
        }
        return links;
    }

    // Moves the cursor to a marked cell, preferring empty ones, and opens the piece screen
    private static void startPlacement() {
        // Marks the piece as seen, so its new-piece marker disappears.
        unlockFlags[selectedPiece] = 2;
        // Pass 1 looks for an empty marked cell and pass 0 accepts any marked cell.
        int pass = 2;
        while (--pass >= 0) {
            for (int row = 0; row < boardSize; row++) {
                for (int col = 0; col < boardSize - row; col++) {
                    if (marked[row * boardSize + col] && (pass == 0 || boardCells[currentLevel][row * boardSize + col] == 9)) {
                        cursorCol = col;
                        cursorRow = row;
                        // Hands control to GameScreen2 with level 38 plus the piece, the same
                        // index used for the levelPar costs.
                        GameScreen2.level = 38 + selectedPiece;
                        DCTriangle.gameMode = 2;
                        GameScreen2.restart();
                        return;
                    }
                }
            }
        }
        GameScreen2.level = 38 + selectedPiece;
        DCTriangle.gameMode = 2;
        GameScreen2.restart();
    }

    /**
     * Writes progress in a fixed order that load mirrors field by field, so a change to any array
     * size or order changes how earlier records read. Nothing is written while the cheat is on or
     * saveLoaded is false.
     */
    public static final void save() {
        if (!DCTriangle.cheatUnlocked && saveLoaded) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                // write keeps only the low byte, so both counters must stay below 256.
                out.write(unlockedLevels);
                out.write(savedProgress);
                int level = 3;
                // Levels, cells and nodes are written from the highest index down.
                while (--level >= 0) {
                    int cell = boardCells[level].length;
                    while (--cell >= 0) {
                        out.writeByte(boardCells[level][cell]);
                        out.writeShort(boardValues[level][cell]);
                    }
                    int node = visited[level].length;
                    while (--node >= 0) {
                        out.writeBoolean(visited[level][node]);
                    }
                }
                int piece = 9;
                while (--piece >= 0) {
                    out.writeByte(unlockFlags[piece]);
                }
                out.writeInt(GameScreen2.bestComboTotal);
                out.writeInt(GameScreen2.totalTime);
                int stat = GameScreen2.hitTotals.length;
                while (--stat >= 0) {
                    out.writeInt(GameScreen2.hitTotals[stat]);
                }
                int flag = introSeen.length;
                while (--flag >= 0) {
                    out.writeBoolean(introSeen[flag]);
                }
                out.writeByte(highestStage);
                out.close();
            } catch (IOException e) {}
            GameUi.writeRecord("pm", bytes.toByteArray());
        }
    }

    /**
     * Resets to a fresh game, overlays the stored record if there is one, then replays the reached
     * nodes so visited and unlockFlags match the stored scores.
     */
    public static final void load() {
        boardCells = new byte[3][];
        visited = new boolean[3][];
        boardValues = new short[3][];
        levelScores = new int[3];
        int level = 3;
        while (--level >= 0) {
            visited[level] = new boolean[nodeTable[level].length / 4];
            boardCells[level] = new byte[boardSizes[level] * boardSizes[level]];
            boardValues[level] = new short[boardCells[level].length];
            int cell = boardCells[level].length;
            while (--cell >= 0) {
                boardCells[level][cell] = 9;
            }
        }
        unlockFlags = new byte[9];
        // Piece 0 starts unlocked as new; slot 8, the way back to the map, starts as seen.
        unlockFlags[0] = 1;
        unlockFlags[8] = 2;
        unlockedLevels = 0;
        saveLoaded = false;
        savedProgress = 0;
        GameScreen2.bestComboTotal = 0;
        GameScreen2.totalTime = 0;
        GameScreen2.hitTotals = new int[4];
        selectedIndex = 0;
        selectedPiece = 0;
        introSeen = new boolean[GameScreen2.levelPar.length];
        warmupTimer = 0;
        highestStage = -1;
        byte[] data;
        if ((data = GameUi.readRecord("pm")) != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                // Fields must be read in the order save wrote them.
                unlockedLevels = in.read();
                savedProgress = in.read();
                int savedLevel = 3;
                while (--savedLevel >= 0) {
                    int cell = boardCells[savedLevel].length;
                    while (--cell >= 0) {
                        boardCells[savedLevel][cell] = in.readByte();
                        boardValues[savedLevel][cell] = in.readShort();
                    }
                    int node = visited[savedLevel].length;
                    while (--node >= 0) {
                        visited[savedLevel][node] = in.readBoolean();
                    }
                }
                int piece = 9;
                while (--piece >= 0) {
                    unlockFlags[piece] = in.readByte();
                }
                GameScreen2.bestComboTotal = in.readInt();
                GameScreen2.totalTime = in.readInt();
                int stat = GameScreen2.hitTotals.length;
                while (--stat >= 0) {
                    GameScreen2.hitTotals[stat] = in.readInt();
                }
                int flag = introSeen.length;
                while (--flag >= 0) {
                    introSeen[flag] = in.readBoolean();
                }
                highestStage = in.readByte();
                in.close();
            } catch (IOException e) {}
            // A short record raises an exception that is caught; the fields read before it keep
            // their values and the rest keep their defaults, while saveLoaded is still set.
            saveLoaded = true;
        }
        recalcScores();
        // Mark the nodes already reached by the stored scores
        for (int unlocked = 0; unlocked <= Math.min(unlockedLevels, 2); unlocked++) {
            // Only levels up to the highest open one are replayed.
            currentLevel = unlocked;
            targetScore = levelScores[currentLevel];
            // Reaching a node needs targetScore at or above its score, and each call lowers
            // targetScore to that node's score, so it is set back before the next call and every
            // reached node gets visited in order.
            for (int node = nextNode(); node != -1; node = nextNode()) {
                // Piece nodes reached this way unlock their piece as new; nodes already visited in
                // the record are not returned again.
                visited[currentLevel][node / 4] = true;
                targetScore = levelScores[currentLevel];
                if (nodeTable[currentLevel][node + 1] == 0) {
                    int piece = nodeTable[currentLevel][node + 2];
                    unlockFlags[piece] = 1;
                }
            }
        }
    }

    /**
     * Switches the mode and resets the per-mode clocks. If the screen group changes, loading
     * restarts; otherwise the new mode's first update runs at once and its music is chosen.
     */
    private static void setMode(int mode) {
        GameScreen2.redraw = true;
        cameraZoom = 0;
        elapsed = 0;
        int oldGroup = screenGroup();
        gameMode = mode;
        if (screenGroup() != oldGroup) {
            stageTimer = 0;
        }
        if (mode == 4) {
            slideProgress = 400 * selectedIndex;
        } else if (mode == 6 || mode == 14) {
            introStage = 0;
            warmupTimer = 0;
        }
        // After a restarted load, this part waits until step 100 calls setMode again.
        if (stageTimer >= 100) {
            boardSize = boardSizes[currentLevel];
            if (screenGroup() == 2) {
                updateMarks();
            }
            update(0);
            if (!GameScreen2.hasDialogAction()) {
                if (gameMode != 6 && gameMode != 15 && gameMode != 14) {
                    if (gameMode == 7) {
                        DCTriangle.playMusic(65541, 1);
                    } else {
                        DCTriangle.playMusic(65544, -1);
                    }
                } else if (introStage >= 2 || gameMode == 14) {
                    // Under 15000 ms of warm-up, music 65541 plays and the timer resets; past
                    // that, music 65544 plays.
                    if (warmupTimer < 15000) {
                        DCTriangle.playMusic(65541, 1);
                        warmupTimer = 0;
                    } else {
                        DCTriangle.playMusic(65544, -1);
                    }
                }
            }
        }
        updateSoftKeys();
    }

    // Takes the first unvisited node that the target score reaches and clamps the score to it
    private static final int nextNode() {
        // Scores rise along each row, so the node found is the lowest reachable; callers that loop
        // restore targetScore between calls.
        int[] nodes = nodeTable[currentLevel];
        for (int index = 0; index < nodes.length; index += 4) {
            if (!visited[currentLevel][index / 4] && targetScore >= nodes[index]) {
                targetScore = nodes[index];
                return index;
            }
        }
        return -1;
    }

    /**
     * Sets the soft key labels for the open dialog or the mode; the dialog of mode 12 gets two
     * keys, other dialogs one.
     */
    public static final void updateSoftKeys() {
        GameUi.clearSoftKeys();
        if (stageTimer >= 100) {
            if (GameScreen2.transition != 0) {
                if (GameScreen2.transition == 500) {
                    if (gameMode == 12) {
                        GameUi.setSoftKey(2, 0);
                        GameUi.setSoftKey(7, 0);
                        return;
                    }
                    GameUi.setSoftKey(1, 0);
                    return;
                }
            } else {
                if (gameMode == 1) {
                    GameUi.setSoftKey(22, 0);
                    GameUi.setSoftKey(25, 0);
                    return;
                }
                if (gameMode == 0) {
                    GameUi.setSoftKey(0, 0);
                    GameUi.setSoftKey(13, 0);
                    return;
                }
                if (gameMode == 4) {
                    GameUi.setSoftKey(0, 0);
                    GameUi.setSoftKey(13, 0);
                    return;
                }
                if (gameMode == 6 || gameMode == 14 || gameMode == 15) {
                    GameUi.setSoftKey(14, 0);
                    return;
                }
                if (gameMode == 10) {
                    GameUi.setSoftKey(14, 0);
                    return;
                }
                if (gameMode == 7) {
                    GameUi.setSoftKey(14, 0);
                    return;
                }
                if (gameMode == 11 && selectState != 2) {
                    GameUi.setSoftKey(0, 0);
                    GameUi.setSoftKey(11, 0);
                }
            }
        }
    }

    /**
     * A piece fits where at least as many neighbours point at the cell as its type number.
     * Example: type 3 needs three linking neighbours, and type 0 fits anywhere.
     */
    private static boolean canPlace(int col, int row, int piece) {
        if (neighbourLinks(col, row) >= (piece & 0xf)) {
            return true;
        }
        return false;
    }

    /**
     * Filled share of the triangle in percent, truncated. Example: 14 of 15 cells give 93.
     */
    public static final int completion(int level) {
        byte size = boardSizes[level];
        int total = size * (size + 1) >> 1;
        return (total - emptyCells(level)) * 100 / total;
    }

    public static final int totalScore() {
        return levelScores[0] + levelScores[1] + levelScores[2];
    }

    /**
     * Sums the stored values of each level's triangle cells into levelScores.
     */
    private static final void recalcScores() {
        int level = 3;
        while (--level >= 0) {
            levelScores[level] = 0;
            byte size = boardSizes[level];
            int row = size;
            while (--row >= 0) {
                int col = size - row;
                while (--col >= 0) {
                    levelScores[level] += boardValues[level][row * size + col];
                }
            }
        }
    }

    /**
     * Forces a full reload on the next update and clears the soft keys.
     */
    public static final void reset() {
        stageTimer = 0;
        GameUi.clearSoftKeys();
    }

    // spriteData starts with an offset table; each record holds x and y as big-endian shorts
    private static int spriteX(int index) {
        // The table holds a two-byte offset per index; the first byte of each record is skipped,
        // and x comes from the next two.
        int pos = index << 1;
        int offset = spriteData[pos++] << 8 | spriteData[pos] & 0xff;
        return (short) (spriteData[++offset] << 8 | spriteData[++offset] & 0xff);
    }

    private static int spriteY(int index) {
        // y comes from bytes 3 and 4 of the same record.
        int pos = index << 1;
        int offset = spriteData[pos++] << 8 | spriteData[pos] & 0xff;
        return (short) (spriteData[offset + 3] << 8 | spriteData[offset + 4] & 0xff);
    }
}
