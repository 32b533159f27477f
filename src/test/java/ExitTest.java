/*
 * Checks that confirming the exit screen stops the app's run loop and that the best level survives
 * a reload: it is wiped, then persistScores(1) reads 3 back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitSavesAndEndsTheGame() {
        Game.menu();
        SerenityApp.bestLevel = 3;
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(8, SerenityApp.gameState);
        Game.press(Game.FIRE);
        Game.waitFor(() -> !TileMapView.app.running, 2000);
        SerenityApp.bestLevel = 0;
        Game.call("persistScores", 1);
        assertEquals(3, SerenityApp.bestLevel);
    }
}
