/*
 * Sends one mail: a form takes a recipient ID and text and checks both with isValidName. On submit
 * it encodes the text, builds a request string for ServerClient.request and shows an Alert chosen
 * from the first bytes of the reply. create keeps one instance in the static screen field until
 * the back command calls clearFields, after which create builds a fresh form. owner holds the menu
 * canvas that back returns to.
 */
package unnamed;

import QDog.QDogMIDlet;

import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

public final class MailComposeForm extends FormBase {
	private TextField recipientField;
	private TextField contentField;
	
	public static Displayable create(GameMenuCanvas parent)
	{
		if ( MailComposeForm.screen == null )
		{
			screen = new MailComposeForm( parent );
		}
		
		return screen;
	}
	
	private MailComposeForm( GameMenuCanvas parent ) 
	{
		super( "邮件" );
		
		screen=this;
		super.owner = parent;
		
		// Limits of 10 and 100 characters cap what the user can type.
		recipientField = new TextField("对方用户ID", "", 10, TextField.ANY);
		contentField = new TextField( "邮件内容", "", 100, TextField.ANY);

		append( recipientField );
		append( contentField );
	}

	public final void commandAction(Command c, Displayable d) 
	{
		// clearFields also nulls screen, so the next create builds a fresh form.
		if ( c == super.backCommand ) 
		{
			clearFields();
			QDogMIDlet.setScreen( super.owner );
		} 
		else if ( c == super.submitCommand ) 
		{
			super.alert=new Alert("发送邮件");
			alert.setType(AlertType.INFO);
			alert.setTimeout(Alert.FOREVER);
			
			if ( isValidName(recipientField.getString()) 
			&& isValidName(contentField.getString()) )
			{
				//encode string
				String s = contentField.getString();
				String content = "";
				String c2;
				
				try {
					
					// Letters and digits are copied as they are. Any other character becomes toHex
					// of its UTF-8 bytes: one byte for ASCII such as a space, three for a Chinese
					// character. If encoding throws, content keeps what was built so far.
					int len = s.length();
					for(int i = 0; i < len; i++)
					{
						char ch = s.charAt(i);
						if(Character.isDigit(ch) || Character.isLowerCase(ch) || Character.isUpperCase(ch))
							content += ch;
						else
						{
							c2 = String.valueOf(ch);
							c2 = toHex(c2.getBytes("UTF-8"));
							content += c2;
						}
					}
				}
				catch (Exception E)
				{
				}

				// The header holds 5 and 501, the two stored gameData values and the recipient,
				// each followed by '|', and is passed through invertBits.
				String token = invertBits("5|501|" + ServerClient.gameData[0] + "|" + ServerClient.gameData[1] + "|" + recipientField.getString() + "|");
				String request;
				// The encoded content follows the literal marker S^O^P and ends with $.
				InputStream is = ServerClient.request( request="param="+ token + "S^O^P" + content + "$" );
				// If request returned null, the first read throws and the server-error alert is
				// shown.
				try 
				{
					// Each read consumes one byte. A first byte of '|' means sent. Otherwise the
					// next byte is checked for '1'.
					if (is.read() == '|') 
					{
						alert.setString("邮件发送成功");
						QDogMIDlet.setScreen(alert);
					} 
					else if (is.read() == '1') {
						alert.setString("邮件发送失败,对方用户ID不存在");
						QDogMIDlet.setScreen(alert);
					} else
					{
						alert.setString("服务器出错,邮件发送失败");	
						QDogMIDlet.setScreen(alert);
					}
				} 
				catch (Exception ex) 
				{
					// no reply, or reading it failed
					alert.setString("服务器出错,邮件发送失败");
					QDogMIDlet.setScreen(alert);
				}
				// Runs after every reply case, including the error path.
				ServerClient.closeStream(is);
				return;
			 }
			else	
			{
				alert.setString("对方ID或邮件内容含非法字符");
				QDogMIDlet.setScreen(alert);
			}
		}
	}
	
	private void clearFields() 
	{
		// Drops the form's fields, commands, alert and instance.
		submitCommand = null;
		backCommand = null;
		recipientField = null;
		contentField = null;
		alert=null;
		worker=null;
		screen = null;
		
		System.gc();
	}
}
