/*
 * Checks the shooter levels: movement within the map, shots, bombs, the sweep beam, enemy fire and
 * the shield, power-ups, arcade heat, contact damage, lives, the boss, and the fixed-size event
 * and command pools. Most tests hold play, place the player and their own entities in view
 * coordinates, clear hazards and the damage lock, then resume and wait for the frame loop to show
 * the result; scoring and pool rules are checked by calling private methods directly.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ShooterTest {
    // Play on level, the player at view x, y, the given entities alone.
    static int[] setUp(int level, int x, int y, int[]... entities) {
        // Positions are relative to the view's top-left, so everything starts on screen; clearing
        // hazards and damageLock keeps the level's hazards and a leftover hurt delay out of the
        // test.
        int[] player = Game.play(level);
        Game.hold();
        Game.place(SerenityApp.renderer.offsetX + x, SerenityApp.renderer.offsetY + y);
        SerenityApp.entities = entities;
        Game.set("hazards", null);
        Game.set("damageLock", 0);
        return player;
    }

    static int[] onView(int type, int cls, int x, int y, int hitPoints) {
        return Game.entity(type, cls, SerenityApp.renderer.offsetX + x, SerenityApp.renderer.offsetY + y, hitPoints);
    }

    static boolean anActorOfKind(int kind) {
        // Scans the live actor pool by each row's kind in column 0.
        for (int[] actor : SerenityApp.actors) {
            if (actor[0] == kind) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void thePlayerFliesInsideTheMapAndTheViewFollows() {
        int[] player = Game.play(0);
        int y = player[1];
        int top = SerenityApp.renderer.offsetY;
        // A direct keyPressed keeps the key down for the whole sleep: 1.5 s up moves the player
        // more than 40 px and scrolls the view, and 3 s left stops the player's position plus
        // offset at x 0.
        SerenityApp.canvas.keyPressed(Game.UP);
        Game.sleep(1500);
        SerenityApp.canvas.keyReleased(Game.UP);
        assertTrue(player[1] < y - 40);
        assertTrue(SerenityApp.renderer.offsetY < top);
        SerenityApp.canvas.keyPressed(Game.LEFT);
        Game.sleep(3000);
        SerenityApp.canvas.keyReleased(Game.LEFT);
        assertEquals(0, player[0] + player[2]);
    }

    @Test
    public void shotsDestroyAnEnemyForItsClassScoreAndACoin() {
        // A class-2 enemy sits 40 px straight above; with auto-fire on (manualFire 0) the shots
        // destroy it, turning its type to 0x0c and giving 200 points, a coin and a kill.
        setUp(0, 88, 180, onView(2, 2, 84, 140, 0));
        int[] enemy = SerenityApp.entities[0];
        SerenityApp.score = 0;
        SerenityApp.coins = 0;
        SerenityApp.kills = 0;
        SerenityApp.manualFire = 0;
        Game.resume();
        Game.waitFor(() -> enemy[0] == 0x0c, 5000);
        assertEquals(200, SerenityApp.score);
        assertEquals(1, SerenityApp.coins);
        assertEquals(1, SerenityApp.kills);
    }

    @Test
    public void hitPointsFallByTheWeaponMode() {
        // Hit points are negative and rise to 1, the destroyed value: -7 gains 1 in mode 0 and 2
        // in mode 1, -5 in mode 4 reaches 1, and a row already at 1 stays there.
        assertEquals(-6, Game.call("applyHit", -7, 0));
        assertEquals(-5, Game.call("applyHit", -7, 1));
        assertEquals(1, Game.call("applyHit", -5, 4));
        assertEquals(1, Game.call("applyHit", 1, -1));
        assertEquals(-11, Game.call("startHitPoints", 3));
    }

    @Test
    public void eachClassScoresItsPointsAndTheScoreStaysPositive() {
        // Points per class 0..4; class 4 takes 100 away, and from 50 the score stops at 0.
        int[] points = {25, 50, 200, 200, -100};
        for (int cls = 0; cls < 5; cls++) {
            SerenityApp.score = 1000;
            Game.call("addScore", cls);
            assertEquals(1000 + points[cls], SerenityApp.score);
        }
        SerenityApp.score = 50;
        Game.call("addScore", 4);
        assertEquals(0, SerenityApp.score);
    }

    @Test
    public void aBombExplodesAboveThePlayerAndDestroysWhatIsNear() {
        // Key 1 drops a bomb: one bomb is used and the target 114 px above the player (180 - 66)
        // and 20 px right is destroyed.
        setUp(0, 60, 180, onView(0, 0, 80, 66, -4));
        int[] target = SerenityApp.entities[0];
        int bombs = SerenityApp.bombs;
        Game.resume();
        Game.press('1');
        assertEquals(bombs - 1, SerenityApp.bombs);
        Game.waitFor(() -> target[0] == 0x0c, 3000);
    }

    @Test
    public void theSweepBeamDestroysWhatItCrosses() {
        // Key 3 uses a sweep; the target 90 px straight above is destroyed.
        setUp(0, 88, 180, onView(0, 0, 88, 90, -4));
        int[] target = SerenityApp.entities[0];
        int sweeps = SerenityApp.sweeps;
        Game.resume();
        Game.press('3');
        assertEquals(sweeps - 1, SerenityApp.sweeps);
        Game.waitFor(() -> target[0] == 0x0c, 5000);
    }

    @Test
    public void enemiesShootBackAndHurtUntilTheShieldIsUp() {
        int[] player = setUp(0, 88, 180, onView(1, 0, 88, 60, -1));
        // lastEventTime 0 lets the first enemy shot past the one-per-second limit; one hit takes
        // 10 health and starts a damageLock above 10 frames.
        Game.set("lastEventTime", 0L);
        Game.resume();
        Game.waitFor(() -> player[4] < 100, 4000);
        assertEquals(90, player[4]);
        assertTrue((Integer) Game.get("damageLock") > 10);
        // The shield (key 7) drops the enemies' shots while shieldTimer counts to 100.
        Game.hold();
        // A fresh actor pool removes shots already flying and the enemy is put back above the
        // player; key 7 uses up hasShield, and after 1.5 s shieldTimer is past 20 with no kind-8
        // actor, the enemy shots, in the pool.
        SerenityApp.hasShield = true;
        SerenityApp.actors = new int[128][10];
        SerenityApp.entities[0][1] = SerenityApp.renderer.offsetX + 88;
        Game.resume();
        Game.press('7');
        assertFalse(SerenityApp.hasShield);
        Game.sleep(1500);
        assertTrue(SerenityApp.shieldTimer > 20);
        assertFalse(anActorOfKind(8));
    }

    @Test
    public void powerUpsStrengthenShotsAndAddHomingOnes() {
        setUp(0, 88, 180);
        // In arcade mode key 9 turns one coin into one power level, after which auto-fire produces
        // a kind-5 actor, the homing shot.
        SerenityApp.arcadeMode = true;
        SerenityApp.coins = 1;
        SerenityApp.heat = 50;
        SerenityApp.power = 0;
        Game.resume();
        Game.press('9');
        assertEquals(0, SerenityApp.coins);
        assertEquals(1, SerenityApp.power);
        SerenityApp.manualFire = 0;
        Game.waitFor(() -> anActorOfKind(5), 3000);
        SerenityApp.manualFire = 1;
        SerenityApp.arcadeMode = false;
    }

    @Test
    public void arcadeHeatStopsFiringUntilItCools() {
        setUp(0, 88, 180);
        SerenityApp.arcadeMode = true;
        // Heat 120 blocks shooting: 400 ms of auto-fire shows message 73 and no kind-1 actor
        // appears, and with firing off again the heat falls below 95 within 1 s.
        SerenityApp.heat = 120;
        SerenityApp.manualFire = 0;
        SerenityApp.actors = new int[128][10];
        Game.resume();
        Game.sleep(400);
        assertEquals(73, KeyInputCanvas.messageId);
        assertFalse(anActorOfKind(1));
        SerenityApp.manualFire = 1;
        Game.waitFor(() -> SerenityApp.heat < 95, 1000);
        SerenityApp.arcadeMode = false;
    }

    @Test
    public void touchingAnEnemyOrAHazardHurtsOnlyOutsideTheDamageLock() {
        int[] player = setUp(0, 88, 150, onView(0x0c, 0, 0, 0, 0));
        // The enemy row is replaced by one at the player's own centre; damageLock 30 keeps health
        // at 100 for the first 500 ms, the contact then takes 10, and the renewed lock stops a
        // second hit in the next 300 ms.
        SerenityApp.entities[0] = Game.entity(0, 0, player[0] + player[2], player[1] + player[3], -4);
        Game.set("damageLock", 30);
        Game.resume();
        Game.sleep(500);
        assertEquals(100, player[4]);
        Game.waitFor(() -> player[4] == 90, 2000);
        Game.sleep(300);
        assertEquals(90, player[4]);
        Game.hold();
        SerenityApp.entities = new int[0][];
        // A hazard row at the player's centre, with entities gone and the lock cleared, takes 10
        // more.
        Game.set("hazards", new int[][] {{0, player[0] + player[2], player[1] + player[3]}});
        Game.set("damageLock", 0);
        Game.resume();
        Game.waitFor(() -> player[4] == 80, 1000);
    }

    @Test
    public void aLostLifeRefillsHealthWhileLivesRemain() {
        int[] player = setUp(0, 88, 150);
        // Three lives at zero health: one life goes, health is refilled to 100 and play goes on.
        player[5] = 3;
        player[4] = 0;
        Game.resume();
        Game.waitFor(() -> player[5] == 2, 1000);
        assertEquals(100, player[4]);
        assertEquals(30, SerenityApp.gameState);
    }

    @Test
    public void theBossAlertsOnceAndFallsWhenAllItsHatchesAreHit() {
        setUp(4, 88, 180);
        // Boss rows keep a flag per hatch in columns 12..19; all but column 12 are marked hit, and
        // the player is placed 11 px right of and 140 px below the boss. Reaching it raises alert
        // state 41 with message 2 and bossIndex 0; auto-fire then hits the last hatch, the boss is
        // destroyed, and play stays in state 30 without a second alert.
        int[] boss = Game.entity(0x11, 0, SerenityApp.renderer.offsetX + 40, SerenityApp.renderer.offsetY + 60, -100);
        for (int hatch = 12; hatch < 20; hatch++) {
            boss[hatch] = 1;
        }
        boss[12] = 0;
        SerenityApp.entities = new int[][] {boss};
        Game.place(boss[1] + 11, boss[2] + 140);
        Game.resume();
        Game.waitFor(() -> SerenityApp.gameState == 41, 1000);
        assertEquals(2, KeyInputCanvas.messageId);
        assertEquals(0, SerenityApp.bossIndex);
        Game.press(Game.FIRE);
        assertEquals(30, SerenityApp.gameState);
        SerenityApp.manualFire = 0;
        Game.waitFor(() -> boss[0] == 0x0c, 3000);
        assertEquals(30, SerenityApp.gameState);
        SerenityApp.manualFire = 1;
    }

    @Test
    public void theEventPoolHoldsAHundredAndTwentyEightAndLimitsEnemyFireToOneASecond() {
        Game.menu();
        // The event pool holds 128 rows: the 129th event finds no free slot and eventWrite stays
        // 128; freeing slot 5 lets the next event in there, and eventWrite counts it as 129.
        Game.call("initEventQueue");
        SerenityApp.shieldTimer = 0;
        for (int i = 0; i < 129; i++) {
            SerenityApp.queueEvent(1, 0, 10, 10, 0, -6, 85, 86, 0);
        }
        assertEquals(128, Game.get("eventWrite"));
        Game.call("recycleEventSlot", 5);
        SerenityApp.queueEvent(1, 0, 10, 10, 0, -6, 85, 86, 0);
        assertEquals(129, Game.get("eventWrite"));
        assertEquals(1, SerenityApp.actors[5][0]);
        Game.call("initEventQueue");
        // Kind 8 is enemy fire: a second one within a second of the first is dropped, kind 5 still
        // gets in, a kind-8 event with no motion is dropped, and so is one while shieldTimer is 5.
        Game.set("lastEventTime", 0L);
        SerenityApp.queueEvent(8, 0, 10, 10, 0, 3, 0, 0, 0);
        SerenityApp.queueEvent(8, 0, 10, 10, 0, 3, 0, 0, 0);
        assertEquals("the second within a second is dropped", 1, Game.get("eventWrite"));
        SerenityApp.queueEvent(5, 0, 10, 10, 8, -6, 0, 0, -2);
        SerenityApp.queueEvent(8, 0, 10, 10, 0, 0, 0, 0, -2);
        assertEquals("no motion, no event", 2, Game.get("eventWrite"));
        SerenityApp.shieldTimer = 5;
        SerenityApp.queueEvent(8, 0, 10, 10, 0, 3, 0, 0, -2);
        assertEquals("the shield drops enemy fire", 2, Game.get("eventWrite"));
        SerenityApp.shieldTimer = 0;
    }

    @Test
    public void theCommandPoolHoldsSixtyFour() {
        Game.menu();
        // The command pool holds 64 rows, so the 65th enqueue is dropped with commandTail at 64;
        // after slot 7 is recycled, the next command is written into row 7.
        Game.call("initCommandQueue");
        for (int i = 0; i < 65; i++) {
            TileMapView.app.enqueueCommand(4, i, 0, 0);
        }
        assertEquals(64, SerenityApp.commandTail);
        assertEquals("a flash shows for three frames", 3, SerenityApp.commandQueue[0][3]);
        Game.call("recycleCommandSlot", 7);
        TileMapView.app.enqueueCommand(8, 1, 2, 0);
        assertEquals(8, SerenityApp.commandQueue[7][0]);
    }
}
