/*
 * Provides static platform services shared by the game and GameBase: screen size, texts and
 * resource bytes from the jar, single-record stores, soft-key commands and their drawn bar, key
 * translation, and MIDI playback. The canvas thread adds {code, type} pairs with queueKey and the
 * loop thread takes them with nextKey in arrival order. A soft-key command chooses its side from
 * the type given to defineLabel, so a label must be defined before its command is set. Music and
 * sound effects each hold at most one player, which is closed before another starts.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The game's platform layer: screen size, texts and resources from the jar, record stores, the
 * soft-key commands and their bar, key codes, sound and the application properties.
 */
public final class GameUi {
   /**
    * Value of heldKey when no press is held.
    */
   private static final int NO_KEY = 0x00FFFFFF;
   /**
    * getProperty maps ids 10, 11 and 12 to these application property names.
    */
   private static final String[] PROPERTIES = {"Trial-Link", "Trial-Seconds", "Trial-Launches"};
   /**
    * Set by GameBase.startApp; getKeyChar needs it for game actions.
    */
   static Canvas canvas;
   /**
    * Set by createScreen and ticked by the GameBase loop.
    */
   static GameScreen screen;
   static boolean paused;
   /**
    * Commands currently on the left and right soft keys, -1 for none; the canvas reads them to
    * turn soft-key presses into commands.
    */
   static int leftKey = -1;
   static int rightKey = -1;
   static int heldKey = NO_KEY;
   /**
    * FIFO of {code, type} pairs, filled on the canvas thread and drained on the loop thread.
    */
   private static final Vector keys = new Vector();
   private static int width;
   private static int height;
   private static String[] texts;
   /**
    * Per command: an Image, or the text looked up when defineLabel ran.
    */
   private static final Hashtable labels = new Hashtable();
   private static final Hashtable labelTypes = new Hashtable();
   private static final Hashtable sounds = new Hashtable();
   private static final Font barFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
   /**
    * Stored level; setVolume scales it by 33, so 3 gives a volume of 99.
    */
   private static int soundLevel = 3;
   private static Player music;
   private static Player effect;

   public static int getWidth() {
      return width;
   }

   public static int getHeight() {
      return height;
   }

   static void setSize(int w, int h) {
      width = w;
      height = h;
   }

   public static int getSoftKeyHeight() {
      return 20;
   }

   /** Texts come from /texts.txt, one "id=text" per line, in UTF-8. */
   public static String getText(int id) {
      // Parsed on first use into 256 slots; a missing or unreadable file leaves every text empty.
      if (texts == null) {
         texts = new String[256];
         String table;
         try {
            table = new String(getData("/texts.txt"), "UTF-8");
         } catch (Exception e) {
            table = "";
         }
         int start = 0;
         while (start < table.length()) {
            int end = table.indexOf('\n', start);
            if (end < 0) {
               end = table.length();
            }
            String line = table.substring(start, end);
            int split = line.indexOf('=');
            // Lines without an '=' after at least one character are skipped; ids in the file must
            // be below 256.
            if (split > 0) {
               // trim also drops a carriage return left by CRLF line ends.
               texts[Integer.parseInt(line.substring(0, split).trim())] = line.substring(split + 1).trim();
            }
            start = end + 1;
         }
      }
      String text = id >= 0 && id < texts.length ? texts[id] : null;
      // Unknown or out-of-range ids give an empty string, never null.
      return text == null ? "" : text;
   }

   /** Puts args[i] in place of each {i}. */
   public static String format(String text, String[] args) {
      // Example: "{0} of {1}" with {"3", "5"} gives "3 of 5"; an index past args gives nothing,
      // and "{}" is copied as is because a placeholder needs at least one character inside.
      StringBuffer out = new StringBuffer();
      int i = 0;
      while (i < text.length()) {
         char c = text.charAt(i);
         int close = text.indexOf('}', i);
         if (c == '{' && close > i + 1) {
            int n = Integer.parseInt(text.substring(i + 1, close));
            out.append(n < args.length ? args[n] : "");
            i = close + 1;
         } else {
            out.append(c);
            i++;
         }
      }
      return out.toString();
   }

