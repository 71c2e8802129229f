package D;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text either from a bitmap font strip, or from a system font when the bitmap resources
 * cannot be loaded.
 */
final class BitmapFont
{
  private Image fontImage = null;
  private byte size;
  private byte height;
  private short[] charOffsets = null;
  private final String additionalMap =
    "\u00A0\u040E\u045E\u0408\u00A4\u0490\u00A6\u00A7" +
    "\u0401\u00A9\u0404\u00AB\u00AC\u00AD\u00AE\u0407" +
    "\u00B0\u00B1\u0406\u0456\u0491\u00B5\u00B6\u00B7" +
    "\u0451\u2116\u0454\u00BB\u0458\u0405\u0455\u0457";
  private final ML owner;
  private final int clipX, clipY, clipW, clipH;
  private Font font = null;

  /**
   * Glyph order is: printable ASCII at 0..94, the 32 characters of additionalMap at 95..126, then
   * the range Settings.firstLetter..Settings.lastLetter from 127 on. Control characters and unknown characters map to
   * charOffsets.length-2, which is 224.
   */
  private int charIndex(final char ch)
  {
    if (ch >= 32 && ch <= 126) { // 95 printable ASCII symbols
      return (ch - 32);
    }
    if (ch >= Settings.firstLetter && ch <= Settings.lastLetter) {
      // Letters from Settings.firstLetter on follow the 95 ASCII and 32 extra glyphs, so
      // Settings.firstLetter itself is glyph 127.
      return (ch - Settings.firstLetter + 32 + 95);
    }
    if (ch < 32) {
      return charOffsets.length - 2;
    }
    final int index = additionalMap.indexOf(ch);
    if (index >= 0) {
      return (index + 95);
    }
    return charOffsets.length - 2;
  }

  public byte getHeight()
  {
    return height;
  }

  public byte getSize()
  {
    return size;
  }

  public void setSize(byte newSize)
  {
    // Only the fallback path sets a system font, and drawString uses it only when no font image
    // was loaded.
    font = null;
    // charOffsets[k] is the x start of glyph k, so glyph k is charOffsets[k+1]-charOffsets[k]
    // pixels wide. Entries 224 and 225 stay 0, giving the fallback glyph a width of 0.
    charOffsets = new short[226];
    charOffsets[0] = charOffsets[224] = charOffsets[225] = 0;
    // The width file has one byte per glyph 0..193, so only offsets 1..194 are filled here and
    // 195..223 stay 0.
    final int symbols = 194;
    try {
      fontImage = Image.createImage("" +
        "/Images/Font" + newSize + ".png");
      InputStream is = getClass().getResourceAsStream("" +
        "/Images/Font" + newSize + ".width");
      byte[] allWidths = new byte[symbols];
      // A single read call may return fewer than 194 bytes, so the widths are read in full.
      new DataInputStream(is).readFully(allWidths);
      is.close();
      for (int x = 0; x < symbols; ++x) {
        // Offsets are running sums of the widths: widths 3, 4, 5 give offsets 0, 3, 7, 12.
        charOffsets[x + 1] = (short)(charOffsets[x] + allWidths[x]);
      }
      size = newSize;
      // The image holds 5 glyph rows, so one row's height is a fifth of the image height.
      height = (byte)(fontImage.getHeight() / 5);
    } catch (Exception e) {
      fontImage = null;
      // A size of 0 falls back to 1, and sizes above 2 all map to SIZE_LARGE.
      size = (newSize != 0)? newSize: 1;
      font = Font.getFont(Font.FACE_PROPORTIONAL,
        (Settings.fontStyle & 0x04) != 0? Font.STYLE_BOLD: Font.STYLE_PLAIN,
        size == 1? Font.SIZE_SMALL: size == 2? Font.SIZE_MEDIUM: Font.SIZE_LARGE);
      height = (byte)font.getHeight();
      // The font codes 0xA0..0xBF and 0xC0..0xFF are mapped onto the same characters charIndex
      // knows. Widths are stored minus 1 because charWidth adds the 1-pixel gap back.
      for (char ch = (char)32; ch <= (char)255; ++ch) {
        char testchar = ch;
        if (ch >= (char)0xC0) {
          testchar = (char)(ch - 0xC0 + Settings.firstLetter);
        } else if (ch >= (char)0xA0) {
          testchar = additionalMap.charAt(ch - 0xA0);
        }
        final int index = charIndex(testchar);
        // Indices from 224 up are skipped, so the fallback glyph keeps its width of 0.
        if (index < charOffsets.length - 2) { //override the charOffsets
          // A glyph starts where the one before it ends, so each entry builds on one already
          // written when the glyphs are visited in index order.
          charOffsets[index + 1] = (short)(charOffsets[index] + font.charWidth(testchar) - 1);
        }
      } // (char ch = (char)32; ch <= (char)255; ++ch) {
    }
  }

  /**
   * The clip rectangle given here is restored after each bitmap drawString, and the font starts at
   * size 1.
   */
  public BitmapFont(final ML owner, final int cx, final int cy, final int cw, final int ch)
  {
    this.owner = owner;
    clipX = cx;
    clipY = cy;
    clipW = cw;
    clipH = ch;
    setSize((byte) 1);
  }

  public void drawString(Graphics g, final String text, int x, final int y)
  {
    if (fontImage != null) {
      for (int i = 0; i < text.length(); ++i) {
        final int index = charIndex(text.charAt(i));
        final int relativeOffset = charOffsets[index];
        final int symbolWidth = charOffsets[index + 1] - relativeOffset;
        // first symbol index of each of the 5 rows in the font image
        final int lines[] = {0, 44, 84, 127, 155};
        int row = 4;
        int offset = relativeOffset;
        // This finds the image row that holds the glyph, and its x offset measured from the start
        // of that row.
        while (row > 0) {
          if (index >= lines[row]) {
            offset = -charOffsets[lines[row]] + relativeOffset;
            break;
          }
          --row;
        }
        // A glyph is drawn only when it starts at x >= 0, so a glyph left of the screen is skipped
        // but still moves the pen.
        if (x >= 0) {
          g.setClip(x, y, symbolWidth, height);
          // The image is moved up by row * height so that the glyph's row lands at y, and the clip
          // set above leaves only that glyph visible.
          g.drawImage(fontImage, x - offset, y - row * height, Graphics.TOP | Graphics.LEFT);
        }
        x += symbolWidth + 1;
      } // for (int i = 0; i < text.length(); ++i) {
      // Restores the caller's clip, which the per-glyph clipping had overwritten.
      g.setClip(clipX, clipY, clipW, clipH);
    } else { // if (fontImage != null) {
      g.setFont(font);
      g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    } // font
  }

  public int charWidth(final char ch)
  {
    final int index = charIndex(ch);
    final int relativeOffset = charOffsets[index];
    // The extra 1 is the gap that drawString adds after each glyph.
    return charOffsets[index + 1] - relativeOffset + 1;
  }

  public int stringWidth(final String text)
  {
    int symbolWidths = 0;
    for (int i = 0; i < text.length(); ++i) {
      symbolWidths += charWidth(text.charAt(i));
    }
    return symbolWidths;
  }

}
