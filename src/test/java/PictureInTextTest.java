import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Pictures in the text. */
public class PictureInTextTest {

    @Test
    public void pictureInTheTextIsCroppedWithACloseBoxAndOpensInTheViewer() throws Exception {
        Phone phone = Phone.start();
        SearchTest.search(phone, "trust the water and not the map", true, true);
        Object link = ((Object[]) phone.get("links"))[phone.num("linkIndex")];
        assertEquals(10, link.getClass().getField("type").getInt(link));
        // Cropped to the screen's width less the margin and three lines high.
        assertTrue(phone.count(PictureViewerTest.GREY, 0, 0, 176, 188) > 166 * 40);
        assertEquals(0, phone.count(PictureViewerTest.GREY, 0, 0, 5, 188));
        // The close box: 10 x 10 black with a white plus, at the top right of the frame.
        int x = link.getClass().getField("x").getInt(link) - 3 + 166 - 9;
        int y = link.getClass().getField("y").getInt(link) - 3;
        assertEquals(0, phone.pixel(x + 1, y + 1));
        assertEquals(0xFFFFFF, phone.pixel(x + 5, y + 5));
        phone.key(Phone.FIRE);
        assertEquals(10, phone.num("state"));
        assertTrue(phone.count(PictureViewerTest.GREY, 0, 0, 176, 220) > 30000);
    }

    @Test
    public void textAfterThePictureOnItsLineIsDrawnOnAPageLaidOutBackwards() throws Exception {
        // The newline after the picture becomes a space, so the text goes on beside it.
        byte[] book = Phone.entry("book0.dat");
        book[Phone.indexOf(book, "\nMira had copied".getBytes(StandardCharsets.UTF_16BE)) + 1] = ' ';
        Phone phone = Phone.start("MIDP-2.0", true, Phone.jarWith("book0.dat", book));
        SearchTest.search(phone, "that map into her own", true, true);
        phone.key(Phone.UP);
        Object link = ((Object[]) phone.get("links"))[phone.num("linkIndex")];
        assertEquals(10, link.getClass().getField("type").getInt(link));
        // "Mira had copied" on the line below the three-line frame.
        int y = link.getClass().getField("y").getInt(link) + 3 * 17;
        assertTrue(phone.count(0, 0, y, 170, 17) > 50);
    }
}
