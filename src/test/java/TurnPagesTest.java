import static org.junit.Assert.*;

import org.junit.Test;

/** Turn pages. */
public class TurnPagesTest {

    @Test
    public void nextAndPreviousPagesFromHistoryAndLaidOutBackwards() throws Exception {
        Phone phone = Phone.start();
        int first = phone.num("pageChars");
        phone.key(Phone.DOWN);
        assertEquals(first, phone.num("position"));
        int second = phone.num("pageChars");
        phone.key('#');
        assertEquals(first + second, phone.num("position"));
        // Progress bar on the right edge: green up to the place, red after it.
        assertEquals(0x00FF00, phone.pixel(175, 0));
        assertEquals(0xFF0000, phone.pixel(175, 150));
        phone.key(Phone.UP);
        assertEquals(first, phone.num("position"));
        phone.key(Phone.UP);
        assertEquals(0, phone.num("position"));
        phone.key(Phone.UP);
        assertEquals(0, phone.num("position"));

        // After a jump there is no history: the previous page is laid out to end here.
        GotoTest.go(phone, 3, "50");
        int middle = phone.num("position");
        phone.key(Phone.UP);
        assertTrue(phone.num("position") < middle);
        assertEquals(middle, phone.num("position") + phone.num("pageChars"));
    }
}
