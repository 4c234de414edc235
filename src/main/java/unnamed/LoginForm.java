/*
 * Form for fetching an existing account's dogs, or for creating a new dog locally, optionally
 * together with a new server account. The mode chosen at creation decides which fields are shown,
 * what run does and how the reply is parsed. Mode 0 sends the entered ID and password and collects
 * the returned dog records. Mode 1 only rebuilds the local game data, and mode 2 rebuilds it and
 * then asks the server for fresh credentials. commandAction validates input, sets busy and starts
 * run on a worker thread while a waiting canvas is shown.
 */
package unnamed;

import QDog.QDogMIDlet;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class LoginForm extends FormBase implements Runnable {
    // Fields
    private TextField userIdField;
    private TextField passwordField;
    private TextField petNameField;
    private ChoiceGroup genderChoice;
    /**
     * Outcome codes: 1 pet or account created, 2 wrong ID or password, 3 incomplete data, 4
     * connection error, 5 invalid input, 6 dog list received, 7 server failure. showResult turns
     * every code but 6 into text.
     */
    private int resultCode;
    /**
     * 0 login, 1 create pet, 2 create pet and account; fixed for the life of the form.
     */
    private int mode;
    /**
     * Credentials passed in, or typed in mode 0. createPet writes them into gameData, and
     * DogSelectScreen receives them.
     */
    private String userId;
    private String password;
    /**
     * One String[22] per dog from the mode 0 reply, in the order the server sent them.
     */
    private Vector pets;

    public static Displayable getInstance(GameMenuCanvas menu, int mode) {
        return getInstance(menu, mode, "", "");
    }

    /**
     * The arguments are ignored while a form already exists, so a caller asking for another mode
     * gets the old form until releaseResources has run.
     */
    public static Displayable getInstance(GameMenuCanvas menu, int mode, String userId, String password) {
        if (screen == null) {
            screen = new LoginForm(menu, mode, userId, password);
        }
        return screen;
    }

    private LoginForm(GameMenuCanvas menu, int mode, String userId, String password) {
        super("我的Q狗");
        screen = this;
        this.owner = menu;
        this.userId = userId;
        this.password = password;
        this.mode = mode;

        // Initialize alert
        this.alert = new Alert("连接服务器");
        // One alert serves every outcome; showResult only changes its text.
        alert.setType(AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);

        // Initialize form fields based on mode: 0 = login, 1 = create pet, 2 = create pet and account
        switch (mode) {
            case 0:
                userIdField = new TextField("用户ID", "", 10, TextField.NUMERIC);
                passwordField = new TextField("密  码", "", 10, TextField.PASSWORD);
                this.append(userIdField);
                this.append(passwordField);
                break;
                
            case 1:
            case 2:
                String[] genderItems = {"公", "母"};
                petNameField = new TextField("请输入狗名", "", 10, TextField.ANY);
                genderChoice = new ChoiceGroup("请选择性别", ChoiceGroup.EXCLUSIVE, genderItems, null);
                this.append(petNameField);
                this.append(genderChoice);
                break;
        }
    }

    public final void run() {
        try {
            Thread.sleep(50L);
            
            // In mode 2 both branches run. The local pet is created first, then the server's
            // credential reply overwrites resultCode and gameData[0] and [1].
            if (mode == 1 || mode == 2) {
                resultCode = createPet();
            }
            
            if (mode == 0 || mode == 2) {
                responseStream = sendRequest();
                if (responseStream != null) {
                    resultCode = parseResponse(responseStream);
                } else {
                    resultCode = 4;
                }
            }
        } catch (Exception e) {
            // Any exception, including one thrown inside createPet, is reported as code 7.
            resultCode = 7;
        } finally {
            // Closes the reply stream whether the request succeeded or threw.
            ServerClient.closeStream(responseStream);
        }

        // Only a complete dog list leads to the selection screen. The form releases itself and
        // busy stays set, since this form is not used again.
        if (resultCode == 6) { // Success - show dog selection
            QDogMIDlet.setScreen(new DogSelectScreen(owner, pets, userId, password));
            releaseResources();
            return;
        }
        
        showResult(resultCode);
        // Cleared after the alert is shown so the form accepts commands again. After code 1 the
        // form has already been released by showResult.
        busy = false;
    }

    /**
     * Keeps gameData from index 33 to the end across initDefaults. The copy length is length - 33,
     * so with 40 entries indices 33..39 survive. The account, name and gender are then set afresh,
     * and every other entry is left as initDefaults sets it.
     */
    private int createPet() {
        // Preserve the trailing game data
        String[] savedData = new String[ServerClient.gameData.length - 37 + 4];
        for (int i = 0; i < savedData.length; i++) {
            savedData[i] = ServerClient.gameData[33 + i];
        }

        // Initialize new pet data
        ServerClient.initDefaults();
        ServerClient.gameData[0] = userId;
        ServerClient.gameData[1] = password;
        ServerClient.gameData[3] = petNameField.getString();
        ServerClient.gameData[5] = genderChoice.getSelectedIndex() == 0 ? "0" : "1";

        // Restore saved data
        for (int i = 0; i < savedData.length; i++) {
            ServerClient.gameData[33 + i] = savedData[i];
        }

        ServerClient.saveAll();
        // In mode 2 this value is replaced by the result of the server reply.
        return 1; // Success
    }

    private InputStream sendRequest() {
        StringBuffer requestData;
        // Mode 0 stores the typed credentials in userId and password here, so the dog-selection
        // screen later receives exactly what was sent. The other branch sends a fixed request for
        // a new account.
        if (mode == 0) {
            userId = userIdField.getString();
            password = passwordField.getString();
            
            requestData = new StringBuffer("3|2|")
                .append(userId).append("|")
                .append(password).append("|")
                .append("4.3.13")
                .append("$");
            
            requestData = new StringBuffer("param=")
                .append(invertBits(requestData.toString()));
        } else {
            requestData = new StringBuffer("param=")
                .append(invertBits("2|1|new$"));
        }

        return ServerClient.request(requestData.toString());
    }

    /**
     * Mode 0 reply: '|', then dog records separated by '|', fields within a record separated by
     * '^', ended by '$'. For '|a^b|c$' the list gets two arrays, {a, b, ...} and {c, ...}, with
     * unused slots left null. A first byte other than '|' means the second byte is an error digit.
     */
    private int parseResponse(InputStream stream) throws Exception {
        String currentValue = "";
        int fieldIndex = 0;

        if (mode == 0) {
            pets = new Vector();
            String[] dogFields = new String[22];
            
            if (stream.read() == '|') { // Valid response marker
                int c;
                while ((c = stream.read()) != -1) {
                    // Characters beyond the last field are skipped until the record ends
                    if (c != '|' && c != '$' && fieldIndex == 22) {
                        continue;
                    }
                    switch (c) {
                        case '|': // End of one dog's data
                            // When all 22 slots are filled, the trailing text was skipped above
                            // and nothing more is stored.
                            if (fieldIndex != 22) {
                                dogFields[fieldIndex] = currentValue;
                            }
                            // A record is added on every '|', even when no characters came before
                            // it.
                            pets.addElement(dogFields);
                            currentValue = "";
                            dogFields = new String[22];
                            fieldIndex = 0;
                            break;

                        case '^': // End of field
                            // This never writes past index 21: once fieldIndex reaches 22, every
                            // '^' is skipped by the check above.
                            dogFields[fieldIndex++] = currentValue;
                            currentValue = "";
                            break;

                        case '$': // End of all data
                            if (fieldIndex != 22) {
                                dogFields[fieldIndex] = currentValue;
                            }
                            pets.addElement(dogFields);
                            return 6; // Success

                        default:
                            currentValue += (char)c;
                            break;
                    }
                }
                return 3; // The data ended before its '$': incomplete
            } else {
                // Error digits: '1' bad credentials, '2' incomplete data; anything else, or end of
                // stream, is a connection error.
                int code = stream.read();
                if (code == '1') {
                    return 2; // Invalid user/password
                } else if (code == '2') {
                    return 3; // Incomplete data
                } else {
                    return 4; // Connection error
                }
            }
        } else {
            // Mode 2 reply: '|', then the new user ID and password separated by '^', ended by '^'
            // or '$'. For example, '|1234^abcd$' stores 1234 and abcd in gameData[0] and [1] and
            // saves them.
            String[] userCredentials = new String[2];
            if (stream.read() != '|') {
                return 7; // Error
            }

            int c;
            readLoop:
            while ((c = stream.read()) != -1) {
                switch (c) {
                    case '^':
                        userCredentials[fieldIndex++] = currentValue;
                        currentValue = "";
                        if (fieldIndex == 2) {
                            // Stops after the second value, ignoring anything that follows.
                            break readLoop;
                        }
                        break;
                        
                    case '$':
                        userCredentials[fieldIndex] = currentValue;
                        break readLoop;

                    default:
                        currentValue += (char)c;
                        break;
                }
            }
            // This also covers a '$' that came after only one value, which leaves slot 1 null.
            if (userCredentials[1] == null) {
                return 7; // The reply ended before both values came
            }
            ServerClient.gameData[0] = userCredentials[0];
            ServerClient.gameData[1] = userCredentials[1];
            ServerClient.saveAll();
            return 1; // Success
        }
    }

    /**
     * For every code but 1, the form replaces the waiting canvas for 100 ms before the alert is
     * shown. For 1, the alert stays for one second, then the form is released and the menu is
     * opened with argument 1.
     */
    private void showResult(int code) {
        switch (code) {
            case 0: alert.setString("登录中，请稍候..."); break;
            case 1: alert.setString("创建小狗成功！"); break;
            case 2: alert.setString("您的ID或密码错误或您还没这个品种的小狗!"); break;
            case 3: alert.setString("取回失败，传输数据丢失或不完整"); break;
            case 4: alert.setString("连接错误，请重试..."); break;
            case 5: alert.setString("用户名,密码不完整或含非法字符"); break;
            case 7: alert.setString("连接服务器失败"); break;
        }

        if (code != 1) {
            QDogMIDlet.setScreen(this);
            ScreenFactory.pause(100L);
        }
        QDogMIDlet.setScreen(alert);
        
        if (code == 1) {
            ScreenFactory.pause(1000L);
            releaseResources();
            QDogMIDlet.setScreen(GameMenuCanvas.getInstance(1));
        }
    }

    public final void commandAction(Command c, Displayable d) {
        // Ignored while busy, so a second submit cannot start another worker.
        if (busy) return;
        
        if (c == backCommand) {
            releaseResources();
            QDogMIDlet.setScreen(owner);
            return;
        }
        
        if (c == submitCommand) {
            boolean isValid = false;
            if (mode == 0) {
                // Mode 0 needs both fields to pass isValidName. Modes 1 and 2 check only the pet
                // name, since an exclusive ChoiceGroup always has one gender selected.
                isValid = isValidName(userIdField.getString()) && 
                         isValidName(passwordField.getString());
            }
            if (mode == 1 || mode == 2) {
                isValid = isValidName(petNameField.getString());
            }

            if (isValid) {
                if (!busy) {
                    busy = true;
                    worker = new Thread(this);
                    worker.start();
                }

                // Anonymous full-screen canvas shown while the worker runs; run later replaces it
                // with the dog list or an alert.
                QDogMIDlet.setScreen(new Canvas() {
                    {
                        setFullScreenMode(true);
                    }

                    public final void paint(Graphics g) {
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                        g.drawString("登录中，请稍候...", 88, 110, 
                                   Graphics.TOP | Graphics.HCENTER);
                    }
                });
            } else {
                // Invalid input never reaches the network; code 5 shows the invalid-characters
                // alert.
                showResult(5);
            }
        }
    }

    /**
     * Nulls the commands, fields and alert and clears the static screen, so the next getInstance
     * builds a new form. This instance must not receive commands afterwards.
     */
    private void releaseResources() {
        submitCommand = null;
        backCommand = null;
        userIdField = null;
        passwordField = null;
        petNameField = null;
        genderChoice = null;
        alert = null;
        worker = null;
        screen = null;
        System.gc();
    }

}
