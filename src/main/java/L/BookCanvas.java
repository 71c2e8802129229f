/*
 * Shows one chapter of a book as pages of text and inline images on the canvas. start() resets the
 * per-book state and launches a worker thread that decodes the chapter resource, checks its
 * checksum trailer, restores bookmarks and any cached line split from a record store named after
 * the book, and then lingers to drive auto-scrolling. lineLength() splits the text lazily into
 * pixel-fitting lines with optional hyphenation, and moveLines(), paint() and findText() all read
 * lines through it. keyRepeated() is the single key dispatcher and ignores input while mode is
 * positive. stop() saves bookmarks, the line cache and the global settings, then frees the text.
 */
package L;

import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import mmpp.media.BackLight;
import mmpp.media.Vibration;

/**
 * The fields are shared between the UI thread (paint, keys) and the worker thread; only start(),
 * stop() and parts of run() and the auto-scroll wait hold the canvas lock.
 */
final class BookCanvas extends Canvas implements Runnable, CommandListener {
  private final ML owner;
  private final BitmapFont font;
  /**
   * The worker loop in run() keeps going only while this field still refers to its own thread, so
   * stop() (null) or a new start() (new thread) ends the old loop.
   */
  private volatile Thread worker = null;
  private int lastColumn, viewHeight, linesPerPage;
  private int charOffset, lineIndex;
  /**
   * Font height plus the line spacing taken from bits 16-19 of Settings.margins.
   */
  private byte lineHeight;
  private final short initialSize = 128;
  /**
   * One signed byte per split line: the char count of the line, negated when the line ends in a
   * hyphen. The array grows in steps of initialSize, so its length is a multiple of 128, which
   * keeps it distinct from the 11- and 20-byte records read back in run().
   */
  private byte lineLengths[] = new byte[initialSize];
  private int lineLengthsCap = initialSize;
  /**
   * lineCount is how many lines are split so far, textPos the first char not yet split, indentPx
   * the sideways shift in pixels.
   */
  private int lineCount = 0, textPos = 0, indentPx = 0;
  private boolean waiting = false;
  /**
   * Slot 0 holds the last line read, saved by stop() and restored by run(); slots 1-9 belong to
   * digit keys 1-9. Stored as 10 chars, that is a 20-byte record.
   */
  private char[] bookmarks = new char[10];
  /**
   * 1 after '*' (next digit sets a bookmark), 2 after '#' (next digit jumps to one, 0 repeats the
   * search); each key handled resets it.
   */
  private byte keyMode = 0;
  /**
   * While loading, mode also counts the chars split so far, and paint() divides it by textLength
   * for the progress bar; findText() reuses it as its scan position.
   */
  private int mode = 1;  // >0: loading progress; 0: reading; <0: switching chapter
  private String bookName;
  private Image readerIcon = null,  inlineImage = null,  background = null;
  private String inlineImageName = "";
  /**
   * Derived in start() from the numeric book name minus one, and saved as byte 8 of the settings
   * record.
   */
  public byte chapter = 0;
  public byte autoScroll;
  private char[] textChars = null;
  private int textLength = 0;

  BookCanvas(ML owner) {
    this.owner = owner;
    Settings.scrollDelay = (char) Settings.scrollDelay;  // Keep settings within the sizes they are stored with
    Settings.deviceSetting = (byte) Settings.deviceSetting;
    // Colours are stored as three bytes each, so only the low 24 bits are kept.
    Settings.backgroundColor &= 0xFFFFFF;
    Settings.textColor &= 0xFFFFFF;
    lastColumn = getWidth() - 1;
    viewHeight = getHeight();
    font = new BitmapFont(owner, 0, 0,lastColumn + 1,viewHeight);
    try {
      // Settings live in record 1 of the store "$"; a record of any length other than 15 bytes is
      // ignored.
      RecordStore settings = RecordStore.openRecordStore("$", true);
      if (settings.getNumRecords() > 0) {
        byte[] bytes = settings.getRecord(1);
        if (bytes.length == 15) {
          // Two bytes little-endian: bytes 0xE8, 0x03 give 0xE8 + 0x300 = 1000 ms.
          Settings.scrollDelay = (char) ((bytes[0] & 0xff) + ((bytes[1] & 0xff) << 8));
          Settings.lightFlags = bytes[2];
          Settings.hyphenation = bytes[3];
          Settings.vibration = bytes[4];
          Settings.fontStyle = bytes[5];
          Settings.readingFlags = bytes[6];
          Settings.deviceSetting = bytes[7];
          chapter = bytes[8];
          Settings.backgroundColor = (bytes[9] & 0xff) + ((bytes[10] & 0xff) << 8) + ((bytes[11] & 0xff) << 16);
          Settings.textColor = (bytes[12] & 0xff) + ((bytes[13] & 0xff) << 8) + ((bytes[14] & 0xff) << 16);
        }
      }
      settings.closeRecordStore();
    } catch (Exception e) {
      // No saved settings: keep the defaults
    }
    try {
      // The icon is optional; paint() checks it for null.
      readerIcon = Image.createImage("/Images/Reader.png");
    } catch (Exception e) {
    }
  }

  /**
   * A BACK command leaves to the chapter list through key code -7; any other command goes through
   * -6, which turns a page or wakes the auto-scroll wait.
   */
  public void commandAction(Command c, Displayable s) {
    if (c.getCommandType() == Command.BACK) {
      keyRepeated(-7);
    } else {
      keyRepeated(-6);
    }
  }

