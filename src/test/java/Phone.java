import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

import static org.junit.Assert.fail;

/**
 * Starts the MIDlet DCTriangle in MicroEmulator's runtime without a window, on a 240x320 screen
 * with the application descriptor's properties, and plays it through the device's keys. Each
 * start loads the classes anew, as a new launch does; the record stores carry over.
 */
final class Phone implements EmulatorContext {
   static final int LEFT = -6, RIGHT = -7, UP = -1, DOWN = -2, FIRE = -5;
   private static RecordStoreManager records;
   private final DisplayComponent display = new NoUiDisplayComponent();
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
      if (installed) {
         Common.dispose();
      }
      Common emulator = new Common(this);
      if (installed) {
         emulator.setRecordStoreManager(records);
      }
      emulator.initParams(new ArrayList<String>(Arrays.asList("--quiet", "--rms", "memory", "--resizableDevice", "240", "320",
            "--appclasspath", "target/classes", "DCTriangle", "--propertiesjad", "src/main/jad/DCTriangle.jad")),
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
      records = emulator.getRecordStoreManager();
      emulator.initMIDlet(true);
      midlet = MIDletBridge.getCurrentMIDlet();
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

   public boolean platformRequest(String url) {
      links.add(url);
      return false;
   }

   /** Presses and releases a key, then lets the game run a few frames. */
   Phone press(int... keys) {
      for (int key : keys) {
         MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
         MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
         sleep(150);
      }
      return this;
   }

   Phone type(String digits) {
      for (char c : digits.toCharArray()) {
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
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
               m.setAccessible(true);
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
   }

   void awaitMenu(int menu) {
      await("menu " + menu, 5000, () -> state() == 2 && menu() == menu && getInt("DCTriangle", "pendingMenu") == 0);
      sleep(100);
   }

   interface Condition {
      boolean holds();
   }
}
