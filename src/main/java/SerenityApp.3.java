import javax.microedition.midlet.MIDlet;

public class SerenityApp extends MIDlet implements Runnable {

    private static int pauseTicks = 0;
    private static int flashTimer = 0;
    public static int score = 0;
    public static int lives = 0;
    public static int blinkTimer = 0;
    public static boolean fastMode = false;
    public static boolean gameOver = false;
    public static boolean hasKey = false;
    private static int waitTicks = 40;
    public static int coins = 0;
    public static int heat = 0;
    public static int bestLevel = 0;
    public static int ammo = 0;
    public static int actionCount = 0;
    public static int power = 0;
    public static int bonusIndex = -1;
    public static int difficulty = 3;
    public static int lastSlot = -1;
    private static int gridX = -1;
    private static int gridY = -1;
    public static int hoverX = -1;
    public static int hoverY = -1;
    public static int bonus = 0;
    public static boolean assetsLoaded = false;
    public static long elapsedTime = 0L;
    public static int cursor = 0;
    public static int levelIndex2 = 0;
    public static int[][] entities;
    public static boolean mapLoaded = false;
    private static int cameraX = 0;
    private static int cameraY = 0;
    public static Counters counters;
    public static int tilesWide;
    private static int mapCols;
    private static short[] slotFlags;
    private static short[] collisionTiles;
    private static short[] enemyStates;
    private static short[] backTiles;
    private static short[] currentTiles;
    private static short[] joyAxes = new short[]{0, 0, 0};
    public static int frameCount;
    public int[] keyHold = new int[9];
    public static TileMapView renderer;
    public static KeyInputCanvas assets;
    public static int[][] levelData;
    private static int keyCode = 0;

