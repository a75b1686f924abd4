/*
 * Builds a scrolling list of rows for menus, text pages and dialogs, and turns keys into selection
 * moves, option changes and reported events. setLayout must run first because it allocates the
 * per-row arrays that addItem, addText and addChoice fill. setSize must run after the rows are
 * filled and before paint or keyEvent, since it wraps text and computes the row tops and heights
 * that drawing, scrolling and selection use. keyEvent only records a pending event; update hands
 * that event out once, on the next frame, and also advances the icon animations.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menus, text pages and dialogs: a title, rows addressed by index (selectable items with an icon
 * and an action, static text with images, a choice) and two soft-key commands. update returns
 * {1, action} once for an activated row and {0, command} once for a command.
 */
public class Form implements CanvasRenderer {
   /** Sprite of the dialog frame; element 0 is read for the dialog placement. */
   public static AnimatedSprite[] frameSprites;
   /**
    * Resource id of the frame sprite; setDefaultStyles loads it into frameSprites.
    */
   private static final int FRAME_SPRITE = 720928;
   /**
    * Shared by every form and set by setDefaultStyles; setSize reads its height when a title is
    * present, so the styles must be set before such a form is laid out.
    */
   private static TextStyle titleStyle;
   private static TextStyle rowStyle;
   /**
    * Only type 0 lets rows be selected; any other type gives a page that can only scroll.
    */
   private int type;
   /**
    * Bit 1 centres the text of rows without an icon across the width; bit 2 centres the whole
    * content down the area when it is shorter than that area.
    */
   private int align;
   private String title;
   /**
    * Per-row arrays, all indexed by row number and sized by setLayout; a row counts as used only
    * when it has a text, an icon or images.
    */
   private String[] texts;
   private int[] itemTypes;
   private int[] actions;
   /**
    * For choice rows, the index of the option shown in options[row]; step keeps it within the
    * option count.
    */
   private int[] values;
   private AnimatedSprite[] icons;
   private Image[][] images;
   private String[][] options;
   /**
    * Soft-key command for each of the two slots, -1 meaning the slot is empty; show hands them to
    * GameUi.
    */
   private final int[] commands = {-1, -1};
   private TextStyle style;
   private int width;
   private int height;
   /**
    * Layout cache filled by setSize: wrapped lines per row, each row's top relative to the start
    * of the content, and its height.
    */
   private String[][] lines;
   private int[] tops;
   private int[] heights;
   /**
    * Title line height plus 6, or 0 without a title; the rows are drawn and scrolled in the area
    * below it.
    */
   private int titleHeight;
   private int contentHeight;
   /**
    * Index of the highlighted row, or -1 when no row is selectable.
    */
   private int selected = -1;
   /**
    * Pixel offset of the content, kept by scrollTo between 0 and the content height minus the
    * visible area.
    */
   private int scroll;
   /**
    * Pending {kind, value} pair returned by the next update and then cleared; a later key before
    * that update overwrites it.
    */
   private int[] event;

   /**
    * Replaces all row arrays, so rows added earlier are dropped; selected and scroll are kept, and
    * setSize re-checks them.
    */
   public void setLayout(int type, int rows, int align) {
      this.type = type;
      this.align = align;
      texts = new String[rows];
      itemTypes = new int[rows];
      actions = new int[rows];
      values = new int[rows];
      icons = new AnimatedSprite[rows];
      images = new Image[rows][];
      options = new String[rows][];
      lines = new String[rows][];
      tops = new int[rows];
      heights = new int[rows];
   }

   public void setTitle(String title, Image image, int align) {
      this.title = title;
   }

   public void addItem(int row, int itemType, String text, AnimatedSprite icon, int action) {
      // addText clears the icon, so the icon has to be set after it.
      addText(row, itemType, text, (Image[]) null, action);
      icons[row] = icon;
   }

   public void addText(int row, int itemType, String text, Image[] images, int action) {
      // Each add call resets the icon and options of the row, so reusing a row replaces whatever
      // kind of row was there before.
      texts[row] = text;
      itemTypes[row] = itemType;
      actions[row] = action;
      icons[row] = null;
      this.images[row] = images;
      options[row] = null;
   }

   public void addChoice(int row, String label, AnimatedSprite icon, String[] options, Image[] optionImages, int action) {
      // Item type 0 makes the choice selectable in a type 0 form; the options are stored after
      // addItem because addText clears them, and values[row] keeps its current index.
      addItem(row, 0, label, icon, action);
      this.options[row] = options;
   }

