package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Memory game: the dog's shadow shows a run of positions 1–9, then the player repeats it with the
 * number keys, one key per tick.
 */
public final class DogMemoryCanvas extends LevelCanvas {

    public static Displayable getInstance(GameSelectCanvas gsc) {
        if (currentDisplay == null)
            currentDisplay = new DogMemoryCanvas(gsc);
        return currentDisplay;
    }

    private DogMemoryCanvas(GameSelectCanvas gsc) {
        // Index 0 is padding so that DDst[Dd - 1] works for Dd 1. Dog frame Dd spans DDst[Dd - 1]
        // to DDst[Dd], so Dd 5 starts at x 202 and is 38 px wide.
        DDst = new int[]{0, 58, 97, 154, 202, 240, 286, 333, 372, 419};
        DW = new int[]{0, 33, 40, 24, 29, 40, 42, 29, 41, 42};
        DnW = new int[]{0, 56, 53, 57, 50, 46, 57, 81, 60, 57};
        shdDW = new int[]{0, 62, 53, 52, 53, 63, 55, 26, 48, 53};
        // Java division truncates, so trgD 0 gives row (0 - 1) / 3 = 0, the row of positions 1–3.
        // startLevel3 sets Dn to 5, so the first draw still sees a row change.
        trgD = 0;
        LevelCanvas.currentDisplay = this;
        super.gameState = gsc;
        try {
            Blocks = Image.createImage("/images/games/wall.png");
            Dog = Image.createImage("/images/games/dog.png");
            shdDWT = Image.createImage("/images/games/mix.png");
            return;
        } catch (Exception e) {
            return;
        }
    }

    private int Dn;
    private int Dd;
    private int DDst[];
    private int DW[];
    private int DnW[];
    private int shdDW[];
    private Image shdDWT;
    private Image Blocks;
    private Image shdD;
    private Image Dog;
    // 3: start, 0: play the sequence, 1: back to the centre, 2: player input
    private int state;
    private int seqLen;
    private int seq[];
    private int seqInd;
    private int wait;
    // number of key presses in the current step
    private int bonusShown;
    private int trgD;

    /**
     * Redraws the whole 128×128 scene: sky, sun, ground, wall, the shadow at Dn and the dog at Dd.
     */
    private void drawBool() {
        super.bufferGraphics.setColor(12, 49, 150);
        super.bufferGraphics.fillRect(0, 0, 128, 128);
        drawImageClipped(shdDWT, 8, 10, 4, 3, 11, 10);
        drawImageClipped(shdDWT, 18, 20, 4, 3, 11, 10);
        super.bufferGraphics.setColor(255, 255, 0);
        super.bufferGraphics.fillArc(58, 34, 70, 70, 0, 360);
        super.bufferGraphics.setColor(113, 117, 119);
        super.bufferGraphics.fillRect(0, 94, 128, 95);
        super.bufferGraphics.setColor(210, 217, 221);
        super.bufferGraphics.fillRect(0, 95, 128, 128);
        // Six 23 px blocks cover 138 px, enough for the 128 px width.
        for (int i = 0; i <= 5; i++)
            drawImageClipped(Blocks, i * 23, 106, 0, 0, 23, 22);

        // reload the shadow strip only when the row of positions changes
        if ((trgD - 1) / 3 != (Dn - 1) / 3) {
            try {
                shdD = null;
                switch (Dn) {
                    case 1:
                    case 2:
                    case 3:
                        shdD = Image.createImage("/images/games/shadowA.png");
                        break;

                    case 4:
                    case 5:
                    case 6:
                        shdD = Image.createImage("/images/games/shadowB.png");
                        break;

                    case 7:
                    case 8:
                    case 9:
                        shdD = Image.createImage("/images/games/shadowC.png");
                        break;
                }
            } catch (Exception e) {
            }
        }
        trgD = Dn;
        int Dnnnz = 0;
        // A frame's source x in its row's strip is the sum of the earlier frames' widths. For Dn 6
        // that is DnW[5] + DnW[4] = 46 + 50 = 96.
        for (int i = 0; i < (Dn - 1) % 3; i++)
            Dnnnz += DnW[(Dn - 1) - i];

        drawImageClipped(shdD, shdDW[Dn], 63, Dnnnz, 0, DnW[Dn], 44);
        drawImageClipped(Dog, DW[Dd], 63, DDst[Dd - 1], 0, DDst[Dd] - DDst[Dd - 1], 44);
    }

    private void startGame() {
        super.maxLevel = ServerClient.gameData[37 + super.mode];
        super.running = true;
        super.paused = false;
        startLevel3();
    }

    private void startLevel3() {
        state = 3;
        Dd = 5;
        Dn = 5;
        seqInd = 0;
        if (super.level < 15)
            wait = 350;
        else
        if (super.level < 30)
            wait = 250;
        else
            wait = 150;
        // Two positions plus one per four levels, so level 10 gives 4. The cap of 30 applies from
        // level 112.
        seqLen = 2 + super.level / 4;
        if (seqLen > 30)
            seqLen = 30;
        seq = new int[seqLen];
        makeSequence();
        super.resultShown = false;
        bonusShown = 0;
        super.running = true;
    }

