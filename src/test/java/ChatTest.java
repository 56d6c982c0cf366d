/*
 * Four tests drive alice's running client through ChatHarness: a one-to-one chat that sends,
 * receives, is closed by the friend and then by the user; unread counting and the thirty-message
 * limit; a second send made before the first is answered; a send while the server is down. They
 * share one client, so each test uses its own contact (bob, carol, dave, erin), and unread totals
 * are compared with their value at the start of the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class ChatTest extends ChatHarness {
    static String text(Form form, int index) {
        return ((StringItem) form.get(index)).getText();
    }

    @Test
    public void oneToOneChatOpensSendsReceivesAndCloses() throws Exception {
        Controller c = MMIDlet.controller;
        ItemList list = c.screen.list;
        // Selects bob's row directly, then FIRE opens it as the key would.
        ui(() -> list.selectedIndex = list.items.indexOf(contact("bob").entry));
        key(c.screen, Canvas.FIRE);
        ChatSession chat = c.currentSession;
        // A one-to-one chat that has no server name yet is keyed by the friend's address.
        assertEquals("bob@chat.local", chat.key);
        assertSame(chat.entry, list.items.elementAt(0));
        ui(() -> chat.commandAction(Commands.chat, null));
        assertSame(c.chatInput, current());
        send("你好");
        waitFor(() -> chat.state == 2);
        String first = chat.getSessionName();
        // Bob's poll must show alice's message in the new chat, with both users as members and
        // alice as the sender.
        assertTrue(http("bob", "poll", null).contains("M|" + first + "|alice@chat.local,bob@chat.local|alice@chat.local|"));

        ui(() -> chat.commandAction(Commands.back, null));
        assertSame(c.screen, current());
        // The main list is shown now, so the message that alice's next poll brings counts as
        // unread.
        http("bob", "send?session=" + first, "收到");
        waitFor(() -> chat.unreadCount == 1);
        assertTrue(contact("bob").hasPending());
        Form form = show(chat);
        assertEquals("小波说:", form.get(0).getLabel());
        // Index 0 is the newest message.
        assertEquals("收到", text(form, 0));
        assertEquals("你好", text(form, 1));
        assertFalse(contact("bob").hasPending());

        http("bob", "close?session=" + first, null);
        waitFor(() -> chat.getSessionName() == null);
        assertEquals("小波退出了此对话。\n", form.get(0).getLabel());
        send("还在吗");// starts over
        waitFor(() -> chat.getSessionName() != null);
        String second = chat.getSessionName();
        // The send after the close makes the server start a new chat.
        assertFalse(first.equals(second));

        ui(() -> chat.commandAction(Commands.close, form));
        assertFalse(list.items.contains(chat.entry));
        assertNull(c.chats.get("bob@chat.local"));
        // Bob is now the only member left, and his poll shows a kind 6 message from alice in the
        // second chat.
        waitFor(() -> http("bob", "poll", null).matches("(?s).*M\\|" + second + "\\|bob@chat.local\\|alice@chat.local\\|\\d+\\|6\\|.*"));
    }

    @Test
    public void messagesCountAsUnreadUntilShownAndThirtyAreKept() throws Exception {
        Controller c = MMIDlet.controller;
        // totalUnread is static and collects counts from earlier tests, so only the change is
        // checked.
        int before = ChatSession.totalUnread;
        Vector members = new Vector();
        members.addElement("carol@chat.local");
        Vector messages = new Vector();
        for (int i = 0; i < 31; i++) {
            messages.addElement(new ChatMessage("carol@chat.local", "" + i, (byte) 0, "") );
        }
        ui(() -> c.showMain());
        // The name "x" matches no open chat and no chat is keyed by carol, so receive opens a new
        // chat keyed by her address.
        ui(() -> c.receive("x", members, messages));
        ChatSession chat = (ChatSession) c.chats.get("carol@chat.local");
        assertEquals(31, chat.unreadCount);
        assertEquals(before + 31, ChatSession.totalUnread);
        assertTrue(contact("carol").hasPending());
        assertEquals(30, chat.messages.size());
        // Of 31 messages, 30 are kept; "0", the oldest, is dropped, so the first one kept is "1".
        assertEquals("1", ((ChatMessage) chat.messages.elementAt(0)).getText());

        Form form = show(chat);
        assertEquals(30, form.size());
        // The form lists newest first: "30" at index 0 and "1" at index 29.
        assertEquals("30", text(form, 0));
        assertEquals("1", text(form, 29));
        assertEquals(0, chat.unreadCount);
        assertEquals(before, ChatSession.totalUnread);
        assertFalse(ChatSession.unreadSessions.contains(chat));
    }

    @Test
    public void aSecondSendWaitsForTheServersAnswer() throws Exception {
        Controller c = MMIDlet.controller;
        ChatSession chat = open("dave");
        // Both sends run in one UI task, so no reply can arrive between them.
        ui(() -> {
            c.chatInput.setString("一");
            c.commandAction(Commands.send, c.chatInput);
            c.chatInput.setString("二");
            c.commandAction(Commands.send, c.chatInput);
        });
        // The second send is refused with an alert; its text stays in the input and only the first
        // message is added.
        assertTrue(current() instanceof Alert);
        assertEquals("二", c.chatInput.getString());
        assertEquals(1, chat.messages.size());
        waitFor(() -> chat.state == 2);
        // Once the first send has been answered, the same text is sent again and is accepted.
        command(Commands.send, c.chatInput);
        assertEquals(2, chat.messages.size());
    }

    @Test
    public void aSendWithTheServerDownFailsAndAfterItsRestartTheChatStartsOver() throws Exception {
        ChatSession chat = open("erin");
        send("一");
        waitFor(() -> chat.state == 2);
        stopServer();
        Form form = show(chat);
        send("二");
        // With the server down, the request fails, and call shows the text under the network error
        // label.
        waitFor(() -> "网络错误，以下消息无法发送".equals(form.get(0).getLabel()));
        assertEquals("二", text(form, 0));

        startServer();
        send("三");
        // The restarted server doesn't know the chat, so the next send puts it back in state 0
        // with no name.
        waitFor(() -> chat.state == 0);
        assertNull(chat.getSessionName());
        send("四");
        waitFor(() -> chat.state == 2);
        // The following send starts a fresh chat, and erin's poll ends with its kind 0 message.
        assertTrue(http("erin", "poll", null).endsWith("|0|四\n"));
    }
}
