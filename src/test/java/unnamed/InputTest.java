/*
 * Resumes screen 5 in English. Each step opens a field's form, reads or changes its first item,
 * confirms with Phone.ok, and then reads the caption of the element at a fixed index. The first
 * test round-trips a text and a date; the second checks a numeric field that opens empty and a
 * date without a value.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selvalix.mobile.AdAppsMIDlet;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

// An input element opens a form as its params say; OK puts the value back on the screen.
public class InputTest {
    @BeforeClass
    public static void theFormScreen() throws Exception {
        Phone.resume(5, "en", 0);
    }

    @Test
    public void aTextAndADateComeBackOntoTheScreen() {
        Form form = Phone.form("Jan");
        assertEquals("Name", form.getTitle());
        TextField name = (TextField) form.get(0);
        assertEquals("Jan", name.getString());
        name.setString("Eva");
        Phone.ok(form);
        // Element 1 shows the confirmed text.
        assertEquals("Eva", ((PageElement) Phone.page().items.elementAt(1)).caption);

        form = Phone.form("24.12.2026");
        DateField arrival = (DateField) form.get(0);
        Calendar day = Calendar.getInstance();
        day.setTime(arrival.getDate());
        assertEquals(24, day.get(Calendar.DAY_OF_MONTH));
        // Calendar months start at 0, so MARCH with day 5 of 2027 is written back as "05.03.2027".
        day.set(2027, Calendar.MARCH, 5);
        arrival.setDate(day.getTime());
        Phone.ok(form);
        assertEquals("05.03.2027", ((PageElement) Phone.page().items.elementAt(5)).caption);
    }

    @Test
    public void aNumberFieldOpensEmptyOnTextAndAnEmptyDateIsToday() {
        Form form = Phone.form("your age");
        TextField age = (TextField) form.get(0);
        assertEquals("", age.getString());
        // The mask drops modifier flags, leaving only the input kind.
        assertEquals(TextField.NUMERIC, age.getConstraints() & TextField.CONSTRAINT_MASK);
        Phone.ok(form);

        // Element 6 is opened by focus and fire, and the form is then read from the display once
        // it is current.
        Phone.focus((PageElement) Phone.page().items.elementAt(6));
        Phone.fire();
        Phone.waitFor("the form", () -> Display.getDisplay(AdAppsMIDlet.instance).getCurrent() instanceof Form);
        form = (Form) Display.getDisplay(AdAppsMIDlet.instance).getCurrent();
        // An empty date opens within a minute of the current time.
        long offBy = Math.abs(((DateField) form.get(0)).getDate().getTime() - new Date().getTime());
        assertTrue(offBy < 60000);
        Phone.ok(form);
    }
}
