/*
 * Shows the given friends as rows with a checked flag that key presses toggle, and getChecked
 * turns the checked rows back into their friends in list order. Row i is built from
 * friends.elementAt(i), so both keep the same indexes. The highlight index is shared by paint and
 * keyPressed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A ListRow checkbox for each friend: UP and DOWN move the highlight, FIRE checks or unchecks.
 */
final class FriendSelector extends Canvas {
    private final Vector friends;
    private final ListRow[] rows;
    private int index = 0;

    FriendSelector(Vector friends, String title) {
        setTitle(title);
        this.friends = friends;
        // Row i is the friend at index i, which lets getChecked map a checked row straight back to
        // friends.elementAt(i).
        rows = new ListRow[friends.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new ListRow(((Contact) friends.elementAt(i)).getName());
        }
    }

    final Vector getChecked() {
        Vector checked = new Vector();
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].checked) {
                checked.addElement(friends.elementAt(i));
            }
        }
        return checked;
    }

    protected void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(MMIDlet.font);
        // Scrolls so that the highlighted row stays on screen.
        int top = Math.max(0, (index + 1) * 16 - getHeight());
        // With 16-pixel rows on a 100-pixel canvas, index 7 gives top = 8 * 16 - 100 = 28, so row
        // 7 is drawn at y 84 and ends at the bottom edge.
        for (int i = 0; i < rows.length; i++) {
            rows[i].y = i * 16 - top;
            rows[i].highlighted = i == index;
            rows[i].paint(g);
        }
    }

    protected void keyPressed(int keyCode) {
        switch (getGameAction(keyCode)) {
        case UP:
            // Adding rows.length before subtracting keeps the remainder from going negative: with
            // 5 rows, index 0 gives (0 + 5 - 1) % 5 = 4, the last row.
            index = (index + rows.length - 1) % rows.length;
            break;
        case DOWN:
            index = (index + 1) % rows.length;
            break;
        case FIRE:
            rows[index].checked = !rows[index].checked;
            break;
        }
        repaint();
    }
}
