package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the handset creates QDog.QDogMIDlet; two logo screens give way to the main menu. */
public class StartTest {

    @Test
    public void logosGiveWayToTheMainMenu() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "QDog.QDogMIDlet"});
        SplashCanvas splash = Handset.waitFor(SplashCanvas.class);
        assertTrue(splash.currentImage == splash.monternetImage);
        Handset.waitUntil("the publisher logo", 5000, () -> splash.currentImage == splash.publisherImage || Handset.current() instanceof GameMenuCanvas);
        GameMenuCanvas menu = Handset.waitFor(GameMenuCanvas.class);
        assertEquals(0, Handset.menuState());
        assertEquals("快速开始", Handset.selectedItem(menu));
        assertEquals(44, ServerClient.gameData.length);
    }
}
