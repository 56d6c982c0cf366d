import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Item;

/**
 * The client side of the chat protocol, over HTTP to the server's base URL. One thread sends the
 * queued requests in turn and polls the server every second; the first poll logs in and brings
 * the contacts. Replies are applied on the UI thread. A reply is a list of records split by
 * RS, their fields by US:
 *   U address nickname accountType state   the user's own record first, then each contact
 *   S name members                         the chat that a send went to, with all its members
 *   M name members sender time kind text   a message of a chat, with its members now
 *   E name                                 the server doesn't know the chat
 */
public final class ChatService implements Runnable {
    public static ChatService instance;
    private static final char RS = '\u001e';
    private static final char US = '\u001f';
    private final String server;
    private final String user;
    private final Display display;
    /** Requests waiting: {action and parameters, body, session}. */
    private final Vector jobs = new Vector();
    private volatile boolean running = true;

    ChatService(String server, String user, Display display) {
        this.server = server;
        this.user = user;
        this.display = display;
    }

    public final void run() {
        while (running) {
            Object[] job;
            while ((job = nextJob()) != null) {
                call((String) job[0], (String) job[1], (ChatSession) job[2]);
            }
            call("poll?", null, null);
            synchronized (jobs) {
                if (running && jobs.isEmpty()) {
                    try {
                        jobs.wait(1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    final void stop() {
        synchronized (jobs) {
            running = false;
            jobs.notify();
        }
    }

    private Object[] nextJob() {
        synchronized (jobs) {
            if (jobs.isEmpty()) {
                return null;
            }
            Object[] job = (Object[]) jobs.firstElement();
            jobs.removeElementAt(0);
            return job;
        }
    }

    private void queue(String request, String body, ChatSession session) {
        synchronized (jobs) {
            jobs.addElement(new Object[] { request, body, session });
            jobs.notify();
        }
    }

    /**
     * A chat without a server name yet starts one with its members.
     */
    public final void sendMessage(String text, ChatSession session) {
        String name = session.getSessionName();
        queue("send?session=" + (name == null ? "" : name) + "&to=" + join(session.members), text, session);
    }

    public final void closeSessions(String[] sessionNames) {
        Vector names = new Vector();
        for (int i = 0; i < sessionNames.length; i++) {
            names.addElement(sessionNames[i]);
        }
        queue("close?session=" + join(names), null, null);
    }

    final void invite(ChatSession session, Vector friends) {
        Vector addresses = new Vector();
        for (int i = 0; i < friends.size(); i++) {
            addresses.addElement(((Contact) friends.elementAt(i)).address);
        }
        queue("invite?session=" + session.getSessionName() + "&add=" + join(addresses), null, session);
    }

    private static String join(Vector values) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < values.size(); i++) {
            sb.append(i == 0 ? "" : ",").append(values.elementAt(i));
        }
        return sb.toString();
    }

    /**
     * A send that can't reach the server shows its text in the chat as not sent; a failed poll is
     * tried again on the next round.
     */
    private void call(String request, final String body, final ChatSession session) {
        String reply = null;
        try {
            reply = request(server + request + "&user=" + user, body);
        } catch (IOException e) {
            if (body == null) {
                return;
            }
        }
        final String answer = reply;
        display.callSerially(new Runnable() {
            public void run() {
                if (session != null && session.key == null) {
                    return;// closed meanwhile
                }
                if (answer == null) {
                    session.showSendError(body);
                } else {
                    apply(answer, session);
                }
            }
        });
    }

    private static String request(String url, String body) throws IOException {
        HttpConnection connection = (HttpConnection) Connector.open(url);
        try {
            if (body != null) {
                connection.setRequestMethod(HttpConnection.POST);
                OutputStream out = connection.openOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                bytes.write(b);
            }
            in.close();
            return new String(bytes.toByteArray(), "UTF-8");
        } finally {
            connection.close();
        }
    }

    /**
     * Runs on the UI thread. Messages of one chat that come in a row are handed on together, with
     * the members that the last one gives.
     */
    private void apply(String reply, ChatSession session) {
        Vector records = StringUtil.split(reply, RS);
        String name = null;
        Vector members = null;
        Vector messages = new Vector();
        for (int i = 0; records != null && i < records.size(); i++) {
            Vector f = StringUtil.split((String) records.elementAt(i), US);
            if (f == null) {
                continue;
            }
            String type = (String) f.elementAt(0);
            if (type.equals("U")) {
                MMIDlet.controller.updateContact((String) f.elementAt(1), (String) f.elementAt(2),
                        (String) f.elementAt(3), (String) f.elementAt(4));
            } else if (type.equals("S")) {
                session.update((String) f.elementAt(1), others((String) f.elementAt(2)), null);
            } else if (type.equals("E")) {
                session.showExpired();
            } else if (type.equals("M")) {
                if (!messages.isEmpty() && !name.equals(f.elementAt(1))) {
                    MMIDlet.controller.receive(name, members, messages);
                    messages = new Vector();
                }
                name = (String) f.elementAt(1);
                members = others((String) f.elementAt(2));
                messages.addElement(new ChatMessage((String) f.elementAt(3), (String) f.elementAt(6),
                        Byte.parseByte((String) f.elementAt(5)), new Date(Long.parseLong((String) f.elementAt(4))),
                        Item.LAYOUT_DEFAULT));
            }
        }
        if (!messages.isEmpty()) {
            MMIDlet.controller.receive(name, members, messages);
        }
        MMIDlet.controller.screen.repaint();
    }

    /**
     * The members but the user, or null when none is left.
     */
    private Vector others(String members) {
        Vector others = StringUtil.split(members, ',');
        if (others != null) {
            others.removeElement(user);
        }
        return others == null || others.isEmpty() ? null : others;
    }
}
