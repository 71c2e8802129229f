/*
 * Draws text with a bitmap font strip loaded from resources, or with a system font when those
 * resources cannot be read, and measures it. setSize fills charOffsets, a running x offset for
 * each glyph slot, which charIndex, drawString, charWidth and stringWidth all read. The
 * constructor calls setSize(1) so the table exists before any drawing. In bitmap mode each glyph
 * is followed by one pixel of spacing.
 */
package O;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The clip rectangle passed in is restored after each bitmap drawString, because drawing narrows
 * the clip to one glyph at a time.
 */
final class BitmapFont { private final ML midlet; private final int clipX, clipY, clipW, clipH;
    private final String extraChars = "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad"  + 
        "\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457";
    private byte charHeight, fontSize; private short[] charOffsets = null; private Image fontImage = null; private Font font = null;

    public BitmapFont(ML aMIDlet, int x, int y, int w, int h) { midlet = aMIDlet; clipX = x; clipY = y; clipH = h; clipW = w; setSize((byte)1); }

    private int charIndex(char ch) {
        // Glyph order is ASCII 32..126 first (0..94), then extraChars (95..126), then the Settings.firstLetter..Settings.lastLetter
        // range from 127. Anything else maps to the last glyph slot.
        if (ch >= 32 && ch <= 126) return ch - 32; if (ch >= Settings.firstLetter && ch <= Settings.lastLetter) return ch - Settings.firstLetter + 95 + 32;
        // Control characters take slot 224, whose start and end offsets setSize sets to zero.
        if (ch < 32) return charOffsets.length - 2; else {
            int i = extraChars.indexOf(ch);
            
            if (i >= 0) return i + 95;
            
            else return charOffsets.length - 2;
        }
    }

    public byte getHeight() { return charHeight; }   public byte getSize() { return fontSize; }

    // Loads bitmap font N; falls back to system font (1=small, 2=medium, other=large)
    public void setSize(byte size) { font = null; charOffsets = new short[226]; charOffsets[0] = 0; charOffsets[224] = 0; charOffsets[225] = 0;

        try { fontImage = Image.createImage("/Images/Font" + size + ".png"); InputStream res =
                getClass().getResourceAsStream("/Images/Font".concat(String.valueOf(size)).concat(".width"));

            // Prefix sums of the width bytes: widths 3 and 5 give offsets 0, 3, 8. Glyph i then
            // spans charOffsets[i] up to charOffsets[i+1] across the whole strip.
            int glyphCount = 194; byte[] widths = new byte[glyphCount]; new DataInputStream(res).readFully(widths); res.close();
            for (int i = 0; i < glyphCount; ++i) charOffsets[i + 1] = (short)(charOffsets[i] + widths[i]);
            
            fontSize = size;
            charHeight = (byte)(fontImage.getHeight() / 5); // 5 рядків

            return;
        } catch (Exception e) { fontSize = (size == 0 ? 1 : size); fontImage = null;
            font = Font.getFont(Font.FACE_PROPORTIONAL, (Settings.fontStyle & 4) != 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                fontSize == 1 ? Font.SIZE_SMALL : (fontSize == 2 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE)
            );

            charHeight = (byte)font.getHeight();

            // Codes from 0xA0 map to the extra characters and codes from 0xC0 to the Settings.firstLetter range, so
            // the width table follows the same slot order as the bitmap.
            for (char c = ' '; c <= '\u00ff'; ++c) { char ch = c;
                    if (ch >= '\u00c0') ch = (char)(ch - 192 + Settings.firstLetter);
                    else if (ch >= '\u00a0') ch = extraChars.charAt(ch - 160);

                    int i = charIndex(ch);
                    // Storing width minus one cancels the pixel that charWidth adds back, so
                    // measured widths match the system font. Slots from 224 up keep the values set
                    // above.
                    if (i < charOffsets.length - 2) charOffsets[i + 1] = (short)(charOffsets[i] + font.charWidth(ch) - 1);
                }
        }
    }

    public void drawString(Graphics g, String str, int x, int y) { if (fontImage != null) {
            for (int i = 0; i < str.length(); i++) { int ch = charIndex(str.charAt(i));
                int offset = charOffsets[ch], w = charOffsets[ch + 1] - offset;
                final int[] charsInLines = { 0, 44, 84, 127, 155 };

                int line;
                // Finds the highest row whose first glyph index is at most ch and turns offset
                // into an x position within that row. For ch 50 the row is 1, so offset becomes
                // charOffsets[50] - charOffsets[44].
                for (line = 4; line > 0; --line) if (ch >= charsInLines[line]) { offset -= charOffsets[charsInLines[line]]; break; }

                // The clip limits drawing to one glyph cell, and the image is shifted left by
                // offset and up by line rows so that this glyph lands at x, y.
                g.setClip(x, y, w, charHeight);
                g.drawImage(fontImage, x - offset, y - line * charHeight, Graphics.LEFT | Graphics.TOP); x += w + 1;
            }

            g.setClip(clipX, clipY, clipW, clipH);
        } else {
            g.setFont(font);
            g.drawString(str, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Adds one for the gap that drawString leaves after each glyph.
     */
    public int charWidth(char ch) { int i = charIndex(ch); return charOffsets[i + 1] - charOffsets[i] + 1; }

    /**
     * The total includes a trailing one-pixel gap after the last character.
     */
    public int stringWidth(String str) { int width = 0;
        for (int i = 0; i < str.length(); ++i) width += charWidth(str.charAt(i));
        return width;
    }
}
