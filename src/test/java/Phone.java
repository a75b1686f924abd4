import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntPredicate;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Starts the MIDlet DCTriangle in MicroEmulator's runtime without a window, on a 240x320 screen
 * with the application descriptor's properties, and plays it through the device's keys. Each
 * start loads the classes anew, as a new launch does; the record stores carry over.
 */
final class Phone implements EmulatorContext {
   /**
    * MIDP key codes as the emulated device delivers them: the soft keys and arrows are negative.
    */
   static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
   /**
    * Static so that start() can hand the previous launch's in-memory stores to the next emulator.
    */
   private static RecordStoreManager records;
   /**
    * Only one launch runs at a time; creating a new one destroys the one before.
    */
   private static Phone current;
   /** The phone's screen: each repaint the game asks for is drawn here, as on the device. */
   final BufferedImage screen = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
   private final DisplayComponent display = new NoUiDisplayComponent() {
      // Draws each requested area into the screen image at once, on the thread that asks for it.
      public void repaintRequest(int x, int y, int width, int height) {
         Graphics g = screen.getGraphics();
         ((J2SEDeviceDisplay) deviceDisplay).paintDisplayable(g, x, y, width, height);
         g.dispose();
      }
   };
   private final InputMethod input = new J2SEInputMethod();
   private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
   private final FontManager fonts = new J2SEFontManager();
   final List<String> links = new ArrayList<String>();
   final MIDlet midlet;

   /** A first launch: empty record stores. */
   static Phone install() {
      Phone phone = new Phone(false);
      return phone;
   }

   /** The next launch of the installed game. */
   static Phone start() {
      return new Phone(true);
   }

