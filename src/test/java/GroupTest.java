/*
 * Tests the chat screen as it turns into a group and back, first with friends added through the
 * invite selector and then with members leaving on the server. A third test checks that
 * blacklisting a friend closes the chat and takes its menu until the block is lifted. Tests change
 * the server through http calls and wait for the client's polling to catch up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class GroupTest extends ChatHarness {
    /**
     * Blocks until the new session's state reaches 2 after its first message, so each caller
     * starts from a chat that has got past that send.
     */
    static ChatSession chatWith(String name) throws Exception {
        ChatSession chat = open(name);
        send("你好");
        waitFor(() -> chat.state == 2);
        return chat;
    }

    @Test
    public void invitedFriendsJoinAndTheChatBecomesAGroup() throws Exception {
        Controller c = MMIDlet.controller;
        ChatSession chat = chatWith("bob");
        Form form = show(chat);
        assertTrue(commands(form).contains(ChatSession.inviteCommand));
        ui(() -> chat.commandAction(ChatSession.inviteCommand, form));
        FriendSelector selector = (FriendSelector) current();
        // FIRE marks the highlighted friend and DOWN moves on, so two friends are picked before
        // OK.
        key(selector, Canvas.FIRE);// carol
        key(selector, Canvas.DOWN);
        key(selector, Canvas.FIRE);// dave
        command(Commands.ok, selector);
        // The client's member list lacks alice, so three here matches the four members in the
        // server's chat.
        waitFor(() -> chat.members.size() == 3);
        // Once it is a group, the chat is keyed by its session name and stays the same object in
        // the controller's map.
        assertEquals(chat.getSessionName(), chat.key);
        assertSame(chat, c.chats.get(chat.key));
        assertEquals("小波，卡萝，大卫 - 对话", form.getTicker().getString());
        // Join notices are added at the top, so the later join (dave) is at index 0.
        assertEquals("大卫加入此对话。\n", form.get(0).getLabel());
        assertEquals("卡萝加入此对话。\n", form.get(1).getLabel());
        // The server's invite record lists the chat's members after each join, then the joiner as
        // sender.
        assertTrue(http("dave", "poll", null).contains("|alice@chat.local,bob@chat.local,carol@chat.local,dave@chat.local|dave@chat.local|"));
    }

    @Test
    public void aGroupThatLosesItsMembersTurnsOneToOneThenEnds() throws Exception {
        Controller c = MMIDlet.controller;
        // An empty session makes the server open a new chat of erin and the three listed
        // addresses.
        http("erin", "send?session=&to=alice@chat.local,frank@chat.local,grace@chat.local", "大家好");
        waitFor(() -> findByMember("frank") != null);
        ChatSession chat = findByMember("frank");
        String name = chat.getSessionName();
        Form form = show(chat);
        http("frank", "close?session=" + name, null);
        waitFor(() -> "弗兰克退出了此对话。\n".equals(form.get(0).getLabel()));
        http("grace", "close?session=" + name, null);
        // Once grace also leaves, the server drops the chat because fewer than two members remain,
        // and the client falls back to a one-to-one chat keyed by erin.
        waitFor(() -> chat.members.size() == 1);
        assertEquals("erin@chat.local", chat.key);
        assertSame(chat, c.chats.get("erin@chat.local"));
        assertNull(form.getTicker());

        Vector members = new Vector();
        members.addElement("frank@chat.local");
        members.addElement("grace@chat.local");
        Vector left = new Vector();
        left.addElement(new ChatMessage("grace@chat.local", "", (byte) 6, ""));
        // An empty message list still creates the session under key "g".
        ui(() -> c.receive("g", members, new Vector()));
        ChatSession group = (ChatSession) c.chats.get("g");
        // A kind-6 record with no member list clears members and removes the chat command.
        ui(() -> c.receive("g", null, left));
        assertNull(group.members);
        assertFalse(commands(show(group)).contains(Commands.chat));
    }

    static ChatSession findByMember(String name) {
        // Returns the first chat whose member list holds the address, skipping chats with no list,
        // or null if there is none.
        for (java.util.Enumeration e = MMIDlet.controller.chats.elements(); e.hasMoreElements();) {
            ChatSession chat = (ChatSession) e.nextElement();
            if (chat.members != null && chat.members.contains(name + "@chat.local")) {
                return chat;
            }
        }
        return null;
    }

    @Test
    public void theBlacklistClosesTheChatAndTakesItsMenuUntilLifted() throws Exception {
        Controller c = MMIDlet.controller;
        Contact henry = contact("henry");
        ChatSession chat = chatWith("henry");
        ui(() -> {
            c.showMain();
            // Selects henry's entry directly, so the blacklist command acts on him.
            c.screen.list.selectedIndex = c.screen.list.items.indexOf(henry.entry);
        });
        command(Commands.blacklist, c.screen);
        assertTrue(henry.isBlocked());
        assertNull(chat.getSessionName());
        assertFalse(c.getInvitableFriends(new Vector()).contains(henry));
        Form form = show(chat);
        assertEquals("该好友在黑名单中，从黑名单解除才能继续该会话。", form.getTicker().getString());
        assertFalse(commands(form).contains(Commands.chat));
        // The close record lists henry as the only member left and alice as the one who left.
        waitFor(() -> http("henry", "poll", null).contains("|henry@chat.local|alice@chat.local|"));

        command(Commands.blacklist, c.screen);
        assertFalse(henry.isBlocked());
        assertNull(form.getTicker());
        assertTrue(commands(form).contains(Commands.chat));
    }
}
