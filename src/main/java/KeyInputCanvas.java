/*
 * Draws the game's screens on a full-screen canvas and turns key presses into a table of pressed
 * game actions. paint picks what to draw from app.gameState, and while dirty is set it also
 * advances shared counters such as app.cursor, frameIndex and messageTimer, so each repaint is one
 * step of the menus, cutscenes, HUD and sweep attack. Text comes from a packed string table that
 * loadStringTable must fill before getString is used; drawWrappedText splits a string into rows
 * and drawText copies each character out of a font atlas through a one-cell clip. Drawing follows
 * SerenityApp.screenRotation, either drawing directly or turning images and swapping axes through
 * DirectGraphics, transformX, transformY and fillOrientedRect. keyPressed and keyReleased write
 * keyStates, and in state 30 a few number keys also spend bombs, sweeps, coins or the shield
 * directly on SerenityApp's static fields.
 */
import com.nokia.mid.ui.FullCanvas;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Full-screen Nokia UI canvas. drawWrappedText does the wrapping, scrolling and inline icons for
 * text shown in several game states. Handles key input and music pause management.
 */
public class KeyInputCanvas extends FullCanvas
{
    /**
     * Index of the keyStates slot written by key code -7. setKeyState stores only indexes below it
     * and clearKeys clears only indexes below it, so with the 14-slot array slot 13 belongs to
     * that key alone and survives clearKeys.
     */
    public static int softKeySlot = 13;
    public static int backgroundColor = 0xEEEEEE;
    /**
     * String index of the message paint shows in states 30 and 35 while messageTimer is below 50.
     * In state 41 the message is string 139 + messageId instead. paint sets this to -1 once the
     * timer reaches 50, and -1 means no message is drawn.
     */
    public static int messageId = 0;

    /**
     * Counts paints since a message was posted. Below 50 it keeps messageId on screen and paint
     * adds one per paint, so a value of 0 keeps a message up for 50 paints. At 50 or more the shop
     * may show its bonus line in the same spot.
     */
    public static int messageTimer = 50;
    /**
     * Canvas height rounded down to a multiple of 8 by the constructor. It is static, so the last
     * canvas constructed sets it, and paint sizes its translucent overlays from it.
     */
    public static int canvasHeight = 0;
    /**
     * Canvas width rounded down to a multiple of 8; paint uses it for overlay widths and to centre
     * the loading bar.
     */
    public static int canvasWidth = 0;
   /**
    * drawWrappedText reads gameState, cursor, levelIndex, cutsceneClosing and arcadeMode from
    * this field, so it must be set before any text is drawn.
    */
    private SerenityApp app;
    /**
     * Static source of the scene and of every icon in drawWrappedText: cachedImages is indexed by
     * bank and image, paint(g, 0, 0) draws the tile scene, and bufWidth and bufHeight feed the
     * rotated coordinate maths.
     */
    public static TileMapView imageBank;
    /**
     * Pressed state per slot, where the slot is the game action or hand-mapped digit setKeyState
     * computes. The constructor gives it 14 entries: 0 to 12 for actions and digits, 13 for
     * softKeySlot.
     */
    public boolean[] keyStates;
    /**
     * Chooses paint's main branch. When true the menus, cutscenes and play screens are drawn and
     * their counters advance; when false only state 12 and the negative startup states are drawn,
     * mostly with the system font.
     */
    public boolean dirty;
    /**
     * Static animation counter shared by several screens. Menus cycle it through 0 to 9, the shop
     * wraps it at 7 or 5, and the splash states count it upward as a timer, so a screen that does
     * not reset it starts from whatever the previous screen left.
     */
    public static int frameIndex = 0;
    /**
     * Font atlases picked by drawText. Bit 0 of the index is set for colour 0xFF and bit 1 for the
     * narrow 4 by 8 cells of states 35, 32 and 40, so indexes 0 to 3 are used.
     */
    public static Image[] fontImages;
    public static Image[] iconImages;
    /**
     * Drawn centred on the splash states -6, -5 and -4 and behind the loading bar of state -3.
     */
    public static Image backgroundImage;
    /**
     * Holds two pieces side by side for state -5: drawn at the clip's x it shows its first 34
     * columns, and drawn 33 px further left it shows the columns from 33 on.
     */
    public static Image backImage;
    /**
     * Shared by the state 39 cutscene, which loads it only while it is null and sets it to null
     * when a text phase ends, and by the state -5 splash, which shows two 55 px wide pieces of it.
     */
    public static Image cutsceneImage;
    /**
     * Drawn centred on the white background of splash state -7.
     */
    public static Image bannerImage;
    /**
     * Holds the string count read by loadStringTable and is the bound getString checks. Splash
     * state -5 in paint also writes the x positions 0, 16 and 32 into this same field.
     */
    public int offsetX = 0;
    /**
     * The string table without its three header bytes: 2-byte offsets first, then the
     * length-prefixed byte runs getString decodes.
     */
    public byte[] stringData;
    /**
     * Reset to 0 whenever paint sees a new gameState and on every paint of state 3; during the
     * closing text of level 10 in state 39 it is incremented.
     */
    public int position = 0;
    /**
     * Accented characters drawText can show. A character found at index n is drawn with the atlas
     * glyph that 'a' + n would use, so 'ü' at index 1 uses the 'b' cell; the order of this array
     * therefore has to match the atlas layout.
     */
    public char[] umlautChars = { '\u00E4', '\u00FC', '\u00F6', '\u00DF', '\u00E9', '\u00EE', '\u00EA', '\u00EC', '\u00E8', '\u00E0', '\u00FB', '\u00F9', '\u00F4', '\u00EF', '\u00E7', '\u00E2', '\u00F2', '\u00BF', '\u00A1', '\u00ED', '\u00E1', '\u00F3' };
    /**
     * Entries 0 to 5 are the rows of the state -2 menu and the last entry is that screen's footer;
     * paint also uses the last entry as the footer when state -2 is drawn through its dirty
     * branch.
     */
    public String[] languageNames = { "English", "Chinese", "French", "German", "Italian", "Spanish", "Select" };

    // The table starts with big-endian offsets; each entry is a length-prefixed byte run.
    public String getString(int index)
    {
        // offsetX holds the number of strings, so an index at or past it returns a visible
        // placeholder such as "?150" rather than reading past the table. A negative index is not
        // caught here and fails on the array access.
        if (index >= this.offsetX)
            return "?" + index;
        // The two big-endian bytes at 2 * index give the run's position counted from the start of
        // the resource. Subtracting 3 skips the size and count bytes loadStringTable read before
        // filling stringData; for example the bytes 0x01 0x2C give 300, which is stringData[297].
        int offset = ((this.stringData[2 * index] & 0x000000FF) << 8) + (this.stringData[(2 * index + 1)] & 0x000000FF) - 3;
        // Each run starts with its own 2-byte big-endian byte count, so the text begins at offset
        // + 2.
        int length = ((this.stringData[offset] & 0x000000FF) << 8) + (this.stringData[(offset + 1)] & 0x000000FF);
        // length counts bytes, and new String decodes them with the platform's default character
        // encoding.
        return new String(this.stringData, offset + 2, length);
    }

