/*
 * Lays out, paints and steers one screen. The constructor keeps the visible elements; setSize
 * supplies the size and runs the first layout. After that, markDirty only flags the page, and the
 * next paint, tick or recomputeScroll lays it out again. Layout first measures every element, so
 * that each column's widest width is known, and only then places the elements into the header, the
 * scrolling flow and the footer. Focus, scroll and pointer handling all work from those positions,
 * while handleAction turns an element's action into a screen number or a negative code for
 * GameCanvas. News download and search are parked in pendingJob for the next tick.
 */
package unnamed;

import com.selvalix.mobile.AdAppsMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// One screen, built from its record in /def: the page's background colour, the element count,
// then the elements. Header elements (isStatic) stand at the top, bottom-aligned elements are
// stacked at the bottom, and the rest scrolls between them. Elements of kind 3 and 4 are the
// left and right commands (soft keys).
public final class PageScreen {
	// the style blocks that PageElement.load() reads at its dataOffset
	public static byte[] data = null;

	public static boolean firstLoad = true;

	/**
	 * Set by finishMap whenever any page is left.
	 */
	public static boolean pastFirstPage = false;

	public static boolean leftOff = false;

	// SMS go through MIDlet.platformRequest, which every MIDP 2.0 phone has
	public static boolean smsAvailable = true;

	public static int randomGroup = 0;

	public static boolean resetFocus = false;

	public static int traceStart = -1;

	public static int traceEnd = -1;

	public static boolean traceEnabled = false;

	/**
	 * True after a map page was left with allowBack.
	 */
	public static boolean wasPreviousMap = false;

	public static int listScrollOffset = 0;

	public static long splitStartTime = 0L;

	public static long splitTime = 0L;

	/**
	 * Only the elements visible at load, in record order; an index here is also the index into
	 * itemY.
	 */
	public Vector items = new Vector();

	/**
	 * The index this page was built with; applySettings reopens it by default, and finishMap
	 * caches the page under it.
	 */
	public int pageId;

	public int width = 0;

	public int height = 0;

	/**
	 * The width given to measure and layoutInArea; setSize makes it equal to width.
	 */
	public int clipWidth = 0;

	/**
	 * Header height, where the scrolling flow starts on screen.
	 */
	public int contentTop = 0;

	public int bannerHeight = 0;

	/**
	 * The footer height, i.e. the total height of the bottom-aligned rows.
	 */
	public int leftSoftKeyHeight = 0;

	public int viewportHeight = 0;

	public int contentHeight = 0;

	/**
	 * Layout keeps it within 0..maxScroll(), and clampScroll lets it run a quarter viewport past
	 * either end.
	 */
	public int scrollY = 0;

	/**
	 * -1 when nothing can take focus.
	 */
	public int focusIndex = -1;

	/**
	 * Added to x in paint and taken off pointer x in handlePointer, so taps match what is drawn.
	 */
	public int horizontalOffset = 0;

	/**
	 * The right edge (translateX + x + width) of the last element that is not hidden.
	 */
	public int lastItemBottom = 0;

	/**
	 * Applied and reset to -1 by the next layout.
	 */
	public int pendingScrollY = -1;

	/**
	 * Taken by the next layout; if that element cannot take focus, the next focusable one after it
	 * is used.
	 */
	public int pendingFocusIndex = -1;

	public boolean needsRepaint = true;

	/**
	 * True only when the content is taller than the viewport; it also enables the overscroll in
	 * clampScroll.
	 */
	public boolean showChrome = true;

	/**
	 * Set when any element has type -17; finishMap then unloads the map.
	 */
	public boolean mapMode = false;

	public boolean mapLoading = false;

	/**
	 * Set by action code -12 and cleared by setFocusedValue.
	 */
	public boolean pendingSubmit = false;

	/**
	 * When true, finishMap keeps this object in GameCanvas.savedPages.
	 */
	public boolean cacheable = false;

	public PageElement leftCommand = null;

	public PageElement rightCommand = null;

