/**
 * A friend of the user, as the server sends it, with its row in the main list. onlineState is the
 * server's code: 300 connected, 200 idle, anything else disconnected.
 */
public final class Contact extends UserProfile {
    public ListEntry entry;

    public final boolean isIdle() {
        return "200".equals(onlineState);
    }

    public final boolean isBlocked() {
        return MMIDlet.controller.isBlacklisted(address);
    }

    public final String getStatusText() {
        if (isOnline()) {
            return "在线";
        }
        return isIdle() ? "空闲" : "离线";
    }

    public final String getName() {
        return nickname;
    }

    /**
     * A chat with this friend has unread messages.
     */
    public final boolean hasPending() {
        for (int i = 0; i < ChatSession.unreadSessions.size(); i++) {
            if (((ChatSession) ChatSession.unreadSessions.elementAt(i)).containsMember(this)) {
                return true;
            }
        }
        return false;
    }
}
