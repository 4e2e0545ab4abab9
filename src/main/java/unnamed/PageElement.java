/*
 * Holds one laid-out item of a PageScreen and reads, measures and draws it. The stream constructor
 * reads a flag-driven header and tests its condition string with matchesConditions. Then load
 * fills style, colour, size and option fields from the record at dataOffset in the shared
 * PageScreen.data buffer. measure sizes and places the item, calling splitLines to wrap the
 * caption into per-line arrays that paint walks to draw fill, content layers, shapes, text and map
 * decorations. Elements of type -17 act as scrollable, zoomable maps driven by moveCursor,
 * applyZoom and pan. Static fields link a banner element to the elements measured after it until a
 * container element, so measure must run in page order.
 */
package unnamed;

import com.selvalix.mobile.AdAppsMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Geometry is kept in page coordinates: x and width are horizontal within the page clip, top and
 * height are offsets added to the baseY passed to paint, and translateX shifts the whole element
 * sideways while it is painted.
 */
public final class PageElement {
    public boolean focused = false;
    private int textOffsetY = 0;
    private int textOffsetX = 0;
    public boolean highlighted = false;
    /**
     * Packed colour for a one-pixel text shadow: the low 24 bits are the colour and the top byte
     * is the shadow direction 1 to 8. -1 means no shadow.
     */
    private int borderColor = -1;
    /**
     * Same packing as borderColor, but used only while the element is drawn highlighted.
     */
    private int focusColor = -1;
    private int textColor = 0;
    public String caption;
    private Font font;
    /**
     * 0 left, 1 centre, 2 right; measure, layoutInArea and paint all branch on these three values.
     */
    private byte alignment = 0;
    /**
     * 1 makes the width fill the parent less its paddings; 2 makes the element span the whole
     * parent width from x = 0.
     */
    private byte layoutMode = 0;
    private int paddingLeft;
    private int paddingRight;
    public int topOffset;
    public int bottomOffset;
    private int leftInset;
    public int gap;
    private int paddingTop;
    private int paddingBottom;
    private int lineHeight;
    public boolean pressed = false;
    public int type = 0;
    public String action = null;
    public String params = null;
    private int frameColor = 0;
    public int backColor = 0;
    private int outlineColor = 0;
    public int fillColor = 0;
    private boolean hasOutline = false;
    public boolean hasFill = false;
    private boolean hasFrame = false;
    public boolean hasBackground = false;
    private int highlightColor;
    public boolean bottomAligned = false;
    public int accelerator = -2;
    private short fixedHeight;
    /**
     * Percentage of the parent width this element may use; with anchor it narrows and shifts the
     * element in measure.
     */
    byte widthPercent = 100;
    /**
     * Positive values shift the element right by that percentage of the parent width; -2 places it
     * right after page.lastItemBottom.
     */
    byte anchor = 0;
    public boolean hidden = false;
    private boolean wrapped = false;
    public boolean savedPressed = false;
    public String id = null;
    String hint = null;
    public String label = null;
    public byte variant = 0;
    /**
     * Column slot this element reports its width to; -1 keeps it out of the shared column table
     * used by layoutInArea.
     */
    private byte columnIndex = -1;
    private int minWidth = 0;
    /**
     * -1 means no upper limit; the same convention holds for maxHeight.
     */
    private int maxWidth = -1;
    public int heightHint = 0;
    private int maxHeight = -1;
    private int heightPercent = 0;
    /**
     * Used only when heightHint exceeds the natural height: 1 centres the text in the extra space,
     * 2 pushes it to the bottom, and any other value leaves it at the top.
     */
    public byte verticalAlign = 1;
    private int layoutType;
    private PageScreen page = null;
    public Banner content = null;
    private boolean hasHighlight = false;
    private boolean hasHighlightOutline = false;
    private boolean hasFillAlt = false;
    private boolean hasFillPercent = false;
    private int highlightBorderColor = 0;
    private int altHighlightColor = 0;
    private int altFillColor = 0;
    private int fillBarColor = 0;
    private byte altFillPercent = 0;
    private byte fillBarPercent = 0;
    private int markerColor = 0;
    public int canvasWidth = 0;
    public int canvasHeight = 0;
    private int baseWidth = 0, baseHeight = 0;
    public int scrollX = 0;
    public int scrollY = 0;
    /**
     * Each level enlarges the top and bottom padding by 3 percent on pointer devices, applied once
     * on the first measure.
     */
    private byte pulseLevel = 0;
    public String rightText = null;
    private int rightPadding = 10;
    private int rightTextWidth = 0;
    private int textColorNormal = 0;
    private int textColorHighlight = 0;
    /**
     * 0 puts rightText before the caption, 2 puts it at the right edge; load derives it from the
     * high bit of rightPadding.
     */
    private int rightAlign = 0;
    private int textYOffset = 0;
    /**
     * lastWidth, lastCaption, lastFont and measured form the cache that lets measure skip
     * splitLines when nothing changed.
     */
    private int lastWidth = -1;
    public String lastCaption = "";
    private Font lastFont = null;
    private boolean measured = false;
    public int maxLineWidth = -1;
    private int textX = 0;
    private int textBaseY = 0;
    public int x;
    public int width;
    public int top;
    public int height;
    private int fontAscent = 0;
    int translateX = 0;
    /**
     * Five ints per shape: a word holding the shape type in its top byte and the colour below it,
     * then x, y, width and height before scaling.
     */
    public int[] shapeData = null;
    byte kind = 1;
    String extraData = null;
    boolean isStatic = false;
    public int slot = -1;
    public int viewX = 0;
    public int viewY = 0;
    public boolean autoText = false;
    private int extraHeight = 0;
    public boolean lastPressed = false;
    /**
     * Current zoom in percent; drawShapes scales shape coordinates by it and applyZoom divides by
     * it to convert scroll positions.
     */
    private int scalePercent = 100;
    boolean isLocked = false;
    /**
     * Tenths of the font height per text line, so line heights are 120 percent of the font: a 15
     * px font gives 15 * 12 / 10 = 18 px rows.
     */
    private int lineSpacing = 12;
    public boolean isBanner = false;
    private boolean isContainer = false;
    /**
     * parentBlock, blockHeightSum and blockMax are shared by every element: measure sets them when
     * it meets a banner element and clears them at the next container element.
     */
    private static PageElement parentBlock = null;
    private static int blockHeightSum = 0;
    private int blockHeight = 0;
    private static int blockMax = 0;
    private int iconSize = -1;
    private int iconStep = 0;
    private int iconPad = 0;
    /**
     * -9999 is the marker for no pending scroll; paint copies a pending value into the content
     * offset once and then resets it.
     */
    private int pendingX = -9999, pendingY = -9999;
    public byte extraFlags = 0;
    public int dataOffset = -1;
    private boolean hasImage = false;
    public static boolean anyHighlight = false;
    /**
     * Time of the last distance lookup; getDistanceLabel recomputes at most once every three
     * seconds.
     */
    public long lastDistanceTime = 0L;
    public int geoLon = 0, geoLat = 0;
    private String distanceLabel = "-";
    private int renderX = 0, renderY = 0;
    private int lastMaxLineWidth = -1;
    /**
     * firstLayout guards the one-time padding growth in measure; firstLoad guards the one-time map
     * setup.
     */
    private boolean firstLayout = true, firstLoad = true;
    /**
     * These vectors exist only while splitLines runs and are cleared at its end.
     */
    private Vector lineStarts = null, lineEnds = null;
    private Vector fontSpanStarts = null, fontSpanColors = null,
            fontSpanFonts = null, fontSpanIcons = null;
    /**
     * pendingWidth is the space still free on the line being filled, lineIndex the index of the
     * last line added, and lineCount the final number of lines.
     */
    private int pendingWidth = 0, lineIndex = -1, lineCount = 0;
    private char[] textChars = null;
    /**
     * Per-line results of splitLines: character range, pixel width, span colour, height, icon,
     * font and whether the base font resumes on that line.
     */
    private int[] lineFrom = null,
            lineTo = null,
            lineWidths = null,
            lineColors = null;
    private byte[] lineHeights = null,
            lineIcons = null;
    private Font[] lineFonts = null;
    private boolean[] lineBreaks = null;
    boolean isVisible = true;
    private int iconIndex = -1;
    /**
     * The untruncated '^' caption and the screen width it was truncated for; splitLines restores
     * it when the width changes so the ellipsis is recomputed.
     */
    private String rawCaption = null;
    private int captionScreenWidth = -1;

    /**
     * Creates an element sharing the template's data record, reloads its style from that record,
     * re-measures it and inserts it before the given item. The scan keeps the index of the last
     * item equal to before; if none matches, the element is not added to page.items. Any exception
     * from load is ignored, so fields read before the failure stay set.
     */
    public PageElement(PageScreen page, String id, String caption, PageElement template, PageElement before) {
        this(page, id, caption);
        dataOffset = template.dataOffset;
        hidden = false;
        try {
            load();
        } catch (Exception e) {
        }
        // Clears any hint that load may have read from the shared record.
        hint = null;
        relayout();
        Enumeration en = page.items.elements();
        int index = 0;
        int insertAt = -1;
        while (en.hasMoreElements()) {
            if (en.nextElement() == before) {
                insertAt = index;
            }
            index++;
        }
        if (insertAt != -1) {
            page.items.insertElementAt(this, insertAt);
        }
    }

    /**
     * Minimal element with only id and caption. applyFont(8, 0) matches none of the size branches,
     * so the size stays 0, which is Font.SIZE_MEDIUM in MIDP, before the global fontSize
     * adjustment.
     */
    public PageElement(PageScreen page, String id, String caption) {
        this.id = id;
        this.caption = caption;
        this.page = page;
        textColor = 0;
        layoutType = 0;
        applyFont(8, 0);
    }

