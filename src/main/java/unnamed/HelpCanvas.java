/*
 * Full-screen text page showing either the scrollable help text (mode 0) or the short publisher
 * notice (any other mode). It draws into the menu canvas's shared off-screen buffer, and paint
 * only copies that buffer, so each change redraws the buffer and then repaints. One instance is
 * held in a static field until the page is left.
 */
package unnamed;

import QDog.QDogMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class HelpCanvas extends Canvas {
    private static Displayable instance;
    private GameMenuCanvas navigator;
    /**
     * 0 selects HELP_LINES and enables scrolling; any other value selects ABOUT_LINES, which never
     * scroll.
     */
    private int mode;
    /**
     * Text offset in pixels, kept between -255 and 0.
     */
    private int scrollY = 0;
    private String[] lines;

    // Help text constants
    private static final String[] HELP_LINES = {
        "通过游乐场里的小游戏",
        "提高小狗的能力。选择",
        "快速开始直接进入游乐",
        "场，选择进入地图可以",
        "在地图界面上使用游戏",
        "中的辅助设施，在地图",
        "界面按右功能键返回主",
        "菜单。小游戏进行过程",
        "中，按左功能键暂停。",
        "手机访问WAP站:",
        "wap.game.example",
        "电脑访问WEB站:",
        "www.game.example",
        "可使用Q狗全部功能，并",
        "获得有关Q狗的详细资料",
        "客服：000-00000000",
        "support@publisher.example",
        "发行：示例发行商",
        "www.publisher.example"
    };

    private static final String[] ABOUT_LINES = {
        "示例发行商代理发行。",
        "发行商网站：",
        "http://www.publisher.example",
        "客服：000-00000000"
    };

    /**
     * The mode and navigator apply only when no instance exists. Leaving the page clears the
     * instance, so each new visit takes the mode it is given.
     */
    public static Displayable getInstance(int mode, GameMenuCanvas navigator) {
        if (instance == null) {
            instance = new HelpCanvas(mode, navigator);
        }
        return instance;
    }

    private HelpCanvas(int mode, GameMenuCanvas navigator) {
        super();
        setFullScreenMode(true);
        instance = this;
        this.navigator = navigator;
        this.mode = mode;

        // Mode 0 shows the help text, any other mode the publisher info
        if (mode == 0) {
            lines = HELP_LINES;
        } else {
            lines = ABOUT_LINES;
        }
        
        // Fills the buffer before the first paint, since paint only copies it.
        drawLines();
    }

    public final void paint(Graphics g) {
        g.drawImage(navigator.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the background, the softkey label and the centred lines clipped to y 30..190, then
     * restores the full clip. Lines are 20 px apart, so with 19 help lines the last one sits at 30
     * + 360 - 255 = 135 at the lowest scroll.
     */
    private void drawLines() {
        // Draw background
        navigator.bufferGraphics.drawImage(navigator.menuBackground, 88, 110, 
            Graphics.VCENTER | Graphics.HCENTER);

        // Setup text drawing
        navigator.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, 
            Font.STYLE_PLAIN, Font.SIZE_SMALL));
        navigator.bufferGraphics.setColor(0x896e36);

        // Draw softkey labels
        navigator.bufferGraphics.drawString("", 0, 220, Graphics.BOTTOM | Graphics.LEFT);
        navigator.bufferGraphics.drawString("返回", 176, 220, Graphics.BOTTOM | Graphics.RIGHT);

        // Draw scrollable text
        navigator.bufferGraphics.setClip(0, 30, 176, 160);
        for (int i = 0; i < lines.length; i++) {
            navigator.bufferGraphics.drawString(lines[i], 88, 30 + 20 * i + scrollY, 
                Graphics.TOP | Graphics.HCENTER);
        }
        navigator.bufferGraphics.setClip(0, 0, 176, 220);
    }

    /**
     * The exit keys fall through to the checks below, which act only on UP and DOWN game actions
     * and only in mode 0.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == -7 || keyCode == KEY_NUM0) {
            QDogMIDlet.setScreen(navigator);
            clearInstance();
        }

        if (mode != 0) {
            return;
        }

        // Handle scrolling in help mode
        if (getGameAction(keyCode) == UP) {
            // Steps 15 px per key press. This page has no key-repeat handler, so a held key
            // scrolls only once.
            scrollY += 15;
            if (scrollY > 0) {
                scrollY = 0;
            }
            drawLines();
            repaint();
            serviceRepaints();
        } else if (getGameAction(keyCode) == DOWN) {
            scrollY -= 15;
            if (scrollY < -255) {
                scrollY = -255;
            }
            drawLines();
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Only the static reference is dropped; scrollY lives in the instance, so the next visit
     * starts at the top.
     */
    private static void clearInstance() {
        instance = null;
        System.gc();
    }

}