  /**
   * Reads the same header and byte decoding as loadBook(), but keeps at most 50 chars and stops at
   * the first char of value 10 or less, so a newline ends the title. No checksum is checked here.
   */
  public String ReadTitle(String fileName) throws Exception {
    InputStream stream = this.getClass().getResourceAsStream(fileName);
    StringBuffer title = new StringBuffer();
    // Three bytes little-endian give the char count: bytes 0x10, 0x27, 0x00 give 10000.
    int size = stream.read() + ((stream.read() & 0xff) << 8) + ((stream.read() & 0xff) << 16);
    // With bit 3 of Settings.readingFlags set, each byte is XORed with the low byte of a 32-bit
    // key that is then rotated right by 3 bits.
    int key = (Settings.readingFlags & 8) != 0? 0x92492492 : 0;
    int ch = stream.read();
    for (int i = 0; i < 50 && i < size; i++, ch = stream.read()) {
      if (key != 0) {
        ch ^= key & 0xFF;
        // The mask drops the sign bits that the arithmetic shift copies in, so the two halves form
        // a plain rotation.
        key = (key << 29) | ((key >> 3) & 0x1FFFFFFF);
      }
      // Bytes 192-255 map to consecutive chars starting at Settings.firstLetter; bytes 160-191
      // index the table directly, and bytes 145-151 index its entries 32-38.
      if (ch >= 192) {
        ch = (char) (ch - 192 + Settings.firstLetter);
      } else if (ch >= 160) {
        ch = "\u00A0\u040E\u045E\u0408\u00A4\u0490\u00A6\u00A7\u0401\u00A9\u0404\u00AB\u00AC\u00AD\u00AE\u0407\u00B0\u00B1\u0406\u0456\u0491\u00B5\u00B6\u00B7\u0451\u2116\u0454\u00BB\u0458\u0405\u0455\u0457`'\u00AB\u00BB\u00B7--".charAt(ch - 160);
      } else if (ch >= 145 && ch <= 151) {
        ch = "\u00A0\u040E\u045E\u0408\u00A4\u0490\u00A6\u00A7\u0401\u00A9\u0404\u00AB\u00AC\u00AD\u00AE\u0407\u00B0\u00B1\u0406\u0456\u0491\u00B5\u00B6\u00B7\u0451\u2116\u0454\u00BB\u0458\u0405\u0455\u0457`'\u00AB\u00BB\u00B7--".charAt(ch - 145 + 32);
      }
      if (ch <= 10) {
        break;
      }
      title.append((char) ch);
    }
    stream.close();
    return title.toString();
  }
  
  /**
   * Fills textChars from the resource and returns false only when the checksum trailer does not
   * match. If reading throws, the exception message becomes the text and the method returns true,
   * so the reader shows the error instead of a page.
   */
  private boolean loadBook(String bookName) {
    boolean fileValid = true;
    int size = 0, checksum = 0;
    int ch = 0;
    textChars = null;
    textLength = 0;
    try {
      InputStream stream = this.getClass().getResourceAsStream(bookName);
      // size counts every char stored, image header chars included, so textChars is filled
      // exactly.
      size = stream.read() + ((stream.read() & 0xff) << 8) + ((stream.read() & 0xff) << 16);
      textChars = new char[size];
      int key = (Settings.readingFlags & 8) != 0? 0x92492492 : 0, i = 0;
      ch = stream.read();
      // The next byte is read at the end of each pass, so when the loop ends ch already holds the
      // first trailer byte.
      for (; i < size; ch = stream.read()) {
        if (key != 0) {
          ch ^= key & 0xFF;
          key = (key << 29) | ((key >> 3) & 0x1FFFFFFF);
        }
        // The checksum adds the bytes after XOR but before they are mapped to chars.
        checksum += ch;
        if (ch >= 192) {
          ch = (char) (ch - 192 + Settings.firstLetter);
        } else if (ch >= 160) {
          ch = "\u00A0\u040E\u045E\u0408\u00A4\u0490\u00A6\u00A7\u0401\u00A9\u0404\u00AB\u00AC\u00AD\u00AE\u0407\u00B0\u00B1\u0406\u0456\u0491\u00B5\u00B6\u00B7\u0451\u2116\u0454\u00BB\u0458\u0405\u0455\u0457`'\u00AB\u00BB\u00B7--".charAt(ch - 160);
        } else if (ch >= 145 && ch <= 151) {
          ch = "\u00A0\u040E\u045E\u0408\u00A4\u0490\u00A6\u00A7\u0401\u00A9\u0404\u00AB\u00AC\u00AD\u00AE\u0407\u00B0\u00B1\u0406\u0456\u0491\u00B5\u00B6\u00B7\u0451\u2116\u0454\u00BB\u0458\u0405\u0455\u0457`'\u00AB\u00BB\u00B7--".charAt(ch - 145 + 96 - 64);
        } else if (ch == 1) {  // Image marker; the next two chars hold its height and width
          // The marker and the height byte are stored here, and the width byte falls through to
          // the store below, so an entry holds marker, height, width and then the image name. The
          // extra increments of i keep the loop count in step with size.
          textChars[i++] = (char) ch;
          ch = stream.read();
          checksum += ch;
          textChars[i++] = (char) ch;
          ch = stream.read();
          checksum += ch;
        }
        textChars[i++] = (char) ch;
      }
      // The file ends with a checksum written in base 58, least significant digit first, as
      // letters 'A' + digit. The first trailer byte is already in ch, because the loop above reads
      // one byte past the text. Example: checksum 116 gives 116 % 58 = 0, so 'A', then 116 / 58 = 2, so
      // 'C'. The trailer is therefore "AC".
      for (checksum = ((checksum ^ size ^ 0xDAC6C4A6) & 0x7FFFFFFF); checksum > 0; checksum /= 58, ch = (char) stream.read()) {
        if ((char) ch != (char) ('A' + checksum % 58)) {  // File corrupted
          fileValid = false;
          break;
        }
      }
      stream.close();
    } catch (Throwable e) {
      // The two newlines end the message as a paragraph, so it is split as a line of its own.
      textChars = (e.getMessage() + "\n\n").toCharArray();
    }
    textLength = textChars.length;
    return fileValid;
  }

