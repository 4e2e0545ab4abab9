package unnamed;

import com.selvalix.mobile.AdAppsMIDlet;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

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
    static final List<String> requests = new ArrayList<String>();
    private static final NoUiDisplayComponent display = new NoUiDisplayComponent();
    private static Common emulator;

    static void boot() {
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                synchronized (requests) { requests.add(url); }
                return false;
            }
        };
        emulator = new Common(context);
        emulator.initParams(new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--rms", "memory",
                "com.selvalix.mobile.AdAppsMIDlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
    }

    // starts the MIDlet: the splash shows
    static void start() {
        if (emulator == null) boot();
        emulator.initMIDlet(true);
        waitFor("the splash", () -> GameCanvas.screenWidth > 0);
        sleep(300);
    }

    // starts the MIDlet and skips the splash with a key
    static void open() {
        start();
        skipSplash();
    }

    static void skipSplash() {
        waitFor("the first screen", () -> { key('0'); return page() != null && ready(); });
    }

    static GameCanvas canvas() { return AdAppsMIDlet.mainCanvas; }

    static PageScreen page() { return canvas() == null ? null : canvas().page; }

    // the slide-in is over and the page takes keys
    static boolean ready() {
        sleep(300);
        return page() != null && page().horizontalOffset == 0;
    }

    static void openedScreen(int screen) {
        waitFor("screen " + screen, () -> page() != null && page().pageId == screen && ready());
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(50);
        }
    }

    static void sleep(long millis) {
        try { Thread.sleep(millis); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    static void key(int keyCode) {
        canvas().keyPressed(keyCode);
        sleep(60);
        canvas().keyReleased(keyCode);
        sleep(60);
    }

    static void gameKey(int gameAction) { key(canvas().getKeyCode(gameAction)); }

    static void fire() { gameKey(Canvas.FIRE); }

    static void tap(int x, int y) {
        canvas().pointerPressed(x, y);
        sleep(30);
        canvas().pointerReleased(x, y);
        sleep(100);
    }

    static PageElement element(String caption) {
        for (int i = 0; i < page().items.size(); i++) {
            PageElement element = (PageElement) page().items.elementAt(i);
            if (caption.equals(element.caption) || caption.equals(element.id)) return element;
        }
        return null;
    }

    // focuses the element with this caption by moving the focus with the right key
    static void focus(String caption) {
        PageElement target = element(caption);
        page().focusIndex = -1;
        for (int i = 0; i < page().items.size() && page().getFocusedItem() != target; i++)
            gameKey(Canvas.RIGHT);
        if (page().getFocusedItem() != target) throw new AssertionError("can't focus " + caption);
    }

    // the last frame the host painted
    static BufferedImage frame() {
        canvas().repaint();
        sleep(120);
        return (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
    }

    // a pixel of the last frame, as 0xRRGGBB
    static int pixel(int x, int y) { return frame().getRGB(x, y) & 0xFFFFFF; }

    static int[] row(int y) {
        BufferedImage image = frame();
        return image.getRGB(0, y, image.getWidth(), 1, null, 0, image.getWidth());
    }
}
