/*
 * Serves the handset's HTTP requests from a server inside the test and checks how the client
 * handles odd replies. Replies cut short must fail and leave gameData unchanged, the nursery must
 * send nothing while the dog has no id, and names and mail sent as UTF-8 must read correctly. Each
 * test queues its replies before the key press or submit that sends the requests. The tests run in
 * name order on one handset.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.Handset.*;

import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/**
 * Replies that the game server stand-in does not send: cut short, or carrying UTF-8 text on a
 * handset whose default charset is not Latin-1 (Surefire runs this class with UTF-8). Instead of
 * the stand-in, an HTTP server of the test's own on the proxy port answers each request with the
 * next reply queued, and keeps the requests.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerReplyTest {

    /**
     * The HTTP server's handler threads add to this list while the test thread reads its size, so
     * it is synchronized.
     */
    static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    static final Queue<String> replies = new ConcurrentLinkedQueue<String>();

    @BeforeClass
    public static void startHandset() throws Exception {
        // If http.proxyPort is unset, getInteger returns null and intValue throws, so the property
        // is required.
        int port = Integer.getInteger("http.proxyPort").intValue();
        HttpServer server = null;
        // Tries to bind every 200 ms and rethrows the BindException once 30 seconds have passed.
        for (long end = System.currentTimeMillis() + 30000; server == null; Thread.sleep(200)) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;      // a stand-in still ending there
            }
        }
        server.createContext("/", ex -> {
            StringBuffer body = new StringBuffer();
            InputStream in = ex.getRequestBody();
            // Each request byte becomes one char. This is enough to count and keep the requests.
            for (int c; (c = in.read()) != -1; ) body.append((char) c);
            requests.add(body.toString());
            String reply = replies.poll();
            // An empty queue answers "?0", an error reply. Replies go out as UTF-8, with the byte
            // count as the length.
            byte[] out = (reply == null ? "?0" : reply).getBytes("UTF-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        // The handset starts only once the server listens, so its first requests find an answer.
        start();
    }

    @Test
    public void a_activationWhoseReplyEndsBeforeThePasswordKeepsNoAccount() throws Exception {
        toAccountMenu(3);
        choose("激活游戏");
        LoginForm form = waitFor(LoginForm.class);
        // The reply stops after the account id, with no password. The client must report the
        // failed connection and keep gameData[0] and gameData[1] empty.
        replies.add("|10001$");
        submit(form, "Rex", "0");
        assertEquals("连接服务器失败", alertText());
        assertEquals("", ServerClient.gameData[0]);
        assertEquals("", ServerClient.gameData[1]);
        dismiss();
        back(form);
        waitFor(GameMenuCanvas.class);
    }

    @Test
    public void b_uploadWhoseReplyLacksFieldsFailsAndChangesNothing() throws Exception {
        ServerClient.gameData[0] = "10001";
        ServerClient.gameData[1] = "123456";
        ServerClient.gameData[3] = "Rex";
        String[] before = ServerClient.gameData.clone();
        toAccountMenu(2);
        // This reply has fewer fields than a full upload answer. The test expects uploadState 1
        // and an unchanged gameData.
        replies.add("|501^20^15$");
        assertEquals(1, readInt(upload(), "uploadState"));    // 上传失败！
        assertArrayEquals(before, ServerClient.gameData);
        press(SOFT_RIGHT);
    }

    @Test
    public void c_nurseryMessageSendsNothingOnFire() throws Exception {
        ServerClient.gameData[2] = "";                          // no dog ID yet
        BabyCanvas baby = MailGemsNurseryTest.nursery();
        assertEquals(1, readInt(baby, "state"));               // 小狗还没有ID
        // Requests are counted before FIRE. After a one-second wait the count and state must be
        // the same, so no request was sent.
        int sent = requests.size();
        press(FIRE);
        Thread.sleep(1000);
        assertEquals(sent, requests.size());
        assertEquals(1, readInt(baby, "state"));
        press(SOFT_RIGHT);
    }

    @Test
    public void d_namesAndMailFromTheServerReadAsUtf8() throws Exception {
        ServerClient.gameData[2] = "501";
        // The replies are queued in the order the requests go out: first the nursery status
        // ("|2^^$" leads to state 3), then the claim that names the new dog.
        replies.add("|2^^$");                                   // a baby dog waits
        replies.add("|777^阿宝宝^0^20^15^10^15$");
        BabyCanvas baby = MailGemsNurseryTest.nursery();
        assertEquals(3, readInt(baby, "state"));
        press(FIRE);                                            // 认领婴儿狗(公)
        waitUntil("claimed", 20000, () -> readInt(baby, "state") == 9);
        assertEquals("阿宝宝", ServerClient.gameData[3]);
        press(SOFT_RIGHT);

        replies.add("|7^你好^10002$");
        MailGemsNurseryTest.inbox("收件箱");
        press(FIRE);
        assertEquals("你好", alertText());
        dismiss();
        press(SOFT_RIGHT);

        toAccountMenu(2);
        choose("取回小狗");
        // A retrieve reply for one dog with a UTF-8 name. Choosing that dog must store the name at
        // index 3.
        replies.add("|501^阿黄^20^15^10^15^3^200^150^100^150^0^0^0^0^0^0^0^0^0^0^0$");
        submit(waitFor(LoginForm.class), "10001", "123456");
        waitFor(DogSelectScreen.class);
        press(FIRE);
        waitFor(GameMenuCanvas.class);
        assertEquals("阿黄", ServerClient.gameData[3]);
    }
}
