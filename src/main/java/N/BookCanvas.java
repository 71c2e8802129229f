package N;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class BookCanvas extends FullCanvas implements Runnable {
  private final ML app;
  private final BitmapFont font;

  private volatile Thread worker = null;
  private int maxX, height;
  private int linesPerPage, lineIndex;
  private int lineStart;
  private final short LINE_CHUNK = 0x80;
  private byte[] lineLengths = new byte[LINE_CHUNK];
  private int lineCapacity = LINE_CHUNK, lineCount = 0, layoutPos = 0;
  private byte lineHeight;
  private boolean waiting = false;
  private char[] bookmarks = new char[10];

  private byte keyMode = 0;
  private int state = 1;
  private int scrollPixels, indentPx = 0;
  private String bookName;
  private Image readerIcon = null, inlineImage = null, scrollBuffer = null;
  private int linesShown = 0;
  private Image background = null;
  private String inlineImageName = "";
  public byte chapter = 0, autoScroll;
  private char[] text = null;
  private int textLength;

  private final byte VOWEL = 0, CONSONANT = 1, SOFT = 2, PUNCT = 3, NEWLINE = 4, OTHER = 5, IMAGE = 6;
  private final String punctChars = ",.-!?:;\"''",
      vowelChars = "еаоияюэёыeyuioaj"
          + "уЕАОИЯЮЭЁЫEYUIOAJУ",
      softChars = "ьъйЬЪЙ", symbolChars = "\u00A0\u040E\u045E\u0408¤\u0490\u00A6§\u0401©\u0404«¬\u00AD®\u0407°±\u0406\u0456\u0491µ¶·\u0451\u2116\u0454»\u0458\u0405\u0455\u0457`'«»·--";

  BookCanvas(ML app) {
    this.app = app;
    Settings.scrollDelay = (char) Settings.scrollDelay;
    Settings.deviceSetting = (short) (byte) Settings.deviceSetting;
    Settings.backgroundColor &= 0xffffff;
    Settings.textColor &= 0xffffff;
    maxX = getWidth() - 1;
    height = getHeight();
    font = new BitmapFont(app, 0, 0, maxX + 1, height);
    try {
      RecordStore store = RecordStore.openRecordStore("$", true);
      if (store.getNumRecords() > 0) {
        byte[] data = store.enumerateRecords(null, null, true).nextRecord();
        if (data.length == 15) {
          Settings.scrollDelay = (char) ((data[0] & 0xFF) + ((data[1] & 0xFF) << 8));
          Settings.lightFlags = data[2];
          Settings.hyphenation = data[3];
          Settings.vibration = data[4];
          Settings.fontStyle = data[5];
          Settings.readingFlags = data[6];
          Settings.deviceSetting = data[7];
          chapter = data[8];
          Settings.backgroundColor = (data[9] & 0xFF) + ((data[10] & 0xFF) << 8) + ((data[11] & 0xFF) << 16);
          Settings.textColor = (data[12] & 0xFF) + ((data[13] & 0xFF) << 8) + ((data[14] & 0xFF) << 16);
        }
      }
      store.closeRecordStore();
    } catch (Exception e) {
    }
    try {
      readerIcon = Image.createImage("/Images/Reader.png");
    } catch (Exception e) {
    }
  }

  public String ReadTitle(String resource) throws Exception {
    InputStream resourceStream = getClass().getResourceAsStream(resource);
    StringBuffer titleBuilder = new StringBuffer();
    int encodedLength = resourceStream.read()
        + ((resourceStream.read() & 0xFF) << 8)
        + ((resourceStream.read() & 0xFF) << 16);
    int encodeKey = (Settings.readingFlags & 8) != 0 ? (int) 0x92492492 : 0, ch = resourceStream.read();
    for (int i = 0; i < 50 && i < encodedLength; i++) {
      if (encodeKey != 0) {
        ch ^= encodeKey & 0xFF;
        encodeKey = (encodeKey << 29) | ((encodeKey >> 3) & 0x1fffffff);
      }
      if (ch >= 192) {
        ch = (char) (ch - 192 + Settings.firstLetter);
      } else if (ch >= 160) {
        ch = symbolChars.charAt(ch - 160);
      } else if (ch >= 145 && ch <= 151) {
        ch = symbolChars.charAt(32 + (ch - 145));
      }
      if (ch <= 10) {
        break;
      }
      titleBuilder.append((char) ch);
      ch = resourceStream.read();
    }
    resourceStream.close();
    return titleBuilder.toString();
  }

  private boolean loadText(String resource) {
    boolean valid = true;
    text = null;
    textLength = 0;
    try {
      int checkSum = 0;
      InputStream resourceStream = getClass().getResourceAsStream(resource);
      int encodedLength = resourceStream.read()
          + ((resourceStream.read() & 0xFF) << 8)
          + ((resourceStream.read() & 0xFF) << 16);
      text = new char[encodedLength];
      int encodeKey = (Settings.readingFlags & 8) != 0 ? (int) 0x92492492 : 0;
      int readCount = 0, ch = resourceStream.read();
      while (readCount < encodedLength) {
        if (encodeKey != 0) {
          ch ^= encodeKey & 0xFF;
          encodeKey = (encodeKey << 29) | ((encodeKey >> 3) & 0x1fffffff);
        }
        checkSum += ch;
        if (ch >= 192) {
          ch = (char) (ch - 192 + Settings.firstLetter);
        } else if (ch >= 160) {
          ch = symbolChars.charAt(ch - 160);
        } else if (ch >= 145 && ch <= 151) {
          ch = symbolChars.charAt(32 + (ch - 145));
        } else if (ch == 1) {
          text[readCount++] = (char) ch;
          ch = resourceStream.read();
          checkSum += ch;
          text[readCount++] = (char) ch;
          ch = resourceStream.read();
          checkSum += ch;
        }
        text[readCount++] = (char) ch;
        ch = resourceStream.read();
      }
      int hash = (checkSum ^ encodedLength ^ 0xdac6c4a6) & 0x7fffffff;
      while (hash > 0) {
        if ((char) ch != (char) ('A' + hash % 58)) {
          valid = false;
          break;
        }
        ch = (char) resourceStream.read();
        hash /= 58;
      }
      resourceStream.close();
    } catch (Throwable e) {
      text = (e.getMessage() + "\n\n").toCharArray();
    }
    textLength = text.length;
    return valid;
  }

  private boolean drawImageLine(Graphics g, String line, int startPos, int y, int clipHeight) {
    if (line.length() < 10 || text[startPos] != '\u0001') {
      return false;
    }
    if ((text[startPos + 1] == '\u0001' && text[startPos + 2] == '\u0001') || y + text[startPos + 1] > 0) {
      String imageName = new String(text, startPos + 3, 7);
      if (inlineImageName != imageName) {
        try {
          inlineImage = Image.createImage("/" + imageName);
          inlineImageName = imageName;
        } catch (Exception e) {
          inlineImage = null;
          inlineImageName = "";
          return false;
        }
        text[startPos + 1] = (char) inlineImage.getHeight();
        text[startPos + 2] = (char) inlineImage.getWidth();
      }
      if (y + text[startPos + 1] > 0) {
        g.setClip(0, 0, maxX + 1, clipHeight);
        g.drawImage(inlineImage, Math.max(0, maxX - text[startPos + 2] >> 1) - indentPx, y, Graphics.LEFT | Graphics.TOP);
      }
    }
    return true;
  }

  private void drawScrollbar(Graphics g, int y) {
    if (y <= 0) {
      g.drawImage(scrollBuffer, 0, y, Graphics.LEFT | Graphics.TOP);
    }

    // Draw background track
    g.setColor(0x9999CC);
    g.fillRect(maxX - 1, 0, 2, height);

    // Calculate scrollbar position and size
    int trackHeight = height - 6;
    int thumbStart = 1 + trackHeight * lineIndex / Math.max(1, lineCount - 1);
    int thumbEnd = 2 + trackHeight * (lineIndex + linesShown) / Math.max(1, lineCount - 1);

    // Draw scrollbar thumb with border
    g.setColor(0xFFFFFF);
    g.fillRect(maxX - 1, thumbStart, 2, thumbEnd - thumbStart + 3);
    g.setColor(0xCC);
    g.fillRect(maxX - 1, thumbStart + 1, 2, thumbEnd - thumbStart + 1);
  }

  public void paint(Graphics screen) {
    Graphics paintTarget = screen;
    // Smooth auto-scroll renders into an off-screen buffer twice the screen height
    int bufferHeight = height;
    if (state == 0 && autoScroll > 0 && (Settings.readingFlags & 4) != 0) {
      bufferHeight += height;
      if (scrollBuffer == null) {
        try {
          scrollBuffer = Image.createImage(maxX - 1, bufferHeight);
        } catch (Exception e) {
          Settings.readingFlags &= 0xFB;
          return;
        }
      } else if (scrollPixels > 0) {
        drawScrollbar(screen, -scrollPixels);
        return;
      }
      paintTarget = scrollBuffer.getGraphics();
    }
    paintTarget.setColor(Settings.backgroundColor);
    if (background != null) {
      int bgWidth = background.getWidth(), bgHeight = background.getHeight();
      for (int bgY = 0; bgY < bufferHeight; bgY += bgHeight) {
        for (int bgX = 0; bgX < maxX; bgX += bgWidth) {
          paintTarget.drawImage(background, bgX, bgY, Graphics.LEFT | Graphics.TOP);
        }
      }
    } else {
      paintTarget.fillRect(0, 0, maxX + 1, bufferHeight);
    }
    paintTarget.setColor(Settings.textColor);
    if (state == 0) {
      int lineStartPos = lineStart;
      linesShown = 0;
      int y = Math.max(Settings.margins & 0x0F, height + ((Settings.margins >> 16) & 0x0F) - linesPerPage * lineHeight >> 1),
          xPos = (Settings.margins >> 8) & 0x0F;
      // Draw images that start on earlier lines but still reach into view
      int prevPos = lineStartPos;
      for (int idx = -1; idx >= -20 && lineIndex + idx >= 0; idx--) {
        int prevLen = Math.abs(lineLength(lineIndex + idx));
        prevPos -= prevLen;
        if (drawImageLine(paintTarget, new String(text, prevPos, prevLen), prevPos, y + idx * lineHeight, bufferHeight)) {
          break;
        }
      }
      for (; y + lineHeight <= bufferHeight; y += lineHeight) {
        int len = lineLength(lineIndex + linesShown);
        if (len == 0) {
          break;
        }
        boolean wrapped = len < 0;
        if (wrapped) {
          len = -len;
        }
        String str = new String(text, lineStartPos, len - (text[lineStartPos + len - 1] == '\n' ? 1 : 0));
        if (drawImageLine(paintTarget, str, lineStartPos, y, bufferHeight)) {
          str = "";
        }
        int indent = (text[lineStartPos] == '|') ? indentPx : 0;
        font.drawString(paintTarget, str, xPos - indent, y);
        if (wrapped) {
          font.drawString(paintTarget, "-", xPos - indent + font.stringWidth(str), y);
        }
        lineStartPos += len;
        linesShown++;
      }
      if (screen != null) {
        drawScrollbar(screen, paintTarget != screen ? 0 : 1);
      }
    } else {
      // Loading screen with progress bar
      if (readerIcon != null) {
        paintTarget.drawImage(readerIcon, 1, 8 + (lineHeight - 10) / 2, Graphics.LEFT | Graphics.VCENTER);
      }
      font.drawString(paintTarget, "BookReader", 18, 5);
      font.drawString(paintTarget, ML.Text(8), 2, 5 + lineHeight);
      if (text != null && textLength > 0) {
        paintTarget.setColor(0);
        paintTarget.drawRoundRect(3, lineHeight * 2 + 7, maxX - 7, 9, 2, 2);
        paintTarget.setColor(0xDC);
        paintTarget.fillRect(5, lineHeight * 2 + 9, (maxX - 10) * state / textLength, 6);
      }
    }
  }

  public void keyPressed(int keyCode) {
    keyRepeated(keyCode);
  }

  private void scrollLines(int delta) {
    if (delta > 0) {
      for (; delta > 0 && lineLength(lineIndex + 1) != 0; --delta) {
        lineStart += Math.abs(lineLength(lineIndex));
        ++lineIndex;
      }
      if (delta > 0 & (Settings.readingFlags & 1) != 0) {
        state = -1;
        try {
          app.Next();
        } finally {
          // only if still -1: the next chapter's worker may already have set 0
          if (state < 0) {
            state = 1;
          }
        }
      }
    } else {
      for (; lineIndex > 0 && delta < 0; ++delta) {
        --lineIndex;
        lineStart -= Math.abs(lineLength(lineIndex));
      }
    }
  }

  public void ShowBook(String name) {
    bookName = name;
    start();
  }

  synchronized void start() {
    // Reset reader state variables
    indentPx = 0;
    text = null;
    textLength = 0;
    lineStart = 0;
    lineIndex = 0;
    state = 1;

    // Reset line buffer
    lineLengths = new byte[LINE_CHUNK];
    lineCapacity = LINE_CHUNK;
    lineCount = 0;
    layoutPos = 0;
    autoScroll = 0;
    chapter = (byte) (Byte.parseByte(bookName) - 1);
    font.setSize((byte) (Settings.fontStyle & 0x03));
    lineHeight = (byte) (font.getHeight() + ((Settings.margins >> 16) & 0x0F));
    linesPerPage = (height + ((Settings.margins >> 16) & 0x0F) - (Settings.margins & 0x0F) * 2) / lineHeight;

    for (int i = bookmarks.length - 1; i >= 0; --i) {
      bookmarks[i] = 0;
    }
    try {
      background = (Settings.readingFlags & 0x10) != 0 ? Image.createImage("/Images/Back.png") : null;
    } catch (Exception e) {
    }
    worker = new Thread(this);
    worker.start();
  }

  synchronized void stop() {
    if (worker != null) {
      autoScroll = 0;
      worker = null;

      // Save bookmarks and layout state
      try {
        bookmarks[0] = (char) (lineIndex & 0x7fff);
        try {
          RecordStore.deleteRecordStore(bookName);
        } catch (Exception e) {
        }

        RecordStore store = RecordStore.openRecordStore(bookName, true);
        // Save bookmarks
        byte[] bookmarkData = new byte[20];
        for (int i = bookmarks.length - 1; i >= 0; i--) {
          char value = bookmarks[i];
          bookmarkData[i * 2] = (byte) value;
          bookmarkData[i * 2 + 1] = (byte) (value >> 8);
        }
        store.addRecord(bookmarkData, 0, bookmarkData.length);

        // Save layout info if valid
        if (state >= 0) {
          // Save layout metadata
          byte[] layoutData = new byte[11];
          layoutData[0] = Settings.fontStyle;
          layoutData[1] = Settings.hyphenation;
          layoutData[2] = (byte) (lineCount & 0xff);
          layoutData[3] = (byte) ((lineCount >> 8) & 0xff);
          layoutData[4] = (byte) ((lineCount >> 16) & 0xff);
          layoutData[5] = (byte) (lineCapacity & 0xff);
          layoutData[6] = (byte) ((lineCapacity >> 8) & 0xff);
          layoutData[7] = (byte) ((lineCapacity >> 16) & 0xff);
          layoutData[8] = (byte) (layoutPos & 0xff);
          layoutData[9] = (byte) ((layoutPos >> 8) & 0xff);
          layoutData[10] = (byte) ((layoutPos >> 16) & 0xff);

          store.addRecord(layoutData, 0, layoutData.length);
          store.addRecord(lineLengths, 0, lineLengths.length);
        }
        store.closeRecordStore();
      } catch (Exception e) {
      }
    }
    try {
      // Save global settings
      try {
        RecordStore.deleteRecordStore("$");
      } catch (Exception e) {
      }
      RecordStore store = RecordStore.openRecordStore("$", true);
      byte[] settings = new byte[15];
      settings[0] = (byte) (Settings.scrollDelay & 255);
      settings[1] = (byte) ((Settings.scrollDelay >> 8) & 255);
      settings[2] = Settings.lightFlags;
      settings[3] = Settings.hyphenation;
      settings[4] = Settings.vibration;
      settings[5] = Settings.fontStyle;
      settings[6] = Settings.readingFlags;
      settings[7] = (byte) Settings.deviceSetting;
      settings[8] = chapter;
      settings[9] = (byte) (Settings.backgroundColor & 255);
      settings[10] = (byte) ((Settings.backgroundColor >> 8) & 255);
      settings[11] = (byte) ((Settings.backgroundColor >> 16) & 255);
      settings[12] = (byte) (Settings.textColor & 255);
      settings[13] = (byte) ((Settings.textColor >> 8) & 255);
      settings[14] = (byte) ((Settings.textColor >> 16) & 255);

      store.addRecord(settings, 0, settings.length);
      store.closeRecordStore();
    } catch (Exception e) {
    }
    state = 1;
    // Free book resources
    text = null;
    textLength = 0;
    background = null;
    System.gc();
  }

  public void run() {
    Thread current = Thread.currentThread();
    try {
      if (current == worker) {
        synchronized (this) {
          repaint();
          if (!loadText("/" + bookName)) {
            text = ML.Text(9)
                .toCharArray();
            textLength = text.length;
          }
          // Load saved bookmarks and layout state
          try {
            RecordStore store = RecordStore.openRecordStore(bookName, false);
            RecordEnumeration records = store.enumerateRecords(null, null, true);
            while (records.hasNextElement()) {
              byte[] data = records.nextRecord();
              switch (data.length) {
                case 20:
                  // Load bookmark data
                  for (int i = bookmarks.length - 1; i >= 0; i--) {
                    bookmarks[i] = (char) ((data[i * 2] & 0xFF) + ((data[i * 2 + 1] & 0xFF) << 8));
                  }
                  break;
                case 11:
                  // Load layout metadata if settings match
                  if (data[0] == Settings.fontStyle && data[1] == Settings.hyphenation) {
                    lineCount = (data[2] & 0xFF) + ((data[3] & 0xFF) << 8) + ((data[4] & 0xFF) << 16);
                    lineCapacity = (data[5] & 0xFF) + ((data[6] & 0xFF) << 8) + ((data[7] & 0xFF) << 16);
                    layoutPos = (data[8] & 0xFF) + ((data[9] & 0xFF) << 8) + ((data[10] & 0xFF) << 16);
                    state = 2; // Mark as loaded from saved state
                  }
                  break;
                default:
                  // Load line layout data
                  lineLengths = data;
              }
            }
            store.closeRecordStore();
          } catch (Exception e) {
          }

          // Build line layout if not loaded from saved state; state tracks progress
          if (state != 2) {
            for (int i = 0, len = 0; (len = lineLength(i)) != 0; i++) {
              state += Math.abs(len);
              if (i % 100 == 0) {
                repaint();
              }
            }
          }

          // Position to bookmark and prepare display
          scrollLines(bookmarks[0]);
          scrollPixels = 0;
          scrollBuffer = null;
          state = 0;
          repaint();
        }
      }

      // Main loop: handle auto scrolling
      byte lastAutoScroll = autoScroll;

      while (current == worker) {
        if (autoScroll <= 0) {
          lastAutoScroll = autoScroll;
          // Not auto-scrolling: remember the state and yield
          Thread.yield();
          continue;
        }

        boolean smoothScroll = (Settings.readingFlags & 4) != 0;
        synchronized (this) {
          if (autoScroll != lastAutoScroll) {
            if (autoScroll != 0 && (Settings.lightFlags & 1) > 0) {
              DeviceControl.setLights(0, Settings.deviceSetting);
            }
            lastAutoScroll = autoScroll;
          }
          if (autoScroll != 0) {
            waiting = true;
            this.wait(smoothScroll ? Math.max(1, Settings.scrollDelay / height) : Settings.scrollDelay);
            waiting = false;
          }
          if (autoScroll > 0) {
            if (Settings.vibration > 0 && !smoothScroll) {
              try {
                DeviceControl.startVibra(100, 20);
              } catch (Exception e) {
              }
            }
            if (smoothScroll) {
              if (++scrollPixels % lineHeight == 0) {
                scrollLines(1);
              }
              if (scrollPixels >= height / lineHeight * lineHeight) {
                scrollPixels = 0;
                paint(null);
              }
              repaint();
            } else {
              keyRepeated(Canvas.KEY_NUM9);
              autoScroll = 1;
            }
          }
        }
      }
    } catch (Exception e) {
    }
  }

  public void keyRepeated(int keyCode) {
    if (state > 0) {
      return;
    }

    // Handle bookmark/keypad modes
    if (keyMode != 0) {
      switch (keyCode) {
        case Canvas.KEY_NUM0:
          // Repeat last search
          if (keyMode == 2 && app.lastText.length() > 0) {
            scrollLines(1);
            findText(app.lastText);
          }
          keyCode = 0;
          break;

        case Canvas.KEY_STAR:
          keyMode = 0;
          autoScroll = 0;
          DeviceControl.setLights(0, 0);
          return;

        // quick bookmarks
        case Canvas.KEY_NUM1:
        case Canvas.KEY_NUM2:
        case Canvas.KEY_NUM3:
        case Canvas.KEY_NUM4:
        case Canvas.KEY_NUM5:
        case Canvas.KEY_NUM6:
        case Canvas.KEY_NUM7:
        case Canvas.KEY_NUM8:
        case Canvas.KEY_NUM9:
          if (keyMode == 1) {
            bookmarks[keyCode - Canvas.KEY_NUM1 + 1] = (char) (lineIndex & 0x7fff);
          } else {
            lineIndex = lineStart = 0;
            scrollLines(bookmarks[keyCode - Canvas.KEY_NUM1 + 1]);
          }
          keyCode = 0;
          break;

        case -1:
          // Increase brightness (net +10 with the fallthrough)
          Settings.deviceSetting = (short) Math.min(110, Settings.deviceSetting + 20);
        case -2:
          // Decrease brightness
          Settings.deviceSetting = (short) Math.max(0, Settings.deviceSetting - 10);
          autoScroll = 0;
          keyMode = 0;
          DeviceControl.setLights(0, Settings.deviceSetting);
          return;
      }
    }

    keyMode = 0;
    try {
      boolean wasAutoScrolling = autoScroll != 0;
      switch (keyCode) {
        case -11:
          // End key
          app.exitRequested();
          return;

        case -10:
          // Send key - show info
          autoScroll = 0;
          app.InfoDialog(lineIndex, lineCount, textLength, Settings.scrollDelay, linesPerPage);
          break;

        case -7:
          // Right soft key - back to chapter list
          stop();
          Display.getDisplay(app).setCurrent(app.ChapterList);
          return;

        case -6:
          // Left soft key: during auto scroll advance at once, otherwise page down
          if (wasAutoScrolling) {
            if ((Settings.readingFlags & 4) != 0) {
              scrollLines(linesPerPage - 1);
            }
            if (waiting) {
              synchronized (this) {
                this.notify();
              }
            }
            return;
          }
        case -4:
        case Canvas.KEY_NUM9:
          // Page down
          scrollLines(linesPerPage);
          break;

        case -3:
        case Canvas.KEY_NUM3:
          // Page up
          scrollLines(-linesPerPage);
          break;

        case -2:
        case Canvas.KEY_NUM8:
          // Line down
          scrollLines(1);
          break;

        case -1:
        case Canvas.KEY_NUM2:
          // Line up
          scrollLines(-1);
          break;

        case 0:
          break;

        case Canvas.KEY_POUND:
          keyMode = 2;
          break;
        case Canvas.KEY_STAR:
          keyMode = 1;
          break;

        case Canvas.KEY_NUM0:
          autoScroll = 0;
          app.searchDialog();
          break;

        case Canvas.KEY_NUM1:
          // Reset horizontal offset or go to beginning
          if (indentPx > 0) {
            indentPx = 0;
          } else if (lineIndex > 0) {
            lineIndex = lineStart = 0;
          }
          break;

        case Canvas.KEY_NUM6:
        case Canvas.KEY_NUM4:
          // Shift images/indented lines sideways, or change scroll speed
          char firstChar = text[lineStart];
          if (!wasAutoScrolling && (firstChar == '\n' || firstChar == '|' || firstChar == '\u0001')) {
            indentPx = Math.max(0, Math.min(1000, indentPx + (keyCode == Canvas.KEY_NUM4 ? -20 : 20)));
          } else {
            Settings.scrollDelay = Math.max(100, Math.min(65000, Settings.scrollDelay + (keyCode == Canvas.KEY_NUM4 ? 100 : -100)));
          }
          wasAutoScrolling = false;
          break;

        case Canvas.KEY_NUM5:
          // Toggle autoscroll
          autoScroll = wasAutoScrolling ? (byte) 0 : (byte) 1;
          if (!wasAutoScrolling && (Settings.readingFlags & 4) == 0) {
            scrollLines(linesPerPage);
          }
          scrollPixels = 0;
          scrollBuffer = null;
          repaint();
          return;

        case Canvas.KEY_NUM7:
          // Go to end
          scrollLines(lineCount - lineIndex - 1);
          break;

        default:
          switch (getGameAction(keyCode)) {
            case UP:
              keyRepeated(Canvas.KEY_NUM2);
              break;
            case LEFT:
              keyRepeated(Canvas.KEY_NUM3);
              break;
            case RIGHT:
              keyRepeated(Canvas.KEY_NUM9);
              break;
            case DOWN:
              keyRepeated(Canvas.KEY_NUM8);
              break;
            case FIRE:
              keyRepeated(-7);
              break;
          }
          return;
      }

      if (wasAutoScrolling) {
        // Any key stops auto scrolling; reset the scroll buffer
        scrollPixels = 0;
        scrollBuffer = null;
      }
      repaint();
      if ((Settings.lightFlags & 2) != 0) {
        DeviceControl.setLights(0, Settings.deviceSetting);
      }
      if (wasAutoScrolling) {
        autoScroll = 0;
        if (waiting) {
          synchronized (this) {
            this.notify();
          }
        }
      }
    } catch (Exception e) {
    }
  }

  protected void hideNotify() {
    autoScroll = 0;
  }

  protected void showNotify() {
    repaint();
  }

  private byte charKind(char c) {
    if (c == '\n') {
      return NEWLINE;
    }
    if (vowelChars.indexOf(c) >= 0) {
      return VOWEL;
    }
    if (softChars.indexOf(c) >= 0) {
      return SOFT;
    }
    if (punctChars.indexOf(c) >= 0) {
      return PUNCT;
    }
    // Character classification range checks
    if ((c >= Settings.firstLetter && c <= Settings.lastLetter) || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
      return CONSONANT;
    }
    if (c == '\u0001') {
      return IMAGE;
    }
    return OTHER;
  }

  private int lineLength(int lineNo) {
    if (lineCount > lineNo) {
      return lineLengths[lineNo];
    }
    while (lineCount <= lineNo && layoutPos < textLength) {
      if (lineCount >= lineCapacity) {
        byte[] newLengths = new byte[lineCapacity + LINE_CHUNK];
        System.arraycopy(lineLengths, 0, newLengths, 0, lineCapacity);
        lineCapacity += LINE_CHUNK;
        lineLengths = newLengths;
      }
      // Write new line
      lineLengths[lineCount] = 0;
      int start = layoutPos;
      int len = 0, wordEnd = 0;
      byte vowels = 0, consonants = 0, nextKind = OTHER;
      int width = 1;
      int spaceW = font.charWidth(' ');
      int effectiveMaxX = maxX - ((Settings.margins >> 7) & 30) + (start < textLength && text[start] == '|' ? 999 : -1);
      // At most 126 chars are taken, 127 with a space taken in after the break, so even a long '|'
      // line fits its byte entry.
      for (; width < effectiveMaxX && len + start < textLength && len < 126; len++) {
        char c = text[len + start];
        byte kind = (c == ' ') ? OTHER : charKind(c);
        if (kind == NEWLINE) {
          wordEnd = ++len;
          break;
        }
        // Image marker at line start: reserve lines for the image height (at most 20)
        if (kind == IMAGE && len == 0) {
          wordEnd = 30;
          len = 30;
          int remainingHeight = (text[start + 1] - lineHeight * 2);
          if (remainingHeight > 0) {
            int fragments = Math.min(20,
                remainingHeight / lineHeight + (remainingHeight % lineHeight == 0 ? 0 : 1));
            layoutPos += len - 1;
            lineLengths[lineCount] = (byte) (len - fragments);
            if (++lineCount + fragments >= lineCapacity) {
              byte[] newLengths = new byte[lineCapacity + LINE_CHUNK];
              System.arraycopy(lineLengths, 0, newLengths, 0, lineCapacity);
              lineCapacity += LINE_CHUNK;
              lineLengths = newLengths;
            }
            for (int f = 1; f < fragments; f++) {
              lineLengths[lineCount++] = 1;
            }
            len = wordEnd = 1;
          }
          break;
        }
        if (Settings.hyphenation > 0) {
          switch (kind) {
            case VOWEL:
              vowels++;
              break;
            case CONSONANT:
              consonants++;
              if (vowels > 0 && len + start + 1 < textLength && (consonants > 1 && (nextKind = charKind(text[len + start + 1])) == VOWEL
                  || consonants > 3 && nextKind < PUNCT)) {
                vowels = 0;
                wordEnd = len;
                consonants = 1;
              }
              break;
            case SOFT:
              consonants++;
              break;
            case OTHER:
              vowels = 0;
              consonants = 0;
              wordEnd = len;
              break;
          }
        }
        int charW = (c == ' ') ? spaceW : font.charWidth(c);
        if (width + charW <= effectiveMaxX) {
          width += charW;
          if (kind == OTHER) {
            wordEnd = len + 1;
            consonants = vowels = 0;
          }
        } else {
          if (wordEnd == 0) {
            wordEnd = len;
          }
          break;
        }
      }
      // No break point: cut where the scan stopped; at the end of the text the rest is the line
      if (wordEnd == 0 && textLength > len + start + 1 || len + start >= textLength) {
        wordEnd = len;
      }
      boolean hyphenate = false;
      if (textLength > start + wordEnd + 1) {
        // Text continues: swallow a trailing space or mark a mid-word break for hyphenation
        char wordEndChar = text[start + wordEnd];
        byte prevKind = charKind(text[start + wordEnd - 1]);
        if (wordEndChar == ' ' && prevKind != NEWLINE) {
          wordEnd++;
        } else {
          hyphenate = (charKind(wordEndChar) <= SOFT && prevKind <= SOFT);
        }
      }

      layoutPos += wordEnd;
      lineLengths[lineCount++] = (byte) (hyphenate ? -wordEnd : wordEnd);
    }
    return lineCount > lineNo ? lineLengths[lineNo] : 0;
  }

  private char toUpper(char c) {
    if (c >= 'а' && c <= 'я') {
      return (char) (c - 32);
    }
    if (c == 'ё') {
      return 'Ё';
    }
    return Character.toUpperCase(c);
  }

  public void findText(String query) {
    // navigation to % inside book or # line in chapter
    if (query.charAt(0) == '%' || query.charAt(0) == '#') {
      try {
        int targetLine = Integer.valueOf(query.substring(1)).intValue();
        if (query.charAt(0) == '%') {
          targetLine = (lineCount - 1) * (targetLine < 0 ? 0 : targetLine > 100 ? 100 : targetLine) / 100;
        }

        lineIndex = lineStart = 0;
        scrollLines(targetLine);
        return;
      } catch (Exception e) {
      }
    }

    // text search
    int queryLength = query.length();
    String upperQuery = "";
    // search is case-insensitive: both sides are compared upper-cased
    for (int i = 0; i < queryLength; i++) {
      upperQuery += toUpper(query.charAt(i));
    }
    state = 1;
    boolean found = false;
    state = lineStart;
    while (state <= textLength - queryLength) {
      found = true;
      for (int i = 0; i < queryLength; i++) {
        if (toUpper(text[state + i]) != upperQuery.charAt(i)) {
          found = false;
          break;
        }
      }
      if (found) {
        break;
      }
      state++;
    }
    if (found) {
      int linePos = lineStart, len, line = lineIndex;
      while ((len = lineLength(line)) != 0) {
        linePos += Math.abs(len);
        if (linePos > state) {
          scrollLines(line - lineIndex);
          break;
        }
        line++;
      }
    } else {
      Display.getDisplay(app).setCurrent(new Alert(null, ML.Text(11), null, AlertType.INFO));
    }
    state = 0;
    repaint();
  }
}
