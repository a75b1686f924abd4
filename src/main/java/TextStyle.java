import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font with a colour and an optional one-pixel outline.
 */
public final class TextStyle {
   final Font font;
   private final int color;
   private final int outlineColor;
   private final boolean outlined;

   public TextStyle(Font font, int color, int outlineColor, boolean outlined) {
      this.font = font;
      this.color = color;
      this.outlineColor = outlineColor;
      this.outlined = outlined;
   }

   /** Line height: the font height, two pixels more with the outline. */
   public int getHeight() {
      return font.getHeight() + (outlined ? 2 : 0);
   }

   /**
    * Leaves the font set on g. When outlined, colours are applied by
    * SplashScreen.drawOutlinedText; the outline is what adds 2 px to getHeight.
    */
   public void drawString(Graphics g, String s, int x, int y, int anchor) {
      g.setFont(font);
      if (outlined) {
         SplashScreen.drawOutlinedText(g, s, x, y, anchor, color, outlineColor);
      } else {
         g.setColor(color);
         g.drawString(s, x, y, anchor);
      }
   }
}
