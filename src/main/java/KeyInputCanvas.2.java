import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen Nokia UI canvas. drawWrappedText does the wrapping, scrolling and inline icons for
 * text shown in several game states.
 */
public class KeyInputCanvas extends FullCanvas {
   // application fields
   public static int canvasWidth;
   /**
    * drawWrappedText reads gameState, cursor, levelIndex2, gameOver and assetsLoaded from this
    * field, so it must be set before any text is drawn.
    */
   private SerenityApp app;

   public static int frameIndex = 0;

   // fields of this class
   public int scrollOffset = 0;
   /**
    * Index of the text line shown on the top row. drawWrappedText corrects it in place on every
    * call, by clamping or wrapping depending on the state.
    */
   public int scrollY = 0;
   /**
    * Static source of every icon and scroll indicator drawn here. Its cachedImages must be filled
    * before drawWrappedText runs.
    */
   public static TileMapView imageBank;

   /**
    * Lays out theText in rows of at most width pixels and draws the rows visible from scrollY,
    * each row's y measured from xOffest. Words split on ' ', and '^' forces a break. Widths are
    * estimated at 8 px per character, not measured with a Font. A line may start with '~' for blue
    * text and, in states 2 and 36, with '`', '|', '%' or '_' to draw an icon.
    */
   public void drawWrappedText(Graphics g, String theText, int width, int lines,
         int xOffest) {
      // Two rows are taken off the requested count, and the draw loop then covers lines + 1 rows,
      // so a request of 10 draws at most 9 rows.
      lines -= 2;
      // -1 means no line has been started yet. After the loop lineNum is the index of the last
      // line, or -1 for empty text, in which case no rows are drawn.
      int lineNum = -1;
      char[] text = theText.toCharArray(); // convert the String into a character array
      // numSpaces is the full character count of the text, separators included.
      int numSpaces = theText.length();
      // Each wrapped line needs one slot in spaces and one in lineWidth, so the text must wrap
      // into fewer than spaces.length - 1 lines, counting lines added by '^'. 8 * length / width
      // is the line count if every line were filled exactly, and the extra 40 covers partly filled
      // lines and forced breaks. For example, 400 characters at width 160 give 20 + 40 = 60 slots.
      // width must be above zero or this division throws.
      int[] spaces = new int[(int) (8 * numSpaces / width) + 40]; // size the starting positions of each word based on average text length
      int[] lineWidth = new int[spaces.length - 1];
      // Line 0 starts at spaces[0] + 1, so -1 makes the first substring begin at index 0.
      spaces[0] = -1;
      // index holds the width in pixels of the word being read and is reset to 0 after each word.
      int index = 0;
      int currentWord;
      for (int index1 = 0; index1 < numSpaces; index1++) { // get the length of each and every word in the text
         // Separators add no width; each other character counts as 8 px.
         if (text[index1] != ' ' && text[index1] != '^') {
            index += 8; // estimated width of one character
         }
         // A word ends at a separator or at the last character, so text without a trailing space
         // still closes its final word.
         if (index1 == numSpaces - 1 || text[index1] == ' '
               || text[index1] == '^') {
            currentWord = index;
            // A new line starts for the very first word, or when the word plus one 8 px space
            // would pass width. At width 160, a line at 120 still takes a 4-character word (32
            // px), since 120 + 32 + 8 = 160 is not above 160. A word wider than width gets a line
            // of its own; words are never split.
            if (lineNum == -1 || lineWidth[lineNum] + currentWord + 8 > width) {
               lineNum++;
            } else {
               // The 8 px for the separating space is charged only when a word joins an existing
               // line, so a line's first word carries no leading space.
               lineWidth[lineNum] += 8;
            }
            lineWidth[lineNum] += currentWord;
            // spaces[n + 1] is the exclusive end of line n. It is rewritten for every word on the
            // line, so it ends up just after the line's last word. It points at the separator
            // itself, which the next line skips by starting at spaces[n + 1] + 1. At the last
            // character it is the text length, so the final character is kept.
            spaces[lineNum + 1] = (index1 == numSpaces - 1) ? index1 + 1
                  : index1;
            index = 0;
            if (text[index1] == '^') { // '^' forces a line break
               text[index1] = ' ';
               // The extra increment makes the next word start a new line, whose start is the '^'
               // position already stored in spaces. Two '^' in a row give an empty line, because
               // the line between them is substring(p + 1, p + 1).
               lineNum++;
            }
         }
      }
      Image theImage = null;
      String theString;
      StringBuffer aString = new StringBuffer(0);
      // In state 39 scrollY may go negative and rows before line 0 stay blank. At scrollY = -lines
      // only line 0 shows, on the bottom row, and at scrollY = lineNum only the last line shows,
      // on the top row. Passing either end jumps to the other, so the text runs through the window
      // continuously.
      if (app.gameState == 39) { // scroll position wraps around at both ends
         if (scrollY < -lines)
            scrollY = lineNum; // scrolled past the top so wrap to the end of the text
         if (scrollY > lineNum)
            scrollY = -lines; // scrolled past the end so wrap to the top of the text
      } else { // scroll position is kept within the text
         // Other states clamp scrollY to 0..lineNum - lines. For example, 13 lines (lineNum 12) in
         // 9 rows (lines 8) allow scrollY up to 4, showing lines 4 to 12. scrollY is a field, so
         // the corrected value is what the caller sees on the next call.
         if (scrollY < 0)
            scrollY = 0; // beginning of text reached so stay at the beginning of the text
         if (lineNum > lines) {
            if (scrollY >= lineNum - lines)
               scrollY = lineNum - lines; // end of text reached so stay on the last page
         } else {
            scrollY = 0;
         }
      }
      // frameCount picks the orientation: 0 draws upright, 1 rotates by 90, otherwise by 270
      for (int counter = scrollY; counter <= scrollY + lines; counter++) {
         // Rows outside the text are left blank. This happens after the last line when the text is
         // short, or before line 0 when state 39 has a negative scrollY.
         if (counter < lineNum + 1 && counter > -1) {
            aString.setLength(0);
            aString.insert(0, theText.substring(spaces[counter] + 1,
                  spaces[counter + 1]));
            // Line widths are not read after wrapping, so lineWidth[0] is reused as the value
            // handed to drawText after the y position. It starts at 17 and becomes 20 for a line
            // beginning with a digit.
            lineWidth[0] = 17;
            int color = 0xFFFFFF;
            // An empty line, as made by "^^", skips all prefix checks, since charAt(0) would throw
            // on it.
            if (aString.length() > 0) {
               // test for first character as digit
               lineWidth[0] = (aString.charAt(0) >= '0' && aString.charAt(0) <= '9') ? 20
                     : 17;
               // The '~' prefix is removed before the marker checks below, so when a line has both
               // it must come first, as in "~`".
               if (aString.charAt(0) == '~') {
                  aString = aString.deleteCharAt(0);
                  color = 0xFF; // blue
               }
               // In state 2 a leading '`', '|', '%' or '_' is removed and replaced by an icon at x
               // 20, some with a caption at x 35. The rest of the line is still drawn by drawText
               // below.
               if (app.gameState == 2) {
                  if (aString.charAt(0) == '`') {
                     aString = aString.deleteCharAt(0);
                     // theCount / 50 is 0 for the first 50 of every 100 values of app.cursor.
                     // String 75 with image 158 and string 76 with image 159 take turns every 50
                     // values; cursor 130 gives 30 and the first pair.
                     int theCount = app.cursor % 100;
                     int loc;
                     if (theCount / 50 == 0) {
                        theString = getString(75);
                        loc = 158;
                     } else {
                        theString = getString(76);
                        loc = 159;
                     }
                     theImage = imageBank.cachedImages[4][loc];
                     drawText(g, theString, 35,
                           xOffest + (counter - scrollY) * 20 / 2,
                           20, color);
                     // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4). Row r's icon sits at
                     // xOffest + r * 10, because (counter - scrollY) * 20 / 2 evaluates left to
                     // right. frameCount 0 draws with plain Graphics, and the other modes use
                     // DirectGraphics with transformY's result as x and transformX's as y.
                     if (SerenityApp.frameCount == 0) {
                        g.drawImage(theImage, 20, xOffest
                              + (counter - scrollY) * 20 / 2, 20);
                     } else if (SerenityApp.frameCount == 1) {
                        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                        dg.drawImage(theImage,
                              transformY(20, xOffest + (counter - scrollY)
                                    * 20 / 2), transformX(20, xOffest
                                    + (counter - scrollY) * 20 / 2), 20,
                              DirectGraphics.ROTATE_90);
                     } else {
                        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                        dg.drawImage(theImage,
                              transformY(20, xOffest + (counter - scrollY)
                                    * 20 / 2), transformX(20, xOffest
                                    + (counter - scrollY) * 20 / 2), 20,
                              DirectGraphics.ROTATE_270);
                     }
                  } else if (aString.charAt(0) == '|') {
                     aString = aString.deleteCharAt(0);
                     // The image index alternates between 52 and 53 every 6 values of app.cursor:
                     // 0 to 5 give 52, and 6 to 11 give 53.
                     int theCount = (app.cursor / 6) % 2;
                     theImage = imageBank.cachedImages[1][52 + theCount];
                     // This icon is flipped vertically when upright, and uses ROTATE_270 in mode 1
                     // and ROTATE_90 otherwise, the reverse of the other icons. Change the three
                     // branches together.
                     if (SerenityApp.frameCount == 0) {
                        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                        dg.drawImage(theImage, 20, xOffest
                              + (counter - scrollY) * 20 / 2, 20,
                              DirectGraphics.FLIP_VERTICAL);
                     } else if (SerenityApp.frameCount == 1) {
                        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                        dg.drawImage(theImage,
                              transformY(20, xOffest + (counter - scrollY)
                                    * 20 / 2), transformX(20, xOffest
                                    + (counter - scrollY) * 20 / 2), 20,
                              DirectGraphics.ROTATE_270);
                     } else {
                        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                        dg.drawImage(theImage,
                              transformY(20, xOffest + (counter - scrollY)
                                    * 20 / 2), transformX(20, xOffest
                                    + (counter - scrollY) * 20 / 2), 20,
                              DirectGraphics.ROTATE_90);
                     }
                  } else if (aString.charAt(0) == '%') {
                     // This uses the same 50-value toggle as '`', but only the caption changes (77
                     // or 78); the image stays at index 160.
                     int theCount = app.cursor % 100;
                     int loc = 160;
                     aString = aString.deleteCharAt(0);
                     theString = theCount / 50 == 0 ? getString(77)
                           : getString(78);
                     drawText(g, theString, 35,
                           xOffest + (counter - scrollY) * 20 / 2,
                           20, color);
                     theImage = imageBank.cachedImages[4][loc];
                     if (SerenityApp.frameCount == 0) {
                        g.drawImage(theImage, 20, xOffest
                              + (counter - scrollY) * 20 / 2, 20);
                     } else if (SerenityApp.frameCount == 1) {
                        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                        dg.drawImage(theImage,
                              transformY(20, xOffest + (counter - scrollY)
                                    * 20 / 2), transformX(20, xOffest
                                    + (counter - scrollY) * 20 / 2), 20,
                              DirectGraphics.ROTATE_90);
                     } else {
                        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                        dg.drawImage(theImage,
                              transformY(20, xOffest + (counter - scrollY)
                                    * 20 / 2), transformX(20, xOffest
                                    + (counter - scrollY) * 20 / 2), 20,
                              DirectGraphics.ROTATE_270);
                     }
                  } else if (aString.charAt(0) == '_') {
                     // cursor % 99 stays within 0..98, so theCount / 33 is 0, 1 or 2 and picks
                     // string 77, 78 or 79 for 33 values each; cursor 70 gives 79.
                     int theCount = app.cursor % 99;
                     aString = aString.deleteCharAt(0);
                     theString = getString(77 + theCount / 33);
                     drawText(g, theString, 35,
                           xOffest + (counter - scrollY) * 20 / 2,
                           20, color);
                     if (SerenityApp.frameCount == 0) {
                        g.drawImage(imageBank.cachedImages[4][160], 20,
                              xOffest + (counter - scrollY) * 20 / 2, 20);
                     } else if (SerenityApp.frameCount == 1) {
                        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                        dg.drawImage(imageBank.cachedImages[4][160],
                              transformY(20, xOffest + (counter - scrollY)
                                    * 20 / 2), transformX(20, xOffest
                                    + (counter - scrollY) * 20 / 2), 20,
                              DirectGraphics.ROTATE_90);
                     } else {
                        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                        dg.drawImage(imageBank.cachedImages[4][160],
                              transformY(20, xOffest + (counter - scrollY)
                                    * 20 / 2), transformX(20, xOffest
                                    + (counter - scrollY) * 20 / 2), 20,
                              DirectGraphics.ROTATE_270);
                     }
                  }
               } else if (app.gameState == 36) {
                  if (aString.charAt(0) == '`') {
                     aString = aString.deleteCharAt(0);
                     // Every two values of levelIndex2 share a case, so levelIndex2 9 gives case
                     // 4. Case 5 and results of 12 or more match no case: the marker is removed
                     // and no icon is drawn.
                     switch (app.levelIndex2 / 2) {
                     case 0:
                        // Case 0 draws three images on the same row, at x 40, 80 and 85.
                        if (SerenityApp.frameCount == 0) {
                           theImage = imageBank.cachedImages[1][24];
                           g.drawImage(theImage, 40, xOffest
                                 + (counter - scrollY) * 20 / 2, 20);
                        } else if (SerenityApp.frameCount == 1) {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[1][24],
                                 transformY(40, xOffest
                                       + (counter - scrollY) * 20 / 2),
                                 transformX(40, xOffest
                                       + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_90);
                        } else {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[1][24],
                                 transformY(40, xOffest
                                       + (counter - scrollY) * 20 / 2),
                                 transformX(40, xOffest
                                       + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_270);
                        }
                        if (SerenityApp.frameCount == 0) {
                           theImage = imageBank.cachedImages[2][56 + 2];
                           g.drawImage(theImage, 80, xOffest + (counter - scrollY) * 20 / 2, 20);
                           
                        } else if (SerenityApp.frameCount == 1) {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[2][56 + 2],
                                 transformY(80, xOffest
                                       + (counter - scrollY) * 20 / 2),
                                 transformX(80, xOffest
                                       + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_90);
                        } else {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[2][56 + 2],
                                 transformY(80, xOffest
                                       + (counter - scrollY) * 20 / 2),
                                 transformX(80, xOffest
                                       + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_270);

                        }
                        if (SerenityApp.frameCount == 0) {
                           theImage = imageBank.cachedImages[2][56];
                           g.drawImage(theImage, 85, xOffest + (counter - scrollY) * 20 / 2,
                                 20);
                           
                        } else if (SerenityApp.frameCount == 1) {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[2][56],
                                 transformY(85, xOffest + (counter - scrollY) * 20 / 2),
                                 transformX(85, xOffest + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_90);
                        } else {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[2][56],
                                 transformY(85, xOffest + (counter - scrollY) * 20 / 2),
                                 transformX(85, xOffest + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_270);

                        }
                        break;
                     case 1:
                        if (SerenityApp.frameCount == 0) {
                           theImage = imageBank.cachedImages[1][22];
                           g.drawImage(theImage, 40, xOffest + (counter - scrollY) * 20 / 2,
                                 20);
                           
                        } else if (SerenityApp.frameCount == 1) {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[1][22],
                                 transformY(40, xOffest + (counter - scrollY) * 20 / 2),
                                 transformX(40, xOffest + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_90);
                        } else {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[1][22],
                                 transformY(40, xOffest + (counter - scrollY) * 20 / 2),
                                 transformX(40, xOffest + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_270);

                        }
                        break;
                     case 2:
                        if (SerenityApp.frameCount == 0) {
                           theImage = imageBank.cachedImages[1][29 + 2];
                           g.drawImage(theImage, 40, xOffest + (counter - scrollY) * 20 / 2, 20);
                           
                        } else if (SerenityApp.frameCount == 1) {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[1][29 + 2],
                                 transformY(40, xOffest + (counter - scrollY) * 20 / 2),
                                 transformX(40, xOffest + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_90);
                        } else {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[1][29 + 2],
                                 transformY(40, xOffest + (counter - scrollY) * 20 / 2),
                                 transformX(40, xOffest + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_270);

                        }
                        break;
                     case 3:
                        if (SerenityApp.frameCount == 0) {
                           theImage = imageBank.cachedImages[2][65];
                           g.drawImage(theImage, 40, xOffest + (counter - scrollY) * 20 / 2, 20);
                           
                        } else if (SerenityApp.frameCount == 1) {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[2][65],
                                 transformY(40, xOffest + (counter - scrollY) * 20 / 2),
                                 transformX(40, xOffest + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_90);
                        } else {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[2][65],
                                 transformY(40, xOffest + (counter - scrollY) * 20 / 2),
                                 transformX(40, xOffest + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_270);

                        }
                        break;
                     case 4:
                     case 10:
                     case 11:
                        if (SerenityApp.frameCount == 0) {
                           theImage = imageBank.cachedImages[5][174];
                           g.drawImage(theImage, 20, xOffest + (counter - scrollY) * 20 / 2, 20);
                              
                                } else if (SerenityApp.frameCount == 1) {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[5][174],
                                 transformY(40, xOffest + (counter - scrollY) * 20 / 2),
                                 transformX(40, xOffest + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_90);
                        } else {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[5][174],
                                 transformY(40, xOffest + (counter - scrollY) * 20 / 2),
                                 transformX(40, xOffest + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_270);
                        }
                        // second copy of the same image, mirrored
                        if (SerenityApp.frameCount == 0) {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[5][174],
                                 80, xOffest + (counter - scrollY) * 20 / 2,
                                 20, DirectGraphics.FLIP_HORIZONTAL);
                        } else if (SerenityApp.frameCount == 1) {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[5][174],
                                 transformY(80, xOffest + (counter - scrollY)
                                       * 20 / 2), transformX(80, xOffest
                                       + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90);
                        } else {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[5][174],
                                 transformY(80, xOffest + (counter - scrollY)
                                       * 20 / 2), transformX(80, xOffest
                                       + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_270);

                        }
                        break;
                     case 6:
                        if (SerenityApp.frameCount == 0) {
                           theImage = imageBank.cachedImages[1][44];
                           g.drawImage(theImage, 40, xOffest + (counter - scrollY) * 20 / 2,
                                 20);
                           
                        } else if (SerenityApp.frameCount == 1) {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[1][44],
                                 transformY(40, xOffest + (counter - scrollY) * 20 / 2),
                                 transformX(40, xOffest + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_90);
                        } else {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[1][44],
                                 transformY(40, xOffest + (counter - scrollY) * 20 / 2),
                                 transformX(40, xOffest + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_270);

                        }
                        break;
                     case 7:
                        if (SerenityApp.frameCount == 0) {
                           theImage = imageBank.cachedImages[1][37];
                           g.drawImage(theImage, 40, xOffest + (counter - scrollY) * 20 / 2,
                                 20);
                           
                        } else if (SerenityApp.frameCount == 1) {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[1][37],
                                 transformY(40, xOffest + (counter - scrollY) * 20 / 2),
                                 transformX(40, xOffest + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_90);
                        } else {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[1][37],
                                 transformY(40, xOffest + (counter - scrollY) * 20 / 2),
                                 transformX(40, xOffest + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_270);

                        }
                        break;
                     case 8:
                        if (SerenityApp.frameCount == 0) {
                           theImage = imageBank.cachedImages[1][45];
                           g.drawImage(theImage, 40, xOffest + (counter - scrollY) * 20 / 2,
                                 20);
                           
                        } else if (SerenityApp.frameCount == 1) {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[1][45],
                                 transformY(40, xOffest + (counter - scrollY) * 20 / 2),
                                 transformX(40, xOffest + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_90);
                        } else {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[1][45],
                                 transformY(40, xOffest + (counter - scrollY) * 20 / 2),
                                 transformX(40, xOffest + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_270);

                        }
                        break;
                     case 9:
                        if (SerenityApp.frameCount == 0) {
                           theImage = imageBank.cachedImages[2][68];
                           // Case 9 places its first image at x 48 and 16 px lower than the usual
                           // x 40 position; the second image uses the usual position.
                           g.drawImage(theImage, 48, xOffest + 16 + (counter - scrollY) * 20 / 2,
                                 20);
                           
                        } else if (SerenityApp.frameCount == 1) {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[2][68],
                                 transformY(48, xOffest + 16 + (counter - scrollY) * 20 / 2),
                                 transformX(48, xOffest + 16 + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_90);
                        } else {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[2][68],
                                 transformY(48, xOffest + 16 + (counter - scrollY) * 20 / 2),
                                 transformX(48, xOffest + 16 + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_270);

                        }
                        if (SerenityApp.frameCount == 0) {
                           theImage = imageBank.cachedImages[2][68 + 1];
                           g.drawImage(theImage, 40, xOffest + (counter - scrollY) * 20 / 2,
                                 20);
                           
                        } else if (SerenityApp.frameCount == 1) {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[2][68 + 1],
                                 transformY(40, xOffest + (counter - scrollY) * 20 / 2),
                                 transformX(40, xOffest + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_90);
                        } else {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[2][68 + 1],
                                 transformY(40, xOffest + (counter - scrollY) * 20 / 2),
                                 transformX(40, xOffest + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_270);

                        }
                        break;
                     }
                  } else if (aString.charAt(0) == '%') {
                     aString = aString.deleteCharAt(0);
                     // This outer test limits the '%' icon to the upright mode. In rotated modes
                     // the marker is only removed.
                     if (SerenityApp.frameCount == 0) {
                        if (SerenityApp.frameCount == 0) {
                           theImage = imageBank.cachedImages[2][75];
                           g.drawImage(theImage, 40, xOffest + (counter - scrollY) * 20 / 2, 20);
                           
                        } else if (SerenityApp.frameCount == 1) {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[2][75],
                                 transformY(40, xOffest + (counter - scrollY) * 20 / 2),
                                 transformX(40, xOffest + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_90);
                        } else {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[2][75],
                                 transformY(40, xOffest + (counter - scrollY) * 20 / 2),
                                 transformX(40, xOffest + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_270);

                        }
                     }
                  } else if (aString.charAt(0) == '_') {
                     aString = aString.deleteCharAt(0);
                     // For '_' the image depends on SerenityApp.assetsLoaded and levelIndex2. When
                     // loaded, level 0 draws [3][128] and other levels draw [2][58] and [2][56] at
                     // x 70 and 75. When not loaded, level 0 draws [4][172], level 6 draws
                     // [2][79], and others draw [1][44].
                     if (SerenityApp.assetsLoaded) {
                        if (app.levelIndex2 == 0) {
                           if (SerenityApp.frameCount == 0) {
                              theImage = imageBank.cachedImages[3][128];
                              g.drawImage(theImage, 40, xOffest + (counter - scrollY) * 20 / 2,
                                    20);
                              
                           } else if (SerenityApp.frameCount == 1) {
                              DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                              dg.drawImage(imageBank.cachedImages[3][128], transformY(40, xOffest
                                          + (counter - scrollY) * 20 / 2),
                                    transformX(40, xOffest
                                          + (counter - scrollY) * 20 / 2),
                                    20, DirectGraphics.ROTATE_90);
                           } else {
                              DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                              dg.drawImage(imageBank.cachedImages[3][128], transformY(40, xOffest
                                          + (counter - scrollY) * 20 / 2),
                                    transformX(40, xOffest
                                          + (counter - scrollY) * 20 / 2),
                                    20, DirectGraphics.ROTATE_270);

                           }
                        } else {
                           if (SerenityApp.frameCount == 0) {
                              g.drawImage(imageBank.cachedImages[2][56 + 2], 70,
                                    xOffest + (counter - scrollY) * 20 / 2,
                                    20);
                              
                           } else if (SerenityApp.frameCount == 1) {
                              DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                              dg.drawImage(imageBank.cachedImages[2][56 + 2],
                                    transformY(70, xOffest
                                          + (counter - scrollY) * 20 / 2),
                                    transformX(70, xOffest
                                          + (counter - scrollY) * 20 / 2),
                                    20, DirectGraphics.ROTATE_90);
                           } else {
                              DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                              dg.drawImage(imageBank.cachedImages[2][56 + 2],
                                    transformY(70, xOffest
                                          + (counter - scrollY) * 20 / 2),
                                    transformX(70, xOffest
                                          + (counter - scrollY) * 20 / 2),
                                    20, DirectGraphics.ROTATE_270);

                           }
                           if (SerenityApp.frameCount == 0) {
                              g.drawImage(imageBank.cachedImages[2][56], 75,
                                    xOffest + (counter - scrollY) * 20 / 2,
                                    20);
                              
                           } else if (SerenityApp.frameCount == 1) {
                              DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                              dg.drawImage(imageBank.cachedImages[2][56], transformY(75, xOffest
                                          + (counter - scrollY) * 20 / 2),
                                    transformX(75, xOffest
                                          + (counter - scrollY) * 20 / 2),
                                    20, DirectGraphics.ROTATE_90);
                           } else {
                              DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                              dg.drawImage(imageBank.cachedImages[2][56], transformY(75, xOffest
                                          + (counter - scrollY) * 20 / 2),
                                    transformX(75, xOffest
                                          + (counter - scrollY) * 20 / 2),
                                    20, DirectGraphics.ROTATE_270);

                           }
                        }
                     } else {
                        if (app.levelIndex2 == 0) {
                           if (SerenityApp.frameCount == 0) {
                              g.drawImage(imageBank.cachedImages[4][172], 40, xOffest
                                    + (counter - scrollY) * 20 / 2,
                                    20);
                              
                           } else if (SerenityApp.frameCount == 1) {
                              DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                              dg.drawImage(imageBank.cachedImages[4][172], transformY(40, xOffest
                                          + (counter - scrollY) * 20 / 2),
                                    transformX(40, xOffest
                                          + (counter - scrollY) * 20 / 2),
                                    20, DirectGraphics.ROTATE_90);
                           } else {
                              DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                              dg.drawImage(imageBank.cachedImages[4][172], transformY(40, xOffest
                                          + (counter - scrollY) * 20 / 2),
                                    transformX(40, xOffest
                                          + (counter - scrollY) * 20 / 2),
                                    20, DirectGraphics.ROTATE_270);

                           }
                        } else if (app.levelIndex2 == 6) {
                           if (SerenityApp.frameCount == 0) {
                              theImage = imageBank.cachedImages[2][79];
                              g.drawImage(theImage, 40, xOffest + (counter - scrollY) * 20 / 2,
                                    20);
                              
                           } else if (SerenityApp.frameCount == 1) {
                              DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                              dg.drawImage(imageBank.cachedImages[2][79],
                                    transformY(40, xOffest + (counter - scrollY)
                                          * 20 / 2), transformX(40, xOffest
                                          + (counter - scrollY) * 20 / 2), 20,
                                    DirectGraphics.ROTATE_90);
                           } else {
                              DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                              dg.drawImage(imageBank.cachedImages[2][79],
                                    transformY(40, xOffest + (counter - scrollY)
                                          * 20 / 2), transformX(40, xOffest
                                          + (counter - scrollY) * 20 / 2), 20,
                                    DirectGraphics.ROTATE_270);

                           }
                        } else {
                           if (SerenityApp.frameCount == 0) {
                              g.drawImage(imageBank.cachedImages[1][44], 40,
                                    xOffest + (counter - scrollY) * 20 / 2,
                                    20);
                              
                           } else if (SerenityApp.frameCount == 1) {
                              DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                              dg.drawImage(imageBank.cachedImages[1][44], transformY(40, xOffest
                                          + (counter - scrollY) * 20 / 2),
                                    transformX(40, xOffest
                                          + (counter - scrollY) * 20 / 2),
                                    20, DirectGraphics.ROTATE_90);
                           } else {
                              DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                              dg.drawImage(imageBank.cachedImages[1][44], transformY(40, xOffest
                                          + (counter - scrollY) * 20 / 2),
                                    transformX(40, xOffest
                                          + (counter - scrollY) * 20 / 2),
                                    20, DirectGraphics.ROTATE_270);

                           }
                        }
                     }
                  } else if (aString.charAt(0) == '|') {
                     aString = aString.deleteCharAt(0);
                     // For '|', level 0 shows [1][54] or [1][52] depending on app.assetsLoaded.
                     // Level 4 shows [1][45] at the x 48, +16 position. Any other level draws
                     // [2][68] and [2][69] both at x 40.
                     if (app.levelIndex2 == 0) {
                        if (SerenityApp.frameCount == 0) {
                           theImage = imageBank.cachedImages[1][app.assetsLoaded ? 54
                                 : 52];
                           g.drawImage(theImage, 40, xOffest + (counter - scrollY) * 20 / 2,
                                 20);
                           
                        } else if (SerenityApp.frameCount == 1) {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[1][app.assetsLoaded ? 54
                                       : 52],
                                 transformY(40, xOffest + (counter - scrollY)
                                       * 20 / 2), transformX(40, xOffest
                                       + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_90);
                        } else {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[1][app.assetsLoaded ? 54
                                       : 52],
                                 transformY(40, xOffest + (counter - scrollY)
                                       * 20 / 2), transformX(40, xOffest
                                       + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_270);

                        }
                     } else if (app.levelIndex2 == 4) {
                        if (SerenityApp.frameCount == 0) {
                           theImage = imageBank.cachedImages[1][45];
                           g.drawImage(theImage, 48, xOffest + 16 + (counter - scrollY) * 20 / 2,
                                 20);
                           
                        } else if (SerenityApp.frameCount == 1) {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[1][45],
                                 transformY(48, xOffest + 16 + (counter - scrollY) * 20 / 2),
                                 transformX(48, xOffest + 16 + (counter - scrollY) * 20 / 2),
                                 20, DirectGraphics.ROTATE_90);
                        } else {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[1][45],
                                 transformY(48, xOffest + 16 + (counter - scrollY) * 20 / 2),
                                 transformX(48, xOffest + 16 + (counter - scrollY) * 20 / 2),
                                 20, DirectGraphics.ROTATE_270);

                        }
                     } else {
                        if (SerenityApp.frameCount == 0) {
                           theImage = imageBank.cachedImages[2][68];
                           g.drawImage(theImage, 40, xOffest + (counter - scrollY) * 20 / 2, 20);
                           
                        } else if (SerenityApp.frameCount == 1) {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[2][68],
                                 transformY(40, xOffest + (counter - scrollY)
                                       * 20 / 2), transformX(40, xOffest
                                       + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_90);
                        } else {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[2][68],
                                 transformY(40, xOffest + (counter - scrollY)
                                       * 20 / 2), transformX(40, xOffest
                                       + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_270);

                        }
                        if (SerenityApp.frameCount == 0) {
                           g.drawImage(imageBank.cachedImages[2][68 + 1], 40,
                                 xOffest + (counter - scrollY) * 20 / 2,
                                 20);
                           
                        } else if (SerenityApp.frameCount == 1) {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[2][68 + 1],
                                 transformY(40, xOffest + (counter - scrollY)
                                       * 20 / 2), transformX(40, xOffest
                                       + (counter - scrollY) * 20 / 2), 20,
                                 DirectGraphics.ROTATE_90);
                        } else {
                           DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                           dg.drawImage(imageBank.cachedImages[2][68 + 1],
                                 transformY(40, xOffest + (counter - scrollY)
                                       * 20 / 2), transformX(40, xOffest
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
            // 20, then state 39 with gameOver goes back to 17. In the five listed states the digit
            // test above has no effect.
            lineWidth[0] = (app.gameState == 39)
                  && app.gameOver ? 17 : lineWidth[0];
            // Row spacing is 10 px in the listed states and 18 px otherwise, and state 30 switches
            // to 10 once app.cursor is above 0. Icons above are always spaced 10 px per row, so
            // states 2 and 36 must keep 10 for their icons to line up with their text.
            int offset = (app.gameState == 41
                  || app.gameState == 36
                  || app.gameState == 35
                  || app.gameState == 39 || app.gameState == 2
                  || app.gameState == 5 || app.gameState == 3)
                  ? 10
                  : 18;
            offset = (app.gameState == 30 && app.cursor > 0) ? 10
                  : offset;
            // The left margin is 15, 35 in state 35, 32 in state 3, and 10 in state 39 after
            // gameOver; later lines override earlier ones. For example, state 39 with gameOver
            // ends with 17, spacing 10 and margin 10.
            int xloc = (app.gameState == 35) ? 35
                  : 15;
            xloc = (app.gameState == 3) ? 32 : xloc;
            xloc = (app.gameState == 39 && app.gameOver) ? 10 : xloc;
            // Row r of the window is drawn at xOffest + r * offset, so with offset 18 the fourth
            // row (r = 3) lands 54 px below xOffest.
            drawText(g, aString.toString(), xloc, xOffest
                  + (counter - scrollY) * offset, lineWidth[0], color);
         }
      }
      // Scroll indicators appear only when the text has more lines than the window. Image [3][132]
      // is used for both, flipped for the upper one.
      if (lineNum > lines) {
         // More lines remain below the window. In state 39 a negative scrollY also passes this
         // test.
         if (scrollY < lineNum - lines) {
            if (SerenityApp.frameCount == 0) {
               g.drawImage(imageBank.cachedImages[3][132],
                     4 * SerenityApp.tilesWide - 4,
                     8 * SerenityApp.tilesHigh - 30,
                     20);
               
            } else if (SerenityApp.frameCount == 1) {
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
         // Lines are hidden above the window. This copy is drawn 10 px above the lower one (-40
         // against -30) and is flipped vertically when upright; the rotated modes swap ROTATE_90
         // and ROTATE_270 relative to the lower one.
         if (scrollY > 0) {
            if (SerenityApp.frameCount == 0) {
               DirectGraphics dg = DirectUtils.getDirectGraphics(g);
               dg.drawImage(imageBank.cachedImages[3][132],
                     4 * SerenityApp.tilesWide - 4,
                     8 * SerenityApp.tilesHigh - 40,
                     20, DirectGraphics.FLIP_VERTICAL);
            } else if (SerenityApp.frameCount == 1) {
               DirectGraphics dg = DirectUtils.getDirectGraphics(g);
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

} // of class
