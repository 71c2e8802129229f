/*
 * Shows a book resource on a canvas, either page by page or as smoothly scrolled text. start()
 * resets the layout and starts a worker thread. The worker unscrambles and checks the text in
 * loadText, restores bookmarks and any saved line layout from a record store named after the book,
 * and lays out lines through lineLength. It then drops loadState to 0 so paint draws text instead
 * of a progress bar. advance, findText and the key handlers move pageIndex and pageStart together,
 * and stop() writes the position, the layout and the shared Settings back to record stores.
 */
package T;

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

final class BookCanvas extends Canvas implements Runnable, CommandListener {
  private final ML owner;
  private final BitmapFont textView;
  /**
   * run keeps looping only while this holds the running thread, so stop() clearing it to null ends
   * the worker.
   */
  private volatile Thread worker = null;
  
  /**
   * One less than the canvas width; layout widths, image centring and the scroll bar column all
   * count from it.
   */
  private int rightEdge;
  private int height;
  private        int    linesPerPage;
  /**
   * Character offset in text of the top line, kept in step with pageIndex by summing absolute line
   * lengths.
   */
  private        int    pageStart;
  private        int    pageIndex;
  private final  short  initialCapacity = 128;
  /**
   * One signed byte per laid-out line giving its character count; a negative value means the line
   * is drawn with a trailing hyphen. The array grows in steps of initialCapacity, so its length is
   * always a multiple of 128.
   */
  private        byte[] lineLengths = new byte[initialCapacity];
  private        int    lineLengthsCapacity = initialCapacity;
  /**
   * lineCount lines have been laid out so far, and textOffset is the character offset where the
   * next one starts.
   */
  private        int    lineCount = 0;
  private        int    textOffset = 0;
  private        byte   lineHeight;
  /**
   * Set only while the worker sits in wait(), so key handlers call notify() only when it can take
   * effect.
   */
  private        boolean waiting = false;
  /**
   * Slot 0 holds the reading position saved by stop(); slots 1 to 9 belong to digit keys 1 to 9.
   * Ten chars are stored as 20 bytes, which is the record length run() looks for.
   */
  private        char[] bookmarks = new char[1 + 9];
  /**
   * 0 for normal keys, 1 after '*' (the next digit stores a bookmark), 2 after '#' (the next digit
   * jumps to one, '0' repeats the search).
   */
  private        byte   keyMode = 0;
  /**
   * Above 0 while loading, where it counts laid-out characters for the progress bar. 2 means a
   * saved layout was restored, 0 means ready, and -1 marks a chapter switch. findText also uses it
   * as its search position.
   */
  private        int    loadState = 1;
  /**
   * How many pixels the two-screen buffer is currently shifted up in smooth scrolling.
   */
  private        int    scrollPixels = 0;
  /**
   * Horizontal shift applied to lines starting with '|' and to chapter images, set by keys '4' and
   * '6'.
   */
  private        int    indentPx = 0;
  private        String bookName;
  private        Image  readerIcon = null;
  private        Image  chapterImage = null;
  private        Image  scrollBuffer = null;
  /**
   * Counted during each text paint; drawScrollBar uses it for the length of the thumb.
   */
  private        int    visibleLines = 0;
  private Image  background = null;
  private String chapterImageName = "";
  
  public  byte   chapter = 0;
  public  byte   autoScroll;

  private char[] text = null;
  private int    textLength;

  /**
   * Hyphenation compares these with < punctClass and <= signClass, so the vowel, letter and sign
   * classes must keep the three lowest values.
   */
  private final byte   vowelClass = 0;
  private final byte   letterClass = 1;
  private final byte   signClass = 2;
  private final byte   punctClass = 3;
  private final byte   newlineClass = 4;
  private final byte   otherClass = 5;
  private final byte   markerClass = 6;

  private final String punctuation = ",.-!?:;\"''";
  private final String vowels = "\u0435\u0430\u043e\u0438\u044f\u044e\u044d\u0451\u044beyuioaj\u0443\u0415\u0410\u041e\u0418\u042f\u042e\u042d\u0401\u042bEYUIOAJ\u0423";
  private final String softSigns = "\u044c\u044a\u0439\u042c\u042a\u0419";
  /**
   * Indexed by byte value minus 160 for bytes 160 to 191, and by byte value minus 145 plus 32 for
   * bytes 145 to 151.
   */
  private final String symbols = "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457`\'\u00ab\u00bb\u00b7--";

