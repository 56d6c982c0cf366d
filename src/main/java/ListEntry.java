/*
 * One row of the main list, wrapping either a contact or a chat session; each constructor also
 * stores this entry back on its target. paint chooses friend drawing when friend is set and
 * session drawing otherwise. Both draw a 14-pixel icon from a shared icon strip, then text cut
 * with an ellipsis to fit the 126-pixel row. getTarget returns the wrapped object according to
 * type.
 */
import javax.microedition.lcdui.Graphics;

public final class ListEntry {
	Contact friend;
	ChatSession session;
	public byte type=TYPE_FRIEND;
	/**
	 * These constants are static but not final; each constructor sets type from them.
	 */
	public static byte TYPE_FRIEND=0;
	public static byte TYPE_SESSION=1;
	/**
	 * Set only while ItemList.paint draws the selected row; it switches the text colour to white.
	 */
	boolean selected=false;
    public ListEntry(Contact c) {
    	this.type=TYPE_FRIEND;
        friend = c;
        friend.entry=this;
    }

    public ListEntry(ChatSession chatSession) {
    	session=chatSession;
    	session.entry=this;
    	type=TYPE_SESSION;
	}

	public final void paint(int xOffset, int yOffset, Graphics g) {
        if (friend!=null) {
            paintFriend(xOffset, yOffset, g);
        }else
        	paintSession(xOffset, yOffset, g);
    }
	/**
	 * The colour starts black and turns grey for an ended session (members null). Unread messages
	 * switch it to red and add a prefix such as "[3新消息]" for 3 unread, and a selected row
	 * overrides everything with white. One-to-one and group sessions use different icon cells.
	 */
	private void paintSession(int xOffset, int yOffset, Graphics g) {
		g.setColor(0x0);
    	int iconWidth=14;
    	if(session.members==null){
    		g.setColor(0x666666);//置成不可用，意味当前会话不可用，不能继续进行。
		}else if(session.members.size()==1)
			MainScreen.drawImagePart(MainScreen.imgIcons, 56, 0, 14, 14, xOffset, yOffset, g);
		else{
			MainScreen.drawImagePart(MainScreen.imgIcons, 70, 0, 14, 14, xOffset, yOffset, g);
		}
		StringBuffer title=new StringBuffer();
    	if(session.unreadCount>0){
    		g.setColor(0xff0000);
    		title.append('[');
    		title.append(session.unreadCount);
    		title.append("新消息");
    		title.append(']');
    		}
    	if(selected){
    		g.setColor(0xffffff);
    	}
    	title.append(session.getTitle());
    	int  maxWidth=126-iconWidth;
    	
        	String text=truncate(title.toString(),maxWidth);
        	 
        	g.drawString(text, xOffset+iconWidth+1, yOffset-1, Graphics.TOP | Graphics.LEFT);
    	
	}
	// 超出宽度时截断文字并加上省略号
	private String truncate(String text, int maxWidth) {
		int needed;
        
        // Characters are dropped from the end one at a time until the kept prefix plus "..." fits.
        // For "abcdef", the prefixes "abcde", "abcd" and "abc" are measured; if "abc..." fits, k
        // stops at 2 and substring(0, k+1) keeps "abc". If nothing fits, only "..." remains.
        if ((needed = MMIDlet.font.stringWidth(text)) > maxWidth) {
            int ellipsisWidth = MMIDlet.font.stringWidth("...");
            int k = text.length() - 1;
            while (needed > maxWidth && k >= 0) {
                needed =ellipsisWidth + MMIDlet.font.stringWidth(text.substring(0, k--));
            }
            
            text = text.substring(0, k +1) + "...";
        }
        return text;
		
	}


	/**
	 * Online contacts get the base icon plus a badge unless away, with premium choosing the badge.
	 * Idle contacts get orange text, and offline contacts get a different icon in grey. Blocked
	 * contacts are also grey, and selection overrides the colour with white.
	 */
	private void paintFriend(int xOffset, int yOffset, Graphics g) {
    	int iconWidth=14;
        //Draw the image and overlayed presence
        
        if (friend.isOnline()) {
        	MainScreen.drawImagePart(MainScreen.imgIcons, 0, 0, 14, 14, xOffset, yOffset, g);
        	g.setColor(0x0);
        	if (!friend.isAway() ) {
	            if(friend.isPremium()) {
	            	MainScreen.drawImagePart(MainScreen.imgIcons, 154, 0, 14, 14, xOffset, yOffset, g);
	            } else {
                	MainScreen.drawImagePart(MainScreen.imgIcons, 168, 0, 14, 14, xOffset, yOffset, g);
	            }
            }
        } else if (friend.isIdle()) {
        	MainScreen.drawImagePart(MainScreen.imgIcons, 0, 0, 14, 14, xOffset, yOffset, g);
        	g.setColor(0xffbb00);
        	
        } else {
        	MainScreen.drawImagePart(MainScreen.imgIcons, 14, 0, 14, 14, xOffset, yOffset, g);
        	g.setColor(0x666666);//置成不可用。
        }
        
        if(friend.isBlocked()){
        	g.setColor(0x666666);//置成不可用，意味此好友已经存在于黑名单中
        } 
        if(selected){
        	g.setColor(0xffffff);
        }
        // The name gets the 114 pixels beside the icon, minus the right-aligned status text and a
        // 2-pixel gap.
        int maxWidth=114-MMIDlet.font.stringWidth(friend.getStatusText())-2;
        String text=truncate(friend.getName(),maxWidth);
        	 
        g.drawString(text, xOffset+iconWidth+1, yOffset-1, Graphics.TOP | Graphics.LEFT);
        g.drawString(friend.getStatusText(), 126, yOffset-1, Graphics.TOP | Graphics.RIGHT);
        if (friend.hasPending()) {//如果有待定项目
        	// The pending marker is drawn at the same position as the presence icon, on top of it.
        	MainScreen.drawImagePart(MainScreen.imgIcons, 98, 0, 14, 14, xOffset, yOffset, g);
        }
    }
	/**
	 * 该方法返回ListEntry对应的目标，如果Type为TYPE_FRIEND则返回对应的FRIEND,若为TYPE_SESSION，则返回对应的SESSION
	 */
	public final Object getTarget(){
		if(type==TYPE_FRIEND) return this.friend;
		else return this.session;
	}
}
