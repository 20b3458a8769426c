/*
 * Taps the link at index 3 and then the panel's four buttons along the bottom row, checking the
 * call request, the page turns, the font base and the menu list.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** The touch panel (M, F, previous, next) and taps on links. */
public class TouchPanelTest {

    @Test
    public void panelButtonsAndATapOnALink() throws Exception {
        Phone phone = Phone.start();
        assertEquals(1, phone.num("touchScreen"));
        Object link = ((Object[]) phone.get("links"))[3];
        phone.tap(link.getClass().getField("x").getInt(link) + 4, link.getClass().getField("y").getInt(link) + 4);
        phone.waitUntil("the call", () -> phone.printed().contains(WebTest.REQUEST + "tel:+15550123"));
        assertEquals(3, phone.num("linkIndex"));

        int first = phone.num("pageChars");
        // At y 210 the buttons sit right to left: next at 150, previous at 110, F at 60, M at 20.
        phone.tap(150, 210);
        assertEquals(first, phone.num("position"));
        phone.tap(110, 210);
        assertEquals(0, phone.num("position"));
        phone.tap(60, 210);
        assertEquals(1, phone.num("fontBase"));
        phone.tap(20, 210);
        assertTrue(phone.current() instanceof List);
    }
}
