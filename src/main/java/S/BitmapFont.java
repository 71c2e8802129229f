/*
 * Draws text either from a glyph-strip PNG plus a table of glyph widths or, when those resources
 * fail to load, with a device proportional font. Characters map to glyph slots through charIndex.
 * The widths array holds cumulative x offsets, so slot i spans widths[i] up to widths[i+1].
 * setSize runs from the constructor and on every size change, rebuilding both the table and the
 * image, and drawString, charWidth and stringWidth read them. The clip rectangle given to the
 * constructor is restored after each bitmap draw.
 */
package S;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont
{
	private final ML midlet;
	private final String specialChars = "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457";
	private short[] widths = null;
	private Image fontImage = null;
	private byte height;
	private byte currentSize;
	private Font font = null;
	/**
	 * Clip rectangle put back on the Graphics after a bitmap drawString, because drawing each
	 * glyph narrows the clip to that glyph's cell.
	 */
	private final int clipX;
	private final int clipY;
	private final int clipH;
	private final int clipW;

	public BitmapFont(ML midlet, int cx, int cy, int cw, int ch)
	{
		this.midlet = midlet;
		clipX = cx;
		clipY = cy;
		clipH = ch;
		clipW = cw;
		setSize((byte)1);
	}

	/**
	 * Glyph order is ASCII 32-126 as 0-94, then specialChars as 95-126, then the range from Settings.firstLetter
	 * upward starting at 127. Anything else maps to slot 224.
	 */
	private int charIndex(char c)
	{
		// Slot 224 (widths.length-2) is never filled, so widths[224] and widths[225] stay 0 and
		// such characters have zero glyph width.
		if (c >= 32 && c <= 126) return (c-32); else
		if (c >= Settings.firstLetter && c <= Settings.lastLetter) return (c-Settings.firstLetter+ 32+95); else
		if (c < 32) return (widths.length-2); 
		else
		{
			int index = specialChars.indexOf(c);
			if (index >= 0) return (index+95); else return (widths.length-2);
		}
	}
	
	public byte getHeight()
	{
		return height;
	}
	
	public byte getSize()
	{
		return currentSize;
	}

	public void setSize(byte newSize)
	{
		font = null;
		// There are 226 entries, one start offset per slot plus the end of the last one; slot 224
		// and its end are zeroed so unknown characters draw nothing.
		widths = new short[226];
		widths[0] = 0;
		widths[224] = 0;
		widths[225] = 0;
		try
		{   
			// With firstLetter 'A', the PNG is drawn over a fill of the background colour and
			// copied into an immutable image, so any transparent pixels end up in the background
			// colour.
			if (Settings.firstLetter == 'A')
			{
				Image temp = Image.createImage("/Images/Font"+newSize+".png");
				fontImage = Image.createImage(temp.getWidth(),temp.getHeight());
				Graphics g = fontImage.getGraphics();
				g.setColor(Settings.backgroundColor);
				g.fillRect(0,0,temp.getWidth(),temp.getHeight());
				g.drawImage(temp,0,0,Graphics.TOP|Graphics.LEFT);
				temp = null;
				fontImage = Image.createImage(fontImage);
			}
			else
			{
				fontImage = Image.createImage("/Images/Font"+newSize+".png");
			}
			InputStream is = getClass().getResourceAsStream("/Images/Font"+newSize+".width");
			// The width file holds 194 signed bytes, one per glyph; a short or missing file throws
			// and falls through to the device-font branch.
			int count = 194,val;
			byte[] bytes = new byte[count];
			new DataInputStream(is).readFully(bytes);
			is.close();
			is = null;
			for (int i = 0; i < count; i++)
			{
				val = bytes[i];
				// These are prefix sums: bytes 3 and 5 give widths 0, 3, 8, so glyph 1 starts at
				// x=3 and is 5 pixels wide.
				widths[i+1] = (short) (widths[i]+val);
			}
			bytes = null;
			currentSize = newSize;
			// The image holds five rows of glyphs, one per entry of rowStarts in drawString.
			height = (byte) (fontImage.getHeight()/5);
		}
		catch(Exception e)
		{
			// No bitmap font available: fall back to the device font
			currentSize = (newSize==0?1:newSize);
			fontImage = null;
			// Bit 2 of fontStyle selects bold; size 1 is small, 2 is medium and anything else is
			// large.
			font = Font.getFont(Font.FACE_PROPORTIONAL, (Settings.fontStyle&4)!=0?Font.STYLE_BOLD:Font.STYLE_PLAIN, (currentSize==1?Font.SIZE_SMALL:(currentSize==2?Font.SIZE_MEDIUM:Font.SIZE_LARGE)));
			height = (byte)(font.getHeight()-1);
			for (char c = 32; c <= 255; c++)
			{
				char mapped = c;
				// Codes from 0xC0 map into the range starting at Settings.firstLetter, and codes 0xA0-0xBF map to
				// the 32 specialChars.
				if (mapped >= 0xC0) mapped = (char)(mapped-0xC0+Settings.firstLetter); else
				if (mapped >= 0xA0) mapped = specialChars.charAt(mapped-0xA0);
				int i = charIndex(mapped);
				// Widths are stored one pixel narrower to match the bitmap table, where charWidth
				// and drawString add a one-pixel gap back. Each entry builds on widths[i], so
				// slots must be reached in increasing order; slot 224 is skipped.
				if (i < widths.length-2) widths[i+1] = (short)(widths[i]+font.charWidth(mapped)-1);
			}
		}
	}
	
	public void drawString(Graphics g, String s, int x, int y)
	{
		if (fontImage != null)
		{
			for (int i = 0; i < s.length(); i++)
			{
				int index = charIndex(s.charAt(i)),offset = widths[index],width = widths[index+1]-offset,row;
				// first glyph index of each row in the font image
				final int[] rowStarts = { 0,44,84,127,155};
				// Finds the last row whose first glyph is at or below index; for row 0 the loop
				// ends without a break and offset keeps its value. Example: index 50 falls in row
				// 1 (44 to 83), so offset becomes widths[50]-widths[44] and the image is drawn one
				// row height higher.
				for (row = 4; row > 0; row--) if (index >= rowStarts[row])
				{
					offset -= widths[rowStarts[row]];
					break;
				}
				// The clip limits drawing to one glyph cell, while the whole image is shifted so
				// that this glyph lands at x,y.
				g.setClip(x, y, width,height);
				g.drawImage(fontImage,x-offset,y-row*height,Graphics.TOP|Graphics.LEFT);				
				x += width+1;
			}
			g.setClip(clipX,clipY,clipW,clipH);
		}
		else
		{
			g.setFont(font);
			// Here the whole string is drawn at once; ToDisp remaps Cyrillic letters only when
			// firstLetter is 'A'.
			g.drawString(ToDisp(s), x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	public int charWidth(char c)
	{
		int index = charIndex(c);
		// Adds back the one-pixel gap, so an unmapped character measures 0+1 = 1.
		return (widths[index+1]-widths[index]+1);
	}
	
	public String ToDisp(String text)
	{
		if (Settings.firstLetter != 'A') return text; else
		{
			// Example: 'Б' (U+0411) becomes code 193 and 'с' (U+0441) becomes 241; all other
			// characters pass through unchanged.
			String result = "";
			for (int i = 0; i < text.length(); i++)
			{
				char c = text.charAt(i);
				// When Settings.firstLetter is 'A', Cyrillic letters are remapped to codes 192 and up, the same
				// range the fallback width table uses.
				if (c >= 'А' && c <= 'п') c=(char)(c-'А'+192); else
				if (c >= 'р' && c <= 'я') c=(char)(c-'р'+240); 
				result = result+c;
			}
			return result;
		}
	}
	public int stringWidth(String s)
	{
		int w = 0;
		// The total includes the one-pixel gap after every character, the last one included.
		for (int i = 0; i < s.length(); i++) w += charWidth(s.charAt(i));
		return w;
	}
}
