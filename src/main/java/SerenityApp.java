import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class SerenityApp extends MIDlet implements Runnable {
    public static int gameState = 0;
    public static int menuIndex = 0;
    public static int subState = 0;
    public static int lastSlot2 = -1;
    private static int keyCode = 0;
    private static int pauseTicks = 0;
    private static int cameraX = 0;
    public static int score = 0;
    public static int lives = 0;
    public static int playerLevel = 1;
    public static int difficulty2 = 1;
    public static int bonusMode = 0;
    public static boolean paused;
    public static boolean hasKey = false;
    public static boolean gameOver = false;
    private static int tickDelay = 40;
    public static int coins = 0;
    public static int stepCount = 0;
    public static int heat = 0;
    public static int bestLevel = 0;
    public static int treasures = 0;
    public static int actionCount = 0;
    public static int power = 0;
    public static int cursor = -1;
    public static int moveCount = 0;
    public static int difficulty = 3;
    public static final short[] itemCosts = {1500, 2500, 3500, 4500, 5500, 6500, 7500};
    public static int bonusIndex = -1;
    private static int currentState = -1;
    private static int gridX = -1;
    public static int hoverX = -1;
    public static int hoverY = -1;
    public static int bonus = 0;
    public static boolean assetsLoaded = false;
    private static boolean levelLoaded = false;
    private static long frameTime;
    private static long lastTickTime;
    private static long startTime;
    public static long deadline;
    public static long elapsedTime;
    public static Player[] soundPlayers;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapCols;
    public static int mapRows;
    public static int[][] mapObjects;
    private static int[][] commandQueue;
    public static boolean fastMode = false;
    private static int tilesWide = 0;
    private static int tilesHigh = 0;
    public static GameCanvas canvas;
    public static boolean airborne = false;
    public static int playerX;
    public static int playerY;
    private static int targetX;
    private static int targetY;
    private static int scrollSpeed = 26;
    public static int columnCount = 30;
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
    private static byte animFrame = 0;
    private byte[] particleOffsets = {-12, 14, 8, 14, -13, 9, 4, 17, -14, 5, 2, 20, -12, 1, -4, 19, -11, -3, -11, 17, -4, -4, -13,
            13, -2, -5, -16, 10, 4, -2, -14, 5, -14, 0, 8, 0, -10, -2, 10, 5, -5, -5, 11, 8, 1, -4, 8, 14, 5, -3, 5, 17,
            8, 0, 1, 19, 12, 4, -3, 20, -10, 17, 11, 11};
    public static int levelIndex;
    public int[] keyHold = new int[9];
    private static Thread gameThread;
    public static GameEngine engine;
    public static GameView view;
    public static int[][] levelData;
    private static int scrollX;
    private static int scrollY;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static int shakeX;
    private static int shakeY;
    private static int comboCount = 0;
    private static int[] comboScores;
    public static int[][] actors;
    public static byte[] actorFlags;
    private static int actorCount;
    private static int activeActor;
    public static int[] bonusValues;
    public static String[] slotNames;
    public static int[][] waveData;
    public static byte[] tileMap;
    public static int waveIndex;
    public static int bossIndex;
    private static short[] frameTable;
    public boolean running;

    // action 1 loads the saved progress and high scores, action 0 saves them
    private void persistScores(int action) {
        try {
            // The store is opened with create set, so the first save works on a fresh device. The
            // saved record always has id 1.
            RecordStore rs = RecordStore.openRecordStore("serenity", true);
            // Loading only happens when a record exists. Otherwise the fields keep their current
            // values.
            if (action == 1 && rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                if (data != null) {
                    ByteArrayInputStream fis = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(fis);
                    // Fields are read in exactly the order they are written below: four ints, then
                    // ten name and value pairs. Changing one side without the other breaks loading
                    // of existing saves.
                    totalScore = dis.readInt();
                    playerLevel = dis.readInt();
                    bestLevel = dis.readInt();
                    difficulty2 = dis.readInt();
                    for (byte i = 0; i < 10; i = (byte) (i + 1)) {
                        slotNames[i] = dis.readUTF();
                        bonusValues[i] = dis.readInt();
                    }
                    dis.close();
                    fis.close();
                }
            }
            if (action == 0) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                dos.writeInt(totalScore);
                dos.writeInt(playerLevel);
                dos.writeInt(bestLevel);
                dos.writeInt(difficulty2);
                for (byte i = 0; i < 10; i = (byte) (i + 1)) {
                    // writeUTF rejects null, so all ten names must be set before saving.
                    dos.writeUTF(slotNames[i]);
                    dos.writeInt(bonusValues[i]);
                }

                byte[] data = bos.toByteArray();

                dos.close();
                bos.close();
                // The first addRecord on an empty store gets id 1, which is the id that setRecord
                // and getRecord use afterwards.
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

    private void updateScore(boolean finished) {
        if (finished) {
            if (assetsLoaded) {
                // Example: heat 20 gives 5000 - 20 * 50 = 4000.
                lives = 5000 - heat * 50;
            }
            // The multiply is done in long and then narrowed to int. For example, deadline 300
            // adds 3000.
            score = (int) ((long) score + deadline * 10L);
            score += levelData[0][5] * 1000;
            score += keyHold[4] * 1000;
        } else {
            // An unfinished run earns no time bonus, and deadline is cleared for later use.
            deadline = 0L;
        }
        // Lives are clamped before being added, so a high heat value cannot lower the score here.
        if (lives < 0) {
            lives = 0;
        }
        score += lives;
        score += coins * 100;
        if (assetsLoaded) {
            score += treasures * 100;
            score -= actionCount * 50;
            score -= power * 150;
            // Score is floored at zero only when assetsLoaded is set. The penalties above are also
            // applied only then.
            if (score < 0) {
                score = 0;
            }
        }
        // Each coin beyond keyHold[5] adds 500. Fewer coins make the bonus go down.
        bonus += (coins - keyHold[5]) * 500;
    }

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
        // Any other actor kind has no width and returns -1.
        return -1;
    }

    /**
     * The table is kept in descending order. The first entry strictly lower than score is the
     * insert point, so a tie does not take a slot.
     */
    public byte insertScore() {
        // A zero score never ranks.
        if (score == 0) {
            return 0;
        }
        for (byte i = 0; i < 10; i = (byte) (i + 1)) {
            if (bonusValues[i] < score) {
                // Moves entries i to 8 down by one. The old tenth entry is dropped.
                for (byte j = 9; j > i; j = (byte) (j - 1)) {
                    bonusValues[j] = bonusValues[j - 1];
                    slotNames[j] = slotNames[j - 1];
                }
                // Records the insert position for the caller. The return value is 1 when the score
                // ranks and 0 otherwise.
                lastSlot2 = i;
                return 1;
            }
        }
        return 0;
    }

    /**
     * Only kinds 19, 27 and 12 are impassable.
     */
    public static boolean isPassable(int index) {
        if (mapObjects[index][0] == 19) {
            return false;
        }
        if (mapObjects[index][0] == 27) {
            return false;
        }
        if (mapObjects[index][0] == 12) {
            return false;
        }
        return true;
    }

    /**
     * Every kind not listed here blocks.
     */
    private static boolean isBlocking(int index) {
        if (mapObjects[index][0] == 19) {
            return false;
        }
        if (mapObjects[index][0] == 27) {
            return false;
        }
        if (mapObjects[index][0] == 12) {
            return false;
        }
        if (mapObjects[index][0] == 0) {
            return false;
        }
        if (mapObjects[index][0] == 9) {
            return false;
        }
        if (mapObjects[index][0] == 11) {
            return false;
        }
        if (mapObjects[index][0] == 12) {
            return false;
        }
        if (mapObjects[index][0] == 13) {
            return false;
        }
        if (mapObjects[index][0] == 14) {
            return false;
        }
        if (mapObjects[index][0] == 17) {
            return false;
        }
        return true;
    }

    /**
     * Indices 0 to 5 give 0, 6 to 9 give 2, and 10 upward give 14.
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
     * Indices 0 to 1 give 60, 2 to 3 give 90, 4 to 7 give 120, and anything higher gives 180.
     */
    private int getDelay(int index) {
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
}
