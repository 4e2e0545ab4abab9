/*
 * Resumes the home screen (screen 1) in English with font 1 and checks it. The tests cover
 * conditional elements, wrapping, "$$" captions, image halving, icon-grid layout, a fixed header
 * during key scrolling, and drag scrolling with spring-back. All tests share one running MIDlet in
 * no set order, so the test that opens screen 2 goes back to screen 1, and the scroll tests reset
 * scrollY first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// A later run resumes the saved screen, language and font; reading a screen.
public class ReadScreenTest {
    @BeforeClass
    public static void resumeTheHomeScreenInEnglish() throws IOException {
        Phone.resume(1, "en", 1);
        assertEquals("en", GameCanvas.language);
        assertEquals(1, GameCanvas.fontSize);
    }

    @Test
    public void elementsFollowTheirConditionsAndTextWraps() {
        // The Czech-only element is absent because the language is "en".
        assertNull(Phone.element("Jen \u010desky."));
        PageElement english = Phone.element("Shown in English only.");
        assertNotNull(english);
        assertNotNull(Phone.element("Shown on touch phones only."));
        PageElement wrapped = (PageElement) Phone.page().items.elementAt(1);
        // Item 1 must wrap to more than four times the height of the one-line English element.
        assertTrue(wrapped.height > 4 * english.height);
        GameCanvas.setVariable("en-greeting", "Hello"); // a $$ caption reads the language's variable
        // The element is built directly, with the English element as its predecessor, to read its
        // caption.
        assertEquals("Hello", new PageElement(Phone.page(), null, "$$Greeting", english, null).caption);
    }

    @Test
    public void imagesOfScaleThreeAreHalvedAndIconGridsPlaceEveryIcon() throws Exception {
        Field scales = GameCanvas.class.getDeclaredField("imageScales");
        scales.setAccessible(true);
        ((byte[]) scales.get(null))[1] = 3; // the home image's table entry, to be halved
        GameCanvas.loadImage(1);
        Image image = GameCanvas.images[GameCanvas.imageIds[1]];
        // The image is expected at 24x16 once halved.
        assertEquals("24x16", image.getWidth() + "x" + image.getHeight());

        Phone.tap("Second screen");
        Phone.openedScreen(2);
        PageElement grid = (PageElement) Phone.page().items.elementAt(7);
        assertEquals(11, grid.content.itemCount); // IC|12|28|4: two 12-pixel icons a row, 4 apart
        assertEquals(40, grid.content.xs[9]);
        assertEquals(80, grid.content.ys[10]);
        // Eleven icons at two per row make 6 rows. Each row pitch is 12 + 4 = 16, so ys[10], in
        // row 5, is 80, and the height is 6 * 16 minus the last gap of 4, which is 92.
        assertEquals(6 * 16 - 4, grid.height);
        Phone.key(-7);
        Phone.openedScreen(1);
    }

    @Test
    public void theHeaderStaysWhileTheBodyScrollsUnderTheDownKey() {
        Phone.page().scrollY = 0;
        // The row is sampled at scrollY 0. After two DOWN presses the header pixel keeps its
        // colour while this body row must change.
        int[] body = Phone.row(60);
        Phone.gameKey(Canvas.DOWN);
        Phone.gameKey(Canvas.DOWN);
        assertTrue(Phone.page().scrollY > 0);
        assertEquals(0x1C4E7C, Phone.pixel(4, 4));
        assertFalse(Arrays.equals(body, Phone.row(60)));
    }

    @Test
    public void draggingScrollsAndThePageSpringsBackFromItsTop() {
        Phone.page().scrollY = 0;
        Phone.canvas().pointerPressed(88, 150);
        Phone.canvas().pointerDragged(88, 100);
        // Dragging from y 150 to y 100 scrolls by the 50 pixels moved.
        assertEquals("scroll", 50, Phone.page().scrollY);
        // y 190 is 40 pixels below the press, which pulls past the top and makes scrollY negative.
        // It stays negative while the pointer is held and returns to 0 only after the release.
        Phone.canvas().pointerDragged(88, 190);
        assertTrue(Phone.page().scrollY < 0);
        Phone.sleep(300);
        assertTrue(Phone.page().scrollY < 0);
        Phone.canvas().pointerReleased(88, 190);
        Phone.waitFor("the spring-back", () -> Phone.page().scrollY == 0);
    }
}
