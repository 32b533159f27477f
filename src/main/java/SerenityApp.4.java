import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.midlet.MIDlet;

public class SerenityApp extends MIDlet implements Runnable {

  public static int lastSlot2 = -1;
  public static int score = 0;
  public static int difficulty2 = 1;
  public static boolean fastMode;
  public static boolean assetsLoaded = false;
  public static long deadline;
  public static long elapsedTime;
  public static int cursor;
  public static int levelIndex2;
  public static int loadedLevel;
  public static int[][] entities;
  private static int[][] hazards;
  public static boolean mapLoaded = false;
  private static int cameraX = 0;
  private static int cameraY = 0;
  public static int tilesWide;
  public static int tilesHigh;
  private static int mapCols;
  private static int heightCells;
  private static int panelWidth = 26;
  public static int columnCount = 30;
  private static short[] noteFrames;
  private static short[][] comboFrames;
  private static short[] frames;
  private static short[] collisionTiles;
  private static short[] currentTiles;
  public static int lives;
  public static TileMapView renderer;
  public static int[][] levelData;
  private static int spawnX;
  private static int spawnY;
  private static int exitX;
  private static int exitY;
  private static int exitWidth;
  private static int bonusCount;
  private static int eventRead;

  private void loadLevel() {
    initEventQueue();
    initCommandQueue();
    // The seed is the map height from before this call reads its map. It is also mixed with the
    // clock below, so hazard directions are not repeatable.
    Random rnd = new Random(renderer.mapPixelHeight);
    // Hazards exist only when the level index mod 12 is 0 or 6, for example levels 0, 6, 12 and
    // 18.
    if ((levelIndex2 % 2 == 0 && levelIndex2 % 12 == 0) || levelIndex2 % 12 == 6) {
      hazards = new int[5][3];
      for (int i = 0; i < 5; i++) {
        // Hazards are spaced 360 pixels apart from 200, so they sit at 200, 560, 920, 1280 and
        // 1640.
        hazards[i][2] = 200 + i * 360;
        hazards[i][0] = rnd.nextInt() * System.currentTimeMillis() / 1000L % 2L == 0L ? 1 : -1;
        // A hazard moving left starts at the right screen edge, and one moving right starts at 0.
        hazards[i][1] = (hazards[i][0] == -1) ? tilesWide * 8 : 0;
      }
    } else {
      hazards = null;
    }
    try {
      // The map is read again only when the level changes. The level data file is always read.
      if (loadedLevel != levelIndex2) {
        int mapIndex = levelIndex2;
        // Levels above 11 reuse the map twelve below. For example, level 0xD loads map1 but dat d.
        if (mapIndex > 0xB) {
          mapIndex -= 0xC;
        }

        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/map" + Integer.toHexString(mapIndex)));
        readMapLayer(dis, false);
        dis.close();
      }
      DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/dat" +
        Integer.toHexString(levelIndex2)));
      readLevelData(dis);
      mapLoaded = false;
      if (levelIndex2 % 2 == 1) {
        mapLoaded = true;
      }
      resetObjects(mapLoaded);
      dis.close();
    } catch (Exception e) {}
  }

  private static void readMapHeader(DataInputStream dis, boolean bkg) throws IOException {
    mapCols = (short)(1 << dis.readUnsignedByte());
    heightCells = (short)(1 << dis.readUnsignedByte());
    renderer.mapStride = mapCols;
    renderer.mapSpare = heightCells;
    renderer.mapPixelWidth = mapCols << 3;
    renderer.mapPixelHeight = heightCells << 3;
    renderer.tileMap = currentTiles = readShorts(dis, mapCols * heightCells);
  }

  private static void readMapLayer(DataInputStream dis, boolean bkg) throws IOException {
    if (bkg == false) {
      // The old layer is cleared first, so a read that throws leaves the renderer with no layer
      // rather than a stale one.
      renderer.tileMap = currentTiles = null;
    } else {
      renderer.tileAttributes = currentTiles = null;
    }
    // Each size byte is a power of two. A byte of 5 gives 32 tiles, and tiles are 8 pixels, so the
    // map is 256 pixels wide.
    mapCols = (short)(1 << dis.readUnsignedByte());
    heightCells = (short)(1 << dis.readUnsignedByte());
    renderer.mapStride = mapCols;
    renderer.mapSpare = heightCells;
    renderer.mapPixelWidth = mapCols << 3;
    renderer.mapPixelHeight = heightCells << 3;
    int k = 0;
    // On even levels with no lives left, 22 rows of tile 489 are put above the map. That is 22 * 8
    // = 176 pixels, the same shift readLevelData adds to spawn, exit and entity Y.
    if (lives <= 0 && levelIndex2 % 2 != 1) {
      // prepend 22 rows of filler tiles and drop 5 columns on each side
      currentTiles = new short[mapCols * (heightCells + 22)];
      for (int i = 0; i < 22; i++) {
        for (int j = 0; j < mapCols; j++) {
          // Only columns 5 to mapCols-6 are kept, so each stored row is mapCols-10 wide. With 32
          // columns, 22 are kept per row.
          if (j >= 5 && j <= mapCols - 5 - 1) {
            currentTiles[k++] = (short)489;
          }
        }
      }
      for (int i = 0; i < heightCells; i++) {
        for (int j = 0; j < mapCols; j++) {
          if (j >= 5 && j <= mapCols - 5 - 1) {
            currentTiles[k++] = dis.readShort();
          } else {
            // The dropped edge tile is still consumed so the next readShort stays aligned with the
            // row data.
            dis.skip(2);
          }
        }
      }
      for (int i = k; i < mapCols * heightCells; i++) {
        currentTiles[i] = 0;
      }
      renderer.tileMap = currentTiles;
      // The stride and pixel sizes must follow the trimmed array, or rows would be read at the
      // wrong width. With 32 by 64 tiles, this gives 22 by 86 tiles, or 176 by 688 pixels.
      mapCols -= 10;
      renderer.mapStride = mapCols;
      renderer.mapPixelWidth = mapCols << 3;
      heightCells += 22;
      renderer.mapSpare = heightCells;
      renderer.mapPixelHeight = heightCells << 3;
    } else if (bkg == false) {
      renderer.tileMap = currentTiles = readShorts(dis, mapCols * heightCells);
    } else {
      renderer.tileAttributes = currentTiles = readShorts(dis, mapCols * heightCells);
    }
  }

  /**
   * A speed of 1 is returned unchanged. Any other speed returns 1 once the mode bonus brings it to
   * 1 or more, and otherwise returns the sum. For example, -5 in mode 0 gives -4, and -5 in mode 4
   * gives 1.
   */
  private static int adjustSpeed(int speed, int mode) {
    if (speed == 1) {
      return 1;
    }
    int result = speed;
    switch (mode) {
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

  private static void updateCamera(int direction, int mode) {
    // A mode of -1 turns the 16-step direction around by a half turn: 3 becomes 11, and 12 becomes
    // 4.
    if (mode == (-1)) {
      if (direction < 8) {
        direction += 8;
      } else {
        direction %= 8;
      }
    }
    int playerScreenX = levelData[0][0] + levelData[0][2] - renderer.offsetX;
    // Vertical position is measured columnCount/2 pixels above the player's bottom.
    int playerScreenY = levelData[0][1] + levelData[0][3] - renderer.offsetY - columnCount / 2;
    if (direction == 0 || direction == 1 || direction == 15 || direction == 7 || direction == 8 || direction == 9) {
      // There is a 6-pixel dead zone around the screen centre, tilesWide*4. The camera steps 2
      // pixels per call.
      if (Math.abs(playerScreenX - tilesWide * 4) >= 6) {
        if (playerScreenX > tilesWide * 4) {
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
    // Camera drift is clamped to one screen width or height in each direction.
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

  private void addScore(int type) {
    int points = 0;
    switch (type) {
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
    // Penalties never push the score below 0. For example, 50 minus 100 gives 0.
    if (score < 0) {
      score = 0;
    }
  }

  /**
   * Returns 1 minus the offset: h 0 gives -1, h 1 gives -3, h 2 or 4 gives -7, h 3 gives -11, and
   * any other h gives 1.
   */
  private int getJumpOffset(int h) {
    int jumpOffset = 0;
    switch (h) {
      default:
        break;
      case 0:
        jumpOffset = 2;
        break;
      case 1:
        jumpOffset = 4;
        break;
      case 2:
        jumpOffset = 8;
        break;
      case 4:
        jumpOffset = 8;
        break;
      case 3:
        jumpOffset = 12;
        break;
    }
    return ((-jumpOffset) + 1);
  }

  private void readLevelData(DataInputStream dis) throws IOException {
    int entitiesCount;
    // The record order is spawn X, spawn Y, exit X, exit width, exit Y, bonus count, then entity
    // count.
    spawnX = dis.readShort();
    spawnY = dis.readShort();
    if (levelIndex2 % 2 == 0 && lives == 0) {
      spawnY += 176;
    }

    exitX = dis.readShort();
    exitWidth = dis.readShort();
    exitY = dis.readShort();
    if (levelIndex2 % 2 == 0 && lives == 0) {
      exitY += 176;
    }

    bonusCount = dis.readShort();
    entitiesCount = dis.readUnsignedByte();
    // Seeded by map height, so the X positions chosen for a given map repeat on every load.
    Random rnd = new Random(renderer.mapPixelHeight);
    if (assetsLoaded && levelIndex2 % 2 == 0) {
      // On even levels with assets loaded, 25 extra rows follow the file entities. Every index
      // divisible by 3 gets type 0x1b.
      entities = new int[entitiesCount + 25][22];
      for (int i = entitiesCount; i < entitiesCount + 25; i++) {
        entities[i][0] = 0x13;
        if (i % 3 == 0) {
          entities[i][0] = 0x1b;
        }
        // Y ranges from 200 to mapPixelHeight-201, and X ranges from 10 to tilesWide*8-11.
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
        // A zero direction word puts the entity at the left edge. Any other value puts it at the
        // right edge, tilesWide*8, and sets flag [4] to 1.
        if (entities[i][3] == 0) {
          entities[i][4] = 0;
          entities[i][1] = 0;
        } else {
          entities[i][4] = 1;
          entities[i][1] = tilesWide * 8;
        }
        entities[i][3] = 0;
        entities[i][10] = getJumpOffset(entities[i][8]);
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
        entities[i][1] = entities[i][4] == 0 ? 25 : tilesWide * 8 - 25;
        entities[i][3] = dis.readShort();
        entities[i][8] = dis.readShort();
        entities[i][10] = getJumpOffset(entities[i][8]);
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
        // X is given in sixths of the screen width. With tilesWide 16, the width is 128 pixels, so
        // 3 gives 64.
        entities[i][1] = tilesWide * 8 * entities[i][1] / 6;
        entities[i][3] = dis.readShort();
        entities[i][8] = dis.readShort();
        entities[i][10] = getJumpOffset(entities[i][8]);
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
        entities[i][10] = getJumpOffset(entities[i][8]);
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
        entities[i][10] = getJumpOffset(entities[i][8]);
        break;
      case 8:
        entities[i][1] = dis.readShort();
        entities[i][2] = dis.readShort();
        entities[i][4] = dis.readShort();
        entities[i][5] = entities[i][4];
        // Here X is given in eighths of the screen width.
        entities[i][1] = (tilesWide * 8 * entities[i][1]) / 8;
        entities[i][3] = dis.readShort();
        entities[i][8] = dis.readShort();
        entities[i][10] = getJumpOffset(entities[i][8]);
        break;
      case 9:
        entities[i][2] = dis.readShort();
        entities[i][4] = dis.readShort();
        entities[i][5] = dis.readShort();
        entities[i][1] = tilesWide * 8;
        if (entities[i][5] == 0) {
          entities[i][1] = 0;
          // Column [4] becomes a position measured from the entering edge. With tilesWide 16 and
          // an offset of 40, the left side gives 40 and the right side gives 88.
          entities[i][4] += entities[i][1];
        } else {
          entities[i][4] = entities[i][1] - entities[i][4];
        }
        entities[i][3] = 0;
        entities[i][10] = -8;
        break;
      case 13:
        // X is given in fifths of the screen width.
        entities[i][1] = (tilesWide * 8 * dis.readShort()) / 5;
        entities[i][2] = dis.readShort();
        entities[i][10] = -100;
        entities[i][3] = 0;
        entities[i][4] = 0;
        break;
      case 14:
        // This value is read only to advance the stream. X is then fixed at the screen centre.
        entities[i][1] = dis.readShort();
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
      // The initial value of column [10] is kept in [11] and [20].
      entities[i][11] = entities[i][10];
      entities[i][20] = entities[i][10];
      entities[i][6] = 0;
      entities[i][7] = 0;
      entities[i][21] = 0;
      if (levelIndex2 % 2 == 0 && lives == 0) {
        entities[i][2] += 176;
      }

    }
  }
}
