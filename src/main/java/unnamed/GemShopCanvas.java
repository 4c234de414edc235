/*
 * Shows the four gem counts stored in ServerClient.gameData entries 33 to 36 and lets the player
 * use or give away the selected gem. drawButtons draws the static background and soft-key labels
 * once into the owning menu canvas's buffer. paint copies that buffer and overlays the counts, the
 * selection arrow and, while isActionSelectOpen is set, a two-item popup. keyPressed moves the
 * selections, opens or closes the popup and applies the chosen action; leaving through the right
 * soft key calls release, so the next create builds a fresh instance.
 */
package unnamed;

import QDog.QDogMIDlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GemShopCanvas extends Canvas {

    /**
     * Returns the cached instance until release clears it.
     */
    public static Displayable create(GameMenuCanvas m) {
        if (instance == null)
            instance = new GemShopCanvas(m);
        return instance;
    }

    private GemShopCanvas(GameMenuCanvas m) {
        super();
        gemNames = (new String[]{
            "\u7EA2\u5B9D\u77F3 \u00D7 ", "\u7EFF\u5B9D\u77F3 \u00D7 ", "\u84DD\u5B9D\u77F3 \u00D7 ", "\u94BB     \u77F3 \u00D7 "
        });
        actionNames = (new String[]{
            "\u4F7F\u7528\u5B9D\u77F3", "\u8D60\u9001\u5B9D\u77F3"
        });
        setFullScreenMode(true);
        instance = this;
        owner = m;
        loadImages();
        selectedGem = 0;
        selectedAction = 0;
        isActionSelectOpen = false;
        // One alert serves every message: only its text changes before it is shown, and it stays
        // until dismissed.
        alert = new Alert("\u4F7F\u7528\u5B9D\u77F3");
        alert.setType(AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        drawButtons();
        repaint();
    }

    private void loadImages() {
        try {
            diamondImage = Image.createImage("/images/ui/diamond.png");
        }
        catch (Exception e) {
        }
    }

    public final void paint(Graphics g) {
        // Starts from the owner's buffer, which already holds what drawButtons drew, so only the
        // changing items are drawn here.
        g.drawImage(owner.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(137, 110, 54);
        // Rows are 20 px apart from y 49, e.g. gem 2 is drawn at y 89 with its count appended.
        for (int i = 0; i < gemNames.length; i++)
            g.drawString(gemNames[i] + ServerClient.gameData[33 + i], 59, 49 + i * 20, Graphics.TOP | Graphics.LEFT);

        // The arrow ends at x 50, just left of the text.
        g.drawImage(owner.menuArrow, 50, 50 + selectedGem * 20, Graphics.TOP | Graphics.RIGHT);
        if (isActionSelectOpen) {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(0);
            // The black rectangle sits 5 px right of and below the white one and shows along its
            // edges as a shadow.
            g.fillRect(29, 88, 127, 59);
            g.setColor(255, 255, 255);
            g.fillRect(24, 83, 127, 59);
            g.setColor(0);
            for (int i = 0; i < actionNames.length; i++)
                g.drawString(actionNames[i], 88, 92 + i * 24, Graphics.TOP | Graphics.HCENTER);

            // Action rows are 24 px apart, so the arrow for action 1 is at y 118.
            g.drawImage(owner.menuArrow, 50, 94 + selectedAction * 24, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawButtons() {
        // Draws into the owner's buffer, not onto this canvas, so these items reach the screen
        // through the copy in paint.
        owner.bufferGraphics.drawImage(owner.menuBackground, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
        owner.bufferGraphics.drawImage(diamondImage, 45, 144, Graphics.TOP | Graphics.LEFT);
        owner.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        owner.bufferGraphics.setColor(137, 110, 54);
        owner.bufferGraphics.drawString("\u786E\u5B9A", 0, 220, Graphics.BOTTOM | Graphics.LEFT);
        owner.bufferGraphics.drawString("\u8FD4\u56DE", 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public final void keyPressed(int key) {
        // -7: right soft key, -6: left soft key
        if (key == -7) {
            // With the popup open the right soft key only closes it; otherwise it returns to the
            // owner and releases this instance.
            if (isActionSelectOpen) {
                isActionSelectOpen = false;
                repaint();
                serviceRepaints();
            } else {
                QDogMIDlet.setScreen(owner);
                release();
            }
        } else if (key == -6 || getGameAction(key) == Canvas.FIRE) {
            if (!isActionSelectOpen) {
                // The stored count must parse as an integer; when it is 0 or less, an alert is
                // shown instead of the popup.
                if (Integer.parseInt(ServerClient.gameData[33 + selectedGem]) > 0) {
                    selectedAction = 0;
                    isActionSelectOpen = true;
                    repaint();
                    serviceRepaints();
                } else {
                    alert.setString("\u5BF9\u4E0D\u8D77\uFF0C\u60A8\u6CA1\u6709\u6B64\u5B9D\u77F3");
                    QDogMIDlet.setScreen(alert);
                }
            } else {
                isActionSelectOpen = false;
                // The action is chosen by comparing its label with this literal, so changes to
                // actionNames must keep both in step.
                if (actionNames[selectedAction].equals("\u4F7F\u7528\u5B9D\u77F3")) {
                    // Using a gem takes one from its count and adds 10 to a pair of entries: gem 0
                    // raises 6 and 24, gem 1 raises 7 and 25, gem 2 raises 8 and 26, and gem 3
                    // raises 9 and 27.
                    ServerClient.gameData[33 + selectedGem] = String.valueOf(Integer.parseInt(ServerClient.gameData[33 + selectedGem]) - 1);
                    String s = "";
                    switch (selectedGem) {
                        case 0:
                            ServerClient.gameData[6] = String.valueOf(Integer.parseInt(ServerClient.gameData[6]) + 10);
                            ServerClient.gameData[24] = String.valueOf(Integer.parseInt(ServerClient.gameData[24]) + 10);
                            s = "\u529B\u91CF";
                            break;

                        case 1:
                            ServerClient.gameData[7] = String.valueOf(Integer.parseInt(ServerClient.gameData[7]) + 10);
                            ServerClient.gameData[25] = String.valueOf(Integer.parseInt(ServerClient.gameData[25]) + 10);
                            s = "\u654F\u6377";
                            break;

                        case 2:
                            ServerClient.gameData[8] = String.valueOf(Integer.parseInt(ServerClient.gameData[8]) + 10);
                            ServerClient.gameData[26] = String.valueOf(Integer.parseInt(ServerClient.gameData[26]) + 10);
                            s = "\u667A\u529B";
                            break;

                        case 3:
                            ServerClient.gameData[9] = String.valueOf(Integer.parseInt(ServerClient.gameData[9]) + 10);
                            ServerClient.gameData[27] = String.valueOf(Integer.parseInt(ServerClient.gameData[27]) + 10);
                            s = "\u4F53\u8D28";
                            break;
                    }
                    drawButtons();
                    repaint();
                    serviceRepaints();
                    alert.setString("\u7075\u5149\u4E00\u95EA\uFF0CQ\u72D7\u7684  " + s + "  \u589E\u52A0\u4E86\uFF01");
                    QDogMIDlet.setScreen(alert);
                    // Writes all of gameData to the record store after the change.
                    ServerClient.saveAll();
                } else
                if (actionNames[selectedAction].equals("\u8D60\u9001\u5B9D\u77F3"))
                    QDogMIDlet.setScreen(new GiftScreen(this, selectedGem));
            }
        } else if (getGameAction(key) == Canvas.UP) {
            // Up wraps around, e.g. from gem 0 to (0 + 4 - 1) % 4 = 3; the popup items wrap the
            // same way.
            if (isActionSelectOpen)
                selectedAction = (selectedAction + actionNames.length - 1) % actionNames.length;
            else
                selectedGem = (selectedGem + gemNames.length - 1) % gemNames.length;
            repaint();
            serviceRepaints();
        } else if (getGameAction(key) == Canvas.DOWN) {
            if (isActionSelectOpen)
                selectedAction = (selectedAction + 1) % actionNames.length;
            else
                selectedGem = (selectedGem + 1) % gemNames.length;
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Clearing instance makes the next create build a new canvas with freshly loaded images.
     */
    private void release() {
        diamondImage = null;
        instance = null;
        System.gc();
    }

    public static Displayable instance;
    private GameMenuCanvas owner;
    private Image diamondImage;
    private Alert alert;
    private int selectedGem;
    private int selectedAction;
    private boolean isActionSelectOpen;
    private final String gemNames[];
    private final String actionNames[];
}