    /**
     * Tests a comma-separated list of "key:arg:arg" conditions against device and app state. All
     * conditions must pass, and null passes. A failure only clears result, so later entries still
     * run and side effects such as "rg" still happen. For example, "l:en:de,w:176:240" passes only
     * when the language is en or de and the screen width is from 176 to 240 inclusive. A malformed
     * number or a missing argument throws out of this method.
     */
    public static boolean matchesConditions(String conditions, boolean touchLayout) {
        boolean result = true;
        if (conditions != null) {
            String[] parts = PageScreen.split(conditions, ",");
            // Lowercases the shared language value in place so the comparisons below can lowercase
            // only the listed codes.
            GameCanvas.language = GameCanvas.language.toLowerCase();
            for (int p = 0; p < parts.length; p++) {
                // Single-digit shorthands are rewritten into full conditions before parsing: 0 to
                // 5 become language tests and 8 and 9 become layout tests.
                if (parts[p].equals("0")) {
                    parts[p] = "l:cz";
                }
                if (parts[p].equals("1")) {
                    parts[p] = "l:sk";
                }
                if (parts[p].equals("2")) {
                    parts[p] = "l:en";
                }
                if (parts[p].equals("3")) {
                    parts[p] = "l:de";
                }
                if (parts[p].equals("4")) {
                    parts[p] = "l:pl";
                }
                if (parts[p].equals("5")) {
                    parts[p] = "l:ru";
                }
                if (parts[p].equals("8")) {
                    parts[p] = "t:touch";
                }
                if (parts[p].equals("9")) {
                    parts[p] = "t:classic";
                }
                String[] kv = PageScreen.split(parts[p].trim(), ":");
                // "l" lists the allowed languages and "nl" the excluded ones; any listed code
                // equal to the current language counts as a match.
                if (kv[0].equals("l") || kv[0].equals("nl")) {
                    boolean listed = false;
                    for (int k = 1; k < kv.length; k++) {
                        if (kv[k].toLowerCase().equals(GameCanvas.language)) {
                            listed = true;
                        }
                    }
                    if (kv[0].equals("l") && !listed) {
                        result = false;
                    }
                    if (kv[0].equals("nl") && listed) {
                        result = false;
                    }
                }
                // "ig" needs both the GPS flag and a GPS provider, while "ng" checks only the
                // flag.
                if (kv[0].equals("ig") && (!GameCanvas.hasGps || !AdAppsMIDlet.hasGpsProvider())) {
                    result = false;
                }
                if (kv[0].equals("ng") && GameCanvas.hasGps) {
                    result = false;
                }
                // "f" and "nf" compare the first argument as text with the current font size
                // setting.
                if (kv[0].equals("f") && !kv[1].equals(String.valueOf(GameCanvas.fontSize))) {
                    result = false;
                }
                if (kv[0].equals("nf") && kv[1].equals(String.valueOf(GameCanvas.fontSize))) {
                    result = false;
                }
                // "w" and "h" are inclusive screen-size ranges: with "w:176:240", widths 176 and
                // 240 pass and 175 fails.
                if (kv[0].equals("w")) {
                    int min = Integer.parseInt(kv[1]);
                    int max = Integer.parseInt(kv[2]);
                    if (GameCanvas.screenWidth < min || GameCanvas.screenWidth > max) {
                        result = false;
                    }
                }
                if (kv[0].equals("h")) {
                    int min = Integer.parseInt(kv[1]);
                    int max = Integer.parseInt(kv[2]);
                    if (GameCanvas.screenHeight < min || GameCanvas.screenHeight > max) {
                        result = false;
                    }
                }
                // touchLayout comes from the caller, which passes true for element kinds 3 and 4.
                // In that layout only "t:classic" fails; otherwise the test follows whether the
                // main canvas supports pointer input.
                if (kv[0].equals("t")) {
                    if (touchLayout) {
                        if (kv[1].equals("classic")) {
                            result = false;
                        }
                    } else {
                        if (kv[1].equals("touch") && !AdAppsMIDlet.mainCanvas.supportsPointer()) {
                            result = false;
                        }
                        if (kv[1].equals("classic") && AdAppsMIDlet.mainCanvas.supportsPointer()) {
                            result = false;
                        }
                    }
                }
                if (kv[0].equals("a")) {
                    int min = Integer.parseInt(kv[1]);
                    int max = Integer.parseInt(kv[2]);
                    // "a" compares an inclusive range against the "etime" system value parsed as
                    // an int; a value that cannot be parsed throws.
                    int value = Integer.parseInt(GameCanvas.getSystemValue("etime"));
                    if (min > value || max < value) {
                        result = false;
                    }
                }
                // "rg" always passes. It draws a random group in [min, max] into the shared
                // PageScreen.randomGroup, which later "ri" tests in this or other calls read. With
                // "rg:1:3", range is 3 and abs(nextInt % 3) is 0 to 2, giving a group from 1 to 3.
                if (kv[0].equals("rg")) {
                    int min = Integer.parseInt(kv[1]);
                    int range = Integer.parseInt(kv[2]) - min + 1;
                    PageScreen.randomGroup = min + Math.abs(new Random().nextInt() % range);
                }
                if (kv[0].equals("ri")) {
                    int min = Integer.parseInt(kv[1]);
                    int max = Integer.parseInt(kv[2]);
                    if (min > PageScreen.randomGroup || max < PageScreen.randomGroup) {
                        result = false;
                    }
                }
                // The "_g_" keys test page-level flags: they fail when the left-off flag is set,
                // when a news index or filter is chosen, or when the first page has already been
                // passed.
                if (kv[0].equals("_g_leftoff") && PageScreen.leftOff) {
                    result = false;
                }
                if (kv[0].equals("_g_nu") && (GameCanvas.newsIndex != -1 || GameCanvas.newsFilter != -1)) {
                    result = false;
                }
                if (kv[0].equals("_g_firstpage") && PageScreen.pastFirstPage) {
                    result = false;
                }
                if (kv[0].equals("y")) {
                    // day of week with Monday = 1 ... Sunday = 7
                    int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
                    // Calendar.DAY_OF_WEEK counts Sunday as 1, so subtracting one gives 0 for
                    // Sunday, which is moved to 7.
                    if (day == 0) {
                        day = 7;
                    }
                    // The argument is a string of day digits: "135" passes on Monday, Wednesday
                    // and Friday only.
                    if (kv[1].indexOf("" + day) == -1) {
                        result = false;
                    }
                }
                if (kv[0].equals("sms") && !PageScreen.smsAvailable) {
                    result = false;
                }
                // "d" takes two dash-separated day-month-year bounds, each with an optional hour
                // and minute. Both bounds are inclusive. Missing time parts default to 0, so an
                // end bound without a time stops at the first minute of that day.
                if (kv[0].equals("d")) {
                    String[] from = PageScreen.split(kv[1], "-");
                    String[] to = PageScreen.split(kv[2], "-");
                    int fromDay = Integer.parseInt(from[0]);
                    int fromMonth = Integer.parseInt(from[1]);
                    int fromYear = Integer.parseInt(from[2]);
                    int toDay = Integer.parseInt(to[0]);
                    int toMonth = Integer.parseInt(to[1]);
                    int toYear = Integer.parseInt(to[2]);
                    int fromHour = 0;
                    int fromMinute = 0;
                    int toHour = 0;
                    int toMinute = 0;
                    try {
                        fromHour = Integer.parseInt(from[3]);
                        fromMinute = Integer.parseInt(from[4]);
                    } catch (Exception e) {
                    }
                    try {
                        toHour = Integer.parseInt(to[3]);
                        toMinute = Integer.parseInt(to[4]);
                    } catch (Exception e) {
                    }
                    Calendar now = Calendar.getInstance();
                    // minute, hour, day, month and year packed into one comparable number
                    long start = fromMinute + 65L * fromHour + 1885L * fromDay + 65975L * (fromMonth - 1) + 989625L * fromYear;
                    long end = toMinute + 65L * toHour + 1885L * toDay + 65975L * (toMonth - 1) + 989625L * toYear;
                    // Calendar.MONTH is zero-based, so the parsed months are reduced by one above
                    // to match. Each weight exceeds the largest sum of the smaller fields, so
                    // comparing the packed values orders moments correctly. For example, minute 59
                    // + 65 * 23 = 1554 is less than 1885, which is the weight of one day.
                    long current = now.get(Calendar.MINUTE) + 65L * now.get(Calendar.HOUR_OF_DAY) + 1885L * now.get(Calendar.DAY_OF_MONTH)
                            + 65975L * now.get(Calendar.MONTH) + 989625L * now.get(Calendar.YEAR);
                    if (start > current || end < current) {
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reads the element header. A short bitmask says which optional fields follow, always in bit
     * order, and the reads must stay in exactly this sequence. After the header come the kind byte
     * and the offset of the style record in PageScreen.data. Elements whose conditions fail return
     * before load, so their content and layout fields keep their defaults.
     */
    public PageElement(DataInputStream stream, PageScreen page) throws IOException {
        this.page = page;
        short flags = stream.readShort();
        byte textIndex = -1;
        if ((flags & 1) == 1) {
            textIndex = stream.readByte();
        }
        if ((flags & 2) == 2) {
            type = stream.readShort();
        }
        if ((flags & 4) == 4) {
            id = GameCanvas.readString(stream);
        }
        if ((flags & 8) == 8) {
            action = GameCanvas.readString(stream);
        }
        if ((flags & 0x10) == 0x10) {
            params = GameCanvas.readString(stream);
        }
        if ((flags & 0x20) == 0x20) {
            caption = GameCanvas.readString(stream);
        }
        if ((flags & 0x40) == 0x40) {
            hidden = true;
        }
        if ((flags & 0x80) == 0x80) {
            rightText = GameCanvas.readString(stream);
        }
        if ((flags & 0x100) == 0x100) {
            extraData = GameCanvas.readString(stream);
        }
        if (caption == null) {
            caption = "";
        }
        // A text index other than -1 substitutes the shared string at that index into the caption
        // through PageScreen.replaceAll.
        if (textIndex != -1) {
            caption = PageScreen.replaceAll(caption, "\\$", GameCanvas.strings[textIndex]);
        }
        kind = stream.readByte();
        dataOffset = stream.readInt();
        // Kinds 3 and 4 are passed as touch layouts, so a "t" condition is judged by the layout
        // and not by the device.
        isVisible = matchesConditions(extraData, kind == 3 || kind == 4);
        if (!isVisible) {
            return;
        }
        load();
        if (type == -17) {
            content.isMap = true;
        }
        // hasImage is set by load; an element that needs an image is switched off when its content
        // reports none.
        if (hasImage & !content.hasImage()) {
            System.out.println("WARNING: Switching off element - no image.");
            isVisible = false;
        }
    }

    /**
     * Reads the style record at dataOffset. Seven flag bytes come first, then the optional fields
     * in the order of their bits, then a final packed layout byte. The reads must stay in this
     * order because each field's position depends on all earlier bits. ByteArrayInputStream limits
     * the stream to the end of the buffer, so passing the full buffer length as the count is
     * harmless.
     */
    public final void load() throws IOException {
        DataInputStream stream = new DataInputStream(
                new ByteArrayInputStream(PageScreen.data, dataOffset, PageScreen.data.length));
        byte flags0 = stream.readByte();
        byte flags1 = stream.readByte();
        byte flags2 = stream.readByte();
        byte flags3 = stream.readByte();
        byte flags4 = stream.readByte();
        byte flags5 = stream.readByte();
        byte flags6 = stream.readByte();
        if ((flags0 & 1) == 1) {
            // Bit 1 of the first flag byte creates the Banner content that paint, measure and the
            // zoom methods use.
            content = new Banner(stream, page);
        }
        if ((flags0 & 2) == 2) {
            // A short count of ints follows, normally five per shape as drawShapes expects.
            shapeData = new int[stream.readShort()];
            for (int s = 0; s < shapeData.length; s++) {
                shapeData[s] = stream.readInt();
            }
        }
        if ((flags0 & 4) == 4) {
            pulseLevel = stream.readByte();
        }
        if ((flags0 & 8) == 8) {
            widthPercent = stream.readByte();
        }
        if ((flags0 & 0x10) == 0x10) {
            anchor = stream.readByte();
        }
        if ((flags0 & 0x40) == 0x40) {
            columnIndex = stream.readByte();
        }
        if ((flags0 & 0x80) == 0x80) {
            minWidth = stream.readShort();
        }
        if ((flags1 & 1) == 1) {
            maxWidth = stream.readShort();
        }
        if ((flags1 & 2) == 2) {
            heightHint = stream.readShort();
        }
        if ((flags1 & 4) == 4) {
            maxHeight = stream.readShort();
        }
        if ((flags1 & 8) == 8) {
            heightPercent = stream.readByte();
        }
        if ((flags1 & 0x10) == 0x10) {
            verticalAlign = stream.readByte();
        }
        if ((flags1 & 0x20) == 0x20) {
            // These strings are read only to move the stream past them; their values are not kept.
            GameCanvas.readString(stream);
        }
        if ((flags1 & 0x40) == 0x40) {
            hint = GameCanvas.readString(stream);
        }
        if ((flags1 & 0x80) == 0x80) {
            label = GameCanvas.readString(stream);
        }
        if ((flags2 & 1) == 1) {
            GameCanvas.readString(stream);
        }
        if ((flags2 & 2) == 2) {
            // Colours in the record are three-byte RGB values, and each optional colour also sets
            // the flag that lets paint use it.
            highlightBorderColor = GameCanvas.readInt24(stream);
            hasHighlight = true;
        }
        if ((flags2 & 4) == 4) {
            altHighlightColor = GameCanvas.readInt24(stream);
            hasHighlightOutline = true;
        }
        if ((flags2 & 8) == 8) {
            altFillColor = GameCanvas.readInt24(stream);
            hasFillAlt = true;
        }
        // One bit gates both the alternate fill colour and its split percent, so both are read one
        // after the other.
        if ((flags2 & 8) == 8) {
            altFillPercent = stream.readByte();
        }
        if ((flags2 & 0x10) == 0x10) {
            fillBarColor = GameCanvas.readInt24(stream);
            hasFillPercent = true;
        }
        if ((flags2 & 0x10) == 0x10) {
            fillBarPercent = stream.readByte();
        }
        if ((flags2 & 0x20) == 0x20) {
            fixedHeight = stream.readShort();
        }
        if ((flags2 & 0x40) == 0x40) {
            paddingLeft = stream.readByte();
        }
        if ((flags2 & 0x80) == 0x80) {
            paddingRight = stream.readByte();
        }
        if ((flags3 & 1) == 1) {
            topOffset = stream.readByte();
        }
        if ((flags3 & 2) == 2) {
            bottomOffset = stream.readByte();
        }
        if ((flags3 & 4) == 4) {
            leftInset = stream.readByte();
        }
        if ((flags3 & 8) == 8) {
            gap = stream.readByte();
        }
        if ((flags3 & 0x10) == 0x10) {
            paddingTop = stream.readByte();
        }
        if ((flags3 & 0x20) == 0x20) {
            paddingBottom = stream.readByte();
        }
        if ((flags3 & 0x40) == 0x40) {
            textColor = GameCanvas.readInt24(stream);
        }
        if ((flags3 & 0x80) == 0x80) {
            textOffsetX = stream.readByte();
        }
        if ((flags4 & 1) == 1) {
            textOffsetY = stream.readByte();
        }
        if ((flags4 & 2) == 2) {
            // The shadow colours are full ints because their top byte holds the shadow direction.
            borderColor = stream.readInt();
        }
        if ((flags4 & 4) == 4) {
            focusColor = stream.readInt();
        }
        if ((flags4 & 8) == 8) {
            outlineColor = GameCanvas.readInt24(stream);
            hasOutline = true;
        }
        if ((flags4 & 0x10) == 0x10) {
            fillColor = GameCanvas.readInt24(stream);
            hasFill = true;
        }
        if ((flags4 & 0x20) == 0x20) {
            frameColor = GameCanvas.readInt24(stream);
            hasFrame = true;
        }
        if ((flags4 & 0x40) == 0x40) {
            backColor = GameCanvas.readInt24(stream);
            hasBackground = true;
        }
        if ((flags4 & 0x80) == 0x80) {
            highlightColor = GameCanvas.readInt24(stream);
        }
        if ((flags5 & 1) == 1) {
            rightPadding = stream.readByte();
        }
        if ((flags5 & 2) == 2) {
            textColorNormal = GameCanvas.readInt24(stream);
        }
        if ((flags5 & 4) == 4) {
            textColorHighlight = GameCanvas.readInt24(stream);
        }
        // The high bits of the sixth flag byte and several bits of the seventh are plain switches
        // with no data after them.
        boolean stretch = (flags5 & 8) == 8;
        boolean fullWidth = (flags5 & 0x10) == 0x10;
        pressed = (flags5 & 0x20) == 0x20;
        bottomAligned = (flags5 & 0x40) == 0x40;
        wrapped = (flags5 & 0x80) == 0x80;
        hasImage = (flags6 & 1) == 1;
        isStatic = (flags6 & 2) == 2;
        if ((flags6 & 4) == 4) {
            extraHeight = stream.readShort();
        }
        isLocked = (flags6 & 8) == 8;
        if ((flags6 & 0x10) == 0x10) {
            // The option string holds "~"-separated entries of "|"-separated fields: "GPS|lon|lat"
            // sets the position for distance labels, "OB" opens a block, "CB" closes one, and
            // "IC|size|step|pad" turns on icon grid layout. Unknown entries are ignored.
            String[] options = PageScreen.split(GameCanvas.readString(stream), "~");
            for (int o = 0; o < options.length; o++) {
                String[] option = PageScreen.split(options[o], "|");
                if (option[0].equals("GPS")) {
                    geoLon = Integer.parseInt(option[1]);
                    geoLat = Integer.parseInt(option[2]);
                }
                if (option[0].equals("OB")) {
                    isBanner = true;
                }
                if (option[0].equals("CB")) {
                    isContainer = true;
                }
                if (option[0].equals("IC")) {
                    iconSize = Integer.parseInt(option[1]);
                    iconStep = Integer.parseInt(option[2]);
                    iconPad = Integer.parseInt(option[3]);
                }
            }
        }
        if ((flags6 & 0x20) == 0x20) {
            extraFlags = stream.readByte();
        }
        // packed: font layout (bits 0-1), font style (bits 2-4), alignment (bits 5-6)
        byte layoutByte = stream.readByte();
        layoutType = layoutByte & 3;
        byte style = (byte) (layoutByte >> 2 & 7);
        alignment = (byte) (layoutByte >> 5 & 3);
        // When both stretch and full-width are set, stretch wins.
        layoutMode = 0;
        if (stretch) {
            layoutMode = 1;
        } else if (fullWidth) {
            layoutMode = 2;
        }
        // The high bit of the padding byte selects right-side placement of rightText. The byte
        // 0x8A, read as -118, gives rightAlign 2 and rightPadding 10, while the default 10 keeps
        // rightAlign 0.
        rightAlign = (rightPadding & 0x80) == 0x80 ? 2 : 0;
        rightPadding &= 0x7f;
        applyFont(layoutType, style);
        // A caption "$$Name" is replaced by the variable keyed by language, a dash and the
        // lowercased name, so "$$Title" with language "en" looks up "en-title". A missing key
        // gives an empty caption.
        if (caption.length() > 2) {
            if (caption.substring(0, 2).equals("$$")) {
                caption = (String) GameCanvas.variables
                        .get(GameCanvas.language + "-" + caption.substring(2).toLowerCase());
                if (caption == null) {
                    caption = "";
                }
            }
        }
        // On pointer devices, an extraFlags value other than 0 and 3 makes the element pressable
        // and gives it action type -98.
        if (extraFlags != 0 && AdAppsMIDlet.mainCanvas.supportsPointer() && extraFlags != 3) {
            pressed = true;
            type = -98;
        }
        // savedPressed keeps whether the element can be pressed, so measure can restore pressed
        // when a hidden element is shown again.
        savedPressed = pressed;
        if (hidden) {
            pressed = false;
        }
        // Types -21 and -41 fold into -20 and -40 with variant 1; paint adds variant to every
        // content drawing mode.
        if (type == -20 || type == -21) {
            variant = (byte) (type == -20 ? 0 : 1);
            type = -20;
        }
        if (type == -40 || type == -41) {
            variant = (byte) (type == -40 ? 0 : 1);
            type = -40;
        }
        if (type == -17) {
            content.scrollable = true;
        }
        content.bind(page);
        // Maps without a fill colour in the record get a light grey one.
        if (type == -17 && !hasFill) {
            fillColor = 0xDDDDDD;
        }
    }

    /**
     * Builds the element font from a layout code and a three-bit style. Layouts 0 and 3 start
     * small, 2 starts large, and all others keep size 0, which is medium in MIDP. Font size
     * setting 1 moves small to medium and medium to large, and setting 2 forces large. Style bits
     * 1, 2 and 4 map to bold, italic and underlined. The single-line height scales with
     * lineSpacing, so a 14 px font gives 14 * 12 / 10 = 16.
     */
    private void applyFont(int layout, int style) {
        layoutType = layout;
        int size = 0;
        if (layout == 0) {
            size = Font.SIZE_SMALL;
        }
        if (layout == 2) {
            size = Font.SIZE_LARGE;
        }
        if (layout == 3) {
            size = Font.SIZE_SMALL;
        }
        if (GameCanvas.fontSize == 1) {
            if (size == Font.SIZE_SMALL) {
                size = Font.SIZE_MEDIUM;
            } else if (size == Font.SIZE_MEDIUM) {
                size = Font.SIZE_LARGE;
            }
        }
        if (GameCanvas.fontSize == 2) {
            size = Font.SIZE_LARGE;
        }
        int combined = 0;
        if ((style & 1) == 1) {
            combined = Font.STYLE_BOLD;
        }
        if ((style & 2) == 2) {
            combined |= Font.STYLE_ITALIC;
        }
        if ((style & 4) == 4) {
            combined |= Font.STYLE_UNDERLINED;
        }
        font = Font.getFont(Font.getDefaultFont().getFace(), combined, size);
        lineHeight = font.getHeight();
        lineHeight = lineHeight * lineSpacing / 10;
    }

    /**
     * Left-pads single-character numbers with a zero: 7 gives "07". Longer strings, including
     * "-5", are returned unchanged.
     */
    public static String padTwoDigits(int value) {
        String s = String.valueOf(value);
        if (s.length() < 2) {
            s = "0" + value;
        }
        return s;
    }

    /**
     * Re-measures the element against the page's clip width, which rebuilds the lines when the
     * caption, font or width changed.
     */
    public final void relayout() {
        measure(page.clipWidth, page);
    }

    /**
     * Draws the shape list clipped to the element box, intersected with either the scrolling
     * viewport or the whole page. Positions are scaled by the current zoom and shifted by the
     * render offset, so shapes move with the content. A shape x of 20 at 150 percent lands 30 px
     * in. Types 0 to 4 draw a line, a rectangle, a filled rectangle, an oval and a filled oval.
     * The clip is reset afterwards so later drawing is not limited to the element.
     */
    private void drawShapes(Graphics g, int baseY, boolean clipped) {
        if (shapeData != null) {
            g.setClip(x, baseY + top, width, height);
            if (clipped) {
                g.clipRect(0, page.contentTop, page.clipWidth, page.viewportHeight);
            } else {
                g.clipRect(0, 0, page.width, page.height);
            }
            for (int s = 0; s < shapeData.length / 5; s++) {
                int base = s * 5;
                // The low 24 bits give the colour and the top byte gives the shape type.
                int color = shapeData[base] % (1 << 24);
                int shapeType = shapeData[base] >> 24;
                if (0xffffffff != color) {
                    g.setColor(color);
                }
                int x0 = x - renderX + ((shapeData[base + 1] * scalePercent) / 100);
                int y0 = baseY + top - renderY + ((shapeData[base + 2] * scalePercent) / 100);
                int w = (shapeData[base + 3] * scalePercent) / 100;
                int h = (shapeData[base + 4] * scalePercent) / 100;
                if (shapeType == 0) {
                    g.drawLine(x0, y0, x + w - renderX, baseY + top + h - renderY);
                }
                if (shapeType == 1) {
                    g.drawRect(x0, y0, w, h);
                }
                if (shapeType == 2) {
                    g.fillRect(x0, y0, w, h);
                }
                if (shapeType == 3) {
                    g.drawArc(x0, y0, w, h, 0, 360);
                }
                if (shapeType == 4) {
                    g.fillArc(x0, y0, w, h, 0, 360);
                }
            }
            if (clipped) {
                g.setClip(0, page.contentTop, page.clipWidth, page.viewportHeight);
                return;
            }
            g.setClip(0, 0, page.width, page.height);
        }
    }

    /**
     * Formats the distance from the element's position to the reference point and caches it for
     * three seconds. Under 1000 the value is rounded down to tens of metres, so 347 gives "340m".
     * From 1000 up it keeps one decimal of kilometres, so 2468 gives km = 24 and "2.4km". A geoLon
     * of 0 or a negative distance gives "-".
     */
    private String getDistanceLabel() {
        if (geoLon != 0) {
            if (System.currentTimeMillis() - lastDistanceTime > 3000L) {
                int dist = AdAppsMIDlet.distanceToReference(geoLon, geoLat);
                if (dist < 0) {
                    distanceLabel = "-";
                } else if (dist < 1000) {
                    distanceLabel = "" + (dist / 10 * 10) + "m";
                } else {
                    int km = dist / 100;
                    distanceLabel = "" + (km / 10) + "." + (km % 10) + "km";
                }
                lastDistanceTime = System.currentTimeMillis();
            }
        } else {
            distanceLabel = "-";
        }
        return distanceLabel;
    }

    /**
     * Draws the element in layers: fill, content mode 10 or 20, shapes, outline, caption lines,
     * rightText, content mode 30 or 40, and finally the map frame, crosshair and scroll bars. The
     * highlight modes need both doHighlight and the static anyHighlight, which this method sets
     * while it paints a highlighted element and clears at the end. Hidden and container elements
     * draw nothing, and any exception silently ends the element's drawing.
     */
    public final void paint(Graphics g, int baseY, boolean allHighlighted, PageScreen page, boolean clipped) {
        if (hidden) {
            return;
        }
        if (isContainer) {
            return;
        }
        try {
            boolean doHighlight = (allHighlighted | highlighted);
            if (highlighted) {
                anyHighlight = true;
            }
            if (type == -17) {
                // A pending selection for this map slot, marked by any value other than -9998, is
                // handed to GameCanvas.selectPoi once and then cleared.
                if (GameCanvas.pendingSelectX[slot] != -9998) {
                    GameCanvas.selectPoi(GameCanvas.pendingSelectX[slot], GameCanvas.pendingSelectY[slot], this, page);
                    GameCanvas.pendingSelectX[slot] = -9998;
                }
                // A map smaller than the element is centred with a negative scroll: width 200 and
                // canvas 150 give scrollX = -50 >> 1 = -25.
                if (width > canvasWidth) {
                    scrollX = (-(width - canvasWidth)) >> 1;
                }
                if (height > canvasHeight) {
                    scrollY = (-(height - canvasHeight)) >> 1;
                }
                pendingX = scrollX;
                pendingY = scrollY;
            }
            // A pending scroll is copied into both the content offset and the shape render offset,
            // so content and shapes move together, and it is then consumed.
            if (pendingX != -9999) {
                content.offsetX = pendingX;
                content.offsetY = pendingY;
                renderX = pendingX;
                renderY = pendingY;
                pendingX = -9999;
            }
            // The horizontal shift from anchoring is applied for the whole paint and undone at the
            // end.
            g.translate(translateX, 0);
            if (clipped) {
                g.setClip(0, page.contentTop, page.clipWidth, page.viewportHeight);
            } else {
                g.setClip(0, 0, page.width, page.height);
            }
            if (doHighlight && anyHighlight) {
                // The highlight background and its percent bar take precedence over the normal
                // fill. With height 40 and a percent of 25, the bar covers the lower 30 px
                // starting 10 px down.
                if (hasBackground) {
                    g.setColor(backColor);
                    g.fillRect(x, baseY + top, width, height);
                    if (hasFillPercent) {
                        int splitY = height * fillBarPercent / 100;
                        g.setColor(fillBarColor);
                        g.fillRect(x, baseY + top + splitY, width, height - splitY);
                    }
                } else if (hasFill) {
                    g.setColor(fillColor);
                    g.fillRect(x, baseY + top, width, height);
                    if (hasFillAlt) {
                        int splitY = height * altFillPercent / 100;
                        g.setColor(altFillColor);
                        g.fillRect(x, baseY + top + splitY, width, height - splitY);
                    }
                }
                // Content drawing modes are 10 or 20 for the layer under the text and 30 or 40 for
                // the layer over it, plus the variant; the 20 and 40 modes are the highlighted
                // ones.
                content.drawContent(g, x, baseY + top, 20 + variant, clipped);
                if (!clipped) {
                    g.setClip(0, 0, page.width, page.height);
                }
                drawShapes(g, baseY, clipped);
                // In highlight mode, a frame replaces the outline; each draws an optional second
                // rectangle one pixel inside.
                if (hasFrame) {
                    g.setColor(frameColor);
                    g.drawRect(x, baseY + top, width - 1, height - 1);
                    if (hasHighlightOutline) {
                        g.setColor(altHighlightColor);
                        g.drawRect(x + 1, baseY + top + 1, width - 3, height - 3);
                    }
                } else if (hasOutline) {
                    g.setColor(outlineColor);
                    g.drawRect(x, baseY + top, width - 1, height - 1);
                    if (hasHighlight) {
                        g.setColor(highlightBorderColor);
                        g.drawRect(x + 1, baseY + top + 1, width - 3, height - 3);
                    }
                }
            } else {
                if (hasFill) {
                    g.setColor(fillColor);
                    g.fillRect(x, baseY + top, width, height);
                    if (hasFillAlt) {
                        int splitY = height * altFillPercent / 100;
                        g.setColor(altFillColor);
                        g.fillRect(x, baseY + top + splitY, width, height - splitY);
                    }
                }
                content.drawContent(g, x, baseY + top, 10 + variant, clipped);
                if (!clipped) {
                    g.setClip(0, 0, page.width, page.height);
                }
                drawShapes(g, baseY, clipped);
                if (hasOutline) {
                    g.setColor(outlineColor);
                    g.drawRect(x, baseY + top, width - 1, height - 1);
                    if (hasHighlight) {
                        g.setColor(highlightBorderColor);
                        g.drawRect(x + 1, baseY + top + 1, width - 3, height - 3);
                    }
                }
            }
            if (doHighlight && anyHighlight) {
                g.setColor(highlightColor);
            } else {
                g.setColor(textColor);
            }
            g.setFont(font);
            int lineY = baseY + textBaseY;
            // rowHeight serves only to decide whether a line is inside the viewport; lines still
            // advance by their own stored heights.
            int rowHeight = font.getHeight() * lineSpacing / 10;
            boolean showText = true;
            // With autoText, pressability follows the caption: type -46 is hidden when the current
            // map has no POI screen, and other non-zero types become pressable once the caption is
            // non-empty.
            if (autoText) {
                if (type == -46 && GameCanvas.currentMap != null && GameCanvas.poiScreens[GameCanvas.currentMap.slot] == -1) {
                    showText = false;
                    pressed = false;
                    savedPressed = false;
                } else if (type != 0 && caption.length() != 0) {
                    pressed = true;
                    savedPressed = true;
                } else {
                    pressed = false;
                    savedPressed = false;
                }
            }
            int curColor = textColor;
            boolean colorExplicitlySet = false;
            if (showText) {
                for (int idx = 0; idx < lineCount; idx++) {
                    boolean render = true;
                    // When clipped, drawing stops at the first line below the viewport, and lines
                    // above it are skipped but still advance lineY.
                    if (clipped) {
                        if (lineY > page.contentTop + page.viewportHeight) {
                            break;
                        }
                        if (lineY + rowHeight < page.contentTop) {
                            render = false;
                        }
                    }
                    if (render) {
                        String text = getLineText(idx);
                        boolean draw = true;
                        if (text.length() > 0) {
                            // Lines starting with '^' are spacers that only take up their small
                            // height; "n.nnkm" in a line is replaced by the live distance label.
                            if (text.charAt(0) == '^') {
                                draw = false;
                            }
                            if (text.indexOf("n.nnkm") != -1) {
                                text = PageScreen.replaceAll(text, "n.nnkm", getDistanceLabel());
                            }
                        }
                        if (draw) {
                            // A line that ends a span returns to the base font and text colour.
                            if (lineBreaks[idx]) {
                                g.setFont(font);
                                curColor = textColor;
                                // Once a shadow has been drawn, the colour is set again after
                                // every shadow pass, so these span colour updates are skipped.
                                if (!colorExplicitlySet && ((doHighlight && anyHighlight) == false) && curColor != g.getColor()) {
                                    g.setColor(curColor);
                                }
                            }
                            if (lineFonts[idx] != null && lineFonts[idx] != g.getFont()) {
                                g.setFont(lineFonts[idx]);
                            }
                            // A span colour above 0 is used as is. Any other value except -1,
                            // including black 000000 and the -2 left by an unparseable colour,
                            // falls back to the element text colour.
                            if (lineColors[idx] != -1) {
                                if (lineColors[idx] > 0) {
                                    curColor = lineColors[idx];
                                } else {
                                    curColor = textColor;
                                }
                                if (!colorExplicitlySet && ((doHighlight && anyHighlight) == false) && curColor != g.getColor()) {
                                    g.setColor(curColor);
                                }
                            }
                            boolean distinctOutline = false;
                            int ol = 0;
                            // The shadow direction in the top byte selects a one-pixel offset: 1
                            // up-left, 2 up, 3 up-right, 4 right, 5 down-right, 6 down, 7
                            // down-left, 8 left. Other values draw the shadow with no offset.
                            if (doHighlight && anyHighlight) {
                                if (focusColor != -1) {
                                    distinctOutline = true;
                                    ol = focusColor >> 24;
                                    g.setColor(focusColor & 0xffffff);
                                }
                            } else {
                                if (borderColor != -1) {
                                    distinctOutline = true;
                                    ol = borderColor >> 24;
                                    g.setColor(borderColor & 0xffffff);
                                }
                            }
                            int iconW = 0;
                            if (lineIcons[idx] > 0) {
                                // A line with an icon shifts its text right by the icon width,
                                // which already includes 3 px of spacing.
                                iconW = iconWidths[lineIcons[idx] - 1];
                            }
                            if (distinctOutline) {
                                colorExplicitlySet = true;
                                int dx = 0, dy = 0;
                                if (ol == 1 || ol == 8 || ol == 7) {
                                    dx = -1;
                                }
                                if (ol == 3 || ol == 4 || ol == 5) {
                                    dx = 1;
                                }
                                if (ol == 1 || ol == 2 || ol == 3) {
                                    dy = -1;
                                }
                                if (ol == 7 || ol == 6 || ol == 5) {
                                    dy = 1;
                                }
                                if (alignment == 0) {
                                    // The vertical position centres the base font within the
                                    // line's stored height: for a 24 px line and a 15 px font, the
                                    // text sits 12 - 7 = 5 px below the line top, plus the ascent
                                    // and text offsets.
                                    g.drawString(text, textX + dx + textOffsetX + iconW, lineY + fontAscent + dy + textOffsetY + (lineHeights[idx] >> 1) - (font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                                }
                                if (alignment == 2) {
                                    g.drawString(text, textX + dx + textOffsetX + iconW, lineY + fontAscent + dy + textOffsetY + (lineHeights[idx] >> 1) - (font.getHeight() >> 1), Graphics.TOP | Graphics.RIGHT);
                                }
                                if (alignment == 1) {
                                    g.drawString(text, textX + dx + textOffsetX + iconW, lineY + fontAscent + dy + textOffsetY + (lineHeights[idx] >> 1) - (font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                                }
                            }
                            // After the shadow pass, the real text colour is restored before the
                            // text itself is drawn over the shadow.
                            if (distinctOutline) {
                                if (doHighlight && anyHighlight) {
                                    g.setColor(highlightColor);
                                } else {
                                    g.setColor(curColor);
                                }
                            }
                            if (lineIcons[idx] > 0) {
                                // The icon is drawn at the text start, vertically centred on the
                                // middle of its line.
                                g.drawImage(icons[lineIcons[idx] - 1], textX + textOffsetX, lineY + fontAscent + textOffsetY + (lineHeights[idx] >> 1), Graphics.VCENTER | Graphics.LEFT);
                            }
                            if (alignment == 0) {
                                g.drawString(text, textX + textOffsetX + iconW, lineY + fontAscent + textOffsetY + (lineHeights[idx] >> 1) - (font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                            }
                            if (alignment == 2) {
                                g.drawString(text, textX + textOffsetX + iconW, lineY + fontAscent + textOffsetY + (lineHeights[idx] >> 1) - (font.getHeight() >> 1), Graphics.TOP | Graphics.RIGHT);
                            }
                            if (alignment == 1) {
                                g.drawString(text, textX + textOffsetX + iconW, lineY + fontAscent + textOffsetY + (lineHeights[idx] >> 1) - (font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                    }
                    // lineY advances even for spacer and skipped lines, so later lines keep their
                    // positions.
                    lineY += lineHeights[idx];
                }
            }
            // rightTextWidth already includes rightPadding, so the right-side form ends the text
            // gap pixels from the right edge. With width 100, gap 4, text 30 and padding 10, the
            // text starts at x + 100 - 4 - 40 + 10 = x + 66 and ends at x + 96.
            if (rightText != null) {
                if (doHighlight && anyHighlight) {
                    g.setColor(textColorHighlight);
                } else {
                    g.setColor(textColorNormal);
                }
                if (rightAlign == 0) {
                    g.drawString(rightText, x + leftInset, baseY + textBaseY + textYOffset, Graphics.TOP | Graphics.LEFT);
                }
                if (rightAlign == 2) {
                    g.drawString(rightText, x + width - gap - rightTextWidth + rightPadding, baseY + textBaseY + textYOffset, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (doHighlight && anyHighlight) {
                content.drawContent(g, x, baseY + top, 40 + variant, clipped);
                if (!clipped) {
                    g.setClip(0, 0, page.width, page.height);
                }
            } else {
                content.drawContent(g, x, baseY + top, 30 + variant, clipped);
                if (!clipped) {
                    g.setClip(0, 0, page.width, page.height);
                }
            }
            if (type == -17) {
                g.setColor(outlineColor);
                g.drawRect(x, baseY + top, width - 1, height - 1);
            }
            // Devices without pointer input get a 41 px crosshair at the map cursor, converted
            // from canvas to screen by subtracting the scroll.
            if (type == -17 && !AdAppsMIDlet.mainCanvas.supportsPointer()) {
                int cx = x + (viewX - scrollX);
                int cy = baseY + top + (viewY - scrollY);
                g.setColor(0x000000);
                g.drawLine(cx - 20, cy, cx + 20, cy);
                g.drawLine(cx, cy - 20, cx, cy + 20);
            }
            if (type == -17) {
                g.setColor(markerColor % (1 << 24));
                int mapY = baseY + top;
                // Scroll bars are drawn only when the top byte of the marker colour is 1; the low
                // 24 bits give their colour.
                if (markerColor >> 24 == 1) {
                    int[] hSlider = computeSlider(canvasWidth, width - 7, scrollX);
                    int[] vSlider = computeSlider(canvasHeight, height - 7, scrollY);
                    g.fillRect(x + 3 + hSlider[0], mapY + height - 6, hSlider[1] + 1, 3);
                    g.fillRect(x + width - 6, mapY + 3 + vSlider[0], 3, vSlider[1] + 1);
                }
            }
            g.translate(-translateX, 0);
            if (highlighted) {
                anyHighlight = false;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the thumb offset and length for a scroll bar, using fixed-point math scaled by 1000.
     * With total 1000 and viewport 200, the thumb is 200 * 200 / 1000 = 40, with a minimum of a
     * tenth of the viewport. At pos 400 the offset is (160000 / 800) * 400 / 1000 = 80, and any
     * pos from 800 up pins it to 160. A content size smaller than the viewport gives a full-length
     * thumb.
     */
    private static int[] computeSlider(int total, int viewport, int pos) {
        int minThumb = viewport / 10;
        int thumbLen;
        if (total < viewport) {
            thumbLen = viewport;
        } else {
            thumbLen = ((viewport * 1000) / total) * viewport / 1000;
        }
        if (thumbLen < minThumb) {
            thumbLen = minThumb;
        }
        int thumbPos;
        if (total - pos > viewport) {
            thumbPos = (((viewport - thumbLen) * 1000) / (total - viewport)) * pos / 1000;
        } else {
            thumbPos = viewport - thumbLen;
        }
        if (thumbPos < 0) {
            thumbPos = 0;
        }
        int[] result = new int[2];
        result[0] = thumbPos;
        result[1] = thumbLen;
        return result;
    }

    /**
     * Height this element adds to the normal top-down flow. Bottom-aligned elements add nothing
     * here and report their height through getBottomSpan. Banner and container elements report the
     * same value from both methods.
     */
    public final int getTopSpan() {
        if (hidden) {
            return 0;
        }
        if (isBanner) {
            return topOffset + paddingTop;
        }
        if (isContainer) {
            return blockHeight;
        }
        if (bottomAligned) {
            return 0;
        }
        return height + topOffset + bottomOffset - extraHeight;
    }

    public final int getBottomSpan() {
        if (hidden) {
            return 0;
        }
        if (isBanner) {
            return topOffset + paddingTop;
        }
        if (isContainer) {
            return blockHeight;
        }
        if (bottomAligned) {
            return height + topOffset + bottomOffset - extraHeight;
        }
        return 0;
    }

    /**
     * Sizes and places the element inside parentWidth. It adjusts the width for anchoring,
     * enclosing block padding and percentages, then wraps the caption through splitLines when
     * cached inputs changed. It then derives width, height, x and textX from padding, limits and
     * alignment, and updates the shared block state. Maps also run their one-time centring and
     * zoom setup. Callers must measure elements in page order, because a banner element's block
     * spans the elements measured after it.
     */
    public final void measure(int parentWidth, PageScreen page) {
        if (firstLayout) {
            // Padding grows only once: padding 10 with pulse level 5 becomes 10 * 115 / 100 = 11.
            if (pulseLevel != 0 && AdAppsMIDlet.mainCanvas.supportsPointer()) {
                paddingTop = paddingTop * (100 + 3 * pulseLevel) / 100;
                paddingBottom = paddingBottom * (100 + 3 * pulseLevel) / 100;
            }
            firstLayout = false;
        }
        if (anchor == -2) {
            // Anchor -2 starts the element where the page's last item ended and removes that width
            // from the space available.
            translateX = page.lastItemBottom;
            parentWidth -= translateX;
        }
        if (parentBlock != null) {
            parentWidth -= parentBlock.paddingLeft + parentBlock.paddingRight + parentBlock.leftInset + parentBlock.gap;
        }
        // With parent width 240, anchor 50 and widthPercent 50, the element is shifted 120 px and
        // gets 120 px of width.
        if (widthPercent != 100 || anchor > 0) {
            translateX = (parentWidth * anchor / 100);
            parentWidth = (parentWidth * widthPercent / 100);
        }
        if (hidden) {
            lastPressed = savedPressed;
            pressed = false;
        } else {
            pressed = savedPressed;
        }
        fontAscent = GameCanvas.fontBaseline(font);
        maxLineWidth = 0;
        if (rightText != null) {
            rightTextWidth = font.stringWidth(rightText) + rightPadding;
        }
        // Space left for text after paddings, insets and rightText: 240 - 4 - 4 - 2 - 2 - 40 gives
        // 188 px.
        int avail = parentWidth - paddingLeft - paddingRight - leftInset - gap - rightTextWidth;
        // The caption test compares references, so a new String with the same text still forces a
        // rewrap; otherwise the widest line from the previous wrap is reused.
        if (!hidden && (anchor == -2 || lastCaption != caption || lastFont != font || lastWidth != avail || !measured || maxLineWidth == -1)) {
            splitLines(avail);
            lastCaption = caption;
            lastFont = font;
            lastWidth = avail;
            measured = true;
        } else {
            maxLineWidth = lastMaxLineWidth;
        }
        lastMaxLineWidth = maxLineWidth;
        width = maxLineWidth + leftInset + gap + rightTextWidth;
        if (layoutMode == 1) {
            width = parentWidth - paddingLeft - paddingRight;
        }
        if (width < minWidth) {
            width = minWidth;
        }
        if (maxWidth != -1 && width > maxWidth) {
            width = maxWidth;
        }
        // lineHeight holds the sum of the wrapped line heights from splitLines, and a positive
        // fixedHeight then overrides it.
        height = lineHeight + paddingTop + paddingBottom;
        if (fixedHeight > 0) {
            height = fixedHeight;
        }
        // -999 asks for vertical centring in the viewport once: viewport 300 and height 100 give
        // top 100, which is stored so later calls keep it.
        if (topOffset == -999) {
            int ttop = (page.viewportHeight - height) >> 1;
            if (ttop < 0) {
                ttop = 0;
            }
            topOffset = ttop;
        }
        top = topOffset;
        textBaseY = top + paddingTop;
        if (heightPercent > 0) {
            heightHint = page.viewportHeight * heightPercent / 100;
        }
        // When the height hint is taller, the text moves into the extra space: hint 60, height 40
        // and verticalAlign 1 move the text down 10 px.
        if (heightHint > height) {
            if (verticalAlign == 1) {
                textBaseY += (heightHint - height) >> 1;
            }
            if (verticalAlign == 2) {
                textBaseY += heightHint - height;
            }
            height = heightHint;
        }
        if (maxHeight != -1 && height > maxHeight) {
            height = maxHeight;
        }
        if (alignment == 0) {
            x = paddingLeft;
            textX = x + leftInset;
        }
        if (alignment == 2) {
            x = parentWidth - width - paddingRight;
            // For right alignment textX is the right text edge, because paint draws with a RIGHT
            // anchor; for centre it is the midpoint between the insets.
            textX = x + width - gap;
        }
        if (alignment == 1) {
            x = paddingLeft + ((parentWidth - paddingLeft - width - paddingRight) >> 1);
            textX = x + leftInset + ((width - leftInset - gap) >> 1);
        }
        // Offset that centres a single font row between the paddings, used for rightText.
        textYOffset = (height - paddingTop - paddingBottom - font.getHeight()) >> 1;
        // rightText drawn before the caption pushes the caption start right by its width.
        if (rightAlign == 0) {
            textX += rightTextWidth;
        }
        if (layoutMode == 2) {
            x = 0;
            width = parentWidth;
        }
        if (columnIndex >= 0) {
            page.recordItemWidth(width, columnIndex);
        }
        if (iconSize >= 0) {
            // Lays the content items out as an icon grid in row-major order. With width 200,
            // iconSize 40 and iconStep 10, stepX is 50 and four icons fit per row. Ten items then
            // need rows 0 to 2, item 5 goes to row 1, column 1, and the height becomes 3 * stepY -
            // iconPad.
            int count = content.itemCount;
            int stepX = iconStep + iconSize;
            int stepY = iconPad + iconSize;
            int onpage = width / stepX;
            int pages = (count - 1) / Math.max(onpage, 1);
            // arrange the content's slots in a grid
            for (int col = 0; col < onpage; col++) {
                for (int row = 0; row <= pages; row++) {
                    int index = onpage * row + col;
                    if (index < count) {
                        content.xs[index] = (short) (stepX * (col));
                        content.ys[index] = (short) (stepY * (row));
                    }
                }
            }
            height = (pages + 1) * stepY - iconPad;
        }
        // A container element closes the open block: the banner element's height becomes the
        // summed child heights plus its paddings, and the container takes the banner's bottom
        // offset and padding as its own span. A banner element opens a new block.
        if (isContainer) {
            if (parentBlock != null) {
                parentBlock.height = blockHeightSum + parentBlock.paddingTop + parentBlock.paddingBottom;
                blockHeight = parentBlock.bottomOffset + parentBlock.paddingBottom;
                parentBlock = null;
            }
        } else if (isBanner) {
            parentBlock = this;
            blockHeightSum = 0;
        } else if (parentBlock != null) {
            // Inside a block, elements are shifted by the banner element's padding and inset.
            // Bottom-aligned elements share a row, so only the tallest of them, held in blockMax,
            // is added together with the next normal element.
            x += parentBlock.paddingLeft + parentBlock.leftInset;
            textX += parentBlock.paddingLeft + parentBlock.leftInset;
            if (!hidden) {
                if (bottomAligned) {
                    blockMax = Math.max(blockMax, height + topOffset + bottomOffset);
                } else if (blockMax > 0) {
                    blockHeightSum += Math.max(blockMax, height + topOffset + bottomOffset);
                    blockMax = 0;
                } else {
                    blockHeightSum += height + topOffset + bottomOffset;
                }
            }
        }
        content.layout(width, height);
        if (type == -17) {
            page.updateMapLayout();
            if (firstLoad) {
                // Map parameters are "|"-separated: slot, base width and height, marker colour in
                // hex, centring mode and coordinates, eight geographic bounds unless "-", and the
                // zoom limits. A marker "1FF0000" parses to 0x1FF0000, whose top byte 1 turns on
                // scroll bars.
                String[] mapParams = PageScreen.split(params, "|");
                scrollX = 0;
                scrollY = 0;
                int[] coords;
                slot = Integer.parseInt(mapParams[0]);
                baseWidth = Integer.parseInt(mapParams[1]);
                baseHeight = Integer.parseInt(mapParams[2]);
                markerColor = Integer.parseInt(mapParams[3], 16);
                GameCanvas.zoomMin = Integer.parseInt(mapParams[16]);
                GameCanvas.zoomMax = Integer.parseInt(mapParams[17]);
                Integer.parseInt(mapParams[18]);
                Integer.parseInt(mapParams[19]);
                if (!mapParams[8].equals("-")) {
                    GameCanvas.setGeoBounds(Integer.parseInt(mapParams[8]), Integer.parseInt(mapParams[9]), Integer.parseInt(mapParams[10]),
                            Integer.parseInt(mapParams[11]), Integer.parseInt(mapParams[12]), Integer.parseInt(mapParams[13]),
                            Integer.parseInt(mapParams[14]), Integer.parseInt(mapParams[15]));
                }
                GameCanvas.loadMap(this, page);
                int calcX, calcY;
                // Centre mode "-" uses the map middle, "n" takes the coordinates as map pixels,
                // and anything else converts them as geographic coordinates.
                if (!mapParams[5].equals("-")) {
                    if (mapParams[5].equals("n")) {
                        calcX = Integer.parseInt(mapParams[6]);
                        calcY = Integer.parseInt(mapParams[7]);
                    } else {
                        coords = GameCanvas.toMapCoords(Integer.parseInt(mapParams[6]), Integer.parseInt(mapParams[7]));
                        calcX = coords[0];
                        calcY = coords[1];
                    }
                } else {
                    calcX = baseWidth / 2;
                    calcY = baseHeight / 2;
                }
                System.out.println("STANDARD CENTER: " + calcX + "x" + calcY);
                // A saved POI name takes priority: the map centres on the first POI with that name
                // and queues its selection with -9977 as the marker and the POI index as the
                // second value.
                if (GameCanvas.savedName[slot] != null) {
                    GameCanvas.poiFilter = GameCanvas.savedName[slot];
                    GameCanvas.savedName[slot] = null;
                }
                if (GameCanvas.poiFilter != null) {
                    if (GameCanvas.poiNames != null) {
                        int goIndex = -1;
                        for (int j = 0; j < GameCanvas.poiCount; j++) {
                            if (GameCanvas.poiFilter.equals(GameCanvas.poiNames[j])) {
                                goIndex = j;
                                break;
                            }
                        }
                        if (goIndex != -1) {
                            calcX = GameCanvas.poiX[goIndex];
                            calcY = GameCanvas.poiY[goIndex];
                            GameCanvas.pendingSelectX[slot] = -9977;
                            GameCanvas.pendingSelectY[slot] = goIndex;
                            System.out.println("BACK CENTER: " + calcX + "x" + calcY);
                        }
                    }
                    GameCanvas.poiFilter = null;
                } else {
                    // A saved position is a previous top-left scroll, so half the element size is
                    // added here and subtracted again below, restoring the same scroll.
                    if (GameCanvas.savedX[slot] != -9998) {
                        calcX = GameCanvas.savedX[slot] + (width >> 1);
                        calcY = GameCanvas.savedY[slot] + (height >> 1);
                        PageScreen.resetFocus = true;
                        System.out.println("SAVE CENTER: " + calcX + "x" + calcY);
                    } else if (GameCanvas.inputX[slot] != -9998) {
                        if (GameCanvas.inputSet[slot]) {
                            coords = GameCanvas.toMapCoords(GameCanvas.inputX[slot], GameCanvas.inputY[slot]);
                            calcX = coords[0];
                            calcY = coords[1];
                        } else {
                            calcX = GameCanvas.inputX[slot];
                            calcY = GameCanvas.inputY[slot];
                        }
                        System.out.println("LASTME CENTER: " + calcX + "x" + calcY);
                    }
                    GameCanvas.savedX[slot] = -9998;
                }
                // A pending trace start overrides every other centre and is consumed, converted
                // from geographic coordinates only when tracing is enabled.
                if (PageScreen.traceStart != -1) {
                    calcX = PageScreen.traceStart;
                    calcY = PageScreen.traceEnd;
                    if (PageScreen.traceEnabled) {
                        coords = GameCanvas.toMapCoords(PageScreen.traceStart, PageScreen.traceEnd);
                        calcX = coords[0];
                        calcY = coords[1];
                    }
                    PageScreen.traceStart = -1;
                }
                // Converts the chosen centre into a top-left scroll, then applies the slot's saved
                // zoom and clamps through moveCursor.
                scrollX = calcX - (width >> 1);
                scrollY = calcY - (height >> 1);
                applyZoom(GameCanvas.zoomPercent[slot], true);
                moveCursor(-1, false);
            }
            firstLoad = false;
        }
    }

    /**
     * Places one word, passed with its trailing space, into the line list greedily. pendingWidth
     * is the room left on the current line and required the full line width. A word that fits the
     * full width starts a new line when the line is fresh or the word does not fit the remaining
     * room, then extends the line end. With required 100 and 30 px left, a 50 px word starts a new
     * line and leaves 50. A word wider than the line is cut where it reaches the room left, the
     * first part is placed, and the rest is retried.
     */
    private void wrapRange(char[] chars, int lineStart, int lineEnd, int required) {
        retry:
        while (true) {
            String s = new String(chars, lineStart, lineEnd - lineStart + 1);
            int currentWidth = font.stringWidth(s);
            if (currentWidth <= required) {
                if (pendingWidth == required || currentWidth >= pendingWidth) {
                    lineStarts.addElement(new Integer(lineStart));
                    lineEnds.addElement(new Integer(lineEnd));
                    pendingWidth = required;
                    lineIndex++;
                }
                if (currentWidth <= pendingWidth) {
                    lineEnds.setElementAt(new Integer(lineEnd), lineIndex);
                    pendingWidth -= currentWidth;
                }
                return;
            }
            // too wide: cut where the remaining space runs out and retry with the rest
            int count = s.length();
            for (int i = 0; i <= count; i++) {
                if (font.stringWidth(s.substring(0, i)) >= pendingWidth) {
                    wrapRange(chars, lineStart, lineStart + i - 2, required);
                    pendingWidth = required;
                    lineStart = lineStart + i - 1;
                    continue retry;
                }
            }
            return;
        }
    }

    /**
     * Wraps one '|'-delimited segment, which always starts on a new line because pendingWidth is
     * reset. Leading and trailing spaces are trimmed, and an all-space or empty segment becomes a
     * blank line marked -1. Each word ends at a space or at the segment's last character.
     */
    private void wrapWords(char[] chars, int lineStart, int lineEnd, int requiredWidth) {
        pendingWidth = requiredWidth;
        for (; lineStart <= lineEnd && chars[lineStart] == 32; lineStart++) {
        }
        for (; lineStart <= lineEnd && chars[lineEnd] == 32; lineEnd--) {
        }
        if (lineEnd < lineStart) {
            lineStarts.addElement(new Integer(-1));
            lineEnds.addElement(new Integer(-1));
            lineIndex++;
            return;
        } else {
            int brk = lineStart;
            for (; lineStart <= lineEnd; lineStart++) {
                if (chars[lineStart] == 32 || lineStart == lineEnd) {
                    wrapRange(chars, brk, lineStart, requiredWidth);
                    brk = lineStart + 1;
                }
            }
        }
    }

    /**
     * Blank lines marked -1 give an empty string; other lines cover an inclusive character range.
     */
    private String getLineText(int line) {
        if (lineFrom[line] == -1) {
            return "";
        }
        return new String(
                textChars,
                lineFrom[line],
                lineTo[line] - lineFrom[line] + 1);
    }

    private void splitLines(int availableWidth) {
        PageScreen.splitStartTime = System.currentTimeMillis();

        lineStarts = new Vector();
        lineEnds = new Vector();
        fontSpanStarts = new Vector();
        fontSpanColors = new Vector();
        fontSpanFonts = new Vector();
        fontSpanIcons = new Vector();
        pendingWidth = 0;
        lineIndex = -1;
        lineCount = 0;
        lineFrom = null;
        lineTo = null;
        iconIndex = 0;
        int cut;
        // Character 321 is the same marker replaced by a space below. Without GPS, everything
        // after it is dropped, and on pointer devices the paddings are set to 15 px.
        if ((cut = caption.indexOf(321)) != -1) {
            if (!GameCanvas.hasGps || !AdAppsMIDlet.hasGpsProvider()) {
                caption = caption.substring(0, cut);
                if (AdAppsMIDlet.mainCanvas.supportsPointer()) {
                    paddingTop = 15;
                    paddingBottom = 15;
                }
            }
            caption = caption.replace('\u0141', ' ');
        }
        caption = caption.trim();
        if (rawCaption != null && captionScreenWidth != GameCanvas.screenWidth) {
            caption = rawCaption;
        }
        // A caption starting with '^' is kept to one truncated first part: the longest prefix
        // whose trimmed text plus "..." stays under availableWidth - 5. Anything after the first
        // '|' is appended unchanged.
        if (caption.length() > 1 && caption.charAt(0) == '^') {
            rawCaption = new String(caption);
            captionScreenWidth = GameCanvas.screenWidth;
            String rest = "";
            if ((cut = caption.indexOf('|')) != -1) {
                rest = caption.substring(cut + 1);
                caption = caption.substring(1, cut);
            } else {
                caption = caption.substring(1);
            }
            try {
                if (font.stringWidth(caption) > availableWidth - 5) {
                    int pos, last = 0;
                    for (pos = 1; pos < caption.length(); pos++) {
                        if (font.stringWidth(caption.substring(0, pos).trim() + "...") >= availableWidth - 5) {
                            break;
                        }
                        last = pos;
                    }
                    caption = caption.substring(0, last).trim() + "...";
                }
            } catch (Exception e) {
            }
            caption = caption + (rest.length() > 0 ? "|" + rest : "");
        }
        textChars = caption.toCharArray();
        int lineStart = 0;
        boolean spanActive = false;
        Font savedFont = font;
        int textPos = 0;
        while (textPos < textChars.length) {
            if (textChars[textPos] == '|') {
                int skip = 0;
                // An icon from the previous span narrows the wrap width of the segment that
                // follows it by the icon width.
                if (iconIndex > 0) {
                    wrapWords(textChars, lineStart, textPos - 1, availableWidth - iconWidths[iconIndex - 1]);
                } else {
                    wrapWords(textChars, lineStart, textPos - 1, availableWidth);
                }
                // Each new segment starts with the base font and no icon, unless the markup that
                // follows opens a new span.
                iconIndex = -1;
                font = savedFont;
                if (textChars[textPos + 1] == '~') {
                    int spanColor;
                    skip += 9;
                    spanColor = -2;
                    String colText = new String(textChars, textPos + 3 + 1, 6);
                    if (textChars[textPos + 9 + 1] != '~') {
                        // Icon characters below 'A' are digits mapping to icons 1 to 10, and
                        // letters map upward from 11; loadIcons fills the shared tables on first
                        // use.
                        if (textChars[textPos + 9 + 1] < 'A') {
                            iconIndex = (textChars[textPos + 9 + 1] - '0') + 1;
                        } else {
                            iconIndex = (textChars[textPos + 9 + 1] - 'A') + 1 + 10;
                        }
                        loadIcons();
                        skip++;
                    }
                    try {
                        spanColor = Integer.parseInt(colText, 16);
                    } catch (Exception e) {
                    }
                    int spanSize = savedFont.getSize();
                    int spanStyle = savedFont.getStyle();
                    if (textChars[textPos + 2 + 1] == 'B') {
                        spanStyle = Font.STYLE_BOLD;
                    }
                    if (textChars[textPos + 2 + 1] == 'I') {
                        spanStyle = Font.STYLE_ITALIC;
                    }
                    if (textChars[textPos + 2 + 1] == 'P') {
                        spanStyle = 0;
                    }
                    if (textChars[textPos + 1 + 1] == 'S') {
                        spanSize = Font.SIZE_SMALL;
                    }
                    if (textChars[textPos + 1 + 1] == 'M') {
                        spanSize = Font.SIZE_MEDIUM;
                    }
                    if (textChars[textPos + 1 + 1] == 'L') {
                        spanSize = Font.SIZE_LARGE;
                    }
                    if (textChars[textPos + 1 + 1] == 'R') {
                        spanSize = Font.SIZE_SMALL;
                    }
                    Font spanFont = Font.getFont(font.getFace(), spanStyle, spanSize);
                    font = spanFont;
                    // The span applies from the next line to be produced, which is the first line
                    // of the segment that follows the markup.
                    fontSpanStarts.addElement(new Integer(lineIndex + 1));
                    fontSpanColors.addElement(new Integer(spanColor));
                    fontSpanFonts.addElement(spanFont);
                    fontSpanIcons.addElement(new Integer(iconIndex));
                    spanActive = true;
                    skip++;
                } else if (fontSpanStarts.size() > 0) {
                    if (spanActive) {
                        // A span end is stored as the negated index of the next line, which marks
                        // that line as returning to the base font.
                        fontSpanStarts.addElement(new Integer(-(lineIndex + 1)));
                        fontSpanColors.addElement(new Integer(-1));
                    }
                    spanActive = false;
                }
                lineStart = textPos + 1 + skip;
            }
            textPos++;
        }
        if (iconIndex > 0) {
            wrapWords(
                    textChars,
                    lineStart,
                    textChars.length - 1,
                    availableWidth - iconWidths[iconIndex - 1]);
        } else {
            wrapWords(
                    textChars,
                    lineStart,
                    textChars.length - 1,
                    availableWidth);
        }
        lineCount = lineIndex + 1;
        // A single-line element keeps only the first wrapped line.
        if (wrapped) {
            int startCut = ((Integer) lineStarts.elementAt(0)).intValue();
            int endCut = ((Integer) lineEnds.elementAt(0)).intValue();
            lineStarts.removeAllElements();
            lineEnds.removeAllElements();
            lineStarts.addElement(new Integer(startCut));
            lineEnds.addElement(new Integer(endCut));
            lineCount = 1;
        }
        lineFrom = new int[lineCount];
        lineTo = new int[lineCount];
        lineWidths = new int[lineCount];
        lineColors = new int[lineCount];
        lineBreaks = new boolean[lineCount];
        lineFonts = new Font[lineCount];
        lineHeights = new byte[lineCount];
        lineIcons = new byte[lineCount];
        maxLineWidth = 0;
        for (int idx = 0; idx < lineCount; idx++) {
            lineColors[idx] = -1;
        }
        int cursor = 0;
        int idx = 0;
        // Span starts set colour, font and icon on their first line; negative entries mark a line
        // break back to the base font. Fonts and icons are read in step with the start entries
        // only.
        for (; idx < fontSpanStarts.size(); idx++) {
            int position = ((Integer) fontSpanStarts.elementAt(idx)).intValue();
            if (position >= 0) {
                lineColors[position] = ((Integer) fontSpanColors.elementAt(idx)).intValue();
                lineFonts[position] = (Font) fontSpanFonts.elementAt(cursor);
                lineIcons[position] = (byte) ((Integer) fontSpanIcons.elementAt(cursor)).intValue();
                cursor++;
            } else {
                lineBreaks[-position] = true;
            }
        }
        Font trackFont = null;
        // A span font carries over to the following lines until a marked break; icon -1 means
        // none.
        for (idx = 0; idx < lineCount; idx++) {
            if (lineBreaks[idx]) {
                trackFont = null;
            }
            if (trackFont != null && lineFonts[idx] == null) {
                lineFonts[idx] = trackFont;
            }
            trackFont = lineFonts[idx];
            if (lineIcons[idx] == -1) {
                lineIcons[idx] = 0;
            }
        }
        lineHeight = 0;
        font = savedFont;
        int standardHeight = font.getHeight() * lineSpacing / 10;
        // Measures each line with the font active on it. Spacer lines starting with '^' are 4 px,
        // or 3 px for "^^", and icon lines are at least as tall as their icon. Two plain lines in
        // a 15 px font give 18 + 18 = 36.
        for (int line = 0; line < lineCount; line++) {
            int lineStartIndex = ((Integer) lineStarts.elementAt(line)).intValue();
            int lineEndIndex = ((Integer) lineEnds.elementAt(line)).intValue();
            if (lineStartIndex >= 0 && lineEndIndex >= 0) {
                for (; lineStartIndex <= lineEndIndex && (textChars[lineStartIndex] == 32); lineStartIndex++) {
                }
                for (; lineStartIndex <= lineEndIndex && (textChars[lineEndIndex] == 32); lineEndIndex--) {
                }
            }
            lineFrom[line] = lineStartIndex;
            lineTo[line] = lineEndIndex;
            if (lineFonts[line] != null && lineFonts[line] != font) {
                font = lineFonts[line];
                standardHeight = font.getHeight() * lineSpacing / 10;
            }
            if (lineBreaks[line]) {
                font = savedFont;
                standardHeight = font.getHeight() * lineSpacing / 10;
            }
            String text = getLineText(line);
            int measureHeight;
            if (text.length() > 0) {
                if (text.charAt(0) == '^') {
                    measureHeight = 4;
                    if (text.length() > 1 && text.charAt(1) == '^') {
                        measureHeight = 3;
                    }
                } else {
                    measureHeight = standardHeight;
                }
            } else {
                measureHeight = standardHeight;
            }
            if (lineIcons[line] > 0) {
                measureHeight = Math.max(measureHeight,
                        iconHeights[lineIcons[line] - 1]);
            }
            lineHeight += measureHeight;
            lineHeights[line] = (byte) measureHeight;
            lineWidths[line] = font.stringWidth(text) + (lineIcons[line] > 0 ? iconWidths[lineIcons[line] - 1] : 0);
            if (lineWidths[line] > maxLineWidth) {
                maxLineWidth = lineWidths[line];
            }
        }
        font = savedFont;
        // fixedHeight acts as a minimum for the summed text height.
        if (lineHeight < fixedHeight) {
            lineHeight = fixedHeight;
        }
        if (font != savedFont) {
            font = savedFont;
        }
        // The temporary vectors are dropped once the per-line arrays are filled.
        lineStarts = null;
        lineEnds = null;
        fontSpanStarts = null;
        fontSpanColors = null;
        fontSpanFonts = null;
        fontSpanIcons = null;
        // Adds this wrap's time to the page-wide total.
        PageScreen.splitTime += System.currentTimeMillis() - PageScreen.splitStartTime;
    }

    /**
     * Second layout pass for elements in a column: the width becomes the shared column width, the
     * element is centred in the row, and textX is recomputed with the same alignment rules as
     * measure. Elements with no column only re-lay out their content.
     */
    public final void layoutInArea(int rowWidth, int[] columnWidths) {
        if (hidden) {
            return;
        }
        if (columnIndex >= 0) {
            int columnWidth = columnWidths[columnIndex];
            width = columnWidth;
            x = (rowWidth - columnWidth) >> 1;
            if (alignment == 0) {
                textX = x + leftInset;
            }
            if (alignment == 2) {
                textX = x + width - gap;
            }
            if (alignment == 1) {
                textX = x + leftInset + ((width - leftInset - gap) >> 1);
            }
            if (rightAlign == 0) {
                textX += rightTextWidth;
            }
            if (layoutMode == 2) {
                x = 0;
                width = rowWidth;
            }
        }
        content.layout(width, height);
    }

    /**
     * Returns the action type when firing all elements or when the element is pressable, and -1
     * for unpressable ones.
     */
    public final int getActionCode(boolean fireAll) {
        if (fireAll) {
            return type;
        }
        if (!pressed) {
            return -1;
        }
        return type;
    }

    // direction is a game action: 1 up, 6 down, 2 left, 5 right
    public final void moveCursor(int direction, boolean fine) {

        // Fine mode moves the map cursor with acceleration: each repeat adds one more pixel, up to
        // 16 px per step once pressTicks reaches its cap of 15. The cursor is clamped to the
        // canvas, nearby POIs are selected, and the view is recentred. Coarse mode scrolls 10 px.
        // Other direction values, such as the -1 and -2 passed by the other methods, only clamp
        // and queue the current scroll.
        if (fine) {
            if (direction == 6) {
                viewY += GameCanvas.pressTicks + 1;
            }
            if (direction == 1) {
                viewY -= GameCanvas.pressTicks + 1;
            }
            if (direction == 2) {
                viewX -= GameCanvas.pressTicks + 1;
            }
            if (direction == 5) {
                viewX += GameCanvas.pressTicks + 1;
            }
            if (viewX < 0) {
                viewX = 0;
            }
            if (viewY < 0) {
                viewY = 0;
            }
            if (viewX > canvasWidth - 1) {
                viewX = canvasWidth - 1;
            }
            if (viewY > canvasHeight - 1) {
                viewY = canvasHeight - 1;
            }
            GameCanvas.selectPoi(viewX, viewY, this, page);
            scrollX = viewX - (width >> 1);
            scrollY = viewY - (height >> 1);
            if (GameCanvas.pressTicks < 15) {
                GameCanvas.pressTicks++;
            }
        } else {
            if (direction == 6) {
                scrollY += 10;
            }
            if (direction == 1) {
                scrollY -= 10;
            }
            if (direction == 2) {
                scrollX -= 10;
            }
            if (direction == 5) {
                scrollX += 10;
            }
        }
        // The scroll is clamped to [0, canvas - element]: with canvas 500, width 200 and scrollX
        // 400, it becomes 300. A map smaller than the element is centred with a negative scroll
        // instead.
        if (scrollX < 0) {
            scrollX = 0;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
        if (canvasWidth > 0 && canvasHeight > 0) {
            if (scrollX + width > canvasWidth) {
                scrollX = canvasWidth - width;
            }
            if (scrollY + height > canvasHeight) {
                scrollY = canvasHeight - height;
            }
        }
        if (width > canvasWidth) {
            scrollX = (-(width - canvasWidth)) >> 1;
        }
        if (height > canvasHeight) {
            scrollY = (-(height - canvasHeight)) >> 1;
        }
        // paint copies the queued scroll into the content on the next draw.
        pendingX = scrollX;
        pendingY = scrollY;
    }

    /**
     * Zooms around the view centre: the scroll is converted to a centre, scaled by the ratio of
     * the new to the old percent, stored as the cursor, and converted back. With width 200,
     * scrollX 100 and zoom going from 100 to 200, the centre 200 becomes 400 and scrollX becomes
     * 300. The canvas size comes from the base size, so repeated zooms do not accumulate rounding.
     */
    public final void applyZoom(int percent, boolean map) {
        canvasWidth = (baseWidth * percent) / 100;
        canvasHeight = (baseHeight * percent) / 100;
        scrollX += (width >> 1);
        scrollY += (height >> 1);
        scrollX = (scrollX * percent) / scalePercent;
        scrollY = (scrollY * percent) / scalePercent;
        viewX = scrollX;
        viewY = scrollY;
        scrollX -= (width >> 1);
        scrollY -= (height >> 1);
        content.scale = percent;
        scalePercent = percent;
        moveCursor(-1, false);
        // layoutKey is set to -1 before content.layout, and the content offset is updated directly
        // without waiting for the next paint.
        content.layoutKey = -1;
        content.layout(width, height);
        content.offsetX = scrollX;
        content.offsetY = scrollY;
        if (map) {
            GameCanvas.pendingZoom = percent;
        }
    }

    /**
     * Scrolls by a drag delta; moveCursor with -2 only clamps and queues the result.
     */
    public final void pan(int dx, int dy) {
        scrollX += dx;
        scrollY += dy;
        moveCursor(-2, false);
    }

    /**
     * Eleven icon slots shared by all elements, loaded once from resources "/ti/0" to "/ti/10".
     * Widths include 3 px of spacing after the icon and heights include 4 px of padding. A slot
     * whose image fails to load keeps a null image and zero sizes.
     */
    private static boolean imagesLoaded = false;
    private static Image[] icons = new Image[11];
    private static byte[] iconWidths = new byte[11];
    private static byte[] iconHeights = new byte[11];

    private static void loadIcons() {
        // The flag is set before loading, so a failed attempt is never retried.
        if (imagesLoaded) {
            return;
        }
        imagesLoaded = true;
        for (int idx = 0; idx < 11; idx++) {
            try {
                Image t;
                if ((t = Image.createImage("/ti/" + idx)) != null) {
                    icons[idx] = t;
                    iconWidths[idx] = (byte) (t.getWidth() + 3);
                    iconHeights[idx] = (byte) (t.getHeight() + 4);
                    System.out.println("Loaded " + idx);
                }
            } catch (Exception e) {
            }
        }
    }

}