   public void setContent(TextStyle style) {
      this.style = style;
   }

   public void setOption(int command, int slot) {
      // Only recorded here; the soft keys change when show is called.
      commands[slot] = command;
   }

   private TextStyle rowStyle() {
      // A content style set with setContent takes priority over the shared row style.
      return style != null ? style : rowStyle;
   }

   private boolean used(int row) {
      return texts[row] != null || icons[row] != null || images[row] != null;
   }

   private boolean selectable(int row) {
      // Selectable means a used row of item type 0 in a form of type 0.
      return type == 0 && used(row) && itemTypes[row] == 0;
   }

   /** Lays the rows out in the given size: wrapping, row heights, scrolling and selection. */
   public void setSize(int width, int height) {
      // Example: a row with a 16-pixel-wide, 16-high icon, two lines of 12-pixel text and no
      // images wraps in width minus 28 and gets height max(24, 16) + 4 = 28.
      this.width = width;
      this.height = height;
      TextStyle text = rowStyle();
      titleHeight = title != null ? titleStyle.getHeight() + 6 : 0;
      int y = 0;
      for (int row = 0; row < texts.length; row++) {
         // Unused rows still get a top, with zero height, so tops stay in increasing order for
         // scrolling and painting.
         tops[row] = y;
         heights[row] = 0;
         if (!used(row)) {
            continue;
         }
         int iconWidth = icons[row] != null ? icons[row].getExtentX() + 4 : 0;
         int imageHeight = 0;
         for (int i = 0; images[row] != null && i < images[row].length; i++) {
            if (images[row][i] != null) {
               imageHeight = Math.max(imageHeight, images[row][i].getHeight());
            }
         }
         // Eight pixels are left for the four-pixel margins on each side, plus the icon and its
         // four-pixel gap.
         lines[row] = texts[row] != null ? wrapText(texts[row], text, width - iconWidth - 8) : new String[0];
         int iconHeight = icons[row] != null ? icons[row].getExtentY() : 0;
         // Text lines and images are stacked, while an icon sits beside them, so only the taller
         // of the two counts; 4 adds two pixels of padding above and below.
         heights[row] = Math.max(lines[row].length * text.getHeight() + imageHeight, iconHeight) + 4;
         y += heights[row];
      }
      contentHeight = y;
      // A selection that is still selectable survives a relayout; otherwise move(1) from -1 starts
      // at row 0 and takes the first selectable row, or leaves -1 if there is none.
      if (selected < 0 || !selectable(selected)) {
         selected = -1;
         move(1);
      }
      // Re-clamps the old offset, since the content height or area may have changed.
      scrollTo(scroll);
   }

   public int getWidth() {
      return width;
   }

   public int getHeight() {
      return height;
   }

   public void show() {
      // Clears both soft keys first, so a form without commands leaves them empty; GameUi decides
      // the side from the command's label type.
      GameUi.clearSoftKeys();
      for (int slot = 0; slot < 2; slot++) {
         if (commands[slot] >= 0) {
            GameUi.setSoftKey(commands[slot], 0);
         }
      }
   }

   public int getValue(int row) {
      return values[row];
   }

   public void setValue(int row, int value) {
      values[row] = value;
   }

   /** Moves the selection to the next selectable row in the direction, wrapping round. */
   private void move(int direction) {
      // The loop visits each row at most once, so it stops even when no row is selectable; adding
      // texts.length keeps the remainder non-negative, e.g. with 5 rows, row 0 and direction -1
      // give (0 - 1 + 5) % 5 = 4.
      int row = selected;
      for (int i = 0; i < texts.length; i++) {
         row = (row + direction + texts.length) % texts.length;
         if (selectable(row)) {
            selected = row;
            // Scrolls just far enough for the whole row to fit in the area below the title, either
            // aligning its top or its bottom.
            if (tops[row] < scroll) {
               scrollTo(tops[row]);
            } else if (tops[row] + heights[row] > scroll + height - titleHeight) {
               scrollTo(tops[row] + heights[row] - height + titleHeight);
            }
            return;
         }
      }
   }

   private void scrollTo(int y) {
      // The upper bound is the content height minus the visible height; e.g. 300 of content,
      // height 200 and a 20-pixel title allow 0 to 120, and content shorter than the area gives a
      // negative bound that max turns into 0.
      scroll = Math.max(0, Math.min(y, contentHeight - height + titleHeight));
   }

