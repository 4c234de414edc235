/*
 * Drives one emulated handset through the account flows against a game server started as a local
 * process: activating, uploading, retrieving a dog by password, creating a second dog, rankings,
 * the website request and failed uploads. The single MIDlet, ServerClient.gameData and the
 * handsetMessages list are shared by all tests. The tests run in name order and build on each
 * other: a_ creates the account whose user ID (index 0), password (1) and dog name (3) the later
 * tests use, and b_ gives the dog the ID (2) that c_ expects to find on the server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Handset.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Jobs 16-19 and 21 against the game server stand-in: activate, upload, retrieve and pick,
 * create a new dog, ranking, website. One handset and one server for the class, in method order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {

    /**
     * f_ takes entry 0 as the MIDlet's platform request, so the request must be the first message
     * reported after the listener is added.
     */
    static final List<String> handsetMessages = new ArrayList<String>();

    @BeforeClass
    public static void startHandset() throws Exception {
        // The server must be listening before the MIDlet starts, because the MIDlet talks to it
        // through the JVM's proxy port.
        startServer();
        start();
        // The listener is added after start() has returned at the main menu, so messages shown
        // while starting up are not collected.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                handsetMessages.add(text);
            }
        });
    }

    @Test
    public void a_activateRefusesAnIllegalNameThenCreatesAnAccount() throws Exception {
        // State 3, the activate menu, is expected because this fresh JVM has no account yet.
        toAccountMenu(3);
        choose("激活游戏");
        LoginForm form = waitFor(LoginForm.class);
        // A name containing a space, with gender index 0, is refused, and the empty user ID
        // afterwards shows that no account was made.
        submit(form, "Bad name", "0");
        assertEquals("用户名,密码不完整或含非法字符", alertText());
        dismiss();
        assertEquals("", ServerClient.gameData[0]);

        // After the dismiss the same form is still current, so it can be filled again; gender
        // index 1 comes back as "1" at index 5.
        submit(form, "小黑", "1");
        assertEquals("创建小狗成功！", alertText());
        waitFor(GameMenuCanvas.class);
        assertTrue(ServerClient.gameData[0].matches("\\d+"));
        assertTrue(ServerClient.gameData[1].length() > 0);
        assertEquals("小黑", ServerClient.gameData[3]);
        assertEquals("1", ServerClient.gameData[5]);
        // Activation alone leaves the dog ID empty; b_ gets one from the first upload.
        assertEquals("", ServerClient.gameData[2]);
        // Once an account exists, the account menu behind the mailbox switches from activate (3)
        // to profile (2).
        assertEquals(2, menuState());
    }

    @Test
    public void b_uploadGivesTheDogItsIdAndServerStats() throws Exception {
        toAccountMenu(2);
        // Index 37 + game holds each game's record, and game row 2 is the pot game, so e_ later
        // finds 6 in its ranking.
        ServerClient.gameData[37 + 2] = "6";        // a pot game record of 6
        ServerClient.gameData[28] = "150";          // earned running points: one level up
        ServerClient.gameData[24] = "10";           // a used red gem
        // The expected 31 is built from the server's figures (20 + 10 + 1), not from this 30, so
        // the local strength is replaced by the upload.
        ServerClient.gameData[6] = "30";
        UploadStatusCanvas upload = upload();
        // uploadState 2 is a successful upload; g_ shows 1 for a wrong password and 3 for a dog
        // without a name.
        assertEquals(2, readInt(upload, "uploadState"));
        assertTrue(ServerClient.gameData[2].matches("\\d+"));
        assertEquals("1", ServerClient.gameData[14]);      // 150 >= 100: level 1, 50 left
        assertEquals("50", ServerClient.gameData[19]);
        assertEquals("31", ServerClient.gameData[6]);      // 20 + 10 gem + 1 level-up bonus
        assertEquals("17", ServerClient.gameData[9]);      // 15 + 2 level-up bonus
        // After the upload the handset resets the running points and the used gem amount to zero.
        assertEquals("0", ServerClient.gameData[28]);
        assertEquals("0", ServerClient.gameData[24]);
        press(SOFT_RIGHT);
        waitFor(GameMenuCanvas.class);
    }

    @Test
    public void c_retrieveRefusesAWrongPasswordThenListsTheDogs() throws Exception {
        // Saved first, because the test overwrites the name and must compare the retrieved dog
        // with these values.
        String uid = ServerClient.gameData[0], pwd = ServerClient.gameData[1], dogId = ServerClient.gameData[2];
        toAccountMenu(2);
        choose("取回小狗");
        LoginForm form = waitFor(LoginForm.class);
        // Appending a digit makes the password wrong; the form stays current after the dismiss.
        submit(form, uid, pwd + "9");
        assertEquals("您的ID或密码错误或您还没这个品种的小狗!", alertText());
        dismiss();

        // The local name is overwritten so that the check for 小黑 below proves the name came back
        // from the server.
        ServerClient.gameData[3] = "somebody else";
        submit(form, uid, pwd);
        DogSelectScreen list = waitFor(DogSelectScreen.class);
        Vector dogs = (Vector) read(list, "items");
        // One row for the dog uploaded in b_, then a last row whose label (element 1) is 创建新狗;
        // element 0 of a dog row is its ID.
        assertEquals(2, dogs.size());
        assertEquals(dogId, ((String[]) dogs.elementAt(0))[0]);
        assertEquals("创建新狗", ((String[]) dogs.elementAt(1))[1]);
        // FIRE takes the first row, which also brings back level 1 from b_.
        press(FIRE);
        waitFor(GameMenuCanvas.class);
        assertEquals("小黑", ServerClient.gameData[3]);
        assertEquals(dogId, ServerClient.gameData[2]);
        assertEquals("1", ServerClient.gameData[14]);
        assertEquals(uid, ServerClient.gameData[0]);
    }

    @Test
    public void d_createNewDogFromTheList() throws Exception {
        String uid = ServerClient.gameData[0];
        toAccountMenu(2);
        choose("取回小狗");
        LoginForm login = waitFor(LoginForm.class);
        submit(login, uid, ServerClient.gameData[1]);
        waitFor(DogSelectScreen.class);
        // DOWN moves to the 创建新狗 row.
        press(DOWN, FIRE);
        LoginForm form = waitFor(LoginForm.class);
        // The new-dog form has only its two items, name and gender, because the user ID is already
        // known.
        assertEquals(2, form.size());
        submit(form, "Lucky", "0");
        assertEquals("创建小狗成功！", alertText());
        waitFor(GameMenuCanvas.class);
        assertEquals(uid, ServerClient.gameData[0]);
        // The new dog has no ID until it is uploaded and starts at level 0 under the same user ID.
        assertEquals("", ServerClient.gameData[2]);
        assertEquals("Lucky", ServerClient.gameData[3]);
        assertEquals("0", ServerClient.gameData[14]);
        assertEquals("6", ServerClient.gameData[37 + 2]);   // records stay with the handset
    }

    /** Game select's 排行榜 for the game in this row of the list. */
    static RankingCanvas ranking(int game) throws Exception {
        home();
        choose("快速开始");
        waitFor(GameSelectCanvas.class);
        for (int i = 0; i < game; i++) press(DOWN);
        // FIRE opens the game's small menu; DOWN and FIRE pick its second item, the ranking.
        press(FIRE, DOWN, FIRE);
        RankingCanvas ranking = waitFor(RankingCanvas.class);
        // The ranking arrives over the network, so the test waits up to 20 s for its done flag.
        waitUntil("the ranking", 20000, () -> (Boolean) read(ranking, "done"));
        return ranking;
    }

    @Test
    public void e_rankingOfAPlayedGameAndOfOneNeverPlayed() throws Exception {
        RankingCanvas ranking = ranking(2);
        // State 1 is a loaded list; the first row holds the user ID and the record 6 set in b_.
        assertEquals(1, readInt(ranking, "state"));
        Vector rows = (Vector) read(ranking, "records");
        String[] first = (String[]) rows.elementAt(0);
        assertEquals(ServerClient.gameData[0], first[0]);
        assertEquals("6", first[1]);
        assertEquals("1", first[2]);
        press(SOFT_RIGHT);
        waitFor(GameSelectCanvas.class);

        assertEquals(4, readInt(ranking(1), "state"));      // never played here
        press(SOFT_RIGHT);

        ServerClient.gameData[37 + 3] = "3";                 // played, never uploaded
        assertEquals(5, readInt(ranking(3), "state"));
        press(SOFT_RIGHT);
        waitFor(GameSelectCanvas.class);
    }

    @Test
    public void f_websiteHandsTheHandsetTheSecureAddressWithIdAndPassword() throws Exception {
        toAccountMenu(2);
        choose("进入网站");
        // The request is reported as a message rather than opening a browser, so the test waits up
        // to 5 s for the first one.
        waitUntil("the platform request", 5000, () -> !handsetMessages.isEmpty());
        String url = handsetMessages.get(0);
        // The address carries the user ID and password as query parameters; the URL is the
        // assertion message, so a failure shows what was sent.
        assertTrue(url, url.endsWith(" https://wap.petsite.example/default.aspx?moUser=" + ServerClient.gameData[0] + "&moPwd=" + ServerClient.gameData[1]));
        assertNotEquals("", ServerClient.gameData[1]);
    }

    @Test
    public void g_uploadFailsWithAWrongPasswordOrWithoutAName() throws Exception {
        // The password and name are saved so they can be put back after each failing upload.
        String pwd = ServerClient.gameData[1], name = ServerClient.gameData[3];
        toAccountMenu(2);
        ServerClient.gameData[1] = pwd + "0";
        UploadStatusCanvas upload = upload();
        assertEquals(1, readInt(upload, "uploadState"));
        press(SOFT_RIGHT);

        ServerClient.gameData[1] = pwd;
        // A dog without a name gives state 3, and no dog ID is assigned.
        ServerClient.gameData[3] = "";
        UploadStatusCanvas unnamed = upload();
        assertEquals(3, readInt(unnamed, "uploadState"));
        assertEquals("", ServerClient.gameData[2]);
        ServerClient.gameData[3] = name;
        press(SOFT_RIGHT);
    }
}
