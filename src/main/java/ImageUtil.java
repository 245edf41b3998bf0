import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads the game's images. A sheet (.bin) is a palette PNG; it is drawn in one of the palettes
 * of /paletas.bin (RacingCanvas.paletteData: the PLTE chunk's data and CRC) and cut into frames.
 */
public final class ImageUtil
{
	/**
	 * Cuts count frames from the sheet, starting at frame first of frames (x, y, width, height each),
	 * in the palette sheetInfo[0].
	 */
	public final Image[] loadSheet(String path, short count, short first, short[] frames, byte[] sheetInfo)
	{
		// Only the first byte of sheetInfo is read, as the palette number.
		final Image sheet = loadPaletteImage(path, sheetInfo[0]);
		final Image[] images = new Image[count];
		for (int i = 0; i < count; ++i)
		{
			// Four shorts per frame; first 2 with i = 1 starts at frames[12].
			final int frame = (first + i) << 2;
			images[i] = Image.createImage(sheet, frames[frame], frames[frame + 1], frames[frame + 2], frames[frame + 3], 0);
		}
		return images;
	}// loadSheet

	/**
	 * The font sheet, in the given palette when recolour is set.
	 */
	public final Image loadFontSheet(String path, byte palette, boolean recolour)
	{
		// -1 keeps the PNG's own palette.
		return loadPaletteImage(path, recolour ? palette : -1);
	}// loadFontSheet

	public static Image loadImage(String path)
	{
		try
		{
			return Image.createImage(path);
		}
		catch (Exception ex)
		{
			// Returns null when the image can't be read or decoded, so callers must check.
			return null;
		}
	}// loadImage

	/**
	 * Draws the whole image with a Sprite.TRANS_* transform.
	 */
	public static void drawImage(Graphics g, Image image, int x, int y, int anchor, int transform)
	{
		// The whole image is drawn through drawRegion so the transform applies to it.
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}// drawImage

	/**
	 * A translucent rectangle of the colour argb.
	 */
	public static void fillAlpha(Graphics g, int argb, int x, int y, int width, int height)
	{
		// One ARGB value per pixel, allocated on every call.
		final int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; ++i)
			pixels[i] = argb;
		// true makes drawRGB blend by each pixel's alpha.
		g.drawRGB(pixels, 0, width, x, y, width, height, true);
	}// fillAlpha

	private Image loadPaletteImage(String path, int palette)
	{
		final byte[] png = RacingCanvas.readResource(path);
		// A negative palette loads the PNG unchanged. So does a PNG with no PLTE chunk.
		if (palette >= 0)
		{
			// walk the chunks to PLTE and put the palette's data and CRC in its place
			int offset = 8;
			// The offset past the 8-byte PNG signature is the first chunk.
			while (offset + 8 < png.length)
			{
				// Chunk lengths are big-endian.
				final int length = (png[offset] & 0xff) << 24 | (png[offset + 1] & 0xff) << 16 | (png[offset + 2] & 0xff) << 8 | (png[offset + 3] & 0xff);
				if (png[offset + 4] == 'P' && png[offset + 5] == 'L' && png[offset + 6] == 'T' && png[offset + 7] == 'E')
				{
					// Copies length + 4 bytes, the data plus its CRC. The palette entry must be at
					// least that long.
					System.arraycopy(RacingCanvas.paletteData[palette], 0, png, offset + 8, length + 4);
					break;
				}
				// Skips 4 length bytes, 4 type bytes, the data and the 4-byte CRC.
				offset += length + 12;
			}
		}
		return Image.createImage(png, 0, png.length);
	}// loadPaletteImage
}// ImageUtil
