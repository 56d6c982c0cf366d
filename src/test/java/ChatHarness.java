/*
 * Starts the chat server from stubs/ChatServer.java on a free port and the MIDlet headless as
 * alice, once for each test class, and waits until alice's contacts have come in. The tests then
 * act as the user through helpers that run their actions on the UI thread and wait for them, and
 * act as the other users through plain HTTP requests to the same server. Because the MIDlet is
 * started only once, the test classes share its state.
 */
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the stand-in server and, in MicroEmulator's Headless, the MIDlet as alice, the way the
 * README does, once for each test class; the other users are played over HTTP.
 */
public abstract class ChatHarness {
    static Process server;
    static int port;

    @BeforeClass
    public static void start() throws Exception {
        // Binding port 0 lets the system choose a free port; the socket is closed at once so the
        // server process can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        startServer();
        Path jad = Files.createTempFile("alice", ".jad");
        String text = new String(Files.readAllBytes(Paths.get("jad/alice.jad")), StandardCharsets.UTF_8);
        // The JAD's server URL gets the chosen port in place of :8080/, so Chat-Server points at
        // the server started here.
        Files.write(jad, text.replace(":8080/", ":" + port + "/").getBytes(StandardCharsets.UTF_8));
        Headless.main(new String[] { "--propertiesjad", jad.toString(), "--appclassloader", "system", "MMIDlet" });
        // The first poll logs in and returns the U records; setup ends once all seven contacts
        // have been added.
        waitFor(() -> MMIDlet.controller != null && MMIDlet.controller.contacts.size() == 7);
    }

    static void startServer() throws Exception {
        server = new ProcessBuilder("java", "stubs/ChatServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        // Blocks until the process writes its first line (stderr is merged into stdout), so no
        // request is made before that point.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();// it listens
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.destroy();
        // Waiting for the process to end lets a test start the server again on the same port.
        server.waitFor();
    }

    /** A request as another user's client makes it; records come back one a line, fields split by |. */
    static String http(String user, String request, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + request
                + (request.contains("?") ? "&" : "?") + "user=" + user + "@chat.local").openConnection();
        if (body != null) {
            // A body makes the request a POST, as ChatService.request does.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The \A delimiter reads the whole reply as a single token; an empty reply has no
            // token and gives "".
            return in.useDelimiter("\\A").hasNext() ? in.next().replace('\u001e', '\n').replace('\u001f', '|') : "";
        }
    }

    static ChatSession open(String name) throws Exception {
        Controller c = MMIDlet.controller;
        ui(() -> c.open(contact(name).entry));
        // currentSession is read only after the UI thread has run open.
        return c.currentSession;
    }

    static void send(String text) throws Exception {
        ui(() -> MMIDlet.controller.chatInput.setString(text));
        command(Commands.send, MMIDlet.controller.chatInput);
    }

    /** Runs on the UI thread, as key presses and commands do, and waits for it. */
    static void ui(Runnable action) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        MMIDlet.controller.display.callSerially(() -> {
            try {
                action.run();
            } finally {
                done.countDown();
            }
        });
        // The finally above counts down even when the action throws, so this wait always ends.
        done.await();
    }

    static void key(Canvas canvas, int gameAction) throws InterruptedException {
        // getKeyCode turns the game action into a key code, which keyPressed turns back through
        // getGameAction.
        ui(() -> press(canvas, canvas.getKeyCode(gameAction)));
    }

    private static void press(Canvas canvas, int keyCode) {
        // The cast picks the class whose keyPressed is called; any canvas other than a MainScreen
        // is taken as a FriendSelector.
        if (canvas instanceof MainScreen) {
            ((MainScreen) canvas).keyPressed(keyCode);
        } else {
            ((FriendSelector) canvas).keyPressed(keyCode);
        }
    }

    /** The chat as it is shown. */
    static Form show(ChatSession session) throws InterruptedException {
        ui(() -> session.show(MMIDlet.controller.display));
        return (Form) current();
    }

    /** The screen shown, once the UI thread has taken the last change. */
    static Object current() throws InterruptedException {
        // The empty task runs after every callSerially task queued before it, such as a reply from
        // ChatService, so getCurrent sees their results.
        ui(() -> {});
        return MMIDlet.controller.display.getCurrent();
    }

    static void command(javax.microedition.lcdui.Command c, javax.microedition.lcdui.Displayable s) throws InterruptedException {
        ui(() -> MMIDlet.controller.commandAction(c, s));
    }

    /** The form's menu, which MIDP doesn't show to the code. */
    static java.util.Vector commands(Form form) throws Exception {
        java.lang.reflect.Method get = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommands");
        // Needed because getCommands isn't public.
        get.setAccessible(true);
        return (java.util.Vector) get.invoke(form);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks every 100 ms for up to 20 seconds; fail throws, which ends the loop.
        for (long end = System.currentTimeMillis() + 20000; !condition.call();) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(100);
        }
    }

    static Contact contact(String name) {
        for (int i = 0; i < MMIDlet.controller.contacts.size(); i++) {
            Contact c = (Contact) MMIDlet.controller.contacts.elementAt(i);
            if (c.userName.equals(name)) {
                return c;
            }
        }
        throw new AssertionError(name);
    }
}
