import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the client. The JAD attributes Chat-Server (the server's base URL) and Chat-User (the
 * user's own address) say where it connects and as whom.
 */
public final class MMIDlet extends MIDlet {
    public static Controller controller;
    public static ListEntry currentEntry;
    // States of controller.setState: which screen is shown.
    public static final int listState = 0;
    public static final int chatState = 1;
    public static final int inputState = 2;// the chat input or the friend selector, above a chat
    public static Font font;

    protected void startApp() {
        if (controller != null) {
            return;// resumed
        }
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        String user = getAppProperty("Chat-User");
        controller = new Controller(this, user);
        ChatService.instance = new ChatService(getAppProperty("Chat-Server"), user, controller.display);
        new Thread(ChatService.instance).start();
        controller.showMain();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        ChatService.instance.stop();
    }

    final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
