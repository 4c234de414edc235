/*
 * Base for input forms: it builds a form with a SCREEN command and a BACK command, registers
 * itself as their listener and leaves commandAction to subclasses. Static helpers check user
 * names, flip bits in strings and percent-encode bytes, and the public fields hold state for
 * subclasses.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public abstract class FormBase extends Form
    implements CommandListener {

    public FormBase(String title) {
        super(title);
        busy = false;
        submitCommand = new Command("\u63D0\u4EA4", Command.SCREEN, 1);
        backCommand = new Command("\u8FD4\u56DE", Command.BACK, 1);
        addCommand(submitCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public static boolean isValidName(String s) {
        // Rejects null, the empty string and any string containing one of 15 listed characters,
        // including space and '-'; letters, digits and '_' pass.
        if (s != null && s.length() > 0 && s.indexOf('@') == -1 && s.indexOf('$') == -1 && s.indexOf('%') == -1 && s.indexOf('^') == -1 && s.indexOf('&') == -1 && s.indexOf('|') == -1 && s.indexOf(' ') == -1 && s.indexOf('<') == -1 && s.indexOf('>') == -1 && s.indexOf('?') == -1 && s.indexOf('/') == -1 && s.indexOf('~') == -1 && s.indexOf('`') == -1 && s.indexOf('#') == -1 && s.indexOf('-') == -1) {
            return true;
        } else {
            return false;
        }
    }

    // flips bits 0 and 2 of every character
    public static String invertBits(String bits) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < bits.length(); i++) {
            char c = bits.charAt(i);
            // c & 0xfffa clears bits 0 and 2 and ~c & 5 supplies their inverted values, so '0'
            // (0x30) becomes '5' (0x35), and applying the method twice restores the input.
            c = (char)(c & 0xfffa | (char)(~c & 5));
            b.append(c);
        }

        return b.toString();
    }

    /**
     * Writes each byte as '%' and two lowercase hex digits, e.g. 10 becomes %0a and -1 becomes
     * %ff; a null array ends in the catch and yields an empty string.
     */
    public static String toHex(byte bytes[]) {
        StringBuffer hexStr = new StringBuffer();
        try {
            for (int i = 0; i < bytes.length; i++) {
                hexStr.append("%");
                // Values below 16 are padded because toHexString gives only one digit for them.
                if ((bytes[i] & 0xff) < 16) {
                    hexStr.append("0");
                }
                hexStr.append(Integer.toHexString(bytes[i] & 0xff));
            }

        }
        catch (Exception e) {}
        return String.valueOf(hexStr);
    }

    public abstract void commandAction(Command c, Displayable displayable1);

    public Command submitCommand;
    public Command backCommand;
    public static Displayable screen;
    public GameMenuCanvas owner;
    public Thread worker;
    public Alert alert;
    public InputStream responseStream;
    public boolean busy;
}