   /** Resource id (pack << 16 | index) is the file /res/id in the jar. */
   public static byte[] getData(int id) {
      // Example: pack 1, index 2 gives id 65538 and the path /res/65538.
      return getData("/res/" + id);
   }

   private static byte[] getData(String path) {
      try {
         // Any failure while reading, including a resource that is absent, becomes a
         // RuntimeException naming the path.
         InputStream in = GameUi.class.getResourceAsStream(path);
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         int n;
         while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
         }
         in.close();
         return out.toByteArray();
      } catch (Exception e) {
         throw new RuntimeException("missing resource " + path);
      }
   }

   public static Image getImage(int id) {
      byte[] data = getData(id);
      return Image.createImage(data, 0, data.length);
   }

   public static byte[] readRecord(String name) {
      try {
         RecordStore store = RecordStore.openRecordStore(name, true);
         // Each store holds one record; record id 1 is the first record added to a store.
         byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
         store.closeRecordStore();
         return data;
      } catch (Exception e) {
         return null;
      }
   }

   /** Creates or replaces the record; null deletes it. */
   public static void writeRecord(String name, byte[] data) {
      try {
         if (data == null) {
            // Deleting a store that does not exist throws, and that is ignored like every other
            // store error.
            RecordStore.deleteRecordStore(name);
            return;
         }
         RecordStore store = RecordStore.openRecordStore(name, true);
         if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }
         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   public static void writeRecord(String name, byte[] data, int flag) {
      writeRecord(name, data);
   }

   public static void defineLabel(int command, int textId, Image image, int type) {
      Integer key = new Integer(command);
      // An image label wins over the text id.
      labels.put(key, image != null ? (Object) image : getText(textId));
      labelTypes.put(key, new Integer(type));
   }

   /** Type 0 commands go on the left soft key, the others on the right. */
   public static void setSoftKey(int command, int position) {
      // Type 0 goes left; any other type, including -1 for an undefined label, goes right.
      if (softKeyAt(command) == 0) {
         leftKey = command;
      } else {
         rightKey = command;
      }
   }

   public static void clearSoftKeys() {
      leftKey = -1;
      rightKey = -1;
   }

   public static int softKeyAt(int command) {
      Integer type = (Integer) labelTypes.get(new Integer(command));
      return type == null ? -1 : type.intValue();
   }

   static void drawSoftKeys(Graphics g) {
      int y = height - getSoftKeyHeight();
      // The clip is reset to the full screen first, since painting before it may have left a
      // narrower clip.
      g.setClip(0, 0, width, height);
      g.setColor(0);
      g.fillRect(0, y, width, getSoftKeyHeight());
      g.setFont(barFont);
      g.setColor(0xFFFFFF);
      drawLabel(g, leftKey, 2, Graphics.LEFT);
      drawLabel(g, rightKey, width - 2, Graphics.RIGHT);
   }

   private static void drawLabel(Graphics g, int command, int x, int anchor) {
      Object label = labels.get(new Integer(command));
      // Middle of the bar; text is bottom-anchored half a font height below it so it sits centred.
      int y = height - (getSoftKeyHeight() >> 1);
      if (label instanceof Image) {
         g.drawImage((Image) label, x, y, anchor | Graphics.VCENTER);
      } else if (label != null) {
         g.drawString((String) label, x, y + (barFont.getHeight() >> 1), anchor | Graphics.BOTTOM);
      }
   }

   /** Digits, '*' and '#' stay as they are; other keys become 50/52/54/56/53 by game action. */
   public static int getKeyChar(int keyCode) {
      // 48 to 57 are the digit keys, 42 is '*' and 35 is '#'.
      if (keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35) {
         return keyCode;
      }
      try {
         switch (canvas.getGameAction(keyCode)) {
            case Canvas.UP:
               return 50;
            case Canvas.LEFT:
               return 52;
            case Canvas.RIGHT:
               return 54;
            case Canvas.DOWN:
               return 56;
            case Canvas.FIRE:
               // FIRE reached through codes -6 or -7 gives 0 so a soft key does not act as select.
               return keyCode == -6 || keyCode == -7 ? 0 : 53;
            default:
               return 0;
         }
      } catch (IllegalArgumentException e) {
         // getGameAction rejects codes that are not valid key codes.
         return 0;
      }
   }

   static void queueKey(int key, int type) {
      keys.addElement(new int[]{key, type});
   }

   static int[] nextKey() {
      synchronized (keys) {
         if (keys.isEmpty()) {
            return null;
         }
         int[] key = (int[]) keys.elementAt(0);
         // Oldest first, so keys are handled in the order pressed.
         keys.removeElementAt(0);
         return key;
      }
   }

   public static void resetKeys() {
      keys.removeAllElements();
      // Drops queued keys and any held press, so nothing pressed earlier is acted on later.
      heldKey = NO_KEY;
   }

   public static void cancelInput() {
      clearSoftKeys();
      resetKeys();
   }

   /** Hands the press kept while the pause or exit screen is up to SplashScreen, once. */
   public static void pollInput() {
      // menuState gets the held press, or NO_KEY, and the press is cleared so it is seen only
      // once.
      SplashScreen.menuState = heldKey;
      heldKey = NO_KEY;
   }

   public static int getSoundLevel() {
      return soundLevel;
   }

   public static void setSoundLevel(int level) {
      soundLevel = level;
   }

   /** Pushes the level to the players; level 0 stops them. */
   public static void applySoundLevel(int level) {
      // Players are stopped before setVolume, which then finds null players; the stored level is
      // left to setSoundLevel.
      if (level == 0) {
         stopMusic();
         stopSound();
      }
      setVolume(music, level);
      setVolume(effect, level);
   }

   private static void setVolume(Player player, int level) {
      if (player != null) {
         VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
         if (volume != null) {
            volume.setLevel(level * 33);
         }
      }
   }

   public static void preloadSound(int id) {
      // -1 means no sound; cached bytes spare later plays a jar read.
      if (id != -1) {
         sounds.put(new Integer(id), getData(id));
      }
   }

   private static Player play(int id, int loops) {
      // At level 0 nothing plays and callers store null.
      if (soundLevel == 0) {
         return null;
      }
      try {
         byte[] data = (byte[]) sounds.get(new Integer(id));
         // Falls back to reading the jar when the sound was not preloaded; the player is realized
         // first so its volume control is available.
         Player player = Manager.createPlayer(new ByteArrayInputStream(data != null ? data : getData(id)), "audio/midi");
         player.realize();
         setVolume(player, soundLevel);
         player.setLoopCount(loops);
         player.start();
         return player;
      } catch (Exception e) {
         // Any failure leaves no player, so a missing sound is silent.
         return null;
      }
   }

   private static void close(Player player) {
      if (player != null) {
         try {
            player.close();
         } catch (Exception e) {
         }
      }
   }

   public static void playMusic(int id, int loops) {
      // Closes the previous music first, so only one music player exists.
      stopMusic();
      music = play(id, loops);
   }

   public static void stopMusic() {
      close(music);
      music = null;
   }

   public static void playEffect(int id, int loops) {
      stopSound();
      effect = play(id, loops);
   }

   public static void stopSound() {
      close(effect);
      effect = null;
   }

   public static String getProperty(int id) {
      // Example: id 11 reads the Trial-Seconds property; ids outside 10 to 12 fall outside the
      // table.
      return GameBase.getInstance().getAppProperty(PROPERTIES[id - 10]);
   }

   public static GameScreen createScreen() {
      // Always a TrialScreen, kept in screen so the loop can tick it.
      screen = new TrialScreen();
      return screen;
   }

   /** Marks the record writes of a finished round; nothing waits on it. */
   public static void setBusy(boolean busy) {
   }

   /** Suspends the trial clock. */
   public static void setPaused(boolean pause) {
      // The GameBase loop skips screen.tick while this is set.
      paused = pause;
   }

   /** Leaving the pause screen: the pause does not count as trial time. */
   public static void resumeGame() {
      GameBase.getInstance().resetClock();
   }

   public static void prepareExit() {
      stopMusic();
      stopSound();
   }
}
