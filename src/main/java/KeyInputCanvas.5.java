import com.nokia.mid.ui.FullCanvas;
import javax.microedition.media.Player;

/**
 * Handles key input and music pause management.
 */
public class KeyInputCanvas extends FullCanvas {
   public static int fontHeight = 13;
   public static int canvasHeight;
   private SerenityApp app;
   public boolean[] keyStates;

   public void hideNotify() {
      if (SerenityApp.gameState == 30 || SerenityApp.gameState == 41) {
         if (SerenityApp.gameState == 30 && !SerenityApp.airborne) {
            SerenityApp.levelData[0][11] |= 128;
         }

         try {
            if (SerenityApp.playerLevel != 0) {
               // For non-negative levelIndex2 the index stays in 0..5, e.g. 14 % 12 / 2 = 1.
               // Errors are swallowed so hiding never throws.
               SerenityApp.musicPlayers[SerenityApp.levelIndex2 % 12 / 2].stop();
            }
         } catch (Exception ignored) {
         }
      }
   }

   private void setKeyState(int keyCode, boolean pressed) {
      if (keyCode == -7) {
         // Soft key -7 writes the slot at fontHeight, which clearKeys never resets; keyStates must
         // be longer than fontHeight.
         this.keyStates[fontHeight] = pressed;
      } else {
         int keyIndex;
         if ((keyCode < 49 || keyCode > 57) && keyCode != 42 && keyCode != 35) {
            keyIndex = this.getGameAction(keyCode);
         } else {
            // Numeric keys 2, 4, 6, 8 and 5 map onto game action slots
            keyIndex = 0;
            if (keyCode == 50) {
               keyIndex = 1;
            }

            if (keyCode == 52) {
               keyIndex = 2;
            }

            if (keyCode == 54) {
               keyIndex = 5;
            }

            if (keyCode == 56) {
               keyIndex = 6;
            }

            if (keyCode == 53) {
               keyIndex = 8;
            }
         }

         // Indexes of 13 and above are dropped, so only slots 0 to 12 change here.
         if (keyIndex < 13) {
            this.keyStates[keyIndex] = pressed;
         }
      }
   }

   public void clearKeys() {
      for (int i = 0; i < 13; i++) {
         this.keyStates[i] = false;
      }
   }

   public void keyPressed(int keyCode) {
      if (SerenityApp.gameState >= -2 || SerenityApp.gameState == 12) {
         // Outside state 30, keys '2', '5' and '8' are ignored.
         if (SerenityApp.gameState == 30 || !(keyCode == 50 | keyCode == 53 | keyCode == 56)) {
            if (keyCode == 51 && SerenityApp.gameState == 30 && !SerenityApp.mapLoaded && SerenityApp.hoverY > 0 && SerenityApp.lastSlot < 0) {
               // hoverY steps down only while lastSlot is negative; 100 blocks further steps until
               // lastSlot goes negative again.
               SerenityApp.lastSlot = 100;
               SerenityApp.hoverY--;
            }

            if (keyCode == 49 && SerenityApp.gameState == 30 && !SerenityApp.mapLoaded && SerenityApp.hoverX > 0) {
               SerenityApp.queueEvent(3, 0, SerenityApp.levelData[0][0] + SerenityApp.levelData[0][2], SerenityApp.levelData[0][1] + SerenityApp.levelData[0][3], 0, -6, 85, 85, -1);
               SerenityApp.hoverX--;
            }

            if (keyCode == 57 && SerenityApp.gameState == 30 && !SerenityApp.airborne && !SerenityApp.mapLoaded && SerenityApp.assetsLoaded && SerenityApp.coins > 0) {
               SerenityApp.coins--;
               SerenityApp.heat -= 10;
               if (SerenityApp.heat < 0) {
                  SerenityApp.heat = 0;
               }

               this.app.enqueueCommand(5, SerenityApp.levelData[0][0] + SerenityApp.levelData[0][2], SerenityApp.levelData[0][1] + SerenityApp.levelData[0][3], 0);
               SerenityApp.power++;
            }

            if (keyCode == 55 && SerenityApp.gameState == 30 && !SerenityApp.mapLoaded && SerenityApp.hasKey) {
               SerenityApp.hasKey = false;
               SerenityApp.blinkTimer = 1;
            }

            this.setKeyState(keyCode, true);
            if (this.keyStates[8] && SerenityApp.gameState == 30 && !SerenityApp.mapLoaded && SerenityApp.difficulty2 == 2) {
               // Slot 8 comes from key '5'; clearing it makes one press toggle levelIndex once,
               // between 0 and 1.
               this.keyStates[8] = false;
               SerenityApp.levelIndex = 1 - SerenityApp.levelIndex;
            }
         }
      }
   }

   public void keyReleased(int keyCode) {
      this.setKeyState(keyCode, false);
   }
}
