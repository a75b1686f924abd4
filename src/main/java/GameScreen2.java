/*
 * Runs one level of a node-hopping swing game on a MIDP screen, with all state in static fields.
 * update() first steps loadStage from 0 to 100 in tens, one stage per call, parsing the level and
 * building tiles and sprites. After that, each call moves the swinging nodes, the player's flight
 * with its collision and scoring, the coin particles, the theme effects and the camera pan.
 * paint() draws the scene into frameBuffer through a scrolling tile cache that reads the same
 * state, and keyPressed starts jumps or drives the dialogs. hudState holds camera and scoring
 * slots shared by all of these, and tmpCoords is a scratch array that helpers fill and callers
 * read back at once.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 {
   public static boolean active = false;
   private static Hashtable shapeCache = new Hashtable();
   private static Vector pooledSprites = new Vector();
   /**
    * Tiles per row of every tileRows grid: 13 on level 45, otherwise 11, set at the end of
    * loadLevel. nodeY and nodeHeight divide tile counts by it to get a node's height in tile rows,
    * each 23 pixels tall.
    */
   private static int tileSize;
   private static AnimatedSprite[] digitSprites;
   private static int screenHeight = GameUi.getHeight();
   private static int screenWidth = GameUi.getWidth();
   /**
    * Dialog opening progress from 0 to 500. Zero means no dialog, values in between grow the box
    * in drawDialog, and 500 means fully open, when keys go to the form. While it is nonzero,
    * update() only advances the dialog.
    */
   public static int transition;
   /**
    * Set to 300 by closeDialog and counted down in update. While it is positive, drawDialog draws
    * the empty box shrinking vertically, so a closed dialog folds away.
    */
   public static int messageTimer;
   public static Form dialog;
   private static AnimatedSprite dialogTitle;
   /**
    * Slots 0 and 1 hold the snapped box width and height, 2 the title text id, 3 the body text id,
    * 4 the kind, and 5 the music to start once the dialog is fully open, or -1 for none.
    */
   private static int[] dialogBounds = new int[6];
   private static AnimatedSprite dialogSpinner;
   private static AnimatedSprite[] pointerSprites;
   private static boolean pointerOver;
   private static int pointerColor;
   private static String[] hintLines;
   public static boolean messageShown;
   /**
    * Shared scratch area. toWorld, toScreen, copyPosition, placeAt and centerOn leave their x in
    * slot 0 and their y in slot 1, and interpolate reads its four control points from slots 0 to
    * 3. A caller must read a result before the next helper call overwrites it.
    */
   private static int[] tmpCoords = new int[6];
   private static AnimatedSprite[] resultSprites;
   /**
    * Score in 1/128 points. It is shifted right by 7 wherever shown, and compared against levelPar
    * to get the result stage.
    */
   private static int progress;
   public static TextStyle mainText;
   private static TextStyle hintText;
   private static TextStyle nodeText;
   public static TextStyle bodyText;
   public static int level;
   /**
    * Set to 400 on each landing and counted down. drawPlayer shifts the player by jumpState[5] and
    * [6] times the remaining fraction, easing the sprite from where it touched down onto its
    * standing point.
    */
   private static int hitFlashTimer;
   public static Image backgroundTiles;
   private static Image frameBuffer;
   /**
    * State of the linear congruential generator behind nextRandom, seeded from the clock.
    */
   private static int randomSeed = (int) System.currentTimeMillis();
   private static AnimatedSprite splashSprite;
   private static AnimatedSprite[] nodeSprites;
   private static AnimatedSprite[] trackNodes;
   private static AnimatedSprite[][] decorSprites;
   /**
    * Up to 64 decoration anchor points per frame. The pixel under each point is sampled right
    * after its decoration is drawn and compared again after everything else, so only marks that
    * nothing covered get the mark sprite.
    */
   private static int[] savedPointIds = new int[64];
   private static int[] savedPointX = new int[64];
   private static int[] savedPointY = new int[64];
   private static AnimatedSprite[] markerSprites;
   private static AnimatedSprite[] baseSprites;
   private static Image[] edgeImages;
   private static int gainHigh;
   private static int gainLow;
   private static int swingRange;
   private static int speedScale;
   /**
    * Flight state: 0 the starting vertical speed (negative is up), 1 and 2 the start y and x in
    * world units, 3 the time since take-off, 4 the horizontal speed, and 5 and 6 the screen offset
    * between the touch-down point and the standing point, used by the landing ease.
    */
   private static int[] jumpState = new int[7];
   /**
    * Pixel y of the current node's standing point, predicted when a fall begins. The sink
    * animation in updatePlayer eases from here down to the floor.
    */
   private static int sinkStartY;
   private static AnimatedSprite playerSprite;
   private static AnimatedSprite playerOverlay;
   // collision boxes of the player, four values per box, one list per player frame
   private static final int[][] hitBoxes = {{-65536, -24576, 40960, 24576, -16384, 24576, 40960, 24576, 0, 49152, 40960,
         24576, -81920, -49152, 40960, 24576, -40960, 0, 40960, 24576},
         {-57344, -16384, 40960, 24576, -24576, 8192, 40960, 24576, 16384, 32768, 40960, 24576, -81920, -40960,
         40960, 24576},
         {-8192, 0, 40960, 24576, 32768, 16384, 40960, 24576, -49152, -16384, 40960, 24576, -81920, -40960, 40960,
         24576},
         {-49152, -16384, 40960, 24576, -90112, -24576, 40960, 24576, 32768, 8192, 40960, 24576, -8192, 0, 40960,
         24576}, {0, 0, 90112, 32768, -90112, -8192, 90112, 32768}, {-90112, 0, 180224, 24576},
         {-90112, 0, 90112, 32768, 0, -8192, 90112, 32768},
         {8192, -16384, 40960, 24576, 49152, -24576, 40960, 24576, -32768, 0, 40960, 24576, -73728, 8192, 40960,
         24576},
         {8192, -16384, 40960, 24576, -32768, 0, 40960, 24576, 49152, -32768, 40960, 24576, -73728, 16384, 40960,
         24576},
         {-8192, 0, 40960, 24576, 24576, -24576, 40960, 24576, 57344, -49152, 40960, 24576, -40960, 24576, 40960,
         24576, -65536, 49152, 40960, 24576},
         {-49152, 40960, 40960, 24576, -24576, 16384, 40960, 24576, 0, -8192, 40960, 24576, 24576, -32768, 40960,
         24576, 49152, -57344, 40960, 24576}};
   // per node type and frame: launch offset and landing box
   private static final int[][][][] jumpTable = {{{{8192, -114688}, {-98304, -122880, 221184, 65536}},
         {{-24576, -114688}, {-131072, -122880, 221184, 65536}},
         {{-8192, -204800}, {-106496, -188416, 204800, 81920}}, {{0, -204800}, {-98304, -188416, 204800, 81920}},
         {{-16384, -221184}, {-90112, -229376, 147456, 24576}}, {{8192, -221184}, {-57344, -229376, 147456, 24576}}},
         {{{0, -163840}, {-98304, -204800, 188416, 81920}}, {{-16384, -163840}, {-98304, -204800, 196608, 81920}},
         {{-8192, -204800}, {-98304, -237568, 196608, 65536}}, {{-8192, -204800}, {-98304, -237568, 196608, 65536}},
         {{-8192, -204800}, {-106496, -278528, 196608, 90112}}, {{0, -204800}, {-81920, -278528, 180224, 90112}}},
         {{{-24576, -73728}, {-114688, -114688, 180224, 49152}}, {{24576, -73728}, {-65536, -106496, 180224, 65536}},
         {{-16384, -57344}, {-106496, -114688, 180224, 49152}}, {{8192, -57344}, {-90112, -114688, 196608, 40960}},
         {{-32768, -98304}, {-122880, -139264, 180224, 40960}}, {{24576, -98304}, {-57344, -131072, 180224, 40960}}},
         {{{-8192, -155648}, {-90112, -163840, 180224, 98304}}, {{-8192, -155648}, {-90112, -163840, 180224, 98304}},
         {{-8192, -155648}, {-90112, -163840, 180224, 81920}}, {{-8192, -155648}, {-90112, -163840, 180224, 81920}},
         {{0, -262144}, {-106496, -212992, 204800, 98304}}, {{-16384, -237568}, {-106496, -253952, 196608, 90112}}},
         {{{-237568, -147456}, {-311296, -163840, 163840, 81920}},
         {{-253952, -147456}, {-327680, -163840, 163840, 81920}}}};
   private static AnimatedSprite[] wallSprites;
   private static Image[] wallImages;
   /**
    * 256-entry sine table for a full turn with amplitude about 1024, filled by initResources.
    * sineAt, cosAt and smoothSine read it with wrap-around indices.
    */
   private static short[] sineTable = new short[256];
   /**
    * Swing speed multiplier for the nodes: 256 at the start, a little more on level 45, and scaled
    * by theme events of type 3. speedFor hands it, halved or zero, to moveNode.
    */
   private static int basePace;
   /**
    * Time since the last setState, advanced by DCTriangle.frameDelta rather than dt. It drives the
    * results timeline, the blinking hint and the once-per-frame decor stamp.
    */
   private static int stateTime;
   /**
    * One tile grid per map row index, tileSize entries wide and read from the level data. Rows
    * that no node of the current level uses are set to null at the end of loadLevel.
    */
   private static byte[][] tileRows;
   /**
    * Five bytes per node: 0 the tileRows index, 1 the tile section, 2 the node type (10 is added
    * in the data to mark a bonus node), 3 the start phase in 1/256 turns, and 4 the bonus flag set
    * in loading stage 50.
    */
   private static byte[][] trackLayout;
   private static AnimatedSprite[] skySprites;
   private static boolean[] sectionUsed;
   private static Image[] sectionImages;
   /**
    * Per section, the 23-pixel tiles cut from its image in row-major order during loading stage
    * 30, later copied into tileSet.
    */
   private static Image[][] sectionTiles;
   /**
    * Tile images indexed by the low seven bits of a tileMap byte. Each used section's tiles start
    * at section*5, the same base that buildTileMap adds, and slot 2 is first set to the wall
    * image.
    */
   private static Image[] tileSet;
   private static int firstVisible;
   /**
    * Six bytes per event for the chosen difficulty: type, effect text id, sound code, the node
    * index that triggers it, and two parameters used by types 0, 2 and 3.
    */
   private static byte[][] themeEvents;
   /**
    * How many events of each type have fired this run. The counts for types 0 and 1 decide how
    * many spark and burst sprites are drawn, type 3 damps repeated pace changes, and type 2 sets
    * the constant shake.
    */
   private static int[] themeStats;
   /**
    * Marks which event types occur in this level's event list. Spark and burst sprites are only
    * built and updated when the matching flag is set.
    */
   private static boolean[] hasEffect;
   private static String[][] effectTexts;
   private static int currentNode;
   private static AnimatedSprite[] sparkSprites;
   private static AnimatedSprite[] burstSprites;
   private static int lastVisible;
   private static int lastAnchorY;
   private static int waitTicks;
   private static AnimatedSprite impactSprite;
   private static AnimatedSprite[] coinSprites;
   /**
    * Coin particles flying to the energy bar, in 32 slots. particleY holds progress from 0 to
    * 1000, -32768 marks a free slot, and negative values delay the start. particleSpawn holds a
    * signed sway, particleId the coin sprite, and particleStrength the energy delivered on
    * arrival.
    */
   private static short[] particleY;
   private static byte[] particleSpawn;
   private static byte[] particleId;
   private static int[] particleStrength;
   /**
    * The rating of each scoring landing, indexed by hudState[7], so the results screen can replay
    * one coin per landing.
    */
   private static byte[] coinTypes;
   /**
    * comboTimer counts down from 6000 after a top-rated landing. While it runs, further landings
    * add their reach to comboStreak, and clearCombo folds the streak into bestCombo.
    */
   private static int comboTimer;
   private static int comboStreak;
   private static int bestCombo;
   private static int comboAnim;
   /**
    * Fill of the energy bar, in the same units as levelPar. It rises when coin particles arrive
    * and is capped at levelPar[level].
    */
   private static int energy;
   private static AnimatedSprite[] hudParts;
   /**
    * Slots 0 to 2 count landings by rating, and slot 3 counts falls; a third fall ends the run.
    */
   private static int[] hitCounts;
   /**
    * Set to 500 by a fall and decremented every tick, going negative. The camera shakes while it
    * is positive, and the next step waits for it to drop below a limit.
    */
   private static int stopTimer;
   /**
    * Random vertical camera jitter for this tick. advanceJump adds it to the camera y, then stores
    * back only the part left after clamping to the map.
    */
   private static int scrollOffset;
   private static AnimatedSprite[] sceneryShapes;
   private static int sceneryTime;
   // scenery placement, three values per item: x, y and shape
   private static short[][] sceneryLayout = {{0, 293, 1, 55, 1188, 3, 80, 1330, 3, 44, 1503, 3, 80, 1910, 3, 139, 2069, 3, 82,
         2249, 3, 37, 1420, 4, 121, 1474, 4, 151, 1724, 4, 43, 2094, 4, 130, 2149, 4, 100, 1569, 5, 70, 1816, 5, 69,
         2002, 5, 20, 2189, 5, 57, 1676, 2, 55, 1292, 0, 64, 227, 7, 190, 260, 6, 67, 280, 6, 167, 328, 6, 180, 389,
         7, 51, 407, 7, 190, 429, 6, 185, 497, 7, 86, 506, 6, 161, 627, 7, 61, 638, 7, 168, 775, 7, 153, 835, 9, 75,
         861, 7, 122, 945, 9, 178, 998, 9, 76, 1031, 9, 159, 1112, 8, 118, 1144, 9, 113, 1176, 8, 180, 1223, 9, 154,
         1280, 9}, {0, 241, 1, 58, 188, 7, 186, 226, 6, 97, 270, 6}};
   /**
    * Colours of the stacked sky bands, from the lowest band upwards; drawSky uses the last entry
    * for every band beyond the table.
    */
   private static final int[] skyColors = {12966911, 11324159, 8828661, 4095428, 2511768, 1522036, 796244, 70708, 2494515,
         3348312, 4667498, 2699103, 4667498};
   /**
    * Game state: 0 playing, 5 the intro pan, 4 the results screen, 3 after the final fall, 7 the
    * end of level 45, and 1 while the score dialog shows. State 6 is set only briefly inside
    * keyPressed so that currentScore returns a value.
    */
   public static int state;
   public static int loadStage;
   /**
    * Target energy per level, filled for every row in loadLevel and allocated only once, so values
    * survive reloads. The bar and jumpStage divide by the current entry.
    */
   public static int[] levelPar;
   /**
    * Shared slots: 0 par scale and 1 point scale in percent, 2 maximum swing range, 3 wall style,
    * 4 type of the last theme event, 5 and 6 effect text id and timer, 7 scoring landings, 8 jumps
    * in the current flight, 9 bonus jumps held, 10 bar repaint flag, 11 map rebase counter, 12 to
    * 16 camera y pan start, end, position, duration and elapsed, 17 landing lock, 18 and 19 tile
    * map origin, 20 camera rest node, 21 to 23 camera x pan start, end and position, 24 run clock,
    * 25 time limit.
    */
   private static int[] hudState;
   private static AnimatedSprite alertSprite;
   private static AnimatedSprite bonusSprite;
   public static boolean redraw;
   private static int columns;
   private static int rows;
   /**
    * columns*rows bytes, one per 23-pixel cell, top row first. The low seven bits index tileSet,
    * bit 7 asks drawTiles to lay an edge strip on the cell, and the value 1 draws nothing.
    */
   private static byte[] tileMap;
   /**
    * Totals carried across runs: finishLevel adds the landing counts, stateTime and the best combo
    * here.
    */
   public static int[] hitTotals;
   public static int totalTime;
   public static int bestComboTotal;
   /**
    * Set on each loading call; cleared when the last stage completes and on every normal tick.
    */
   public static boolean busy;
   /**
    * Frame ids per node type: six frames for types 0 to 3, in pairs by node state with the odd
    * frame for direction >= 0, and two frames for type 4. refreshSprite picks among them.
    */
   private static final int[][] spriteIds = {{131138, 131125, 262189, 262208, 262164, 262160},
         {131112, 131139, 262166, 262188, 262156, 262165}, {458771, 458770, 262259, 262264, 262248, 262263},
         {262265, 262272, 262150, 196680, 262151, 262155}, {327687, 327698}};
   /**
    * Ring-buffer state of backgroundTiles. scrollTileX/Y are the map pixel position of the cache
    * content, kept on 23-pixel steps. scrollOffX/Y count how many columns and rows the wrap seam
    * has moved, and return to 0 after a full lap.
    */
   private static int scrollTileX;
   private static int scrollTileY;
   private static int scrollOffX;
   private static int scrollOffY;

   /**
    * Node positions are built bottom-up: node 0 sits at the map bottom, and each earlier node's
    * tile count is subtracted before dividing by tileSize to get tile rows. Example with rows 40,
    * tileSize 11 and one earlier node of 55 tiles: 440 - 55 = 385, 385 / 11 = 35 rows, 35 * 23 =
    * 805 pixels.
    */
   private static final int nodeY(int index) {
      int y = rows * tileSize;
      while (--index >= 0) {
         y -= tileRows[trackLayout[index][0]].length;
      }
      return y / tileSize * 23;
   }

   /**
    * On level 45 nodes step three columns right per index, so the track climbs diagonally;
    * otherwise the 11-column track is centred in the map. Example with 13 columns: (13 - 11) * 23
    * >> 1 = 23 pixels.
    */
   private static final int nodeX(int index) {
      if (level == 45) {
         return (columns - 13 - 12 + index * 3) * 23;
      }
      return (columns - 11) * 23 >> 1;
   }

   /**
    * Starts a camera pan towards node to. With from == -1 the pan starts at the camera's current
    * position, otherwise at node from; x positions are shifted by 230 - screenWidth. The duration
    * grows with the vertical distance at 184 pixels per 1000 time units, with a minimum of 1, so
    * 368 pixels take 2000. advanceJump(1) applies the first step at once.
    */
   private static void startJump(int from, int to) {
      int xOff = 230 - screenWidth;
      int x1 = nodeX(to) + xOff;
      int x0 = hudState[23];
      if (from != -1) {
         x0 = nodeX(from) + xOff;
      }
      hudState[21] = x0;
      hudState[22] = x1;
      int y1 = nodeY(to) - screenHeight;
      int y0 = hudState[14];
      if (from != -1) {
         y0 = nodeY(from) - screenHeight;
      }
      hudState[12] = y0;
      hudState[13] = y1;
      hudState[15] = Math.max(Math.abs(y1 - y0) * 1000 / 184, 1);
      hudState[16] = 0;
      advanceJump(1);
   }

   /**
    * Moves the camera pan forward by dt. When the pan ends, currentNode becomes the rest node and
    * the tile map may be rebased; a finished intro pan also marks the intro as seen and starts
    * play. Both axes follow interpolate with control points end, start, end, end, then are clamped
    * between start and end so the spline's overshoot never shows.
    */
   private static final void advanceJump(int dt) {
      int y0 = hudState[12];
      int y1 = hudState[13];
      // Elapsed time is clamped to the duration, so a huge dt, such as the one keyPressed sends in
      // state 5, simply completes the pan.
      hudState[16] = Math.min(hudState[16] + dt, hudState[15]);
      if (hudState[16] == hudState[15]) {
         int old = hudState[20];
         hudState[20] = currentNode;
         if (old != hudState[20]) {
            rebaseMap();
         }
      }
      if (hudState[16] == hudState[15] && state == 5) {
         BoardGame.introSeen[level] = true;
         setState(0);
      }
      if (level == 45) {
         int x0 = hudState[21];
         int x1 = hudState[22];
         tmpCoords[0] = x1;
         tmpCoords[1] = x0;
         tmpCoords[2] = x1;
         tmpCoords[3] = x1;
         hudState[23] = interpolate((hudState[16] << 12) / hudState[15]);
         int x = hudState[23];
         if (x0 <= x1) {
            x = Math.max(Math.min(x, x1), x0);
         } else {
            x = Math.max(Math.min(x, x0), x1);
         }
         hudState[23] = x;
      } else {
         // Off level 45 the camera stays horizontally centred on the map.
         hudState[23] = columns * 23 - screenWidth >> 1;
      }
      tmpCoords[0] = y1;
      tmpCoords[1] = y0;
      tmpCoords[2] = y1;
      tmpCoords[3] = y1;
      // t is elapsed/duration in 1/4096 units, the unit interpolate expects.
      hudState[14] = interpolate((hudState[16] << 12) / hudState[15]);
      int y = hudState[14];
      if (y0 <= y1) {
         y = Math.max(Math.min(y, y1), y0);
      } else {
         y = Math.max(Math.min(y, y0), y1);
      }
      hudState[14] = y;
      // Shake is added before clamping to the map band, with hudState[19] converting to map
      // coordinates, so near the map edge the shake is cut off. scrollOffset then keeps only the
      // offset that survived.
      hudState[14] += scrollOffset;
      hudState[14] += hudState[19];
      hudState[14] = Math.max(hudState[14], 0);
      hudState[14] = Math.min(hudState[14], rows * 23 - screenHeight);
      hudState[14] -= hudState[19];
      scrollOffset = hudState[14] - y;
   }

   // cubic spline through the four points in tmpCoords, t in 1/4096 units
   private static final int interpolate(int t) {
      // The curve runs from p[1] at t = 0 to p[2] at t = 4096. At t = 4096 the three terms sum to
      // 2 * (p[2] - p[1]); halved and added to p[1], that gives exactly p[2].
      int t2 = t * t >> 12;
      int t3 = t2 * t >> 12;
      int[] p = tmpCoords;
      return (((-p[0] + p[2]) * t >> 12) + (((p[0] << 1) - 5 * p[1] + (p[2] << 2) - p[3]) * t2 >> 12)
            + ((-p[0] + 3 * (p[1] - p[2]) + p[3]) * t3 >> 12) >> 1) + p[1];
   }

   /**
    * Builds the fonts and text styles, the two digit fonts (only once), the dialog spinner and the
    * sine table. It must run before update, paint or any sine lookup.
    */
   public static final void initResources() {
      Font plain = Font.getFont(32, 0, 8);
      Font bold = Font.getFont(32, 1, 8);
      Font boldMedium = Font.getFont(32, 1, 0);
      mainText = new TextStyle(bold, 16777215, 4328962, true);
      hintText = new TextStyle(plain, 0, 0, false);
      nodeText = new TextStyle(boldMedium, 15260712, 3483403, true);
      bodyText = new TextStyle(plain, 0, 0, false);
      Form.setDefaultStyles(nodeText, mainText);
      if (digitSprites == null) {
         digitSprites = new AnimatedSprite[]{createSprite(524385), createSprite(262235)};
      }
      int[] spinnerIds = {655476, 655471, 655479};
      dialogSpinner = new AnimatedSprite(AnimatedSprite.loadFrames(spinnerIds), true);
      // quarter wave by stepwise rotation, the rest mirrored from it
      int x = 0;
      int v = 1024;
      int i;
      // Each step rotates the pair (x, v) by about 25/1024 radian, close to 1/256 of a turn, so
      // after 64 steps x is near its peak of about 1024.
      for (i = 0; i < 64; i++) {
         sineTable[i] = (short) x;
         v -= x * 25 >> 10;
         x += v * 25 >> 10;
      }
      // Entries 64 to 127 mirror the first quarter (64 copies 63, 127 copies 0), and entries 128
      // to 255 negate the first half.
      for (; i < 256; i++) {
         if (i < 128) {
            sineTable[i] = sineTable[63 - (i - 64)];
         } else {
            sineTable[i] = (short) -sineTable[i - 128];
         }
      }
   }

   /**
    * Paints value with digit sprites and returns the width used; with g null nothing is drawn and
    * only the width is measured. Flag bit 0 picks the font, bit 1 adds a plus glyph (element 11)
    * for non-negative values, and bit 2 blanks leading zeros with element 10. Negatives get
    * element 12 and are then drawn as their magnitude.
    */
   public static final int drawNumber(Graphics g, int value, int digits, int x, int y, int flags) {
      int startX = x;
      AnimatedSprite font = digitSprites[flags & 1];
      int size = font.getExtentX();
      if (value < 0) {
         if (g != null) {
            font.setElement(12);
            font.paint(g, x, y);
         }
         x += size;
         value = -value;
      } else if ((flags & 2) != 0) {
         if (g != null) {
            font.setElement(11);
            font.paint(g, x, y);
         }
         x += size;
      }
      // digits is the place value of the first digit. -1 picks the largest power of ten not above
      // value: 507 gives 100 and three glyphs, and 0 gives 1.
      if (digits == -1) {
         for (digits = 1; digits * 10 <= value; digits *= 10) {
         }
      }
      // A fixed place value caps the number, so digits 10000 shows at most 99999.
      int clamped = Math.min(value, digits * 10 - 1);
      int rest = clamped;
      for (; digits != 0; digits /= 10) {
         int digit = rest / digits;
         if (g != null) {
            font.setElement(digit);
            // Places above the number, or every place when it is 0, show the blank glyph; 42 with
            // digits 1000 draws blank, blank, 4, 2.
            if ((flags & 4) != 0 && (clamped == 0 || digits > clamped)) {
               font.setElement(10);
            }
            font.paint(g, x, y);
            rest -= digit * digits;
         }
         x += size;
      }
      return x - startX;
   }

   /**
    * Height in pixels of a node's tile grid.
    */
   private static final int nodeHeight(int index) {
      return tileRows[trackLayout[index][0]].length / tileSize * 23;
   }

   /**
    * Swing speed of a node. Nodes three or more ahead of currentNode stand still. Type 3 moves at
    * half pace while idle and stops in state 2; other types move only in state 1, the state a node
    * takes once the player stands on it.
    */
   private static final int speedFor(int index) {
      if (index - currentNode >= 3) {
         return 0;
      }
      AnimatedSprite node = trackNodes[index];
      int nodeState = node.state;
      if (node.type == 3) {
         if (nodeState == 0) {
            return basePace >> 1;
         }
         if (nodeState == 2) {
            return 0;
         }
      } else if (nodeState != 1) {
         return 0;
      }
      return basePace;
   }

   /**
    * Drops all level data, sprites and caches and closes any dialog; loadStage returns to 0 only
    * if the level was fully loaded. Every sprite built by loadSprite is released before the pool
    * is emptied. sectionImages are kept when AnimatedSprite.alwaysEnabled is set, since loading
    * stage 30 fills them only on the other path.
    */
   public static final void unload() {
      if (loadStage >= 100) {
         loadStage = 0;
      }
      hintLines = null;
      effectTexts = null;
      closeDialog();
      messageTimer = 0;
      tileRows = null;
      themeEvents = null;
      trackLayout = null;
      particleY = null;
      particleSpawn = null;
      particleId = null;
      particleStrength = null;
      releaseImages();
      for (int i = 0; i < pooledSprites.size(); i++) {
         ((AnimatedSprite) pooledSprites.elementAt(i)).release();
      }
      shapeCache.clear();
      edgeImages = null;
      wallImages = null;
      if (!AnimatedSprite.alwaysEnabled) {
         sectionImages = null;
      }
      sectionTiles = null;
      tileSet = null;
      trackNodes = null;
      pooledSprites.removeAllElements();
   }

   /**
    * Sends the board back to load this level again from stage 0.
    */
   public static final void restart() {
      loadStage = 0;
      BoardGame.reset();
   }

   /**
    * Draws the energy bar, the bonus counter and the flying coins. The bar rectangle comes from
    * cached entry 0 of hudParts[3], and the fill edge is at barX + barW * energy /
    * levelPar[level], so half par fills 50 pixels of a 100-pixel bar. targetX/targetY are where
    * coins start: the player in play, the results panel in state 4.
    */
   private static void drawHud(Graphics g, int targetX, int targetY) {
      int[] bar = hudParts[3].getCachedEntry(0);
      int left = screenWidth >> 1;
      int barX = bar[0] + left;
      int barY = bar[1];
      int barW = bar[2];
      int barH = bar[3];
      int fillX = barX + barW * energy / levelPar[level];
      if (level != 45) {
         hudParts[1].paint(g, left, 0);
         // The clip limits the fill sprite to the filled part of the bar.
         g.setClip(0, 0, fillX, screenHeight);
         hudParts[2].paint(g, left, 0);
         // The overlay is drawn only on the tick after a coin has arrived, then the flag is
         // cleared.
         if (hudState[10] == 1) {
            hudParts[3].paint(g, left, 0);
            hudState[10] = 0;
         }
         // While the tip animation loops it may extend past the fill edge by its own width, but
         // never past the bar's end.
         if (hudParts[0].isLooping()) {
            g.setClip(0, 0, Math.min(barX + barW, fillX + hudParts[0].getExtentX()), screenHeight);
         } else {
            g.setClip(0, 0, screenWidth, screenHeight);
         }
         hudParts[0].paint(g, fillX, 0);
         g.setClip(0, 0, screenWidth, screenHeight);
      }
      byte[] settings = BoardGame.tokenStates;
      if (bonusEnabled() && (level == 45 && settings[6] == 2 || level != 45 && settings[7] == 2)) {
         int[] icon = hudParts[3].getCachedEntry(2);
         hudParts[4].paint(g, left + icon[0], icon[1]);
         int[] count = hudParts[3].getCachedEntry(3);
         drawNumber(g, Math.min(99, hudState[9]), -1, left + count[0], count[1], 3);
      }
      if (level == 45) {
         int[] pos = hudParts[3].getCachedEntry(1);
         drawNumber(g, progress >> 7, 10000, left + pos[0], pos[1], 1);
         return;
      }
      int centerY = barY + (barH >> 1);
      int frames = coinSprites[2].getElementCount();
      int dx = fillX - targetX;
      int dy = centerY - targetY;
      // On the results screen the coins fly from the bar back to the target, one per scoring
      // landing, each starting 166 after the previous one and on alternating sway sides. The
      // vertical move eases in as t*t/1000.
      if (state == 4) {
         // coins fly back out of the bar on the result screen
         int backX = -dx;
         int backY = -dy;
         int t = stateTime;
         int wave = 15360;
         int n = hudState[7];
         while (--n >= 0) {
            wave = -wave;
            if (t >= 0 && t < 1000) {
               int eased = t * t / 1000;
               int px = fillX + backX * t / 1000;
               int py = centerY + eased * backY / 1000;
               int sx = px + (smoothSine(wave + t * 100) * 23 >> 10) * t / 1000;
               // sineAt over 0 to 128 is a half wave, so the frame index runs from the last frame
               // down to near 0 and back up during a 1000-unit flight.
               int frame = frames - (sineAt((t << 7) / 1000) * frames >> 10);
               AnimatedSprite coin = coinSprites[coinTypes[n]];
               coin.setElement(Math.max(0, Math.min(frame, frames - 1)));
               coin.paint(g, sx, py);
            }
            t -= 166;
         }
         return;
      }
      // In play, each active particle moves from the target to the bar: x linearly, y along
      // p*p/1000 so it speeds up near the bar, and the sideways sway fades to 0 on arrival.
      // Particles with negative progress are still waiting and are not drawn.
      int k = 32;
      while (--k >= 0) {
         short p;
         if ((p = particleY[k]) >= 0) {
            int px = targetX + dx * p / 1000;
            int py = targetY + p * p / 1000 * dy / 1000;
            int sx = px + (smoothSine((particleSpawn[k] << 8) + p * 100) * 23 >> 9) * (1000 - p) / 1000;
            int frame = frames - (sineAt((p << 7) / 1000) * frames >> 10);
            AnimatedSprite coin = coinSprites[particleId[k]];
            coin.setElement(Math.max(0, Math.min(frame, frames - 1)));
            coin.paint(g, sx, py);
         }
      }
   }

   /**
    * Length of the coin phase of the results screen: 1000 plus 166 per scoring landing, so 4
    * landings give 1664.
    */
   private static int jumpStageTime() {
      return 1000 + hudState[7] * 166;
   }

   /**
    * Moves every active coin particle forward by dt; one that passes 1000 frees its slot, adds its
    * strength to energy and sets the bar repaint flag. Energy is then capped at par and the HUD
    * parts advance, with the tip restarting its loop once its single run ends.
    */
   private static final void updateParticles(int dt) {
      int k = 32;
      while (--k >= 0) {
         if (particleY[k] != -32768) {
            particleY[k] += dt;
            if (particleY[k] > 1000) {
               particleY[k] = -32768;
               hudState[10] = 1;
               energy += particleStrength[k];
               if (hudParts[0].isLooping()) {
                  setHudSlot(1, false);
               }
            }
         }
      }
      energy = Math.min(energy, levelPar[level]);
      updateSprites(hudParts, dt);
      if (hudParts[0].isFinished()) {
         setHudSlot(0, true);
      }
   }

   public static final void updateScreenSize() {
      screenWidth = GameUi.getWidth();
      screenHeight = GameUi.getHeight();
   }

   /**
    * Finds which nodes overlap the screen band below the camera y, walking upward from the camera
    * rest node; y is each node's top and falls as the index rises. The scan stops at the first
    * miss after a hit, so firstVisible and lastVisible bound one contiguous run, and lastAnchorY
    * records the top of the highest visible node. With no overlap they stay at Integer.MAX_VALUE
    * and Integer.MIN_VALUE.
    */
   private static final void computeVisibleRange() {
      int viewTop = hudState[14];
      firstVisible = Integer.MAX_VALUE;
      lastVisible = Integer.MIN_VALUE;
      int i = hudState[20];
      int height = nodeHeight(i);
      int y = nodeY(i) - height;
      boolean found = false;
      while (i < trackLayout.length) {
         if (overlaps(0, y, 1, height, 0, viewTop, 1, screenHeight)) {
            found = true;
            firstVisible = Math.min(firstVisible, i);
            if (i > lastVisible) {
               lastVisible = i;
               lastAnchorY = y;
            }
         } else if (found) {
            return;
         }
         i++;
         if (i == trackLayout.length) {
            break;
         }
         height = tileRows[trackLayout[i][0]].length / tileSize * 23;
         y -= height;
      }
   }

   /**
    * While loadStage is below 100, each call performs one loading stage, runs System.gc and adds
    * 10, so loading is spread over ten calls and paint shows progress between them. Once loaded,
    * each call advances dialogs, timers, nodes, the player and effects by dt.
    */
   public static final void update(int dt) {
      if (loadStage < 100) {
         busy = true;
         GameBase.freeMemory();
         updateScreenSize();
         // Stage 0 resets run state and frees the board's level and this screen's previous level.
         if (loadStage == 0) {
            updateSoftkeys();
            DCTriangle.playMusic(-1, 1);
            BoardGame.unload();
            unload();
            hitFlashTimer = 0;
            bestCombo = 0;
            stopTimer = 0;
            themeStats = new int[7];
            currentNode = 0;
            waitTicks = 0;
            basePace = 256;
            if (level == 45) {
               // Level 45 nodes swing a little faster: 256 * 97 / 92 = 269.
               basePace = basePace * 97 / 92;
            }
            gainHigh = 57344;
            gainLow = 32768;
         } else if (loadStage == 10) {
            hitCounts = new int[4];
            hasEffect = new boolean[6];
            loadLevel(GameUi.getData(65536), level);
            hudState[4] = 5;
            if (level != 45) {
               hudState[9] = BoardGame.savedProgress;
            }
         } else if (loadStage == 20) {
            int[] playerIds = {131147, 131154, 131155, 131156, 131157, 131158, 131159};
            // Level 45 picks a random player sprite; otherwise the board's selected piece chooses
            // both the sprite and its damage overlay.
            int choice = level == 45 ? nextRandom(playerIds.length) : BoardGame.selectedPiece;
            playerSprite = createSpriteFromId(playerIds[choice]);
            if (level != 45) {
               if (choice <= 2) {
                  playerOverlay = createSpriteFromId(131161);
               } else if (choice <= 4) {
                  playerOverlay = createSpriteFromId(131162);
               } else {
                  playerOverlay = createSpriteFromId(131160);
               }
            }
         } else if (loadStage == 30) {
            for (int section = 0; section < 16; section++) {
               if (sectionUsed[section]) {
                  int tile = 0;
                  int imageId = new int[]{458793, 458795, 458779, 458781, 458783, 458785, 458787, 458789, 458791,
                        458799, 458800, 458801, 458802, 458803, 458804, 458805}[section];
                  if (sectionTiles == null) {
                     sectionTiles = new Image[16][];
                  }
                  if (!AnimatedSprite.alwaysEnabled) {
                     sectionImages = new Image[16];
                     Image image = AnimatedSprite.loadImage(imageId);
                     sectionImages[section] = image;
                     sectionTiles[section] = new Image[image.getWidth() / 23 * (image.getHeight() / 23)];
                     for (int y = 0; y < image.getHeight(); y += 23) {
                        for (int x = 0; x < image.getWidth(); x += 23) {
                           sectionTiles[section][tile] = Image.createImage(23, 23);
                           sectionTiles[section][tile].getGraphics().drawImage(image, -x, -y, 20);
                           tile++;
                        }
                     }
                  } else {
                     byte[] header = GameUi.getData(imageId);
                     // The header holds the pixel data id big-endian in bytes 1 to 4 and the
                     // palette index in byte 5. The pixel data starts with width and height as
                     // 16-bit big-endian values, and the pixels follow from offset 12, one byte
                     // each.
                     int dataId = header[1] << 24 | header[2] << 16 | header[3] << 8 | header[4] & 0xff;
                     int[] palette = AnimatedSprite.palettes[header[5] & 0x7ff];
                     byte[] pixels = GameUi.getData(dataId);
                     int width = pixels[0] << 8 | pixels[1] & 0xff;
                     int height = pixels[2] << 8 | pixels[3] & 0xff;
                     sectionTiles[section] = new Image[width / 23 * (height / 23)];
                     byte[] block = new byte[529];
                     for (int y = 0; y < height; y += 23) {
                        for (int x = 0; x < width; x += 23) {
                           int row = 23;
                           while (--row >= 0) {
                              // Copies one row of the tile at (x, y) from the full image, which
                              // has width bytes per row, into that row's 23 bytes of the block.
                              System.arraycopy(pixels, 12 + (y + row) * width + x, block, row * 23, 23);
                           }
                           byte[] png = AnimatedSprite.encodePng(palette, block, 23, 23, -1, 0, 0, 1);
                           sectionTiles[section][tile] = Image.createImage(png, 0, png.length);
                           tile++;
                        }
                     }
                  }
               }
            }
         } else if (loadStage == 40) {
            int wallType = hudState[3];
            if (level != 45) {
               int[][] wallIds = {{131191, 131193}, {131196, 196609}, {196612, 196614}};
               wallSprites = new AnimatedSprite[]{createSpriteFromId(wallIds[wallType][0]),
                     createSpriteFromId(wallIds[wallType][1])};
            }
            wallImages = new Image[3];
            if (level != 45) {
               int[] wallImageIds = {131194, 196610, 196615};
               wallImages[wallType] = AnimatedSprite.loadImage(wallImageIds[wallType]);
            }
            tileSet = new Image[81];
            tileSet[2] = wallImages[hudState[3]];
            for (int section = 0; section < 16; section++) {
               if (sectionUsed[section]) {
                  // Sections are five slots apart in tileSet, the same base that buildTileMap adds
                  // to each row's tile values.
                  int slot = section * 5;
                  int t = 0;
                  while (t < sectionTiles[section].length) {
                     tileSet[slot++] = sectionTiles[section][t++];
                  }
               }
            }
            // sectionUsed is no longer needed once tileSet is filled.
            sectionUsed = null;
            energy = 0;
            particleY = new short[32];
            particleSpawn = new byte[32];
            particleId = new byte[32];
            particleStrength = new int[32];
            int k = 32;
            while (--k >= 0) {
               particleY[k] = -32768;
            }
            coinSprites = new AnimatedSprite[]{createSpriteFromId(393288), createSpriteFromId(393293),
                  createSpriteFromId(393287)};
            boolean withBar = level != 45;
            // hudParts: 0 the bar tip, 1 and 2 the bar back and fill (not on level 45), 3 the
            // layout whose cached entries give the bar rectangle and the score, icon and count
            // positions, and 4 the bonus icon when bonuses are enabled.
            hudParts = new AnimatedSprite[]{loadSprite(new int[]{393275, 458754}),
                  withBar ? createSpriteFromId(393280) : null, withBar ? createSpriteFromId(393286) : null,
                  createSpriteFromId(393291), bonusEnabled() ? createSpriteFromId(524407) : null};
            markerSprites = new AnimatedSprite[]{createSpriteFromId(262252), createSpriteFromId(262253),
                  createSpriteFromId(262254)};
         } else if (loadStage == 50) {
            int n = trackLayout.length;
            trackNodes = new AnimatedSprite[n];
            while (--n >= 0) {
               int type;
               if ((type = trackLayout[n][2]) >= 10) {
                  type -= 10;
                  trackLayout[n][4] = 1;
               }
               trackNodes[n] = loadSprite(spriteIds[type]);
               trackNodes[n].type = type;
               if (n < trackLayout.length - 1) {
                  // Column 3 is the start phase in 1/256 turns. 3200 units of timer make one
                  // step, so 819200 is a full turn.
                  trackNodes[n].timer = trackLayout[n][3] * 3200;
               }
               // resetSprite starts each node at a random animation offset, so neighbours do not
               // animate in step.
               resetSprite(trackNodes[n]);
            }
         } else if (loadStage == 60) {
            nodeSprites = new AnimatedSprite[]{createSpriteFromId(262209), createSpriteFromId(262215),
                  createSpriteFromId(262216), createSpriteFromId(262222), createSpriteFromId(262223),
                  createSpriteFromId(262226), createSpriteFromId(262226), createSpriteFromId(262227),
                  createSpriteFromId(262229), createSpriteFromId(262231)};
            if (level != 45) {
               int[] rankIds = {524371, 524372, 524373, 524374, 524375, 524376, 524377};
               resultSprites = new AnimatedSprite[]{createSpriteFromId(655420), createSpriteFromId(393301),
                     createSpriteFromId(393295), createSpriteFromId(458753),
                     createSpriteFromId(rankIds[BoardGame.selectedPiece]), null, null, null, null, null, null, null};
               int[] stageIds = BoardGame.levelTileIds[BoardGame.selectedPiece];
               for (int i = 0; i < stageIds.length; i++) {
                  resultSprites[i + 5] = createSpriteFromId(stageIds[i]);
               }
            }
            alertSprite = loadSprite(new int[]{524410, 524411, 524397, 524406, 524409});
            bonusSprite = createSpriteFromId(524412);
            // finished keeps these one-shot sprites hidden until setFrame restarts them.
            alertSprite.finished = true;
            bonusSprite.finished = true;
         } else if (loadStage == 70) {
            edgeImages = new Image[]{AnimatedSprite.loadImage(131163), AnimatedSprite.loadImage(131165)};
            impactSprite = loadSprite(new int[]{131167, 131173, 131182});
            impactSprite.finished = true;
            baseSprites = new AnimatedSprite[]{createSpriteFromId(196617), createSpriteFromId(196619)};
            skySprites = new AnimatedSprite[]{createSpriteFromId(196620), createSpriteFromId(196641)};
         } else if (loadStage == 80) {
            int[] decorIds = {-1, 655451, 655437, 655445, 655449, 655447, 655461, 655463, 655465, 655453, 655460,
                  655469, 655467, 720914, 720916, 720918};
            int row = decorSprites.length;
            while (--row >= 0) {
               if (decorSprites[row] != null) {
                  int n = decorSprites[row].length;
                  while (--n >= 0) {
                     AnimatedSprite placeholder = decorSprites[row][n];
                     int type = placeholder.type;
                     int x = placeholder.posX;
                     int y = placeholder.posY;
                     AnimatedSprite sprite = createSpriteFromId(decorIds[type]);
                     sprite.type = type;
                     sprite.posX = x;
                     sprite.posY = y;
                     decorSprites[row][n] = sprite;
                  }
               }
            }
         } else if (loadStage == 90) {
            sceneryLayout[1][0] = (short) nextRandom(screenWidth);
            if (level == 45) {
               sceneryLayout[0][0] = (short) (nextRandom(screenWidth) >> 1);
            }
            pointerSprites = new AnimatedSprite[]{createSpriteFromId(196642), createSpriteFromId(196644)};
            sceneryTime = nextRandom(65535);
            splashSprite = createSpriteFromId(196646);
            splashSprite.finished = true;
            TextStyle style = mainText;
            int textWidth = screenWidth - 8;
            if (!messageShown) {
               hintLines = Form.wrapText(GameUi.getText(50), style, textWidth);
            }
            int[] textIds = {94, 95, 96, 97, 98, 99, 100, 101, 102};
            effectTexts = new String[9][];
            for (int i = 0; i < 9; i++) {
               effectTexts[i] = Form.wrapText(GameUi.getText(textIds[i]), style, textWidth);
            }
            int rangeStart = 0;
            int found = 0;
            int start = 0;
            int length = 0;
            // Frames of skySprites[0] that carry cached entry 0 act as separators. The loop finds
            // the range of frames ending at separator number wanted, then picks a frame inside it
            // by completion. Example: separators at 3 and 9, wanted 1, completion 60 give start 4,
            // length 5, frame 4 + 5 * 60 / 100 = 7.
            int wanted = Math.min(BoardGame.unlockedLevels, 2);
            for (int frame = 0; frame < skySprites[0].getElementCount(); frame++) {
               skySprites[0].setElement(frame);
               if (skySprites[0].getCachedEntry(0) != null) {
                  if (found == wanted) {
                     start = rangeStart;
                     length = frame - start;
                  }
                  rangeStart = frame + 1;
                  found++;
               }
            }
            skySprites[0].setElement(start + length * BoardGame.completion(wanted) / 100);
            if (hasEffect[0]) {
               sparkSprites = new AnimatedSprite[12];
               int n = 12;
               while (--n >= 0) {
                  sparkSprites[n] = loadSprite(new int[]{196661, 196668, 196655, 196662});
               }
            }
            if (hasEffect[1]) {
               burstSprites = new AnimatedSprite[16];
               int n = 16;
               while (--n >= 0) {
                  burstSprites[n] = loadSprite(new int[]{196669, 196671});
               }
            }
            boolean bonusLevel = level == 45;
            sceneryShapes = new AnimatedSprite[]{bonusLevel ? createSpriteFromId(196674) : null,
                  createSpriteFromId(458808), bonusLevel ? createSpriteFromId(720897) : null,
                  bonusLevel ? createSpriteFromId(720908) : null, bonusLevel ? createSpriteFromId(720907) : null,
                  bonusLevel ? createSpriteFromId(720909) : null, createSpriteFromId(196676),
                  createSpriteFromId(196678), bonusLevel ? createSpriteFromId(720912) : null,
                  bonusLevel ? createSpriteFromId(720910) : null};
         }
         System.gc();
         // Finishing the last stage: node y positions are stacked from the map bottom, type 2
         // nodes at their top and others 9 pixels above their bottom. The camera then either pans
         // in from the last node as an intro (first visit, off level 45) or rests on the current
         // node. One zero-length tick runs and the music starts.
         if ((loadStage += 10) == 100) {
            GameUi.resetKeys();
            AnimatedSprite.crcTable = null;
            prepareBuffers(true);
            int y = rows * 23;
            int i = 0;
            while (i < trackNodes.length) {
               if (trackNodes[i].type == 2) {
                  trackNodes[i].posY = y - nodeHeight(i);
               } else {
                  trackNodes[i].posY = y - 9;
               }
               y -= nodeHeight(i++);
            }
            if (level != 45 && !BoardGame.introSeen[level]) {
               startJump(trackLayout.length - 1, 0);
               setState(5);
            } else {
               startJump(currentNode, currentNode);
               setState(0);
            }
            // With loadStage now 100, this recursive call runs one normal tick with dt 0, placing
            // everything before the first paint.
            update(0);
            speedScale = 256;
            resetJump();
            progress = 0;
            DCTriangle.playMusic(65543, -1);
            DCTriangle.resetTimer();
            busy = false;
         }
         return;
      }
      busy = false;
      // From here on the level is loaded; while a dialog is open only the dialog advances.
      messageTimer = Math.max(0, messageTimer - dt);
      if (transition != 0) {
         messageTimer = 0;
         updateDialog(dt);
         return;
      }
      // oldTime lets the results screen detect the single tick on which stateTime crosses the
      // reveal time.
      int oldTime = stateTime;
      stateTime += DCTriangle.frameDelta;
      impactSprite.advance(dt);
      impactSprite.timer += dt;
      updateParticles(dt);
      hudState[17] -= dt;
      // The run clock starts when the first landing sets it to at least 1, and stops once the last
      // node is current.
      if (hudState[24] != 0 && currentNode != trackLayout.length - 1) {
         hudState[24] += DCTriangle.frameDelta;
      }
      // Results timeline: coins fly until jumpStageTime; then the stage picture plays once and the
      // bar tip switches, and 3000 later the run finishes.
      if (state == 4) {
         updateSprites(resultSprites, dt);
         int revealTime = jumpStageTime();
         if (oldTime <= revealTime && stateTime > revealTime) {
            resultSprites[2].setFrame(0, false);
            resultSprites[5 + jumpStage()].setFrame(0, true);
            setHudSlot(0, false);
         } else if (stateTime > revealTime + 3000) {
            finishRun();
         }
      }
      AnimatedSprite node = trackNodes[currentNode];
      // After a fall, stopTimer first runs down. On the third fall it must reach -1500 before the
      // run ends; otherwise waitTicks then counts up, and at 800 the player stands on the current
      // node again.
      if (playerSprite.state == 2) {
         int limit = hitCounts[3] == 3 ? -1500 : 0;
         if (stopTimer <= limit) {
            if (hitCounts[3] == 3) {
               if (level == 45) {
                  finishLevel();
               } else {
                  showDialog(null, 33, null, 1);
                  setState(3);
               }
            } else {
               waitTicks += dt;
            }
         }
         if (waitTicks >= 800) {
            node.state = 1;
            refreshSprite(node);
            playerSprite.state = 0;
            updatePlayer(0);
            if (trackLayout[currentNode][4] == 1 && hudState[9] == 0) {
               addBonus();
            }
         }
         if (!splashSprite.isFinished()) {
            splashSprite.advance(dt);
         }
      }
      // While the player stands, the swing timer advances by dt * speedScale and setLane turns it
      // into the player's angle.
      if (isCurrent(currentNode)) {
         playerSprite.timer += dt * speedScale;
         setLane(swingRange, false);
      }
      // Shake strength is what is left of stopTimer, or, after type 2 events, a constant 500/3 per
      // event up to 500, so 2 events give 333. The jitter is up to shake * 23 / 500 pixels, and at
      // least a draw of 0 or 1.
      int shake = Math.max(stopTimer -= dt, 0);
      if (hudState[4] == 2) {
         shake = Math.max(shake, Math.min(themeStats[2] * 500 / 3, 500));
      }
      scrollOffset = 0;
      if (shake > 0) {
         scrollOffset = -nextRandom(Math.max(2, shake * 23 / 500));
      }
      advanceJump(dt);
      updateSprites(nodeSprites, dt);
      nodeSprites[6].setElement(0);
      updateNodes(dt);
      int rest = dt;
      // updatePlayer handles at most one flight segment per call and returns the unused part of
      // dt, so this loop repeats until all of dt is spent.
      while ((rest = updatePlayer(rest)) != 0) {
      }
      hitFlashTimer -= dt;
      sceneryTime += dt;
      sceneryShapes[1].advance(dt);
      // A combo lapses when its timer runs out.
      if ((comboTimer -= dt) <= 0) {
         clearCombo();
      }
      if (!markerSprites[2].finished) {
         markerSprites[2].advance(dt);
      }
      comboAnim += dt;
      hudState[6] -= dt;
      if (hasEffect[0]) {
         updateSparks(dt);
      }
      if (hasEffect[1]) {
         updateBursts(dt);
      }
      if (!alertSprite.isFinished()) {
         alertSprite.advance(dt);
      }
      if (!bonusSprite.isFinished()) {
         bonusSprite.advance(dt);
         bonusSprite.timer += dt;
      }
      // Each tip is queued once: first the general tip for the level kind, then the bonus-jump tip
      // once a bonus is held.
      if (state == 0) {
         if (level != 45 && BoardGame.queueTip(8)) {
            showDialog(null, 53, null, 2);
            return;
         }
         if (level == 45 && BoardGame.queueTip(12)) {
            showDialog(null, 130, null, 2);
            return;
         }
         if (hudState[9] != 0) {
            if (level == 45) {
               if (BoardGame.queueTip(6)) {
                  showDialog(hudParts[4], 104, null, 2);
                  return;
               }
            } else if (BoardGame.queueTip(7)) {
               showDialog(hudParts[4], 103, null, 2);
            }
         }
      }
   }

   /**
    * Softkeys follow the state. There are none while loading or while a dialog grows. A fully open
    * dialog gets two keys in states 3 and 1 and one otherwise. Results, the intro and standing on
    * the last node get one key, and normal play gets another.
    */
   private static void updateSoftkeys() {
      GameUi.clearSoftKeys();
      if (loadStage >= 100) {
         if (transition != 0) {
            if (transition == 500) {
               if (state == 3) {
                  GameUi.setSoftKey(2, 0);
                  GameUi.setSoftKey(7, 0);
                  return;
               }
               if (state == 1) {
                  GameUi.setSoftKey(23, 0);
                  GameUi.setSoftKey(13, 0);
                  return;
               }
               GameUi.setSoftKey(1, 0);
               return;
            }
         } else {
            if (state == 4 || state == 5) {
               GameUi.setSoftKey(14, 0);
               return;
            }
            if (state == 0) {
               if (currentNode == trackLayout.length - 1) {
                  GameUi.setSoftKey(14, 0);
                  return;
               }
               GameUi.setSoftKey(9, 0);
            }
         }
      }
   }

   /**
    * Every state change restarts stateTime, forces a full repaint and refreshes the softkeys.
    */
   private static final void setState(int newState) {
      stateTime = 0;
      state = newState;
      redraw = true;
      updateSoftkeys();
   }

   /**
    * The result goes to tmpCoords slots 0 and 1, in the same pixel space as posX and posY.
    */
   private static final void centerOn(AnimatedSprite node) {
      // A swing keeps its angle times ten. The seat hangs 63 pixels from the pivot
      // along that angle.
      int angle = node.angle / 10;
      tmpCoords[0] = node.posX - (sineAt(angle) * 63 >> 10);
      tmpCoords[1] = node.posY + (cosAt(angle) * 63 >> 10);
   }

   /**
    * Result stage from 0 to 6, from progress against par in sixths: progress at half par gives 3,
    * and anything at or above par gives 6.
    */
   private static int jumpStage() {
      return Math.min(progress * 6 / levelPar[level], 6);
   }

   /**
    * Position of a node, or the seat of a swing, into tmpCoords[0] and [1].
    */
   private static final void copyPosition(AnimatedSprite node) {
      if (node.type == 2) {
         centerOn(node);
         return;
      }
      tmpCoords[0] = node.posX;
      tmpCoords[1] = node.posY;
   }

   /**
    * Standing point on a node: its position plus cached entry 0 of its current frame.
    */
   private static final void placeAt(int index) {
      AnimatedSprite node = trackNodes[index];
      copyPosition(node);
      int[] point = node.getCachedEntry(0);
      tmpCoords[0] += point[0];
      tmpCoords[1] += point[1];
   }

   /**
    * Moves the 16 burst sprites along a track from 0 to 40000, mapped onto the screen width plus
    * the widest sprite; even ones move right and odd ones left, each at the speed held in its
    * state. They move ten times faster within the first 1500 of an effect text, or while another
    * event type is active.
    */
   private static final void updateBursts(int dt) {
      int maxWidth = 0;
      int k = 16;
      while (--k >= 0) {
         maxWidth = Math.max(maxWidth, burstSprites[k].getExtentX());
      }
      int span = screenWidth + maxWidth;
      int step = dt;
      if (hudState[4] != 1 || hudState[6] > 1500) {
         step = dt * 10;
      }
      int i = 16;
      while (--i >= 0) {
         // Position is kept as 13 fraction bits in timer. The visible range is 0..40000.
         int pos = burstSprites[i].timer >> 13;
         int dir = -1;
         if ((i & 1) == 0) {
            dir = 1;
         }
         // The step keeps 13 fraction bits in timer, matching the >> 13 above, and the speed in
         // state is also scaled by 8192.
         burstSprites[i].timer += step * burstSprites[i].state * dir;
         boolean wrapped = false;
         // Only while the burst event is the active type do sprites wrap around and re-enter.
         // Otherwise an out-of-range sprite only gets a new random height and keeps going, and
         // paint skips it.
         if (hudState[4] == 1) {
            if (dir == 1 && pos > 40000) {
               for (; pos > 40000; pos -= 40000) {
               }
               wrapped = true;
            } else if (dir == -1 && pos < 0) {
               for (; pos < 0; pos += 40000) {
               }
               wrapped = true;
            }
         } else {
            wrapped = pos < 0 || pos > 40000;
         }
         if (wrapped) {
            burstSprites[i].posY = nextRandom(screenHeight);
            burstSprites[i].timer = pos << 13;
         }
         // Example: pos 20000 on a 240-pixel screen with a 20-pixel widest sprite gives posX 130.
         burstSprites[i].posX = span * pos / 40000;
      }
   }

   /**
    * Same scheme as updateBursts over a track from 0 to 2000. The differences: all sparks share
    * the direction in sparkSprites[0].direction, they wrap while the spark event is the active
    * type, and their animations advance too.
    */
   private static final void updateSparks(int dt) {
      // sparkSprites[0].direction holds the shared drift direction, ±1.
      int dir = sparkSprites[0].direction;
      int maxWidth = 0;
      int k = 12;
      while (--k >= 0) {
         maxWidth = Math.max(maxWidth, sparkSprites[k].getExtentX());
      }
      int span = screenWidth + maxWidth;
      int i = 12;
      while (--i >= 0) {
         sparkSprites[i].advance(dt);
         int pos = sparkSprites[i].timer >> 13;
         sparkSprites[i].timer += dt * sparkSprites[i].state * dir;
         boolean wrapped = false;
         if (hudState[4] == 0) {
            if (dir == 1 && pos > 2000) {
               for (; pos > 2000; pos -= 2000) {
               }
               wrapped = true;
            } else if (dir == -1 && pos < 0) {
               for (; pos < 0; pos += 2000) {
               }
               wrapped = true;
            }
         } else {
            wrapped = pos < 0 || pos > 2000;
         }
         if (wrapped) {
            sparkSprites[i].posY = nextRandom(screenHeight);
            sparkSprites[i].timer = pos << 13;
         }
         sparkSprites[i].posX = span * pos / 2000;
      }
   }

   // advances the player, returns the part of dt that is left for another step
   private static final int updatePlayer(int dt) {
      // Pixel y of the floor under the current node: its bottom plus eight times the player's
      // height.
      int floorY = nodeY(currentNode) + (playerSprite.getExtentY() << 3);
      int used = dt;
      // While standing, the player is pinned to the node's standing point, converted to world
      // units.
      if (playerSprite.state == 0) {
         placeAt(currentNode);
         toWorld(tmpCoords[0], tmpCoords[1]);
         playerSprite.posX = tmpCoords[0];
         playerSprite.posY = tmpCoords[1];
      } else if (playerSprite.state == 2) {
         toWorld(0, floorY - ((floorY - sinkStartY) * smoothSine((waitTicks << 14) / 800) >> 10));
         playerSprite.posY = tmpCoords[1];
      } else {
         // In flight the step is at most 125, and it is cut at the apex so collisions are tested
         // only while falling. Gravity is 10030 per 1000 squared: with v0 = -3927 the apex comes
         // at 3927000 / 10030 = 391, and the camera starts panning to currentNode at 8/5 of that,
         // 625.
         used = Math.min(dt, 125);
         int oldY = playerSprite.posY;
         int oldX = playerSprite.posX;
         int apex = jumpState[0] * -1000 / 10030;
         int t0 = jumpState[3];
         int t1 = t0 + dt;
         if (t1 >= apex && t0 < apex) {
            used = apex - t0;
         }
         int cameraTime = (apex << 3) / 5;
         if (t1 >= cameraTime && t0 < cameraTime) {
            startJump(-1, currentNode);
         }
         int t = t0 + used;
         jumpState[3] = t;
         // Position follows y = y0 + v0*t + g*t*t/2, with t in the same units as dt; x moves
         // linearly at jumpState[4].
         int rise = jumpState[0] * t + (10030 * (t * t / 1000) >> 1);
         playerSprite.posY = rise + jumpState[1];
         playerSprite.posX = jumpState[2] + jumpState[4] * t;
         if (t > apex) {
            int x = playerSprite.posX;
            int y = playerSprite.posY;
            int dx = x - oldX;
            int dy = y - oldY;
            // Candidate targets run from the farthest visible node back down to the current one.
            // The range spans at least three nodes counting the current one, never past the track
            // end, and at most two on level 45. The farthest node hit wins.
            computeVisibleRange();
            int reach = Math.min(Math.max(3, lastVisible - currentNode + 1), trackLayout.length - currentNode);
            if (level == 45) {
               reach = Math.min(reach, 2);
            }
            while (--reach >= 0) {
               int target = currentNode + reach;
               AnimatedSprite node = trackNodes[target];
               // Landing box of the node's current frame from jumpTable, relative to its world
               // position.
               int[] box = jumpTable[node.type][node.getFrameIndex()][1];
               copyPosition(node);
               toWorld(tmpCoords[0], tmpCoords[1]);
               int baseX = tmpCoords[0];
               int baseY = tmpCoords[1];
               int[] hit = hitBoxes[playerSprite.getElementIndex()];
               int n = hit.length;
               // Each four-value player box, read from the end as height, width, y, x, is grown by
               // this step's movement and moved back by it. The box therefore sweeps the whole
               // path of the step, so a fast fall cannot pass through a thin landing box.
               while (n > 0) {
                  tmpCoords[3] = hit[--n] + Math.abs(dy);
                  tmpCoords[2] = hit[--n] + Math.abs(dx);
                  tmpCoords[1] = hit[--n] + y;
                  tmpCoords[0] = hit[--n] + x;
                  if (dy > 0) {
                     tmpCoords[1] -= dy;
                  }
                  if (dx > 0) {
                     tmpCoords[0] -= dx;
                  }
                  if (overlaps(box[0] + baseX, box[1] + baseY, box[2], box[3], tmpCoords[0], tmpCoords[1],
                        tmpCoords[2], tmpCoords[3])) {
                     placeAt(target);
                     int landX = tmpCoords[0];
                     int landY = tmpCoords[1];
                     int halfWidth = box[2] >> 1;
                     // offset is the player's x relative to the box centre; a swing facing away
                     // from the landing side is turned so it carries the player on.
                     int offset = x - (box[0] + baseX + halfWidth);
                     if (node.type == 2 && (offset >= 0 && node.direction < 0 || offset < 0 && node.direction >= 0)) {
                        turnNode(target);
                     }
                     // Accuracy is a percentage of half the box width. A landing counts as good
                     // below 85 + 30*|angle|/range and as best below 15 + 75*|angle|/range, so
                     // both limits grow with the swing angle: angle 16 of range 32 gives 100 and
                     // 52. A landing back on the current node (reach 0) never rates.
                     int accuracy = Math.abs(offset) * 100 / halfWidth;
                     int goodLimit = Math.abs(playerSprite.angle) * 30 / hudState[2] + 85;
                     int rating = 0;
                     int points = 2;
                     int lane = swingRange;
                     toWorld(0, landY);
                     // The player is lifted to the landing point if below it, and the screen
                     // offset from the standing point is saved for the landing ease in drawPlayer.
                     playerSprite.posY = Math.min(playerSprite.posY, tmpCoords[1]);
                     toScreen();
                     jumpState[5] = tmpCoords[0] - landX;
                     jumpState[6] = tmpCoords[1] - landY;
                     hudState[17] = 100;
                     if (accuracy < goodLimit && reach != 0) {
                        if (accuracy < Math.abs(playerSprite.angle) * 75 / hudState[2] + 15) {
                           if (target != trackLayout.length - 1) {
                              comboTimer = 6000;
                              DCTriangle.playSound(131073);
                              markerSprites[2].setFrame(0, false);
                              // A best landing before the last node narrows the swing by 15. A
                              // good landing widens it by gainLow and an unrated one by gainHigh,
                              // both taken from 13-bit fixed point (4 and 7 at the start), up to
                              // the level's maximum.
                              lane = Math.max(lane - 15, 0);
                              if (BoardGame.queueTip(1)) {
                                 showDialog(null, 48, null, 2);
                              }
                           }
                           if (bonusEnabled() && level != 45) {
                              addBonus();
                           }
                           rating = 2;
                           points = 3;
                        } else {
                           lane = Math.min(lane + (gainLow >> 13), hudState[2]);
                           rating = 1;
                           points = 3;
                        }
                     } else {
                        lane = Math.min(lane + (gainHigh >> 13), hudState[2]);
                     }
                     impactSprite.setFrame(rating, false);
                     impactSprite.posX = landX;
                     impactSprite.posY = landY;
                     impactSprite.timer = 0;
                     // The run clock starts on the first landing.
                     hudState[24] = Math.max(hudState[24], 1);
                     if (reach != 0) {
                        hitCounts[rating]++;
                        if (comboTimer > 0) {
                           comboStreak += reach;
                           markerSprites[0].posX = landX;
                           markerSprites[0].posY = landY;
                           comboAnim = 0;
                        }
                        // Points are 2, or 3 for rated landings, plus the streak, in 1/128 units.
                        // A second jump in the same flight multiplies them by 2.5, and the level's
                        // point scale applies: 3 points with streak 1 at scale 100 give 4 << 7 =
                        // 512.
                        int gain = (points + comboStreak) << 7;
                        if (hudState[8] > 1 && reach != 0) {
                           gain = gain * 250 / 100;
                        }
                        int earned = gain * hudState[1] / 100;
                        // Reaching the last node within the time limit adds 5% of the total, shows
                        // effect text 8 and sets the active type to 6.
                        if (level != 45 && target == trackLayout.length - 1 && hudState[24] < hudState[25]) {
                           earned += (progress + earned) * 5 / 100;
                           if (level != 45) {
                              setEffect(8);
                              hudState[4] = 6;
                           }
                        }
                        if (level != 45) {
                           // The earned amount is split into 1 to 6 coins: 1024 gives 512 >> 7 = 4
                           // coins of 256. New coins queue behind any still waiting, 166 apart, on
                           // alternating sway sides.
                           int count = Math.min(Math.max(1, earned / 2 >> 7), 6);
                           int each = earned / count;
                           coinTypes[hudState[7]] = (byte) rating;
                           int startY = 0;
                           int k = 32;
                           while (--k >= 0) {
                              short p;
                              if ((p = particleY[k]) != -32768) {
                                 startY = Math.min(startY, p);
                              }
                           }
                           int sway = 32 + nextRandom(32);
                           k = 32;
                           while (--k >= 0) {
                              if (particleY[k] != -32768) {
                                 continue;
                              }
                              particleY[k] = (short) startY;
                              particleId[k] = (byte) rating;
                              if ((count & 1) == 0) {
                                 sway = -sway;
                              }
                              particleSpawn[k] = (byte) sway;
                              particleStrength[k] = each;
                              startY -= 166;
                              if (--count == 0) {
                                 break;
                              }
                           }
                           hudState[7]++;
                           // count is 0 here when every coin found a free slot; otherwise the
                           // share of the coins left over goes to energy at once.
                           energy += count * each;
                           updateParticles(0);
                        }
                        progress += earned;
                        // currentNode moves one node at a time so that each passed node's theme
                        // event fires.
                        int steps = reach;
                        while (--steps >= 0) {
                           currentNode++;
                           checkThemeEvent();
                        }
                        if (target == trackLayout.length - 1) {
                           DCTriangle.playSound(65547);
                           lane = 0;
                           updateSoftkeys();
                        }
                     }
                     startJump(-1, target);
                     hudState[8] = 0;
                     if (trackLayout[target][4] == 1 && hudState[9] == 0) {
                        addBonus();
                     }
                     setLane(lane, true);
                     playerSprite.state = 0;
                     hitFlashTimer = 400;
                     AnimatedSprite landed = trackNodes[currentNode];
                     landed.state = 1;
                     refreshSprite(landed);
                     // A type 3 node just landed on gets the phase that keeps it nearest where it
                     // stood, so it does not jump under the player. The search covers half a turn
                     // starting at 192 or at 64, chosen by direction.
                     if (reach != 0 && landed.type == 3) {
                        // pick the phase that keeps the node closest to where it was
                        int keepX = landed.posX;
                        int from = 192;
                        if (landed.direction == -1) {
                           from = 64;
                        }
                        int bestDist = Integer.MAX_VALUE;
                        int best = -1;
                        int phase = from + 128;
                        while (--phase >= from) {
                           landed.timer = phase * 3200;
                           moveNode(currentNode, 0, 0);
                           int distance;
                           if ((distance = Math.abs(keepX - landed.posX)) < bestDist) {
                              bestDist = distance;
                              best = phase;
                           }
                        }
                        landed.timer = best * 3200;
                        moveNode(currentNode, 0, 0);
                     }
                     // Returning 1 makes the caller's loop run one more step, now in the standing
                     // state, which pins the player to the new node.
                     return 1;
                  }
               }
            }
            // Dropping below the floor ends the flight and counts a fall; on level 45 the first
            // fall counts as the third.
            toWorld(0, floorY);
            if (playerSprite.posY >= tmpCoords[1]) {
               DCTriangle.playSound(131072);
               stopTimer = 500;
               hitCounts[3]++;
               if (level == 45) {
                  hitCounts[3] = 3;
               }
               if (hitCounts[3] == 3) {
                  splashSprite.setFrame(0, false);
                  toScreen();
                  splashSprite.posX = tmpCoords[0];
                  splashSprite.posY = nodeY(currentNode);
               }
               // With waitTicks at 1, updateNodes only predicts where the current node will be
               // 1300 * speed later and stores that as sinkStartY, with the camera unshaken.
               // waitTicks then counts on from 2 for the 800-tick sink.
               int savedOffset = scrollOffset;
               scrollOffset = 0;
               advanceJump(0);
               waitTicks = 1;
               updateNodes(0);
               waitTicks = 2;
               scrollOffset = savedOffset;
               advanceJump(0);
               playerSprite.state = 2;
               resetJump();
               startJump(-1, currentNode);
            }
         }
      }
      return dt - used;
   }

   /**
    * World units to pixels. World units are pixels * 139264 / 23, so 139264 world units are 23
    * pixels; the result lands in tmpCoords.
    */
   private static final void toScreen() {
      tmpCoords[0] = playerSprite.posX * 23 / 139264;
      tmpCoords[1] = playerSprite.posY * 23 / 139264;
   }

   /**
    * Pixels to world units into tmpCoords, the inverse of toScreen up to rounding.
    */
   private static final void toWorld(int x, int y) {
      tmpCoords[0] = x * 139264 / 23;
      tmpCoords[1] = y * 139264 / 23;
   }

   /**
    * Adds a bonus jump, up to 99, and replays the bonus popup from its start.
    */
   private static final void addBonus() {
      hudState[9] = Math.min(hudState[9] + 1, 99);
      bonusSprite.setFrame(0, false);
      bonusSprite.timer = 0;
   }

   /**
    * Shows effect text id for 3000; paint blinks it every 500.
    */
   private static final void setEffect(int id) {
      hudState[6] = 3000;
      hudState[5] = id;
   }

   /**
    * Fires the theme event attached to the node that just became current. The scan runs from the
    * end, so among duplicate node entries the last one wins. Type 5 only sets the effect text and
    * the active type, then returns false. Other types play their sound, set up their effect, are
    * counted and return true.
    */
   private static final boolean checkThemeEvent() {
      int n = themeEvents.length;
      while (--n >= 0 && currentNode != (themeEvents[n][3] & 0xff)) {
      }
      if (n != -1) {
         byte type = themeEvents[n][0];
         hudState[4] = type;
         byte[] event = themeEvents[n];
         setEffect(event[1]);
         if (type != 5) {
            int first = event[4] & 0xff;
            int second = event[5] & 0xff;
            byte sound = event[2];
            if (sound == 1) {
               DCTriangle.playSound(65546);
            } else if (sound == 2) {
               DCTriangle.playSound(65547);
            } else if (sound == 4) {
               DCTriangle.playSound(131072);
            } else if (sound == 5) {
               DCTriangle.playSound(131073);
            }
            // Sparks start staggered 500 apart beyond the end they enter from, with animation
            // offsets and speeds from 1 up towards 2 in 13-bit fixed point.
            if (type == 0) {
               int dir = first == 0 ? -1 : 1;
               sparkSprites[0].direction = dir;
               int i = 12;
               while (--i >= 0) {
                  int frame = i & 1;
                  sparkSprites[i].posY = nextRandom(screenHeight);
                  sparkSprites[i].timer = 2000 + i * 500;
                  if (dir == 1) {
                     sparkSprites[i].timer = -i * 500;
                     frame += 2;
                  }
                  sparkSprites[i].setFrame(frame, true);
                  sparkSprites[i].advance(i * 500);
                  sparkSprites[i].state = 8192 + (i << 13) / 12;
                  sparkSprites[i].timer <<= 13;
               }
               updateSparks(0);
            } else if (type == 1) {
               int i = 16;
               while (--i >= 0) {
                  burstSprites[i].posY = nextRandom(screenHeight);
                  burstSprites[i].setFrame(i & 1, false);
                  burstSprites[i].timer = 40000 + i * 550;
                  if ((i & 1) == 0) {
                     burstSprites[i].timer = -i * 550;
                  }
                  burstSprites[i].state = 8192 + (i << 13) / 16;
                  burstSprites[i].timer <<= 13;
               }
               updateBursts(0);
            } else if (type == 2) {
               // Type 2 scales both landing gains by first percent and widens the swing range by
               // 9, up to 32.
               gainHigh = gainHigh * first / 100;
               gainLow = gainLow * first / 100;
               hudState[2] = Math.min(hudState[2] + 9, 32);
            } else if (type == 3) {
               // Type 3 scales pace by first percent and swing by second percent. Repeats are
               // damped, so a second 150 becomes 100 + 50 / 2 = 125.
               int pace = first;
               if (themeStats[3] > 0) {
                  pace = 100 + Math.max(1, (pace - 100) / (themeStats[3] + 1));
               }
               basePace = basePace * pace / 100;
               int swing = second;
               if (themeStats[3] > 0) {
                  swing = 100 + Math.max(1, (swing - 100) / (themeStats[3] + 1));
               }
               speedScale = speedScale * swing / 100;
            }
            themeStats[type]++;
            return true;
         }
      }
      return false;
   }

   /**
    * Ends the combo, keeping the best streak, and hides the combo marker.
    */
   private static final void clearCombo() {
      comboTimer = 0;
      bestCombo = Math.max(bestCombo, comboStreak);
      comboStreak = 0;
      markerSprites[2].finished = true;
   }

   /**
    * Bonus jumps are always enabled on level 45; elsewhere they need at least one unlocked level.
    */
   private static final boolean bonusEnabled() {
      if (BoardGame.unlockedLevels <= 0 && level != 45) {
         return false;
      }
      return true;
   }

   /**
    * Updates the visible nodes and their decor. With waitTicks == 1, at the start of a fall,
    * nothing moves; only the current node's position after a look-ahead is measured, and the
    * player's x and sinkStartY are set from it.
    */
   private static final void updateNodes(int dt) {
      computeVisibleRange();
      for (int i = lastVisible; i >= firstVisible; i--) {
         if (waitTicks != 1) {
            byte row = trackLayout[i][0];
            AnimatedSprite[] decor;
            // Decor animation is shared per row, and timer stamps the frame so a row shown twice
            // does not advance twice.
            if ((decor = decorSprites[row]).length > 0 && decor[0].timer != stateTime) {
               decor[0].timer = stateTime;
               updateSprites(decor, dt);
            }
            moveNode(i, dt, 0);
         } else if (i == currentNode) {
            placeAt(i);
            moveNode(i, 0, Math.max(1, 1300 * speedFor(i)));
            sinkStartY = tmpCoords[1];
            toWorld(tmpCoords[0], 0);
            playerSprite.posX = tmpCoords[0];
         }
      }
   }

   /**
    * Reverses a node's swing without moving it: its phase in 1/256 turns is reflected to the phase
    * with the same sine on the other side of the peak. Phase 10 steps by 107 to 117; sin(117)
    * equals sin(10) in the table, while the slope changes sign.
    */
   private static final void turnNode(int index) {
      AnimatedSprite node = trackNodes[index];
      int angle = toAngle(node.timer) >> 8 & 0xff;
      int rest = angle & 0x3f;
      int step;
      if (angle >= 128 && angle < 192 || angle < 64) {
         step = (63 - rest << 1) + 1;
      } else {
         step = (-rest << 1) - 1;
      }
      node.timer += step * 3200;
      updateNodes(0);
   }

   /**
    * Timer units to a 16-bit angle: 3200 timer units become 256, so the 819200 of a full turn
    * become 65536, the input range of smoothSine.
    */
   private static final int toAngle(int value) {
      return (value << 8) / 3200;
   }

   // lookAhead != 0 only measures the position reached after that phase and restores the node
   private static final void moveNode(int index, int dt, int lookAhead) {
      AnimatedSprite node = trackNodes[index];
      int type = node.type;
      boolean last = index == trackLayout.length - 1;
      // Only a real step advances the timer. It wraps to one turn, except on the last node, whose
      // timer keeps growing and drives its sideways drift.
      if (lookAhead == 0) {
         node.timer += dt * speedFor(index);
         if (!last) {
            while (node.timer < 0) {
               node.timer += 819200;
            }
            node.timer %= 819200;
         }
      }
      int phase = node.timer + lookAhead;
      int x = node.posX;
      int y = node.posY;
      int angle = node.angle;
      int dir = node.direction;
      int offset = node.elementOffset;
      int index2 = node.elementIndex;
      int elapsed = node.elapsedTime;
      int frame = node.frameIndex;
      int facing = 1;
      // The last node keeps its stored start phase.
      if (last) {
         phase = trackLayout[index][3] * 3200;
      }
      // Swing amplitude in pixels is 97, or 92 on level 45, where upcoming type 3 nodes swing 57
      // and are centred further left.
      int swing = 97;
      if (level == 45) {
         swing = 92;
         if (index > currentNode && node.type == 3) {
            swing = 57;
         }
      }
      int turn = toAngle(phase);
      int centerX;
      if (level == 45) {
         int base = (columns - 13 - 12) * 23 + index * 69;
         centerX = index > currentNode && trackNodes[index].type == 3 ? base + 161 - 57 : base + 230 - 92;
      } else {
         centerX = columns * 23 >> 1;
      }
      int newX = centerX + (smoothSine(turn) * swing >> 10);
      // Drift of timer * 23 / 128000 pixels. Once this node is current and has moved past the
      // right screen edge, the level ends.
      if (last) {
         newX += node.timer * 23 / 128000;
         if (currentNode == index && node.posX - hudState[23] >= screenWidth + node.getOriginX()) {
            node.posX = newX;
            updatePlayer(0);
            finishLevel();
         }
      } else if ((facing = turn & 0xff00) >= 16384 && facing < 49152) {
         facing = -1;
      }
      boolean carrying = isCurrent(index);
      // A swing's seat angle eases by dt per tick towards ten times the player's angle while
      // carrying, and back towards 0 otherwise.
      if (type == 2) {
         int target = 0;
         if (carrying) {
            target = playerSprite.angle * 10;
         }
         if (node.angle < target) {
            node.angle = Math.min(node.angle + dt, target);
         } else {
            node.angle = Math.max(node.angle - dt, target);
         }
      }
      node.posX = newX;
      if (!node.isLooping()) {
         if (node.isFinished()) {
            resetSprite(node);
         }
      } else if (carrying) {
         node.state = 1;
      }
      node.direction = facing;
      // When refreshSprite has changed the frame, the fresh animation is not advanced this tick.
      if (!refreshSprite(node)) {
         node.advance(dt);
      }
      // After a look-ahead, tmpCoords holds the predicted standing point, and every position and
      // animation field changed above is put back.
      if (lookAhead != 0) {
         placeAt(index);
         node.posX = x;
         node.posY = y;
         node.angle = angle;
         node.direction = dir;
         node.elementOffset = offset;
         node.elementIndex = index2;
         node.elapsedTime = elapsed;
         node.frameIndex = frame;
      }
   }

   /**
    * Final score in whole points plus the time bonus, available only while state is 6.
    */
   public static final int currentScore() {
      if (state == 6) {
         return (progress >> 7) + bonusCount();
      }
      return -1;
   }

   /**
    * Time bonus once the last node is reached: two points per whole second left under the limit. A
    * limit of 60000 and a clock of 45000 leave 15 seconds, worth 30 points.
    */
   private static final int bonusCount() {
      if (currentNode < trackLayout.length - 1) {
         return 0;
      }
      return Math.max(0, hudState[25] - hudState[24]) / 1000 << 8 >> 7;
   }

   /**
    * Ends the level, once. Level 45 shows its end dialog and waits in state 7. Other levels record
    * their totals, move the last node off screen, flush the particles and switch to the results
    * screen.
    */
   private static final void finishLevel() {
      if (level == 45) {
         if (currentNode == trackLayout.length - 1) {
            showDialog(null, 132, null, 2);
         } else {
            showDialog(null, 131, null, 1);
         }
         setState(7);
         return;
      }
      if (state != 4) {
         clearCombo();
         AnimatedSprite last = trackNodes[trackLayout.length - 1];
         last.posX = screenWidth + last.getOriginX() + hudState[23];
         hitTotals[0] += hitCounts[0];
         hitTotals[1] += hitCounts[1];
         hitTotals[2] += hitCounts[2];
         bestComboTotal = Math.max(bestComboTotal, bestCombo);
         totalTime += stateTime;
         updateParticles(65535);
         setHudSlot(1, true);
         setState(4);
      }
   }

   /**
    * Sets the tip animation and restarts the bar back and fill loops.
    */
   private static final void setHudSlot(int frame, boolean loop) {
      hudParts[0].setFrame(frame, loop);
      hudParts[2].setFrame(0, true);
      hudParts[1].setFrame(0, true);
   }

   /**
    * The player's angle is a triangle wave of amplitude swingRange, and the new range is clamped
    * to the level maximum. If the range changes and matchAngle is set, the timer moves to the
    * phase under the new range whose angle is closest to the current one, so the sprite does not
    * jump.
    */
   private static final void setLane(int lane, boolean matchAngle) {
      int period = Math.max(swingRange << 2, 1);
      // The player's swing is a triangle wave with period 4*swingRange over 2900 units of timer,
      // scaled by 1/256.
      int phase = Math.abs(period * (playerSprite.timer >> 8) / 2900) % period;
      int clamped = Math.max(Math.min(lane, hudState[2]), -hudState[2]);
      if (matchAngle && clamped != swingRange) {
         int bestDist = Integer.MAX_VALUE;
         int start = phase / Math.max(swingRange, 1) * clamped;
         for (int p = start; p < start + clamped; p++) {
            int distance;
            if ((distance = Math.abs(playerSprite.angle - reflectLane(clamped, p))) < bestDist) {
               bestDist = distance;
               phase = p;
            }
         }
         period = Math.max(clamped << 2, 1);
         playerSprite.timer = (phase * 2900 << 8) / period;
      }
      int current = Math.abs(period * (playerSprite.timer >> 8) / 2900) % period;
      swingRange = clamped;
      playerSprite.angle = reflectLane(swingRange, current);
      playerSprite.setElement(angleFrame(playerSprite.getElementCount()));
   }

   // folds a phase in 0..4*range into a triangle wave between -range and range
   private static int reflectLane(int range, int value) {
      // Examples with range 10: value 25 gives 10 - 15 = -5, and value 35 gives -10 + 5 = -5.
      if (value >= range) {
         if (value >= range * 3) {
            value = -range + (value - range * 3);
         } else {
            value = range - (value - range);
         }
      }
      return Math.max(-range, Math.min(value, range));
   }

   /**
    * Maps the player angle, -32 to 32, to a frame index; with 13 frames, angle 0 gives 6.
    */
   private static final int angleFrame(int frames) {
      return (playerSprite.angle + 32) * frames / 65;
   }

   /**
    * Picks a node's frame from its state: 2 when idle, 0 when occupied, and 4 after the player
    * leaves, played once. It adds 1 when direction is not negative and halves the result for type
    * 4. Returns true when the frame changed, so callers skip advancing it.
    */
   private static final boolean refreshSprite(AnimatedSprite node) {
      int frame = 0;
      boolean loop = true;
      int nodeState;
      if ((nodeState = node.state) == 0) {
         frame = 2;
      } else if (nodeState == 2) {
         frame = 4;
         loop = false;
      }
      if (node.direction >= 0) {
         frame |= 1;
      }
      if (node.type == 4) {
         frame >>= 1;
      }
      if (frame != node.getFrameIndex()) {
         node.setFrame(frame, loop);
         return true;
      }
      return false;
   }

   /**
    * Outlined box with a filled inside one pixel in.
    */
   private static void drawBox(Graphics g, int x, int y, int width, int height) {
      g.setColor(3609876);
      g.drawRect(x, y, width, height);
      g.setColor(16777215);
      g.fillRect(x + 1, y + 1, width - 1, height - 1);
   }

   /**
    * The dialog box grows with transition; at 500 the form and spinner are painted inside it.
    * After closing, messageTimer shrinks the box height over 300. Boxes are centred and shifted by
    * half the spinner offset minus the softkey height.
    */
   public static final void drawDialog(Graphics g) {
      if (transition > 1) {
         int width = dialogBounds[0] * transition / 500;
         int height = dialogBounds[1] * transition / 500;
         int screenH = screenHeight;
         int top = dialogOffset() - GameUi.getSoftKeyHeight() >> 1;
         drawBox(g, screenWidth - width >> 1, top + (screenH - height >> 1), width, height);
         if (transition == 500) {
            int x = screenWidth - dialog.getWidth() >> 1;
            int y = top + (screenH - dialog.getHeight() >> 1);
            dialog.paint(g, x, y);
            dialogSpinner.paint(g, x, y + 2);
         }
      } else if (messageTimer > 0) {
         int width = dialogBounds[0];
         int height = dialogBounds[1] * messageTimer / 300;
         int screenH = screenHeight;
         int top = dialogOffset() - GameUi.getSoftKeyHeight() >> 1;
         drawBox(g, screenWidth - width >> 1, top + (screenH - height >> 1), width, height);
      }
      redraw = false;
   }

   /**
    * Draws a frame into frameBuffer and copies it to the screen; while loading, only the progress
    * screen is shown. The scene is redrawn when no dialog is open or a full repaint is requested;
    * otherwise the last frame stays under the dialog.
    */
   public static final void paint(Graphics g) {
      if (loadStage < 100) {
         DCTriangle.paintBackground(g, true);
         Form.drawLoading(g, loadStage, false);
         return;
      }
      Graphics screen = g;
      Graphics buffer = frameBuffer.getGraphics();
      // mapX and mapY convert the camera position to tile map pixels using the rebase offsets.
      if (transition == 0 || redraw) {
         int viewY = hudState[14];
         int viewX = hudState[23];
         int mapX = viewX - hudState[18];
         int mapY = viewY + hudState[19];
         if (backgroundTiles != null) {
            // the tile cache scrolls like a ring buffer, only new rows and columns are drawn
            int width = backgroundTiles.getWidth();
            int height = backgroundTiles.getHeight();
            // A full repaint redraws the whole cache from the tile under the camera. Otherwise
            // only the columns and rows the camera crossed are drawn, into the slots that left
            // view.
            if (redraw) {
               scrollTileX = mapX / 23;
               scrollTileY = mapY / 23;
               scrollOffX = 0;
               scrollOffY = 0;
               drawTiles(0, 0, scrollTileX, scrollTileY, backgroundTiles.getWidth() / 23,
                     backgroundTiles.getHeight() / 23, backgroundTiles.getGraphics());
               scrollTileX *= 23;
               scrollTileY *= 23;
            } else {
               Graphics tiles = backgroundTiles.getGraphics();
               int moveX = mapX - scrollTileX;
               int moveY = mapY - scrollTileY;
               // One column per full 23 pixels moved. Moving left takes one extra step, so the
               // cache origin stays at or left of the camera.
               int steps = Math.abs(moveX) / 23;
               if (moveX < 0) {
                  steps++;
               }
               while (--steps >= 0) {
                  int column;
                  int drawX;
                  if (moveX >= 23) {
                     column = scrollTileX + width;
                     drawX = scrollOffX * 23;
                     scrollTileX += 23;
                     if (scrollOffX < 0) {
                        drawX += width;
                     }
                     scrollOffX++;
                  } else {
                     drawX = scrollOffX * 23 - 23;
                     scrollTileX -= 23;
                     if (scrollOffX <= 0) {
                        drawX += width;
                     }
                     scrollOffX--;
                     column = scrollTileX;
                  }
                  // After a full lap of the cache width, the seam is back at 0.
                  if (Math.abs(scrollOffX * 23) == width) {
                     scrollOffX = 0;
                  }
                  // The new column is drawn in two parts when the row seam splits the cache
                  // vertically.
                  int rowY = scrollTileY;
                  int split;
                  if ((split = scrollOffY * 23) < 0) {
                     rowY -= split;
                     split += height;
                  } else if (split > 0) {
                     rowY += height - split;
                  } else {
                     split = height;
                  }
                  drawTiles(drawX, 0, column / 23, rowY / 23, 1, split / 23, tiles);
                  if (split < height) {
                     drawTiles(drawX, split, column / 23, scrollTileY / 23, 1, (height - split) / 23, tiles);
                  }
               }
               steps = Math.abs(moveY) / 23;
               if (moveY < 0) {
                  steps++;
               }
               while (--steps >= 0) {
                  int row;
                  int drawY;
                  if (moveY >= 23) {
                     row = scrollTileY + height;
                     drawY = scrollOffY * 23;
                     scrollTileY += 23;
                     if (scrollOffY < 0) {
                        drawY += height;
                     }
                     scrollOffY++;
                  } else {
                     drawY = scrollOffY * 23 - 23;
                     scrollTileY -= 23;
                     if (scrollOffY <= 0) {
                        drawY += height;
                     }
                     scrollOffY--;
                     row = scrollTileY;
                  }
                  if (Math.abs(scrollOffY * 23) == height) {
                     scrollOffY = 0;
                  }
                  int split = scrollOffX * 23;
                  int colX = scrollTileX;
                  if (split < 0) {
                     colX -= split;
                     split += width;
                  } else if (split > 0) {
                     colX += width - split;
                  } else {
                     split = width;
                  }
                  drawTiles(0, drawY, colX / 23, row / 23, split / 23, 1, tiles);
                  if (split < width) {
                     drawTiles(split, drawY, scrollTileX / 23, row / 23, (width - split) / 23, 1, tiles);
                  }
               }
            }
            // The cache is painted up to four times so that its wrapped parts cover the whole
            // screen.
            int shiftY = mapY - scrollTileY;
            int shiftX = mapX - scrollTileX;
            int x0 = -scrollOffX * 23 - shiftX;
            int y0 = -scrollOffY * 23 - shiftY;
            int y1;
            if (scrollOffY >= 0) {
               y1 = y0 + height;
            } else {
               y1 = y0 - height;
            }
            buffer.drawImage(backgroundTiles, x0, y0, 20);
            if (y1 < screenHeight) {
               buffer.drawImage(backgroundTiles, x0, y1, 20);
            }
            int x1;
            if (scrollOffX >= 0) {
               x1 = x0 + width;
            } else {
               x1 = x0 - width;
            }
            if (x1 < screenWidth) {
               buffer.drawImage(backgroundTiles, x1, y0, 20);
               if (y1 < screenHeight) {
                  buffer.drawImage(backgroundTiles, x1, y1, 20);
               }
            }
            if (redraw) {
               DCTriangle.resetTimer();
            }
         } else {
            // Without a cache, tiles are drawn straight into the buffer, with one extra column or
            // row when the view is not tile-aligned.
            int x0 = -(mapX % 23);
            int spanX;
            if ((spanX = screenWidth - x0) % 23 != 0) {
               spanX += 23;
            }
            int y0 = -(mapY % 23);
            int spanY;
            if ((spanY = screenHeight - y0) % 23 != 0) {
               spanY += 23;
            }
            drawTiles(x0, y0, mapX / 23, mapY / 23, spanX / 23, spanY / 23, buffer);
         }
         pointerOver = false;
         // On level 45 the sky is drawn in 46-pixel steps that shift 23 pixels right per step,
         // following the diagonal track. Edge strips are then drawn along each node's top.
         if (level == 45) {
            int node = hudState[20];
            int nodeLeft = nodeX(node) + (230 - screenWidth);
            int edgeX = screenWidth - 230 - (hudState[23] - nodeLeft);
            int markX = edgeX - 46;
            int top = nodeY(node) - hudState[14];
            int remaining = nodeHeight(node);
            int steps = 0;
            for (int y = top - 46; y > -46; y -= 46) {
               drawSky(buffer, y, edgeX, 46, screenHeight);
               edgeX += 23;
               steps++;
               remaining -= 46;
               if (remaining == 0) {
                  node++;
                  if (node < trackLayout.length) {
                     remaining = nodeHeight(node);
                     edgeX += (3 - steps) * 23;
                     steps = 0;
                  } else {
                     remaining = 46;
                     edgeX = screenWidth;
                  }
               }
            }
            buffer.setClip(0, 0, screenWidth, screenHeight);
            int row = hudState[20];
            int edgeY = top - edgeImages[0].getHeight();
            int parity = nodeLeft / 23 - 2;
            do {
               if (row == 0 || nodeHeight(row - 1) != 138) {
                  buffer.drawImage(edgeImages[parity & 1], markX, edgeY, 20);
               }
               parity++;
               markX += 23;
               buffer.drawImage(edgeImages[parity & 1], markX, edgeY, 20);
               parity += 2;
               markX += 46;
            } while ((edgeY -= nodeHeight(row++)) > -edgeImages[0].getHeight() && row < trackLayout.length);
         } else {
            // Elsewhere the sky fills the part of the screen above the top node.
            int skyBottom = nodeY(trackLayout.length - 1) - 23 - hudState[14];
            if (skyBottom > 0) {
               drawSky(buffer, 0, screenWidth, Math.min(screenHeight, skyBottom), skyBottom);
               buffer.setClip(0, 0, screenWidth, screenHeight);
            }
         }
         // Nodes are drawn from the highest visible one down, so lower nodes and the player cover
         // higher ones.
         computeVisibleRange();
         int camY = hudState[14];
         int camX = hudState[23];
         int rowY = lastAnchorY - camY;
         boolean playerAttached = playerSprite.state == 0;
         int marks = 0;
         int i = lastVisible;
         while (i >= firstVisible) {
            // Each decor item gets its own seed for paintAdvanced.
            int seed = i << 8;
            AnimatedSprite[] decor = decorSprites[trackLayout[i][0]];
            int left = nodeX(i);
            int n = decor.length;
            while (--n >= 0) {
               AnimatedSprite item = decor[n];
               int x = left + item.posX - camX;
               int y = item.posY + rowY;
               if (item.isVisible(buffer, x, y)) {
                  item.paintAdvanced(buffer, x, y, seed);
                  int[] point;
                  // The pixel under the decor's anchor is sampled now, before later drawing;
                  // off-screen anchors are stored but not counted.
                  if ((point = item.getCachedEntry(0)) != null && marks < savedPointIds.length) {
                     int px = x + point[0];
                     int py = y + point[1];
                     savedPointX[marks] = px;
                     savedPointY[marks] = py;
                     if (py >= 0 && py < screenHeight && px >= 0 && px < screenWidth) {
                        frameBuffer.getRGB(savedPointIds, marks++, 1, px, py, 1, 1);
                     }
                  }
               }
               seed += 256;
            }
            AnimatedSprite node = trackNodes[i];
            int type;
            if ((type = node.type) == 2) {
               drawSwing(buffer, node, true);
            }
            // The player is drawn behind node types 0 to 2 but in front of types 3 and 4.
            boolean inFront = type == 3 || type == 4;
            if (playerAttached && i == currentNode && !inFront) {
               drawPlayer(buffer);
            }
            int bottom = rowY + nodeHeight(i);
            copyPosition(node);
            if (type == 2) {
               tmpCoords[1] = bottom - 9;
            } else {
               tmpCoords[1] -= camY;
            }
            baseSprites[type == 3 ? 1 : 0].paint(buffer, tmpCoords[0] - camX, tmpCoords[1]);
            if (type == 2) {
               drawSwing(buffer, node, false);
            } else {
               int x = node.posX - camX;
               int y = node.posY - camY;
               // An occupied type 0 or 1 node shows a glow picked by its type and direction, and
               // turns with the player's angle.
               if (node.state == 1 && (type == 0 || type == 1)) {
                  int glow = 1;
                  if (type == 0) {
                     if (node.direction < 0) {
                        glow = 0;
                     }
                  } else {
                     glow = 3;
                     if (node.direction < 0) {
                        glow = 2;
                     }
                  }
                  if (nodeSprites[glow].isVisible(buffer, x, y)) {
                     nodeSprites[glow].paint(buffer, x, y);
                  }
                  node.setElement(angleFrame(node.getElementCount()));
               }
               if (node.isVisible(buffer, x, y)) {
                  node.paint(buffer, x, y);
               }
            }
            if (i == currentNode && playerAttached && inFront) {
               drawPlayer(buffer);
            }
            // The badge shows on node 1 and on the last node unless either is current, and on any
            // other bonus node the player is not standing on.
            AnimatedSprite badge = null;
            if (i != 1 && i != trackLayout.length - 1 || i == currentNode) {
               if (trackLayout[i][4] == 1 && !isCurrent(i)) {
                  badge = hudParts[4];
               }
            } else {
               badge = nodeSprites[8];
            }
            if (badge != null) {
               copyPosition(node);
               int[] point = node.getCachedEntry(0);
               badge.paint(buffer, tmpCoords[0] + point[0] - camX, tmpCoords[1] + point[1] - camY - 23);
            }
            rowY += nodeHeight(i--);
         }
         if (!playerAttached) {
            drawPlayer(buffer);
         }
         // marks whose pixel changed are covered by something drawn later
         int seed = 0;
         int k = marks;
         while (--k >= 0) {
            // A mark whose pixel has changed is now under something else and is dropped; the rest
            // get the mark sprite.
            frameBuffer.getRGB(tmpCoords, 0, 1, savedPointX[k], savedPointY[k], 1, 1);
            if (savedPointIds[k] != tmpCoords[0]) {
               savedPointIds[k] = 0;
            }
         }
         k = marks;
         while (--k >= 0) {
            if (savedPointIds[k] != 0) {
               nodeSprites[9].paintAdvanced(buffer, savedPointX[k], savedPointY[k], seed);
               seed += 256;
            }
         }
         if (!impactSprite.finished) {
            impactSprite.paint(buffer, impactSprite.posX - viewX, impactSprite.posY - viewY);
         }
         if (!splashSprite.isFinished()) {
            splashSprite.paint(buffer, splashSprite.posX - viewX, splashSprite.posY - viewY);
         }
         if (comboTimer > 0) {
            int frames = markerSprites[1].getElementCount();
            // The combo ring's frame follows how much of its 6000 has run.
            markerSprites[1].setElement(Math.min(frames - 1, frames - comboTimer * frames / 6000));
            toScreen();
            drawRotated(buffer, markerSprites[1], tmpCoords[0] - viewX, tmpCoords[1] - viewY, playerSprite.angle);
            if (!markerSprites[2].finished) {
               markerSprites[2].paint(buffer, markerSprites[0].posX - viewX, markerSprites[0].posY - viewY);
            }
         }
         // Off level 45, side walls start at the top node and frame a 253-pixel shaft. When the
         // camera is below the top node's y, the walls move at twice the camera's speed. Gaps
         // beside the shaft are filled with the wall image in whole tiles.
         if (level != 45) {
            int top = nodeY(trackLayout.length - 1);
            int step = wallSprites[0].getExtentY();
            int leftX = screenWidth - 253 >> 1;
            int rightX = leftX + 253;
            int camera;
            if ((camera = hudState[14]) > top) {
               camera = top + (camera - top << 1);
            }
            int start = top - camera;
            int y = start;
            if (start < 0) {
               y += -y / step * step;
            }
            for (; y < screenHeight; y += step) {
               wallSprites[0].paint(buffer, leftX, y);
               wallSprites[1].paint(buffer, rightX, y);
            }
            if (leftX > 0 || rightX < screenWidth - 1) {
               int margin = Math.max(leftX, screenWidth - 1 - rightX);
               int fillW;
               if ((fillW = margin / 23 * 23) != margin) {
                  fillW += 23;
               }
               int fillY = start;
               if (start < 0) {
                  fillY += -fillY / 23 * 23;
               }
               int remain = screenHeight - fillY;
               int fillH;
               if ((fillH = remain / 23 * 23) != remain) {
                  fillH += 23;
               }
               Image image = wallImages[hudState[3]];
               tileImage(buffer, image, leftX - fillW, fillY, fillW, fillH);
               tileImage(buffer, image, rightX, fillY, fillW, fillH);
            }
         }
         if (state == 0) {
            if (hasEffect[0]) {
               int dir = sparkSprites[0].direction;
               // The number of visible sparks and bursts grows with the events fired: six or eight
               // per event, up to 12 or 16.
               int n = Math.min(12, 12 * themeStats[0] / 2);
               while (--n >= 0) {
                  int pos;
                  if ((pos = sparkSprites[n].timer >> 13) >= 0 && pos < 2000) {
                     // Sparks rise or sink by up to 69 pixels over their track, depending on
                     // direction.
                     int lift = pos * -69 / 2000;
                     if (dir == -1) {
                        lift = -69 - lift;
                     }
                     sparkSprites[n].paint(buffer, sparkSprites[n].posX, sparkSprites[n].posY + lift);
                  }
               }
            }
            if (hasEffect[1]) {
               int n = Math.min(16, 16 * themeStats[1] / 2);
               while (--n >= 0) {
                  int pos;
                  if ((pos = burstSprites[n].timer >> 13) >= 0 && pos < 40000) {
                     int wobbleX = cosAt((stateTime >> 5) + (n << 5)) * 23 >> 13;
                     int wobbleY = sineAt((stateTime >> 4) + (n << 5)) * 23 >> 13;
                     burstSprites[n].paint(buffer, burstSprites[n].posX + wobbleX,
                           burstSprites[n].posY + wobbleY);
                  }
               }
            }
            // The combo count pops up for 800 after a landing in a streak longer than 1.
            if (comboAnim > 0 && comboAnim < 800 && comboStreak > 1) {
               drawCombo(buffer, markerSprites[0].posX - viewX, markerSprites[0].posY - viewY);
            }
         }
         // The pointer dots are drawn only if the landmark's pixel still has the colour sampled
         // when drawSky painted it.
         if (pointerOver) {
            frameBuffer.getRGB(tmpCoords, 0, 1, pointerSprites[0].posX, pointerSprites[0].posY, 1, 1);
            if (tmpCoords[0] == pointerColor) {
               // arrow of dots from the screen centre towards the hidden landmark
               int px = pointerSprites[0].posX;
               int py = pointerSprites[0].posY;
               int cx = screenWidth >> 1;
               int cy = screenHeight >> 1;
               int dx = cx - px;
               int dy = cy - py;
               int absX = Math.abs(dx);
               int absY = Math.abs(dy);
               int dist;
               // Octagonal length estimate max + min*53/128: dx 30, dy 40 gives 40 + 12 = 52
               // against a true 50. The dots run from halfway towards the landmark, through the
               // centre, to the mirrored point on the far side.
               if ((dist = Math.max(absX, absY) + (Math.min(absX, absY) * 53 >> 7)) == 0) {
                  dist = 1;
               }
               int unitX = (dx << 13) / dist;
               int unitY = (dy << 13) / dist;
               int d = dist >> 1;
               pointerSprites[0].paint(buffer, cx - (unitX * d >> 13), cy - (unitY * d >> 13));
               d = dist >> 3;
               pointerSprites[1].paint(buffer, cx - (unitX * d >> 13), cy - (unitY * d >> 13));
               d = -dist >> 3;
               pointerSprites[0].paint(buffer, cx - (unitX * d >> 13), cy - (unitY * d >> 13));
               d = -dist / 3;
               pointerSprites[1].paint(buffer, cx - (unitX * d >> 13), cy - (unitY * d >> 13));
               d = -dist;
               pointerSprites[0].paint(buffer, cx - (unitX * d >> 13), cy - (unitY * d >> 13));
            }
         }
         if (state == 0) {
            TextStyle style = mainText;
            if (!messageShown) {
               // The start hint blinks every half second until the first jump. After that, the
               // current effect text blinks while its timer runs, except for id 20.
               if (stateTime % 1000 >= 500) {
                  drawLines(buffer, hintLines, 0, screenHeight, style);
               }
            } else if (hudState[6] > 0 && hudState[5] != 20 && hudState[6] % 1000 >= 500) {
               drawLines(buffer, effectTexts[hudState[5]], 0, screenHeight, style);
            }
         }
         // Results screen: from stateTime 1000 to the reveal time the bar fill grows up to the
         // stage reached. Then the stage picture shows and the score rises 23 pixels per 2000,
         // centred by a measuring drawNumber call. energy is drained for drawing only, following
         // the coins flying out, and then restored.
         if (state == 4) {
            int cx = screenWidth >> 1;
            int cy = screenHeight >> 1;
            resultSprites[3].paint(buffer, cx, cy);
            AnimatedSprite panel = resultSprites[0];
            panel.paint(buffer, cx, cy);
            int[] point = panel.getCachedEntry(0);
            int px = cx + point[0];
            int py = cy + point[1];
            int revealTime = jumpStageTime();
            int stage = jumpStage();
            int fullFill = stage * (resultSprites[4].getElementCount() / 6);
            int fill = Math.max(Math.min((stateTime - 1000) * fullFill / (revealTime - 1000), fullFill), 0);
            resultSprites[4].setElement(fill);
            resultSprites[4].paint(buffer, px, py);
            if (stateTime <= revealTime) {
               if (stateTime >= 1000) {
                  resultSprites[1].paint(buffer, px, py);
               }
            } else {
               resultSprites[stage + 5].paint(buffer, px, py);
               resultSprites[2].paint(buffer, px, py);
               int rise = stateTime - revealTime;
               int total = progress >> 7;
               drawNumber(buffer, total, -1, px - (drawNumber(null, total, -1, 0, 0, 1) >> 1), py - rise * 23 / 2000, 1);
            }
            revealTime -= 1000;
            int savedEnergy = energy;
            energy = Math.max(savedEnergy - stateTime * savedEnergy / revealTime, 0);
            drawHud(buffer, px, py);
            energy = savedEnergy;
         } else {
            toScreen();
            drawHud(buffer, tmpCoords[0] - viewX, tmpCoords[1] - viewY);
         }
      }
      drawDialog(buffer);
      screen.drawImage(frameBuffer, 0, 0, 20);
   }

   /**
    * Draws the lines centred horizontally and as a block vertically within y..y+height; anchor 17
    * is TOP|HCENTER.
    */
   public static final void drawLines(Graphics g, String[] lines, int y, int height, TextStyle style) {
      int n = lines.length;
      int lineHeight = style.getHeight();
      int top = y + (height - lineHeight * n >> 1);
      while (--n >= 0) {
         style.drawString(g, lines[n], screenWidth >> 1, top + n * lineHeight, 17);
      }
   }

   /**
    * Draws the player at its camera-relative screen position, with damage overlays after one and
    * two falls. The alert and bonus popups follow, the bonus popup rising 23 pixels per 500.
    */
   private static final void drawPlayer(Graphics g) {
      int viewX = hudState[23];
      int viewY = hudState[14];
      toScreen();
      int x = tmpCoords[0] - viewX;
      int y = tmpCoords[1] - viewY;
      if (hitFlashTimer > 0) {
         x += jumpState[5] * hitFlashTimer / 400;
         y += jumpState[6] * hitFlashTimer / 400;
      }
      playerSprite.paint(g, x, y);
      if (hitCounts[3] > 0 && level != 45) {
         playerOverlay.setElement(0);
         drawRotated(g, playerOverlay, x, y, playerSprite.angle);
         if (hitCounts[3] > 1) {
            playerOverlay.setElement(1);
            drawRotated(g, playerOverlay, x, y, playerSprite.angle);
         }
      }
      if (!alertSprite.isFinished()) {
         alertSprite.paint(g, x, y);
      }
      if (!bonusSprite.isFinished()) {
         bonusSprite.paint(g, x, y - bonusSprite.timer * 23 / 500);
      }
   }

   // draws the line segments of the current frame rotated by angle
   private static final void drawRotated(Graphics g, AnimatedSprite sprite, int x, int y, int angle) {
      // Rotation uses the table sine and cosine scaled by 23/17, so the shape is also enlarged.
      // The header is skipped as elementOffset plus five values per count. Each line entry is read
      // as two skipped values, the colour's high and low 16 bits, then x1, y1, x2, y2 relative to
      // the sprite origin.
      int sin = sineAt(angle) * 23 / 17;
      int cos = cosAt(angle) * 23 / 17;
      short[] data = sprite.getFrame();
      int p = sprite.elementOffset + data[sprite.elementOffset] * 5;
      p++;
      int n = data[p];
      while (--n >= 0) {
         p += 2;
         int high = data[p] << 16;
         p++;
         g.setColor(high | data[p] & 0xffff);
         int originX = sprite.getOriginX();
         int originY = sprite.getOriginY();
         p++;
         int x1 = data[p] - originX;
         p++;
         int y1 = data[p] - originY;
         p++;
         int x2 = data[p] - originX;
         p++;
         int y2 = data[p] - originY;
         g.drawLine((x1 * cos - y1 * sin >> 10) + x, (y1 * cos + x1 * sin >> 10) + y,
               (x2 * cos - y2 * sin >> 10) + x, (y2 * cos + x2 * sin >> 10) + y);
      }
   }

   /**
    * Tiles the image over the rectangle; the last row and column may overhang it.
    */
   public static final void tileImage(Graphics g, Image image, int x, int y, int width, int height) {
      int right = width + x;
      int imageWidth = image.getWidth();
      int bottom = height + y;
      for (; y < bottom; y += image.getHeight()) {
         for (int px = x; px < right; px += imageWidth) {
            g.drawImage(image, px, y, 20);
         }
      }
   }

   /**
    * Each swing is drawn in two passes. The withRopes pass draws the seat, the ropes to the beam
    * hooks and the beam, picked by node state and direction. The other pass draws the node sprite
    * at the seat.
    */
   private static final void drawSwing(Graphics g, AnimatedSprite node, boolean withRopes) {
      int viewX = hudState[23];
      int viewY = hudState[14];
      centerOn(node);
      int seatX = tmpCoords[0] - viewX;
      int seatY = tmpCoords[1] - viewY;
      if (withRopes) {
         int x = node.posX - viewX;
         int y = node.posY - viewY;
         AnimatedSprite beam = nodeSprites[6];
         if (node.state == 1) {
            beam = nodeSprites[4];
            if (node.direction > 0) {
               beam = nodeSprites[5];
            }
         }
         int[] rightHook = beam.getCachedEntry(2);
         int rightX = x + rightHook[0];
         int rightY = y + rightHook[1];
         int[] leftHook = beam.getCachedEntry(1);
         int leftX = x + leftHook[0];
         int leftY = y + leftHook[1];
         AnimatedSprite seat;
         if ((seat = nodeSprites[7]).isVisible(g, seatX, seatY)) {
            seat.paint(g, seatX, seatY);
         }
         int[] seatLeft = seat.getCachedEntry(2);
         int seatLeftX = seatX + seatLeft[0];
         int seatLeftY = seatY + seatLeft[1];
         int[] seatRight = seat.getCachedEntry(3);
         int seatRightX = seatX + seatRight[0];
         int seatRightY = seatY + seatRight[1];
         drawRope(leftX, leftY, seatLeftX, seatLeftY, g);
         drawRope(rightX, rightY, seatRightX, seatRightY, g);
         if (beam.isVisible(g, x, y)) {
            beam.paint(g, x, y);
         }
         return;
      }
      if (node.isVisible(g, seatX, seatY)) {
         node.paint(g, seatX, seatY);
      }
   }

   /**
    * A rope is one dark line plus screenWidth/176 coloured lines, each shifted one more pixel
    * right, so a 240-pixel screen adds one line.
    */
   private static final void drawRope(int x1, int y1, int x2, int y2, Graphics g) {
      int thickness = screenWidth / 176;
      int startX = x1 - (thickness >> 1);
      int endX = x2 - (thickness >> 1);
      g.setColor(0);
      g.drawLine(startX, y1, endX, y2);
      g.setColor(4465152);
      while (--thickness >= 0) {
         startX++;
         endX++;
         g.drawLine(startX, y1, endX, y2);
      }
   }

   /**
    * Same as showDialogAt with no title.
    */
   public static final void showDialog(AnimatedSprite icon, int textId, String[] args, int kind) {
      showDialogAt(icon, -1, textId, null, kind);
   }

   /**
    * Opens a dialog unless one is already open. The box is 90% of the screen width and 80% of its
    * height minus softkeys and spinner, both snapped by snapSize; the form gets that size minus
    * twice the border plus two lines. Kinds 2 and 1 pick spinner frames 0 and 1, other kinds a
    * random one, and the music action is cleared.
    */
   public static final void showDialogAt(AnimatedSprite icon, int titleId, int textId, String[] args, int kind) {
      if (transition != 0) {
         return;
      }
      messageTimer = 0;
      DCTriangle.prepareScreen();
      dialog = new Form();
      dialog.setLayout(2, 3, 3);
      dialog.setContent(hintText);
      int row = 0;
      dialogTitle = icon;
      if (icon != null) {
         row++;
         dialog.addItem(0, 1, "\\n", icon, -1);
      }
      dialogBounds[2] = titleId;
      if (titleId != -1) {
         dialog.addText(row++, 1, GameUi.getText(titleId), null, -1);
      }
      dialogBounds[3] = textId;
      if (textId != -1) {
         String text = GameUi.getText(textId);
         if (args != null) {
            text = GameUi.format(text, args);
         }
         dialog.addText(row, 1, text, null, -1);
      }
      dialogBounds[4] = kind;
      int border = borderSize();
      int line = lineSize();
      dialogBounds[0] = snapSize(screenWidth * 90 / 100);
      int reserved = GameUi.getSoftKeyHeight() + dialogOffset();
      dialogBounds[1] = snapSize(screenHeight * 80 / 100 - reserved);
      int inset = border + (line << 1) << 1;
      dialog.setSize(dialogBounds[0] - inset, dialogBounds[1] - inset);
      transition = Math.max(1, transition);
      dialog.show();
      redraw = true;
      if (kind == 2) {
         dialogSpinner.setFrame(0, false);
      } else if (kind == 1) {
         dialogSpinner.setFrame(1, false);
      } else {
         dialogSpinner.setFrame(nextRandom(2), false);
      }
      dialogBounds[5] = -1;
      GameUi.resetKeys();
      DCTriangle.resetTimer();
   }

   public static final void setDialogAction(int action) {
      dialogBounds[5] = action;
   }

   /**
    * Extra height taken by the spinner above the frame sprite.
    */
   private static final int dialogOffset() {
      return dialogSpinner.getExtentY() - Form.frameSprites[0].getExtentY() - 4;
   }

   // rounds a dialog size to whole border cells
   private static final int snapSize(int size) {
      int border = borderSize();
      int line = lineSize();
      int cell = (border << 2) + line * 3;
      return (size - line * 3 - cell) / cell * cell + cell + (line << 1);
   }

   /**
    * Closes at once and starts the 300-long shrink animation.
    */
   public static final void closeDialog() {
      transition = 0;
      dialog = null;
      messageTimer = 300;
      dialogTitle = null;
      dialogBounds[5] = -1;
      redraw = true;
   }

   /**
    * Border width scales with the shorter screen side at 1/88, and lineSize at 1/176, both at
    * least 1.
    */
   private static int borderSize() {
      return Math.max(Math.min(screenHeight, screenWidth) / 88, 1);
   }

   private static final int lineSize() {
      return Math.max(Math.min(screenHeight, screenWidth) / 176, 1);
   }

   /**
    * Null entries are skipped, as found in hudParts and sceneryShapes.
    */
   public static final void updateSprites(AnimatedSprite[] sprites, int dt) {
      int n = sprites.length;
      while (--n >= 0) {
         if (sprites[n] != null) {
            sprites[n].advance(dt);
         }
      }
   }

   /**
    * fire is key char 53 on event type 0 or softkey 0, and back is softkey 2. With a dialog fully
    * open, keys go to the form, and fire or back close it and act by state; while it grows, fire
    * opens it fully. In play fire jumps, in the intro it ends the pan, and on the results screen
    * it finishes the run.
    */
   public static final void keyPressed(int key, int type) {
      if (loadStage >= 100) {
         int keyChar = GameUi.getKeyChar(key);
         boolean fire = type == 0 && keyChar == 53;
         boolean back = false;
         if (type == 3) {
            int softkey = GameUi.softKeyAt(key);
            fire |= softkey == 0;
            back = softkey == 2;
         }
         if (transition != 0) {
            if (transition == 500) {
               dialog.keyEvent(key, type);
               if (fire || back) {
                  BoardGame.takeTip();
                  closeDialog();
                  // At the end of level 45, state 6 is set just long enough for finishRound and
                  // currentScore; then the score dialog opens and state 1 waits for its keys.
                  if (state == 7) {
                     state = 6;
                     DCTriangle.finishRound(5, 0);
                     int total = currentScore();
                     state = 1;
                     int seconds = hudState[24] / 1000;
                     String[] args = {Integer.toString(total), Integer.toString(currentNode), Integer.toString(bestCombo),
                           Integer.toString(hitCounts[0]), Integer.toString(hitCounts[1]), Integer.toString(hitCounts[2]),
                           Integer.toString(seconds / 60), Integer.toString(seconds % 60 / 10),
                           Integer.toString(seconds % 10), Integer.toString(bonusCount())};
                     int titleId = -1;
                     // pairs of minimum score and title text
                     int[] ranks = {0, 69, 130, 68, 190, 67, 260, 66, 340, 65, 450, 64, 570, 63, 720, 62, 900, 61,
                           1110, 60};
                     // The last threshold not above total picks the title, so a total of 300 picks
                     // the 260 entry.
                     for (int r = 0; r < ranks.length; r += 2) {
                        if (total >= ranks[r]) {
                           titleId = ranks[r | 1];
                        }
                     }
                     if (currentNode == trackLayout.length - 1) {
                        showDialogAt(null, titleId, 58, args, 2);
                     } else {
                        showDialogAt(null, titleId, 59, args, 2);
                     }
                     setState(1);
                     return;
                  }
                  // From the score dialog, fire replays the level and anything else goes to the
                  // menu. After the final fall, back leaves to the board and fire replays.
                  if (state == 1) {
                     if (fire) {
                        loadStage = 0;
                        BoardGame.reset();
                        return;
                     }
                     DCTriangle.goToMenu(3);
                     return;
                  }
                  if (state == 3) {
                     if (back) {
                        BoardGame.gameMode = 4;
                        BoardGame.reset();
                        DCTriangle.gameMode = 1;
                        return;
                     }
                     loadStage = 0;
                     BoardGame.reset();
                     return;
                  }
                  updateSoftkeys();
                  return;
               }
            } else if (fire) {
               updateDialog(500);
               return;
            }
         } else if (state == 0) {
            if (fire) {
               // On the last node, fire pushes the node far along its drift, so it leaves the
               // screen and ends the level.
               if (currentNode == trackLayout.length - 1) {
                  updateNodes(65535);
                  return;
               }
               int jumps;
               // A first jump needs the player standing on a node other than the last. A second
               // jump in flight needs a bonus and a vertical speed above 90% of the take-off
               // speed; with -3927 that holds after about 40 time units. Both need the landing
               // lock to have expired.
               if (((jumps = hudState[8]) == 0 || bonusEnabled() && hudState[9] != 0
                     && jumpState[0] + 10030 * jumpState[3] / 1000 >= jumpState[0] * 90 / 100)
                     && (jumps == 0 && isCurrent(currentNode) || jumps >= 1) && currentNode != trackLayout.length - 1
                     && hudState[17] <= 0) {
                  // Take-off speed depends on the node type, and type 3 nodes turn as the player
                  // leaves.
                  int force = -3927;
                  AnimatedSprite node = trackNodes[currentNode];
                  int nodeType;
                  if ((nodeType = node.type) == 1) {
                     force = -4437;
                  } else if (nodeType == 2) {
                     force = -3655;
                  } else if (nodeType == 3) {
                     force = -3740;
                     turnNode(currentNode);
                  }
                  playerSprite.state = 1;
                  // A first jump starts from the node's launch offset in jumpTable. A second jump
                  // keeps the current position, uses 90% of the force and spends a bonus.
                  if (hudState[8] == 0) {
                     int[] launch = jumpTable[node.type][node.getFrameIndex()][0];
                     copyPosition(node);
                     toWorld(tmpCoords[0], tmpCoords[1]);
                     playerSprite.posX = tmpCoords[0] + launch[0];
                     playerSprite.posY = tmpCoords[1] + launch[1];
                  } else {
                     force = force * 90 / 100;
                     hudState[9]--;
                     alertSprite.setFrame(angleFrame(alertSprite.getFrameCount()), false);
                  }
                  hudState[8]++;
                  jumpState[2] = playerSprite.posX;
                  jumpState[1] = playerSprite.posY;
                  jumpState[3] = 0;
                  jumpState[0] = force;
                  node.state = 2;
                  refreshSprite(node);
                  // Horizontal speed comes from how far the player's frame leans: (index -
                  // count/2) * 64 / count, then * 5950 >> 8; 13 frames at index 12 give 29 and a
                  // speed of 674. During the spark event the speed gets an extra 9 * events * 5950
                  // >> 8 in the sparks' direction.
                  int scale = 4194304 / playerSprite.getElementCount();
                  int lean = (-(playerSprite.getElementCount() >> 1) + playerSprite.getElementIndex()) * scale >> 16;
                  jumpState[4] = lean * 5950 >> 8;
                  if (hudState[4] == 0) {
                     int drift = 9 * themeStats[0] * 5950 >> 8;
                     if (sparkSprites[0].direction < 0) {
                        drift = -drift;
                     }
                     jumpState[4] += drift;
                  }
                  startJump(-1, currentNode + 1);
                  messageShown = true;
               }
               return;
            }
            if (back) {
               DCTriangle.startGame();
               return;
            }
            // Cheat keys when unlocked. Off level 45, key chars 42 and 35 end the level with full
            // or half par. On level 45, 42 skips up to ten nodes and 35 adds 100 points.
            if (DCTriangle.cheatUnlocked && type == 0) {
               if (level != 45) {
                  if (keyChar == 42) {
                     energy = levelPar[level];
                  } else {
                     if (keyChar != 35) {
                        return;
                     }
                     energy = levelPar[level] >> 1;
                  }
                  progress = energy;
                  hudState[7] = Math.max(hudState[7], 1);
                  finishLevel();
                  return;
               }
               if (keyChar == 42) {
                  int end = Math.min(trackLayout.length - 1, currentNode + 10);
                  for (int n = currentNode; n < end; n++) {
                     currentNode++;
                     checkThemeEvent();
                     rebaseMap();
                  }
                  hudState[20] = currentNode;
                  redraw = true;
                  startJump(currentNode, currentNode);
                  return;
               }
               if (keyChar == 35) {
                  progress += 12800;
                  return;
               }
            }
         } else if (state == 5) {
            if (fire) {
               advanceJump(16777215);
               return;
            }
         } else if (state == 4 && fire) {
            finishRun();
         }
      }
   }

   // draws the combo counter scaled down as it fades, returns its width
   private static final int drawCombo(Graphics g, int x, int y) {
      // Called with g null it only measures; the drawing call uses that to centre itself. The
      // scale shrinks from 1385/256 to 0 over 800, and the colour blends between two values by
      // comboAnim.
      int width = 0;
      AnimatedSprite font = markerSprites[0];
      int divisor = 10;
      int value;
      // divisor starts one place above the value, so the first place, always zero, draws glyph 10
      // instead; 15 draws glyphs 10, 1, 5.
      if ((value = Math.min(comboStreak, 99)) >= 10) {
         divisor = 100;
      }
      int scale = 1385 - comboAnim * 1385 / 800;
      if (g != null) {
         int rest = 800 - comboAnim;
         int red = 255 * comboAnim + rest * 255;
         int green = 255 * comboAnim + rest * 255;
         int blue = 0 * comboAnim + rest * 255;
         g.setColor(red / 800 << 16 | green / 800 << 8 | blue / 800);
         x -= drawCombo(null, 0, 0) >> 1;
         y -= font.getExtentY() * scale >> 8 >> 1;
      }
      boolean prefix = true;
      do {
         int right = 0;
         int digit = value / divisor;
         value -= digit * divisor;
         if (prefix) {
            digit = 10;
            prefix = false;
         }
         font.setElement(digit);
         short[] data = font.getFrame();
         int top = y - font.getOriginY();
         int p = font.elementOffset + data[font.elementOffset] * 5;
         p++;
         int n = data[p];
         while (--n >= 0) {
            // Each rectangle entry is read as four skipped values, then x, y, width and height,
            // all scaled.
            p += 3;
            p++;
            short rectX = data[p];
            p++;
            short rectY = data[p];
            p++;
            int x2 = (rectX + data[p]) * scale >> 8;
            p++;
            int y2 = (rectY + data[p]) * scale >> 8;
            int x1 = rectX * scale >> 8;
            right = Math.max(right, x2);
            if (g != null) {
               int y1 = rectY * scale >> 8;
               g.fillRect(x + x1, top + y1, x2 - x1, y2 - y1);
            }
         }
         int advance = right + (scale >> 8);
         x += advance;
         width += advance;
      } while ((divisor /= 10) > 0);
      return width - (scale >> 13);
   }

   /**
    * Hands the result back to the board once no tip is pending. The stage goes into selectedPiece
    * from bit 4, the whole-point score capped at 32767 goes to pendingPiece and progress, and the
    * bonus jumps are kept.
    */
   private static final void finishRun() {
      if (level != 45 && BoardGame.queueTip(4)) {
         showDialog(null, 49, null, 2);
         return;
      }
      BoardGame.selectedPiece |= jumpStage() << 4;
      BoardGame.pendingPiece = progress = Math.min(progress >> 7, 32767);
      BoardGame.gameMode = 10;
      BoardGame.saveLoaded = true;
      BoardGame.savedProgress = hudState[9];
      BoardGame.popupTimer = 0;
      BoardGame.reset();
      DCTriangle.gameMode = 1;
   }

   public static final void releaseImages() {
      backgroundTiles = null;
      frameBuffer = null;
   }

   /**
    * Returning mid-load restarts loading; otherwise the buffers are recreated without rebuilding
    * the map, and one zero-length tick runs.
    */
   public static final void resume() {
      if (loadStage < 100) {
         loadStage = 0;
         return;
      }
      DCTriangle.playMusic(65543, -1);
      prepareBuffers(false);
      update(0);
      updateSoftkeys();
   }

   /**
    * Idle state, the matching frame, and a random start offset up to 2000.
    */
   private static final void resetSprite(AnimatedSprite node) {
      node.state = 0;
      refreshSprite(node);
      node.advance(nextRandom(2000));
   }

   /**
    * Linear congruential step; the low 16 bits scaled by range give 0 to range-1, so range 6 with
    * low bits 0x8000 gives 3.
    */
   public static final int nextRandom(int range) {
      randomSeed = -1644122275 * randomSeed - 1644122275;
      return range * (randomSeed & 0xffff) >>> 16;
   }

   /**
    * Rectangles as x, y, width, height with exclusive right and bottom edges, so rectangles that
    * only touch do not overlap.
    */
   private static final boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      if (y1 + h1 > y2 && y1 < y2 + h2 && x1 + w1 > x2 && x1 < x2 + w2) {
         return true;
      }
      return false;
   }

   /**
    * Grows the dialog by dt up to 500. On the tick it opens fully, the music action starts and the
    * softkeys are refreshed, for the board or for this screen. The spinner loops frame 2 after its
    * intro.
    */
   public static final void updateDialog(int dt) {
      int before;
      if ((transition = Math.min((before = transition) + dt, 500)) == 500) {
         dialog.update(dt);
         dialogSpinner.advance(dt);
         if (dialogSpinner.isFinished()) {
            dialogSpinner.setFrame(2, true);
         }
         if (before < 500) {
            hasDialogAction();
            if (DCTriangle.gameMode == 1) {
               BoardGame.updateSoftKeys();
               return;
            }
            updateSoftkeys();
         }
      }
   }

   /**
    * True when a music action is set; the music starts only while the dialog is fully open.
    */
   public static final boolean hasDialogAction() {
      if (dialogBounds[5] != -1) {
         if (transition == 500) {
            DCTriangle.playMusic(-1, 1);
            DCTriangle.playMusic(dialogBounds[5], 1);
         }
         return true;
      }
      return false;
   }

   /**
    * Clears the jump count and the combo, and sets the swing range to 0 before placing the player.
    */
   private static final void resetJump() {
      comboAnim = 800;
      hudState[8] = 0;
      clearCombo();
      setLane(0, false);
      updatePlayer(0);
   }

   /**
    * True for currentNode while the player stands on it.
    */
   private static final boolean isCurrent(int index) {
      if (index == currentNode && playerSprite.state == 0) {
         return true;
      }
      return false;
   }

   /**
    * Parses level data for all rows, keeping details only for row index. Byte 0 is the row count,
    * and bytes 1 to 4 give a 32-bit big-endian skip, followed by 4 more bytes. Each row has two
    * size bytes multiplied together, the tiles, a 16-bit entry count and its entries. Kind 0 holds
    * level settings, nodes and three event lists; any other kind is a decor placeholder at a tile
    * centre.
    */
   public static final void loadLevel(byte[] data, int index) {
      level = index;
      hudState = new int[26];
      int count;
      tileRows = new byte[count = data[0]][];
      decorSprites = new AnimatedSprite[count][0];
      sectionUsed = new boolean[16];
      boolean[] usedRows = new boolean[count];
      if (levelPar == null) {
         levelPar = new int[count];
      }
      int ptr = 1 + (data[4] & 0xff | (data[3] & 0xff) << 8 | (data[2] & 0xff) << 16 | (data[1] & 0xff) << 24);
      ptr += 4;
      for (int row = 0; row < count; row++) {
         int size = data[ptr++] * data[ptr++];
         tileRows[row] = new byte[size];
         for (int i = 0; i < size; i++) {
            tileRows[row][i] = data[ptr++];
         }
         boolean current = row == level;
         // Tile section of the row: row - 36, or 1 for row 45.
         int section = row - 38 + 2;
         if (row == 45) {
            section = 1;
         }
         int entries = (data[ptr++] & 0xff) << 8 | data[ptr++] & 0xff;
         while (--entries >= 0) {
            byte kind;
            switch (kind = data[ptr++]) {
               case 0: {
                  tmpCoords[0] = data[ptr++];
                  tmpCoords[1] = data[ptr++];
                  tmpCoords[2] = data[ptr++];
                  // Three per-difficulty swing angles are read, and the one for
                  // BoardGame.currentLevel is kept.
                  tmpCoords[0] = tmpCoords[BoardGame.currentLevel];
                  int parScale = (data[ptr++] & 0xff) << 8 | data[ptr++] & 0xff;
                  int pointScale = (data[ptr++] & 0xff) << 8 | data[ptr++] & 0xff;
                  tmpCoords[1] = (data[ptr++] & 0xff) << 8 | data[ptr++] & 0xff;
                  if (current) {
                     // Degrees to range units, so 45 degrees give 32; the time limit is multiplied
                     // by 1000 into the units the run clock counts.
                     hudState[2] = (tmpCoords[0] << 8) / 360;
                     hudState[0] = parScale;
                     hudState[1] = pointScale;
                     hudState[25] = tmpCoords[1] * 1000;
                     hudState[3] = 2;
                     // Wall style is 0 for sections 2 and 5, 1 for sections 3, 7 and 8, and 2
                     // otherwise.
                     if (section != 2 && section != 5) {
                        if (section == 3 || section == 7 || section == 8) {
                           hudState[3] = 1;
                        }
                     } else {
                        hudState[3] = 0;
                     }
                  }
                  byte nodes = data[ptr++];
                  // Par is three points (384 in 1/128 units) per node, scaled by both percentages;
                  // 20 nodes at 100 and 100 give 7680.
                  levelPar[row] = nodes * 384 * parScale / 100 * pointScale / 100;
                  if (current) {
                     trackLayout = new byte[nodes][5];
                  }
                  for (int n = 0; n < nodes; n++) {
                     byte rowIndex = data[ptr++];
                     byte nodeType = data[ptr++];
                     byte angle = data[ptr++];
                     boolean mirrored = data[ptr++] != 0;
                     if (current) {
                        // Off level 45, the last five nodes use the section 7 higher, and the
                        // final node uses section 0.
                        int tileSection = section;
                        if (level != 45) {
                           if (n >= nodes - 5) {
                              tileSection += 7;
                           }
                           if (n == nodes - 1) {
                              tileSection = 0;
                           }
                        }
                        sectionUsed[tileSection] = true;
                        usedRows[rowIndex] = true;
                        trackLayout[n][1] = (byte) tileSection;
                        trackLayout[n][0] = rowIndex;
                        trackLayout[n][2] = nodeType;
                        // The stored phase is the angle plus a quarter turn. Mirrored nodes
                        // reflect it within its quarter as turnNode does, so 70 becomes 57.
                        int phase = (angle & 0x7f) + 64;
                        if (mirrored) {
                           int rest = phase & 0x3f;
                           if (phase < 128) {
                              phase -= (rest << 1) + 1;
                           } else {
                              phase += (63 - rest << 1) + 1;
                           }
                        }
                        trackLayout[n][3] = (byte) phase;
                     }
                  }
                  for (int difficulty = 0; difficulty < 3; difficulty++) {
                     byte events = data[ptr++];
                     // Only the event list for the current difficulty, or the first list on level
                     // 45, is kept; the others are read and skipped.
                     boolean selected = difficulty == BoardGame.currentLevel;
                     if (level == 45) {
                        selected = difficulty == 0;
                     }
                     if (selected) {
                        selected = current;
                        if (current) {
                           themeEvents = new byte[events][6];
                        }
                     }
                     for (int e = 0; e < events; e++) {
                        int k = 0;
                        while (k < 6) {
                           tmpCoords[k++] = data[ptr++];
                        }
                        if (selected) {
                           hasEffect[tmpCoords[0]] = true;
                           for (k = 0; k < 6; k++) {
                              themeEvents[e][k] = (byte) tmpCoords[k];
                           }
                        }
                     }
                  }
                  continue;
               }
               default: {
                  int x = data[ptr++] * 23 + 11;
                  int y = data[ptr++] * 23 + 11;
                  AnimatedSprite item = new AnimatedSprite();
                  item.type = kind;
                  item.posX = x;
                  item.posY = y;
                  int length = decorSprites[row].length;
                  AnimatedSprite[] grown = new AnimatedSprite[length + 1];
                  System.arraycopy(decorSprites[row], 0, grown, 0, length);
                  grown[length] = item;
                  decorSprites[row] = grown;
                  continue;
               }
            }
         }
      }
      // Rows no node uses are dropped.
      while (--count >= 0) {
         if (!usedRows[count]) {
            tileRows[count] = null;
            decorSprites[count] = null;
         }
      }
      if (level != 45) {
         coinTypes = new byte[trackLayout.length - 1];
      }
      // tileSize is set only now, after all rows are read.
      tileSize = level == 45 ? 13 : 11;
   }

   // on the bonus level the tile map is rebuilt from the current node every fourth node
   private static final void rebaseMap() {
      // The map origin offsets become the current node's x step and the total height of the nodes
      // below it, so the rebuilt map starts at the current node.
      if (level == 45) {
         hudState[11]++;
         if (hudState[11] % 4 == 0) {
            hudState[18] = currentNode * 3 * 23;
            hudState[19] = 0;
            int n = currentNode;
            while (--n >= 0) {
               hudState[19] += nodeHeight(n);
            }
            buildTileMap();
            redraw = true;
         }
      }
   }

   /**
    * The index wraps with & 0xff, so any int is a valid angle in 1/256 turns.
    */
   public static final int sineAt(int angle) {
      return sineTable[angle & 0xff];
   }

   /**
    * Interpolates the table linearly for a 16-bit angle: 0x4080 averages entries 64 and 65.
    */
   public static final int smoothSine(int value) {
      int frac = value & 0xff;
      int index = value >> 8;
      return sineAt(index + 1) * frac + sineAt(index) * (256 - frac) >> 8;
   }

   /**
    * Cosine is the sine a quarter turn ahead.
    */
   public static final int cosAt(int angle) {
      return sineTable[angle + 64 & 0xff];
   }

   /**
    * useGlobal has no effect; the call is the same as createSprite.
    */
   public static final AnimatedSprite getOrCreateSprite(int id, boolean useGlobal) {
      return createSprite(id);
   }

   public static final AnimatedSprite createSpriteFromId(int id) {
      return loadSprite(new int[]{id});
   }

   /**
    * Frame data is shared through shapeCache by id, and an id of -1 leaves its frame null. The
    * sprite joins the pool that unload releases.
    */
   public static final AnimatedSprite loadSprite(int[] ids) {
      short[][] frames = new short[ids.length][];
      for (int i = 0; i < frames.length; i++) {
         if (ids[i] != -1) {
            Integer key = new Integer(ids[i]);
            frames[i] = (short[]) shapeCache.get(key);
            if (frames[i] == null) {
               frames[i] = AnimatedSprite.loadFrame(ids[i]);
               shapeCache.put(key, frames[i]);
            }
         }
      }
      AnimatedSprite sprite = new AnimatedSprite(frames, true);
      pooledSprites.addElement(sprite);
      return sprite;
   }

   /**
    * Built directly, without the cache or the pool, so unload does not release it; used for the
    * digit fonts.
    */
   public static final AnimatedSprite createSprite(int id) {
      return new AnimatedSprite(AnimatedSprite.loadFrames(new int[]{id}), true);
   }

   /**
    * Writes node tile rows into tileMap from the bottom map row upwards, starting at node
    * hudState[11]. Each node's grid is copied from its last row up, adding its section base, and
    * its bottom row gets the edge flag. The exception is the final node off level 45, whose
    * bottom-row side margins are set to tile 0. Level 45 shifts three columns right per node and
    * stops at the right edge. Elsewhere, rows above the track become 1 and draw nothing.
    */
   private static final void buildTileMap() {
      int margin = columns - 11 >> 1;
      if (level == 45) {
         margin = columns - 13 - 12;
      }
      int pos = tileMap.length - columns + margin;
      int length = trackLayout.length;
      int n = hudState[11];
      outer:
      while (n < length) {
         byte[] rowData = tileRows[trackLayout[n][0]];
         int offset = rowData.length - tileSize;
         int line = 0;
         int base = trackLayout[n++][1] * 5;
         for (; offset >= 0; offset -= tileSize) {
            // A row is cut off at the map's right edge.
            int span = Math.min(columns - pos % columns, tileSize);
            int k = span;
            while (--k >= 0) {
               tileMap[pos + k] = (byte) (base + rowData[offset + k]);
            }
            if (line == 0 && (level == 45 || n < length)) {
               k = span;
               while (--k >= 0) {
                  tileMap[pos + k] |= 0x80;
               }
            }
            if (level != 45 && n == length && line == 0) {
               k = margin;
               while (--k >= 0) {
                  tileMap[pos - 1 - k] = 0;
                  tileMap[pos + 11 + k] = 0;
               }
            }
            line++;
            if ((pos -= columns) < 0) {
               break outer;
            }
         }
         if (level == 45) {
            if (pos % columns + 3 < columns) {
               pos += 3;
               continue;
            }
            break;
         }
      }
      if (level != 45 && pos >= 0) {
         int k = (pos / columns + 1) * columns;
         while (--k >= 0) {
            tileMap[k] = 1;
         }
      }
   }

   /**
    * Creates the tile cache and the frame buffer if they are missing. The cache is the screen size
    * in tiles plus one, plus one more when the size is not a multiple of 23. With rebuild, the map
    * size is recomputed: level 45 gets 15 extra columns and a row count that is a multiple of 4,
    * and other levels one screen plus every node's height. A 240x320 screen gives 12 cache columns
    * and 13 map columns.
    */
   public static final void prepareBuffers(boolean rebuild) {
      int cols = screenWidth / 23 + 1;
      if (screenWidth % 23 != 0) {
         cols++;
      }
      int visibleRows = screenHeight / 23 + 1;
      if (screenHeight % 23 != 0) {
         visibleRows++;
      }
      if (backgroundTiles == null) {
         backgroundTiles = Image.createImage(cols * 23, visibleRows * 23);
         System.gc();
      }
      redraw = true;
      if (frameBuffer == null) {
         System.gc();
         frameBuffer = Image.createImage(screenWidth, screenHeight);
      }
      if (rebuild) {
         if (level == 45) {
            cols += 15;
            rows = (screenHeight << 1) / 92 + 5;
            if (screenHeight % 92 != 0) {
               rows++;
            }
            rows <<= 2;
         } else {
            rows = screenHeight / 23 + 1;
            int n = trackLayout.length;
            while (--n >= 0) {
               rows += nodeHeight(n) / 23;
            }
         }
         columns = Math.max(cols, tileSize);
         // Columns take the same parity as tileSize, so the margins (columns - 11) / 2 are whole.
         if (level != 45 && (columns - tileSize & 1) == 1) {
            columns++;
         }
         tileMap = new byte[columns * rows];
         int fill = level == 45 ? 1 : 2;
         int n = tileMap.length;
         while (--n >= 0) {
            tileMap[n] = (byte) fill;
         }
         buildTileMap();
      }
   }

   /**
    * Draws a countX by countY block of map cells starting at col, row, clipped to the map. Cells
    * with value 1 are skipped, and flagged cells add an edge strip aligned to the cell's bottom,
    * alternating the two images by column.
    */
   private static final void drawTiles(int x, int y, int col, int row, int countX, int countY, Graphics g) {
      int cols = Math.min(countX, columns - col);
      int rowsLeft = Math.min(countY, rows - row);
      int index = col + row * columns;
      int edgeY = y + 23 - edgeImages[0].getHeight();
      while (--rowsLeft >= 0) {
         int drawX = x;
         int parity = col;
         int end = index + cols;
         while (index < end) {
            byte tile;
            if ((tile = tileMap[index++]) != 1) {
               g.drawImage(tileSet[tile & 0x7f], drawX, y, 20);
            }
            if ((tile & 0x80) != 0) {
               g.drawImage(edgeImages[parity & 1], drawX, edgeY, 20);
            }
            parity++;
            drawX += 23;
         }
         index += columns - cols;
         y += 23;
         edgeY += 23;
      }
   }

   /**
    * Draws the sky in the band top..top+height, clipped to the screen. It has 188-pixel colour
    * bands stacked upward from bandY, blended seams with the cloud shape, a horizon strip, hills
    * tiled outward from the centre, and then scenery. base is the reference y all layers are
    * placed from; on level 45, depth follows the camera for parallax.
    */
   private static final void drawSky(Graphics g, int top, int width, int height, int base) {
      if (top < 0) {
         height += top;
         top = 0;
      }
      if (top + height > screenHeight) {
         height = screenHeight - top;
      }
      if (width > 0 && height > 0 && top < screenHeight) {
         int clipW = Math.min(width, screenWidth);
         g.setClip(0, top, clipW, height);
         int depth = 188;
         short[] layout = sceneryLayout[1];
         if (level == 45) {
            depth = rows * 23 - screenHeight - (hudState[14] - scrollOffset);
            layout = sceneryLayout[0];
         }
         int horizonY = base - 69 + (depth * 51 >> 8);
         int bandY = base - 188 + (depth * 50 >> 8);
         AnimatedSprite cloud = skySprites[1];
         short[] cloudData = cloud.getFrame();
         // first pass fills the colour bands, second the blended cloud edges between them
         int pass = 2;
         while (--pass >= 0) {
            int band = 0;
            boolean edges = pass == 0;
            // The colour bands start at bandY and go up until they are above the visible part.
            for (int y = bandY; y > top - 188; y -= 188) {
               if (!edges && overlaps(0, y, clipW, 188, 0, top, clipW, height)
                     || edges && overlaps(0, y - 23, clipW, 46, 0, top, clipW, height)) {
                  int color = skyColors[Math.min(band, skyColors.length - 1)];
                  if (edges) {
                     int next = skyColors[Math.min(band + 1, skyColors.length - 1)];
                     // The seam colour is the per-channel average of this band and the next.
                     color = (color >> 16) + (next >> 16) >> 1 << 16 | (color >> 8 & 0xff) + (next >> 8 & 0xff) >> 1 << 8
                           | (color & 0xff) + (next & 0xff) >> 1;
                  }
                  g.setColor(color);
                  if (!edges) {
                     g.fillRect(0, y, clipW, 188);
                  } else {
                     int originX = (screenWidth >> 1) - cloud.getOriginX();
                     int originY = y - cloud.getOriginY();
                     int p = cloud.elementOffset + cloudData[cloud.elementOffset] * 5;
                     p++;
                     int n = cloudData[p];
                     while (--n >= 0) {
                        p += 3;
                        p++;
                        int rectX = originX + cloudData[p];
                        p++;
                        int rectY = originY + cloudData[p];
                        p++;
                        short rectW = cloudData[p];
                        p++;
                        g.fillRect(rectX, rectY, rectW, cloudData[p]);
                     }
                     int middle = screenWidth >> 1;
                     int[] leftPart = cloud.getCachedEntry(1);
                     g.fillRect(0, y + leftPart[1], middle + leftPart[0], leftPart[3]);
                     int[] rightPart = cloud.getCachedEntry(0);
                     int rightX = middle + rightPart[0];
                     g.fillRect(rightX, y + rightPart[1], screenWidth - rightX, rightPart[3]);
                  }
               }
               band++;
            }
         }
         if (overlaps(0, horizonY, clipW, 69, 0, top, clipW, height)) {
            g.setColor(15381385);
            g.fillRect(0, horizonY, clipW, 69);
         }
         AnimatedSprite hills;
         if ((hills = skySprites[0]).isVisible(g, 0, horizonY)) {
            int step = hills.getExtentX();
            int x;
            // Steps to the leftmost copy, so the hills tile across the whole width around a
            // centred one.
            for (x = screenWidth - step >> 1; x > 0; x -= step) {
            }
            for (; x < screenWidth; x += step) {
               hills.paint(g, x, horizonY);
            }
         }
         int wrap = screenWidth + sceneryShapes[6].getExtentX();
         int moving = 0;
         // Scenery entries hold x in 1/176 of the screen width, y in 1/176 of 188, and a shape.
         // Shapes 6 and up drift left with sceneryTime at one of four speeds in turn, wrapping
         // across screenWidth plus their width.
         for (int i = 0; i < layout.length; i += 3) {
            int x = layout[i] * screenWidth / 176;
            short shape;
            if ((shape = layout[i + 2]) >= 6 && (x = (x - (sceneryTime * ((moving++ & 3) + 1) >> 8)) % wrap) < 0) {
               x += wrap;
            }
            int y = base - layout[i + 1] * 188 / 176 + (depth * 50 >> 8);
            AnimatedSprite item;
            if ((item = sceneryShapes[shape]).isVisible(g, x, y)) {
               item.paint(g, x, y);
               // The first visible landmark's screen point and pixel colour are saved for the
               // pointer check in paint.
               if (shape == 1 && !pointerOver) {
                  pointerSprites[0].posX = x;
                  pointerSprites[0].posY = y;
                  if (pointerOver = overlaps(x, y, 1, 1, 0, top, clipW, height)) {
                     frameBuffer.getRGB(tmpCoords, 0, 1, x, y, 1, 1);
                     pointerColor = tmpCoords[0];
                  }
               }
            }
         }
      }
   }
}
