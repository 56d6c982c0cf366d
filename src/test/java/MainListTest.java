import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MainListTest {
    @BeforeClass
    public static void start() throws Exception {
        ChatHarness.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        ChatHarness.stopServer();
    }

    @Test
    public void contactsShowPresenceAndTheBarWrapsAndPages() throws Exception {
        MainScreen screen = MMIDlet.controller.screen;
        ItemList list = screen.list;
        Contact bob = ChatHarness.contact("bob");
        assertEquals(7, list.size());
        assertSame(bob.entry, list.items.elementAt(0));
        assertEquals("小波", bob.getName());
        assertEquals("离线", bob.getStatusText());

        ChatHarness.http("bob", "poll", null);// bob's client runs
        ChatHarness.waitFor(() -> "在线".equals(bob.getStatusText()));
        ChatHarness.ui(() -> screen.paint(Image.createImage(176, 208).getGraphics()));

        ChatHarness.key(screen, Canvas.DOWN);
        assertEquals(1, list.selectedIndex);
        ChatHarness.key(screen, Canvas.UP);
        ChatHarness.key(screen, Canvas.UP);// wraps to the last
        assertEquals(6, list.selectedIndex);
        assertEquals(2, list.firstVisible);
        ChatHarness.key(screen, Canvas.DOWN);// and back to the first
        assertEquals(0, list.selectedIndex);
        ChatHarness.key(screen, Canvas.RIGHT);
        assertEquals(6, list.selectedIndex);
        ChatHarness.key(screen, Canvas.LEFT);
        assertEquals(0, list.selectedIndex);

        ChatHarness.waitFor(() -> "空闲".equals(bob.getStatusText()));// bob's client quit
        ChatHarness.waitFor(() -> "离线".equals(bob.getStatusText()));
    }
}