	public PageElement lastActivated = null;

	private int backgroundColor;

	private boolean dirty = true;

	/**
	 * True only while layout runs, so updateMapLayout does not flag the page again from inside it.
	 */
	private boolean layingOut = false;

	private boolean newsPending = false;

	/**
	 * The element whose action tick runs next; only one is kept, so a later one replaces an
	 * earlier one not yet run.
	 */
	private PageElement pendingJob = null;

	/**
	 * Top of each element: header elements from 0, flow elements from the start of the content,
	 * footer elements in absolute screen y.
	 */
	private int[] itemY = new int[0];

	/**
	 * The widest width seen per column during a layout; a column index must be below 128.
	 */
	private int[] columnWidths = new int[128];

	public PageScreen(DataInputStream stream, int index) throws IOException {
		pageId = index;
		backgroundColor = stream.readInt();
		int count = stream.readInt();
		for (int i = 0; i < count; i++) {
			PageElement element = new PageElement(stream, this);
			// An element hidden at load is dropped here, so it never gets an index.
			if (!element.isVisible)
				continue;
			items.addElement(element);
			// If several elements have kind 3 or 4, the last one read becomes the command.
			if (element.kind == 3)
				leftCommand = element;
			if (element.kind == 4)
				rightCommand = element;
			if (element.type == -17)
				mapMode = true;
			// The id is matched case-insensitively; the news itself is loaded only once a size is
			// known, in setSize.
			if (element.id != null
					&& element.id.toLowerCase().equals("news_title"))
				newsPending = true;
		}
		// Starting from -1 with step 1, the search begins at element 0.
		focusIndex = nextFocusable(-1, 1);
	}

