/*
 * Drives a full-screen MIDP application from a packed definition resource. The constructor opens
 * "/def" and sizes the image cache; loadData must be called next to read the text table, image
 * table, start-screen choices and persisted settings, build the screen offset index from "/map"
 * and start the frame thread. The run loop steps a state machine (waiting for a size, splash,
 * loading, page shown) and advances slide-in frames, key repeat, fling and spring-back scrolling
 * and deferred map zoom, while goTo queues a screen that loadScreen later reads from "/def" or
 * from the page cache. Key and pointer callbacks route input to the popup menu, a map element or
 * the current PageScreen, and handleAction turns negative codes into back, quit, menu and map
 * jumps. Static helpers search every screen definition against rule strings, build news lists and
 * lay out map tracks, points of interest and markers, sharing their state with PageScreen and
 * PageElement through static fields.
 */
package unnamed;

import com.selvalix.mobile.AdAppsMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * First element of type -17 on the current page, looked up again after every loadScreen; while
	 * it is non-null, direction and fire keys go to it instead of moving page focus.
	 */
	private static PageElement cursorItem = null;

	/**
	 * Text table read by loadData; evaluateRules substitutes an entry into a caption when an
	 * element header carries a text index.
	 */
	public static String[] strings = null;

	/**
	 * Binary blocks read by loadData; only the first block is used here, handed to
	 * PageScreen.data.
	 */
	private static byte[][] binaryData = null;

	/**
	 * Ends the run loop, after which the MIDlet is destroyed; set by the -8 action or when a
	 * marker string read by loadData does not match.
	 */
	private static boolean stopped = false;

	/**
	 * Drawn and ticked by paint and run: 3 paints only the background until a size is known, 0 is
	 * the splash, 2 shows the loading image while a screen is queued, 1 shows the page.
	 */
	private int state = 3;

	/**
	 * Frame counter inside the current state: splash ticks in state 0, the two-tick delay in state
	 * 2, and slide-in steps 0 to 4 in state 1.
	 */
	private int stateTicks = 0;

	public static int screenWidth;

	public static int screenHeight;

	/**
	 * Image table entry of the splash picture; -1 makes run skip the splash and go straight to the
	 * start screen.
	 */
	private int startImageIndex = -1;

	private int backgroundColor = 16777215;

	/**
	 * Screen opened after the splash, chosen in loadData from the definition default, the saved
	 * screen and the touch, soft-key and fallback overrides.
	 */
	private int startScreen;

	/**
	 * Number of entries in the "/map" index; also the number of screens scanned by evaluateRules.
	 */
	private int mapCount;

	public PageScreen page = null;

	/**
	 * Screen index pushed onto backStack by goTo before a new screen is queued.
	 */
	private int currentScreen = -1;

	/**
	 * Byte offset of each screen's definition inside "/def", indexed by screen number; loadScreen
	 * and evaluateRules skip this many bytes before parsing.
	 */
	private int[] mapOffsets = null;

	/**
	 * Image cache indexed by image id, sized in the constructor to the count read from "/def" plus
	 * ten extra slots; null slots are loaded lazily by loadImage.
	 */
	public static Image[] images = null;

	/**
	 * Per image table entry, the image id used to index images; the next arrays are parallel to
	 * this one.
	 */
	public static short[] imageIds = null;

	public static short[] imageFlags = null;

	public static short[] imageOffsets = null;

	/**
	 * Width and height the entry is drawn at, overwritten by loadImage when it rescales the image.
	 */
	public static short[] imageDrawWidths = null;

	public static short[] imageDrawHeights = null;

	/**
	 * Per entry scale mode used by loadImage: 1 loads as stored, 2 and 4 double the size, 3 halves
	 * it, 7 applies the map zoom percentage, 9 is never loaded.
	 */
	private static byte[] imageScales = null;

	/**
	 * Per image id, cleared from the cache on every screen load so it is read again; imageFixed is
	 * read from the stream only for releasable ids and marks images dropped and zoom-scaled when a
	 * map zoom changes.
	 */
	private static boolean[] imageReleasable = null;

	public static boolean[] imageFixed = null;

	/**
	 * Off-screen image that paint draws into when useBackBuffer is set, recreated whenever its
	 * size no longer matches the screen.
	 */
	private Image backBuffer = null;

	private boolean useBackBuffer = false;

	/**
	 * Per-Font cache of fontBaseline results, so the pixel scan runs once per font.
	 */
	private static Hashtable fontBaselines = new Hashtable();

	public static boolean loading = false;

	/**
	 * keyHeld is set after the run loop has applied a pressed key once; keyReady is set when the
	 * key is released before that, so the loop still applies one step and then clears the key.
	 */
	private boolean keyHeld = false;

	private boolean keyReady = false;

	/**
	 * When false, the next goTo does not push the current screen onto backStack and resets this
	 * flag to true.
	 */
	public static boolean allowBack = true;

	/**
	 * Key action for the run loop: 1 scrolls down, 2 scrolls up, and values above 100 are a Canvas
	 * direction constant plus 100 sent to cursorItem.moveCursor.
	 */
	private int pendingKey = 0;

	/**
	 * Opened on "/def" in the constructor right after the image count is read; loadData continues
	 * from that position and closes it.
	 */
	private DataInputStream dataStream = null;

	private int pendingScreen = 0;

	/**
	 * Frames still to skip before key handling resumes; while it is above zero the run loop only
	 * counts it down and repaints.
	 */
	private long keyRepeatTimer = 0L;

	/**
	 * Time the splash started; run leaves the splash once 5000 ms have passed.
	 */
	private long lastTick;

	private static int repeatDelay = 2;

	/**
	 * Stack of int arrays, either {screen} or {screen, scrollY, focusIndex}, pushed by goTo and
	 * popped by the back action.
	 */
	public static Vector backStack = new Vector();

	/**
	 * Back stack entry popped by the back action; loadScreen restores its scroll and focus after
	 * the screen loads and then clears it.
	 */
	private int[] pendingState = null;

	public static int fontSize = 0;

	/**
	 * Current language, kept lowercase by setVariable; the value "NULL" means no language was
	 * chosen and changes the start screen in loadData.
	 */
	public static String language = "NULL";

	private static Image loadingImage = null;

	private static Image startIcon = null;

	private static Image shareIcon = null;

	public static Image mapIcon = null;

	public static Image poiIcon = null;

	public static Image gpsIcon = null;

	public static Image hereIcon = null;

	/**
	 * True only when the class probed in the constructor can be loaded; showMenu hides ZOOMIN and
	 * ZOOMOUT without it.
	 */
	public static boolean hasSymbianStream = false;

	/**
	 * Copy of mapDirty taken in loadMap; hides the GOTO menu entry and stops the -46 action from
	 * jumping to the point's screen.
	 */
	private static boolean skipGoto = false;

	/**
	 * Settings persisted to the "_sys_data" record by saveState and read back in loadData, in the
	 * same field order.
	 */
	public static int savedScreen = 0;

	public static String savedLanguage = "NULL";

	public static int savedFont = 0;

	private static int savedFlag = 0;

	/**
	 * Set while evaluateRules scans, so key and pointer callbacks return at once.
	 */
	private static boolean busy = false;

	/**
	 * Page cache keyed by the screen index as a decimal string; loadScreen reuses an entry instead
	 * of parsing "/def", and a "CLEARFIND" param in goTo empties it.
	 */
	public static Hashtable savedPages = new Hashtable();

	public static boolean hasGps = false;

	/**
	 * Scroll added to the page on each frame, positive moving content up; set by pointerReleased
	 * on a quick vertical flick and decayed by run.
	 */
	int flingSpeed = 0;

	private int flingTicks = 0;

	private static boolean locationChecked = false;

	/**
	 * Key codes treated as left and right soft keys; the constructor remaps them per platform
	 * code, and -99999 marks a missing alternate code.
	 */
	private static int leftSoftKey = -6;

	private static int rightSoftKey = -7;

	private static int leftSoftKeyAlt = -99999;

	private static int rightSoftKeyAlt = -99999;

	/**
	 * True only when detectPlatform returns 7; paint then draws the soft-key icons on devices
	 * without pointer events.
	 */
	private static boolean hasSoftKeys = false;

	public static int pressTicks = 0;

	/**
	 * False during the slide-in frames; keys and pointer input on a page are ignored until paint
	 * shows the settled page.
	 */
	private boolean screenReady = false;

	private boolean isRim = false;

	/**
	 * Makes the slide-in come from the other side; set by the back action and cleared by every
	 * handleAction call.
	 */
	private static boolean slidingBack = false;

	/**
	 * Drag anchors: startX/startY move with each handled drag step, lastX/lastY stay at the press
	 * point, and lastX -9999 disables the swipe check until the next press.
	 */
	private int startX = 0;

	private int startY = 0;

	private int lastX = 0;

	private int lastY = 0;

	/**
	 * Stays true while the pointer has not moved more than 15 pixels from the press, so the
	 * release counts as a tap.
	 */
	private boolean tapPending = false;

	public boolean stopFling = false;

	private boolean pointerDown = false;

	/**
	 * Press time and point used on release to decide between a tap and a fling.
	 */
	private long pressTime = 0L;

	private int pressDownX = 0;

	private int pressDownY = 0;

	public boolean draggedMap = false;

	/**
	 * True when the press landed on a type -17 element; drags then pan that element instead of
	 * scrolling the page.
	 */
	private boolean pressedItem = false;

	public boolean hidden = false;

	public static Hashtable variables = new Hashtable();

	private static Calendar calendar = Calendar.getInstance();

	/**
	 * News view selectors, -1 meaning none: newsIndex picks a category record, newsFilter a single
	 * item record; the back action clears newsFilter first, then newsIndex.
	 */
	public static int newsIndex = -1;

	public static int newsFilter = -1;

	/**
	 * Two calibration points for toMapCoords: input values pixX0/pixX1 map linearly to output
	 * values geoX0/geoX1, and likewise for Y.
	 */
	private static int geoX0 = 0;

	private static int geoY0 = 0;

	private static int geoX1 = 0;

	private static int geoY1 = 0;

	private static int pixX0 = 0;

	private static int pixY0 = 0;

	private static int pixX1 = 0;

	private static int pixY1 = 0;

	/**
	 * Map element loaded by loadMap; cleared by unloadMap and checked before zooms and menu map
	 * actions.
	 */
	public static PageElement currentMap = null;

	/**
	 * Index of the position marker in the map content arrays, used by setGpsPosition to move it.
	 */
	private static int myPosIndex = -1;

	/**
	 * Index of the selected-point marker in the map content arrays, rewritten by selectPoi.
	 */
	private static int poiEnd = -1;

	private static boolean hasMyPos = false;

	private static boolean hasInput = false;

	/**
	 * Half width and height of the point icon; markers are shifted by these so the icon's bottom
	 * centre sits on the point.
	 */
	public static int iconHalfWidth;

	public static int iconHeight;

	/**
	 * Per map slot input point (ten slots); -9998 means no input, and values at or below -9000 are
	 * treated as unset by the menu.
	 */
	public static int[] inputX = new int[10];

	public static int[] inputY = new int[10];

	public static int[] inputPoi = new int[10];

	public static boolean[] inputSet = new boolean[10];

	public static boolean[] inputLocked = new boolean[10];

	public static boolean[] inputDone = new boolean[10];

	/**
	 * Per map slot arrays: track set shown, allowed point types (null allows all), target screen
	 * of the selected point, and selected point index (-1 none).
	 */
	public static int[] mapIndex = new int[10];

	public static String[][] poiTypes = new String[10][];

	private static int[] poiIndexes = null;

	public static int poiCount = 0;

	public static int[] poiScreens = new int[10];

	public static int[] selectedPoi = new int[10];

	/**
	 * Per point arrays for the loaded map, allocated with room for 100 points; poiCount entries
	 * are valid.
	 */
	private static String[] poiLabels = null;

	public static String[] poiNames = null;

	public static int[] poiX = null;

	public static int[] poiY = null;

	/**
	 * Original input coordinates of a point when it was given in relative form, -1 otherwise;
	 * selectPoi shows a distance only when both are set and GPS is known.
	 */
	private static int[] poiLinkX = null;

	private static int[] poiLinkY = null;

	private static int[] poiHalfWidth = null;

	private static int[] poiHeight = null;

	private static int[] poiImageSlot = null;

	private static int[] poiType = null;

	private static int[] poiTarget = null;

	private static PageElement mapTitleItem = null;

	/**
	 * When non-null, loadMap keeps only points whose name field equals it, overriding the slot's
	 * type list.
	 */
	public static String poiFilter = null;

	public static int[] pendingSelectX = new int[10];

	public static int[] pendingSelectY = new int[10];

	/**
	 * True while a zoom is applied; paint then draws the loading image on top of the frame.
	 */
	private static boolean drawingOverlay = false;

	/**
	 * Zoom percentage requested from the menu, -1 when none; the run loop applies it between
	 * frames.
	 */
	public static int pendingZoom = -1;

	private static boolean gpsChecked = false;

	/**
	 * Whether GPS longitude and latitude are swapped, decided once by the presence of "/gps.rev".
	 */
	private static boolean gpsSwapped = false;

	public static int zoomMin = 0;

	public static int zoomMax = 0;

	/**
	 * Zoom percentage per map slot, 100 by default; loadImage and point hit tests scale
	 * coordinates by it.
	 */
	public static int[] zoomPercent = new int[10];

	/**
	 * Raw input coordinates of the current map before conversion, -9998 when no input was
	 * converted.
	 */
	private static int inputOldX = 0;

	private static int inputOldY = 0;

	public static boolean mapDirty = false;

	/**
	 * Scroll offsets and point name saved per map slot when leaving the map through the -46
	 * action.
	 */
	public static int[] savedX = new int[10];

	public static int[] savedY = new int[10];

	public static String[] savedName = new String[10];

	/**
	 * Visible menu entries built by showMenu: labels, action names and whether each can run.
	 */
	private String[] menuLabels = new String[0];

	private String[] menuActions = new String[0];

	private boolean[] menuEnabled = new boolean[0];

	private Font menuFont = Font.getFont(0, 1, 8);

	/**
	 * Vertical padding and full row height; layoutMenu replaces both from the font and pointer
	 * support.
	 */
	private int menuPadding = 5;

	private int menuItemHeight = 5;

	private int menuHeight = 0;

	private int menuY = 0;

	/**
	 * Highlighted row, -1 when none; menuPending is the row tapped, forced as the highlight while
	 * paint runs and then executed by runMenuItem.
	 */
	private int menuSelected = -1;

	private int menuScroll = 0;

	private int menuVisibleCount = 0;

	private boolean menuOpen = false;

	private int menuWidth = 0;

	private int menuDownX = 0;

	private int menuDownY = 0;

	private boolean menuDragged = false;

	private int menuPending = -1;

	/**
	 * True for a screen loaded while pendingReturn was set; hides GOTO and stops the -46 jump on
	 * that screen.
	 */
	public static boolean returning = false;

	public static boolean pendingReturn = false;

	/**
	 * Drops cache slots flagged releasable so the next loadImage reads them again; imageReleasable
	 * must be as long as images.
	 */
	private static void releaseHiddenImages() {
		for (int i = 0; i < images.length; i++) {
			if (imageReleasable[i])
				images[i] = null;
		}
	}

	/**
	 * Drops the zoom-scaled images so the next loadImage rebuilds them at the new zoom.
	 */
	private static void releaseFixedImages() {
		for (int i = 0; i < images.length; i++) {
			if (imageFixed[i])
				images[i] = null;
		}
	}

	/**
	 * Takes an image table entry and returns its image id, loading the image into the cache from
	 * "/i/<id>" and rescaling it by the entry's mode; -1 in gives -1 out, and a failed load prints
	 * a message and leaves the slot null.
	 */
	public static int loadImage(int index) {
		if (index == -1)
			return index;
		if (imageIds == null)
			return -1;
		int imageId = imageIds[index];
		// Entries with a scale mode above 1 are reloaded on every call, so their size always
		// follows the current zoom.
		if (imageScales[index] > 1 && images[imageId] != null)
			images[imageId] = null;
		if (images[imageId] == null) {
			try {
				int scale = 100;
				// Fixed images on a zoomed map switch the entry to mode 7 for good and take the
				// zoom percentage from the map's slot.
				if (imageFixed[imageId] && currentMap != null
						&& zoomPercent[currentMap.slot] != 100) {
					imageScales[index] = (byte) 7;
					scale = zoomPercent[currentMap.slot];
				}
				if (imageScales[index] == 1) {
					images[imageId] = Image.createImage(new StringBuffer()
							.append("/i/").append(imageId).toString());
				} else if (imageScales[index] != 9) {
					Image image = Image.createImage(new StringBuffer()
							.append("/i/").append(imageId).toString());
					int oldWidth = image.getWidth();
					int oldHeight = image.getHeight();
					int drawWidth = 0;
					int drawHeight = 0;
					if (imageScales[index] == 7) {
						// Example: a 50x40 image at 60 percent becomes 30x24, and those sizes are
						// stored as the draw size.
						int newWidth = oldWidth * scale / 100;
						int newHeight = oldHeight * scale / 100;
						image = Banner.scaleImage(image, newWidth, newHeight,
								true);
						images[imageId] = image;
						imageDrawWidths[index] = (short) newWidth;
						imageDrawHeights[index] = (short) newHeight;
					}
					// Mode 2 and mode 4 both double the size; they differ only in the last
					// argument passed to Banner.scaleImage, true for 2 and false for 4.
					if (imageScales[index] == 2 || imageScales[index] == 4) {
						int newWidth = oldWidth * 2;
						int newHeight = oldHeight * 2;
						image = Banner.scaleImage(image, oldWidth * 2,
								oldHeight * 2,
								imageScales[index] == 2);
						images[imageId] = image;
						imageDrawWidths[index] = (short) newWidth;
						imageDrawHeights[index] = (short) newHeight;
					}
					if (imageScales[index] == 3) {
						// Example: a 40x30 image in mode 3 becomes 20x15.
						int halfWidth = oldWidth / 2;
						int halfHeight = oldHeight / 2;
						image = Banner.scaleImage(image, halfWidth,
								halfHeight, true);
						images[imageId] = image;
						imageDrawWidths[index] = (short) halfWidth;
						imageDrawHeights[index] = (short) halfHeight;
					}
				}
			} catch (Exception exception) {
				System.out.println(new StringBuffer().append("Can't load: /i/")
						.append(imageId).toString());
			}
		}
		return imageId;
	}

	// Reads a UTF string whose bytes are XOR-ed with 0xAA.
	public static String readString(DataInputStream dataInputStream) {
		try {
			// A negative length makes the buffer allocation throw, which also returns null.
			short length = dataInputStream.readShort();
			byte[] buffer = new byte[length + 2];
			// Rebuilds the two-byte length prefix in front of the decoded bytes so readUTF can
			// parse them from a byte stream.
			buffer[0] = (byte) (length >> 8);
			buffer[1] = (byte) length;
			for (int i = 0; i < length; i++)
				buffer[i + 2] = (byte) (dataInputStream.read() ^ 0xaa);
			dataInputStream = new DataInputStream(
					new ByteArrayInputStream(buffer));
			String result = dataInputStream.readUTF();
			dataInputStream.close();
			return result;
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * Reads three bytes as a little-end byte followed by a big-endian short: bytes 0x05, 0x01,
	 * 0x02 give 0x010200 + 0x05 = 66053.
	 */
	public static int readInt24(DataInputStream dataInputStream)
			throws IOException {
		int low = dataInputStream.readUnsignedByte();
		int high = dataInputStream.readUnsignedShort() << 8;
		return high + low;
	}

	/**
	 * Makes the given screen current, from the page cache or by parsing its definition at
	 * mapOffsets[index] in "/def", then applies any pending back-stack state and looks up the
	 * cursor element; all errors are swallowed, so page can stay null.
	 */
	private void loadScreen(int index) {
		// Turns a pending return into the returning flag for exactly this load.
		returning = false;
		if (pendingReturn) {
			returning = true;
			pendingReturn = false;
		}
		// On pointer devices focus highlighting starts off, and the first direction key only turns
		// it on.
		PageElement.anyHighlight = !hasPointerEvents();
		try {
			releaseHiddenImages();
			loading = false;
			page = null;
			PageScreen cachedPage = (PageScreen) savedPages
					.get(new StringBuffer().append("").append(index).toString());
			if (cachedPage == null) {
				DataInputStream dataInputStream = new DataInputStream(
						AdAppsMIDlet.instance.openResource("/def"));
				dataInputStream.skipBytes(mapOffsets[index]);
				page = new PageScreen(dataInputStream, index);
				page.setSize(screenWidth, screenHeight);
				dataInputStream.close();
			} else {
				page = cachedPage;
				// A cached page is resized, its slide offset reset and every element's content
				// laid out again against it before it is shown.
				page.setSize(screenWidth, screenHeight);
				page.horizontalOffset = 0;
				Enumeration enumeration = page.items.elements();
				while (enumeration.hasMoreElements()) {
					PageElement element = (PageElement) enumeration
							.nextElement();
					element.content.layout(cachedPage);
				}
				page.markDirty();
			}
		} catch (Exception exception) {
		}
		try {
			currentScreen = index;
			state = 1;
			// Entries of length one carry only the screen number; longer entries restore scroll
			// and focus, clamped to the page.
			if (pendingState != null) {
				if (pendingState.length > 1) {
					page.scrollY = pendingState[1];
					page.focusIndex = pendingState[2];
					page.clampScroll();
					page.notifyFocusChange();
				}
				pendingState = null;
			}
		} catch (Exception exception) {
		}
		cursorItem = findCursorItem();
	}

	/**
	 * Reads the rest of "/def" after the image count, picks the start screen, merges saved
	 * settings, builds the screen offset index and starts the frame thread; the thread starts even
	 * when reading fails part way.
	 */
	public final void loadData() {
		if (dataStream == null)
			return;
		try {
			// Counts are signed bytes, so more than 127 strings or blocks cannot be stored.
			int stringCount = dataStream.readByte();
			strings = new String[stringCount];
			for (int i = 0; i < stringCount; i++)
				strings[i] = readString(dataStream);
			int binaryCount = dataStream.readByte();
			binaryData = new byte[binaryCount][];
			for (int i = 0; i < binaryCount; i++) {
				int length = dataStream.readShort();
				binaryData[i] = new byte[length];
				for (int j = 0; j < length; j++) {
					binaryData[i][j] = (byte)dataStream.read();
				}
			}
			PageScreen.data = binaryData[0];
			startImageIndex = dataStream.readShort();
			backgroundColor = dataStream.readInt();
			// One byte of the stream is read and not used here, keeping the following fields
			// aligned.
			dataStream.readByte();
			String marker1 = dataStream.readUTF();
			// A mismatch in either marker string sets stopped, so the frame thread exits on its
			// first check and the MIDlet is destroyed.
			if (!marker1.equals("Athene Platform 5.0")) {
				stopped = true;
			}
			String marker2 = dataStream.readUTF();
			if (!marker2.equals("Copyright (c) 2009 - 2011 Example Studio Ltd.")) {
				stopped = true;
			}
			imageReleasable = new boolean[images.length];
			imageFixed = new boolean[images.length];
			// The last ten cache slots are not described by the stream and stay not releasable.
			for (int i = 0; i < imageReleasable.length - 10; i++) {
				imageReleasable[i] = dataStream.readBoolean();
				if (imageReleasable[i])
					imageFixed[i] = dataStream.readBoolean();
			}
			// Ten table entries beyond those in the stream are allocated and left zero.
			int totalImageCount = dataStream.readShort() + 10;
			imageIds = new short[totalImageCount];
			imageFlags = new short[totalImageCount];
			imageOffsets = new short[totalImageCount];
			imageDrawWidths = new short[totalImageCount];
			imageDrawHeights = new short[totalImageCount];
			imageScales = new byte[totalImageCount];
			for (int i = 0; i < totalImageCount - 10; i++) {
				imageIds[i] = dataStream.readShort();
				imageScales[i] = dataStream.readByte();
				imageDrawWidths[i] = dataStream.readShort();
				imageDrawHeights[i] = dataStream.readShort();
				imageFlags[i] = dataStream.readShort();
				// A negative flag means no offset follows in the stream; the entry then gets flag
				// and offset 0.
				if (imageFlags[i] >= 0)
					imageOffsets[i] = dataStream.readShort();
				else {
					imageFlags[i] = 0;
					imageOffsets[i] = 0;
				}
			}
			releaseHiddenImages();
			loadImage(startImageIndex);
			// The definition's start screen, then optional overrides for touch devices, for runs
			// after the first, and for when no language is saved; -1 disables an override.
			startScreen = dataStream.readShort();
			int touchScreen = dataStream.readShort();
			int softKeyScreen = dataStream.readShort();
			int fallbackScreen = dataStream.readShort();
			// Four shorts that are read and not used here, keeping the stream aligned.
			dataStream.readShort();
			dataStream.readShort();
			dataStream.readShort();
			dataStream.readShort();
			mapCount = dataStream.readShort();
			language = readString(dataStream);
			savedScreen = startScreen;
			savedLanguage = language;
			savedFont = 0;
			savedFlag = 0;
			AdAppsMIDlet.gpsEnabled = false;
			byte[] saved = AdAppsMIDlet.loadRecord("_sys_data");
			// The gps flag is optional at the end of the record; older, shorter records leave it
			// false.
			if (saved != null) {
				DataInputStream saveStream = new DataInputStream(
						new ByteArrayInputStream(saved));
				savedScreen = saveStream.readShort();
				savedLanguage = saveStream.readUTF();
				savedFont = saveStream.readByte();
				savedFlag = saveStream.readByte();
				try {
					AdAppsMIDlet.gpsEnabled = saveStream.readBoolean();
				} catch (Exception exception) {
					AdAppsMIDlet.gpsEnabled = false;
				}
				saveStream.close();
				startScreen = savedScreen;
				language = savedLanguage;
				fontSize = savedFont;
			}
			// Later overrides win: with pointer events, savedFlag 1, touchScreen 2 and
			// softKeyScreen 4, the start screen is 4, and an unset language would override both
			// with the fallback screen.
			if (hasPointerEvents() && touchScreen != -1)
				startScreen = touchScreen;
			if (savedFlag == 1 && softKeyScreen != -1)
				startScreen = softKeyScreen;
			if (savedLanguage.equals("NULL") && fallbackScreen != -1)
				startScreen = fallbackScreen;
			setVariable("LANG", language);
			if (startScreen == softKeyScreen)
				PageScreen.firstLoad = false;
			if (softKeyScreen == -1 && touchScreen == -1
					&& fallbackScreen == -1)
				PageScreen.firstLoad = false;
			dataStream.close();
			// The first run saves savedFlag 1, so later runs use the soft-key override screen.
			if (savedFlag == 0) {
				savedFlag = 1;
				saveState();
			}
			DataInputStream mapStream = new DataInputStream(
					AdAppsMIDlet.instance.openResource("/map"));
			mapOffsets = new int[mapCount];
			// Each index entry gives its screen number before the offset, so entries may come in
			// any order; a number outside mapCount throws and abandons the rest of the index.
			for (int i = 0; i < mapCount; i++) {
				int screenIndex = mapStream.readShort();
				mapOffsets[screenIndex] = mapStream.readInt();
			}
			mapStream.close();
		} catch (Exception exception) {
		}
		new Thread(this).start();
	}

	/**
	 * Writes the settings in the exact field order loadData reads them back; any failure is
	 * ignored.
	 */
	public static void saveState() {
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream saveStream = new DataOutputStream(byteStream);
			saveStream.writeShort(savedScreen);
			saveStream.writeUTF(savedLanguage);
			saveStream.writeByte(savedFont);
			saveStream.writeByte(savedFlag);
			saveStream.writeBoolean(AdAppsMIDlet.gpsEnabled);
			AdAppsMIDlet.saveRecord("_sys_data", byteStream.toByteArray());
			saveStream.close();
			System.out.println(new StringBuffer().append("Saved: ")
					.append(savedScreen).append("/").append(savedFont)
					.append("/").append(savedLanguage).append("/")
					.append(savedFlag).toString());
		} catch (Exception exception) {
		}
	}

	/**
	 * Searches every screen's definition for elements matching ";"-separated rules and inserts a
	 * "FOUND_RES" element per matching screen before each rule's template element. Rule fields
	 * split on "|": body id part, template id, progress id, error id, not-found id, id hidden
	 * while searching, searched field (t caption, e params, s id), then triples of segment index,
	 * operator and value. messageText holds "|"-separated texts for error codes 1 and 2 and the
	 * not-found caption. Each rule needs at least seven fields.
	 */
	public final void evaluateRules(String ruleText, String messageText) {
		busy = true;
		int focus = page.focusIndex;
		int scroll = page.scrollY;
		Hashtable items = new Hashtable();
		Enumeration iterator = page.items.elements();
		Vector markers = new Vector();
		while (iterator.hasMoreElements()) {
			PageElement element = (PageElement) iterator.nextElement();
			// Results of an earlier search are removed first, so a rerun replaces them instead of
			// adding to them.
			if (element.id != null) {
				if (element.id.equals("FOUND_RES")) {
					markers.addElement(element);
					continue;
				}
				// Lookup is by trimmed lowercase id; with duplicate ids the last element wins.
				items.put(element.id.toLowerCase().trim(), element);
			}
		}
		for (int i = 0; i < markers.size(); i++)
			page.items.removeElement(markers.elementAt(i));
		String[] messages = PageScreen.split(messageText, "|");
		String[] rules = PageScreen.split(ruleText, ";");
		int ruleCount = rules.length;
		boolean[] wasHidden = new boolean[ruleCount];
		PageElement[] originalItems = new PageElement[ruleCount];
		String[][] tokens = new String[ruleCount][];
		PageElement[] counterItems = new PageElement[ruleCount];
		String[] counterTitles = new String[ruleCount];
		for (int i = 0; i < rules.length; i++) {
			tokens[i] = PageScreen.split(rules[i], "|");
			for (int j = 0; j < tokens[i].length; j++)
				tokens[i][j] = tokens[i][j].trim().toLowerCase();
			// "$aday" in the body id part is replaced by today's weekday number from
			// getSystemValue.
			tokens[i][0] = PageScreen.replaceAll(tokens[i][0], "$aday",
					getSystemValue("wday"));
			PageElement target = (PageElement) items.get(tokens[i][5]);
			if (target != null) {
				wasHidden[i] = target.hidden;
				target.hidden = true;
				target.relayout();
			}
			target = (PageElement) items.get(tokens[i][3]);
			if (target != null) {
				target.hidden = true;
				target.relayout();
			}
			target = (PageElement) items.get(tokens[i][4]);
			if (target != null) {
				target.hidden = true;
				target.relayout();
			}
			target = (PageElement) items.get(tokens[i][2]);
			if (target != null) {
				target.hidden = false;
				counterItems[i] = target;
				counterTitles[i] = target.caption;
				target.relayout();
			}
			originalItems[i] = (PageElement) items.get(tokens[i][1]);
			// A missing template ends the whole search at once; visibility changes made so far are
			// kept.
			if (originalItems[i] == null) {
				busy = false;
				return;
			}
		}
		// Paints the progress state before the long scan, which runs on the calling thread.
		page.markDirty();
		repaint();
		serviceRepaints();
		int[] errorCodes = new int[ruleCount];
		boolean[] found = new boolean[ruleCount];
		// Starting at 1 refreshes on the first screen and then on every fifth one; with mapCount
		// 20 the counters show 5%, 30%, 55% and 80%.
		int skip = 1;
		for (int screenIndex = 0; screenIndex < mapCount; screenIndex++) {
			// refresh the progress captions every fifth screen
			if (--skip == 0) {
				int percent = 100 * (screenIndex + 1) / mapCount;
				boolean refreshPage = false;
				for (int i = 0; i < ruleCount; i++) {
					if (counterItems[i] != null) {
						counterItems[i].caption = new StringBuffer()
								.append(counterTitles[i]).append(" ")
								.append(percent).append("%").toString();
						counterItems[i].relayout();
						refreshPage = true;
					}
				}
				if (refreshPage) {
					repaint();
					serviceRepaints();
				}
				skip = 5;
			}
			try {
				DataInputStream dataInputStream = new DataInputStream(
						AdAppsMIDlet.instance.openResource("/def"));
				dataInputStream.skipBytes(mapOffsets[screenIndex]);
				// One int before the item count is skipped.
				dataInputStream.readInt();
				int itemCount = dataInputStream.readInt();
				String[] bodyTexts = new String[ruleCount];
				boolean[] conditionsMet = new boolean[ruleCount];
				for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
					String conditions = null;
					String elementCaption = null;
					String elementParams = null;
					String elementId = null;
					byte textIndex = -1;
					// Each flag bit says whether a field follows, and every present field must be
					// read to stay aligned even if unused; flags 0x25 mean a text index byte, an
					// id string and a caption string.
					int flags = dataInputStream.readShort();
					if ((flags & 0x1) == 1)
						textIndex = dataInputStream.readByte();
					if ((flags & 0x2) == 2)
						dataInputStream.readShort();
					if ((flags & 0x4) == 4)
						elementId = readString(dataInputStream);
					if ((flags & 0x8) == 8)
						readString(dataInputStream);
					if ((flags & 0x10) == 16)
						elementParams = readString(dataInputStream);
					if ((flags & 0x20) == 32)
						elementCaption = readString(dataInputStream);
					if ((flags & 0x80) == 128)
						readString(dataInputStream);
					if ((flags & 0x100) == 256)
						conditions = readString(dataInputStream);
					// Elements whose own conditions fail are still read through but never matched.
					boolean matchesFilter = PageElement.matchesConditions(
							conditions, false);
					// A trailing byte and int end each element header.
					dataInputStream.readByte();
					dataInputStream.readInt();
					if (matchesFilter) {
						if (elementCaption == null)
							elementCaption = "";
						if (textIndex != -1)
							elementCaption = PageScreen.replaceAll(elementCaption,
									"\\$", strings[textIndex]);
						for (int i = 0; i < ruleCount; i++) {
							// The body text for a rule is the caption of the last element on this
							// screen whose id contains the rule's first field.
							if (elementId != null
									&& elementId.toLowerCase().trim()
											.indexOf(tokens[i][0]) != -1)
								bodyTexts[i] = elementCaption;
							String searchField = null;
							// An unknown field letter or an absent field skips this rule for this
							// element.
							if (tokens[i][6].equals("t"))
								searchField = elementCaption;
							else if (tokens[i][6].equals("e"))
								searchField = elementParams;
							else if (tokens[i][6].equals("s"))
								searchField = elementId;
							if (searchField == null)
								continue;
							String searchText = searchField.trim()
									.toLowerCase();
							if (searchText.length() != 0) {
								// The searched text is split on "~" and each condition tests one
								// segment; fields beyond full triples are ignored, so ten fields
								// give one condition.
								String[] segments = PageScreen.split(
										searchText, "~");
								boolean allConditionsMet = true;
								int conditionCount = (tokens[i].length - 7) / 3;
								for (int conditionIndex = 0; conditionIndex < conditionCount; conditionIndex++) {
									boolean matched = false;
									int segmentIndex = Integer
											.parseInt(tokens[i][7 + conditionIndex * 3]);
									String operator = tokens[i][8 + conditionIndex * 3];
									String comparisonValue = tokens[i][9 + conditionIndex * 3];
									// A segment index past the last segment leaves the condition
									// unmatched.
									if (segmentIndex < segments.length) {
										// Values starting with "$" are resolved: "$wday" and
										// "$time" come from getSystemValue, and "$t", "$d" and
										// "$e" followed by an id take that element's caption,
										// action or params; an unknown id throws and abandons the
										// rest of this screen.
										if (comparisonValue.charAt(0) == '$') {
											if (comparisonValue.equals("$wday"))
												comparisonValue = getSystemValue("wday");
											else if (comparisonValue
													.equals("$time"))
												comparisonValue = getSystemValue("etime");
											else if (comparisonValue
													.charAt(1) == 't') {
												comparisonValue = ((PageElement) items
														.get(comparisonValue
																.substring(2)))
														.caption
														.trim().toLowerCase();
											} else if (comparisonValue
													.charAt(1) == 'd') {
												comparisonValue = ((PageElement) items
														.get(comparisonValue
																.substring(2)))
														.action
														.trim().toLowerCase();
											} else if (comparisonValue
													.charAt(1) == 'e') {
												comparisonValue = ((PageElement) items
														.get(comparisonValue
																.substring(2)))
														.params
														.trim().toLowerCase();
											}
										}
										try {
											if (operator.equals("c")
													&& comparisonValue.length() < 3) {
												errorCodes[i] = 2;
												break;
											}
											// Operator "t" reads the segment as "start|end" in the
											// hour-minute form of "etime"; a range such as
											// 2200|0600 wraps midnight, so a time of 0130 matches.
											if (operator.equals("t")) {
												String[] range = PageScreen
														.split(
																segments[segmentIndex],
																"|");
												int start = Integer
														.parseInt(range[0]);
												int end = Integer
														.parseInt(range[1]);
												int now = Integer
														.parseInt(getSystemValue("etime"));
												if (start <= end
														&& start <= now
														&& end >= now)
													matched = true;
												if (start > end
														&& (start <= now || end >= now))
													matched = true;
											}
											// "c" and "cn" both match when the segment contains
											// the value.
											if ((operator.equals("c") || operator
													.equals("cn"))
													&& segments[segmentIndex]
															.indexOf(comparisonValue) != -1)
												matched = true;
											if (operator.equals("=")
													&& segments[segmentIndex]
															.equals(comparisonValue))
												matched = true;
											// Numeric operators parse both sides; a parse failure
											// lands in the catch below.
											if (operator.equals("<"))
												if (Integer
														.parseInt(segments[segmentIndex]) < Integer
														.parseInt(comparisonValue))
													matched = true;
											if (operator.equals("<="))
												if (Integer
														.parseInt(segments[segmentIndex]) <= Integer
														.parseInt(comparisonValue))
													matched = true;
											if (operator.equals(">"))
												if (Integer
														.parseInt(segments[segmentIndex]) > Integer
														.parseInt(comparisonValue))
													matched = true;
											if (operator.equals(">="))
												if (Integer
														.parseInt(segments[segmentIndex]) >= Integer
														.parseInt(comparisonValue))
													matched = true;
										} catch (Exception exception) {
											try {
												Integer
														.parseInt(comparisonValue);
											} catch (Exception numberException) {
												errorCodes[i] = 1;
												break;
											}
										}
									}
									// Conditions of one rule must all hold for an element, and any
									// matching element on the screen counts for the screen.
									allConditionsMet &= matched;
									if (!matched)
										break;
								}
								conditionsMet[i] |= allConditionsMet;
							}
						}
					}
				}
				dataInputStream.close();
				// Error codes are never cleared, so once a rule errs later screens yield no
				// results for it.
				for (int i = 0; i < ruleCount; i++) {
					boolean anyConditionsMet = conditionsMet[i]
							&& bodyTexts[i] != null && errorCodes[i] == 0;
					if (anyConditionsMet) {
						// The result copies the template's action, params and data and records the
						// screen index in its type.
						PageElement result = new PageElement(page, "FOUND_RES",
								bodyTexts[i]);
						result.hidden = false;
						result.action = originalItems[i].action;
						result.params = originalItems[i].params;
						result.rightText = originalItems[i].rightText;
						result.extraData = originalItems[i].extraData;
						result.dataOffset = originalItems[i].dataOffset;
						result.load();
						result.type = screenIndex;
						result.relayout();
						iterator = page.items.elements();
						// Counts the elements before the template, so each new result goes just
						// before it and results keep screen order; without the template the result
						// goes at the end.
						int insertIndex = 0;
						while (iterator.hasMoreElements()
								&& iterator.nextElement() != originalItems[i])
							insertIndex++;
						page.items.insertElementAt(result, insertIndex);
						found[i] = true;
						page.markDirty();
					}
				}
			} catch (Exception exception) {
			}
		}
		// Shows the error text (code 1 or 2) or the not-found text, restores the element hidden
		// during the search and hides the progress element with its original caption.
		for (int i = 0; i < ruleCount; i++) {
			PageElement errorItem = (PageElement) items.get(tokens[i][3]);
			PageElement notFoundItem = (PageElement) items.get(tokens[i][4]);
			if (errorCodes[i] > 0) {
				if (errorItem != null) {
					errorItem.caption = messages[errorCodes[i] - 1];
					errorItem.hidden = false;
				}
				if (notFoundItem != null)
					notFoundItem.hidden = true;
			} else {
				if (errorItem != null)
					errorItem.hidden = true;
				if (notFoundItem != null) {
					notFoundItem.caption = messages[2];
					notFoundItem.hidden = found[i];
				}
			}
			if (errorItem != null)
				errorItem.relayout();
			if (notFoundItem != null)
				notFoundItem.relayout();
			PageElement target = (PageElement) items.get(tokens[i][5]);
			if (target != null) {
				target.hidden = wasHidden[i];
				target.relayout();
			}
			target = (PageElement) items.get(tokens[i][2]);
			if (target != null) {
				target.caption = counterTitles[i];
				target.hidden = true;
				target.relayout();
			}
		}
		// Scroll and focus are restored through the page's pending fields once the page lays
		// itself out again.
		page.pendingScrollY = scroll;
		page.pendingFocusIndex = focus;
		page.markDirty();
		page.cacheable = true;
		busy = false;
	}

	/**
	 * Probes the platform, loads the fixed icons from "/ti/", maps soft-key codes, resets the
	 * per-slot map arrays and opens "/def" for loadData, which must be called afterwards.
	 */
	public GameCanvas() {
		System.out.println("Athene 5.2.103, Copyright (c) 2008 - 2011 Example Studio Ltd.");
		String platform = AdAppsMIDlet
				.getSystemProperty("microedition.platform");
		// A platform property starting with this prefix makes paint draw through the back buffer.
		if (platform != null && platform.toLowerCase().startsWith("rim"))
			isRim = true;
		try {
			Class.forName("com.symbian.gcf.NativeInputStream");
			hasSymbianStream = true;
		} catch (Exception exception) {
		}
		try {
			loadingImage = Image.createImage("/ti/w");
			startIcon = Image.createImage("/ti/st");
			shareIcon = Image.createImage("/ti/sh");
			poiIcon = Image.createImage("/ti/ma");
			mapIcon = Image.createImage("/ti/mn");
			gpsIcon = Image.createImage("/ti/gps");
			hereIcon = Image.createImage("/ti/here");
		} catch (Exception exception) {
		}
		try {
			try {
				// Codes 4, 1 and 6 change the soft-key codes, code 7 enables the soft-key icons,
				// and other codes keep -6 and -7.
				int platformId = detectPlatform();
				if (platformId == 4) {
					leftSoftKey = -1;
					rightSoftKey = -4;
				} else if (platformId == 1) {
					leftSoftKey = -21;
					leftSoftKeyAlt = 21;
					rightSoftKey = -22;
					rightSoftKeyAlt = 22;
				} else if (platformId == 6) {
					leftSoftKey = -201;
					rightSoftKey = -202;
				}
				hasSoftKeys = platformId == 7;
			} catch (Exception exception) {
				leftSoftKey = -6;
				rightSoftKey = -7;
			}
			// Sets every map slot to its unset sentinels: -9998 for points, -1 for indexes and 100
			// percent zoom.
			for (int i = 0; i < 10; i++) {
				inputX[i] = -9998;
				inputY[i] = -9998;
				mapIndex[i] = -1;
				poiTypes[i] = null;
				poiScreens[i] = -1;
				selectedPoi[i] = -1;
				savedX[i] = -9998;
				savedY[i] = -9998;
				pendingSelectX[i] = -9998;
				pendingSelectY[i] = -9998;
				savedName[i] = null;
				zoomPercent[i] = 100;
			}
		} catch (Exception exception) {
		}
		try {
			dataStream = new DataInputStream(
					AdAppsMIDlet.instance.openResource("/def"));
			// Reads only the image count from the head of "/def", leaving the stream where
			// loadData continues.
			images = new Image[dataStream.readShort() + 10];
		} catch (Exception exception) {
		}
		try {
			Font.getDefaultFont().stringWidth("Test");
		} catch (Exception exception) {
		}
		// full screen before the first frame: MicroEmulator's window keeps the offset of a
		// frame that switches it on
		setFullScreenMode(true);
	}

	/**
	 * Queues targetScreen: finishes the current map, applies the last activated element's NOBACK
	 * or CLEARFIND param, pushes the current screen with scroll and focus unless back is
	 * disallowed, stops any fling and enters the loading state; run loads the screen two ticks
	 * later.
	 */
	private void goTo(int targetScreen) {
		if (page != null)
			page.finishMap(allowBack);
		if (page != null && page.lastActivated != null
				&& page.lastActivated.params != null) {
			if (page.lastActivated.params.equals("NOBACK"))
				allowBack = false;
			if (page.lastActivated.params.equals("CLEARFIND"))
				savedPages = new Hashtable();
		}
		if (allowBack) {
			int screenIndex = currentScreen;
			int[] stackEntry = { screenIndex };
			if (page != null) {
				stackEntry = new int[] { screenIndex,
						page.scrollY, page.focusIndex };
			}
			backStack.addElement(stackEntry);
		} else
			allowBack = true;
		flingSpeed = 0;
		state = 2;
		stateTicks = 0;
		pendingScreen = targetScreen;
	}

	/**
	 * Dispatches a target code: -49 opens the left command's menu, -46 leaves a map for its
	 * selected point's screen, -105 activates the focused element, -8 quits, -7 goes back, and any
	 * code from 0 up is loaded by goTo.
	 */
	private void handleAction(int targetScreen) {
		// The loop lets -105 feed a -8 or -7 result from the activated element back into the same
		// dispatch.
		while (true) {
			slidingBack = false;
			if (targetScreen == -49) {
				showMenu(page.leftCommand.action);
				break;
			}
			if (targetScreen == -46) {
				if (returning)
					return;
				if (currentMap != null) {
					System.out.println(new StringBuffer()
							.append("SAVING: ")
							.append(currentMap.scrollX).append("x")
							.append(currentMap.scrollY).toString());
					// Saves the map scroll and selected point name for the slot before jumping to
					// the point's target screen.
					savedX[currentMap.slot] = currentMap.scrollX;
					savedY[currentMap.slot] = currentMap.scrollY;
					savedName[currentMap.slot] = poiNames[selectedPoi[currentMap.slot]];
					if (page != null)
						page.mapLoading = true;
					if (!skipGoto)
						handleAction(poiScreens[currentMap.slot]);
				}
				break;
			}
			if (targetScreen == -105) {
				targetScreen = page.activateFocused();
				if (targetScreen != -1) {
					if (targetScreen == -8 || targetScreen == -7)
						continue;
					if (targetScreen == -12) {
						AdAppsMIDlet.instance.showField(page.getFocusedItem());
						return;
					}
					goTo(targetScreen);
				}
				return;
			}
			if (targetScreen == -8)
				stopped = true;
			else if (targetScreen == -7) {
				// At least two entries are needed, so the bottom entry of the stack is never
				// popped.
				if (backStack.size() < 2)
					return;
				if (newsFilter != -1)
					newsFilter = -1;
				else if (newsIndex != -1) {
					newsIndex = -1;
				}
				// The back navigation must not push onto the stack, and it slides in from the
				// opposite side.
				allowBack = false;
				slidingBack = true;
				int target;
				if (backStack.size() == 0)
					target = startScreen;
				else {
					pendingState = (int[]) backStack.elementAt(
							backStack.size() - 1);
					backStack.removeElementAt(backStack.size() - 1);
					target = pendingState[0];
				}
				targetScreen = target;
			}
			break;
		}
		if (targetScreen >= 0)
			goTo(targetScreen);
	}

	/**
	 * Returns a platform code by probing the platform property, then a series of vendor-specific
	 * classes and soft-key names in a fixed order; the first hit decides, and 7 means nothing
	 * matched.
	 */
	private static int detectPlatform() {
		try {
			String platformProperty = System
					.getProperty("microedition.platform");
			if (platformProperty.indexOf("Nokia") != -1)
				return 2;
			if (platformProperty.indexOf("SonyEricsson") != -1)
				return 3;
		} catch (Throwable throwable) {
		}
		try {
			Class.forName("com.samsung.util.Vibration");
			return 5;
		} catch (Throwable throwable) {
		}
		try {
			Class.forName("com.motorola.multimedia.Vibrator");
			return 1;
		} catch (Throwable throwable) {
		}
		try {
			Class.forName("com.motorola.graphics.j3d.Effect3D");
			return 1;
		} catch (Throwable throwable) {
		}
		try {
			Class.forName("com.motorola.multimedia.Lighting");
			return 1;
		} catch (Throwable throwable) {
		}
		try {
			Class.forName("com.motorola.multimedia.FunLight");
			return 1;
		} catch (Throwable throwable) {
		}
		// the next key code is only probed when the previous one is rejected
		try {
			// Asks the main canvas for key names; a name containing "SOFT" marks the platform's
			// soft keys.
			String keyName = AdAppsMIDlet.mainCanvas.getKeyName(-21);
			if (keyName.toUpperCase().indexOf("SOFT") >= 0)
				return 1;
		} catch (Throwable throwable) {
			try {
				String keyName = AdAppsMIDlet.mainCanvas.getKeyName(21);
				if (keyName.toUpperCase().indexOf("SOFT") >= 0)
					return 1;
			} catch (Throwable secondThrowable) {
				try {
					String keyName = AdAppsMIDlet.mainCanvas.getKeyName(-20);
					if (keyName.toUpperCase().indexOf("SOFT") >= 0)
						return 1;
				} catch (Throwable thirdThrowable) {
				}
			}
		}
		try {
			Class.forName("com.siemens.mp.io.File");
			return 4;
		} catch (Throwable throwable) {
		}
		try {
			Class.forName("mmpp.media.MediaPlayer");
			return 6;
		} catch (Throwable throwable) {
		}
		try {
			Class.forName("mmpp.phone.Phone");
			return 6;
		} catch (Throwable throwable) {
		}
		try {
			Class.forName("mmpp.lang.MathFP");
			return 6;
		} catch (Throwable throwable) {
		}
		try {
			Class.forName("mmpp.media.BackLight");
			return 6;
		} catch (Throwable throwable) {
		}
		return 7;
	}

	/**
	 * Routes a key to the open menu, ends the splash, or handles it on the page: cursor element
	 * first, then focus moves, scroll requests, select and the two commands; all exceptions are
	 * swallowed.
	 */
	public final void keyPressed(int keyCode) {
		try {
			if (busy)
				return;
			if (menuOpen) {
				boolean leftPressed = false;
				boolean rightPressed = false;
				// Star and pound act as the left and right soft keys.
				if (keyCode == KEY_STAR)
					leftPressed = true;
				if (keyCode == KEY_POUND)
					rightPressed = true;
				if (keyCode == leftSoftKey || keyCode == leftSoftKeyAlt)
					leftPressed = true;
				if (keyCode == rightSoftKey
						|| keyCode == rightSoftKeyAlt)
					rightPressed = true;
				int action;
				try {
					action = getGameAction(keyCode);
				} catch (Exception exception) {
					action = -1;
				}
				// Selection wraps past either end and the scroll follows it.
				if (action == DOWN || keyCode == KEY_NUM8) {
					menuSelected++;
					if (menuSelected >= menuLabels.length)
						menuSelected = 0;
					clampMenuScroll();
				} else if (action == UP || keyCode == KEY_NUM2) {
					menuSelected--;
					if (menuSelected < 0)
						menuSelected = menuLabels.length - 1;
					clampMenuScroll();
				} else if (action == FIRE || keyCode == KEY_NUM5)
					runMenuItem();
				else if (leftPressed) {
					if (page != null)
						page.flashItem(page.leftCommand);
					menuOpen = false;
				} else if (rightPressed) {
					menuOpen = false;
				}
				return;
			}
			if (state == 0) {
				goTo(startScreen);
				return;
			}
			if (state == 1) {
				if (!screenReady)
					return;
				if (page != null) {
					boolean leftPressed = false;
					boolean rightPressed = false;
					boolean selectPressed = false;
					if (keyCode == KEY_STAR)
						leftPressed = true;
					if (keyCode == KEY_POUND)
						rightPressed = true;
					if (keyCode == leftSoftKey || keyCode == leftSoftKeyAlt)
						leftPressed = true;
					if (keyCode == rightSoftKey
							|| keyCode == rightSoftKeyAlt)
						rightPressed = true;
					// Code -998 is handled as the right soft key.
					if (keyCode == -998) {
						rightPressed = true;
						keyCode = 0;
					}
					if (!leftPressed && !rightPressed) {
						int action;
						try {
							action = getGameAction(keyCode);
						} catch (Exception exception) {
							action = -1;
						}
						boolean scrolled = false;
						// With a cursor element on the page, directions go to it through
						// pendingKey and fire leaves the map through -46; nothing else on the page
						// reacts.
						if (cursorItem != null) {
							if (action == DOWN || keyCode == KEY_NUM8) {
								cursorItem.moveCursor(DOWN, true);
								pendingKey = 106;
							} else if (action == UP || keyCode == KEY_NUM2) {
								cursorItem.moveCursor(UP, true);
								pendingKey = 101;
							} else if (action == LEFT || keyCode == KEY_NUM4) {
								cursorItem.moveCursor(LEFT, true);
								pendingKey = 102;
							} else if (action == RIGHT || keyCode == KEY_NUM6) {
								cursorItem.moveCursor(RIGHT, true);
								pendingKey = 105;
							} else if (action == FIRE || keyCode == KEY_NUM5) {
								handleAction(-46);
							}
							return;
						}
						// When highlighting is off the first key press only turns it on.
						if (!PageElement.anyHighlight) {
							PageElement.anyHighlight = true;
							return;
						}
						// Left and right move focus to the previous and next element instead of
						// scrolling.
						if (action == LEFT || keyCode == KEY_NUM4) {
							if (page != null)
								page.moveFocusUp();
							scrolled = true;
						}
						if (action == RIGHT || keyCode == KEY_NUM6) {
							if (page != null)
								page.moveFocusDown();
							scrolled = true;
						}
						if (!scrolled) {
							// Up and down hand scrolling to the run loop, with the hold flags
							// reset so keyReleased can tell a tap from a hold.
							if (action == DOWN || keyCode == KEY_NUM8) {
								pendingKey = 1;
								keyReady = false;
								keyHeld = false;
							} else if (action == UP || keyCode == KEY_NUM2) {
								pendingKey = 2;
								keyReady = false;
								keyHeld = false;
							} else if (action == FIRE || keyCode == KEY_NUM5)
								selectPressed = true;
						}
					}
					if (leftPressed) {
						int command = page.getLeftCommandTarget();
						if (command != -1) {
							page.flashItem(page.leftCommand);
							handleAction(command);
						}
					}
					if (rightPressed) {
						int command = page.getRightCommandTarget();
						if (command != -1) {
							page.flashItem(page.rightCommand);
							handleAction(command);
						}
					}
					if (selectPressed) {
						int target = page.getSelectTarget();
						handleAction(target);
					}
				}
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * If the run loop already applied the key, scrolling stops now; otherwise keyReady lets the
	 * loop apply one step first, so a short tap still scrolls once.
	 */
	public final void keyReleased(int keyCode) {
		try {
			if (!busy) {
				if (keyHeld) {
					pendingKey = 0;
					keyRepeatTimer = 0L;
					pressTicks = 0;
				} else
					keyReady = true;
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Finds a vertical centring offset for a font by drawing "Tp" into an image, finding the first
	 * and last rows with dark pixels and returning half of (bottom blank rows minus top blank
	 * rows); height 20 with ink on rows 2 to 13 gives (7 - 2) >> 1 = 2.
	 */
	public static int fontBaseline(Font font) {
		Integer cachedBaseline = (Integer) fontBaselines.get(font);
		if (cachedBaseline != null)
			return cachedBaseline.intValue();
		int stringWidth = font.stringWidth("Tp");
		int stringHeight = font.getHeight();
		Image baselineImage = Image.createImage(stringWidth, stringHeight);
		Graphics baselineGraphics = baselineImage.getGraphics();
		// The fill's low byte is 255, so only text pixels pass the dark test below.
		baselineGraphics.setColor(16711935);
		baselineGraphics.setFont(font);
		baselineGraphics.fillRect(0, 0, stringWidth, stringHeight);
		baselineGraphics.setColor(0);
		baselineGraphics.drawString("Tp", 0, 0, 20);
		int[] pixels = new int[stringWidth * stringHeight];
		baselineImage.getRGB(pixels, 0, stringWidth, 0, 0, stringWidth,
				stringHeight);
		int pixelCount = stringWidth * stringHeight - 1;
		int topDarkPixel = -1;
		int bottomDarkPixel = -1;
		// Scans from both ends at once and stops as soon as both the first and last dark pixels
		// are found.
		for (int pixelIndex = 0; pixelIndex <= pixelCount; pixelIndex++) {
			if (topDarkPixel == -1 && (pixels[pixelIndex] & 0xff) < 80)
				topDarkPixel = pixelIndex;
			if (bottomDarkPixel == -1
					&& (pixels[pixelCount - pixelIndex] & 0xff) < 80)
				bottomDarkPixel = pixelCount - pixelIndex;
			if (topDarkPixel != -1 && bottomDarkPixel != -1)
				break;
		}
		int topRow = topDarkPixel / stringWidth;
		int bottomRow = stringHeight - bottomDarkPixel / stringWidth;
		int baseline = (bottomRow - topRow) >> 1;
		// A negative result is replaced by 0.
		if (topRow > bottomRow)
			baseline = 0;
		fontBaselines.put(font, new Integer(baseline));
		return baseline;
	}

	/**
	 * Draws the frame for the current state, the popup menu over it and, when zooming, the loading
	 * image; on back-buffered platforms everything is drawn off screen and copied at the end.
	 */
	public final void paint(Graphics graphics) {
		try {
			setFullScreenMode(true);
			screenWidth = getWidth();
			screenHeight = getHeight();
			Graphics frameGraphics = graphics;
			if (isRim) {
				useBackBuffer = true;
				if (backBuffer == null
						|| backBuffer.getWidth() != screenWidth
						|| backBuffer.getHeight() != screenHeight)
					backBuffer = Image.createImage(screenWidth, screenHeight);
				graphics = backBuffer.getGraphics();
			}
			if (state == 3) {
				graphics.setColor(backgroundColor);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
			}
			if (state == 0) {
				graphics.setColor(backgroundColor);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				if (startImageIndex >= 0
						&& images[imageIds[startImageIndex]] != null)
					graphics.drawImage(images[imageIds[startImageIndex]],
							screenWidth >> 1, screenHeight >> 1, 3);
			}
			if (state == 1 && page != null) {
				PageScreen.listScrollOffset = page.scrollY;
				int transitionStep = stateTicks;
				// Slides the page in over five frames; with a width of 240 the offsets are 144,
				// 72, 36, 12 and 0, negated when going back and 0 on map pages.
				if (transitionStep < 5) {
					screenReady = false;
					PageScreen currentPage = page;
					Graphics transitionGraphics = graphics;
					int step = transitionStep;
					if (currentPage != null) {
						// slide-in offset of the page during the first frames
						int offset = 0;
						if (step == 0)
							offset = screenWidth * 60 / 100;
						if (step == 1)
							offset = screenWidth * 30 / 100;
						if (step == 2)
							offset = screenWidth * 15 / 100;
						if (step == 3)
							offset = screenWidth * 5 / 100;
						if (step == 4)
							offset = 0;
						if (slidingBack)
							offset = -offset;
						if (currentPage.mapMode)
							offset = 0;
						currentPage.horizontalOffset = offset;
						currentPage.needsRepaint = true;
						currentPage.paint(transitionGraphics);
					}
				} else {
					screenReady = true;
					page.paint(graphics);
				}
				// Soft-key icons are drawn only without pointer events, and only on platforms
				// flagged with hasSoftKeys.
				if (!hasPointerEvents() && hasSoftKeys) {
					graphics.setClip(0, 0, screenWidth, screenHeight);
					try {
						if (!page.leftCommand.hidden)
							graphics.drawImage(startIcon, 5, screenHeight, 36);
						if (!page.rightCommand.hidden)
							graphics.drawImage(shareIcon, screenWidth - 5,
									screenHeight, 40);
					} catch (Exception exception) {
					}
				}
			}
			if (state == 2)
				drawLoading(graphics);
			if (menuOpen) {
				layoutMenu();
				// The menu box is as wide as its widest label plus padding and a two-pixel double
				// border on each side.
				int menuRight = menuWidth + menuPadding
						+ 4;
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(16777215);
				graphics.fillRect(0, menuY, menuRight,
						menuHeight);
				graphics.setColor(0);
				graphics.drawRect(0, menuY, menuRight - 1,
						menuHeight - 1);
				graphics.drawRect(1, menuY + 1, menuRight - 3,
						menuHeight - 3);
				graphics.setFont(menuFont);
				graphics.setClip(2, menuY + 2, menuRight - 4,
						menuHeight - 4);
				// A tapped row is shown as highlighted during the tap delay and the highlight is
				// cleared again after drawing.
				if (menuPending >= 0)
					menuSelected = menuPending;
				for (int i = 0; i < menuLabels.length; i++) {
					// Each row is offset by half the padding and moved up by the menu's scroll.
					int itemTop = menuY
							+ (menuPadding >> 1) + i
							* menuItemHeight - menuScroll;
					int separatorY = itemTop + menuItemHeight
							- (menuPadding >> 1);
					if (menuSelected == i) {
						if (menuEnabled[i])
							graphics.setColor(1853052);
						else
							graphics.setColor(11184810);
						graphics.fillRect(0, itemTop
								- (menuPadding >> 1) + 1, menuRight,
								menuItemHeight - 1);
					}
					if (menuEnabled[i]) {
						if (menuSelected == i)
							graphics.setColor(16777215);
						else
							graphics.setColor(0);
					} else if (menuSelected == i)
						graphics.setColor(15658734);
					else
						graphics.setColor(8947848);
					graphics.drawString(
							menuLabels[i],
							menuPadding >> 1, itemTop, 20);
					graphics.setColor(0);
					if (i < menuLabels.length - 1)
						graphics.drawLine(0, separatorY, menuRight,
								separatorY);
				}
				if (menuPending >= 0)
					menuSelected = -1;
			}
			if (useBackBuffer)
				frameGraphics.drawImage(backBuffer, 0, 0, 20);
			// Drawn on the frame graphics, so it appears above the copied back buffer.
			if (drawingOverlay)
				drawLoading(frameGraphics);
		} catch (Exception exception) {
		}
	}

	private static void drawLoading(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawImage(loadingImage, screenWidth >> 1, screenHeight >> 1,
				3);
	}

	public final boolean supportsPointer() {
		return hasPointerEvents();
	}

	/**
	 * Returns the first element of type -17 on the page, or null.
	 */
	private PageElement findCursorItem() {
		if (page == null)
			return null;
		Enumeration enumeration = page.items.elements();
		while (enumeration.hasMoreElements()) {
			PageElement candidate = (PageElement) enumeration.nextElement();
			if (candidate.type == -17)
				return candidate;
		}
		return null;
	}

	/**
	 * Hit-tests type -17 elements in screen coordinates; each element's top is shifted by the
	 * scroll, the banner height and the top spans of all non-static elements before it.
	 */
	private PageElement findItemAt(int x, int y) {
		if (page == null)
			return null;
		Enumeration enumeration = page.items.elements();
		int yOffset = 0;
		while (enumeration.hasMoreElements()) {
			PageElement candidate = (PageElement) enumeration.nextElement();
			if (candidate.type == -17) {
				int itemTop = candidate.top - page.scrollY
						+ page.bannerHeight + yOffset;
				if (x >= candidate.x && x <= candidate.x + candidate.width
						&& y >= itemTop
						&& y <= itemTop + candidate.height)
					return candidate;
			}
			if (!candidate.isStatic)
				yOffset += candidate.getTopSpan();
		}
		return null;
	}

	/**
	 * Records the press for tap, drag and fling detection; a press during a fling only stops it,
	 * and stopFling tells others it was stopped.
	 */
	public final void pointerPressed(int x, int y) {
		try {
			if (busy)
				return;
			if (menuOpen) {
				menuDownX = x;
				menuDownY = y;
				menuDragged = false;
				return;
			}
			pointerDown = true;
			if (state == 0) {
				goTo(startScreen);
				return;
			}
			if (!screenReady)
				return;
			PageElement pressedElement = findItemAt(x, y);
			pressedItem = false;
			if (pressedElement != null)
				pressedItem = true;
			pressTime = System.currentTimeMillis();
			pressDownX = x;
			pressDownY = y;
			startX = x;
			startY = y;
			lastX = x;
			lastY = y;
			tapPending = true;
			stopFling = false;
			if (flingSpeed != 0) {
				flingSpeed = 0;
				stopFling = true;
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Drags scroll an open menu once the pointer moved more than 10 pixels, pan a pressed map
	 * element, or scroll the page vertically; a wide leftward swipe runs the right command.
	 */
	public final void pointerDragged(int x, int y) {
		try {
			if (busy)
				return;
			if (menuOpen) {
				int moveDistance = Math.max(
						Math.abs(menuDownX - x),
						Math.abs(menuDownY - y));
				if (moveDistance > 10)
					menuDragged = true;
				if (menuDragged) {
					menuScroll -= y - menuDownY;
					menuDownY = y;
					if (menuScroll < 0)
						menuScroll = 0;
					// Limits the scroll to the full list height minus the visible box height.
					if (menuScroll >= menuLabels.length
							* menuItemHeight - menuHeight)
						menuScroll = menuLabels.length
								* menuItemHeight
								- menuHeight;
				}
				return;
			}
			if (!screenReady)
				return;
			boolean pointerInsideScreen = true;
			if (page != null) {
				// Moves outside the page's content area are ignored.
				pointerInsideScreen = x > 0
						&& x <= page.clipWidth
						&& y > page.contentTop
						&& y < page.contentTop + page.viewportHeight;
			}
			PageElement pressedElement = null;
			// A drag that began on an element is ignored once the pointer leaves every such
			// element.
			if (pressedItem) {
				pressedElement = findItemAt(x, y);
				pointerInsideScreen = pressedElement != null;
			}
			if (!pointerInsideScreen)
				return;
			int totalMoveX = Math.abs(x - startX);
			int totalMoveY = Math.abs(y - startY);
			int totalMoveDistance = Math.max(totalMoveX, totalMoveY);
			int deltaMoveX = Math.abs(x - lastX);
			int deltaMoveY = Math.abs(y - lastY);
			int deltaMoveDistance = Math.max(deltaMoveX, deltaMoveY);
			if (pressedElement == null) {
				// Only moves of more than one pixel count, and only mostly vertical ones scroll;
				// the anchor moves each time, so every event scrolls by its own distance.
				if (totalMoveDistance > 1) {
					if (totalMoveY > totalMoveX) {
						draggedMap = true;
						if (y - startY > 0) {
							page.scrollY -= Math.abs(y - startY);
							// Pages without chrome clamp the scroll here; pages with chrome may
							// overshoot and the run loop springs them back.
							if (!page.showChrome && page.scrollY < 0)
								page.scrollY = 0;
							page.clampScroll();
						} else {
							page.scrollY += Math.abs(y - startY);
							if (!page.showChrome) {
								if (page.contentHeight > page.viewportHeight) {
									if (page.scrollY
											+ page.viewportHeight > page.contentHeight)
										page.scrollY = page.contentHeight
												- page.viewportHeight;
								} else
									page.scrollY = 0;
							}
							page.clampScroll();
						}
					}
					startX = x;
					startY = y;
				}
				// a wide horizontal swipe to the left triggers the right command
				if (lastX != -9999
						&& deltaMoveDistance > getWidth() / 2
						&& deltaMoveX > deltaMoveY) {
					if (x - lastX > 0)
						return;
					if (page != null) {
						int command = page.getRightCommandTarget();
						handleAction(command);
						lastX = -9999;
					}
				}
				return;
			}
			// More than 15 pixels from the press cancels the tap.
			if (deltaMoveDistance > 15)
				tapPending = false;
			// Pans the element against the drag, so content follows the finger.
			pressedElement.pan(-(x - startX), -(y - startY));
			startX = x;
			startY = y;
		} catch (Exception exception) {
		}
	}

	/**
	 * Ends a press: taps select a menu row, open the point behind a map title, pick a point on a
	 * map or hit a page element; quick vertical releases start a fling.
	 */
	public final void pointerReleased(int x, int y) {
		try {
			if (busy)
				return;
			if (menuOpen) {
				if (!menuDragged) {
					// Taps above the menu or right of it close it; a tap below it on the left half
					// also flashes the left command.
					if (y < menuY)
						menuOpen = false;
					if (x > menuWidth
							+ menuPadding + 4)
						menuOpen = false;
					if (y > menuY + menuHeight
							&& x < screenWidth >> 1) {
						if (page != null)
							page
									.flashItem(page.leftCommand);
						menuOpen = false;
					}
					if (menuOpen) {
						// Converts the tap into a row; with menuY 100, no scroll and rows 50 high,
						// y 180 selects row 1, shown for 250 ms before it runs.
						int clickedIndex = (y - menuY + menuScroll)
								/ menuItemHeight;
						menuSelected = clickedIndex;
						menuPending = clickedIndex;
						clampMenuScroll();
						AdAppsMIDlet.mainCanvas.repaint();
						AdAppsMIDlet.mainCanvas.serviceRepaints();
						try {
							Thread.sleep(250L);
						} catch (Exception exception) {
						}
						AdAppsMIDlet.mainCanvas.repaint();
						AdAppsMIDlet.mainCanvas.serviceRepaints();
						runMenuItem();
						menuSelected = -1;
						menuPending = -1;
					}
				}
				return;
			}
			int tapDistance = Math.max(
					Math.abs(x - pressDownX),
					Math.abs(y - pressDownY));
			// More than 15 pixels between press and release cancels the tap.
			if (tapDistance > 15)
				tapPending = false;
			pointerDown = false;
			if (tapPending) {
				if (pressedItem) {
					if (mapTitleItem != null && !mapTitleItem.hidden
							&& y < mapTitleItem.height) {
						// briefly highlight the title before opening the selection
						PageElement.anyHighlight = true;
						mapTitleItem.scrollX = 0;
						mapTitleItem.scrollY = 0;
						mapTitleItem.hasFill = true;
						mapTitleItem.hasBackground = true;
						mapTitleItem.highlighted = true;
						AdAppsMIDlet.mainCanvas.repaint();
						AdAppsMIDlet.mainCanvas.serviceRepaints();
						try {
							Thread.sleep(250L);
						} catch (Exception exception) {
						}
						PageElement.anyHighlight = false;
						mapTitleItem.hasFill = false;
						mapTitleItem.highlighted = false;
						AdAppsMIDlet.mainCanvas.repaint();
						AdAppsMIDlet.mainCanvas.serviceRepaints();
						handleAction(-46);
						return;
					}
					// Converts the tap into the element's own coordinates, adding its scroll, so
					// selectPoi can compare it with point positions.
					PageElement tappedElement = findItemAt(x, y);
					if (tappedElement != null) {
						Enumeration enumeration = page.items
								.elements();
						int yOffset = 0;
						while (enumeration.hasMoreElements()) {
							PageElement candidate = (PageElement) enumeration
									.nextElement();
							if (candidate == tappedElement)
								break;
							if (!candidate.isStatic)
								yOffset += candidate.getTopSpan();
						}
						int absoluteX = tappedElement.x;
						int absoluteY = tappedElement.top
								+ yOffset - page.scrollY
								+ page.contentTop;
						int localX = x + tappedElement.scrollX
								- absoluteX;
						int localY = y + tappedElement.scrollY
								- absoluteY;
						selectPoi(localX, localY, tappedElement, page);
					}
				} else if (page != null) {
					if (!screenReady)
						return;
					// The page reports -2 and -3 for its right and left commands, -12 for an
					// editable field and -1 for nothing.
					int action = page.handlePointer(x, y);
					if (action == -2) {
						int command = page.getRightCommandTarget();
						handleAction(command);
					} else if (action == -3) {
						int command = page.getLeftCommandTarget();
						handleAction(command);
					} else if (action != -1) {
						if (action == -12)
							AdAppsMIDlet.instance
									.showField(page
											.getFocusedItem());
						else
							handleAction(action);
					}
				}
			}
			if (!pressedItem && !tapPending && page != null) {
				long releaseTime = System.currentTimeMillis();
				// A release within 400 ms that is mostly vertical flings at a sixth of the
				// distance, capped at 50; pressing at y 400 and releasing at y 100 gives 300 / 6 =
				// 50.
				if (releaseTime - pressTime < 400L) {
					int vertical = pressDownY - y;
					int horizontal = Math.abs(pressDownX - x);
					if (Math.abs(vertical) > horizontal << 1) {
						flingSpeed = vertical / 6;
						if (flingSpeed > 50)
							flingSpeed = 50;
						if (flingSpeed < -50)
							flingSpeed = -50;
						if (page != null && !page.showChrome)
							flingSpeed = 0;
					}
				}
			}
			tapPending = false;
		} catch (Exception exception) {
		}
	}

	/**
	 * Selects the point nearest a map position, or the point whose index is localY when localX is
	 * -9977, then moves the selection marker, sets the slot's target screen and fills the map
	 * title.
	 */
	public static void selectPoi(int localX, int localY,
			PageElement element, PageScreen screen) {
		try {
			if (poiCount > 0) {
				int selectedIndex = -1;
				int bestScore = 9999;
				int touchPadding;
				// Points count only within their icon box plus 10 pixels on touch devices,
				// measured from the zoom-scaled icon centre; the score 2dx + 2dy + |dx - dy| ranks
				// them, so dx 4 and dy 6 score 22.
				if (localX != -9977) {
					touchPadding = 0;
					if (AdAppsMIDlet.mainCanvas.hasPointerEvents())
						touchPadding = 10;
					for (int i = 0; i < poiCount; i++) {
						int poiCenterX = poiX[i]
								* zoomPercent[element.slot] / 100;
						int poiBottomY = poiY[i]
								* zoomPercent[element.slot] / 100;
						int dx = Math.abs(localX - poiCenterX);
						int dy = Math.abs(localY
								- (poiBottomY - (iconHeight >> 1)));
						if (dx < poiHalfWidth[i] + touchPadding
								&& dy < (poiHeight[i] >> 1) + touchPadding) {
							int score = (dx << 1) + (dy << 1)
									+ Math.abs(dx - dy);
							if (score < bestScore) {
								bestScore = score;
								selectedIndex = i;
							}
						}
					}
				} else
					selectedIndex = localY;
				// Selecting the point already selected changes nothing.
				if (selectedIndex != -1
						&& selectedIndex != selectedPoi[element.slot]) {
					selectedPoi[element.slot] = selectedIndex;
					// The marker shows the selected point's type image and sits with its bottom
					// centre on the unscaled point.
					element.content.values[poiEnd] = (short) (-2000 - poiIndexes[poiType[selectedIndex]]);
					element.content.xs[poiEnd] = (short) (poiX[selectedIndex] - iconHalfWidth);
					element.content.ys[poiEnd] = (short) (poiY[selectedIndex] - iconHeight);
					element.content.selectedIndex = -1;
					element.content.layout(screen);
					element.content.layout(element.width, element.height);
					poiScreens[element.slot] = poiTarget[selectedIndex];
					if (mapTitleItem != null) {
						boolean hasDistanceLink = hasGps;
						if (poiLinkX[selectedIndex] == -1)
							hasDistanceLink = false;
						if (poiLinkY[selectedIndex] == -1)
							hasDistanceLink = false;
						// With GPS and original coordinates, the title gets a distance placeholder
						// and the target used for distance updates.
						if (hasDistanceLink) {
							mapTitleItem.caption = new StringBuffer()
									.append("^")
									.append(poiLabels[selectedIndex])
									.append("|~RPE0E0E0A~n.nnkm")
									.toString();
							mapTitleItem.lastDistanceTime = 0L;
							mapTitleItem.geoLon = poiLinkX[selectedIndex];
							mapTitleItem.geoLat = poiLinkY[selectedIndex];
						} else
							mapTitleItem.caption = new StringBuffer()
									.append("^")
									.append(poiLabels[selectedIndex])
									.toString();
						if (screenWidth > 300)
							mapTitleItem.heightHint = 44;
						else
							mapTitleItem.heightHint = 20;
						mapTitleItem.verticalAlign = 1;
						mapTitleItem.hidden = false;
						mapTitleItem.gap = 3;
						mapTitleItem.content.xs[1] = 100;
						mapTitleItem.content.selectedIndex = -1;
						mapTitleItem.relayout();
					}
					screen.updateMapLayout();
					screen.needsRepaint = true;
					screen.markDirty();
				}
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Waits, polling every 50 ms, until paint has set a screen size, then runs the state machine,
	 * fling, spring-back, key repeat and zoom on each frame until stopped, and finally destroys
	 * the MIDlet.
	 */
	public final void run() {
		state = 3;
		while (screenWidth == 0) {
			long frameStart = System.currentTimeMillis();
			repaint();
			serviceRepaints();
			int sleepTime = (int) (50L - (System
					.currentTimeMillis() - frameStart));
			if (sleepTime > 0) {
				try {
					Thread.sleep(sleepTime);
				} catch (Exception exception) {
				}
			}
			Thread.yield();
		}
		state = 0;
		while (!stopped) {
			long frameStart = System.currentTimeMillis();
			try {
				try {
					try {
						if (keyRepeatTimer > 0L)
							keyRepeatTimer--;
						else {
							if (state == 0) {
								stateTicks++;
								// On the first splash tick, a missing splash image goes straight
								// to the start screen; otherwise the start time is recorded for
								// the five-second limit.
								if (stateTicks == 1) {
									if (startImageIndex == -1)
										goTo(startScreen);
									else
										lastTick = System
												.currentTimeMillis();
								}
								if (stateTicks > 1
										&& System.currentTimeMillis()
												- lastTick > 5000L)
									goTo(startScreen);
							}
							if (state == 1) {
								// Once per run, after the slide-in and when a language is set,
								// starts a Commander thread on platforms whose property contains
								// the vendor name checked here or that report a location API
								// version.
								if (stateTicks >= 5) {
									try {
										if (!locationChecked
												&& !language.toLowerCase()
														.equals("null")) {
											locationChecked = true;
											String platformProperty = AdAppsMIDlet
													.getSystemProperty("microedition.platform");
											if (platformProperty == null)
												platformProperty = "-- unknown --";
											boolean needsLocationSetup = false;
											if (platformProperty.toLowerCase()
													.indexOf("nokia") != -1)
												needsLocationSetup = true;
											else if (AdAppsMIDlet
													.getSystemProperty("microedition.location.version") != null)
												needsLocationSetup = true;
											if (needsLocationSetup)
												new Thread(new Commander())
														.start();
										}
									} catch (Exception exception) {
									}
								}
								if (page != null
										&& flingSpeed != 0) {
									flingTicks++;
									// Decays the fling every 4 frames while its speed is above 20
									// and every 8 frames below; 50 becomes 27, 15, 10, 7, 5 and so
									// on down to 0.
									int delay = (Math
											.abs(flingSpeed) > 20) ? 4
											: 8;
									if (flingTicks > delay) {
										if (Math.abs(flingSpeed) > 20)
											flingSpeed = flingSpeed * 10 / 18;
										else
											flingSpeed = flingSpeed * 10 / 14;
										flingTicks = 0;
									}
									page.scrollY += flingSpeed;
									page.clampScroll();
								}
								// spring the page back when it was scrolled past its ends
								if (page != null && !pointerDown) {
									if (page.scrollY < 0) {
										int step = -page.scrollY / 3;
										if (step < 8)
											step = 8;
										if (flingSpeed != 0) {
											flingSpeed = flingSpeed * 10 / 22;
										} else {
											page.scrollY += Math.min(
													step,
													Math.abs(page.scrollY));
										}
									}
									int maxScroll = 0;
									if (page.contentHeight > page.viewportHeight)
										maxScroll = page.contentHeight
												- page.viewportHeight;
									if (page.scrollY > maxScroll) {
										int step = (page.scrollY - maxScroll) / 3;
										if (step < 8)
											step = 8;
										if (flingSpeed != 0) {
											flingSpeed = flingSpeed * 10 / 22;
										} else {
											page.scrollY -= Math.min(
													step,
													Math.abs(page.scrollY
															- maxScroll));
										}
									}
								}
								// Counts the slide-in frames up to five, after which paint marks
								// the screen ready.
								if (stateTicks < 5) {
									try {
										Thread.sleep(1L);
									} catch (Exception exception) {
									}
									stateTicks++;
								}
								keyHeld = true;
								// A scroll that moved waits two frames before repeating.
								if (pendingKey == 1 && page.scrollDown())
									keyRepeatTimer = (long)repeatDelay;
								if (pendingKey == 2 && page.scrollUp(-1))
									keyRepeatTimer = (long)repeatDelay;
								// Cursor moves repeat on every frame with no delay.
								if (pendingKey > 100) {
									cursorItem.moveCursor(pendingKey - 100, true);
									keyRepeatTimer = 0L;
								}
								if (keyReady) {
									keyHeld = false;
									keyReady = false;
									pendingKey = 0;
								}
								if (page != null)
									page.tick();
							}
							// Shows the loading image for two ticks before the blocking screen
							// load.
							if (state == 2) {
								if (stateTicks < 2)
									stateTicks++;
								else {
									loadScreen(pendingScreen);
									state = 1;
									stateTicks = 0;
								}
							}
						}
					} catch (SecurityException securityException) {
					}
				} catch (Exception exception) {
				}
			} catch (Exception exception) {
			}
			// The zoom runs even while key repeat is counting down, with the overlay flag set for
			// its duration.
			if (pendingZoom != -1) {
				drawingOverlay = true;
				releaseFixedImages();
				currentMap.applyZoom(pendingZoom, false);
				zoomPercent[currentMap.slot] = pendingZoom;
				pendingZoom = -1;
				drawingOverlay = false;
			}
			repaint();
			serviceRepaints();
			// Each frame gets 50 ms, or 25 ms on pointer devices, and sleeps at least 1 ms.
			int sleepTime = (int) (50L - (System
					.currentTimeMillis() - frameStart));
			if (hasPointerEvents())
				sleepTime = (int) (25L - (System
						.currentTimeMillis() - frameStart));
			if ((sleepTime = Math.max(sleepTime, 1)) > 0) {
				try {
					Thread.sleep(sleepTime);
				} catch (Exception exception) {
				}
			}
			Thread.yield();
		}
		AdAppsMIDlet.instance.notifyDestroyed();
	}

	/**
	 * Forces a full repaint of the page when the canvas is hidden or shown again.
	 */
	public final void hideNotify() {
		if (page != null) {
			page.needsRepaint = true;
			page.markDirty();
		}
	}

	public final void showNotify() {
		if (page != null) {
			page.needsRepaint = true;
			page.markDirty();
		}
	}

	/**
	 * Resizes the page only while this canvas is showing and the page has no pending submit.
	 */
	public final void sizeChanged(int width, int height) {
		try {
			if (Display.getDisplay(AdAppsMIDlet.instance).getCurrent() != this) {
				return;
			}
			screenWidth = width;
			screenHeight = height;
			if (page != null) {
				page.needsRepaint = true;
				if (!page.pendingSubmit) {
					page.setSize(width, height);
					page.recomputeScroll();
					page.markDirty();
					hidden = true;
					page.recomputeScroll();
				}
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Stores a variable under its lowercase name; "font" also sets fontSize, which throws on a
	 * non-number, and "lang" also sets the lowercase language while the table keeps the value as
	 * given.
	 */
	public static void setVariable(String name, String value) {
		String lowerName = name.toLowerCase();
		if (lowerName.equals("font"))
			fontSize = Integer.parseInt(value);
		if (lowerName.equals("lang"))
			language = value.toLowerCase();
		variables.put(lowerName, value);
	}

	/**
	 * Builds date and time values from a fresh Calendar on each call; "etime" gives hour and
	 * minute side by side as used by the rule time ranges, and other names fall back to the
	 * variables table or "NULL".
	 */
	public static String getSystemValue(String name) {
		String key = name.toLowerCase();
		calendar = Calendar.getInstance();
		if (key.equals("stamp"))
			return new StringBuffer()
					.append(PageElement.padTwoDigits(calendar.get(Calendar.HOUR_OF_DAY)))
					.append(PageElement.padTwoDigits(calendar.get(Calendar.MINUTE)))
					.append(PageElement.padTwoDigits(calendar.get(Calendar.SECOND)))
					.toString();
		if (key.equals("etime"))
			return new StringBuffer()
					.append(PageElement.padTwoDigits(calendar.get(Calendar.HOUR_OF_DAY)))
					.append(PageElement.padTwoDigits(calendar.get(Calendar.MINUTE)))
					.toString();
		if (key.equals("edate"))
			return new StringBuffer()
					.append(calendar.get(Calendar.YEAR))
					.append(PageElement
							.padTwoDigits(calendar.get(Calendar.MONTH) + 1))
					.append(PageElement
							.padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH)))
					.toString();
		if (key.equals("day"))
			return PageElement.padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH));
		if (key.equals("month"))
			return PageElement.padTwoDigits(calendar.get(Calendar.MONTH) + 1);
		if (key.equals("year"))
			return PageElement.padTwoDigits(calendar.get(Calendar.YEAR));
		if (key.equals("minute"))
			return PageElement.padTwoDigits(calendar.get(Calendar.MINUTE));
		if (key.equals("second"))
			return PageElement.padTwoDigits(calendar.get(Calendar.SECOND));
		if (key.equals("hour12"))
			return PageElement.padTwoDigits(calendar.get(Calendar.HOUR));
		if (key.equals("houram"))
			return calendar.get(Calendar.AM_PM) == Calendar.AM ? "TRUE" : "FALSE";
		if (key.equals("hour24"))
			return PageElement.padTwoDigits(calendar.get(Calendar.HOUR_OF_DAY));
		if (key.equals("wday")) {
			// Monday is 1, Sunday is 7
			int weekday = calendar.get(Calendar.DAY_OF_WEEK);
			if (weekday == 2)
				return "1";
			if (weekday == 3)
				return "2";
			if (weekday == 4)
				return "3";
			if (weekday == 5)
				return "4";
			if (weekday == 6)
				return "5";
			if (weekday == 7)
				return "6";
			if (weekday == 1)
				return "7";
			return "0";
		}
		String value = (String) variables.get(key);
		if (value == null)
			value = "NULL";
		return value;
	}

	/**
	 * Fills a news page from "~"-separated records in the "_sys_news" record, or the bundled
	 * "files/news" when none is saved: categories active today at top level, the items of the
	 * category chosen by newsIndex, or one item chosen by newsFilter.
	 */
	public static void loadNews(PageScreen screen) {
		Hashtable items = new Hashtable();
		Enumeration iterator = screen.items.elements();
		while (iterator.hasMoreElements()) {
			PageElement element = (PageElement) iterator.nextElement();
			if (element.id != null)
				items.put(element.id.toLowerCase().trim(), element);
		}
		PageElement listCategory = (PageElement) items.get("news_category");
		PageElement listSubTitle = (PageElement) items.get("news_stitle");
		PageElement listItemTitle = (PageElement) items.get("news_ititle");
		PageElement listItemDate = (PageElement) items.get("news_idate");
		PageElement listItemText = (PageElement) items.get("news_itext");
		PageElement listItemButton = (PageElement) items.get("news_ibutton");
		PageElement target = (PageElement) items.get("news_title");
		PageElement titleItem = target;
		// The title element starts with its action text as caption; its params give the category
		// to show.
		target.caption = target.action;
		titleItem.relayout();
		byte[] newsRecord = AdAppsMIDlet.loadRecord("_sys_news");
		if (newsRecord == null)
			newsRecord = AdAppsMIDlet.instance
					.readResource("files/news");
		if (newsRecord == null) {
			target = (PageElement) items.get("news_notfound");
			target.hidden = false;
			target.relayout();
			screen.markDirty();
			return;
		}
		String selectedCategory = titleItem.params;
		// Without a chosen category only items with an empty title field match; otherwise no item
		// matches until the chosen category record sets the title, so items must come after their
		// category record.
		String requestedTitle = newsIndex == -1 ? "" : "---";
		try {
			ByteArrayInputStream newsBuffer = new ByteArrayInputStream(
					newsRecord);
			DataInputStream newsStream = new DataInputStream(newsBuffer);
			int recordIndex = 0;
			// Today as an integer from "edate", compared with the inclusive start and end fields
			// of each record.
			int today = Integer.parseInt(getSystemValue("edate"));
			while (newsStream.available() != 0) {
				String record = readString(newsStream);
				String[] parts = PageScreen.split(record, "~");
				// The "q" record fills the DD, MM and YYYY placeholders of the update element, on
				// the top-level list only.
				if (parts[0].equals("q") && newsIndex == -1
						&& newsFilter == -1) {
					PageElement updateItem = (PageElement) items
							.get("news_update");
					PageElement updateElement = updateItem;
					updateItem.caption = PageScreen
							.replaceAll(updateItem.caption,
									"DD", parts[1]);
					updateElement.caption = PageScreen
							.replaceAll(
									updateElement.caption,
									"MM", parts[2]);
					updateElement.caption = PageScreen
							.replaceAll(
									updateElement.caption,
									"YYYY", parts[3]);
					updateElement.hidden = false;
					updateElement.relayout();
				}
				if (parts[0].equals("c") && parts[1].equals(language)
						&& parts[2].equals(selectedCategory)) {
					String title = parts[3];
					if (recordIndex == newsIndex) {
						requestedTitle = title;
						titleItem.caption = title;
						titleItem.relayout();
					}
					if (newsIndex == -1 && newsFilter == -1) {
						int startDate = Integer.parseInt(parts[4]);
						int endDate = Integer.parseInt(parts[5]);
						if (startDate <= today && endDate >= today) {
							PageElement categoryItem = new PageElement(
									screen, "GEN", title,
									listCategory, listCategory);
							categoryItem.type = -37;
							// The action carries the record's index and the page id; recordIndex
							// counts records of every kind.
							categoryItem.action = new StringBuffer()
									.append(recordIndex)
									.append("|")
									.append(screen.pageId)
									.toString();
						}
					}
				}
				if (parts[0].charAt(0) == 'i' && parts[2].equals(language)
						&& parts[1].equals(selectedCategory)
						&& parts[3].equals(requestedTitle)) {
					if (newsFilter == -1) {
						int startDate = Integer.parseInt(parts[4]);
						int endDate = Integer.parseInt(parts[5]);
						if (startDate <= today && endDate >= today) {
							// An "ii" record adds a subtitle from fields 6 and 7 joined by "|";
							// other item records add date, title and entries.
							if (parts[0].charAt(1) == 'i') {
								String itemTitle = parts[6].trim();
								if (parts[7].trim().length() > 0) {
									if (itemTitle.length() > 0)
										itemTitle = new StringBuffer()
												.append(itemTitle)
												.append("|").toString();
									itemTitle = new StringBuffer()
											.append(itemTitle)
											.append(parts[7]).toString();
								}
								PageElement subTitleItem = new PageElement(
										screen, "GEN", itemTitle,
										listSubTitle, listSubTitle);
								subTitleItem.type = -38;
								subTitleItem.action = new StringBuffer()
										.append(recordIndex)
										.append("|")
										.append(screen.pageId)
										.toString();
							} else {
								if (parts[6].trim().length() > 0)
									new PageElement(screen, "GEN",
											parts[6], listItemDate,
											listItemDate);
								if (parts[7].trim().length() > 0)
									new PageElement(screen, "GEN",
											parts[7], listItemTitle,
											listItemDate);
								addNewsEntries(parts[8], screen,
										listItemText, listItemDate,
										listItemButton);
							}
						}
					} else if (newsFilter == recordIndex) {
						titleItem.caption = parts[7];
						titleItem.relayout();
						if (parts[6].trim().length() > 0)
							new PageElement(screen, "GEN", parts[6],
									listItemDate, listItemDate);
						addNewsEntries(parts[8], screen, listItemText,
								listItemDate, listItemButton);
					}
				}
				recordIndex++;
				if (newsStream.available() <= 0)
					break;
			}
			newsStream.close();
		} catch (Exception exception) {
			target = (PageElement) items.get("news_notfound");
			target.hidden = false;
			target.relayout();
			screen.markDirty();
			return;
		}
		screen.markDirty();
		screen.pendingScrollY = 0;
		screen.pendingFocusIndex = 0;
	}

	/**
	 * Adds elements for "|"-separated entries: plain text, or "#"-separated kinds _WEB (link),
	 * _SMS (number and text), _CALL and _EMAIL (made a mailto link), each a button with an action;
	 * at least one entry must create an element, since the last one created gets the bottom
	 * spacing.
	 */
	private static void addNewsEntries(String entries,
			PageScreen screen, PageElement textItem,
			PageElement dateItem, PageElement buttonItem) {
		PageElement newElement = null;
		String[] entryList = PageScreen.split(entries, "|");
		for (int i = 0; i < entryList.length; i++) {
			String[] parts = PageScreen.split(entryList[i], "#");
			if (parts.length == 1)
				newElement = new PageElement(screen, "GEN",
						entryList[i], textItem, dateItem);
			else {
				System.out.println(new StringBuffer().append("Adding: ")
						.append(parts[0]).toString());
				if (parts[0].equals("_WEB")) {
					newElement = new PageElement(screen, "GEN",
							parts[1], buttonItem, dateItem);
					newElement.type = -11;
					newElement.action = parts[2];
				}
				if (parts[0].equals("_SMS")) {
					newElement = new PageElement(screen, "GEN",
							parts[1], buttonItem, dateItem);
					newElement.type = -10;
					newElement.action = new StringBuffer()
							.append(parts[2]).append("|")
							.append(parts[3]).toString();
				}
				if (parts[0].equals("_CALL")) {
					newElement = new PageElement(screen, "GEN",
							parts[1], buttonItem, dateItem);
					newElement.type = -14;
					newElement.action = parts[2];
				}
				if (parts[0].equals("_EMAIL")) {
					newElement = new PageElement(screen, "GEN",
							parts[1], buttonItem, dateItem);
					newElement.type = -11;
					newElement.action = new StringBuffer()
							.append("mailto:").append(parts[2])
							.toString();
				}
			}
		}
		newElement.bottomOffset = 5;
		newElement.relayout();
	}

	/**
	 * Fetches news from the item's URL on the calling thread while a progress element is shown,
	 * saves the data after the two-byte "OK" prefix to "_sys_news" and reloads the page without a
	 * back entry; error codes 1 (empty), 2 (no response) and 3 to 5 (bad data) show their
	 * elements.
	 */
	public static void downloadNews(PageScreen screen,
			PageElement downloadItem) {
		int focusIndex = screen.focusIndex;
		int scrollY = screen.scrollY;
		boolean refreshRequested = false;
		Hashtable items = new Hashtable();
		Enumeration iterator = screen.items.elements();
		while (iterator.hasMoreElements()) {
			PageElement element = (PageElement) iterator.nextElement();
			if (element.id != null)
				items.put(element.id.toLowerCase().trim(), element);
		}
		PageElement downloadButton = (PageElement) items
				.get("news_dl_button");
		PageElement progressItem = (PageElement) items
				.get("news_dl_progress");
		PageElement connectionError = (PageElement) items
				.get("news_dl_err_con");
		PageElement dataError = (PageElement) items
				.get("news_dl_err_dat");
		PageElement emptyItem = (PageElement) items
				.get("news_dl_empty");
		downloadButton.hidden = true;
		progressItem.hidden = false;
		downloadButton.relayout();
		progressItem.relayout();
		screen.markDirty();
		AdAppsMIDlet.mainCanvas.repaint();
		AdAppsMIDlet.mainCanvas.serviceRepaints();
		int errorCode = 0;
		byte[] response = AdAppsMIDlet.fetchUrl(downloadItem.action);
		System.out.println(new StringBuffer().append("URL: ")
				.append(downloadItem.action).toString());
		// the response starts with "ERR", "EMP" or "OK"
		if (response == null)
			errorCode = 2;
		else if (response.length < 3)
			errorCode = 3;
		else if (response[0] == 69 && response[1] == 82 && response[2] == 82)
			errorCode = 4;
		else if (response[0] == 69 && response[1] == 77 && response[2] == 80)
			errorCode = 1;
		else if (response[0] == 79 && response[1] == 75) {
			byte[] newsData = new byte[response.length - 2];
			System.arraycopy(response, 2, newsData, 0,
					newsData.length);
			AdAppsMIDlet.saveRecord("_sys_news", newsData);
			refreshRequested = true;
		} else
			errorCode = 5;
		if (errorCode > 2) {
			new StringBuffer().append("ERR: ").append(errorCode).append(
					", ").append(new String(response, 0,
					Math.min(2, response.length)));
			dataError.hidden = false;
			dataError.relayout();
		}
		if (errorCode == 1) {
			emptyItem.hidden = false;
			emptyItem.relayout();
		}
		if (errorCode == 2) {
			connectionError.hidden = false;
			connectionError.relayout();
		}
		downloadButton.hidden = false;
		progressItem.hidden = true;
		downloadButton.relayout();
		progressItem.relayout();
		screen.pendingScrollY = scrollY;
		screen.pendingFocusIndex = focusIndex;
		screen.markDirty();
		if (refreshRequested) {
			allowBack = false;
			newsIndex = -1;
			newsFilter = -1;
			AdAppsMIDlet.mainCanvas.goTo(screen.pageId);
		}
	}

	/**
	 * Sets the two calibration points used by toMapCoords.
	 */
	public static void setGeoBounds(int x0, int y0, int pixelX0,
			int pixelY0, int x1, int y1, int pixelX1,
			int pixelY1) {
		geoX0 = x0;
		geoY0 = y0;
		geoX1 = x1;
		geoY1 = y1;
		pixX0 = pixelX0;
		pixY0 = pixelY0;
		pixX1 = pixelX1;
		pixY1 = pixelY1;
	}

	/**
	 * Maps a coordinate linearly through the calibration points with five decimal digits of fixed
	 * point; with pixX 0 to 1000 and geoX 0 to 500, x 300 gives 50000 * 300 / 100000 = 150. A zero
	 * input range returns {-1, -1}, and output range times 100000 must fit in an int.
	 */
	public static int[] toMapCoords(int x, int y) {
		int[] result;
		try {
			int offsetX = x - pixX0;
			int rangeX = pixX1 - pixX0;
			int ratioX = (geoX1 - geoX0) * 100000 / rangeX;
			int mapX = geoX0 + ratioX * offsetX / 100000;
			int offsetY = y - pixY0;
			int rangeY = pixY1 - pixY0;
			int ratioY = (geoY1 - geoY0) * 100000 / rangeY;
			int mapY = geoY0 + ratioY * offsetY / 100000;
			result = new int[] { mapX, mapY };
		} catch (Exception exception) {
			result = new int[] { -1, -1 };
		}
		return result;
	}

	/**
	 * Rebuilds the map element's content: keeps its existing items and appends point markers read
	 * from "files/map<slot>", a hidden selection marker, the position marker and the input marker,
	 * while collecting track lines; earlier point arrays are replaced.
	 */
	public static void loadMap(PageElement mapElement,
			PageScreen screen) {
		if (mapElement.action == null)
			return;
		currentMap = mapElement;
		int maxPoiCount = 100;
		poiLabels = new String[maxPoiCount];
		poiNames = new String[maxPoiCount];
		poiX = new int[maxPoiCount];
		poiY = new int[maxPoiCount];
		poiLinkX = new int[maxPoiCount];
		poiLinkY = new int[maxPoiCount];
		poiHalfWidth = new int[maxPoiCount];
		poiHeight = new int[maxPoiCount];
		poiImageSlot = new int[maxPoiCount];
		poiType = new int[maxPoiCount];
		poiTarget = new int[maxPoiCount];
		poiCount = 0;
		Enumeration iterator = screen.items.elements();
		while (iterator.hasMoreElements()) {
			PageElement candidate = (PageElement) iterator.nextElement();
			if (candidate.id != null
					&& candidate.id.toLowerCase().equals("map_title"))
				mapTitleItem = candidate;
		}
		String[] poiIndexText = PageScreen.split(
				mapElement.action, "|");
		if (mapElement.content == null)
			mapElement.content = new Banner(screen);
		int baseItemCount = mapElement.content.itemCount;
		int extraItemCount = 0;
		int nextEntryIndex = baseItemCount;
		hasMyPos = true;
		hasInput = false;
		if (inputX[mapElement.slot] != -9998)
			hasInput = true;
		if (hasMyPos)
			extraItemCount++;
		if (hasInput)
			extraItemCount++;
		// Room for 100 points plus the selection marker; a 101st point overflows the point arrays
		// and ends reading.
		extraItemCount += 101;
		poiIndexes = new int[poiIndexText.length];
		for (int i = 0; i < poiIndexText.length; i++)
			poiIndexes[i] = Integer.parseInt(poiIndexText[i]);
		short[] itemValues = new short[baseItemCount + extraItemCount];
		byte[] itemKinds = new byte[baseItemCount + extraItemCount];
		byte[] itemStates = new byte[baseItemCount + extraItemCount];
		short[] itemXs = new short[baseItemCount + extraItemCount];
		short[] itemYs = new short[baseItemCount + extraItemCount];
		byte[] itemFlags = new byte[baseItemCount + extraItemCount];
		if (mapElement.content.itemCount > 0) {
			System.arraycopy(mapElement.content.values, 0, itemValues, 0,
					baseItemCount);
			System.arraycopy(mapElement.content.kinds, 0, itemKinds, 0,
					baseItemCount);
			System.arraycopy(mapElement.content.states, 0, itemStates, 0,
					baseItemCount);
			System.arraycopy(mapElement.content.xs, 0, itemXs, 0,
					baseItemCount);
			System.arraycopy(mapElement.content.ys, 0, itemYs, 0,
					baseItemCount);
			System.arraycopy(mapElement.content.flags, 0, itemFlags,
					0, baseItemCount);
		}
		byte[] record = AdAppsMIDlet.instance.readResource(new StringBuffer()
				.append("files/map").append(mapElement.slot)
				.toString());
		if (record != null) {
			try {
				ByteArrayInputStream byteStream = new ByteArrayInputStream(
						record);
				DataInputStream dataInputStream = new DataInputStream(
						byteStream);
				int[] shapeData = null;
				while (dataInputStream.available() != 0) {
					String recordText = readString(dataInputStream);
					String[] fields = PageScreen
							.split(recordText, "|");
					// "t" records are tracks drawn as doubled lines
					if (fields[0].equals("t")) {
						int mapValue = Integer.parseInt(fields[1]);
						if (mapValue == mapIndex[mapElement.slot]) {
							int lineColor = Integer.parseInt(fields[2], 16);
							boolean useRelativeCoordinates = fields[3]
									.equals("y");
							// Each segment is stored twice, one pixel apart across its main
							// direction, as ten ints; (0,0)-(10,2) runs mostly across, so its copy
							// is (0,1)-(10,3).
							int pointCount = (fields.length - 4) / 2;
							int lineCount = pointCount - 1;
							int[] lineData = new int[lineCount * 10];
							for (int i = 0; i < pointCount - 1; i++) {
								int fieldIndex = 4 + (i << 1);
								int x0 = Integer.parseInt(fields[fieldIndex]);
								int y0 = Integer.parseInt(fields[fieldIndex + 1]);
								int x1 = Integer.parseInt(fields[fieldIndex + 2]);
								int y1 = Integer.parseInt(fields[fieldIndex + 3]);
								if (useRelativeCoordinates) {
									int[] startCoords = toMapCoords(x0, y0);
									int[] endCoords = toMapCoords(x1, y1);
									x0 = startCoords[0];
									y0 = startCoords[1];
									x1 = endCoords[0];
									y1 = endCoords[1];
								}
								int dx = 1;
								int dy = 0;
								if (Math.abs(x0 - x1) > Math
										.abs(y0 - y1)) {
									dx = 0;
									dy = 1;
								}
								lineData[i * 10 + 0] = lineColor;
								lineData[i * 10 + 1] = x0;
								lineData[i * 10 + 2] = y0;
								lineData[i * 10 + 3] = x1;
								lineData[i * 10 + 4] = y1;
								lineData[i * 10 + 5] = lineColor;
								lineData[i * 10 + 6] = x0 + dx;
								lineData[i * 10 + 7] = y0 + dy;
								lineData[i * 10 + 8] = x1 + dx;
								lineData[i * 10 + 9] = y1 + dy;
							}
							// Lines from several track records of the same set are joined into one
							// array.
							if (shapeData != null) {
								int[] mergedData = new int[shapeData.length
										+ lineData.length];
								System.arraycopy(shapeData, 0,
										mergedData, 0,
										shapeData.length);
								System.arraycopy(lineData, 0, mergedData,
										shapeData.length,
										lineData.length);
								shapeData = mergedData;
							} else
								shapeData = lineData;
						}
					}
					// "p" records are points of interest
					if (fields[0].equals("p")
							&& fields[1].equals(language)) {
						int typeValue = Integer.parseInt(fields[2]);
						// Points pass when the slot has no type list or lists the type; a name
						// filter replaces that test.
						boolean allowed = poiTypes[mapElement.slot] == null;
						if (!allowed) {
							for (int i = 0; i < poiTypes[mapElement.slot].length; i++) {
								if (poiTypes[mapElement.slot][i]
										.equals(fields[2])) {
									allowed = true;
									break;
								}
							}
						}
						if (poiFilter != null) {
							allowed = false;
							if (poiFilter.equals(fields[3]))
								allowed = true;
						}
						if (allowed) {
							boolean useRelativeCoordinates = fields[4]
									.equals("y");
							int x0 = Integer.parseInt(fields[5]);
							int y0 = Integer.parseInt(fields[6]);
							if (useRelativeCoordinates) {
								int[] startCoords = toMapCoords(x0, y0);
								x0 = startCoords[0];
								y0 = startCoords[1];
							}
							// Point markers use -1000 minus the type's image index, while the
							// selection marker uses -2000 minus it.
							itemValues[nextEntryIndex] = (short)(-1000 - (short)
									poiIndexes[typeValue]);
							int imageHalfWidth = poiIcon
									.getWidth() >> 1;
							int imageHeight = poiIcon.getHeight();
							itemKinds[nextEntryIndex] = (byte) 1;
							itemStates[nextEntryIndex] = (byte) 99;
							itemXs[nextEntryIndex] = (short)(x0 - imageHalfWidth);
							itemYs[nextEntryIndex] = (short)(y0 - imageHeight);
							itemFlags[nextEntryIndex] = (byte) 0;
							poiLabels[poiCount] = fields[7];
							poiLinkX[poiCount] = -1;
							poiLinkY[poiCount] = -1;
							// Original relative coordinates are kept so distances can be computed
							// from the GPS position.
							if (useRelativeCoordinates) {
								poiLinkX[poiCount] = Integer.parseInt(fields[5]);
								poiLinkY[poiCount] = Integer.parseInt(fields[6]);
							}
							poiX[poiCount] = x0;
							poiY[poiCount] = y0;
							poiHalfWidth[poiCount] = imageHalfWidth;
							poiHeight[poiCount] = imageHeight;
							poiImageSlot[poiCount] = nextEntryIndex;
							poiType[poiCount] = typeValue;
							poiTarget[poiCount] = Integer
									.parseInt(fields[8]);
							poiNames[poiCount] = fields[3]
									.toUpperCase();
							nextEntryIndex++;
							poiCount++;
						}
					}
					if (dataInputStream.available() <= 0)
						break;
				}
				mapElement.shapeData = shapeData;
				dataInputStream.close();
			} catch (Exception exception) {
			}
		}
		skipGoto = mapDirty;
		mapDirty = false;
		poiEnd = nextEntryIndex;
		iconHalfWidth = poiIcon.getWidth() >> 1;
		iconHeight = poiIcon.getHeight();
		// The selection marker starts off-map at -9998 until selectPoi places it.
		itemValues[nextEntryIndex] = -2999;
		itemKinds[nextEntryIndex] = (byte) 1;
		itemStates[nextEntryIndex] = (byte) 99;
		itemYs[nextEntryIndex] = -9998;
		itemXs[nextEntryIndex] = -9998;
		itemFlags[nextEntryIndex] = (byte) 0;
		nextEntryIndex++;
		if (hasMyPos) {
			myPosIndex = nextEntryIndex;
			itemValues[nextEntryIndex] = -2997;
			itemKinds[nextEntryIndex] = (byte) 1;
			itemStates[nextEntryIndex] = (byte) 99;
			itemYs[nextEntryIndex] = -9998;
			itemXs[nextEntryIndex] = -9998;
			itemFlags[nextEntryIndex] = (byte) 0;
			nextEntryIndex++;
		}
		// A set input is converted and its raw values restored after the marker is placed; an
		// input not flagged as set is placed as given and then reset to -9998, so it shows for one
		// load only.
		if (hasInput && inputX[mapElement.slot] != -9998) {
			inputOldX = -9998;
			if (inputSet[mapElement.slot]) {
				System.out.println(new StringBuffer().append("INPUT: ")
						.append(inputX[mapElement.slot]).append("x")
						.append(inputY[mapElement.slot]).toString());
				int[] mapCoords = toMapCoords(inputX[mapElement.slot],
						inputY[mapElement.slot]);
				inputOldX = inputX[mapElement.slot];
				inputOldY = inputY[mapElement.slot];
				System.out.println(new StringBuffer().append("C2: ")
						.append(mapCoords[0]).append("x")
						.append(mapCoords[1]).toString());
				inputX[mapElement.slot] = mapCoords[0];
				inputY[mapElement.slot] = mapCoords[1];
			}
			if (inputPoi[mapElement.slot] == -1)
				itemValues[nextEntryIndex] = -3000;
			else
				itemValues[nextEntryIndex] = (short)(-2000 - poiIndexes[inputPoi[mapElement.slot]]);
			itemKinds[nextEntryIndex] = (byte) 1;
			itemStates[nextEntryIndex] = (byte) 99;
			itemXs[nextEntryIndex] = (short)(inputX[mapElement.slot] - iconHalfWidth);
			itemYs[nextEntryIndex] = (short)(inputY[mapElement.slot] - iconHeight);
			itemFlags[nextEntryIndex] = (byte) 0;
			inputX[mapElement.slot] = inputOldX;
			inputY[mapElement.slot] = inputOldY;
			nextEntryIndex++;
		}
		mapElement.content.itemCount = nextEntryIndex;
		mapElement.content.values = itemValues;
		mapElement.content.kinds = itemKinds;
		mapElement.content.states = itemStates;
		mapElement.content.xs = itemXs;
		mapElement.content.ys = itemYs;
		mapElement.content.flags = itemFlags;
		mapElement.content.selectedIndex = -1;
		// Content is laid out against the screen and then against the element's size.
		mapElement.content.layout(screen);
		mapElement.content.layout(mapElement.width, mapElement.height);
	}

	/**
	 * Only records the zoom; the run loop applies it between frames.
	 */
	private static void requestZoom(int newZoom) {
		try {
			if (currentMap != null)
				pendingZoom = newZoom;
		} catch (Exception exception) {
		}
	}

	/**
	 * Clears the loaded map, its slot's selection and target screen, and the point arrays.
	 */
	public static void unloadMap() {
		if (currentMap != null) {
			poiScreens[currentMap.slot] = -1;
			selectedPoi[currentMap.slot] = -1;
		}
		currentMap = null;
		hasMyPos = false;
		hasInput = false;
		poiLabels = null;
		poiNames = null;
		poiX = null;
		poiY = null;
		poiLinkX = null;
		poiLinkY = null;
		poiHalfWidth = null;
		poiHeight = null;
		poiImageSlot = null;
		poiType = null;
		poiTarget = null;
		mapTitleItem = null;
		poiCount = 0;
	}

	/**
	 * Stores or clears the reference position and moves or hides the position marker; a fix, once
	 * received, leaves hasGps true.
	 */
	public static void setGpsPosition(int gpsLongitude,
			int gpsLatitude, boolean enabled) {
		if (enabled) {
			hasGps = true;
			AdAppsMIDlet.refLongitude = gpsLongitude;
			AdAppsMIDlet.refLatitude = gpsLatitude;
		} else {
			AdAppsMIDlet.refLongitude = -1;
			AdAppsMIDlet.refLatitude = -1;
		}
		if (currentMap != null && hasMyPos) {
			if (!enabled) {
				currentMap.content.ys[myPosIndex] = (short)-9998;
				currentMap.content.xs[myPosIndex] = (short)-9998;
				currentMap.content.selectedIndex = -1;
				currentMap.content.layout(currentMap.width,
						currentMap.height);
				return;
			}
			// Checks for "/gps.rev" once per run; when present, longitude and latitude are swapped
			// before conversion.
			if (!gpsChecked) {
				gpsSwapped = AdAppsMIDlet.instance
						.openResource("/gps.rev") != null;
				gpsChecked = true;
			}
			if (gpsSwapped) {
				int temp = gpsLongitude;
				gpsLongitude = gpsLatitude;
				gpsLatitude = temp;
			}
			int[] mapCoords = toMapCoords(gpsLongitude,
					gpsLatitude);
			currentMap.content.xs[myPosIndex] = (short)(mapCoords[0] - iconHalfWidth);
			currentMap.content.ys[myPosIndex] = (short)(mapCoords[1] - iconHeight);
			currentMap.content.selectedIndex = -1;
			currentMap.content.layout(currentMap.width,
					currentMap.height);
			int distanceX = -1;
			int distanceY = -1;
			if (inputOldX != -9998) {
				distanceX = inputOldX;
				distanceY = inputOldY;
			}
			if (selectedPoi[currentMap.slot] != -1) {
				int poiIndex = selectedPoi[currentMap.slot];
				distanceX = poiLinkX[poiIndex];
				distanceY = poiLinkY[poiIndex];
			}
			if (distanceX != -1) {
				int distance = AdAppsMIDlet.computeDistance(
						gpsLongitude, gpsLatitude, distanceX,
						distanceY);
				if (distance != -1) {
					if (distance > 1000) {
						int kilometers = distance / 1000;
						int remainingMeters = distance % 1000;
						String hundredthsText = String
								.valueOf(remainingMeters / 10);
						if (hundredthsText.length() == 1)
							hundredthsText = new StringBuffer().append(
									"0").append(hundredthsText)
									.toString();
						new StringBuffer().append(kilometers).append(
								".").append(hundredthsText).append(
								"km");
					} else {
						int meters = distance / 10 * 10;
						new StringBuffer().append(meters)
								.append("m");
					}
				}
			}
		}
	}

	/**
	 * Builds the popup menu from "NAME:Label" entries separated by commas, dropping entries the
	 * device or map cannot show and disabling those that cannot run now; without a loaded map the
	 * first check reading it throws and later entries stay disabled.
	 */
	public final void showMenu(String definition) {
		System.out.println(
				new StringBuffer().append("Entering showMenu(").append(definition)
						.append(")").toString());
		try {
			if (hasPointerEvents())
				menuFont = Font.getFont(0, 1, 8);
			else
				menuFont = Font.getFont(0, 0, 8);
			String[] entries = PageScreen.split(definition, ",");
			String[] labels = new String[entries.length];
			String[] actions = new String[entries.length];
			int count = 0;
			for (int i = 0; i < entries.length; i++) {
				String[] entryParts = PageScreen.split(
						entries[i], ":");
				String name = entryParts[0].trim();
				String label = entryParts[1].trim();
				boolean visible = true;
				if (name.equals("GOTO") && skipGoto)
					visible = false;
				else if (name.equals("GOTO") && returning)
					visible = false;
				else if (name.equals("ZOOMIN") && !hasSymbianStream)
					visible = false;
				else if (name.equals("ZOOMOUT") && !hasSymbianStream)
					visible = false;
				else if (name.equals("MYPOS") && !hasGps)
					visible = false;
				if (visible) {
					labels[count] = label;
					actions[count] = name;
					count++;
				}
			}
			menuLabels = new String[count];
			menuActions = new String[count];
			System.arraycopy(labels, 0, menuLabels, 0, count);
			System.arraycopy(actions, 0, menuActions, 0, count);
			menuEnabled = new boolean[count];
			for (int i = 0; i < menuActions.length; i++) {
				boolean enabled = true;
				String action = menuActions[i];
				// GOTO needs a target screen, SELPOI a selected point or input, the zoom entries a
				// limit not yet reached, and MYPOS a reference position inside the zoom-scaled map
				// canvas.
				if (action.equals("GOTO") && poiScreens[currentMap.slot] == -1)
					enabled = false;
				else if (action.startsWith("_M=") && PageScreen
						.wasPreviousMap)
					enabled = false;
				else if (action.startsWith("_S=") && PageScreen
						.wasPreviousMap)
					enabled = false;
				else if (action.equals("SELPOI")) {
					if (selectedPoi[currentMap.slot] == -1
							&& inputX[currentMap.slot] <= -9000)
						enabled = false;
				} else if (action.equals("ZOOMOUT")) {
					if (zoomPercent[currentMap.slot] == zoomMin) {
						enabled = false;
					}
				} else if (action.equals("ZOOMIN")) {
					if (zoomPercent[currentMap.slot] == zoomMax) {
						enabled = false;
					}
				} else if (action.equals("MYPOS")) {
					if (AdAppsMIDlet.refLongitude == -1) {
						enabled = false;
					} else if (AdAppsMIDlet.refLatitude == -1) {
						enabled = false;
					} else {
						int[] position = toMapCoords(
								AdAppsMIDlet.refLongitude,
								AdAppsMIDlet.refLatitude);
						position[0] = position[0]
								* zoomPercent[currentMap.slot] / 100;
						position[1] = position[1]
								* zoomPercent[currentMap.slot] / 100;
						if (position[0] <= 0)
							enabled = false;
						else if (position[1] <= 0)
							enabled = false;
						else if (position[0] >= currentMap.canvasWidth)
							enabled = false;
						else if (position[1] >= currentMap.canvasHeight)
							enabled = false;
					}
				}
				menuEnabled[i] = enabled;
			}
		} catch (Exception exception) {
		}
		menuScroll = 0;
		menuVisibleCount = 0;
		menuWidth = 0;
		menuY = 0;
		menuSelected = -1;
		menuPending = -1;
		// Without pointer events the first row is highlighted so keys can move from it.
		if (!hasPointerEvents())
			menuSelected = 0;
		layoutMenu();
		menuOpen = true;
	}

	/**
	 * Runs the highlighted or tapped menu row if enabled: map navigation and zoom, centring on the
	 * position or selection, or a three-character prefixed action run through a temporary element
	 * on the current page.
	 */
	private void runMenuItem() {
		if (menuPending >= 0)
			menuSelected = menuPending;
		menuPending = -1;
		if (menuSelected >= 0) {
			if (menuEnabled[menuSelected]) {
				menuOpen = false;
				String action = menuActions[menuSelected];
				if (action.equals("GOTO"))
					handleAction(-46);
				else if (action.equals("ZOOMIN")) {
					// Zoom steps through 100 percent: with limits 50 and 200, ZOOMIN from 50 goes
					// to 100 and then to 200.
					if (zoomPercent[currentMap.slot] < 100)
						requestZoom(100);
					else
						requestZoom(zoomMax);
				} else if (action.equals("ZOOMOUT")) {
					if (zoomPercent[currentMap.slot] > 100)
						requestZoom(100);
					else
						requestZoom(zoomMin);
				} else if (action.equals("MYPOS")) {
					if (AdAppsMIDlet.refLongitude != -1
							&& AdAppsMIDlet.refLatitude != -1) {
						int[] position = toMapCoords(
								AdAppsMIDlet.refLongitude,
								AdAppsMIDlet.refLatitude);
						position[0] = position[0]
								* zoomPercent[currentMap.slot] / 100;
						position[1] = position[1]
								* zoomPercent[currentMap.slot] / 100;
						if (position[0] > 0 && position[1] > 0
								&& position[0] < currentMap.canvasWidth
								&& position[1] < currentMap.canvasHeight) {
							// Centres the map view on the position scaled by the zoom and
							// refreshes the cursor.
							currentMap.scrollX = position[0]
									- (currentMap.width >> 1);
							currentMap.scrollY = position[1]
									- (currentMap.height >> 1);
							currentMap.viewX = position[0];
							currentMap.viewY = position[1];
							currentMap.moveCursor(-1, false);
						}
					}
				} else if (action.equals("SELPOI")) {
					int poiIndex = selectedPoi[currentMap.slot];
					int x = -1;
					int y = 0;
					if (poiIndex != -1) {
						x = poiX[poiIndex];
						y = poiY[poiIndex];
					} else if (inputX[currentMap.slot] > -9000) {
						int[] inputCoords = toMapCoords(
								inputX[currentMap.slot],
								inputY[currentMap.slot]);
						x = inputCoords[0];
						y = inputCoords[1];
					}
					if (x >= 0) {
						int scaledX = x * zoomPercent[currentMap.slot] / 100;
						int scaledY = y * zoomPercent[currentMap.slot] / 100;
						currentMap.scrollX = scaledX
								- (currentMap.width >> 1);
						currentMap.scrollY = scaledY
								- (currentMap.height >> 1);
						currentMap.viewX = scaledX;
						currentMap.viewY = scaledY;
						currentMap.moveCursor(-1, false);
					}
				} else {
					System.out.println(new StringBuffer().append("EXECUTING: ")
							.append(action).toString());
					// Actions here need at least three characters; _G= loads a screen directly and
					// other prefixes set the temporary element's type, with unknown prefixes doing
					// nothing.
					String prefix = action.toUpperCase().substring(0, 3);
					if (prefix.equals("_G=")) {
						AdAppsMIDlet.mainCanvas
								.goTo(Integer
										.parseInt(action.substring(3)));
					} else {
						PageElement tempElement = new PageElement(
								AdAppsMIDlet.mainCanvas.page,
								"S", "S");
						tempElement.type = 99999;
						tempElement.action = action.substring(3);
						if (prefix.equals("_N=")) {
							tempElement.type = -48;
							// Semicolons stand for commas and colons, which separate menu entries
							// and label parts in the definition.
							tempElement.action = action.substring(3)
									.replace(';', ',');
						}
						if (prefix.equals("_H=")) {
							tempElement.type = Integer
									.parseInt(action.substring(3));
							tempElement.params = "NOBACK";
						}
						if (prefix.equals("_W=")) {
							tempElement.type = -11;
							tempElement.action = action.substring(3)
									.replace(';', ':');
						}
						if (prefix.equals("_C="))
							tempElement.type = -14;
						if (prefix.equals("_E=")) {
							tempElement.type = -11;
							tempElement.action = new StringBuffer().append(
									"mailto:").append(action.substring(3))
									.toString();
						}
						if (prefix.equals("_M="))
							tempElement.type = -47;
						if (prefix.equals("_S="))
							tempElement.type = -45;
						if (tempElement.type == 99999)
							return;
						int targetScreen = AdAppsMIDlet.mainCanvas.page
								.handleAction(tempElement, true);
						if (targetScreen != -1)
							AdAppsMIDlet.mainCanvas.goTo(targetScreen);
					}
				}
			}
		}
	}

	/**
	 * Sizes rows from the font and padding (34 on touch, 8 otherwise), drops rows until the menu
	 * fits between the left soft-key height and the screen height minus the banner, and places it
	 * at the bottom of that space; with height 320, banner 20, soft key 30 and six 50-pixel rows,
	 * five fit and menuY is 40.
	 */
	private void layoutMenu() {
		int minY = 0;
		int maxY = screenHeight;
		int topOffset = 0;
		if (page != null) {
			minY = page.leftSoftKeyHeight;
			topOffset = page.bannerHeight;
			maxY -= page.bannerHeight;
		}
		menuPadding = hasPointerEvents() ? 34 : 8;
		menuItemHeight = menuPadding + menuFont.getHeight();
		menuVisibleCount = menuLabels.length;
		do {
			menuHeight = menuVisibleCount * menuItemHeight;
			if (menuHeight > maxY - minY)
				menuVisibleCount--;
		} while (menuHeight > maxY - minY);
		int freeSpace = maxY - menuHeight - minY;
		menuY = freeSpace + topOffset;
		menuWidth = 0;
		for (int i = 0; i < menuLabels.length; i++) {
			int itemWidth = menuFont
					.stringWidth(menuLabels[i]);
			if (itemWidth > menuWidth) {
				menuWidth = itemWidth;
			}
		}
		clampMenuScroll();
	}

	/**
	 * Keeps the selected row inside the visible box; rows 50 high in a 250-pixel box put row 5 at
	 * scroll 250 - 250 + 50 = 50.
	 */
	private void clampMenuScroll() {
		if (menuSelected != -1) {
			int selectedTop = menuSelected * menuItemHeight;
			if (selectedTop + menuItemHeight >= menuHeight
					+ menuScroll)
				menuScroll = selectedTop - menuHeight
						+ menuItemHeight;
			if (selectedTop < menuScroll)
				menuScroll = selectedTop;
		}
	}
}
