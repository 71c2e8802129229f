/*
 * Draws text either from a glyph strip image with a width table or, when those resources cannot be
 * loaded, from a system font. Both paths fill one offsets table, a running sum of glyph widths
 * indexed by the slot that glyphIndex gives each character, so charWidth and stringWidth measure
 * either kind alike. setSize rebuilds offsets and height; drawString then cuts glyphs out of the
 * image by clipping, or hands the string to the system font.
 */
package M;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {
  /**
   * Slot i spans offsets[i] to offsets[i+1]; with widths 5 and 3 the first slots start at 0, 5 and
   * 8.
   */
  private short [] offsets = null;
  private final String extraChars =
    "\u00A0\u040E\u045E\u0408\u00A4\u0490\u00A6\u00A7\u0401\u00A9\u0404\u00AB" +
    "\u00AC\u00AD\u00AE\u0407\u00B0\u00B1\u0406\u0456\u0491\u00B5\u00B6\u00B7" +
    "\u0451\u2116\u0454\u00BB\u0458\u0405\u0455\u0457";

  private Image fontImage = null;
  private Font font = null;
  private byte size;
  private byte height;
  private final int clipX, clipY, clipHeight, clipWidth;

  private final ML owner;

  public BitmapFont(ML parent, int x, int y, int width, int heightLimit) {
    owner = parent;
    clipX = x;
    clipY = y;
    clipHeight = heightLimit;
    clipWidth  = width;
    setSize((byte)1);
  }

  /**
   * Glyph slots: 0-94 printable ASCII, 95-126 the extra characters, then the range Settings.firstLetter..Settings.lastLetter;
   * anything else maps to the last real slot.
   */
  private int glyphIndex(char c) {
    if(c >= 32 && c <= 126) return c - 32;
    if(c >= Settings.firstLetter && c <= Settings.lastLetter) return c - Settings.firstLetter + 32 + 95;
    // Control characters share slot offsets.length-2 (224), whose bounds stay 0, so they get zero
    // width and a charWidth of 1.
    if(c < 32) return offsets.length - 2;

    int i = extraChars.indexOf(c);
    return i >= 0? i + 95: offsets.length - 2;
  }

  public byte getHeight() {
    return height;
  }

  public byte getSize() {
    return size;
  }

  public void setSize(byte n) {
    font = null;

    offsets = new short [226];
    offsets[0] = offsets[224] = offsets[225] = 0;

    try {
      fontImage = Image.createImage("/Images/Font" + n + ".png");
      InputStream in = getClass().getResourceAsStream("/Images/Font" + n + ".width");
      byte [] widths = new byte [194];
      new DataInputStream(in).readFully(widths);
      in.close();

      for(short i = 0; i < widths.length; ++i) {
        offsets[i+1] = (short)(offsets[i] + widths[i]);
      }

      size = n;
    } catch(Exception e) {
      // Any failure, such as a missing image, a missing width file or a short read, lands here and
      // switches to the system font. Size 0 becomes 1; 1 is small, 2 medium, anything else large;
      // bold when bit 2 of Settings.fontStyle is set.
      size = n != 0? n: 1;
      fontImage = null;

      int fontSize = size == 1? Font.SIZE_SMALL:
        size == 2? Font.SIZE_MEDIUM: Font.SIZE_LARGE;

      font = Font.getFont(Font.FACE_PROPORTIONAL, (Settings.fontStyle & 4) != 0? Font.STYLE_BOLD: 0, fontSize);
    }

    // drawString lays out five rows, so one row is a fifth of the image height.
    height = (byte)(fontImage != null? fontImage.getHeight()/5: font.getHeight() - 1);

    if(fontImage != null) return;

    char c;

    // derive glyph offsets from the system font widths
    for(c = 32; c < 256; ++c) {
      char u = c;

      // Codes from 0xC0 map onto the range starting at Settings.firstLetter and 0xA0-0xBF onto the extra
      // characters, so every slot gets a width from the system font.
      if(u >= 0xC0) {
        u = (char)(u-0xC0+Settings.firstLetter);
      } else if(u >= 0xA0) {
        u = extraChars.charAt(u - 0xA0);
      }

      int glyph = glyphIndex(u);

      // Each end is the start plus the system width less one, the gap that charWidth and
      // drawString add back. A slot builds on offsets[glyph], so its start must be filled earlier
      // in the loop. Characters with no slot get 224 and are skipped.
      if(glyph < offsets.length - 2) {
        offsets[glyph + 1] = (short)(offsets[glyph] + font.charWidth(u) - 1);
      }
    }
  }

  public void drawString(Graphics g, String s, int x, int y) {
    if(fontImage != null) {
      for(int i = 0; i < s.length(); ++i) {
        int cx, cy;
        int glyph = glyphIndex(s.charAt(i));
        cx = offsets[glyph];
        int glyphWidth = offsets[glyph+1]-cx;
        // first glyph index of each row in the font image
        int [] rowStarts = new int [] { 0, 44, 84, 127, 155 };
        // Takes the last row whose first slot is at or below the glyph and shifts cx to that row's
        // left edge. For glyph 50 (row 1), cx = offsets[50] - offsets[44], and the image is drawn
        // one row height higher.
        for(cy = 4; cy > 0; --cy) {
          if(glyph >= rowStarts[cy]) {
            cx -= offsets[rowStarts[cy]];
            break;
          }
        }

        // The clip hides neighbouring glyphs in the strip; the pen then moves one pixel past the
        // cell.
        g.setClip(x, y, glyphWidth, height);
        g.drawImage(fontImage, x-cx, y-cy*height, Graphics.TOP|Graphics.LEFT);
        x += glyphWidth+1;
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
    } else {
      g.setFont(font);
      g.drawString(s, x, y, Graphics.LEFT|Graphics.TOP);
    }
  }

  public int charWidth(char c) {
    int n = glyphIndex(c);
    return offsets[n+1] - offsets[n]+1;
  }

  public int stringWidth(String s) {
    int w = 0;

    for(int i = 0; i < s.length(); ++i) {
      w += charWidth(s.charAt(i));
    }

    return w;
  }
}
