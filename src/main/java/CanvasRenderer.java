import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Rendering contract built on MIDP lcdui types, so implementations only run where
 * javax.microedition is available.
 */
public interface CanvasRenderer {
    void setColor(int r, int g, int b);
    void moveTo(int x, int y);
    void clearScreen();
    void setSize(int w, int h);
    void addItem(String name, Image img, int pin);
    void addAnimation(int x, int y, String name, Image[] frames, int delay);
    /**
     * Draws through the caller's Graphics.
     */
    void paintAt(Graphics g, int x, int y);
    int[] getFrameBounds(int id);
    void resize(int w, int h);
}
