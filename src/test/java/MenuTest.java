/*
 * Checks the menus from the main menu, reached before each test: which screen each entry opens,
 * cursor wrapping, the play menus and episode locks, options that are saved and reloaded, the high
 * score reset, screen rotation and a turned view's drawing, and help scrolling. Keys go through
 * Game.press, so each press is read by a frame before the next.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    @Before
    public void atTheMainMenu() {
        Game.menu();
    }

    @Test
    public void eachMainMenuEntryLeadsToItsScreenAndBack() {
        // Entries 0..5 open these states in order; entry 5's screen has no SOFT return, and there
        // DOWN picks the second answer, which goes back to the main menu.
        int[] screens = {10, 4, 2, 3, 5, 8};
        for (int entry = 0; entry < 6; entry++) {
            // The cursor is back at 0 after each return, so reaching an entry takes that many DOWN
            // presses.
            for (int i = 0; i < entry; i++) {
                Game.press(Game.DOWN);
            }
            Game.press(Game.FIRE);
            assertEquals(screens[entry], SerenityApp.gameState);
            if (entry == 5) {
                Game.press(Game.DOWN);
                Game.press(Game.FIRE);
            } else {
                Game.press(Game.SOFT);
            }
            assertEquals(0, SerenityApp.gameState);
            assertEquals(0, SerenityApp.cursor);
        }
    }

    @Test
    public void theCursorWrapsAtBothEnds() {
        // With six entries UP from 0 wraps to 5 and DOWN from 5 back to 0; the screen that entry 0
        // opens has three entries, so UP there wraps to 2.
        Game.press(Game.UP);
        assertEquals(5, SerenityApp.cursor);
        Game.press(Game.DOWN);
        assertEquals(0, SerenityApp.cursor);
        Game.press(Game.FIRE);
        Game.press(Game.UP);
        assertEquals(2, SerenityApp.cursor);
    }

    @Test
    public void playMenusLeadToModesAndUnlockedEpisodesOnly() {
        // Entry 1 of that screen opens state 11, where the second episode stays closed while
        // bestLevel is 0; SOFT and FIRE then reach state 1.
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(11, SerenityApp.gameState);
        SerenityApp.bestLevel = 0;
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals("a locked episode does nothing", 11, SerenityApp.gameState);
        Game.press(Game.SOFT);
        Game.press(Game.FIRE);
        assertEquals(1, SerenityApp.gameState);
        // With progress saved, a new game first asks to start over; No goes back.
        SerenityApp.bestLevel = 2;
        // Entry 1 of state 1 sets arcade mode and, with bestLevel 2, asks the start-over question
        // first (state 6).
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(6, SerenityApp.gameState);
        assertTrue(SerenityApp.arcadeMode);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(1, SerenityApp.gameState);
        // Two SOFTs, then FIRE, DOWN, FIRE return to state 11; the third episode, at cursor 2, is
        // open with bestLevel 2 and starts at level 4, two levels per episode.
        Game.press(Game.SOFT);
        Game.press(Game.SOFT);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals("episode 3 is unlocked", 39, SerenityApp.gameState);
        assertEquals(4, SerenityApp.levelIndex);
        SerenityApp.bestLevel = 0;
    }

    @Test
    public void optionsChangeAndAreSavedThenLoaded() {
        // Options are main menu entry 1. FIRE on sound flips soundOn between 0 and 1; FIRE on
        // auto-fire moves autoFire from 1 to 2 with manualFire 1, and two more presses bring it
        // back to 1 with manualFire 0.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        int sound = SerenityApp.soundOn;
        Game.press(Game.FIRE);
        assertEquals(1 - sound, SerenityApp.soundOn);
        SerenityApp.autoFire = 1;
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(2, SerenityApp.autoFire);
        assertEquals(1, SerenityApp.manualFire);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(1, SerenityApp.autoFire);
        assertEquals("auto-fire on", 0, SerenityApp.manualFire);
        Game.press(Game.SOFT);
        assertEquals(0, SerenityApp.gameState);
        // Memory is set to other values, so reading the options back with persistScores(1) shows
        // the changed ones were stored.
        SerenityApp.soundOn = sound;
        SerenityApp.autoFire = 0;
        Game.call("persistScores", 1);
        assertEquals(1 - sound, SerenityApp.soundOn);
        assertEquals(1, SerenityApp.autoFire);
    }

    @Test
    public void resetScoresRestoresAndSavesTheDefaultTable() {
        // The top entry is spoiled, then UP from the first options entry wraps to the reset
        // question (state 7); FIRE confirms, restoring 100100 at the top and, as the reload shows,
        // saving the default names too.
        SerenityApp.highScores[0] = 7;
        SerenityApp.highScoreNames[0] = "ZZZZ";
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(7, SerenityApp.gameState);
        Game.press(Game.FIRE);
        assertEquals(4, SerenityApp.gameState);
        assertEquals(100100, SerenityApp.highScores[0]);
        SerenityApp.highScoreNames[0] = "ZZZZ";
        Game.call("persistScores", 1);
        assertEquals("NAMT", SerenityApp.highScoreNames[0]);
    }

    @Test
    public void theScreenChoiceTurnsTheDisplayAndTheKeys() {
        // Options entry 2 opens the screen list (state 12), where DOWN picks rotation 1. dirty is
        // false before the choice and true after; turned a quarter, the tile count across comes
        // from the canvas height and the buffer height from the width, in whole 8 px tiles plus
        // 16, so a 176 px width would give 192.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(12, SerenityApp.gameState);
        assertFalse(SerenityApp.canvas.dirty);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(4, SerenityApp.gameState);
        assertTrue(SerenityApp.canvas.dirty);
        assertEquals(1, SerenityApp.screenRotation);
        assertEquals(KeyInputCanvas.canvasHeight / 8, SerenityApp.tilesWide);
        assertEquals(KeyInputCanvas.canvasWidth / 8 * 8 + 16, SerenityApp.renderer.bufHeight);
        // Turned left, the left key moves up the list.
        Game.press(Game.LEFT);
        assertEquals(3, SerenityApp.cursor);
        // The second LEFT lands on the screen entry again, and in the list LEFT, FIRE picks
        // rotation 0, bringing the width-based tile count back.
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        assertEquals(12, SerenityApp.gameState);
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        assertEquals(0, SerenityApp.screenRotation);
        assertEquals(KeyInputCanvas.canvasWidth / 8, SerenityApp.tilesWide);
    }

    @Test
    public void turnedScreensDrawArcsWhereTheirSpritesGo() {
        TileMapView renderer = SerenityApp.renderer;
        for (int rotation = 1; rotation <= 2; rotation++) {
            // For rotations 1 and 2 a fresh view shares the live renderer's tile image, sprite
            // headers, palette and map, so only the rotation differs between them.
            TileMapView view = new TileMapView(TileMapView.app);
            view.tileImage = renderer.tileImage;
            view.spriteHeaders = renderer.spriteHeaders;
            view.paletteData = renderer.paletteData;
            view.allocateCaches();
            view.configure(26, 22, rotation);
            view.tileMap = renderer.tileMap;
            view.mapStride = renderer.mapStride;
            view.mapRows = renderer.mapRows;
            view.mapPixelWidth = renderer.mapPixelWidth;
            view.mapPixelHeight = renderer.mapPixelHeight;
            view.scrollTo(0, 0);
            // Comparing paints before and after queueing the arcs isolates the pixels they drew.
            int[] before = pixels(view);
            // Arcs 40 px wide at (40, 100) of the view fill the box x 20..60, y 100..141 of the
            // map, turned with the view.
            view.queueSprite(view.offsetX + 40, view.offsetY + 100, -1, 40, 0);
            int[] after = pixels(view);
            int changed = 0;
            for (int i = 0; i < after.length; i++) {
                if (after[i] != before[i]) {
                    changed++;
                    int x = i % 176;
                    int y = i / 176;
                    // Each changed image pixel is turned back to map coordinates: under rotation 1
                    // pixel (100, 188) maps to (208 - 188, 100) = (20, 100), a corner of the box,
                    // while rotation 2 uses (y, 176 - x).
                    int mapX = rotation == 1 ? 208 - y : y;
                    int mapY = rotation == 1 ? x : 176 - x;
                    assertTrue("rotation " + rotation + " at " + x + "," + y,
                            mapX >= 20 && mapX <= 60 && mapY >= 100 && mapY <= 141);
                }
            }
            assertTrue(changed > 0);
        }
    }

    static int[] pixels(TileMapView view) {
        // Paints the view at the image origin and reads its pixels row by row, 176 per row, so
        // index i is pixel (i % 176, i / 176).
        Image image = Image.createImage(176, 208);
        view.paint(image.getGraphics(), 0, 0);
        int[] rgb = new int[176 * 208];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
        return rgb;
    }

    @Test
    public void helpScrollsItsText() {
        // Help is main menu entry 2; each DOWN scrolls one line down and UP one back.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(2, SerenityApp.gameState);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals(2, SerenityApp.canvas.scrollY);
        Game.press(Game.UP);
        assertEquals(1, SerenityApp.canvas.scrollY);
        // A text that ends in a forced break wraps without a line past its end.
        SerenityApp.canvas.drawWrappedText(Image.createImage(176, 208).getGraphics(), "ONE TWO^", 160, 10, 20);
        Game.press(Game.FIRE);
        assertEquals(0, SerenityApp.gameState);
    }
}
