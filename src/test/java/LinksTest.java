/*
 * Moves link focus on the first page with LEFT and RIGHT and activates three links: a web link
 * whose request appears in the printed output, a phone link through the menu's Call row, and a
 * jump link that lands on a chapter heading.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Links, focused with LEFT and RIGHT, activated with FIRE or the menu's first row. */
public class LinksTest {

    @Test
    public void focusWrapsAndWebPhoneAndJumpLinksActivate() throws Exception {
        Phone phone = Phone.start();
        assertEquals(0, phone.num("linkIndex"));
        phone.key(Phone.LEFT);
        // LEFT from link 0 wraps round to index 4.
        assertEquals(4, phone.num("linkIndex"));
        phone.key(Phone.RIGHT);
        assertEquals(0, phone.num("linkIndex"));
        phone.key(Phone.FIRE);
        phone.waitUntil("the web page", () -> phone.printed().contains(WebTest.REQUEST + "http://www.example.com/lantern\n"));

        phone.key(Phone.RIGHT);
        phone.key(Phone.RIGHT);
        phone.key(Phone.RIGHT);
        phone.menu("Call");
        phone.waitUntil("the call", () -> phone.printed().contains(WebTest.REQUEST + "tel:+15550123"));
        // After the call the canvas is still the shown screen.
        assertSame(phone.get("canvas"), phone.current());

        phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
        assertEquals("Chapter Three", StartTest.text(phone, phone.num("position"), 13));
    }
}
