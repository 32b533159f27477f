import java.util.Random;
import javax.microedition.midlet.MIDlet;

public class SerenityApp extends MIDlet implements Runnable {

	/**
	 * Collision damage applies only while this is 0.
	 */
	private static int damageLock = 0x28;
	private static int selectedIndex = -1;
	public static boolean assetsLoaded = false;
	private static long totalTimer;
	public static long elapsedTime;
	public static int[][] entities;
	public static Counters animFrame;
	public static boolean airborne = false;

	public static int tilesWide;
	public static int tilesHigh;

	public static TileMapView renderer;

	public static int[][] levelData;
	public static int[][] actors;

	/**
	 * Walks all 128 actor slots from last to first and does nothing while airborne. actor[0]
	 * selects the type; other types are left unchanged.
	 */
	private void updateActors()
	{
		if (airborne) return;

		Random rnd = new Random();

		// iterate slots:
		for (int i = 128; --i >= 0; )
		{
			// actors must hold at least 128 rows.
			int[] actor = actors[i];

			// determine type:
			switch (actor[0])
			{
				case 1:
				{
					// IF not in view range:
					int sx = actor[2] - renderer.offsetX;
					int sy = actor[3] - renderer.offsetY;
					// View size in pixels is the tile count times 8; a slot that leaves the view
					// is freed at once.
					if (sx < 0 || sx > tilesWide * 8 || sy < 0 || sy > tilesHigh * 8)
					{
						recycleEventSlot(i);
						break;
					}

					// animate splash:
					int frame = ++actor[8] / 2 % 2 == 0 ? actor[6] : actor[7];

					// find slimes:
					for (int j = entities.length; --j >= 0; )
					{
						// IF entity is inactive:
						if (!isPassable(j)) continue;

						// IF entity is not onscreen:
						sx = entities[j][1] - renderer.offsetX;
						sy = entities[j][2] - renderer.offsetY;

						if (entities[j][0] == 17)
						{
							// skip if not in view:
							if (sx < 0 || sx > tilesWide * 8 || sy < -30 || sy > tilesHigh * 8) continue;

							// skip if opened:
							if (entities[j][10] == 1) continue;

							// collide with open hatches:
							boolean[] isOpenUp = new boolean[8];
							// Hatch k counts as open while its counter at entities[j][12 + k] is
							// below 1, so type-17 rows need at least 20 fields.
							isOpenUp[0] = entities[j][12 + 0] < 1;
							isOpenUp[1] = entities[j][12 + 1] < 1;
							isOpenUp[2] = entities[j][12 + 2] < 1;
							isOpenUp[3] = entities[j][12 + 3] < 1;
							isOpenUp[4] = entities[j][12 + 4] < 1;
							isOpenUp[5] = entities[j][12 + 5] < 1;
							isOpenUp[6] = entities[j][12 + 6] < 1;
							isOpenUp[7] = entities[j][12 + 7] < 1;
							// Each pair is the hatch position relative to the entity, in the same
							// order as fields 12 to 19.
							short[][] offsets = new short[][] { { 11, 34 }, { 27, 38 }, { 38, 38 }, { 54, 34 }, { -4, -18 }, { 67, -18 }, { 19, -15 }, { 45, -15 } };

							// check for collision:
							boolean skipEntity = false;
							for (int k = 0; !skipEntity && k < 8; k++)
							{
								if (!isOpenUp[k]) continue;
								if (overlaps(offsets[k][0] + entities[j][1], offsets[k][1] + entities[j][2], 22, 0, actor[2], actor[3], 85, 0))
								{
									// surface was activated:
									entities[j][12 + k] = adjustSpeed(entities[j][12 + k], actor[9]);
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

							// skip if disappeared soap:
							if (entities[j][0] == 13 && entities[j][3] == 0) continue;

							// check collision with splash:
							if (overlaps(entities[j][1], entities[j][2], 1, 0, actor[2], actor[3], 85, 0))
							{
								// Only entities more than 20 px below the top of the view are
								// changed; the command is still sent whenever field 10 ends below
								// 1.
								if (sy > 20)
								{
									// set death:
									entities[j][10] = adjustSpeed(entities[j][10], actor[9]);
								}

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
					// The extra 1 pulls the splash down each frame: actor[5] = -3 moves it up only
					// 2.
					actor[3] += actor[5] + 1;
					// A frame of -1 switches the fourth argument to actor[8] * 2; the last
					// argument is 0 while rising and 2 otherwise.
					renderer.queueSprite(actor[2], actor[3], frame, frame != -1 ? 3 : actor[8] * 2,
							actor[5] < 0 ? 0 : 2);

					break;
				}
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
					for (int j = 0; j < levelData.length; j++)
					{
						int[] surface = levelData[j];
						int rx = actor[2] - (surface[0] + surface[2]);
						int ry = actor[3] - (surface[1] + surface[3]);

						// check collision with player:
						if (overlaps(surface[0] + surface[2], surface[1] + surface[3], 0, 0, actor[2], actor[3], 85, 0) && damageLock == 0)
						{
							// Bit 8 of surface[11] keeps later hits from subtracting again while
							// it stays set, but the slot is freed on every hit.
							if ((surface[11] & 8) == 0)
							{
								// take damage:
								surface[11] |= 8;
								surface[4] -= 5;
							}

							recycleEventSlot(i);
						}
					}

					// fly that sucker:
					int frame = actor[6];
					// For non-negative y the last argument alternates between 0 and 4 with the
					// parity of y.
					int fy = actor[3] % 2 * 4;
					renderer.queueSprite(actor[2], actor[3], frame, 3, fy);
					break;
				}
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
						// check collision with slimes:
						for (int j = entities.length; --j >= 0; )
						{
							// IF slime is inactive:
							if (!isPassable(j)) continue;

							// IF slime is not onscreen:
							sx = entities[j][1] - renderer.offsetX;
							sy = entities[j][2] - renderer.offsetY;
							if (sx < 20 || sx > tilesWide * 8 - 20 || sy < 20 || sy > tilesHigh * 8 - 20) continue;

							// skip if dying:
							if (entities[j][10] == 1) continue;

							// skip if disappeared soap:
							if (entities[j][0] == 13 && entities[j][3] == 0) continue;

							// check collision with splash:
							if (overlaps(entities[j][1], entities[j][2], 1, 0, actor[2], actor[3], 85, 0))
							{
								// set death type:
								entities[j][10] = adjustSpeed(entities[j][10], actor[9]);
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

					// check collision with slimes:
					for (int j = entities.length; --j >= 0; )
					{
						// IF slime is inactive:
						if (!isPassable(j)) continue;

						// IF slime is not onscreen:
						sx = entities[j][1] - renderer.offsetX;
						sy = entities[j][2] - renderer.offsetY;
						if (sx < 20 || sx > tilesWide * 8 - 20 || sy < 20 || sy > tilesHigh * 8 - 20) continue;

						// dying:
						if (entities[j][10] == 1) continue;

						// skip if disappeared soap:
						if (entities[j][0] == 13 && entities[j][3] == 0) continue;

						// check collision with splash:
						if (overlaps(entities[j][1], entities[j][2], 1, 0, actor[2], actor[3], 174, 0))
						{
							// The explosion hits everything within the wider radius 174 at once,
							// and no slot is freed per hit.
							entities[j][10] = 1;
						}
					}

					// exploding
					int explodeFrame = actor[8] - 20;
					// explodeFrame 0 to 5 shows frames 182 and 183; 6 to 19 scatters debris.
					if (explodeFrame < 6) renderer.queueSprite(actor[2], actor[3], 182 + explodeFrame / 3, 6, 0);
					else if (explodeFrame < 20)
					{
						for (int j = 0; j < 2; j++)
						{
							// For example, spread 2 gives distX 20 and frame 186; the four sprites
							// land on the diagonals, each with its own last argument.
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

				case 5:
				{
					// IF not in vertical view range and past the first few frames:
					int sx = actor[2] - renderer.offsetX;
					int sy = actor[3] - renderer.offsetY;
					// Only the vertical range is checked, and for the first 10 frames not at all,
					// so the arc can start off-screen.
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
						// In the arc dy runs 2, 1, 1, 0, 0, -1, -1, then 3 - actor[8] / 2 falls
						// from -1 to -4.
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

					// pick the closest slime not below the player:
					else if (actor[8] == 24)
					{
						int target = -1;
						int lowestDistance = 99999999;
						for (int j = 0; j < entities.length; j++)
						{
							// IF slime is inactive:
							if (!isPassable(j)) continue;

							// IF slime is not onscreen:
							sx = entities[j][1] - renderer.offsetX;
							sy = entities[j][2] - renderer.offsetY;
							if (sx < 20 || sx > tilesWide * 8 - 20 || sy < 20 || sy > tilesHigh * 8 - 20) continue;

							// skip if dying:
							if (entities[j][10] == 1) continue;

							// skip if disappeared soap:
							if (entities[j][0] == 13 && entities[j][3] == 0) continue;

							int entityY = sy + renderer.offsetY;
							int playerY = levelData[0][1] + levelData[0][3];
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
							actor[9] = target;
							actor[4] = -(actor[2] - entities[target][1]) / 10;
							actor[5] = -(actor[3] - entities[target][2]) / 10;
						}
						else
						{
							actor[9] = -1;
							actor[5] /= 2;
							actor[4] = 0;
						}
						// With no horizontal step, the actor is made to rise at least 2 px per
						// frame so it still leaves the screen.
						if (actor[5] > -2 && actor[4] == 0) actor[5] = -2;

						dx = actor[4];
						dy = actor[5];
					}

					// follow the target:
					else
					{
						int target = actor[9];
						// actor[9] holds the target index, with -1 meaning none; losing the target
						// or seeing it dying stops horizontal motion.
						if (target != -1 && entities[target][10] != 1)
						{
							// Adding 1 to y on alternate pairs of frames slows the climb.
							if (actor[8] / 2 % 2 == 0) actor[3]++;
						}
						else actor[4] = 0;

						dx = actor[4];
						dy = actor[5];
					}

					// A zero vertical step is replaced by 5 for movement only; in the arc this
					// happens when actor[8] is 4 or 5.
					if (dy == 0) dy = 5;

					actor[2] += dx;
					actor[3] += dy;

					// check collision with slimes:
					for (int j = 0; j < entities.length; j++)
					{
						// IF slime is inactive:
						if (!isPassable(j)) continue;

						// IF slime is not onscreen:
						sx = entities[j][1] - renderer.offsetX;
						sy = entities[j][2] - renderer.offsetY;
						if (sx < 20 || sx > tilesWide * 8 - 20 || sy < 20 || sy > tilesHigh * 8 - 20) continue;

						// dying:
						if (entities[j][10] == 1) continue;

						// skip if disappeared soap:
						if (entities[j][0] == 13 && entities[j][3] == 0) continue;

						// check collision with splash:
						if (Math.abs(entities[j][1] - actor[2]) < 15 && Math.abs(entities[j][2] - actor[3]) < 15)
						{
							entities[j][10] = adjustSpeed(entities[j][10], 4);
							recycleEventSlot(i);
							break;
						}
					}

					// set facing:
					setFacing(dx, dy, actor[6], actor[7]);
					actor[6] = animFrame.count;
					actor[7] = animFrame.total;
					renderer.queueSprite(actor[2], actor[3], 91 + actor[6], 3, actor[7]);

					break;
				}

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
						Math.abs(levelData[0][0] + levelData[0][2] - actor[2]) < 15 &&
						Math.abs(levelData[0][1] + levelData[0][3] - actor[3]) < 15 &&
						damageLock == 0)
					{
						// take damage:
						if ((levelData[0][11] & 8) == 0)
						{
							levelData[0][11] |= 8;
							levelData[0][4] -= 10;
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
							// This mirrors the type-5 arc: it bounces up first, then dives.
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
							// The aim covers a 25th of the gap per frame; type 7 uses 35 and is
							// slower.
							actor[4] = -(actor[2] - (levelData[0][0] + levelData[0][2])) / 25;
							actor[5] = -(actor[3] - (levelData[0][1] + levelData[0][3])) / 25;

							dx = actor[4];
							dy = actor[5];

							// A zero aim would leave the actor stalled, so it falls 2 px instead.
							if (dx == 0 && dy == 0) dy = 2;
						}

						else { dx = actor[4]; dy = actor[5]; }

						// Storing dx back means the arc phases halve actor[4] every frame, so a
						// start of 8 becomes 4, 2, 1, 0; the aim at frame 24 then replaces it.
						actor[4] = dx;
						actor[5] = dy;

						// The stored actor[5] stays 0; only this frame's move becomes 5.
						if (dy == 0) dy = 5;

						actor[2] += dx;
						actor[3] += dy;

						// set facing:
						setFacing(dx, dy, actor[6], actor[7]);

						// add sprite:
						actor[6] = animFrame.count;
						actor[7] = animFrame.total;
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
						Math.abs(levelData[0][0] + levelData[0][2] - actor[2]) < 15 &&
						Math.abs(levelData[0][1] + levelData[0][3] - actor[3]) < 15 &&
						damageLock == 0)
					{
						// take damage:
						if ((levelData[0][11] & 8) == 0)
						{
							levelData[0][11] |= 8;
							levelData[0][4] -= 10;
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
							actor[4] = -(actor[2] - (levelData[0][0] + levelData[0][2])) / 35;
							actor[5] = -(actor[3] - (levelData[0][1] + levelData[0][3])) / 35;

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

					for (int j = 0; j < levelData.length; j++)
					{
						int[] surface = levelData[j];
						int rx = actor[2] - (surface[0] + surface[2]);
						int ry = actor[3] - (surface[1] + surface[3]);

						// check collision with player:
						if (overlaps(surface[0] + surface[2], surface[1] + surface[3], 0, 0, actor[2], actor[3], 85, 0) && damageLock == 0)
						{
							if ((surface[11] & 8) == 0)
							{
								// take damage:
								surface[11] |= 8;
								surface[4] -= 10;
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

					// check collision with level surfaces:
					for (int j = 0; j < levelData.length; j++)
					{
						// IF level with the surface:
						int[] surface = levelData[j];
						int xp = actor[2] - (surface[0] + surface[2]);
						// Within 10 px vertically of a surface the actor stops and hits with the
						// wider radius 177.
						if (Math.abs(actor[3] - (surface[1] + surface[3])) < 10)
						{
							actor[4] = 0;
							actor[5] = 0;
							if (overlaps(surface[0] + surface[2], surface[1] + surface[3], 0, 0, actor[2], actor[3], 177, 0) && damageLock == 0)
							{
								if ((surface[11] & 8) == 0)
								{
									surface[11] |= 8;
									actor[5] = 0;
									surface[4] -= 10;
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
								if (overlaps(surface[0] + surface[2], surface[1] + surface[3], 0, 0, actor[2], actor[3], 85, 0) && damageLock == 0)
								{
									if ((surface[11] & 8) == 0)
									{
										surface[11] |= 8;
										actor[5] = 0;
										surface[4] -= 10;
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
					int sx = actor[2] - renderer.offsetX;
					int sy = actor[3] - renderer.offsetY;
					if (sx < 0 || sx > tilesWide * 8 || sy < 0 || sy > tilesHigh * 8)
					{
						recycleEventSlot(i);
						break;
					}

					// increment usage
					actor[8] += 8;

					for (int j = 0; j < levelData.length; j++)
					{
						int[] surface = levelData[j];

						// check collision with player:
						int xp = actor[2] - (surface[0] + surface[2]);
						int yp = actor[3] - (surface[1] + surface[3]);
						if (overlaps(surface[0] + surface[2], surface[1] + surface[3], 0, 0, actor[2], actor[3], 85, 0) && damageLock == 0)
						{
							if ((surface[11] & 8) == 0)
							{
								surface[11] |= 8;
								surface[4] -= 5;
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
						int angle = actor[8] * 8 + (j * 512);
						// The shift treats the sine and cosine results as 16.16 fixed point, which
						// gives an orbit radius of 5 px.
						int dx = (5 * computeSine(angle)) >> 16;
						int dy = (5 * computeCosine(angle)) >> 16;
						renderer.queueSprite(actor[2] + dx, actor[3] + dy, 104, 3, 0);
					}

					break;
				}
			}
		}
	}

}
