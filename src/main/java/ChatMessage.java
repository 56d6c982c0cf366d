/*
 * Shows one chat message as a form text item whose label depends on a message kind code, usually
 * the sender's display name but sometimes a failure, timeout, join or leave notice. Each
 * constructor stores sender, text and kind and then calls updateLabel, which replaces the label
 * passed to the superclass and forces left layout with a line break after the item. The public
 * String-time constructor delegates to the private one with the default layout.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.StringItem;

public final class ChatMessage extends StringItem {

    public ChatMessage(String senderName, String messageText, byte type, String timeText) {
        // The time text is not passed on; the private constructor ignores its time argument.
        this(senderName, messageText, type, timeText, LAYOUT_DEFAULT);
    }
    /**
     * Builds text from the Calendar month, day, hour, minute and second fields in the form M-D
     * H:M:S with no zero padding. It then stores the fields and sets the label the same way the
     * other constructors do.
     */
    public ChatMessage(String senderName, String messageText, byte type, Date timeValue,int layout) {
        super(senderName, messageText, layout);
        Calendar calendar=Calendar.getInstance();
        calendar.setTime(timeValue);
        StringBuffer buffer=new StringBuffer();
        buffer.append(calendar.get(Calendar.MONTH));
        buffer.append('-');
        buffer.append(calendar.get(Calendar.DAY_OF_MONTH));
        buffer.append(' ');
        buffer.append(calendar.get(Calendar.HOUR));
        buffer.append(':');
        buffer.append(calendar.get(Calendar.MINUTE));
        buffer.append(':');
        buffer.append(calendar.get(Calendar.SECOND));
        String timeText=buffer.toString();
        sender=senderName;
        text=messageText;
        kind=type;
        updateLabel();
    }
    
    private ChatMessage(String senderName, String messageText, byte type, String timeText,int layout){
        super(senderName, messageText, layout);
        sender= senderName;
        text=messageText;
        kind=type;
        updateLabel();
    }

    /**
     * Kinds 0, 2, 8, 1 and 7 all label the item with the sender's display name plus "说:". Any kind
     * not listed keeps the raw senderName label that the superclass constructor set.
     */
    private void updateLabel() {
       switch(kind)
       {
    
       case 0:
       case 2:
       case 8:
    	   setLabel(MMIDlet.controller.getDisplayName(sender) + "说:");
    	   break;
       case 1:
       case 7:
    	   setLabel(MMIDlet.controller.getDisplayName(sender) + "说:");
    	   break;
       case 3:
    	   setLabel("以下消息发送失败:");
    	   break;
       case 4:
    	   setLabel("消息发送超时，以下消息可能未抵达好友:");
    	   break;
       case 5:
    	   setLabel(MMIDlet.controller.getDisplayName(sender) + "加入此对话。\n");
    	   break;
       case 6: 
    	   setLabel(MMIDlet.controller.getDisplayName(sender)+"退出了此对话。\n");
    	   break;
        }
       // This runs after the switch for every kind, so it overrides whatever layout value was
       // given to the constructor.
       setLayout(LAYOUT_LEFT|LAYOUT_NEWLINE_AFTER);
    }

	/**
	 * Produces "[sender]说:text", using the raw sender string rather than the display name.
	 */
	public final String toString(){
        return new StringBuffer().append("[").append(sender).append("]")
        .append("说:").append(text).toString();
    }
    public final String getText(){
        return text;
    }
    //消息类型
    private byte kind=0;
    //发送者
    public String sender=null;
    //信息内容
    private String text=null;
}