  /**
   * Clamps the shared Settings to the ranges they are stored in (16-bit delay, signed byte
   * setting, 24-bit colours), then overwrites them from the global "$" record if it holds one.
   */
  BookCanvas(ML midlet) {
    Settings.scrollDelay = (char) Settings.scrollDelay;
    Settings.deviceSetting = (short) (byte) Settings.deviceSetting;
    Settings.backgroundColor &= 0xffffff;
    Settings.textColor &= 0xffffff;
    setFullScreenMode(Settings.deviceSetting != 0);
    
    owner = midlet;
    rightEdge = getWidth() - 1;
    height = getHeight();
    
    textView = new BitmapFont(midlet, 0, 0, rightEdge + 1, height);
    
    try {
      RecordStore rs = RecordStore.openRecordStore("$", true);
      if (rs.getNumRecords() > 0) {
        byte[] b = rs.enumerateRecords(null, null, true).nextRecord();
        // Only a 15-byte record, in the layout stop() writes, is accepted; any other length leaves
        // the defaults.
        if (b.length == 15) {
          Settings.scrollDelay = (char) ((b[0] & 0xff) + ((b[1] & 0xff) << 8));
          Settings.lightFlags = b[2]; Settings.hyphenation = b[3];
          Settings.vibration = b[4]; Settings.fontStyle = b[5]; Settings.readingFlags = b[6]; Settings.deviceSetting = b[7];
          chapter = b[8];
          // Colours are stored as three little-endian bytes, matching what stop() writes.
          Settings.backgroundColor = (b[9] & 0xff) + ((b[10] & 0xff) << 8) + ((b[ 11] & 0xff) << 16);
          Settings.textColor = (b[12] & 0xff) + ((b[13] & 0xff) << 8) + ((b[ 14] & 0xff) << 16);}
      }
      rs.closeRecordStore();
    } catch(Exception e) {}

    try { readerIcon = Image.createImage("/Images/Reader.png");
    } catch(Exception e) {}
  }
  
  /**
   * Reads at most 50 characters of the book's first line, using the same header, key stream and
   * byte mapping as loadText.
   */
  public String ReadTitle(String bookFileName) throws Exception {
    InputStream in = getClass().getResourceAsStream(bookFileName); 
    StringBuffer title = new StringBuffer();
    // optional XOR scrambling of the book bytes, key rotated by 3 bits per byte
    int size = in.read() + ((in.read() & 0xff) << 8) + ((in.read() & 0xff) << 16),
        spell = ((Settings.readingFlags & 8) != 0) ? 0x92492492 : 0,
        ichar = in.read(), i = 0;
    while (i < 50 && i < size) {
      if (spell != 0) {
        ichar ^= (spell & 0xff);
        spell = spell << ((int) 32 - 3) | ((spell >> 3) & (int) -8 >>> (int) 3); }
      // Bytes from 192 up map onto consecutive letters starting at Settings.firstLetter, so 193
      // becomes firstLetter + 1.
      if (ichar >= 192) ichar = ((char) (ichar - 192 + Settings.firstLetter));
        else if (ichar >= 160) ichar = symbols.charAt(ichar - 160);
        else if (ichar >= 145 && ichar <= 151) ichar = symbols.charAt(ichar - 145 + 32);
      // A control code of 10 or less ends the title, and so does the -1 that read() returns at end
      // of stream.
      if (ichar <= 10) break;
      title.append((char) ichar); ichar = in.read(); i++; }
    in.close();
    return title.toString(); }

  /**
   * Screen size is read again because full-screen mode may have just changed it.
   */
  private boolean loadText(String bookFileName) {
    setFullScreenMode(Settings.deviceSetting != 0);
    rightEdge = getWidth() - 1; height = getHeight();
    textView.SetHeight(height);

    boolean loaded = true; text = null; textLength = 0;
    try {
      InputStream in = getClass().getResourceAsStream(bookFileName);
      // The first three bytes give the character count as a little-endian number.
      int size = in.read() + ((in.read() & 0xff) << 8) + ((in.read() & 0xff) << 16),
          spell = ((Settings.readingFlags & 8) != 0) ? 0x92492492 : 0,
          ichar = in.read(), i = 0, checksum = 0;
      text = new char[size];
      while (i < size) {
        if (spell != 0) {
          ichar ^= (spell & 0xff);
          spell = spell << ((int) 32 - 3) | ((spell >> 3) & (int) -8 >>> (int) 3); }
        // The checksum adds each byte after unscrambling but before symbol mapping.
        checksum += ichar;
        if (ichar >= 192) { ichar = ((char) (ichar - 192 + Settings.firstLetter));
        } else if (ichar >= 160) { ichar = symbols.charAt(ichar - 160);
        } else if (ichar < 145 || ichar > 151) { if (ichar == '\001') {
            text[i++] = (char) ichar; ichar = in.read(); checksum += ichar;
            text[i++] = (char) ichar; ichar = in.read(); checksum += ichar; }
        } else ichar = symbols.charAt(ichar - 145 + 32);
        text[i++] = (char) ichar; ichar = in.read(); }
      // the text is followed by its checksum written as base-58 letters
      checksum = (checksum ^ size ^ 0xdac6c4a6) & 0x7fffffff;
      while (checksum > 0) {
        if ((char) ichar != (char) (checksum%58 + 'A')) {
          loaded = false; break; }
        ichar = (char) in.read(); checksum /= 58; }
      in.close();
    } catch(Throwable e) { text = (e.getMessage() + "\n\n").toCharArray(); }
    textLength = text.length;
    return loaded;
  }
  
