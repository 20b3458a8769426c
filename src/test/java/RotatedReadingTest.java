import static org.junit.Assert.*;

import org.junit.Test;

/** Rotated reading, turned on in Settings. */
public class RotatedReadingTest {

    @Test
    public void linesRunDownTheScreenRightToLeftAndTheArrowsTurnAQuarter() throws Exception {
        Phone phone = Phone.start();
        // Upright, the first line, "The Lantern Keeper", runs across the top and ends short of the edge.
        assertTrue(phone.count(0, 0, 0, 120, 14) > 50);
        assertEquals(0, phone.count(0, 140, 0, 30, 14));
        // From a system font, turning needs the loadable font back.
        phone.key('0');
        phone.key('5');
        phone.choose(0, 0, true);
        phone.command("OK");
        assertEquals(1, phone.num("rotated"));
        assertEquals("TLoadableFont", phone.get("font").getClass().getName());
        // Turned, it runs down the right edge and ends short of the bottom.
        assertTrue(phone.count(0, 176 - 16, 0, 16, 120) > 50);
        assertEquals(0, phone.count(0, 176 - 16, 140, 16, 40));
        int first = phone.num("pageChars");
        phone.key(Phone.LEFT);
        assertEquals(first, phone.num("position"));
        phone.key(Phone.RIGHT);
        assertEquals(0, phone.num("position"));
    }
}
