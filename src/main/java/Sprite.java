import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A drawing sprite: frames in palettes, animations of frames, and text when the sprite is a font
 * (its frames are the glyphs, Sprite.charMap maps a char to a frame).
 *
 * Byte layout read by the constructor (numbers unsigned, 16-bit ones big-endian, s8 signed):
 *   u16 frameCount
 *   u8 paletteCount, u8 colorCount, then paletteCount * colorCount colors of 3 bytes (R, G, B);
 *      color 0 of every palette is transparent
 *   u8 lineHeight: pixels from one text line to the next (0: the tallest frame)
 *   frameCount times: u8 width, u8 height, s8 originX, s8 originY (the frame is drawn with this
 *      point at x, y), u8 pixels: 1 when width * height color indexes follow, 0 for a blank frame
 *   u8 animCount, then per animation: u8 length and length times (u16 frame, u8 ticks)
 * Data that is null or ends early leaves the rest empty or zero: a blank sprite draws nothing and a
 * blank font still measures and advances text by its frame widths.
 */
public final class Sprite
{
	/** Data 33: the character map, charMap[c] is the frame (glyph) of char c. */
	public static byte[] charMap;

	/** Frames are drawn over a black copy of themselves one pixel down and right. */
	public boolean shadowed;

	int frameCount, lineHeight, palette, shade;
	int[] frameW, frameH, originX, originY;
	byte[][] pixels;
	int[][] palettes;
	/** Built frame images, [palette][frame]; the extra last row holds the black shadow copies. */
	Image[][] cache;
	int[][] animFrames, animTicks;
	/** Position in animation 0, which paintAnimation plays. */
	int animStep, animTime;

	private int pos;
	private byte[] data;

	public Sprite(byte[] data, int paletteMask)
	{
		this.data = data;
		frameCount = u16();
		int count = u8(), colors = u8();
		palettes = new int[count][];
		for (int p = 0; p < count; p++) {
			int[] pal = new int[colors];
			for (int c = 0; c < colors; c++)
				pal[c] = 0xFF000000 | u8() << 16 | u8() << 8 | u8();
			if ((paletteMask & 1 << p) != 0) {
				if (palettes[palette] == null)
					palette = p; // drawing starts in the first palette built
				palettes[p] = pal;
			}
		}
		lineHeight = u8();
		frameW = new int[frameCount]; frameH = new int[frameCount];
		originX = new int[frameCount]; originY = new int[frameCount];
		pixels = new byte[frameCount][];
		for (int f = 0; f < frameCount; f++) {
			frameW[f] = u8(); frameH[f] = u8();
			originX[f] = (byte) u8(); originY[f] = (byte) u8();
			if (u8() == 1) {
				pixels[f] = new byte[frameW[f] * frameH[f]];
				for (int i = 0; i < pixels[f].length; i++)
					pixels[f][i] = (byte) u8();
			}
		}
		boolean tallest = lineHeight == 0;
		for (int f = 0; tallest && f < frameCount; f++)
			lineHeight = Math.max(lineHeight, frameH[f]);
		int anims = u8();
		animFrames = new int[anims][]; animTicks = new int[anims][];
		for (int a = 0; a < anims; a++) {
			int length = u8();
			animFrames[a] = new int[length]; animTicks[a] = new int[length];
			for (int i = 0; i < length; i++) {
				animFrames[a][i] = u16();
				animTicks[a][i] = u8();
			}
		}
		this.data = null;
		release();
	}

	private int u8()
	{
		return data != null && pos < data.length ? data[pos++] & 0xFF : 0;
	}

	private int u16()
	{
		return u8() << 8 | u8();
	}

	/** Selects the palette that frames and text draw with; a palette that was not built is ignored. */
	public void setPalette(int p)
	{
		if (p >= 0 && p < palettes.length && palettes[p] != null)
			palette = p;
	}

	/** Darkens every color by shade / 512 (0 = as is, 255 = about half); Sprite2.setFade sets it. */
	void setShade(int s)
	{
		if (s != shade) {
			shade = s;
			release();
		}
	}

