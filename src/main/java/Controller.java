import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Joins the client's screens (the main list, the chats, the chat input, the friend selector) with
 * the user's contacts, blacklist and open chats, and with what ChatService hears from the server.
 */
public final class Controller implements CommandListener {
    public ChatSession currentSession;
    public final TextBox chatInput = new TextBox("发消息", "", 500, TextField.ANY);
    final Display display;
    final MainScreen screen;
    final UserProfile me = new UserProfile();
    final Vector contacts = new Vector();
    private final Vector blacklist = new Vector();
    /** Open chats by their ChatSession.key. */
    final Hashtable chats = new Hashtable();
    private final MMIDlet midlet;
    private FriendSelector selector;
    private int state = MMIDlet.listState;

    Controller(MMIDlet midlet, String address) {
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        me.setAddress(address);
        try {
            screen = new MainScreen();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        screen.addCommand(Commands.blacklist);
        screen.addCommand(Commands.exit);
        screen.setCommandListener(this);
        chatInput.addCommand(Commands.send);
        chatInput.addCommand(Commands.back);
        chatInput.setCommandListener(this);
    }

    public final String getDisplayName(String address) {
        if (address.equals(me.address)) {
            return me.nickname;
        }
        Contact contact = findContact(address);
        return contact == null ? address : contact.getName();
    }

    private Contact findContact(String address) {
        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = (Contact) contacts.elementAt(i);
            if (contact.address.equals(address)) {
                return contact;
            }
        }
        return null;
    }

    /**
     * The user's own record or a contact's, as the server sent it. A new contact gets its row.
     */
    final void updateContact(String address, String nickname, String accountType, String onlineState) {
        UserProfile profile = address.equals(me.address) ? me : findContact(address);
        if (profile == null) {
            Contact contact = new Contact();
            contact.setAddress(address);
            contacts.addElement(contact);
            screen.list.append(new ListEntry(contact));
            profile = contact;
        }
        profile.nickname = nickname;
        profile.accountType = accountType;
        profile.onlineState = onlineState;
    }

    public final void setState(int state) {
        this.state = state;
    }

    final void showMain() {
        setState(MMIDlet.listState);
        display.setCurrent(screen);
    }

    /**
     * A chat row shows its chat; a contact row shows the open one-to-one chat with the contact, or
     * a new one at the top of the list.
     */
    final void open(ListEntry entry) {
        if (entry == null) {
            return;
        }
        ChatSession session = entry.session;
        if (entry.type == ListEntry.TYPE_FRIEND) {
            session = (ChatSession) chats.get(entry.friend.address);
            if (session == null) {
                Vector members = new Vector();
                members.addElement(entry.friend.address);
                session = addSession(null, members);
            }
        }
        session.show(display);
    }

    private ChatSession addSession(String name, Vector members) {
        ChatSession session = new ChatSession(name, members);
        chats.put(session.key, session);
        screen.list.addFirst(new ListEntry(session));
        return session;
    }

    /**
     * Messages of the chat that the server calls name, with its members but the user (null when
     * none is left). The chat is found by name, or by key for one-to-one, or else opened.
     */
    final void receive(String name, Vector members, Vector messages) {
        ChatSession session = null;
        for (Enumeration e = chats.elements(); e.hasMoreElements() && session == null;) {
            ChatSession open = (ChatSession) e.nextElement();
            if (name.equals(open.getSessionName())) {
                session = open;
            }
        }
        if (session == null && members != null && members.size() == 1) {
            session = (ChatSession) chats.get(members.elementAt(0));
        }
        if (session == null) {
            if (members == null) {
                return;// a chat that ended before it reached the user
            }
            session = addSession(name, members);
        }
        session.update(name, members, messages);
    }

    public final void rekeySession(Object oldKey, Object newKey) {
        Object session = chats.remove(oldKey);
        if (session != null) {
            chats.put(newKey, session);
        }
    }

    public final boolean isBlacklisted(String address) {
        return blacklist.contains(address);
    }

    /**
     * Puts the contact on the blacklist or takes it off, and tells each open chat with it.
     */
    final void toggleBlacklist(Contact contact) {
        if (!blacklist.removeElement(contact.address)) {
            blacklist.addElement(contact.address);
        }
        Vector friend = new Vector();
        friend.addElement(contact);
        for (Enumeration e = chats.elements(); e.hasMoreElements();) {
            ChatSession session = (ChatSession) e.nextElement();
            if (session.members != null && session.containsAny(friend)) {
                session.refreshTitle();
            }
        }
        screen.repaint();
    }

    /**
     * The chat's row moves to the top of the main list.
     */
    public final void notifyNewMessages(ChatSession session) {
        screen.list.moveItem(session.entry, 0);
        screen.repaint();
    }

    /**
     * With next null the alert returns to the screen shown now.
     */
    public final void showAlert(String text, Displayable next) {
        Alert alert = new Alert(null, text, null, AlertType.INFO);
        if (next == null) {
            display.setCurrent(alert);
        } else {
            display.setCurrent(alert, next);
        }
    }

    /**
     * From the chat input or the friend selector back to its chat, else to the main list.
     */
    public final void goBack(Displayable s) {
        if (state == MMIDlet.inputState) {
            currentSession.show(display);
        } else {
            showMain();
        }
    }

    public final void closeSession(ChatSession session) {
        if (session.getSessionName() != null) {
            ChatService.instance.closeSessions(new String[] { session.getSessionName() });
        }
        screen.list.remove(session.entry);
        chats.remove(session.key);
        session.close();
    }

    public final void showChatInput() {
        setState(MMIDlet.inputState);
        display.setCurrent(chatInput);
    }

    /**
     * Contacts that are not members and not on the blacklist.
     */
    public final Vector getInvitableFriends(Vector members) {
        Vector friends = new Vector();
        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = (Contact) contacts.elementAt(i);
            if (!members.contains(contact.address) && !isBlacklisted(contact.address)) {
                friends.addElement(contact);
            }
        }
        return friends;
    }

    /**
     * mode 2, the only one: the checked friends are invited into the current chat.
     */
    public final void showFriendSelector(Vector friends, String title, int mode) {
        selector = new FriendSelector(friends, title);
        selector.addCommand(Commands.ok);
        selector.addCommand(Commands.back);
        selector.setCommandListener(this);
        setState(MMIDlet.inputState);
        display.setCurrent(selector);
    }

    public final void commandAction(Command c, Displayable s) {
        if (c == Commands.back) {
            goBack(s);
        } else if (c == Commands.send) {
            currentSession.sendMessage(new ChatMessage(me.address, chatInput.getString(), (byte) 1, ""));
            // sendMessage clears the input once the message is on its way; else its alert is shown.
            if (chatInput.size() == 0) {
                currentSession.show(display);
            }
        } else if (c == Commands.ok) {
            ChatService.instance.invite(currentSession, selector.getChecked());
            currentSession.show(display);
        } else if (c == Commands.blacklist) {
            ListEntry entry = screen.list.getSelected();
            if (entry != null && entry.type == ListEntry.TYPE_FRIEND) {
                toggleBlacklist(entry.friend);
            }
        } else if (c == Commands.exit) {
            midlet.exit();
        }
    }
}
