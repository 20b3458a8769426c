/*
 * Works the reader in the emulator: adds one bookmark with key 2 two pages in and another from the
 * menu, goes back to the start, then checks that the Bookmarks list holds two rows, that the first
 * row gives the percent and forty characters of the text at the first place, and that Open on it
 * returns there.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;

/** Add bookmark (key 2) and Bookmarks (key 3). */
public class BookmarksTest {

    @Test
    public void addedBookmarkIsListedWithPercentAndTitleAndOpens() throws Exception {
        Phone phone = Phone.start();
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        int place = phone.num("position");
        phone.key('2');
        assertEquals("Bookmark", phone.title());
        assertTrue(phone.formText().contains("Bookmark added"));
        phone.command("Close");
        // Closing the confirmation form leaves the page where it was.
        assertEquals(place, phone.num("position"));

        phone.menu("Add bookmark");
        phone.command("Close");
        phone.key(Phone.UP);
        phone.key(Phone.UP);
        // The two UP presses undo the two DOWN presses, so Open below has a real move to make.
        assertEquals(0, phone.num("position"));
        phone.menu("Bookmarks");
        ChoiceGroup list = (ChoiceGroup) phone.item(0);
        assertEquals(2, list.size());
        // The title: whitespace runs folded to one space, leading space dropped, 40 characters.
        String title = StartTest.text(phone, place, 100).replaceAll("\\s+", " ").replaceAll("^ ", "");
        // The percent uses integer division, so place 300 in a text of 1000 characters gives "30%,
        // ".
        assertEquals(place * 100 / phone.num("textLength") + "%, " + title.substring(0, 40), list.getString(0));
        phone.command("Open");
        assertEquals(place, phone.num("position"));
    }
}
