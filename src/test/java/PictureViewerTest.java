import static org.junit.Assert.*;

import org.junit.Test;

/** The picture viewer. */
public class PictureViewerTest {

    /** Colour of the placeholder pictures. */
    static final int GREY = 0xC0C0C0;

    /** A field of the picture viewer. */
    static int viewer(Phone phone, String name) throws Exception {
        Object viewer = phone.get("imageViewer");
        java.lang.reflect.Field f = viewer.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(viewer);
    }

    @Test
    public void imageLinkOpensTheViewerWhoseArrowsScrollWithinLimits() throws Exception {
        Phone phone = Phone.start();
        phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
        assertEquals(10, phone.num("state"));
        // The 320 x 420 picture fills the screen, with its map (green) at the bottom left.
        assertTrue(phone.count(GREY, 0, 0, 176, 220) > 30000);
        assertEquals(0x00FF00, phone.pixel(4, 220 - 4 - 2));
        assertEquals((176 - 320) / 2, viewer(phone, "imageX"));
        for (int i = 0; i < 12; i++) {
            phone.key(Phone.LEFT);
        }
        assertEquals(0, viewer(phone, "imageX"));
        phone.key(Phone.DOWN);
        assertEquals((220 - 420) / 2 - 8, viewer(phone, "imageY"));
        phone.key('#');
        assertEquals(3, phone.num("state"));
        assertEquals(0, phone.num("position"));
    }
}
