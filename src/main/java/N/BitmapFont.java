/*
 * Measures and draws text from a glyph strip image plus a table of glyph widths, or from a system
 * font when those resources fail to load. setSize fills the shared widths table of cumulative left
 * edges, and charIndex maps a character to a slot in it. drawString, charWidth and stringWidth all
 * read that table, so setSize must run first; the constructor runs it with size 1.
 */
package N;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont
{
	/**
	 * Entry k stands for byte code 0xA0 + k in the fallback loop of setSize and takes slot 95 + k.
	 */
	private final String charset = "\u00A0\u040E\u045E\u0408\u00A4\u0490\u00A6\u00A7\u0401\u00A9\u0404\u00AB\u00AC\u00AD\u00AE\u0407\u00B0\u00B1\u0406\u0456\u0491\u00B5\u00B6\u00B7\u0451\u2116\u0454\u00BB\u0458\u0405\u0455\u0457"; // ANSI 1251

	private final ML midlet;
	private Image    fontImage;
	private Font      font;
	private byte    size;
	private byte  height;
	/**
	 * Slot i spans widths[i] to widths[i+1]. The last two entries stay zero, so the spare slot
	 * widths.length-2 is zero-wide.
	 */
	private short[] widths;
	private final int clipX, clipY, clipWidth, clipHeight;

	public BitmapFont(ML midlet, int clipX, int clipY, int clipWidth, int clipHeight)
	{
		fontImage = null;
		font      = null;
		widths    = null;
		this.midlet  =   midlet;
		this.clipX   =   clipX; this.clipY = clipY; this.clipHeight = clipHeight; this.clipWidth = clipWidth;
		setSize((byte)1);

	}
	
	/**
	 * Printable ASCII maps to slots 0 to 94 and charset entries from 95. The range Settings.firstLetter to Settings.lastLetter
	 * follows after them. Anything else maps to the spare zero-width slot widths.length-2.
	 */
	private int charIndex(char ch)
	{
		if (ch >= 0x20 && ch <= 0x7E) return ch - 0x20;
		if (ch >= Settings.firstLetter  && ch <= Settings.lastLetter) return ch - Settings.firstLetter  + 0x20 + 0x5F;
		return ch < 0x20 ? widths.length - 2
			 : charset.indexOf(ch) >= 0 ? charset.indexOf(ch) + 0x5F
			 : widths.length - 2;
	}
	
	public byte getHeight() { return height; }
	public byte getSize() { return size; }

	public void setSize(byte value)
	{
		font     = null;
		widths   = new short[ 226 ];
		widths[0] =
		widths[ widths.length - 2 ] =
		widths[ widths.length - 1 ] = 0;
		try {
			fontImage = Image.createImage("/Images/Font" + value + ".png");
			int glyphCount = 194;
			InputStream is = getClass().getResourceAsStream("/Images/Font" + value + ".width");
			byte[] glyphWidths = new byte[glyphCount];
			new DataInputStream(is).readFully(glyphWidths);
			is.close();
			// Running sum of the 194 byte widths, e.g. widths 5 and 3 give edges 0, 5 and 8.
			for (int i = 0; i < glyphCount; i++)
				widths[i + 1] = (short)(widths[i] + glyphWidths[i]);
			this.size = value;
			// The strip holds five glyph rows of equal height.
			this.height = (byte)(fontImage.getHeight() / 5);
		} catch (Exception e) {
			this.size = value == 0 ? 1 : value;
			fontImage = null;
			font = Font.getFont(Font.FACE_PROPORTIONAL, (Settings.fontStyle & 4) != 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, size == 1 ? Font.SIZE_SMALL : size == 2 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
			this.height = (byte)(font.getHeight() - (size == 1 ? 0 : 1));
		
			// Turns codes 0x20 to 0xFF into the characters they stand for. Each edge is built from
			// the previous slot, so slots must be reached in ascending order. Widths are stored
			// one less than the font's, and charWidth adds the one back.
			for (char i = ' '; i <= 0xFF; i++)
			{
				char ch = i;
				if(ch >= 0xC0) ch = (char)(ch - 0xC0 + Settings.firstLetter);
				else if (ch >= 0xA0) ch = charset.charAt(ch - 0xA0);
				if (charIndex(ch) < widths.length - 2)
					widths[ charIndex(ch) + 1 ] = (short)(widths[ charIndex(ch) ] + font.charWidth(ch) - 1);
			}
		}
	}
	
	public void drawString(Graphics g, String str, int x, int y)
	{
		if (fontImage != null)
		{
			for (int i = 0; i < str.length(); i++)
			{
				int index = charIndex(str.charAt(i));
				int cx = widths[index];
				int cw = widths[index + 1] - cx;
				int row = 4;
				int[] rowStarts = {0, 44, 84, 127, 155};
				// Picks the last row whose first slot is at or below the index, e.g. index 50
				// falls in row 1, which starts at 44. cx becomes the offset inside that row, and
				// the image is shifted up by row * height so only this glyph shows through the
				// clip.
				while (row > 0 && index < rowStarts[row])
					row--;
				cx -= widths[rowStarts[row]];
				g.setClip(x, y, cw, height);
				g.drawImage(fontImage, x - cx, y - row * height, Graphics.LEFT | Graphics.TOP);
				// One pixel gap after each glyph, the same pixel that charWidth adds.
				x += cw + 1;
			}
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
		else
		{
			g.setFont(font);
			g.drawString(str, x, y, Graphics.LEFT | Graphics.TOP);
		}
	}
	
	public int charWidth(char ch)
	{
		int index = charIndex(ch);
		return widths[index + 1] - widths[index] + 1;
	}

	public int stringWidth(String str)
	{
		int width = 0;
		
		for (int i = 0; i < str.length(); i++)
			width += charWidth(str.charAt(i));

		return width;
	}
}