  /**
   * Returns true when the line at char i starts with the image marker and is long enough to hold a
   * name, telling the caller not to draw its text. The seven chars after the size hold the
   * resource name; the image is loaded when its size is still 1 x 1 or when it reaches into the
   * screen.
   */
  private boolean drawImageLine(Graphics g, String str, int i, int y) {
    if (str.length() < 10 || textChars[i] != 1) {
      return false;
    }
    //  A size of 1 x 1 means the image has not been loaded yet
    if ((textChars[i + 1] == 1 && textChars[i + 2] == 1) || y + textChars[i + 1] > 0) {
      String newImageName = new String(textChars, i + 3, 7);
      if (inlineImageName != newImageName) {
        try {
          inlineImage = Image.createImage("/" + newImageName);
          inlineImageName = newImageName;
        } catch (Exception e) {
          inlineImage = null;
          inlineImageName = "";
          return false;
        }
        // Writing the real size back into the text lets later calls test visibility against the
        // true height.
        textChars[i + 1] = (char) inlineImage.getHeight();
        textChars[i + 2] = (char) inlineImage.getWidth();
      }
      if (y + textChars[i + 1] > 0) {
        g.drawImage(inlineImage,
          Math.max(0, lastColumn - textChars[i + 2] >> 1) - indentPx, y, Graphics.TOP | Graphics.LEFT);
      }
    }
    return true;
  }

  /**
   * Fills or tiles the background, then draws either the page (mode 0) or the loading screen with
   * its progress bar.
   */
  public void paint(Graphics g) {
    // The left margin is bits 8-11 of Settings.margins.
    int leftMargin = Settings.margins >> 8 & 15, pos = 0, i = 0, len = 0;
    g.setColor(Settings.backgroundColor);
    if (background != null) {
      int tileWidth = background.getWidth(), tileHeight = background.getHeight();
      for (int y = 0; y < viewHeight; y += tileHeight) {
        for (int x = 0; x < lastColumn + 1; x += tileWidth) {
          g.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
        }
      }
    } else {
      g.fillRect(0, 0, lastColumn + 1, viewHeight);
    }
    g.setColor(Settings.textColor);
    if (mode == 0) {
      // Centres the page vertically but never above the top margin, bits 0-3 of Settings.margins. Bits 16-19
      // add line spacing.
      int chY = Math.max(Settings.margins & 15, viewHeight + (Settings.margins >> 16 & 15) - linesPerPage * lineHeight >> 1); // Char Y coordinate
      // An image starting on a line above the screen may still reach into it
      pos = charOffset;
      // Looks back at most 20 lines, the cap on the extra lines an image takes, and stops at the
      // first image found.
      for (i = -1; i >= -20 && lineIndex + i >= 0; i--) {
        len = Math.abs(lineLength(lineIndex + i));
        pos -= len;
        if (drawImageLine(g, new String(textChars, pos, len), pos, chY + i * lineHeight)) {
          break;
        }
      }
      pos = charOffset;
      // Draws while a whole line still fits; a length of 0 from lineLength() means the text has
      // ended.
      for (i = 0; chY + lineHeight <= viewHeight; chY += lineHeight, i++) {
        len = lineLength(lineIndex + i);
        if (len == 0) {
          break;
        }
        boolean hyphen = len < 0;
        if (hyphen)
          len = -len;
        // A trailing newline stays in the line's length but is not drawn.
        String str = new String(textChars, pos, len - (textChars[pos + len - 1] == '\n' ? 1 : 0));
        if (drawImageLine(g, str, pos, chY)) {
          str = "";
        }
        // Only lines starting with '|' follow the sideways shift; images apply it in
        // drawImageLine().
        int chX = leftMargin - (textChars[pos] == '|' ? indentPx : 0);
        font.drawString(g, str, chX, chY);
        // A hyphenated line gets its '-' right after the drawn text.
        if (hyphen)
          font.drawString(g, "-", chX + font.stringWidth(str), chY);
        pos += len;
      }
      // Scroll bar
      g.setColor(0x9999CC);
      g.fillRect(lastColumn - 1, 0, 2, viewHeight);
      int top = (viewHeight - 6) * lineIndex / Math.max(1, lineCount - 1) + 1;
      int bottom = (viewHeight - 6) * (lineIndex + i) / Math.max(1, lineCount - 1) + 2;
      g.setColor(0xFFFFFF);
      g.fillRect(lastColumn - 1, top, 2, bottom - top + 3);
      g.setColor(0x0000CC);
      g.fillRect(lastColumn - 1, top + 1, 2, bottom - top + 1);
      return;
    }

    // Loading screen: title, a message, and a progress bar once text exists.
    if (readerIcon != null) {
      g.drawImage(readerIcon, 1, 8 + (lineHeight - 10) / 2, Graphics.VCENTER | Graphics.LEFT);
    }
    font.drawString(g, "BookReader", 18, 5);
    font.drawString(g, ML.Text(8), 2, 5 + lineHeight);
    // Example: lastColumn 239 and 5001 of 10000 chars split give a bar of 229 * 5001 / 10000 = 114
    // px.
    if (textChars != null && textLength > 0) {  // Loading progress
        g.setColor(0);
        g.drawRoundRect(3, lineHeight * 2 + 7, lastColumn - 7, 9, 2, 2);
        g.setColor(0x0000DC);
        g.fillRect(5, lineHeight * 2 + 9, (lastColumn - 10) * mode / textLength, 6);
    }
  }

