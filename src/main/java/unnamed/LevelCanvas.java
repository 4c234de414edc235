/*
 * Base canvas for a level-based minigame: subclasses draw into a 128x128 off-screen buffer from
 * their own run thread, and paint lays that buffer over the select canvas's backdrop with a
 * header, a stage hint and two soft-key labels. showNotify starts the thread and showLoading runs
 * between levels. showResults turns the level reached into per-slot points, slot levels and capped
 * stat bonuses, stores them in ServerClient.gameData and saves. Methods that switch screens clear
 * needSave so that hideNotify does not also send the player back to the menu.
 */
package unnamed;

import QDog.QDogMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses supply run and prepareLevel; every other method here is final, so the flow between
 * levels, results and menu is fixed.
 */
public abstract class LevelCanvas extends Canvas implements Runnable {

    public boolean running = false;
    public boolean paused = false;
    public boolean ready = false;
    public boolean finished = false;
    /**
     * Cleared by every method that switches screens itself, and reset to true at the end of each
     * hideNotify.
     */
    public boolean needSave = true;
    public boolean resultShown; // 已经把结果画出来了
    public int mode, level;
    public boolean bonusMode; // 连级模式
    /**
     * Both arrays hold one entry per result row (5) and are allocated only in showNotify, when no
     * thread exists yet.
     */
    public int[] slotScores, slotUpgrades;
    /**
     * Four stat bonuses, one per label after the first five; results read them as bonusCounts[i -
     * 5].
     */
    public int[] bonusCounts;
    public boolean showScore; // 是否显示成绩，否则显示关数
    public String maxLevel;
    public GameSelectCanvas gameState;
    public Thread thread;
    public Image buffer;
    public Graphics bufferGraphics; // 概念上相当于屏幕,到时drawImage it
    public static Displayable currentDisplay;

    public LevelCanvas() {
        super();
        setFullScreenMode(true);
        try {
            buffer = Image.createImage(128, 128);
            bufferGraphics = buffer.getGraphics();
        } catch (Exception e) {
        }
        // Caches the stored record string from entry 37 + mode, shown after the slash in the
        // header.
        maxLevel = ServerClient.gameData[37 + mode];
        ready = true;
        finished = false;
    }

