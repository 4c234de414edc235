/*
 * Runs a timed find-the-pot mini game on a 128-pixel square buffer: a pot hides among randomly
 * placed flowers, and the player presses the keypad digit for the ninth of the screen that holds
 * it. resetGame sets up a round and starts a Timer that counts down in tenths of a second.
 * Meanwhile the run loop idles until throwing is set, either by a digit key or by the timer when
 * time runs out or a zone has been chosen. It then sweeps a 40-pixel band leftward across the
 * scene, and when the band leaves the screen, processTurn compares selectedZone with targetZone.
 * The timer thread, the key handler and the run loop all share throwing, selectedZone and
 * resultShown.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class PotGameScreen
extends LevelCanvas {
    private Image potImage;
    private Image flowerImage;
    private boolean throwing;
    private int flowerCount;
    /**
     * Column bounds in the flower image for the standing sprites: type t uses x from flowerSrcX[t]
     * up to flowerSrcX[t+1], so four entries cover types 0..2, for example type 2 spans 37..68, 31
     * pixels wide.
     */
    private int[] flowerSrcX;
    /**
     * Column bounds for the sprites drawn inside the sweeping band, indexed the same way, for
     * example type 1 spans 19..39, 20 pixels wide.
     */
    private int[] flowerSrcY;
    /**
     * Sprite type per flower, 0..2 from randomBelow(3), so type + 1 stays inside both four-entry
     * bound arrays.
     */
    private int[] flowerType;
    private int[] flowerX;
    private int[] flowerY;
    private int potX;
    private int potY;
    /**
     * Left edge of the sweeping band, compared with x positions, so the band moves horizontally;
     * resetGame sets it to 128 and run lowers it by 10 per frame.
     */
    private int offsetY;
    /**
     * Zone 1..9 that holds the pot centre, set by placePot.
     */
    private int targetZone;
    /**
     * Zone picked by a digit key; 0 means none yet, which the timer reads as still waiting.
     */
    private int selectedZone;
    /**
     * Time left in tenths of a second, lowered by one on each 100 ms timer tick.
     */
    private int remainingTenths;
    private Timer timer;

    /**
     * Returns whatever LevelCanvas.currentDisplay already holds and builds a PotGameScreen only
     * when it is null; the constructor also stores itself there.
     */
    public static Displayable getInstance(GameSelectCanvas screen) {
        if (LevelCanvas.currentDisplay == null) {
            LevelCanvas.currentDisplay = new PotGameScreen(screen);
        }
        return LevelCanvas.currentDisplay;
    }

    /**
     * Image load errors are swallowed, which leaves the image fields null.
     */
    private PotGameScreen(GameSelectCanvas screen) {
        this.flowerSrcX = new int[]{0, 19, 37, 68};
        this.flowerSrcY = new int[]{0, 19, 39, 67};
        LevelCanvas.currentDisplay = this;
        super.gameState = screen;
        try {
            this.potImage = Image.createImage("/images/games/pot.png");
            this.flowerImage = Image.createImage("/images/games/flower.png");
        }
        catch (Exception exception) {
        }
    }

    /**
     * Clears a white box at the top right of the buffer and writes the remaining time into it.
     */
    private void drawTimeLeft() {
        super.bufferGraphics.setColor(255, 255, 255);
        super.bufferGraphics.fillRect(85, 0, 35, 17);
        super.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        super.bufferGraphics.setColor(0);
        // Tenths are shown as seconds, so 37 becomes "3.7", right-aligned at x 128.
        super.bufferGraphics.drawString("\u5269\u4f59: " + this.remainingTenths / 10 + "." + this.remainingTenths % 10 + "\u79d2", 128, 2, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Before a throw, draws the pot and then every flower over it. During a throw, flowers whose x
     * lies in the band offsetY..offsetY+40 switch to the 22-pixel-high sprites from flowerSrcY
     * with a per-type x shift. The pot is drawn above them when its centre potX+16 is in the band,
     * and beneath everything otherwise.
     */
    private void drawScene() {
        super.bufferGraphics.setColor(255, 255, 255);
        super.bufferGraphics.fillRect(0, 0, 128, 128);
        if (!this.throwing) {
            super.drawImageClipped(this.potImage, this.potX, this.potY, 0, 0, 33, 40);
            for (int fi = 0; fi < this.flowerCount; ++fi) {
                super.drawImageClipped(this.flowerImage, this.flowerX[fi], this.flowerY[fi], this.flowerSrcX[this.flowerType[fi]], 22, this.flowerSrcX[this.flowerType[fi] + 1] - this.flowerSrcX[this.flowerType[fi]], 26);
            }
            return;
        }
        // A pot outside the band goes first so the flowers cover it.
        if (this.potX + 16 < this.offsetY || this.potX + 16 > this.offsetY + 40) {
            super.drawImageClipped(this.potImage, this.potX, this.potY, 0, 0, 33, 40);
        }
        for (int fi = 0; fi < this.flowerCount; ++fi) {
            // Indexes that are multiples of flowerCount/10 keep the standing sprite even inside
            // the band; with 80 flowers that is every 8th, starting at 0. flowerCount is at least
            // 78, so the divisor is at least 7.
            if (fi % (this.flowerCount / 10) == 0 || this.flowerX[fi] < this.offsetY || this.flowerX[fi] > this.offsetY + 40) continue;
            int flx = 0;
            // Shifts x by -5, -2 or +3 for types 0, 1 and 2.
            if (this.flowerType[fi] == 0) {
                flx = this.flowerX[fi] - 5;
            }
            if (this.flowerType[fi] == 1) {
                flx = this.flowerX[fi] - 2;
            }
            if (this.flowerType[fi] == 2) {
                flx = this.flowerX[fi] + 3;
            }
            super.drawImageClipped(this.flowerImage, flx, this.flowerY[fi] + 4, this.flowerSrcY[this.flowerType[fi]], 0, this.flowerSrcY[this.flowerType[fi] + 1] - this.flowerSrcY[this.flowerType[fi]], 22);
        }
        // A pot inside the band is drawn after the band sprites, so it appears over them.
        if (this.potX + 16 >= this.offsetY && this.potX + 16 <= this.offsetY + 40) {
            super.drawImageClipped(this.potImage, this.potX, this.potY, 0, 0, 33, 40);
        }
        for (int fi = 0; fi < this.flowerCount; ++fi) {
            // Draws every flower the band loop skipped, in the standing sprite, so each flower is
            // drawn exactly once.
            if (this.flowerX[fi] >= this.offsetY && this.flowerX[fi] <= this.offsetY + 40 && fi % (this.flowerCount / 10) != 0) continue;
            super.drawImageClipped(this.flowerImage, this.flowerX[fi], this.flowerY[fi], this.flowerSrcX[this.flowerType[fi]], 22, this.flowerSrcX[this.flowerType[fi] + 1] - this.flowerSrcX[this.flowerType[fi]], 26);
        }
    }

    /**
     * Level 1 gives 99 tenths, level 2 gives 70, and later levels get 41 - level with a floor of
     * 8, so level 10 gets 31 and level 33 onward gets 8.
     */
    private void resetGame() {
        if (super.level == 1) {
            this.remainingTenths = 99;
        } else if (super.level == 2) {
            this.remainingTenths = 70;
        } else {
            this.remainingTenths = 41 - super.level;
            if (this.remainingTenths < 8) {
                this.remainingTenths = 8;
            }
        }
        // One more flower per level, starting from 78 at level 1 and capped at 130 from level 53.
        this.flowerCount = 77 + super.level;
        if (this.flowerCount > 130) {
            this.flowerCount = 130;
        }
        // Flowers and pot are placed before the first draw, and resultShown is set only after that
        // frame is shown, so digit keys are ignored until the round is visible.
        this.createFlowers();
        this.placePot();
        this.offsetY = 128;
        this.selectedZone = 0;
        this.throwing = false;
        this.drawScene();
        this.drawTimeLeft();
        this.repaint();
        this.serviceRepaints();
        super.resultShown = true;
        this.startTimer();
    }

    /**
     * Positions fall in 0..107 by 0..101; overlaps and repeated positions are allowed.
     */
    private void createFlowers() {
        this.flowerX = new int[this.flowerCount];
        this.flowerY = new int[this.flowerCount];
        this.flowerType = new int[this.flowerCount];
        for (int fi = 0; fi < this.flowerCount; ++fi) {
            this.flowerX[fi] = ScreenFactory.randomBelow(108);
            this.flowerY[fi] = ScreenFactory.randomBelow(102);
            this.flowerType[fi] = ScreenFactory.randomBelow(3);
        }
    }

    /**
     * The pot centre is (potX+16, potY+20). The values 42 and 86 split each axis into thirds, and
     * zones are numbered like the keypad, row by row. For example, potX 10 and potY 70 give centre
     * (26, 90), which is the left column and bottom row, so zone 7.
     */
    private void placePot() {
        this.potX = ScreenFactory.randomBelow(95);
        this.potY = ScreenFactory.randomBelow(88);
        if (this.potX + 16 <= 42) {
            if (this.potY + 20 <= 42) {
                this.targetZone = 1;
            } else if (this.potY + 20 >= 86) {
                this.targetZone = 7;
            } else {
                this.targetZone = 4;
            }
        } else if (this.potX + 16 >= 86) {
            if (this.potY + 20 <= 42) {
                this.targetZone = 3;
            } else if (this.potY + 20 >= 86) {
                this.targetZone = 9;
            } else {
                this.targetZone = 6;
            }
        } else if (this.potY + 20 <= 42) {
            this.targetZone = 2;
        } else if (this.potY + 20 >= 86) {
            this.targetZone = 8;
        } else {
            this.targetZone = 5;
        }
    }

    /**
     * Reads maxLevel from ServerClient.gameData at 37 + mode, then unpauses and starts the first
     * round.
     */
    private void startGame() {
        super.maxLevel = ServerClient.gameData[37 + super.mode];
        super.running = true;
        super.paused = false;
        this.resetGame();
    }

    /**
     * Cancels any earlier timer so that only one counts down. Each tick redraws and lowers the
     * time. Once the time reaches 0 or a zone is picked, the task sets throwing for the run loop
     * and cancels itself. When time runs out, selectedZone is still 0, which never equals
     * targetZone, so the turn is lost.
     */
    private void startTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        this.timer = new Timer();
        TimerTask task = new TimerTask(){

            public final void run() {
                // While paused, the countdown holds still.
                if (paused) {
                    return;
                }
                if (remainingTenths <= 0 || selectedZone != 0) {
                    resultShown = false;
                    throwing = true;
                    timer.cancel();
                    timer = null;
                    return;
                }
                drawTimeLeft();
                repaint(85, 23, 35, 17);
                remainingTenths--;
            }
        };
        this.timer.scheduleAtFixedRate(task, 0, 100);
    }

    /**
     * Adds 10 plus bonusPoint squared over 10 (integer division) to slotScores[0], mirrors it into
     * slotScores[2] and caps it at 300; in bonus mode level 25 counts as 1. For example, level 12
     * with 40 points gives 40 + 10 + 144/10 = 64. The level then rises and a new round starts.
     */
    private void advanceLevel() {
        super.resultShown = false;
        super.showLoading();
        int bonusPoint = super.level;
        if (super.bonusMode) {
            bonusPoint = super.level - 25 + 1;
        }
        int score = super.slotScores[0] + 10 + bonusPoint * bonusPoint / 10;
        if (score < 300) {
            super.slotScores[0] = score;
            super.slotScores[2] = score;
        } else {
            super.slotScores[2] = super.slotScores[0] = 300;
        }
        super.level++;
        this.resetGame();
    }

    /**
     * Waits in 50 ms steps while paused or idle. During a throw it moves the band 10 pixels left
     * per frame at about 80 ms per frame, subtracting the draw time from the sleep.
     */
    public final void run() {
        this.startGame();
        while (super.ready) {
            if (super.paused || !this.throwing) {
                ScreenFactory.pause(50L);
                continue;
            }
            // The band has left the left edge; starting from offsetY 128, this happens on the
            // check at -42, after 17 drawn frames.
            if (this.offsetY + 40 < 1) {
                this.throwing = false;
            }
            if (!this.throwing) {
                this.processTurn();
            }
            long startTime = System.currentTimeMillis();
            this.offsetY -= 10;
            // ready can be cleared on another thread while a frame is being prepared; in that case
            // the loop leaves without drawing.
            if (!super.ready) {
                return;
            }
            this.drawScene();
            this.repaint();
            this.serviceRepaints();
            long wt = System.currentTimeMillis() - startTime;
            if (wt >= 80) continue;
            ScreenFactory.pause(80 - wt);
        }
    }

    /**
     * A wrong zone ends the game through showResults. In mode 0, which is the random pick from
     * ScreenFactory, a hit moves on through nextLevel; in any other mode advanceLevel scores it
     * and starts the next round here.
     */
    private void processTurn() {
        if (this.selectedZone != this.targetZone) {
            super.showResults();
            return;
        }
        if (super.mode == 0) {
            super.nextLevel();
        } else {
            this.advanceLevel();
        }
    }

    /**
     * While not finished, key -6 returns to the menu only when the game is running and not paused.
     * Without resultShown, no other key is handled. After the game finishes, -7 quits and -6 or
     * FIRE starts again.
     */
    public final void keyPressed(int key) {
        if (key == KEY_STAR || key == KEY_POUND || key == KEY_NUM0) {
            return;
        }
        if (!super.finished && key == -6) {
            if (!super.paused) {
                if (!super.running) {
                    return;
                }
                super.returnToMenu();
            }
            return;
        }
        if (!super.resultShown) {
            return;
        }
        if (super.finished) {
            if (key == -7) {
                super.quitGame();
            } else if (key == -6 || super.getGameAction(key) == FIRE) {
                super.startLevel();
            }
            return;
        }
        if (!super.ready) {
            return;
        }
        // Any digit 1..9 starts the throw at once and clears resultShown, so further digits are
        // ignored until the next round; the second switch records which zone was chosen.
        switch (key) {
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9: {
                super.resultShown = false;
                this.throwing = true;
            }
        }
        switch (key) {
            case KEY_NUM1: {
                this.selectedZone = 1;
                break;
            }
            case KEY_NUM2: {
                this.selectedZone = 2;
                break;
            }
            case KEY_NUM3: {
                this.selectedZone = 3;
                break;
            }
            case KEY_NUM4: {
                this.selectedZone = 4;
                break;
            }
            case KEY_NUM5: {
                this.selectedZone = 5;
                break;
            }
            case KEY_NUM6: {
                this.selectedZone = 6;
                break;
            }
            case KEY_NUM7: {
                this.selectedZone = 7;
                break;
            }
            case KEY_NUM8: {
                this.selectedZone = 8;
                break;
            }
            case KEY_NUM9: {
                this.selectedZone = 9;
                break;
            }
        }
    }

    /**
     * Drops both image references; only the constructor loads them.
     */
    public final void prepareLevel() {
        this.potImage = null;
        this.flowerImage = null;
    }
}
