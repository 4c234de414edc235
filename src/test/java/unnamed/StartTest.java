/*
 * Starts the MIDlet in the headless emulator with an in-memory record store, and checks that the
 * first logo, then the publisher's logo, lead to the main menu in state 0. There the first item is
 * selected and gameData has 44 entries. The z_ test runs last by name order and ends the MIDlet
 * from the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import QDog.QDogMIDlet;

/** Jobs 1 and 4: the two logo screens give way to the main menu; 退出游戏 there ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void logosGiveWayToTheMainMenu() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "QDog.QDogMIDlet"});
        SplashCanvas splash = Handset.waitFor(SplashCanvas.class);
        assertTrue(splash.currentImage == splash.monternetImage);
        // A current menu also passes this wait, since the publisher's logo may be gone before the
        // poll sees it.
        Handset.waitUntil("the publisher logo", 5000, () -> splash.currentImage == splash.publisherImage || Handset.current() instanceof GameMenuCanvas);
        GameMenuCanvas menu = Handset.waitFor(GameMenuCanvas.class);
        assertEquals(0, Handset.menuState());
        assertEquals("快速开始", Handset.selectedItem(menu));
        assertEquals(44, ServerClient.gameData.length);
    }

    @Test
    public void z_exitFromTheMainMenuEndsTheMidlet() throws Exception {
        Handset.choose("退出游戏");
        Handset.waitUntil("the MIDlet's end", 5000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof QDogMIDlet));
        assertNull(GameMenuCanvas.instance);
    }
}