  /**
   * A line of at least 10 characters that starts with marker 1 holds the height, the width and a
   * 7-character image name. Returning true tells paint to drop that line's text, even when the
   * image itself is not drawn.
   */
  private boolean drawChapterImage(Graphics g, String line, int lineStart, int y) {
    if (line.length() < 10 || text[lineStart] != '\001') return false;
    // A height and width pair of 1 and 1 counts as not yet known. Any other pair lets an image
    // lying wholly above the top be skipped without loading it.
    if ((text[lineStart + 1] != '\001' || text[lineStart + 2] != '\001') && (y + text[lineStart + 1] <= 0)) return true;
    
    String name = new String(text, lineStart + 3, 7);
    if (chapterImageName != name) {
      try {
        chapterImage = Image.createImage("/" + name);
        chapterImageName = name;
      } catch (Exception e) {
        chapterImage = null;
        chapterImageName = ""; return false; }
      // The real size is written back into the text, so later layout in lineLength and later
      // paints see the true height.
      text[lineStart + 1] = (char) chapterImage.getHeight();
      text[lineStart + 2] = (char) chapterImage.getWidth(); }
    
    if (y + text[lineStart + 1] <= 0) return true;
    g.drawImage(chapterImage, Math.max(0, (rightEdge - text[lineStart + 2]) / 2) - indentPx, y, Graphics.LEFT | Graphics.TOP);
    return true; }
  
  /**
   * A bufferY of 0 or less copies the offscreen buffer shifted up by that amount; paint passes 1
   * when it has drawn straight to the screen. With height 300, lineCount 101, pageIndex 50 and 20
   * visible lines, the thumb runs from y = 1 + 294*50/100 = 148 to bottom = 2 + 294*70/100 = 207.
   */
  private void drawScrollBar(Graphics g, int bufferY) {
    if (bufferY <= 0) g.drawImage(scrollBuffer, 0, bufferY, Graphics.LEFT | Graphics.TOP);
    g.setColor(0x9999cc);
    g.fillRect(rightEdge - 1, 0, 2, height);
    int y = 1 + (height - 6) * pageIndex / Math.max(1, lineCount - 1),
       bottom = 2 + (height - 6) * (pageIndex + visibleLines) / Math.max(1, lineCount - 1);
    g.setColor(0xffffff);
    g.fillRect(rightEdge - 1, y    , 2, bottom - y + 3);
    g.setColor(0x0000cc);
    g.fillRect(rightEdge - 1, y + 1, 2, bottom - y + 1); }

  public void paint(Graphics g) {
    Graphics screen = g;
    int extraHeight, bufferHeight = this.height;
    // Pixel scrolling draws into a buffer two screens tall; while scrollPixels is positive only
    // that buffer is copied, shifted up. If the buffer cannot be made, bit 4 of Settings.readingFlags is cleared
    // and paging is used.
    if (loadState != 0 || autoScroll <= 0 || (Settings.readingFlags & 4) == 0) { extraHeight = 0;
    } else {
      // The buffer is two screens tall so that shifting it up by up to one screen still shows
      // text.
      extraHeight = bufferHeight; bufferHeight += extraHeight;
      if (scrollBuffer == null) try { scrollBuffer = Image.createImage(rightEdge - 1, bufferHeight);
      } catch (Exception e) { Settings.readingFlags &= 255 - 4; return; }
      else if (scrollPixels > 0) { drawScrollBar(screen, -scrollPixels); return; }
      // From here all drawing goes to the buffer; the screen is only touched through
      // drawScrollBar.
      g = scrollBuffer.getGraphics(); }
    
    g.setColor(Settings.backgroundColor);
    if (background != null) {
      int bgWidth = background.getWidth(), bgHeight = background.getHeight();
      // The background image is tiled across the full drawn height.
      for (int y = 0; y < bufferHeight; y += bgHeight)
        for (int x = 0; x < rightEdge; x += bgWidth)
          g.drawImage(background, x, y, Graphics.LEFT | Graphics.TOP);
    } else g.fillRect(0, 0, rightEdge + 1, bufferHeight);
    g.setColor(Settings.textColor);
    if (loadState == 0) {
      int    lineStart = pageStart, i;
      String line;
      // The top margin is the larger of the low 4 bits of Settings.margins and half the height left over after
      // linesPerPage lines.
      int x, y = Math.max(Settings.margins & 0xf, (this.height + (Settings.margins >> 16 & 0xf) - (linesPerPage*lineHeight)) >> 1);
      x = Settings.margins >> 8 & 0xf;
      visibleLines = 0;
      // an image that started on an earlier line may still reach into the page
      int earlierStart = lineStart;
      for (i = -1; i >= -20; i--) {
        if (pageIndex + i < 0) break;
        // Steps back up to 20 lines from the top of the page, subtracting each line's length from
        // earlierStart, to find an image line that started above the page.
        line = new String(text, earlierStart -= Math.abs(lineLength(pageIndex + i)), Math.abs(lineLength(pageIndex + i)));
        if (drawChapterImage(g, line, earlierStart, y + i*lineHeight)) break; }
      while (y + lineHeight <= bufferHeight) {
        int len = lineLength(pageIndex + visibleLines);
        if (len == 0) break;
        boolean withHyphen = len < 0;
        if (withHyphen) len = -len;

        // A trailing newline is counted in the line length but not drawn.
        line = new String(text, lineStart, len - (text[lineStart + len - 1] == '\n' ? 1 : 0));
        if (drawChapterImage(g, line, lineStart, y)) { line = ""; }
        // Only lines starting with '|' move with indentPx.
        if (text[lineStart] == '|') i = indentPx; else i = 0;
        textView.drawString(g, line, x - i, y);
        if (withHyphen) textView.drawString(g, "-", x - i + textView.stringWidth(line), y);
        y += lineHeight;
        lineStart += len;
        visibleLines++; }

      // paint(null) from the worker only refills the buffer.
      if (screen == null) return;
      // The argument is 0 when drawing went to the buffer, so the buffer is copied unshifted, and
      // 1 when drawing went to the screen, so nothing is copied.
      drawScrollBar(screen, (g != screen) ? 0 : 1);
      return; }

    // The loading screen shows a progress bar of width (rightEdge - 10) * loadState / textLength.
    // For textLength 1000, loadState 251 and rightEdge 239, that is 229 * 251 / 1000 = 57 pixels.
    int offset = lineHeight;
    if (readerIcon != null) g.drawImage(readerIcon, 1, 8 + (lineHeight - 10)/2, Graphics.VCENTER | Graphics.LEFT);
    textView.drawString(g, "BookReader", 18, 5);
    textView.drawString(g, ML.Text(8), 2, 5 + offset);

    if ((text == null) || (textLength <= 0)) return;
    g.setColor(0x000000);
    g.drawRoundRect(3, offset * 2 + 7, rightEdge - 7, 9, 2, 2);
    g.setColor(0x00dc);
    g.fillRect(5, offset * 2 + 9, (rightEdge - 10) * loadState / textLength, 6); }
  
