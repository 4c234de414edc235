package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: starts the game server stand-in and the MIDlet in MicroEmulator's headless handset,
 * presses its keys and reads what it shows. Surefire gives every test class a JVM of its own, since
 * the MIDlet keeps its state in static fields.
 */
final class Handset {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, FIRE = -5;

    private static Process server;

    /** Starts the stand-in (java stubs/GameServer.java PORT) on the proxy port the JVM was given. */
    static void startServer() throws Exception {
        int port = Integer.getInteger("http.proxyPort").intValue();
        if (listening(port)) throw new IllegalStateException("port " + port + " is taken: stop the stand-in that runs there");
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/GameServer.java", String.valueOf(port)).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.destroy();
            }
        });
        for (long end = System.currentTimeMillis() + 30000; !listening(port); Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("the stand-in did not start");
        }
    }

    private static boolean listening(int port) {
        try {
            new Socket("127.0.0.1", port).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Starts the MIDlet as the handset does and waits for the main menu behind the logos. */
    static GameMenuCanvas start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "QDog.QDogMIDlet"});
        return waitFor(GameMenuCanvas.class);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases a key, then lets the handset handle it. */
    static void press(int... keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            display().keyPressed(keys[i]);
            display().keyReleased(keys[i]);
            Thread.sleep(150);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitUntil(String what, long ms, Condition c) throws Exception {
        for (long end = System.currentTimeMillis() + ms; !c.holds(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + "; showing " + current());
        }
    }

    static <T> T waitFor(final Class<T> type) throws Exception {
        waitUntil(type.getName(), 20000, new Condition() {
            public boolean holds() {
                return type.isInstance(current());
            }
        });
        return type.cast(current());
    }

    /** Waits for an alert and returns its text. */
    static String alertText() throws Exception {
        return waitFor(Alert.class).getString();
    }

    /** Dismisses the alert shown, as its soft key does. */
    static void dismiss() throws Exception {
        Displayable a = waitFor(Alert.class);
        display().commandAction(Alert.DISMISS_COMMAND, a);
        waitUntil("alert dismissed", 5000, new Condition() {
            public boolean holds() {
                return !(current() instanceof Alert);
            }
        });
    }

    /** Types into the form's fields in order (a ChoiceGroup takes the index of its choice), then 提交. */
    static void submit(FormBase form, String... values) {
        for (int i = 0; i < values.length; i++) {
            if (form.get(i) instanceof TextField) ((TextField) form.get(i)).setString(values[i]);
            else ((ChoiceGroup) form.get(i)).setSelectedIndex(Integer.parseInt(values[i]), true);
        }
        display().commandAction(form.submitCommand, form);
    }

    /** Gives a FormBase its 返回 (back) command. */
    static void back(FormBase form) {
        display().commandAction(form.backCommand, form);
    }

    /** Reads a field the screen keeps to itself, as a player reads it off the screen. */
    static Object read(Object screen, String field) throws Exception {
        Class c = screen instanceof Class ? (Class) screen : screen.getClass();
        for (; ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(screen instanceof Class ? null : screen);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    static int readInt(Object screen, String field) throws Exception {
        return ((Integer) read(screen, field)).intValue();
    }

    /** The main menu's state: 0 main, 1 map, 2 profile, 3 activate, 4 mail. */
    static int menuState() throws Exception {
        return readInt(GameMenuCanvas.class, "state");
    }

    /** Moves the menu arrow to the item with this label and selects it. */
    static void choose(final String label) throws Exception {
        final GameMenuCanvas menu = waitFor(GameMenuCanvas.class);
        for (int i = 0; i < 8 && !label.equals(selectedItem(menu)); i++) press(DOWN);
        if (!label.equals(selectedItem(menu))) throw new AssertionError("no item " + label);
        press(FIRE);
    }

    static String selectedItem(GameMenuCanvas menu) throws Exception {
        String[] items = (String[]) read(GameMenuCanvas.class, "items");
        return items[readInt(menu, "selected")];
    }

    /** Back to the main menu by the right soft key, as a player would. */
    static void home() throws Exception {
        for (int i = 0; i < 8; i++) {
            if (current() instanceof GameMenuCanvas && menuState() == 0) return;
            if (current() instanceof Alert) dismiss();
            else if (current() instanceof LevelCanvas && !((LevelCanvas) current()).finished) press(SOFT_LEFT);
            else if (current() instanceof FormBase) back((FormBase) current());
            else press(SOFT_RIGHT);
            Thread.sleep(200);
        }
        if (!(current() instanceof GameMenuCanvas && menuState() == 0)) throw new AssertionError("not home: " + current());
    }

    /** From the main menu to the map, then to the menu behind 邮件箱: activate (3) or profile (2). */
    static void toAccountMenu(final int state) throws Exception {
        home();
        choose("进入地图");
        choose("邮件箱");
        waitUntil("menu state " + state, 5000, () -> menuState() == state);
    }

    /** A player on a handset of their own: activates a dog and uploads it for its dog ID. */
    static String[] newPlayer(String name, int gender) throws Exception {
        ServerClient.initDefaults();
        toAccountMenu(3);
        choose("激活游戏");
        LoginForm form = waitFor(LoginForm.class);
        submit(form, name, String.valueOf(gender));
        alertText();
        waitFor(GameMenuCanvas.class);
        upload();
        press(SOFT_RIGHT);
        waitFor(GameMenuCanvas.class);
        if (!ServerClient.gameData[2].matches("\\d+")) throw new AssertionError("no dog ID");
        return ServerClient.gameData;
    }

    /** 上传成绩 from the profile menu; returns the status screen once the reply is in. */
    static UploadStatusCanvas upload() throws Exception {
        choose("上传成绩");
        final UploadStatusCanvas upload = waitFor(UploadStatusCanvas.class);
        waitUntil("the upload", 20000, () -> (Boolean) read(upload, "loaded"));
        return upload;
    }
}