  /**
   * Presses and repeats share one handler, so holding a key repeats its action.
   */
  public void keyPressed(int keyCode) {
    keyRepeated(keyCode);
  }

  /**
   * Moves lineIndex and charOffset together by adding or subtracting absolute line lengths,
   * splitting lines on demand. Forward moves stop on the last line, because each step first checks
   * that a following line exists.
   */
  private void moveLines(int lines) {
    if (lines > 0) {
      while (lines > 0 && lineLength(lineIndex + 1) != 0) {
        charOffset += Math.abs(lineLength(lineIndex));
        lineIndex++;
        --lines;
      }
      if (lines > 0 & (Settings.readingFlags & 1) != 0) {  // Jump to next chapter if available
        mode = -1;  // stop() skips saving the line cache while negative
        try {
          owner.Next();
        } finally {
          if (mode < 0) {  // the next chapter's worker may already have set 0
            mode = 1;
          }
        }
      }
    } else {
      while (lineIndex > 0 && lines < 0) {
        lineIndex--;
        charOffset -= Math.abs(lineLength(lineIndex));
        lines++;
      }
    }
  }

  /**
   * The file name must parse as a byte, as start() derives the chapter number from it.
   */
  public void ShowBook(String fileName) {
    bookName = fileName;
    this.start();
  }

  /**
   * Resets every per-book value, recomputes line metrics from the current font and margins, clears
   * the bookmarks (run() reloads them) and starts a new worker, which makes any old worker loop
   * exit.
   */
  synchronized void start() {
    indentPx = 0;
    textChars = null;
    textLength = 0;
    charOffset = 0;
    lineIndex = 0;
    mode = 1; // By default the book is loading
    lineLengths = new byte[initialSize ];
    lineLengthsCap = initialSize ;
    lineCount = 0;
    textPos = 0;
    autoScroll = 0;
    // Byte.parseByte throws NumberFormatException for a non-numeric name. Example: "5" gives
    // chapter 4.
    chapter = (byte) (Byte.parseByte(bookName) - 1);
    font.setSize((byte) (Settings.fontStyle & 3));
    lineHeight = (byte) (font.getHeight() + (Settings.margins >> 16 & 15));
    // Example: viewHeight 320, spacing 2, top margin 4 and lineHeight 18 give (320 + 2 - 8) / 18 =
    // 17 lines.
    linesPerPage = (viewHeight + (Settings.margins >> 16 & 15) -(Settings.margins & 15) * 2) / lineHeight;
    for (int i = bookmarks.length - 1; i >= 0; i--) {
      bookmarks[i] = 0;
    }
    try {
      background = (Settings.readingFlags & 16) != 0? Image.createImage("/Images/Back.png") : null;
    } catch (Exception e) {
    }
    worker = new Thread(this);
    worker.start();
  }