  /**
   * Pressing a key is handled the same as a repeat.
   */
  public void keyPressed(int key) {
    keyRepeated(key);
  }
  
  private void advance(int offset) {
    if (offset > 0) {
      while (offset > 0 && lineLength(pageIndex + 1) != 0) {
        pageStart += Math.abs(lineLength(pageIndex));
        pageIndex++; offset--; }
      // Past the last line with bit 1 of Settings.readingFlags set, owner.Next() is called; loadState is reset to 1
      // if still -1 (the next chapter's worker may already have set 0).
      if (offset > 0 & (Settings.readingFlags & 1) != 0) {
        loadState = -1;
        try { owner.Next();
        } finally { if (loadState < 0) loadState = 1; } }
    } else while (pageIndex > 0 && (offset < 0)) {
      pageIndex--;
      pageStart -= Math.abs(lineLength(pageIndex));
      offset++; }
  }

  /**
   * The file name is the chapter number, so "3" opens resource "/3" and sets chapter to 2.
   */
  public void ShowBook(String fileName) {
    bookName = fileName;
    start(); }

  synchronized void start() {
    indentPx = 0;
    text = null; textLength = 0;
    loadState = 1; pageStart = 0; pageIndex = 0;
    lineLengths = new byte[initialCapacity];
    lineLengthsCapacity = initialCapacity;
    lineCount = 0; textOffset = 0; autoScroll = 0;
    chapter = (byte) (Byte.parseByte(bookName) - 1);
    
    textView.setSize((byte) (Settings.fontStyle & 0x03));
    // Line height is the font height plus a gap taken from bits 16 to 19 of Settings.margins.
    lineHeight = (byte) (textView.getHeight() + (Settings.margins >> 16 & 0xf));
    // With height 320, gap 2, top margin 4 and lineHeight 18, this gives (320 + 2 - 8) / 18 = 17
    // lines per page.
    linesPerPage = (height + (Settings.margins >> 16 & 0xf) - (Settings.margins & 0xf) * 2) / lineHeight;
    for (int i = bookmarks.length - 1; i >= 0; i--) bookmarks[i] = 0;
    try { background = ((Settings.readingFlags & 16) != 0) ? (Image.createImage("/Images/Back.png")) : null;
    } catch (Exception e) {}
    worker = new Thread(this);
    worker.start();
  }
  
