/*
 * Gates play behind a trial limit read from GameUi properties 10 to 12: a link, a time limit in
 * seconds and a maximum number of uses. The constructor raises a persisted use counter in record
 * "pc" and chooses which of three forms to show first. update builds the forms lazily, shows the
 * one indexed by state and turns form events into a return code or an app shutdown. tick counts
 * elapsed time while the timer runs, and on expiry switches to form 1 and sends key 5 to GameBase.
 * Without property 10 the screen stays inert and reports type 2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrialScreen implements GameScreen, Runnable {
	private CanvasRenderer current;
	/**
	 * Form 0 offers option 1 to start the trial. Form 1 offers the link and quit options. Form 2
	 * offers the link and then either quit or continue.
	 */
	private CanvasRenderer screens[];
	private String linkUrl;
	private int state = 0; // index of the screen to show
	private int elapsed;  // time counted by tick()
	private int timeLimit; // milliseconds
	private boolean timerRunning;
	private int useCount;
	private int maxUses;
	private boolean linkEnabled; // false if the link property is "nolink"
	private boolean enabled;
	private Image[] icons;
	private boolean finished;

	public TrialScreen() {
		linkUrl = GameUi.getProperty(10);
		enabled = linkUrl != null;
		linkEnabled = !"nolink".equals(linkUrl);
		String v;
		// The property is in seconds; for example "30" becomes 30000 ms.
		if ((v = GameUi.getProperty(11)) != null) timeLimit = 1000 * Integer.parseInt(v);
		if ((v = GameUi.getProperty(12)) != null) {
			maxUses = Integer.parseInt(v);
			if (maxUses != 0) {
				byte[] data;
				int count = 0;
				// The count is stored in one byte and rises by one each time this object is
				// constructed.
				if ((data = GameUi.readRecord("pc")) != null) count = data[0];
				else data = new byte[1];
				useCount = ++count;
				data[0] = (byte) count;
				GameUi.writeRecord("pc", data, 1);
				// Example: maxUses 3 and a stored 3 give useCount 4, so the used-up form 1 is
				// shown first.
				if (count > maxUses) state = 1;
			}
		}
	}
	
	/**
	 * Key 2 unpauses and returns to form 1 if uses are exhausted, otherwise to form 0. Key 4 stops
	 * the timer and shows form 2.
	 */
	public final boolean handleKey(int keyCode) {
		if (!enabled) return false;
		if (keyCode == 2) {
			GameUi.setPaused(false);
			if (useCount > maxUses) state = 1;
			else  state = 0;
			return true;
		}
		if (keyCode == 4) {
			timerRunning = false;
			state = 2;
			return true;
		}
		return false;
	}

	/**
	 * When the shown form changes, that call only shows it; events are read on later calls.
	 * Returns 4 when play should start, 2 when disabled, 0 otherwise.
	 */
	public final int update(final int param) {
		if (!enabled) return 2;
		if (finished) return 0;
		int out = 0;
		if (screens == null) buildScreens();
		// Reference comparison, so changing state elsewhere makes the next call show the new form.
		if (current == null || current != screens[state]) {
			current = screens[state];
			current.show();
		} else {
			int[] evt;
			if ((evt = current.update(param)) != null) {
				if (evt[1] == 1) {
					// start timer
					timerRunning = true;
					out = 4;
				}
				else if (evt[1] == 24) {
					// link 
					GameBase.openLink(linkUrl);
					finished = true;
				}
				
				else if (evt[1] == 5) {
					// start timer
					timerRunning = true;
					out = 4;
				}
				
				else if (evt[1] == 6) {
					// quit
					finished = true;
				}
			}
		}
		// Starting play discards the forms and resets state, so the next update rebuilds them with
		// fresh texts.
		if (out != 0) {
			state = 0;
			GameUi.cancelInput();
			current = null;
			screens = null;
		}
		// Shutdown errors are ignored; after this, update returns 0 at once.
		if (finished) try { GameBase.getInstance().destroyApp(false); } catch(Exception e) {};
		return out;
	}

	public final void paint(Graphics g) {
		if (!enabled) return;
		if (finished) return;
		if (current != null)
			current.paint(g, 0, 0);
	}

	public final void pointerPressed(int x, int y) {
		if (!enabled) return;
		if (finished) return;
		if (current != null)
			current.keyEvent(x, y);
	}

	public final void run() {
	}

	public final void buildScreens() {
		icons = new Image[1];
		icons[0] = GameUi.getImage(65538);
		String msgTime = GameUi.getText(163);
		String msgStatus;
		if(maxUses > 0) {
			// Parts are joined with a literal backslash-n pair, not a newline character. Example:
			// maxUses 3 and useCount 2 show 2 remaining uses.
			msgTime = msgTime + "\\n" + GameUi.format(GameUi.getText(164), new String[]{(maxUses - useCount + 1) + ""});
			if(useCount > maxUses) msgStatus = GameUi.getText(165);
			else msgStatus = GameUi.getText(166);
		} else {
			msgStatus = GameUi.getText(166);
		}
		String msgTime2;
		String msgEnd;
		if(linkEnabled) {
			// Label 24 is defined only when a link is enabled, matching the option-24 buttons on
			// forms 1 and 2.
			GameUi.defineLabel(24, 162, null, 0);
			msgTime2 = msgStatus + "\\n" + GameUi.getText(167);
			msgEnd = GameUi.getText(168);
		} else {
			msgEnd = GameUi.getText(169);
			msgTime2 = msgStatus + "\\n" + msgEnd;
		}
		screens = new CanvasRenderer[3];
		String prompt = GameUi.getText(170);
		screens[0] = new Form(); 
		screens[0].setLayout(1, 2, 1);
		screens[0].setTitle(prompt, null, 1);
		screens[0].addText(0, 1, null, icons, 0);
		screens[0].addText(1, 1, msgTime, null, 0);
		screens[0].setOption(1, 0);
		screens[0].setSize(GameUi.getWidth(), GameUi.getHeight());

		screens[1] = new Form(); 
		screens[1].setLayout(1, 2, 1);
		screens[1].setTitle(prompt, null, 1);
		screens[1].addText(0, 1, null, icons, 0);
		screens[1].addText(1, 1, msgTime2, null, 0);
		if(linkEnabled) screens[1].setOption(24, 0);
		screens[1].setOption(6, 1);
		screens[1].setSize(GameUi.getWidth(), GameUi.getHeight());
		
		screens[2] = new Form(); 
		screens[2].setLayout(1, 2, 1);
		screens[2].setTitle(prompt, null, 1);
		screens[2].addText(0, 1, null, icons, 0);
		screens[2].addText(1, 1, msgEnd, null, 0);
		if(linkEnabled) screens[2].setOption(24, 0);
		// When uses are exhausted form 2 offers quit (6); otherwise it offers continue (5), which
		// update treats like starting the timer.
		if(useCount > maxUses) screens[2].setOption(6, 1);
		else  screens[2].setOption(5, 1);
		screens[2].setSize(GameUi.getWidth(), GameUi.getHeight());
	}

	public final void tick(final int param) {
		if (timerRunning) {
			if (timeLimit != 0) {
				elapsed += param;
				// Strictly greater: with a 30000 ms limit and 1000 ms ticks, expiry fires on the
				// tick that brings elapsed to 31000.
				if (elapsed > timeLimit) {
					state = 1;
					timerRunning = false;
					GameBase.getInstance().onKey(5);
				}
			}
		}
	}

	public final String getTitle() {
		if (!enabled) return null;
		return GameUi.getText(171);
	}

	/**
	 * Same code as update's disabled return.
	 */
	public final int getScreenType() {
		if (enabled) return 4;
		else return 2;
	}
}