    public final void paint(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL));
        // The select canvas's buffer is the full-screen backdrop; the level buffer sits on top at
        // (6, 22). Every partial repaint in showResults therefore shifts its rectangle by that
        // offset.
        g.drawImage(gameState.buffer, 0, 0, Graphics.TOP
                | Graphics.LEFT);
        g.drawImage(buffer, 6, 22, Graphics.TOP | Graphics.LEFT);
        g.setColor(255, 255, 255);
        drawHeader(g);
        drawStageName(g);
        if (!finished) {
            // Soft-key labels sit at the bottom corners, with x 0 left-aligned and x 176
            // right-aligned, and switch once finished is set.
            g.drawString("\u6682\u505c", 0, 220,
                    Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("", 176,
                    220, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            g.drawString("\u91cd\u73a9", 0, 220,
                    Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("\u9000\u51fa", 176,
                    220, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public abstract void run();

    public abstract void prepareLevel();

    public final void showNotify() {
        paused = false;
        // A fresh thread and fresh result arrays are made only when thread is null. That is how
        // startLevel forces a restart: it nulls thread and then calls this.
        if (thread == null) {
            slotScores = new int[5];
            slotUpgrades = new int[slotScores.length];
            bonusCounts = new int[4];
            thread = new Thread(this);
            thread.start();
        }
    }

    public final void hideNotify() {
        // When needSave is still set, the hide did not come from one of this class's own screen
        // switches, so the player is sent back to the menu.
        if (needSave) {
            returnToMenu();
        }
        if (!paused && !finished && running && thread != null) {
            paused = true;
        }
        // Re-armed so the next unexpected hide saves again.
        needSave = true;
    }

    public final void returnToMenu() {
        needSave = false;
        // Leaves this canvas with the select canvas so it can be shown again after the menu.
        gameState.gameScreen = this;
        gameState.setMode(3);
        QDogMIDlet.setScreen(gameState);
    }

    public final void showLoading() {
        resultShown = false;
        // running stays false while the loading card is up and the pause runs; it is set to true
        // again only at the end.
        running = false;
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, 128, 128);
        String s1 = "\u8fdb\u5165\u7b2c " + (level + 1) + "\u5173";
        String s2 = "\u8bf7\u7a0d\u5019...";
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        int h = font.getHeight();
        // Centres the two lines around y 64: the first ends at 64 and the second starts 4 pixels
        // lower. Each line is centred horizontally by (128 - width) / 2.
        int y1 = 64 - h;
        int y2 = y1 + h + 4;
        bufferGraphics.setFont(font);
        bufferGraphics.setColor(0x00FFFFFF);
        int w = font.stringWidth(s1);
        bufferGraphics.drawString(s1, (128 - w) / 2, y1,
                Graphics.TOP | Graphics.LEFT);
        w = font.stringWidth(s2);
        bufferGraphics.drawString(s2, (128 - w) / 2, y2,
                Graphics.TOP | Graphics.LEFT);
        repaint();
        // Forces the card onto the screen before the blocking pause.
        serviceRepaints();
        if (gameState.mainScreen.soundOn) {
            QDogMIDlet.getInstance().playMusic("/music/success.mid", false);
        }
        ScreenFactory.pause(300);
        running = true;
    }

    public final void showResults() {
        paused = false;
        resultShown = false;
        running = false;
        ready = false;
        finished = true;
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, 128, 128);
        int h = 18, i;
        // Row tops 10, 28, 46, 64, 82, 100 with a height of 18. The first five rows hold slot
        // results and the last row holds the stat bonuses.
        int[] y = new int[6];
        for (int s = 0; s < y.length; ++s) {
            y[s] = 10 + s * h;
        }
        String[] labels = { "\u8dd1", "\u8df3", "\u6597", "\u6293", "\u5bfb",
                "\u529b\u91cf", "\u654f\u6377", "\u667a\u529b", "\u4f53\u8d28" };
        bufferGraphics.setColor(255, 255, 255);
        bufferGraphics.drawRect(2, 10, 124, 108);
        for (int s = 1; s < y.length; ++s) {
            bufferGraphics.drawLine(2, y[s], 125,
                    y[s]);
        }
        // The divider runs from y 10 to y[4] + 18 = 100, so it splits only the five slot rows.
        bufferGraphics.drawLine(64, y[0],
                64, y[y.length - 2] + h);
        repaint();
        serviceRepaints();
        // show score
        if (mode == 0) {
            int lvl;
            if (bonusMode) {
                // Bonus mode starts at level 25, so progress is counted from there, e.g. level 27
                // gives lvl 3.
                lvl = level - 25 + 1;
            } else {
                lvl = level;
            }
            int earns = 0;
            // Sums 10 + i*i/10 with integer division for each level cleared below lvl. For lvl 5
            // that is 10+10+10+11 = 41. Every slot gets the same amount, capped at 300.
            for (i = 1; i < lvl; ++i) {
                earns += 10 + i * i / 10;
            }

            final int max = 300;
            if (earns >= max) {
                earns = max;
            }
            for (i = 0; i < slotScores.length; ++i) {
                slotScores[i] = earns;
            }
        }
        // Must run before drawing, because it fills slotUpgrades and bonusCounts, which the
        // animation below shows.
        applyResults();
        // draw the real score&>show anim
        bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL));
        for (i = 0; i < slotScores.length + bonusCounts.length; ++i) {
            if (i < slotScores.length) {
                bufferGraphics.drawString(labels[i], 6, y[i] + 1,
                        Graphics.TOP | Graphics.LEFT);
                repaint(12, y[i] + 22, 20, 18);
            } else {
                bufferGraphics.setColor(0);
                // The four bonus labels share the last row; each one blanks the previous label
                // before drawing.
                bufferGraphics.fillRect(4, y[y.length - 1] + 1, 40, 16);
                bufferGraphics.setColor(255, 255, 255);
                bufferGraphics.drawString(labels[i], 4, y[y.length - 1] + 1,
                        Graphics.TOP | Graphics.LEFT);
                repaint(10, y[y.length - 1] + 22, 40, 20);
            }
            if (i < slotScores.length) {
                int end = slotScores[i];
                // Counts up in steps of 5 and clamps the last step to the real value. For end 12
                // it shows 0, 5, 10, 12; for end 10 it shows 0, 5, 10; for 0 it shows just 0.
                for (int score = 0; score < end + 5; score += 5) {
                    if (score > end) {
                        score = end;
                    }
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(36, y[i] + 1, 28, 17);
                    bufferGraphics.setColor(255, 255, 255);
                    bufferGraphics.drawString("+" + score, 62, y[i] + 2,
                            Graphics.TOP | Graphics.RIGHT);
                    repaint(32, y[i] + 22, 38, 18);
                    ScreenFactory.pause(10);
                }
                end = slotUpgrades[i];
                // Upgrades and bonuses count by 1 and include the final value, so a zero still
                // draws "+0".
                for (int upgrade = 0; upgrade <= end; ++upgrade) {
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(96, y[i] + 1, 28, 17);
                    bufferGraphics.setColor(255, 255, 255);
                    bufferGraphics.drawString("+" + upgrade, 124, y[i] + 1,
                            Graphics.TOP | Graphics.RIGHT);
                    repaint(102, y[i] + 22, 28, 18);
                    ScreenFactory.pause(20);
                }
            } else {
                int end = bonusCounts[i - 5];
                for (int bonus = 0; bonus <= end; ++bonus) {
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(98, y[y.length - 1] + 1, 27, 16);
                    bufferGraphics.setColor(255, 255, 255);
                    bufferGraphics
                            .drawString("+" + bonus, 124, y[y.length - 1] + 1,
                                    Graphics.TOP | Graphics.RIGHT);
                    repaint(104, y[y.length - 1] + 22, 27, 19);
                    ScreenFactory.pause(200);
                }
                ScreenFactory.pause(300);
            }
        }
        repaint();
        resultShown = true;
    }

    private void applyResults() {
        // A level above the stored record replaces it, and one of two music tracks plays depending
        // on the outcome.
        if (level > Integer.parseInt(ServerClient.gameData[37 + mode])) {
            ServerClient.gameData[37 + mode] = String.valueOf(level);
            if (gameState.mainScreen.soundOn) {
                QDogMIDlet.getInstance().playMusic("/music/record.mid", false);
            }
        } else {
            if (gameState.mainScreen.soundOn) {
                QDogMIDlet.getInstance().playMusic("/music/fail.mid", false);
            }
        }
        int e, i, bound, threshold, points;
        for (i = 0; i < slotScores.length; ++i) {
            // Adds this run's points to the slot's running total in entry 28 + i.
            ServerClient.gameData[28 + i] = String.valueOf(Integer
                    .parseInt(ServerClient.gameData[28 + i]) + slotScores[i]);
            e = 0;
            bound = Integer.parseInt(ServerClient.gameData[14 + i]);
            points = slotScores[i] + Integer.parseInt(ServerClient.gameData[19 + i]);
            // 每升一级所需点数随等级平方增长
            threshold = bound * bound * 20 + 100;
            while (points >= threshold) {
                points -= threshold;
                ++e;
                threshold = (e + bound) * (e + bound) * 20 + 100;
                // Each slot level gained adds a fixed mix of increments to the four stat bonuses.
                switch (i) {
                case 0:
                    ++bonusCounts[0];
                    bonusCounts[3] += 2;
                    break;
                case 1:
                    ++bonusCounts[3];
                    bonusCounts[0] += 2;
                    break;
                case 2:
                    ++bonusCounts[0];
                    ++bonusCounts[1];
                    ++bonusCounts[3];
                    break;
                case 3:
                    ++bonusCounts[2];
                    bonusCounts[1] += 2;
                    break;
                case 4:
                    ++bonusCounts[0];
                    ++bonusCounts[1];
                    ++bonusCounts[2];
                    break;
                }
            }
            // Leftover points carry over in entry 19 + i, and the slot level in entry 14 + i grows
            // by the levels gained.
            ServerClient.gameData[19 + i] = String.valueOf(points);
            if (e > 0) {
                ServerClient.gameData[14 + i] = String
                        .valueOf(Integer.parseInt(ServerClient.gameData[14 + i])
                                + e);
            }
            slotUpgrades[i] = e;
        }
        for (i = 0; i < bonusCounts.length; ++i) {
            if (bonusCounts[i] > 0) {
                bound = Integer.parseInt(ServerClient.gameData[6 + i]);
                e = Integer.parseInt(ServerClient.gameData[10 + i]);
                // Each stat grows by its bonus but never above the cap in entry 10 + i. For
                // example, 8 plus 3 with a cap of 10 stores 10.
                ServerClient.gameData[6 + i] = bound + bonusCounts[i] > e ? String.valueOf(e)
                        : String.valueOf(bound + bonusCounts[i]);
            }
        }
        ServerClient.saveAll();
    }

    public final void nextLevel() {
        ready = false;
        resultShown = false;
        running = false;
        // The loading card is drawn before releaseResources nulls the buffer and its Graphics.
        showLoading();
        ++level;
        prepareLevel();
        releaseResources(); // release first
        // Stops the hideNotify caused by the screen switch below from redirecting to the menu.
        needSave = false;
        QDogMIDlet.setScreen(ScreenFactory.openScreenFull(level, mode,
                bonusMode, gameState));
    }

    public final void startLevel() {
        if (bonusMode) {
            level = 25;
        } else {
            level = 1;
        }
        // Any mode other than 0 restarts in place on this canvas. Mode 0 instead opens a new
        // screen through ScreenFactory.
        if (mode != 0) {
            ready = true;
            finished = false;
            Thread.yield();
            thread = null;
            showNotify();
        } else {
            prepareLevel();
            releaseResources(); // release first
            needSave = false;
            QDogMIDlet.setScreen(ScreenFactory.openScreenWithFlag(mode,
                    bonusMode, gameState));
        }
    }

    public final void quitGame() {
        gameState.setMode(0);
        prepareLevel();
        releaseResources(); // release first
        needSave = false;
        QDogMIDlet.setScreen(gameState);
    }

    private void drawHeader(Graphics g) {
        if (showScore) {
            g.drawString("\u6210\u7ee9: " + level + "/" + (maxLevel), 10, 4,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString("\u5173: " + level + "/" + (maxLevel), 10, 4,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawStageName(Graphics g) {
        g.drawString(ScreenFactory.hints[mode], 10, 160,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Copies a width x height region starting at (offsetX, offsetY) in image to (x, y) in the
     * buffer. It narrows the clip to the target rectangle and draws the whole image shifted by the
     * offset. The previous clip is restored afterwards, so nested calls do not leak their clip.
     */
    public final void drawImageClipped(Image image, int x, int y, int offsetX,
            int offsetY, int width, int height) {
        int atX = bufferGraphics.getClipX();
        int atY = bufferGraphics.getClipY();
        int w = bufferGraphics.getClipWidth();
        int h = bufferGraphics.getClipHeight();
        bufferGraphics.setClip(x, y, width, height);
        bufferGraphics.drawImage(image, x - offsetX, y - offsetY, 0);
        bufferGraphics.setClip(atX, atY, w, h);
    }

    public final void releaseResources() {
        paused = false;
        ready = false;
        // After this call the buffer drawing methods cannot be used until a new canvas is created,
        // so screen switches call it only after their own drawing.
        bufferGraphics = null;
        Thread.yield();
        thread = null;
        buffer = null;
        currentDisplay = null;
        System.gc();
    }

}
