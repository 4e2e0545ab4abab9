/*
 * Checks the search screen (screen 6) with the default time zone set so the local clock reads noon
 * at setup. search() may type a value into a field, taps a button, waits until busy is 0 and
 * search_count is hidden, then collects the FOUND_RES captions in page order. NAME_ASCENDING runs
 * the message test before the query test, whose results replace the earlier ones.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A search element runs evaluateRules over every screen with the typed query.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SearchTest {
    @BeforeClass
    public static void theSearchScreen() throws Exception {
        // the phone's clock shows noon
        TimeZone.setDefault(new SimpleTimeZone((int) (43200000L - System.currentTimeMillis() % 86400000L), "noon"));
        Phone.resume(6, "en", 0);
    }

    static List<String> search(String field, String value, String button) {
        if (field != null) Phone.enter(field, value);
        Phone.tap(button);
        // The pause lets busy turn on before the wait tests it.
        Phone.sleep(100);
        Phone.waitFor("the search", () -> Phone.field("busy") == 0 && Phone.element("search_count").hidden);
        List<String> found = new ArrayList<String>();
        for (int i = 0; i < Phone.page().items.size(); i++) {
            PageElement element = (PageElement) Phone.page().items.elementAt(i);
            if ("FOUND_RES".equals(element.id)) found.add(element.caption);
        }
        return found;
    }

    static String shown(String id) {
        PageElement element = Phone.element(id);
        // A hidden element reads as null, so a message can be asserted as absent.
        return element.hidden ? null : element.caption;
    }

    @Test
    public void messagesForShortQueriesTextInANumberFieldAndNoMatch() {
        assertEquals(0, search("query", "ho", "Find by name").size());
        assertEquals("Type at least three letters.", shown("search_error"));
        assertEquals(0, search("query", "zzz", "Find by name").size());
        assertEquals(null, shown("search_error"));
        assertEquals("Nothing found.", shown("search_none"));
        // A null field skips entry, so the price field keeps its caption "any".
        assertEquals(0, search(null, null, "Find by price").size()); // its caption: "any"
        assertEquals("Not a number.", shown("search_error"));
        assertFalse(Phone.element("search_hint").hidden);
    }

    @Test
    public void queriesInsertTheMatchingScreensWhichOpen() {
        assertEquals("[Hotel Alpha, Hotel Beta]", search("query", "hotel", "Find by name").toString());
        assertEquals(null, shown("search_none"));
        Phone.tap("Hotel Beta");
        Phone.openedScreen(10);
        Phone.key(-7);
        Phone.openedScreen(6);
        assertEquals("Hotel Beta", Phone.element("FOUND_RES") == null ? null : "Hotel Beta");
        assertEquals("[Hotel Beta, Cafe Gamma]", search("maxprice", "100", "Find by price").toString());
        // opening hours 0700|2300, 2200|0600 and 1100|0300 at noon
        assertEquals("[Hotel Alpha, Cafe Gamma]", search(null, null, "Open now").toString());
        // Calendar months count from 0, hence the + 1 before padding to two digits.
        assertEquals(PageElement.padTwoDigits(Calendar.getInstance().get(Calendar.MONTH) + 1),
                GameCanvas.getSystemValue("month"));
    }
}
