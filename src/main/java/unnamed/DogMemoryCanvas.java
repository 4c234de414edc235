/*
 * Runs a memory game on a 128×128 buffer: a shadow flashes through a random sequence of positions
 * 1–9 around a centre, then the player repeats it by moving the dog with the number keys. The game
 * thread in run steps a small state machine once per tick, draws each tick with drawScene and
 * passes input checks to checkClick. keyPressed runs on the event thread and shares dogPos,
 * pressCount and the inherited resultShown flag with that loop. startGame and advanceLevel both go
 * through resetLevel, which builds seq before the loop reads it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class DogMemoryCanvas extends LevelCanvas {

    /**
     * Creates the canvas only while the shared LevelCanvas.currentDisplay is empty; otherwise it
     * returns whatever that field already holds.
     */
    public static Displayable getInstance(GameSelectCanvas gsc) {
        if (currentDisplay == null)
            currentDisplay = new DogMemoryCanvas(gsc);
        return currentDisplay;
    }

    private DogMemoryCanvas(GameSelectCanvas gsc) {
        // Index 0 is padding so that dogFrameX[dogPos - 1] works for dogPos 1. Dog frame dogPos
        // spans dogFrameX[dogPos - 1] to dogFrameX[dogPos], so dogPos 5 starts at x 202 and is 38
        // px wide.
        dogFrameX = new int[]{0, 58, 97, 154, 202, 240, 286, 333, 372, 419};
        // Screen x at which the dog frame for each position is drawn; index 0 is never read
        // because dogPos stays within 1–9.
        dogDrawX = new int[]{0, 33, 40, 24, 29, 40, 42, 29, 41, 42};
        // Width of each shadow frame; a row's strip packs the frames for positions 1–3, 4–6 or 7–9
        // side by side, so these widths also give the source offsets.
        shadowFrameW = new int[]{0, 56, 53, 57, 50, 46, 57, 81, 60, 57};
        // Screen x of each shadow frame, e.g. shadowPos 7 is drawn at x 26 with width 81.
        shadowDrawX = new int[]{0, 62, 53, 52, 53, 63, 55, 26, 48, 53};
        // Java division truncates, so lastShadowPos 0 gives row (0 - 1) / 3 = 0, the row of
        // positions 1–3. resetLevel sets shadowPos to 5, so the first draw still sees a row change.
        lastShadowPos = 0;
        LevelCanvas.currentDisplay = this;
        super.gameState = gsc;
        // A failed load leaves that image field null and the exception is not reported.
        try {
            wallImage = Image.createImage("/images/games/wall.png");
            dogImage = Image.createImage("/images/games/dog.png");
            mixImage = Image.createImage("/images/games/mix.png");
        } catch (Exception e) {
        }
    }

    private int shadowPos;
    private int dogPos;
    private int dogFrameX[];
    private int dogDrawX[];
    private int shadowFrameW[];
    private int shadowDrawX[];
    private Image mixImage;
    private Image wallImage;
    private Image shadowImage;
    private Image dogImage;
    // 3: start, 0: play the sequence, 1: back to the centre, 2: player input
    private int state;
    private int seqLen;
    private int seq[];
    /**
     * In state 0 the next entry to flash, in state 2 the entry the player must press next.
     */
    private int seqInd;
    /**
     * Milliseconds paused twice in each tick; resetLevel lowers it as the level rises.
     */
    private int wait;
    // number of key presses in the current step
    private int pressCount;
    private int lastShadowPos;

    /**
     * Redraws the whole 128×128 scene: sky, sun, ground, wall, the shadow at shadowPos and the dog
     * at dogPos.
     */
    private void drawScene() {
        // Paints the background over the whole buffer first, so every later layer draws on top of
        // it.
        super.bufferGraphics.setColor(12, 49, 150);
        super.bufferGraphics.fillRect(0, 0, 128, 128);
        drawImageClipped(mixImage, 8, 10, 4, 3, 11, 10);
        drawImageClipped(mixImage, 18, 20, 4, 3, 11, 10);
        super.bufferGraphics.setColor(255, 255, 0);
        super.bufferGraphics.fillArc(58, 34, 70, 70, 0, 360);
        // The grey fill is overdrawn by the lighter one from y 95 down, leaving a one-pixel line
        // at y 94.
        super.bufferGraphics.setColor(113, 117, 119);
        super.bufferGraphics.fillRect(0, 94, 128, 95);
        super.bufferGraphics.setColor(210, 217, 221);
        super.bufferGraphics.fillRect(0, 95, 128, 128);
        // Six 23-px wall tiles span x 0 to 138, one tile more than the 128-px width needs.
        for (int i = 0; i <= 5; i++)
            drawImageClipped(wallImage, i * 23, 106, 0, 0, 23, 22);

        // reload the shadow strip only when the row of positions changes
        if ((lastShadowPos - 1) / 3 != (shadowPos - 1) / 3) {
            try {
                // Drops the old strip before loading, so it is not held alongside the new one; if
                // the load fails, or shadowPos is outside 1–9, the field stays null.
                shadowImage = null;
                switch (shadowPos) {
                    case 1:
                    case 2:
                    case 3:
                        shadowImage = Image.createImage("/images/games/shadowA.png");
                        break;

                    case 4:
                    case 5:
                    case 6:
                        shadowImage = Image.createImage("/images/games/shadowB.png");
                        break;

                    case 7:
                    case 8:
                    case 9:
                        shadowImage = Image.createImage("/images/games/shadowC.png");
                        break;
                }
            } catch (Exception e) {
            }
        }
        lastShadowPos = shadowPos;
        // The first frame of a row, e.g. shadowPos 4, skips the loop and starts at source x 0.
        int shadowSrcX = 0;
        // A frame's source x in its row's strip is the sum of the earlier frames' widths. For
        // shadowPos 6 that is shadowFrameW[5] + shadowFrameW[4] = 46 + 50 = 96.
        for (int i = 0; i < (shadowPos - 1) % 3; i++)
            shadowSrcX += shadowFrameW[(shadowPos - 1) - i];

        drawImageClipped(shadowImage, shadowDrawX[shadowPos], 63, shadowSrcX, 0, shadowFrameW[shadowPos], 44);
        // The dog frame's source x and width come from consecutive dogFrameX entries.
        drawImageClipped(dogImage, dogDrawX[dogPos], 63, dogFrameX[dogPos - 1], 0, dogFrameX[dogPos] - dogFrameX[dogPos - 1], 44);
    }

    private void startGame() {
        // The level cap is read from the gameData entry at 37 + mode.
        super.maxLevel = ServerClient.gameData[37 + super.mode];
        super.running = true;
        super.paused = false;
        resetLevel();
    }

    private void resetLevel() {
        // State 3 makes the first tick of run only switch to state 0 and draw both figures at the
        // centre before the sequence starts.
        state = 3;
        dogPos = 5;
        shadowPos = 5;
        seqInd = 0;
        // Pause per half tick: 350 ms for levels below 15, 250 ms for 15–29 and 150 ms from 30 on.
        if (super.level < 15)
            wait = 350;
        else
        if (super.level < 30)
            wait = 250;
        else
            wait = 150;
        // The sequence grows by one entry every four levels, e.g. level 10 gives 2 + 10 / 4 = 4,
        // and it reaches the cap of 30 at level 112.
        seqLen = 2 + super.level / 4;
        if (seqLen > 30)
            seqLen = 30;
        seq = new int[seqLen];
        makeSequence();
        // With resultShown cleared, keyPressed ignores number keys while the sequence is being
        // shown.
        super.resultShown = false;
        pressCount = 0;
        super.running = true;
    }

    // positions 1-9, never the centre and never the previous one again
    private void makeSequence() {
        // Each draw is retried while it equals 5 or the previous entry, so neighbouring entries
        // always differ but non-neighbouring ones may repeat.
        int last = 0;
        for (int i = 0; i < seqLen; i++) {
            int num;
            for (num = (ScreenFactory.randomBelow(9) + 1); num == 5 || num == last;)
                num = (ScreenFactory.randomBelow(9) + 1);

            seq[i] = last = num;
        }
    }

    private void advanceLevel() {
        super.resultShown = false;
        showLoading();
        // In bonus mode the scoring restarts, with level 25 counting as 1.
        int level = super.level;
        if (super.bonusMode)
            level = super.level - 25 + 1;
        // With integer division, level 10 adds 10 + 100 / 10 = 20 and level 5 adds 10 + 25 / 10 =
        // 12.
        int additionalScore = 10 + level * level / 10;
        int userScore = super.slotScores[0] + additionalScore;
        // The total is capped at 300, and slot 1 always mirrors slot 0.
        if (userScore < 300) {
            super.slotScores[0] = userScore;
            super.slotScores[1] = super.slotScores[0];
        } else {
            super.slotScores[0] = 300;
            super.slotScores[1] = super.slotScores[0];
        }
        super.level++;
        resetLevel();
    }

    /**
     * Runs one tick per pass while ready and polls every 50 ms while paused. Each tick advances
     * state, draws, pauses for wait, checks input if a window is open, pads so that draw time plus
     * both pauses reach 800 ms, then opens the next window. With wait 350 and a 50 ms draw, the
     * pad is 800 - 50 - 700 = 50 ms, so the tick takes about 800 ms.
     */
    public final void run() {
        startGame();
        while (super.ready)
            if (!super.paused) {
                long tickStart = System.currentTimeMillis();
                switch (state) {
                    case 0:
                        // Flashes one entry per tick; after the last entry, state 1 returns the
                        // shadow to the centre for one tick.
                        shadowPos = seq[seqInd++];
                        if (seqInd == seq.length) {
                            state = 1;
                            seqInd = 0;
                        }
                        break;

                    case 1:
                        shadowPos = 5;
                        state = 2;
                        break;

                    case 2:
                        // During input the shadow stays on the entry the player must press next,
                        // and only checkClick moves seqInd.
                        shadowPos = seq[seqInd];
                        break;

                    case 3:
                        state = 0;
                        break;

                    default:
                        break;
                }
                // ready is checked again before drawing, in case it was cleared while this tick
                // was running.
                if (!super.ready)
                    return;
                drawScene();
                repaint();
                serviceRepaints();
                long drawTime = System.currentTimeMillis() - tickStart;
                ScreenFactory.pause(wait);
                // Judges the presses counted since the previous tick reset pressCount; in the
                // first state-2 tick resultShown is still false, so that tick only opens the
                // window.
                if (super.resultShown) {
                    checkClick();
                    // A round that checkClick ended stops this thread before 重玩 can start another.
                    if (!super.ready)
                        return;
                }
                if (drawTime + (wait << 1) < 800L)
                    ScreenFactory.pause(800L - drawTime - (wait << 1));
                // From here until the next check, keyPressed accepts number keys.
                if (state == 2)
                    super.resultShown = true;
                // Zeroed before the second pause, so presses during it and during the next tick's
                // draw and first pause make up one step's window.
                pressCount = 0;
                ScreenFactory.pause(wait);
            } else
                ScreenFactory.pause(50L);
    }

    // exactly one key press on the expected position advances the sequence
    private void checkClick() {
        // Zero presses or more than one fail even when dogPos, which keeps the last key pressed,
        // matches the expected entry.
        if (pressCount == 1 && dogPos == seq[seqInd]) {
            seqInd++;
            // Once the whole sequence is done, mode 0 passes to the inherited nextLevel, and other
            // modes score and regenerate through advanceLevel.
            if (seqInd == seq.length) {
                ScreenFactory.pause(100L);
                if (super.mode == 0)
                    nextLevel();
                else
                    advanceLevel();
            }
        } else {
            ScreenFactory.pause(100L);
            showResults();
        }
    }

    public final void keyPressed(int key) {
        // -6: left soft key, -7: right soft key
        if (!super.finished && key == -6) {
            // Returns to the menu only while the game is running and not paused, but the key is
            // consumed either way while the game is not finished.
            if (!super.paused && super.running)
                returnToMenu();
            return;
        }
        // All other keys wait for resultShown, and that includes those on the finished screen.
        if (!super.resultShown)
            return;
        if (super.finished) {
            if (key == -7)
                quitGame();
            else
            if (key == -6 || getGameAction(key) == Canvas.FIRE)
                startLevel();
            return;
        }
        if (!super.ready)
            return;
        // KEY_NUM5 is not mapped, so the centre can never be chosen, matching makeSequence, which
        // never produces it.
        switch (key) {
            case KEY_NUM1:
                dogPos = 1;
                break;

            case KEY_NUM2:
                dogPos = 2;
                break;

            case KEY_NUM3:
                dogPos = 3;
                break;

            case KEY_NUM4:
                dogPos = 4;
                break;

            case KEY_NUM6:
                dogPos = 6;
                break;

            case KEY_NUM7:
                dogPos = 7;
                break;

            case KEY_NUM8:
                dogPos = 8;
                break;

            case KEY_NUM9:
                dogPos = 9;
                break;
        }
        switch (key) {
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                pressCount++;
                // Only the first press in a window redraws; later presses still move dogPos and
                // raise pressCount, which makes checkClick fail.
                if (pressCount <= 1) {
                    drawScene();
                    repaint();
                    serviceRepaints();
                }
                break;
        }
    }

    /**
     * Drops all four image references; the constructor is the only shown code that loads the wall,
     * dog and mix images.
     */
    public final void prepareLevel() {
        wallImage = null;
        mixImage = null;
        dogImage = null;
        shadowImage = null;
    }
}
