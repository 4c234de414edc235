/*
 * Runs a pouring game. Liquid streams from a tilted pot into one of three cup sprites, and the
 * player must stop the pour so the level ends between two marks. run() steps a per-frame state
 * machine held in state, moving the stream ends, the fill level and the scroll offset that
 * drawScene() reads to paint the buffer. keyPressed() jumps to state 3 when key 5 stops the pour.
 * Once the stream has drained and the view is back at rest, checkResult() either shows the results
 * or moves on through nextLevel() or advanceLevel(), which score and call resetLevel().
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class MixingGameScreen extends LevelCanvas {
   private boolean pourFinished;
   private Image mixImage;
   private Image potImage;
   private Image cupImage;
   /**
    * Pot columns are cumulative: frame f spans potFrameX[f-1] to potFrameX[f], so frames 1 to 3
    * are 33, 38 and 36 pixels wide. potOffsetX and potSpoutY use the same frame number.
    */
   private final int[] potFrameX = new int[]{0, 33, 71, 107};
   private final int[] potSpoutY = new int[]{0, 7, 18, 26};
   private final int[] potOffsetX = new int[]{0, 0, -5, -3};
   private int potFrame;
   /**
    * Indexed by cupType: height in pixels of a brim-full cup, height already poured when a level
    * starts, and the starting fillDelay.
    */
   private final int[] fullLevels = new int[]{36, 37, 31};
   private final int[] startLevels = new int[]{1, 16, 3};
   private final int[] fillDelays = new int[]{15, 15, 6};
   /**
    * Liquid height in pixels above the cup bottom at y 99.
    */
   private int fillLevel;
   /**
    * pourCounter units per pixel of fill. The counter gains 6 a frame, so a delay of 15 gives 6,
    * 12, 18 (fill, 3), 9, 15 (fill, 0): two pixels every five frames.
    */
   private int fillDelay;
   /**
    * Cup type t takes its fill sprite from columns t to t+1 and its outline from columns t+3 to
    * t+4.
    */
   private final int[] cupFrameX = new int[]{0, 33, 60, 88, 121, 148, 176};
   private int cupType;
   /**
    * Unscrolled y of the stream's ends; the stream is gone when they meet.
    */
   private int streamTop;
   private int streamBottom;
   private int streamFrame;
   // 0 stream falling, 1 cup filling, 2 view scrolls up, 3 pot tilts back, 4 view scrolls back down
   private int state;
   /**
    * Added to every drawn y: 0 at rest, up to 67 when the view shows the pot.
    */
   private int scrollOffset;
   private int upperMark;
   private int lowerMark;

   public static Displayable getInstance(GameSelectCanvas owner) {
      if(currentDisplay == null) {
         currentDisplay = new MixingGameScreen(owner);
      }

      return currentDisplay;
   }

   private MixingGameScreen(GameSelectCanvas owner) {
      this.streamFrame = 0;
      currentDisplay = this;
      this.gameState = owner;

      // A failed load is swallowed and leaves the image null.
      try {
         this.potImage = Image.createImage("/images/games/pot.png");
         this.cupImage = Image.createImage("/images/games/cup.png");
         this.mixImage = Image.createImage("/images/games/mix.png");
      } catch (Exception e) {
      }

   }

   private void drawUpperMark() {
      // The 3-pixel mark is centred on y 99 - upperMark, the line the fill top reaches at that
      // height.
      this.drawImageClipped(this.mixImage, 42, 99 - this.upperMark - 1 + this.scrollOffset, 4, 0, 18, 3);
   }

   private void drawLowerMark() {
      this.drawImageClipped(this.mixImage, 42, 99 - this.lowerMark - 1 + this.scrollOffset, 4, 0, 18, 3);
   }

   private void drawBackground() {
      this.bufferGraphics.setColor(12, 49, 139);
      this.bufferGraphics.fillRect(0, 0, 128, 128);
   }

   private void drawScene() {
      this.drawBackground();
      this.drawImageClipped(this.mixImage, 33, 99 + this.scrollOffset, 22, 0, 117, 29);
      this.drawImageClipped(this.mixImage, 13, 4 + this.scrollOffset, 4, 3, 11, 10);
      this.drawImageClipped(this.mixImage, 25, 16 + this.scrollOffset, 4, 3, 11, 10);
      this.drawImageClipped(this.mixImage, 20, 29 + this.scrollOffset, 4, 3, 11, 10);
      this.drawImageClipped(this.mixImage, 98, 46 + this.scrollOffset, 4, 3, 11, 10);
      this.drawImageClipped(this.cupImage, 65, 61 + this.scrollOffset, this.cupFrameX[this.cupType + 3], 0, this.cupFrameX[this.cupType + 4] - this.cupFrameX[this.cupType + 3], 38);
      // Toggles between the two 6-pixel stream sprites on every repaint, which animates the
      // stream.
      this.streamFrame = (this.streamFrame + 1)%2;

      // the stream is drawn in 6 pixel segments, the remainder as a shorter piece
      int segment;
      for(segment = 0; segment < (this.streamBottom - this.streamTop)/6; ++segment) {
         this.drawImageClipped(this.mixImage, 76, this.streamTop + segment*6 + this.scrollOffset, 0, this.streamFrame*6, 4, 6);
      }

      // For a 20-pixel stream, three segments cover streamTop to streamTop+18, and this 2-pixel
      // piece ends exactly at streamBottom.
      if((this.streamBottom - this.streamTop)%6 > 0) {
         this.drawImageClipped(this.mixImage, 76, this.streamBottom - (this.streamBottom - this.streamTop)%6 + this.scrollOffset, 0, this.streamFrame*6, 4, (this.streamBottom - this.streamTop)%6);
      }

      // Source rows start at 38 - fillLevel, so the sprite is uncovered from its bottom up as
      // fillLevel grows.
      this.drawImageClipped(this.cupImage, 65, 99 - this.fillLevel + this.scrollOffset, this.cupFrameX[this.cupType], 38 - this.fillLevel, this.cupFrameX[this.cupType + 1] - this.cupFrameX[this.cupType], this.fillLevel);
      // Drawn last, so the pot overlays the top of the stream. potFrame must stay 1 to 3, since
      // frame f reads potFrameX[f-1].
      this.drawImageClipped(this.potImage, 47 + this.potOffsetX[this.potFrame], -20 + this.scrollOffset, this.potFrameX[this.potFrame - 1], 0, this.potFrameX[this.potFrame] - this.potFrameX[this.potFrame - 1], 40);
   }

   private void resetLevel() {
      this.state = 0;
      this.potFrame = 3;
      // The stream starts at y 8, two pixels under the spout of frame 3, with zero length.
      this.streamTop = -20 + this.potSpoutY[3] + 2;
      this.streamBottom = this.streamTop;
      this.scrollOffset = 0;
      this.cupType = (this.level - 1)%3;
      this.fillLevel = this.startLevels[this.cupType];
      this.fillDelay = this.fillDelays[this.cupType];
      // The top mark falls in the last fifth of the room between start and full. For cup type 0
      // the room is 35, so upperMark is 1 + 28 plus ScreenFactory.randomBelow(7).
      this.upperMark = this.startLevels[this.cupType] + (this.fullLevels[this.cupType] - this.startLevels[this.cupType])*4/5 + ScreenFactory.randomBelow((this.fullLevels[this.cupType] - this.startLevels[this.cupType])/5);
      // The gap below the top mark narrows by one every four levels: 10 at level 1, down to the
      // clamp's floor of 3 from level 28.
      this.lowerMark = this.upperMark - 10 + this.level/4;
      if(this.lowerMark > this.upperMark - 3) {
         this.lowerMark = this.upperMark - 3;
      }

      this.resultShown = false;
      this.pourFinished = false;
   }

   private void startGame() {
      this.maxLevel = ServerClient.gameData[37 + this.mode];
      this.running = true;
      this.paused = false;
      this.resetLevel();
   }

   private void advanceLevel() {
      this.resultShown = false;
      this.showLoading();
      int score = this.level;
      if(this.bonusMode) {
         score = this.level - 25 + 1;
      }

      // Level 5 earns 25/10 + 10 = 12; in bonus mode level 30 counts as 6 and earns 13. Slot 2 is
      // capped at 300 and copied to slot 4.
      score = score*score/10 + 10;
      if(score + this.slotScores[2] < 300) {
         score += this.slotScores[2];
         this.slotScores[2] = score;
         this.slotScores[4] = this.slotScores[2];
      } else {
         this.slotScores[2] = 300;
         this.slotScores[4] = this.slotScores[2];
      }

      ++this.level;
      this.resetLevel();
   }

   public final void run() {
      int pourCounter = 0;
      int blinkCounter = 16;
      this.startGame();

      while(this.ready) {
         if(this.paused) {
            ScreenFactory.pause(50L);
         } else {
            long frameStart = System.currentTimeMillis();
            switch(this.state) {
            case 0:
               // Grows the stream until it touches the starting surface at 99 -
               // startLevels[cupType].
               this.streamBottom += 6;
               if(this.streamBottom > 99 - this.startLevels[this.cupType]) {
                  this.streamBottom = 99 - this.startLevels[this.cupType];
                  this.state = 1;
               }
               break;
            case 1:
               // Scrolling starts once 7 pixels have poured in.
               if(this.fillLevel > this.startLevels[this.cupType] + 6) {
                  this.state = 2;
               }
               break;
            case 2:
               this.scrollOffset += 6;
               if(this.scrollOffset > 67) {
                  this.scrollOffset = 67;
                  this.resultShown = true;
               }
               break;
            case 3:
               // Tilting back takes two frames (3 to 2 to 1) while the stream's top leaves the
               // spout.
               this.streamTop += 6;
               --this.potFrame;
               if(this.potFrame == 1) {
                  this.state = 4;
               }
               break;
            case 4:
               // Both values clamp, so the equality test below can match exactly.
               this.streamTop += 6;
               if(this.streamTop > this.streamBottom) {
                  this.streamTop = this.streamBottom;
               }

               this.scrollOffset -= 6;
               if(this.scrollOffset < 0) {
                  this.scrollOffset = 0;
               }

               if(this.streamTop == this.streamBottom && this.scrollOffset == 0) {
                  this.pourFinished = true;
               }
               break;
            default:
               break;
            }

            // Filling goes on in states 3 and 4 while any stream is still in the air, so the
            // falling part still lands after key 5.
            if(this.state != 0 && this.streamTop != this.streamBottom) {
               pourCounter += 6;
               if(pourCounter >= this.fillDelay) {
                  // Subtracting instead of zeroing carries the remainder into the next pixel; at
                  // most one pixel is added per frame.
                  pourCounter -= this.fillDelay;
                  ++this.fillLevel;
                  --this.streamBottom;
                  // Cup type 1 slows until the midpoint of its range and then speeds up, type 2
                  // slows steadily, and type 0 keeps its rate.
                  switch(this.cupType) {
                  case 1:
                     if(this.fillLevel <= (this.startLevels[this.cupType] + this.fullLevels[this.cupType])/2) {
                        this.fillDelay += 2;
                     } else {
                        this.fillDelay -= 2;
                     }
                     break;
                  case 2:
                     this.fillDelay += 2;
                  }
               }
            }

            // A brim-full cup ends the pour by itself, as key 5 would.
            if(this.state == 2 && this.fillLevel == this.fullLevels[this.cupType]) {
               this.state = 3;
               this.resultShown = false;
            }

            this.drawScene();
            // Marks show at blinkCounter 16, 13, 12, 9, 8 and so on; at 0 the counter is held, so
            // they then stay on.
            if(blinkCounter%4 < 2) {
               this.drawUpperMark();
               this.drawLowerMark();
               --blinkCounter;
               if(blinkCounter < 0) {
                  blinkCounter = 0;
               }
            } else {
               --blinkCounter;
            }

            if(!this.ready) {
               return;
            }

            this.repaint();
            this.serviceRepaints();
            long elapsed = System.currentTimeMillis() - frameStart;
            if(elapsed < 80L) {
               ScreenFactory.pause(80L - elapsed);
            }

            // Holds once state 4 has drained the stream and scrolled back; on a fresh level, state
            // 0 has already lengthened the stream earlier in the same frame.
            if(this.scrollOffset == 0 && this.streamTop == this.streamBottom) {
               pourCounter = 0;
               blinkCounter = 16;
               this.checkResult();
            }
         }
      }

   }

   private void checkResult() {
      // A miss blinks the crossed mark three times, 240 ms per step, with the other mark steady,
      // before the results.
      if(this.fillLevel > this.upperMark || this.fillLevel < this.lowerMark) {
         for(int blink = 0; blink < 6; ++blink) {
            this.drawScene();
            if(this.fillLevel > this.upperMark) {
               this.drawLowerMark();
               if(blink%2 == 1) {
                  this.drawUpperMark();
               }
            } else {
               this.drawUpperMark();
               if(blink%2 == 1) {
                  this.drawLowerMark();
               }
            }

            this.repaint();
            ScreenFactory.pause(240L);
         }

         this.showResults();
      } else {
         ScreenFactory.pause(300L);
         if(this.mode == 0) {
            this.nextLevel();
         } else {
            this.advanceLevel();
         }
      }

   }

   public final void keyPressed(int keyCode) {
      // Once pourFinished is set, the menu key does nothing until the next level.
      if(!super.finished && keyCode == -6) {
         if(!this.paused && this.running && !this.pourFinished) {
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
         } else if(this.ready) {
            // Key 5 stops the pour. It only arrives while resultShown is on, which happens only
            // after the scroll ends in state 2.
            if(keyCode == KEY_NUM5) {
               this.state = 3;
               this.resultShown = false;
            }

         }
      }
   }

   public final void prepareLevel() {
      this.cupImage = null;
      this.potImage = null;
      this.mixImage = null;
   }
}
