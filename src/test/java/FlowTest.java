/*
 * Drives whole games through the one shared headless app by key presses, checking the state number
 * after each step and the score, bonus, clock and saved progress along the way. Because every test
 * runs against the same app and its static fields, tests set fields such as best level, high
 * scores, arcade mode or heat back at their end. Some steps call private methods such as
 * updateScore, insertScore or saveState directly to check their arithmetic without playing a
 * level.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class FlowTest {
    // Puts the player on the level's exit.
    static void toExit() {
        // Play is held while the position is written so no frame moves the player between the two
        // coordinates; x lands 4 px right of exitX.
        Game.hold();
        Game.place((Integer) Game.get("exitX") + 4, (Integer) Game.get("exitY"));
        Game.resume();
    }

    @Test
    public void aStoryGameRunsFromCutsceneThroughShopAndMazeToTheNextEpisode() {
        Game.menu();
        SerenityApp.bestLevel = 0;
        // From the main menu the three presses choose play, then the first mode, and with no best
        // level saved the game goes straight to the first cutscene without the start-over
        // question.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(39, SerenityApp.gameState);
        assertFalse(SerenityApp.arcadeMode);
        assertNotNull(KeyInputCanvas.cutsceneImage);
        Game.press(Game.FIRE);
        assertEquals(36, SerenityApp.gameState);
        Game.press(Game.FIRE);
        assertEquals(30, SerenityApp.gameState);
        assertFalse(SerenityApp.mazeLevel);
        // Five coins make the level-end arithmetic traceable: 5 × 500 goes into bonus (2500), and
        // the score gains at least 5 × 100 plus 3000.
        SerenityApp.coins = 5;
        toExit();
        // Reaching the exit first sets airborne; the level-end state only follows that flight,
        // which is cleared by then.
        Game.waitFor(() -> SerenityApp.airborne, 1000);
        Game.waitFor(() -> SerenityApp.gameState == 32, 5000);
        assertFalse(SerenityApp.airborne);
        assertEquals("coins pay 500 each into bonus", 2500, SerenityApp.bonus);
        // On a level that is not a maze, the deadline stays at 0.
        assertEquals(0L, SerenityApp.deadline);
        assertTrue(SerenityApp.score >= 5 * 100 + 3000);
        Game.press(Game.FIRE);
        assertEquals(35, SerenityApp.gameState);
        // UP then FIRE leaves the shop for level 1, a maze, and the 5 coins from level 0 are still
        // there.
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(36, SerenityApp.gameState);
        assertEquals(1, SerenityApp.levelIndex);
        assertTrue(SerenityApp.mazeLevel);
        assertEquals("odd levels keep the stats", 5, SerenityApp.coins);
        Game.press(Game.FIRE);
        assertEquals(30, SerenityApp.gameState);
        // The maze clock is set to its 60 s limit when play begins, so the few seconds the test
        // takes still leave more than 55 s.
        long left = SerenityApp.deadline - System.currentTimeMillis();
        assertTrue(left > 55000 && left <= 60000);
        toExit();
        Game.waitFor(() -> SerenityApp.gameState == 32, 5000);
        // At a maze's end the deadline no longer holds a clock time but the whole seconds that
        // were left, so 50..59 after the time spent here.
        assertTrue("whole seconds left", SerenityApp.deadline >= 50 && SerenityApp.deadline < 60);
        // After a maze there is no shop: FIRE goes to the cutscene of level 2, and bestLevel
        // becomes 1, levelIndex 2 halved.
        Game.press(Game.FIRE);
        assertEquals(39, SerenityApp.gameState);
        assertEquals(2, SerenityApp.levelIndex);
        assertEquals(1, SerenityApp.bestLevel);
        // bestLevel is cleared before reloading so the 1 read back can only come from storage; it
        // is cleared again so later tests start with only the first episode open.
        SerenityApp.bestLevel = 0;
        Game.call("persistScores", 1);
        assertEquals("progress is saved", 1, SerenityApp.bestLevel);
        SerenityApp.bestLevel = 0;
    }

    @Test
    public void theLastLevelLeadsToTheFinaleThenTheHighScores() {
        // Level 11 is the last: its level end leads to levelIndex 12 with the finale cutscene and
        // bestLevel 6, again levelIndex halved, and the next FIRE shows the high scores.
        Game.play(11);
        toExit();
        Game.waitFor(() -> SerenityApp.gameState == 32, 5000);
        Game.press(Game.FIRE);
        assertEquals(39, SerenityApp.gameState);
        assertEquals(12, SerenityApp.levelIndex);
        assertEquals(6, SerenityApp.bestLevel);
        Game.press(Game.FIRE);
        assertEquals(3, SerenityApp.gameState);
        // Rank, best level and the default tables are restored so this run does not carry into
        // other tests through the shared app.
        SerenityApp.bestLevel = 0;
        SerenityApp.highScoreRank = -1;
        SerenityApp.initTables();
    }

    @Test
    public void pauseStopsTheClockAndQuitEndsTheGame() {
        Game.play(1);
        // SOFT pauses; resuming pushes the deadline back by the paused time, so the 700 ms sleep
        // moves it at least 700 ms later and the clock loses nothing.
        Game.press(Game.SOFT);
        assertEquals(31, SerenityApp.gameState);
        long deadline = SerenityApp.deadline;
        Game.sleep(700);
        Game.press(Game.FIRE);
        assertEquals(30, SerenityApp.gameState);
        assertTrue(SerenityApp.deadline - deadline >= 700);
        // hideNotify pauses too.
        SerenityApp.canvas.hideNotify();
        Game.waitFor(() -> SerenityApp.gameState == 31, 1000);
        // In the pause menu UP then FIRE opens the quit question, DOWN then FIRE answers No and
        // returns to the pause, and UP, FIRE, FIRE reaches the question again and confirms it,
        // ending at the main menu.
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(37, SerenityApp.gameState);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(31, SerenityApp.gameState);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(0, SerenityApp.gameState);
    }

    // Read right after play begins: the silent placeholder track ends after 2 s.
    @Test
    public void theEpisodeMusicPlaysWithSoundOnAndStopsInThePauseMenu() {
        Game.menu();
        // With sound off, newGame leaves the episode's player unstarted; with sound on, the player
        // reference taken after the first start is the one found started, and pausing stops it.
        SerenityApp.soundOn = 0;
        Game.play(2);
        Player music = SerenityApp.players[1];
        assertNotEquals(Player.STARTED, music.getState());
        SerenityApp.soundOn = 1;
        Game.play(2);
        assertEquals(Player.STARTED, music.getState());
        Game.press(Game.SOFT);
        assertEquals(31, SerenityApp.gameState);
        assertNotEquals(Player.STARTED, music.getState());
    }

    @Test
    public void aLostGameEndsInGameOverAndARankingScoreGetsANameThatIsKept() {
        int[] player = Game.play(0);
        SerenityApp.initTables();
        Game.hold();
        // One life left and zero health make the next frames end the game.
        player[5] = 1;
        player[4] = 0;
        Game.resume();
        Game.waitFor(() -> SerenityApp.gameState == 40, 3000);
        // The score is set after game over so the FIRE that leaves it ranks 50000: it goes in
        // below the 60000 at index 3, taking index 4, and the old 45000 moves down to index 5.
        SerenityApp.score = 50000;
        Game.press(Game.FIRE);
        assertEquals(3, SerenityApp.gameState);
        assertEquals(4, SerenityApp.highScoreRank);
        assertEquals(50000, SerenityApp.highScores[4]);
        assertEquals(45000, SerenityApp.highScores[5]);
        // The name starts as all A: UP turns the first letter to B and FIRE moves on, DOWN wraps A
        // back to Z, and the three FIREs keep Z, A and A and finish, giving BZAA.
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        for (int i = 0; i < 3; i++) {
            Game.press(Game.FIRE);
        }
        assertEquals(-1, SerenityApp.highScoreRank);
        assertEquals("BZAA", SerenityApp.highScoreNames[4]);
        assertEquals(50000, SerenityApp.totalScore);
        // Overwriting the name in memory and reloading shows BZAA was written to storage when the
        // entry finished.
        SerenityApp.highScoreNames[4] = "XXXX";
        Game.call("persistScores", 1);
        assertEquals("BZAA", SerenityApp.highScoreNames[4]);
        Game.press(Game.FIRE);
        assertEquals(0, SerenityApp.gameState);
        SerenityApp.initTables();
    }

    @Test
    public void updateScoreAddsTheBonusesOfAFinishedLevelOnly() {
        Game.menu();
        // In story mode the expected 3200 adds to the old 100 the 500 level bonus and 2300 for the
        // 30 s left, 2 lives and 3 coins, while bonus gets 500 per coin, 3 × 500 = 1500.
        SerenityApp.arcadeMode = false;
        SerenityApp.score = 100;
        SerenityApp.levelBonus = 500;
        SerenityApp.deadline = 30;
        SerenityApp.playerData[0][5] = 2;
        SerenityApp.coins = 3;
        TileMapView.app.savedStats = new int[9];
        SerenityApp.bonus = 0;
        Game.call("updateScore", true);
        assertEquals(100 + 300 + 2000 + 500 + 300, SerenityApp.score);
        assertEquals(1500, SerenityApp.bonus);
        // Arcade: heat lowers the level bonus, shots and power-ups cost, the score stops at 0.
        SerenityApp.arcadeMode = true;
        SerenityApp.score = 0;
        // Heat 200 takes the whole level bonus, and with no time, lives or coins left the 10 shots
        // would drive the score below 0.
        SerenityApp.heat = 200;
        SerenityApp.deadline = 0;
        SerenityApp.playerData[0][5] = 0;
        SerenityApp.coins = 0;
        SerenityApp.shotCount = 10;
        Game.call("updateScore", true);
        assertEquals(0, SerenityApp.levelBonus);
        assertEquals(0, SerenityApp.score);
        // updateScore(false), the unfinished case, adds nothing but still clears the deadline.
        SerenityApp.deadline = 99;
        Game.call("updateScore", false);
        assertEquals(0L, SerenityApp.deadline);
        SerenityApp.arcadeMode = false;
        SerenityApp.shotCount = 0;
        SerenityApp.heat = 0;
    }

    @Test
    public void insertScoreRanksBelowTiesAndDropsTheLast() {
        Game.menu();
        // initTables restores the default table, whose lowest entry is 1000 and ninth 10000. A
        // score of 0 or an equal 1000 returns 0; 75000 returns 1 and lands at rank 3, pushing each
        // lower entry down one, so 60000 with its name moves from index 3 to 4, 10000 moves to the
        // last index and the 1000 drops off the end.
        SerenityApp.initTables();
        SerenityApp.score = 0;
        assertEquals(0, TileMapView.app.insertScore());
        SerenityApp.score = 1000;
        assertEquals("a tie takes no slot", 0, TileMapView.app.insertScore());
        SerenityApp.score = 75000;
        assertEquals(1, TileMapView.app.insertScore());
        assertEquals(3, SerenityApp.highScoreRank);
        assertEquals(10000, SerenityApp.highScores[9]);
        assertEquals("PRTK", SerenityApp.highScoreNames[4]);
        assertEquals(60000, SerenityApp.highScores[4]);
        SerenityApp.highScoreRank = -1;
        SerenityApp.initTables();
    }

    @Test
    public void restoreStateBringsBackWhatSaveStateKept() {
        Game.menu();
        SerenityApp.coins = 4;
        SerenityApp.heat = 30;
        SerenityApp.power = 2;
        SerenityApp.bonus = 0;
        SerenityApp.playerData[0][5] = 1;
        // saveState keeps the stats in savedStats; with 1 life it records 1 at savedStats[4], sets
        // lives to 3 and leaves bonus at 2000. restoreState then brings back coins, heat and power
        // and refills health to 100.
        Game.call("saveState");
        assertEquals(3, SerenityApp.playerData[0][5]);
        assertEquals(1, TileMapView.app.savedStats[4]);
        assertEquals(2000, SerenityApp.bonus);
        SerenityApp.coins = 0;
        SerenityApp.heat = 0;
        SerenityApp.power = 0;
        SerenityApp.playerData[0][4] = 0;
        Game.call("restoreState");
        assertEquals(4, SerenityApp.coins);
        assertEquals(30, SerenityApp.heat);
        assertEquals(2, SerenityApp.power);
        assertEquals(100, SerenityApp.playerData[0][4]);
    }

    @Test
    public void theShopSellsForItsPricesAndRefusesWhatBonusCannotPay() {
        Game.menu();
        // The shop is entered by setting its state directly, with 4000 bonus. FIRE at cursor 2
        // asks about that item (shopChoice 1), and RIGHT, FIRE answers No. Buying it for real
        // gives 3 coins and leaves 500, so a second try is refused with message 74 and coins stay
        // 3.
        SerenityApp.gameState = 35;
        SerenityApp.bonus = 4000;
        SerenityApp.bombs = 2;
        SerenityApp.coins = 0;
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(1, SerenityApp.shopChoice);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals("No buys nothing", 0, SerenityApp.coins);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(3, SerenityApp.coins);
        assertEquals(500, SerenityApp.bonus);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals("too little bonus", 74, KeyInputCanvas.messageId);
        assertEquals(3, SerenityApp.coins);
        // With 1500 bonus, the item at cursor 0 takes the whole 1500 while the bomb count stays at
        // 2, and shopChoice is back to 0 after the answer.
        SerenityApp.bonus = 1500;
        SerenityApp.cursor = 0;
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals("at most two bombs", 2, SerenityApp.bombs);
        assertEquals(0, SerenityApp.bonus);
        assertEquals(0, SerenityApp.shopChoice);
    }
}
