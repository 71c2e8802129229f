package L;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text from a bitmap font strip, /Images/Font0..3.png with a .width file, or with the
 * system font when the strip is missing. Both keep the same glyph slots: ASCII 32..126 (0..94),
 * the extra chars (95..126), then the letters Settings.firstLetter..Settings.lastLetter (from 127); the last slot takes the rest.
 */
final class BitmapFont {
  private final int clipX, clipY, clipW, clipH;
  private final String extraChars = "\u00A0\u040E\u045E\u0408\u00A4\u0490\u00A6\u00A7\u0401\u00A9\u0404\u00AB\u00AC\u00AD"
      + "\u00AE\u0407\u00B0\u00B1\u0406\u0456\u0491\u00B5\u00B6\u00B7\u0451\u2116\u0454\u00BB\u0458\u0405\u0455\u0457";
  // The bitmap holds five strips; each starts at one of these glyph slots.
  private final int[] stripStarts = {0, 44, 84, 127, 155};
  private byte charHeight;
  private short[] charOffsets;
  private Image fontImage = null;
  private Font font = null;

  BitmapFont(ML owner, int x, int y, int w, int h) {
    clipX = x;
    clipY = y;
    clipW = w;
    clipH = h;
    setSize((byte) 1);
  }

  /**
   * Slots: ASCII 32..126 give 0..94, extraChars 95..126 and letters from 127. Control and unknown
   * chars get the last slot, 224, whose offsets stay 0, so they draw nothing and take only the 1
   * px spacing.
   */
  private int charIndex(char ch) {
    if (ch >= 32 && ch <= 126) {
      return ch - 32;
    }
    if (ch >= Settings.firstLetter && ch <= Settings.lastLetter) {
      return ch - Settings.firstLetter + 95 + 32;
    }
    int i = ch < 32? -1 : extraChars.indexOf(ch);
    return i >= 0? i + 95 : charOffsets.length - 2;
  }

  public byte getHeight() {
    return charHeight;
  }

  /**
   * Loads bitmap font size; without it uses the system font, small for sizes 0 and 1, medium for
   * 2, large for 3, bold when Settings.fontStyle bit 2 is set.
   */
  public void setSize(byte size) {
    font = null;
    charOffsets = new short[226];
    try {
      fontImage = Image.createImage("/Images/Font" + size + ".png");
      InputStream res = getClass().getResourceAsStream("/Images/Font" + size + ".width");
      // One signed byte of width per glyph; offsets are running sums, glyph i spans i..i+1.
      byte[] widths = new byte[194];
      new DataInputStream(res).readFully(widths);
      res.close();
      for (int i = 0; i < widths.length; i++) {
        charOffsets[i + 1] = (short) (charOffsets[i] + widths[i]);
      }
      // The strip image holds five rows of glyphs, so one row is a fifth of its height.
      charHeight = (byte) (fontImage.getHeight() / 5);
      return;
    } catch (Exception e) {
      fontImage = null;
    }
    font = Font.getFont(Font.FACE_PROPORTIONAL, (Settings.fontStyle & 4) != 0? Font.STYLE_BOLD : Font.STYLE_PLAIN,
        size <= 1? Font.SIZE_SMALL : size == 2? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
    charHeight = (byte) font.getHeight();
    // Fills the slots in the bitmap's order. One pixel is taken off each width because charWidth
    // adds it back as spacing.
    for (char c = ' '; c <= '\u00FF'; c++) {
      // Byte values 32..255 are mapped as the book loader maps them. Slots are therefore visited
      // in rising order, and charOffsets[i] is already set when slot i + 1 is filled. Bytes
      // 127..159 land in the last slot and are skipped.
      char ch = c >= '\u00C0'? (char) (c - 192 + Settings.firstLetter) : c >= '\u00A0'? extraChars.charAt(c - 160) : c;
      int i = charIndex(ch);
      if (i < charOffsets.length - 2) {
        charOffsets[i + 1] = (short) (charOffsets[i] + font.charWidth(ch) - 1);
      }
    }
  }

  public void drawString(Graphics g, String str, int x, int y) {
    if (fontImage == null) {
      g.setFont(font);
      g.drawString(str, x, y, Graphics.LEFT | Graphics.TOP);
      return;
    }
    for (int i = 0; i < str.length(); i++) {
      int slot = charIndex(str.charAt(i));
      int offset = charOffsets[slot], w = charOffsets[slot + 1] - offset, strip;
      // Finds the highest strip whose first slot is at or below this one. Strip 0 needs no change
      // to the offset.
      for (strip = 4; strip > 0; strip--) {
        if (slot >= stripStarts[strip]) {
          offset -= charOffsets[stripStarts[strip]];
          break;
        }
      }
      // The clip shows one glyph of its strip
      g.setClip(x, y, w, charHeight);
      g.drawImage(fontImage, x - offset, y - strip * charHeight, Graphics.LEFT | Graphics.TOP);
      x += w + 1;
    }
    g.setClip(clipX, clipY, clipW, clipH);
  }

  /**
   * Includes the 1 px gap that drawString leaves after each glyph.
   */
  public int charWidth(char ch) {
    int i = charIndex(ch);
    return charOffsets[i + 1] - charOffsets[i] + 1;
  }

  public int stringWidth(String str) {
    int width = 0;
    for (int i = 0; i < str.length(); i++) {
      width += charWidth(str.charAt(i));
    }
    return width;
  }
}
