/*
 * Shows an upload screen over the menu's buffered image while a background thread sends the game
 * data and applies the server reply. Building the canvas starts that thread at once. run uses
 * openUploadStream to encode ServerClient.gameData into one request, then parseResponse to copy
 * the answer back into gameData and save it. uploadState and loaded are shared between that thread
 * and the paint and key handlers. Keys are ignored until the thread finishes; after that, key -7
 * drops the shared instance and returns to the menu.
 */
package unnamed;

import QDog.QDogMIDlet;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One shared canvas that runs a single upload on its own thread and shows the outcome in
 * uploadState. The states are 0 while pending, 1 when there is no stream, the reply lacks its
 * leading '|' or a field, or reading it fails, 2 after a parsed reply, and 3 when gameData[3] is
 * empty.
 */
final public class UploadStatusCanvas
extends Canvas
implements Runnable {
    /**
     * Single shared canvas, cleared by releaseResources so that the next getInstance builds a new
     * one and uploads again.
     */
    private static Displayable instance;
    private GameMenuCanvas menu;
    private Thread loaderThread;
    private String[] messageLines;
    private int uploadState;
    /**
     * Set only after the outcome has been painted.
     */
    private boolean loaded;

    /**
     * instance is set before the thread starts, and the first repaint shows the pending message.
     */
    private UploadStatusCanvas(GameMenuCanvas menu) {
        this.setFullScreenMode(true);
        instance = this;
        this.menu = menu;
        this.uploadState = 0;
        this.loaded = false;
        this.repaint();
        this.serviceRepaints();
        this.loaderThread = new Thread(this);
        this.loaderThread.start();
    }

    public static Displayable getInstance(GameMenuCanvas menu) {
        if (instance == null) {
            instance = new UploadStatusCanvas(menu);
        }
        return instance;
    }

    /**
     * Runs on the loader thread. It waits 80 ms, then an empty gameData[3] skips the request
     * entirely; otherwise the reply decides the state.
     */
    public final void run() {
        InputStream stream = null;
        try {
            Thread.sleep(80);
            if (ServerClient.gameData[3].equals("")) {
                this.uploadState = 3;
            } else {
                if ((stream = UploadStatusCanvas.openUploadStream()) != null) {
                    this.uploadState = UploadStatusCanvas.parseResponse(stream);
                } else {
                    this.uploadState = 1;
                }
            }
        }
        catch (Exception ignored) {
            // A request or a reply that fails shows as a failed upload.
            this.uploadState = 1;
        }
        finally {
            // Runs on every path; stream is still null when no request was made.
            ServerClient.closeStream(stream);
        }
        this.repaint();
        this.serviceRepaints();
        this.loaded = true;
    }

    /**
     * Draws the menu image as background, then centres each message line at x 88, 20 pixels apart
     * starting at y 87. The back label appears only once the state has left pending.
     */
    public final void paint(Graphics g) {
        g.drawImage(this.menu.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(137, 110, 54);
        switch (this.uploadState) {
            case 0: {
                this.messageLines = new String[]{"\u6b63\u5728\u4e0a\u4f20", "\u8bf7\u7a0d\u5019..."};
                break;
            }
            case 1: {
                this.messageLines = new String[]{"\u4e0a\u4f20\u5931\u8d25\uff01", "\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002"};
                break;
            }
            case 2: {
                this.messageLines = new String[]{"\u4e0a\u4f20\u6210\u529f\uff01", "\u4f7f\u7528Q\u72d7\u66f4\u591a\u529f\u80fd\uff1a", "wap: wap.mobilepet.example", "web: www.mobilepet.example"};
                break;
            }
            case 3: {
                this.messageLines = new String[]{"\u4e0a\u4f20\u5931\u8d25\uff01", "Q\u72d7\u8fd8\u6ca1\u6709\u540d\u5b57"};
                break;
            }
        }
        for (int i = 0; i < this.messageLines.length; ++i) {
            g.drawString(this.messageLines[i], 88, 87 + i * 20, Graphics.TOP | Graphics.HCENTER);
        }
        if (this.uploadState != 0) {
            g.drawString("", 0, 220, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("\u8fd4\u56de", 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    private static InputStream openUploadStream() {
        // Fixed header, then nine per-game values: gameData[37..43] for the seven menu labels, and
        // "0" for the remaining two.
        String post = "34|3|";
        for (int i = 0; i < 9; ++i) {
            if (i < ScreenFactory.menuLabels.length) {
                post = post + ServerClient.gameData[37 + i] + "|";
                continue;
            }
            post = post + "0|";
        }
        String part = "";
        String hex = "";
        // Order of the gameData indexes to send; the entries 3 and 10 act as markers that split
        // the walk into three sections.
        int[] slots = new int[]{28, 29, 30, 31, 32, 0, 1, 2, 3, 5, 10, 11, 12, 13, 24, 25, 26, 27};
        int pos;
        // First section: indexes 28..32, 0, 1 and 2, up to the marker 3; an empty gameData[2] is
        // sent as "new".
        for (pos = 0; slots[pos] != 3; ++pos) {
            if (slots[pos] == 2) {
                if (ServerClient.gameData[slots[pos]].equals("")) {
                    post = post + "new|";
                    continue;
                }
                post = post + ServerClient.gameData[slots[pos]] + "|";
                continue;
            }
            post = post + ServerClient.gameData[slots[pos]] + "|";
        }
        // Only the data sections pass through invertBits; the gameData[3] text below is added
        // without it.
        post = FormBase.invertBits(post);
        String text = ServerClient.gameData[3];
        part = "";
        try {
            // Letters and digits pass through unchanged, and any other char becomes the hex of its
            // UTF-8 bytes. If encoding throws, part keeps what was built so far.
            for (int i = 0; i < text.length(); ++i) {
                String letter;
                char ch = text.charAt(i);
                if (!Character.isDigit(ch) && !Character.isLowerCase(ch) && !Character.isUpperCase(ch)) {
                    letter = String.valueOf(ch);
                    byte[] utf8 = letter.getBytes("UTF-8");
                    hex = FormBase.toHex(utf8);
                    part = part + hex;
                    continue;
                }
                part = part + ch;
            }
        }
        catch (Exception exception) {
        }
        post = post + "G^O^D" + part + "G^O^D";
        part = "";
        // The second section runs from the entry after 3 up to the marker 10, which is just
        // gameData[5]. A fixed literal follows, then the rest: indexes 10..13 and 24..27.
        int next = pos + 1;
        while (slots[next] != 10) {
            part = part + "|" + ServerClient.gameData[slots[next]];
            ++next;
        }
        text = part + "|" + "4.3.13";
        while (next < slots.length) {
            text = text + "|" + ServerClient.gameData[slots[next]];
            ++next;
        }
        // The tail gets '$' before inversion; the request is param= followed by the inverted first
        // section, the marked text and the inverted tail.
        String stats = FormBase.invertBits(text + "$");
        post = "param=" + post + stats;
        return ServerClient.request(post);
    }

    /**
     * Input is ignored until run has finished, and only key -7 leaves.
     */
    public final void keyPressed(int key) {
        if (!this.loaded) {
            return;
        }
        if (key == -7) {
            this.releaseResources();
            QDogMIDlet.setScreen(this.menu);
        }
    }

    /**
     * Clearing instance makes the next getInstance start a fresh upload.
     */
    private void releaseResources() {
        this.loaderThread = null;
        instance = null;
        System.gc();
    }

    /**
     * The reply is '|' then 19 fields split by '^', ended by '$' or end of stream. Each byte
     * becomes one char, so multi-byte text is not decoded.
     */
    private static int parseResponse(InputStream stream) throws Exception {
        String word = "";
        int c = stream.read();
        int count = 0;
        int[] slots;
        // fields[i] is written to gameData[slots[i]] for all 19 slots.
        int fieldCount = (slots = new int[]{2, 6, 7, 8, 9, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 33, 34, 35, 36}).length;
        String[] fields = new String[fieldCount];
        if (c != '|') {
            return 1;
        }
        // Stops at '$', at end of stream, or after the 19th '^'. A stream that ends without '$'
        // leaves its last word unstored.
        while ((c = stream.read()) != -1) {
            if (c == '$') {
                fields[count] = word;
                break;
            }
            if (c == '^') {
                fields[count] = word;
                word = "";
                if (++count != fieldCount) continue;
                break;
            }
            word = word + (char)c;
        }
        // A reply that ended before its last field changes nothing.
        if (fields[fieldCount - 1] == null) {
            return 1;
        }
        // The last four fields (gameData[33..36]) are added, not replaced: a stored "5" plus a
        // received "3" gives "8".
        for (int i = 0; i < fields.length; ++i) {
            if (i >= fields.length - 4) {
                // A non-numeric value here throws NumberFormatException after the earlier fields
                // are already written; run then reports failure, and saveAll is never reached.
                ServerClient.gameData[slots[i]] = String.valueOf(Integer.parseInt(ServerClient.gameData[slots[i]]) + Integer.parseInt(fields[i]));
                continue;
            }
            ServerClient.gameData[slots[i]] = fields[i];
        }
        // Indexes 28..32 and 24..27, which openUploadStream sent, are reset to "0" after a
        // successful parse and then saved with the rest.
        for (int i = 28; i <= 32; ++i) {
            ServerClient.gameData[i] = "0";
        }
        for (int i = 24; i <= 27; ++i) {
            ServerClient.gameData[i] = "0";
        }
        ServerClient.saveAll();
        return 2;
    }
}