	/**
	 * Splits on every occurrence of separator, keeping empty parts: split("a||b", "|") gives ["a",
	 * "", "b"], a trailing separator gives an empty last part, and text without the separator
	 * comes back as one part.
	 */
	public static String[] split(String text, String separator) {
		Vector parts = new Vector();
		int start = 0;
		int found;
		while ((found = text.indexOf(separator, start)) != -1) {
			parts.addElement(text.substring(start, found));
			start = found + separator.length();
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/**
	 * Replaces non-overlapping matches from left to right: replaceAll("aaa", "aa", "b") gives
	 * "ba".
	 */
	public static String replaceAll(String text, String find, String replacement) {
		StringBuffer result = new StringBuffer();
		int start = 0;
		int found;
		while ((found = text.indexOf(find, start)) != -1) {
			result.append(text.substring(start, found)).append(replacement);
			start = found + find.length();
		}
		return result.append(text.substring(start)).toString();
	}

	public final void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		clipWidth = width;
		dirty = true;
		layout();
		// The flag is cleared first, so the news is loaded only on the first call; the second
		// layout places the content the news added.
		if (newsPending) {
			newsPending = false;
			GameCanvas.loadNews(this);
			layout();
		}
	}

	public final void markDirty() {
		dirty = true;
		needsRepaint = true;
	}

	/**
	 * layout clears dirty before measuring, so a markDirty coming from inside it would only force
	 * a needless second layout.
	 */
	public final void updateMapLayout() {
		if (!layingOut)
			markDirty();
	}

	/**
	 * Keeps the maximum per column; layoutInArea reads these widths only after every element has
	 * been measured.
	 */
	public final void recordItemWidth(int width, int column) {
		if (width > columnWidths[column])
			columnWidths[column] = width;
	}

	private void layout() {
		// Without a size there is nothing to place, and dirty stays set for a later call.
		if (width == 0)
			return;
		layingOut = true;
		dirty = false;
		columnWidths = new int[128];
		lastItemBottom = 0;
		int count = items.size();
		for (int i = 0; i < count; i++) {
			PageElement element = (PageElement) items.elementAt(i);
			// Measuring may report widths through recordItemWidth, which is why this pass has to
			// finish before the placing pass below.
			element.measure(clipWidth, this);
			if (!element.hidden)
				lastItemBottom = element.translateX + element.x + element.width;
		}
		itemY = new int[count];
		int headerY = 0;
		// rows of the flow and of the footer: an anchor -2 element continues the row before it
		int[] rowY = new int[2];
		int[] rowEnd = new int[2];
		for (int i = 0; i < count; i++) {
			PageElement element = (PageElement) items.elementAt(i);
			element.layoutInArea(clipWidth, columnWidths);
			// Header elements are stacked by top span and take no part in the rows.
			if (element.isStatic && !element.bottomAligned) {
				itemY[i] = headerY;
				headerY += element.getTopSpan();
				continue;
			}
			int part = element.bottomAligned ? 1 : 0;
			int span = part == 1 ? element.getBottomSpan() : element
					.getTopSpan();
			// A new row starts below the tallest element of the previous row. Example: A with span
			// 20 sits at 0 (rowEnd 20); B with anchor -2 and span 30 also sits at 0 (rowEnd 30); C
			// then sits at 30.
			if (element.anchor != -2)
				rowY[part] = rowEnd[part];
			itemY[i] = rowY[part];
			rowEnd[part] = Math.max(rowEnd[part], rowY[part] + span);
		}
		int footerHeight = rowEnd[1];
		for (int i = 0; i < count; i++) {
			// Moves the footer rows so their bottom meets the screen bottom: with height 320 and a
			// footer of 40, the first footer row starts at 280.
			if (((PageElement) items.elementAt(i)).bottomAligned)
				itemY[i] += height - footerHeight;
		}
		contentTop = headerY;
		bannerHeight = headerY;
		leftSoftKeyHeight = footerHeight;
		viewportHeight = height - headerY - footerHeight;
		contentHeight = rowEnd[0];
		showChrome = contentHeight > viewportHeight;
		if (pendingScrollY != -1) {
			scrollY = pendingScrollY;
			pendingScrollY = -1;
		}
		if (pendingFocusIndex != -1) {
			focusIndex = pendingFocusIndex;
			pendingFocusIndex = -1;
			if (!isFocusable(focusIndex))
				focusIndex = nextFocusable(focusIndex, 1);
		}
		// Unlike clampScroll, this leaves no overscroll, so every layout ends with scrollY within
		// 0..maxScroll().
		if (scrollY < 0 || scrollY > maxScroll())
			scrollY = Math.max(0, Math.min(scrollY, maxScroll()));
		layingOut = false;
		needsRepaint = true;
	}

	private int maxScroll() {
		// 0 when the content fits the viewport, so the page cannot scroll.
		return Math.max(0, contentHeight - viewportHeight);
	}

	public final void recomputeScroll() {
		if (dirty)
			layout();
		clampScroll();
	}

	// past the ends only as far as a quarter of the viewport, where the page may spring back
	public final void clampScroll() {
		// Example: with a viewport of 200, scrollY may range from -50 to maxScroll() + 50; without
		// showChrome it may not pass the ends at all.
		int overscroll = showChrome ? viewportHeight >> 2 : 0;
		if (scrollY < -overscroll)
			scrollY = -overscroll;
		if (scrollY > maxScroll() + overscroll)
			scrollY = maxScroll() + overscroll;
	}

	public final void paint(Graphics g) {
		if (dirty)
			layout();
		needsRepaint = false;
		g.setClip(0, 0, width, height);
		g.setColor(backgroundColor);
		g.fillRect(0, 0, width, height);
		g.translate(horizontalOffset, 0);
		int count = Math.min(items.size(), itemY.length);
		// Pass 0 draws the scrolling flow; pass 1 draws the header and footer over it, so scrolled
		// content passing under them is covered.
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < count; i++) {
				PageElement element = (PageElement) items.elementAt(i);
				boolean fixed = element.bottomAligned || element.isStatic;
				if (fixed != (pass == 1))
					continue;
				int baseY = itemY[i];
				if (!fixed) {
					baseY += contentTop - scrollY;
					// Skips a flow element that lies wholly above the viewport or starts below its
					// bottom.
					if (baseY + element.top + element.height < contentTop
							|| baseY > contentTop + viewportHeight)
						continue;
				}
				element.paint(g, baseY, i == focusIndex, this, !fixed);
			}
		}
		g.translate(-horizontalOffset, 0);
		// Resets the clip to the full screen for whatever draws after the page.
		g.setClip(0, 0, width, height);
	}

	// runs what an action left for the game thread
	public final void tick() {
		// The job is taken and cleared before it runs, so each parked action runs once; the layout
		// after it picks up any changes the job made.
		PageElement job = pendingJob;
		pendingJob = null;
		if (job != null) {
			if (job.id.toLowerCase().equals("news_dl_button"))
				GameCanvas.downloadNews(this, job);
			else
				AdAppsMIDlet.mainCanvas.evaluateRules(job.action, job.params);
		}
		if (dirty)
			layout();
	}

	private boolean isFocusable(int index) {
		if (index < 0 || index >= items.size())
			return false;
		PageElement element = (PageElement) items.elementAt(index);
		// Soft-key elements never take focus; they are reached only through the command getters
		// and pointer codes -3 and -2.
		return !element.hidden && element.pressed && element != leftCommand
				&& element != rightCommand;
	}

	private int nextFocusable(int from, int step) {
		// Stops at either end without wrapping, returning -1 if nothing is found.
		for (int i = from + step; i >= 0 && i < items.size(); i += step) {
			if (isFocusable(i))
				return i;
		}
		return -1;
	}

	private void moveFocus(int step) {
		int next = nextFocusable(focusIndex, step);
		if (next == -1)
			return;
		focusIndex = next;
		PageElement element = (PageElement) items.elementAt(next);
		// Only flow elements are scrolled into view. Example: top 300, height 50, viewport 200 and
		// scrollY 100 give scrollY = min(300, 150) = 150; for an element taller than the viewport,
		// the min keeps its top in view.
		if (!element.isStatic && !element.bottomAligned && next < itemY.length) {
			int top = itemY[next] + element.top;
			if (top < scrollY)
				scrollY = top;
			if (top + element.height > scrollY + viewportHeight)
				scrollY = Math.min(top, top + element.height - viewportHeight);
			clampScroll();
		}
		needsRepaint = true;
	}

	public final void moveFocusUp() {
		moveFocus(-1);
	}

	public final void moveFocusDown() {
		moveFocus(1);
	}

	private int scrollStep() {
		// A sixth of the viewport but at least 8 pixels: a viewport of 240 scrolls by 40.
		return Math.max(viewportHeight / 6, 8);
	}

	public final boolean scrollDown() {
		// Returns false, without moving focus, when already at the end.
		if (scrollY >= maxScroll())
			return false;
		scrollY = Math.min(scrollY + scrollStep(), maxScroll());
		keepFocusInView();
		return true;
	}

	// amount in pixels, or the key's step when not positive
	public final boolean scrollUp(int amount) {
		if (scrollY <= 0)
			return false;
		scrollY = Math.max(scrollY - (amount > 0 ? amount : scrollStep()), 0);
		keepFocusInView();
		return true;
	}

	// a focus scrolled out of view goes to the first element in view
	private void keepFocusInView() {
		needsRepaint = true;
		if (focusIndex != -1 && inView(focusIndex))
			return;
		for (int i = 0; i < items.size(); i++) {
			if (isFocusable(i) && inView(i)) {
				focusIndex = i;
				return;
			}
		}
	}

	private boolean inView(int index) {
		PageElement element = (PageElement) items.elementAt(index);
		// Header and footer elements always count as in view; a flow element counts only when it
		// lies wholly inside the viewport.
		if (element.isStatic || element.bottomAligned || index >= itemY.length)
			return true;
		int top = itemY[index] + element.top;
		return top >= scrollY && top + element.height <= scrollY + viewportHeight;
	}

	public final void notifyFocusChange() {
		// Looks only forward from the current focus, so the focus becomes -1 if nothing focusable
		// follows.
		if (focusIndex != -1 && !isFocusable(focusIndex))
			focusIndex = nextFocusable(focusIndex, 1);
		needsRepaint = true;
	}

	public final PageElement getFocusedItem() {
		if (!isFocusable(focusIndex))
			return null;
		return (PageElement) items.elementAt(focusIndex);
	}

	public final void setFocusedValue(String value) {
		// Cleared even when nothing is focused; the new caption is laid out with the next paint.
		pendingSubmit = false;
		PageElement element = getFocusedItem();
		if (element == null)
			return;
		element.caption = value;
		element.relayout();
		markDirty();
	}

	public final void notifyFocusText(String event) {
		PageElement element = getFocusedItem();
		if (element != null)
			element.relayout();
		markDirty();
	}

	public final void flashItem(PageElement element) {
		if (element == null || element.hidden)
			return;
		// serviceRepaints makes the highlighted frame paint before the 150 ms sleep, which blocks
		// the calling thread.
		element.highlighted = true;
		AdAppsMIDlet.mainCanvas.repaint();
		AdAppsMIDlet.mainCanvas.serviceRepaints();
		try {
			Thread.sleep(150L);
		} catch (Exception exception) {
		}
		element.highlighted = false;
		needsRepaint = true;
	}

	// the select key: -105 lets GameCanvas activate the focused element
	public final int getSelectTarget() {
		return getFocusedItem() != null ? -105 : -1;
	}

	public final int getLeftCommandTarget() {
		if (leftCommand == null || leftCommand.hidden)
			return -1;
		// fire is true for the soft keys and false for the focused element or a tap.
		return handleAction(leftCommand, true);
	}

	public final int getRightCommandTarget() {
		if (rightCommand == null || rightCommand.hidden)
			return -1;
		return handleAction(rightCommand, true);
	}

	// a screen, back, exit or an input field, the codes that GameCanvas's goTo path takes
	public final int activateFocused() {
		PageElement element = getFocusedItem();
		if (element == null)
			return -1;
		int code = handleAction(element, false);
		// Codes such as -46 and -49 from handleAction become -1 here, though their side effects
		// have already happened.
		if (code >= 0 || code == -7 || code == -8 || code == -12)
			return code;
		return -1;
	}

	public final int handlePointer(int x, int y) {
		int count = Math.min(items.size(), itemY.length);
		x -= horizontalOffset;
		// Goes from the last element to the first, so where elements overlap, the later one in the
		// list takes the tap.
		for (int i = count - 1; i >= 0; i--) {
			PageElement element = (PageElement) items.elementAt(i);
			if (element.hidden)
				continue;
			boolean fixed = element.bottomAligned || element.isStatic;
			int top = itemY[i] + element.top;
			if (!fixed) {
				// A flow element can be hit only inside the viewport, so a tap on the header or
				// footer never reaches content scrolled beneath them.
				if (y < contentTop || y >= contentTop + viewportHeight)
					continue;
				top += contentTop - scrollY;
			}
			int left = element.translateX + element.x;
			if (x < left || x >= left + element.width || y < top
					|| y >= top + element.height)
				continue;
			if (element == leftCommand)
				return -3;
			if (element == rightCommand)
				return -2;
			// An element that cannot take focus lets the tap pass on to elements earlier in the
			// list.
			if (!isFocusable(i))
				continue;
			focusIndex = i;
			flashItem(element);
			return handleAction(element, false);
		}
		return -1;
	}

	public final int handleAction(PageElement element, boolean fire) {
		int code = element.getActionCode(fire);
		// Recorded even when the action is parked for tick.
		lastActivated = element;
		if (element.id != null
				&& (element.id.toLowerCase().equals("news_dl_button") || element.id
						.toLowerCase().equals("search_button"))) {
			pendingJob = element;
			return -1;
		}
		// Code -12 is still returned below, after the flag is set.
		if (code == -12)
			pendingSubmit = true;
		if (code == -11)
			request(element.action);
		if (code == -14)
			request("tel:" + element.action);
		if (code == -10) {
			String[] sms = split(element.action, "|");
			// An action of "number|text" becomes "sms:number?body=text", and a bare "number"
			// becomes "sms:number".
			request("sms:" + sms[0] + (sms.length > 1 ? "?body=" + sms[1] : ""));
		}
		if (code == -37 || code == -38) {
			// The action holds "value|screen"; a non-numeric field makes parseInt throw out of
			// handleAction.
			String[] link = split(element.action, "|");
			if (code == -37)
				GameCanvas.newsIndex = Integer.parseInt(link[0]);
			else
				GameCanvas.newsFilter = Integer.parseInt(link[0]);
			return Integer.parseInt(link[1]);
		}
		if (code == -48)
			return applySettings(element);
		if (code == -45 || code == -47)
			return openMap(code, split(element.action, "|"));
		if (code >= 0 || code == -7 || code == -8 || code == -12
				|| code == -46 || code == -49)
			return code;
		return -1;
	}

	private static void request(String url) {
		try {
			// A failing platform request is ignored, and the caller gets -1 as for any code not
			// passed through.
			AdAppsMIDlet.instance.platformRequest(url);
		} catch (Exception exception) {
		}
	}

	// NAME=VALUE pairs for GameCanvas.setVariable, kept with saveState (a later start still opens
	// the start screen); the page opens again with them, or the screen named in the element's params
	private int applySettings(PageElement element) {
		String[] pairs = split(element.action, ",");
		for (int i = 0; i < pairs.length; i++) {
			int equals = pairs[i].indexOf('=');
			// A pair without '=' or starting with '=' is skipped.
			if (equals > 0)
				GameCanvas.setVariable(pairs[i].substring(0, equals).trim(),
						pairs[i].substring(equals + 1).trim());
		}
		int target = pageId;
		try {
			// A params value that is missing or not a number keeps the current page as the target.
			target = Integer.parseInt(element.params);
		} catch (Exception exception) {
		}
		GameCanvas.savedLanguage = GameCanvas.language;
		GameCanvas.savedFont = GameCanvas.fontSize;
		GameCanvas.saveState();
		// Drops the cached pages, so no screen that was laid out before the change is reused.
		GameCanvas.savedPages = new Hashtable();
		GameCanvas.allowBack = false;
		return target;
	}

	// -45 (_S=) a place on the map: screen|slot|x|y|geo (y/n)|point type or -1;
	// -47 (_M=) the map filtered: screen|slot|track|point types...
	private static int openMap(int code, String[] fields) {
		int slot = Integer.parseInt(fields[1]);
		if (code == -45) {
			GameCanvas.inputX[slot] = Integer.parseInt(fields[2]);
			GameCanvas.inputY[slot] = Integer.parseInt(fields[3]);
			// Only the exact text "y" counts as set.
			GameCanvas.inputSet[slot] = fields[4].equals("y");
			GameCanvas.inputPoi[slot] = Integer.parseInt(fields[5]);
		} else {
			GameCanvas.mapIndex[slot] = Integer.parseInt(fields[2]);
			String[] types = null;
			// With no types listed, null is stored for the slot.
			if (fields.length > 3) {
				types = new String[fields.length - 3];
				System.arraycopy(fields, 3, types, 0, types.length);
			}
			GameCanvas.poiTypes[slot] = types;
		}
		// a map opened on a place does not offer to open that place again
		GameCanvas.mapDirty = code == -45;
		return Integer.parseInt(fields[0]);
	}

	// leaving the page
	public final void finishMap(boolean allowBack) {
		pastFirstPage = true;
		wasPreviousMap = mapMode && allowBack;
		if (mapMode)
			GameCanvas.unloadMap();
		// The cache key is the page id as a string.
		if (cacheable)
			GameCanvas.savedPages.put("" + pageId, this);
	}
}
