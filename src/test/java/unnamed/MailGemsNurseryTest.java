/*
 * Runs two accounts on one emulated MIDlet by swapping ServerClient.gameData between the arrays
 * that newPlayer returned, against a game server started as a local process. It covers sending,
 * reading and deleting mail, giving and using gems, and the nursery from application through
 * withdrawal, refusal and acceptance to claiming the baby dog. The tests run in name order and
 * depend on server state left by earlier ones: a_ sends the mail that b_ reads and c_ deletes, d_
 * records the kind of gem checked again in h_, and g_'s accepted invitation leaves the baby that
 * h_ claims. Gem counts are at indices 33 to 36, amounts used at 24 to 27, stats at 6 to 9.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static unnamed.Handset.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 22-24 with two players, each on a handset of its own (its own gameData): mail, gems and the
 * nursery against the game server stand-in. Methods run in name order and build on each other.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MailGemsNurseryTest {

    /**
     * Each holds a player's gameData as newPlayer returned it; as() makes one of them current.
     */
    static String[] he, she;

    @BeforeClass
    public static void twoPlayers() throws Exception {
        startServer();
        start();
        // Gender 0 and gender 1, because the nursery refuses two dogs of the same gender.
        he = newPlayer("阿黄", 0);
        she = newPlayer("Mimi", 1);
    }

    static void as(String[] player) throws Exception {
        home();
        // Home comes first, so the data is swapped only while the main menu, not a request, is
        // showing.
        ServerClient.gameData = player;
    }

    static MailComposeForm composeMail() throws Exception {
        toAccountMenu(2);
        choose("打开邮箱");
        // 发件箱 opens the compose form; in this mailbox menu the other items are 收件箱 and 管理邮件.
        choose("发件箱");
        return waitFor(MailComposeForm.class);
    }

    static InboxScreen inbox(String item) throws Exception {
        toAccountMenu(2);
        choose("打开邮箱");
        choose(item);
        final InboxScreen inbox = waitFor(InboxScreen.class);
        waitUntil("the mail list", 20000, () -> (Boolean) read(inbox, "loaded"));
        return inbox;
    }

    @Test
    public void a_sendMailRefusesAnUnknownRecipientThenSends() throws Exception {
        as(she);
        MailComposeForm form = composeMail();
        // The form stays current after each refusal, so an unknown ID, then text containing a
        // space, then a valid mail are sent from it in turn.
        submit(form, "99999", "你好阿黄");
        assertEquals("邮件发送失败,对方用户ID不存在", alertText());
        dismiss();
        submit(form, he[0], "a b");
        assertEquals("对方ID或邮件内容含非法字符", alertText());
        dismiss();
        submit(form, he[0], "你好阿黄");
        assertEquals("邮件发送成功", alertText());
        dismiss();
        back(form);
        waitFor(GameMenuCanvas.class);
    }

    @Test
    public void b_inboxReadsTheMailWithItsChineseText() throws Exception {
        as(he);
        InboxScreen inbox = inbox("收件箱");
        // Status 3 is a list with mails, and status 2 means none were found.
        assertEquals(3, readInt(inbox, "status"));
        Vector mails = (Vector) read(inbox, "mails");
        assertEquals(1, mails.size());
        // Element 2 of a mail row is the sender's user ID.
        assertEquals(she[0], ((String[]) mails.elementAt(0))[2]);
        // FIRE opens the selected mail, whose text is shown as an alert.
        press(FIRE);
        assertEquals("你好阿黄", alertText());
        dismiss();
        press(SOFT_RIGHT);
        waitFor(GameMenuCanvas.class);
    }

    @Test
    public void c_manageMailDeletesIt() throws Exception {
        as(he);
        InboxScreen manage = inbox("管理邮件");
        assertEquals(3, readInt(manage, "status"));
        // FIRE deletes the selected mail and goes back to the menu, leaving status 4 on the
        // management screen.
        press(FIRE);
        waitFor(GameMenuCanvas.class);
        assertEquals(4, readInt(manage, "status"));
        assertEquals(2, readInt(inbox("收件箱"), "status"));   // 未发现新邮件
        press(SOFT_RIGHT);
    }

    static GemShopCanvas mine() throws Exception {
        home();
        choose("进入地图");
        choose("矿山");
        return waitFor(GemShopCanvas.class);
    }

    /** Plays the pot game (a level cleared, then a miss) and uploads: returns the kind of the one gem got. */
    static int playAndUploadForAGem() throws Exception {
        // The GameTest helper plays the pot game here: one level cleared, then a miss.
        LevelCanvas pot = GameTest.startGame(2, PotGameScreen.class);
        Player.play(pot, true);
        Player.play(pot, false);
        toAccountMenu(2);
        assertEquals(2, readInt(upload(), "uploadState"));
        press(SOFT_RIGHT);
        int kind = -1, gems = 0;
        // kind ends at the last gem kind with a nonzero count; the check that the total is 1 makes
        // it the only kind held.
        for (int i = 0; i < 4; i++) {
            gems += Integer.parseInt(ServerClient.gameData[33 + i]);
            if (!ServerClient.gameData[33 + i].equals("0")) kind = i;
        }
        assertEquals(1, gems);
        return kind;
    }

    static int gift;

    @Test
    public void d_giveGemsChecksCountAndRecipientThenTheyArriveAtTheNextUpload() throws Exception {
        as(he);
        gift = playAndUploadForAGem();
        mine();
        // gift + 1 presses from the first row land one row below the gem held.
        for (int i = 0; i <= gift; i++) press(DOWN);   // the next kind: none held
        press(FIRE);
        assertEquals("对不起，您没有此宝石", alertText());
        dismiss();
        // UP returns to the gem held, FIRE opens its menu, and DOWN, FIRE pick its second item,
        // 赠送宝石.
        press(UP, FIRE, DOWN, FIRE);              // the gem got, 赠送宝石
        GiftScreen screen = waitFor(GiftScreen.class);
        // A count of 2 is more than the one gem held.
        submit(screen, she[0], "2");
        assertEquals("对不起，您的宝石数量不够", alertText());
        dismiss();
        submit(screen, "99999", "1");
        assertEquals("对方ID不存在", alertText());
        dismiss();
        submit(screen, she[0], "1");
        assertEquals("宝石已经成功送出", alertText());
        // The gem leaves the giver as soon as the server accepts the gift.
        assertEquals("0", ServerClient.gameData[33 + gift]);
        dismiss();
        back(screen);
        waitFor(GemShopCanvas.class);

        as(she);
        toAccountMenu(2);
        // The recipient receives the gem only in the reply to her next upload.
        assertEquals(2, readInt(upload(), "uploadState"));
        assertEquals("1", ServerClient.gameData[33 + gift]);
        press(SOFT_RIGHT);
    }

    @Test
    public void e_useGemRaisesItsStat() throws Exception {
        as(he);
        int kind = playAndUploadForAGem();
        // The stat is read before the gem is used; stats at 6 to 9 follow the same order as gems
        // at 33 to 36.
        String stat = ServerClient.gameData[6 + kind];
        mine();
        for (int i = 0; i < kind; i++) press(DOWN);
        // The second FIRE picks the gem menu's first item, 使用宝石.
        press(FIRE, FIRE);                        // the gem got, 使用宝石
        String name = new String[] {"力量", "敏捷", "智力", "体质"}[kind];
        assertEquals("灵光一闪，Q狗的  " + name + "  增加了！", alertText());
        assertEquals("0", ServerClient.gameData[33 + kind]);
        assertEquals(String.valueOf(Integer.parseInt(stat) + 10), ServerClient.gameData[6 + kind]);  // 体检中心's figure
        // The amount used, 10, is recorded at 24 + kind, next to the raised stat.
        assertEquals("10", ServerClient.gameData[24 + kind]);
        dismiss();
        press(SOFT_RIGHT);
    }

    static BabyCanvas nursery() throws Exception {
        home();
        choose("进入地图");
        choose("育婴室");
        final BabyCanvas baby = waitFor(BabyCanvas.class);
        waitUntil("the nursery", 20000, () -> (Boolean) read(baby, "done"));
        return baby;
    }

    /** 申请育婴 from the nursery, to the dog with this ID. */
    static void apply(String dogId, String expected) throws Exception {
        nursery();
        // FIRE picks the nursery's first item, 申请育婴.
        press(FIRE);
        BreedRequestForm form = waitFor(BreedRequestForm.class);
        submit(form, dogId);
        assertEquals(expected, alertText());
    }

    @Test
    public void f_applyChecksTheTargetThenWithdraws() throws Exception {
        as(he);
        // State 4 means that nothing is pending for this dog.
        assertEquals(4, readInt(nursery(), "state"));
        // His own dog has his own gender, so the server refuses it.
        apply(he[2], "申请失败，对象狗与您的狗性别相同");
        dismiss();
        // After the dismiss the request form is still current, so it is closed before apply opens
        // the nursery again.
        back((FormBase) current());
        apply("99999", "申请失败，对象狗ID不存在");
        dismiss();
        back((FormBase) current());
        apply(she[2], "您的育婴申请已递交至服务器");
        waitFor(GameMenuCanvas.class);

        BabyCanvas baby = nursery();
        // State 6 is his own application waiting; ids[0] is the dog it was sent to.
        assertEquals(6, readInt(baby, "state"));
        assertEquals(she[2], ((String[]) read(baby, "ids"))[0]);
        press(DOWN, FIRE);                        // 撤回申请
        // State 9 follows the server's reply to the withdrawal.
        waitUntil("withdrawn", 20000, () -> readInt(baby, "state") == 9);
        press(SOFT_RIGHT);
        assertEquals(4, readInt(nursery(), "state"));
    }

    @Test
    public void g_refuseThenAcceptAnInvitation() throws Exception {
        as(he);
        apply(she[2], "您的育婴申请已递交至服务器");
        waitFor(GameMenuCanvas.class);
        as(she);
        BabyCanvas baby = nursery();
        // State 5 is an invitation received; ids[1] is the applicant's dog.
        assertEquals(5, readInt(baby, "state"));
        assertEquals(he[2], ((String[]) read(baby, "ids"))[1]);
        // Two DOWNs reach the third item, 拒绝邀请; the accept below takes the second.
        press(DOWN, DOWN, FIRE);                  // 拒绝邀请
        waitUntil("refused", 20000, () -> readInt(baby, "state") == 9);
        press(SOFT_RIGHT);

        as(he);
        apply(she[2], "您的育婴申请已递交至服务器");
        waitFor(GameMenuCanvas.class);
        as(she);
        BabyCanvas again = nursery();
        press(DOWN, FIRE);                        // 同意邀请
        waitUntil("accepted", 20000, () -> readInt(again, "state") == 9);
        press(SOFT_RIGHT);
    }

    @Test
    public void h_claimTheBabyDog() throws Exception {
        as(she);
        String parent = she[2];
        BabyCanvas baby = nursery();
        // State 3 means a baby dog is waiting to be claimed.
        assertEquals(3, readInt(baby, "state"));
        press(DOWN, FIRE);                        // 认领婴儿狗(母)
        waitUntil("claimed", 20000, () -> readInt(baby, "state") == 9);
        String[] data = ServerClient.gameData;
        assertNotEquals(parent, data[2]);
        assertEquals("1", data[5]);
        assertEquals("M阿宝宝", data[3]);
        // The baby's value at index 10 is ten times its strength at index 6.
        assertEquals(String.valueOf(Integer.parseInt(data[6]) * 10), data[10]);
        assertEquals(she[0], data[0]);
        assertEquals("1", data[33 + gift]);       // her gem stays
        press(SOFT_RIGHT);
        // State 4 again, because the claimed baby, not the mother, is now her current dog.
        assertEquals(4, readInt(nursery(), "state"));  // the baby is her current dog now

        as(he);
        assertEquals(3, readInt(nursery(), "state"));
        // For him the claim is the first item, so FIRE alone takes it.
        press(FIRE);                              // 认领婴儿狗(公)
        waitUntil("claimed", 20000, () -> readInt((BabyCanvas) current(), "state") == 9);
        assertEquals("0", ServerClient.gameData[5]);
        // Her former dog, now married, cannot receive another application.
        apply(parent, "申请失败，对象狗已结婚");
        dismiss();
        back((FormBase) current());
    }
}
