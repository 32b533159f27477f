/*
 * A MIDlet that runs a shooting game in which each episode pairs an even-numbered shooting level
 * with an odd-numbered timed maze, together with its menus, shop and high score table. The
 * constructor builds the renderer and the key canvas, and startApp starts one thread. That
 * thread's gameLoop first runs runStartup to load images, sounds and lookup tables, then on each
 * pass dispatches on gameState, repaints and sleeps tickDelay ms. Almost all state is static and
 * shared with TileMapView and KeyInputCanvas, so menu cursors, scores and play data are read there
 * for drawing. In play, playFrame moves the player and runs the entities that readLevelData builds
 * from resource files; it queues shots into the 128 pooled actors slots through queueEvent,
 * updateActors advances them, and short effects come from the 64 pooled commandQueue slots.
 * persistScores keeps settings, progress and ten high scores in one record store record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.io.IOException;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDletStateChangeException;

public class SerenityApp extends MIDlet implements Runnable {
    /**
     * Selects what gameLoop does on each pass: 0 is the main menu, negative values are the startup
     * screens run by runStartup, and 30 is live play; the other values are the menus, level
     * screens and shop handled in gameLoop's switch.
     */
    public static int gameState = 0;
    public static int menuIndex = 0;
    /**
     * The state that state 33 enters once its fade ends; 32 marks a completed level and is the
     * only value that makes state 33 call saveState and pass true to updateScore.
     */
    public static int fadeTarget = 0;
    /**
     * Row of the high score table being named, set by insertScore; -1 while no name is being
     * entered, so that state 3 only shows the table.
     */
    public static int highScoreRank = -1;
    /**
     * Last blocking tile value found by tileBlocked, or -1 when the position was off the map; each
     * session starts it at 0.
     */
    private static int blockingTile = 0;
    private static int pauseTicks = 0;
    private static int cameraX = 0;
    public static int score = 0;
    public static int levelBonus = 0;
    /**
     * 1 plays music and 0 keeps it silent; menus flip it with 1 - soundOn, and persistScores saves
     * it.
     */
    public static int soundOn = 1;
    /**
     * Cycles through 0, 1 and 2 in cycleAutoFire; only 1 fires without a key, through manualFire.
     */
    public static int autoFire = 1;
    public static int paintedState = 0;
    public static boolean paused;
    public static boolean hasShield = false;
    public static boolean cutsceneClosing = false;
    /**
     * Milliseconds gameLoop sleeps after each pass, so 40 gives at most about 25 passes a second.
     */
    private static int tickDelay = 40;
    /**
     * Coins picked up in the current level; updateScore gives 100 points for each, and saveState
     * adds 500 to the shop bonus for each.
     */
    public static int coins = 0;
    /**
     * 0 while the shop list is browsed; 1 and 2 are the two answers of its confirmation, swapped
     * by left or right.
     */
    public static int shopChoice = 0;
    /**
     * Gun heat from 0 to 100: each shot adds 5, each frame without firing takes 1 off, and in
     * arcade mode firing stops at 100.
     */
    public static int heat = 0;
    /**
     * Number of finished episodes, which limits the level select menu and is saved by
     * persistScores.
     */
    public static int bestLevel = 0;
    public static int kills = 0;
    public static int shotCount = 0;
    public static int power = 0;
    public static int cursor = -1;
    public static int dashPaints = 0;
    /**
     * Maze attempts left; resetSession sets 3 for each maze and state 34 takes one off on each
     * failure, so a player gets two retries before the game ends.
     */
    public static int tries = 3;
    /**
     * Shop prices indexed by the shop cursor 0 to 6, paid out of bonus.
     */
    public static final short[] itemCosts = {1500, 2500, 3500, 4500, 5500, 6500, 7500};
    public static int bonusIndex = -1;
    private static int currentState = -1;
    private static int gridX = -1;
    public static int bombs = -1;
    public static int sweeps = -1;
    public static int bonus = 0;
    public static boolean arcadeMode = false;
    private static boolean levelLoaded = false;
    private static long lastEventTime;
    private static long lastTickTime;
    private static long startTime;
    /**
     * Holds two units at different times: during a maze it is the absolute time in milliseconds
     * when the limit runs out, and state 33 turns it into the whole seconds left before
     * updateScore reads it.
     */
    public static long deadline;
    /**
     * Time the pause menu was opened, so resuming can push deadline back by the span spent paused.
     */
    public static long elapsedTime;
    public static Player[] soundPlayers;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapCols;
    public static int mapRows;
    public static int[][] mapObjects;
    public static int[][] commandQueue;
    public static boolean hasArmour = false;
    public static int tilesWide = 0;
    public static int tilesHigh = 0;
    public static boolean airborne = false;
    public static int playerX;
    public static int playerY;
    private static int targetX;
    private static int targetY;
    private static int scrollSpeed = 26;
    public static int playerHeight = 30;
    public static int totalScore = 0;
    private static short[] noteFrames;
    private static short[][] comboFrames;
    private static short[] currentTiles;
    private static short[] backTiles;
    private static short[] collisionTiles;
    private static short[] slotFlags;
    private static short[][] spawnRates = {{10, 6, 8}, {10, 6, 8}};
    private static short[] waveHeights;
    private static short[] spawnTimers = {0, 0, 0};
    /**
     * count and total are static in Counters, as the Counters.count writes in runStartup show, so
     * animFrame, counters and the class name all reach the same two values that setFacing and
     * walkPath write.
     */
    public static Counters animFrame;
    private byte[] particleOffsets = {-12, 14, 8, 14, -13, 9, 4, 17, -14, 5, 2, 20, -12, 1, -4, 19, -11, -3, -11, 17, -4, -4, -13,
            13, -2, -5, -16, 10, 4, -2, -14, 5, -14, 0, 8, 0, -10, -2, 10, 5, -5, -5, 11, 8, 1, -4, 8, 14, 5, -3, 5, 17,
            8, 0, 1, 19, 12, 4, -3, 20, -10, 17, 11, 11};
    // 0 while auto-fire shoots, 1 while shots wait for the fire key.
    public static int manualFire;
    /**
     * Snapshot taken by saveState when a level is completed and read back by restoreState and
     * updateScore; index 5 holds the coin count at that point.
     */
    public int[] savedStats = new int[9];
    private static Thread gameThread;
    public static SerenityApp engine;
    public static TileMapView view;
    public static int[][] playerData;
    private static int scrollX;
    private static int scrollY;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static int shakeX;
    private static int shakeY;
    private static int comboCount = 0;
    private static int[] comboScores;
    /**
     * 128 pooled moving objects, each [kind, variant, x, y, dx, dy, frame, altFrame, age, mode];
     * kind 0 marks a free slot, which updateActors skips.
     */
    public static int[][] actors;
    public static byte[] actorFlags;
    private static int actorCount;
    private static int activeActor;
    /**
     * Ten scores from highest to lowest, paired by index with highScoreNames.
     */
    public static int[] highScores;
    public static String[] highScoreNames;
    public static int[][] waveData;
    public static byte[] tileMap;
    public static int waveIndex;
    public static int bossIndex;
    private static short[] frameTable;
    /**
     * gameLoop keeps looping while this is true; state 8 clears it after destroyApp.
     */
    public boolean running;

    // action 1 loads the saved progress and high scores, action 0 saves them
    private void persistScores(int action) {
        // The record holds totalScore, soundOn, bestLevel and autoFire as ints, then ten name and
        // score pairs, so load and save must keep this order. Loading writes into highScoreNames
        // and highScores, so initTables must have created them first, as runStartup does. Any
        // exception, such as a short record, is dropped and leaves the values read up to that
        // point.
        try {
            RecordStore rs = RecordStore.openRecordStore("serenity", true);
            // Only record id 1 is used; nothing is read from a store that has no records yet, so
            // the defaults set before the call stay.
            if (action == 1 && rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                if (data != null) {
                    ByteArrayInputStream fis = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(fis);
                    totalScore = dis.readInt();
                    soundOn = dis.readInt();
                    bestLevel = dis.readInt();
                    autoFire = dis.readInt();
                    for (byte i = 0; i < 10; i++) {
                        highScoreNames[i] = dis.readUTF();
                        highScores[i] = dis.readInt();
                    }
                    dis.close();
                    fis.close();
                }
            }
            if (action == 0) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                dos.writeInt(totalScore);
                dos.writeInt(soundOn);
                dos.writeInt(bestLevel);
                dos.writeInt(autoFire);
                for (byte i = 0; i < 10; i++) {
                    dos.writeUTF(highScoreNames[i]);
                    dos.writeInt(highScores[i]);
                }

                byte[] data = bos.toByteArray();

                dos.close();
                bos.close();
                // The first save adds the record, which becomes id 1 in a new store; later saves
                // overwrite that id.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            }
            rs.closeRecordStore();

        } catch (Exception e) {
        }
    }

    /**
     * Called from state 33 after the fade, with finished true for a completed level; saveState has
     * then just run and deadline holds the whole seconds left. For example, 25 seconds left add
     * 250. Because saveState reset playerData[0][5] to 3, that term always adds 3000, while
     * savedStats[4] adds 1000 for each life the player had. A failed run zeroes deadline and adds
     * only the bonus and coin terms.
     */
    private void updateScore(boolean finished) {
        if (finished) {
            if (arcadeMode) {
                // The arcade bonus falls 50 per point of heat, so heat 40 gives 3000 and heat 100
                // gives 0; outside arcade mode playFrame keeps levelBonus at 50 per point of
                // health.
                levelBonus = 5000 - heat * 50;
            }
            score = (int) ((long) score + deadline * 10L);
            score += playerData[0][5] * 1000;
            score += savedStats[4] * 1000;
        } else {
            deadline = 0L;
        }
        // The level bonus is clamped before being added, so a high heat value cannot lower the score here.
        if (levelBonus < 0) {
            levelBonus = 0;
        }
        score += levelBonus;
        score += coins * 100;
        if (arcadeMode) {
            // In arcade mode each kill is worth 100, each shot costs 50 and each power level costs
            // 150; for example 30 kills, 40 shots and power 1 give 3000 - 2000 - 150 = 850.
            score += kills * 100;
            score -= shotCount * 50;
            score -= power * 150;
            // Score is floored at zero only when arcadeMode is set. The penalties above are also
            // applied only then.
            if (score < 0) {
                score = 0;
            }
        }
        // Each coin beyond savedStats[5] adds 500. Fewer coins make the bonus go down.
        bonus += (coins - savedStats[5]) * 500;
    }

    /**
     * Width by actor kind: kinds 2, 8 and 9 give 2, kinds 6 and 10 give 4, kind 7 gives 10, and
     * every other kind, free slots included, gives -1.
     */
    public static int getSlotWidth(int slot) {
        if (actors[slot][0] == 2) {
            return 2;
        }
        if (actors[slot][0] == 6) {
            return 4;
        }
        if (actors[slot][0] == 7) {
            return 10;
        }
        if (actors[slot][0] == 8) {
            return 2;
        }
        if (actors[slot][0] == 9) {
            return 2;
        }
        if (actors[slot][0] == 10) {
            return 4;
        }
        return -1;
    }

    /**
     * Finds the first row whose score is strictly lower, makes it highScoreRank, moves the rows
     * below it down one so the tenth drops out, and returns 1; endGame then writes the score and a
     * default name into that row. A score of 0, or one not above the lowest entry, returns 0 and
     * leaves the table unchanged. With the starting table, 50000 goes in at row 4 above 45000, and
     * a score equal to an entry goes below it.
     */
    public byte insertScore() {
        if (score == 0) {
            return 0;
        }
        for (byte i = 0; i < 10; i++) {
            if (highScores[i] < score) {
                for (byte j = 9; j > i; j--) {
                    highScores[j] = highScores[j - 1];
                    highScoreNames[j] = highScoreNames[j - 1];
                }
                highScoreRank = i;
                return 1;
            }
        }
        return 0;
    }

    /**
     * Kinds 19 and 27 (scenery) and 12 (destroyed) take no part in play.
     */
    public static boolean isActive(int index) {
        if (entities[index][0] == 19) {
            return false;
        }
        if (entities[index][0] == 27) {
            return false;
        }
        if (entities[index][0] == 12) {
            return false;
        }
        return true;
    }

    /**
     * Decides in playFrame's maze movement whether an entity stops the player: types 0, 9, 11, 12,
     * 13, 14, 17, 19 and 27 let the player through, and every other type blocks, including the
     * sight-line guards of types 15 and 16.
     */
    private static boolean isBlocking(int index) {
        if (entities[index][0] == 19) {
            return false;
        }
        if (entities[index][0] == 27) {
            return false;
        }
        if (entities[index][0] == 12) {
            return false;
        }
        if (entities[index][0] == 0) {
            return false;
        }
        if (entities[index][0] == 9) {
            return false;
        }
        if (entities[index][0] == 11) {
            return false;
        }
        if (entities[index][0] == 12) {
            return false;
        }
        if (entities[index][0] == 13) {
            return false;
        }
        if (entities[index][0] == 14) {
            return false;
        }
        if (entities[index][0] == 17) {
            return false;
        }
        return true;
    }

    /**
     * Groups indices in pairs: 0 to 5 give 0, 6 to 9 give 2, and 10 or more give 14; -1 also falls
     * in the first group, since -1 / 2 is 0 in Java.
     */
    private int getRowOffset(int index) {
        switch (index / 2) {
        case 0: 
        case 1: 
        case 2: 
            return 0;
        case 3: 
        case 4: 
            return 2;
        }
        return 14;
    }

    /**
     * A maze's time in seconds: indices 0 to 1 give 60, 2 to 3 give 90, 4 to 7 give 120, and
     * anything higher gives 180.
     */
    private int getTimeLimit(int index) {
        switch (index / 2) {
        case 0: 
            return 60;
        case 1: 
            return 90;
        case 2: 
        case 3: 
            return 120;
        }
        return 180;
    }

	/**
	 * Frames during which the player cannot be hurt; 0x28 is 40, the value startPlay also sets,
	 * and a hit sets 20. playFrame counts it down once per frame and draws the player only on even
	 * values, so the sprite blinks.
	 */
	private static int damageLock = 0x28;
	private static int selectedIndex = -1;
	private static long totalTimer;
	/**
	 * One row of 22 ints per level object from readLevelData: [0] type, [1] x and [2] y in map
	 * pixels, [8] class for scoring and hit points, [10] hit points where 1 means destroyed, and
	 * [11] and [20] the starting hit points; type 17 keeps eight hatch hit points in [12] to [19].
	 */
	public static int[][] entities;

	public static TileMapView renderer;

	/**
	 * Advances every actors slot once per frame and queues its sprites, walking the slots from 127
	 * down to 0 and switching on the kind in [0]. Kinds 1, 3 and 5 damage entities through
	 * applyHit. Kinds 2, 6 to 12 take 5 or 10 health from the player unless damageLock is running.
	 * A slot that leaves the view or hits something goes back to the pool through
	 * recycleEventSlot. Nothing moves while the player flies out.
	 */
	private void updateActors()
	{
		if (airborne) return;

		// A fresh unseeded generator each frame, used only to scatter the kind 3 blast.
		Random rnd = new Random();

		// iterate slots:
		for (int i = 128; --i >= 0; )
		{
			// actor is the slot's own row, so writes through it change actors in place.
			int[] actor = actors[i];

			// determine type:
			switch (actor[0])
			{
				case 1:
				{
					// IF not in view range:
					int sx = actor[2] - renderer.offsetX;
					int sy = actor[3] - renderer.offsetY;
					// The view is tilesWide * 8 by tilesHigh * 8 pixels, the same 8-pixel tile
					// size tileBlocked uses; a shot that leaves it is freed at once.
					if (sx < 0 || sx > tilesWide * 8 || sy < 0 || sy > tilesHigh * 8)
					{
						recycleEventSlot(i);
						break;
					}

					// animate the shot:
					int frame = ++actor[8] / 2 % 2 == 0 ? actor[6] : actor[7];

					// find entities:
					for (int j = entities.length; --j >= 0; )
					{
						// IF entity is inactive:
						if (!isActive(j)) continue;

						// IF entity is not onscreen:
						sx = entities[j][1] - renderer.offsetX;
						sy = entities[j][2] - renderer.offsetY;

						// Type 17 keeps the hit points of its eight hatches in [12] to [19]; a
						// shot has to hit a hatch, not the body, and stops at the first hatch it
						// hits.
						if (entities[j][0] == 17)
						{
							// skip if not in view:
							if (sx < 0 || sx > tilesWide * 8 || sy < -30 || sy > tilesHigh * 8) continue;

							// skip if opened:
							if (entities[j][10] == 1) continue;

							// collide with open hatches:
							boolean[] isOpenUp = new boolean[8];
							// A hatch can still be hit while its hit points are below 1; a hatch
							// at 1 is destroyed and is passed over.
							isOpenUp[0] = entities[j][12 + 0] < 1;
							isOpenUp[1] = entities[j][12 + 1] < 1;
							isOpenUp[2] = entities[j][12 + 2] < 1;
							isOpenUp[3] = entities[j][12 + 3] < 1;
							isOpenUp[4] = entities[j][12 + 4] < 1;
							isOpenUp[5] = entities[j][12 + 5] < 1;
							isOpenUp[6] = entities[j][12 + 6] < 1;
							isOpenUp[7] = entities[j][12 + 7] < 1;
							// Hatch positions relative to the boss's x and y; the last four have
							// negative y offsets and so sit above it.
							short[][] offsets = new short[][] { { 11, 34 }, { 27, 38 }, { 38, 38 }, { 54, 34 }, { -4, -18 }, { 67, -18 }, { 19, -15 }, { 45, -15 } };

							// check for collision:
							boolean skipEntity = false;
							for (int k = 0; !skipEntity && k < 8; k++)
							{
								if (!isOpenUp[k]) continue;
								// The hatch is tested with frame 22's box and the shot with frame
								// 85's, both untransformed.
								if (overlaps(offsets[k][0] + entities[j][1], offsets[k][1] + entities[j][2], 22, 0, actor[2], actor[3], 85, 0))
								{
									// the hatch was hit:
									entities[j][12 + k] = applyHit(entities[j][12 + k], actor[9]);
									skipEntity = true;
									enqueueCommand(8, offsets[k][0] + entities[j][1], offsets[k][1] + entities[j][2], 0);
									recycleEventSlot(i);
								}
							}
						}
						else
						{
							// skip if not in view:
							if (sx <= -10 || sx > tilesWide * 8 - 10 || sy <= -10 || sy > tilesHigh * 8 - 10) continue;

							// skip if dying:
							if (entities[j][10] == 1) continue;

							// skip if hidden pickup:
							if (entities[j][0] == 13 && entities[j][3] == 0) continue;

							// check collision with the shot:
							if (overlaps(entities[j][1], entities[j][2], 1, 0, actor[2], actor[3], 85, 0))
							{
								// Only entities more than 20 pixels below the top of the view take
								// damage; a shot that touches one nearer the top is still used up.
								if (sy > 20)
								{
									// set death:
									entities[j][10] = applyHit(entities[j][10], actor[9]);
								}

								// The spark shows on hits that leave the entity alive; a destroyed
								// entity gets its own spark from playFrame's death handling.
								if (entities[j][10] < 1)
								{
									enqueueCommand(8, entities[j][1], entities[j][2], 0);
								}

								recycleEventSlot(i);
								break;
							}
						}
					}

					// update and draw:
					actor[2] += actor[4];
					// The extra 1 pulls the shot down each frame: actor[5] = -3 moves it up only
					// 2.
					actor[3] += actor[5] + 1;
					// When frame is -1 the fourth argument becomes age * 2 instead of group 3; the
					// last argument is 0 while the shot rises and 2 once dy is 0 or more.
					renderer.queueSprite(actor[2], actor[3], frame, frame != -1 ? 3 : actor[8] * 2,
							actor[5] < 0 ? 0 : 2);

					break;
				}
				// Kinds 2 and 12 are straight enemy shots, which queueEvent gave frame 104 plus
				// the variant. They move before the hit test, so contact is checked at the new
				// position.
				case 2:
				case 12:
				{
					// IF not in view range:
					int sx = actor[2] - renderer.offsetX;
					int sy = actor[3] - renderer.offsetY;
					if (sx < 0 || sx > tilesWide * 8 || sy < 0 || sy > tilesHigh * 8)
					{
						recycleEventSlot(i);
						break;
					}

					// travel:
					actor[2] += actor[4];
					actor[3] += actor[5];

					// set the sprite/collision:
					for (int j = 0; j < playerData.length; j++)
					{
						int[] player = playerData[j];

						// check collision with player:
						if (overlaps(player[0] + player[2], player[1] + player[3], 0, 0, actor[2], actor[3], 85, 0) && damageLock == 0)
						{
							// Bit 8 of player[11] keeps later hits from subtracting again while
							// it stays set, but the slot is freed on every hit.
							if ((player[11] & 8) == 0)
							{
								// take damage:
								player[11] |= 8;
								player[4] -= 5;
							}

							recycleEventSlot(i);
						}
					}

					// draw the shot:
					int frame = actor[6];
					// The last argument follows the parity of y, so the shot switches between 0
					// and 4 on each pixel row it crosses.
					int fy = actor[3] % 2 * 4;
					renderer.queueSprite(actor[2], actor[3], frame, 3, fy);
					break;
				}
				// Kind 3 flies and hits at most one entity during its first 19 frames, then stops
				// where it is and becomes a blast. From age 20, every live entity inside frame
				// 174's box is destroyed outright on each frame. The blast is drawn for 20 more
				// frames, and the slot is freed at age 40.
				case 3:
				{
					// IF not in view range:
					int sx = actor[2] - renderer.offsetX;
					int sy = actor[3] - renderer.offsetY;
					if (sx < 0 || sx > tilesWide * 8 || sy < 0 || sy > tilesHigh * 8)
					{
						recycleEventSlot(i);
						break;
					}

					// alternate sprites, and increment usage:
					int frame = ++actor[8] / 2 % 2 == 0 ? actor[6] : actor[7];

					// IF within first few frames:
					if (actor[8] < 20)
					{
						// check collision with entities:
						for (int j = entities.length; --j >= 0; )
						{
							// IF entity is inactive:
							if (!isActive(j)) continue;

							// IF entity is not onscreen:
							sx = entities[j][1] - renderer.offsetX;
							sy = entities[j][2] - renderer.offsetY;
							// Entities within 20 pixels of the view's edges are ignored by this
							// kind's hit tests.
							if (sx < 20 || sx > tilesWide * 8 - 20 || sy < 20 || sy > tilesHigh * 8 - 20) continue;

							// skip if dying:
							if (entities[j][10] == 1) continue;

							// skip if hidden pickup:
							if (entities[j][0] == 13 && entities[j][3] == 0) continue;

							// check collision with the shot:
							if (overlaps(entities[j][1], entities[j][2], 1, 0, actor[2], actor[3], 85, 0))
							{
								// set death type:
								entities[j][10] = applyHit(entities[j][10], actor[9]);
								// Hit points go through applyHit with the shot's weapon, so a
								// tough entity may survive, unlike the blast below, which sets 1
								// directly.
								recycleEventSlot(i);
								break;
							}
						}

						// travel:
						actor[2] += actor[4];
						actor[3] += actor[5];

						renderer.queueSprite(actor[2], actor[3], frame, frame != -1 ? 3 : actor[8] * 2,
								actor[5] < 0 ? 0 : 2);
						break;
					}

					// check collision with entities:
					for (int j = entities.length; --j >= 0; )
					{
						// IF entity is inactive:
						if (!isActive(j)) continue;

						// IF entity is not onscreen:
						sx = entities[j][1] - renderer.offsetX;
						sy = entities[j][2] - renderer.offsetY;
						if (sx < 20 || sx > tilesWide * 8 - 20 || sy < 20 || sy > tilesHigh * 8 - 20) continue;

						// dying:
						if (entities[j][10] == 1) continue;

						// skip if hidden pickup:
						if (entities[j][0] == 13 && entities[j][3] == 0) continue;

						// check collision with the shot:
						if (overlaps(entities[j][1], entities[j][2], 1, 0, actor[2], actor[3], 174, 0))
						{
							entities[j][10] = 1;
						}
					}

					// exploding
					int explodeFrame = actor[8] - 20;
					// Frames 182 and 183 each show for three of the first six frames.
					if (explodeFrame < 6) renderer.queueSprite(actor[2], actor[3], 182 + explodeFrame / 3, 6, 0);
					else if (explodeFrame < 20)
					{
						for (int j = 0; j < 2; j++)
						{
							// spread, from 0 to 4, sets both the distance and the frame: spread 2
							// puts four sprites 20 pixels out on the diagonals with frame 186. Two
							// draws per frame give eight scattered sprites.
							int spread = Math.abs(rnd.nextInt()) % 5;
							int distX = 12 + 4 * spread;
							int frameOffset = 2 + spread;
							renderer.queueSprite(actor[2] - distX, actor[3] - distX, 182 + frameOffset, 6, 0);
							renderer.queueSprite(actor[2] + distX, actor[3] - distX, 182 + frameOffset, 6, 4);
							renderer.queueSprite(actor[2] + distX, actor[3] + distX, 182 + frameOffset, 6, 2);
							renderer.queueSprite(actor[2] - distX, actor[3] + distX, 182 + frameOffset, 6, 3);
						}
					}
					else recycleEventSlot(i);

					break;
				}

				// Kind 5, the homing shot that playFrame fires when power is above 0, moves in an
				// arc for 23 frames, picks a target at age 24, and then keeps the step it chose.
				// Contact with an entity within 15 pixels on both axes hits it as weapon 4, which
				// adds 8 to its hit points.
				case 5:
				{
					// IF not in vertical view range and past the first few frames:
					int sx = actor[2] - renderer.offsetX;
					int sy = actor[3] - renderer.offsetY;
					// The slot is kept for its first 10 frames even when off screen, so a shot
					// launched near an edge is not freed at once; only the vertical range is
					// checked.
					if ((sy < 0 || sy > tilesHigh * 8) && actor[8] >= 10)
					{
						recycleEventSlot(i);
						break;
					}

					// increment usage:
					actor[8]++;

					// set the sprite/collision:
					int dx = 0;
					int dy = 0;

					// bounce:
					if (actor[8] < 8)
					{
						dx = actor[4] / 2;
						dy = 2 - actor[8] / 2;
					}
					else if (actor[8] < 16)
					{
						dx = actor[4] / 2;
						dy = 3 - actor[8] / 2;
					}

					// rise:
					else if (actor[8] < 24)
					{
						dx = 0;
						dy = -2;
					}

					// pick the closest entity not below the player:
					else if (actor[8] == 24)
					{
						// Only entities at or above the player's y are considered, and only
						// vertical distance counts: of two entities 30 and 80 pixels above the
						// player, the one 30 above wins even if it is far to the side.
						int target = -1;
						int lowestDistance = 99999999;
						for (int j = 0; j < entities.length; j++)
						{
							// IF entity is inactive:
							if (!isActive(j)) continue;

							// IF entity is not onscreen:
							sx = entities[j][1] - renderer.offsetX;
							sy = entities[j][2] - renderer.offsetY;
							if (sx < 20 || sx > tilesWide * 8 - 20 || sy < 20 || sy > tilesHigh * 8 - 20) continue;

							// skip if dying:
							if (entities[j][10] == 1) continue;

							// skip if hidden pickup:
							if (entities[j][0] == 13 && entities[j][3] == 0) continue;

							// sy was made relative to the view, so adding offsetY gives back the
							// map y.
							int entityY = sy + renderer.offsetY;
							int playerY = playerData[0][1] + playerData[0][3];
							if (entityY <= playerY)
							{
								int distance = Math.abs(entityY - playerY);
								if (distance < lowestDistance)
								{
									lowestDistance = distance;
									target = j;
								}
							}
						}

						if (target != -1 && lowestDistance != 99999999)
						{
							// [9] now holds the target index instead of a weapon. The step is a
							// tenth of the gap, so a target 80 pixels to the left and 120 pixels
							// up gives (-8, -12).
							actor[9] = target;
							actor[4] = -(actor[2] - entities[target][1]) / 10;
							actor[5] = -(actor[3] - entities[target][2]) / 10;
						}
						else
						{
							// Without a target the shot stops moving sideways and keeps half its
							// vertical speed.
							actor[9] = -1;
							actor[5] /= 2;
							actor[4] = 0;
						}
						// A shot going straight that would rise by less than 2 pixels a frame is
						// made to rise by 2.
						if (actor[5] > -2 && actor[4] == 0) actor[5] = -2;

						dx = actor[4];
						dy = actor[5];
					}

					// follow the target:
					else
					{
						int target = actor[9];
						// While the target lives, the shot drops 1 extra pixel on two frames out
						// of every four; once the target is destroyed, the shot flies straight up
						// or down.
						if (target != -1 && entities[target][10] != 1)
						{
							if (actor[8] / 2 % 2 == 0) actor[3]++;
						}
						else actor[4] = 0;

						dx = actor[4];
						dy = actor[5];
					}

					if (dy == 0) dy = 5;

					actor[2] += dx;
					actor[3] += dy;

					// check collision with entities:
					for (int j = 0; j < entities.length; j++)
					{
						// IF entity is inactive:
						if (!isActive(j)) continue;

						// IF entity is not onscreen:
						sx = entities[j][1] - renderer.offsetX;
						sy = entities[j][2] - renderer.offsetY;
						if (sx < 20 || sx > tilesWide * 8 - 20 || sy < 20 || sy > tilesHigh * 8 - 20) continue;

						// dying:
						if (entities[j][10] == 1) continue;

						// skip if hidden pickup:
						if (entities[j][0] == 13 && entities[j][3] == 0) continue;

						// check collision with the shot:
						if (Math.abs(entities[j][1] - actor[2]) < 15 && Math.abs(entities[j][2] - actor[3]) < 15)
						{
							entities[j][10] = applyHit(entities[j][10], 4);
							recycleEventSlot(i);
							break;
						}
					}

					// set facing:
					setFacing(dx, dy, actor[6], actor[7]);
					actor[6] = animFrame.count;
					actor[7] = animFrame.total;
					// Frames 91 to 94 are the four facings; [7] is the transform.
					renderer.queueSprite(actor[2], actor[3], 91 + actor[6], 3, actor[7]);

					break;
				}

				// Kinds 6 and 7 home in on the player: they rise for 15 frames, dive at 2 pixels a
				// frame, and at age 24 fix a step toward the player, which they keep. Kind 6 takes
				// a 25th of the gap, so a player 100 pixels to the right and 50 below gives (4,
				// 2).
				case 6:
				{
					// IF not in vertical view range and past the first few frames:
					int sx = actor[2] - renderer.offsetX;
					int sy = actor[3] - renderer.offsetY;
					if ((sy < 0 || sy > tilesHigh * 8) && actor[8] >= 10)
					{
						recycleEventSlot(i);
						break;
					}

					// check collision with player:
					if (
						Math.abs(playerData[0][0] + playerData[0][2] - actor[2]) < 15 &&
						Math.abs(playerData[0][1] + playerData[0][3] - actor[3]) < 15 &&
						damageLock == 0)
					{
						// take damage:
						if ((playerData[0][11] & 8) == 0)
						{
							playerData[0][11] |= 8;
							playerData[0][4] -= 10;
						}

						recycleEventSlot(i);
					}
					else
					{
						// increment usage:
						actor[8]++;

						// set the sprite/collision:
						int dx = 0;
						int dy = 0;

						// bounce up:
						if (actor[8] < 8)
						{
							dx = actor[4] / 2;
							// Negated compared with kind 5, so the early steps go up.
							dy = -(2 - actor[8] / 2);
						}
						else if (actor[8] < 16)
						{
							dx = actor[4] / 2;
							dy = -(3 - actor[8] / 2);
						}

						// dive:
						else if (actor[8] < 24) { dx = 0; dy = 2; }

						// find a new angle:
						else if (actor[8] == 24)
						{
							actor[4] = -(actor[2] - (playerData[0][0] + playerData[0][2])) / 25;
							actor[5] = -(actor[3] - (playerData[0][1] + playerData[0][3])) / 25;

							dx = actor[4];
							dy = actor[5];

							// A zero step would leave the missile in place, so it is given a
							// downward step of 2.
							if (dx == 0 && dy == 0) dy = 2;
						}

						else { dx = actor[4]; dy = actor[5]; }

						// Storing the step keeps it for all later frames.
						actor[4] = dx;
						actor[5] = dy;

						if (dy == 0) dy = 5;

						actor[2] += dx;
						actor[3] += dy;

						// set facing:
						setFacing(dx, dy, actor[6], actor[7]);

						// add sprite:
						actor[6] = animFrame.count;
						actor[7] = animFrame.total;
						// Frames 122 to 125 are the facings.
						renderer.queueSprite(actor[2], actor[3], 122 + actor[6], 3, actor[7]);
					}

					break;
				}

				case 7:
				{
					// IF not in vertical view range and past the first few frames:
					int sx = actor[2] - renderer.offsetX;
					int sy = actor[3] - renderer.offsetY;
					if ((sy < 0 || sy > tilesHigh * 8) && actor[8] >= 10)
					{
						recycleEventSlot(i);
						break;
					}

					// check collision with player:
					if (
						Math.abs(playerData[0][0] + playerData[0][2] - actor[2]) < 15 &&
						Math.abs(playerData[0][1] + playerData[0][3] - actor[3]) < 15 &&
						damageLock == 0)
					{
						// take damage:
						if ((playerData[0][11] & 8) == 0)
						{
							playerData[0][11] |= 8;
							playerData[0][4] -= 10;
						}

						recycleEventSlot(i);
					}
					else
					{
						// increment usage:
						actor[8]++;

						// set the sprite/collision:
						int dx = 0;
						int dy = 0;

						// bounce up:
						if (actor[8] < 8)
						{
							dx = actor[4] / 2;
							dy = -(2 - actor[8] / 2);
						}
						else if (actor[8] < 16)
						{
							dx = actor[4] / 2;
							dy = -(3 - actor[8] / 2);
						}

						// dive:
						else if (actor[8] < 24) { dx = 0; dy = 2; }

						// find a new angle:
						else if (actor[8] == 24)
						{
							// A 35th of the gap makes kind 7 slower than kind 6 over the same
							// distance: 100 pixels across and 50 down give (2, 1).
							actor[4] = -(actor[2] - (playerData[0][0] + playerData[0][2])) / 35;
							actor[5] = -(actor[3] - (playerData[0][1] + playerData[0][3])) / 35;

							dx = actor[4];
							dy = actor[5];

							if (dx == 0 && dy == 0) dy = 2;
						}

						else { dx = actor[4]; dy = actor[5]; }

						actor[4] = dx;
						actor[5] = dy;

						if (dy == 0) dy = 5;

						actor[2] += dx;
						actor[3] += dy;

						// alternate sprites:
						renderer.queueSprite(actor[2], actor[3], 119 + actor[8] / 2 % 2, 3, 0);
					}

					break;
				}

				// Kind 8 is a straight enemy shot costing 10 health, drawn with frames 89 and 90
				// alternating.
				case 8:
				{
					// IF not in view range:
					int sx = actor[2] - renderer.offsetX;
					int sy = actor[3] - renderer.offsetY;
					if (sx < 0 || sx > tilesWide * 8 || sy < 0 || sy > tilesHigh * 8)
					{
						recycleEventSlot(i);
						break;
					}

					// increment usage:
					actor[8]++;

					for (int j = 0; j < playerData.length; j++)
					{
						int[] player = playerData[j];

						// check collision with player:
						if (overlaps(player[0] + player[2], player[1] + player[3], 0, 0, actor[2], actor[3], 85, 0) && damageLock == 0)
						{
							if ((player[11] & 8) == 0)
							{
								// take damage:
								player[11] |= 8;
								player[4] -= 10;
							}

							recycleEventSlot(i);
						}
					}

					// travel:
					actor[2] += actor[4];
					actor[3] += actor[5];

					renderer.queueSprite(actor[2], actor[3], 89 + actor[8] / 2 % 2, 3, actor[5] < 0 ? 0 : 2);
					break;
				}

				// Kind 10 moves until it comes level with the player or stops, then lies still and
				// is freed once its age passes 10. Within 10 pixels of the player's height it
				// halts, hits with frame 177's box and draws frames from 175 up as it ages.
				// Elsewhere it hits with frame 85's box while still moving and draws frame 121.
				case 10:
				{
					// IF not in view range:
					int sx = actor[2] - renderer.offsetX;
					int sy = actor[3] - renderer.offsetY;
					if (sx < 0 || sx > tilesWide * 8 || sy < 0 || sy > tilesHigh * 8)
					{
						recycleEventSlot(i);
						break;
					}

					// travel:
					actor[2] += actor[4];
					actor[3] += actor[5];

					// once stopped, expire after a few frames:
					if (actor[5] == 0)
					{
						actor[8]++;
						if (actor[8] > 10)
						{
							recycleEventSlot(i);
						}
					}

					// check collision with the player:
					for (int j = 0; j < playerData.length; j++)
					{
						// IF level with the player:
						int[] player = playerData[j];
						// Within 10 px vertically of the player the actor stops and hits with the
						// wider radius 177.
						if (Math.abs(actor[3] - (player[1] + player[3])) < 10)
						{
							actor[4] = 0;
							actor[5] = 0;
							if (overlaps(player[0] + player[2], player[1] + player[3], 0, 0, actor[2], actor[3], 177, 0) && damageLock == 0)
							{
								if ((player[11] & 8) == 0)
								{
									player[11] |= 8;
									actor[5] = 0;
									player[4] -= 10;
									recycleEventSlot(i);
								}
							}

							// draw at collision:
							renderer.queueSprite(actor[2], actor[3], 175 + actor[8] / 2, 6, 0);
						}
						else
						{
							if (actor[5] != 0)
							{
								// check collision with player:
								if (overlaps(player[0] + player[2], player[1] + player[3], 0, 0, actor[2], actor[3], 85, 0) && damageLock == 0)
								{
									if ((player[11] & 8) == 0)
									{
										player[11] |= 8;
										actor[5] = 0;
										player[4] -= 10;
										recycleEventSlot(i);
									}
								}
							}

							// draw laser:
							renderer.queueSprite(actor[2], actor[3], 121, 3, 2);
						}
					}

					break;
				}

				case 9:
				case 11:
				{
					// Kinds 9 and 11 are fireballs costing 5 health on contact.
					int sx = actor[2] - renderer.offsetX;
					int sy = actor[3] - renderer.offsetY;
					if (sx < 0 || sx > tilesWide * 8 || sy < 0 || sy > tilesHigh * 8)
					{
						recycleEventSlot(i);
						break;
					}

					// increment usage
					actor[8] += 8;

					for (int j = 0; j < playerData.length; j++)
					{
						int[] player = playerData[j];

						// check collision with player:
						if (overlaps(player[0] + player[2], player[1] + player[3], 0, 0, actor[2], actor[3], 85, 0) && damageLock == 0)
						{
							if ((player[11] & 8) == 0)
							{
								player[11] |= 8;
								player[4] -= 5;
							}

							recycleEventSlot(i);
						}
					}

					// increment position:
					actor[2] += actor[4];
					actor[3] += actor[5];

					// draw spinning fire ball:
					for (int j = 0; j < 2; j++)
					{
						// The two flames sit half a turn (512 steps) apart on a 5-pixel circle.
						// computeSine returns 16.16 fixed point, so the shift by 16 gives pixels;
						// angle 256 gives dx 5.
						int angle = actor[8] * 8 + (j * 512);
						int dx = (5 * computeSine(angle)) >> 16;
						int dy = (5 * computeCosine(angle)) >> 16;
						renderer.queueSprite(actor[2] + dx, actor[3] + dy, 104, 3, 0);
					}

					break;
				}
			}
		}
	}
    /**
     * Frames until the next player shot; it only counts down while firing, and each shot sets it
     * to 6.
     */
    private static int fireCooldown = 0;
    /**
     * While this is above 0, queueEvent drops every kind except 1, 3 and 5; playFrame raises it
     * each frame and clears it once it passes 100.
     */
    public static int shieldTimer = 0;
    /**
     * Frames left in the fly-out through the exit before the level ends; each session starts it at
     * 40.
     */
    private static int waitTicks = 40;
    public static int ammo = 0;
    public static int sweepTimer = -1;
    private static int gridY = -1;
    /**
     * Even values are shooting levels and odd values timed mazes, and levelIndex / 2 is the
     * episode. Map and music use levelIndex % 12, so values from 12 up reuse those of 0 to 11.
     */
    public static int levelIndex = 0;
    /**
     * True on an odd levelIndex, set by loadLevel; it turns on wall tests, the time limit, and
     * guards that watch while off screen.
     */
    public static boolean mazeLevel = false;
    private static int cameraY = 0;
    public static Counters counters;
    private static short[] enemyStates;
    private static short[] joyAxes = new short[]{0, 0, 0};
    /**
     * 0 keeps the canvas layout; 1 and 2 swap its width and height in configureView and remap the
     * direction keys.
     */
    public static int screenRotation;
    public static KeyInputCanvas canvas;

    /**
     * The right-hand group is only drawn outside the mazes. It is placed back from tilesWide
     * * 8, the width in pixels at 8 per tile as in tileBlocked; with tilesWide 30 the last sprite
     * sits 230 past offsetX.
     */
    private void queueHudSprites() {
        renderer.queueSprite(renderer.offsetX + 10, renderer.offsetY + 10, 13, 0, 0);
        renderer.queueSprite(renderer.offsetX + 30, renderer.offsetY + 10, 12, 0, 0);
        // The third sprite on the left moves 20 pixels further right in arcade mode, to 100 past
        // offsetX instead of 80.
        renderer.queueSprite(renderer.offsetX + 30 + (arcadeMode ? 70 : 50), renderer.offsetY + 10, 12, 0, 4);
        if (!mazeLevel) {
            if (arcadeMode) {
                renderer.queueSprite(renderer.offsetX + tilesWide * 8 - 65, renderer.offsetY + 10, 12, 0, 0);
                renderer.queueSprite(renderer.offsetX + tilesWide * 8 - 40, renderer.offsetY + 10, 12, 0, 4);
            } else {
                renderer.queueSprite(renderer.offsetX + tilesWide * 8 - 60, renderer.offsetY + 10, 10, 0, 0);
                renderer.queueSprite(renderer.offsetX + tilesWide * 8 - 40, renderer.offsetY + 10, 11, 0, 0);
            }

            renderer.queueSprite(renderer.offsetX + tilesWide * 8 - 25, renderer.offsetY + 10, 13, 0, 0);
            renderer.queueSprite(renderer.offsetX + tilesWide * 8 - 10, renderer.offsetY + 10, 13, 0, 4);
        }
    }

    /**
     * Starts a new game for newGame: the player row, armour, bought items and all scores go back
     * to their starting values. initPlayers must run before resetSession, which writes
     * playerData[0][4].
     */
    private void resetLevel() {
        fireCooldown = 0;
        // hasArmour is cleared first, so the resetSession call below always sets playerData[0][4] to
        // 100.
        hasArmour = false;
        backTiles = new short[]{1, 1, 1, 1, 1};
        // All five backTiles are 0 only when levelIndex is a multiple of 12 and both bestLevel
        // and screenRotation are 0. Otherwise all are 1.
        if ((levelIndex % 12) == 0) {
            if (bestLevel == 0) {
                if (screenRotation == 0) {
                    backTiles = new short[]{0, 0, 0, 0, 0};
                }
            }
        }

        // Builds a fresh player row with 3 lives and 100 health before resetSession reads
        // hasArmour to set the health.
        initPlayers();
        gridX = -1;
        gridY = -1;
        bombs = -1;
        sweeps = -1;
        bonus = 0;
        pauseTicks = 0;
        slotFlags = new short[]{0, 0};
        // Clears or keeps the stats by the parity of levelIndex, which newGame set before calling
        // this.
        resetSession();
        collisionTiles = new short[]{0, 0};
        enemyStates = new short[]{0, 0};

        hasShield = false;
        // These final values win over the -1 written before initPlayers and resetSession.
        bombs = 2;
        sweeps = 2;
        score = 0;
        coins = 0;
        bonus = 0;
        // A fresh savedStats replaces any snapshot, so a restoreState after a reset brings back
        // zeros.
        savedStats = new int[9];
    }

    /**
     * Snapshot into savedStats for restoreState. Slot 1 is not used. Slots 3 and 4 keep
     * playerData[0][4] and [0][5], which restoreState does not read back.
     */
    private void saveState() {
        fireCooldown = 0;
        savedStats[0] = levelBonus;
        savedStats[2] = heat;
        savedStats[3] = playerData[0][4];
        savedStats[4] = playerData[0][5];
        savedStats[5] = coins;
        savedStats[6] = ammo;
        savedStats[7] = shotCount;
        savedStats[8] = power;

        // Lives go back to 3 after the snapshot, which is why updateScore, run next, always counts
        // 3000 from playerData[0][5].
        playerData[0][5] = 3;
        bonus += coins * 500;
    }

    /**
     * Puts back the stats saved by saveState and repeats the per-session resets of resetSession.
     * playerData[0][4] is not restored but set from hasArmour: 200 when on, 100 when off.
     */
    private void restoreState() {
        fireCooldown = 0;
        levelBonus = savedStats[0];
        heat = savedStats[2];
        if (hasArmour) {
            playerData[0][4] = 200;
        } else {
            playerData[0][4] = 100;
        }

        // Coins, ammo, shots and power go back to what they were when the last level was
        // completed, so pickups from the failed attempt are lost.
        coins = savedStats[5];
        ammo = savedStats[6];
        shotCount = savedStats[7];
        power = savedStats[8];
        bonusIndex = -1;
        // The rest repeats the shared resets of resetSession, so a retried maze starts with the
        // same timers, camera and keys as a fresh one.
        KeyInputCanvas.messageTimer = 50;
        shieldTimer = 0;
        KeyInputCanvas.messageId = -1;
        cameraX = 0;
        cameraY = 0;
        waitTicks = 40;
        blockingTile = 0;
        canvas.clearKeys();
        sweepTimer = -1;
        joyAxes = new short[]{0, 0, 0, 0};
    }

    /**
     * An even levelIndex clears all stats and savedStats. An odd one keeps them and only resets
     * tries to 3. Java's % keeps the sign, so a negative odd index gives -1, which is still
     * nonzero, and the split holds.
     */
    private void resetSession() {
        if ((levelIndex % 2) == 0) {
            levelBonus = 0;
            coins = 0;
            ammo = 0;
            shotCount = 0;
            heat = 0;
            power = 0;
            savedStats = new int[9];
        } else {
            tries = 3;
        }

        // Called by resetLevel and startLevel; every session, shooting level or maze, starts with
        // no message, no shield, no pending camera steps, 40 fly-out frames and cleared keys.
        bonusIndex = -1;
        KeyInputCanvas.messageTimer = 50;
        shieldTimer = 0;
        KeyInputCanvas.messageId = -1;
        cameraX = 0;
        cameraY = 0;
        waitTicks = 40;
        blockingTile = 0;
        canvas.clearKeys();
        sweepTimer = -1;
        joyAxes = new short[]{0, 0, 0, 0};
        if (hasArmour) {
            playerData[0][4] = 200;
        } else {
            playerData[0][4] = 100;
        }

        // Odd indices always get 100, whatever hasArmour says.
        if ((levelIndex % 2) != 0) {
            playerData[0][4] = 100;
        }

    }

    // Steps along a line from (x, y) towards (endX, endY), stopping at a blocked tile
    // or next to the player; the last position reached is stored in counters.
    private void walkPath(int x, int y, int endX, int endY) {
        int dy = endY - y;
        int dx = endX - x;
        int stepY;
        if (dy < 0) {
            dy = -dy;
            stepY = -1;
        } else {
            stepY = 1;
        }

        int stepX;
        if (dx < 0) {
            dx = -dx;
            stepX = -1;
        } else {
            stepX = 1;
        }

        // Doubled spans keep the error term in integers. From (0, 0) to (6, 3) the x-driven branch
        // starts with error 0 and visits (1, 1), (2, 1), (3, 2), (4, 2), (5, 3) and (6, 3).
        int dy2 = dy << 1;
        int dx2 = dx << 1;
        // The longer span drives the loop with one step per pass, and equal spans take the
        // y-driven branch. If the start equals the end, the loop never runs and counters get the
        // start.
        if (dx2 > dy2) {
            int error = dy2 - (dx2 >> 1);
            while (x != endX) {
                if (error >= 0) {
                    y += stepY;
                    error -= dx2;
                }

                x += stepX;
                error += dy2;
                int gapX = (playerData[0][0] + playerData[0][2]) - x;
                int gapY = (playerData[0][1] + playerData[0][3]) - y;
                // The test is strict, so a gap of exactly 10 on either axis still passes. A hit
                // zeroes playerData[0][4].
                boolean hitsPlayer = (Math.abs(gapX) < 10) && (Math.abs(gapY) < 10);
                if ((tileBlocked(x, y) == 1) || hitsPlayer) {
                    if (hitsPlayer) {
                        // Zero health is how a guard's catch ends the maze: playFrame's end checks
                        // then enter state 34.
                        playerData[0][4] = 0;
                    }

                    counters.count = x;
                    counters.total = y;
                    return;
                }

                counters.count = x;
                counters.total = y;
            }

            counters.count = x;
            counters.total = y;
        } else {
            int error = dx2 - (dy2 >> 1);
            while (y != endY) {
                if (error >= 0) {
                    x += stepX;
                    error -= dy2;
                }

                y += stepY;
                error += dx2;
                int gapX = (playerData[0][0] + playerData[0][2]) - x;
                int gapY = (playerData[0][1] + playerData[0][3]) - y;
                boolean hitsPlayer = (Math.abs(gapX) < 10) && (Math.abs(gapY) < 10);
                if ((tileBlocked(x, y) == 1) || hitsPlayer) {
                    if (hitsPlayer) {
                        playerData[0][4] = 0;
                    }

                    counters.count = x;
                    counters.total = y;
                    return;
                }

                counters.count = x;
                counters.total = y;
            }

            counters.count = x;
            counters.total = y;
        }
    }

    private static byte tileBlocked(int x, int y) {
        // Outside the mazes every position is open, and blockingTile is left unchanged.
        if (!mazeLevel) {
            return 0;
        }
        byte result;
        try {
            // Positions are pixels on 8-pixel tiles, so (20, 9) reads column 2, row 1. Only the
            // low 12 bits decide the test, but blockingTile keeps the full unmasked value.
            int tile = currentTiles[(x >> 3) + ((y >> 3) * mapCols)] & 0xFFF;
            // Tile codes 228 to 242, 501 and 111 are walls; every other code is open.
            if ((tile >= 228 && tile <= 242) || tile == 501 || tile == 111) {
                blockingTile = currentTiles[(x >> 3) + ((y >> 3) * mapCols)];
                result = 1;
            } else {
                result = 0;
            }
        } catch (Exception e) {
            // positions outside the map count as blocked
            blockingTile = -1;
            result = 1;
        }
        return result;
    }

    /**
     * Chooses a sprite facing from a step and returns it in the shared Counters values: count is
     * the frame offset 0 to 3 added to a base frame, and total is the transform. A standstill
     * keeps the defaults. A straight step of 2 or more picks the transform from its direction
     * (right 1, down 2, left 3, up 0) with count 0. A straight step of 1 keeps the transform and
     * moves count one away from the default, staying within 0 to 3, so (-1, 0) with defaults (1,
     * 2) gives count 2 and total 2.
     */
    private static void setFacing(int dx, int dy, int defaultFacing, int defaultFrame) {
        counters.count = defaultFacing;

        if ((dx == 0) && (dy == 0)) {
            counters.count = defaultFacing;
            counters.total = defaultFrame;
            return;
        }

        if (dy == 0) {
            if (Math.abs(dx) < 2) {
                counters.count = defaultFacing;
                if (dx < 0) {
                    if (counters.count < 3) {
                        counters.count = defaultFacing + 1;
                    }
                } else if (counters.count > 0) {
                    counters.count = defaultFacing - 1;
                }

                counters.total = defaultFrame;
                return;
            }

            counters.total = dx > 0 ? 1 : 3;
            counters.count = 0;
        } else if (dx == 0) {
            if (Math.abs(dy) < 2) {
                counters.count = defaultFacing;
                if (dy < 0) {
                    if (counters.count < 3) {
                        counters.count = defaultFacing + 1;
                    }
                } else if (counters.count > 0) {
                    counters.count = defaultFacing - 1;
                }

                counters.total = defaultFrame;
                return;
            }

            counters.total = dy > 0 ? 2 : 0;
            counters.count = 0;
        } else if (dx > 0) {
            counters.total = dy > 0 ? 1 : 0;
        } else if (dx < 0) {
            counters.total = dy > 0 ? 2 : 3;
        }

        // For diagonal moves, total comes from the quadrant and count only from dy,
        // ignoring defaultFacing. For example, (2, -1) gives total 0 and count 3, and (-2, 1)
        // gives total 2 and count 3.
        if (dx > 0 && dy != 0) {
            if (dy < 0) {
                switch (dy) {
                    case -3:
                        counters.count = 2;
                        break;
                    case -2:
                        counters.count = 3;
                        break;
                    case -1:
                        counters.count = 3;
                        break;
                    default:
                        counters.count = 2;
                        break;
                }
            } else {
                switch (dy) {
                    case 1:
                        counters.count = 1;
                        break;
                    case 2:
                        counters.count = 1;
                        break;
                    case 3:
                        counters.count = 2;
                        break;
                    default:
                        counters.count = 2;
                        break;
                }
            }
        }

        if (dx < 0 && dy != 0) {
            if (dy < 0) {
                switch (dy) {
                    case -3:
                        counters.count = 2;
                        break;
                    case -2:
                        counters.count = 1;
                        break;
                    case -1:
                        counters.count = 1;
                        break;
                    default:
                        counters.count = 2;
                        break;
                }
            } else {
                switch (dy) {
                    case 1:
                        counters.count = 3;
                        break;
                    case 2:
                        counters.count = 3;
                        break;
                    case 3:
                        counters.count = 2;
                        break;
                    default:
                        counters.count = 2;
                        break;
                }
            }
        }
    }

    // Box test of two sprite frames; each frame's box is turned by its transform.
    private static boolean overlaps(int aX, int aY, int aSprite, int aFlip, int bX, int bY, int bSprite, int bFlip) {
        // Takes each frame's width, height and anchor from its sprite header and subtracts the
        // anchor from the given point. The transform code decides whether width and height swap
        // (1, 3, 6 and 7) and which anchor sides are measured from the far edge (2, 4, 5 and the
        // swapping codes). An unknown code leaves a box of size zero at the point as given.
        int aW = 0;
        int aH = 0;
        int bW = 0;
        int bH = 0;

        if (aSprite == 0) aSprite = 1;
        // A sprite of 0 is read as 1 for the first box only; bSprite is used as given. Each
        // entry holds width, height, and the anchor's x and y offsets inside the frame, all as
        // signed bytes.
        byte[] aBox = canvas.imageBank.spriteHeaders[aSprite];
        switch (aFlip) {
            case 0:
                aW = aBox[0];
                aH = aBox[1];
                aX = aX - aBox[2];
                aY = aY - aBox[3];
                break;
            case 5:
                aW = aBox[0];
                aH = aBox[1];
                aX = aX - aBox[2];
                aY = aY - (aBox[1] - aBox[3]);
                break;
            case 1:
                aW = aBox[1];
                aH = aBox[0];
                aX = aX - (aBox[1] - aBox[3]);
                aY = aY - aBox[2];
                break;
            case 6:
                aW = aBox[1];
                aH = aBox[0];
                aX = aX - aBox[3];
                aY = aY - aBox[2];
                break;
            case 7:
                aW = aBox[1];
                aH = aBox[0];
                aX = aX - (aBox[1] - aBox[3]);
                aY = aY - (aBox[0] - aBox[2]);
                break;
            case 3:
                aW = aBox[1];
                aH = aBox[0];
                aX = aX - aBox[3];
                aY = aY - (aBox[0] - aBox[2]);
                break;
            case 2:
                aW = aBox[0];
                aH = aBox[1];
                aX = aX - (aBox[0] - aBox[2]);
                aY = aY - (aBox[1] - aBox[3]);
                break;
            case 4:
                aW = aBox[0];
                aH = aBox[1];
                aX = aX - (aBox[0] - aBox[2]);
                aY = aY - aBox[3];
                break;
            default:
                break;
        }

        byte[] bBox = canvas.imageBank.spriteHeaders[bSprite];
        switch (bFlip) {
            case 0:
                bW = bBox[0];
                bH = bBox[1];
                bX = bX - bBox[2];
                bY = bY - bBox[3];
                break;
            case 5:
                bW = bBox[0];
                bH = bBox[1];
                bX = bX - bBox[2];
                bY = bY - (bBox[1] - bBox[3]);
                break;
            case 1:
                bW = bBox[1];
                bH = bBox[0];
                bX = bX - (bBox[1] - bBox[3]);
                bY = bY - bBox[2];
                break;
            case 6:
                bW = bBox[1];
                bH = bBox[0];
                bX = bX - bBox[3];
                bY = bY - bBox[2];
                break;
            case 7:
                bW = bBox[1];
                bH = bBox[0];
                bX = bX - (bBox[1] - bBox[3]);
                bY = bY - (bBox[0] - bBox[2]);
                break;
            case 3:
                bW = bBox[1];
                bH = bBox[0];
                bX = bX - bBox[3];
                bY = bY - (bBox[0] - bBox[2]);
                break;
            case 2:
                bW = bBox[0];
                bH = bBox[1];
                bX = bX - (bBox[0] - bBox[2]);
                bY = bY - (bBox[1] - bBox[3]);
                break;
            case 4:
                bW = bBox[0];
                bH = bBox[1];
                bX = bX - (bBox[0] - bBox[2]);
                bY = bY - bBox[3];
                break;
            default:
                break;
        }

        // Boxes that only touch do not overlap: a 10-wide box at x 0 and another at x 10 give 0 +
        // 10 <= 10, so the result is false. A zero-size box still overlaps a box that strictly
        // contains its point.
        return !((aX + aW <= bX) || (bX + bW <= aX) || (aY + aH <= bY) || (bY + bH <= aY));
    }
  /**
   * The levelIndex whose map is in currentTiles; loadLevel skips reading the map again while it
   * matches, and newGame sets -1 to force a read.
   */
  public static int loadedLevel = -1;
  /**
   * Each row is [direction, x, y]: direction is 1 or -1, x moves 2 pixels a frame that way and
   * wraps at the view's width, and y is fixed.
   */
  private static int[][] hazards;
  private static int heightCells;
  private static int panelWidth = 26;
  private static short[] frames;
  private static int spawnX;
  private static int spawnY;
  private static int exitX;
  private static int exitY;
  private static int exitWidth;
  private static int bonusCount;
  /**
   * Count of slots returned to the actor pool; together with eventWrite, the count taken, it gives
   * the number of slots in use.
   */
  private static int eventRead;

  /**
   * Prepares the current levelIndex: both pools are emptied, moving hazards are set up, the map is
   * read only if a different level was loaded last, then the level's data file is read and the
   * player placed. readLevelData seeds its generator with renderer.mapPixelHeight, so the map must
   * be in place first. resetPlayers centres the player only on mazes. Any exception ends loading
   * silently.
   */
  private void loadLevel() {
    initEventQueue();
    initCommandQueue();
    Random rnd = new Random(renderer.mapPixelHeight);
    // levelIndex % 12 == 0 already implies an even index, so hazards appear where levelIndex % 12
    // is 0 or 6, for example levels 0, 6, 12 and 18.
    if ((levelIndex % 2 == 0 && levelIndex % 12 == 0) || levelIndex % 12 == 6) {
      hazards = new int[5][3];
      for (int i = 0; i < 5; i++) {
        // Five hazards spaced 360 pixels apart starting at y 200: 200, 560, 920, 1280 and 1640.
        hazards[i][2] = 200 + i * 360;
        // The seeded value is multiplied by the clock, so each hazard's direction varies between
        // runs; one moving left starts at the right edge.
        hazards[i][0] = rnd.nextInt() * System.currentTimeMillis() / 1000L % 2L == 0L ? 1 : -1;
        hazards[i][1] = (hazards[i][0] == -1) ? tilesWide * 8 : 0;
      }
    } else {
      hazards = null;
    }
    try {
      if (loadedLevel != levelIndex) {
        int mapIndex = levelIndex;
        // Levels 12 and up reuse maps 0 to 11, while the data file keeps the full index; names are
        // in hex, so level 10 reads "/mapa", and level 13 reads "/map1" and "/datd".
        if (mapIndex > 0xB) {
          mapIndex -= 0xC;
        }

        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/map" + Integer.toHexString(mapIndex)));
        readMapLayer(dis, false);
        dis.close();
        loadedLevel = levelIndex;
      }
      DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/dat" +
        Integer.toHexString(levelIndex)));
      readLevelData(dis);
      mazeLevel = false;
      if (levelIndex % 2 == 1) {
        mazeLevel = true;
      }
      resetPlayers(mazeLevel);
      dis.close();
    } catch (Exception e) {}
  }

  /**
   * Reads the map size as two powers of two, so bytes 5 and 7 give 32 columns and 128 rows, 256 by
   * 1024 pixels, then all tiles row by row.
   */
  private static void readMapHeader(DataInputStream dis, boolean bkg) throws IOException {
    mapCols = (short)(1 << dis.readUnsignedByte());
    heightCells = (short)(1 << dis.readUnsignedByte());
    renderer.mapStride = mapCols;
    renderer.mapRows = heightCells;
    renderer.mapPixelWidth = mapCols << 3;
    renderer.mapPixelHeight = heightCells << 3;
    renderer.tileMap = currentTiles = readShorts(dis, mapCols * heightCells);
  }

  /**
   * Reads a map into currentTiles and the renderer as the tile map, or as the tile attributes when
   * bkg is true; loadLevel passes false, so the tiles land in renderer.tileMap.
   */
  private static void readMapLayer(DataInputStream dis, boolean bkg) throws IOException {
    if (bkg == false) {
      renderer.tileMap = currentTiles = null;
    } else {
      renderer.tileAttributes = currentTiles = null;
    }
    mapCols = (short)(1 << dis.readUnsignedByte());
    heightCells = (short)(1 << dis.readUnsignedByte());
    renderer.mapStride = mapCols;
    renderer.mapRows = heightCells;
    renderer.mapPixelWidth = mapCols << 3;
    renderer.mapPixelHeight = heightCells << 3;
    int k = 0;
    // On even levels, whose level bonus resetSession has cleared, 22 rows of tile 489 are put above
    // the map. That is 22 * 8 = 176 pixels, the same shift readLevelData adds to spawn, exit and
    // entity Y.
    if (levelBonus <= 0 && levelIndex % 2 != 1) {
      // prepend 22 rows of filler tiles and drop 5 columns on each side
      currentTiles = new short[mapCols * (heightCells + 22)];
      for (int i = 0; i < 22; i++) {
        for (int j = 0; j < mapCols; j++) {
          // Columns 5 to mapCols - 6 are kept, so 32 columns become 22, which is 176 pixels wide.
          if (j >= 5 && j <= mapCols - 5 - 1) {
            currentTiles[k++] = 489;
          }
        }
      }
      for (int i = 0; i < heightCells; i++) {
        for (int j = 0; j < mapCols; j++) {
          if (j >= 5 && j <= mapCols - 5 - 1) {
            currentTiles[k++] = dis.readShort();
          } else {
            dis.skip(2);
          }
        }
      }
      for (int i = k; i < mapCols * heightCells; i++) {
        currentTiles[i] = 0;
      }
      renderer.tileMap = currentTiles;
      // The renderer's sizes are redone to match the trimmed array: 32 by 128 tiles become 22 by
      // 150.
      mapCols -= 10;
      renderer.mapStride = mapCols;
      renderer.mapPixelWidth = mapCols << 3;
      heightCells += 22;
      renderer.mapRows = heightCells;
      renderer.mapPixelHeight = heightCells << 3;
    } else if (bkg == false) {
      renderer.tileMap = currentTiles = readShorts(dis, mapCols * heightCells);
    } else {
      renderer.tileAttributes = currentTiles = readShorts(dis, mapCols * heightCells);
    }
  }

  /**
   * Hit points of 1 (destroyed) are returned unchanged. Any other value returns 1 once the weapon's
   * damage brings it to 1 or more, and otherwise returns the sum. For example, -5 hit by weapon 0
   * gives -4, and -5 hit by weapon 4 gives 1.
   */
  private static int applyHit(int hitPoints, int weapon) {
    if (hitPoints == 1) {
      return 1;
    }
    int result = hitPoints;
    // Weapons 1 to 3 add 2, and an unknown weapon adds nothing, so hit points below 1 stay as they
    // are.
    switch (weapon) {
      default:
        break;
      case 0:
        result++;
        break;
      case 1:
        result += 2;
        break;
      case 2:
        result += 2;
        break;
      case 3:
        result += 2;
        break;
      case 4:
        result += 8;
        break;
    }
    if (result >= 1) {
      return 1;
    }
    return result;
  }

  /**
   * Nudges cameraX and cameraY by 2 pixels to keep the player in view, given a direction of 16
   * steps a turn (0 up, 4 right, 8 down, 12 left); mode -1 turns it half a turn, so 3 becomes 11
   * and 12 becomes 4. Movement mostly along one axis recentres the other axis once the player is 6
   * or more pixels off the middle. Movement across an axis pushes the view ahead while the player
   * is more than 40 pixels from the trailing edge. The sums are limited to one screen either way,
   * and playFrame applies and clears them once per frame.
   */
  private static void updateCamera(int direction, int mode) {
    if (mode == (-1)) {
      if (direction < 8) {
        direction += 8;
      } else {
        direction %= 8;
      }
    }
    int playerScreenX = playerData[0][0] + playerData[0][2] - renderer.offsetX;
    // Vertical position is measured playerHeight/2 pixels above the player's bottom.
    int playerScreenY = playerData[0][1] + playerData[0][3] - renderer.offsetY - playerHeight / 2;
    if (direction == 0 || direction == 1 || direction == 15 || direction == 7 || direction == 8 || direction == 9) {
      if (Math.abs(playerScreenX - tilesWide * 4) >= 6) {
        if (playerScreenX > tilesWide * 4) {
          // The view may run up to 16 pixels past the right edge of the map and no further.
          if (renderer.offsetX < renderer.mapPixelWidth - renderer.bufWidth + 16) {
            cameraX += 2;
          }
        } else if (renderer.offsetX > 0) {
          cameraX -= 2;
        }
      }
    } else if (direction >= 2 && direction <= 6) {
      if ((playerScreenX > 40)) {
        if (renderer.offsetX < renderer.mapPixelWidth - renderer.bufWidth + 16) {
          cameraX += 2;
        }
      }
    } else if (direction >= 10 && direction <= 14) {
      if (playerScreenX < tilesWide * 8 - 40) {
        if (renderer.offsetX > 0) {
          cameraX -= 2;
        }
      }
    }
    if (((direction == 0) || (direction == 1) || (direction == 15)) || ((direction == 2) || (direction == 14))) {
      if (playerScreenY < tilesHigh * 8 - 40) {
        if (renderer.offsetY > 0) {
          cameraY -= 2;
        }
      }
    } else if ((((direction == 8) || (direction == 7)) || (direction == 9)) || ((direction == 6) || (direction == 10))) {
      if (playerScreenY > 0) {
        if (renderer.offsetY < renderer.mapPixelHeight - renderer.bufHeight + 16) {
          cameraY += 2;
        }
      }
    } else if ((((direction == 3) || (direction == 4)) || (direction == 5)) || ((direction == 11) || (direction == 12) || (direction == 13))) {
      if (Math.abs(playerScreenY - tilesHigh * 4) >= 6) {
        if (playerScreenY > tilesHigh * 4) {
          if (renderer.offsetY < renderer.mapPixelHeight - renderer.bufHeight + 16) {
            cameraY += 2;
          }
        } else if (renderer.offsetY > 0) {
          cameraY -= 2;
        }
      }
    }
    if (cameraX < (-tilesWide * 8)) {
      cameraX = -tilesWide * 8;
    }
    if (cameraY < (-tilesHigh * 8)) {
      cameraY = -tilesHigh * 8;
    }
    if (cameraX > (tilesWide * 8)) {
      cameraX = tilesWide * 8;
    }
    if (cameraY > (tilesHigh * 8)) {
      cameraY = tilesHigh * 8;
    }
  }

  /**
   * Points by entity class for a kill: 0 gives 25, 1 gives 50, 2 and 3 give 200, 4 takes 100 away,
   * and other classes give nothing. The score never drops below 0, so a score of 60 minus 100
   * leaves 0.
   */
  private void addScore(int cls) {
    int points = 0;
    switch (cls) {
      default:
        break;
      case 0:
        points = 25;
        break;
      case 1:
        points = 50;
        break;
      case 2:
        points = 200;
        break;
      case 3:
        points = 200;
        break;
      case 4:
        points = -100;
        break;
    }
    score += points;
    if (score < 0) {
      score = 0;
    }
  }

  /**
   * An entity's starting hit points by class, 1 minus the hits it takes: class 0 gives -1, 1 gives
   * -3, 2 or 4 gives -7, 3 gives -11, and any other class gives 1.
   */
  private int startHitPoints(int cls) {
    int hits = 0;
    switch (cls) {
      default:
        break;
      case 0:
        hits = 2;
        break;
      case 1:
        hits = 4;
        break;
      case 2:
        hits = 8;
        break;
      case 4:
        hits = 8;
        break;
      case 3:
        hits = 12;
        break;
    }
    // With weapon 0 adding 1 per hit, a class 0 entity starting at -1 is destroyed on its second
    // hit: -1, then 0, then 1.
    return ((-hits) + 1);
  }

  /**
   * Reads the level's data file: spawn point, exit line and bonus count, then a count byte and one
   * record per entity whose fields depend on its type byte. Most types have x rescaled to the view
   * width: types 5, 6, 7, 0x12 and 0x1a give x in sixths, so with a 176-pixel view a 3 becomes 88;
   * type 8 uses eighths, and types 13 and 0x11 use fifths. Every row ends with its starting hit
   * points copied to [11] and [20].
   */
  private void readLevelData(DataInputStream dis) throws IOException {
    int entitiesCount;
    spawnX = dis.readShort();
    spawnY = dis.readShort();
    // The 176-pixel shift matches the 22 filler rows of 8 pixels that readMapLayer adds under its
    // matching even-level, zero-bonus test.
    if (levelIndex % 2 == 0 && levelBonus == 0) {
      spawnY += 176;
    }

    exitX = dis.readShort();
    exitWidth = dis.readShort();
    exitY = dis.readShort();
    if (levelIndex % 2 == 0 && levelBonus == 0) {
      exitY += 176;
    }

    bonusCount = dis.readShort();
    entitiesCount = dis.readUnsignedByte();
    // Seeded with the map's pixel height, so scenery positions drawn from it repeat each time the
    // same map and file are loaded.
    Random rnd = new Random(renderer.mapPixelHeight);
    if (arcadeMode && levelIndex % 2 == 0) {
      // On even levels in arcade mode, 25 extra rows follow the file entities. Every index
      // divisible by 3 gets type 0x1b.
      entities = new int[entitiesCount + 25][22];
      for (int i = entitiesCount; i < entitiesCount + 25; i++) {
        entities[i][0] = 0x13;
        if (i % 3 == 0) {
          entities[i][0] = 0x1b;
        }
        // y stays 200 pixels clear of both ends of the map and x 10 pixels clear of the view's
        // sides; these rows lie past entitiesCount, so the 176 shift below never reaches them.
        entities[i][2] = Math.abs(rnd.nextInt()) % (renderer.mapPixelHeight - 400);
        entities[i][2] += 200;
        entities[i][1] = Math.abs(rnd.nextInt()) % (tilesWide * 8 - 20);
        entities[i][1] += 10;
      }
    } else {
      entities = new int[entitiesCount][22];
    }
    for (int i = 0; i < entitiesCount; i++) {
      entities[i][0] = dis.readUnsignedByte();
      entities[i][10] = 0;
      entities[i][9] = 0;
      switch (entities[i][0]) {
      default:
        break;
      case 0:
      case 0xb:
      case 0xc:
        entities[i][1] = dis.readShort();
        entities[i][2] = dis.readShort();
        entities[i][3] = dis.readShort();
        entities[i][10] = (-4);
        break;
      case 1:
      case 2:
      case 3:
        entities[i][1] = dis.readShort();
        entities[i][2] = dis.readShort();
        entities[i][3] = dis.readShort();
        entities[i][8] = dis.readShort();
        // [3] picks the entry side: 0 starts at x 0 moving right, and anything else starts at the
        // view's right edge; [3] is then cleared, and [8] holds the class.
        if (entities[i][3] == 0) {
          entities[i][4] = 0;
          entities[i][1] = 0;
        } else {
          entities[i][4] = 1;
          entities[i][1] = tilesWide * 8;
        }
        entities[i][3] = 0;
        entities[i][10] = startHitPoints(entities[i][8]);
        break;
      case 4:
        entities[i][1] = dis.readShort();
        entities[i][2] = dis.readShort();
        entities[i][3] = dis.readShort();
        if (entities[i][3] == 0) {
          entities[i][4] = 0;
        } else {
          entities[i][4] = 1;
        }
        // Type 4 stands 25 pixels in from its side, for example at 151 on a 176-pixel view; [3] is
        // then read again from the file.
        entities[i][1] = entities[i][4] == 0 ? 25 : tilesWide * 8 - 25;
        entities[i][3] = dis.readShort();
        entities[i][8] = dis.readShort();
        entities[i][10] = startHitPoints(entities[i][8]);
        break;
      case 5:
        entities[i][1] = dis.readShort();
        entities[i][2] = dis.readShort();
        entities[i][3] = dis.readShort();
        if (entities[i][3] == 0) {
          entities[i][4] = 0;
        } else {
          entities[i][4] = 1;
        }
        entities[i][1] = tilesWide * 8 * entities[i][1] / 6;
        entities[i][3] = dis.readShort();
        entities[i][8] = dis.readShort();
        entities[i][10] = startHitPoints(entities[i][8]);
        break;
      case 6:
      case 0x12:
        entities[i][1] = dis.readShort();
        entities[i][2] = dis.readShort();
        entities[i][3] = dis.readShort();
        if (entities[i][3] == 0) {
          entities[i][4] = 0;
        } else {
          entities[i][4] = 1;
        }
        entities[i][1] = tilesWide * 8 * entities[i][1] / 6;
        entities[i][3] = 0;
        entities[i][8] = dis.readShort();
        entities[i][10] = startHitPoints(entities[i][8]);
        break;
      case 7:
        entities[i][1] = dis.readShort();
        entities[i][2] = dis.readShort();
        entities[i][3] = dis.readShort();
        if (entities[i][3] == 0) {
          entities[i][4] = 0;
        } else {
          entities[i][4] = 1;
        }
        entities[i][1] = tilesWide * 8 * entities[i][1] / 6;
        entities[i][3] = 0;
        entities[i][8] = dis.readShort();
        entities[i][10] = startHitPoints(entities[i][8]);
        break;
      case 8:
        entities[i][1] = dis.readShort();
        entities[i][2] = dis.readShort();
        entities[i][4] = dis.readShort();
        entities[i][5] = entities[i][4];
        entities[i][1] = (tilesWide * 8 * entities[i][1]) / 8;
        entities[i][3] = dis.readShort();
        entities[i][8] = dis.readShort();
        entities[i][10] = startHitPoints(entities[i][8]);
        break;
      case 9:
        entities[i][2] = dis.readShort();
        entities[i][4] = dis.readShort();
        entities[i][5] = dis.readShort();
        entities[i][1] = tilesWide * 8;
        // Type 9 starts at an edge and stops at [4]. From the left the target is the value read;
        // from the right it is that far in from the edge, so 40 on a 176-pixel view gives 136.
        if (entities[i][5] == 0) {
          entities[i][1] = 0;
          entities[i][4] += entities[i][1];
        } else {
          entities[i][4] = entities[i][1] - entities[i][4];
        }
        entities[i][3] = 0;
        // -8 takes nine points of damage to reach 1, for example nine weapon 0 hits.
        entities[i][10] = -8;
        break;
      case 13:
        entities[i][1] = (tilesWide * 8 * dis.readShort()) / 5;
        entities[i][2] = dis.readShort();
        // -100 takes many hits to reach 1; playFrame reacts instead to any change of [10] away
        // from [11].
        entities[i][10] = -100;
        entities[i][3] = 0;
        entities[i][4] = 0;
        break;
      case 14:
        entities[i][1] = dis.readShort();
        // The x read from the file is replaced by the view's centre, for example 88 for 22 tiles.
        entities[i][1] = tilesWide * 4;
        entities[i][2] = dis.readShort();
        entities[i][10] = -100;
        entities[i][3] = 0;
        entities[i][4] = 0;
        break;
      case 15:
        entities[i][1] = dis.readShort();
        entities[i][2] = dis.readShort();
        entities[i][4] = dis.readShort();
        entities[i][5] = dis.readShort();
        entities[i][3] = 0;
        entities[i][6] = 0;
        break;
      case 16:
        entities[i][1] = dis.readShort();
        entities[i][2] = dis.readShort();
        entities[i][4] = dis.readShort();
        entities[i][5] = dis.readShort();
        entities[i][3] = entities[i][4];
        entities[i][6] = 0;
        entities[i][7] = 0;
        entities[i][9] = 0;
        break;
      case 0x11:
        entities[i][1] = (tilesWide * 8 * dis.readShort()) / 5;
        entities[i][2] = dis.readShort();
        entities[i][10] = -100;
        // Eight hatch hit points: four at -20 for the hatches below the body, and two at -30 and
        // two at -25 for those above it, matching the offsets used in updateActors.
        entities[i][12] = -20;
        entities[i][13] = -20;
        entities[i][14] = -20;
        entities[i][15] = -20;
        entities[i][16] = -30;
        entities[i][17] = -30;
        entities[i][18] = -25;
        entities[i][19] = -25;
        entities[i][7] = 0;
        break;
      case 0x13:
        entities[i][2] = dis.readShort();
        entities[i][1] = Math.abs(rnd.nextInt()) % (tilesWide * 8 - 20);
        entities[i][1] += 10;
        break;
      case 0x15:
        entities[i][2] = dis.readShort();
        // The direction is 3 or -3 depending on the clock, and the entity starts at the side it
        // moves away from.
        entities[i][4] = rnd.nextInt() * System.currentTimeMillis() / 1000L % 2L == 0L ? 3 : (-3);
        entities[i][5] = 3;
        if (entities[i][4] == 0) {
          entities[i][4]++;
        }

        entities[i][1] = (entities[i][4] < 0) ? tilesWide * 8 : 0;
        entities[i][10] = 0;
        break;
      case 0x19:
        entities[i][1] = dis.readShort();
        entities[i][2] = dis.readShort();
        entities[i][3] = dis.readShort();
        entities[i][5] = 0;
        break;
      case 0x1a:
        entities[i][1] = dis.readShort();
        entities[i][2] = dis.readShort();
        entities[i][5] = dis.readShort();
        entities[i][1] = tilesWide * 8 * entities[i][1] / 6;
        entities[i][10] = 0;
        entities[i][3] = 0;
        break;
      }
      // [11] lets playFrame see whether a pickup has been hit by comparing it with [10].
      entities[i][11] = entities[i][10];
      entities[i][20] = entities[i][10];
      entities[i][6] = 0;
      entities[i][7] = 0;
      entities[i][21] = 0;
      if (levelIndex % 2 == 0 && levelBonus == 0) {
        entities[i][2] += 176;
      }

    }
  }
   /**
    * Set once the boss alert has shown in a level; startLevel clears it.
    */
   public static boolean bossAlertShown = false;
   private static long elapsedTime2;
   public static long timestamp;
   public static Player[] players;
   private static int entityWidth = 26;
   public static int entityHeight = 30;
   public static int highScore = 0;
   private static short[] pieceShapes;
   private static short[] spareShorts;
   private static short[] extraShorts;
   private static short[] reserveShorts;
   private static byte mode = 0;
   public int[] energyReserve = new int[9];
   /**
    * Ring of free actor slot numbers; every value fits in a byte, since the largest is 127.
    */
   public static byte[] eventOrder;
   private static int eventWrite;
   public static byte[] commandOrder;
   /**
    * commandTail counts slots taken and commandHead counts slots given back; both only grow, and
    * their difference is the number in use, at most 64.
    */
   public static int commandTail;
   public static int commandHead;
   private static short[] sineTable;
   public boolean inGame = false;

   /**
    * Restores the default high score table; runStartup calls it before loading the saved table,
    * and the options menu's reset calls it before saving. Names must have four letters, as state
    * 3's name entry edits positions 0 to 3.
    */
   public static void initTables()
   {
      highScoreNames = new String[]
      {   "NAMT",
          "SSIV",
          "DMPL",
          "PRTK",
          "ANKR",
          "SNTL",
          "MYNK",
          "SNKT",
          "DEPK",
          "ADVT"
      };
      // Values pair by index with highScoreNames and fall from first to last.
      highScores = new int[]
      {   100100,
          100000,
          75000,
          60000,
          45000,
          30000,
          20000,
          15000,
          10000,
          1000
      };
   }

    // Initializes the pooled command queue.
   private void initCommandQueue()
   {
      // Slots are handed out in commandOrder's order and can be given back in any order, each
      // return writing its index at the head, so the ring holds the free slots.
      commandQueue = new int[64][5];
      commandOrder = new byte[64];
      commandHead = commandTail = 0;
      for (int i = 0; i < 64; i++) {
          commandOrder[i] = (byte) i;
      }
   }

    // Initializes the pooled event queue.
   private void initEventQueue()
   {
      // The same scheme as the command pool, with 128 slots.
      actors = new int[128][10];
      eventOrder = new byte[128];
      eventRead = eventWrite = 0;
      for (int i = 0; i < 128; i++) {
          eventOrder[i] = (byte) i;
      }
   }
   /**
    * Takes a free effect slot and fills in kind, position and duration; when all 64 are in use,
    * the request is dropped. playFrame draws each live command and frees it after [3] frames, or
    * after 8 when [3] is 0.
    */
   public void enqueueCommand(int kind, int x, int y, int frames)
   {
      if (commandTail >= commandHead + 64) {
          return;
      }
      // Field 4 is the age; playFrame sets it back to 0 when it frees a slot, so a reused slot
      // starts counting from 0.
      int[] command = commandQueue[commandOrder[(commandTail++) & 63]];
      command[0] = kind;
      command[1] = x;
      command[2] = y;
      command[3] = frames;
      // Kind 4 always stores 3 in field 3, whatever frames was passed; field 4 is never written here.
      if (kind == 4) {
          command[3] = 3;
      }

   }
   private void recordShot(int x, int y)
   {
      // Heat rises by 5 per shot and stops once it reaches 100, e.g. from 95 it becomes 100.
      if (heat < 100) {
          heat += 5;
      }
      // The kind 4 effect is drawn as frame 183 for 3 frames at the muzzle.
      enqueueCommand(4, x, y, 0);

      // shotCount is raised last, so playFrame reads the new count when deciding on a homing shot.
      shotCount++;
   }

    // Pushes a new visual event and reuses pooled slots.
   public static void queueEvent(int kind, int variant, int x, int y, int dx, int dy, int frame, int altFrame, int mode)
   {
      // Kinds 1, 3 and 5 still queue while shieldTimer is positive; all other kinds are dropped.
      if (kind != 1 && kind != 3 && kind != 5 && shieldTimer > 0) {
          return;
      }
      // Kinds other than 1 and 3 are rate limited to one event per second unless mode is -2;
      // lastEventTime is updated only when such an event gets through.
      if (mode != -2 && kind != 1 && kind != 3) {
          if (System.currentTimeMillis() - lastEventTime == 0L) {
              return;
          }
          // Every enemy shot passes mode 0 and a kind other than 1 or 3, so all enemies together
          // fire at most one shot per second; playFrame's homing shot passes -2 to skip this
          // limit.
          if ((System.currentTimeMillis() - lastEventTime) / 1000L < 1) {
              return;
          }
          lastEventTime = System.currentTimeMillis();
      }
      // A shot with no step would never move, so it is not queued.
      if (dx == 0 && dy == 0) {
          return;
      }
      if (dx == 0 && Math.abs(dy) < 2) {
          // Only one component is zero here, so the divisor is never zero: a small non-zero step
          // is widened to ±2 with its sign kept, e.g. dy = -1 gives 2 / (1 / -1) = -2.
          dy = 2 / (Math.abs(dy) / dy);
      }
      if (dy == 0 && Math.abs(dx) < 2) {
          dx = 2 / (Math.abs(dx) / dx);
      }
      // eventWrite and eventRead only ever grow; their difference is the number of slots in use, and
      // the 129th live event is dropped.
      if (eventWrite >= eventRead + 128) {
          return;
      }
      int slot = eventOrder[(eventWrite++) & 127];
      int[] ev = actors[slot];
      ev[0] = kind;
      ev[1] = variant;
      ev[2] = x;
      ev[3] = y;
      ev[4] = dx;
      ev[5] = dy;
      // Enemy shots of kinds 2 and 12 ignore the frame argument and draw frame 104 plus the
      // variant.
      if (kind == 2 || kind == 12) {
          ev[6] = 104 + ev[1];
      } else {
          ev[6] = frame;
      }
      ev[7] = altFrame;
      // The age starts at the variant, so a variant other than 0 shifts the timing of kinds that
      // count their age.
      ev[8] = variant;
      ev[9] = mode;
   }

    // Releases a slot from the event queue back into the pool.
   private static void recycleEventSlot(int slot)
   {
      // Clearing the kind makes updateActors skip the slot from the next frame; nothing else in
      // the row is reset, so queueEvent writes every field again on reuse.
      actors[slot][0] = 0;
      eventOrder[(eventRead++) & 127] = (byte) slot;
   }
   private static void recycleCommandSlot(int slot)
   {
      commandQueue[slot][0] = 0;
      commandOrder[(commandHead++) & 63] = (byte) slot;
   }
   /**
    * Quarter-wave lookup: the 256 table entries are read as unsigned 16-bit values, and index 256,
    * a full quarter turn, returns 65536, which is 1.0 in 16.16 fixed point.
    */
   private static int sineSample(int angle)
   {
      if (angle < 256) {
          return sineTable[angle] & 0xFFFF;
      }
      return 65536;
   }

    // Computes sine for fixed-point math using the lookup table.
   private static int computeSine(int angle)
   {
      // A turn is 1024 steps, and masking wraps any int, so -1 acts as 1023. The two high bits
      // pick the quarter and the rest mirror into the table: 300 reads entry 212, and 768 gives
      // -65536.
      angle &= 1023;
      switch (angle & 768)
      {
      case 0:
         return sineSample(angle);
      case 256:
         return sineSample(512 - angle);
      case 512:
         return -sineSample(angle - 512);
      case 768:
         return -sineSample(1024 - angle);
      }
      return 0;
   }

    // Projects fixed-point cosine via the sine table.
   private static int computeCosine(int angle)
   {
      // Cosine is the sine a quarter turn, 256 steps, further on.
      return computeSine(angle + 256);
   }

    // Picks a platform mode and wires up the rendering components.
   public SerenityApp()
   {
      // Picks mode from the prefix of the platform name, with 1 making runStartup prefetch each
      // music player. It then builds the game thread, the renderer and the key canvas, and shows
      // the canvas. The renderer must exist first because the canvas is given it; the thread is
      // started later by startApp.
      super();
      String platform = System.getProperty("microedition.platform");
      // A device may leave the platform property unset; it then gets the plain mode.
      if (platform == null)
      {
         platform = "";
      }
      if (platform.startsWith("Nokia36"))
      {
         mode = 1;

      }
      else if (platform.startsWith("Nokia66"))
      {
         mode = 0;
      }
      else if (platform.startsWith("NokiaN"))
      {
         mode = 2;
      }
      else if (platform.startsWith("Nokia76")) {
         mode = 1;
      }
      else
      {
         mode = 0;
      }
      gameThread = new Thread(this);
      renderer = new TileMapView(this);
      canvas = new KeyInputCanvas(this, renderer);
      Display.getDisplay(this).setCurrent(canvas);

   } // public SerenityApp()
     // Reads shared assets into memory.
   private void loadResources()
   {
      // Reads "/spr" as 192 sprite records; each entry is sized for its pixel data plus 60 bytes,
      // and all bytes after the first two come straight from the stream. The array has room for
      // 194 entries so runStartup can add entries 192 and 193. "/pal" then gives eight blocks of
      // 780 bytes. A failure prints its trace and leaves the later entries unset.
      try
      {
         DataInputStream dataInput = new DataInputStream(this.getClass().getResourceAsStream("/spr"));
         // Each sprite starts with its two dimension bytes.
         renderer.spriteHeaders = new byte[194][];
         int col;
         for (col = 0; col < 192; col++)
         {
            int bytesPerRow = dataInput.readUnsignedByte();
            int numRows = dataInput.readUnsignedByte();
            renderer.spriteHeaders[col] = new byte[(bytesPerRow * numRows) + 60];
            renderer.spriteHeaders[col][0] = (byte) bytesPerRow;
            renderer.spriteHeaders[col][1] = (byte) numRows;
            dataInput.readFully(renderer.spriteHeaders[col], 2, (bytesPerRow * numRows) + 58);
         } // for (col = 0; col < 192; col++)
         dataInput.close();
         dataInput = new DataInputStream(this.getClass().getResourceAsStream("/pal"));
         renderer.paletteData = new byte[8][];
         for (col = 0; col < 8; col++)
         {
            renderer.paletteData[col] = readBytes(dataInput, 780);
         } // for (col = 0; col < 8; col++)
         dataInput.close();
      }
      catch (Exception localException)
      {
         localException.printStackTrace();
      } // catch (Exception localException)
   } // private void loadResources()

   /**
    * A single player row of 14 ints: [4] health and [5] lives, with the rest left at zero until
    * resetPlayers places it.
    */
   private void initPlayers()
   {
      playerData = new int[1][14];
      for (int i = 0; i < playerData.length; i++)
      {
         playerData[i][5] = 3;
         playerData[i][4] = 100;
      }
   }

    // Puts every player row back at the spawn point, optionally centred on screen.
   private void resetPlayers(boolean centered)
   {
      // [0] and [1] take the spawn point, and [2] and [3] an offset that is added to it wherever
      // the player's position is used. [11] is a set of bits, where 8 marks a pending hit and 128
      // a pause request; it starts at 16.
      for (int i = 0; i < playerData.length; i++)
      {
         int[] player = playerData[i];
         player[0] = spawnX;
         player[1] = spawnY;
         if (centered)
         {
            // Pixel centre minus half the player, e.g. 22 tiles give 88 - 13 = 75; y sits at three
            // quarters of the height, e.g. 26 tiles give 156 - 15 = 141.
            player[2] = tilesWide * 8 / 2 - entityWidth / 2;
            player[3] = tilesHigh * 8 * 3 / 4 - entityHeight / 2;
         }
         else
         {
            player[2] = 0;
            player[3] = 0;
         }
         player[6] = 0;
         player[7] = 0;
         player[9] = 0;
         player[10] = 0;
         player[13] = 0;
         player[11] = 16;
      }
   }

   private static byte[] readBytes(DataInputStream dataInput, int length) throws IOException
   {
      byte[] data = new byte[length];
      dataInput.readFully(data);
      return data;
   }

   /**
    * Reads length big-endian shorts in order; a stream that ends early makes readShort throw
    * EOFException.
    */
   private static short[] readShorts(DataInputStream dataInput, int length) throws IOException
   {
      short[] data = new short[length];
      for (int i = 0; i < length; i++)
      {
         data[i] = dataInput.readShort();
      }
      return data;
   }

    // Returns null when the resource cannot be read.
   private short[] loadShortTable(String name, int length)
   {
      short[] table = null;
      try
      {
         DataInputStream dataInput = new DataInputStream(this.getClass().getResourceAsStream(name));
         table = readShorts(dataInput, length);
         dataInput.close();
      }
      catch (IOException e)
      {
      }
      return table;
   }

    // Starts the game thread on first activation.
   public void startApp() throws MIDletStateChangeException
   {

      // A second startApp, after a pause, must not start the thread again, which Thread.start
      // would refuse with an exception.
      if (!inGame)
      {

         gameThread.start();
      }
      inGame = true;
   } // public void startApp() throws MIDletStateChangeException{

    // Persists settings and shuts down the MIDlet.
   public void destroyApp(boolean flag)
   {
      // Saves settings and scores before telling the platform the MIDlet is done; state 8 calls
      // this from gameLoop and then stops the loop.
      persistScores(0);
      notifyDestroyed();
   } // public void destroyApp(boolean flag){

    // Pause handler required by the lifecycle but unused.
   public void pauseApp()
   {
   }
   /**
    * Packs the held keys into bits: 1 up, 2 down, 4 left, 8 right, 16 OK, 32 back, so up and right
    * together give 9. During the fly-out in play the keys are cleared first, so movement input is
    * ignored while the player leaves.
    */
   private int buildInputMask()
   {
      if (airborne && gameState == 30) {
          canvas.clearKeys();
      }
      return (isUpHeld() ? 1 : 0) | (isDownHeld() ? 2 : 0) | (isLeftHeld() ? 4 : 0) | (isRightHeld() ? 8 : 0) | (isOkHeld() ? 16 : 0) | (isCancelHeld() ? 32 : 0);
   }

   public boolean isCancelHeld()
   {
      return canvas.keyStates[KeyInputCanvas.softKeySlot];
   }
   /**
    * Each rotation maps the four direction slots a quarter turn: in rotation 1 the slot that means
    * left in rotation 0 is read as up, and in rotation 2 the slot that means right is read as up.
    */
   public boolean isUpHeld()
   {
      switch (screenRotation)
      {
      case 1:
         return this.canvas.keyStates[2];
      case 2:
         return this.canvas.keyStates[5];
      }

      return this.canvas.keyStates[1];
   }
   public boolean isRightHeld()
   {
      switch (screenRotation)
      {
      case 1:
         return this.canvas.keyStates[1];
      case 2:
         return this.canvas.keyStates[6];
      }

      return this.canvas.keyStates[5];
   }
   public boolean isDownHeld()
   {
      switch (screenRotation)
      {
      case 1:
         return this.canvas.keyStates[5];
      case 2:
         return this.canvas.keyStates[2];
      }

      return this.canvas.keyStates[6];
   }
   public boolean isLeftHeld()
   {
      switch (screenRotation)
      {
      case 1:
         return this.canvas.keyStates[6];
      case 2:
         return this.canvas.keyStates[1];
      }

      return this.canvas.keyStates[2];
   }
   public boolean isOkHeld()
   {
      return canvas.keyStates[8];
   }

    // Loads initialization tables and presents the startup flow.
   private void runStartup()
   {

      // The defaults are set before persistScores(1), so a missing record leaves them in place,
      // and the tables must exist before loading because the load writes into them.
      SerenityApp.initTables();
      soundOn = 1;
      bestLevel = 0;
      autoFire = 1;
      persistScores(1);
      // manualFire follows autoFire as it stands after persistScores(1).
      if (autoFire == 1)
      {
         manualFire = 0;
      }
      else
      {
         manualFire = 1;
      }

      initPlayers();
      KeyInputCanvas.frameIndex = 0;
      int col;
      // Show the startup logo.
      try
      {
         KeyInputCanvas.backgroundImage = Image.createImage("/iglogo.png");
      } // try
      catch (Exception localException)
      {

      } // catch

      // -6 shows the logo while six music players and four font images load; the loop below then
      // repaints, without sleeping, until gameState changes.
      gameState = -6;
      canvas.repaint();
      canvas.serviceRepaints();

      players = new Player[6];

      // Each player has its own try, so a failing MIDI file leaves only its own player null and
      // the font images still load.
      for (col = 0; col < 6; col++)
      {
         try
         {
            // One player per episode, matching the index that startMusic computes as levelIndex %
            // 12 / 2.
            players[col] = Manager.createPlayer(this.getClass()
                        .getResourceAsStream(col + ".mid"),
                  "audio/midi");
            players[col].realize();
            if (mode == 1)
            {
               players[col].prefetch();
            } // if (mode == 1)
         }
         catch (Exception localException)
         {

         } // catch (Exception localException)
      }
      try
      {
         KeyInputCanvas.fontImages = new Image[4];
         for (col = 0; col < 4; col++)
         {
            KeyInputCanvas.fontImages[col] = Image.createImage(
                  "/font" + col + ".png");
         }
      }
      catch (Exception localException)
      {

      } // catch (Exception localException)

      gameState = -6;

      KeyInputCanvas.frameIndex = 0;
      while (gameState == -6)
      {
         canvas.repaint();
         canvas.serviceRepaints();
      } // while (gameState == -6)
      KeyInputCanvas.frameIndex = 0;

      try
      {
         KeyInputCanvas.backImage = Image.createImage("/arrows.png");
         KeyInputCanvas.cutsceneImage = Image.createImage("/beatthis.png");
      } // try
      catch (Exception localException)
      {
      } // catch
      canvas.offsetX = 0;
      while (gameState == -5)
      {
         canvas.repaint();
         canvas.serviceRepaints();
      }

      try
      {
         KeyInputCanvas.backgroundImage = Image.createImage("/universal.png");
      } // try
      catch (Exception localException2)
      {
      } // catch

      // cursor counts repaint passes here: states -4 and -8 each end after 51 passes unless
      // gameState changes first.
      cursor = 0;
      while (gameState == -4)
      {
         if (cursor++ > 50)
         {
            gameState = -8;
            break;
         }
         canvas.repaint();
         canvas.serviceRepaints();

      } // while (gameState == -4)
      cursor = 0;
      try
      {
         KeyInputCanvas.backgroundImage = Image.createImage("/title.png");
      }
      catch (Exception localException2)
      {
      } // catch

      while (gameState == -8)
      {
         if (cursor++ > 50)
         {
            gameState = -3;

            break;
         }
         canvas.repaint();
         canvas.serviceRepaints();
      } // while (gameState == -8)

      canvas.loadStringTable(canvas.languageNames[0]);
      // Up and down move over six entries with wrap-around, and OK leaves; the string table loaded
      // is languageNames[0] whichever entry is chosen.
      while (gameState == -2)
      {
         if (isUpHeld())
         {
            if (cursor > 0)
            {
               cursor--;
            }
            else
            {
               cursor = 5;
            } // else
            canvas.clearKeys();
         }
         if (isDownHeld())
         {
            cursor++;
            cursor = cursor % 6;
            canvas.clearKeys();
         }
         if (isOkHeld())
         {
            highScore = 0;
            canvas.loadStringTable(canvas.languageNames[0]);
            gameState = -3;
            canvas.clearKeys();
            break;
         } // if (isOkHeld())
         canvas.repaint();
         canvas.serviceRepaints();
      } // while (gameState == -2)
      gameState = -3;
      cursor = 0;
      Counters.count = 0;
      Counters.total = 0;
      fadeTarget = 0;
      KeyInputCanvas.frameIndex = 0;
      // From here cursor counts the cached sprites, and the canvas is repainted every third one.
      loadResources();
      renderer.allocateCaches();

      // Lookup tables backing the on-screen visuals.

      pieceShapes = new short[]
      { 22, 24, 37, 29, 44 };
      comboFrames = new short[][]
      {
        { 85, 86 },
        { 87, 88 },
        { 85, 86 },
         { 85, 86 },
      };
      // 256 quarter-wave entries for computeSine.
      sineTable = loadShortTable("/sin", 256);
      try
      {
         renderer.tileImage = Image.createImage("/til.png");
      }
      catch (Exception e)
      {

      } // catch (Exception e)

      cursor = 0;
      // Each sprite is cached with the palette of the group it belongs to.
      for(col = 0; col < 192; col++) {
            int x1 = 0;

            if(col < 22) {
               x1 = 0;
            }
            else if(col - 22 < 34) {
               x1 = 1;
            }
               else if(col - 22 - 34 < 29) {
                  x1 = 2;
               }
               else if(col - 22 - 34 - 29 < 48) {
                  x1 = 3;
               }
               else if(col - 22 - 34 - 29 - 48 < 41) {
                  x1 = 4;
               }
               else if(col - 22 - 34 - 29 - 48 - 41 < 1) {
                  x1 = 5;
               }
               else if(col - 22 - 34 - 29 - 48 - 41 - 1 < 17) {
                  x1 = 6;
               }

            renderer.buildCachedImage(col, x1);
            if(col % 3 == 0) {
               canvas.repaint();
               canvas.serviceRepaints();
            } // if (col % 3 == 0)

            cursor++;
         } // for (col = 0; col < 192; col++)



           // Frames 192 and 193, drawn together for the boss in playFrame, come from separate
           // images in group 6, with headers set by hand: width, height, and the anchor's x and y
           // in the layout overlaps reads.
           try{
           renderer.cachedImages[6][192]=Image.createImage("/par.png");
           renderer.spriteHeaders[192]=new byte[5];
           renderer.spriteHeaders[192][0]=44;
           renderer.spriteHeaders[192][1]=40;
           renderer.spriteHeaders[192][2]=0;
           renderer.spriteHeaders[192][3]=20;
           renderer.cachedImages[6][193]=Image.createImage("/par1.png");
           renderer.spriteHeaders[193]=new byte[5];
           renderer.spriteHeaders[193][0]=37;
           renderer.spriteHeaders[193][1]=25;
           renderer.spriteHeaders[193][2]=18;
           renderer.spriteHeaders[193][3]=13;
           } catch(Exception e1){System.out.println(e1);}


      configureView();
      KeyInputCanvas.backgroundImage = null;
      KeyInputCanvas.iconImages = new Image[2];

      try
      {
         for (col = 0; col < 2; col++)
         {
            KeyInputCanvas.iconImages[col] = Image.createImage("/buy" + col + ".png");

         } // for (col = 0; col < 1+1; col++)
      }

      catch (Exception e)
      {
      } // catch (Exception e)
      canvas.dirty = true;

      // Startup ends on the main menu state, but gameLoop then enters state 9, the sound question,
      // first.
      gameState = 0;

      cursor = 0;
   } // private void runStartup()
   public void run()
   {
      gameLoop();
   }

    // Sizes the view in tiles for the layout in screenRotation and configures the renderer.
   private void configureView()
   {
      // A 176 by 208 canvas gives 22 by 26 tiles in rotation 0 and 26 by 22 in rotations 1 and 2;
      // any other rotation keeps the old counts.
      switch(screenRotation)
      {
         default:
            break;

         case 0:
            tilesWide = KeyInputCanvas.canvasWidth >> 3;
            tilesHigh = KeyInputCanvas.canvasHeight >> 3;
            break;
         case 1:
         case 2:
            tilesWide = KeyInputCanvas.canvasHeight >> 3;
            tilesHigh = KeyInputCanvas.canvasWidth >> 3;
            break;
      } // switch(screenRotation)
      renderer.configure(tilesWide, tilesHigh, screenRotation);
   }

    // Runs the startup, then the menus and the game, one frame per tickDelay ms while running.
   private void gameLoop()
   {
      runStartup();
      running = true;
      // The splash used levelIndex for x positions; the menus paint over level 0's map.
      levelIndex = 0;
      loadLevel();
      renderer.scrollTo(0, 0);
      enterState(9);
      while (running)
      {
         // Each case reads input for one state and moves on with enterState, which sets the cursor
         // back to 0 and clears the keys; play runs in state 30 only, and every pass ends with a
         // repaint and a sleep.
         switch (gameState)
         {
         case 0:
            moveCursor(0, 6);
            if (okPressed())
            {
               canvas.scrollY = 0;
               // Entries 0 to 5 lead to states 10, 4, 2, 3, 5 and 8; canvas.scrollY is reset so
               // the text screens open at the top.
               enterState(new int[] { 10, 4, 2, 3, 5, 8 }[cursor]);
            }
            break;
         case 10:
            moveCursor(0, 3);
            if (okPressed())
            {
               enterState(new int[] { 1, 11, 0 }[cursor]);
            }
            else if (backPressed())
            {
               enterState(0);
            }
            break;
         case 1:
            moveCursor(0, 3);
            if (okPressed())
            {
               if (cursor == 2)
               {
                  enterState(10);
               }
               else
               {
                  // Cursor 0 is normal play and 1 is arcade. With progress saved, state 6 asks
                  // whether to start over; cursor is set after enterState, which would otherwise
                  // reset it, so the question opens on entry 1.
                  arcadeMode = cursor == 1;
                  if (bestLevel > 0)
                  {
                     enterState(6);
                     cursor = 1;
                  }
                  else
                  {
                     newGame(0);
                  }
               }
            }
            else if (backPressed())
            {
               enterState(10);
            }
            break;
         case 6:
            moveCursor(1, 2);
            if (okPressed())
            {
               if (cursor == 1)
               {
                  // Starting over wipes the saved progress before the new game begins.
                  bestLevel = 0;
                  persistScores(0);
                  newGame(0);
               }
               else
               {
                  enterState(1);
               }
            }
            else if (backPressed())
            {
               enterState(1);
            }
            break;
         case 11:
            moveCursor(0, 7);
            if (okPressed())
            {
               if (cursor == 6)
               {
                  enterState(10);
               }
               else if (cursor <= bestLevel)
               {
                  newGame(cursor * 2);
               }
            }
            else if (backPressed())
            {
               enterState(10);
            }
            break;
         case 4:
            moveCursor(0, 4);
            if (okPressed())
            {
               if (cursor == 0)
               {
                  soundOn = 1 - soundOn;
               }
               else if (cursor == 1)
               {
                  cycleAutoFire();
               }
               else if (cursor == 2)
               {
                  // The screen choice is drawn only while the canvas is not dirty.
                  canvas.dirty = false;
                  enterState(12);
                  // Set after enterState so the screen list opens on the current rotation.
                  cursor = screenRotation;
               }
               else
               {
                  enterState(7);
                  cursor = 1;
               }
            }
            else if (backPressed())
            {
               persistScores(0);
               enterState(0);
            }
            break;
         case 12:
            moveCursor(0, 3);
            boolean chosen = okPressed();
            if (chosen)
            {
               screenRotation = cursor;
               configureView();
               // The current offset is applied again after the view is resized.
               renderer.scrollTo(renderer.offsetX, renderer.offsetY);
            }
            if (chosen || backPressed())
            {
               canvas.dirty = true;
               enterState(4);
            }
            break;
         case 7:
            moveCursor(1, 2);
            if (okPressed())
            {
               if (cursor == 1)
               {
                  // Restores the default table and saves it at once.
                  initTables();
                  persistScores(0);
               }
               enterState(4);
            }
            else if (backPressed())
            {
               enterState(4);
            }
            break;
         case 8:
            moveCursor(0, 2);
            if (okPressed())
            {
               if (cursor == 0)
               {
                  destroyApp(true);
                  running = false;
               }
               else
               {
                  enterState(0);
               }
            }
            else if (backPressed())
            {
               enterState(0);
            }
            break;
         case 9:
            moveCursor(0, 2);
            if (okPressed())
            {
               // Entry 0 means sound on.
               soundOn = cursor == 0 ? 1 : 0;
               enterState(0);
            }
            break;
         case 2:
         case 5:
            scrollText();
            if (okPressed() || backPressed())
            {
               enterState(0);
            }
            break;
         case 3:
            // Without a pending entry the table is only shown.
            if (highScoreRank == -1)
            {
               if (okPressed() || backPressed())
               {
                  enterState(0);
               }
               break;
            }
            // Name entry: up and down change the letter at cursor, OK moves to the next one.
            char[] name = highScoreNames[highScoreRank].toCharArray();
            if (isUpHeld())
            {
               // Letters wrap around: up from 'Z' gives 'A', and down from 'A' gives 'Z'.
               name[cursor] = name[cursor] < 'Z' ? (char) (name[cursor] + 1) : 'A';
               canvas.clearKeys();
            }
            if (isDownHeld())
            {
               name[cursor] = name[cursor] > 'A' ? (char) (name[cursor] - 1) : 'Z';
               canvas.clearKeys();
            }
            highScoreNames[highScoreRank] = new String(name);
            // okPressed is tested first, so cursor only moves on OK; the fourth OK ends name entry
            // and saves.
            if (okPressed() && ++cursor > 3)
            {
               highScoreRank = -1;
               cursor = 0;
               persistScores(0);
            }
            break;
         case 39:
            if (okPressed())
            {
               // After the last maze, level 11, levelIndex is 12, and the episode screen leads to
               // endGame instead of another level.
               if (levelIndex > 11)
               {
                  endGame();
               }
               else
               {
                  startLevel();
               }
            }
            break;
         case 36:
            // cursor counts frames on the briefing screen.
            cursor++;
            scrollText();
            if (okPressed())
            {
               startPlay();
            }
            break;
         case 30:
            playFrame();
            break;
         case 31:
            moveCursor(0, 4);
            if (okPressed())
            {
               if (cursor == 0)
               {
                  // The clock stood still while paused.
                  deadline += System.currentTimeMillis() - elapsedTime;
                  gameState = 30;
                  startMusic();
               }
               else if (cursor == 1)
               {
                  cycleAutoFire();
               }
               else if (cursor == 2)
               {
                  soundOn = 1 - soundOn;
               }
               else
               {
                  enterState(37);
               }
            }
            break;
         case 37:
            moveCursor(0, 2);
            if (okPressed())
            {
               if (cursor == 0)
               {
                  renderer.clearSprites();
                  enterState(0);
               }
               else
               {
                  enterState(31);
               }
            }
            break;
         case 41:
            cursor++;
            if (okPressed())
            {
               gameState = 30;
            }
            break;
         case 34:
            // Time up or caught: after 40 frames a try is used up.
            if (++cursor > 40)
            {
               // Each retry restores the stats from the last completed level, reloads the level
               // and starts the clock again; the last try fades to game over.
               if (--tries > 0)
               {
                  restoreState();
                  loadLevel();
                  centreCamera();
                  startPlay();
               }
               else
               {
                  fadeTo(40);
               }
            }
            break;
         case 33:
            if (cursor < 25)
            {
               cursor++;
               break;
            }
            // The summary counts the whole seconds left.
            deadline = mazeLevel ? Math.max(0L, (deadline - System.currentTimeMillis()) / 1000L) : 0L;
            // Only a completed level (32) snapshots its stats, before updateScore adds to them.
            if (fadeTarget == 32)
            {
               saveState();
            }
            updateScore(fadeTarget == 32);
            enterState(fadeTarget);
            break;
         case 32:
            if (okPressed())
            {
               // An even level is the shooting half of an episode and is followed by the shop;
               // completing an odd level records the episode and goes on to the next one, so
               // finishing level 3 records 2 episodes.
               if (levelIndex % 2 == 0)
               {
                  enterState(35);
                  shopChoice = 0;
               }
               else
               {
                  bestLevel = Math.max(bestLevel, (levelIndex + 1) / 2);
                  persistScores(0);
                  levelIndex++;
                  startEpisode();
               }
            }
            break;
         case 40:
            if (okPressed())
            {
               endGame();
            }
            break;
         case 35:
            shopFrame();
            break;
         }
         canvas.repaint();
         canvas.serviceRepaints();
         try
         {
            Thread.sleep(tickDelay);
         }
         catch (InterruptedException e)
         {
         }
      }
   }

    // Enters a state with its cursor on the first entry.
   private void enterState(int state)
   {
      gameState = state;
      cursor = 0;
      canvas.clearKeys();
   }

    // Up and down move cursor over count entries from first, wrapping at both ends.
   private void moveCursor(int first, int count)
   {
      // With first 1 and count 2 the entries are 1 and 2, and up from 1 goes to 2.
      if (isUpHeld())
      {
         cursor = cursor > first ? cursor - 1 : first + count - 1;
         canvas.clearKeys();
      }
      if (isDownHeld())
      {
         cursor = cursor < first + count - 1 ? cursor + 1 : first;
         canvas.clearKeys();
      }
   }

   private boolean okPressed()
   {
      // Reading OK clears all keys, so one press is seen only once.
      if (isOkHeld())
      {
         canvas.clearKeys();
         return true;
      }
      return false;
   }

    // clearKeys never resets the soft key's slot, so it is cleared here once read.
   private boolean backPressed()
   {
      boolean held = isCancelHeld();
      canvas.keyStates[KeyInputCanvas.softKeySlot] = false;
      return held;
   }

    // Up and down scroll the wrapped text.
   private void scrollText()
   {
      if (isUpHeld())
      {
         canvas.scrollY--;
         canvas.clearKeys();
      }
      if (isDownHeld())
      {
         canvas.scrollY++;
         canvas.clearKeys();
      }
   }

    // Auto-fire: 0 off, 1 on, 2 toggled by key 5; manualFire follows it as at startup.
   private void cycleAutoFire()
   {
      autoFire = (autoFire + 1) % 3;
      manualFire = autoFire == 1 ? 0 : 1;
   }

   private void newGame(int level)
   {
      // resetLevel runs with the new index, since resetSession inside it tests its parity; setting
      // loadedLevel to -1 forces the map to be read again.
      levelIndex = level;
      resetLevel();
      loadedLevel = -1;
      startEpisode();
   }

    // Each episode opens with its cutscene, which paint runs.
   private void startEpisode()
   {
      try
      {
         // The image is chosen by episode, so levelIndex 4 loads "/cut02.png"; on failure the
         // previous image stays.
         KeyInputCanvas.cutsceneImage = Image.createImage("/cut0" + levelIndex / 2 + ".png");
      }
      catch (Exception e)
      {
      }
      cutsceneClosing = false;
      enterState(39);
   }

   private void startLevel()
   {
      // resetSession must run before loadLevel, because readMapLayer and readLevelData test
      // levelBonus, which resetSession clears on even levels.
      resetSession();
      loadLevel();
      bossAlertShown = false;
      // The camera can only be centred after loadLevel has placed the player.
      centreCamera();
      canvas.scrollY = 0;
      enterState(36);
   }

    // Play starts with a damage lock, the maze's clock and the episode's music.
   private void startPlay()
   {
      gameState = 30;
      damageLock = 40;
      if (levelIndex % 2 == 1)
      {
         // Only mazes get a clock: level 3 gets 90 seconds from now.
         deadline = System.currentTimeMillis() + getTimeLimit(levelIndex) * 1000;
      }
      startMusic();
   }

    // Puts the view on the player, less half a screen.
   private void centreCamera()
   {
      // tilesWide * 4 is half the view's width in pixels.
      renderer.scrollTo(playerData[0][0] + playerData[0][2] - tilesWide * 4, playerData[0][1] + playerData[0][3] - tilesHigh * 4);
   }

    // Stops the music and fades out towards the summary in state.
   private void fadeTo(int state)
   {
      stopMusic();
      airborne = false;
      fadeTarget = state;
      enterState(33);
   }

    // Ends a game: a ranking score gets a name, then the high score table shows.
   private void endGame()
   {
      stopMusic();
      renderer.clearSprites();
      // totalScore is the value persistScores saves.
      totalScore = score;
      highScoreRank = -1;
      // insertScore has already moved the lower rows down, so only the chosen row needs writing.
      if (insertScore() == 1)
      {
         highScores[highScoreRank] = score;
         highScoreNames[highScoreRank] = "AAAA";
      }
      enterState(3);
   }

   private void startMusic()
   {
      try
      {
         if (soundOn != 0)
         {
            // Track by episode: level 7 plays player 3 and level 13 plays player 0; a player that
            // failed to load is caught here and skipped.
            players[levelIndex % 12 / 2].start();
         }
      }
      catch (Exception e)
      {
      }
   }

    // As hideNotify does, whenever play leaves states 30 and 41.
   private void stopMusic()
   {
      try
      {
         players[levelIndex % 12 / 2].stop();
      }
      catch (Exception e)
      {
      }
   }

    // The event kind each entity type fires at the player, by type; 0 fires nothing.
   private static final byte[] fireKinds = { 2, 8, 8, 8, 2, 6, 9, 10, 7, 12, 0, 2, 0, 0, 0, 0, 0, 11, 9, 0, 0, 12 };

    // One frame of play in state 30.
   private void playFrame()
   {
      // The frame runs in a fixed order: input and movement, the player sprite, firing and heat,
      // every entity, then actors, commands and hazards, then scrolling, HUD and timers, and last
      // the end-of-level checks. Sprites are queued afresh after this clear.
      renderer.clearSprites();
      int[] player = playerData[0];
      int mask = buildInputMask();
      // px and py are the player's map position, the spawn point plus the offset.
      int px = player[0] + player[2];
      int py = player[1] + player[3];
      if (airborne)
      {
         // Flying out through the exit.
         player[1] -= 4;
         if (--waitTicks <= 0)
         {
            fadeTo(32);
         }
      }
      else
      {
         // Each held direction moves 2 pixels, and opposite keys cancel out.
         int dx = ((mask & 8) != 0 ? 2 : 0) - ((mask & 4) != 0 ? 2 : 0);
         int dy = ((mask & 2) != 0 ? 2 : 0) - ((mask & 1) != 0 ? 2 : 0);
         // The step must stay inside the map; in a maze it must also avoid wall tiles and the
         // boxes of blocking entities, tested with frame 1's box on both sides.
         boolean free = px + dx >= 0 && px + dx < renderer.mapPixelWidth && py + dy >= 0 && py + dy < renderer.mapPixelHeight;
         if (mazeLevel && free)
         {
            free = tileBlocked(px + dx, py + dy) == 0;
            for (int j = 0; free && j < entities.length; j++)
            {
               free = !isBlocking(j) || !overlaps(px + dx, py + dy, 1, 0, entities[j][1], entities[j][2], 1, 0);
            }
         }
         if ((dx != 0 || dy != 0) && free)
         {
            player[0] += dx;
            player[1] += dy;
            px += dx;
            py += dy;
            // 16 steps a turn: 0 up, 4 right, 8 down, 12 left.
            updateCamera(dy < 0 ? (16 + dx) % 16 : dy > 0 ? 8 - dx : dx > 0 ? 4 : 12, 1);
         }
         // The exit is reached at or above exitY with x from exitX to exitX + exitWidth inclusive;
         // the fly-out then runs for waitTicks frames before fading to state 32.
         if (py <= exitY && px >= exitX && px <= exitX + exitWidth)
         {
            airborne = true;
         }
      }
      // During damageLock the player shows only on even counts, so it blinks.
      if (damageLock == 0 || damageLock % 2 == 0)
      {
         renderer.queueSprite(px, py, 0, 0, 0);
      }
      boolean firing = false;
      // Fires while OK is held or auto-fire is on, but never in a maze or during the fly-out.
      if (!mazeLevel && !airborne && (isOkHeld() || manualFire == 0))
      {
         // In arcade mode a hot gun shows message 73 instead of firing, and heat only falls while
         // not firing.
         if (arcadeMode && heat >= 100)
         {
            KeyInputCanvas.messageId = 73;
            KeyInputCanvas.messageTimer = 0;
         }
         else
         {
            firing = true;
            // One shot every 6 frames while firing; the count pauses when firing stops, so a burst
            // resumes where it left off.
            if (--fireCooldown <= 0)
            {
               fireCooldown = 6;
               recordShot(px, py - 8);
               // Power above 3 still counts as 3 for the weapon and the shot frames.
               int m = Math.min(power, 3);
               // shotCount already includes this shot: with power, shots 4, 12 and 20 go out as
               // homing shots to the left and shots 8 and 16 to the right, while the rest are
               // plain shots carrying weapon m.
               if (power > 0 && shotCount % 4 == 0)
               {
                  queueEvent(5, 0, px, py - 8, shotCount % 8 == 0 ? 8 : -8, -6, 0, 0, -2);
               }
               else
               {
                  queueEvent(1, 0, px, py - 8, 0, -6, comboFrames[m][0], comboFrames[m][1], m);
               }
            }
         }
      }
      if (!firing && heat > 0)
      {
         heat--;
      }
      for (int j = 0; j < entities.length; j++)
      {
         int[] e = entities[j];
         int sx = e[1] - renderer.offsetX;
         int sy = e[2] - renderer.offsetY;
         boolean onScreen = sx >= 0 && sx <= tilesWide * 8 && sy >= 0 && sy <= tilesHigh * 8;
         // A destroyed entity is settled once: type 12 drops out of isActive, so later frames skip
         // it. Each kill scores by class, and classes 1 and up also give a coin.
         if (isActive(j) && e[10] == 1)
         {
            enqueueCommand(8, e[1], e[2], 0);
            addScore(e[8]);
            if (e[8] >= 1)
            {
               coins++;
            }
            kills++;
            e[0] = 0x0c;
         }
         // Hidden pickups, type 13 with [3] 0, count as not live.
         boolean live = isActive(j) && e[10] < 1 && !(e[0] == 13 && e[3] == 0);
         // In the mazes the guards watch off screen too.
         if (live && (onScreen || mazeLevel))
         {
            switch (e[0])
            {
            case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8: case 0x12:
               // Crosses the screen from side e[4]: 0 left, 1 right.
               e[1] += e[4] == 0 ? 1 : -1;
               break;
            case 9:
               // Comes in from its edge to e[4] and stays.
               e[1] += e[1] < e[4] ? 1 : e[1] > e[4] ? -1 : 0;
               break;
            case 0x15:
               // Bounces between the view's sides at the speed set in readLevelData.
               e[1] += e[4];
               if (e[1] < 0 || e[1] > tilesWide * 8)
               {
                  e[4] = -e[4];
               }
               break;
            case 13:
            case 14:
               // Shows once on screen; one hit gives a coin and it goes.
               if (e[10] == e[11])
               {
                  // While [10] still equals the starting value in [11], the pickup is unhit and
                  // shown.
                  e[3] = 1;
               }
               else if (e[3] == 1)
               {
                  coins++;
                  e[3] = 0;
                  e[0] = 13;
               }
               break;
            case 0x11:
               // The boss is destroyed only when all eight hatches have reached 1.
               if (e[12] >= 1 && e[13] >= 1 && e[14] >= 1 && e[15] >= 1 && e[16] >= 1 && e[17] >= 1 && e[18] >= 1 && e[19] >= 1)
               {
                  e[10] = 1;
               }
               // The alert shows on the first frame the boss is live and in range. enterState(41)
               // only changes gameState, so the rest of this frame still runs and the end checks
               // return early.
               if (!bossAlertShown)
               {
                  bossAlertShown = true;
                  bossIndex = j;
                  KeyInputCanvas.messageId = Math.min(levelIndex / 2, 4);
                  enterState(41);
               }
               break;
            case 15:
            case 16:
               // A guard's sight line stops at walls and catches the player it reaches.
               int tx = px;
               int ty = py;
               if (e[0] == 16)
               {
                  e[3] += e[5];
                  // Type 16 sweeps: [3] turns by [5] each frame, and the line's tip sits 64 pixels
                  // out, so angle 256 puts the tip 64 pixels below the guard.
                  tx = e[1] + (64 * computeCosine(e[3]) >> 16);
                  ty = e[2] + (64 * computeSine(e[3]) >> 16);
               }
               // Type 15 looks only when the player is within 64 pixels on both axes, and aims
               // straight at the player.
               if (e[0] == 16 || Math.abs(px - e[1]) < 64 && Math.abs(py - e[2]) < 64)
               {
                  // walkPath stops at the first wall or at the player and zeroes health on a
                  // catch; the line is drawn to where it stopped.
                  walkPath(e[1], e[2], tx, ty);
                  renderer.queueLine(e[1], e[2], counters.count, counters.total);
               }
               break;
            }
            // Types past the end of the table fire nothing.
            int kind = e[0] < fireKinds.length ? fireKinds[e[0]] : 0;
            if (kind != 0)
            {
               // Aimed at the player with a step of about 3 px.
               int d = Math.max(1, Math.max(Math.abs(px - e[1]), Math.abs(py - e[2])));
               queueEvent(kind, 0, e[1], e[2], (px - e[1]) * 3 / d, (py - e[2]) * 3 / d, 0, 0, 0);
            }
         }
         // Contact uses frame 1's box on both sides; hurtPlayer sets the hit bit only once, and
         // the lock follows at the end of the frame.
         if (live && damageLock == 0 && overlaps(px, py, 1, 0, e[1], e[2], 1, 0))
         {
            hurtPlayer();
         }
         // Entities are drawn within 40 pixels of the view, and pickups only once they have been
         // shown.
         if (sx > -40 && sx < tilesWide * 8 + 40 && sy > -40 && sy < tilesHigh * 8 + 40 && (e[0] != 13 && e[0] != 14 || e[3] == 1))
         {
            // The boss is drawn as two images offset from its position, frames 192 and 193.
            if (e[0] == 0x11)
            {
               renderer.queueSprite(e[1] + 11, e[2] + 10, 192, 6, 0);
               renderer.queueSprite(e[1] + 33, e[2] + 20, 193, 6, 0);
            }
            else
            {
               // Types 1 to 8 and 0x12 are drawn by class through pieceShapes, so [8] must be 0 to
               // 4; other types use frame 26 plus type % 12.
               renderer.queueSprite(e[1], e[2], e[0] >= 1 && e[0] <= 8 || e[0] == 0x12 ? pieceShapes[e[8]] : 26 + e[0] % 12, 1, 0);
            }
         }
      }
      updateActors();
      // Commands show their sprite for field 3 frames (8 when 0), counted in field 4.
      for (int i = 0; i < 64; i++)
      {
         int[] c = commandQueue[i];
         if (c[0] != 0)
         {
            // Kind 8 steps through frames 182 to 185 over its 8 frames, kind 4 shows 183, and
            // other kinds show 172; kind 5 is drawn with group 4 and the rest with group 6.
            renderer.queueSprite(c[1], c[2], c[0] == 8 ? 182 + c[4] / 2 : c[0] == 4 ? 183 : 172, c[0] == 5 ? 4 : 6, 0);
            if (++c[4] >= (c[3] == 0 ? 8 : c[3]))
            {
               c[4] = 0;
               recycleCommandSlot(i);
            }
         }
      }
      if (hazards != null)
      {
         for (int i = 0; i < hazards.length; i++)
         {
            int[] h = hazards[i];
            // Hazards move 2 pixels a frame and wrap from one side of the view to the other.
            h[1] += 2 * h[0];
            if (h[1] < 0)
            {
               h[1] = tilesWide * 8;
            }
            else if (h[1] > tilesWide * 8)
            {
               h[1] = 0;
            }
            renderer.queueSprite(h[1], h[2], 80, 2, 0);
            if (damageLock == 0 && overlaps(px, py, 1, 0, h[1], h[2], 80, 0))
            {
               hurtPlayer();
            }
         }
      }
      // The camera steps gathered this frame are applied together and then cleared.
      renderer.scrollBy(renderer.offsetX + cameraX, renderer.offsetY + cameraY);
      cameraX = 0;
      cameraY = 0;
      queueHudSprites();
      if (damageLock > 0)
      {
         damageLock--;
      }
      // A hit bit set during this frame turns into 20 frames of lock; it is handled after the
      // countdown, so the lock starts at a full 20.
      if ((player[11] & 8) != 0)
      {
         player[11] &= ~8;
         damageLock = 20;
      }
      // Once started, the shield counts up and ends after 100 frames.
      if (shieldTimer > 0 && ++shieldTimer > 100)
      {
         shieldTimer = 0;
      }
      if (!arcadeMode)
      {
         // Outside arcade mode the bonus follows health, so 80 health gives 4000.
         levelBonus = player[4] * 50;
      }
      // A state change earlier in the frame, such as the end of the fly-out or the boss alert,
      // skips the checks below.
      if (gameState != 30)
      {
         return;
      }
      // A maze fails on zero health, which includes a guard's catch, or when the clock passes
      // deadline.
      if (mazeLevel && (player[4] <= 0 || System.currentTimeMillis() > deadline))
      {
         stopMusic();
         enterState(34);
      }
      else if (!mazeLevel && player[4] <= 0)
      {
         // In a shooting level zero health costs a life: health refills to 100, or 200 with
         // armour, and 40 frames of lock follow; losing the last life fades to game over.
         if (--player[5] > 0)
         {
            player[4] = hasArmour ? 200 : 100;
            damageLock = 40;
         }
         else
         {
            fadeTo(40);
         }
      }
      else if (backPressed() || (player[11] & 128) != 0)
      {
         player[11] &= ~128;
         elapsedTime = System.currentTimeMillis();
         stopMusic();
         enterState(31);
      }
   }

    // Touching an entity or a hazard costs 10 health, once until the hit bit is handled.
   private static void hurtPlayer()
   {
      if ((playerData[0][11] & 8) == 0)
      {
         playerData[0][11] |= 8;
         playerData[0][4] -= 10;
      }
   }

    // The shop between an episode's two levels: items 0..6 are bought from bonus, 7 leaves.
   private void shopFrame()
   {
      // shopChoice 0 browses eight entries, and OK on an item opens the confirmation on choice 1.
      // Left or right then swaps between 1 and 2, and OK buys on 1 or backs out on 2.
      if (shopChoice == 0)
      {
         moveCursor(0, 8);
         if (okPressed())
         {
            if (cursor == 7)
            {
               levelIndex++;
               startLevel();
            }
            else
            {
               shopChoice = 1;
            }
         }
         return;
      }
      if (isLeftHeld() || isRightHeld())
      {
         shopChoice = 3 - shopChoice;
         canvas.clearKeys();
      }
      if (okPressed())
      {
         // With too little bonus, message 74 shows and nothing is spent: a bonus of 3000 buys item
         // 1 at 2500 and leaves 500, but cannot buy item 2 at 3500.
         if (shopChoice == 1 && bonus < itemCosts[cursor])
         {
            KeyInputCanvas.messageId = 74;
            KeyInputCanvas.messageTimer = 0;
         }
         else if (shopChoice == 1)
         {
            bonus -= itemCosts[cursor];
            switch (cursor)
            {
            case 0:
               // Bombs and sweeps are capped at 2.
               bombs = Math.min(bombs + 1, 2);
               break;
            case 1:
               sweeps = Math.min(sweeps + 1, 2);
               break;
            case 2:
               coins += 3;
               break;
            case 3:
               hasShield = true;
               break;
            case 4:
               power++;
               break;
            case 5:
               hasArmour = true;
               break;
            case 6:
               // One more life.
               playerData[0][5]++;
               break;
            }
         }
         shopChoice = 0;
      }
   }
}