    /**
     * Reads a 2-byte big-endian size, one byte with the string count, then exactly size bytes. Any
     * exception is swallowed: a failure before the assignments below leaves the previous table in
     * place, while a short resource makes readFully throw after stringData has already been
     * replaced by a partly filled array.
     */
    public void loadStringTable(String name)
    {
        try
        {
            // getResourceAsStream returns null for a missing name, so the first read throws and
            // the catch leaves offsetX and stringData untouched.
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(name));
            // Size of the data that follows, from 0 to 65535 bytes.
            int count = ((stream.read() & 0x000000FF) << 8) + (stream.read() & 0x000000FF);
            // One unsigned byte, so at most 255 strings can pass getString's bound.
            this.offsetX = stream.read();
            this.stringData = new byte[count];
            stream.readFully(this.stringData);
            stream.close();
        }
        catch (Exception localException)
        {
        }
    }

    /**
     * Fills a rectangle given in unrotated layout coordinates. Rotation 1 puts layout y on the x
     * axis and x at bufWidth - 16 - x - width, with the sizes swapped; rotation 2 puts x on the y
     * axis and y at bufHeight - y - height. Any other rotation value fills nothing.
     */
    public void fillOrientedRect(Graphics graphics, int x, int y, int width, int height)
    {
        switch (SerenityApp.screenRotation)
        {
        case 0:
            graphics.fillRect(x, y, width, height);
            break;
        case 1:
            // Example: x 10, y 20, width 3, height 4 and bufWidth 192 fill a 4 by 3 rectangle at
            // 20, 163.
            graphics.fillRect(y, imageBank.bufWidth - 16 - x - width, height, width);
            break;
        case 2:
            graphics.fillRect(imageBank.bufHeight - y - height, x, height, width);
        }
    }

    /**
     * Gives the screen x for a layout point when the screen is rotated: rotation 1 uses the layout
     * y as is, any other value mirrors it as bufHeight - 36 - y, so y 40 with bufHeight 208 gives
     * 132. The x parameter is not read.
     */
    private int transformY(int x, int y)
    {
        if (SerenityApp.screenRotation == 1)
            return y;
        return imageBank.bufHeight - 16 - y - 20;
    }

    /**
     * Gives the screen y for a layout point: rotation 1 mirrors x as bufWidth - 16 - x, so x 20
     * with bufWidth 192 gives 156; other rotations keep x. The y parameter is not read.
     */
    private int transformX(int x, int y)
    {
        if (SerenityApp.screenRotation == 1)
            return imageBank.bufWidth - 16 - x;
        return x;
    }

   public int scrollOffset = 0;
   /**
    * Index of the first wrapped line drawWrappedText shows. It keeps its value between calls and
    * is clamped or wrapped inside each call, so every text drawn in a paint uses the same value.
    */
   public int scrollY = 0;

   /**
    * Lays out theText in rows of at most width pixels and draws the rows visible from scrollY,
    * each row's y measured from top. Words split on ' ', and '^' forces a break. Widths are
    * estimated at 8 px per character, not measured with a Font. A line may start with '~' for blue
    * text and, in states 2 and 36, with '`', '|', '%' or '_' to draw an icon.
    */
   public void drawWrappedText(Graphics g, String theText, int width, int lines,
         int top) {
      // After this, rows scrollY to scrollY + lines are drawn, so a caller passing 14 gets 13
      // rows.
      lines -= 2;
      // Ends as the index of the last wrapped line, or -1 for an empty text, which then draws
      // nothing and shows no [3][132] image.
      int lineNum = -1;
      char[] text = theText.toCharArray(); // convert the String into a character array
      // textLength is the full character count of the text, separators included.
      int textLength = theText.length();
      // Each wrapped line needs one slot in lineEnds and one in lineWidth, so the text must wrap
      // into fewer than lineEnds.length - 1 lines, counting lines added by '^'. 8 * textLength /
      // width is the line count if every line were filled exactly, and the extra 40 covers partly
      // filled lines and forced breaks. For example, 400 characters at width 160 give 20 + 40 = 60
      // slots.
      // width must be above zero or this division throws.
      int[] lineEnds = new int[8 * textLength / width + 40];
      // Accumulates each line's pixel width during layout; once layout is done, slot 0 is reused
      // to carry the drawText anchor of the row being drawn.
      int[] lineWidth = new int[lineEnds.length - 1];
      // Line 0 starts at lineEnds[0] + 1, so -1 makes the first substring begin at index 0.
      lineEnds[0] = -1;
      // wordWidth holds the width in pixels of the word being read; it is reset after each word.
      int wordWidth = 0;
      for (int i = 0; i < textLength; i++) { // get the length of each and every word in the text
         if (text[i] != ' ' && text[i] != '^') {
            wordWidth += 8; // estimated width of one character
         }
         // A word is placed at each separator and at the final character, where the last word
         // would otherwise never be placed.
         if (i == textLength - 1 || text[i] == ' '
               || text[i] == '^') {
            // A new line starts for the first word and whenever the word plus one 8 px space would
            // pass width; a word wider than width still gets a line of its own and is not split.
            // For example, at width 64 after a 16 px word, a 16 px word fits because 16 + 16 + 8 =
            // 40, and the line grows to 40.
            if (lineNum == -1 || lineWidth[lineNum] + wordWidth + 8 > width) {
               lineNum++;
            } else {
               // These 8 px stand for the space between this word and the previous one on the same
               // line.
               lineWidth[lineNum] += 8;
            }
            lineWidth[lineNum] += wordWidth;
            // lineEnds[n + 1] is the exclusive end of line n. It is rewritten for every word on the
            // line, so it ends up just after the line's last word. It points at the separator
            // itself, which the next line skips by starting at lineEnds[n + 1] + 1. At the last
            // character it is the text length, so the final character is kept, unless it is a '^'.
            lineEnds[lineNum + 1] = (i == textLength - 1 && text[i] != '^') ? i + 1
                  : i;
            wordWidth = 0;
            // '^' forces a line break; a '^' that ends the text starts no further line.
            if (text[i] == '^' && i < textLength - 1) {
               // Only the local array changes; rows are cut from theText, and its '^' is left out
               // because it sits exactly at the stored line end.
               text[i] = ' ';
               // The extra increment makes the next word start a new line, whose start is the '^'
               // position already stored in lineEnds. Two '^' in a row give an empty line, because
               // the line between them is substring(p + 1, p + 1).
               lineNum++;
            }
         }
      }
      Image icon = null;
      String caption;
      // One buffer serves every row; setLength(0) below empties it before the row's substring goes
      // in.
      StringBuffer line = new StringBuffer(0);
      if (app.gameState == 39) { // scroll position wraps around at both ends
         if (scrollY < -lines)
            scrollY = lineNum; // scrolled past the top so wrap to the end of the text
         if (scrollY > lineNum)
            scrollY = -lines; // scrolled past the end so wrap to the top of the text
      } else { // scroll position is kept within the text
         if (scrollY < 0)
            scrollY = 0; // beginning of text reached so stay at the beginning of the text
         if (lineNum > lines) {
            if (scrollY >= lineNum - lines)
               scrollY = lineNum - lines; // end of text reached so stay on the last page
         } else {
            // Text that fits is always shown from its first line.
            scrollY = 0;
         }
      }
      // screenRotation picks the orientation: 0 draws upright, 1 rotates by 90, otherwise by 270
      for (int counter = scrollY; counter <= scrollY + lines; counter++) {
         // Rows that fall outside 0 to lineNum stay blank; state 39 reaches them while scrolled
         // past either end.
         if (counter < lineNum + 1 && counter > -1) {
            line.setLength(0);
            line.insert(0, theText.substring(lineEnds[counter] + 1,
                  lineEnds[counter + 1]));
            // 17 is Graphics.HCENTER | TOP and makes drawText centre the row and ignore x; 20
            // places the row at the left margin worked out below.
            lineWidth[0] = 17;
            // drawText never sets a colour: 0xFFFFFF selects the normal atlas and 0xFF the second
            // one.
            int color = 0xFFFFFF;
            // An empty row, such as the one between two '^', skips every marker check and keeps
            // anchor 17.
            if (line.length() > 0) {
               // test for first character as digit
               lineWidth[0] = (line.charAt(0) >= '0' && line.charAt(0) <= '9') ? 20
                     : 17;
               // '~' is removed before the icon markers are checked, so a row can start with '~'
               // followed by one of them.
               if (line.charAt(0) == '~') {
                  line = line.deleteCharAt(0);
                  color = 0xFF; // blue
               }
               // Icon markers are honoured only in states 2 and 36; in any other state a leading
               // '`', '|', '%' or '_' is drawn as an ordinary character.
               if (app.gameState == 2) {
                  if (line.charAt(0) == '`') {
                     line = line.deleteCharAt(0);
                     // phase / 50 is 0 for the first 50 of every 100 values of app.cursor.
                     // String 75 with image 158 and string 76 with image 159 take turns every 50
                     // values; cursor 130 gives 30 and the first pair.
                     int phase = app.cursor % 100;
                     int iconIndex;
                     if (phase / 50 == 0) {
                        caption = getString(75);
                        iconIndex = 158;
                     } else {
                        caption = getString(76);
                        iconIndex = 159;
                     }
                     // Image 158 or 159 of bank 4; the other markers take images from banks 1 to 5
                     // the same way.
                     icon = imageBank.cachedImages[4][iconIndex];
                     // The caption uses anchor 20 and the row's colour, so on a '~' row it also
                     // comes from the second atlas.
                     drawText(g, caption, 35,
                           top + (counter - scrollY) * 20 / 2,
                           20, color);
                     // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4). Row r's icon sits at
                     // top + r * 10, because (counter - scrollY) * 20 / 2 evaluates left to
                     // right. screenRotation 0 draws with plain Graphics, and the other modes use
                     // DirectGraphics with transformY's result as x and transformX's as y.
                     if (SerenityApp.screenRotation == 0) {
                        // Plain drawImage works unrotated; the rotated branches draw the same
                        // image through DirectGraphics at the transformed position.
                        g.drawImage(icon, 20, top
                              + (counter - scrollY) * 20 / 2, 20);
                     } else if (SerenityApp.screenRotation == 1) {
                        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                        dg.drawImage(icon,
                              transformY(20, top + (counter - scrollY)
                                    * 20 / 2), transformX(20, top
                                    + (counter - scrollY) * 20 / 2), 20,
                              DirectGraphics.ROTATE_90);
                     } else {
                        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                        dg.drawImage(icon,
                              transformY(20, top + (counter - scrollY)
                                    * 20 / 2), transformX(20, top
                                    + (counter - scrollY) * 20 / 2), 20,
                              DirectGraphics.ROTATE_270);
                     }
                  } else if (line.charAt(0) == '|') {
                     line = line.deleteCharAt(0);
                     // Alternates between images 52 and 53 of bank 1 every 6 units of cursor;
                     // state 2 adds 3 per paint, so the image changes every 2 paints.
                     int phase = (app.cursor / 6) % 2;
                     icon = imageBank.cachedImages[1][52 + phase];
                     if (SerenityApp.screenRotation == 0) {
                        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                        // Unrotated, this marker's image is flipped vertically, and the rotated
                        // branches use the opposite quarter turns to the other markers: 270
                        // degrees for rotation 1 and 90 for the rest.
                        dg.drawImage(icon, 20, top
                              + (counter - scrollY) * 20 / 2, 20,
                              DirectGraphics.FLIP_VERTICAL);
                     } else if (SerenityApp.screenRotation == 1) {
                        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                        dg.drawImage(icon,
                              transformY(20, top + (counter - scrollY)
                                    * 20 / 2), transformX(20, top
                                    + (counter - scrollY) * 20 / 2), 20,
                              DirectGraphics.ROTATE_270);
                     } else {
                        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                        dg.drawImage(icon,
                              transformY(20, top + (counter - scrollY)
                                    * 20 / 2), transformX(20, top
                                    + (counter - scrollY) * 20 / 2), 20,
                              DirectGraphics.ROTATE_90);
                     }
                  } else if (line.charAt(0) == '%') {
                     // Same 50-unit alternation as '`', here between strings 77 and 78, always
                     // with image 160.
                     int phase = app.cursor % 100;
                     int iconIndex = 160;
                     line = line.deleteCharAt(0);
                     caption = phase / 50 == 0 ? getString(77)
                           : getString(78);
                     drawText(g, caption, 35,
                           top + (counter - scrollY) * 20 / 2,
                           20, color);
                     icon = imageBank.cachedImages[4][iconIndex];
                     if (SerenityApp.screenRotation == 0) {
                        g.drawImage(icon, 20, top
                              + (counter - scrollY) * 20 / 2, 20);
                     } else if (SerenityApp.screenRotation == 1) {
                        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                        dg.drawImage(icon,
                              transformY(20, top + (counter - scrollY)
                                    * 20 / 2), transformX(20, top
                                    + (counter - scrollY) * 20 / 2), 20,
                              DirectGraphics.ROTATE_90);
                     } else {
                        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                        dg.drawImage(icon,
                              transformY(20, top + (counter - scrollY)
                                    * 20 / 2), transformX(20, top
                                    + (counter - scrollY) * 20 / 2), 20,
                              DirectGraphics.ROTATE_270);
                     }
                  } else if (line.charAt(0) == '_') {
                     // cursor % 99 stays within 0..98, so phase / 33 is 0, 1 or 2 and picks
                     // string 77, 78 or 79 for 33 values each; cursor 70 gives 79.
                     int phase = app.cursor % 99;
                     line = line.deleteCharAt(0);
                     caption = getString(77 + phase / 33);
                     drawText(g, caption, 35,
                           top + (counter - scrollY) * 20 / 2,
                           20, color);
                     if (SerenityApp.screenRotation == 0) {
                        // Draws image 160 of bank 4 without storing it in icon.
                        g.drawImage(imageBank.cachedImages[4][160], 20,
                              top + (counter - scrollY) * 20 / 2, 20);
                     } else if (SerenityApp.screenRotation == 1) {
                        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                        dg.drawImage(imageBank.cachedImages[4][160],
                              transformY(20, top + (counter - scrollY)
                                    * 20 / 2), transformX(20, top
                                    + (counter - scrollY) * 20 / 2), 20,
                              DirectGraphics.ROTATE_90);
                     } else {
                        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                        dg.drawImage(imageBank.cachedImages[4][160],
                              transformY(20, top + (counter - scrollY)
                                    * 20 / 2), transformX(20, top
                                    + (counter - scrollY) * 20 / 2), 20,
                              DirectGraphics.ROTATE_270);
                     }
                  }
               } else if (app.gameState == 36) {
                  if (line.charAt(0) == '`') {
                     line = line.deleteCharAt(0);
                     // Every two values of levelIndex share a case, so levelIndex 9 gives case
                     // 4. Case 5 and results of 12 or more match no case: the marker is removed
                     // and no icon is drawn.
                     switch (app.levelIndex / 2) {
                     // Case 0, levelIndex 0 or 1, draws three images along the row at x 40, 80 and
                     // 85.
                     case 0:
                        if (SerenityApp.screenRotation == 0) {
                           icon = imageBank.cachedImages[1][24];
                           g.drawImage(icon, 40, top
                                 + (counter - scrollY) * 20 / 2, 20);
                        } else if (SerenityApp.screenRotation == 1) {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[1][24],
                                 transformY(40, top
                                       + (counter - scrollY) * 20 / 2),
                                 transformX(40, top
                                       + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_90);
                        } else {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[1][24],
                                 transformY(40, top
                                       + (counter - scrollY) * 20 / 2),
                                 transformX(40, top
                                       + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_270);
                        }
                        if (SerenityApp.screenRotation == 0) {
                           icon = imageBank.cachedImages[2][58];
                           g.drawImage(icon, 80, top + (counter - scrollY) * 20 / 2, 20);
                           
                        } else if (SerenityApp.screenRotation == 1) {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[2][58],
                                 transformY(80, top
                                       + (counter - scrollY) * 20 / 2),
                                 transformX(80, top
                                       + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_90);
                        } else {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[2][58],
                                 transformY(80, top
                                       + (counter - scrollY) * 20 / 2),
                                 transformX(80, top
                                       + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_270);

                        }
                        if (SerenityApp.screenRotation == 0) {
                           icon = imageBank.cachedImages[2][56];
                           g.drawImage(icon, 85, top + (counter - scrollY) * 20 / 2,
                                 20);
                           
                        } else if (SerenityApp.screenRotation == 1) {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[2][56],
                                 transformY(85, top + (counter - scrollY) * 20 / 2),
                                 transformX(85, top + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_90);
                        } else {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[2][56],
                                 transformY(85, top + (counter - scrollY) * 20 / 2),
                                 transformX(85, top + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_270);

                        }
                        break;
                     case 1:
                        if (SerenityApp.screenRotation == 0) {
                           icon = imageBank.cachedImages[1][22];
                           g.drawImage(icon, 40, top + (counter - scrollY) * 20 / 2,
                                 20);
                           
                        } else if (SerenityApp.screenRotation == 1) {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[1][22],
                                 transformY(40, top + (counter - scrollY) * 20 / 2),
                                 transformX(40, top + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_90);
                        } else {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[1][22],
                                 transformY(40, top + (counter - scrollY) * 20 / 2),
                                 transformX(40, top + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_270);

                        }
                        break;
                     case 2:
                        if (SerenityApp.screenRotation == 0) {
                           icon = imageBank.cachedImages[1][31];
                           g.drawImage(icon, 40, top + (counter - scrollY) * 20 / 2, 20);
                           
                        } else if (SerenityApp.screenRotation == 1) {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[1][31],
                                 transformY(40, top + (counter - scrollY) * 20 / 2),
                                 transformX(40, top + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_90);
                        } else {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[1][31],
                                 transformY(40, top + (counter - scrollY) * 20 / 2),
                                 transformX(40, top + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_270);

                        }
                        break;
                     case 3:
                        if (SerenityApp.screenRotation == 0) {
                           icon = imageBank.cachedImages[2][65];
                           g.drawImage(icon, 40, top + (counter - scrollY) * 20 / 2, 20);
                           
                        } else if (SerenityApp.screenRotation == 1) {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[2][65],
                                 transformY(40, top + (counter - scrollY) * 20 / 2),
                                 transformX(40, top + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_90);
                        } else {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[2][65],
                                 transformY(40, top + (counter - scrollY) * 20 / 2),
                                 transformX(40, top + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_270);

                        }
                        break;
                     // Three level pairs share this case: levelIndex 8 and 9, 20 and 21, and 22
                     // and 23 all draw image 174 of bank 5 twice.
                     case 4:
                     case 10:
                     case 11:
                        if (SerenityApp.screenRotation == 0) {
                           icon = imageBank.cachedImages[5][174];
                           g.drawImage(icon, 40, top + (counter - scrollY) * 20 / 2, 20);
                              
                                } else if (SerenityApp.screenRotation == 1) {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[5][174],
                                 transformY(40, top + (counter - scrollY) * 20 / 2),
                                 transformX(40, top + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_90);
                        } else {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[5][174],
                                 transformY(40, top + (counter - scrollY) * 20 / 2),
                                 transformX(40, top + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_270);
                        }
                        // second copy of the same image, mirrored
                        if (SerenityApp.screenRotation == 0) {
                           // Unrotated, the second copy uses FLIP_HORIZONTAL; the rotated branches
                           // combine FLIP_VERTICAL with the rotation instead.
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[5][174],
                                 80, top + (counter - scrollY) * 20 / 2,
                                 20, DirectGraphics.FLIP_HORIZONTAL);
                        } else if (SerenityApp.screenRotation == 1) {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[5][174],
                                 transformY(80, top + (counter - scrollY)
                                       * 20 / 2), transformX(80, top
                                       + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90);
                        } else {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[5][174],
                                 transformY(80, top + (counter - scrollY)
                                       * 20 / 2), transformX(80, top
                                       + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_270);

                        }
                        break;
                     case 6:
                        if (SerenityApp.screenRotation == 0) {
                           icon = imageBank.cachedImages[1][44];
                           g.drawImage(icon, 40, top + (counter - scrollY) * 20 / 2,
                                 20);
                           
                        } else if (SerenityApp.screenRotation == 1) {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[1][44],
                                 transformY(40, top + (counter - scrollY) * 20 / 2),
                                 transformX(40, top + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_90);
                        } else {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[1][44],
                                 transformY(40, top + (counter - scrollY) * 20 / 2),
                                 transformX(40, top + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_270);

                        }
                        break;
                     case 7:
                        if (SerenityApp.screenRotation == 0) {
                           icon = imageBank.cachedImages[1][37];
                           g.drawImage(icon, 40, top + (counter - scrollY) * 20 / 2,
                                 20);
                           
                        } else if (SerenityApp.screenRotation == 1) {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[1][37],
                                 transformY(40, top + (counter - scrollY) * 20 / 2),
                                 transformX(40, top + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_90);
                        } else {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[1][37],
                                 transformY(40, top + (counter - scrollY) * 20 / 2),
                                 transformX(40, top + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_270);

                        }
                        break;
                     case 8:
                        if (SerenityApp.screenRotation == 0) {
                           icon = imageBank.cachedImages[1][45];
                           g.drawImage(icon, 40, top + (counter - scrollY) * 20 / 2,
                                 20);
                           
                        } else if (SerenityApp.screenRotation == 1) {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[1][45],
                                 transformY(40, top + (counter - scrollY) * 20 / 2),
                                 transformX(40, top + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_90);
                        } else {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[1][45],
                                 transformY(40, top + (counter - scrollY) * 20 / 2),
                                 transformX(40, top + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_270);

                        }
                        break;
                     case 9:
                        if (SerenityApp.screenRotation == 0) {
                           // Image 68 is drawn 8 px right of and 16 px below the row position, and
                           // image 69 then at the row position itself.
                           icon = imageBank.cachedImages[2][68];
                           g.drawImage(icon, 48, top + 16 + (counter - scrollY) * 20 / 2,
                                 20);
                           
                        } else if (SerenityApp.screenRotation == 1) {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[2][68],
                                 transformY(48, top + 16 + (counter - scrollY) * 20 / 2),
                                 transformX(48, top + 16 + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_90);
                        } else {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[2][68],
                                 transformY(48, top + 16 + (counter - scrollY) * 20 / 2),
                                 transformX(48, top + 16 + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_270);

                        }
                        if (SerenityApp.screenRotation == 0) {
                           icon = imageBank.cachedImages[2][69];
                           g.drawImage(icon, 40, top + (counter - scrollY) * 20 / 2,
                                 20);
                           
                        } else if (SerenityApp.screenRotation == 1) {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[2][69],
                                 transformY(40, top + (counter - scrollY) * 20 / 2),
                                 transformX(40, top + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_90);
                        } else {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[2][69],
                                 transformY(40, top + (counter - scrollY) * 20 / 2),
                                 transformX(40, top + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_270);

                        }
                        break;
                     }
                  } else if (line.charAt(0) == '%') {
                     line = line.deleteCharAt(0);
                     // Image 75 of bank 2 is drawn only when screenRotation is 0.
                     if (SerenityApp.screenRotation == 0) {
                        if (SerenityApp.screenRotation == 0) {
                           icon = imageBank.cachedImages[2][75];
                           g.drawImage(icon, 40, top + (counter - scrollY) * 20 / 2, 20);
                           
                        } else if (SerenityApp.screenRotation == 1) {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[2][75],
                                 transformY(40, top + (counter - scrollY) * 20 / 2),
                                 transformX(40, top + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_90);
                        } else {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[2][75],
                                 transformY(40, top + (counter - scrollY) * 20 / 2),
                                 transformX(40, top + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_270);

                        }
                     }
                  } else if (line.charAt(0) == '_') {
                     line = line.deleteCharAt(0);
                     // For '_' the image depends on SerenityApp.arcadeMode and levelIndex. In
                     // arcade mode, level 0 draws [3][128] and other levels draw [2][58] and [2][56]
                     // at x 70 and 75. In story mode, level 0 draws [4][172], level 6 draws
                     // [2][79], and others draw [1][44].
                     if (SerenityApp.arcadeMode) {
                        if (app.levelIndex == 0) {
                           if (SerenityApp.screenRotation == 0) {
                              icon = imageBank.cachedImages[3][128];
                              g.drawImage(icon, 40, top + (counter - scrollY) * 20 / 2,
                                    20);
                              
                           } else if (SerenityApp.screenRotation == 1) {
                              DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                              dg.drawImage(imageBank.cachedImages[3][128], transformY(40, top
                                          + (counter - scrollY) * 20 / 2),
                                    transformX(40, top
                                          + (counter - scrollY) * 20 / 2),
                                    20, DirectGraphics.ROTATE_90);
                           } else {
                              DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                              dg.drawImage(imageBank.cachedImages[3][128], transformY(40, top
                                          + (counter - scrollY) * 20 / 2),
                                    transformX(40, top
                                          + (counter - scrollY) * 20 / 2),
                                    20, DirectGraphics.ROTATE_270);

                           }
                        } else {
                           if (SerenityApp.screenRotation == 0) {
                              g.drawImage(imageBank.cachedImages[2][58], 70,
                                    top + (counter - scrollY) * 20 / 2,
                                    20);
                              
                           } else if (SerenityApp.screenRotation == 1) {
                              DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                              dg.drawImage(imageBank.cachedImages[2][58],
                                    transformY(70, top
                                          + (counter - scrollY) * 20 / 2),
                                    transformX(70, top
                                          + (counter - scrollY) * 20 / 2),
                                    20, DirectGraphics.ROTATE_90);
                           } else {
                              DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                              dg.drawImage(imageBank.cachedImages[2][58],
                                    transformY(70, top
                                          + (counter - scrollY) * 20 / 2),
                                    transformX(70, top
                                          + (counter - scrollY) * 20 / 2),
                                    20, DirectGraphics.ROTATE_270);

                           }
                           if (SerenityApp.screenRotation == 0) {
                              g.drawImage(imageBank.cachedImages[2][56], 75,
                                    top + (counter - scrollY) * 20 / 2,
                                    20);
                              
                           } else if (SerenityApp.screenRotation == 1) {
                              DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                              dg.drawImage(imageBank.cachedImages[2][56], transformY(75, top
                                          + (counter - scrollY) * 20 / 2),
                                    transformX(75, top
                                          + (counter - scrollY) * 20 / 2),
                                    20, DirectGraphics.ROTATE_90);
                           } else {
                              DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                              dg.drawImage(imageBank.cachedImages[2][56], transformY(75, top
                                          + (counter - scrollY) * 20 / 2),
                                    transformX(75, top
                                          + (counter - scrollY) * 20 / 2),
                                    20, DirectGraphics.ROTATE_270);

                           }
                        }
                     } else {
                        if (app.levelIndex == 0) {
                           if (SerenityApp.screenRotation == 0) {
                              g.drawImage(imageBank.cachedImages[4][172], 40, top
                                    + (counter - scrollY) * 20 / 2,
                                    20);
                              
                           } else if (SerenityApp.screenRotation == 1) {
                              DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                              dg.drawImage(imageBank.cachedImages[4][172], transformY(40, top
                                          + (counter - scrollY) * 20 / 2),
                                    transformX(40, top
                                          + (counter - scrollY) * 20 / 2),
                                    20, DirectGraphics.ROTATE_90);
                           } else {
                              DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                              dg.drawImage(imageBank.cachedImages[4][172], transformY(40, top
                                          + (counter - scrollY) * 20 / 2),
                                    transformX(40, top
                                          + (counter - scrollY) * 20 / 2),
                                    20, DirectGraphics.ROTATE_270);

                           }
                        } else if (app.levelIndex == 6) {
                           if (SerenityApp.screenRotation == 0) {
                              icon = imageBank.cachedImages[2][79];
                              g.drawImage(icon, 40, top + (counter - scrollY) * 20 / 2,
                                    20);
                              
                           } else if (SerenityApp.screenRotation == 1) {
                              DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                              dg.drawImage(imageBank.cachedImages[2][79],
                                    transformY(40, top + (counter - scrollY)
                                          * 20 / 2), transformX(40, top
                                          + (counter - scrollY) * 20 / 2), 20,
                                    DirectGraphics.ROTATE_90);
                           } else {
                              DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                              dg.drawImage(imageBank.cachedImages[2][79],
                                    transformY(40, top + (counter - scrollY)
                                          * 20 / 2), transformX(40, top
                                          + (counter - scrollY) * 20 / 2), 20,
                                    DirectGraphics.ROTATE_270);

                           }
                        } else {
                           if (SerenityApp.screenRotation == 0) {
                              g.drawImage(imageBank.cachedImages[1][44], 40,
                                    top + (counter - scrollY) * 20 / 2,
                                    20);
                              
                           } else if (SerenityApp.screenRotation == 1) {
                              DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                              dg.drawImage(imageBank.cachedImages[1][44], transformY(40, top
                                          + (counter - scrollY) * 20 / 2),
                                    transformX(40, top
                                          + (counter - scrollY) * 20 / 2),
                                    20, DirectGraphics.ROTATE_90);
                           } else {
                              DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                              dg.drawImage(imageBank.cachedImages[1][44], transformY(40, top
                                          + (counter - scrollY) * 20 / 2),
                                    transformX(40, top
                                          + (counter - scrollY) * 20 / 2),
                                    20, DirectGraphics.ROTATE_270);

                           }
                        }
                     }
                  } else if (line.charAt(0) == '|') {
                     line = line.deleteCharAt(0);
                     // For '|', level 0 shows [1][54] or [1][52] depending on app.arcadeMode.
                     // Level 4 shows [1][45] at the x 48, +16 position. Any other level draws
                     // [2][68] and [2][69] both at x 40.
                     if (app.levelIndex == 0) {
                        if (SerenityApp.screenRotation == 0) {
                           icon = imageBank.cachedImages[1][app.arcadeMode ? 54
                                 : 52];
                           g.drawImage(icon, 40, top + (counter - scrollY) * 20 / 2,
                                 20);
                           
                        } else if (SerenityApp.screenRotation == 1) {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[1][app.arcadeMode ? 54
                                       : 52],
                                 transformY(40, top + (counter - scrollY)
                                       * 20 / 2), transformX(40, top
                                       + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_90);
                        } else {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[1][app.arcadeMode ? 54
                                       : 52],
                                 transformY(40, top + (counter - scrollY)
                                       * 20 / 2), transformX(40, top
                                       + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_270);

                        }
                     } else if (app.levelIndex == 4) {
                        if (SerenityApp.screenRotation == 0) {
                           icon = imageBank.cachedImages[1][45];
                           g.drawImage(icon, 48, top + 16 + (counter - scrollY) * 20 / 2,
                                 20);
                           
                        } else if (SerenityApp.screenRotation == 1) {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[1][45],
                                 transformY(48, top + 16 + (counter - scrollY) * 20 / 2),
                                 transformX(48, top + 16 + (counter - scrollY) * 20 / 2),
                                 20, DirectGraphics.ROTATE_90);
                        } else {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[1][45],
                                 transformY(48, top + 16 + (counter - scrollY) * 20 / 2),
                                 transformX(48, top + 16 + (counter - scrollY) * 20 / 2),
                                 20, DirectGraphics.ROTATE_270);

                        }
                     } else {
                        if (SerenityApp.screenRotation == 0) {
                           icon = imageBank.cachedImages[2][68];
                           g.drawImage(icon, 40, top + (counter - scrollY) * 20 / 2, 20);
                           
                        } else if (SerenityApp.screenRotation == 1) {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[2][68],
                                 transformY(40, top + (counter - scrollY)
                                       * 20 / 2), transformX(40, top
                                       + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_90);
                        } else {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[2][68],
                                 transformY(40, top + (counter - scrollY)
                                       * 20 / 2), transformX(40, top
                                       + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_270);

                        }
                        if (SerenityApp.screenRotation == 0) {
                           g.drawImage(imageBank.cachedImages[2][69], 40,
                                 top + (counter - scrollY) * 20 / 2,
                                 20);
                           
                        } else if (SerenityApp.screenRotation == 1) {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[2][69],
                                 transformY(40, top + (counter - scrollY)
                                       * 20 / 2), transformX(40, top
                                       + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_90);
                        } else {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[2][69],
                                 transformY(40, top + (counter - scrollY)
                                       * 20 / 2), transformX(40, top
                                       + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_270);

                        }
                     }
                  }
               } // state 36
            }
            // anchor, line spacing and left margin of the text depend on the game state
            lineWidth[0] = (app.gameState == 35 || app.gameState == 5 || app.gameState == 2
                  || app.gameState == 36 || app.gameState == 39)
                  ? 20 : lineWidth[0];
            // These assignments run in order and each later one wins. The state list above forces
            // 20, then state 39 with cutsceneClosing goes back to 17. In the five listed states the
            // digit test above has no effect.
            lineWidth[0] = (app.gameState == 39)
                  && app.cutsceneClosing ? 17 : lineWidth[0];
            // Ten-pixel rows match the 10 px icon rows of states 2 and 36; any state not listed
            // uses 18 px.
            int rowSpacing = (app.gameState == 41
                  || app.gameState == 36
                  || app.gameState == 35
                  || app.gameState == 39 || app.gameState == 2
                  || app.gameState == 5 || app.gameState == 3)
                  ? 10
                  : 18;
            // State 30 uses 10 px rows only while app.cursor is positive; at 0 or below it keeps
            // 18.
            rowSpacing = (app.gameState == 30 && app.cursor > 0) ? 10
                  : rowSpacing;
            // The left margin is 15, 35 in state 35, 32 in state 3, and 10 in state 39 while
            // cutsceneClosing; later lines override earlier ones. For example, state 39 with
            // cutsceneClosing ends with 17, spacing 10 and margin 10.
            int left = (app.gameState == 35) ? 35
                  : 15;
            left = (app.gameState == 3) ? 32 : left;
            left = (app.gameState == 39 && app.cutsceneClosing) ? 10 : left;
            // Row r of the window is drawn at top + r * rowSpacing, so with rowSpacing 18 the fourth
            // row (r = 3) lands 54 px below top.
            drawText(g, line.toString(), left, top
                  + (counter - scrollY) * rowSpacing, lineWidth[0], color);
         }
      }
      // The [3][132] image signals more text. Unflipped, 30 px above the bottom, it shows when
      // lines remain below; flipped, 40 px above the bottom, it shows when lines lie above.
      // Neither appears for text that fits.
      if (lineNum > lines) {
         if (scrollY < lineNum - lines) {
            if (SerenityApp.screenRotation == 0) {
               // Unrotated x is 4 * tilesWide - 4, half of the 8 * tilesWide screen width less 4;
               // tilesWide 22 gives 84.
               g.drawImage(imageBank.cachedImages[3][132],
                     4 * SerenityApp.tilesWide - 4,
                     8 * SerenityApp.tilesHigh - 30,
                     20);
               
            } else if (SerenityApp.screenRotation == 1) {
               DirectGraphics dg = DirectUtils.getDirectGraphics(g);
               dg.drawImage(imageBank.cachedImages[3][132], transformY(4 * SerenityApp.tilesWide,
                     8 * SerenityApp.tilesHigh - 30), transformX(
                     4 * SerenityApp.tilesWide,
                     8 * SerenityApp.tilesHigh - 30), 20,
                     DirectGraphics.ROTATE_90);
            } else {
               DirectGraphics dg = DirectUtils.getDirectGraphics(g);
               dg.drawImage(imageBank.cachedImages[3][132], transformY(4 * SerenityApp.tilesWide,
                     8 * SerenityApp.tilesHigh - 30), transformX(
                     4 * SerenityApp.tilesWide,
                     8 * SerenityApp.tilesHigh - 30), 20,
                     DirectGraphics.ROTATE_270);

            }
         }
         // This test fails for the negative values state 39 allows, so the flipped image stays
         // hidden while text scrolls in from below.
         if (scrollY > 0) {
            if (SerenityApp.screenRotation == 0) {
               DirectGraphics dg = DirectUtils.getDirectGraphics(g);
               dg.drawImage(imageBank.cachedImages[3][132],
                     4 * SerenityApp.tilesWide - 4,
                     8 * SerenityApp.tilesHigh - 40,
                     20, DirectGraphics.FLIP_VERTICAL);
            } else if (SerenityApp.screenRotation == 1) {
               DirectGraphics dg = DirectUtils.getDirectGraphics(g);
               // When rotated, the flipped look comes from the opposite quarter turn rather than
               // FLIP_VERTICAL.
               dg.drawImage(imageBank.cachedImages[3][132], transformY(4 * SerenityApp.tilesWide,
                     8 * SerenityApp.tilesHigh - 40), transformX(
                     4 * SerenityApp.tilesWide,
                     8 * SerenityApp.tilesHigh - 40), 20,
                     DirectGraphics.ROTATE_270);
            } else {
               DirectGraphics dg = DirectUtils.getDirectGraphics(g);
               dg.drawImage(imageBank.cachedImages[3][132], transformY(4 * SerenityApp.tilesWide,
                     8 * SerenityApp.tilesHigh - 40), transformX(
                     4 * SerenityApp.tilesWide,
                     8 * SerenityApp.tilesHigh - 40), 20,
                     DirectGraphics.ROTATE_90);

            }
         }

      } // lineNum > lines
   }
	public static int status = 0;

	/**
	 * Draws text with a bitmap font: for each character the clip is set to one cell, and the whole
	 * atlas is drawn shifted so that the glyph lands in that cell. anchor 17 centres the text and
	 * ignores x; any other value uses x as the left edge, and y is the top of the cells.
	 */
	public void drawText(Graphics g, String text,
			int x, int y, int anchor, int color) {
		// Index into fontImages: 0 for normal text, plus 1 for colour 0xFF, plus 2 for the narrow
		// states.
		int atlas = 0;

		// replace the text with dashes in these states
		if (SerenityApp.dashPaints > 0
				&& (SerenityApp.gameState < 30 || SerenityApp.gameState == 31)) {
			// The dashes keep the text's length, so centring puts them exactly where the real text
			// will appear; paint arranges this for the first dirty paint after each state change.
			StringBuffer dashes = new StringBuffer(
					text.length());
			int k = text.length();
			while (k-- > 0) {
				dashes.append('-');
			}
			text = dashes.toString();
		}
		// Default cells are 7 by 7 in 13 columns; a glyph's shift in the atlas is its column and
		// row times these sizes.
		int cellHeight = 7;
		int cellWidth = 7;
		int atlasRows = 5;
		int atlasColumns = 13;

		// States 35, 32 and 40 use cells 4 wide and 8 high, so centred text there takes 4 px per
		// character.
		if ((SerenityApp.gameState == 35) || (SerenityApp.gameState == 32)
				|| (SerenityApp.gameState == 40)) {
			cellHeight = 8;
			cellWidth = 4;
		}

		// Only exactly 0xFF selects the second atlas; every other colour value, 0xFFFFFF included,
		// draws with atlas 0 or 2.
		if (color == 255) {
			// Bit 0 picks the atlas for color 255; bit 1 adds states 35, 32 and 40.
			atlas = 1;
		}
		if ((SerenityApp.gameState == 35) || (SerenityApp.gameState == 32)
				|| (SerenityApp.gameState == 40)) {
			atlas += 2;
		}

		// 17 is Graphics.HCENTER | TOP. From here on anchor holds the x of the first glyph.
		if ((anchor == 17) && (SerenityApp.gameState != -8)) {
			// Centres on half of 8 * tilesWide: with tilesWide 22 and ten 7 px characters the text
			// starts at 88 - 35 = 53. For screenRotation 1 the half width is added instead of
			// subtracted.
			anchor = SerenityApp.tilesWide
					* 8
					/ 2
					+ (SerenityApp.screenRotation % 2 == 0 ? -(cellWidth * text
							.length()) / 2 : cellWidth * text.length() / 2);
		} else if ((anchor == 17) && (SerenityApp.gameState == -8)) {
			// State -8 centres on the real canvas width, getWidth() / 2, instead of the tile grid;
			// the getWidth() callers pass as x in that state is not used.
			anchor = getWidth()
					/ 2
					+ (SerenityApp.screenRotation % 2 == 0 ? -(cellWidth * text
							.length()) / 2 : cellWidth * text.length() / 2);
		} else {
			// For screenRotation 1 the left edge is measured back from getHeight(); rotations 0
			// and 2 use x as given.
			anchor = SerenityApp.screenRotation % 2 == 0 ? x
					: getHeight() - x;
		}
		// rotated drawing: swap the axes and the glyph size
		if (SerenityApp.screenRotation != 0) {
			// Swaps y and anchor through their sum: 3 and 10 sum to 13, leaving 10 and 3.
			int sum = anchor + y;
			y = sum - y;
			anchor = sum - y;
			if (SerenityApp.screenRotation == 2) {
				// Rotation 2 mirrors the swapped position: with bufHeight 208, a value of 50
				// becomes 208 - 24 - 50 = 134.
				anchor = imageBank.bufHeight - 24 - anchor;
			}
			if (SerenityApp.screenRotation == 1) {
				// Rotation 1 moves the text back by one cell width, still the unswapped width at
				// this point.
				y -= cellWidth;
			}
			// Swaps the cell sizes with the same sum trick, so 4 by 8 cells become 8 by 4 for
			// rotated drawing.
			int cellSum = cellWidth + cellHeight;
			cellHeight = cellSum - cellHeight;
			cellWidth = cellSum - cellHeight;
		}

		// Spaces draw nothing but still take a cell, because each glyph's position is computed
		// from its index.
		for (int index = 0; index < text.length(); index++) {
			// Upper-casing folds letters onto one set of glyphs, which leaves the atlas cells of
			// 'a' to 'z' for the accented characters mapped just below.
			char c = Character.toUpperCase(text.charAt(index));

			if (c != ' ') {
				int n;

				// Only characters above 'z' are looked up. Each table entry is upper-cased too, so
				// 'ü' and 'Ü' both match index 1 and draw as glyph 'b'; a character that is not
				// found keeps its own code.
				if (c > 'z')
					for (n = 0; n < this.umlautChars.length; n++) {
						if (Character.toUpperCase(this.umlautChars[n]) == c) {
							c = (char) (97 + n);
							break;
						}
					}
				// n, the umlaut index above, now holds the glyph's x.
				n = SerenityApp.screenRotation != 0 ? anchor : anchor + index
						* cellWidth;
				// Unrotated glyphs advance along x; rotation 1 moves glyphY up by one cell per
				// character and rotation 2 moves it down.
				int glyphY = SerenityApp.screenRotation == 0 ? y
						: SerenityApp.screenRotation == 1 ? y - index * cellHeight
								: y + index * cellHeight;
				// The clip lets only one glyph cell of the whole atlas show; it is reset after each
				// glyph.
				g.setClip(n, glyphY, cellWidth, cellHeight);
				if (SerenityApp.screenRotation == 0) {
					// The atlas has 13 glyphs per row, counted from the space character: 'A' is
					// index 33, so column 7, row 2, shifted left 7*cellWidth.
					g.drawImage(fontImages[atlas], n - (c - ' ') % atlasColumns * cellWidth,
							glyphY - (c - ' ') / atlasColumns * cellHeight, 20);
				}
				// Turned 90 degrees, the atlas row becomes a horizontal shift and the column,
				// counted back from the last column, a vertical one: 'A' (index 33, column 7, row
				// 2) shifts by 2 cell widths and 5 cell heights.
				if (SerenityApp.screenRotation == 1) {
					DirectUtils.getDirectGraphics(g).drawImage(
							fontImages[atlas], n - (c - ' ') / atlasColumns * cellWidth,
							glyphY - (atlasColumns - 1 - (c - ' ') % atlasColumns) * cellHeight, 20, DirectGraphics.ROTATE_90);
				}

				// Turned 270 degrees, the row counted back from row atlasRows - 1 = 4 gives the
				// horizontal shift and the column the vertical one, so 'A' shifts by 2 widths and
				// 7 heights.
				if (SerenityApp.screenRotation == 2) {
					DirectUtils.getDirectGraphics(g).drawImage(
							fontImages[atlas], n - (atlasRows - 1 - (c - ' ') / atlasColumns) * cellWidth,
							glyphY - (c - ' ') % atlasColumns * cellHeight, 20, DirectGraphics.ROTATE_270);
				}
				// Restores a full-canvas clip, which also replaces any clip the caller had set
				// before calling.
				g.setClip(0, 0, getWidth(), getHeight());
			}
		}
	}

	public KeyInputCanvas(SerenityApp app, TileMapView imageBank) {
		// Masking with 0xFFFFFFF8 clears the low three bits and rounds down to a multiple of 8: a
		// 181 px canvas gives 176.
		this.canvasWidth = getWidth() & 0xFFFFFFF8;
		this.canvasHeight = getHeight() & 0xFFFFFFF8;

		this.app = app;
		// imageBank is static, so drawWrappedText and the rotation helpers use the bank passed to
		// the latest constructor.
		this.imageBank = imageBank;
		// Slots 0 to 12 hold game actions and hand-mapped digits, and slot 13 is softKeySlot.
		this.keyStates = new boolean[14];
	}

    /**
     * Painting also advances game state: it moves app.cursor, frameIndex, position, dashPaints and
     * even gameState. Each repaint is therefore one animation tick, and the method is synchronized
     * so those updates do not interleave with another paint.
     */
    public synchronized void paint(Graphics g) {
        // Overlays use these multiple-of-8 sizes, while other drawing here calls getWidth() and
        // getHeight() directly.
        int width = canvasWidth;
        int height = canvasHeight;
        // When dirty is false, only the final else branch runs: state 12 and the negative startup
        // states.
        if (dirty) {
            // paintedState remembers the state painted last time. On a state change, position is
            // reset and dashPaints restarts at 1; after that it counts down once per
            // dirty paint and stops at 0.
            if (app.paintedState != app.gameState) {
                position = 0;
                app.paintedState = app.gameState;
                app.dashPaints = 1;
            } else if (app.dashPaints > 0) {
                app.dashPaints--;
            }
            // States below 30 draw over the tile scene and always end with a footer and return, so
            // the HUD, messages and sweep further down never run for them.
            if (app.gameState < 30) {
                imageBank.paint(g, 0, 0);
                if (app.gameState == 0) {
                    for (int item = 0; item <= 5; item++) {
                        // Items are 20 px apart, starting 50 px above the centre: with tilesHigh
                        // 26, item 0 sits at y 54 and item 5 at 154. The item equal to app.cursor
                        // is drawn from the second atlas.
                        drawText(g, getString(item), SerenityApp.tilesWide * 8 / 2, SerenityApp.tilesHigh * 8 / 2 - 50 - 10 + item * 20 + 10, 17, app.cursor == item ? 0x000000FF : 0x00FFFFFF);
                    }
                }
                if (app.gameState == 2) {
                    // cursor runs 0, 3, ... 198 and then wraps to 0. This drives the alternating
                    // captions of drawWrappedText's markers; the '%' caption first changes on the
                    // 17th paint, at cursor 51.
                    app.cursor += 3;
                    if (app.cursor > 199) {
                        app.cursor = 0;
                    }
                    // lines is (8 * tilesHigh - 30) / 23 * 2; with tilesHigh 26 that is 178 / 23 =
                    // 7, times 2 = 14, giving 13 rows of 10 px from y 25.
                    drawWrappedText(g, getString(11), SerenityApp.tilesWide * 8 + 4, (SerenityApp.tilesHigh * 8 - 30) / 23 * 2, 25);
                }
                if (app.gameState == 5) {
                    drawWrappedText(g, getString(12), SerenityApp.tilesWide * 8, (SerenityApp.tilesHigh * 8 - 30) / 23 * 2, 25);
                }
                // States 6 and 7 list strings 6 to 8, 20 px apart from 20 px above the centre;
                // cursor 0 to 2 picks the highlighted one.
                if (app.gameState == 6 || app.gameState == 7) {
                    for (int item = 6; item <= 8; item++) {
                        drawText(g, getString(item), SerenityApp.tilesWide * 8 / 2, SerenityApp.tilesHigh * 8 / 2 - 20 + (item - 6) * 20, 17, app.cursor == item - 6 ? 0x000000FF : 0x00FFFFFF);
                    }
                }
                // States 8 and 9 show title 144 or 145 above two choices, strings 7 and 8, with
                // cursor 0 or 1 picking the highlight.
                if (app.gameState == 8 || app.gameState == 9) {
                    drawText(g, app.gameState == 8 ? getString(144) : getString(145), SerenityApp.tilesWide * 8 / 2, 30, 17, 0x000000FF);
                    for (int item = 7; item <= 8; item++) {
                        drawText(g, getString(item), SerenityApp.tilesWide * 8 / 2, SerenityApp.tilesHigh * 8 / 2 - 10 + (item - 7) * 20, 17, app.cursor == item - 7 ? 0x000000FF : 0x00FFFFFF);
                    }
                }
                if (app.gameState == 4) {
                    for (int item = 16; item <= 19; item++) {
                        String s = getString(item);
                        if (item == 17) {
                            // autoFire 0, 1 and any other value pick strings 111, 14 and 15;
                            // soundOn is added to 111, so 0 and 1 give 111 and 112.
                            s = s + ":" + (app.autoFire == 0 ? getString(111) : app.autoFire == 1 ? getString(14) : getString(15));
                        }
                        if (item == 16) {
                            s = s + ":" + getString(111 + app.soundOn);
                        }
                        // Four option rows start 30 px above the centre, 20 px apart, and item 16
                        // + cursor is highlighted.
                        drawText(g, s, SerenityApp.tilesWide * 8 / 2, SerenityApp.tilesHigh * 8 / 2 - 30 + (item - 16) * 20, 17, app.cursor == item - 16 ? 0x000000FF : 0x00FFFFFF);
                    }
                }
                if (app.gameState == 11) {
                    // frameIndex cycles 0 to 9, and frameIndex / 2 % 2 is 0 for 0, 1, 4, 5, 8 and
                    // 9, so the title shows on 6 of every 10 paints.
                    frameIndex = frameIndex > 8 ? 0 : frameIndex + 1;
                    if (frameIndex / 2 % 2 == 0) {
                        String title;
                        // Entries past app.bestLevel read "Locked", except cursor 6, which always
                        // keeps string 28.
                        if (app.cursor > app.bestLevel && app.cursor != 6) {
                            title = "Locked";
                        } else {
                            title = getString(28);
                        }
                        drawText(g, title, SerenityApp.tilesWide * 8 / 2, 20, 17, 0x000000FF);
                    }
                    for (int item = 29; item <= 35; item++) {
                        drawText(g, getString(item), SerenityApp.tilesWide * 8 / 2, SerenityApp.tilesHigh * 8 / 2 - 60 + (item - 29) * 20, 17, app.cursor == item - 29 ? 0x000000FF : 0x00FFFFFF);
                    }
                    // A lone apostrophe at x 75 on the row of item 34 takes that row's highlight
                    // when cursor is 5.
                    drawText(g, "'", 75, SerenityApp.tilesHigh * 8 / 2 - 60 + 100, 20, app.cursor == 5 ? 0x000000FF : 0x00FFFFFF);
                }
                // States 1 and 10 share the blinking title layout of state 11, each with three
                // items 20 px apart.
                if (app.gameState == 1) {
                    frameIndex = frameIndex > 8 ? 0 : frameIndex + 1;
                    if (frameIndex / 2 % 2 == 0) {
                        drawText(g, getString(24), SerenityApp.tilesWide * 8 / 2, 20, 17, 0x000000FF);
                    }
                    for (int item = 25; item <= 27; item++) {
                        drawText(g, getString(item), SerenityApp.tilesWide * 8 / 2, SerenityApp.tilesHigh * 8 / 2 - 20 + (item - 25) * 20, 17, app.cursor == item - 25 ? 0x000000FF : 0x00FFFFFF);
                    }
                }
                if (app.gameState == 10) {
                    frameIndex = frameIndex > 8 ? 0 : frameIndex + 1;
                    if (frameIndex / 2 % 2 == 0) {
                        drawText(g, getString(20), SerenityApp.tilesWide * 8 / 2, 20, 17, 0x000000FF);
                    }
                    for (int item = 21; item <= 23; item++) {
                        drawText(g, getString(item), SerenityApp.tilesWide * 8 / 2, SerenityApp.tilesHigh * 8 / 2 - 20 + (item - 21) * 20, 17, app.cursor == item - 21 ? 0x000000FF : 0x00FFFFFF);
                    }
                }
                if (app.gameState == 3) {
                    frameIndex = frameIndex > 8 ? 0 : frameIndex + 1;
                    // position is reset on every paint of this state as well.
                    position = 0;
                    StringBuffer table = new StringBuffer(0);
                    // highScoreRank -1 means no entry is being edited and string 3 heads the table
                    // in blue; otherwise strings 9 and 10 head it, the second one blue.
                    if (app.highScoreRank == -1) {
                        // The header's closing '^' followed by the first row's '^' leaves one
                        // empty line before the scores.
                        table.append("~" + getString(3) + "^");
                    } else {
                        table.append(getString(9) + "^~" + getString(10) + "^");
                    }
                    for (int row = 0; row < 10; row++) {
                        // The row being edited gets '~', so drawWrappedText draws it from the
                        // second atlas.
                        if (app.highScoreRank == row) {
                            table.append("^~");
                        } else {
                            table.append("^");
                        }
                        String name = app.highScoreNames[row].trim();
                        // blink the character being edited
                        if (app.highScoreRank == row && frameIndex / 2 % 2 == 0) {
                            StringBuffer nameBuffer = new StringBuffer(name);
                            // app.cursor indexes the character being edited and must be below the
                            // trimmed name's length, or setCharAt throws.
                            nameBuffer.setCharAt(app.cursor, ' ');
                            name = nameBuffer.toString();
                        }
                        table.append(row + 1);
                        table.append('.');
                        // Ranks 1 to 9 get an extra space so their names line up with "10.".
                        if (row < 9) {
                            table.append(' ');
                        }
                        table.append(name + " - ");
                        StringBuffer scoreBuffer = new StringBuffer("" + app.highScores[row]);
                        // Scores are right-aligned in six characters: 4200 becomes "  4200";
                        // longer scores are kept whole.
                        while (scoreBuffer.length() < 6) {
                            scoreBuffer.insert(0, ' ');
                        }
                        table.append(scoreBuffer.toString());
                    }
                    // lines is 8 * tilesHigh / 20 * 2 and top is 15; in state 3 drawWrappedText
                    // uses 10 px rows and a left margin of 32.
                    drawWrappedText(g, table.toString(), SerenityApp.tilesWide * 8, SerenityApp.tilesHigh * 8 / 20 * 2, 15);
                }
                String footer;
                // The listed menu states take string 41 as footer; state -2 shows the last
                // language name and any other state string 39.
                if (app.gameState == 8 || app.gameState == 9 || app.gameState == 0 || app.gameState == 11 || app.gameState == 6
                        || app.gameState == 1 || app.gameState == 4 || app.gameState == 7 || app.gameState == 10) {
                    footer = getString(41);
                } else {
                    footer = app.gameState == -2 ? languageNames[languageNames.length - 1] : getString(39);
                }
                if (app.gameState == 3 && app.highScoreRank != -1) {
                    footer = getString(146);
                }
                // The footer is centred 20 px above the bottom in the second atlas.
                drawText(g, footer, SerenityApp.tilesWide * 8 / 2, SerenityApp.tilesHigh * 8 - 20, 17, 0x000000FF);
                return;
            }
            // State 39 replaces the tile scene with a black fill and the cutscene picture.
            if (app.gameState != 39) {
                imageBank.paint(g, 0, 0);
            } else {
                g.setColor(0x00000000);
                // A fixed 176 by 208 area is filled, not the canvas size.
                g.fillRect(0, 0, 176, 208);
                // The image is loaded lazily, only while cutsceneClosing is set and none is cached.
                // levelIndex / 2 uses integer division, so levels 4 and 5 both load "/cut02.png".
                // A failed load is ignored and leaves cutsceneImage null.
                if (SerenityApp.cutsceneClosing && cutsceneImage == null) {
                    try {
                        cutsceneImage = Image.createImage("/cut0" + app.levelIndex / 2 + ".png");
                    } catch (Exception ex) {
                    }
                }
                // screenRotation 0 draws the image unrotated at the screen centre. Otherwise
                // DirectGraphics rotates it by 90 (screenRotation 1) or 270 degrees about the fixed
                // point 88,108, matching the three HUD layouts below.
                if (app.screenRotation == 0) {
                    g.drawImage(cutsceneImage, SerenityApp.tilesWide * 4, SerenityApp.tilesHigh * 4, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
                    directGraphics.drawImage(cutsceneImage, 88, 108, Graphics.HCENTER | Graphics.VCENTER, app.screenRotation == 1 ? DirectGraphics.ROTATE_90 : DirectGraphics.ROTATE_270);
                }
                // Intro text phase. Cursor gains 3 per paint, and when it passes the end of a
                // scene the image is dropped, cutsceneClosing is set and cursor restarts at -60. The
                // closing phase below adds 5 per paint and draws nothing until cursor reaches 0,
                // which is a 12-paint pause.
                if (!SerenityApp.cutsceneClosing) {
                    // Levels 0 and 10 take the last branch, while 2, 6, and 4, 8 or above 11 have
                    // their own; any other level, such as 3, matches no inner branch, so this
                    // phase then draws no text and leaves cursor unchanged.
                    if (app.levelIndex != 0 && app.levelIndex != 10) {
                        if (app.levelIndex == 2) {
                            // Timing follows text length at 5 cursor units per character: a
                            // 40-character string 116 ends the phase once cursor passes 220, on
                            // the 74th paint at 3 per paint.
                            int textLength = getString(116).length();
                            app.cursor += 3;
                            drawWrappedText(g, getString(116), SerenityApp.tilesWide * 8, SerenityApp.tilesHigh * 8 - 20, 15);
                            if (app.cursor > textLength * 5 + 20) {
                                cutsceneImage = null;
                                SerenityApp.cutsceneClosing = true;
                                app.cursor = -60;
                            }
                        } else if (app.levelIndex == 6) {
                            // Strings 119 to 123 play in overlapping windows, each starting once
                            // the 5-per-character share of the strings before it has passed. The
                            // second and fourth are drawn near the bottom at 8 * tilesHigh - 40,
                            // the others from top 15.
                            int textId = 119;
                            int length1 = getString(textId).length();
                            int length2 = getString(textId + 1).length();
                            int length3 = getString(textId + 2).length();
                            int length4 = getString(textId + 3).length();
                            int length5 = getString(textId + 4).length();
                            app.cursor += 3;
                            if (app.cursor < (length1 + length2) * 5) {
                                drawWrappedText(g, getString(textId), SerenityApp.tilesWide * 8, SerenityApp.tilesHigh * 8 - 20, 15);
                            }
                            if (app.cursor < (length1 + length2 + length3) * 5 && app.cursor > length1 * 5) {
                                drawWrappedText(g, getString(textId + 1), SerenityApp.tilesWide * 8, SerenityApp.tilesHigh * 8 - 20, SerenityApp.tilesHigh * 8 - 40);
                            }
                            if (app.cursor < (length1 + length2 + length3 + length4) * 5 && app.cursor > (length1 + length2) * 5) {
                                drawWrappedText(g, getString(textId + 2), SerenityApp.tilesWide * 8, SerenityApp.tilesHigh * 8 - 20, 15);
                            }
                            if (app.cursor > (length1 + length2 + length3) * 5) {
                                drawWrappedText(g, getString(textId + 3), SerenityApp.tilesWide * 8, SerenityApp.tilesHigh * 8 - 20, SerenityApp.tilesHigh * 8 - 40);
                            }
                            if (app.cursor > (length1 + length2 + length3 + length4) * 5) {
                                drawWrappedText(g, getString(textId + 4), SerenityApp.tilesWide * 8, SerenityApp.tilesHigh * 8 - 20, 15);
                            }
                            // The phase ends 176 units after all five shares. Until then, in
                            // rotation 0, a rectangle 87 px high from y 61 covers from x 4 *
                            // tilesWide onward in black, the colour set before the picture, and
                            // slides right by half of each unit past the five shares.
                            if (app.cursor > (length1 + length2 + length3 + length4 + length5) * 5 + 176) {
                                cutsceneImage = null;
                                SerenityApp.cutsceneClosing = true;
                                app.cursor = -60;
                            } else if (app.screenRotation == 0) {
                                if (app.cursor > (length1 + length2 + length3 + length4 + length5) * 5) {
                                    g.fillRect(SerenityApp.tilesWide * 4 + (app.cursor - (length1 + length2 + length3 + length4 + length5) * 5) / 2, 61, SerenityApp.tilesWide * 4, 87);
                                } else {
                                    g.fillRect(SerenityApp.tilesWide * 4, 61, SerenityApp.tilesWide * 4, 87);
                                }
                            }
                        } else if (app.levelIndex == 4 || app.levelIndex == 8 || app.levelIndex > 11) {
                            // String pairs are 117 and 118 for level 4, 124 and 125 for level 8,
                            // and 129 and 130 above 11.
                            int textId = app.levelIndex == 4 ? 117 : 124;
                            textId = app.levelIndex > 11 ? 129 : textId;
                            int firstLength = getString(textId).length();
                            int secondLength = getString(textId + 1).length();
                            app.cursor += 3;
                            if (app.levelIndex == 4) {
                                // Level 4 gains a net 2 per paint, so its texts stay up longer per
                                // character.
                                app.cursor--;
                            }
                            // Inside this branch levelIndex is 4, 8 or above 11, never 11, so the
                            // right-hand test always holds and the block always runs.
                            if (app.cursor + 30 < (firstLength + secondLength) * 5 && app.levelIndex > 11 || app.levelIndex != 11) {
                                // Above level 11 the first string shows only until cursor + 30
                                // passes its share, and each such paint sleeps the calling thread
                                // for 100 ms.
                                if (app.levelIndex <= 11 || app.cursor + 30 <= firstLength * 5) {
                                    drawWrappedText(g, getString(textId), SerenityApp.tilesWide * 8, SerenityApp.tilesHigh * 8 - 20, app.levelIndex == 8 ? 5 : 15);
                                    if (app.levelIndex > 11) {
                                        try {
                                            Thread.sleep(100L);
                                        } catch (InterruptedException interruptedexception) {
                                        }
                                    }
                                }
                                if (app.cursor > firstLength * 5) {
                                    // Above 11 the second string replaces the first at the top; at
                                    // levels 4 and 8 it appears near the bottom beneath the first.
                                    drawWrappedText(g, getString(textId + 1), SerenityApp.tilesWide * 8, SerenityApp.tilesHigh * 8 - 20, app.levelIndex <= 11 ? SerenityApp.tilesHigh * 8 - 40 : 15);
                                }
                                // Level 8 lingers 220 units after its texts and the others 40.
                                // Above 11 the closing phase restarts from -10, so its text
                                // appears on the second paint instead of after a 12-paint pause.
                                if (app.cursor > (firstLength + secondLength) * 5 + (app.levelIndex == 8 ? 220 : 40)) {
                                    cutsceneImage = null;
                                    SerenityApp.cutsceneClosing = true;
                                    app.cursor = -60;
                                    if (app.levelIndex > 11) {
                                        app.cursor = -10;
                                    }
                                }
                            }
                            // Level 8 in rotation 0 covers the left side with two black rectangles
                            // that shrink toward the left edge by half of each unit past the
                            // texts' share.
                            if (app.levelIndex == 8) {
                                if (app.screenRotation == 0 && !SerenityApp.cutsceneClosing) {
                                    if (app.cursor > (firstLength + secondLength) * 5) {
                                        g.fillRect(0, 61, SerenityApp.tilesWide * 4 - (app.cursor - (firstLength + secondLength) * 5) / 2, 87);
                                        g.fillRect(0, 105, SerenityApp.tilesWide * 4 - (app.cursor - (firstLength + secondLength) * 5) / 2 + 40, 44);
                                    } else {
                                        g.fillRect(0, 61, SerenityApp.tilesWide * 4, 87);
                                        g.fillRect(0, 105, SerenityApp.tilesWide * 4 + 40, 44);
                                    }
                                }
                            }
                        }
                    } else {
                        // Level 0 uses strings 113 to 115 and level 10 strings 126 to 128.
                        int textId = app.levelIndex != 0 ? 126 : 113;
                        int firstLength = getString(textId).length();
                        int secondLength = getString(textId + 1).length();
                        int thirdLength = getString(textId + 2).length();
                        app.cursor += 3;
                        // Level 10 keeps the first string on screen throughout; level 0 drops it
                        // once the first two shares have passed.
                        if (app.cursor < (firstLength + secondLength) * 5 || app.levelIndex == 10) {
                            drawWrappedText(g, getString(textId), SerenityApp.tilesWide * 8, SerenityApp.tilesHigh * 8 - 20, 15);
                        }
                        // Level 10 shows the second string only inside its window and takes 2 back
                        // from cursor there, so it advances 1 per paint while that string is up.
                        if (app.cursor > firstLength * 5 && app.levelIndex != 10 || app.levelIndex == 10 && app.cursor > firstLength * 5 && app.cursor < (firstLength + secondLength) * 5) {
                            if (app.levelIndex == 10) {
                                app.cursor -= 2;
                            }
                            drawWrappedText(g, getString(textId + 1), SerenityApp.tilesWide * 8, SerenityApp.tilesHigh * 8 - 20, SerenityApp.tilesHigh * 8 - 40);
                        }
                        if (app.cursor > (firstLength + secondLength) * 5) {
                            drawWrappedText(g, getString(textId + 2), SerenityApp.tilesWide * 8, SerenityApp.tilesHigh * 8 - 20, app.levelIndex != 10 ? 15 : SerenityApp.tilesHigh * 8 - 40);
                        }
                        // The phase ends 40 units after all three shares.
                        if (app.cursor > (firstLength + secondLength + thirdLength) * 5 + 40) {
                            app.cursor = -60;
                            cutsceneImage = null;
                            SerenityApp.cutsceneClosing = true;
                        }
                    }
                } else {
                    // From -60 or -10 in steps of 5, cursor passes only multiples of 5 here, which
                    // the equality test below depends on.
                    app.cursor += 5;
                    if (app.cursor >= 0) {
                        // The closing text is string 131 + levelIndex / 2, shared by level pairs:
                        // 4 and 5 both use 133.
                        int textLength = getString(131 + app.levelIndex / 2).length();
                        if (app.levelIndex > 11 && app.cursor >= textLength) {
                            // This matches once: textLength raised to the next multiple of 5, or 5
                            // more if it already is one, so 42 gives 45 and 40 gives 45. That
                            // paint loads "/leaf.png" into cutsceneImage.
                            if (app.cursor == textLength + (5 - textLength % 5)) {
                                try {
                                    cutsceneImage = Image.createImage("/leaf.png");
                                } catch (Exception exception1) {
                                }
                            }
                            // Above level 11, once cursor reaches textLength, string 138 is drawn
                            // from y 135 in place of the closing text.
                            drawWrappedText(g, getString(138), SerenityApp.tilesWide * 8, SerenityApp.tilesHigh * 8 - 20, 135);
                        } else {
                            // Level 10 raises position at each multiple of 100 while cursor is
                            // between half and all of the text's share.
                            if (app.levelIndex == 10 && app.cursor > textLength * 5 / 2 && app.cursor < textLength * 5 && app.cursor % 100 == 0) {
                                position++;
                            }
                            // Translucent black panel with alpha 0xBB, spanning x 5 to width - 10
                            // and y 5 to height - 5.
                            DirectUtils.getDirectGraphics(g).fillPolygon(new int[]{5, width - 10, width - 10, 5, 5}, 0, new int[]{5, 5, height - 5, height - 5, 5}, 0, 5, 0xBB000000);
                            // 8 * tilesHigh + 20 lines is far more rows than the text needs, so
                            // scrollY clamps to 0 and the whole closing text shows at once from y
                            // 10.
                            drawWrappedText(g, getString(131 + app.levelIndex / 2), SerenityApp.tilesWide * 8 + 10, SerenityApp.tilesHigh * 8 + 20, 10);
                        }
                    }
                }
                // String 109 shows while cursor / 2 is even.
                if (app.cursor / 2 % 2 == 0) {
                    drawText(g, getString(109), SerenityApp.tilesWide * 8 / 2, SerenityApp.tilesHigh * 8 - 10, 17, 0x000000FF);
                }
                g.setColor(0x00FFFFFF);
                // White one-pixel frame just inside the canvas edge.
                g.drawRect(1, 1, getWidth() - 2, getHeight() - 2);
            }
            // State 33 draws only a darkening overlay whose alpha byte is 0x80 + 5 * cursor, so
            // cursor 10 gives 0xB2; a cursor above 25 carries out of the byte and wraps to a low
            // alpha. It returns before the HUD.
            if (app.gameState == 33) {
                DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
                directGraphics.fillPolygon(new int[]{5, width - 10, width - 10, 5, 5}, 0, new int[]{5, 5, height - 5, height - 5, 5}, 0, 5, 0x80000000 + 0x05000000 * app.cursor);
                return;
            }
            // HUD for states 30, 31, 34, 37 and 41: the health bar first, then the score row
            // unless mazeLevel is set.
            if (app.gameState == 30 || app.gameState == 31 || app.gameState == 34 || app.gameState == 37 || app.gameState == 41) {
                // A value above 100 in playerData[0][4] means (value - 100) drawn in 0x000000FF
                // instead of red; for example, 130 draws a 30% bar.
                int health = SerenityApp.playerData[0][4] > 100 ? SerenityApp.playerData[0][4] - 100 : SerenityApp.playerData[0][4];
                // The white bar underneath shows missing health; health 50 on a 176 px canvas
                // colours 88 px.
                g.setColor(0x00FFFFFF);
                // screenRotation picks the bar layout: 0 runs along the bottom, 1 along the right edge
                // filling from the bottom up, and any other value along the left edge filling from
                // the top down.
                if (app.screenRotation == 0) {
                    g.fillRect(0, getHeight() - 4, getWidth(), 4);
                } else if (app.screenRotation == 1) {
                    g.fillRect(getWidth() - 4, 0, 4, getHeight());
                } else {
                    g.fillRect(0, 0, 4, getHeight());
                }
                g.setColor(SerenityApp.playerData[0][4] > 100 ? 0x000000FF : 0x00FF0000);
                if (app.screenRotation == 0) {
                    g.fillRect(0, getHeight() - 4, health * getWidth() / 100, 4);
                } else if (app.screenRotation == 1) {
                    // Rotation 1 fills from (100 - health) percent of the height down past the
                    // bottom edge, so the bar grows upward.
                    g.fillRect(getWidth() - 4, (100 - health) * getHeight() / 100, 4, getHeight());
                } else {
                    g.fillRect(0, 0, 4, health * getHeight() / 100);
                }
                // Arcade heat gauge, 60 px long at layout 36, 7; heat 50 fills 30 px. Rotated
                // positions use the same bufWidth and bufHeight offsets as fillOrientedRect.
                if (app.arcadeMode && !app.mazeLevel) {
                    g.setColor(0x00FFFFFF);
                    if (app.screenRotation == 0) {
                        g.fillRect(36, 7, 60, 5);
                    } else if (app.screenRotation == 1) {
                        g.fillRect(7, imageBank.bufWidth - 16 - 36 - 60, 5, 60);
                    } else {
                        g.fillRect(imageBank.bufHeight - 16 - 7 - 5, 36, 5, 60);
                    }
                    g.setColor(0x0000FF00);
                    if (app.screenRotation == 0) {
                        g.fillRect(36, 7, app.heat * 60 / 100, 5);
                    } else if (app.screenRotation == 1) {
                        g.fillRect(7, imageBank.bufWidth - 16 - 36 - app.heat * 60 / 100, 5, app.heat * 60 / 100);
                    } else {
                        g.fillRect(imageBank.bufHeight - 16 - 7 - 5, 36, 5, app.heat * 60 / 100);
                    }
                }
                if (!app.mazeLevel) {
                    // The level bonus is zero-padded to five digits, so 42 prints "00042"; longer values
                    // are kept whole.
                    StringBuffer scoreBuffer = new StringBuffer("" + app.levelBonus);
                    while (scoreBuffer.length() < 5) {
                        scoreBuffer.insert(0, '0');
                    }
                    // Only outside arcade mode is the level bonus shown.
                    if (!app.arcadeMode) {
                        drawText(g, scoreBuffer.toString(), 36, 3, 20, 0x000000FF);
                    }
                    // playerData[0][5] is drawn at x 10, and coins as two separate digits 8 px
                    // apart, so 37 shows "3" and "7".
                    drawText(g, "" + SerenityApp.playerData[0][5], 10, 2, 20, 0x000000FF);
                    drawText(g, "" + app.coins / 10, SerenityApp.tilesWide * 8 - 25, 2, 20, 0x000000FF);
                    drawText(g, "" + app.coins % 10, SerenityApp.tilesWide * 8 - 25 + 8, 2, 20, 0x000000FF);
                    if (!app.arcadeMode) {
                        // Two pips each for bombs and sweeps; pip k is red when k is below the
                        // value, so values run 0..2.
                        for (int k = 0; k < 2; k++) {
                            // Unused pips are drawn in colour 0; fillOrientedRect places bomb pips
                            // at 8 * tilesWide - 64 and sweep pips at - 44, 4 px apart.
                            g.setColor(0);
                            if (k < app.bombs) {
                                g.setColor(0x00FF0000);
                            }
                            fillOrientedRect(g, SerenityApp.tilesWide * 8 - 64 + k * 4, 20, 3, 4);
                        }

                        for (int l = 0; l < 2; l++) {
                            g.setColor(0);
                            if (l < app.sweeps) {
                                g.setColor(0x00FF0000);
                            }
                            fillOrientedRect(g, SerenityApp.tilesWide * 8 - 44 + l * 4, 20, 3, 4);
                        }

                    } else {
                        // Kills are zero-padded to three digits.
                        StringBuffer tokenBuffer = new StringBuffer("" + app.kills);
                        while (tokenBuffer.length() < 3) {
                            tokenBuffer.insert(0, '0');
                        }
                        drawText(g, tokenBuffer.toString(), SerenityApp.tilesWide * 8 - 63, 4, 20, 0x000000FF);
                    }
                }
            }
            // Maze levels in states 30, 31 and 34 add a countdown at x 40 and app.tries at x 10,
            // where the other HUD puts playerData[0][5].
            if (app.mazeLevel && (app.gameState == 30 || app.gameState == 31 || app.gameState == 34)) {
                // Whole seconds until app.deadline; state 31 measures from app.elapsedTime instead
                // of the current time.
                long seconds = (-System.currentTimeMillis() + app.deadline) / 1000L;
                seconds = app.gameState != 31 ? seconds : (-app.elapsedTime + app.deadline) / 1000L;
                // Past the deadline the timer shows 0:00.
                seconds = seconds < 0 ? 0 : seconds;
                StringBuffer timerBuffer = new StringBuffer(0);
                // Minutes, then seconds padded to two digits: 125 seconds prints "2:05".
                timerBuffer.append(seconds / 60L);
                timerBuffer.append(":");
                if (seconds % 60L < 10L) {
                    timerBuffer.append("0");
                }
                timerBuffer.append(seconds % 60L);
                drawText(g, timerBuffer.toString(), 40, 3, 20, 0x000000FF);
                drawText(g, "" + app.tries, 10, 2, 20, 0x000000FF);
            }
            if (app.gameState == 36) {
                // State 36 dims the scene with a 0xBB panel and a white frame, then shows a level
                // text.
                DirectUtils.getDirectGraphics(g).fillPolygon(new int[]{5, width - 10, width - 10, 5, 5}, 0, new int[]{5, 5, height - 5, height - 5, 5}, 0, 5, 0xBB000000);
                g.setColor(0x00FFFFFF);
                g.drawRect(5, 5, width - 10, height - 10);
                if (app.cursor / 6 % 2 == 0) {
                    drawText(g, getString(109), SerenityApp.tilesWide * 8 / 2, SerenityApp.tilesHigh * 8 - 20, 17, 0x000000FF);
                }
                // Levels up to 11 use 0x5b + levelIndex. Higher levels share one text per pair:
                // 12 and 13 use 0x67, and 14 uses 0x68. With arcadeMode, level 0 uses 0x5a
                // instead.
                int textId = 0x5b + app.levelIndex;
                textId = app.levelIndex <= 11 ? textId : 0x67 + (app.levelIndex - 12) / 2;
                textId = app.arcadeMode && textId == 0x5b ? 0x5a : textId;
                // (8 * tilesHigh - 20) / 11 - 3 lines starting at y 25; drawWrappedText draws its
                // icon markers in this state.
                drawWrappedText(g, getString(textId), SerenityApp.tilesWide * 8, (SerenityApp.tilesHigh * 8 - 20) / 11 - 3, 25);
            } else if (app.gameState == 41) {
                int shift = 40;
                // The box is centred 40 px below the screen middle, with half-width 2 * cursor and
                // half-height cursor, so it grows each paint; its text appears once cursor passes
                // 40.
                DirectUtils.getDirectGraphics(g).fillPolygon(new int[]{width / 2 - app.cursor * 2, width / 2 + app.cursor * 2, width / 2 + app.cursor * 2, width / 2 - app.cursor * 2, width / 2 - app.cursor * 2}, 0, new int[]{height / 2 - app.cursor + shift, height / 2 - app.cursor + shift, height / 2 + app.cursor + shift, height / 2 + app.cursor + shift, height / 2 - app.cursor + shift}, 0, 5, 0xBB000000);
                if (app.cursor > 40) {
                    // The message is string 139 + messageId, with string 40 centred below it.
                    drawWrappedText(g, getString(139 + messageId), SerenityApp.tilesWide * 8, (SerenityApp.tilesHigh * 8 - 20) / 10 - 3, SerenityApp.tilesHigh * 4 - 30 + shift);
                    drawText(g, getString(40), SerenityApp.tilesWide * 8 / 2, SerenityApp.tilesHigh * 4 + 20 + shift, 17, 0x000000FF);
                }
                // Boss position on screen: its world coordinates minus imageBank's scroll offset.
                int bossX = app.entities[app.bossIndex][1] - imageBank.offsetX;
                int bossY = app.entities[app.bossIndex][2] - imageBank.offsetY;
                g.setColor(0x00FFFFFF);
                // Two white lines join the box to the boss: along the centre column from the box
                // top to the boss's y, then across to its x.
                g.drawLine(width / 2, height / 2 - app.cursor + shift, width / 2, bossY);
                g.drawLine(width / 2, bossY, bossX, bossY);
                // blinking target brackets around the boss
                if ((System.currentTimeMillis() / 100L) % 2L == 0L) {
                    // Eight 10 px strokes form four corners of a frame from bossX - 15, bossY - 20
                    // to bossX + 15, bossY + 20.
                    g.drawLine((bossX - 15), bossY - 20, (bossX - 15) + 10, bossY - 20);
                    g.drawLine((bossX - 15), bossY - 20, (bossX - 15), bossY - 20 + 10);
                    g.drawLine((bossX - 15) + 20, bossY - 20, (bossX - 15) + 20 + 10, bossY - 20);
                    g.drawLine((bossX - 15) + 30, bossY - 20, (bossX - 15) + 30, bossY - 20 + 10);
                    g.drawLine((bossX - 15), bossY - 20 + 40, (bossX - 15) + 10, bossY - 20 + 40);
                    g.drawLine((bossX - 15), bossY - 20 + 30, (bossX - 15), bossY - 20 + 10 + 30);
                    g.drawLine((bossX - 15) + 20, bossY - 20 + 40, (bossX - 15) + 20 + 10, bossY - 20 + 40);
                    g.drawLine((bossX - 15) + 30, bossY - 20 + 30, (bossX - 15) + 30, bossY - 20 + 10 + 30);
                }
            } else if (app.gameState == 34) {
                // String 147 appears once the maze deadline has passed.
                if (app.mazeLevel && app.deadline < System.currentTimeMillis()) {
                    drawText(g, getString(147), SerenityApp.tilesWide * 8 / 2, SerenityApp.tilesHigh * 8 / 2, 17, 0x000000FF);
                }
            } else if (app.gameState == 31) {
                // Full-canvas overlay with alpha 0x99 over the scene.
                DirectUtils.getDirectGraphics(g).fillPolygon(new int[]{0, width, width, 0, 0}, 0, new int[]{0, 0, height, height, 0}, 0, 5, 0x99000000);
                StringBuffer lineBuffer = new StringBuffer(0);
                // Items 36 to 39; 37 appends the autoFire setting and 38 the sound setting, with
                // the same strings as the state 4 menu.
                for (int item = 0x24; item <= 39; item++) {
                    lineBuffer.setLength(0);
                    lineBuffer.append(getString(item));
                    if (item == 0x25) {
                        lineBuffer.append(":");
                        lineBuffer.append(app.autoFire != 0 ? app.autoFire != 1 ? getString(0x0f) : getString(0x0e) : getString(0x6f));
                    }
                    if (item == 0x26) {
                        lineBuffer.append(":");
                        lineBuffer.append(getString(0x6f + app.soundOn));
                    }
                    drawText(g, lineBuffer.toString(), SerenityApp.tilesWide * 8 / 2, SerenityApp.tilesHigh * 8 / 2 - 30 + (item - 0x24) * 20, 17, app.cursor == item - 0x24 ? 0x000000FF : 0x00FFFFFF);
                }

            } else if (app.gameState == 37) {
                DirectUtils.getDirectGraphics(g).fillPolygon(new int[]{0, width, width, 0, 0}, 0, new int[]{0, 0, height, height, 0}, 0, 5, 0x99000000);
                // The first row shows string 110 (0x6e) instead of 6; rows 7 and 8 keep their own
                // strings.
                for (int item = 6; item <= 8; item++) {
                    drawText(g, getString(item - 6 == 0 ? 0x6e : item), SerenityApp.tilesWide * 8 / 2, SerenityApp.tilesHigh * 8 / 2 - 20 + (item - 6) * 20, 17, app.cursor == item - 7 ? 0x000000FF : 0x00FFFFFF);
                }

            } else if (app.gameState == 32 || app.gameState == 40) {
                // State 32 is titled with string 148 and state 40 with 149; drawText uses the
                // narrow 4 px cells in both.
                drawText(g, app.gameState == 32 ? getString(0x94) : getString(0x95), SerenityApp.tilesWide * 8 / 2, 30, 17, 0x000000FF);
                drawText(g, getString(40), SerenityApp.tilesWide * 8 / 2, SerenityApp.tilesHigh * 8 - 15, 17, 0x000000FF);
                StringBuffer lineBuffer = new StringBuffer(0);
                // From row 47 on, the rows sit 10 px lower: row 47 adds 10, and rows 48 and 49 add
                // and remove 10. The arcade-only line drawn after the loop lands in that gap, 10
                // px below row 46.
                int gap = 0;
                for (int row = 43; row <= 49; row++) {
                    if (row > 46) {
                        gap += 10;
                    }
                    if (row > 47) {
                        gap -= 10;
                    }
                    lineBuffer.setLength(0);
                    // With arcadeMode, row 43 takes label 42 and rows 46..48 take labels 50..52
                    // in place of their own ids.
                    lineBuffer.append(app.arcadeMode && row == 43 ? getString(42) : app.arcadeMode && row >= 46 && row <= 48 ? getString(50 + (row - 46)) : getString(row));
                    drawText(g, lineBuffer.toString(), 25, gap + (SerenityApp.tilesHigh * 8 / 2 + 30 - 60) + (row - 43) * 20 / 2, 20, 0x00FFFFFF);
                    lineBuffer.setLength(0);
                    // The value column at x 88 is chosen by the row's offset from 43.
                    switch (row - 43) {
                        case 0:
                            lineBuffer.append(app.levelBonus);
                            break;

                        case 1:
                            // Row 44 shows app.deadline multiplied by 10.
                            lineBuffer.append(app.deadline + " x 10 = " + app.deadline * 10L);
                            break;

                        case 2:
                            // Row 45 adds savedStats[4] to playerData[0][5] and scores 1000 for
                            // each, so 2 and 3 show "2+3 x 1000 = 5000".
                            lineBuffer.append(app.savedStats[4] + "+" + SerenityApp.playerData[0][5] + " x 1000 = " + (SerenityApp.playerData[0][5] + app.savedStats[4]) * 1000);
                            break;

                        case 3:
                            lineBuffer.append(app.coins + " x 100 = " + app.coins * 100);
                            break;

                        case 4:
                            if (app.arcadeMode) {
                                lineBuffer.append(app.kills + " x 100 = " + app.kills * 100);
                            } else {
                                lineBuffer.append(app.coins + " x 500 = " + app.coins * 500);
                            }
                            break;

                        case 5:
                            if (app.arcadeMode) {
                                // Each arcade shot counts -50, so 12 shots show "12 x -50 = -600".
                                lineBuffer.append(app.shotCount + " x -50 = " + app.shotCount * -50);
                            } else {
                                lineBuffer.append(app.bonus);
                            }
                            break;

                        case 6:
                            lineBuffer.append(app.score);
                            break;

                        default:
                            break;
                    }
                    drawText(g, lineBuffer.toString(), 88, gap + (SerenityApp.tilesHigh * 8 / 2 + 30 - 60) + (row - 43) * 20 / 2, 20, 0x000000FF);
                }

                if (app.arcadeMode) {
                    drawText(g, getString(0x35), 25, gap + (SerenityApp.tilesHigh * 8 / 2 + 30 - 60) + 30, 20, 0x00FFFFFF);
                    // Arcade power costs 150 per point: power 3 shows "3 x -150 = -450".
                    drawText(g, app.power + " x -150 = " + app.power * -150, 88, gap + (SerenityApp.tilesHigh * 8 / 2 + 30 - 60) + 30, 20, 0x000000FF);
                }
            } else if (app.gameState == 35) {
                // frameIndex advances each paint and each case wraps it to 0 above 7 (above 5 for
                // case 68), giving 4 or 3 animation frames of two paints each.
                frameIndex++;
                int top = 30;
                // The previous sprites are cleared and the preview is queued before
                // imageBank.paint below, so the preview is in the queue when the scene is drawn.
                imageBank.scrollBy(0, 0);
                imageBank.clearSprites();
                // 64 + cursor picks a case, so cursor 0 to 6 show a preview and 7 shows none.
                switch (64 + app.cursor) {
                    case 64:
                        frameIndex = frameIndex <= 7 ? frameIndex : 0;
                        // Each position adds the renderer's offsets to the screen point 8 *
                        // tilesWide - 60, 4 * tilesHigh - 35.
                        app.renderer.queueSprite((app.renderer.offsetX + (SerenityApp.tilesWide * 8 - 60)), (app.renderer.offsetY + (SerenityApp.tilesHigh * 4 - 35)), 0x89, 4, 0);
                        app.renderer.queueSprite((app.renderer.offsetX + (SerenityApp.tilesWide * 8 - 60)), (app.renderer.offsetY + (SerenityApp.tilesHigh * 4 - 35)), 0x89 + 1, 4, 0);
                        // Sprite 0x89 + 2 bobs: its y starts 7 px above the others and moves 2 px
                        // per frame.
                        app.renderer.queueSprite((app.renderer.offsetX + (SerenityApp.tilesWide * 8 - 60)), (app.renderer.offsetY + (SerenityApp.tilesHigh * 4 - 35)) - 7 + frameIndex * 2, 0x89 + 2, 4, 0);
                        break;

                    case 65:
                        frameIndex = frameIndex <= 7 ? frameIndex : 0;
                        app.renderer.queueSprite((app.renderer.offsetX + (SerenityApp.tilesWide * 8 - 60)), (app.renderer.offsetY + (SerenityApp.tilesHigh * 4 - 35)), 0xa8 + frameIndex / 2, 4, 0);
                        break;

                    case 66:
                        frameIndex = frameIndex <= 7 ? frameIndex : 0;
                        app.renderer.queueSprite((app.renderer.offsetX + (SerenityApp.tilesWide * 8 - 60)), (app.renderer.offsetY + (SerenityApp.tilesHigh * 4 - 35)), 0x85 + frameIndex / 2, 4, 0);
                        break;

                    case 67:
                        frameIndex = frameIndex <= 7 ? frameIndex : 0;
                        app.renderer.queueSprite((app.renderer.offsetX + (SerenityApp.tilesWide * 8 - 60)), (app.renderer.offsetY + (SerenityApp.tilesHigh * 4 - 35)), 0x8c + frameIndex / 2, 4, 0);
                        break;

                    case 68:
                        frameIndex = frameIndex <= 5 ? frameIndex : 0;
                        app.renderer.queueSprite((app.renderer.offsetX + (SerenityApp.tilesWide * 8 - 60)), (app.renderer.offsetY + (SerenityApp.tilesHigh * 4 - 35)), 0x91 + frameIndex / 2, 4, 0);
                        break;

                    case 69:
                        frameIndex = frameIndex <= 7 ? frameIndex : 0;
                        app.renderer.queueSprite((app.renderer.offsetX + (SerenityApp.tilesWide * 8 - 60)), (app.renderer.offsetY + (SerenityApp.tilesHigh * 4 - 35)), 0xa4 + frameIndex / 2, 4, 0);
                        break;

                    case 70:
                        frameIndex = frameIndex <= 7 ? frameIndex : 0;
                        app.renderer.queueSprite((app.renderer.offsetX + (SerenityApp.tilesWide * 8 - 60)), (app.renderer.offsetY + (SerenityApp.tilesHigh * 4 - 35)), 0x95 + frameIndex / 2, 4, 0);
                        break;

                    default:
                        break;
                }

                imageBank.paint(g, 0, 0);
                drawText(g, getString(0x36), SerenityApp.tilesWide * 8 / 2, top - 6, 17, 0x000000FF);
                // Only items 0 to 6 have a cost. The cost blinks every 150 ms by swapping in
                // spaces of the same length, which the 6-space source limits to six digits.
                if (app.cursor < 7) {
                    String cost;
                    // blink the cost by blanking it out on alternate periods
                    if (System.currentTimeMillis() / 150L % 2L == 0L) {
                        cost = "" + app.itemCosts[app.cursor];
                    } else {
                        cost = "      ".substring(0, ("" + app.itemCosts[app.cursor]).length());
                    }
                    drawText(g, getString(0x48) + ":" + cost, 98, top + 18, 20, 0x000000FF);
                }
                // messageTimer at 50 means no message is on screen, so the bonus line uses that
                // space on odd frameIndex values.
                if (messageTimer >= 50 && frameIndex % 2 == 1) {
                    drawText(g, getString(0x37) + " : " + app.bonus, SerenityApp.tilesWide * 8 / 2, SerenityApp.tilesHigh * 8 - 17, 17, 0x000000FF);
                }
                // The three names shown wrap around the eight entries 0x38 to 0x3f: cursor 0 shows
                // 0x3f above and cursor 7 shows 0x38 below, with the selected entry between them
                // in the second atlas.
                if (app.cursor == 0) {
                    drawText(g, getString(0x3f), 40, top + 18, 20, 0x00FFFFFF);
                } else {
                    drawText(g, getString(0x38 + app.cursor - 1), 40, top + 18, 20, 0x00FFFFFF);
                }
                drawText(g, getString(0x38 + app.cursor), 40, top + 18 + 10, 20, 0x000000FF);
                if (app.cursor == 7) {
                    drawText(g, getString(0x38), 40, top + 18 + 20, 20, 0x00FFFFFF);
                } else {
                    drawText(g, getString(0x38 + app.cursor + 1), 40, top + 18 + 20, 20, 0x00FFFFFF);
                }
                // Description 0x40 + cursor, wrapped to 4/3 of the screen width from y top + 68.
                drawWrappedText(g, getString(0x40 + app.cursor), SerenityApp.tilesWide * 8 * 4 / 3, (SerenityApp.tilesHigh * 8 - 30) / 10, top + 68);
                // shopChoice 1 or 2 blinks the matching choice; any other positive value shows both
                // steadily.
                if (app.shopChoice > 0) {
                    // A 176 by 40 band in colour 0x5E9B at y 104 holds string 150 (0x96) and the
                    // two answers, strings 7 and 8.
                    g.setColor(0x00005E9B);
                    g.fillRect(0, 104, 176, 40);
                    drawText(g, getString(0x96), 88, 104, 17, 0x00FFFFFF);
                    // The chosen answer is hidden on odd frameIndex values so it blinks; the other
                    // stays steady.
                    if (app.shopChoice == 1 && frameIndex % 2 == 0 || app.shopChoice != 1) {
                        drawText(g, getString(7), 70, 124, 20, app.shopChoice == 1 ? 0x000000FF : 0x00FFFFFF);
                    }
                    if (app.shopChoice == 2 && frameIndex % 2 == 0 || app.shopChoice != 2) {
                        drawText(g, getString(8), 100, 124, 20, app.shopChoice == 2 ? 0x000000FF : 0x00FFFFFF);
                    }
                }
            } else if (app.sweepTimer >= 0) {
                // Reached when none of the states above matched. keyPressed starts sweepTimer at
                // 100, so a sweep lasts 101 paints and ends at -1.
                app.sweepTimer--;
                int slot = app.sweepTimer;
                int targetX;
                // slot maps to targetX on the top edge. From a start of 100, slots 99 to 51 move
                // it right and 50 to -1 move it back left; with width 176, slot 75 gives 25 * 176
                // / 50 = 88.
                if (slot > 3 * 50) {
                    targetX = (4 * 50 - slot) * SerenityApp.tilesWide * 8 / 50;
                } else if (slot > 2 * 50) {
                    targetX = (50 - (3 * 50 - slot)) * SerenityApp.tilesWide * 8 / 50;
                } else if (slot > 1 * 50) {
                    targetX = (2 * 50 - slot) * SerenityApp.tilesWide * 8 / 50;
                } else {
                    targetX = slot * SerenityApp.tilesWide * 8 / 50;
                }
                int[] pathX = new int[2];
                int[] pathY = new int[2];
                // The path starts at the player position plus offsets playerData[0][2] and [3], in
                // screen space, raised by half of playerHeight.
                pathX[0] = SerenityApp.playerData[0][0] + SerenityApp.playerData[0][2] - imageBank.offsetX;
                pathX[1] = targetX;
                pathY[0] = SerenityApp.playerData[0][1] + SerenityApp.playerData[0][3] - imageBank.offsetY - app.playerHeight / 2;
                pathY[1] = 0;
                // Sixty equal steps, rounded toward zero, so a short path can have stepX or stepY
                // 0. Points for steps 0 to 59 are tested; the end point at step 60 is not.
                int steps = 60;
                int stepX = (pathX[1] - pathX[0]) / steps;
                int stepY = (pathY[1] - pathY[0]) / steps;
                // walk along the path from the player and hit every entity close to it
                for (int step = steps; --step >= 0; ) {
                    // Every active entity is tested against each of the 60 path points on every
                    // paint of the sweep.
                    for (int index = app.entities.length; --index >= 0; ) {
                        if (!app.isActive(index)) {
                            continue;
                        }
                        int[] entity = app.entities[index];
                        // Entities of types other than 0x11 are hit when on screen and within 15
                        // px of a path point on both axes; entity[10] == 1 marks one already hit,
                        // which is skipped.
                        if (entity[0] != 0x11) {
                            int screenX = entity[1] - app.renderer.offsetX;
                            int screenY = entity[2] - app.renderer.offsetY;
                            if (screenX >= 0 && screenX <= SerenityApp.tilesWide * 8 && screenY >= 0 && screenY <= SerenityApp.tilesHigh * 8) {
                                if (entity[10] == 1 || Math.abs((pathY[0] + step * stepY) - screenY) > 15 || Math.abs((pathX[0] + step * stepX) - screenX) > 15) {
                                    continue;
                                }
                                // Types other than 0xd and 0xe are just marked hit; 0xd and 0xe
                                // raise entity[10] by one only while it is below 1 and equal to
                                // entity[11].
                                if (entity[0] != 0xd && entity[0] != 0xe) {
                                    entity[10] = 1;
                                    continue;
                                }
                                if (entity[10] < 1 && entity[10] == entity[11]) {
                                    entity[10]++;
                                }
                            }
                            continue;
                        }
                        // Type 0x11 has eight parts, each with its own counter in entity[12] to
                        // entity[19]; a part whose counter is below 1 can still be hit.
                        boolean[] partsLeft = {entity[12] < 1, entity[13] < 1, entity[14] < 1, entity[15] < 1, entity[16] < 1, entity[17] < 1, entity[18] < 1, entity[19] < 1};
                        short[] partOffsetX = {11, 27, 38, 54, -4, 67, 19, 45};
                        short[] partOffsetY = {34, 38, 38, 34, -18, -18, -15, -15};
                        for (int part = 0; part < 8; part++) {
                            if (!partsLeft[part]) {
                                continue;
                            }
                            int partX = entity[1] + partOffsetX[part] - app.renderer.offsetX;
                            int partY = entity[2] + partOffsetY[part] - app.renderer.offsetY;
                            // A live on-screen part within 30 px of the path point enqueues
                            // command 8 at its world position and raises its counter, so each part
                            // is hit once.
                            if (partX >= 0 && partX <= SerenityApp.tilesWide * 8 && partY >= 0 && partY <= SerenityApp.tilesHigh * 8 && entity[10] != 1 && Math.abs((pathY[0] + step * stepY) - partY) <= 30 && Math.abs((pathX[0] + step * stepX) - partX) <= 30 && entity[part + 12] < 1) {
                                app.enqueueCommand(8, entity[1] + partOffsetX[part], entity[2] + partOffsetY[part], 0);
                                entity[part + 12]++;
                            }
                        }
                    }
                }
            }
            // Timed messages are shown only in states 30 and 35.
            if (app.gameState != 30 && app.gameState != 35) {
                return;
            }
            // While messageTimer is below 50 it counts up one per paint and messageId stays on
            // screen. Once it reaches 50, messageId is cleared to -1.
            if (messageTimer < 50) {
                messageTimer++;
                if (messageId != -1) {
                    if (app.gameState == 35) {
                        // State 35 shows the message as one centred line; state 30 wraps it at
                        // mid-screen and blinks it every 200 ms.
                        drawText(g, getString(messageId), SerenityApp.tilesWide * 8 / 2, SerenityApp.tilesHigh * 8 - 20, 17, 0x00FFFFFF);
                    } else if ((System.currentTimeMillis() / 200L) % 2L == 0L) {
                        drawWrappedText(g, getString(messageId), SerenityApp.tilesWide * 8, (SerenityApp.tilesHigh * 8 - 30) / 20, SerenityApp.tilesHigh * 4);
                    }
                }
            } else {
                messageId = -1;
            }
        } else {
            // State 12 uses the system font through drawString. String 13 holds three choices
            // separated by '~', '+' and '-', so "x~A+B-C" yields A, B and C.
            if (app.gameState == 12) {
                g.setColor(0x00000000);
                g.fillRect(0, 0, getWidth(), getHeight());
                for (int item = 0; item < 3; item++) {
                    String s = getString(13);
                    switch (item) {
                        case 0:
                            // Each separator must be present, since indexOf returns -1 otherwise
                            // and substring then throws.
                            s = s.substring(s.indexOf('~') + 1, s.indexOf('+'));
                            break;

                        case 1:
                            s = s.substring(s.indexOf('+') + 1, s.indexOf('-'));
                            break;

                        case 2:
                            s = s.substring(s.indexOf('-') + 1);
                            break;

                        default:
                            break;
                    }
                    g.setColor(app.cursor == item ? 0x000000FF : 0x00FFFFFF);
                    // Rows 17 px apart, centred with anchor 17; cursor 0 to 2 picks the one drawn
                    // in 0xFF.
                    g.drawString(s, getWidth() / 2, getHeight() / 2 - 17 + item * 17, 17);
                    g.setColor(0x000000FF);
                    g.drawString(getString(41), getWidth() / 2, getHeight() - 20, 17);
                }

            }
            if (app.gameState == -2) //lang menu
            {
                g.setColor(0x00000000);
                g.fillRect(0, 0, getWidth(), getHeight());
                // Six language rows 15 px apart from y 55, centred at x 88.
                for (int k = 0; k <= 5; k++) {
                    g.setColor(app.cursor == k ? 0x000000FF : 0x00FFFFFF);
                    g.drawString(languageNames[k], 88, 55 + k * 15, 17);
                }

                g.setColor(0x00FFFFFF);
                g.drawString(languageNames[languageNames.length - 1], 88, getHeight() - 20, 17);
            } else if (app.gameState == -7) //splash
            {
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, getWidth(), getHeight());
                // Post-increment: the state changes on the paint where frameIndex was 31.
                // frameIndex is not reset here, so state -6 goes on counting from 32.
                if (frameIndex++ > 30) {
                    app.gameState = -6;
                }
                g.drawImage(bannerImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else if (app.gameState == -6) //splash
            {
                g.setColor(0x00000000);
                g.fillRect(0, 0, getWidth(), getHeight());
                // State -6 runs until frameIndex passes 160.
                if (frameIndex++ > 160) {
                    app.gameState = -5;
                }
                g.drawImage(backgroundImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                // Sixteen chevrons 5 px apart from x 50; the one at i turns red once frameIndex /
                // 2 exceeds i, so frameIndex 40 reddens i = 0, 5, 10 and 15, four chevrons.
                for (int i = 0; i < 80; i += 5) {
                    g.setColor(0x00FFFFFF);
                    if (i < frameIndex / 2) {
                        g.setColor(0x00FF0000);
                    }
                    g.drawLine(50 + i, 160, 50 + i + 4, 162);
                    g.drawLine(50 + i, 164, 50 + i + 4, 162);
                }

            } else if (app.gameState == -5) //splash
            {
                g.setColor(0x00000000);
                g.fillRect(0, 0, getWidth(), getHeight());
                // frameIndex is again carried over, so this test starts from the count state -6
                // left behind.
                if (frameIndex++ > 50) {
                    app.gameState = -4;
                }
                try {
                    // Each paint of this state sleeps the calling thread for 10 ms.
                    Thread.sleep(10L);
                } catch (Exception exception) {
                }
                g.drawImage(backgroundImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                if (frameIndex >= 0) {
                    g.setClip(offsetX, 163, 55, 11);
                    // A 55 by 11 clip at offsetX shows the image's first 55 columns.
                    g.drawImage(cutsceneImage, offsetX, 163, 20);
                    g.setClip(0, 0, getWidth(), getHeight());
                }
                if (frameIndex > 3) {
                    // Counters.total is the x of the first backImage piece, 34 by 15 at y 177.
                    g.setClip(Counters.total, 177, 34, 15);
                    g.drawImage(backImage, Counters.total, 177, 20);
                    g.setClip(0, 0, getWidth(), getHeight());
                }
                if (frameIndex > 9) {
                    g.setClip(Counters.count, 163, 55, 11);
                    // Drawing 55 px left of the clip shows columns 55 to 109 of cutsceneImage.
                    g.drawImage(cutsceneImage, Counters.count - 55, 163, 20);
                    g.setClip(0, 0, getWidth(), getHeight());
                }
                if (frameIndex > 14) {
                    g.setClip(app.levelIndex, 177, 34, 15);
                    // Drawing 33 px left of the 34 px clip shows backImage from column 33.
                    g.drawImage(backImage, app.levelIndex - 33, 177, 20);
                    g.setClip(0, 0, getWidth(), getHeight());
                }
                // Per-frame positions of the slide-in pieces. This writes x positions into
                // app.levelIndex, replacing whatever level index it held.
                switch (frameIndex) {
                    case 0:
                        // Frames 0 to 2 step the first piece through x 0, 16 and 32, in offsetX,
                        // the same field getString uses as its string-count bound.
                        offsetX = 0;
                        break;

                    case 1:
                        offsetX = 16;
                        break;

                    case 2:
                        offsetX = 32;
                        break;

                    // Frames 3 to 7 step Counters.total through 0, 23, 63, 103 and 123.
                    case 3:
                        Counters.total = 0;
                        break;

                    case 4:
                        Counters.total = 23;
                        break;

                    case 5:
                        Counters.total = 63;
                        break;

                    case 6:
                        Counters.total = 103;
                        break;

                    case 7:
                        Counters.total = 123;
                        break;

                    // Frames 8 to 13 move Counters.count through 148, 128, 108, 98, 88 and back to
                    // 98.
                    case 8:
                        Counters.count = 148;
                        break;

                    case 9:
                        Counters.count = 128;
                        break;

                    case 10:
                        Counters.count = 108;
                        break;

                    case 11:
                        Counters.count = 98;
                        break;

                    case 12:
                        Counters.count = 88;
                        break;

                    case 13:
                        Counters.count = 98;
                        break;

                    // Frames 14 to 20 move the fourth piece through 0, 19, 49, 99, 119, 122 and
                    // 119.
                    case 14:
                        app.levelIndex = 0;
                        break;

                    case 15:
                        app.levelIndex = 19;
                        break;

                    case 16:
                        app.levelIndex = 49;
                        break;

                    case 17:
                        app.levelIndex = 99;
                        break;

                    case 18:
                    case 20:
                        app.levelIndex = 119;
                        break;

                    case 19:
                        app.levelIndex = 122;
                        break;

                    default:
                        break;
                }
            } else if (app.gameState == -4) {
                // State -4 shows only the background image on white and changes no state here.
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.drawImage(backgroundImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else if (app.gameState == -8) //copyright
            {
                g.setColor(0x00000000);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(0x00FFFFFF);
                // With anchor 17 in state -8, drawText centres each line on getWidth() / 2, so the
                // getWidth() passed as x is not used.
                drawText(g, "Serenity is a trademark", getWidth(), getHeight() / 2 - 60 + 4, 17, 0x000000FF);
                drawText(g, "and copyright of", getWidth(), getHeight() / 2 - 44, 17, 0x000000FF);
                drawText(g, "universal studios.", getWidth(), getHeight() / 2 - 32, 17, 0x000000FF);
                drawText(g, "Licensed by Universal", getWidth(), getHeight() / 2 - 20, 17, 0x000000FF);
                drawText(g, "Studios Licensing LLLP.", getWidth(), getHeight() / 2 - 8, 17, 0x000000FF);
                drawText(g, "A note to parents:", getWidth(), getHeight() / 2 + 4, 17, 0x000000FF);
                drawText(g, "Serenity is rated PG-13.", getWidth(), getHeight() / 2 + 16, 17, 0x000000FF);
                drawText(g, "Consult ", getWidth(), getHeight() / 2 + 28, 17, 0x000000FF);
                drawText(g, "www.filmratings.com.", getWidth(), getHeight() / 2 + 40, 17, 0x000000FF);
                drawText(g, "for further information.", getWidth(), getHeight() / 2 + 52, 17, 0x000000FF);
            } else if (app.gameState == -3) //loading
            {
                g.drawImage(backgroundImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                // 39 segments 5 px apart, x 0 to 190, centred on canvasWidth; those below
                // app.cursor turn red, so cursor 50 reddens ten.
                for (int x = 0; x < 16 * 12; x += 5) {
                    g.setColor(0x00FFFFFF);
                    if (x < app.cursor) {
                        g.setColor(0x00FF0000);
                    }
                    g.drawLine((canvasWidth - 16 * 12) / 2 + x, 180, (canvasWidth - 16 * 12) / 2 + x + 4, 180 + 2);
                    g.drawLine((canvasWidth - 16 * 12) / 2 + x, 180 + 4, (canvasWidth - 16 * 12) / 2 + x + 4, 180 + 2);
                }
            }
        }
    }

   /**
    * Called by the platform when the canvas leaves the screen. In states 30 and 41 it stops the
    * Player of the current level pair when sound is on, and in state 30 it first sets flag 128 of
    * playerData[0][11] while airborne is false.
    */
   public void hideNotify() {
      if (SerenityApp.gameState == 30 || SerenityApp.gameState == 41) {
         if (SerenityApp.gameState == 30 && !SerenityApp.airborne) {
            // Bit 128 is OR-ed in, leaving the other bits of playerData[0][11] unchanged.
            SerenityApp.playerData[0][11] |= 128;
         }

         try {
            if (SerenityApp.soundOn != 0) {
               // For non-negative levelIndex the index stays in 0..5, e.g. 14 % 12 / 2 = 1.
               // Errors are swallowed so hiding never throws.
               SerenityApp.players[SerenityApp.levelIndex % 12 / 2].stop();
            }
         } catch (Exception ignored) {
         }
      }
   }

   private void setKeyState(int keyCode, boolean pressed) {
      if (keyCode == -7) {
         // Soft key -7 writes the slot at softKeySlot, which clearKeys never resets; keyStates must
         // be longer than softKeySlot.
         this.keyStates[softKeySlot] = pressed;
      } else {
         int keyIndex;
         // Digits 1 to 9 (codes 49 to 57), '*' (42) and '#' (35) are mapped by hand; any other
         // code goes through getGameAction.
         if ((keyCode < 49 || keyCode > 57) && keyCode != 42 && keyCode != 35) {
            keyIndex = this.getGameAction(keyCode);
         } else {
            // Numeric keys 2, 4, 6, 8 and 5 map onto game action slots
            keyIndex = 0;
            // Keys 2, 4, 6 and 8 take the Canvas UP, LEFT, RIGHT and DOWN values 1, 2, 5 and 6,
            // and key 5 takes FIRE, 8; the other digits, '*' and '#' all land in slot 0.
            if (keyCode == 50) {
               keyIndex = 1;
            }

            if (keyCode == 52) {
               keyIndex = 2;
            }

            if (keyCode == 54) {
               keyIndex = 5;
            }

            if (keyCode == 56) {
               keyIndex = 6;
            }

            if (keyCode == 53) {
               keyIndex = 8;
            }
         }

         // Indexes from softKeySlot up are dropped, so only slots 0 to 12 change here.
         if (keyIndex < softKeySlot) {
            this.keyStates[keyIndex] = pressed;
         }
      }
   }

   /**
    * Clears slots 0 to 12 only; the softKeySlot entry keeps its state.
    */
   public void clearKeys() {
      for (int i = 0; i < softKeySlot; i++) {
         this.keyStates[i] = false;
      }
   }

   public void keyPressed(int keyCode) {
      // States below -2 ignore key presses.
      if (SerenityApp.gameState >= -2 || SerenityApp.gameState == 12) {
         // Outside state 30, keys 2, 5 and 8 are dropped before they reach keyStates; the single |
         // operators evaluate all three comparisons.
         if (SerenityApp.gameState == 30 || !(keyCode == 50 | keyCode == 53 | keyCode == 56)) {
            // Key 3 starts a sweep only in state 30, outside maze levels, with sweeps left and no
            // sweep running.
            if (keyCode == 51 && SerenityApp.gameState == 30 && !SerenityApp.mazeLevel && SerenityApp.sweeps > 0 && SerenityApp.sweepTimer < 0) {
               // sweeps drops by one only while sweepTimer is negative; 100 blocks further drops until
               // sweepTimer goes negative again.
               SerenityApp.sweepTimer = 100;
               SerenityApp.sweeps--;
            }

            if (keyCode == 49 && SerenityApp.gameState == 30 && !SerenityApp.mazeLevel && SerenityApp.bombs > 0) {
               // Key 1 queues event 3 at playerData[0][0] + [2], playerData[0][1] + [3] and uses
               // up one bomb.
               SerenityApp.queueEvent(3, 0, SerenityApp.playerData[0][0] + SerenityApp.playerData[0][2], SerenityApp.playerData[0][1] + SerenityApp.playerData[0][3], 0, -6, 85, 85, -1);
               SerenityApp.bombs--;
            }

            // Key 9 in arcade state 30 spends a coin to lower heat by 10, floored at 0 so heat 7
            // becomes 0, enqueues command 5 at the player and adds one to power, which the results
            // screen charges 150 per point.
            if (keyCode == 57 && SerenityApp.gameState == 30 && !SerenityApp.airborne && !SerenityApp.mazeLevel && SerenityApp.arcadeMode && SerenityApp.coins > 0) {
               SerenityApp.coins--;
               SerenityApp.heat -= 10;
               if (SerenityApp.heat < 0) {
                  SerenityApp.heat = 0;
               }

               this.app.enqueueCommand(5, SerenityApp.playerData[0][0] + SerenityApp.playerData[0][2], SerenityApp.playerData[0][1] + SerenityApp.playerData[0][3], 0);
               SerenityApp.power++;
            }

            if (keyCode == 55 && SerenityApp.gameState == 30 && !SerenityApp.mazeLevel && SerenityApp.hasShield) {
               // Key 7 uses the shield once: hasShield clears and shieldTimer starts at 1.
               SerenityApp.hasShield = false;
               SerenityApp.shieldTimer = 1;
            }

            // Runs after the number-key actions above, so those keys also set their slot: keys 1,
            // 3, 7 and 9 all mark slot 0.
            this.setKeyState(keyCode, true);
            if (this.keyStates[8] && SerenityApp.gameState == 30 && !SerenityApp.mazeLevel && SerenityApp.autoFire == 2) {
               // Slot 8 comes from key '5'; clearing it makes one press toggle manualFire once,
               // between 0 and 1.
               this.keyStates[8] = false;
               SerenityApp.manualFire = 1 - SerenityApp.manualFire;
            }
         }
      }
   }

   /**
    * Releases are not filtered by state, so a slot set in state 30 is cleared on release even
    * after the state has changed.
    */
   public void keyReleased(int keyCode) {
      this.setKeyState(keyCode, false);
   }
}
