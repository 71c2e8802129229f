/*
 * Draws and measures text either from a glyph strip image with a width table or, when those
 * resources cannot be loaded, from a system font. setSize fills widths with running x offsets,
 * charIndex maps a character to its slot, and drawString, charWidth and stringWidth all read that
 * table. In image mode drawString clips to one glyph at a time and then restores the clip
 * rectangle given to the constructor.
 */
package E;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {

    private final ML midlet;
    private final int clipX, clipY, clipHeight, clipWidth;
    /**
     * Entry i is the left x of glyph i and entry i+1 its right edge, so glyph i is
     * widths[i+1]-widths[i] pixels wide.
     */
    private short[] widths = null;
    private Image fontImage = null;
    private Font font = null;
    private byte height, size;
    // Unicode characters for the single-byte codes 0xA0..0xBF
    private final String charTable
            = "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457";

    public BitmapFont(ML midlet, int clipX, int clipY, int clipWidth, int clipHeight) {
        this.midlet = midlet;
        this.clipX = clipX;
        this.clipY = clipY;
        this.clipHeight = clipHeight;
        this.clipWidth = clipWidth;
        setSize((byte) 1);
    }

    /**
     * Index into widths. ASCII 0x20..0x7E maps to 0..94, charTable to 95..126, and Settings.firstLetter..Settings.lastLetter to 127
     * upward. Control and unknown characters map to widths.length-2.
     */
    private int charIndex(char c) {
        if (c >= 0x20 && c <= 0x7E) {
            return c - 32;
        }
        if (c >= Settings.firstLetter && c <= Settings.lastLetter) {
            return c - Settings.firstLetter + 32 + 95;
        }
        if (c < 0x20) {
            // Slot 224 lies between entries 224 and 225, which stay 0, so such characters draw
            // with width 0 and charWidth gives 1.
            return widths.length - 2;
        }
        int idx = charTable.indexOf(c);
        return (idx >= 0) ? idx + 95 : widths.length - 2;
    }

    public byte getHeight() {
        return height;
    }

    public byte getSize() {
        return size;
    }

    public void setSize(byte size) {
        font = null;
        widths = new short[226];
        widths[0] = widths[224] = widths[225] = 0;
        try {
            fontImage = Image.createImage("/Images/Font" + size + ".png");
            InputStream is = getClass().getResourceAsStream("/Images/Font" + size + ".width");
            byte[] glyphWidths = new byte[194];
            // A missing resource or a width file shorter than 194 bytes throws here and falls
            // through to the system font.
            new DataInputStream(is).readFully(glyphWidths);
            is.close();
            for (int i = 0; i < glyphWidths.length; i++) {
                // Prefix sum: glyph widths 3 and 5 give entries 0, 3, 8.
                widths[i + 1] = (short) (widths[i] + glyphWidths[i]);
            }
            this.size = size;
            // The strip holds five glyph rows, so a row is a fifth of the image height.
            this.height = (byte)(fontImage.getHeight() / 5);
        } catch (Exception e) {
            // Size 0 becomes 1, and bit 0x04 of Settings.fontStyle makes the font bold.
            this.size = (byte) ((size != 0) ? size : 1);
            fontImage = null;
            font = Font.getFont(Font.FACE_PROPORTIONAL,
                    (Settings.fontStyle & 0x04) != 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                    (this.size == 1) ? Font.SIZE_SMALL
                        : (this.size == 2) ? Font.SIZE_MEDIUM
                        : Font.SIZE_LARGE);
            height = (byte)(font.getHeight() - 1);
            // Codes are visited in increasing order, which lets each entry add to the one set just
            // before it: 160..191 go through charTable and 192..255 to Settings.firstLetter
            // onward, and codes that charIndex sends to slot 224 are skipped.
            for (char c = 32; c <= 255; c++) {
                char d = c;
                if (d >= 192) {
                    d = (char) (d - 192 + Settings.firstLetter);
                } else if (d >= 160) {
                    d = charTable.charAt(d - 160);
                }
                int idx =  charIndex(d);
                if (idx < widths.length - 2) {
                    // One pixel is dropped because charWidth and drawString add a pixel of spacing
                    // back.
                    widths[idx + 1] = (short) (widths[idx] + font.charWidth(d) - 1);
                }
            }
        }
    }

    public void drawString(Graphics g, String s, int x, int y) {
        if (fontImage != null) {
            for (int i = 0; i < s.length(); i++) {
                int index = charIndex(s.charAt(i));
                int glyphX = widths[index];
                int w = widths[index + 1] - glyphX;
                // Glyph indices where each of the five image rows starts: index 100 is in row 2,
                // so its x is taken relative to widths[84] and the image is shifted up two row
                // heights.
                int[] rowStarts = {0, 44, 84, 127, 155};
                int row = 4;
                for (; row > 0; row--) {
                    if (index >= rowStarts[row]) {
                        glyphX -= widths[rowStarts[row]];
                        break;
                    }
                }
                g.setClip(x, y, w, height);
                g.drawImage(fontImage, x - glyphX, y - height * row, Graphics.TOP | Graphics.LEFT);
                x += w + 1;
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        } else {
            g.setFont(font);
            g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public int charWidth(char c) {
        int idx = charIndex(c);
        return widths[idx + 1] - widths[idx] + 1;
    }

    public int stringWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += charWidth(s.charAt(i));
        }
        return w;
    }
}
