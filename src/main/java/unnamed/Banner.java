package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The drawable content of one element: images placed in it, or a map and its markers.
// Item i: values[i] >= 0 is an index into GameCanvas's image tables; a negative value is a
// map marker (-1000-k a point of type image k, -2000-k the selected point, -2997 my position,
// -2999 the selection, -3000 an input point). xs/ys place the item in pixels from the element's
// corner, on a map in map pixels that follow the zoom; ys -9998 hides it. states: 0 behind the
// text, 1 behind when not focused, 2 behind when focused, others over the text (markers 99).
// flags: 0 any variant, k only when the element's variant is k-1.
public final class Banner {
	public int itemCount = 0;

	public short[] values = new short[0];

	public byte[] kinds = new byte[0];

	public byte[] states = new byte[0];

	public short[] xs = new short[0];

	public short[] ys = new short[0];

	public byte[] flags = new byte[0];

	public int scale = 100;

	public int offsetX = 0;

	public int offsetY = 0;

	// -1 when the items changed since the last layout, which then resolves the images again
	public int selectedIndex = -1;

	public int layoutKey = -1;

	public boolean isMap = false;

	public boolean scrollable = false;

	private PageScreen page = null;

	private int[] imageSlots = new int[0];

	private int[] posX = new int[0];

	private int[] posY = new int[0];

	private int width = 0;

	private int height = 0;

	public Banner(DataInputStream stream, PageScreen page) throws IOException {
		this.page = page;
		itemCount = stream.readShort();
		values = new short[itemCount];
		kinds = new byte[itemCount];
		states = new byte[itemCount];
		xs = new short[itemCount];
		ys = new short[itemCount];
		flags = new byte[itemCount];
		for (int i = 0; i < itemCount; i++) {
			values[i] = stream.readShort();
			kinds[i] = stream.readByte();
			states[i] = stream.readByte();
			xs[i] = stream.readShort();
			ys[i] = stream.readShort();
			flags[i] = stream.readByte();
		}
	}

	public Banner(PageScreen page) {
		this.page = page;
	}

	public static Image scaleImage(Image source, int width, int height,
			boolean keepAlpha) {
		int sourceWidth = source.getWidth();
		int sourceHeight = source.getHeight();
		if (width < 1)
			width = 1;
		if (height < 1)
			height = 1;
		int[] sourcePixels = new int[sourceWidth * sourceHeight];
		source.getRGB(sourcePixels, 0, sourceWidth, 0, 0, sourceWidth,
				sourceHeight);
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			int sourceRow = y * sourceHeight / height * sourceWidth;
			for (int x = 0; x < width; x++)
				pixels[y * width + x] = sourcePixels[sourceRow + x
						* sourceWidth / width];
		}
		return Image.createRGBImage(pixels, width, height, keepAlpha);
	}

	public final void bind(PageScreen page) {
		this.page = page;
		layout(page);
	}

	// resolves and loads the images of the items, and of the points of a map; the map's own
	// image is loaded when it is drawn, after the zoom that loadImage scales it to is set
	public final void layout(PageScreen page) {
		this.page = page;
		imageSlots = new int[itemCount];
		for (int i = 0; i < itemCount; i++) {
			int imageIndex = values[i];
			if (imageIndex <= -1000 && imageIndex > -2000)
				imageIndex = -1000 - imageIndex;
			imageSlots[i] = -1;
			if (imageIndex >= 0 && GameCanvas.imageIds != null
					&& imageIndex < GameCanvas.imageIds.length)
				imageSlots[i] = isMap && values[i] >= 0 ? GameCanvas.imageIds[imageIndex]
						: GameCanvas.loadImage(imageIndex);
		}
		selectedIndex = itemCount;
		layoutKey = -1;
	}

	// places the items for an element of that size
	public final void layout(int width, int height) {
		int key = (width * 4099 + height) * 1009 + scale;
		if (key == layoutKey && selectedIndex == itemCount
				&& posX.length == itemCount)
			return;
		layout(page);
		this.width = width;
		this.height = height;
		posX = new int[itemCount];
		posY = new int[itemCount];
		for (int i = 0; i < itemCount; i++) {
			Image image = imageAt(i);
			int imageWidth = image == null ? 0 : image.getWidth();
			int imageHeight = image == null ? 0 : image.getHeight();
			if (isMap && values[i] < 0) {
				// a marker keeps its size: the point under it, kept as the corner of a
				// GameCanvas.poiIcon, follows the zoom
				posX[i] = (xs[i] + GameCanvas.iconHalfWidth) * scale / 100
						- (imageWidth >> 1);
				posY[i] = (ys[i] + GameCanvas.iconHeight) * scale / 100
						- imageHeight;
			} else if (isMap) {
				posX[i] = xs[i] * scale / 100;
				posY[i] = ys[i] * scale / 100;
			} else {
				posX[i] = xs[i];
				posY[i] = ys[i];
			}
		}
		layoutKey = key;
	}

	public final boolean hasImage() {
		for (int i = 0; i < itemCount; i++) {
			if (imageAt(i) != null)
				return true;
		}
		return false;
	}

	private Image imageAt(int index) {
		int value = values[index];
		Image image = null;
		if (index < imageSlots.length && imageSlots[index] >= 0)
			image = GameCanvas.images[imageSlots[index]];
		if (value == -2997)
			return GameCanvas.gpsIcon;
		if (value == -3000)
			return GameCanvas.hereIcon;
		if (value <= -2000 && value > -2997)
			return GameCanvas.poiIcon;
		if (value <= -1000 && value > -2000 && image == null)
			return GameCanvas.mapIcon;
		return image;
	}

	// mode: 10 behind the text, 20 behind it focused, 30 over the text, 40 over it focused;
	// plus the element's variant
	public final void drawContent(Graphics g, int x, int y, int mode,
			boolean clipped) {
		if (posX.length != itemCount)
			return;
		int layer = mode / 10;
		int variant = mode % 10;
		int scrollX = scrollable ? offsetX : 0;
		int scrollY = scrollable ? offsetY : 0;
		int clipX = g.getClipX(), clipY = g.getClipY();
		int clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
		if (scrollable)
			g.clipRect(x, y, width, height);
		for (int i = 0; i < itemCount; i++) {
			if (ys[i] == -9998 || values[i] == -2999)
				continue;
			if (flags[i] != 0 && flags[i] - 1 != variant)
				continue;
			int state = states[i];
			boolean draw;
			if (state == 0)
				draw = layer == 1 || layer == 2;
			else if (state == 1 || state == 2)
				draw = layer == state;
			else
				draw = layer == 3 || layer == 4;
			if (!draw)
				continue;
			if (values[i] >= 0 && imageSlots[i] >= 0
					&& GameCanvas.images[imageSlots[i]] == null)
				GameCanvas.loadImage(values[i]);
			Image image = imageAt(i);
			if (image != null)
				g.drawImage(image, x + posX[i] - scrollX, y + posY[i] - scrollY,
						Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
