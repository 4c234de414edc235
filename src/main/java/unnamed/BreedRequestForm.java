/*
 * Sends a breeding request that names another dog's ID, then shows the server's answer in an
 * alert. The form holds one numeric field. When the submit command passes isValidName, the form
 * starts a worker thread. Its run method builds the request, sends it, maps the short reply to a
 * local result code and shows the matching message. The inherited busy flag is set before the
 * thread starts and cleared in run's finally block, so commands are ignored while a request is in
 * flight.
 */
package unnamed;

import QDog.QDogMIDlet;

import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public final class BreedRequestForm extends FormBase implements Runnable {
    
    // Fields
    private TextField targetIdField;  // 对方狗ID
    /**
     * Local outcome of the last request: 0 accepted, 1 unknown ID, 2 too young, 3 same gender, 4
     * already married, 5 connection error.
     */
    private int resultCode;
    
    // Constructor
    public BreedRequestForm(GameMenuCanvas menu) {
        super("申请育婴");
        screen = this;
        owner = menu;
        
        targetIdField = new TextField("请输入对方狗ID", "", 10, TextField.NUMERIC);
        this.append(targetIdField);
    }
    
    // Thread run method
    public final void run() {
        InputStream stream = null;
        try {
            stream = sendRequest();
            if (stream != null) {
                resultCode = parseResult(stream);
            } else {
                // A null stream from ServerClient.request counts as a connection error.
                resultCode = 5;
            }
            ServerClient.closeStream(stream);
            
            switch (resultCode) {
                case 0: alert.setString("您的育婴申请已递交至服务器"); break;
                case 1: alert.setString("申请失败，对象狗ID不存在"); break;
                case 2: alert.setString("申请失败，对象狗年龄太小"); break;
                case 3: alert.setString("申请失败，对象狗与您的狗性别相同"); break;
                case 4: alert.setString("申请失败，对象狗已结婚"); break;
                case 5: alert.setString("连接错误"); break;
            }
            
            QDogMIDlet.setScreen(alert);
            // Only an accepted request returns to the menu. On any other code the alert stays up
            // with no timeout, so the user can read the reason.
            if (resultCode == 0) {
                // If successful, wait 2 seconds then return to menu
                Thread.sleep(2000L);
                reset();
                QDogMIDlet.setScreen(owner);
            }
        } catch (Exception e) {
            ServerClient.closeStream(stream);
            alert.setString("连接错误");
            QDogMIDlet.setScreen(alert);
        } finally {
            busy = false;
        }
    }
    
    // Command handler
    public final void commandAction(Command c, Displayable s) {
        // While a request runs its form and alert stay in place.
        if (busy) return;
        if (c == backCommand) {
            reset();
            QDogMIDlet.setScreen(owner);
            return;
        }
        
        if (c == submitCommand) {
            // A fresh alert is built on every submit because reset clears the shared alert field
            // after a success.
            alert = new Alert("返回结果");
            alert.setType(AlertType.INFO);
            alert.setTimeout(Alert.FOREVER);
            
            if (isValidName(targetIdField.getString())) {
                // Start network thread
                busy = true;
                worker = new Thread(this);
                worker.start();
            } else {
                alert.setString("输入的狗ID含非法字符");
                QDogMIDlet.setScreen(alert);
            }
        }
    }
    
    // Network request
    private InputStream sendRequest() {
        // Build request string: "5|11|用户ID|密码|对方狗ID|本方狗ID$"
        StringBuffer request = new StringBuffer("5|11|")
            .append(ServerClient.gameData[0])  // User ID
            .append("|")
            .append(ServerClient.gameData[1])  // Password
            .append("|")
            .append(targetIdField.getString()) // Target Dog ID
            .append("|")
            .append(ServerClient.gameData[2])  // Our Dog ID
            .append("$");
            
        // Encode and send request
        request = new StringBuffer("param=").append(invertBits(request.toString()));
        // The whole pipe-separated request, including the password from gameData[1], passes
        // through invertBits and is sent as the single param value.
        return ServerClient.request(request.toString());
    }
    
    // Parse server response
    private static int parseResult(InputStream stream) throws Exception {
        // A leading '|' alone means accepted. Otherwise the second byte is a server digit, which
        // is remapped to this class's own codes; for example, a second byte of '3' yields 3 and
        // the same-gender message.
        if (stream.read() == '|') {
            return 0;  // Success
        }
        
        int code = stream.read();
        if (code == '1') {
            return 2;  // Too young
        } else if (code == '2') {
            return 4;  // Already married
        } else if (code == '3') {
            return 3;  // Same gender
        } else if (code == '4') {
            return 1;  // Invalid ID
        }
        // Any other second byte, including end of stream (-1), is reported as a connection error.
        return 5;  // Error
    }
    
    // Cleanup helper
    private void reset() {
        // After this the instance must not be shown again, because targetIdField is null; another
        // request needs a new form.
        alert = null;
        worker = null;
        targetIdField = null;
        screen = null;
        System.gc();
    }
}
