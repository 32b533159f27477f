import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SerenityApp extends MIDlet implements Runnable
{
   public static int gameState = 0;
   public static int lastSlot2 = -1;
   public static int playerLevel = 1;
   public static int difficulty2 = 1;
   public static int blinkTimer = 0;
   public static boolean fastMode;
   public static boolean gameOver = false;
   public static int levelIndex = 0;
   public static int heat = 0;
   public static int bestLevel = 0;
   public static int actionCount = 0;
   public static boolean bannerShown = false;
   private static long frameTime;
   private static long elapsedTime2;
   public static long timestamp;
   public static Player[] players;
   public static int cursor;
   public static int subState;
   public static int[][] levelData;
   public static GameCounters counters;
   public static boolean airborne = false;
   public static int tilesWide;
   public static int tilesHigh;
   private static int entityWidth = 26;
   public static int entityHeight = 30;
   public static int highScore = 0;
   private static short[] pieceShapes;
   private static short[][] comboFrames;
   private static short[] spareShorts;
   private static short[] extraShorts;
   private static short[] reserveShorts;
   private static short[] joyAxes = new short[] { 0, 0, 0 };
   private static byte mode = 0;
   public static int frameCount;
   public int[] energyReserve = new int[9];
   private static Thread gameThread;
   public static TileMapView renderer;
   public static KeyInputCanvas assets;
   public static int[][] entities;
   private static int spawnX;
   private static int spawnY;
   public static int[][] actors;
   public static byte[] eventOrder;
   private static int cellSize;
   private static int eventRead;
   public static int[] bonusValues;
   public static String[] slotNames;
   public static int[][] commandQueue;
   public static byte[] commandOrder;
   public static int commandTail;
   public static int commandHead;
   private static short[] sineTable;
   public boolean inGame = false;

   public static void initTables()
   {
      slotNames = new String[]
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
      // Values pair by index with slotNames and fall from first to last.
      bonusValues = new int[]
      {   100000 + 100,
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
      actors = new int[128][10];
      eventOrder = new byte[128];
      eventRead = cellSize = 0;
      for (int i = 0; i < 128; i++) {
          eventOrder[i] = (byte) i;
      }
   }
   public void enqueueCommand(int k, int i, int i2, int k2)
   {
      // commandTail - commandHead counts the slots in use; with all 64 taken the command is
      // silently dropped.
      if (commandTail >= commandHead + 64) {
          return;
      }
      int[] queue = commandQueue[commandOrder[(commandTail++) & 63]];
      queue[0] = k;
      queue[1] = i;
      queue[2] = i2;
      queue[3] = k2;
      // Kind 4 always stores 3 in field 3, whatever k2 was passed; field 4 is never written here.
      if (k == 4) {
          queue[3] = 3;
      }

   }
   private void recordAction(int i, int i2)
   {
      // Heat rises by 5 per action and stops once it reaches 100, e.g. from 95 it becomes 100.
      if (heat < 100) {
          heat += 5;
      }
      enqueueCommand(4, i, i2, 0);

      actionCount++;
   }

    // Pushes a new visual event and reuses pooled slots.
   public static void queueEvent(int k, int i, int i2, int k2, int k3, int k4, int k5, int k6, int k7)
   {
      // Kinds 1, 3 and 5 still queue while blinkTimer is positive; all other kinds are dropped.
      if (k != 1 && k != 3 && k != 5 && blinkTimer > 0) {
          return;
      }
      // Kinds other than 1 and 3 are rate limited to one event per second unless k7 is -2;
      // frameTime is updated only when such an event gets through.
      if (k7 != -2 && k != 1 && k != 3) {
          if (System.currentTimeMillis() - frameTime == 0L) {
              return;
          }
          if ((System.currentTimeMillis() - frameTime) / 1000L < 1) {
              return;
          }
          frameTime = System.currentTimeMillis();
      }
      // Zero movement on both axes drops the event; this check also keeps the divisions below from
      // dividing by zero.
      if (k3 == 0 && k4 == 0) {
          return;
      }
      if (k3 == 0 && Math.abs(k4) < 2) {
          // Only one component is zero here, so the divisor is never zero: a small non-zero step
          // is widened to ±2 with its sign kept, e.g. k4 = -1 gives 2 / (1 / -1) = -2.
          k4 = 2 / (Math.abs(k4) / k4);
      }
      if (k4 == 0 && Math.abs(k3) < 2) {
          k3 = 2 / (Math.abs(k3) / k3);
      }
      // cellSize and eventRead only ever grow; their difference is the number of slots in use, and
      // the 129th live event is dropped.
      if (cellSize >= eventRead + 128) {
          return;
      }
      // Masking with 127 wraps the counter into the 128-entry free list; slot indexes up to 127
      // fit in a signed byte.
      int slot = eventOrder[(cellSize++) & 127];
      int[] ev = actors[slot];
      ev[0] = k;
      ev[1] = i;
      ev[2] = i2;
      ev[3] = k2;
      ev[4] = k3;
      ev[5] = k4;
      if (k == 2 || k == 12) {
          ev[6] = 104 + ev[1];
      } else {
          ev[6] = k5;
      }
      ev[7] = k6;
      ev[8] = i;
      ev[9] = k7;
   }

    // Releases a slot from the event queue back into the pool.
   private static void recycleEventSlot(int k)
   {
      actors[k][0] = 0;
      // The freed slot goes back to the free list at the read position, so each slot must be
      // released exactly once.
      eventOrder[(eventRead++) & 127] = (byte) k;
   }
   private static void recycleCommandSlot(int i)
   {
      commandQueue[i][0] = 0;
      commandOrder[(commandHead++) & 63] = (byte) i;
   }
   private static int sineSample(int angle)
   {
      // The table covers 0..255 as unsigned values; the peak at exactly 256 is returned as 65536
      // because it does not fit in 16 bits.
      if (angle < 256) {
          return sineTable[angle] & 0xFFFF;
      }
      return 65536;
   }

    // Computes sine for fixed-point math using the lookup table.
   private static int computeSine(int angle)
   {
      // Angles use 1024 steps per turn, so one quarter is 256 and negative angles wrap, e.g. -1
      // becomes 1023.
      angle &= 1023;
      // Each quadrant mirrors or negates the first-quarter table, e.g. 300 reads entry 212 and 768
      // returns -65536.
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
      // Cosine is sine a quarter turn (256 steps) ahead.
      return computeSine(angle + 256);
   }

    // Picks a platform mode and wires up the rendering components.
   public SerenityApp()
   {
      super();
      String strPlatForm = System.getProperty("microedition.platform");
      // Platform prefixes pick the mode; mode 1 later turns on player prefetching.
      if (strPlatForm.startsWith("Nokia36"))
      {
         mode = 1;

      }
      else if (strPlatForm.startsWith("Nokia66"))
      {
         mode = 0;
      }
      else if (strPlatForm.startsWith("NokiaN"))
      {
         mode = 2;
      }
      else if (strPlatForm.startsWith("Nokia76")) {
         mode = 1;
      }
      else
      {
         mode = 0;
      }
      gameThread = new Thread(this);
      renderer = new TileMapView(this);
      assets = new KeyInputCanvas(this, renderer);
      Display.getDisplay(this).setCurrent(assets);

   } // public SerenityApp()
     // Reads shared assets into memory.
   private void loadResources()
   {
      try
      {
         DataInputStream dataInput = new DataInputStream(this.getClass().getResourceAsStream("/spr"));
         // Each sprite starts with its two dimension bytes.
         renderer.spriteHeaders = new byte[192 + 2][];
         int col;
         for (col = 0; col < 192; col++)
         {
            int bytesPerRow = dataInput.readUnsignedByte();
            int numRows = dataInput.readUnsignedByte();
            // Each record holds bytesPerRow * numRows + 58 data bytes after its two dimension
            // bytes, e.g. 4 x 10 gives a 100-byte array with 98 read.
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
            // Eight palettes of 780 bytes each; any read failure leaves the remaining arrays null.
            renderer.paletteData[col] = readBytes(dataInput, 780);
         } // for (col = 0; col < 8; col++)
         dataInput.close();
      }
      catch (Exception localException)
      {
         localException.printStackTrace();
      } // catch (Exception localException)
   } // private void loadResources()

   private void initObjects()
   {
      entities = new int[1][14];
      for (int i = 0; i < entities.length; i++)
      {
         entities[i][5] = 3;
         entities[i][4] = 100;
      }
   }

    // Puts every entity back at the spawn point, optionally centred on screen.
   private void resetEntities(boolean centered)
   {
      for (int i = 0; i < entities.length; i++)
      {
         int[] entity = entities[i];
         entity[0] = spawnX;
         entity[1] = spawnY;
         if (centered)
         {
            // Pixel centre minus half the entity, e.g. 22 tiles give 88 - 13 = 75; y sits at three
            // quarters of the height, e.g. 26 tiles give 156 - 15 = 141.
            entity[2] = tilesWide * 8 / 2 - entityWidth / 2;
            entity[3] = tilesHigh * 8 * 3 / 4 - entityHeight / 2;
         }
         else
         {
            entity[2] = 0;
            entity[3] = 0;
         }
         entity[6] = 0;
         entity[7] = 0;
         entity[9] = 0;
         entity[10] = 0;
         entity[13] = 0;
         entity[11] = 16;
      }
   }

   private static byte[] readBytes(DataInputStream dataInput, int length) throws IOException
   {
      byte[] data = new byte[length];
      dataInput.readFully(data);
      return data;
   }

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

      // startApp runs again after each pause, and a Thread can be started only once.
      if (!inGame)
      {

         gameThread.start();
      }
      inGame = true;
   } // public void startApp() throws MIDletStateChangeException{

    // Persists settings and shuts down the MIDlet.
   public void destroyApp(boolean flag)
   {
      // Settings are saved before the MIDlet reports itself destroyed.
      persistSettings(0);
      notifyDestroyed();
   } // public void destroyApp(boolean flag){

    // Pause handler required by the lifecycle but unused.
   public void pauseApp()
   {
   }
   private int buildInputMask()
   {
      // In state 30 while airborne, keys are cleared before being read.
      if (airborne && gameState == 30) {
          assets.clearKeys();
      }
      // Bits: 1 up, 2 down, 4 left, 8 right, 16 ok, 32 cancel.
      return (isUpHeld() ? 1 : 0) | (isDownHeld() ? 2 : 0) | (isLeftHeld() ? 4 : 0) | (isRightHeld() ? 8 : 0) | (isOkHeld() ? 16 : 0) | (isCancelHeld() ? 32 : 0);
   }

   public boolean isCancelHeld()
   {
      return assets.keyStates[KeyInputCanvas.fontHeight];
   }
   public boolean isUpHeld()
   {
      // Layouts 1 and 2 read different key indexes so directions follow the rotated screen; the
      // other getters remap the same way.
      switch (frameCount)
      {
      case 1:
         return this.assets.keyStates[2];
      case 2:
         return this.assets.keyStates[5];
      }

      return this.assets.keyStates[1];
   }
   public boolean isDownHeld()
   {
      switch (frameCount)
      {
      case 1:
         return this.assets.keyStates[1];
      case 2:
         return this.assets.keyStates[6];
      }

      return this.assets.keyStates[5];
   }
   public boolean isLeftHeld()
   {
      switch (frameCount)
      {
      case 1:
         return this.assets.keyStates[5];
      case 2:
         return this.assets.keyStates[2];
      }

      return this.assets.keyStates[6];
   }
   public boolean isRightHeld()
   {
      switch (frameCount)
      {
      case 1:
         return this.assets.keyStates[6];
      case 2:
         return this.assets.keyStates[1];
      }

      return this.assets.keyStates[2];
   }
   public boolean isOkHeld()
   {
      return assets.keyStates[8];
   }

    // Loads initialization tables and presents the startup flow.
   private void gmeHandleEvdGameFlow()
   {

      SerenityApp.initTables();
      playerLevel = 1;
      bestLevel = 0;
      difficulty2 = 1;
      persistSettings(1);
      // levelIndex follows difficulty2 as it stands after persistSettings(1).
      if (difficulty2 == 1)
      {
         levelIndex = 0;
      }
      else
      {
         levelIndex = 1;
      }

      initObjects();
      KeyInputCanvas.drawCooldown = 0;
      int col;
      // Show the startup logo.
      try
      {
         KeyInputCanvas.backgroundImage = Image.createImage("/iglogo.png");
      } // try
      catch (Exception localException)
      {

      } // catch

      gameState = -6;
      assets.repaint();
      assets.serviceRepaints();

      players = new Player[6];

      try
      {
         // One try covers both loops, so a failing MIDI file also skips the remaining players and
         // the font images.
         for (col = 0; col < 6; col++)
         {
            players[col] = Manager.createPlayer(this.getClass()
                        .getResourceAsStream(new StringBuffer().append(col).append(".mid").toString()),
                  "audio/midi");
            players[col].realize();
            // Only mode 1 prefetches players at startup.
            if (mode == 1)
            {
               players[col].prefetch();
            } // if (mode == 1)
         }
         KeyInputCanvas.frameImages = new Image[(2 * 2)];
         for (col = 0; col < (2 * 2); col++)
         {
            KeyInputCanvas.frameImages[col] = Image.createImage(
                  new StringBuffer().append("/font").append(col).append(".png").toString());
         }
      }
      catch (Exception localException)
      {

      } // catch (Exception localException)

      gameState = -6;

      KeyInputCanvas.drawCooldown = 0;
      // Busy-waits until the canvas moves gameState on; nothing in this loop changes it.
      while (gameState == -6)
      {
         assets.repaint();
         assets.serviceRepaints();
      } // while (gameState == -6)
      KeyInputCanvas.drawCooldown = 0;

      try
      {
         KeyInputCanvas.backImage = Image.createImage("/arrows.png");
         KeyInputCanvas.cutsceneImage = Image.createImage("/beatthis.png");
      } // try
      catch (Exception localException)
      {
      } // catch
      assets.offsetX = 0;
      while (gameState == -5)
      {
         assets.repaint();
         assets.serviceRepaints();
      }

      try
      {
         KeyInputCanvas.backgroundImage = Image.createImage("/universal.png");
      } // try
      catch (Exception localException2)
      {
      } // catch

      cursor = 0;
      while (gameState == -4)
      {
         // This screen ends on its own after 51 repaints if no input moves it on earlier.
         if (cursor++ > 50)
         {
            gameState = -8;
            break;
         }
         assets.repaint();
         assets.serviceRepaints();

      } // while (gameState == -4)
      cursor = 0;
      try
      {
         KeyInputCanvas.backgroundImage = Image.createImage("/title.png");
      }
      catch (Exception localException2)
      {
      } // catch

      // The title screen likewise ends on its own after 51 repaints, moving to state -3.
      while (gameState == -8)
      {
         if (cursor++ > 50)
         {
            gameState = -3;

            break;
         }
         assets.repaint();
         assets.serviceRepaints();
      } // while (gameState == -8)

      assets.loadStringTable(assets.languageNames[0]);
      while (gameState == -2)
      {
         // Up wraps from the first of six entries to the last; each handled key is cleared so one
         // press moves the cursor once.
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
            assets.clearKeys();
         }
         if (isLeftHeld())
         {
            cursor++;
            cursor = cursor % 6;
            assets.clearKeys();
         }
         if (isOkHeld())
         {
            highScore = 0;
            assets.loadStringTable(assets.languageNames[0]);
            gameState = -3;
            assets.clearKeys();
            break;
         } // if (isOkHeld())
         assets.repaint();
         assets.serviceRepaints();
      } // while (gameState == -2)
      gameState = -3;
      cursor = 0;
      GameCounters.count = 0;
      GameCounters.offset = 0;
      subState = 0;
      KeyInputCanvas.drawCooldown = 0;
      KeyInputCanvas.drawCooldown = 0;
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
            // Repainting every third sprite lets the loading screen show progress, counted in
            // cursor.
            if(col % 3 == 0) {
               assets.repaint();
               assets.serviceRepaints();
            } // if (col % 3 == 0)

            cursor++;
         } // for (col = 0; col < 192; col++)



           try{
           // Sprites 192 and 193 come from PNG files and live only in palette group 6; their
           // 5-byte headers have just four bytes set.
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


      switch(frameCount)
      {
         default:
            break;

         case 0:
            // Tiles are 8 pixels, e.g. a 176-pixel width gives 22 tiles; layouts 1 and 2 swap
            // width and height, and other values keep the previous sizes.
            tilesWide = KeyInputCanvas.canvasWidth >> 3;
            tilesHigh = KeyInputCanvas.canvasHeight >> 3;
            break;
         case 1:
         case 2:
            tilesWide = KeyInputCanvas.canvasHeight >> 3;
            tilesHigh = KeyInputCanvas.canvasWidth >> 3;
            break;
      } // switch(frameCount)
      renderer.configure(tilesWide, tilesHigh, frameCount);
      KeyInputCanvas.backgroundImage = null;
      KeyInputCanvas.iconImages = new Image[2];

      try
      {
         for (col = 0; col < 2; col++)
         {
            KeyInputCanvas.iconImages[col] = Image.createImage(new StringBuffer().append("/buy").append(col).append(".png").toString());

         } // for (col = 0; col < 1+1; col++)
      }

      catch (Exception e)
      {
      } // catch (Exception e)
      assets.loaded = true;

      gameState = 0;

      cursor = 0;
   } // private void gmeHandleEvdGameFlow()
   public void run()
   {
      gameLoop();
   }
}
