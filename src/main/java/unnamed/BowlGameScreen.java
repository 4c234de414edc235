/*
 * Runs a timed shaking minigame in which the number keys steer a water surface inside a bowl, and
 * keeping it off centre raises a power total that fills a cylinder on the right. run() starts the
 * round through startGame and resetGame. Each frame of about 100 ms it calls updatePower, moves
 * the offsets along aimChoice, derives level from power and elapsed time, and draws through
 * drawScene. A Timer task shares timeLeft with this loop and lowers it once a second unless
 * paused. updatePower ends the round when the cylinder is full or time is out, then adds a capped
 * score and shows the results.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BowlGameScreen extends LevelCanvas {
   private Image waterImage;
   private Image bowlImage;
   private Image bgImage;
   private int waveFrame;
   /**
    * Follows the keypad layout: 1 up-left, 2 up, 3 up-right, 4 left, 6 right, 7 down-left, 8 down;
    * 5, 9 and any other value take the default down-right move and splash spot.
    */
   private int aimChoice;
   /**
    * Ranges from 0 to 5000; its share of 5000 sets fillHeight.
    */
   private int power;
   /**
    * Counts consecutive updates in which either offset is beyond 3, and drops to 0 as soon as both
    * are within 3.
    */
   private int streak;
   /**
    * Grows only while an offset sits at 6 or -6, and is cleared only by resetGame, so it builds up
    * over the round.
    */
   private int pressureX;
   private int pressureY;
   /**
    * Boundary columns of three splash frames for each of three rows; frame n of a row spans
    * frameXs[row][n-1] to frameXs[row][n], and row r spans frameYs[r-1] to frameYs[r].
    */
   private final int[][] frameXs = new int[][]{{0, 13, 31, 43}, {0, 11, 33, 49}, {0, 13, 36, 57}};
   private final int[] frameYs = new int[]{0, 20, 34, 49};
   private int stepFrame = 0;
   private boolean blink;
   /**
    * Starts at 0, moves by 2 and is clamped, so it always holds an even value from -6 to 6.
    */
   private int offsetX;
   private int offsetY;
   private int fillHeight;
   private int timeLeft;
   private Timer countdownTimer;

   /**
    * Builds the screen once and then returns the same static instance, so selectCanvas is used
    * only on the first call.
    */
   public static Displayable getInstance(GameSelectCanvas selectCanvas) {
      if (currentDisplay == null) {
         currentDisplay = new BowlGameScreen(selectCanvas);
      }

      return currentDisplay;
   }

   private BowlGameScreen(GameSelectCanvas selectCanvas) {
      currentDisplay = this;
      this.gameState = selectCanvas;

      // A failed image load is swallowed and leaves that image field null.
      try {
         bgImage = Image.createImage("/images/games/bg.png");
         bowlImage = Image.createImage("/images/games/bowl_cylinder.png");
         waterImage = Image.createImage("/images/games/water.png");
      } catch (Exception e) {
      }

   }

   private void drawTimeLeft() {
      this.bufferGraphics.setColor(0, 130, 252);
      // The seconds sit against the right edge at x 128.
      this.bufferGraphics.drawString(this.timeLeft + "\"", 128, 0, Graphics.TOP | Graphics.RIGHT);
   }

   private void drawScene() {
      int tileX;
      int tileY;
      // Tiles of 21 pixels start at 0, 21, …, 126, seven per axis, and the last one runs past the
      // 128-pixel area.
      for(tileY = 0; tileY < 128; tileY += 21) {
         for(tileX = 0; tileX < 128; tileX += 21) {
            this.drawImageClipped(bgImage, tileX, tileY, 0, 0, 21, 21);
         }
      }

      this.drawImageClipped(bowlImage, 12, 38, 0, 0, 67, 65);
      // Flipping on every call draws the splash only on every second frame.
      this.blink = !this.blink;
      if (this.blink) {
         int dropX;
         int dropY;
         int row;
         switch(this.aimChoice) {
         case 1:
            dropX = 7;
            dropY = 35;
            row = 1;
            break;
         case 2:
            dropX = 42;
            dropY = 27;
            row = 2;
            break;
         case 3:
            dropX = 71;
            dropY = 38;
            row = 2;
            break;
         case 4:
            dropX = 2;
            dropY = 63;
            row = 1;
            break;
         case 5:
         default:
            dropX = 58;
            dropY = 89;
            row = 3;
            break;
         case 6:
            dropX = 77;
            dropY = 61;
            row = 2;
            break;
         case 7:
            dropX = 17;
            dropY = 89;
            row = 3;
            break;
         case 8:
            dropX = 39;
            dropY = 94;
            row = 3;
         }

         // Stronger shaking allows more splash frames
         ++this.stepFrame;
         if (Math.abs(this.offsetX) <= 2 && Math.abs(this.offsetY) <= 2) {
            if (this.stepFrame > 1) {
               this.stepFrame = 1;
            }
         } else if (Math.abs(this.offsetX) <= 4 && Math.abs(this.offsetY) <= 4) {
            if (this.stepFrame > 2) {
               this.stepFrame = 1;
            }
         } else if (this.stepFrame > 3) {
            this.stepFrame = 1;
         }

         // The source rectangle comes from the tables; for row 2 and stepFrame 2 it is x 11, width
         // 33 - 11 = 22, y 20, height 34 - 20 = 14.
         this.drawImageClipped(waterImage, dropX, dropY, this.frameXs[row - 1][this.stepFrame - 1], this.frameYs[row - 1], this.frameXs[row - 1][this.stepFrame] - this.frameXs[row - 1][this.stepFrame - 1], this.frameYs[row] - this.frameYs[row - 1]);
      }

      this.drawImageClipped(waterImage, 17 + this.offsetX, 42 + this.offsetY, 57 + this.waveFrame * 59, 0, 59, 54);
      this.drawImageClipped(bowlImage, 96, 38, 67, 0, 24, 65);
      // Copies only the bottom fillHeight rows of the full column so its base stays at y 103 (38 +
      // 65); fillHeight 13 copies source rows 52 to 64 to y 90 to 102.
      this.drawImageClipped(bowlImage, 96, 103 - this.fillHeight, 91, 65 - this.fillHeight, 24, this.fillHeight);
      this.drawTimeLeft();
   }

   private void resetGame() {
      this.aimChoice = 0;
      this.offsetX = 0;
      this.offsetY = 0;
      this.fillHeight = 0;
      this.streak = 0;
      this.pressureX = 0;
      this.pressureY = 0;
      this.power = 0;
      this.timeLeft = 30;
      this.blink = false;
      // Setting this lets keyPressed get past its resultShown check and reach the aim keys.
      this.resultShown = true;
      this.startTimer();
      this.running = true;
   }

   private void startGame() {
      this.maxLevel = ServerClient.gameData[37 + this.mode];
      this.running = true;
      this.paused = false;
      this.resetGame();
   }

   private void startTimer() {
      // The earlier timer is cancelled first so that only one task lowers timeLeft.
      if (this.countdownTimer != null) {
         this.countdownTimer.cancel();
         this.countdownTimer = null;
      }

      this.countdownTimer = new Timer();
      TimerTask countdownTask = new TimerTask() {
         public final void run() {
            if (countdownTimer != null) {
               if (timeLeft <= 0) {
                  countdownTimer.cancel();
                  countdownTimer = null;
               } else if (!paused) {
                  timeLeft--;
               }
            }

         }
      };
      // With a delay of 0 the first tick runs at once, so the count drops from 30 to 29 right
      // away. The tick after timeLeft reaches 0 cancels and clears the timer.
      this.countdownTimer.scheduleAtFixedRate(countdownTask, 0L, 1000L);
   }

   public final void run() {
      this.startGame();
      while (this.ready) {
         if (!this.paused) {
            this.updatePower();
            // A round that the update ended runs nothing more of the frame.
            if (!this.ready) {
               return;
            }

            long frameStart = System.currentTimeMillis();
            // A new direction is picked only when the surface is back at the centre. Otherwise it
            // keeps moving along the last aim up to the clamp, and only a key press for the
            // opposite way brings it back.
            if (this.offsetX == 0 && this.offsetY == 0) {
               this.aimChoice = ScreenFactory.randomBelow(9) + 1;
            }

            switch(this.aimChoice) {
            case 1:
               this.offsetX -= 2;
               this.offsetY -= 2;
               break;
            case 2:
               this.offsetY -= 2;
               break;
            case 3:
               this.offsetX += 2;
               this.offsetY -= 2;
               break;
            case 4:
               this.offsetX -= 2;
               break;
            case 5:
            default:
               this.offsetX += 2;
               this.offsetY += 2;
               break;
            case 6:
               this.offsetX += 2;
               break;
            case 7:
               this.offsetX -= 2;
               this.offsetY += 2;
               break;
            case 8:
               this.offsetY += 2;
            }

            if (this.offsetX < -6) {
               this.offsetX = -6;
            }

            if (this.offsetY < -6) {
               this.offsetY = -6;
            }

            if (this.offsetX > 6) {
               this.offsetX = 6;
            }

            if (this.offsetY > 6) {
               this.offsetY = 6;
            }

            this.waveFrame = ++this.waveFrame % 3;
            // With power 4000 and 10 seconds left: 1000 * 8 = 8000, 8000 / 50 = 160, 8000 % 50 =
            // 0, and 20 * 20 / 3 = 133, which gives 293. Power 4997 at the start gives 0 + 24 + 0
            // = 24, which the next check sets to 0.
            this.level = (5000 - this.power) * 8 / 50 + (5000 - this.power) * 8 % 50 + (30 - this.timeLeft) * 20 / 3;
            if (this.level <= 40) {
               this.level = 0;
            }

            // Checked again before drawing so a stop from outside during the frame skips it.
            if (!this.ready) {
               return;
            }

            this.drawScene();
            this.repaint();
            this.serviceRepaints();
            long elapsed;
            // Sleeps for what remains of 100 ms, so a frame that took 30 ms waits 70 ms more.
            if ((elapsed = System.currentTimeMillis() - frameStart) < 100L) {
               ScreenFactory.pause(100L - elapsed);
            }
            continue;
         }

         // While paused the loop only polls every 50 ms and leaves all game state as it is.
         ScreenFactory.pause(50L);
      }

   }

   private void addScore() {
      int score;
      // Adds a third of level to slot 1 and mirrors it into slot 3, capped at 300; 250 plus 293 /
      // 3 = 347 is stored as 300.
      if ((score = this.slotScores[1] + this.level / 3) < 300) {
         this.slotScores[1] = score;
         this.slotScores[3] = score;
      } else {
         this.slotScores[1] = 300;
         this.slotScores[3] = 300;
      }

   }

   private void updatePower() {
      // fillHeight reaches 65 only when power is 5000.
      if (this.fillHeight >= 65 || this.timeLeft <= 0) {
         this.running = false;
         this.addScore();
         ScreenFactory.pause(100L);
         this.showResults();
         return;
      }

      // On each axis an offset of ±4 adds 3 power and ±2 adds 1, while ±6 adds 2 pressure instead
      // of power; 0 adds nothing.
      switch(this.offsetX) {
      case -6:
      case 6:
         this.pressureX += 2;
         break;
      case -5:
      case 5:
         ++this.pressureX;
         break;
      case -4:
      case 4:
         this.power += 3;
         break;
      case -3:
      case 3:
         this.power += 2;
         break;
      case -2:
      case 2:
         ++this.power;
      }

      switch(this.offsetY) {
      case -6:
      case 6:
         this.pressureY += 2;
         break;
      case -5:
      case 5:
         ++this.pressureY;
         break;
      case -4:
      case 4:
         this.power += 3;
         break;
      case -3:
      case 3:
         this.power += 2;
         break;
      case -2:
      case 2:
         ++this.power;
      }

      if (Math.abs(this.offsetX) <= 3 && Math.abs(this.offsetY) <= 3) {
         this.streak = 0;
      } else {
         ++this.streak;
      }

      // The pressure bonus grows with both the time spent at the edge and the current streak;
      // pressures of 20 and 20 with streak 10 add 40 / 2 * 10 / 10 = 20.
      this.power += (this.pressureX + this.pressureY) / 2 * this.streak / 10;
      if (this.power > 5000) {
         this.power = 5000;
      }

      // Maps power onto the 65-pixel cylinder; power 2500 gives 65 * 2500 / 5000 = 32.
      this.fillHeight = 65 * this.power / 5000;
   }

   public final void keyPressed(int keyCode) {
      if (keyCode != KEY_STAR && keyCode != KEY_POUND) {
         // During an unfinished round, -6 goes back to the menu only when the round is running and
         // not paused; after the round ends, -6 falls through to the finished branch.
         if (!this.finished && keyCode == -6) {
            if (!this.paused && this.running) {
               this.returnToMenu();
            }

         } else if (!this.resultShown) {
            return;
         } else if (this.finished) {
            if (keyCode == -7) {
               this.quitGame();
            } else {
               if (keyCode == -6 || this.getGameAction(keyCode) == FIRE) {
                  this.startLevel();
               }

            }
         } else if (!this.ready) {
            return;
         } else {
            // Number keys pick the shaking direction
            switch(keyCode) {
            case KEY_NUM1:
               this.aimChoice = 1;
               return;
            case KEY_NUM2:
               this.aimChoice = 2;
               return;
            case KEY_NUM3:
               this.aimChoice = 3;
               return;
            case KEY_NUM4:
               this.aimChoice = 4;
               return;
            case KEY_NUM5:
            // Key 5 and any other key leave the current direction unchanged.
            default:
               return;
            case KEY_NUM6:
               this.aimChoice = 6;
               return;
            case KEY_NUM7:
               this.aimChoice = 7;
               return;
            case KEY_NUM8:
               this.aimChoice = 8;
               return;
            case KEY_NUM9:
               // Aim 9 has no case of its own in run or drawScene, so it moves and splashes like
               // the default.
               this.aimChoice = 9;
            }
         }
      }
   }

   /**
    * Drops the three images; they are loaded only in the constructor.
    */
   public final void prepareLevel() {
      this.bgImage = null;
      this.bowlImage = null;
      this.waterImage = null;
   }
}
