package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

// Job 1, a later run resumes the saved screen, language and font; job 2, reading a screen.
public class ReadScreenTest {
    @BeforeClass
    public static void resumeTheHomeScreenInEnglish() throws IOException {
        Phone.resume(1, "en", 1);
        assertEquals("en", GameCanvas.language);
        assertEquals(1, GameCanvas.fontSize);
    }

    @Test
    public void elementsFollowTheirConditionsAndTextWraps() {
        assertNull(Phone.element("Jen \u010desky."));
        PageElement english = Phone.element("Shown in English only.");
        assertNotNull(english);
        assertNotNull(Phone.element("Shown on touch phones only."));
        PageElement wrapped = (PageElement) Phone.page().items.elementAt(1);
        assertTrue(wrapped.height > 4 * english.height);
    }

    @Test
    public void theHeaderStaysWhileTheBodyScrollsUnderTheDownKey() {
        Phone.page().scrollY = 0;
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
        assertEquals("scroll", 50, Phone.page().scrollY);
        Phone.canvas().pointerDragged(88, 190);
        assertTrue(Phone.page().scrollY < 0);
        Phone.sleep(300);
        assertTrue(Phone.page().scrollY < 0);
        Phone.canvas().pointerReleased(88, 190);
        Phone.waitFor("the spring-back", () -> Phone.page().scrollY == 0);
    }
}
