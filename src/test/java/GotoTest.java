/*
 * Drives the Go to form from key 1 and from the menu, checking the resume, start and end rows and
 * the percent row, whose field is read as a share of the text length.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Goto, menu and key 1. */
public class GotoTest {

    /** Goes to row (0 resume, 1 start, 2 end, 3 percent) with the percent text. */
    static void go(Phone phone, int row, String percent) throws Exception {
        phone.key('1');
        phone.choose(0, row, true);
        phone.type(1, percent);
        phone.command("Open");
    }

    @Test
    public void resumeStartEndAndPercent() throws Exception {
        Phone phone = Phone.start();
        int length = phone.num("textLength");
        go(phone, 3, "50");
        // With 1000 characters, 50 percent goes to position 500.
        assertEquals(50 * length / 100, phone.num("position"));
        go(phone, 0, "");
        assertEquals(0, phone.num("position"));
        go(phone, 2, "");
        // On the last page, the position plus the page's characters reaches the last character,
        // length minus 1.
        assertEquals(length - 1, phone.num("position") + phone.num("pageChars"));
        go(phone, 1, "");
        assertEquals(0, phone.num("position"));
        // A percent above 100 lands on the same last page as the end row.
        go(phone, 3, "150");
        assertEquals(length - 1, phone.num("position") + phone.num("pageChars"));
        go(phone, 3, "");
        assertEquals(0, phone.num("position"));
        phone.menu("Go to");
        assertEquals("Go to", phone.title());
    }
}