    // positions 1-9, never the centre and never the previous one again
    private void makeSequence() {
        int last = 0;
        for (int i = 0; i < seqLen; i++) {
            int num;
            // Draws again until the value is neither the centre nor the previous one. last starts
            // at 0, so the first pick excludes only 5.
            for (num = (ScreenFactory.randomBelow(9) + 1); num == 5 || num == last;)
                num = (ScreenFactory.randomBelow(9) + 1);

            seq[i] = last = num;
        }
    }

    private void nextLevel3() {
        super.resultShown = false;
        showLoading();
        int level = super.level;
        if (super.bonusMode)
            level = super.level - 25 + 1;
        // In bonus mode level 25 counts as 1. Level 10 adds 10 + 100 / 10 = 20 points, and the
        // total is capped at 300.
        int additionalScore = 10 + level * level / 10;
        int userScore = super.slotScores[0] + additionalScore;
        if (userScore < 300) {
            super.slotScores[0] = userScore;
            super.slotScores[1] = super.slotScores[0];
        } else {
            super.slotScores[0] = 300;
            super.slotScores[1] = super.slotScores[0];
        }
        super.level++;
        startLevel3();
    }

    public final void run() {
        startGame();
        while (super.ready)
            if (!super.paused) {
                long tbef = System.currentTimeMillis();
                // One step per tick: 3 goes to 0 once, 0 shows one position per tick until the run
                // ends, 1 returns to the centre, and 2 takes input.
                switch (state) {
                    case 0: // '\0'
                        Dn = seq[seqInd++];
                        if (seqInd == seq.length) {
                            state = 1;
                            seqInd = 0;
                        }
                        break;

                    case 1: // '\001'
                        Dn = 5;
                        state = 2;
                        break;

                    case 2: // '\002'
                        // During input the shadow marks the position expected next.
                        Dn = seq[seqInd];
                        break;

                    case 3: // '\003'
                        state = 0;
                        break;

                    default:
                        break;
                }
                // ready may have been cleared during the tick, so stop before drawing.
                if (!super.ready)
                    return;
                drawBool();
                repaint();
                serviceRepaints();
                long tdur = System.currentTimeMillis() - tbef;
                ScreenFactory.pause(wait);
                // Input is checked only from the tick after input begins, because resultShown is
                // set further down.
                if (super.resultShown) {
                    checkClick();
                    // A round that checkClick ended stops this thread before 重玩 can start another.
                    if (!super.ready)
                        return;
                }
                // Pads the tick so that drawing plus both waits takes at least 800 ms. With wait
                // 150 and 20 ms of drawing, the pad is 480 ms.
                if (tdur + (wait << 1) < 800L)
                    ScreenFactory.pause(800L - tdur - (wait << 1));
                if (state == 2)
                    super.resultShown = true;
                // The press count restarts each tick, so each tick needs exactly one press.
                bonusShown = 0;
                ScreenFactory.pause(wait);
            } else
                ScreenFactory.pause(50L);
    }

    // exactly one key press on the expected position advances the sequence
    private void checkClick() {
        // No press, a second press or a wrong key in a tick calls showResults.
        if (bonusShown == 1 && Dd == seq[seqInd]) {
            seqInd++;
            if (seqInd == seq.length) {
                ScreenFactory.pause(100L);
                if (super.mode == 0)
                    nextLevel();
                else
                    nextLevel3();
            }
        } else {
            ScreenFactory.pause(100L);
            showResults();
        }
    }

    public final void keyPressed(int key) {
        // -6: left soft key, -7: right soft key
        if (!super.finished && key == -6) {
            // During unpaused play the left soft key returns to the menu; the key is consumed
            // either way.
            if (!super.paused && super.running)
                returnToMenu();
            return;
        }
        // Keys are ignored outside the input phase.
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
        // Key 5 is not mapped because the centre is never a target.
        switch (key) {
            case 49: // '1'
                Dd = 1;
                break;

            case 50: // '2'
                Dd = 2;
                break;

            case 51: // '3'
                Dd = 3;
                break;

            case 52: // '4'
                Dd = 4;
                break;

            case 54: // '6'
                Dd = 6;
                break;

            case 55: // '7'
                Dd = 7;
                break;

            case 56: // '8'
                Dd = 8;
                break;

            case 57: // '9'
                Dd = 9;
                break;
        }
        switch (key) {
            case 49: // '1'
            case 50: // '2'
            case 51: // '3'
            case 52: // '4'
            case 54: // '6'
            case 55: // '7'
            case 56: // '8'
            case 57: // '9'
                bonusShown++;
                // Only the first press in a tick redraws; later presses still count and make
                // checkClick fail.
                if (bonusShown <= 1) {
                    drawBool();
                    repaint();
                    serviceRepaints();
                }
                break;
        }
    }

    public final void prepareLevel() {
        Blocks = null;
        shdDWT = null;
        Dog = null;
        shdD = null;
    }
}
