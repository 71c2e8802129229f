/*
 * Draws text either from a bitmap font image split into five glyph rows plus a per-glyph width
 * table, or, when those resources fail to load, from a system font. setSize fills widths with
 * cumulative x offsets, so glyph i spans widths[i] to widths[i+1]. charIndex maps a char to a
 * glyph number, and drawString and charWidth both read widths through it. drawString clips to each
 * glyph cell and then restores the clip rectangle given at construction, whose height SetHeight
 * can change.
 */
package T;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {
	final private String extChars = "\u00A0\u040E\u045E\u0408\u00A4\u0490\u00A6\u00A7\u0401\u00A9\u0404\u00AB\u00AC\u00AD\u00AE\u0407\u00B0\u00B1\u0406\u0456\u0491\u00B5\u00B6\u00B7\u0451\u2116\u0454\u00BB\u0458\u0405\u0455\u0457";
	private Image fontImage = null;
	private Font font = null;
	/**
	 * Cumulative glyph offsets. Entries 224 and 225 stay 0, so the fallback glyph widths.length-2
	 * has zero width.
	 */
	private short widths[] = null;
	private byte height;
	private byte size;
	private final ML owner;
	private final int clipX, clipY, clipW;
	private int clipH;

	public BitmapFont(ML owner, int clipX, int clipY, int clipW, int clipH) {
		this.owner = owner;
		this.clipX = clipX;
		this.clipY = clipY;
		this.clipH = clipH;
		this.clipW = clipW;
		setSize((byte)1);
	}
	public void SetHeight(int height) {
		clipH = height;
	}
	private int charIndex(char c) {
		// Printable ASCII takes glyphs 0..94, the Settings.firstLetter..Settings.lastLetter range follows from 127, and extChars
		// fills 95 onward.
		if( c >= ' ' && c <= '~' )
			return c-32;
		if( c >= Settings.firstLetter && c <= Settings.lastLetter )
			return c-Settings.firstLetter+32+95;
		if( c < ' ' )
			return widths.length-2;
		int ext = extChars.indexOf(c);
		return ext >= 0 ? 95+ext : widths.length-2;
	}
	public byte getHeight() { return height; }
	public byte getSize() { return size; }
	public void setSize(byte sz) {
		font = null;
		widths = new short[226];
		widths[0] = widths[224] = widths[225] = 0;
		try {
			fontImage = Image.createImage("/Images/Font"+sz+".png");
			InputStream is = getClass().getResourceAsStream("/Images/Font"+sz+".width");
			byte charWidths[] = new byte[194];
			// A single read may return fewer than 194 bytes, so the widths are read in full.
			new DataInputStream(is).readFully(charWidths);
			is.close();
			// Prefix sum: with byte widths 5 and 3, the first glyphs start at 0 and 5, and
			// widths[2] is 8.
			for( int i = 0; i < charWidths.length; i++ )
				widths[i+1] = (short)(widths[i] + charWidths[i]);
			size = sz;
			// The image holds five glyph rows of equal height.
			height = (byte)(fontImage.getHeight()/5);
		}
		catch( Exception e ) {
			// Only a successful load stores sz as given; if the load fails, size 0 becomes 1.
			size = sz == 0 ? 1 : sz;
			fontImage = null;
			font = Font.getFont(Font.FACE_PROPORTIONAL, (Settings.fontStyle&4) != 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, size == 1 ? Font.SIZE_SMALL : (size == 2 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE));
			height = (byte)(font.getHeight()-1);
			// Codes 160..191 are mapped through extChars and 192..255 onto the letter range, so
			// glyphs are filled in ascending order and widths[idx] is already set when it is read.
			// Indexes from 224 on are skipped. One is subtracted here because charWidth adds it
			// back.
			for( char c = ' '; c <= 255; c++ ) {
				char ch = c;
				if( ch >= 192 )
					ch = (char)(ch - 'À' + Settings.firstLetter);
				else if( ch >= 160 )
					ch = extChars.charAt(ch-160);
				int idx = charIndex(ch);
				if( idx < widths.length-2 )
					widths[idx+1] = (short)(widths[idx] + font.charWidth(ch)-1);
			}
		}
	}
	public void drawString(Graphics g, String s, int x, int y) {
		if( fontImage != null ) {
			for(int i = 0; i < s.length(); i++) {
				// first glyph index of each row in the font image
				final int rowStarts[] = {0, 44, 84, 127, 155};
				char c = s.charAt(i);
				int chrIdx = charIndex(c);
				int chrOff = widths[chrIdx];
				int chrWidth = widths[chrIdx+1] - chrOff;
				int row = 4;
				// Example: glyph 50 falls in row 1 because 44<=50<84, so its offset is measured
				// from widths[44] and the image is shifted up by one row height.
				while( chrIdx < rowStarts[row] )
					row--;
				chrOff -= widths[rowStarts[row]];
				g.setClip(x, y, chrWidth, height);
				g.drawImage(fontImage, x - chrOff, y - row*height, Graphics.LEFT | Graphics.TOP);
				// Leaves a one-pixel gap between glyphs, matching the +1 in charWidth.
				x += chrWidth+1;
			}
			g.setClip(clipX,clipY, clipW, clipH);
		}
		else {
			g.setFont(font);
			g.drawString(s,x,y,Graphics.LEFT | Graphics.TOP);
		}
	}
	public int charWidth(char c) {
		int chrIdx = charIndex(c);
		// Includes the one-pixel spacing, so stringWidth equals the total advance drawString
		// applies; an unmapped char yields 1.
		return widths[chrIdx+1] - widths[chrIdx]+1;
	}
	public int stringWidth(String s) {
		int width = 0;
		for(int i = 0; i < s.length(); i++)
			width += charWidth(s.charAt(i));
		return width;
	}
}
