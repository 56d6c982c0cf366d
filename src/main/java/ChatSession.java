/*
 * Manages one conversation shown on a Form, for either one contact or several members. It keeps
 * the member list, the most recent messages, a key under which the controller indexes the session,
 * and a send state. Static fields share the open-session count and the unread totals across all
 * sessions; show, update and close keep them consistent. update applies server results: a new
 * session name, a switch between one-to-one and group mode with the controller rekeyed, and
 * appended messages. close nulls the form and members, so no other method that uses them may run
 * afterwards.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;

public final class ChatSession implements CommandListener {
    /**
     * Shared by every session; it is added to a session's menu only after its first sent message.
     */
    public static final Command inviteCommand = new Command("邀请多人", Command.OK, 1);
    public static int openCount = 0;
    /**
     * Holds each session that received messages while its form was hidden; show, close and update
     * add or remove entries so a session appears at most once.
     */
    public static Vector unreadSessions = new Vector(); 
    /**
     * Sum of unreadCount over all sessions; every change to an unreadCount changes this by the
     * same amount.
     */
    public static int totalUnread = 0;
    public int unreadCount = 0;
    private String sessionName;
    public Vector members;
    public Vector messages;
    public byte state=0;//会话的当前状态，0代表正常，1代表当前禁止发送，2代表服务器已分配会话名
    /**
     * For a group this is the session name, and for a one-to-one chat it is the single member. The
     * controller looks sessions up by it, so it is rekeyed whenever the value changes.
     */
    public Object key =null;
    private Form form;
    private Ticker ticker;
    /**
     * Menu commands that removeCommands and restoreCommands toggle together; back and close are
     * never in this list, so they always stay on the form.
     */
    private Vector commands=null;
    
    public ChatSession(String name, Vector memberList) {
        
        sessionName = name;
        if(sessionName!=null&&sessionName.length()!=0){//如果是服务器分配的SessionName
        	// With state 2, sendMessage never moves the session to state 1, so sends are not
        	// blocked while waiting for the server.
        	state=2;
        }
        messages=new Vector(2);
        members = memberList;
        // memberList must hold at least one element, because both branches read it and
        // elementAt(0) would throw on an empty list. More than one member gives a group session
        // with a scrolling ticker, keyed by name.
        if (members.size() > 1) {
            ticker = new Ticker(buildTitle(members));
            form = new Form(ticker.getString());
            form.setTicker(ticker);
            key=name;
        } else {
            form = new Form(buildTitle(members));
            key=memberList.elementAt(0);
        }
        form.setCommandListener(this);
        this.commands=new Vector();
        addMenuCommand(Commands.chat);
        form.addCommand(Commands.back);
        form.addCommand(Commands.close);
        openCount=openCount+1;
    }

    private void addMenuCommand(Command command) {
		// Skips duplicates so the tracked list matches what is on the form.
		if(!commands.contains(command)){
			commands.addElement(command);
			form.addCommand(command);
		}
	}

	private void restoreCommands() {
		Enumeration enumer=commands.elements();
		while(enumer.hasMoreElements()){
			// MIDP ignores adding a command that is already on a screen, so calling this when
			// nothing was removed has no effect.
			form.addCommand((Command)enumer.nextElement());
		}
	}

	/**
	 * Makes this the controller's current session, then subtracts this session's unread count from
	 * the shared total before zeroing it.
	 */
	public final void show(Display display) {
        MMIDlet.controller.currentSession = this;
        MMIDlet.currentEntry = entry;
        //清除此会话的未读消息计数
        totalUnread=totalUnread-unreadCount;
        unreadCount=0;
        ChatSession.unreadSessions.removeElement(this);
        MMIDlet.controller.setState(MMIDlet.chatState);
        display.setCurrent(form);
    }

    public final boolean containsMember(Contact friend) {
        if (members != null) {
            // members holds contact addresses, so the friend is matched by its address string
            // through equals.
            return members.contains(friend.address);

        } else {
            return false;
        }
    }
    /**
     * 获得聊天Form的标题
     * @return 聊天Form的标题
     */
    public final String getTitle() {
        return form.getTitle();
    }
    /**
     * 更新聊天会话状态
     * @param sNewSessionName 服务器允许的会话名
     * @param newMembers 新的成员列表
     * @param newMessages 新的消息
     */
    public final void update(String sNewSessionName, Vector newMembers, Vector newMessages) {
    	//服务器已分配会话名
    	this.state=2;
    	sessionName=sNewSessionName;
        // A group that loses its member list sets members to null, which marks it as ended;
        // ListEntry draws such sessions in grey. A one-to-one chat only forgets its server session
        // name.
        if (newMembers == null) {//新的成员列表为空
            if (members.size() > 1) {
                members = null;
                removeCommands();//多人会话结束，移除会话菜单项
               
            } else {
                sessionName = null;
            }
        } else if(members.size() == 1&&newMembers.size() > 1){
        	String title=buildTitle(newMembers);
        	if(ticker==null){
        		ticker=new Ticker(title);
        	}
        	 form.setTitle(title);
             form.setTicker(ticker);
             Object oldkey=key;
             key=sessionName;
        	members=newMembers;
        	MMIDlet.controller.rekeySession(oldkey, key);
        	}
        else if (members.size() > 1 && newMembers.size() == 1) {//進行中的多人会话现在仅仅剩下一个人
            form.setTitle(buildTitle(newMembers));
            // The key reverts to the single remaining member. If that member is blacklisted, a
            // notice is shown and the menu is removed instead of rekeying.
            key=newMembers.firstElement();//新的Key是恢复到最初的DestID
            members = newMembers;
            if(MMIDlet.controller.isBlacklisted(key.toString())){
        		form.insert(0,new StringItem("",MMIDlet.controller.getDisplayName(key.toString())+"被加入黑名单，会话不能继续进行。\n"));
        		removeCommands();//会话不能继续，移除会话菜单
        	}
            else{
            	form.setTicker(null);//恢复到单人会话
            	ticker=null;        
            	MMIDlet.controller.rekeySession(sessionName,key);//恢复到双人会话
            }
        }
        int newMsgCount = 0;
        if (newMessages != null) {
            newMsgCount = newMessages.size();
        }
        // Messages are only counted as unread when the form is hidden. For example, with
        // unreadCount 2 and 3 new messages arriving, it becomes 5 and totalUnread rises by 3. The
        // controller is notified whether or not the form is shown.
        if (newMsgCount > 0) {
            ChatMessage message;
            for (int i = 0; i < newMsgCount; i++) {
                message = (ChatMessage) newMessages.elementAt(i);
                appendMessage(message);
            }

            if (!form.isShown()) {
                unreadCount = unreadCount + newMsgCount;
                totalUnread = totalUnread + newMsgCount;
                if (!unreadSessions.contains(this)) {
                    unreadSessions.addElement(this);
                }
            }
            MMIDlet.controller.notifyNewMessages(this);
        }
    }

    /**
     * The newest item goes to the top of the form. When a 31st message arrives, the oldest message
     * leaves the vector and the bottom form item is deleted, so at most 30 messages are kept.
     */
    private void appendMessage(ChatMessage message) {
        messages.addElement(message);
        form.insert(0, message);
        if (messages.size() > 30) {
            messages.removeElementAt(0);
            form.delete(form.size() - 1);
        }
    }
    /**
     * 该方法更新会话屏幕的标题
     */
    public final void refreshTitle() {
        // For a one-to-one chat with a blacklisted contact, the server session is closed once
        // (sessionName is cleared so it is not closed again), the menu is removed, and the ticker
        // shows the blacklist notice. Otherwise the ticker is dropped and the menu is restored.
        // The title is rebuilt in every case.
        if (members.size() == 1) {
        	  if(MMIDlet.controller.isBlacklisted(members.firstElement().toString())){
        		  if(sessionName!=null){
        			  ChatService.instance.closeSessions(new String[]{this.getSessionName()});
        			  sessionName = null;
        		  }
                	removeCommands();//移除会话菜单
                	Ticker ticker=this.form.getTicker();
                	if(ticker==null){
                		ticker=new Ticker("该好友在黑名单中，从黑名单解除才能继续该会话。");
                		this.form.setTicker(ticker);
                	}
                	else
                		ticker.setString("该好友在黑名单中，从黑名单解除才能继续该会话。");
              	}
                  else{
                	  this.form.setTicker(null);
                	restoreCommands();//恢复会话菜单
                }      
        } else {
            // A group's ticker repeats the title, so its text is refreshed as well.
            Ticker ticker = form.getTicker();
            if (ticker != null) {
                ticker.setString(buildTitle(members));
            }
        }
        form.setTitle(buildTitle(members));
    }
    
    private void removeCommands() {
    	Enumeration enumer=commands.elements();
    	while(enumer.hasMoreElements()){
    		form.removeCommand((Command)enumer.nextElement());
    	}
	}

	/**
	 * Joins display names with a full-width comma and replaces the trailing separator with " -
	 * 对话", so members A and B give "A，B - 对话". At least one member is needed, because
	 * deleteCharAt(-1) would throw.
	 */
	private String buildTitle(Vector members) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < members.size(); i++) {
            sb.append(MMIDlet.controller.getDisplayName(members.elementAt(i).toString())).append('，');
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(" - 对话");
        return sb.toString();
    }

    public final void sendMessage(ChatMessage message) {
    	
        // In state 0 the first send moves the session to 1, which blocks further sends until
        // update sets state 2. In state 2 sending is always allowed. The message is shown locally
        // before it goes to ChatService, and then the input field is cleared.
        if (state!=1){//如果服务器尚未同意，不能发送消息
        	if(state==0) state=1;
        	appendMessage(message);
            ChatService.instance.sendMessage(message.getText(), this);
            addMenuCommand(inviteCommand);//添加“添加多人”
            MMIDlet.controller.chatInput.setString("");
        }
            else{
        MMIDlet.controller.showAlert("当前不能发送消息，请稍候。", null);
        }
    }

    /**
     * Removes this session's unread count from the shared totals and from unreadSessions, and
     * lowers openCount.
     */
    public final void close() {
        form = null;
        messages = null;
        members = null;
        ticker = null;
        key=null;
        sessionName = null;
        totalUnread=totalUnread-unreadCount;//关闭会话，取消此会话中的未读信息条目
        unreadCount=0;
        ChatSession.unreadSessions.removeElement(this);
        ChatSession.openCount--;
    }

    public final String toString() {
        return new StringBuffer().append(" [key=").append(key)
                .append(",sessionName=").append(sessionName).append("]").toString();
    }

    public final String getSessionName() {
        return sessionName;
    }

    public final void showSendError(String details) {
        form.insert(0, new StringItem("网络错误，以下消息无法发送", details));
    }

    /**
     * A group's expiry is final: its menu is removed and a notice is shown. A one-to-one chat
     * clears its session name and returns to state 0, so the next send waits for the server again.
     */
    public final void showExpired() {
        if (members.size() > 1) {
        	removeCommands();
            form.insert(0, new StringItem("","该会话已经过期，请关闭后重新发起会话！\n"));
            
        } else {
            sessionName = null;
            state=0;
        }
    }

    /**
     * Each element must be a Contact; the loop stops at the first member found.
     */
    public final boolean containsAny(Vector friends) {
        Enumeration e = friends.elements();
        while (e.hasMoreElements()) {
            if (containsMember((Contact) e.nextElement())) {
                return true;
            }
        }
        return false;
    }

	public final void commandAction(Command c, Displayable s) {
		if(c==Commands.back){
			MMIDlet.controller.goBack(s);
		}else if(c==Commands.close) {
            // The session is closed through the controller before navigating back.
            MMIDlet.controller.closeSession(this);
            MMIDlet.controller.goBack(s);
        } else if(c==Commands.chat){
        	MMIDlet.controller.showChatInput();
        }else if(c==inviteCommand){
        	// The controller picks friends that can be invited given the current members; an empty
        	// result shows a hint in the form instead of opening the selector.
        	Vector friends=MMIDlet.controller.getInvitableFriends(members);
        	if(friends.isEmpty()){
        		form.insert(0,new StringItem("提示","现在无法邀请好友加入这个会话\n",StringItem.PLAIN));
        	}else{
        		MMIDlet.controller.showFriendSelector(friends,"邀请多人",2);
        	}
        }
	}

	/**
	 * Set by the ListEntry constructor; show publishes it as the controller's current entry.
	 */
	public ListEntry entry;
}
