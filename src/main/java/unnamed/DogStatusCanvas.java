/*
 * Full-screen page listing the current dog's attributes, skill progress and account details from
 * ServerClient.gameData. The text is drawn into the menu canvas's shared off-screen buffer, and
 * paint only copies that buffer to the screen. Every scroll step therefore redraws the buffer
 * first and then forces a repaint. A single instance is kept in a static field, and leaving the
 * page clears it, so the next visit builds a new canvas with the scroll position back at the top.
 */
package unnamed;

import QDog.QDogMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DogStatusCanvas extends Canvas {
    /**
     * Shared instance handed out by getInstance; it is null after the page has been left.
     */
    private static Displayable instance;
    private GameMenuCanvas navigator;
    private Image skillImage;
    /**
     * Vertical text offset in pixels, kept between -270 and 0. At 0 the first row sits at the top
     * of the clip.
     */
    private int scrollY = 0; // Text scroll position

    /**
     * The menu argument is used only when a new canvas is built; an existing instance keeps its
     * original navigator.
     */
    public static Displayable getInstance(GameMenuCanvas menu) {
        if (instance == null) {
            instance = new DogStatusCanvas(menu);
        }
        return instance;
    }

    private DogStatusCanvas(GameMenuCanvas menu) {
        super();
        setFullScreenMode(true);
        instance = this;
        this.navigator = menu;
        loadImage();
        // The buffer must hold the page before the first paint, because paint draws nothing of its
        // own.
        drawStats();
    }

    private void loadImage() {
        // A load failure is swallowed and skillImage stays null.
        try {
            skillImage = Image.createImage("/images/ui/skill.png");
        } catch (Exception e) {
            // Handle image load failure
        }
    }

    public final void paint(Graphics g) {
        g.drawImage(navigator.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Rebuilds the whole page in navigator.bufferGraphics: background, icon, softkey label, then
     * the clipped text rows. It finishes by restoring the full 176x220 clip, so later drawing into
     * the shared buffer is not cut off. Each skill row shows level, experience and the next-level
     * target level*level*20+100; for example, level 3 needs 280. Integer.parseInt throws if a
     * level field is not an integer.
     */
    private void drawStats() {
        // Draw background
        navigator.bufferGraphics.drawImage(navigator.menuBackground, 88, 110, 
            Graphics.VCENTER | Graphics.HCENTER);
        navigator.bufferGraphics.drawImage(skillImage, 126, 5, 
            Graphics.TOP | Graphics.RIGHT);

        // Setup text drawing
        navigator.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, 
            Font.STYLE_PLAIN, Font.SIZE_SMALL));
        navigator.bufferGraphics.setColor(0x896e36);

        // Draw softkey labels
        navigator.bufferGraphics.drawString("", 0, 220, Graphics.BOTTOM | Graphics.LEFT);
        navigator.bufferGraphics.drawString("返回", 176, 220, Graphics.BOTTOM | Graphics.RIGHT);

        // Draw stats text with scrolling
        navigator.bufferGraphics.setClip(25, 46, 151, 115);

        // Base attributes
        String[] stats = {
            "力量:  " + ServerClient.gameData[6],
            "敏捷:  " + ServerClient.gameData[7],
            "智力:  " + ServerClient.gameData[8],
            "体质:  " + ServerClient.gameData[9],

            // Skills with level/experience/next level requirement
            "跑:  " + ServerClient.gameData[14] + "  " + 
                ServerClient.gameData[19] + "/" + 
                (Integer.parseInt(ServerClient.gameData[14]) * 
                 Integer.parseInt(ServerClient.gameData[14]) * 20 + 100),

            "跳:  " + ServerClient.gameData[15] + "  " + 
                ServerClient.gameData[20] + "/" + 
                (Integer.parseInt(ServerClient.gameData[15]) * 
                 Integer.parseInt(ServerClient.gameData[15]) * 20 + 100),

            "斗:  " + ServerClient.gameData[16] + "  " + 
                ServerClient.gameData[21] + "/" + 
                (Integer.parseInt(ServerClient.gameData[16]) * 
                 Integer.parseInt(ServerClient.gameData[16]) * 20 + 100),

            "抓:  " + ServerClient.gameData[17] + "  " + 
                ServerClient.gameData[22] + "/" + 
                (Integer.parseInt(ServerClient.gameData[17]) * 
                 Integer.parseInt(ServerClient.gameData[17]) * 20 + 100),

            "寻:  " + ServerClient.gameData[18] + "  " + 
                ServerClient.gameData[23] + "/" + 
                (Integer.parseInt(ServerClient.gameData[18]) * 
                 Integer.parseInt(ServerClient.gameData[18]) * 20 + 100),

            // Basic info
            "狗ID:  " + ServerClient.gameData[2],
            "狗名:  " + ServerClient.gameData[3],
            "性别:  " + (ServerClient.gameData[5].equals("0") ? "公" : "母"),
            "用户ID:" + ServerClient.gameData[0],
            "密码:  " + ServerClient.gameData[1],

            // Website info
            "手机访问WAP站:",
            "wap.game.example", 
            "电脑访问WEB站:",
            "www.game.example",
            "使用Q狗全部功能"
        };

        // Rows are 20 px apart starting at y 46 and shifted by scrollY. With 19 rows the last
        // starts at 46 + 360 = 406, so at the lowest scroll of -270 it sits at 136, inside the
        // clip that ends at 161.
        for (int i = 0; i < stats.length; i++) {
            navigator.bufferGraphics.drawString(stats[i], 25, 46 + 20 * i + scrollY, 
                Graphics.TOP | Graphics.LEFT);
        }
        
        navigator.bufferGraphics.setClip(0, 0, 176, 220);
    }

    /**
     * UP shifts the text down by 15 px and DOWN shifts it up, clamped to the range -270..0. Each
     * step redraws the buffer, and serviceRepaints makes the new frame show before the key handler
     * returns.
     */
    private void handleScroll(int keyCode) {
        if (getGameAction(keyCode) == UP) {
            scrollY += 15;
            if (scrollY > 0) {
                scrollY = 0;
            }
            drawStats();
            repaint();
            serviceRepaints();
        } else if (getGameAction(keyCode) == DOWN) {
            scrollY -= 15;
            if (scrollY < -270) {
                scrollY = -270;
            }
            drawStats();
            repaint(); 
            serviceRepaints();
        }
    }

    /**
     * Holding UP or DOWN keeps scrolling; other repeated keys are ignored.
     */
    public final void keyRepeated(int keyCode) {
        if (getGameAction(keyCode) == DOWN || getGameAction(keyCode) == UP) {
            handleScroll(keyCode);
        }
    }

    public final void keyPressed(int keyCode) {
        // Key code -7 or the 0 key returns to the menu; the menu is shown before the instance is
        // cleared.
        if (keyCode == -7 || keyCode == KEY_NUM0) {
            QDogMIDlet.setScreen(navigator);
            clearInstance();
        } else if (getGameAction(keyCode) == DOWN || getGameAction(keyCode) == UP) {
            handleScroll(keyCode);
        }
    }

    /**
     * Nulling the static instance makes getInstance build a fresh canvas, with scrollY at 0, on
     * the next visit.
     */
    private void clearInstance() {
        skillImage = null;
        instance = null;
        System.gc();
    }
}
