/*
 * Fetches the user's mail list on a background thread and shows it on the shared GameMenuCanvas
 * buffer, either for reading a message (mode 0) or for deleting one (mode 1). The status field
 * drives painting: 0 while loading, 1 on a connection error, 2 when there is no new mail, 3 while
 * the list is shown, and 4 or 5 after a delete succeeds or fails. The screen is kept in the static
 * current field, so open returns the same one until releaseResources clears it on leaving. Keys
 * are ignored until the worker sets loaded, and after that key code -7 always leaves.
 */
package unnamed;

import QDog.QDogMIDlet;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class InboxScreen extends Canvas implements Runnable {

    /**
     * Static so that open hands back the live screen instead of starting a second fetch. It is set
     * both in the constructor and in open, and nulled in releaseResources.
     */
    public static Displayable current;

    private GameMenuCanvas screenManager;

    private Thread worker;

    /**
     * index is the selected position in mails, and mode decides whether confirming shows the
     * message or deletes it.
     */
    private int status,
            mode,
            index;

    private String message;

    private Vector mails;

    private boolean loaded;

    private Alert alert;

    private InboxScreen(int _mode,
            GameMenuCanvas _screenManager) {

        setFullScreenMode(true);

        // Assigned before the worker starts.
        current = this;
        screenManager = _screenManager;
        mode = _mode;
        status = 0;
        loaded = false;
        index = 0;

        // The first paint shows the loading message, because status is still 0 at this point.
        repaint();

        worker = new Thread(this);
        worker.start();
    }

    public static Displayable open(int _mode,
            GameMenuCanvas _screenManager) {
        if (current == null) {
            current = new InboxScreen(_mode, _screenManager);
        }

        return current;
    }

    public final void run() {
        InputStream is = null;
        try {
            Thread.sleep(50);

            // fetch mail list
            if ((is = fetchMailList()) != null) {
                status = parseMailList(is);
            } else {
                // connection error
                status = 1;
            }
        } catch (Exception ex) {
            // connection error
            status = 1;
        } finally {
            // The stream is closed on every path, including when no stream was returned.
            ServerClient.closeStream(is);
        }

        repaint();

        // Set only after status is final, so keyPressed never sees a half-built mail list.
        loaded = true;
    }

    // ==== redraw ====
    public final void paint(Graphics g) {
        g.drawImage(screenManager.buffer, 0, 0,
                Graphics.LEFT | Graphics.TOP);

        // show message
        g.setFont(Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN,
                Font.SIZE_SMALL));
        g.setColor(137, 110, 54);

        switch (status) {
            case 0://fetching
                message = "正在下载，请稍候...";
                break;

            case 2:
                message = "未发现新邮件";
                break;

            case 3:
                // Draws the page of five rows that contains index. For index 7 the loop covers 5
                // to 9 and draws row i at y 90 + 16 * (i % 5), so entry 7 lands at 122. The size
                // check skips slots past the end of the list.
                for (int i = index - index % 5;
                        i < index - index % 5 + 5; ++i) {
                    if (i < mails.size()) {
                        // Field 2 of each record is shown after the sender label.
                        String tempStr = "来自:" +
                                ((String[]) mails.elementAt(i))[2];

                        g.drawString(tempStr, 65,
                                90 + 16*(i % 5),
                                Graphics.LEFT | Graphics.TOP);
                    }
                }

                g.drawImage(screenManager.menuArrow, 45,
                        90 + 16*(index % 5) + 1,
                        Graphics.LEFT | Graphics.TOP);
                break;

            case 1://error
                message = "连接错误";
                break;

            case 4://deleted
                message = "删除成功";
                break;

            case 5://delete error
                message = "删除失败";
                break;
        }

        // In status 3 message is not set, so it is drawn only for the other states.
        if (status != 3) {
            g.drawString(message, 88, 100,
                    Graphics.HCENTER|Graphics.TOP);
        }

        // show menu
        if (status == 3) {
            if (mode == 1) {
                g.drawString("删除", 0, 220,
                        Graphics.LEFT | Graphics.BOTTOM);
                g.drawString("返回", 176, 220,
                        Graphics.RIGHT | Graphics.BOTTOM);
            } else if (mode == 0) {
                g.drawString("确定", 0, 220,
                        Graphics.LEFT | Graphics.BOTTOM);
                g.drawString("返回", 176, 220,
                        Graphics.RIGHT | Graphics.BOTTOM);
            }
        } else if (status != 0) {
            g.drawString("", 0, 220,
                    Graphics.LEFT | Graphics.BOTTOM);
            g.drawString("返回", 176, 220,
                    Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    private static InputStream fetchMailList() {
        // The request text "3|501|name|password$" is passed through FormBase.invertBits and sent
        // after "param=".
        return ServerClient.request("param=" +
                FormBase.invertBits("3|501|" +
                ServerClient.gameData[0] + "|" +
                ServerClient.gameData[1] + "$"));
    }

    private int parseMailList(InputStream is) throws Exception {
        int c;
        String tempStr = "";
        String[] tempData = new String[3];
        mails = new Vector();

        int i = 0;

        // The reply must start with '|'. Otherwise the second byte decides: '2' means no mail
        // (status 2) and anything else means a connection error (status 1).
        if ((c = is.read()) != '|') {
            if (is.read() == '2') {
                return 2;
            }
            return 1;
        }

        // The reply body holds records separated by '|' and ended by '$', with fields inside a
        // record separated by '^'. For a^b^c|d^e^f$ the loop builds {a,b,c} and {d,e,f}.
        while ((c = is.read()) != -1) {
            if (c == '$') {
                if (i != 3) {
                    tempData[i] = tempStr;
                }
                mails.addElement(tempData);

                break;
            }

            // Once three fields have been read (i == 3), characters up to the next '|' or '$' are
            // skipped, so extra fields are dropped.
            if (i == 3 || c == '|') {
                if (c == '|') {
                    if (i != 3) {
                        tempData[i] = tempStr;
                    }
                    mails.addElement(tempData);

                    tempData = new String[3];
                    i = 0;
                    tempStr = "";

                    continue;
                }

                continue;
            }

            if (c == '^') {
                tempData[i] = tempStr;
                ++i;
                tempStr = "";
                continue;
            }

            tempStr += (char) c;
        }
        // Returns 3 also when the stream ends without a '$'; in that case a last record that was
        // not finished is not added.
        return 3;
    }

    // ==== process user input ====
    public final void keyPressed(int i) {
        if (!loaded) {
            return;
        }

        if (i == -7) {
            // Runs before the switch; after this, open will build a new screen and fetch again.
            releaseResources();

            QDogMIDlet.setScreen(screenManager);
            return;
        }

        switch (status) {
            case 3:
                if (i == -6 ||
                        getGameAction(i) == Canvas.FIRE) {
                    if (mode == 0) {
                        // The alert has no timeout, and because it is shown with setCurrent,
                        // dismissing it brings back the screen that was showing before.
                        alert = new Alert("");
                        alert.setType(AlertType.INFO);
                        alert.setTimeout(Alert.FOREVER);
                        try {
                            // Field 1 is the message text, decoded from one byte per char as UTF-8
                            // the same way as in DogSelectScreen.
                            alert.
                                    setString(new String(((String[]) mails.elementAt(index))[1].
                                    getBytes("ISO-8859-1"),
                                    "UTF-8"));
                        } catch (Exception ex) {
                        }

                        QDogMIDlet.setScreen(alert);
                    } else if (mode == 1) {
                        // The delete request "0|501|name|password|id$" uses field 0 of the
                        // selected record and is encoded the same way as the list request.
                        InputStream is = ServerClient.request("param=" +
                                FormBase.invertBits("0|501|" +
                                ServerClient.gameData[0] + "|" +
                                ServerClient.gameData[1] + "|" +
                                ((String[]) mails.elementAt(index))[0] + "$"));

                        try {
                            // A reply starting with '|' counts as success (status 4). Any other
                            // byte, or an exception, gives status 5.
                            if (is.read() == '|') {
                                status = 4;
                            } else {
                                status = 5;
                            }
                        } catch (Exception ex) {
                            status = 5;
                        }
                        ServerClient.closeStream(is);

                        // The selected entry is removed and the cursor goes back to the first one.
                        // If the list is now empty, the screen closes.
                        mails.removeElementAt(index);
                        if (mails.size() > 0) {
                            index = 0;
                            repaint();
                        } else {
                            releaseResources();

                            QDogMIDlet.setScreen(screenManager);
                        }
                    }
                } else if (getGameAction(i) == Canvas.UP) {
                    // Wraps the same way as in DogSelectScreen: with 3 mails, index 0 moves up to
                    // 2.
                    index = (index + mails.size() - 1)%mails.size();
                    repaint();
                } else if (getGameAction(i) == Canvas.DOWN) {
                    index = (index + 1)%mails.size();
                    repaint();
                }
        }
    }

    private void releaseResources() {
        message = null;
        mails = null;
        worker = null;
        // Clearing the static lets the next open create a fresh screen.
        current = null;

        System.gc();
    }
}