    /**
     * The right-hand group is only drawn while no map is loaded. It is placed back from tilesWide
     * * 8, the width in pixels at 8 per tile as in tileBlocked; with tilesWide 30 the last sprite
     * sits 230 past offsetX.
     */
    private void drawButtons() {
        renderer.queueSprite(renderer.offsetX + 10, renderer.offsetY + 10, 13, 0, 0);
        renderer.queueSprite(renderer.offsetX + 30, renderer.offsetY + 10, 12, 0, 0);
        renderer.queueSprite(renderer.offsetX + 30 + (assetsLoaded ? 70 : 50), renderer.offsetY + 10, 12, 0, 4);
        if (!mapLoaded) {
            if (assetsLoaded) {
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

    private void resetLevel() {
        flashTimer = 0;
        // fastMode is cleared first, so the resetSession call below always sets levelData[0][4] to
        // 100.
        fastMode = false;
        backTiles = new short[]{1, 1, 1, 1, 1};
        // All five backTiles are 0 only when levelIndex2 is a multiple of 12 and both bestLevel
        // and frameCount are 0. Otherwise all are 1.
        if ((levelIndex2 % 12) == 0) {
            if (bestLevel == 0) {
                if (frameCount == 0) {
                    backTiles = new short[]{0, 0, 0, 0, 0};
                }
            }
        }

        initObjects();
        gridX = -1;
        gridY = -1;
        hoverX = -1;
        hoverY = -1;
        bonus = 0;
        pauseTicks = 0;
        slotFlags = new short[]{0, 0};
        resetSession();
        collisionTiles = new short[]{0, 0};
        enemyStates = new short[]{0, 0};

        hasKey = false;
        // These final values win over the -1 written before initObjects and resetSession.
        gridX = 2;
        gridY = 2;
        score = 0;
        coins = 0;
        bonus = 0;
        // A fresh keyHold replaces any snapshot, so a restoreState after a reset brings back
        // zeros.
        keyHold = new int[9];
    }

    /**
     * Snapshot into keyHold for restoreState. Slot 1 is not used. Slots 3 and 4 keep
     * levelData[0][4] and [0][5], which restoreState does not read back.
     */
    private void saveState() {
        flashTimer = 0;
        keyHold[0] = lives;
        keyHold[2] = heat;
        keyHold[3] = levelData[0][4];
        keyHold[4] = levelData[0][5];
        keyHold[5] = coins;
        keyHold[6] = ammo;
        keyHold[7] = actionCount;
        keyHold[8] = power;

        // This is overwritten only after slot 4 has copied the old value. Coins pay 500 each into
        // bonus, so 4 coins add 2000.
        levelData[0][5] = 3;
        bonus += coins * 500;
    }

    /**
     * Puts back the stats saved by saveState and repeats the per-session resets of resetSession.
     * levelData[0][4] is not restored but set from fastMode: 200 when on, 100 when off.
     */
    private void restoreState() {
        flashTimer = 0;
        lives = keyHold[0];
        heat = keyHold[2];
        if (fastMode) {
            levelData[0][4] = 200;
        } else {
            levelData[0][4] = 100;
        }

        coins = keyHold[5];
        ammo = keyHold[6];
        actionCount = keyHold[7];
        power = keyHold[8];
        bonusIndex = -1;
        KeyInputCanvas.itemSpacing = 50;
        blinkTimer = 0;
        KeyInputCanvas.messageId = -1;
        cameraX = 0;
        cameraY = 0;
        waitTicks = 40;
        keyCode = 0;
        assets.clearKeys();
        lastSlot = -1;
        joyAxes = new short[]{0, 0, 0, 0};
    }

    /**
     * An even levelIndex2 clears all stats and keyHold. An odd one keeps them and only resets
     * difficulty to 3. Java's % keeps the sign, so a negative odd index gives -1, which is still
     * nonzero, and the split holds.
     */
    private void resetSession() {
        if ((levelIndex2 % 2) == 0) {
            lives = 0;
            coins = 0;
            ammo = 0;
            actionCount = 0;
            heat = 0;
            power = 0;
            keyHold = new int[9];
        } else {
            difficulty = 3;
        }

        bonusIndex = -1;
        KeyInputCanvas.itemSpacing = 50;
        blinkTimer = 0;
        KeyInputCanvas.messageId = -1;
        cameraX = 0;
        cameraY = 0;
        waitTicks = 40;
        keyCode = 0;
        assets.clearKeys();
        lastSlot = -1;
        joyAxes = new short[]{0, 0, 0, 0};
        if (fastMode) {
            levelData[0][4] = 200;
        } else {
            levelData[0][4] = 100;
        }

        // Odd indices always get 100, whatever fastMode says.
        if ((levelIndex2 % 2) != 0) {
            levelData[0][4] = 100;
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

        // The deltas are doubled so the error term stays whole, and the larger delta picks the
        // axis that moves every step. From (0,0) to (4,2): dx2 is 8, dy2 is 4, error starts at 0,
        // and the path visits (1,1), (2,1), (3,2), (4,2).
        int dy2 = dy << 1;
        int dx2 = dx << 1;
        if (dx2 > dy2) {
            int error = dy2 - (dx2 >> 1);
            // The start point is never tested. Each step moves first and is then checked, so a
            // stop leaves counters on the blocked or near position itself.
            while (x != endX) {
                if (error >= 0) {
                    y += stepY;
                    error -= dx2;
                }

                x += stepX;
                error += dy2;
                int gapX = (levelData[0][0] + levelData[0][2]) - x;
                int gapY = (levelData[0][1] + levelData[0][3]) - y;
                // The test is strict, so a gap of exactly 10 on either axis still passes. A hit
                // zeroes levelData[0][4].
                boolean hitsPlayer = (Math.abs(gapX) < 10) && (Math.abs(gapY) < 10);
                if ((tileBlocked(x, y) == 1) || hitsPlayer) {
                    if (hitsPlayer) {
                        levelData[0][4] = 0;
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
                int gapX = (levelData[0][0] + levelData[0][2]) - x;
                int gapY = (levelData[0][1] + levelData[0][3]) - y;
                boolean hitsPlayer = (Math.abs(gapX) < 10) && (Math.abs(gapY) < 10);
                if ((tileBlocked(x, y) == 1) || hitsPlayer) {
                    if (hitsPlayer) {
                        levelData[0][4] = 0;
                    }

                    counters.count = x;
                    counters.total = y;
                    return;
                }

                counters.count = x;
                counters.total = y;
            }

            // If the start already equals the end, the loop never runs and counters gets the start
            // point.
            counters.count = x;
            counters.total = y;
        }
    }

    private static byte tileBlocked(int x, int y) {
        // Before a map is loaded every position is open, and keyCode is left unchanged.
        if (!mapLoaded) {
            return 0;
        }
        byte result;
        try {
            // Positions are pixels on 8-pixel tiles, so (20, 9) reads column 2, row 1. Only the
            // low 12 bits decide the test, but keyCode keeps the full unmasked value.
            int tile = currentTiles[(x >> 3) + ((y >> 3) * mapCols)] & 0xFFF;
            if ((tile >= 228 && tile <= 242) || tile == 501 || tile == 111) {
                keyCode = currentTiles[(x >> 3) + ((y >> 3) * mapCols)];
                result = 1;
            } else {
                result = 0;
            }
        } catch (Exception e) {
            // positions outside the map count as blocked
            keyCode = -1;
            result = 1;
        }
        return result;
    }

    /**
     * Results go to counters.count and counters.total. A move of 1 along one axis only nudges
     * defaultFacing by one and keeps defaultFrame; a default in 0..3 stays in 0..3. A longer
     * straight move sets count to 0 and sets total by sign: x gives 1 when positive and 3 when
     * negative, y gives 2 when positive and 0 when negative.
     */
    private static void setFacing(int deltaPlayerX, int deltaPlayerY, int defaultFacing, int defaultFrame) {
        counters.count = defaultFacing;

        if ((deltaPlayerX == 0) && (deltaPlayerY == 0)) {
            counters.count = defaultFacing;
            counters.total = defaultFrame;
            return;
        }

        if (deltaPlayerY == 0) {
            if (Math.abs(deltaPlayerX) < 2) {
                counters.count = defaultFacing;
                if (deltaPlayerX < 0) {
                    if (counters.count < 3) {
                        counters.count = defaultFacing + 1;
                    }
                } else if (counters.count > 0) {
                    counters.count = defaultFacing - 1;
                }

                counters.total = defaultFrame;
                return;
            }

            counters.total = deltaPlayerX > 0 ? 1 : 3;
            counters.count = 0;
        } else if (deltaPlayerX == 0) {
            if (Math.abs(deltaPlayerY) < 2) {
                counters.count = defaultFacing;
                if (deltaPlayerY < 0) {
                    if (counters.count < 3) {
                        counters.count = defaultFacing + 1;
                    }
                } else if (counters.count > 0) {
                    counters.count = defaultFacing - 1;
                }

                counters.total = defaultFrame;
                return;
            }

            counters.total = deltaPlayerY > 0 ? 2 : 0;
            counters.count = 0;
        } else if (deltaPlayerX > 0) {
            counters.total = deltaPlayerY > 0 ? 1 : 0;
        } else if (deltaPlayerX < 0) {
            counters.total = deltaPlayerY > 0 ? 2 : 3;
        }

        // For diagonal moves, total comes from the quadrant and count only from deltaPlayerY,
        // ignoring defaultFacing. For example, (2, -1) gives total 0 and count 3, and (-2, 1)
        // gives total 2 and count 3.
        if (deltaPlayerX > 0 && deltaPlayerY != 0) {
            if (deltaPlayerY < 0) {
                switch (deltaPlayerY) {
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
                switch (deltaPlayerY) {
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

        if (deltaPlayerX < 0 && deltaPlayerY != 0) {
            if (deltaPlayerY < 0) {
                switch (deltaPlayerY) {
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
                switch (deltaPlayerY) {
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
    private static boolean overlaps(int aX, int aY, int aSize, int aFlip, int bX, int bY, int bSize, int bFlip) {
        int aW = 0;
        int aH = 0;
        int bW = 0;
        int bH = 0;

        if (aSize == 0) aSize = 1;
        // A frame size of 0 is read as 1 for the first box only; bSize is used as given. Each
        // entry holds width, height, and the anchor's x and y offsets inside the frame, all as
        // signed bytes.
        byte[] aBox = assets.imageBank.frameData[aSize];
        // Transforms 1, 3, 6 and 7 swap width and height, and the cases differ in which edge each
        // anchor offset is measured from. Any other value leaves both sizes 0 and the point
        // unshifted. Example: box {16, 8, 4, 2} at (100, 50) covers x 96..111 and y 48..55 under
        // 0, and starts at (88, 44) under 2.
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

        byte[] bBox = assets.imageBank.frameData[bSize];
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

        // Edges that only touch do not count: a box ending at x 112 and one starting at 112 give
        // false.
        return (aX + aW <= bX) || (bX + bW <= aX) || (aY + aH <= bY) || (bY + bH <= aY) ? false : true;
    }

}
