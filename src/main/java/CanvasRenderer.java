/*
 * Declares a renderer contract: set layout, size, title and image-bearing text rows, then paint
 * through lcdui Graphics at an offset, step updates and receive keys.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface CanvasRenderer {
    void setLayout(int type, int rows, int align);
    void setSize(int width, int height);
    void show();
    void setOption(int command, int slot);
    void setTitle(String title, Image image, int align);
    void addText(int row, int type, String text, Image[] images, int action);
    void paint(Graphics g, int x, int y);
    int[] update(int delta);
    void keyEvent(int key, int type);
}