	/** Drops the built frame images; they are built again when next drawn. */
	public void release()
	{
		cache = new Image[palettes.length + 1][frameCount];
	}

	/** The image of frame f in palette p (p == palettes.length: the black shadow), or null if blank. */
	private Image image(int f, int p)
	{
		if (f < 0 || f >= frameCount || pixels[f] == null || frameW[f] == 0 || frameH[f] == 0)
			return null;
		if (cache[p][f] == null) {
			int[] pal = p < palettes.length ? palettes[p] : null;
			int[] argb = new int[pixels[f].length];
			for (int i = 0; i < argb.length; i++) {
				int c = pixels[f][i] & 0xFF;
				if (c == 0)
					continue;
				if (pal == null)
					argb[i] = 0xFF000000;
				else if (c < pal.length) {
					int scale = 512 - shade;
					argb[i] = 0xFF000000 | ((pal[c] >> 16 & 0xFF) * scale >> 9) << 16 | ((pal[c] >> 8 & 0xFF) * scale >> 9) << 8 | (pal[c] & 0xFF) * scale >> 9;
				}
			}
			cache[p][f] = Image.createRGBImage(argb, frameW[f], frameH[f], true);
		}
		return cache[p][f];
	}

	/**
	 * Draws frame f with its origin at x + dx, y + dy. flags bit 0 mirrors the frame left to right
	 * (about its origin), bit 1 flips it upside down. A blank or missing frame draws nothing.
	 */
	public void paintFrame(Graphics g, int f, int x, int y, int flags, int dx, int dy)
	{
		if (palettes.length == 0 || palettes[palette] == null || image(f, palette) == null)
			return;
		int w = frameW[f], h = frameH[f];
		int left = x + dx - ((flags & 1) != 0 ? w - originX[f] : originX[f]);
		int top = y + dy - ((flags & 2) != 0 ? h - originY[f] : originY[f]);
		// Graphics transforms: 2 = mirror, 1 = mirror and rotate 180 (upside down), 3 = rotate 180
		int transform = (flags & 3) == 1 ? 2 : (flags & 3) == 2 ? 1 : (flags & 3) == 3 ? 3 : 0;
		if (shadowed)
			g.drawRegion(image(f, palettes.length), 0, 0, w, h, transform, left + 1, top + 1, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(image(f, palette), 0, 0, w, h, transform, left, top, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws the current frame of animation 0 (frame 0 if it has none) and moves the animation on one tick. */
	public void paintAnimation(Graphics g, int x, int y, int flags, int dx, int dy)
	{
		if (animFrames.length == 0 || animFrames[0].length == 0) {
			paintFrame(g, 0, x, y, flags, dx, dy);
			return;
		}
		if (animStep >= animFrames[0].length)
			animStep = 0;
		paintFrame(g, animFrames[0][animStep], x, y, flags, dx, dy);
		if (++animTime >= animTicks[0][animStep]) {
			animTime = 0;
			animStep = (animStep + 1) % animFrames[0].length;
		}
	}

	/** Puts animation 0 (paintAnimation) at step i. */
	public void setFrame(int i)
	{
		animStep = i;
		animTime = 0;
	}

	/** Number of animations, and frame and ticks of step i of animation a (Sprite2 plays them). */
	int animCount()
	{
		return animFrames.length;
	}

	int animLength(int a)
	{
		return a >= 0 && a < animFrames.length ? animFrames[a].length : 0;
	}

	int animFrame(int a, int i)
	{
		return animFrames[a][i];
	}

	int animTicks(int a, int i)
	{
		return animTicks[a][i];
	}

	// ---- Text: each char is drawn as its glyph frame; '|' and '\n' break lines ----

	private int glyph(char c)
	{
		if (charMap == null)
			return c - 32;
		return c < charMap.length ? charMap[c] & 0xFF : -1;
	}

	/** Width in pixels of text, up to the first line break. */
	public int stringWidth(String text)
	{
		int w = 0;
		for (int i = 0; i < text.length() && text.charAt(i) != '|' && text.charAt(i) != '\n'; i++) {
			int f = glyph(text.charAt(i));
			if (f >= 0 && f < frameCount)
				w += frameW[f];
		}
		return w;
	}

	/**
	 * Draws one line of text with the current palette. anchor takes Graphics' bits: 1 HCENTER,
	 * 8 RIGHT, else left; 2 VCENTER, 32 BOTTOM, else top (so 1 is centered top, 3 centered on x, y,
	 * 4 left top, 6 left centered, 20 left top, 36 left bottom).
	 */
	public void drawString(Graphics g, String text, int x, int y, int anchor)
	{
		if (text == null)
			return;
		if ((anchor & Graphics.HCENTER) != 0)
			x -= stringWidth(text) >> 1;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= stringWidth(text);
		if ((anchor & Graphics.VCENTER) != 0)
			y -= lineHeight >> 1;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= lineHeight;
		for (int i = 0; i < text.length() && text.charAt(i) != '|' && text.charAt(i) != '\n'; i++) {
			int f = glyph(text.charAt(i));
			if (f < 0 || f >= frameCount)
				continue;
			// glyphs are drawn from their top left corner, whatever their origin
			paintFrame(g, f, x + originX[f], y + originY[f], 0, 0, 0);
			x += frameW[f];
		}
	}

	/** Breaks text into lines no wider than width, at spaces (or inside a word too long), joined by '|'. */
	public String wrapText(String text, int width)
	{
		if (text == null)
			return "";
		StringBuffer out = new StringBuffer();
		int lineStart = 0, lastSpace = -1;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '|' || c == '\n') {
				out.append(text.substring(lineStart, i)).append('|');
				lineStart = i + 1;
				lastSpace = -1;
				continue;
			}
			if (c == ' ')
				lastSpace = i;
			if (i > lineStart && stringWidth(text.substring(lineStart, i + 1)) > width) {
				int end = lastSpace > lineStart ? lastSpace : i;
				out.append(text.substring(lineStart, end)).append('|');
				lineStart = end == lastSpace ? end + 1 : end;
				lastSpace = -1;
			}
		}
		return out.append(text.substring(lineStart)).toString();
	}

	/** Draws text of several lines ('|' or '\n' between them), each aligned by anchor; the vertical part places the whole block. */
	public void drawWrapped(Graphics g, String text, int x, int y, int anchor)
	{
		if (text == null)
			return;
		int lines = pageLines(text);
		if ((anchor & Graphics.VCENTER) != 0)
			y -= lines * lineHeight >> 1;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= lines * lineHeight;
		int start = 0;
		for (int i = 0; i < lines; i++) {
			drawString(g, text.substring(start), x, y + i * lineHeight, anchor & (Graphics.HCENTER | Graphics.RIGHT | Graphics.LEFT));
			start = nextLine(text, start);
		}
	}

	private static int pageLines(String text)
	{
		int count = 1;
		for (int i = 0; i < text.length(); i++)
			if (text.charAt(i) == '|' || text.charAt(i) == '\n')
				count++;
		return count;
	}

	private static int nextLine(String text, int start)
	{
		while (start < text.length() && text.charAt(start) != '|' && text.charAt(start) != '\n')
			start++;
		return start + 1;
	}

	/** Number of lines (pages of drawScrolling) that text takes when wrapped to width. */
	public int countPages(String text, int width)
	{
		return pageLines(wrapText(text, width));
	}

	/**
	 * Draws page `page` of text wrapped to width, a page being `lines` lines, from its left edge at x
	 * and centered on y; pages is the page count (countPages) and the page number wraps around it.
	 */
	public void drawScrolling(Graphics g, String text, int x, int y, int width, int lines, int page, int pages)
	{
		String wrapped = wrapText(text, width);
		int start = 0;
		for (int i = 0; i < (pages > 0 ? page % pages : page) * lines; i++)
			start = nextLine(wrapped, start);
		int end = start;
		for (int i = 0; i < lines && end < wrapped.length(); i++)
			end = nextLine(wrapped, end);
		if (start < wrapped.length())
			drawWrapped(g, wrapped.substring(start, Math.min(end, wrapped.length() + 1) - 1), x, y, Graphics.LEFT | Graphics.VCENTER);
	}
}
