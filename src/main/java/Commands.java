import javax.microedition.lcdui.Command;

/**
 * Commands of the client's screens, shared so that their listeners can compare them.
 */
public final class Commands {
    public static final Command chat = new Command("发消息", Command.SCREEN, 1);
    public static final Command back = new Command("返回", Command.BACK, 1);
    public static final Command close = new Command("关闭", Command.SCREEN, 2);
    public static final Command send = new Command("发送", Command.OK, 1);
    public static final Command ok = new Command("确定", Command.OK, 1);
    public static final Command blacklist = new Command("黑名单", Command.SCREEN, 1);
    public static final Command exit = new Command("退出", Command.EXIT, 2);
}
