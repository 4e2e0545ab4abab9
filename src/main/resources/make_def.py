#!/usr/bin/env python3
"""Writes the sample app that the player reads: /def, /map, the placeholder images under i/
and ti/, and files/news, files/map0, all beside this script.  Run: python3 make_def.py

/def: header (image count, strings, one binary block of element styles, start image,
background, the two marker lines, image tables, start/touch/soft-key/fallback screens,
screen count, language), then one record per screen: background colour, element count,
the elements.  /map: per screen its index (short) and its record's offset in /def (int)."""
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))


def xstr(text):  # GameCanvas.readString: length, then the UTF-8 bytes XOR-ed with 0xAA
    data = text.encode("utf-8")
    return struct.pack(">h", len(data)) + bytes(b ^ 0xAA for b in data)


def utf(text):  # DataInputStream.readUTF
    data = text.encode("utf-8")
    return struct.pack(">H", len(data)) + data


def color(rgb):  # GameCanvas.readInt24: low byte, then the high 16 bits
    return struct.pack(">BH", rgb & 0xFF, rgb >> 8)


def png(path, width, height, rgb):  # a blank one-colour placeholder
    raw = b"".join(b"\0" + bytes(((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255)) * width for _ in range(height))
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as out:
        out.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
                  + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


# ---- images: /i/<id> (id, width, height, colour, released on leaving a screen, scaled with the map zoom)
IMAGES = [(0, 96, 48, 0x1C4E7C, False, False),   # splash
          (1, 48, 32, 0xE08020, False, False),   # content image of the home screen
          (2, 400, 300, 0xB8D8B0, True, True),   # map of slot 0
          (3, 12, 12, 0xC02020, False, False)]   # point of interest
TABLE = [0, 1, 2, 3]  # image table: entry -> image id (Banner values index this table)
for ident, w, h, rgb, _, _ in IMAGES:
    png(os.path.join(HERE, "i", str(ident)), w, h, rgb)
for name, w, h, rgb in [("w", 32, 32, 0x808080), ("st", 16, 16, 0x1C4E7C), ("sh", 16, 16, 0x1C4E7C),
                        ("ma", 12, 12, 0xFFD000), ("mn", 12, 12, 0x2040C0), ("gps", 10, 10, 0x0060FF),
                        ("here", 10, 10, 0x00A000), ("0", 10, 10, 0x20A020), ("10", 10, 10, 0x0060FF)]:
    png(os.path.join(HERE, "ti", name), w, h, rgb)

# ---- element styles: the blocks of PageElement.load(), written once each into the binary block
FONT_SMALL, FONT_MEDIUM, FONT_LARGE = 0, 1, 2
BOLD = 1 << 2
CENTER, RIGHT = 1 << 5, 2 << 5


def style(items=(), shapes=(), pad=(4, 4, 2, 2), fill=None, outline=None, text=0x000000, focus=None,
          focusable=False, header=False, bottom=False, font=FONT_MEDIUM, percent=None, anchor=None,
          column=None, height=None, options=None, has_image=False, right_text=None, stretch=True,
          align=None, inset=None):
    f = [0] * 7
    body = b""
    f[0] |= 1  # every element has its content (Banner): count, then value kind state x y flag
    body += struct.pack(">h", len(items))
    for value, x, y, state in items:  # x, y in pixels from the element's corner
        body += struct.pack(">hbbhhb", value, 1, state, x, y, 0)
    if shapes:
        f[0] |= 2
        body += struct.pack(">h", len(shapes) * 5)
        for kind, rgb, x, y, w, h in shapes:  # kind: 0 line, 1 rect, 2 filled rect, 3 oval, 4 filled oval
            body += struct.pack(">iiiii", (kind << 24) | rgb, x, y, w, h)
    if percent is not None:
        f[0] |= 8
        body += struct.pack(">b", percent)
    if anchor is not None:
        f[0] |= 0x10
        body += struct.pack(">b", anchor)
    if column is not None:
        f[0] |= 0x40
        body += struct.pack(">b", column)
    if height is not None:
        f[1] |= 2
        body += struct.pack(">h", height)
    f[2] |= 0x40 | 0x80
    body += struct.pack(">bb", pad[0], pad[1])
    if inset is not None:  # room for an icon at each side of the text
        f[3] |= 4 | 8
        body += struct.pack(">bb", inset, inset)
    f[3] |= 0x10 | 0x20 | 0x40
    body += struct.pack(">bb", pad[2], pad[3]) + color(text)
    if outline is not None:
        f[4] |= 8
        body += color(outline)
    if fill is not None:
        f[4] |= 0x10
        body += color(fill)
    if focus is not None:  # background and text colour of the focused element
        f[4] |= 0x40 | 0x80
        body += color(focus[0]) + color(focus[1])
    if right_text is not None:  # right-hand text, 10 pixels in from the right edge
        f[5] |= 1 | 2 | 4
        body += struct.pack(">B", 0x80 | 10) + color(right_text) + color(right_text)
    if stretch:  # as wide as the screen
        f[5] |= 0x08
    if focusable:
        f[5] |= 0x20
    if bottom:
        f[5] |= 0x40
    if has_image:
        f[6] |= 1
    if header:
        f[6] |= 2
    if options:
        f[6] |= 0x10
        body += xstr(options)
    if align is None:
        align = CENTER if header else 0
    return bytes(f) + body + struct.pack(">b", font | (BOLD if header else 0) | align)


SEARCH_RULE = "place|found|search_count|search_error|search_none|search_hint|e|%s"
SEARCH_TEXTS = "Not a number.|Type at least three letters.|Nothing found."
LINK = dict(focusable=True, fill=0xF0F0F0, outline=0xC0C0C0, focus=(0x1C4E7C, 0xFFFFFF), text=0x1C4E7C)
STYLES = {
    "header": style(header=True, fill=0x1C4E7C, text=0xFFFFFF, pad=(0, 0, 4, 4)),
    "text": style(),
    "small": style(font=FONT_SMALL, text=0x404040),
    "link": style(**LINK),
    "image": style(items=[(1, 60, 4, 0)], height=40, has_image=True),
    "shape": style(shapes=[(2, 0xE08020, 10, 4, 40, 20), (1, 0x1C4E7C, 60, 4, 40, 20), (4, 0x20A020, 110, 2, 24, 24)],
                   height=30),
    "left": style(bottom=True, fill=0xDDDDDD, percent=50, focus=(0x1C4E7C, 0xFFFFFF)),
    "right": style(bottom=True, fill=0xDDDDDD, anchor=-2, focus=(0x1C4E7C, 0xFFFFFF)),
    "column": style(column=0, fill=0xDDEEFF, stretch=False),
    "row": style(fill=0xEEEEEE, stretch=False),
    "rowtail": style(fill=0xFFEECC, anchor=-2, stretch=False),
    "price": style(right_text=0x808080),
    "icons": style(items=[(3, 0, 0, 0)] * 11, percent=50, options="IC|12|28|4"),  # a grid of 12-pixel icons
    "map": style(items=[(2, 0, 0, 0)], height=150),
    "maptitle": style(header=True, fill=0x1C4E7C, text=0xFFFFFF, align=0, inset=16,
                      items=[(3, 2, 4, 3), (3, 150, 4, 3)]),
    "distance": style(options="GPS|14410000|50095000"),
}
BLOCK = b""
OFFSETS = {}
for name, block in STYLES.items():
    OFFSETS[name] = len(BLOCK)
    BLOCK += block

# ---- screens: (background, elements); an element is a dict of
# style, caption, type (>= 0 a screen, or an action code), id, action, params, cond (conditions),
# right (right-hand text), hidden, kind (3 left command, 4 right command)
LANG, HOME, SECOND, CONTACT, SETTINGS, FORM, SEARCH, NEWS, MAP = 0, 1, 2, 3, 4, 5, 6, 7, 8
# screen, title, searchable data (name~price~district~opening hours), the name on the map, position
# (longitude, latitude in millionths of a degree, or None: a point given in map pixels only)
PLACES = [(9, "Hotel Alpha", "hotel alpha~120~old town~0700|2300", "ALPHA", (14410000, 50095000)),
          (10, "Hotel Beta", "hotel beta~80~river~2200|0600", "BETA", (14430000, 50080000)),
          (11, "Cafe Gamma", "cafe gamma~15~old town~1100|0300", "GAMMA", None)]
# the map of slot 0: image 2 (400 x 300) spans longitude 14.40-14.44 and latitude 50.10-50.07
MAP_PARAMS = "|".join(["0", "400", "300", "1404040", "-", "-", "-", "-",
                       "0", "0", "14400000", "50100000", "400", "300", "14440000", "50070000", "50", "200", "0", "0"])
MAP_MENU = "GOTO:Open the point,SELPOI:Selected point,MYPOS:My position,ZOOMIN:Zoom in,ZOOMOUT:Zoom out"

NEWS_URL = "http://localhost:8731/news"  # the news download, from a server on this machine


def el(style_name, caption="", **fields):
    return dict(style=style_name, caption=caption, **fields)


def commands(left=None, right=("Back", -7)):
    out = []
    if left:
        out.append(el("left", left[0], type=left[1], action=left[2] if len(left) > 2 else None, kind=3))
    else:
        out.append(el("left", "", type=-1, kind=3))  # an empty command: GameCanvas skips -1
    out.append(el("right", right[0], type=right[1], kind=4))
    return out


LOREM = ("The guide is built from one compiled description: every screen, text, image and link of it. "
         "Scroll with the up and down keys or drag the page; the header stays where it is. ")
SCREENS = {
    LANG: (0xFFFFFF, [
        el("header", "Language"),
        el("link", "English", type=-48, action="LANG=en", params=str(HOME)),
        el("link", "\u010ce\u0161tina", type=-48, action="LANG=cz", params=str(HOME)),
    ]),
    HOME: (0xFFFFFF, [
        el("header", "\\$", text_index=0),
        el("text", LOREM + "|~MBC02020~Red and bold on its own line| and the |~SP20A0200~icon line| back to plain text."),
        el("image"),
        el("shape"),
        el("text", "Shown in English only.", cond="l:en"),
        el("text", "Jen \u010desky.", cond="l:cz"),
        el("small", "Shown on touch phones only.", cond="t:touch"),
        el("link", "Second screen", type=SECOND),
        el("link", "Contact", type=CONTACT),
        el("link", "Settings", type=SETTINGS),
        el("link", "Form", type=FORM),
        el("link", "Search", type=SEARCH, params="CLEARFIND"),
        el("link", "News", type=NEWS),
        el("link", "Map", type=MAP),
        el("link", "Language (no way back)", type=LANG, params="NOBACK"),
        el("text", LOREM * 3),
        el("small", "End of the home screen."),
    ] + commands(("Menu", -49, "_G=%d:Second screen,_H=%d:Language,_W=http;//localhost/:Web site,"
                           "_N=FONT=1:Medium font" % (SECOND, LANG)), ("Exit", -8))),
    SECOND: (0xF8F8F0, [
        el("header", "Second screen"),
        el("text", "A column of equal widths, then a row of two:"),
        el("column", "Short"),
        el("column", "A longer entry"),
        el("row", "Row start"),
        el("rowtail", "and its tail"),
        el("price", "Coffee", right="2.50"),
        el("icons"),
        el("link", "Back to the start", type=-7),
    ] + commands()),
    CONTACT: (0xFFFFFF, [
        el("header", "Contact"),
        el("link", "Web site", type=-11, action="http://localhost/"),
        el("link", "Write to us", type=-11, action="mailto:info@example.com"),
        el("link", "Call us", type=-14, action="+420123456789"),
        el("link", "Send an SMS", type=-10, action="+420123456789|Hello"),
    ] + commands()),
    SETTINGS: (0xFFFFFF, [
        el("header", "Settings"),
        el("text", "Font size"),
        el("link", "Small", type=-48, action="FONT=0"),
        el("link", "Medium", type=-48, action="FONT=1"),
        el("link", "Large", type=-48, action="FONT=2"),
        el("text", "Language"),
        el("link", "English", type=-48, action="LANG=en"),
        el("link", "\u010ce\u0161tina", type=-48, action="LANG=cz"),
    ] + commands()),
    FORM: (0xFFFFFF, [  # params: kind|title|label|OK label|length; the caption is the default
        el("header", "Form"),
        el("link", "Jan", type=-12, params="T|Name|Your name|OK|20"),
        el("link", "secret", type=-12, params="H|Password|Password|OK|10"),
        el("link", "your age", type=-12, params="N|Age|Age in years|OK|3"),
        el("link", "+420", type=-12, params="P|Phone|Phone number|OK|16"),
        el("link", "24.12.2026", type=-12, params="Q|Date|Arrival|OK|10"),
        el("link", "", type=-12, params="Q|Date|Departure|OK|10"),
        el("link", "12:30", type=-12, params="W|Time|Time|OK|5"),
    ] + commands()),
    # search: rules in the button's action (field ~-segment, operator, value; $t<id> is the caption of
    # that element here), messages in its params: not a number | too short | nothing found
    SEARCH: (0xFFFFFF, [
        el("header", "Search"),
        el("small", "Name of a place:"),
        el("link", "", type=-12, id="query", params="T|Search|Name|Find|20"),
        el("link", "Find by name", id="search_button", action=SEARCH_RULE % "0|c|$tquery", params=SEARCH_TEXTS),
        el("small", "Highest price:"),
        el("link", "any", type=-12, id="maxprice", params="N|Price|Highest price|OK|5"),
        el("link", "Find by price", id="search_button", action=SEARCH_RULE % "1|<=|$tmaxprice", params=SEARCH_TEXTS),
        el("link", "Open now", id="search_button", action=SEARCH_RULE % "3|t|0", params=SEARCH_TEXTS),
        el("text", "Type a name or a price, then search.", id="search_hint"),
        el("small", "Searching", id="search_count", hidden=True),
        el("text", "", id="search_error", hidden=True),
        el("text", "", id="search_none", hidden=True),
        el("link", "", id="found", hidden=True),
    ] + commands()),
    # news: from files/news (or the copy downloaded before); the news_* elements are templates
    NEWS: (0xFFFFFF, [
        el("header", "", id="news_title", action="News", params="city"),
        el("small", "Updated DD.MM.YYYY", id="news_update", hidden=True),
        el("link", "", id="news_category", hidden=True),
        el("link", "", id="news_stitle", hidden=True),
        el("small", "", id="news_idate", hidden=True),
        el("text", "", id="news_ititle", hidden=True),
        el("text", "", id="news_itext", hidden=True),
        el("link", "", id="news_ibutton", hidden=True),
        el("text", "No news.", id="news_notfound", hidden=True),
        el("link", "Download news", id="news_dl_button", action=NEWS_URL, cond="_g_nu"),
        el("small", "Downloading...", id="news_dl_progress", hidden=True),
        el("text", "No connection.", id="news_dl_err_con", hidden=True),
        el("text", "The news could not be read.", id="news_dl_err_dat", hidden=True),
        el("text", "No news to download.", id="news_dl_empty", hidden=True),
    ] + commands()),
    # the map: params slot|width|height|marker colour|-|centre|x|y|geo bounds (map x, y, longitude,
    # latitude of two corners)|zoom min|zoom max|-|-; action: the image of each point type
    MAP: (0xFFFFFF, [
        el("maptitle", "", id="map_title", hidden=True),
        el("map", "", type=-17, params=MAP_PARAMS, action="3"),
        el("small", "Tap a point, then Menu, Open the point.", cond="t:touch"),
        el("small", "Move the cross with the keys; fire opens the point.", cond="t:classic"),
        el("text", "Your position is known.", cond="ig"),
        el("text", "No position yet.", cond="ng"),
    ] + commands(("Menu", -49, MAP_MENU))),
}
for number, title, data, name, position in PLACES:
    SCREENS[number] = (0xFFFFFF, [el("header", title, id="place", params=data),
                                  el("text", "A place to stay or to eat: " + data.replace("~", ", ").replace("|", "-") + ".")]
                       + commands(("Menu", -49, "_S=%d|0|%s|0:On the map"
                                                  % (MAP, "%d|%d|y" % position if position else "200|150|n"))))
SCREENS[9][1].insert(2, el("distance", "Distance: n.nnkm"))
SCREENS[9][1].insert(3, el("text", "Walk thereŁ with the map"))
SCREENS[HOME][1][-2]["action"] += ",_M=%d|0|-1|0:Hotels on the map" % MAP

STRINGS = ["Selvalix Guide"]


def news_file():  # loadNews records: q update date, c categories, i entries (ii: opens a detail)
    always, old = "20000101~20991231", "20100101~20101231"
    records = ["q~10~12~2026",
               "c~en~city~Events~" + always, "c~en~city~Sport~" + always, "c~en~city~Old news~" + old,
               "ii~city~en~Events~" + always + "~10.12.2026~Concert in the park~Music all evening."
               "|_WEB#Web site#http://localhost/concert|_SMS#Book by SMS#+420123456789#CONCERT"
               "|_CALL#Call the box office#+420123456789|_EMAIL#Write to us#box@example.com",
               "it~city~en~Events~" + always + "~11.12.2026~Market~Christmas market on the square.",
               "ii~city~en~Sport~" + always + "~12.12.2026~Match~The home team plays at six."]
    return b"".join(xstr(r) for r in records)


def map_file():  # loadMap records: t|track|colour|geo?|x|y|x|y..., p|language|type|name|geo?|x|y|label|screen
    records = ["t|-1|C02020|n|50|250|150|200|300|200|350|100"]
    for number, title, data, name, position in PLACES:
        for language in ("en", "cz"):
            where = "y|%d|%d" % position if position else "n|200|150"
            records.append("p|%s|0|%s|%s|%s|%d" % (language, name, where, title, number))
    return b"".join(xstr(r) for r in records)


os.makedirs(os.path.join(HERE, "files"), exist_ok=True)
with open(os.path.join(HERE, "files", "news"), "wb") as out:
    out.write(news_file())
with open(os.path.join(HERE, "files", "map0"), "wb") as out:
    out.write(map_file())


def element(e):
    flags, body = 0, b""
    if "text_index" in e:
        flags |= 1
        body += struct.pack(">b", e["text_index"])
    if e.get("type") is not None:
        flags |= 2
        body += struct.pack(">h", e["type"])
    for bit, key in ((4, "id"), (8, "action"), (0x10, "params"), (0x20, "caption")):
        if e.get(key) is not None:
            flags |= bit
            body += xstr(e[key])
    if e.get("hidden"):
        flags |= 0x40
    for bit, key in ((0x80, "right"), (0x100, "cond")):
        if e.get(key) is not None:
            flags |= bit
            body += xstr(e[key])
    return struct.pack(">h", flags) + body + struct.pack(">bi", e.get("kind", 1), OFFSETS[e["style"]])


header = struct.pack(">h", len(IMAGES))
header += struct.pack(">b", len(STRINGS)) + b"".join(xstr(s) for s in STRINGS)
header += struct.pack(">bh", 1, len(BLOCK)) + BLOCK
header += struct.pack(">hib", 0, 0xFFFFFF, 0)  # start image (table entry 0), background
header += utf("Athene Platform 5.0") + utf("Copyright (c) 2009 - 2011 Example Studio Ltd.")
for _, _, _, _, released, fixed in IMAGES:
    header += struct.pack(">?", released) + (struct.pack(">?", fixed) if released else b"")
header += struct.pack(">h", len(TABLE))
for ident in TABLE:
    w, h = IMAGES[ident][1], IMAGES[ident][2]
    header += struct.pack(">hbhhh", ident, 1, w, h, -1)  # scale 1, draw size, no offset
header += struct.pack(">hhhh", HOME, -1, -1, LANG)  # start, touch, soft-key and fallback screens
header += struct.pack(">hhhh", 0, 0, 0, 0) + struct.pack(">h", len(SCREENS)) + xstr("NULL")

records, index = b"", b""
for number in sorted(SCREENS):
    background, elements = SCREENS[number]
    index += struct.pack(">hi", number, len(header) + len(records))
    records += struct.pack(">ii", background, len(elements)) + b"".join(element(e) for e in elements)
with open(os.path.join(HERE, "def"), "wb") as out:
    out.write(header + records)
with open(os.path.join(HERE, "map"), "wb") as out:
    out.write(index)