  /**
   * Synchronized with the worker's load block, so saving waits until loading ends; clearing worker
   * makes the scroll loop exit.
   */
  synchronized void stop() {
    if (worker != null) {
      autoScroll = 0; worker = null;
      try {
        bookmarks[0] = (char) (pageIndex & 0x7FFF);
        // The store is deleted first so it holds only the records added below. run tells them
        // apart by length: 20 bytes for bookmarks, 11 for the layout header, and a multiple of 128
        // for lineLengths.
        try { RecordStore.deleteRecordStore(bookName);
        } catch(Exception e) {}
        RecordStore rs = RecordStore.openRecordStore(bookName, true);
        byte[] b = new byte[bookmarks.length * 2]; int i;
        for (i = bookmarks.length - 1; i >= 0; i--) {
          char c = bookmarks[i]; b[i*2 + 0] = (byte) c;
          b[i*2 + 1] = (byte) (c >> 8); }
        rs.addRecord(b, 0, b.length);
        // The layout is not saved while a chapter switch has loadState at -1.
        if (loadState >= 0) {
          // The header starts with the font style and hyphenation, which run compares before it
          // reuses the saved line lengths.
          b[0] = Settings.fontStyle; b[1] = Settings.hyphenation;
          b[2] = (byte) (lineCount & 0xff);
          b[3] = (byte) ((lineCount >> 8 ) & 0xff);
          b[4] = (byte) ((lineCount >> 16) & 0xff);
          b[5] = (byte) (lineLengthsCapacity & 0xff);
          b[6] = (byte) ((lineLengthsCapacity >> 8) & 0xff);
          b[7] = (byte) ((lineLengthsCapacity >> 16) & 0xff);
          b[8] = (byte) (textOffset & 0xff);
          b[9] = (byte) ((textOffset >> 8 ) & 0xff);
          b[10]= (byte) ((textOffset >> 16) & 0xff);
          rs.addRecord(b, 0, 11);
          rs.addRecord(lineLengths, 0, lineLengths.length); }
        rs.closeRecordStore();
      } catch(Exception e) {} }
    try {
      try { RecordStore.deleteRecordStore("$");
      } catch(Exception e) {}
      RecordStore rs = RecordStore.openRecordStore("$", true);
      byte[] b = new byte[15];
      b[0] = (byte) (Settings.scrollDelay & 0xff);
      b[1] = (byte) ((Settings.scrollDelay >> 8 ) & 0xff);
      b[2] = Settings.lightFlags; b[3] = Settings.hyphenation; b[4] = Settings.vibration;
      b[5] = Settings.fontStyle; b[6] = Settings.readingFlags; b[7] = (byte) Settings.deviceSetting;
      b[8] = chapter;
      b[9] = (byte) (Settings.backgroundColor & 0xff);
      b[10] = (byte) ((Settings.backgroundColor >> 8 ) & 0xff);
      b[11] = (byte) ((Settings.backgroundColor >> 16) & 0xff);
      b[12] = (byte) (Settings.textColor & 0xff);
      b[13] = (byte) ((Settings.textColor >> 8 ) & 0xff);
      b[14] = (byte) ((Settings.textColor >> 16) & 0xff);
      rs.addRecord(b, 0, b.length);
      rs.closeRecordStore();
    } catch(Exception e) {}
    
    // Drops the text and background so that memory can be reclaimed.
    loadState = 1; text = null; textLength = 0;
    background = null; System.gc(); }

  public void run() {
    Thread current = Thread.currentThread();
    try {
      // Only the thread that start() created loads, and it holds the canvas lock throughout.
      if (current == worker) synchronized(this) {
        repaint();
        // If the checksum fails, a message replaces the text.
        if (!loadText("/" + bookName)) {
          text = ML.Text(9).toCharArray();
          textLength = text.length; }
        try {
          RecordStore rs = RecordStore.openRecordStore(bookName, false);
          RecordEnumeration records = rs.enumerateRecords(null, null, true);
          while (records.hasNextElement()) {
            byte[] b = records.nextRecord(); int i;
            switch (b.length) {
              case 20:
                for (i = bookmarks.length - 1; i >= 0; i--)
                   bookmarks[i] = (char) ((b[i*2 + 0] & 0xff) + ((b[i*2 + 1] & 0xff) << 8));
                break;
              case 11:
                // The saved layout is reused only if its first two bytes match the current Settings.fontStyle and
                // Settings.hyphenation, which both shape the layout.
                if (b[0] == Settings.fontStyle && b[1] == Settings.hyphenation) {
                  lineCount = (b[2] & 0xff) + ((b[3] & 0xff) << 8) + ((b[4] & 0xff) << 16);
                  lineLengthsCapacity = (b[5] & 0xff) + ((b[6] & 0xff) << 8) + ((b[7] & 0xff) << 16);
                  textOffset = (b[8] & 0xff) + ((b[9] & 0xff) << 8) + ((b[10] & 0xff) << 16);
                  loadState = 2; }
                break;
              // Any other record length is taken as the saved lineLengths array.
              default: lineLengths = b; break; }
          }
          rs.closeRecordStore();
        } catch(Exception e) {}

        // Without a restored layout, every line is laid out now. loadState grows by each line's
        // character count for the progress bar, with a repaint every 100 lines.
        if (loadState != 2)
          for (int i = 0, len; (len = lineLength(i)) != 0; i++) {
            loadState += Math.abs(len);
            if ((i % 100) == 0) repaint(); }
        // Jumps to the position saved in bookmark slot 0.
        advance(bookmarks[0]);
        scrollPixels = 0; scrollBuffer = null;
        loadState = 0; repaint(); }

      byte lastAutoscroll = autoScroll;
      while (current == worker) {
        if (autoScroll > 0) {
          boolean smoothScroll = ((Settings.readingFlags & 4) != 0);
          synchronized(this) {
            if (autoScroll != lastAutoscroll) {
              if (autoScroll != 0 && (Settings.lightFlags & 1) != 0)
                Display.getDisplay(owner).flashBacklight(60 * 1000);
              lastAutoscroll = autoScroll; }
            // In pixel mode a step at scrollPixels 0 runs at once. Otherwise each pixel waits Settings.scrollDelay
            // / height ms, so one screen takes Settings.scrollDelay ms: Settings.scrollDelay 3000 and height 300 give 10 ms. It is
            // at least 1 ms, since wait(0) would wait until notified.
            if (!smoothScroll || scrollPixels != 0) {
              waiting = true;
              this.wait(smoothScroll ? Math.max(1, Settings.scrollDelay / height) : Settings.scrollDelay);
              waiting = false; }

            if (autoScroll > 0) {
              if (Settings.vibration > 0 && !smoothScroll) try {
                Display.getDisplay(owner).vibrate(30); } catch (Exception e) {}
              if (smoothScroll) {
                // Every lineHeight pixels one line moves into pageIndex. After the whole lines
                // that fit on the screen, paint(null) redraws the two-screen offscreen buffer from
                // the new pageIndex without touching the screen.
                if (++scrollPixels % lineHeight == 0) advance(1);
                if (scrollPixels >= height / lineHeight * lineHeight) { scrollPixels = 0; paint(null); }
                repaint();
              } else { keyRepeated('9'); autoScroll = 1; }
            }
          }
        } else { lastAutoscroll = autoScroll; Thread.yield(); }
      }
    } catch (Exception e) {}
  }

