/*
 * Posts form data to one of two HTTP endpoints and keeps the game's string table, gameData, in a
 * record store with one record per entry. request runs run on a worker thread while a Timer raises
 * progress once a second. The calling thread spins until the post sets ok or progress reaches 60,
 * then switches serverIndex and tries the other endpoint once. All of this state is static and
 * shared, serverIndex included, so the endpoint tried last stays selected for the next call.
 * gameData must be filled, e.g. by initDefaults, before loadRecords or saveAll read and write it
 * index by index.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ServerClient implements Runnable {

    /**
     * Posts page to the endpoint that serverIndex selects; any failure sets progress to 60, so the
     * caller's wait ends at once instead of running out its time.
     */
    public final void run() {
        try {
            switch (serverIndex) {
                case 0:
                    ret = postToLocalServer(page);
                    break;

                case 1:
                    ret = postToServer(page);
                    break;
            }
        } catch (Exception e) {
            progress = 60;
        }
    }

    /**
     * Cancels any earlier timer first; the task fires at once and then every second, and stops
     * counting once request has set t to null.
     */
    private static void startTimer() {
        if (t != null)
            t.cancel();
        t = new Timer();
        TimerTask timerTask = new TimerTask() {
            public final void run() {
                if (t != null)
                    progress++;
            }
        };
        t.scheduleAtFixedRate(timerTask, 0L, 1000L);
    }

    // tries the current server for up to 60 seconds, then the other one
    public static InputStream request(String page2) {
        // Resets the shared result state before starting the worker, since ok and ret still hold
        // values from the previous call.
        th = null;
        ret = null;
        page = page2;
        ok = false;
        int p = 0;
        try {
            if (s == null)
                s = new ServerClient();
            progress = 0;
            startTimer();
            th = new Thread(s);
            th.start();
            // Busy-waits, printing progress each time it changes.
            for (; !ok && progress < 60;)
                if (p != progress) {
                    System.out.println(progress);
                    p = progress;
                }

            if (t != null) {
                t.cancel();
                t = null;
            }
            // ok is set before run() stores the stream in ret, so wait for run() to finish.
            if (ok) {
                th.join();
                return ret;
            }
            progress = 0;
            // Switches to the other endpoint and keeps it for later calls too.
            serverIndex = ++serverIndex % 2;
            Thread.yield();
            th = null;
            startTimer();
            th = new Thread(s);
            th.start();
            for (; !ok && progress < 60;)
                if (p != progress) {
                    System.out.println(progress);
                    p = progress;
                }

            if (t != null) {
                t.cancel();
                t = null;
            }
            if (ok)
                th.join();
            // ret is still null here unless a post stored a stream.
            return ret;
        } catch (Exception e) {
            return null;
        }
    }

    private static InputStream postToLocalServer(String page2) throws Exception {
        // true asks for timeout exceptions.
        HttpConnection c = (HttpConnection) Connector.open("http://10.0.0.172:80/gamemobile/usermobile11.aspx", Connector.READ_WRITE, true);
        try {
            c.setRequestMethod("POST");
            c.setRequestProperty("X-Online-Host", "www.game-server.example");
            c.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            c.setRequestProperty("Content-Language", "en-US");
            // The body is sent as the string's bytes in the platform's default encoding, and
            // Content-Length counts those bytes, not characters.
            byte mypostdata[] = page2.getBytes();
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.setRequestProperty("Content-Length", Integer.toString(mypostdata.length));
            DataOutputStream dos = c.openDataOutputStream();
            dos.write(mypostdata, 0, mypostdata.length);
            dos.close();
            InputStream in = c.openInputStream();
            // ok is set only once the response stream is open. The caller owns the stream and closes
            // it with closeStream. The connection is closed only when the request fails, since on
            // MicroEmulator closing it also ends the stream.
            ok = true;
            return in;
        } catch (Exception e) {
            c.close();
            throw e;
        }
    }

    private static InputStream postToServer(String page2) throws Exception {
        // Opened without the timeout flag that postToLocalServer passes.
        HttpConnection c = (HttpConnection) Connector.open("http://www.game-server.example/gamemobile/usermobile11.aspx", Connector.READ_WRITE);
        try {
            c.setRequestMethod("POST");
            c.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            c.setRequestProperty("Content-Language", "en-US");
            byte mypostdata[] = page2.getBytes();
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.setRequestProperty("Content-Length", Integer.toString(mypostdata.length));
            DataOutputStream dos = c.openDataOutputStream();
            dos.write(mypostdata, 0, mypostdata.length);
            dos.close();
            InputStream in = c.openInputStream();
            ok = true;
            return in;
        } catch (Exception e) {
            c.close();
            throw e;
        }
    }

    /**
     * Closes a stream returned by request; null and close failures are ignored.
     */
    public static void closeStream(InputStream in) {
        try {
            if (in != null)
                in.close();
        } catch (Exception e) {
        }
    }

    private static void saveRecords() {
        try {
            // Creates the store if needed. Each gameData entry becomes one record of writeUTF
            // bytes: in storeMode 1 the records are appended, which in a new store gives ids 1
            // upward; otherwise record i + 1 is overwritten.
            rs = RecordStore.openRecordStore("QDog3114", true);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            for (int i = 0; i < gameData.length; i++) {
                // writeUTF throws on a null entry, and the catch then ends the save with the later
                // entries unwritten.
                dout.writeUTF(gameData[i]);
                dout.flush();
                byte b[] = bout.toByteArray();
                if (storeMode == 1)
                    rs.addRecord(b, 0, b.length);
                else
                    rs.setRecord(i + 1, b, 0, b.length);
                // Emptying the buffer keeps each record to a single entry.
                bout.reset();
            }

            dout.close();
            closeRecordStore();
        } catch (Exception e) {
            closeRecordStore();
        }
    }

    private static void closeRecordStore() {
        if (rs != null)
            try {
                rs.closeRecordStore();
            } catch (RecordStoreException e) {
                // rs is cleared only when closing fails.
                rs = null;
            }
    }

    private static boolean hasRecordStore() {
        // listRecordStores returns null when the MIDlet suite owns no stores.
        String recordStores[] = RecordStore.listRecordStores();
        boolean b = false;
        if (recordStores != null) {
            for (int i = 0; i < recordStores.length; i++)
                if (recordStores[i].equals("QDog3114")) {
                    b = true;
                    break;
                }
        }
        return b;
    }

    public static void loadRecords() {
        // Without a store, the current gameData is written as the initial records and nothing is
        // read.
        if (!hasRecordStore()) {
            storeMode = 1;
            saveRecords();
            return;
        }
        try {
            rs = RecordStore.openRecordStore("QDog3114", false);
            for (int i = 0; i < gameData.length; i++) {
                byte b[];
                // Record i + 1 holds gameData[i]; a null record leaves the current value in place.
                if ((b = rs.getRecord(i + 1)) == null)
                    continue;
                ByteArrayInputStream bin = new ByteArrayInputStream(b);
                DataInputStream din = new DataInputStream(bin);
                gameData[i] = din.readUTF();
                bin.reset();
            }

            closeRecordStore();
        } catch (Exception e) {
            closeRecordStore();
        }
    }

    public static void saveAll() {
        // Overwrites the existing records, then sets storeMode back to 1.
        storeMode = 0;
        saveRecords();
        storeMode = 1;
    }

    public static void initDefaults() {
        // Builds 44 entries: index 4 takes defaultKeys[0], 6–9 start at 20, 15, 10 and 15, and the
        // gem counts at 33–36 and the paired entries at 24–27 start at 0.
        gameData = (new String[]{
            "", "", "", "", defaultKeys[0], "0", "20", "15", "10", "15", "200", "150",
            "100", "150", "0", "0", "0", "0", "0", "0", 
            "0", "0", "0", "0", "0", "0", "0", "0", "0", "0",
            "0", "0", "0", "0", "0", "0", "0", "0", "0", "0",
            "0", "0", "0", "0"
        });
    }

    private static ServerClient s;
    public static final String defaultKeys[];
    /**
     * Set by the worker once a response stream is open; volatile because the requesting thread
     * spins on it.
     */
    private static volatile boolean ok;
    private static RecordStore rs;
    /**
     * In saveRecords, 1 appends records and 0 overwrites them.
     */
    private static int storeMode = 0;
    public static String gameData[];
    /**
     * Seconds counted by the timer, or forced to 60 by a failed post.
     */
    private static volatile int progress;
    private static Timer t;
    private static Thread th;
    private static InputStream ret;
    private static String page;
    /**
     * 0 selects postToLocalServer and 1 selects postToServer.
     */
    private static int serverIndex;

    static {
        defaultKeys = new String[]{"3", "4"};
        serverIndex = 0;
    }

}
