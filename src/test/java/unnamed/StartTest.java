/*
 * Checks a first run on a freshly booted emulator with no _sys_data record. It starts the MIDlet,
 * checks the splash colour at the screen centre, skips the splash, and expects the language screen
 * (screen 0). saved() reads the record's short, UTF string and byte in that order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.selvalix.mobile.AdAppsMIDlet;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

// A first run: the splash, then the language screen (fallback), and _sys_data saved.
public class StartTest {
    static String[] saved() throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(AdAppsMIDlet.loadRecord("_sys_data")));
        return new String[] { "" + in.readShort(), in.readUTF(), "" + in.readByte() };
    }

    @Test
    public void firstRunShowsTheSplashThenTheLanguageScreenAndSavesTheState() throws IOException {
        Phone.boot();
        // No record before the start makes this a first run.
        assertNull(AdAppsMIDlet.loadRecord("_sys_data"));
        Phone.start();
        assertEquals(0x1C4E7C, Phone.pixel(88, 110)); // the start image, centred
        Phone.skipSplash();
        Phone.openedScreen(0);
        assertEquals("Language", ((PageElement) Phone.page().items.elementAt(0)).caption);
        assertNotNull(AdAppsMIDlet.loadRecord("_sys_data"));
        // Before any language is picked, the saved language is "NULL".
        assertEquals("NULL", saved()[1]);
    }
}
