/*
 * Boots MicroEmulator headless with a context that records platform requests and copies every
 * repainted frame into lastFrame. Tests drive the running GameCanvas through key, tap and pointer
 * calls, poll with waitFor, and read private canvas state by reflection. boot() must run before
 * initMIDlet. resume() boots, writes _sys_data, then opens, so the MIDlet reads that record when
 * it starts. requests, lastFrame and emulator are static, so everything in one JVM shares a single
 * emulator and MIDlet.
 */
package unnamed;

import com.selvalix.mobile.AdAppsMIDlet;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

// Runs the real MIDlet in MicroEmulator's headless host (as org.microemu.app.Headless does, with
// --usesystemclassloader --rms memory), with a context that records MIDlet.platformRequest.
final class Phone {
    /**
     * Appended to from the emulator's thread inside synchronized(requests); readers must take the
     * same lock.
     */
    static final List<String> requests = new ArrayList<String>();
    private static final NoUiDisplayComponent display = new NoUiDisplayComponent();
    /**
     * Null until boot(); start() boots only when it is null. resume() and StartTest call boot()
     * directly, which replaces it.
     */
    private static Common emulator;
    // the host paints each frame into one image: a copy of the last whole frame
    private static volatile BufferedImage lastFrame;

    static void boot() {
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            // Resources resolve through the current MIDlet's class, so this works only once a
            // MIDlet is current.
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                synchronized (requests) { requests.add(url); }
                // Returning false tells the MIDlet it need not exit for the request; the URL is
                // only recorded.
                return false;
            }
        };
        display.addDisplayRepaintListener(image -> {
            BufferedImage painted = (BufferedImage) ((J2SEMutableImage) image).getImage();
            // copyData(null) makes a new raster, and reusing the painted colour model and alpha
            // flag keeps getRGB on the copy returning the same colours.
            lastFrame = new BufferedImage(painted.getColorModel(), painted.copyData(null),
                    painted.isAlphaPremultiplied(), null);
        });
        emulator = new Common(context);
        // The MIDlet class name comes last, after the options.
        emulator.initParams(new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--rms", "memory",
                "com.selvalix.mobile.AdAppsMIDlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
    }

    // starts the MIDlet: the splash shows
    static void start() {
        if (emulator == null) boot();
        emulator.initMIDlet(true);
        // A positive screenWidth is taken as the sign that the canvas has laid out; the extra 300
        // ms lets the splash paint before any pixel check.
        waitFor("the splash", () -> GameCanvas.screenWidth > 0);
        sleep(300);
    }

    // starts the MIDlet and skips the splash with a key
    static void open() {
        start();
        skipSplash();
    }

    static void skipSplash() {
        // Key '0' is pressed again on each poll, because an early press can land before the splash
        // takes keys. Each round costs about 120 ms of key gaps plus ready()'s 100 ms and
        // waitFor's 50 ms.
        waitFor("the first screen", () -> { key('0'); return page() != null && ready(); });
    }

    // a later run: _sys_data as saveState writes it, then the start
    static void resume(int screen, String language, int font) throws IOException {
        boot();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Fields in order: short screen, UTF language, byte font, a byte 1 and a boolean false;
        // the record must be saved before open() starts the MIDlet.
        out.writeShort(screen);
        out.writeUTF(language);
        out.writeByte(font);
        out.writeByte(1);
        out.writeBoolean(false);
        AdAppsMIDlet.saveRecord("_sys_data", bytes.toByteArray());
        open();
        openedScreen(screen);
    }

    static GameCanvas canvas() { return AdAppsMIDlet.mainCanvas; }

    static PageScreen page() { return canvas() == null ? null : canvas().page; }

    // the slide-in is over and the page takes keys
    static boolean ready() {
        sleep(100);
        // The 100 ms sleep spaces the polls. The page counts as ready only when state is 1,
        // stateTicks has reached 5 and screenReady is true.
        return page() != null && field("state") == 1 && field("stateTicks") >= 5 && field("screenReady") == 1;
    }

    /**
     * Reads a private GameCanvas field of the current canvas. Booleans become 1 or 0, and any
     * other value must be an Integer or the cast throws. An unknown name fails the test through an
     * AssertionError.
     */
    static int field(String name) {
        try {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(canvas());
            return value instanceof Boolean ? (((Boolean) value) ? 1 : 0) : ((Integer) value).intValue();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void openedScreen(int screen) {
        waitFor("screen " + screen, () -> page() != null && page().pageId == screen && ready());
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is 15 s, and the condition is checked before any sleep, so a condition that
        // already holds returns at once.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(50);
        }
    }

    static void sleep(long millis) {
        // Interruption is rethrown unchecked so callers need not declare it.
        try { Thread.sleep(millis); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    static void key(int keyCode) {
        // The 60 ms gaps let the canvas handle the press and the release as separate events.
        canvas().keyPressed(keyCode);
        sleep(60);
        canvas().keyReleased(keyCode);
        sleep(60);
    }

    /**
     * The canvas maps the game action to its device key code, so tests need not hard-code codes.
     */
    static void gameKey(int gameAction) { key(canvas().getKeyCode(gameAction)); }

    static void fire() { gameKey(Canvas.FIRE); }

    // the left soft key opens the menu; the down key picks the entry, fire runs it
    static void pickFromMenu(int entry) {
        key(-6);
        // The loop runs entry + 1 times: entry 0 presses DOWN once, entry 2 three times.
        for (int i = 0; i <= entry; i++) gameKey(Canvas.DOWN);
        fire();
    }

    static void tap(int x, int y) {
        // Press and release at the same point, with 30 ms between them and 100 ms after, for the
        // page to react.
        canvas().pointerPressed(x, y);
        sleep(30);
        canvas().pointerReleased(x, y);
        sleep(100);
    }

    // taps an element, scrolling it into view first
    static void tap(String caption) {
        PageScreen page = page();
        // A caption that matches no element makes indexOf return -1 and the dereference below
        // throw a NullPointerException.
        int index = page.items.indexOf(element(caption));
        PageElement element = element(caption);
        // Static and bottom-aligned elements are tapped at top + 3 as they stand, without
        // scrolling.
        int y = element.top + 3;
        if (!element.isStatic && !element.bottomAligned) {
            page.scrollY = 0;
            // The loop adds the top span of every earlier item, static ones included, to find the
            // element's place in the flow.
            for (int i = 0; i < index; i++) y += ((PageElement) page.items.elementAt(i)).getTopSpan();
            // no further than the page scrolls, or it springs back under the tap
            page.scrollY = Math.max(0, Math.min(y - page.contentTop - 40, page.contentHeight - page.viewportHeight));
            // Example: top 2, earlier spans 100, contentTop 20, contentHeight 300, viewportHeight
            // 150 gives y 102 + 3 = 105 and scrollY max(0, min(45, 150)) = 45. The screen y is
            // then 105 + 20 - 45 - headerHeight.
            y += page.contentTop - page.scrollY - headerHeight(page);
        }
        // Five pixels in from the element's drawn left edge, which includes translateX.
        tap(element.x + element.translateX + 5, y);
    }

    // header elements take no room in the flow
    static int headerHeight(PageScreen page) {
        int height = 0;
        for (int i = 0; i < page.items.size(); i++) {
            PageElement element = (PageElement) page.items.elementAt(i);
            // These spans are subtracted in tap(), because its loop counted them as flow.
            if (element.isStatic) height += element.getTopSpan();
        }
        return height;
    }

    // taps an input element and waits for its form
    static Form form(String caption) {
        tap(caption);
        // The tap must have replaced the canvas with a Form on the MIDlet's display.
        waitFor("the form", () -> Display.getDisplay(AdAppsMIDlet.instance).getCurrent() instanceof Form);
        return (Form) Display.getDisplay(AdAppsMIDlet.instance).getCurrent();
    }

    // the form's OK command
    static void ok(Form form) {
        // The screen is remembered first, so the wait below expects a return to the same page.
        int screen = page().pageId;
        // OK is sent straight to the MIDlet's commandAction with a new Command, not through a key.
        AdAppsMIDlet.instance.commandAction(new Command("OK", Command.OK, 0), form);
        waitFor("the screen", () -> Display.getDisplay(AdAppsMIDlet.instance).getCurrent() == canvas());
        openedScreen(screen);
    }

    static void enter(String caption, String value) {
        Form form = form(caption);
        ((TextField) form.get(0)).setString(value);
        ok(form);
    }

    static PageElement element(String caption) {
        for (int i = 0; i < page().items.size(); i++) {
            PageElement element = (PageElement) page().items.elementAt(i);
            // The first element in item order whose caption or id equals the text wins; null when
            // none does.
            if (caption.equals(element.caption) || caption.equals(element.id)) return element;
        }
        return null;
    }

    // focuses the element with this caption by moving the focus with the right key
    static void focus(String caption) { focus(element(caption)); }

    static void focus(PageElement target) {
        // A focusIndex of -1 clears the focus. RIGHT is then pressed at most once per item, and
        // the test fails if the target never gets the focus.
        page().focusIndex = -1;
        for (int i = 0; i < page().items.size() && page().getFocusedItem() != target; i++)
            gameKey(Canvas.RIGHT);
        if (page().getFocusedItem() != target) throw new AssertionError("can't focus " + target.caption);
    }

    // the last frame the host painted
    static BufferedImage frame() {
        // The repaint and 120 ms give the listener time to copy a new frame. lastFrame stays null
        // until the host has painted once.
        canvas().repaint();
        sleep(120);
        return lastFrame;
    }

    // a pixel of the last frame, as 0xRRGGBB
    static int pixel(int x, int y) { return frame().getRGB(x, y) & 0xFFFFFF; }

    static int[] row(int y) {
        BufferedImage image = frame();
        // One full-width row of ARGB values, alpha included, for comparing rows whole.
        return image.getRGB(0, y, image.getWidth(), 1, null, 0, image.getWidth());
    }
}
