/*
 * On a MIDP 1 profile with the Nokia API the MIDlet picks the full canvas, DOWN moves by one
 * page's characters, and the top left 120 by 14 area holds over 50 black pixels.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The MIDP 1 Nokia canvas. */
public class NokiaMidp1Test {

    @Test
    public void midp1NokiaPhoneGetsTheFullCanvasAndShowsPages() throws Exception {
        Phone phone = Phone.start("MIDP-1.0", true, null);
        assertEquals("TBookN1Canvas", phone.get("canvas").getClass().getName());
        assertEquals(0, phone.num("midp2"));
        int first = phone.num("pageChars");
        phone.key(Phone.DOWN);
        assertEquals(first, phone.num("position"));
        assertTrue(phone.count(0, 0, 0, 120, 14) > 50);
    }
}