  /**
   * The BACK command maps to key -7, which returns to the chapter list; every other command maps
   * to -6.
   */
  public void commandAction(Command c, Displayable d) {
    if (c.getCommandType() == Command.BACK) keyRepeated(-7);
    else keyRepeated(-6);
  }
  
  public void keyRepeated(int keyCode) {
    // Keys are ignored while loading or while findText is searching, because both keep loadState
    // above 0.
    if (loadState > 0) return;
    // Handles the second key after '*' or '#'. '*' stops auto-scroll, a digit after '*' stores the
    // page in slot 1 to 9, a digit after '#' jumps there, and '#' then '0' searches again from the
    // next line. keyCode then becomes 0 so the switch only repaints.
    if (keyMode != 0 && (keyCode == '*' || keyCode >= '0' && keyCode <= '9')) { if (keyCode == '*') {
        Display.getDisplay(owner).flashBacklight(0); autoScroll = 0;
        return; }
      if (keyCode == '0') {
        if (keyMode == 2 && owner.lastText.length() > 0) {
          advance(1); findText(owner.lastText); } }
      else if (keyMode == 1) bookmarks[(keyCode - '1') + 1] = (char) (pageIndex & 0x7FFF);
      else { pageIndex = 0; pageStart = 0; advance(bookmarks[(keyCode - '1') + 1]); }
      keyCode = 0; } keyMode = 0;
    try {

      boolean wasAutoScrolling = (autoScroll != 0);
      switch (keyCode) {
        case -22: case -14: case -5: case 20:
          autoScroll = 0; owner.InfoDialog(pageIndex, lineCount, textLength, Settings.scrollDelay, linesPerPage); break;
        // During auto-scroll, smooth mode jumps almost a page, and the worker is woken so the next
        // step comes at once.
        case -21: case -6: if (wasAutoScrolling) {
            if ((Settings.readingFlags & 4) != 0) advance(linesPerPage - 1);
            if (waiting) synchronized(this) { this.notify(); }
            return; }
          // not scrolling: acts as page down
        case -13: case -4: case 2: case '9': advance(linesPerPage); break;
        // Saves state and returns to the chapter list held by the owner.
        case -20: case -7: case 32: stop(); Display.getDisplay(owner).setCurrent(owner.ChapterList); return;
        case -12: case -3: case 5: case '3': advance(-linesPerPage); break;
        case -11: case -2: case 6: case '8': advance(1); break;
        case -10: case -1: case 1: case '2': advance(-1); break;
        case 0: break;
        case '#': keyMode = 2; break;
        case '*': keyMode = 1; break;
        case '0': autoScroll = 0; owner.searchDialog(); break;
        // The first press clears any indent; a press with no indent goes to the first line.
        case '1': if (indentPx > 0) { indentPx = 0; break; }
          if (pageIndex > 0) { pageIndex = 0; pageStart = 0; }
          break;
        // With auto-scroll off and the page starting at a newline, '|' or marker, '4' and '6'
        // shift by 20 px within 0..1000; otherwise they change Settings.scrollDelay by 100 within 100..65000.
        case '4': case '6': {
          char c = text[pageStart];
          if (!wasAutoScrolling && (c == '\n' || c == '|' || c == '\001'))
            indentPx = Math.max(0, Math.min(1000, indentPx + ((keyCode == '4') ? -20 : 20)));
          else Settings.scrollDelay = Math.max(100, Math.min(65000, Settings.scrollDelay + ((keyCode == '4') ? 100 : -100)));
          wasAutoScrolling = false;
          break; }
        case '5':
          // Toggles auto-scroll. In page mode, starting it also pages down at once.
          autoScroll = (wasAutoScrolling) ? ((byte) 0) : ((byte) 1);
          if (!wasAutoScrolling && (Settings.readingFlags & 4) == 0) advance(linesPerPage);
          scrollPixels = 0;
          scrollBuffer = null;
          repaint();
          return;
        // Jumps to the last laid-out line.
        case '7': advance(lineCount - pageIndex - 1); break;
        default: 
          switch (getGameAction(keyCode)) {
            case UP: keyRepeated('2'); break;
            case LEFT: keyRepeated('3'); break;
            case RIGHT: keyRepeated('9'); break;
            case DOWN: keyRepeated('8'); break;
            case FIRE: keyRepeated(-5); break;
            // Keys with no game action leave the book, just as -7 does.
            default: keyRepeated(-7); break; }
          return; }

      // Any handled key during auto-scroll resets the buffer, stops scrolling and wakes the
      // waiting worker.
      if (wasAutoScrolling) {
        scrollPixels = 0;
        scrollBuffer = null; }
      repaint();

      if ((Settings.lightFlags & 2) != 0) Display.getDisplay(owner).flashBacklight(60 * 1000);
      if (wasAutoScrolling) {
        autoScroll = 0;
        if (waiting) synchronized(this) { this.notify(); } }
    } catch (Exception e) {} }
  
