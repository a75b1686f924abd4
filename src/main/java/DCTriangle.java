/*
 * Runs the game's top-level state machine. handleKey buffers one key event, and tick consumes it
 * once per call. State changes are requested through setNextState or goToMenu and applied at the
 * start of the next tick; tick then runs the per-frame update for gameState, and paint draws
 * according to it. Menus are built lazily into the forms array, indexed by menu id, and
 * previousMenus remembers which menu each one was entered from. Loading runs in ten steps spread
 * across frames. Settings and high scores are read from the "s" record and written back by
 * finishRound in the same byte layout, while stateVars holds shared counters and flags by index.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCTriangle extends GameBase {
   /**
    * Created once during the loading step at progress 10; openUrl hands its exit request to it.
    */
   public static SplashScreen splash;
   /**
    * Once set, finishRound stops recording scores, and a key press on the matching character opens
    * the pause path as onKey(0) does.
    */
   public static boolean cheatUnlocked;
   /**
    * Number of leading cheatCode entries matched so far; any wrong key on a menu sets it back to
    * zero.
    */
   private static int cheatIndex;
   private static byte[] cheatCode = new byte[]{50, 54, 50, 52, 51, 54, 56};
   /**
    * Value 1 means no change is pending; any other value is applied as the new gameState at the
    * start of the next tick.
    */
   private static int nextGameState;
   public static int gameState;
   /**
    * Kept so that menus 21 and 22 can rerun the same action after the player confirms.
    */
   private static int lastMenuAction;
   public static int gameMode;
   /**
    * gameMode captured by startGame; entering state 5 uses it to decide whether BoardGame must be
    * suspended.
    */
   private static int lastGameMode;
   /**
    * True when currentScreen reported type 4; it selects which text menu 10 shows.
    */
   private static boolean hasBonus;
   private static long now;
   private static long lastFrameTime;
   /**
    * Raw milliseconds since the last processed frame, not capped, unlike the step value tick
    * passes to game logic.
    */
   public static int frameDelta;
   private static Image menuBackground;
   /**
    * pendingKey, pendingKeyType and keyPending hold at most one buffered event between handleKey
    * and tick.
    */
   private static int pendingKey;
   private static int pendingKeyType;
   private static boolean keyPending;
   private static boolean keyTapped;
   /**
    * Indexed by menu id; menu actions 1 to 23 double as indexes into this array.
    */
   private static Form[] forms = new Form[24];
   /**
    * Zero means no return target is stored yet; tick fills an entry only the first time that menu
    * is entered.
    */
   private static int[] previousMenus = new int[24];
   /**
    * Menu requested by goToMenu; zero means none, and tick builds and shows it only while
    * gameState is 2.
    */
   private static int pendingMenu;
   public static int currentMenu;
   private static Hashtable iconCache;
   private static Image[] images;
   private static Image background;
   private static Image overlayImage;
   /**
    * Shared slots: 0 loading progress, 2 new-round flag, 3 splash timer, 5 game in progress, 6
    * redraw request, 7 input cool-down, 8 and 9 where to go after a screen finishes, and 10 music
    * state.
    */
   private static int[] stateVars = new int[11];
   /**
    * Identifies the current round; BoardGame score rows carry it in sessionIds so one round never
    * fills more than one row.
    */
   private static int roundCount;
   /**
    * Moves in step with scores[1] during sorting, so each id stays attached to its score row.
    */
   private static int[] sessionIds = new int[5];
   /**
    * Row 0 holds the GameScreen2 table and row 1 the BoardGame table, each with five scores in
    * descending order.
    */
   private static int[][] scores = new int[2][5];
   private static GameScreen currentScreen;
   private static boolean started = false;
   /**
    * Records the state that was active before the last transition; it is only printed for
    * diagnostics.
    */
   private static int previousGameState = 1;
   /**
    * Set by paint in state 18 once the splash has finished; the next tick then opens main menu 3.
    */
   private static boolean needsReload = false;

   public static void openUrl(String url) {
      splash.exitGame(url);
   }

   public final void handleKey(int key, int type) {
      // Events of type 2 are ignored, and so is all input during the cool-down after a
      // state change; only one press is kept until the next tick reads it.
      if (type != 2 && stateVars[7] <= 0) {
         if (!keyPending) {
            pendingKey = key;
            pendingKeyType = type;
            keyPending = true;
            keyTapped = false;
         }

         // A tap is a release (type 1) of the same key as a held press (type 0); tick
         // then sends the release on again as a new event.
         keyTapped |= key == pendingKey && pendingKeyType == 0 && type == 1;
      }
   }

   /**
    * Handles platform events by code: 2 reloads everything through state 0, 0 clears busy flags
    * and forms and reopens the pause menu if play is running, 1 asks for menu music on most menus,
    * and 5 routes through screen state 9 back to menu 3.
    */
   public final void onKey(int key) {
      // Every code except 0 first refreshes both game screens' sizes.
      if (key != 0) {
         BoardGame.updateScreenSize();
         GameScreen2.updateScreenSize();
      }

      if (key == 2) {
         setNextState(0);
      } else if (key == 0) {
         GameScreen2.busy = false;
         BoardGame.loading = false;
         Form.resetAll();
         if (gameState == 5) {
            startGame();
         }

         // Zero leaves the music state idle, so menu music is not started again until a later
         // transition sets it to 1.
         stateVars[10] = 0;
      } else if (key == 1) {
         if (gameState == 2 && currentMenu != 5 && currentMenu != 6 && currentMenu != 2 && currentMenu != 1 && currentMenu != 4) {
            stateVars[10] = 1;
         }
      } else if (key == 5) {
         setNextState(9);
         stateVars[8] = 2;
         stateVars[9] = 3;
      }
   }

   public static final void resetTimer() {
      // Restarting both clocks here keeps the time spent in a transition or a menu build from
      // being counted as one huge frame.
      GameBase.getInstance().resetClock();
      lastFrameTime = System.currentTimeMillis();
   }

   /**
    * Each call runs four phases in a fixed order: dispatch the buffered key, apply a pending state
    * change, build and show a pending menu, then run a frame update once at least 25 ms have
    * passed.
    */
   public final void tick(int time) {
      if (SplashScreen.paused) {
         return;
      }

      // Memory is released on every tick except during play.
      if (gameState != 5) {
         GameBase.freeMemory();
      }

      if (keyPending) {
         // The character is used only for the cheat shortcut check below.
         int keyChar = GameUi.getKeyChar(pendingKey);
         keyHandled: {
            // typing the cheat sequence on a menu unlocks the hidden dialog
            if (pendingKeyType == 0 && gameState == 2) {
               if (pendingKey == cheatCode[cheatIndex]) {
                  if (++cheatIndex == cheatCode.length) {
                     cheatIndex = 0;
                     cheatUnlocked = true;
                     System.out.println("1111111111");
                     goToMenu(20);
                     break keyHandled;
                  }
               } else {
                  cheatIndex = 0;
               }
            }

            // After the unlock, this key stops all audio and takes the same path as onKey(0),
            // which opens the pause menu if a game is running.
            if (cheatUnlocked && pendingKeyType == 0 && keyChar == 48) {
               GameUi.stopMusic();
               GameUi.stopSound();
               GameBase.getInstance().onKey(0);
            } else {
               switch(gameState) {
                  case 2:
                     // On menus the key goes to whichever form is currently shown.
                     forms[currentMenu].keyEvent(pendingKey, pendingKeyType);
                     break;
                  case 3:
                  case 4:
                     if (pendingKeyType == 0) {
                        // A press pushes the splash timer past both limits, 3000 and 8600, so the
                        // next frame moves on; state 3 jumps to 4, and because setNextState zeroes
                        // the timer, state 4 needs its own press to be skipped.
                        stateVars[3] = 65535;
                     }
                     break;
                  case 5:
                     if (gameMode == 2) {
                        GameScreen2.keyPressed(pendingKey, pendingKeyType);
                        break;
                     }

                     BoardGame.keyPressed(pendingKey, pendingKeyType);
                     break;
                  case 7:
                  case 8:
                  case 9:
                  case 10:
                     currentScreen.pointerPressed(pendingKey, pendingKeyType);
                     break;
                  default:
                     break;
               }
            }
         }

         keyPending = false;
         // Forwarding the release here lets the release reach the handlers on the next tick, after
         // the press has been handled.
         if (keyTapped) {
            handleKey(pendingKey, 1);
         }
      }

      if (nextGameState != 1) {
         // Entering main menu 3 marks menu music as wanted; the menu update in state 2 starts it.
         if (nextGameState == 2 && pendingMenu == 3) {
            stateVars[10] = 1;
         }

         // Every transition starts the cool-down that handleKey checks.
         stateVars[7] = 2;
         switch(nextGameState) {
            // State 3 cancels input and then shares state 0's reset of slot 0.
            case 3:
               GameUi.cancelInput();
               // falls through
            case 0:
               stateVars[0] = 0;
               break;
            case 4:
               // The splash music plays once, and the state is marked as playing so the menu logic
               // does not restart music.
               playMusic(65542, 1);
               stateVars[10] = 2;
               break;
            case 5:
               stateVars[10] = 1;
               // A game that was marked in progress in mode 1 has BoardGame suspended before play
               // resumes; the flag is cleared on every entry to state 5.
               if (stateVars[5] != 0 && lastGameMode == 1) {
                  BoardGame.suspend();
               }

               stateVars[5] = 0;
               break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
               // Screen states stop music and have currentScreen rebuild its screens before the
               // first update.
               GameUi.stopMusic();
               stateVars[10] = 1;
               currentScreen.buildScreens();
               break;
            default:
               break;
         }

         // The state switch happens only after the entry work above, so that work can still see
         // the old gameState.
         previousGameState = gameState;
         gameState = nextGameState;
         nextGameState = 1;
         resetTimer();
      }

      if (gameState == 2 && pendingMenu != 0) {
         stateVars[7] = 2;
         // Only the first visit stores a return target; actions 109 and 119 clear entry 9 first so
         // menu 9 returns to whichever menu opened it that time.
         if (previousMenus[pendingMenu] == 0) {
            previousMenus[pendingMenu] = currentMenu;
         }

         currentMenu = pendingMenu;
         // Forms fill the screen height above the soft-key bar unless a branch below shrinks them.
         int formHeight = GameUi.getHeight() - GameUi.getSoftKeyHeight();
         // Menus 3 and 5 are rebuilt on every visit because their items depend on the title, the
         // in-progress flag and gameMode; other menus reuse the cached form.
         if (forms[currentMenu] == null || currentMenu == 5 || currentMenu == 3) {
            GameBase.freeMemory();
            Form form = new Form();
            if (currentMenu == 3) {
               form.setLayout(0, 10, 0);
               form.setOption(0, 0);
               form.setOption(6, 1);
               // The row counter lets the optional title and resume items push later items down;
               // with both present they take rows 0 and 1, and the fixed items fill rows 2 through
               // 7.
               int row = 0;
               String title;
               if ((title = currentScreen.getTitle()) != null) {
                  row++;
                  form.addItem(0, 0, title, getIcon(131075), 109);
               }

               if (stateVars[5] != 0) {
                  form.addItem(row, 0, GameUi.getText(5), getIcon(131077), 107);
                  row++;
               }

               form.addItem(row++, 0, GameUi.getText(4), getIcon(131079), 108);
               form.addItem(row++, 0, GameUi.getText(3), getIcon(131081), 102);
               form.addItem(row++, 0, "更多游戏", getIcon(131075), 118);
               form.addItem(row++, 0, GameUi.getText(9), getIcon(131085), 6);
               form.addItem(row++, 0, GameUi.getText(12), getIcon(131087), 9);
               form.addItem(row, 0, GameUi.getText(10), getIcon(131089), 10);
               // Shrinking the form by the title image height plus 8 leaves room above it, where
               // paint centres the title image.
               formHeight -= overlayImage.getHeight() + 8;
            } else if (currentMenu == 2) {
               form.setLayout(1, 2, 3);
               form.setOption(2, 0);
               form.setOption(7, 1);
               // images[1] must still be loaded here; tick clears images whenever it enters menu
               // 3.
               form.addText(0, 1, "\\n", new Image[]{images[1], images[1], images[1]}, -1);
               form.addText(1, 1, GameUi.getText(141), null, -1);
               form.setContent(GameScreen2.bodyText);
            } else if (currentMenu == 4) {
               form.setLayout(1, 1, 3);
               form.setTitle("  ", null, 1);
               form.setOption(2, 0);
               form.setOption(7, 1);
               form.addText(0, 1, "确定返回主菜单?", null, -1);
            } else if (currentMenu == 21) {
               form.setLayout(1, 1, 3);
               form.setTitle(GameUi.getText(133), null, 1);
               form.setOption(2, 0);
               form.setOption(7, 1);
               form.addText(0, 1, GameUi.getText(134), null, -1);
            } else if (currentMenu == 22) {
               form.setLayout(1, 1, 3);
               form.setTitle(GameUi.getText(133), null, 1);
               form.setOption(2, 0);
               form.setOption(7, 1);
               form.addText(0, 1, GameUi.getText(135), null, -1);
            } else if (currentMenu == 5) {
               form.setLayout(0, 4, 0);
               form.setTitle(GameUi.getText(14), null, 1);
               form.setOption(0, 0);
               form.setOption(13, 1);
               // Row 2 of this pause menu is left for the sound choice that addExitItems adds; in
               // mode 2, rows 1 and 3 add restart and the menu 9 entry.
               form.addItem(0, 0, GameUi.getText(16), getIcon(131077), 107);
               if (gameMode == 2) {
                  form.addItem(1, 0, GameUi.getText(23), getIcon(131099), 110);
                  form.addItem(3, 0, GameUi.getText(12), getIcon(131087), 119);
               }

               addExitItems(form);
            } else if (currentMenu == 6) {
               form.setLayout(0, 5, 0);
               form.setTitle(GameUi.getText(9), null, 1);
               form.setOption(0, 0);
               form.setOption(5, 1);
               // This item leads to confirmation menu 8, and row 2 again holds the sound choice.
               form.addItem(0, 0, GameUi.getText(15), getIcon(131107), 8);
               addExitItems(form);
            } else if (currentMenu == 8) {
               form.setLayout(1, 1, 3);
               form.setTitle(GameUi.getText(15), null, 1);
               form.setOption(2, 0);
               form.setOption(7, 1);
               form.addText(0, 1, GameUi.getText(17), null, -1);
            } else if (currentMenu == 9) {
               form.setLayout(0, 4, 0);
               form.setTitle(GameUi.getText(12), null, 1);
               form.setOption(0, 0);
               form.setOption(5, 1);
               // The four items open menus 11, 12, 13 and 19.
               form.addItem(0, 0, GameUi.getText(24), getIcon(131087), 11);
               form.addItem(1, 0, GameUi.getText(26), getIcon(131087), 12);
               form.addItem(2, 0, GameUi.getText(28), getIcon(131087), 13);
               form.addItem(3, 0, GameUi.getText(30), getIcon(131087), 19);
            } else if (currentMenu == 10) {
               // The text id switches between 19 and 18 on hasBonus; tick clears forms[10]
               // whenever a screen finishes, so the text follows the latest result.
               if (hasBonus) {
                  form = createDialog(10, 19);
               } else {
                  form = createDialog(10, 18);
               }
            } else if (currentMenu == 11) {
               form = createDialog(24, 25);
            } else if (currentMenu == 12) {
               form = createDialog(26, 27);
            } else if (currentMenu == 19) {
               form.setLayout(1, 1, 0);
               form.setTitle(GameUi.getText(30), null, 1);
               String[] pars = new String[7];
               int length = pars.length;
               // Fills the seven values from levelPar entries 38 to 44, each divided by 768 with
               // integer division; for example, an entry of 1536 shows as 2.
               while (--length >= 0) {
                  pars[length] = Integer.toString(GameScreen2.levelPar[length + 38] / 768);
               }

               form.addText(0, 1, GameUi.format(GameUi.getText(31), pars), null, -1);
               form.setOption(5, 1);
            } else if (currentMenu == 13) {
               form = createDialog(28, 29);
            } else if (currentMenu == 20) {
               // Menu 20 is the dialog opened when the cheat sequence completes; it uses the same
               // text id for title and body.
               form = createDialog(40, 40);
            } else if (currentMenu == 14) {
               form.setLayout(0, 2, 0);
               form.setTitle(GameUi.getText(6), null, 1);
               // The two entries open score tables 15 and 16.
               form.addText(0, 0, GameUi.getText(7), null, 15);
               form.addText(1, 0, GameUi.getText(8), null, 16);
               form.setOption(0, 0);
               form.setOption(5, 1);
            } else if (currentMenu == 15) {
               // Score table forms start empty; their rows are filled below on every visit.
               form.setLayout(1, 5, 0);
               form.setTitle(GameUi.getText(7), null, 1);
               form.setOption(5, 1);
            } else {
               form.setLayout(1, 5, 0);
               form.setTitle(GameUi.getText(8), null, 1);
               form.setOption(5, 1);
            }

            form.setSize(GameUi.getWidth(), formHeight);
            forms[currentMenu] = form;
         }

         // Keeps the sound value shown in menus 5 and 6 in line with the current level.
         updateForms();
         if (currentMenu == 5 || currentMenu == 6 || currentMenu == 4) {
            GameUi.stopMusic();
         }

         // Entering the main menu frees the image set and the cached menu 2 form; both are only
         // created again by loading steps 20 and later.
         if (currentMenu == 3) {
            images = null;
            forms[2] = null;
         }

         if (currentMenu == 15 || currentMenu == 16) {
            // Menu 15 shows scores[0] and menu 16 shows scores[1].
            int[] table = scores[1];
            if (currentMenu == 15) {
               table = scores[0];
            }

            String format = GameUi.getText(32);
            int rank = 5;
            // Ranks are added from 4 down to 0 and labelled one-based, so table[0] appears as rank
            // 1.
            while (--rank >= 0) {
               forms[currentMenu].addText(rank, 1, GameUi.format(format, new String[]{Integer.toString(rank + 1), Integer.toString(table[rank])}), null, -1);
            }

            int tableHeight = GameUi.getHeight() - GameUi.getSoftKeyHeight();
            forms[currentMenu].setSize(GameUi.getWidth(), tableHeight);
         }

         // Opening the pause menu from screen state 9 sends event 6 to currentScreen.
         if (currentMenu == 5 && gameState == 9 && currentScreen != null) {
            currentScreen.handleKey(6);
         }

         forms[currentMenu].show();
         pendingMenu = 0;
         resetTimer();
      }

      int delta;
      // Frames run only after 25 ms; game logic gets a step capped at 200, so after a 900 ms stall
      // frameDelta is 900 while step is 200.
      if ((delta = (int)((now = System.currentTimeMillis()) - lastFrameTime)) >= 25) {
         frameDelta = delta;
         int step = Math.min(delta, 200);
         lastFrameTime = now;
         if (gameState != 5) {
            // The map scroll clock runs only outside play, since BoardGame drives its own timing
            // during state 5.
            BoardGame.scrollTime += step;
         }

         switch(gameState) {
            case 0: {
               // resources are loaded in steps of ten percent, one step per frame
               int progress;
               // Progress starts at 0, which matches no step, so the steps at 10 through 80 each
               // run on their own frame; 90 also does nothing, and the frame after it reaches 100.
               if ((progress = stateVars[0]) == 10) {
                  AnimatedSprite.loadPalettes();
                  GameScreen2.initResources();
                  loadRecords();
                  if (menuBackground == null) {
                     menuBackground = AnimatedSprite.loadImage(131097);
                  }

                  GameUi.defineLabel(3, 142, null, 1);
                  GameUi.defineLabel(4, 143, null, 1);
                  GameUi.defineLabel(8, 144, null, 4);
                  GameUi.defineLabel(10, 145, null, 2);
                  GameUi.defineLabel(21, 146, null, 0);
                  GameUi.defineLabel(13, 156, null, 2);
                  GameUi.defineLabel(1, 147, null, 0);
                  GameUi.defineLabel(0, 148, null, 0);
                  GameUi.defineLabel(2, 149, null, 0);
                  GameUi.defineLabel(5, 150, null, 2);
                  GameUi.defineLabel(6, 151, null, 3);
                  GameUi.defineLabel(7, 152, null, 2);
                  GameUi.defineLabel(9, 153, menuBackground, 2);
                  GameUi.defineLabel(11, 154, null, 2);
                  GameUi.defineLabel(14, 157, null, 0);
                  GameUi.defineLabel(22, 158, null, 0);
                  GameUi.defineLabel(23, 159, null, 0);
                  GameUi.defineLabel(25, 160, null, 2);
                  GameUi.defineLabel(12, 155, null, 0);
                  // The splash and title images are created only once, even when onKey(2) repeats
                  // the loading.
                  if (splash == null) {
                     splash = new SplashScreen();
                     splash.loadImages();
                     loadTitleImages();
                  }
               } else if (progress == 20) {
                  // images[0] is drawn in state 3, images[1] in menu 2, and images[2] in state 4.
                  images = new Image[]{GameUi.getImage(65540), AnimatedSprite.loadImage(131101), SplashScreen.titleSplashImage};
                  overlayImage = SplashScreen.titleImage;
               } else if (progress == 30) {
                  GameUi.preloadSound(-1);
                  GameUi.preloadSound(65541);
                  GameUi.preloadSound(65542);
                  GameUi.preloadSound(65543);
                  GameUi.preloadSound(65544);
                  GameUi.preloadSound(65545);
                  GameUi.preloadSound(65546);
                  GameUi.preloadSound(65547);
                  GameUi.preloadSound(131072);
                  GameUi.preloadSound(131073);
               } else if (progress == 40) {
                  GameScreen2.loadLevel(GameUi.getData(65536), 38);
               } else if (progress == 50) {
                  BoardGame.loadMap();
                  BoardGame.load();
               } else if (progress == 60) {
                  BoardGame.loadButtons();
                  GameScreen2.prepareBuffers(false);
               } else if (progress == 70) {
                  currentScreen = GameUi.createScreen();
                  hasBonus = currentScreen.getScreenType() == 4;
               } else if (progress == 80) {
                  background = AnimatedSprite.loadImage(524291);
               }

               stateVars[0] += 10;
               // At 100, a screen that accepts event 2 runs first in state 9 and then opens menu
               // 2, through stateVars[8]=2 and stateVars[9]=2; otherwise the splash state 18
               // follows.
               if (stateVars[0] == 100) {
                  if (currentScreen.handleKey(2)) {
                     setNextState(9);
                     stateVars[8] = 2;
                     stateVars[9] = 2;
                     break;
                  }

                  setNextState(18);
               }
               break;
            }
            case 2:
            case 6: {
               Form form = forms[currentMenu];
               // A null result means nothing was chosen; kind 1 carries an item action, and kind 0
               // carries a soft-key choice.
               int[] result = form.update(frameDelta);
               // Menu music starts once, when the music state is 1, on every menu outside the
               // listed dialog and pause menus, and only when no other menu is pending.
               if (gameState == 2 && currentMenu != 2 && currentMenu != 1 && currentMenu != 5 && currentMenu != 6 && currentMenu != 7 && currentMenu != 4 && pendingMenu == 0 && stateVars[10] == 1) {
                  playMusic(65544, -1);
                  stateVars[10] = 2;
               }

               if (result != null) {
                  if (result[0] == 1) {
                     int action;
                     // Values from 1 to 23 are menu ids, and larger values are commands handled
                     // below.
                     if ((action = result[1]) > 0 && action < forms.length) {
                        if (action == 9) {
                           previousMenus[9] = 0;
                        }

                        goToMenu(action);
                     } else if (action == 109) {
                        // If the screen accepts event 4, it runs in state 9 and then returns to
                        // main menu 3.
                        if (currentScreen.handleKey(4)) {
                           stateVars[8] = 2;
                           stateVars[9] = 3;
                           setNextState(9);
                        }
                     } else if (action == 110) {
                        GameScreen2.restart();
                        setNextState(5);
                     } else if (action == 102) {
                        handleMenuItem(102);
                     } else if (action == 108) {
                        handleMenuItem(108);
                     } else if (action == 118) {
                        handleMenuItem(118);
                     } else if (action == 107) {
                        // Resume tells the screen with event 7, returns to play and resumes the
                        // mode that was paused.
                        currentScreen.handleKey(7);
                        setNextState(5);
                        if (gameMode == 2) {
                           GameScreen2.resume();
                        } else {
                           BoardGame.suspend();
                        }
                     } else if (action == 118) {
                        handleMenuItem(118);
                     } else if (action == 119) {
                        previousMenus[9] = 0;
                        System.out.println("prevMenuState: " + previousMenus[9]);
                        goToMenu(9);
                     } else if (action == 106) {
                        // The level comes from the form's row 2 value; when it is nonzero, current
                        // audio is stopped before the new level is applied, and music then plays
                        // once.
                        GameUi.setSoundLevel(form.getValue(2));
                        boolean soundOn = GameUi.getSoundLevel() != 0;
                        if (soundOn) {
                           GameUi.stopMusic();
                           GameUi.stopSound();
                        }

                        GameUi.applySoundLevel(GameUi.getSoundLevel());
                        if (soundOn) {
                           GameUi.playMusic(65545, 1);
                        }
                     }
                  } else if (result[0] == 0) {
                     int choice = result[1];
                     switch(currentMenu) {
                        // In this dialog, choice 2 turns sound on at level 3 only if it was off,
                        // while any other choice turns sound off; either way the splash sequence
                        // in state 3 follows.
                        case 2:
                           if (choice == 2) {
                              if (GameUi.getSoundLevel() == 0) {
                                 GameUi.setSoundLevel(3);
                                 GameUi.applySoundLevel(3);
                              }
                           } else {
                              GameUi.setSoundLevel(0);
                              GameUi.applySoundLevel(0);
                           }

                           finishRound(3, -1);
                           break;
                        case 3:
                           // The main menu's soft key hands control back to SplashScreen by
                           // setting its running flag and resetting its state.
                           SplashScreen.gameRunning = true;
                           SplashScreen.resetState();
                           break;
                        case 4:
                        case 17:
                           // Choice 2 confirms and goes to the main menu; any other choice goes
                           // back to the menu that opened the dialog.
                           if (choice == 2) {
                              goToMenu(3);
                              break;
                           }

                           goToMenu(previousMenus[currentMenu]);
                           break;
                        case 5:
                           goToMenu(4);
                           break;
                        case 6:
                           // Saves and returns to the menu that opened menu 6.
                           finishRound(2, previousMenus[currentMenu]);
                           break;
                        case 8:
                           if (choice == 2) {
                              // Setting the new-round flag makes finishRound clear progress and
                              // start a new round before it opens the main menu.
                              stateVars[2] = 1;
                              finishRound(2, 3);
                              break;
                           }

                           goToMenu(previousMenus[currentMenu]);
                           break;
                        case 21:
                           if (choice == 2) {
                              // Clearing the in-progress flag lets the rerun action skip the
                              // confirmation that led here.
                              stateVars[5] = 0;
                              handleMenuItem(lastMenuAction);
                              break;
                           }

                           goToMenu(previousMenus[currentMenu]);
                           break;
                        case 22:
                           if (choice == 2) {
                              stateVars[5] = 0;
                              handleMenuItem(lastMenuAction);
                              break;
                           }

                           goToMenu(previousMenus[currentMenu]);
                           break;
                        default:
                           // Only choice 5 leaves these dialogs, returning to the stored previous
                           // menu.
                           if (choice == 5) {
                              System.out.println("");
                              System.out.println("prevMenuState: " + 0);
                              System.out.println("smCurrentMenu: " + currentMenu);
                              System.out.println("smGameState: " + gameState + ", prevGameState:" + previousGameState);
                              System.out.println("");
                              goToMenu(previousMenus[currentMenu]);
                              goToMenu(previousMenus[currentMenu]);
                           }
                           break;
                     }
                  }
               }

               updateForms();
               break;
            }
            case 3:
               stateVars[3] += frameDelta;
               // The first splash lasts 3000 ms and the second 8600 ms, each measured from its own
               // start because setNextState zeroes the timer.
               if (stateVars[3] >= 3000) {
                  setNextState(4);
               }
               break;
            case 4:
               stateVars[3] += frameDelta;
               if (stateVars[3] >= 8600) {
                  goToMenu(3);
               }
               break;
            case 5:
               if (gameMode == 2) {
                  GameScreen2.update(step);
                  break;
               }

               BoardGame.update(step);
               break;
            case 7:
            case 8:
            case 9:
            case 10: {
               int screenResult;
               // A nonzero result ends the screen; target 5 with result 3 opens the main menu,
               // target 2 opens menu stateVars[9], and any other target becomes the next state.
               if ((screenResult = currentScreen.update(step)) != 0) {
                  hasBonus = screenResult == 4;
                  forms[10] = null;
                  if (screenResult == 3 && stateVars[8] == 5) {
                     goToMenu(3);
                     break;
                  }

                  if (stateVars[8] == 2) {
                     goToMenu(stateVars[9]);
                     break;
                  }

                  setNextState(stateVars[8]);
               }
               break;
            }
            case 18:
               // State 18 waits until paint reports that the splash is done.
               if (needsReload) {
                  goToMenu(3);
               }
               break;
            default:
               break;
         }

         // stateVars[7] is set to 2 on each transition and counts down once per frame; key
         // input is ignored while it is above zero, which blocks presses for about two frames
         // after a change.
         stateVars[7]--;
      }
   }

   /**
    * Only the last request before the next tick takes effect; it also asks paint for a loading
    * overlay, cancels input and restarts the splash timer.
    */
   private static void setNextState(int state) {
      stateVars[6] = 1;
      GameUi.cancelInput();
      stateVars[3] = 0;
      nextGameState = state;
   }

   public static final void goToMenu(int menu) {
      setNextState(2);
      pendingMenu = menu;
   }

   /**
    * Called from onKey(0) during play; the board swap is applied first when BoardGame is in mode
    * 11 with selection state 2, and the game is then marked in progress and pauses on menu 5.
    */
   public static final void startGame() {
      prepareScreen();
      GameScreen2.releaseImages();
      if (gameMode == 1 && BoardGame.gameMode == 11 && BoardGame.selectState == 2) {
         BoardGame.applySwap();
         BoardGame.gameMode = 4;
      }

      lastGameMode = gameMode;
      stateVars[5] = 1;
      goToMenu(5);
      GameScreen2.active = false;
   }

   /**
    * Action 118 opens an external page, action 102 starts BoardGame, and any other action starts
    * GameScreen2 at level 45.
    */
   private static final void handleMenuItem(int action) {
      lastMenuAction = action;
      if (action == 118) {
         SplashScreen.exitRequested = false;
         openUrl("http://games.example");
         return;
      }

      // Starting a new game while a climb is in progress past loading first asks for confirmation
      // with menu 21 or 22; the choice is kept in lastMenuAction so it can be run again once the
      // player confirms.
      if (stateVars[5] != 0 && gameMode == 2 && GameScreen2.loadStage >= 100) {
         // Menu 21 is used when the level is not 45, and menu 22 when it is 45 but
         // GameScreen2.state is not 1.
         if (GameScreen2.level != 45) {
            goToMenu(21);
            return;
         }

         if (GameScreen2.state != 1) {
            goToMenu(22);
            return;
         }
      }

      if (action == 102) {
         gameMode = 1;
         // A loaded save keeps its board mode unless BoardGame is idle, in which case mode 0 is
         // set; without a save, the fields are set up for a fresh game in mode 6.
         if (BoardGame.saveLoaded) {
            if (!BoardGame.isBusy()) {
               BoardGame.gameMode = 0;
            }
         } else {
            BoardGame.slideDone = false;
            BoardGame.activeSection = -1;
            BoardGame.pageScroll = 0;
            BoardGame.gameMode = 6;
            BoardGame.tokenStates[8] = 0;
         }

         BoardGame.reset();
         // If the screen accepts event 3, it runs in state 9 first, and stateVars[8]=5 then leads
         // into play, or to the main menu when the screen returns 3.
         if (currentScreen.handleKey(3)) {
            stateVars[8] = 5;
            setNextState(9);
         } else {
            setNextState(5);
         }

         BoardGame.updateSoftKeys();
         return;
      }

      gameMode = 2;
      GameScreen2.level = 45;
      GameScreen2.restart();
      if (currentScreen.handleKey(3)) {
         stateVars[8] = 5;
         setNextState(9);
         return;
      }

      setNextState(5);
   }

   /**
    * Starts the input cool-down, asks for the redraw overlay and clears any held keys, without
    * changing state.
    */
   public static final void prepareScreen() {
      stateVars[7] = 2;
      GameUi.cancelInput();
      stateVars[6] = 1;
      GameUi.resetKeys();
   }

   /**
    * Saves scores and progress, then sets the target state and menu directly instead of calling
    * setNextState, so the splash timer is not zeroed here.
    */
   public static final void finishRound(int state, int menu) {
      GameUi.stopMusic();
      stateVars[10] = 1;
      GameScreen2.messageTimer = 0;
      prepareScreen();
      if (!cheatUnlocked) {
         int boardScore = BoardGame.totalScore();
         int climbScore = GameScreen2.currentScore();
         int[] boardScores = scores[1];
         int[] climbScores = scores[0];
         // A board score counts only if it beats the lowest row; a row already owned by this round
         // is raised instead of a new row being added, so a round with a 50 row that scores 60
         // updates that row, and the sort moves it up.
         if (boardScore > boardScores[4]) {
            boolean found = false;
            int slot = 5;
            while (--slot >= 0) {
               // sessionIds start at zero and roundCount starts at 1, so an empty table never
               // matches the current round.
               if (sessionIds[slot] == roundCount) {
                  found = true;
                  if (boardScore > boardScores[slot]) {
                     boardScores[slot] = boardScore;
                  }
               }
            }

            if (!found) {
               // With no row for this round, the new score replaces the lowest row, and the sort
               // below moves it into place.
               sessionIds[4] = roundCount;
               boardScores[4] = boardScore;
            }
         }

         // Only the best climb score is kept in the last slot, and the sort then moves it into
         // place.
         climbScores[4] = Math.max(climbScores[4], climbScore);

         // bubble sort both tables in descending order
         for (int pass = 0; pass < 4; pass++) {
            // Four passes over five rows fully sort both tables; the board table swaps its ids
            // along with its scores, while the other table has no ids.
            for (int index = 0; index < 4 - pass; index++) {
               if (boardScores[index + 1] > boardScores[index]) {
                  int swap = boardScores[index];
                  boardScores[index] = boardScores[index + 1];
                  boardScores[index + 1] = swap;
                  int swapId = sessionIds[index];
                  sessionIds[index] = sessionIds[index + 1];
                  sessionIds[index + 1] = swapId;
               }

               if (climbScores[index + 1] > climbScores[index]) {
                  int swap = climbScores[index];
                  climbScores[index] = climbScores[index + 1];
                  climbScores[index + 1] = swap;
               }
            }
         }
      }

      // A confirmed new round starts the next round id and clears board progress, the message flag
      // and the in-progress flag before saving.
      if (stateVars[2] == 1) {
         ++roundCount;
         BoardGame.resetProgress();
         GameScreen2.messageShown = false;
         stateVars[2] = 0;
         stateVars[5] = 0;
      }

      GameUi.setBusy(true);
      BoardGame.save();
      GameUi.setBusy(true);
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(buffer);

      // The record layout must match loadRecords byte for byte: the message flag, the sound level
      // byte, roundCount, then five rows of id, climb score and board score read from the highest
      // index down, and then 13 token bytes.
      try {
         output.writeBoolean(GameScreen2.messageShown);
         output.write(GameUi.getSoundLevel());
         output.writeInt(roundCount);
         int rank = 5;
         while (--rank >= 0) {
            output.writeInt(sessionIds[rank]);
            output.writeInt(scores[0][rank]);
            output.writeInt(scores[1][rank]);
         }

         // Token bytes are written from the last index down, and loadRecords reads them in the
         // same order.
         int token = BoardGame.tokenStates.length;
         while (--token >= 0) {
            output.writeByte(BoardGame.tokenStates[token]);
         }

         output.close();
      } catch (Exception e) {
      }

      // Any exception while writing is swallowed, and whatever bytes were written before it are
      // still stored.
      GameUi.writeRecord("s", buffer.toByteArray());
      resetTimer();
      nextGameState = state;
      pendingMenu = menu;
   }

   private static final void updateForms() {
      // The level is capped at 1, so any nonzero level shows as on; for example, level 3 becomes
      // 1.
      int soundOn = Math.min(GameUi.getSoundLevel(), 1);
      int formIndex = 6;
      int remaining = 2;
      // The loop visits form 6 first and then form 5, skipping either one if it has not been
      // built.
      while (--remaining >= 0) {
         if (forms[formIndex] != null) {
            forms[formIndex].setValue(2, soundOn);
         }

         formIndex = 5;
      }
   }

   /** Stops the effects and plays the given music, or stops it for -1, while sound is on. */
   public static final boolean playMusic(int music, int loops) {
      if (GameUi.getSoundLevel() != 0) {
         playSound(-1);
         if (music == -1) {
            GameUi.stopMusic();
         } else {
            GameUi.playMusic(music, loops);
         }
      }

      // The result is always true, whether or not sound is on.
      return true;
   }

   public static final void playSound(int sound) {
      // -1 stops all effects; any other id plays that effect once.
      if (sound == -1) {
         GameUi.stopSound();
      } else {
         GameUi.playEffect(sound, 1);
      }
   }

   /**
    * Sound level 3 and round 1 are set before reading, so a missing record leaves these defaults,
    * while data that fails partway keeps every field read before the failure.
    */
   private static final void loadRecords() {
      byte[] data = GameUi.readRecord("s");
      GameUi.setSoundLevel(3);
      GameUi.applySoundLevel(3);
      roundCount = 1;
      if (data != null) {
         try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            GameScreen2.messageShown = input.readBoolean();
            GameUi.setSoundLevel(input.read());
            GameUi.applySoundLevel(GameUi.getSoundLevel());
            roundCount = input.readInt();
            int rank = 5;
            while (--rank >= 0) {
               sessionIds[rank] = input.readInt();
               scores[0][rank] = input.readInt();
               scores[1][rank] = input.readInt();
            }

            int token = BoardGame.tokenStates.length;
            while (--token >= 0) {
               BoardGame.tokenStates[token] = input.readByte();
            }

            input.close();
         } catch (Exception e) {
         }
      }
   }

   public static final void paintBackground(Graphics graphics, boolean withOverlay) {
      int height = GameUi.getHeight();
      int width = GameUi.getWidth();
      // Fills the gradient first and then tiles the background over the full screen; the optional
      // overlay is centred using anchor 3, which combines the horizontal and vertical centre
      // flags.
      Form.fillGradient(graphics, 0, 13670964, 6699277, 1);
      GameScreen2.tileImage(graphics, background, 0, 0, width, height);
      if (withOverlay) {
         graphics.drawImage(overlayImage, width >> 1, height >> 1, 3);
      }
   }

   public final void paint(Graphics graphics) {
      int width = GameUi.getWidth();
      int height = GameUi.getHeight();
      switch(gameState) {
         case 0:
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, width, height);
            Form.drawLoading(graphics, stateVars[0], true);
            break;
         case 2:
         case 6: {
            // The form is anchored to the bottom; with height 320, form height 200 and soft keys
            // 20, it starts at y 100, and the main menu title is centred at y 50.
            int formHeight = forms[currentMenu].getHeight() + GameUi.getSoftKeyHeight();
            if (currentMenu == 2) {
               graphics.setColor(16777215);
               graphics.fillRect(0, 0, width, height);
            } else {
               BoardGame.drawMap(graphics);
               if (currentMenu == 3) {
                  graphics.drawImage(SplashScreen.titleImage, width >> 1, height - formHeight >> 1, 3);
               }
            }

            forms[currentMenu].paint(graphics, 0, height - formHeight);
            break;
         }
         case 3:
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, width, height);
            graphics.drawImage(images[0], width >> 1, height >> 1, 3);
            break;
         case 4:
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, width, height);
            graphics.drawImage(images[2], width >> 1, height >> 1, 3);
            break;
         case 5:
            if (gameMode == 2) {
               GameScreen2.paint(graphics);
               break;
            }

            BoardGame.paint(graphics);
            break;
         case 7:
         case 8:
         case 9:
         case 10:
            paintBackground(graphics, false);
            currentScreen.paint(graphics);
            break;
         case 18:
            // While the splash is visible, each paint draws it and returns early; when its
            // animation ends, a loading screen is drawn once, and the next paint sets needsReload.
            if (SplashScreen.visible) {
               splash.drawSplash(graphics);
               if (SplashScreen.animationDone) {
                  SplashScreen.visible = false;
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, 240, 320);
                  graphics.setColor(16777215);
                  graphics.drawString("加载中...", 120, 160, 17);
               }

               return;
            }

            needsReload = true;
            break;
         default:
            break;
      }

      // After any transition request, one paint draws a loading indicator at 50 over the frame,
      // except in state 0, which already shows its own progress.
      if (stateVars[6] == 1) {
         if (gameState != 0) {
            graphics.setClip(0, 0, width, height);
            Form.drawLoading(graphics, 50, false);
         }

         stateVars[6] = 0;
      }
   }

   /**
    * Builds the plain title and text dialog shared by the info menus 10, 11, 12, 13 and 20.
    */
   private static final Form createDialog(int titleId, int textId) {
      Form form;
      (form = new Form()).setLayout(1, 3, 0);
      form.setTitle(GameUi.getText(titleId), null, 1);
      form.addText(0, 1, GameUi.getText(textId), null, -1);
      form.setOption(5, 1);
      return form;
   }

   /**
    * Menu icons are cached by frame id, so each one is loaded at most once and shared by every
    * form that uses it.
    */
   public static final AnimatedSprite getIcon(int frameId) {
      if (iconCache == null) {
         iconCache = new Hashtable();
      }

      Integer key = new Integer(frameId);
      AnimatedSprite icon;
      if ((icon = (AnimatedSprite)iconCache.get(key)) == null) {
         // The same frame id fills all three frame slots, so the sprite shows one still image.
         icon = new AnimatedSprite(AnimatedSprite.loadFrames(new int[]{frameId, frameId, frameId}), false);
         iconCache.put(key, icon);
      }

      return icon;
   }

   /**
    * Adds the sound on/off choice at row 2 with action 106; tick reads its value from that row,
    * and updateForms keeps the row in line with the current level.
    */
   private static final void addExitItems(Form form) {
      String[] options = new String[]{GameUi.getText(137), GameUi.getText(138)};
      // caches this icon; the returned sprite itself is not used here
      getIcon(131109);
      form.addChoice(2, GameUi.getText(139), getIcon(131095), options, null, 106);
   }

   /**
    * If the first image fails to load, the second is not attempted; the exception is only printed,
    * and any image not loaded keeps its earlier value.
    */
   private static void loadTitleImages() {
      try {
         SplashScreen.titleImage = Image.createImage("/title.png");
         SplashScreen.titleSplashImage = Image.createImage("/title_splash.png");
      } catch (IOException e) {
         e.printStackTrace();
      }
   }
}