   private Phone(boolean installed) {
      // The previous game must be destroyed before a new emulator starts.
      if (current != null) {
         current.quit();
      }
      current = this;
      if (installed) {
         Common.dispose();
      }
      Common emulator = new Common(this);
      if (installed) {
         // A later launch reuses the stores; a first launch gets new empty ones from "--rms
         // memory".
         emulator.setRecordStoreManager(records);
      }
      // Memory stores keep records off disk, so each install starts empty and test runs do not
      // leak into each other.
      emulator.initParams(new ArrayList<String>(Arrays.asList("--quiet", "--rms", "memory", "--resizableDevice", "240", "320",
            "--appclasspath", "target/classes", "DCTriangle", "--propertiesjad", "src/main/jad/DCTriangle.jad")),
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
      // Kept for the next start(), which runs after this launch.
      records = emulator.getRecordStoreManager();
      emulator.initMIDlet(true);
      midlet = MIDletBridge.getCurrentMIDlet();
   }

   /** Ends the running game as the phone does when another launch starts. */
   void quit() {
      // An ended game has no context left to destroy, so quitting it twice does nothing.
      if (ended()) {
         return;
      }
      try {
         MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /** Whether the game has ended: the phone no longer runs it. */
   boolean ended() {
      return MIDletBridge.getMIDletContext(midlet) == null;
   }

   /** The record the game keeps under this name, through its own platform layer. */
   byte[] record(String name) {
      // Read through the game's own readRecord, so the bytes are the ones the game itself would
      // see.
      return (byte[]) call("GameUi", "readRecord", null, name);
   }

   int leftKey() {
      return getInt("GameUi", "leftKey");
   }

   int rightKey() {
      return getInt("GameUi", "rightKey");
   }

   public DisplayComponent getDisplayComponent() {
      return display;
   }

   public InputMethod getDeviceInputMethod() {
      return input;
   }

   public DeviceDisplay getDeviceDisplay() {
      return deviceDisplay;
   }

   public FontManager getDeviceFontManager() {
      return fonts;
   }

   public InputStream getResourceAsStream(String name) {
      return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
   }

   /**
    * The URL is only recorded. Returning false tells the MIDlet, as MIDP defines, that it need not
    * exit for the request to proceed.
    */
   public boolean platformRequest(String url) {
      links.add(url);
      return false;
   }

   /** Presses and releases a key, then lets the game run a few frames. */
   Phone press(int... keys) {
      for (int key : keys) {
         // Press and release come back to back. The 150 ms after them lets the game loop run a few
         // frames before the next key.
         MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
         MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
         sleep(150);
      }
      return this;
   }

   Phone type(String digits) {
      for (char c : digits.toCharArray()) {
         // A digit's char value is its MIDP key code: '0' is 48, '9' is 57.
         press(c);
      }
      return this;
   }

   static void sleep(int ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }

   /** A static field of one of the game's classes, as loaded for this launch. */
   Object get(String className, String field) {
      try {
         // Loaded through the MIDlet's own loader, because each launch has its own copies of the
         // classes and their static fields.
         Field f = load(className).getDeclaredField(field);
         f.setAccessible(true);
         return f.get(null);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   int getInt(String className, String field) {
      return ((Number) get(className, field)).intValue();
   }

   void set(String className, String field, Object value) {
      try {
         Field f = load(className).getDeclaredField(field);
         f.setAccessible(true);
         f.set(null, value);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   Object call(String className, String method, Object target, Object... args) {
      try {
         for (Method m : load(className).getDeclaredMethods()) {
            // Matches by name and argument count only, and the first match wins; a null target
            // only works for static methods.
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
               m.setAccessible(true);
               // An exception thrown inside the game arrives wrapped and is rethrown as a
               // RuntimeException.
               return m.invoke(target, args);
            }
         }
         throw new NoSuchMethodException(method);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   Class<?> load(String className) throws ClassNotFoundException {
      return Class.forName(className, true, midlet.getClass().getClassLoader());
   }

   /** The text of a text id, from the game's own table. */
   String text(int id) {
      return (String) call("GameUi", "getText", null, id);
   }

   /** The current game state and menu: state 2 is a menu, 5 play, 9 the trial screen. */
   int state() {
      return getInt("DCTriangle", "gameState");
   }

   int menu() {
      return getInt("DCTriangle", "currentMenu");
   }

   /** Waits until the condition holds, at most the given time. */
   void await(String what, long ms, Condition condition) {
      long end = System.currentTimeMillis() + ms;
      while (!condition.holds()) {
         if (System.currentTimeMillis() > end) {
            fail("timed out waiting for " + what + " (state " + state() + ", menu " + menu() + ")");
         }
         sleep(20);
      }
      // Gives the game frames past the change before the next press, since it drops keys right
      // after a screen change.
      sleep(150);
   }

   /** Presses fire, as a player would, until the condition holds. */
   void fireUntil(String what, long ms, Condition condition) {
      long end = System.currentTimeMillis() + ms;
      while (!condition.holds()) {
         if (System.currentTimeMillis() > end) {
            fail("timed out firing until " + what + " (state " + state() + ", menu " + menu() + ")");
         }
         // Each press already waits 150 ms, which paces the loop.
         press(FIRE);
      }
      sleep(150);
   }

   int[] hits() {
      return (int[]) get("GameScreen2", "hitCounts");
   }

   /**
    * Where a jump taken now would come down, in pixels from the middle of the next platform's
    * landing box: it leaves from the current platform's launch point, and the player's lean
    * carries it about 12 pixels sideways a frame.
    */
   int landingOffset() {
      Object[] nodes = (Object[]) get("GameScreen2", "trackNodes");
      int[][][][] boxes = (int[][][][]) get("GameScreen2", "jumpTable");
      Object from = nodes[climb("currentNode")];
      Object to = nodes[climb("currentNode") + 1];
      int[] launch = boxes[(Integer) field(from, "type")][(Integer) field(from, "frameIndex")][0];
      int[] box = boxes[(Integer) field(to, "type")][(Integer) field(to, "frameIndex")][1];
      // Integer division truncates toward zero. For example, posX 100, launch 23 px, lean -1 (-12
      // px), next posX 80 and box middle 31 px give 100 + 23 - 12 - 80 - 31 = 0.
      return (Integer) field(from, "posX") + launch[0] * 23 / 139264 + lean() * 12
            - (Integer) field(to, "posX") - (box[0] + box[2] / 2) * 23 / 139264;
   }

   /** How many frames the player leans from upright, to the right when positive. */
   int lean() {
      Object player = get("GameScreen2", "playerSprite");
      return (Integer) field(player, "elementIndex") - (Integer) call("AnimatedSprite", "getElementCount", player) / 2;
   }

   int player(String field) {
      return (Integer) field(get("GameScreen2", "playerSprite"), field);
   }

   /**
    * Closes dialogs and the level's opening flight with fire until the player stands ready on a
    * platform and a jump taken now would come down at an offset that the condition accepts, then
    * jumps and waits until the jump has come down.
    */
   private void jumpWhen(String what, IntPredicate offset) {
      long end = System.currentTimeMillis() + 20000;
      while (!(climb("state") == 0 && climb("transition") == 0 && ((int[]) get("GameScreen2", "hudState"))[17] <= 0
            && (Boolean) call("GameScreen2", "isCurrent", null, climb("currentNode")) && offset.test(landingOffset()))) {
         // Climb state 3 fails at once rather than waiting out the 20 s.
         if (System.currentTimeMillis() > end || climb("state") == 3) {
            fail("no time for " + what + " (state " + climb("state") + ", misses " + hits()[3] + ")");
         }
         // Fire only while something is in the way. Otherwise the loop polls every 5 ms so it
         // catches the short frames where the offset fits.
         if (climb("transition") != 0 || climb("state") == 5) {
            press(FIRE);
         } else {
            sleep(5);
         }
      }
      press(FIRE);
      // The jump counts as taken once the player's state leaves 0, and as down once it leaves 1.
      await("the jump", 3000, () -> player("state") != 0);
      await("the jump to come down", 5000, () -> player("state") != 1);
   }

   /**
    * One jump, taken when it comes down on the next platform, and once no combo runs, so that
    * each landing scores alone and a climb's score stays below the next unlock; checks that it got
    * there.
    */
   void land() {
      int node = climb("currentNode");
      // Within 8 pixels of the box's middle either way.
      jumpWhen("a landing jump", offset -> Math.abs(offset) <= 8 && climb("comboTimer") <= 0);
      assertEquals("platform reached", node + 1, climb("currentNode"));
   }

   /**
    * Jumps far to the left of the next platform until a jump misses: a jump upright falls back onto
    * the platform and widens the swing, until the player leans two frames to the left.
    */
   void miss() {
      int node = climb("currentNode");
      int misses = hits()[3];
      long end = System.currentTimeMillis() + 60000;
      while (hits()[3] == misses) {
         if (System.currentTimeMillis() > end) {
            fail("no miss in time (swing " + climb("swingRange") + ")");
         }
         // Below a swing range of 14, upright jumps are taken to widen the swing; from 14 on, a
         // lean of two frames left is awaited.
         boolean upright = climb("swingRange") < 14;
         jumpWhen("a missing jump", offset -> offset <= -60 && (upright ? lean() == 0 : lean() <= -2));
      }
      // A miss leaves the player on the same node.
      assertEquals(node, climb("currentNode"));
   }

   /** From the main menu into the board game, through its intro, up to the first climbing level. */
   void toFirstClimb() {
      press(DOWN, DOWN, FIRE);
      // Game mode 2 is the climbing level inside the board game.
      fireUntil("a climbing level", 30000, () -> getInt("DCTriangle", "gameMode") == 2 && climb("loadStage") >= 100);
   }

   /** Climbs platform by platform to the top of the level, then on to its result. */
   void climbToResult() {
      // The top is the last node, at index length - 1.
      while (climb("currentNode") < ((Object[]) get("GameScreen2", "trackNodes")).length - 1) {
         land();
      }
      fireUntil("the climbing result", 30000, () -> climb("state") == 4);
   }

   /** Climbs to the result, then on to placing the piece on the board. */
   void climbToPlacement() {
      climbToResult();
      fireUntil("the piece placement", 20000, () -> getInt("DCTriangle", "gameMode") == 1 && board("gameMode") == 1 && climb("transition") == 0 && takesKeys());
   }

   /** Moves the board cursor to a cell with the arrow keys. */
   void moveCursor(int col, int row) {
      // Only UP and RIGHT are pressed, so the target must be reachable in those directions alone,
      // or the loop does not end.
      while (board("cursorRow") != row) {
         press(UP);
      }
      while (board("cursorCol") != col) {
         press(RIGHT);
      }
   }

   byte[] cells() {
      // Only the cells of the board's current level.
      return ((byte[][]) get("BoardGame", "boardCells"))[board("currentLevel")];
   }

   int board(String field) {
      return getInt("BoardGame", field);
   }

   int climb(String field) {
      return getInt("GameScreen2", field);
   }

   /** The menu on screen. */
   Object form() {
      return ((Object[]) get("DCTriangle", "forms"))[menu()];
   }

   /** The texts of the rows of the menu on screen. */
   String[] rows() {
      return (String[]) field(form(), "texts");
   }

   /** The texts of the game's open dialog. */
   String[] dialog() {
      return (String[]) field(get("GameScreen2", "dialog"), "texts");
   }

   static Object field(Object target, String name) {
      try {
         // Looks only at the runtime class itself; a field declared in a superclass is not found.
         Field f = target.getClass().getDeclaredField(name);
         f.setAccessible(true);
         return f.get(target);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   void awaitMenu(int menu) {
      awaitMenu(menu, 5000);
   }

   void awaitMenu(int menu, long ms) {
      // A menu counts only once it is on screen, no other menu is pending, and keys are taken
      // again.
      await("menu " + menu, ms, () -> state() == 2 && menu() == menu && getInt("DCTriangle", "pendingMenu") == 0 && takesKeys());
   }

   /** Whether the game takes presses: it drops them for two frames after each change of screen. */
   boolean takesKeys() {
      return ((int[]) get("DCTriangle", "stateVars"))[7] <= 0;
   }

   /** A first launch with the trial started: the sound question is up. */
   static Phone toSoundQuestion() {
      Phone phone = install();
      // The left soft key on the trial screen starts the trial and raises the sound question (menu
      // 2).
      phone.await("the trial screen", 5000, () -> phone.state() == 9);
      phone.press(SOFT_LEFT);
      phone.awaitMenu(2);
      return phone;
   }

   /** A first launch played to the main menu: trial started, sound on, logos skipped. */
   static Phone toMainMenu() {
      Phone phone = toSoundQuestion();
      // The left soft key answers yes, which turns sound on.
      phone.press(SOFT_LEFT);
      phone.await("the logo", 3000, () -> phone.state() == 3);
      phone.press(FIRE);
      phone.await("the title", 3000, () -> phone.state() == 4);
      phone.press(FIRE);
      phone.awaitMenu(3);
      return phone;
   }

   interface Condition {
      boolean holds();
   }
}
