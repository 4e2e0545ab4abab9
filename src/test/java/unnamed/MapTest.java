package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// The map of files/map0: select by key and by tap, pan, GOTO and back; without a fix the distance is "-".
public class MapTest {
    @BeforeClass
    public static void theMapWithoutAFix() throws Exception {
        System.setProperty("microedition.location.version", "1.0");
        // Without a fix the distance reads "-" and MYPOS is left out of the menu.
        System.clearProperty("location.fix");
        Phone.resume(8, "en", 0);
    }

    static PageElement map() {
        return (PageElement) Phone.page().items.elementAt(1);
    }

    // taps a point of the map, given in map pixels at its bottom centre
    static void tapMap(int x, int y) {
        PageElement map = map();
        // Map pixels become canvas pixels: add the map position and the page header, take off both
        // scrolls. The tap lands 6 px above the point's bottom, on its icon.
        Phone.tap(map.x + x - map.scrollX, Phone.page().contentTop + map.top + y - 6 - map.scrollY);
    }

    static String label(PageElement element) throws Exception {
        // A frame is painted first, so the label read below matches the current state.
        Phone.frame();
        // distanceLabel is private, so it is read by reflection.
        Field label = PageElement.class.getDeclaredField("distanceLabel");
        label.setAccessible(true);
        return (String) label.get(element);
    }

    @Test
    public void aTappedPointShowsItsTitleOpensItsScreenAndBackReturnsToIt() throws Exception {
        Phone.gameKey(javax.microedition.lcdui.Canvas.DOWN); // the cross starts on Cafe Gamma
        assertEquals(2, GameCanvas.selectedPoi[0]);
        assertEquals("Cafe Gamma", Phone.element("map_title").caption);
        assertFalse(Phone.element("map_title").hidden);

        int scrollX = map().scrollX;
        Phone.canvas().pointerPressed(100, 100);
        Phone.canvas().pointerDragged(60, 80); // drag pans the map
        Phone.canvas().pointerReleased(60, 80);
        // Dragging 40 px left moves scrollX 40 to the right: the map follows the finger.
        assertEquals(scrollX + 40, map().scrollX);
        tapMap(300, 200);
        assertEquals("Hotel Beta", Phone.element("map_title").caption);

        Phone.pickFromMenu(0); // GOTO
        Phone.openedScreen(10);
        Phone.key(-7);
        Phone.openedScreen(8);
        Phone.frame();
        assertEquals(1, GameCanvas.selectedPoi[0]);
        assertEquals("Hotel Beta", Phone.element("map_title").caption);
        // Back returns with the selected point centred: 300 minus half the map width.
        assertEquals(300 - (map().width >> 1), map().scrollX);

        Phone.canvas().pointerPressed(10, 25);
        Phone.canvas().pointerDragged(150, 160);
        Phone.canvas().pointerReleased(150, 160);
        tapMap(100, 50);
        assertEquals("Hotel Alpha", Phone.element("map_title").caption);
        Phone.pickFromMenu(0);
        Phone.openedScreen(9);
        assertEquals("-", label(Phone.element("Distance: n.nnkm")));
        assertNotNull(Phone.element("Walk there"));

        Phone.key(-7);
        Phone.openedScreen(8);
        // Set directly so the menu offers ZOOMIN and it sits at entry 2.
        GameCanvas.hasSymbianStream = true; // the menu shows ZOOMIN
        Phone.pickFromMenu(2); // Zoom in: MYPOS is not shown without a fix
        Phone.waitFor("200%", () -> GameCanvas.zoomPercent[0] == 200);
        Phone.frame();
        Image image = GameCanvas.images[GameCanvas.imageIds[2]];
        // At 200% the map image is 800x600, twice 400x300.
        assertEquals("800x600", image.getWidth() + "x" + image.getHeight());
    }
}