  /**
   * When a worker exists, the book's store is recreated with the bookmark record and, unless mode
   * is negative, an 11-byte header and the line lengths. The settings record is rewritten on each
   * call, and the text is then released.
   */
  synchronized void stop() {
    if (worker != null) {
      autoScroll = 0;
      worker = null;
      try {
        // Bookmarks are chars, so the line number is kept to 15 bits.
        bookmarks[0] = (char) (lineIndex & 0x7fff);
        try {
          RecordStore.deleteRecordStore(bookName);
        } catch (Exception e) {
        }
        RecordStore store = RecordStore.openRecordStore(bookName, true);
        byte[] bytes = new byte[bookmarks.length * 2];
        for (int i = bookmarks.length - 1; i >= 0; i--) {
          char c = bookmarks[i];
          bytes[i * 2] = (byte) c;
          bytes[i * 2 + 1] = (byte) (c >> 8);
        }
        store.addRecord(bytes, 0, bytes.length);
        // The header records font style and hyphenation so run() can reject a cache made with
        // other settings; lineCount, capacity and textPos take three bytes each.
        if (mode >= 0) {
          bytes[0] = Settings.fontStyle;
          bytes[1] = Settings.hyphenation;
          bytes[2] = (byte) (lineCount & 255);
          bytes[3] = (byte) ((lineCount >> 8) & 255);
          bytes[4] = (byte) ((lineCount >> 16) & 255);
          bytes[5] = (byte) (lineLengthsCap & 255);
          bytes[6] = (byte) ((lineLengthsCap >> 8) & 255);
          bytes[7] = (byte) ((lineLengthsCap >> 16) & 255);
          bytes[8] = (byte) (textPos & 255);
          bytes[9] = (byte) ((textPos >> 8) & 255);
          bytes[10] = (byte) ((textPos >> 16) & 255);
          store.addRecord(bytes, 0, 11);
          store.addRecord(lineLengths, 0, lineLengths.length);
        }
        store.closeRecordStore();
      } catch (Exception e) {
      }
    }
    try {
      // This layout must match the 15-byte reader in the constructor: Settings.scrollDelay takes 2 bytes, and the
      // colours take 3 bytes each, little-endian.
      RecordStore.deleteRecordStore("$");
      RecordStore settings = RecordStore.openRecordStore("$", true);
      byte[] bytes = new byte[15];
      bytes[0] = (byte) (Settings.scrollDelay & 0xFF);
      bytes[1] = (byte) ((Settings.scrollDelay >> 8) & 0xFF);
      bytes[2] = Settings.lightFlags;
      bytes[3] = Settings.hyphenation;
      bytes[4] = Settings.vibration;
      bytes[5] = Settings.fontStyle;
      bytes[6] = Settings.readingFlags;
      bytes[7] = (byte)Settings.deviceSetting;
      bytes[8] = chapter;
      bytes[9] = (byte) (Settings.backgroundColor & 0xFF);
      bytes[10] = (byte) ((Settings.backgroundColor >> 8) & 0xFF);
      bytes[11] = (byte) ((Settings.backgroundColor >> 16) & 0xFF);
      bytes[12] = (byte) (Settings.textColor & 0xFF);
      bytes[13] = (byte) ((Settings.textColor >> 8) & 0xFF);
      bytes[14] = (byte) ((Settings.textColor >> 16) & 0xFF);
      settings.addRecord(bytes, 0, bytes.length);
      settings.closeRecordStore();
    } catch (Exception e) {
    }
    // Mode 1 makes keyRepeated() ignore keys until the next load finishes.
    mode = 1;
    textChars = null;
    textLength = 0;
    background = null;
    System.gc();
  }

  /**
   * The worker first loads the book under the canvas lock, then stays in a loop that turns pages
   * while auto-scroll is on.
   */
  public void run() {
    Thread thisThread = Thread.currentThread();
    int i = 0;
    try {
    if (thisThread == worker) {
      synchronized (this) {
        repaint();
        // A failed checksum replaces the whole text with the owner's message 9.
        if(!loadBook("/" + bookName)) {
          textChars = ML.Text(9).toCharArray();
          textLength = textChars.length;
        }
        try {
          RecordStore store = RecordStore.openRecordStore(bookName, false);
          // Records are told apart by length only: 20 bytes are bookmarks, 11 the cache header,
          // anything else the line lengths.
          RecordEnumeration recordEnum = store.enumerateRecords(null, null, true);
          while (recordEnum.hasNextElement()) {
            byte[] bytes = recordEnum.nextRecord();
            switch (bytes.length) {
              case 20:
                for (i = bookmarks.length - 1; i >= 0; i--) {
                  bookmarks[i] = (char) ((bytes[i * 2] & 0xff) + ((bytes[i * 2 + 1] & 0xff) << 8));
                }
                continue;
              case 11:
                // A cache made with a different font style or hyphenation is skipped, so mode
                // stays 1 and the text is split again below.
                if (bytes[0] != Settings.fontStyle || bytes[1] != Settings.hyphenation) {
                  continue;
                }
                lineCount = (bytes[2] & 0xFF) + ((bytes[3] & 0xFF) << 8) + ((bytes[4] & 0xFF) << 16);
                lineLengthsCap = (bytes[5] & 0xFF) + ((bytes[6] & 0xFF) << 8) + ((bytes[7] & 0xFF) << 16);
                textPos = (bytes[8] & 0xFF) + ((bytes[9] & 0xFF) << 8) + ((bytes[10] & 0xFF) << 16);
                // mode 2 marks a valid cache and skips the full split.
                mode = 2;
                continue;
              default:
                lineLengths = bytes;
            }
          }
          store.closeRecordStore();
        } catch (Exception e) {
        }
        if (mode != 2) { // No cached line lengths: split the whole text now
          // Splits the whole text up front, adding each line's length to mode for the progress bar
          // and repainting every 100 lines.
          for (i = 0; lineLength(i) != 0; i++) {
            mode += Math.abs(lineLength(i));
            if (i % 100 == 0) {
              repaint();
            }
          }
        }
        // Returns to the last line read, bookmark slot 0.
        moveLines(bookmarks[0]);
        mode = 0;
        repaint();
      }
    }

    // When auto-scroll is off the loop only yields, so the thread stays alive until stop() or
    // start() replaces it.
    while (thisThread == worker) {
      if (autoScroll > 0 && Settings.scrollDelay > 0) {
        synchronized (this) {
          if ((Settings.lightFlags & 1) > 0) {
            BackLight.on(30000);
          }
          waiting = true;
          // Waits Settings.scrollDelay ms; a key press may notify to cut the wait short.
          wait(Settings.scrollDelay);
          waiting = false;
          // Checked again after the wait, because a key may have cleared autoScroll or stop() may
          // have replaced the worker meanwhile.
          if (autoScroll > 0 && worker == thisThread) {
            if (Settings.vibration > 0) {
              try {
                Vibration.start(0, 75);
              } catch (Exception e) {
              }
            }
            // Turns a page as key 9 would.
            keyRepeated(KEY_NUM9);
            autoScroll = 1;  // keyRepeated() clears it, keep scrolling
          }
        }
      } else {
        Thread.yield();
      }
    }
    } catch (Exception e) {
    }
  }

