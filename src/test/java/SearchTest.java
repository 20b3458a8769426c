/*
 * Drives search through the Phone harness: search opens the form with key 4, fills it and
 * confirms, and the test checks where the place lands for each kind of search and that a miss or a
 * cancel leaves it unchanged.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** Search (key 4) and find next (key 9). */
public class SearchTest {

    /** Searches for the word from the start or from here, case sensitive or not. */
    static void search(Phone phone, String word, boolean fromStart, boolean caseSensitive) throws Exception {
        phone.key('4');
        phone.type(0, word);
        // Choice group 1 holds two options: index 0 searches from the start, index 1 makes the
        // search case sensitive.
        phone.choose(1, 0, fromStart);
        phone.choose(1, 1, caseSensitive);
        phone.command("OK");
    }

    @Test
    public void fromTheStartOrHereWithCaseFoundNotFoundCancelledAndFindNext() throws Exception {
        Phone phone = Phone.start();
        search(phone, "LANTERN", true, false);
        // "The Lantern Keeper" begins the book, so its first match starts after "The ", at 4.
        assertEquals(4, phone.num("position"));
        phone.key('9');
        int next = phone.num("position");
        assertTrue(next > 4);
        assertEquals("lantern", StartTest.text(phone, next, 7).toLowerCase());

        search(phone, "Lantern", true, true);
        assertEquals(4, phone.num("position"));
        search(phone, "lamp", false, true);
        int here = phone.num("position");
        assertTrue(here > 4);
        assertEquals("lamp", StartTest.text(phone, here, 4));

        search(phone, "LANTERN", true, true);
        assertEquals("Not found", phone.title());
        phone.command("Close");
        assertEquals(here, phone.num("position"));

        // Back while the search runs cancels it.
        phone.key('4');
        phone.type(0, "zebra");
        // Go and Back are sent straight to the display, so Back reaches the search form while the
        // search still runs.
        phone.display().commandAction((Command) phone.get("goCommand"), phone.current());
        phone.display().commandAction((Command) phone.get("backCommand"), (Displayable) phone.get("searchForm"));
        phone.settle();
        assertEquals("Search cancelled", phone.title());
        phone.command("Close");
        assertEquals(here, phone.num("position"));
    }
}