   private void step(int direction) {
      // Requires the selected row to be a choice; wraps round, e.g. three options, value 0,
      // direction -1 gives 2.
      int count = options[selected].length;
      values[selected] = (values[selected] + direction + count) % count;
      // A changed option is reported like an activation of that row's action.
      event = new int[]{1, actions[selected]};
   }

   public void keyEvent(int key, int type) {
      // Type 3 is a soft-key command: command 0 with a row selected acts as the fire key, anything
      // else is reported as {0, command}.
      if (type == 3) {
         if (key == 0 && selected >= 0) {
            key = 53;
         } else {
            event = new int[]{0, key};
            return;
         }
      } else if (type == 0) {
         // Presses become digit codes, so 50, 52, 54, 56 and 53 mean up, left, right, down and
         // fire; releases and other types are ignored.
         key = GameUi.getKeyChar(key);
      } else {
         return;
      }
      if (selected < 0) {
         if (key == 50 || key == 56) {
            // Without a selection, up and down scroll by three text lines.
            scrollTo(scroll + (key == 50 ? -1 : 1) * rowStyle().getHeight() * 3);
         }
      } else if (key == 50 || key == 56) {
         move(key == 50 ? -1 : 1);
      } else if (options[selected] != null && (key == 52 || key == 54 || key == 53)) {
         // On a choice row, left steps back while right and fire step forward.
         step(key == 52 ? -1 : 1);
      } else if (key == 53) {
         event = new int[]{1, actions[selected]};
      }
   }

   public int[] update(int delta) {
      // Rows may share one sprite; each is advanced only at its first row, so a shared animation
      // does not run faster.
      for (int row = 0; row < icons.length; row++) {
         boolean first = icons[row] != null;
         for (int before = 0; first && before < row; before++) {
            first = icons[before] != icons[row];
         }
         if (first) {
            icons[row].advance(delta);
         }
      }
      // Returns null when no event is pending.
      int[] result = event;
      event = null;
      return result;
   }

