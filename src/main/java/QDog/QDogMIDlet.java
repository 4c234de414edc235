/*
 * Starts the application: the constructor stores the single instance in a static field, loads
 * saved data through ServerClient, and shows a SplashCanvas; from then on any screen switches the
 * display through the static setScreen. A shared static Player holds the MIDI track that is
 * playing, so playMusic closes the old one before replacing it and stopMusic closes and clears it.
 * quit runs destroyApp(true), which stops the music, before telling the platform the application
 * has ended.
 */
package QDog;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import unnamed.ServerClient;
import unnamed.SplashCanvas;

public class QDogMIDlet extends MIDlet {
    
    /**
     * Set by the constructor; getInstance, setScreen and quit all use it, so none of them can run
     * before construction.
     */
    private static QDogMIDlet instance;
    public static Player player;
    
    public static QDogMIDlet getInstance() {
        return instance;
    }
    
    /** Creates a new instance of QDogMIDlet */
    public QDogMIDlet() {
        // Must come before setScreen below, which finds the Display through getInstance.
        instance = this;
        initData();
        // set loading screen
        setScreen(new SplashCanvas());
    }
    
    /** Called when the MIDlet is started. */
    public final void startApp() {
    }
    
    /** Called when the MIDlet has been paused. */
    public final void pauseApp() {
    }
    
    /** Called when the MIDlet is terminated. */
    public final void destroyApp(boolean possibleCond) {
        if (possibleCond) {
            stopMusic();
        }
    }
    
    public static void quit() {
        getInstance().destroyApp(true);
        getInstance().notifyDestroyed();
    }
    
    public static void setScreen(Displayable screen) {
        Display.getDisplay(getInstance()).setCurrent(screen);
    }
    
    private static void initData() {
        ServerClient.initDefaults();
        ServerClient.loadRecords();
    }
    
    public final void playMusic(String res, boolean repeat) {
        try {
            InputStream is = this.getClass().getResourceAsStream(res);
            // Only one Player is kept at a time: the previous one is closed before the field is
            // replaced.
            if (player != null) {
                player.close();
            }
            player = Manager.createPlayer(is, "audio/midi");
            if (repeat) {
                // In the media API a loop count of -1 makes the Player repeat without end.
                player.setLoopCount(-1 );
            }
            player.start();
        } catch (Exception e) {
            // do not play
        }
    }
    
    public static void stopMusic() {
        try {
            if (player != null) {
                player.close();
                // Cleared so that a later playMusic or stopMusic does not close the same Player
                // again.
                player = null;
            }
        } catch(Exception e) {
        }
    }

    public final void openWebsite(boolean stopMusic) {
        if(stopMusic) {
            stopMusic();
        }

        // Slots 0 and 1 hold the name and password that DogSelectScreen.saveSelection writes; here
        // they are sent as the moUser and moPwd query parameters.
        String u = ServerClient.gameData[0];
        String p = ServerClient.gameData[1];
        String url = "https://wap.petsite.example/default.aspx?moUser=" + u + "&moPwd=" + p;

        try {
            // A failed request is ignored.
            platformRequest(url);
        } catch (Exception e) {
        }
    }
}
