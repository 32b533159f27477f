/*
 * Starts the game, waits up to 10000 for state 9, then checks what startup left in place: strings,
 * six players, four fonts, sprites, sine lookup and the level behind the menus. It answers the
 * sound prompt with down and fire, then builds a second app with no platform property set.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartupTest {
    @Test
    public void startupLoadsEverythingThenAsksForSoundAndShowsTheMainMenu() {
        Game.start();
        Game.waitFor(() -> SerenityApp.gameState == 9, 10000);
        assertEquals("Enable sound?", SerenityApp.canvas.getString(145));
        assertEquals(6, SerenityApp.players.length);
        for (int font = 0; font < 4; font++) {
            assertNotNull(KeyInputCanvas.fontImages[font]);
        }
        assertNotNull(SerenityApp.renderer.cachedImages[6][191]);
        // Sprite 1 is in spriteSize's first group, so its first header byte, the width, is 16.
        assertEquals(16, SerenityApp.renderer.spriteHeaders[1][0]);
        assertEquals(65536, Game.call("computeSine", 256));
        // Level 0 lies behind the menus: 22 columns kept, 22 rows of filler on top.
        assertEquals(176, SerenityApp.renderer.mapPixelWidth);
        assertEquals(1200, SerenityApp.renderer.mapPixelHeight);
        assertTrue(SerenityApp.canvas.dirty);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(0, SerenityApp.gameState);
        assertEquals(0, SerenityApp.soundOn);
        // A device that names no platform gets the plain mode.
        System.clearProperty("microedition.platform");
        new SerenityApp();
        assertEquals((byte) 0, Game.get("mode"));
    }
}
