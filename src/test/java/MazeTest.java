/*
 * Checks the maze levels: wall tiles and blocking entities stop the player, a guard catches a
 * player its sight line reaches, the clock and the tries run out, and a breadth-first search shows
 * each odd level's exit can be reached. The tests hold play, place the player and swap in their
 * own entity rows, then resume and let the frame loop act, or call private methods such as
 * tileBlocked and walkPath by reflection.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Arrays;

import org.junit.Test;

public class MazeTest {
    // Maze level 1; the start room spans tiles 1..15 across and rows 48..62, column 0 is wall.
    static int[] setUp(int x, int y, int[]... entities) {
        // Play is held before placing so no frame runs between the position write and the entity
        // swap, and the given rows replace every entity of the level.
        int[] player = Game.play(1);
        Game.hold();
        Game.place(x, y);
        SerenityApp.entities = entities;
        return player;
    }

    static int[] hold(int key, long millis, int[] player) {
        // Unlike Game.press, the key stays down for a fixed time, long enough for the frame loop
        // to move the player many steps; the result is the player's position plus offset.
        SerenityApp.canvas.keyPressed(key);
        Game.sleep(millis);
        SerenityApp.canvas.keyReleased(key);
        Game.sleep(80);
        return new int[] {player[0] + player[2], player[1] + player[3]};
    }

    @Test
    public void wallsAndStandingEntitiesBlockThePlayer() {
        // Column 0 is wall up to x 8, so walking left from 14 stops at 8; then from (60, 460) the
        // crate row at y 420 stops the walk up before the player gets there.
        int[] player = setUp(14, 450, Game.entity(0x19, 0, 60, 420, 0));
        Game.resume();
        assertEquals(8, hold(Game.LEFT, 600, player)[0]);
        Game.hold();
        Game.place(60, 460);
        Game.resume();
        int[] at = hold(Game.UP, 600, player);
        assertEquals(60, at[0]);
        assertTrue("stopped below the crate", at[1] > 430 && at[1] < 460);
    }

    @Test
    public void blockedTilesAreTheWallsAndEverythingOffTheMap() {
        Game.play(1);
        Game.hold();
        short[] tiles = (short[]) Game.get("currentTiles");
        // Tiles are 8 px and rows 64 tiles long: (4, 450) lies in wall column 0, (12, 450) in
        // column 1 of row 56, the cell 1 + 56 × 64 changed below, and x -9 or y 520, past 64 rows,
        // are off the map.
        assertEquals((byte) 1, Game.call("tileBlocked", 4, 450));
        assertEquals((byte) 0, Game.call("tileBlocked", 12, 450));
        assertEquals((byte) 1, Game.call("tileBlocked", -9, 0));
        assertEquals((byte) 1, Game.call("tileBlocked", 20, 520));
        int cell = 1 + 56 * 64;
        short kept = tiles[cell];
        // Each of these values written into that cell blocks it, 243 does not, and the old value
        // is put back before mazeLevel false shows that no tile blocks outside a maze.
        for (int tile : new int[] {111, 228, 242, 501, 0x8000 | 230}) {
            tiles[cell] = (short) tile;
            assertEquals("tile " + tile, (byte) 1, Game.call("tileBlocked", 12, 450));
        }
        tiles[cell] = 243;
        assertEquals((byte) 0, Game.call("tileBlocked", 12, 450));
        tiles[cell] = kept;
        SerenityApp.mazeLevel = false;
        assertEquals("no maze, no walls", (byte) 0, Game.call("tileBlocked", 4, 450));
        SerenityApp.mazeLevel = true;
    }

    @Test
    public void aGuardsSightStopsAtWallsAndCatchesThePlayerItReaches() {
        // The type-15 guard stands 40 px right of the player; the type-16 row with [5] set to 6 is
        // the one expected to turn.
        int[] player = setUp(60, 450, Game.entity(15, 0, 100, 450, 0), Game.entity(16, 0, 300, 100, 0));
        SerenityApp.entities[1][5] = 6;
        // A line across the wall column stops on it, the player out of reach.
        Game.call("walkPath", 20, 300, -20, 300);
        assertEquals(7, Counters.count);
        assertEquals(100, player[4]);
        Game.resume();
        // Once resumed, the guard's sight reaches the player 40 px away, health drops to 0 and
        // state 34 follows.
        Game.waitFor(() -> SerenityApp.gameState == 34, 1000);
        assertEquals(0, player[4]);
        assertTrue("the sweeping guard turns", SerenityApp.entities[1][3] > 0);
        // After 40 frames a try is used up and the level starts over.
        Game.waitFor(() -> SerenityApp.gameState == 30, 3000);
        // The restart uses one of the tries, refills health and sets a fresh clock of the level's
        // 60 s.
        assertEquals(2, SerenityApp.tries);
        assertEquals(100, player[4]);
        assertTrue(SerenityApp.deadline > System.currentTimeMillis() + 55000);
    }

    @Test
    public void theClockRunsOutAndTheLastTryEndsTheGame() {
        // getTimeLimit gives 60, 90, 120 and 180 s for levels 1, 3, 7 and 11.
        assertEquals(60, Game.call("getTimeLimit", 1));
        assertEquals(90, Game.call("getTimeLimit", 3));
        assertEquals(120, Game.call("getTimeLimit", 7));
        assertEquals(180, Game.call("getTimeLimit", 11));
        setUp(60, 450);
        // With one try and a deadline already past, the timeout goes through state 34 to game
        // over, using the last try and clearing the deadline.
        SerenityApp.tries = 1;
        SerenityApp.deadline = System.currentTimeMillis() - 1;
        Game.resume();
        Game.waitFor(() -> SerenityApp.gameState == 34, 1000);
        Game.waitFor(() -> SerenityApp.gameState == 40, 4000);
        assertEquals(0, SerenityApp.tries);
        assertEquals(0L, SerenityApp.deadline);
    }

    // Every maze has a way from the spawn to the exit in playFrame's 2 px steps, past walls and
    // blocking entities and out of the type-15 guards' sight.
    @Test
    public void everyMazeCanBeCrossed() throws Exception {
        int[] player = Game.play(1);
        Game.hold();
        // The three static helpers are invoked with a null receiver; walkPath is invoked on the
        // app instance.
        Method blocked = SerenityApp.class.getDeclaredMethod("tileBlocked", int.class, int.class);
        Method blocking = SerenityApp.class.getDeclaredMethod("isBlocking", int.class);
        Class<?>[] eight = new Class<?>[8];
        Arrays.fill(eight, int.class);
        Method overlaps = SerenityApp.class.getDeclaredMethod("overlaps", eight);
        Method walkPath = SerenityApp.class.getDeclaredMethod("walkPath", int.class, int.class, int.class, int.class);
        for (Method m : new Method[] {blocked, blocking, overlaps, walkPath}) {
            m.setAccessible(true);
        }
        // Only odd levels, the mazes, are searched; start is read after loadLevel, so it is that
        // level's spawn.
        for (int level = 1; level < 12; level += 2) {
            SerenityApp.levelIndex = level;
            Game.call("loadLevel");
            int exitX = (Integer) Game.get("exitX"), exitY = (Integer) Game.get("exitY");
            int exitWidth = (Integer) Game.get("exitWidth");
            int[] start = {player[0] + player[2], player[1] + player[3]};
            // seen keeps one flag per 2 px cell of a 512 × 512 map, at index x/2 × 256 + y/2, so
            // each cell enters the queue once.
            boolean[] seen = new boolean[256 * 256];
            ArrayDeque<int[]> open = new ArrayDeque<>();
            open.add(start);
            boolean crossed = false;
            while (!crossed && !open.isEmpty()) {
                int[] p = open.poll();
                // The exit counts as reached at or above exitY within exitX..exitX + exitWidth.
                crossed = p[1] <= exitY && p[0] >= exitX && p[0] <= exitX + exitWidth;
                for (int n = 0; n < 9; n++) {
                    // n runs over a 3 × 3 block of 2 px steps, diagonals included; n 4 is the
                    // point itself, already seen.
                    int x = p[0] + n % 3 * 2 - 2, y = p[1] + n / 3 * 2 - 2;
                    if (x < 0 || y < 0 || x >= 512 || y >= 512 || seen[x / 2 * 256 + y / 2]) {
                        continue;
                    }
                    seen[x / 2 * 256 + y / 2] = true;
                    // A point is free if its tile is open and it overlaps no blocking entity, each
                    // tested as a 1 px box.
                    boolean free = (Byte) blocked.invoke(null, x, y) == 0;
                    for (int j = 0; free && j < SerenityApp.entities.length; j++) {
                        int[] e = SerenityApp.entities[j];
                        free = !(Boolean) blocking.invoke(null, j) || !(Boolean) overlaps.invoke(null, x, y, 1, 0, e[1], e[2], 1, 0);
                        // For a guard within 64 px on both axes, the player is placed at the point
                        // with full health and walkPath runs from the guard to it; any health lost
                        // marks the point as in sight.
                        if (free && e[0] == 15 && Math.abs(x - e[1]) < 64 && Math.abs(y - e[2]) < 64) {
                            Game.place(x, y);
                            player[4] = 100;
                            walkPath.invoke(TileMapView.app, e[1], e[2], x, y);
                            free = player[4] == 100;
                        }
                    }
                    if (free) {
                        open.add(new int[] {x, y});
                    }
                }
            }
            assertTrue("level " + level, crossed);
        }
    }
}
