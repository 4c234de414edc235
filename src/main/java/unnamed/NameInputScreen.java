/*
 * Shows a form with one text field of up to 10 characters for a new name. A valid name is written
 * to ServerClient.gameData[3], saved, and confirmed by a 2-second alert. An invalid one brings an
 * alert that stays until dismissed.
 */
package unnamed;

import QDog.QDogMIDlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public final class NameInputScreen extends FormBase {
   private TextField nameField;

   public static Displayable getInstance(GameMenuCanvas owner) {
      if(screen == null) {
         screen = new NameInputScreen(owner);
      }

      return screen;
   }

   private NameInputScreen(GameMenuCanvas owner) {
      super("更改名字");
      screen = this;
      this.owner = owner;
      this.nameField = new TextField("请输入新名字", "", 10, TextField.ANY);
      this.append(this.nameField);
   }

   public final void commandAction(Command command, Displayable displayable) {
      // The confirmation alert's end, by its timeout or its OK, leaves the form as 返回 does.
      if(command == this.backCommand || command == Alert.DISMISS_COMMAND) {
         this.clearReferences();
         QDogMIDlet.setScreen(this.owner);
      } else if(command == this.submitCommand) {
         this.alert = new Alert("返回结果");
         this.alert.setType(AlertType.INFO);
         this.alert.setTimeout(Alert.FOREVER);
         if(isValidName(this.nameField.getString())) {
            if(saveName(this.nameField.getString())) {
               this.alert.setString("小狗的名字已经成功更改！");
               this.alert.setTimeout(2000);
               // Registering this form routes the alert's dismissal back into commandAction as
               // DISMISS_COMMAND.
               this.alert.setCommandListener(this);
               QDogMIDlet.setScreen(this.alert);
            }
         } else {
            this.alert.setString("输入名称含非法字符");
            // This alert gets no listener from the form, so its dismissal never reaches
            // commandAction.
            QDogMIDlet.setScreen(this.alert);
         }
      }

   }

   private static boolean saveName(String name) {
      ServerClient.gameData[3] = name;
      ServerClient.saveAll();
      // Always reports success, so a valid name always leads to the confirmation alert.
      return true;
   }

   private void clearReferences() {
      this.submitCommand = null;
      this.backCommand = null;
      this.nameField = null;
      this.alert = null;
      this.worker = null;
      // Clearing the shared screen makes the next getInstance build a fresh form.
      screen = null;
      System.gc();
   }
}
