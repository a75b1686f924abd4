/*
 * Runs the MIDlet lifecycle and a single game loop thread at about 30 ms per frame. startApp
 * creates the full-screen canvas once, sets GameUi's canvas and size, reports start through onKey
 * and starts the loop. Key callbacks on the canvas only queue {code, type} pairs in GameUi; the
 * loop thread drains that queue into handleKey, then calls tick and the GameUi screen's tick with
 * the elapsed milliseconds, and repaints synchronously. Hiding or pausing stops sound and raises
 * SplashScreen.paused, which reroutes painting and sends presses to GameUi.heldKey instead of the
 * queue.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet shell: owns the full-screen canvas and the loop thread, turns device keys into
 * handleKey events (type 0 press, 1 release, 3 soft-key command) and app events into onKey,
 * and routes painting to the pause and exit screens of SplashScreen while they are up.
 */
public abstract class GameBase extends MIDlet implements Runnable {
   /**
    * Set by the constructor to the latest instance; the static helpers and GameUi reach the MIDlet
    * through it.
    */
   private static GameBase instance;
   private static long lastFreeMemory;
   private Canvas canvas;
   private Thread loop;
   /**
    * Written by lifecycle calls and read by the loop thread, hence volatile.
    */
   private volatile boolean running;
   /**
    * Start of the previous frame; tick receives the gap from it.
    */
   private long lastTick;

   protected GameBase() {
      instance = this;
   }

   public static GameBase getInstance() {
      return instance;
   }

   public abstract void tick(int elapsedMs);

   public abstract void paint(Graphics g);

   public abstract void onKey(int event);

   public abstract void handleKey(int key, int type);

   public void resetClock() {
      // The next frame's elapsed time is counted from now, so time spent before this call is left
      // out.
      lastTick = System.currentTimeMillis();
   }

   public static void openLink(String url) {
      try {
         // A link that cannot be opened is ignored.
         instance.platformRequest(url);
      } catch (ConnectionNotFoundException e) {
      }
   }

   /** Runs the garbage collector at most once a second; callers ask for it every frame. */
   public static void freeMemory() {
      long now = System.currentTimeMillis();
      if (now - lastFreeMemory >= 1000) {
         lastFreeMemory = now;
         System.gc();
      }
   }

   protected void startApp() {
      // Startup runs only once, so resuming after a pause does not create a second canvas or loop
      // thread.
      if (canvas != null) {
         return;
      }
      canvas = new Screen();
      canvas.setFullScreenMode(true);
      // The canvas and size are handed to GameUi before onKey(2), which may already use them.
      GameUi.canvas = canvas;
      GameUi.setSize(canvas.getWidth(), canvas.getHeight());
      Display.getDisplay(this).setCurrent(canvas);
      resetClock();
      running = true;
      onKey(2);
      loop = new Thread(this);
      loop.start();
   }

   protected void pauseApp() {
      pause();
   }

   protected void destroyApp(boolean unconditional) {
      // The loop stops at its next check; sound is stopped before the MIDlet reports itself
      // destroyed.
      running = false;
      GameUi.prepareExit();
      notifyDestroyed();
   }

   private void pause() {
      // The guard keeps onKey(0) and the sound stops from running twice for one pause.
      if (running && !SplashScreen.paused) {
         GameUi.stopMusic();
         GameUi.stopSound();
         onKey(0);
         SplashScreen.paused = true;
      }
   }

   public void run() {
      // A later instance (the suite started again) takes over the shared game.
      while (running && instance == this) {
         long start = System.currentTimeMillis();
         int[] key;
         // All keys queued since the last frame are handled before the frame's tick.
         while ((key = GameUi.nextKey()) != null) {
            handleKey(key[0], key[1]);
         }
         int elapsed = (int) (start - lastTick);
         lastTick = start;
         tick(elapsed);
         // The screen's tick is skipped while either the pause screen or GameUi's pause flag is
         // up.
         if (GameUi.screen != null && !SplashScreen.paused && !GameUi.paused) {
            GameUi.screen.tick(elapsed);
         }
         canvas.repaint();
         // serviceRepaints waits for paint to finish, so each frame is drawn before the loop
         // sleeps.
         canvas.serviceRepaints();
         // Example: a frame that took 22 ms sleeps 8 ms; one that took 40 ms still sleeps 5 ms.
         long wait = 30 - (System.currentTimeMillis() - start);
         try {
            Thread.sleep(Math.max(wait, 5));
         } catch (InterruptedException e) {
         }
      }
   }

   private final class Screen extends Canvas {
      protected void paint(Graphics g) {
         if (SplashScreen.paused) {
            SplashScreen.drawPause(g);
         } else if (SplashScreen.gameRunning) {
            SplashScreen.graphics = g;
            DCTriangle.splash.drawExitConfirm(g);
         } else {
            GameBase.this.paint(g);
            GameUi.drawSoftKeys(g);
         }
      }

      protected void keyPressed(int keyCode) {
         // menuState gets every raw press; while the pause or exit screen is up the key is kept in
         // heldKey for pollInput and not queued.
         SplashScreen.menuState = keyCode;
         if (SplashScreen.paused || SplashScreen.gameRunning) {
            GameUi.heldKey = keyCode;
            return;
         }
         // Codes -6 and -7 are treated as the left and right soft keys; a soft key with a command
         // is queued as type 3, otherwise the raw code is queued as a press.
         int command = keyCode == -6 ? GameUi.leftKey : keyCode == -7 ? GameUi.rightKey : -1;
         if (command >= 0) {
            GameUi.queueKey(command, 3);
         } else {
            GameUi.queueKey(keyCode, 0);
         }
      }

      protected void keyReleased(int keyCode) {
         if (SplashScreen.paused || SplashScreen.gameRunning) {
            return;
         }
         int command = keyCode == -6 ? GameUi.leftKey : keyCode == -7 ? GameUi.rightKey : -1;
         // Releases of soft keys holding a command are not queued, so only plain keys get release
         // events.
         if (command < 0) {
            GameUi.queueKey(keyCode, 1);
         }
      }

      protected void sizeChanged(int w, int h) {
         GameUi.setSize(w, h);
         // loop is set only at the end of startApp, so these events wait until startup has sent
         // onKey(2).
         if (loop != null) {
            onKey(4);
         }
      }

      protected void hideNotify() {
         pause();
      }

      protected void showNotify() {
         GameUi.setSize(getWidth(), getHeight());
         if (loop != null) {
            onKey(1);
         }
      }
   }
}
