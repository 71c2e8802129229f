/*
 * Shows one chapter of a book as a screen of wrapped text lines, with a background thread that
 * loads the chapter and later drives auto-scrolling. ShowBook stores the name and start resets the
 * reading state and launches run, which decodes the chapter through readChapter, restores
 * bookmarks and any cached line layout from a record store named after the book, or else lays out
 * every line through lineLength, then jumps to bookmark 0. The progress field is shared state:
 * positive while loading, which makes paint show a progress bar and keyRepeated ignore keys, and 0
 * once the text is ready. keyRepeated is the single input path, also used by commandAction,
 * keyPressed and the auto-scroll loop, and it moves through lines with moveLines, which relies on
 * the lazily built cache in lineLength. stop writes bookmarks, layout and global settings back to
 * record stores, and the constructor reads the global record "$" again on the next run.
 */
package S;

import com.samsung.util.LCDLight;
import com.samsung.util.Vibration;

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
   private final ML midlet;
   private final BitmapFont view;
   /**
    * run keeps looping only while this field still holds its own thread, so both stop (which nulls
    * it) and a later start (which replaces it) end the old thread at its next check.
    */
   private volatile Thread thread = null;
   private int maxX;
   private int viewHeight;
   private int linesPerScreen;
   /**
    * Character offset in text of the first line on screen; always the sum of the absolute lengths
    * of the lines before lineIndex.
    */
   private int lineOffset;
   private int lineIndex;
   private final short initialBufferSize = 128;
   /**
    * One signed byte per laid-out display line holding its character count, negative when the line
    * ends in a hyphen; entries past lineCount are not valid.
    */
   private byte[] lineLengths;
   private int lineLengthsCapacity;
   private int lineCount;
   /**
    * Character offset in text where lazy layout continues; every character before it belongs to
    * one of the first lineCount lines.
    */
   private int textPos;
   private byte lineHeight;
   /**
    * Set by run only while it is in wait(), so key handlers call notify() only when a waiting
    * thread can take it.
    */
   private boolean waiting;
   /**
    * Slot 0 holds the reading position saved by stop; slots 1 to 9 are set with '*' plus a digit
    * and used with '#' plus a digit.
    */
   private char[] bookmarks;
   /**
    * 0 for normal keys, 1 after '*' (the next digit stores a bookmark), 2 after '#' (the next
    * digit jumps, or '0' repeats the search).
    */
   private byte keyMode;
   private int progress;
   /**
    * Sideways pixel shift used only for lines starting with '|' and for inline images, kept
    * between 0 and 1000.
    */
   private int pixelScroll;
   private String bookName;
   private Image readerIcon;
   private Image inlineImage;
   private Image backBuffer;
   private Image background;
   private String inlineImageName;
   public byte chapter;
   public byte autoScroll;
   private char[] text;
   private int textLength;
   /**
    * The hyphenation switch in lineLength uses the literal values 0, 1, 2 and 5, so these numbers
    * must stay as they are.
    */
   private final byte charTypeVowel;
   private final byte charTypeLetter;
   private final byte charTypeSoft;
   private final byte charTypePunct;
   private final byte charTypeNewline;
   private final byte charTypeOther;
   private final byte charTypeImage;
   private final String punctuationChars;
   private final String vowelChars;
   private final String softChars;
   private final String specialChars;

   /**
    * Field defaults come first, then the Settings values are normalised, and only after the view
    * is built is the stored settings record read.
    */
   BookCanvas(ML ml) {
      this.chapter = 0;
      this.lineLengths = new byte[this.initialBufferSize];
      this.lineLengthsCapacity = this.initialBufferSize;
      this.lineCount = 0;
      this.textPos = 0;
      this.waiting = false;
      this.bookmarks = new char[10];
      this.keyMode = 0;
      this.progress = 1;
      this.pixelScroll = 0;
      this.readerIcon = null;
      this.inlineImage = null;
      this.backBuffer = null;
      this.background = null;
      this.inlineImageName = "";
      this.text = null;
      this.charTypeVowel = 0;
      this.charTypeLetter = 1;
      this.charTypeSoft = 2;
      this.charTypePunct = 3;
      this.charTypeNewline = 4;
      this.charTypeOther = 5;
      this.charTypeImage = 6;
      this.punctuationChars = ",.-!?:;\"''";
      this.vowelChars = "\u0435\u0430\u043e\u0438\u044f\u044e\u044d\u0451\u044beyuioaj\u0443\u0415\u0410\u041e\u0418\u042f\u042e\u042d\u0401\u042bEYUIOAJ\u0423";
      this.softChars = "\u044c\u044a\u0439\u042c\u042a\u0419";
      this.specialChars = "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457`'\u00ab\u00bb\u00b7--";
      this.midlet = ml;
      // These casts and masks cut the Settings values to their stored widths: scrollDelay to 16
      // bits, deviceSetting to a sign-extended byte and the colours to 24-bit RGB.
      Settings.scrollDelay = (char)Settings.scrollDelay;
      Settings.deviceSetting = (short)(byte)Settings.deviceSetting;
      Settings.backgroundColor &= 0xFFFFFF;
      Settings.textColor &= 0xFFFFFF;
      this.maxX = this.getWidth() - 1;
      // viewHeight and view are fixed here from deviceSetting before the saved record below is
      // read, so a restored deviceSetting changes the height only for a later instance.
      this.viewHeight = this.getHeight() + Settings.deviceSetting;
      this.view = new BitmapFont(ml, 0, 0, this.maxX + 1, this.viewHeight);

      // restore the global settings
      try {
         // Record 1 of "$" is exactly 15 bytes in the layout that stop writes, with multi-byte
         // values little-endian, for example a scrollDelay of 1000 stored as 0xE8 then 0x03; a
         // record of any other length is ignored.
         RecordStore store = RecordStore.openRecordStore("$", true);
         if (store.getNumRecords() > 0) {
            byte[] record = store.getRecord(1);
            if (record.length == 15) {
               Settings.scrollDelay = (char)((record[0] & 255) + ((record[1] & 255) << 8));
               Settings.lightFlags = record[2];
               Settings.hyphenation = record[3];
               Settings.vibration = record[4];
               Settings.fontStyle = record[5];
               Settings.readingFlags = record[6];
               Settings.deviceSetting = record[7];
               this.chapter = record[8];
               Settings.backgroundColor = (record[9] & 255) + ((record[10] & 255) << 8) + ((record[11] & 255) << 16);
               Settings.textColor = (record[12] & 255) + ((record[13] & 255) << 8) + ((record[14] & 255) << 16);
            }
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

      try {
         this.readerIcon = Image.createImage("/Images/Reader.png");
      } catch (Exception e) {
      }

   }

   /**
    * The BACK command becomes code 22, which saves state and leaves for the chapter list; any
    * other command becomes code 21, which pages forward or cuts the auto-scroll wait short.
    */
   public void commandAction(Command command, Displayable displayable) {
      if (command.getCommandType() == Command.BACK) {
         this.keyRepeated(22);
      } else {
         this.keyRepeated(21);
      }

   }

   /**
    * Reads the resource's 3-byte little-endian length, then decodes at most 50 characters,
    * stopping early at the first character of 10 or below such as a newline.
    */
   public String ReadTitle(String path) throws Exception {
      InputStream stream = this.getClass().getResourceAsStream(path);
      StringBuffer title = new StringBuffer();
      int length = stream.read() + ((stream.read() & 255) << 8) + ((stream.read() & 255) << 16);
      // the text may be scrambled with a rotating XOR key
      int key = (Settings.readingFlags & 8) != 0 ? -1840700270 : 0;
      int read = stream.read();

      for(int i = 0; i < 50 && i < length; ++i) {
         if (key != 0) {
            read ^= key & 255;
            // The key is rotated right by three bits after each byte, so the same sequence of key
            // bytes is used for every resource.
            key = key << 29 | key >> 3 & 536870911;
         }

         // Byte mapping: 192 and up are counted from Settings.firstLetter (192 gives firstLetter,
         // 193 the next), 160 to 191 index specialChars 0 to 31, and 145 to 151 index its last
         // seven entries 32 to 38.
         if (read >= 192) {
            read = (char)(read - 192 + Settings.firstLetter);
         } else if (read >= 160) {
            read = this.specialChars.charAt(read - 160);
         } else if (read >= 145 && read <= 151) {
            read = this.specialChars.charAt(read - 145 + 32);
         }

         if (read <= 10) {
            break;
         }

         title.append((char)read);
         read = stream.read();
      }

      stream.close();
      return title.toString();
   }

   /**
    * Returns false only when the trailing checksum does not match; a read error instead replaces
    * the text with the exception message and still returns true, so run shows that message.
    */
   private boolean readChapter(String path) {
      boolean valid = true;
      this.text = null;
      this.textLength = 0;

      try {
         int sum = 0;
         InputStream stream = this.getClass().getResourceAsStream(path);
         int length = stream.read() + ((stream.read() & 255) << 8) + ((stream.read() & 255) << 16);
         this.text = new char[length];
         int key = (Settings.readingFlags & 8) != 0 ? -1840700270 : 0;
         int pos = 0;
         int read = stream.read();

         while(pos < length) {
            if (key != 0) {
               read ^= key & 255;
               key = key << 29 | key >> 3 & 536870911;
            }

            // The checksum adds every byte after unscrambling but before mapping, including the
            // raw bytes of image markers.
            sum += read;
            if (read >= 192) {
               read = (char)(read - 192 + Settings.firstLetter);
            } else if (read >= 160) {
               read = this.specialChars.charAt(read - 160);
            } else if (read >= 145 && read <= 151) {
               read = this.specialChars.charAt(read - 145 + 32);
            } else if (read == 1) {
               // image marker: two raw bytes follow
               this.text[pos++] = (char)read;
               int next = stream.read();
               sum += next;
               this.text[pos++] = (char)next;
               read = stream.read();
               sum += read;
            }

            this.text[pos++] = (char)read;
            read = stream.read();
         }

         // the text is followed by a base-58 checksum
         for(int check = (sum ^ length ^ 0xdac6c4a6) & Integer.MAX_VALUE; check > 0; check /= 58) {
            if ((char)read != (char)(check % 58 + 65)) {
               valid = false;
               break;
            }

            // Casting to char turns end of stream (-1) into 0xFFFF, which never matches a digit
            // letter, so a short file fails the check.
            read = (char)stream.read();
         }

         stream.close();
      } catch (Throwable e) {
         this.text = String.valueOf(e.getMessage()).concat("\n\n").toCharArray();
      }

      this.textLength = this.text.length;
      return valid;
   }

   /**
    * Returns true whenever the line is at least 10 characters and starts with marker 1, so the
    * caller draws no text for it; loading and drawing happen only while the image is still 1 by 1
    * or its bottom edge is below the screen top.
    */
   private boolean drawInlineImage(Graphics g, String line, int offset, int y) {
      if (line.length() >= 10 && this.text[offset] == 1) {
         if (this.text[offset + 1] == 1 && this.text[offset + 2] == 1 || y + this.text[offset + 1] > 0) {
            String name = new String(this.text, offset + 3, 7);
            if (this.inlineImageName != name) {
               try {
                  this.inlineImage = Image.createImage("/".concat(name));
                  this.inlineImageName = name;
               } catch (Exception e) {
                  this.inlineImage = null;
                  this.inlineImageName = "";
                  return false;
               }

               // The real height and width are written back into the text, so the visibility test
               // here and later calls use the loaded size.
               this.text[offset + 1] = (char)this.inlineImage.getHeight();
               this.text[offset + 2] = (char)this.inlineImage.getWidth();
            }

            if (y + this.text[offset + 1] > 0) {
               // The image is centred on maxX and shifted by the sideways scroll.
               g.drawImage(this.inlineImage, Math.max(0, this.maxX - this.text[offset + 2] >> 1) - this.pixelScroll, y, Graphics.TOP | Graphics.LEFT);
            }
         }

         return true;
      } else {
         return false;
      }
   }

   public void paint(Graphics g) {
      Graphics target;
      // With Settings.deviceSetting below 3, drawing goes straight to the screen. Otherwise it goes to an off-screen
      // buffer sized viewHeight + 10, which is copied to the screen at the end.
      if (Settings.deviceSetting < 3) {
         target = g;
      } else {
         if (this.backBuffer == null) {
            this.backBuffer = Image.createImage(this.maxX + 1, this.viewHeight + 10);
         }

         target = this.backBuffer.getGraphics();
      }

      // The clip includes ten rows below viewHeight, matching the height of the back buffer.
      target.setClip(0, 0, this.maxX + 1, this.viewHeight + 10);
      target.setColor(Settings.backgroundColor);
      if (this.background != null) {
         int width = this.background.getWidth();
         int height = this.background.getHeight();

         // A background image is tiled from the top-left corner to cover the whole view.
         for(int y = 0; y < this.viewHeight; y += height) {
            for(int x = 0; x < this.maxX + 1; x += width) {
               target.drawImage(this.background, x, y, Graphics.TOP | Graphics.LEFT);
            }
         }
      } else {
         target.fillRect(0, 0, this.maxX + 1, this.viewHeight);
      }

      target.setColor(Settings.textColor);
      // Text is drawn only when progress is 0; otherwise the loading screen is shown.
      if (this.progress == 0) {
         int offset = this.lineOffset;
         int shown = 0;
         // Text is centred vertically, but the top margin is never smaller than the low 4 bits of
         // Settings.margins.
         int y = Math.max(Settings.margins & 15, this.viewHeight + (Settings.margins >> 16 & 15) - this.linesPerScreen * this.lineHeight >> 1);
         // Left margin comes from bits 8 to 11 of Settings.margins.
         int x = Settings.margins >> 8 & 15;
         int prevOffset = offset;

         // an image starting on an earlier line may still reach into the screen
         for(int back = -1; back >= -20 && this.lineIndex + back >= 0; --back) {
            int length = Math.abs(this.lineLength(this.lineIndex + back));
            prevOffset -= length;
            if (this.drawInlineImage(target, new String(this.text, prevOffset, length), prevOffset, y + back * this.lineHeight)) {
               break;
            }
         }

         for(; y + this.lineHeight <= this.viewHeight; y += this.lineHeight) {
            int length = this.lineLength(this.lineIndex + shown);
            // A length of 0 means lineLength found no more text.
            if (length == 0) {
               break;
            }

            boolean hyphen = length < 0;
            if (hyphen) {
               length = -length;
            }

            // A trailing newline is counted in the line length but not drawn.
            String line = new String(this.text, offset, length - (this.text[offset + length - 1] == '\n' ? 1 : 0));
            if (this.drawInlineImage(target, line, offset, y)) {
               line = "";
            }

            // Only lines starting with '|' follow the sideways scroll; other text stays at the
            // left margin.
            int lineX = x - (this.text[offset] == '|' ? this.pixelScroll : 0);
            this.view.drawString(target, line, lineX, y);
            if (hyphen) {
               this.view.drawString(target, "-", lineX + this.view.stringWidth(line), y);
            }

            offset += length;
            ++shown;
         }

         // scroll bar
         target.setColor(0x9999CC);
         target.fillRect(this.maxX - 1, 0, 2, this.viewHeight);
         // Example: viewHeight 200, lineIndex 50, lineCount 101 and 12 lines shown give barTop
         // 194*50/100+1 = 98 and barBottom 194*62/100+2 = 122; the max(1, ...) keeps a one-line
         // chapter from dividing by zero.
         int barTop = (this.viewHeight - 6) * this.lineIndex / Math.max(1, this.lineCount - 1) + 1;
         int barBottom = (this.viewHeight - 6) * (this.lineIndex + shown) / Math.max(1, this.lineCount - 1) + 2;
         target.setColor(0xFFFFFF);
         target.fillRect(this.maxX - 1, barTop, 2, barBottom - barTop + 3);
         target.setColor(0x0000CC);
         target.fillRect(this.maxX - 1, barTop + 1, 2, barBottom - barTop + 1);
      } else {
         if (this.readerIcon != null) {
            target.drawImage(this.readerIcon, 1, 8 + (this.lineHeight - 10) / 2, Graphics.VCENTER | Graphics.LEFT);
         }

         this.view.drawString(target, "BookReader", 18, 5);
         this.view.drawString(target, ML.Text(8), 2, 5 + this.lineHeight);
         if (this.text != null && this.textLength > 0) {
            // loading progress bar
            target.setColor(0);
            target.drawRoundRect(3, this.lineHeight * 2 + 7, this.maxX - 7, 9, 2, 2);
            target.setColor(0x0000DC);
            // The bar fills by progress out of textLength; run adds the length of each laid-out
            // line to progress, so halfway through with maxX 175 the fill is about 82 pixels.
            target.fillRect(5, this.lineHeight * 2 + 9, (this.maxX - 10) * this.progress / this.textLength, 6);
         }
      }

      // The back buffer is copied only in the same deviceSetting case that drew into it.
      if (Settings.deviceSetting >= 3) {
         g.setClip(0, 0, this.maxX + 1, this.viewHeight + 10);
         g.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      }

   }

   /**
    * Presses go through the same handler as repeats, so holding a key keeps acting.
    */
   public void keyPressed(int key) {
      this.keyRepeated(key);
   }

   /**
    * Moves the top line by count lines, forward if positive, back if negative, keeping lineOffset
    * in step.
    */
   private void moveLines(int count) {
      if (count > 0) {
         // Forward steps stop on the last line because each step first asks lineLength for the
         // following line, which also lays out new lines as needed.
         while(count > 0 && 0 != this.lineLength(this.lineIndex + 1)) {
            this.lineOffset += Math.abs(this.lineLength(this.lineIndex));
            ++this.lineIndex;
            --count;
         }

         // past the end: go on to the next chapter if enabled
         if (count > 0 & (Settings.readingFlags & 1) != 0) {
            // A progress of -1 blocks key input during the chapter change and makes stop skip
            // saving the layout. The finally block restores progress to 1 if it is still -1, as
            // the next chapter's thread may already have set it to 0.
            this.progress = -1;

            try {
               this.midlet.Next();
            } finally {
               if (this.progress < 0) {
                  this.progress = 1;
               }
            }
         }
      } else {
         for(; this.lineIndex > 0 && count < 0; ++count) {
            --this.lineIndex;
            this.lineOffset -= Math.abs(this.lineLength(this.lineIndex));
         }
      }

   }

   /**
    * The name is used as the resource path, as the record store name and, parsed as a decimal
    * byte, as the chapter number plus one, so it must be numeric: "7" gives chapter 6.
    */
   public void ShowBook(String name) {
      this.bookName = name;
      this.start();
   }

   /**
    * Resets all reading state, recomputes line metrics from the font settings and starts a new
    * loading thread; a thread started by an earlier call stops on its next loop check since thread
    * no longer refers to it.
    */
   synchronized void start() {
      this.pixelScroll = 0;
      this.text = null;
      this.textLength = 0;
      this.lineOffset = 0;
      this.lineIndex = 0;
      this.progress = 1;
      this.lineLengths = new byte[this.initialBufferSize];
      this.lineLengthsCapacity = this.initialBufferSize;
      this.lineCount = 0;
      this.textPos = 0;
      this.autoScroll = 0;
      this.chapter = (byte)(Byte.parseByte(this.bookName) - 1);
      this.view.setSize((byte)(Settings.fontStyle & 3));
      // Example: a 14-pixel font, spacing 2, margin 3 and viewHeight 200 give lineHeight 16 and
      // (200 + 2 - 6) / 16 = 12 lines per screen.
      this.lineHeight = (byte)(this.view.getHeight() + (Settings.margins >> 16 & 15));
      // lineHeight includes the extra spacing held in bits 16 to 19 of Settings.margins. The top and bottom
      // margins, taken from the low 4 bits, are subtracted before dividing.
      this.linesPerScreen = (this.viewHeight + (Settings.margins >> 16 & 15) - (Settings.margins & 15) * 2) / this.lineHeight;

      // Bookmarks are cleared here and reloaded from the record store by run.
      for(int i = this.bookmarks.length - 1; i >= 0; --i) {
         this.bookmarks[i] = 0;
      }

      try {
         // The tiled background is used only when bit 4 of readingFlags is set.
         this.background = (Settings.readingFlags & 16) != 0 ? Image.createImage("/Images/Back.png") : null;
      } catch (Exception e) {
      }

      this.thread = new Thread(this);
      this.thread.start();
   }

   /**
    * Saves the chapter state only when a thread is running, but always saves the global settings
    * and then drops the text so its memory can be reclaimed.
    */
   synchronized void stop() {
      if (this.thread != null) {
         this.autoScroll = 0;
         this.thread = null;

         // save bookmarks and the line layout of this chapter
         try {
            // The current line becomes bookmark 0, which run jumps to when the chapter is opened
            // again.
            this.bookmarks[0] = (char)(this.lineIndex & 0x7FFF);

            try {
               // The store is deleted and rebuilt so it holds exactly these records; run tells
               // them apart by length: 20 bytes for bookmarks, 11 for the layout header, and
               // lineLengths, whose size is always a multiple of 128 and so is never 11 or 20.
               RecordStore.deleteRecordStore(this.bookName);
            } catch (Exception e) {
            }

            RecordStore store = RecordStore.openRecordStore(this.bookName, true);
            byte[] data = new byte[20];

            for(int i = this.bookmarks.length - 1; i >= 0; --i) {
               char mark = this.bookmarks[i];
               data[i * 2] = (byte)mark;
               data[i * 2 + 1] = (byte)(mark >> 8);
            }

            store.addRecord(data, 0, data.length);
            // The layout is saved even when loading is still under way, since lineCount and
            // textPos describe a partial layout that lineLength can continue; it is skipped only
            // when progress is negative.
            if (this.progress >= 0) {
               data[0] = Settings.fontStyle;
               data[1] = Settings.hyphenation;
               data[2] = (byte)(this.lineCount & 255);
               data[3] = (byte)(this.lineCount >> 8 & 255);
               data[4] = (byte)(this.lineCount >> 16 & 255);
               data[5] = (byte)(this.lineLengthsCapacity & 255);
               data[6] = (byte)(this.lineLengthsCapacity >> 8 & 255);
               data[7] = (byte)(this.lineLengthsCapacity >> 16 & 255);
               data[8] = (byte)(this.textPos & 255);
               data[9] = (byte)(this.textPos >> 8 & 255);
               data[10] = (byte)(this.textPos >> 16 & 255);
               store.addRecord(data, 0, 11);
               store.addRecord(this.lineLengths, 0, this.lineLengths.length);
            }

            store.closeRecordStore();
         } catch (Exception e) {
         }
      }

      // save the global settings
      try {
         RecordStore.deleteRecordStore("$");
         RecordStore store = RecordStore.openRecordStore("$", true);
         // The 15-byte layout here must match the one the constructor reads back.
         byte[] data = new byte[15];
         data[0] = (byte)(Settings.scrollDelay & 255);
         data[1] = (byte)(Settings.scrollDelay >> 8 & 255);
         data[2] = Settings.lightFlags;
         data[3] = Settings.hyphenation;
         data[4] = Settings.vibration;
         data[5] = Settings.fontStyle;
         data[6] = Settings.readingFlags;
         data[7] = (byte)Settings.deviceSetting;
         data[8] = this.chapter;
         data[9] = (byte)(Settings.backgroundColor & 255);
         data[10] = (byte)(Settings.backgroundColor >> 8 & 255);
         data[11] = (byte)(Settings.backgroundColor >> 16 & 255);
         data[12] = (byte)(Settings.textColor & 255);
         data[13] = (byte)(Settings.textColor >> 8 & 255);
         data[14] = (byte)(Settings.textColor >> 16 & 255);
         store.addRecord(data, 0, data.length);
         store.closeRecordStore();
      } catch (Exception e) {
      }

      this.progress = 1;
      this.text = null;
      this.textLength = 0;
      this.background = null;
      System.gc();
   }

   /**
    * Loads the chapter once while holding the lock, then loops for auto-scroll until thread no
    * longer refers to this thread.
    */
   public void run() {
      Thread current = Thread.currentThread();

      try {
         if (current == this.thread) {
            synchronized(this) {
               this.repaint(0, 0, this.maxX + 1, this.viewHeight);
               // On a checksum mismatch the chapter is replaced by the ML.Text(9) string.
               if (!this.readChapter("/".concat(this.bookName))) {
                  this.text = ML.Text(9).toCharArray();
                  this.textLength = this.text.length;
               }

               try {
                  RecordStore store = RecordStore.openRecordStore(this.bookName, false);
                  // Records are accepted in any order; a layout header counts only when font and
                  // hyphenation still match, and progress 2 marks the cached layout as restored.
                  RecordEnumeration records = store.enumerateRecords(null, null, true);

                  while(records.hasNextElement()) {
                     byte[] record = records.nextRecord();
                     switch(record.length) {
                     case 11:
                        // saved layout is only valid for the same font and hyphenation settings
                        if (record[0] == Settings.fontStyle && record[1] == Settings.hyphenation) {
                           this.lineCount = (record[2] & 255) + ((record[3] & 255) << 8) + ((record[4] & 255) << 16);
                           this.lineLengthsCapacity = (record[5] & 255) + ((record[6] & 255) << 8) + ((record[7] & 255) << 16);
                           this.textPos = (record[8] & 255) + ((record[9] & 255) << 8) + ((record[10] & 255) << 16);
                           this.progress = 2;
                        }
                        break;
                     case 20:
                        for(int i = this.bookmarks.length - 1; i >= 0; --i) {
                           this.bookmarks[i] = (char)((record[i * 2] & 255) + ((record[i * 2 + 1] & 255) << 8));
                        }
                        break;
                     default:
                        this.lineLengths = record;
                        break;
                     }
                  }

                  store.closeRecordStore();
               } catch (Exception e) {
               }

               // Without a restored layout every line is laid out now, with progress counting the
               // characters done for the progress bar and a repaint every 200 lines.
               if (this.progress != 2) {
                  int line = 0;

                  while(0 != this.lineLength(line)) {
                     this.progress += Math.abs(this.lineLength(line));
                     if (line++ % 200 == 0) {
                        this.repaint();
                     }
                  }
               }

               this.moveLines(this.bookmarks[0]);
               // Setting progress to 0 makes paint draw the text and keyRepeated accept keys.
               this.progress = 0;
               this.repaint(0, 0, this.maxX + 1, this.viewHeight);
            }
         }

         while(current == this.thread) {
            // While auto-scroll is off or the delay is not positive, the thread only yields and
            // checks again.
            if (this.autoScroll <= 0 || Settings.scrollDelay <= 0) {
               Thread.yield();
               continue;
            }

            synchronized(this) {
               if ((Settings.lightFlags & 1) > 0) {
                  LCDLight.on(30000);
               }

               this.waiting = true;
               // Key handlers may notify to end this wait early, which pages at once.
               this.wait(Settings.scrollDelay);
               this.waiting = false;
               if (this.autoScroll > 0 && this.thread == current) {
                  if (Settings.vibration > 0) {
                     try {
                        Vibration.start(100, 20);
                     } catch (Exception e) {
                     }
                  }

                  // keyRepeated sees autoScroll as nonzero and so clears it after paging; the next
                  // line sets it back to 1 to keep auto-scroll going.
                  this.keyRepeated(KEY_NUM9);
                  this.autoScroll = 1;
               }
            }
         }
      } catch (Exception e) {
      }

   }

   /**
    * Handles every key and command code; input is ignored while progress is positive, as during
    * chapter loading.
    */
   public void keyRepeated(int key) {
      if (this.progress > 0) {
         return;
      }

      // '*' or '#' followed by a digit sets or jumps to a bookmark
      if (this.keyMode != 0 && (key == '*' || key >= '0' && key <= '9')) {
         if (key == '*') {
            LCDLight.off();
            this.autoScroll = 0;
            return;
         }

         if (key == '0') {
            // '#' then '0' steps one line down before searching again, so the same match at the
            // top is skipped and the next one is found.
            if (this.keyMode == 2 && this.midlet.lastText.length() > 0) {
               this.moveLines(1);
               this.findText(this.midlet.lastText);
            }
         } else if (this.keyMode == 1) {
            // Digit keys 1 to 9 map to bookmark slots 1 to 9, since key - KEY_NUM1 + 1 equals key - '0'.
            this.bookmarks[key - KEY_NUM1 + 1] = (char)(this.lineIndex & 0x7FFF);
         } else {
            this.lineIndex = 0;
            this.lineOffset = 0;
            this.moveLines(this.bookmarks[key - KEY_NUM1 + 1]);
         }

         key = 0;
      }

      this.keyMode = 0;

      try {
         boolean scrolling = this.autoScroll != 0;
         switch(key) {
         // Codes -8, -6 and 22 save state and return to the chapter list without repainting.
         case -8:
         case -6:
         case 22:
            this.stop();
            Display.getDisplay(this.midlet).setCurrent(this.midlet.ChapterList);
            return;
         case -5:
            this.autoScroll = 0;
            this.midlet.InfoDialog(this.lineIndex, this.lineCount, this.textLength, Settings.scrollDelay, this.linesPerScreen);
            break;
         // While auto-scrolling, code 21 only wakes the waiting thread; otherwise it falls through
         // and pages forward.
         case 21:
            if (scrolling) {
               if (this.waiting) {
                  synchronized(this) {
                     this.notify();
                  }
               }
               return;
            }
         case -4:
         case KEY_NUM9:
            this.moveLines(this.linesPerScreen);
            break;
         case -3:
         case KEY_NUM3:
            this.moveLines(-this.linesPerScreen);
            break;
         case -2:
         case KEY_NUM8:
            this.moveLines(1);
            break;
         case -1:
         case KEY_NUM2:
            this.moveLines(-1);
            break;
         case 0:
            break;
         case KEY_POUND:
            this.keyMode = 2;
            break;
         case KEY_STAR:
            this.keyMode = 1;
            break;
         case KEY_NUM0:
            this.midlet.searchDialog();
            break;
         // The first press clears any sideways scroll, a later press jumps to the start of the
         // chapter.
         case KEY_NUM1:
            if (this.pixelScroll > 0) {
               this.pixelScroll = 0;
               break;
            }

            if (this.lineIndex > 0) {
               this.lineIndex = 0;
               this.lineOffset = 0;
            }
            break;
         case KEY_NUM4:
         case KEY_NUM6:
            // on wide lines scroll sideways, otherwise change the auto-scroll delay
            char first = this.text[this.lineOffset];
            // While auto-scrolling, or when the top line is ordinary text, 4 adds 100 ms to the
            // delay and 6 takes 100 ms off, within 100 to 65000 (1000 becomes 900 with 6); on a
            // '|', newline or image line they scroll sideways by 20 pixels.
            if (scrolling || first != '\n' && first != '|' && first != 1) {
               Settings.scrollDelay = Math.max(100, Math.min(65000, Settings.scrollDelay + (key == KEY_NUM4 ? 100 : -100)));
            } else {
               this.pixelScroll = Math.max(0, Math.min(1000, this.pixelScroll + (key == KEY_NUM4 ? -20 : 20)));
            }

            // Clearing scrolling keeps these keys from stopping auto-scroll below.
            scrolling = false;
            break;
         case KEY_NUM5:
            // Starting auto-scroll pages once and paints at once; stopping it wakes the waiting
            // thread so it sees autoScroll 0.
            this.autoScroll = (byte)(scrolling ? 0 : 1);
            if (!scrolling) {
               this.moveLines(this.linesPerScreen);
               this.repaint(0, 0, this.maxX + 1, this.viewHeight);
               this.serviceRepaints();
            } else if (this.waiting) {
               synchronized(this) {
                  this.notify();
               }
            }

            return;
         case KEY_NUM7:
            // Goes to line lineCount - 1, the last line laid out so far.
            this.moveLines(this.lineCount - this.lineIndex - 1);
            break;
         default:
            // Game actions reuse the number-key handling; FIRE behaves like code 22.
            switch(this.getGameAction(key)) {
            case UP:
               this.keyRepeated(KEY_NUM2);
               break;
            case LEFT:
               this.keyRepeated(KEY_NUM3);
               break;
            case RIGHT:
               this.keyRepeated(KEY_NUM9);
               break;
            case DOWN:
               this.keyRepeated(KEY_NUM8);
               break;
            case FIRE:
               this.keyRepeated(22);
               break;
            default:
               break;
            }

            return;
         }

         this.repaint(0, 0, this.maxX + 1, this.viewHeight);
         if ((Settings.lightFlags & 2) > 0) {
            LCDLight.on(30000);
         }

         // Any other key handled while auto-scrolling stops it and wakes the waiting thread.
         if (scrolling) {
            this.autoScroll = 0;
            if (this.waiting) {
               synchronized(this) {
                  this.notify();
               }
            }
         }
      } catch (Exception e) {
      }

   }

   /**
    * Auto-scroll stops whenever the canvas is hidden.
    */
   protected void hideNotify() {
      this.autoScroll = 0;
   }

   protected void showNotify() {
      this.repaint(0, 0, this.maxX + 1, this.viewHeight);
      this.serviceRepaints();
   }

   /**
    * Newline is tested first, and vowels before letters, since most vowels also fall in the letter
    * ranges.
    */
   private byte charType(char c) {
      if (c == '\n') {
         return this.charTypeNewline;
      } else if (this.vowelChars.indexOf(c) >= 0) {
         return this.charTypeVowel;
      } else if (this.softChars.indexOf(c) >= 0) {
         return this.charTypeSoft;
      } else if (this.punctuationChars.indexOf(c) >= 0) {
         return this.charTypePunct;
      } else {
         // A space is handled as type 5 before this is called. Letters count as type 1 when they
         // fall between Settings.firstLetter and Settings.lastLetter or in ASCII A to Z.
         return c >= Settings.firstLetter && c <= Settings.lastLetter || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' ? this.charTypeLetter : (c == 1 ? this.charTypeImage : this.charTypeOther);
      }
   }

   // Length of the given display line; negative when the line ends with a hyphen, 0 past the end.
   // Lines are laid out lazily and cached.
   private int lineLength(int line) {
      if (this.lineCount > line) {
         return this.lineLengths[line];
      } else {
         while(this.lineCount <= line && this.textPos < this.textLength) {
            // The array grows in steps of 128 bytes, so its size stays a multiple of 128.
            if (this.lineCount >= this.lineLengthsCapacity) {
               byte[] grown = new byte[this.lineLengthsCapacity + 128];
               System.arraycopy(this.lineLengths, 0, grown, 0, this.lineLengthsCapacity);
               this.lineLengthsCapacity += 128;
               this.lineLengths = grown;
            }

            this.lineLengths[this.lineCount] = 0;
            int start = this.textPos;
            int length = 0;
            int breakAt = 0;
            byte vowels = 0;
            byte consonants = 0;
            byte nextType = this.charTypeOther;
            int spaceWidth = this.view.charWidth(' ');
            // Bits 8 to 11 of margins are taken twice, once for each side: a left margin of 4
            // removes 8 pixels. A line starting with '|' gets 999 more pixels and is limited only
            // by the character count.
            int limit = this.maxX - (Settings.margins >> 7 & 30) + (start < this.textLength && this.text[start] == '|' ? 999 : -1);
            int x = 1;

            // At most 126 chars are taken, 127 with a space taken in after the break, so even a
            // long '|' line fits its byte entry.
            while(x < limit && start + length < this.textLength && length < 126) {
               char c = this.text[start + length];
               byte type = c == ' ' ? this.charTypeOther : this.charType(c);
               if (type == this.charTypeNewline) {
                  ++length;
                  breakAt = length;
                  break;
               }

               if (type == this.charTypeImage && length == 0) {
                  // an image takes 30 chars; tall ones reserve extra lines
                  length = 30;
                  breakAt = length;
                  // Example: a 70-pixel image with 16-pixel lines gives extra 38 and imageLines 3,
                  // stored as lines of 27, 1, 1 and 1 characters, still 30 in total.
                  int extra = this.text[start + 1] - this.lineHeight * 2;
                  if (extra > 0) {
                     int imageLines = Math.min(20, extra / this.lineHeight + (extra % this.lineHeight == 0 ? 0 : 1));
                     this.textPos += length - 1;
                     this.lineLengths[this.lineCount] = (byte)(length - imageLines);
                     ++this.lineCount;
                     if (this.lineCount + imageLines >= this.lineLengthsCapacity) {
                        byte[] grown = new byte[this.lineLengthsCapacity + 128];
                        System.arraycopy(this.lineLengths, 0, grown, 0, this.lineLengthsCapacity);
                        this.lineLengthsCapacity += 128;
                        this.lineLengths = grown;
                     }

                     for(int i = 1; i < imageLines; ++i) {
                        this.lineLengths[this.lineCount] = 1;
                        ++this.lineCount;
                     }

                     length = 1;
                     breakAt = 1;
                  }
                  break;
               }

               // hyphenation: remember syllable boundaries as possible break points
               if (Settings.hyphenation > 0) {
                  switch(type) {
                  case 0:
                     ++vowels;
                     break;
                  case 1:
                     ++consonants;
                     if (vowels > 0 && start + length + 1 < this.textLength && (consonants > 1 && (nextType = this.charType(this.text[start + length + 1])) == this.charTypeVowel || consonants > 3 && nextType < this.charTypePunct)) {
                        consonants = 1;
                        vowels = 0;
                        breakAt = length;
                     }
                     break;
                  case 2:
                     ++consonants;
                     break;
                  case 5:
                     // A space or other character sets the break point before itself; once it
                     // fits, the point moves past it.
                     breakAt = length;
                     vowels = 0;
                     consonants = 0;
                     break;
                  default:
                     break;
                  }
               }

               int width = c == ' ' ? spaceWidth : this.view.charWidth(c);
               if (x + width <= limit) {
                  ++length;
                  if (type == this.charTypeOther) {
                     breakAt = length;
                     consonants = 0;
                     vowels = 0;
                  }

                  x += width;
               } else {
                  // When nothing fits and no break point was found, the line ends at the
                  // characters already taken.
                  if (breakAt == 0) {
                     breakAt = length;
                  }
                  break;
               }
            }

            // If no break point was found and text remains, the line is cut where the width ran
            // out. At the end of the text the rest is the line.
            if (breakAt == 0 && this.textLength > start + length + 1 || start + length >= this.textLength) {
               breakAt = length;
            }

            boolean hyphen = false;
            // At the chosen break a following space is taken into this line; a break between two
            // letters, vowels or soft signs gets a hyphen, so "ar" is stored as -2.
            if (this.textLength > start + breakAt + 1) {
               char c = this.text[start + breakAt];
               byte prevType = this.charType(this.text[start + breakAt - 1]);
               if (c == ' ' && prevType != this.charTypeNewline) {
                  ++breakAt;
               } else if (prevType <= this.charTypeSoft && this.charType(c) <= this.charTypeSoft) {
                  hyphen = true;
               }
            }

            this.textPos += breakAt;
            this.lineLengths[this.lineCount] = (byte)(hyphen ? -breakAt : breakAt);
            ++this.lineCount;
         }

         // 0 means the line lies past the end of the text.
         return this.lineCount > line ? this.lineLengths[line] : 0;
      }
   }

   /**
    * Upper-cases Cyrillic а to я by subtracting 32 and maps ё to Ё, leaving other characters to
    * Character.toUpperCase; the search uses it for case-insensitive matching.
    */
   private char toUpperCase(char c) {
      if (c >= '\u0430' && c <= '\u044f') {
         return (char)(c - 32);
      } else {
         return c == '\u0451' ? '\u0401' : Character.toUpperCase(c);
      }
   }

   /**
    * The query must not be empty, since charAt(0) throws otherwise.
    */
   public void findText(String query) {
      // "%n" jumps to a percentage, "#n" to a line
      if (query.charAt(0) == '%' || query.charAt(0) == '#') {
         try {
            int target = Integer.valueOf(query.substring(1));
            if (query.charAt(0) == '%') {
               target = (this.lineCount - 1) * (target < 0 ? 0 : (target > 100 ? 100 : target)) / 100;
            }

            this.lineIndex = 0;
            this.lineOffset = 0;
            this.moveLines(target);
            return;
         } catch (Exception e) {
         }
      }

      int length = query.length();
      String upper = "";

      for(int i = 0; i < length; ++i) {
         upper = upper.concat(String.valueOf(this.toUpperCase(query.charAt(i))));
      }

      this.progress = 1;
      boolean found = false;

      // progress holds the search position and blocks key input meanwhile
      for(this.progress = this.lineOffset; this.progress <= this.textLength - length; ++this.progress) {
         found = true;

         for(int i = 0; i < length; ++i) {
            if (this.toUpperCase(this.text[this.progress + i]) != upper.charAt(i)) {
               found = false;
               break;
            }
         }

         if (found) {
            break;
         }
      }

      if (found) {
         int offset = this.lineOffset;

         // The match line is found by adding line lengths from the top line until they pass the
         // match offset, laying out further lines if needed.
         for(int line = this.lineIndex; 0 != this.lineLength(line); ++line) {
            offset += Math.abs(this.lineLength(line));
            if (offset > this.progress) {
               this.moveLines(line - this.lineIndex);
               break;
            }
         }
      } else {
         Display.getDisplay(this.midlet).setCurrent(new Alert(null, ML.Text(11), null, AlertType.INFO));
      }

      // Resetting progress lets keys and text drawing work again after the search.
      this.progress = 0;
      this.repaint(0, 0, this.maxX + 1, this.viewHeight);
      this.serviceRepaints();
   }
}
