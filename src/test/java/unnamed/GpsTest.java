/*
 * Resumes screen 8 in English with a fix given through system properties and waits until
 * GameCanvas reports GPS. A single test then follows the fix through several steps: the
 * own-position marker, a tap-select without a title element, the distance label of the map title,
 * centring by MYPOS, and the distance on the GOTO screen. Back from there returns to the map,
 * which then shows that the position is known.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

// A fix of the GPS stand-in reaches the own-position marker and the distance texts.
public class GpsTest {
    @BeforeClass
    public static void theMapWithAFix() throws Exception {
        // The JSR-179 property that reports a Location API.
        System.setProperty("microedition.location.version", "1.0");
        System.setProperty("location.fix", "50.0875,14.4213");
        Phone.resume(8, "en", 0);
        Phone.waitFor("the fix", () -> GameCanvas.hasGps);
    }

    @Test
    public void theFixPlacesMyPositionAndGivesTheDistances() throws Exception {
        PageElement map = MapTest.map();
        int marker = 0;
        while (map.content.values[marker] != -2997) marker++;
        // The arguments are the fix's longitude and latitude in millionths of a degree: 14.4213
        // gives 14421300.
        int[] position = GameCanvas.toMapCoords(14421300, 50087500);
        assertEquals(213, position[0]);
        assertEquals(125, position[1]);
        // The marker is stored by its corner: the centre minus half the icon's width, and the
        // point minus the icon's height.
        assertEquals(position[0] - (GameCanvas.poiIcon.getWidth() >> 1), map.content.xs[marker]);
        assertEquals(position[1] - GameCanvas.poiIcon.getHeight(), map.content.ys[marker]);

        // The private field is cleared through reflection and restored afterwards, so the tests
        // that follow still see the title.
        Field titleItem = GameCanvas.class.getDeclaredField("mapTitleItem");
        titleItem.setAccessible(true);
        Object mapTitle = titleItem.get(null);
        titleItem.set(null, null); // a map page without a title element: a tap still selects
        MapTest.tapMap(200, 150);
        assertEquals(2, GameCanvas.selectedPoi[0]);
        titleItem.set(null, mapTitle);

        // The drag pans the map so that Hotel Alpha lies under the tap that follows.
        Phone.canvas().pointerPressed(100, 100);
        Phone.canvas().pointerDragged(140, 140);
        Phone.canvas().pointerReleased(140, 140);
        MapTest.tapMap(100, 50);
        PageElement title = Phone.element("map_title");
        // The caption keeps the title and the distance template, separated by '|'.
        assertEquals("Hotel Alpha|~RPE0E0E0A~n.nnkm", title.caption);
        assertEquals("1.1km", MapTest.label(title)); // about 1.16 km to Hotel Alpha

        Phone.pickFromMenu(2); // MYPOS
        Phone.sleep(100);
        // MYPOS centres the view on the marker's map coordinates.
        assertEquals(213, map.viewX);
        assertEquals(125, map.viewY);

        Phone.pickFromMenu(0); // GOTO Hotel Alpha
        Phone.openedScreen(9);
        assertEquals("1.1km", MapTest.label(Phone.element("Distance: n.nnkm")));
        assertNotNull(Phone.element("Walk there  with the map"));
        // Back returns to screen 8.
        Phone.key(-7);
        Phone.openedScreen(8);
        assertNotNull(Phone.element("Your position is known."));
    }
}
