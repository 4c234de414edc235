/*
 * Lets the player give gems of one type to another player by ID. commandAction checks the entered
 * ID and count against the stored gem total, then a worker thread sends the request and shows the
 * outcome in an alert. The busy flag is set before that thread starts and cleared in run's finally
 * block, so the form ignores commands while a request is in flight. When the server reports
 * success, the sent count is taken from ServerClient.gameData at index 33 plus gemIndex and all
 * data is saved.
 */
package unnamed;

import QDog.QDogMIDlet;

import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public final class GiftScreen extends FormBase implements Runnable {
   private TextField idField;
   private TextField countField;
   private Displayable previousScreen;
   private int resultCode;
   private int gemIndex;
   private int giftCount;

   public GiftScreen(Displayable previousScreen, int gemIndex) {
      super("赠送宝石");
      // The static screen field points at this form until clearState clears it.
      screen = this;
      this.previousScreen = previousScreen;
      this.gemIndex = gemIndex;
      this.alert = new Alert("返回结果");
      this.alert.setType(AlertType.INFO);
      // A FOREVER timeout keeps each result on screen until the user dismisses it.
      this.alert.setTimeout(Alert.FOREVER);
      // NUMERIC still accepts a minus sign. The size limits keep the ID to 10 digits and the count
      // to 3, so a count is at most 999.
      this.idField = new TextField("请输入对方ID", "", 10, TextField.NUMERIC);
      this.countField = new TextField("请输入赠送数量", "", 3, TextField.NUMERIC);
      this.append(this.idField);
      this.append(this.countField);
   }

   public final void run() {
      InputStream stream = null;
      try {
         if ((stream = requestStream()) != null) {
            this.resultCode = parseResponse(stream);
         } else {
            // No stream from the request counts as a connection error.
            this.resultCode = 2;
         }

         ServerClient.closeStream(stream);
         switch(this.resultCode) {
         case 0:
            this.alert.setString("宝石已经成功送出");
            break;
         case 1:
            this.alert.setString("对方ID不存在");
            break;
         case 2:
            this.alert.setString("连接错误");
         }

         // The alert is shown for every result before the stored total changes.
         QDogMIDlet.setScreen(this.alert);
         if (this.resultCode != 0) {
            return;
         }

         int slot = 33 + this.gemIndex;
         // The slot holds the count as a string; 12 stored with 5 sent becomes "7".
         ServerClient.gameData[slot] = String.valueOf(Integer.parseInt(ServerClient.gameData[slot]) - this.giftCount);
         ServerClient.saveAll();
      } catch (Exception e) {
         ServerClient.closeStream(stream);
         this.alert.setString("连接错误");
         QDogMIDlet.setScreen(this.alert);
      } finally {
         this.busy = false;
      }
   }

   public final void commandAction(Command command, Displayable displayable) {
      // While a request runs its form and alert stay in place.
      if (this.busy) {
         return;
      }
      if (command == this.backCommand) {
         this.clearState();
         QDogMIDlet.setScreen(this.previousScreen);
      } else if (command == this.submitCommand) {
         // Reject decimal points, minus signs and empty input
         if (this.idField.getString().indexOf('.') != -1 || this.idField.getString().indexOf('-') != -1 || this.countField.getString().indexOf('.') != -1 || this.countField.getString().indexOf('-') != -1 || this.idField.getString().length() == 0 || this.countField.getString().length() == 0) {
            this.alert.setString("输入的ID或数量中含非法字符");
            QDogMIDlet.setScreen(this.alert);
            return;
         }

         this.giftCount = Integer.parseInt(this.countField.getString());
         // Because the count field holds at most 3 digits, parsing here cannot overflow. The
         // balance check comes before the check for zero.
         if (this.giftCount > Integer.parseInt(ServerClient.gameData[33 + this.gemIndex])) {
            this.alert.setString("对不起，您的宝石数量不够");
            QDogMIDlet.setScreen(this.alert);
            return;
         }

         if (this.giftCount == 0) {
            this.alert.setString("请填写有效数量");
            QDogMIDlet.setScreen(this.alert);
            return;
         }

         // busy is set before the thread starts, so a second submit is ignored even before run
         // begins.
         this.busy = true;
         this.worker = new Thread(this);
         this.worker.start();
      }

   }

   private InputStream requestStream() {
      // The fields are joined with '|' and ended with '$', and the gem type is sent 1-based;
      // gemIndex 0 with 5 gems ends in "|1|5$".
      String query = "6|4|" + ServerClient.gameData[0] + "|" + ServerClient.gameData[1] + "|" + this.idField.getString() + "|" + (this.gemIndex + 1) + "|" + this.giftCount + "$";
      query = "param=" + invertBits(query);
      return ServerClient.request(query);
   }

   // A leading '|' means success; otherwise a second byte of '1' means the recipient does not exist
   private static int parseResponse(InputStream stream) throws Exception {
      if (stream.read() == '|') {
         return 0;
      } else {
         // read() returns -1 at end of stream, which is not '1', so a short reply counts as a
         // connection error.
         return stream.read() == '1' ? 1 : 2;
      }
   }

   private void clearState() {
      this.alert = null;
      this.worker = null;
      this.idField = null;
      this.countField = null;
      screen = null;
      // Runs after the references are dropped so the collector can reclaim the form's objects.
      System.gc();
   }
}
