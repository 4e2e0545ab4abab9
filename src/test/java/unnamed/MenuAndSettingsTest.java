/*
 * Resumes screen 1 in English. The first test runs entries of the left command's menu: a second
 * screen and back, a web request from a tap, the language screen without growing the back stack,
 * and a font setting. The second test changes the font and the language on screen 4 and checks
 * that both apply at once and are saved. They share the phone state, so each test ends back on
 * screen 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The options menu of the left command; settings shown at once and saved.
public class MenuAndSettingsTest {
    @BeforeClass
    public static void homeInEnglish() throws Exception {
        Phone.resume(1, "en", 0);
    }

    @Test
    public void theMenuOpensOnTheLeftSoftKeyAndItsEntriesRun() {
        Phone.pickFromMenu(0); // _G= Second screen
        Phone.openedScreen(2);
        Phone.key(-7);
        Phone.openedScreen(1);
        Phone.key(-6); // a tap on the lowest entry in view: _W= web site
        // Taps 5 pixels above the footer, where the lowest menu entry in view lies.
        Phone.tap(5, GameCanvas.screenHeight - Phone.page().leftSoftKeyHeight - 5);
        Phone.sleep(200);
        // Phone.requests is read while holding its own lock.
        synchronized (Phone.requests) {
            assertTrue(Phone.requests.contains("http://localhost/"));
        }
        int depth = GameCanvas.backStack.size();
        Phone.pickFromMenu(1); // _H= the language screen, without a way back
        Phone.openedScreen(0);
        // Opening the language screen pushes nothing onto the back stack.
        assertEquals(depth, GameCanvas.backStack.size());
        Phone.tap("English");
        Phone.openedScreen(1);
        // The menu entry sets FONT=1 and then reopens screen 1.
        Phone.pickFromMenu(3); // _N=FONT=1
        Phone.waitFor("the medium font", () -> GameCanvas.fontSize == 1);
        Phone.openedScreen(1);
    }

    @Test
    public void aLanguageAndAFontShowAtOnceAndAreSaved() throws Exception {
        Phone.tap("Settings");
        Phone.openedScreen(4);
        Phone.tap("Small");
        Phone.waitFor("the small font", () -> GameCanvas.fontSize == 0);
        Phone.openedScreen(4);
        // The height of the "Font size" element is kept so the large font can be shown to make it
        // taller.
        int height = Phone.element("Font size").height;
        Phone.tap("Large");
        Phone.openedScreen(4);
        assertEquals(2, GameCanvas.fontSize);
        assertTrue(Phone.element("Font size").height > height);
        Phone.tap("\u010ce\u0161tina");
        Phone.waitFor("Czech", () -> GameCanvas.language.equals("cz"));
        Phone.openedScreen(4);
        // The saved state holds 1, the language cz and font 2.
        assertEquals("[1, cz, 2]", java.util.Arrays.toString(StartTest.saved()));
        Phone.key(-7);
        Phone.openedScreen(1);
        // After back, the Czech-only text shows and the English-only text does not.
        assertNotNull(Phone.element("Jen \u010desky."));
        assertNull(Phone.element("Shown in English only."));
    }
}
