/*
 * Runs a timed memory game on a 128-pixel square. One of three pictures is shown whole during a
 * preview, then only a cursor cell is left on a black field; the player moves the cursor with 2,
 * 4, 6 and 8 to the cell chosen as the target and confirms with 5. Three threads share the state
 * fields: a Timer task ticks every 100 ms and counts down previewTenths or answerTenths, the run
 * loop polls every 50 ms and moves the game from state 0 (preview) to 1 (answer) to 2 (match) or 3
 * (mistake), and keyPressed moves the cursor. A match advances the level and scores through the
 * LevelCanvas fields, while a mistake shows the results.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleCanvas extends LevelCanvas {

    /**
     * picIndex = level % 3 picks from these, so level 1 uses the second picture.
     */
    private Image[] images;

    private int x,
            y,
            imgX,
            imgY,
            picIndex,
            gridSize,
            answerTenths,
            previewTenths,
            targetCell,
            state;

    private boolean confirmed,
            roundOver;

    private Timer timer;

    public static Displayable create(GameSelectCanvas gameState) {
        if (currentDisplay == null) {
            currentDisplay = new PuzzleCanvas(gameState);
        }
        return currentDisplay;
    }

    /**
     * The constructor only loads the pictures; the game itself starts in run.
     */
    private PuzzleCanvas(final GameSelectCanvas _gameState) {
        currentDisplay = this;
        gameState = _gameState;

        try {
            images = new Image[3];
            images[0] = Image.createImage("/images/games/libai1.png");
            images[1] = Image.createImage("/images/games/libai2.png");
            images[2] = Image.createImage("/images/games/libai3.png");
        } catch (Exception e) {
        }
    }

    private void redraw() {
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, 128, 128);

        // whole picture
        if (state != 1) {
            // With 3 columns the picture is drawn inset by one pixel inside the border drawn by
            // drawGrid, which matches the x and y start of 1 set in startRound.
            if (gridSize == 3) {
                drawImageClipped(images[picIndex],
                        1, 1,
                        1, 1,
                        127, 127);

                // draw grid
                drawGrid();
            } else {
                bufferGraphics.drawImage(images[picIndex], 0, 0,
                        Graphics.LEFT | Graphics.TOP);
            }
        }


        // result
        if (state != 0) {
            // draw grid
            if (gridSize == 3) {
                drawGrid();
            }

            drawImageClipped(images[picIndex],
                    x, y,
                    imgX, imgY,
                    128 / gridSize, 128 / gridSize);

            bufferGraphics.setColor(255, 255, 0);

            // The right edge is drawn only when the cursor is not in the last column. With 4
            // columns (step 32), x = 96 is the last one, since 96 is not below 128 - 32.
            if (x < 128 - 128 / gridSize) {
                bufferGraphics.drawLine(x + 128 / gridSize + 1, y,
                        x + 128 / gridSize + 1, y + 128 / gridSize);
            }

            if (y < 128 - 128 / gridSize) {
                bufferGraphics.drawLine(x, y + 128 / gridSize + 1,
                        x + 128 / gridSize, y + 128 / gridSize + 1);
            }

            // left and top edges of the cursor
            if (x >= 0) {
                bufferGraphics.drawLine(x - 1, y,
                        x - 1, y + 128 / gridSize);
            }

            if (y >= 0) {
                bufferGraphics.drawLine(x, y - 1,
                        x + 128 / gridSize, y - 1);
            }
        }

        // draw the count down timer
        drawCountdown();
    }

    private void drawGrid() {
        // set color
        bufferGraphics.setColor(255, 255, 0);
        bufferGraphics.drawLine(0, 0, 0, 128);
        bufferGraphics.drawLine(0, 0, 128, 0);
        bufferGraphics.drawLine(0, 128, 128, 128);
        bufferGraphics.drawLine(128, 0, 128, 128);
    }

    private void drawCountdown() {
        // draw counter
        // set red color
        bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN,
                Font.SIZE_SMALL));
        bufferGraphics.setColor(200, 0, 0);

        if (state == 0) {
            // For example, previewTenths 47 is shown as 4.7.
            bufferGraphics.drawString(previewTenths/10 + "." + previewTenths%10, 128, 2,
                    Graphics.RIGHT | Graphics.TOP);
        } else if (state == 1) {
            bufferGraphics.drawString(answerTenths/10 + "." + answerTenths%10, 128, 2,
                    Graphics.RIGHT | Graphics.TOP);
        }
    }

    private void startRound() {
        // level data
        picIndex = level % images.length;
        // Answer time is 15.0 s at level 1 and 8.0 s at level 2, then 5.0 s at level 3. Each later
        // level takes 0.1 s off, and from level 33 on it stays at 2.0 s.
        if (level == 1) {
            answerTenths = 150;
        } else if (level == 2) {
            answerTenths = 80;
        } else {
            answerTenths = 50 - (level - 3);

            if (answerTenths < 20) {
                answerTenths = 20;
            }
        }
        previewTenths = 50;

        // Only the value 3 gets the inset layout below; any other value uses the 4-column
        // formulas.
        gridSize = 3 + ScreenFactory.randomBelow(2);

        // Cells are numbered row by row. With 3 columns, cell 5 is column 2, row 1, so imgX = 2 *
        // 126 / 3 + 1 = 85 and imgY = 43. These are the same pixel positions the cursor reaches in
        // steps of 42 starting from 1.
        targetCell = ScreenFactory.randomBelow(gridSize * gridSize);

        // target cell in the image
        if (gridSize == 3) {
            imgX = targetCell % 3 * 126 / gridSize + 1;
            imgY = targetCell / 3 * 126 / gridSize + 1;

            x = 1;
            y = 1;
        } else {
            imgX = targetCell % 4 * 128 / gridSize;
            imgY = targetCell / 4 * 128 / gridSize;

            x = 0;
            y = 0;
        }

        // init data
        if (level <= 9) {
            resultShown = false;
            state = 0;
        } else {
            state = 1;
            resultShown = true;
        }

        confirmed = false;

        startTimer();

        redraw();

        repaint();
        serviceRepaints();

        roundOver = false;
    }

    private void startGame() {
        // mode 0 reads slot 37 and mode 1 reads slot 38.
        maxLevel = ServerClient.gameData[37 + mode];

        running = true;
        paused = false;
        startRound();
    }

    private void startTimer() {
        timer = new Timer();

        TimerTask task = new TimerTask() {
            public final void run() {
                // The game loop may cancel and clear the field at any moment.
                Timer own = timer;
                // The field is read once, so the null check and the cancel act on the same Timer
                // even if run clears the field in between.
                if (own != null) {
                    if (paused) {
                        return;
                    }

                    // Each tick draws first and then counts down, so at 100 ms per tick 150 tenths
                    // last about 15 seconds.
                    if (state == 1) {
                        if (answerTenths > 0 && !confirmed) {
                            redraw();

                            repaint();
                            serviceRepaints();

                            --answerTenths;
                        } else {
                            own.cancel();
                            timer = null;
                        }
                    } else if (state == 0) {
                        // At zero the preview tick does nothing more. The same Timer keeps
                        // running, and once run switches to state 1 it counts down the answer
                        // time.
                        if (previewTenths > 0) {
                            redraw();

                            repaint();
                            serviceRepaints();

                            --previewTenths;
                        }
                    }
                }
            }
        };

        // The first tick runs at once, then one every 100 ms.
        timer.scheduleAtFixedRate(task, 0, 100);
    }

    private void advanceLevel() {
        resultShown = false;
        showLoading();

        // add score
        int score = level;
        // In bonus mode levels are counted from 25, so level 30 scores as 6 and adds 36 / 10 + 10
        // = 13 points. Outside bonus mode level 10 adds 100 / 10 + 10 = 20. Both slots are capped
        // at 300.
        if (bonusMode) {
            score = level - 25 + 1;
        }
        int newScore = slotScores[3] + (score * score) / 10 + 10;
        if (newScore < 300) {
            slotScores[3] =
            slotScores[4] = newScore;
        } else {
            slotScores[3] =
            slotScores[4] = 300;
        }

        ++level;

        startRound();
    }

    public final void run() {
        startGame();
        ready = true;

        while (ready) {
            if (paused) {
                ScreenFactory.pause(50);
                continue;
            }

            // The loop sleeps 50 ms per pass and pauses without moving the state while paused is
            // set.
            switch (state) {
                case 0:
                    // When the preview runs out, the round moves to state 1 and the keys are
                    // enabled.
                    if (previewTenths <= 0) {
                        state = 1;
                        resultShown = true;

                        redraw();

                        repaint();
                        serviceRepaints();
                    }
                    break;

                case 1:
                    if (!(answerTenths <= 0 || confirmed)) {
                        break;
                    }

                    // Set before the result is checked, so key -6 cannot return to the menu while
                    // the round is ending.
                    roundOver = true;

                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }

                    checkResult();
                    break;

                default:
                    break;
            }

            ScreenFactory.pause(50);

            if (!ready) {
                break;
            }
        }
    }

    private void checkResult() {
        // An exact pixel comparison works because the cursor and the target share the same origin
        // and step. If the time runs out while the cursor is already on the target, it still
        // counts as a match.
        if (imgX == x && imgY == y) {
            // a match
            state = 2;

            redraw();

            repaint();
            serviceRepaints();

            ScreenFactory.pause(1000);

            // mode 0 goes through the inherited nextLevel; any other mode scores and starts the
            // next round directly.
            if (mode == 0) {
                nextLevel();
            } else {
                advanceLevel();
            }
        } else {
            // the user makes a mistake
            state = 3;

            redraw();

            repaint();
            serviceRepaints();

            ScreenFactory.pause(1000);

            showResults();
        }
    }

    public final void keyPressed(int i) {
        // Before the game is finished, key -6 only returns to the menu while the game is running,
        // not paused, and in the middle of a round.
        if (!finished && i == -6) {
            if (!paused && running && !roundOver) {
                returnToMenu();
            }
            return;
        }

        // resultShown is false during the preview and after 5 is pressed, which blocks the moves
        // and the confirm key.
        if (!resultShown) {
            return;
        }

        // Once the game is finished, key -7 quits and -6 or FIRE starts a level again.
        if (finished) {
            if (i == -7) {
                quitGame();
            } else if (i == -6 ||
                    getGameAction(i) == Canvas.FIRE) {
                startLevel();
            }

            return;
        }

        if (ready) {
            // Once the answer time is used up, the cursor can no longer move.
            if (answerTenths <= 0) {
                return;
            }

            switch (i) {
                case Canvas.KEY_NUM4:
                    // A step that would leave the square is undone. With 3 columns the cursor x
                    // stays at 1, 43 or 85.
                    x = x - 128 / gridSize;
                    if (x < 0) {
                        x = x + 128 / gridSize;
                    }
                    break;

                case Canvas.KEY_NUM5:
                    if (answerTenths > 0) {
                        resultShown = false;
                        // Only sets the flag; the run loop notices it within 50 ms, stops the
                        // timer and checks the answer.
                        confirmed = true;
                    }
                    break;

                case Canvas.KEY_NUM6:
                    x = x + 128 / gridSize;
                    if (x > 128 - 128 / gridSize) {
                        x = x - 128 / gridSize;
                    }
                    break;

                case Canvas.KEY_NUM8:
                    y = y + 128 / gridSize;
                    if (y > 128 - 128 / gridSize) {
                        y = y - 128 / gridSize;
                    }
                    break;

                case Canvas.KEY_NUM2:
                    y = y - 128 / gridSize;
                    if (y < 0) {
                        y = y + 128 / gridSize;
                    }
                    break;
            }

            switch (i) {
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM8:
                case Canvas.KEY_NUM2:
                    // Only moves redraw here; confirming is redrawn by checkResult.
                    redraw();

                    repaint();
                    serviceRepaints();
                    break;

                default:
                    break;
            }
        }
    }

    public final void prepareLevel() {
        // The game is left: its countdown stops with it.
        if (timer != null) {
            timer.cancel();
        }
        // The pictures are dropped, so this instance cannot draw again afterwards.
        images[0] = null;
        images[1] = null;
        images[2] = null;
        images = null;
    }
}
