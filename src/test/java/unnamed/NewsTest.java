/*
 * Tests the news screen (screen 7), resumed in English. generated() lists the captions of the
 * elements whose id is GEN, in page order, and both tests check them. download() can serve a fixed
 * answer over local HTTP, then taps the download element and waits until the progress element
 * hides and screen 7 is ready again. NAME_ASCENDING makes the category test run before the
 * download test, so it still sees the starting news that a successful download replaces.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The news of files/news valid today; the download from the URL of the download element.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewsTest {
    @BeforeClass
    public static void theNewsScreen() throws Exception {
        // Screen 7, language "en", font 0, written as the saved state before the MIDlet starts.
        Phone.resume(7, "en", 0);
    }

    static List<String> generated() {
        List<String> captions = new ArrayList<String>();
        for (int i = 0; i < Phone.page().items.size(); i++) {
            PageElement element = (PageElement) Phone.page().items.elementAt(i);
            // Only elements with the id GEN count, and their order follows the page's item vector.
            if ("GEN".equals(element.id)) captions.add(element.caption);
        }
        return captions;
    }

    static void download(byte[] answer) throws IOException {
        HttpServer server = null;
        if (answer != null) {
            // A null answer starts no server, so nothing listens on this port; the test uses that
            // for the connection-error case. The backlog of 0 lets the system pick its default.
            server = HttpServer.create(new InetSocketAddress("localhost", 8731), 0);
            server.createContext("/news", exchange -> {
                // The length is sent up front, so closing the body stream completes the response.
                exchange.sendResponseHeaders(200, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            });
            server.start();
        }
        try {
            Phone.tap("Download news");
            // The pause gives the progress element time to show. Without it the wait below could
            // pass at once, because the element is still hidden from before the tap.
            Phone.sleep(300);
            Phone.waitFor("the download", () -> Phone.element("news_dl_progress").hidden);
            Phone.openedScreen(7);
        } finally {
            // Stopping the server in finally frees port 8731 for the next download() even when a
            // wait times out.
            if (server != null) server.stop(0);
        }
    }

    @Test
    public void categoriesOfTodayOpenTheirEntriesAndAnEntryItsDetail() {
        assertEquals("[Events, Sport]", generated().toString());
        assertEquals("Updated 10.12.2026", Phone.element("news_update").caption);
        Phone.tap("Events");
        Phone.openedScreen(7);
        assertEquals("Events", Phone.element("news_title").caption);
        // Entries are matched by their whole caption, which can hold a date and a title joined by
        // "|".
        assertEquals("[10.12.2026|Concert in the park, 11.12.2026, Market, Christmas market on the square.]",
                generated().toString());
        Phone.tap("10.12.2026|Concert in the park");
        Phone.openedScreen(7);
        assertEquals("Concert in the park", Phone.element("news_title").caption);
        Phone.tap("Book by SMS");
        Phone.sleep(200);
        // Phone.requests is filled from the emulator's context under its own lock, so it is read
        // under the same lock.
        synchronized (Phone.requests) {
            assertEquals("[sms:+420123456789?body=CONCERT]", Phone.requests.toString());
        }
        // Key -7 goes back one screen: first to the Events list, then to the category list.
        Phone.key(-7);
        Phone.openedScreen(7);
        assertEquals("Events", Phone.element("news_title").caption);
        Phone.key(-7);
        Phone.openedScreen(7);
        assertEquals("[Events, Sport]", generated().toString());
    }

    @Test
    public void downloadsShowTheirMessagesOrReplaceTheNews() throws IOException {
        // Three failing answers in turn: "EMP" shows the empty message, no server shows the
        // connection error, and "<html>" shows the data error.
        download("EMP".getBytes());
        assertFalse(Phone.element("news_dl_empty").hidden);
        download(null);
        assertFalse(Phone.element("news_dl_err_con").hidden);
        download("<html>".getBytes());
        assertFalse(Phone.element("news_dl_err_dat").hidden);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The answer is "OK", then for each record a two-byte length followed by its UTF-8 bytes,
        // each XORed with 0xAA. record.length() counts chars, which matches the byte count only
        // because these records are ASCII.
        out.writeBytes("OK");
        for (String record : new String[] { "q~01~01~2027", "c~en~city~Downloaded~20000101~20991231" }) {
            out.writeShort(record.length());
            for (byte b : record.getBytes("UTF-8")) out.write(b ^ 0xAA);
        }
        download(bytes.toByteArray());
        // The list may be rebuilt after screen 7 reports ready, so the test polls for the new
        // caption.
        Phone.waitFor("the new news", () -> generated().contains("Downloaded"));
        assertEquals("[Downloaded]", generated().toString());
        assertTrue(Phone.element("news_dl_empty").hidden);
        assertEquals("Updated 01.01.2027", Phone.element("news_update").caption);
    }
}
