import static org.junit.Assert.*;

import org.junit.Test;

/** Start. */
public class StartTest {

    /** Black, the first colour scheme's text. */
    static final int INK = 0x000000;

    @Test
    public void splashWithTitleAndFooterThenTheFirstPage() throws Exception {
        Phone phone = Phone.launch("MIDP-2.0", true, null);
        phone.waitUntil("the splash", () -> phone.num("lastState") == 2);
        // Title at the top and footer at the bottom, on white around the splash picture.
        assertEquals(0xFFFFFF, phone.pixel(1, 30));
        assertTrue(phone.count(INK, 0, 8, 176, 16) > 20);
        assertTrue(phone.count(INK, 0, 220 - 18, 176, 16) > 20);
        phone.waitUntil("the first page", () -> phone.num("screenReady") == 1 && phone.idle());
        assertEquals(0, phone.num("position"));
        assertTrue(phone.num("pageChars") > 100);
        assertEquals("The Lantern Keeper", text(phone, 0, 18));
        // The first line is drawn in the text colour on the white page.
        assertTrue(phone.count(INK, 0, 0, 120, 14) > 50);
        // The loadable font takes the link colour for the links.
        assertTrue(phone.count(0x0000CC, 0, 0, 176, 188) > 200);
    }

    /** The book's text from pos, n characters. */
    static String text(Phone phone, int pos, int n) throws Exception {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) {
            s.append(phone.charAt(pos + i));
        }
        return s.toString();
    }
}
