/*
 * Runs the start-up splash and two overlay screens, a pause screen and an exit confirmation, from
 * shared static state. loadImages must run before drawSplash, because drawSplash draws the images
 * and starts the MIDI player that loadImages creates. Each drawSplash call draws one step of a
 * staged sequence: a held logo, a sound question that waits on menuState, a timed logo animation,
 * and a last stage that releases every splash resource and sets animationDone. A static
 * initializer derives layout values from GameUi's screen size and picks a system font. drawPause
 * and drawExitConfirm call GameUi.pollInput and then react to the soft-key value held in
 * menuState.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SplashScreen {
	/**
	 * Must be assigned before drawExitConfirm runs, because that method clears the background and
	 * draws the button labels through this field rather than through its argument.
	 */
	public static Graphics graphics;
	private Image bgImage = null;
	private Image[] logoImages;
	private Image gameLogo;
	private Image soundAsk;
	private Image logoPart1 = null;
	private Image logoPart2 = null;
	private Image lastScreen = null;
	private Image levelStar = null;
	private Player player = null;
	private static int screenWidth;
	private static int screenHeight;
	/**
	 * Counts calls while a stage is held (stages -1, 1 and 25) and is reset to 0 when that stage
	 * ends.
	 */
	private int frameCounter;
	/**
	 * Current splash step; it starts at -1 and drawSplash advances it.
	 */
	private int stage;

	public SplashScreen() {
		stage = -1;
	}

	/**
	 * Any exception while creating images or the player is caught and printed, so every field
	 * after the one that failed stays null.
	 */
	public final void loadImages() {
		loadRecord();
		try {
			gameLogo = Image.createImage("/logo2/gameLogo.png");
			soundAsk = Image.createImage("/logo2/soundAsk.png");
			bgImage = Image.createImage("/logo2/bg.png");
			logoImages = new Image[6];
			for (int i = 0; i < 6; i++)
				logoImages[i] = Image.createImage("/logo2/logo" + i + ".png");
			logoPart1 = Image.createImage("/logo2/logo51.png");
			logoPart2 = Image.createImage("/logo2/logo52.png");
			lastScreen = Image.createImage("/logo2/last.png");
			levelStar = Image.createImage("/logo2/levelstar.png");
			// The player is only created here; it is started at stage 0, and only if the user
			// accepts sound.
			player = Manager.createPlayer("".getClass()
					.getResourceAsStream("/gj.mid"), "audio/midi");
		} catch (Exception e) {
			System.out.println("there is a error when init");
		}

	}

	/**
	 * Opens the store (creating it if absent), reads record 1 when one exists and closes the
	 * store; a RecordStoreException is printed and then ignored.
	 */
	private static void loadRecord() {
		try {
			byte[] dat = new byte[1];
			RecordStore record = RecordStore.openRecordStore("Pyrsasdfsid",
					true);
			if (record.getNumRecords() > 0) {
				if ((dat = record.getRecord(1))[0] != 0) {
				}
			} else {
				dat[0] = 0x0;
			}
			record.closeRecordStore();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
	}

	private static int topY;
	private static int midY;
	private static int bottomY;
	private static int rowSpacing;
	private static int centerX;
	private static Font font;
			
	private static boolean smallScreen;
	public static boolean paused;
	static {
		String a[] = { "\u672c\u6e38\u620f\u4e3a\u8bd5\u73a9\u7248\u6e38\u620f", "\u8bd5\u73a9\u540e\u53ef\u81ea\u884c\u9009\u62e9",
				"\u8d2d\u4e70\u8be5\u6e38\u620f\u3002", "\u60a8\u5c1a\u672a\u8d2d\u4e70\u3002",
				"\u8d2d\u4e70\u4e00\u6b21\uff0c\u4ed8\u6b3e6\u5143\u3002", "(\u65e0\u6708\u79df\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\uff0c", "\u9700\u53d1\u90013\u6761\u77ed\u4fe1)",
				"\u5373\u53ef\u83b7\u5f97\u5b8c\u6574\u7248\u6e38\u620f\u3002", "\u6c38\u4e45\u4f7f\u7528\uff0c",
				"\u4e0d\u518d\u6536\u53d6\u4efb\u4f55\u8d39\u7528\u3002", "\u5982\u6709\u4efb\u4f55\u7591\u95ee\uff0c", "\u8bf7\u4e0eACME\u5ba2\u670d\u8054\u7cfb\uff0c",
				"\u7535\u8bdd\uff1a010-00000000", "\u90ae\u7bb1\uff1asms@service.example" };
		String b[] = { "\u611f\u8c22\u60a8\u7684\u8d2d\u4e70\uff01", "\u672c\u6e38\u620f\u5df2\u8f6c\u4e3a\u5b8c\u6574\u7248\u6e38\u620f",
				"\u53ef\u6c38\u4e45\u4f7f\u7528\uff0c", "\u4e0d\u518d\u6536\u53d6\u4efb\u4f55\u8d39\u7528\u3002",
				"\u5982\u6709\u4efb\u4f55\u7591\u95ee\uff0c", "\u8bf7\u4e0eACME\u5ba2\u670d\u8054\u7cfb\uff0c",
				"\u7535\u8bdd\uff1a010-00000000", "\u90ae\u7bb1\uff1asms@service.example" };
	
		screenWidth = GameUi.getWidth();
		screenHeight = GameUi.getHeight();
		// The small layout is used only when the width is exactly 128.
		smallScreen = screenWidth == 128;
		topY = smallScreen ? 52 : 77;
		midY = smallScreen ? 79 : 116;
		bottomY = smallScreen ? 37 : 54;
		// Example on a 240x320 screen: rowSpacing = (320 - 77 - 64) / 3 = 59, and centerX = 77 +
		// 59*2 = 195.
		rowSpacing = (screenHeight - topY - (smallScreen ? 50 : 64)) / 3;
		centerX = topY + (rowSpacing << 1);
		
		int focus = 18;
		int focusDiff = 100;
		int focusIndex = -1;
		int h[] = new int[3];
		h[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
		h[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
		h[2] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight();
		// pick the font size whose height is closest to 18
		for (int idx = 0; idx < 3; ++idx) {
			// Strict comparison, so on a tie the smaller size wins. With heights 12, 16 and 22 the
			// distances are 6, 2 and 4, so medium is chosen.
			if (Math.abs(h[idx] - focus) < focusDiff) {
				focusIndex = idx;
				focusDiff = Math.abs(h[idx] - focus);
			}
		}

		// If no height came within 100 of the target, focusIndex stays -1 and the large size is
		// used.
		int size = focusIndex == 0 ? Font.SIZE_SMALL : (focusIndex == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
		font.getHeight();
	}
	
	public static Image pauseIcon = null;
	public static Image titleImage = null;
	public static Image titleSplashImage = null;
	public static boolean visible = true;

	/**
	 * Static initializers run in textual order, so the block above has already set screenHeight
	 * here; on a 320-pixel screen this gives 300.
	 */
	private static int buttonY = screenHeight - 18 - 2;
	public static int menuState;

	public static boolean animationDone = false;

	/**
	 * Always paints a fixed 240x320 area whatever the real screen size. Only menuState -6 acts: it
	 * clears paused, blanks the screen and may resume the game; any other value leaves the pause
	 * screen as drawn.
	 */
	public static void drawPause(Graphics g) {
		GameUi.pollInput();
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xFFFFFF);
		g.drawString("\u6e38\u620f\u6682\u505c", 120, 160, Graphics.HCENTER | Graphics.TOP);
		g.drawString("\u7ee7\u7eed\u6e38\u620f", 0, 320, Graphics.LEFT | Graphics.BOTTOM);
		switch (menuState) {
		case -6:
			paused = false;
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			// Resuming is skipped only when gameState is 5 and gameMode is 2 at the same time.
			if (DCTriangle.gameState != 5 || DCTriangle.gameMode != 2) {
				GameUi.resumeGame();
			}
			return;
		default:
			return;
		}
	}

	public static void resetState() {
		// This value matches no case in drawPause, drawSplash or drawExitConfirm, so each of them
		// treats it as "no key pressed".
		menuState = 0x00FFFFFF;
	}

	/**
	 * Called once per frame. Each call draws the current stage and then reaches the stage++ at the
	 * end, unless the stage returns early to be held.
	 */
	public final void drawSplash(Graphics g) {
				
		// Paces the animation at about 80 ms per frame. Stages 2 to 24 each last one call, which
		// is roughly 1.8 s in all, before the ten held calls of stage 25.
		if(stage >= 2 && stage <= 25) {
			try{
				Thread.sleep(80L);
			} catch(Exception ex) {}
		}

		System.currentTimeMillis();
		switch (stage) {
		// The logo is held for 20 calls, then the break moves on to stage 0.
		case -1:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.drawImage(gameLogo, 120, 147, 33);
			g.drawImage(levelStar, 106, 160, 20);
			frameCounter++;
			if (frameCounter < 20) {
				return;
			} else {
				frameCounter = 0;
			}
			break;

		case 0:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.drawImage(gameLogo, 120, 147, 33);
			g.drawImage(soundAsk, 0, 261, 20);
			g.drawImage(levelStar, 106, 160, 20);
			// -7 turns the sound off unless it is already off; -5, -6 and 53 start the music and
			// set level 3; any other value returns and keeps the question on screen.
			switch (menuState) {
			case -7:
				if (GameUi.getSoundLevel() == 0 && GameUi.getSoundLevel() == 0) {
					break;
				}
				GameUi.setSoundLevel(0);
				GameUi.applySoundLevel(0);
				break;
			case -5:
			case -6:
			case 53:
				try {
					player.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
				GameUi.setSoundLevel(3);
				GameUi.applySoundLevel(3);
				break;
			default: // no answer yet
				return;
			}
			// Jumps to stage 1 directly, and the return skips the stage++ at the end of the
			// method.
			stage = 1;
			return;

		case 1:
			g.drawImage(bgImage, 0, 0, 20);
			g.drawImage(logoImages[2], 46, 131, 20);
			g.drawImage(logoImages[0], 97, 139, 20);
			g.drawImage(logoImages[1], 149, 139, 20);
			frameCounter++;
			// The opening frame is held for 10 calls.
			if (frameCounter < 10) {
				return;
			} else {
				frameCounter = 0;
			}
			break;

		// Stages 2 to 24 break straight away, so each is shown for exactly one call.
		case 2:
			g.drawImage(bgImage, 0, 0, 20);
			g.drawImage(logoImages[2], 46, 134, 20);
			g.drawImage(logoImages[0], 97, 142, 20);
			g.drawImage(logoImages[1], 149, 142, 20);
			break;

		case 3:
			g.drawImage(bgImage, 0, 0, 20);
			g.drawImage(logoImages[2], 46, 143, 20);
			g.drawImage(logoImages[0], 97, 151, 20);
			g.drawImage(logoImages[1], 149, 151, 20);

			break;

		case 4:
			g.drawImage(bgImage, 0, 0, 20);
			break;
		case 5:
			g.drawImage(bgImage, 0, 0, 20);
			g.drawImage(logoPart1, 95, 124, 20);
			break;
		case 6:
			g.drawImage(bgImage, 0, 0, 20);
			g.drawImage(logoPart2, 95, 123, 20);
			break;
		case 7:
			g.drawImage(bgImage, 0, 0, 20);
			break;
		case 8:
			g.drawImage(bgImage, 0, 0, 20);
			g.drawImage(logoPart1, 95, 124, 20);
			break;
		case 9:
			g.drawImage(bgImage, 0, 0, 20);
			g.drawImage(logoPart2, 95, 123, 20);
			g.drawImage(logoImages[5], 152, 118, 20);
			break;
		case 10:
			g.drawImage(bgImage, 0, 0, 20);
			g.drawImage(logoPart1, 43, 124, 20);
			g.drawImage(logoPart2, 147, 123, 20);
			break;
		case 11:
			g.drawImage(bgImage, 0, 0, 20);
			g.drawImage(logoPart2, 43, 123, 20);
			g.drawImage(logoImages[5], 97, 118, 20);
			g.drawImage(logoPart1, 147, 124, 20);
			break;
		case 12:
			g.drawImage(bgImage, 0, 0, 20);
			g.drawImage(logoPart2, 95, 123, 20);
			g.drawImage(logoImages[5], 152, 118, 20);
			break;
		case 13:
			g.drawImage(bgImage, 0, 0, 20);
			g.drawImage(logoPart1, 43, 124, 20);
			g.drawImage(logoPart2, 147, 123, 20);
			break;
		case 14:
			g.drawImage(bgImage, 0, 0, 20);
			g.drawImage(logoPart2, 43, 123, 20);
			g.drawImage(logoImages[2], 97, 145, 20);
			g.drawImage(logoPart1, 147, 124, 20);
			break;
		case 15:
			g.drawImage(bgImage, 0, 0, 20);
			g.drawImage(logoImages[2], 97, 143, 20);
			g.drawImage(logoImages[5], 152, 121, 20);
			break;

		case 16:
			g.drawImage(bgImage, 0, 0, 20);
			g.drawImage(logoImages[5], 47, 121, 20);
			g.drawImage(logoImages[2], 97, 130, 20);
			break;

		case 17:
			g.drawImage(bgImage, 0, 0, 20);
			g.drawImage(logoPart2, 43, 123, 20);
			g.drawImage(logoImages[2], 97, 126, 20);
			g.drawImage(logoPart1, 147, 124, 20);
			break;

		case 18:
			g.drawImage(bgImage, 0, 0, 20);
			g.drawImage(logoImages[2], 97, 127, 20);
			g.drawImage(logoImages[5], 152, 122, 20);
			break;

		case 19:
			g.drawImage(bgImage, 0, 0, 20);
			g.drawImage(logoImages[3], 45, 167, 20);
			g.drawImage(logoImages[2], 97, 131, 20);
			break;

		case 20:
			g.drawImage(bgImage, 0, 0, 20);
			g.drawImage(logoImages[3], 45, 132, 20);
			g.drawImage(logoImages[2], 97, 131, 20);
			g.drawImage(logoImages[5], 152, 124, 20);
			break;

		case 21:
			g.drawImage(bgImage, 0, 0, 20);
			g.drawImage(logoImages[3], 45, 127, 20);
			g.drawImage(logoImages[2], 97, 131, 20);
			g.drawImage(logoPart2, 147, 123, 20);
			break;

		case 22:
			g.drawImage(bgImage, 0, 0, 20);
			g.drawImage(logoImages[3], 45, 124, 20);
			g.drawImage(logoImages[2], 97, 131, 20);
			break;

		case 23:
			g.drawImage(bgImage, 0, 0, 20);
			g.drawImage(logoImages[3], 45, 127, 20);
			g.drawImage(logoImages[2], 97, 131, 20);
			g.drawImage(logoImages[4], 148, 150, 20);
			break;

		case 24:
			g.drawImage(bgImage, 0, 0, 20);
			g.drawImage(logoImages[3], 45, 127, 20);
			g.drawImage(logoImages[2], 97, 131, 20);
			g.drawImage(logoImages[4], 148, 141, 20);
			break;

		case 25:
			g.drawImage(bgImage, 0, 0, 20);
			g.drawImage(logoImages[3], 45, 127, 20);
			g.drawImage(logoImages[2], 97, 131, 20);
			g.drawImage(logoImages[4], 148, 133, 20);
			// Resources are released on the last held call, when frameCounter is 9. The counter
			// then reaches 10 and stage becomes 26; later calls match no case, draw nothing and
			// keep raising stage.
			if (frameCounter == 9) {
				gameLogo = null;
				soundAsk = null;
				bgImage = null;
				for (int i = 0; i < 6; i++)
					logoImages[i] = null;
				logoImages = null;
				logoPart1 = null;
				logoPart2 = null;
				levelStar = null;
				// Errors from stop or close are ignored; the player reference is dropped either
				// way.
				try {
					player.stop();
					player.close();
				} catch (Exception e) {
				}
				player = null;
				System.gc();
				animationDone = true;
			}
			frameCounter++;
			if (frameCounter < 10) {
				return;
			} else {
				frameCounter = 0;
			}
			break;
		}
		stage++;
	}

	/**
	 * The app is destroyed even if opening the link throws.
	 */
	public final void exitGame(final String url) {
		try {
			GameBase.openLink(url);
		} catch (Exception e) {
		}
		GameBase.getInstance().notifyDestroyed();
	}

	/**
	 * The three lines drawn on the second exit step.
	 */
	private String[] exitTexts = { "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", "\u5c3d\u5728\u6e38\u620f\u9891\u9053", "wap.portal.example" };
	/**
	 * 0 shows the confirmation question, 1 shows the farewell screen; -6 advances it, and reaching
	 * 2 triggers the exit.
	 */
	private int exitStep;

	/**
	 * At step 0, -7 clears gameRunning and plays music; at step 1, -7 destroys the app. At step 2
	 * or beyond, neither drawing switch matches, but the button labels are still drawn with the
	 * step-1 texts.
	 */
	public final void drawExitConfirm(final Graphics g) {
		GameUi.pollInput();
		
		switch (menuState) {
		case -7:
			switch (exitStep) {
			case 0:
				gameRunning = false;
				DCTriangle.playMusic(65544, -1);
				break;
			case 1:
				GameBase.getInstance().notifyDestroyed();
				break;
			}
			break;
		case -6:
			exitStep++;
			if (exitStep == 2) {
				exitRequested = true;
				GameUi.prepareExit();
				DCTriangle.openUrl("http://portal.example");
			}
			break;
		}
		
		switch (exitStep) {
		case 0:
			graphics.setColor(0);
			// Clears the full screen through the static graphics using the computed screen size,
			// not the fixed 240x320 used elsewhere.
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			break;
		case 1:
			g.drawImage(lastScreen, 0, 0, 20);
			break;
		}
		g.setColor(0xFFFFFF);
		// The lines are spaced 23 pixels apart, at y = 88, 111 and 134.
		int y = 88;
		switch (exitStep) {
		case 0:
			g.drawString("\u786e\u8ba4\u9000\u51fa\uff1f", 120, 160, Graphics.HCENTER | Graphics.TOP);
			break;
		case 1:
			for (int i = 0; i < exitTexts.length; i++) {
				g.drawString(exitTexts[i], 120, y, Graphics.HCENTER | Graphics.TOP);
				y += 23;
			}
			break;
		}
		String leftText = exitStep == 0 ? "\u662f" : "\u786e\u8ba4";
		graphics.setColor(0xFFFFFF);
		// Labels sit 6 pixels in from each edge at buttonY - 5, which is 295 on a 320-pixel
		// screen.
		drawOutlinedText(graphics, leftText, 6, buttonY - 5, Graphics.LEFT | Graphics.TOP, 0xFFFFFF, 0x024165);
		String rightText = exitStep == 0 ? "\u5426" : "\u9000\u51fa";
		graphics.setColor(0xFFFFFF);
		drawOutlinedText(graphics, rightText, screenWidth - 6, buttonY - 5, Graphics.RIGHT | Graphics.TOP, 0xFFFFFF, 0x024165);
	}

	/**
	 * Draws four copies in outlineColor, shifted one pixel left, right, up and down, then the text
	 * itself on top. The graphics context is left set to textColor.
	 */
	static void drawOutlinedText(Graphics g, String text, int x, int y, int align, int textColor, int outlineColor) {
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, align);
		g.drawString(text, x + 1, y, align);
		g.drawString(text, x, y - 1, align);
		g.drawString(text, x, y + 1, align);
		g.setColor(textColor);
		g.drawString(text, x, y, align);
	}

	/**
	 * Cleared when the exit question is answered with -7 at step 0.
	 */
	public static boolean gameRunning = false;
	public static boolean exitRequested;
}