  /**
   * Auto-scroll stops whenever the canvas is hidden.
   */
  protected void hideNotify() {
    autoScroll = 0; }
  
  protected void showNotify() {
    repaint(); }

  /**
   * The order of the checks matters: a newline or a character found in one of the sets wins before
   * the letter range test. Callers map spaces to otherClass themselves.
   */
  private byte charClass(char c) {
    if (c == '\n') return newlineClass;
    if  (vowels.indexOf(c)    >= 0) return vowelClass;
    if  (softSigns.indexOf(c) >= 0) return signClass;
    if  (punctuation.indexOf(c) >= 0) return punctClass;
    if  (c >= Settings.firstLetter && c <= Settings.lastLetter || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z') return letterClass;
    if  (c == '\001') return markerClass;
    return otherClass; }

  /**
   * Lays out lines until index line exists or the text is used up, and returns 0 for any line past
   * the end.
   */
  private int lineLength(int line) {
    if (lineCount > line) return lineLengths[line];
    while (lineCount <= line && textOffset < textLength) {
      if (lineCount >= lineLengthsCapacity) {
        byte[] b = new byte[lineLengthsCapacity + initialCapacity];
        System.arraycopy(lineLengths, 0, b, 0, lineLengthsCapacity);
        lineLengthsCapacity += initialCapacity;
        lineLengths = b; }

      lineLengths[lineCount] = 0;
      int textIndex = textOffset, charCount = 0, breakPos = 0;
      byte vowelCount = 0, letterCount = 0, nextClass = otherClass;
      int spaceWidth = textView.charWidth(' ');
      // Both side margins come from bits 8 to 11 of Settings.margins, so rightEdge 239 with margin
      // 4 gives 239 - 8 - 1 = 230. A line starting with '|' gets 999 extra pixels, so only the
      // 126-character limit ends it.
      int windowWidth = rightEdge - ((Settings.margins >> 7) & 0x1e) + ((textIndex < textLength && text[textIndex] == '|') ? 999 : -1);
      int width = 1;
      // At most 126 chars are taken, 127 with a space taken in after the break, so even a long '|'
      // line fits its byte entry.
      while (width < windowWidth && textIndex + charCount < textLength && charCount < 126) {
        char ch = text[textIndex + charCount];
        byte kind = (ch == ' ') ? otherClass : charClass(ch);
        if (kind == newlineClass) { breakPos = ++charCount; break; }

        if (kind == markerClass && charCount == 0) {
          // An image line takes 30 characters: the marker, the height, the width, the name, and
          // the rest of its fixed-size field.
          breakPos = charCount = 30;
          // an image taller than two lines takes up extra one-char lines
          int extra = text[textIndex + 1] - lineHeight * 2;
          if (extra > 0) {
            // For an image 60 high with lineHeight 18, extra is 24 and imageLines is 24/18 + 1 =
            // 2. This gives lines of 28, 1 and 1 characters, still 30 in total, because textOffset
            // adds 29 here and 1 below.
            int imageLines = Math.min(20, extra / lineHeight + ((extra % lineHeight == 0) ? 0 : 1));
            textOffset += charCount - 1;
            lineLengths[lineCount] = (byte) (charCount - imageLines);
            lineCount++;
            if (lineCount + imageLines >= lineLengthsCapacity) {
              byte[] bytes = new byte[lineLengthsCapacity + initialCapacity];
              System.arraycopy(lineLengths, 0, bytes, 0, lineLengthsCapacity);
              lineLengthsCapacity += initialCapacity;
              lineLengths = bytes; }
            for (int i = 1; i < imageLines; i++) {
              lineLengths[lineCount] = 1;
              lineCount++; }
            charCount = 1; breakPos = 1; }
          break; }
        // hyphenation: allowed break points inside words
        if (Settings.hyphenation > 0) switch (kind) {
          case vowelClass: vowelCount++; break;
          case letterClass: letterCount++;
            // A break before a letter is allowed once a vowel has been seen, if either at least
            // two letters have gone by and a vowel follows, or more than three letters have gone
            // by and a vowel, letter or sign follows.
            if (vowelCount > 0
            && (textIndex + charCount + 1) < textLength
            && (letterCount > 1 && (nextClass = charClass(text[textIndex + charCount + 1])) == vowelClass
            || letterCount > 3 && nextClass < punctClass)) {
              letterCount = 1; vowelCount = 0; breakPos = charCount; }
          break;
          case signClass: letterCount++; break;
          case otherClass: vowelCount = 0; letterCount = 0; breakPos = charCount; break;
        }
        int charWidth = (ch == ' ') ? spaceWidth : textView.charWidth(ch);
        if (width + charWidth <= windowWidth) {
          ++charCount; width += charWidth;
          // A space or other non-letter allows a break right after it and restarts syllable
          // counting.
          if (kind == otherClass) { breakPos = charCount; vowelCount = 0; letterCount = 0; }
          continue; }
        // If no break point was found when the width runs out, the line is cut at the last
        // character that fit.
        if (breakPos == 0) breakPos = charCount;
        break; }
      // No break point: cut where the scan stopped; at the end of the text the rest is the line.
      if (breakPos == 0 && textLength > textIndex + charCount + 1 || textIndex + charCount >= textLength) breakPos = charCount;
      
      boolean withHyphen = false;
      if (textLength > (textIndex + breakPos + 1)) {
        char ch = text[textIndex + breakPos];
        byte prevClass = charClass(text[textIndex + breakPos - 1]);
        // A space at the break is absorbed into the line. Otherwise a hyphen is drawn when the
        // characters on both sides of the break are vowels, letters or signs.
        if (ch == ' ' && prevClass != newlineClass) breakPos++;
        else withHyphen = prevClass <= signClass && charClass(ch) <= signClass; }

      textOffset += breakPos;
      // The sign of the stored length records whether a hyphen is drawn.
      lineLengths[lineCount++] = ((byte) (withHyphen ? -breakPos : breakPos)); }
    return (lineCount > line) ? lineLengths[line] : 0; }

  /**
   * Characters 0x430 to 0x44f move down by 32 and 0x451 maps to 0x401; all others go through
   * Character.toUpperCase.
   */
  private char toUpper(char c) {
    if ( c >= '\u0430' && c <= '\u044f')
      return ((char) (c - 32));
    if ( c == '\u0451')
      return '\u0401';
    return ( Character.toUpperCase(c)); }

  public void findText(String string) {
    if (string.charAt(0) == '%' || string.charAt(0) == '#') {
      try {
        int line = Integer.valueOf(string.substring(1));
        if (string.charAt(0) == '%') line = (lineCount - 1) * (line < 0 ? 0 : line > 100 ? 100 : line) / 100;
        pageIndex = 0;
        pageStart = 0;
        advance(line);
        return;
      } catch (Exception e) {} }
    
    int len = string.length();
    String upper = "";
    for (int i = 0; i < len; i++)
      upper = upper + toUpper(string.charAt(i));
    boolean found = false;
    loadState = 1;
    // loadState holds the search position while searching
    for (loadState = pageStart; loadState <= textLength - len; loadState++) {
      found = true;
      int i = 0;
      while (i < len) {
        if (toUpper(text[loadState + i]) != upper.charAt(i)) {
          found = false; break;
        } i++; }
      if (found) break; }
    if (found) {
      // Adds up line lengths from the current page until it passes the match offset, then moves to
      // the line that contains the match.
      int i = 0, lineIndex = pageIndex, lineEnd = pageStart;
      while ((i = lineLength(lineIndex)) != 0) {
        lineEnd += Math.abs(i);
        if (lineEnd > loadState) {
          advance(lineIndex - pageIndex);
          break;
        } lineIndex++;
      }
    } else {
      Display.getDisplay(owner).setCurrent(new Alert(null, ML.Text(11), null, AlertType.INFO));
    }
    // Clearing loadState lets keys and paging work again.
    loadState = 0;
    repaint();
  }
}
