/*
 * Shows the user's dogs on the shared buffer of a GameMenuCanvas, followed by one fixed last row
 * for creating a new dog, and lets the user move the selection up and down and confirm it. The
 * list is drawn into the buffer only once, in the constructor; paint just copies that buffer and
 * draws an arrow at the selected row. Confirming a dog copies its fields into
 * ServerClient.gameData and saves them. Confirming the last row opens LoginForm, and key code -7
 * goes back to the menu. After any of these the active flag blocks further keys, and the image and
 * the list are dropped.
 */
package unnamed;

import QDog.QDogMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DogSelectScreen extends Canvas {

    private Image babyImage;

    /**
     * Supplies the off-screen buffer, its Graphics, the background and the arrow image, and is the
     * screen that key -7 returns to.
     */
    private GameMenuCanvas screenManager;

    private String userName,
            userPassword;

    private Vector items;

    private int frameTop,
            subFrameTop,
            selectedIndex;

    private boolean active;

    public DogSelectScreen(GameMenuCanvas screenManager,
                           Vector items,
                           String userName,
                           String userPassword) {

        setFullScreenMode(true);

        this.screenManager = screenManager;
        this.items = items;
        this.userName = userName;
        this.userPassword = userPassword;

        loadImage();

        frameTop = 46;
        subFrameTop = 18;

        // This adds a row to the caller's own Vector. The row's first field is empty, and as the
        // last index it is the only row drawn without re-decoding; keyPressed also treats it as
        // "create new".
        items.addElement(new String[]{"", "创建新狗"});

        selectedIndex = 0;

        drawList();

        active = true;
    }

    private void loadImage() {
        try {
            babyImage = Image.createImage("/images/ui/baby.png");
        } catch (Exception e) {
        }
    }

    // ==== redraw ====
    public final void paint(Graphics g) {
        g.drawImage(screenManager.buffer, 0, 0,
                Graphics.LEFT | Graphics.TOP);

        int tempX = 78;
        // Rows are 18 pixels apart from y 46, so for row 2 the arrow's top is 46 + 36 + 1 = 83,
        // right-aligned at x 78, just left of the text column at 88.
        int tempY = frameTop + subFrameTop*selectedIndex + 1;

        g.drawImage(screenManager.menuArrow, tempX, tempY,
                Graphics.RIGHT | Graphics.TOP);
    }

    // ==== draw data ====
    private void drawList() {
        int tempX = 88;
        int tempY = 110;

        // The background is drawn centred at (88, 110) over whatever the buffer held before, and
        // the list text is then drawn on top of it.
        screenManager.bufferGraphics.drawImage(screenManager.menuBackground,
                tempX, tempY,
                Graphics.HCENTER | Graphics.VCENTER);
        screenManager.bufferGraphics.drawImage(babyImage, 0, 0,
                Graphics.LEFT | Graphics.TOP);
        screenManager.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN,
                Font.SIZE_SMALL));
        screenManager.bufferGraphics.setColor(137, 110, 54);

        int start = 0;
        try {
            for (int i = start; i < items.size(); ++i) {
                String tempStr;
                if (i == items.size() - 1) {
                    tempStr = ((String[]) items.elementAt(i))[1];
                } else {
                    // Row names are stored one byte per char, so each is turned back into
                    // ISO-8859-1 bytes and decoded as UTF-8 to get the real characters. If any row
                    // throws, the rows after it are not drawn.
                    tempStr = new String(((String[]) items.elementAt(i))[1].getBytes("ISO-8859-1"),
                            "UTF-8");
                }

                screenManager.bufferGraphics.drawString(tempStr,
                        tempX, frameTop + subFrameTop*i,
                        Graphics.LEFT | Graphics.TOP);
            }
        } catch (Exception ex) {
        }

        screenManager.bufferGraphics.drawString("确定",
                0, 220,
                Graphics.LEFT | Graphics.BOTTOM);
        screenManager.bufferGraphics.drawString("返回",
                176, 220,
                Graphics.RIGHT | Graphics.BOTTOM);
    }

    // ==== process events ====
    public final void keyPressed(int i) {
        if (!active) {
            return;
        }

        if (i == -7) {
            active = false;
            // return
            QDogMIDlet.setScreen(screenManager);

            // release resources
            releaseResources();
        } else if (i == -6 ||
                getGameAction(i) == Canvas.FIRE) {
            active = false;
            // The last index always holds the row appended in the constructor.
            if (selectedIndex == items.size() - 1) {
                // to game option screen
                QDogMIDlet.setScreen(LoginForm.getInstance(
                        screenManager,
                        1,
                        userName,
                        userPassword));

                // release resources
                releaseResources();
            } else {
                // select a dog, login
                saveSelection();

                // to game menu screen
                QDogMIDlet.setScreen(
                        GameMenuCanvas.getInstance(1));

                // release resources
                releaseResources();
            }
        } else if (getGameAction(i) == Canvas.UP) {
            // Adding size() - 1 keeps the value from going negative: with 4 rows, index 0 becomes
            // (0 + 3) % 4 = 3, the bottom row.
            selectedIndex = (selectedIndex +
                    items.size() - 1) % items.size();
            repaint();
            // Forces paint to finish before the key handler returns, so the arrow moves at once.
            serviceRepaints();
        } else if (getGameAction(i) == Canvas.DOWN) {
            selectedIndex = (selectedIndex + 1) % items.size();
            repaint();
            serviceRepaints();
        }
    }

    private void saveSelection() {
        // Field i of the selected row goes to gameData slot index[i]. For example, field 0 goes to
        // slot 2, field 6 to slot 4 and field 16 to slot 5. The loop reads 22 fields, so every dog
        // row must have at least that many.
        final int[] index = {
            2, 3, 6, 7, 8, 9, 4, 10, 11, 12, 13,
            14, 15, 16, 17, 18, 5, 19, 20, 21, 22, 23
        };

        String[] temp = ((String[]) items.elementAt(selectedIndex));
        String s = "";
        try {
            // Decoded the same way as in drawList and written back into the row. If decoding
            // throws, the name becomes the empty string.
            s = new String(temp[1].getBytes("ISO-8859-1"), "UTF-8");
        } catch (Exception ex) {
        }
        temp[1] = s;

        // compare with the stored dog before overwriting it
        boolean dogChanged = !temp[0].equals(ServerClient.gameData[2]);

        for (int i = 0; i < index.length; ++i) {
            ServerClient.gameData[index[i]] = temp[i];
        }

        if (dogChanged) {
            // reset entries 28 to 32
            for (int i = 28; i <= 32; ++i) {
                // Slots 28 to 32 are set to "0" only when field 0 differs from the value slot 2
                // held before the copy.
                ServerClient.gameData[i] = "0";
            }
        }

        // Slots 0 and 1 are not in the map. They take the name and password passed to the
        // constructor, which InboxScreen and openWebsite read later.
        ServerClient.gameData[0] =
                userName;
        ServerClient.gameData[1] =
                userPassword;

        ServerClient.saveAll();
    }

    // ==== release resources ====
    private void releaseResources() {
        // This runs only after active has been set to false, so keyPressed never reaches the list
        // once it is null.
        babyImage = null;
        items = null;

        System.gc();
    }
}
