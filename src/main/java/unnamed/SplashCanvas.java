/*
 * Startup screen that shows two logo images centred on white, the first for two seconds and the
 * second for one. It then drops them and switches to the main menu. The constructor loads the
 * images and starts the thread that drives this sequence, so creating the canvas starts the timing
 * at once.
 */
package unnamed;

import QDog.QDogMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable {
    public Image currentImage;
    public Image monternetImage;
    public Image publisherImage;
    private Thread thread;

    public SplashCanvas() {
        setFullScreenMode(true);
        loadImages();
        thread = new Thread(this);
        thread.start();
    }

    private void loadImages() {
        try {
            monternetImage = Image.createImage("/images/ui/monternet.png");
            publisherImage = Image.createImage("/images/ui/sinaMobile.png");
            currentImage = monternetImage;
        } catch (Exception e) {
            // Image load failed
        }
    }

    /**
     * Runs on its own thread. repaint only requests a redraw, and paint reads whichever image
     * currentImage holds at that moment.
     */
    public final void run() {
        // Show Monternet logo
        currentImage = monternetImage;
        repaint();
        ScreenFactory.pause(2000L);

        // Show publisher logo  
        currentImage = publisherImage;
        repaint();
        ScreenFactory.pause(1000L);

        // Clean up and show main menu
        releaseImages();
        GameMenuCanvas.getInstance(0);
        QDogMIDlet.setScreen(GameMenuCanvas.getInstance(0));
    }

    /**
     * Drops the image references before the menu is shown, so they can be collected.
     */
    private void releaseImages() {
        monternetImage = null;
        publisherImage = null;
        currentImage = null;
        thread = null;
        System.gc();
    }

    public final void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, 176, 220);
        g.drawImage(currentImage, 88, 110, 
                   Graphics.VCENTER | Graphics.HCENTER);
    }

}