   /** Draws with the top-left corner at (x, y); align 1 centres across, 2 centres down. */
   public void paint(Graphics g, int x, int y) {
      // The clip is saved so it can be restored at the end, since clipRect only narrows it.
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      if (title != null) {
         titleStyle.drawString(g, title, x + (width >> 1), y + 3, Graphics.TOP | Graphics.HCENTER);
      }
      // Rows scrolled up under the title are hidden by this clip.
      g.clipRect(x, y + titleHeight, width, height - titleHeight);
      TextStyle text = rowStyle();
      int top = y + titleHeight - scroll;
      if ((align & 2) != 0 && contentHeight < height - titleHeight) {
         // Shift binds looser than minus, so this adds half of (area height minus content height).
         top += height - titleHeight - contentHeight >> 1;
      }
      for (int row = 0; row < texts.length; row++) {
         if (!used(row)) {
            continue;
         }
         int rowTop = top + tops[row];
         int left = x + 4;
         if (row == selected) {
            g.setColor(0x803000);
            // Selected rows get a filled box with a white outline, both inset two pixels.
            g.fillRect(x + 2, rowTop, width - 4, heights[row] - 2);
            g.setColor(0xFFFFFF);
            g.drawRect(x + 2, rowTop, width - 5, heights[row] - 3);
         }
         if (icons[row] != null) {
            // The sprite is drawn at its origin offset so its frame starts at the left margin; the
            // text then starts four pixels past it.
            icons[row].paint(g, left + icons[row].getOriginX(), rowTop + 2 + icons[row].getOriginY());
            left += icons[row].getExtentX() + 4;
         }
         int lineTop = rowTop + 2;
         if (images[row] != null) {
            int imagesWidth = 0;
            int imageHeight = 0;
            for (int i = 0; i < images[row].length; i++) {
               if (images[row][i] != null) {
                  imagesWidth += images[row][i].getWidth();
                  imageHeight = Math.max(imageHeight, images[row][i].getHeight());
               }
            }
            // Images of a row are laid side by side and centred across the full width, whatever
            // the align bits.
            int imageX = x + (width - imagesWidth >> 1);
            for (int i = 0; i < images[row].length; i++) {
               if (images[row][i] != null) {
                  g.drawImage(images[row][i], imageX, lineTop, Graphics.TOP | Graphics.LEFT);
                  imageX += images[row][i].getWidth();
               }
            }
            // Text starts below the tallest image, matching the height computed in setSize.
            lineTop += imageHeight;
         }
         if (options[row] != null) {
            // The current option of a choice is drawn right-aligned, 6 pixels from the right edge,
            // on the first text line.
            text.drawString(g, "< " + options[row][values[row]] + " >", x + width - 6, lineTop, Graphics.TOP | Graphics.RIGHT);
         }
         // Rows with an icon are always left-aligned so the text stays beside the icon.
         boolean centred = (align & 1) != 0 && icons[row] == null;
         for (int i = 0; i < lines[row].length; i++) {
            text.drawString(g, lines[row][i], centred ? x + (width >> 1) : left, lineTop, Graphics.TOP | (centred ? Graphics.HCENTER : Graphics.LEFT));
            lineTop += text.getHeight();
         }
      }
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /** Nothing is shared between forms beyond the styles, which stay. */
   public static void resetAll() {
   }

   /** Fills the screen from y downwards in bands of the given height, from one colour to the other. */
   public static void fillGradient(Graphics g, int y, int colorTop, int colorBottom, int band) {
      int height = GameUi.getHeight();
      for (int line = y; line < height; line += band) {
         int color = 0;
         for (int shift = 0; shift <= 16; shift += 8) {
            int from = colorTop >> shift & 0xFF;
            int to = colorBottom >> shift & 0xFF;
            // Math.max keeps the divisor at least 1.
            color |= from + (to - from) * (line - y) / Math.max(height - y, 1) << shift;
         }
         g.setColor(color);
         g.fillRect(0, line, GameUi.getWidth(), band);
      }
   }

   /** A progress bar drawn with primitives only: mid-screen when full, above the soft keys otherwise. */
   public static void drawLoading(Graphics g, int percent, boolean full) {
      // Example: a 240-wide screen gives a 160-wide bar at x 40, and 50 percent fills (160 - 2) *
      // 50 / 100 = 79 pixels inside a one-pixel border.
      int width = GameUi.getWidth() * 2 / 3;
      int x = GameUi.getWidth() - width >> 1;
      int y = full ? GameUi.getHeight() >> 1 : GameUi.getHeight() - GameUi.getSoftKeyHeight() - 16;
      g.setColor(0);
      g.fillRect(x, y, width, 8);
      g.setColor(0x40C040);
      // Percent is capped at 100 so the fill never passes the border.
      g.fillRect(x + 1, y + 1, (width - 2) * Math.min(percent, 100) / 100, 6);
   }

   /** Splits at each backslash-n pair, then breaks lines wider than width, at a space if there is one. */
   public static String[] wrapText(String text, TextStyle style, int width) {
      Font font = style.font;
      Vector out = new Vector();
      int start = 0;
      while (true) {
         // The separator is the two characters backslash and n, not a newline; start jumps two
         // characters past it.
         int end = text.indexOf("\\n", start);
         String line = text.substring(start, end < 0 ? text.length() : end);
         // Lines of one character are never split, even when wider than width.
         while (line.length() > 1 && font.stringWidth(line) > width) {
            int cut = 1;
            // cut starts at 1, so at least one character is taken on each pass and the loop always
            // ends.
            while (cut < line.length() && font.stringWidth(line.substring(0, cut + 1)) <= width) {
               cut++;
            }
            // The search runs backwards from index cut, so a space right after the fitting prefix
            // still counts; a space at index 0 is not used as a break point.
            int space = line.lastIndexOf(' ', cut);
            if (space > 0) {
               out.addElement(line.substring(0, space));
               // The space at the break is dropped from both lines.
               line = line.substring(space + 1);
            } else {
               out.addElement(line.substring(0, cut));
               line = line.substring(cut);
            }
         }
         // Empty segments, such as after a trailing separator, still produce an empty line.
         out.addElement(line);
         if (end < 0) {
            break;
         }
         start = end + 2;
      }
      String[] result = new String[out.size()];
      out.copyInto(result);
      return result;
   }

   public static void setDefaultStyles(TextStyle first, TextStyle second) {
      // The first style is for titles, the second the default for rows.
      titleStyle = first;
      rowStyle = second;
      // Builds the shared frame sprite each time the styles are set.
      frameSprites = new AnimatedSprite[]{new AnimatedSprite(AnimatedSprite.loadFrames(new int[]{FRAME_SPRITE}), true)};
   }
}
