/*
 * Checks that the main list shows contacts with their presence, and how the selection bar moves
 * through the seven entries. UP wraps to the end, DOWN wraps back, and RIGHT and LEFT jump to the
 * last and first entries. The test then follows bob's status as the server's view of his polling
 * ages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MainListTest extends ChatHarness {
    @Test
    public void contactsShowPresenceAndTheBarWrapsAndPages() throws Exception {
        MainScreen screen = MMIDlet.controller.screen;
        ItemList list = screen.list;
        Contact bob = contact("bob");
        assertEquals(7, list.size());
        assertSame(bob.entry, list.items.elementAt(0));
        assertEquals("小波", bob.getName());
        assertEquals("离线", bob.getStatusText());

        // A poll stamps bob as seen, and the server reports 300 while his silence is under five
        // seconds.
        http("bob", "poll", null);// bob's client runs
        waitFor(() -> "在线".equals(bob.getStatusText()));
        // Painting at 176 by 208 lays out the rows that firstVisible depends on.
        ui(() -> screen.paint(Image.createImage(176, 208).getGraphics()));

        key(screen, Canvas.DOWN);
        assertEquals(1, list.selectedIndex);
        key(screen, Canvas.UP);
        key(screen, Canvas.UP);// wraps to the last
        assertEquals(6, list.selectedIndex);
        // With the last of seven selected, scrolling leaves rows 2 to 6 in view.
        assertEquals(2, list.firstVisible);
        key(screen, Canvas.DOWN);// and back to the first
        assertEquals(0, list.selectedIndex);
        key(screen, Canvas.RIGHT);
        assertEquals(6, list.selectedIndex);
        key(screen, Canvas.LEFT);
        assertEquals(0, list.selectedIndex);

        // With no more polls, the server's state for bob drops to 200 after five seconds and to
        // 100 after ten.
        waitFor(() -> "空闲".equals(bob.getStatusText()));// bob's client quit
        waitFor(() -> "离线".equals(bob.getStatusText()));
    }
}
