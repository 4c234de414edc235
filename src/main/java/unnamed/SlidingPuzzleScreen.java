/*
 * Runs a 4x4 sliding-tile puzzle on a 128-pixel board cut from one of three pictures. resetLevel()
 * shuffles with random legal moves and, up to level 9, shows the whole picture for a 5-second
 * countdown ticked by a 100 ms timer. run() polls that countdown and switches to play, where a
 * 1-second timer redraws the elapsed-seconds clock. keyPressed() slides tiles into the gap and
 * calls checkSolved() whenever the gap returns to the bottom-right cell; a solved board stops the
 * clock and moves on through nextLevel() or advanceLevel().
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlidingPuzzleScreen extends LevelCanvas {
   private int imageIndex;
   private Image[] images;
   /**
    * Row-major board: tiles[cell] is the picture piece shown at that cell, piece p taken from
    * column p % 4 and row p / 4. The board is solved when every cell holds its own number.
    */
   private int[] tiles = new int[16];
   /**
    * Cell of the gap; the piece number stored there is never drawn.
    */
   private int emptyIndex;
   private int swapTemp;
   /**
    * Legal moves still to make in shuffle().
    */
   private int shuffleSteps;
   private int direction;
   // 0 = whole picture shown during the countdown, 1 = shuffled tiles in play
   private int phase;
   // remaining preview time in tenths of a second
   private int countdown;
   private int elapsedSeconds;
   private Timer countdownTimer;
   private Timer clockTimer;

   /**
    * One shared instance; the constructor also stores itself in currentDisplay.
    */
   public static Displayable getInstance(GameSelectCanvas owner) {
      if(currentDisplay == null) {
         currentDisplay = new SlidingPuzzleScreen(owner);
      }

      return currentDisplay;
   }

   private SlidingPuzzleScreen(GameSelectCanvas owner) {
      currentDisplay = this;
      this.gameState = owner;

      // A failed load is swallowed and leaves that picture null.
      try {
         this.images = new Image[3];
         this.images[0] = Image.createImage("/images/games/libai1.png");
         this.images[1] = Image.createImage("/images/games/libai2.png");
         this.images[2] = Image.createImage("/images/games/libai3.png");
      } catch (Exception e) {
      }

   }

   private void drawBoard() {
      this.bufferGraphics.setColor(0);
      this.bufferGraphics.fillRect(0, 0, 128, 128);
      int cell;
      if(this.phase != 0) {
         for(cell = 0; cell < this.tiles.length; ++cell) {
            if(cell == this.emptyIndex) {
               this.bufferGraphics.setColor(0);
               this.bufferGraphics.fillRect(cell % 4 * 128 / 4, cell / 4 * 128 / 4, (cell % 4 + 1) * 128 / 4, (cell / 4 + 1) * 128 / 4);
            } else {
               // Tiles are 32 pixels square. For example, cell 6 (column 2, row 1) is drawn at
               // (64, 32) from the picture area of whichever piece tiles[6] holds.
               this.drawImageClipped(this.images[this.imageIndex], cell % 4 * 128 / 4, cell / 4 * 128 / 4, this.tiles[cell] % 4 * 128 / 4, this.tiles[cell] / 4 * 128 / 4, 128 / 4, 128 / 4);
            }
         }

         // grid lines between the tiles
         this.bufferGraphics.setColor(255, 255, 0);

         for(cell = 1; cell < 4; ++cell) {
            this.bufferGraphics.drawLine(cell * 128 / 4, 0, cell * 128 / 4, 128);
         }

         for(cell = 1; cell < 4; ++cell) {
            this.bufferGraphics.drawLine(0, cell * 128 / 4, 128, cell * 128 / 4);
         }
      } else {
         this.bufferGraphics.drawImage(this.images[this.imageIndex], 0, 0, Graphics.TOP|Graphics.LEFT);
      }

      this.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      this.bufferGraphics.setColor(200, 0, 0);
      if(this.phase == 0) {
         // Tenths shown as seconds: countdown 49 prints 4.9.
         this.bufferGraphics.drawString(this.countdown / 10 + "." + this.countdown % 10, 128, 2, Graphics.TOP|Graphics.RIGHT);
      } else if(this.phase == 1) {
         this.bufferGraphics.drawString(String.valueOf(this.elapsedSeconds), 128, 2, Graphics.TOP|Graphics.RIGHT);
      }

   }

   private void resetLevel() {
      // Level 1 uses picture 1 and level 3 uses picture 0, cycling through the three.
      this.imageIndex = this.level % this.images.length;
      this.elapsedSeconds = 0;
      this.countdown = 50;

      for(int cell = 0; cell < this.tiles.length; ++cell) {
         this.tiles[cell] = cell;
      }

      // The gap starts at the bottom-right cell, where checkSolved() expects it on a solved board.
      this.emptyIndex = this.tiles.length - 1;
      this.shuffleSteps = 70;
      // Moving the gap only by legal moves keeps the arrangement solvable.
      this.shuffle();
      // Later levels skip the preview and start play and the clock at once.
      if(this.level <= 9) {
         this.resultShown = false;
         this.phase = 0;
         this.startCountdown();
      } else {
         this.phase = 1;
         this.resultShown = true;
         this.startClock();
      }

      // Painted here because the run loop redraws only when the phase changes.
      this.drawBoard();
      this.repaint();
      this.serviceRepaints();
   }

   private void startGame() {
      this.maxLevel = ServerClient.gameData[37 + this.mode];
      this.running = true;
      this.paused = false;
      this.resetLevel();
   }

   // moves the empty cell randomly until the wanted number of valid moves is done
   private void shuffle() {
      while(this.shuffleSteps > 0) {
         // Direction 0 moves the gap up, 1 right, 2 down and 3 left; a move off the edge is
         // retried without being counted.
         this.direction = ScreenFactory.randomBelow(4);
         switch(this.direction) {
         case 0:
            if(this.emptyIndex - 4 >= 0) {
               this.swapTemp = this.tiles[this.emptyIndex];
               this.tiles[this.emptyIndex] = this.tiles[this.emptyIndex - 4];
               this.tiles[this.emptyIndex - 4] = this.swapTemp;
               this.emptyIndex -= 4;
               --this.shuffleSteps;
            }
            break;
         case 1:
            if(this.emptyIndex % 4 != 3) {
               this.swapTemp = this.tiles[this.emptyIndex];
               this.tiles[this.emptyIndex] = this.tiles[this.emptyIndex + 1];
               this.tiles[this.emptyIndex + 1] = this.swapTemp;
               ++this.emptyIndex;
               --this.shuffleSteps;
            }
            break;
         case 2:
            if(this.emptyIndex + 4 < 16) {
               this.swapTemp = this.tiles[this.emptyIndex];
               this.tiles[this.emptyIndex] = this.tiles[this.emptyIndex + 4];
               this.tiles[this.emptyIndex + 4] = this.swapTemp;
               this.emptyIndex += 4;
               --this.shuffleSteps;
            }
            break;
         case 3:
            if(this.emptyIndex % 4 != 0) {
               this.swapTemp = this.tiles[this.emptyIndex];
               this.tiles[this.emptyIndex] = this.tiles[this.emptyIndex - 1];
               this.tiles[this.emptyIndex - 1] = this.swapTemp;
               --this.emptyIndex;
               --this.shuffleSteps;
            }
         }
      }

   }

   private void startCountdown() {
      this.countdownTimer = new Timer();
      TimerTask task = new TimerTask() {
         public final void run() {
            // Checked because both startClock() and this task cancel the timer and null the field.
            if(countdownTimer != null) {
               if(paused) {
                  return;
               }

               if(phase == 0) {
                  if(countdown <= 0) {
                     countdownTimer.cancel();
                     countdownTimer = null;
                     return;
                  }

                  // Draws before decrementing, so the first tick shows 5.0 and the last shows 0.1;
                  // the tick that finds 0 cancels the timer.
                  drawBoard();
                  repaint();
                  serviceRepaints();
                  --countdown;
               } else {
                  countdownTimer.cancel();
                  countdownTimer = null;
               }
            }

         }
      };
      this.countdownTimer.scheduleAtFixedRate(task, 0L, 100L);
   }

   private void startClock() {
      // The preview timer may still be running when play begins.
      if(this.countdownTimer != null) {
         this.countdownTimer.cancel();
         this.countdownTimer = null;
      }

      this.clockTimer = new Timer();
      TimerTask task = new TimerTask() {
         public final void run() {
            if(clockTimer != null) {
               if(paused) {
                  return;
               }

               if(phase == 1) {
                  // The first tick runs at once and shows 0; afterwards the count rises once a
                  // second while not paused.
                  drawBoard();
                  repaint();
                  serviceRepaints();
                  ++elapsedSeconds;
               }
            }

         }
      };
      this.clockTimer.scheduleAtFixedRate(task, 0L, 1000L);
   }

   private void advanceLevel() {
      this.resultShown = false;
      this.showLoading();
      int score;
      if(this.bonusMode) {
         score = this.level - 25 + 1;
      } else {
         score = this.level;
      }

      // Level 10 earns 100/10 + 10 = 20. Slot 3 is capped at 300 and copied to slot 4.
      score = score * score / 10 + 10;
      if(score + this.slotScores[3] < 300) {
         this.slotScores[3] += score;
         this.slotScores[4] = this.slotScores[3];
      } else {
         this.slotScores[3] = 300;
         this.slotScores[4] = this.slotScores[3];
      }

      ++this.level;
      this.resetLevel();
   }

   public final void run() {
      this.startGame();
      this.ready = true;

      while(this.ready) {
         if(this.paused) {
            ScreenFactory.pause(50L);
         } else {
            switch(this.phase) {
            case 0:
               // The preview has run out: play starts, and resultShown lets the move keys through.
               if(this.countdown <= 0) {
                  this.phase = 1;
                  this.resultShown = true;
                  this.startClock();
                  this.drawBoard();
                  this.repaint();
                  this.serviceRepaints();
               }
               break;
            }

            // Polls every 50 ms; other drawing happens in the timers and in the key handler.
            ScreenFactory.pause(50L);
            if(!this.ready) {
               return;
            }
         }
      }

   }

   private void checkSolved() {
      for(int cell = 0; cell < this.tiles.length; ++cell) {
         if(this.tiles[cell] != cell) {
            return;
         }
      }

      if(this.clockTimer != null) {
         this.clockTimer.cancel();
         this.clockTimer = null;
      }

      // The clock is stopped first, so the shown time stays at the solving time during the pause.
      ScreenFactory.pause(300L);
      if(this.mode == 0) {
         this.nextLevel();
      } else {
         this.advanceLevel();
      }

   }

   public final void keyPressed(int keyCode) {
      // -6 opens the menu whenever it is closed, even while input is off. Every other key needs
      // resultShown.
      if(!super.finished && keyCode == -6) {
         if(!this.paused && this.running) {
            this.returnToMenu();
         }

      } else if(this.resultShown) {
         if(super.finished) {
            if(keyCode == -7) {
               this.quitGame();
            } else {
               if(keyCode == -6 || this.getGameAction(keyCode) == Canvas.FIRE) {
                  this.startLevel();
               }

            }
         } else {
            if(this.ready) {
               // Keys name the way a tile slides: 4 moves the tile right of the gap left, 6 the
               // tile on its left right, 8 the tile above down, and 2 the tile below up. A move
               // that would leave the board does nothing.
               switch(keyCode) {
               case KEY_NUM4:
                  if(this.emptyIndex % 4 != 3) {
                     this.swapTemp = this.tiles[this.emptyIndex];
                     this.tiles[this.emptyIndex] = this.tiles[this.emptyIndex + 1];
                     this.tiles[this.emptyIndex + 1] = this.swapTemp;
                     ++this.emptyIndex;
                  }
                  break;
               case KEY_NUM6:
                  if(this.emptyIndex % 4 != 0) {
                     this.swapTemp = this.tiles[this.emptyIndex];
                     this.tiles[this.emptyIndex] = this.tiles[this.emptyIndex - 1];
                     this.tiles[this.emptyIndex - 1] = this.swapTemp;
                     --this.emptyIndex;
                  }
                  break;
               case KEY_NUM8:
                  if(this.emptyIndex - 4 >= 0) {
                     this.swapTemp = this.tiles[this.emptyIndex];
                     this.tiles[this.emptyIndex] = this.tiles[this.emptyIndex - 4];
                     this.tiles[this.emptyIndex - 4] = this.swapTemp;
                     this.emptyIndex -= 4;
                  }
                  break;
               case KEY_NUM2:
                  if(this.emptyIndex + 4 < 16) {
                     this.swapTemp = this.tiles[this.emptyIndex];
                     this.tiles[this.emptyIndex] = this.tiles[this.emptyIndex + 4];
                     this.tiles[this.emptyIndex + 4] = this.swapTemp;
                     this.emptyIndex += 4;
                  }
               }

               // Any move key redraws, even when its move was blocked; the solved test runs only
               // while the gap is in the bottom-right cell.
               switch(keyCode) {
               case KEY_NUM2:
               case KEY_NUM4:
               case KEY_NUM6:
               case KEY_NUM8:
                  this.drawBoard();
                  this.repaint();
                  this.serviceRepaints();
                  if(this.emptyIndex == this.tiles.length - 1) {
                     this.checkSolved();
                  }
               default:
               }
            }

         }
      }
   }

   public final void prepareLevel() {
      // Drops the pictures; only the constructor loads them.
      this.images[0] = null;
      this.images[1] = null;
      this.images[2] = null;
      this.images = null;
   }
}