  /**
   * Does nothing while loading. A '*' or '#' press sets keyMode, and a digit that follows acts on
   * bookmarks or the search; other keys page, scroll, shift or open dialogs, then repaint.
   */
  public void keyRepeated(int keyCode) {
    if (mode > 0) {
      return;  // Do not process keys on loading
    }
    // A '*' after '*' or '#' turns the backlight off and stops auto-scroll.
    if (keyMode != 0 && (keyCode == KEY_STAR || (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9))) {  // Bookmarks
      if (keyCode == KEY_STAR) {
        BackLight.off();
        autoScroll = 0;
        return;
      }
      if (keyCode == KEY_NUM0) {  // Repeat the last search
        if (keyMode == 2 && owner.lastText.length() > 0) {
          moveLines(+1);
          findText(owner.lastText);
        }
      } else if (keyMode == 1) {
        // Keys 1-9 map to slots 1-9: key 3 gives KEY_NUM3 - KEY_NUM1 + 1 = 3.
        bookmarks[keyCode - KEY_NUM1 + 1] = (char) (lineIndex & 0x7FFF);
      } else {
        lineIndex = 0;
        charOffset = 0;
        moveLines(bookmarks[keyCode - KEY_NUM1 + 1]);
      }
      // Code 0 reaches the empty case below, so the prefixed key only repaints.
      keyCode = 0;
    }
    keyMode = 0;
    try {
      // Whether auto-scroll was on when the key arrived; most keys stop it at the end.
      boolean stopScrolling = (autoScroll != 0);
      switch (keyCode) {
        case -10:
        case -5:
          autoScroll = 0;
          owner.InfoDialog(lineIndex, lineCount, textLength, Settings.scrollDelay, linesPerPage);
          break;
        case -7:
          // stop() saves the bookmarks and cache before the chapter list is shown.
          stop();
          Display.getDisplay(owner).setCurrent(owner.ChapterList);
          return;
        case -6:
          // While scrolling, this key only wakes the waiting worker, so the next page turns at
          // once and scrolling continues.
          if (stopScrolling) {
            if (waiting) {
              synchronized (this) {
                notify();
              }
            }
            return;
          }
          // Otherwise turns the page like the keys below
        case -4:
        case KEY_NUM9:
          moveLines(+linesPerPage);
          break;
        case -3:
        case KEY_NUM3:
          moveLines(-linesPerPage);
          break;
        case -2:
        case KEY_NUM8:
          moveLines(+1);
          break;
        case -1:
        case KEY_NUM2:
          moveLines(-1);
          break;
        case 0:
          break;
        case KEY_POUND:
          keyMode = 2;
          break;
        case KEY_STAR:
          keyMode = 1;
          break;
        case KEY_NUM0:
          owner.searchDialog();
          break;
        case KEY_NUM1:
          // The first press clears a sideways shift; a later press returns to the first line.
          if (indentPx > 0) {
            indentPx = 0;
            break;
          }
          if (lineIndex > 0) {
            lineIndex = 0;
            charOffset = 0;
          }
          break;
        case KEY_NUM4:
        case KEY_NUM6:
          {
            // The char at the top of the page decides whether keys 4 and 6 shift the view or
            // change the speed.
            char c = textChars[charOffset];
            if (!stopScrolling && (c == '\n' || c == '|' || c == 1)) {  // Shift wide lines and images sideways
              // The shift moves in 20 px steps and stays within 0-1000.
              indentPx = Math.max(0, Math.min(1000, indentPx + (keyCode == KEY_NUM4? -20 : 20)));
            } else {  // Change the auto-scroll delay
              // Key 4 lengthens the delay by 100 ms, key 6 shortens it, within 100-65000 so it
              // fits the two bytes it is saved in. Clearing stopScrolling keeps auto-scroll
              // running.
              Settings.scrollDelay = Math.max(100, Math.min(65000, Settings.scrollDelay + (keyCode == KEY_NUM4? 100 : -100)));
            }
            stopScrolling = false;
            break;
          }
        case KEY_NUM5:
          // Key 5 toggles auto-scroll: starting turns a page at once, stopping wakes the worker so
          // it sees autoScroll at 0.
          autoScroll = (byte) (stopScrolling? 0 : 1);
          if (!stopScrolling) {
            moveLines(linesPerPage);
            repaint();
          } else if (waiting) {
            synchronized (this) {
              notify();
            }
          }
          return;
        case KEY_NUM7:
          // Asks for the last line; moveLines() splits the rest of the text on the way.
          moveLines(lineCount - lineIndex - 1);
          break;
        default:
          // Unlisted keys are mapped by game action to the digit keys, and FIRE leaves to the
          // chapter list.
          switch (getGameAction(keyCode)) {
            case UP:
              keyRepeated(KEY_NUM2);
              break;
            case LEFT:
              keyRepeated(KEY_NUM3);
              break;
            case RIGHT:
              keyRepeated(KEY_NUM9);
              break;
            case DOWN:
              keyRepeated(KEY_NUM8);
              break;
            case FIRE:
              keyRepeated(-7);
              break;
            default:
              break;
          }
          return;
      }
      repaint();
      if ((Settings.lightFlags & 2) > 0) {
        BackLight.on(30000);
      }
      if (stopScrolling) {  // Any other key stops auto-scrolling
        autoScroll = 0;
        if (waiting) {
          synchronized (this) {
            notify();
          }
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Leaving the screen stops auto-scroll.
   */
  protected void hideNotify() {
    autoScroll = 0;
  }

  protected void showNotify() {
    repaint();
  }

  /**
   * Classes used for hyphenation. Their order matters: values below punctClass (vowel, letter,
   * soft) count as letters in the tests in lineLength().
   */
  private final byte vowelClass = 0;
  private final byte letterClass = 1;
  private final byte softClass = 2;
  private final byte punctClass = 3;
  private final byte newlineClass = 4;
  private final byte otherClass = 5;
  private final byte imageClass = 6;
  private final String punctuation = ",.-!?:;\"''";
  private final String vowels = "\u0435\u0430\u043e\u0438\u044f\u044e\u044d\u0451\u044beyuioaj\u0443\u0415\u0410\u041e\u0418\u042f\u042e\u042d\u0401\u042bEYUIOAJ\u0423";
  private final String softSigns = "\u044c\u044a\u0439\u042c\u042a\u0419";

  /**
   * Checks newline, vowels, soft signs, punctuation, letter ranges and the image marker in that
   * order, so a vowel is never reported as a plain letter. Spaces are handled by the caller.
   */
  private byte charClass(char c) {
    if (c == '\n') {
      return newlineClass;
    }
    if (vowels.indexOf(c) >= 0) {
      return vowelClass;
    }
    if (softSigns.indexOf(c) >= 0) {
      return softClass;
    }
    if (punctuation.indexOf(c) >= 0) {
      return punctClass;
    }
    if ((c >= Settings.firstLetter && c <= Settings.lastLetter)
        || (c >= 'A' && c <= 'Z')
        || (c >= 'a' && c <= 'z')) {
      return letterClass;
    }
    if (c == 1) {
      return imageClass;
    }
    return otherClass;
  }

// Returns length of a text line, negated for hyphenated lines
  private int lineLength(int lineNumber) {
    // Returns a cached length at once; otherwise splits one line per pass from textPos until
    // lineNumber exists or the text ends, then returns 0 for lines past the end.
    int lineWidth, pxWidth, maxLineWidth, spaceWidth, pos, len, breakPos, x, extra;
    char ch;
    byte kind, vowelCount, consonantCount, nextClass;

    if (lineCount > lineNumber) {
      return lineLengths[lineNumber];
    }
    while (lineCount <= lineNumber && textPos < textLength) { // Split next line
      // Grows the array by 128 entries when it is full.
      if (lineCount >= lineLengthsCap) {
        byte[] newLengths = new byte[lineLengthsCap + initialSize];
        System.arraycopy(lineLengths, 0, newLengths, 0, lineLengthsCap);
        lineLengthsCap += initialSize;
        lineLengths = newLengths;
      }
      lineLengths[lineCount] = 0;
      pos = textPos;
      len = 0;
      breakPos = 0;  // 0 means no breakpoint is cached yet
      vowelCount = 0;
      consonantCount = 0;
      nextClass = otherClass;
      spaceWidth = font.charWidth(' ');
      // Bits 8-11 of Settings.margins are the left margin, taken twice: margin 3 gives (Settings.margins >> 7) & 30 = 6.
      // Lines starting with '|' get 999 extra pixels, so they are not wrapped but shifted sideways
      // with keys 4 and 6.
      maxLineWidth = lastColumn - (Settings.margins >> 7 & 30) + (pos < textLength && textChars[pos] == '|'? 999 : - 1);
      // At most 126 chars are taken, 127 with a space taken in after the break, so even a long '|'
      // line fits its byte entry.
      for (lineWidth = 1; lineWidth < maxLineWidth && pos + len < textLength && len < 126; ) {
        ch = textChars[pos + len];
        kind = ch == ' '? otherClass : charClass(ch);
        // A newline stays part of its line and ends it.
        if (kind == newlineClass) {
          breakPos = ++len;
          break;
        } else if (kind == imageClass && len == 0) {
          // An image entry is taken as 30 chars of text. With a tall image, for example lineHeight
          // 16 and height 70, extra = 70 - 32 = 38. That rounds up to 3 extra lines, capped at 20.
          // Stored lengths are then 27, 1, 1, then 1 from the final pass, 30 chars in all.
          x = breakPos = 30;
          extra = textChars[pos + 1] - lineHeight * 2;
          if (extra > 0) {  // A tall image takes several lines
            extra = Math.min(20, extra / lineHeight + (extra % lineHeight == 0? 0 : 1));
            // 29 of the image's 30 chars are taken here; the final pass below adds the last one.
            textPos += x - 1;
            lineLengths[lineCount] = (byte) (x - extra);
            lineCount++;
            // Makes room for the extra one-char lines and the final pass.
            if (lineCount + extra >= lineLengthsCap) {
              byte[] newLengths = new byte[lineLengthsCap + initialSize];
              System.arraycopy(lineLengths, 0, newLengths, 0, lineLengthsCap);
              lineLengthsCap += initialSize;
              lineLengths = newLengths;
            }
            for (x = 1; x < extra; x++) {
              lineLengths[lineCount] = 1;
              lineCount++;
            }
            breakPos = len = 1;
          }
          break;
        }
        // Marks a break before a consonant once a vowel has been seen and either two consonants
        // are followed by a vowel or more than three by a letter. Example "master": at 't' there
        // are three consonants and 'e' follows, so breakPos becomes 3 and the line ends "mas-".
        if (Settings.hyphenation > 0) {  // Hyphenation
          switch (kind) {
            case vowelClass:
              vowelCount++;
              break;
            case letterClass:
              consonantCount++;
              if (vowelCount > 0 && pos + len + 1 < textLength
                  && (consonantCount > 1 && (nextClass = charClass(textChars[pos + len + 1])) == vowelClass
                      || consonantCount > 3 && nextClass < punctClass)) {
                consonantCount = 1;
                vowelCount = 0;
                breakPos = len;
              }
              break;
            case softClass:
              consonantCount++;
              break;
            // A space, digit or other char allows a break after it.
            case otherClass:
              breakPos = len;
              vowelCount = 0;
              consonantCount = 0;
              break;
            default:
              break;
          }
        }
        pxWidth = ch == ' '? spaceWidth : font.charWidth(ch);
        // Chars are taken while they fit; after a space or other char the break moves past it.
        if (lineWidth + pxWidth <= maxLineWidth) {
          len++;
          if (kind == otherClass) {
            breakPos = len;
            consonantCount = 0;
            vowelCount = 0;
          }
          lineWidth += pxWidth;
        } else {
          if (breakPos == 0) {
            breakPos = len;  // No breakpoint: cut the word at the line width
          }
          break;
        }
      }
      // No breakpoint: the word is cut where the scan stopped; at the end of the text the whole
      // scanned part becomes the line.
      if (breakPos == 0 && textLength > pos + len + 1 || pos + len >= textLength) {
        breakPos = len;
      }

      // Take a trailing space into the line; a break between letters gets a hyphen
      len = breakPos;
      x = 0;
      // Only when at least two chars follow the break.
      if (textLength > pos + len + 1) {
        ch = textChars[pos + len];
        kind = charClass(textChars[pos + len - 1]);
        if (ch == ' ' && kind != newlineClass) {
          len++;
        } else {
          // A break between two letter-class chars gets a hyphen, stored as a negative length.
          x = kind <= softClass && charClass(ch) <= softClass? 1 : 0;
        }
      }
      textPos += len;
      // A line holds at most 127 chars, so the byte holds it with its sign.
      lineLengths[lineCount] = (byte) (x != 0? -len : len);
      lineCount++;
    }
    return lineCount > lineNumber? lineLengths[lineNumber] : 0;
  }

  /**
   * Maps Cyrillic а-я down by 32 and ё to Ё, and leaves other chars to Character.toUpperCase.
   */
  private char toUpper(char c) {
   if (c >= 'а' && c <= 'я') {
      return (char) (c - 32);
    } else if (c == 'ё')
        return 'Ё';
    return Character.toUpperCase(c);
  }

  public void findText(String str) {
    int i, len, lineOffset, pos;

    if (str.charAt(0) == '%' || str.charAt(0) == '#') {
      try {
        i = Integer.valueOf(str.substring(1)).intValue();
        if (str.charAt(0) == '%') {
          i = (lineCount - 1) * (i < 0? 0 : i > 100? 100 : i) / 100;
        }
        lineIndex = 0;
        charOffset = 0;
        moveLines(i);
        return;
      } catch (Exception e) {}
    }
    len = str.length();
    String upper = "";
    for (i = 0; i < len; i++) {
      upper += toUpper(str.charAt(i));
    }
    // A non-zero mode makes keys ignored during the search, and mode then serves as the scan
    // position.
    mode = 1;
    i = 0;
    boolean found = false;
    // The scan starts at the top of the page, which is why repeating a search with key 0 first
    // moves down one line.
    for (mode = charOffset; mode <= textLength - len; mode++) {
      found = true;
      for (i = 0; i < len; i++) {
        if (toUpper(textChars[mode + i]) != upper.charAt(i)) {
          found = false;
          break;
        }
      }
      if (found) {
        break;
      }
    }
    if (found) {
      pos = charOffset;
      lineOffset = lineIndex;
      // Adds line lengths from the current line until they pass the match position, then moves so
      // the line holding the match is on top.
      for (i = lineIndex; lineLength(i) != 0; i++) {
        pos += Math.abs(lineLength(i));
        if (pos > mode) {
          moveLines(i - lineOffset);
          break;
        }
      }
    } else {
      // No match leaves the page where it was and shows message 11.
      Display.getDisplay(owner).setCurrent(new Alert(null, ML.Text(11), null, AlertType.INFO));
    }
    // Returns to reading mode and redraws.
    mode = 0;
    repaint();
  }
}
