import static org.junit.Assert.*;

import org.junit.Test;

/** About and its web command, and the web menu item. */
public class WebTest {

    /** What the emulator says when the MIDlet hands it an address. */
    static final String REQUEST = "MIDlet requests that the device handle the following URL: ";

    @Test
    public void aboutWebCommandAndWebMenuItemReachPlatformRequest() throws Exception {
        Phone phone = Phone.start();
        phone.menu("About");
        assertEquals("About", phone.title());
        assertTrue(phone.formText().contains("eReader 5.0.6"));
        phone.command("Web");
        phone.waitUntil("the request", () -> phone.printed().contains(REQUEST + "http://www.example.com/reader"));
        phone.menu("Book web site");
        phone.waitUntil("the request", () -> phone.printed().contains(REQUEST + "http://www.example.com/books/lantern"));
    }
}
