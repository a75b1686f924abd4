/*
 * Contract for a screen: key and pointer input, a per-frame update returning a code, painting,
 * timer ticks, title and type.
 */
import javax.microedition.lcdui.Graphics;

public interface GameScreen {
	public boolean handleKey(int keyCode);
	public int update(int delta);
	public void paint(Graphics g);
	public void pointerPressed(int x, int y);
	public void buildScreens();
	public void tick(int delta);
	public String getTitle();
	public int getScreenType();
}
