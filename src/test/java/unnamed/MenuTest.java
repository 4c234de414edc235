/*
 * Drives the game's menus by key presses on a handset started once for the class, and checks the
 * results by reading private fields such as "items", "scrollY" and "exitMenuOpen". The tests run
 * in name order and share one menu canvas and one record store, so state left by one test is there
 * for the next. The z_ test must run last because it ends the MIDlet and clears
 * GameMenuCanvas.instance.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Handset.*;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import QDog.QDogMIDlet;

/** Jobs 2-6, 20 and 25: the menus and what they do on the handset alone, then the exit from the map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * The canvas returned by start(). Every test compares against this one instance, for example
     * when it waits for the map.
     */
    static GameMenuCanvas menu;

    @BeforeClass
    public static void startHandset() throws Exception {
        menu = start();
    }

    /**
     * Reads the menu's private item labels. In the main menu, index 2 holds the sound entry, whose
     * text changes with the setting.
     */
    static String[] items() throws Exception {
        return (String[]) read(GameMenuCanvas.class, "items");
    }

    @Test
    public void a_soundOffAndOnFlipsTheLabelAndKeepsTheChoice() throws Exception {
        home();
        choose("关闭声音");
        waitUntil("sound off", 5000, () -> !menu.soundOn);
        // The label at index 2 now offers the opposite choice, and the MIDlet's player has been
        // released.
        assertEquals("开启声音", items()[2]);
        assertNull(QDogMIDlet.player);
        choose("进入地图");
        // The test goes to the map and back to show that the label and the soundOn flag outlive a
        // change of menu state.
        press(SOFT_RIGHT);
        waitUntil("the main menu", 5000, () -> menuState() == 0);
        assertEquals("开启声音", items()[2]);
        assertFalse(menu.soundOn);
        choose("开启声音");
        waitUntil("sound on", 5000, () -> menu.soundOn);
        assertEquals("关闭声音", items()[2]);
    }

    @Test
    public void b_helpScrollsWithinItsTextAndAboutShowsThePublisher() throws Exception {
        home();
        choose("游戏帮助");
        HelpCanvas help = waitFor(HelpCanvas.class);
        press(UP);
        // UP at the top leaves scrollY at 0, and each DOWN moves it by -15, so two presses give
        // -30.
        assertEquals(0, readInt(help, "scrollY"));
        press(DOWN, DOWN);
        assertEquals(-30, readInt(help, "scrollY"));
        // These presses go straight to the display without waiting for each one. Eighteen more
        // steps from -30 would reach -300, so the wait for -255 shows that the scroll stops at the
        // end of the help text.
        for (int i = 0; i < 18; i++) display().keyPressed(DOWN);
        waitUntil("the end of the help", 5000, () -> readInt(help, "scrollY") == -255);
        press(SOFT_RIGHT);
        waitFor(GameMenuCanvas.class);

        choose("关于游戏");
        HelpCanvas about = waitFor(HelpCanvas.class);
        assertEquals("示例发行商代理发行。", ((String[]) read(about, "lines"))[0]);
        press(DOWN);
        // DOWN leaves the about text at 0, so it fits on screen. The '0' key also leads back to
        // the main menu.
        assertEquals(0, readInt(about, "scrollY"));
        press('0');
        waitFor(GameMenuCanvas.class);
        assertEquals(0, menuState());
    }

    @Test
    public void c_mapArrowVisitsTheSixPlacesAndReturns() throws Exception {
        home();
        choose("进入地图");
        waitUntil("the map", 5000, () -> menuState() == 1);
        // Six DOWN presses walk through the six places and wrap around to the first. UP from the
        // first place wraps to the last one, 矿山.
        String[] seen = new String[6];
        for (int i = 0; i < 6; i++) {
            seen[i] = selectedItem(menu);
            press(DOWN);
        }
        assertArrayEquals(new String[] {"体检中心", "游乐场", "育婴室", "邮件箱", "退出", "矿山"}, seen);
        assertEquals("体检中心", selectedItem(menu));
        press(UP);
        assertEquals("矿山", selectedItem(menu));
        press('0');
        waitUntil("the main menu", 5000, () -> menuState() == 0);
    }

    @Test
    public void c_aChoiceWhileTheMenuWaitsToBePaintedOpensTheMap() throws Exception {
        home();
        press(DOWN);                              // 进入地图
        // The menu's animation thread, read so that its state can be polled.
        Thread animation = (Thread) read(menu, "thread");
        // The lambda runs on the handset's event thread. It polls up to 100 times, 10 ms apart,
        // until the animation thread is WAITING, and only then sends FIRE. This checks that a
        // choice made in that window still opens the map (state 1).
        Display.getDisplay(QDogMIDlet.getInstance()).callSerially(() -> {
            // FIRE reaches the handset's thread while the menu's thread waits in serviceRepaints
            for (int i = 0; i < 100 && animation.getState() != Thread.State.WAITING; i++) ScreenFactory.pause(10);
            menu.keyPressed(FIRE);
        });
        waitUntil("the map", 5000, () -> menuState() == 1);
        press('0');
    }

    @Test
    public void d_dogStatusShowsTheDogAndScrolls() throws Exception {
        home();
        choose("进入地图");
        choose("体检中心");
        DogStatusCanvas status = waitFor(DogStatusCanvas.class);
        press(DOWN, DOWN);
        assertEquals(-30, readInt(status, "scrollY"));
        press(UP, UP, UP);
        assertEquals(0, readInt(status, "scrollY"));
        press(SOFT_RIGHT);
        waitUntil("the map", 5000, () -> current() instanceof GameMenuCanvas && menuState() == 1);
    }

    @Test
    public void e_renameRefusesAnIllegalNameThenSavesTheNewOne() throws Exception {
        // Index 0 holds the account id and index 1 the password, so the account menu has an
        // account to rename.
        ServerClient.gameData[0] = "10001";      // an account retrieved earlier
        ServerClient.gameData[1] = "123456";
        toAccountMenu(2);
        choose("更改名字");
        NameInputScreen form = waitFor(NameInputScreen.class);
        submit(form, "旺#财");
        assertEquals("输入名称含非法字符", alertText());
        dismiss();
        // The valid name is submitted on the handset's thread. The save then runs there, and the
        // alert follows before the menu returns in state 2.
        Display.getDisplay(QDogMIDlet.getInstance()).callSerially(() -> submit(form, "旺财"));  // as the handset's thread
        assertEquals("小狗的名字已经成功更改！", alertText());
        waitFor(GameMenuCanvas.class);
        assertEquals(2, menuState());
        assertEquals("旺财", ServerClient.gameData[3]);
        // The defaults are reset and the records reloaded, so the name can only come back from the
        // record store.
        ServerClient.initDefaults();
        ServerClient.loadRecords();
        assertEquals("旺财", ServerClient.gameData[3]);
    }

    @Test
    public void f_isValidNameRejectsEachReservedCharacter() {
        // Each reserved character, the space included, is placed between two letters and must be
        // refused. An empty or null name also fails.
        String reserved = "@$%^&|<>?/~`#- ";
        for (int i = 0; i < reserved.length(); i++) {
            assertFalse(reserved.substring(i, i + 1), FormBase.isValidName("a" + reserved.charAt(i) + "b"));
        }
        assertFalse(FormBase.isValidName(""));
        assertFalse(FormBase.isValidName(null));
        assertTrue(FormBase.isValidName("旺财Q_1!"));
    }

    @Test
    public void g_recordStoreKeepsAll44EntriesAcrossAStart() throws Exception {
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("QDog3114"));
        String[] written = new String[44];
        for (int i = 0; i < written.length; i++) {
            // 44 distinct values, with a dog name at index 3 as in the rename test.
            written[i] = i == 3 ? "小黑" : String.valueOf(1000 + i);
        }
        // The array is cloned so that written stays apart from gameData for the final comparison.
        ServerClient.gameData = written.clone();
        ServerClient.saveAll();
        ServerClient.initDefaults();               // what QDogMIDlet does when it starts
        ServerClient.loadRecords();
        assertArrayEquals(written, ServerClient.gameData);
        // Each of the 44 entries is kept as its own record.
        assertEquals(44, RecordStore.openRecordStore("QDog3114", false).getNumRecords());
    }

    @Test
    public void z_exitFromTheMapAsksThenEndsTheMidlet() throws Exception {
        home();
        choose("进入地图");
        choose("退出");
        waitUntil("the exit box", 5000, () -> (Boolean) read(menu, "exitMenuOpen"));
        assertArrayEquals(new String[] {"返回游戏", "退出游戏"}, items());
        // FIRE on the first entry of the exit box closes it and brings back the six map items.
        // DOWN, then FIRE, picks the second entry, which ends the MIDlet.
        press(FIRE);
        waitUntil("the map again", 5000, () -> !(Boolean) read(menu, "exitMenuOpen") && menuState() == 1);
        assertEquals(6, items().length);
        choose("退出");
        press(DOWN, FIRE);
        waitUntil("the MIDlet's end", 5000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof QDogMIDlet));
        assertNull(GameMenuCanvas.instance);
    }
}
