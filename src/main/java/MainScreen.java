import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The main list: a header line with the user's name and chat counts, then the contacts and chats
 * as ListEntry rows of an ItemList.
 */
public final class MainScreen extends Canvas {
    public static Image imgIcons;
    final ItemList list = new ItemList();

    MainScreen() throws IOException {
        imgIcons = Image.createImage("/icons.png");
        list.setOriginY(MMIDlet.font.getHeight() + 2);
    }

    public static void drawImagePart(Image img, int srcX, int srcY, int width, int height, int x, int y, Graphics g) {
        g.drawRegion(img, srcX, srcY, width, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    protected void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(MMIDlet.font);
        g.setColor(0x0);
        g.drawString(MMIDlet.controller.me.nickname + " 对话" + ChatSession.openCount
                + " 未读" + ChatSession.totalUnread, 2, 0, Graphics.TOP | Graphics.LEFT);
        list.paint(g);
    }

    /**
     * UP and DOWN wrap around at the ends, LEFT and RIGHT page, FIRE opens the row's chat.
     */
    protected void keyPressed(int keyCode) {
        switch (getGameAction(keyCode)) {
        case UP:
            if (list.isAtStart()) {
                list.selectLast();
            } else {
                list.moveUp();
            }
            break;
        case DOWN:
            if (list.isAtEnd()) {
                list.reset();
            } else {
                list.moveDown();
            }
            break;
        case LEFT:
            list.pageUp();
            break;
        case RIGHT:
            list.pageDown();
            break;
        case FIRE:
            MMIDlet.controller.open(list.getSelected());
            break;
        }
        repaint();
    }
}
