/*
 * Shows a book's text as scrollable screen lines on a Canvas, with a worker thread that loads the
 * text, lays it out and drives auto-scroll. ShowBook and start reset the state and start the
 * thread. run loads the text through loadBook into 256-character pages, restores bookmarks and any
 * saved line layout from a record store named after the book, then loops waiting for auto-scroll
 * ticks. lineLength lays lines out on demand into lineLengths, which paint, scroll and findText
 * all read, while keyRepeated maps keys to scrolling, bookmarks and search. stop writes bookmarks,
 * layout and the global settings back to record stores and frees the text.
 */
package D;

import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Vibrator;
import com.siemens.mp.io.File;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class BookCanvas extends Canvas implements Runnable {

   /**
    * Object passed to the constructor; its Next, InfoDialog, searchDialog, lastText and
    * ChapterList are used for chapter switching, dialogs and leaving the reader.
    */
   private final ML master;
   private final BitmapFont font;
   /**
    * run keeps looping only while this field is the running thread, so setting it to null (stop)
    * or replacing it (start) ends the old thread's loop.
    */
   private volatile Thread thread = null;
   /**
    * Last pixel column, the canvas width minus one.
    */
   private int maxX;
   private int height;
   /**
    * Number of whole text lines that fit on the screen; also the step for page scrolling.
    */
   private int lines;
   private int position;
   private int line;
   private final short block = 128;
   /**
    * One signed byte per laid-out line: its character count, negated when the line ends with a
    * hyphen.
    */
   private byte[] lineLengths;
   private int capacity;
   private int lineCount;
   /**
    * Number of text characters consumed by layout so far; lineLength continues from here.
    */
   private int parsed;
   /**
    * Font height plus the line spacing held in bits 16..19 of Settings.margins.
    */
   private byte lineHeight;
   /**
    * True only while run is inside wait, so key handlers know a notify will wake it.
    */
   private boolean waiting;
   /**
    * Entry 0 holds the current line, saved by stop and restored by run; entries 1..9 are set with
    * '*' and a digit and jumped to with '#' and a digit. Each holds a line index masked to 15
    * bits.
    */
   private char[] bookmarks;
   /**
    * 0 for normal keys, 1 after '*', 2 after '#'; the next key completes the two-key command.
    */
   private byte keyMode;
   /**
    * 1 while loading (it grows by each laid-out line's length to drive the progress bar), 2 when a
    * saved layout was restored, 0 while reading, -1 during a chapter switch. findText also uses it
    * as its search index. paint shows text only at 0, and keys are ignored while it is above 0.
    */
   private int progress;
   /**
    * Horizontal pixel offset for lines starting with '|' and for pictures, kept within 0..1000 in
    * steps of 20.
    */
   private int shift;
   /**
    * Name of the text resource or file; also the name of its record store, and parsed as a number
    * to set chapter.
    */
   private String book;
   private Image readerIcon;
   private Image inlineImage;
   /**
    * Offscreen image that paint draws into and then blits; when it could not be created, paint
    * draws straight to the screen.
    */
   private ExtendedImage buffer;
   private Image background;
   private String inlineImageName;
   /**
    * Set to the book number minus one in start, and saved with the global settings record.
    */
   public byte chapter;
   /**
    * Nonzero while auto-scroll is on.
    */
   public byte autoScroll;
   /**
    * The text as char[] pages of 256 characters: index >> 8 picks the page and index & 255 the
    * offset; the last page holds only total & 255 characters.
    */
   private Vector pages;
   private int textLength;
   // character classes used for line breaking and hyphenation
   private final byte TOK_VOWEL = 0;
   private final byte TOK_CONSONANT = 1;
   /**
    * The order of these values matters: lineLength treats classes up to TOK_SIGN as letters when
    * deciding on a hyphen, and classes below TOK_PUNCT as letters after a long consonant run.
    */
   private final byte TOK_SIGN = 2;
   private final byte TOK_PUNCT = 3;
   private final byte TOK_NEWLINE = 4;
   private final byte TOK_SPACE = 5;
   private final byte TOK_PIC = 6;
   private final String S_PUNCT = ",.-!?:;\"\'\'";
   /**
    * Only these count as vowels; charClass counts other letters in the alphabet range and ASCII
    * letters as consonants.
    */
   private final String S_VOWEL = "еаоияюэёыeyuioajуЕАОИЯЮЭЁЫEYUIOAJУ";
   private final String S_SIGN = "ьъйЬЪЙ";
   // characters for the single-byte codes 160..191, followed by those for 145..151
   private final String S_CHARMAP = "\u00A0ЎўЈ¤Ґ¦§Ё©Є«¬\u00AD®Ї°±Ііґµ¶·ё№є»јЅѕї`'«»·--";

   /**
    * Sets defaults, trims the settings to the widths the settings record stores, builds a font
    * covering the whole screen, and then restores the global settings. Any failure while restoring
    * or loading images is ignored and the defaults stay.
    */
   BookCanvas(ML ml) {
      this.lineLengths = new byte[this.block];
      this.capacity = this.block;
      this.lineCount = 0;
      this.parsed = 0;
      this.waiting = false;
      this.bookmarks = new char[10];
      this.keyMode = 0;
      this.progress = 1;
      this.shift = 0;
      this.readerIcon = null;
      this.inlineImage = null;
      this.buffer = null;
      this.background = null;
      this.inlineImageName = "";
      this.chapter = 0;
      this.pages = null;
      this.master = ml;
      // The char cast keeps the delay within 0..65535 and the masks keep the colours within 24
      // bits, matching the two and three bytes stop writes for them.
      Settings.scrollDelay = (char)Settings.scrollDelay;
      Settings.backgroundColor &= 0xFFFFFF;
      Settings.textColor &= 0xFFFFFF;
      this.maxX = this.getWidth() - 1;
      this.height = this.getHeight();
      this.font = new BitmapFont(ml, 0, 0, this.maxX + 1, this.height);

      // restore the global settings
      try {
         RecordStore settings = RecordStore.openRecordStore("$", true);
         if(settings.getNumRecords() > 0) {
            byte[] record = settings.getRecord(1);
            // Only a 15-byte record, the layout stop writes, is read; anything else leaves the
            // current settings.
            if(record.length == 15) {
               // Little-endian 16-bit value; for example bytes 0xE8, 0x03 give 232 + 3 * 256 =
               // 1000.
               Settings.scrollDelay = (char)((record[0] & 255) + ((record[1] & 255) << 8));
               Settings.lightFlags = record[2];
               Settings.hyphenation = record[3];
               Settings.vibration = record[4];
               Settings.fontStyle = record[5];
               Settings.readingFlags = record[6];
               Settings.deviceSetting = record[7];
               this.chapter = record[8];
               // Colours are three little-endian bytes, the same order stop writes them in.
               Settings.backgroundColor = (record[9] & 255) + ((record[10] & 255) << 8) + ((record[11] & 255) << 16);
               Settings.textColor = (record[12] & 255) + ((record[13] & 255) << 8) + ((record[14] & 255) << 16);
            }
         }

         settings.closeRecordStore();
      } catch (Exception e) {
         ;
      }

      try {
         this.readerIcon = Image.createImage("/Images/Reader.png");
         // The buffer width is the screen width plus 4, rounded down to a multiple of 8: a
         // 101-pixel screen gives (100 + 5) / 8 * 8 = 104.
         this.buffer = new ExtendedImage(Image.createImage((this.maxX + 5) / 8 * 8, this.height));
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Returns the first line of a text resource: it skips the 3-byte length header and decodes up
    * to 50 characters the same way loadBook does, stopping early at a newline or any value of 10
    * or less.
    */
   private String ReadStrFromResources(String name) throws Exception {
      StringBuffer text = new StringBuffer();
      InputStream stream = this.getClass().getResourceAsStream("/" + name);
      // Little-endian 24-bit character count, used here only as an upper bound on the title
      // length.
      int count = stream.read() + ((stream.read() & 255) << 8) + ((stream.read() & 255) << 16);
      // optional scrambling with a rotating XOR key
      int key = (Settings.readingFlags & 8) != 0?-932998186:0;
      int ch = stream.read();

      for(int i = 0; i < 50 && i < count; ++i) {
         if(key != 0) {
            ch ^= key & 255;
            // Rotates the 32-bit key right by 3 bits; the mask clears the sign bits that the
            // arithmetic shift would copy in.
            key = key << 29 | key >> 3 & 536870911;
         }

         if(ch >= 192) {
            // Bytes 192 and up map onto the alphabet from Settings.firstLetter: 192 gives
            // firstLetter itself, 193 the next letter.
            ch = (char)(ch - 192 + Settings.firstLetter);
         } else if(ch >= 160) {
            // Example: byte 168 gives index 8 of S_CHARMAP, 'Ё'; byte 145 gives index 32, '`'.
            ch = this.S_CHARMAP.charAt(ch - 160);
         } else if(ch >= 145 && ch <= 151) {
            ch = this.S_CHARMAP.charAt(ch - 145 + 32);
         }

         // A newline, the end of the stream or any other control value up to 10 ends the title.
         if(ch <= 10) {
            break;
         }

         text.append((char)ch);
         ch = stream.read();
      }

      stream.close();
      return text.toString();
   }

   /**
    * Reads the title from a file when bit 1 (value 2) of Settings.readingFlags is set, otherwise
    * from a resource. In the file case it reads at most 53 bytes and skips the 3-byte header, so
    * the title is at most 50 characters, decoded as in loadBook. A missing file throws an
    * Exception carrying the name.
    */
   public String ReadTitle(String name) throws Exception {
      if((Settings.readingFlags & 2) == 2) {
         StringBuffer text = new StringBuffer();
         if(File.exists(name) < 0) {
            throw new Exception(name);
         } else {
            File file = new File();
            int handle = file.open(name);
            byte[] data = new byte[53];
            int read = file.read(handle, data, 0, 53);
            int key = (Settings.readingFlags & 8) != 0?-932998186:0;

            for(int i = 3; i < read; ++i) {
               int ch = data[i];
               if(key != 0) {
                  ch ^= key & 255;
                  key = key << 29 | key >> 3 & 536870911;
               }

               // The byte arrives signed; adding 256 brings it into 0..255 before mapping.
               if(ch < 0) {
                  ch = 256 + ch;
               }

               if(ch >= 192) {
                  ch = (char)(ch - 192 + Settings.firstLetter);
               } else if(ch >= 160) {
                  ch = this.S_CHARMAP.charAt(ch - 160);
               } else if(ch >= 145 && ch <= 151) {
                  ch = this.S_CHARMAP.charAt(ch - 145 + 32);
               }

               if(ch <= 10) {
                  break;
               }

               text.append((char)ch);
            }

            file.close(handle);
            return text.toString();
         }
      } else {
         return this.ReadStrFromResources(name);
      }
   }

   /**
    * Example: index 600 is page 600 >> 8 = 2, offset 600 & 255 = 88.
    */
   private char charAt(int index) {
      return ((char[])this.pages.elementAt(index >> 8))[index & 255];
   }

   private void setCharAt(int index, char c) {
      ((char[])this.pages.elementAt(index >> 8))[index & 255] = c;
   }

   /**
    * Copies the range in one step when its start and its end index fall on the same page,
    * otherwise character by character. A range ending exactly on a page boundary (start 250, count
    * 6) also takes the slow path.
    */
   private String substring(int start, int count) {
      StringBuffer text = new StringBuffer();
      int page = start >> 8;
      if(page == start + count >> 8) {
         text.append((char[])this.pages.elementAt(page), start & 255, count);
      } else {
         while(count > 0) {
            text.append(this.charAt(start));
            ++start;
            --count;
         }
      }

      return text.toString();
   }

   /**
    * Reads a 3-byte little-endian character count and then that many bytes, decoding each into
    * pages and summing the raw values into a checksum, which must match the base-58 digits that
    * follow the text. Returns false only on a checksum mismatch. On any error the text becomes the
    * string from ML.Text(38).
    */
   private boolean loadBook(String name) {
      boolean valid = true;
      this.pages = null;
      this.textLength = 0;
      InputStream stream = null;
      boolean fromFile = (Settings.readingFlags & 2) == 2?true:false;
      File file = null;
      int handle = 0;

      try {
         int sum = 0;
         int count = 0;
         int offset = 4;
         Runtime.getRuntime().gc();
         // File input goes through a 1024-byte window; offset starts at 4 because the header and
         // the first character are already taken from it.
         byte[] data = fromFile?new byte[1024]:null;
         int total;
         int ch;
         if(fromFile) {
            file = new File();
            handle = file.open(name);
            file.read(handle, data, 0, 1024);
            // Each signed byte is made unsigned by adding 256 and masking with 255.
            total = (char)(data[0] + 256 & 255) + ((char)(data[1] + 256 & 255) << 8) + ((char)(data[2] + 256 & 255) << 16);
            ch = (char)(data[3] + 256 & 255);
         } else {
            stream = this.getClass().getResourceAsStream("/" + name);
            total = stream.read() + ((stream.read() & 255) << 8) + ((stream.read() & 255) << 16);
            ch = (char)stream.read();
         }

         this.textLength = total;
         // blocks counts the full pages. Example: total 600 gives pages of 256, 256 and 88
         // characters; total 100 gives a single page of 100.
         int blocks = total >> 8;
         this.pages = new Vector(blocks + 1);
         char[] chars = new char[blocks == 0?total & 255:256];
         this.pages.addElement(chars);
         int blockStart = 0;
         int blockEnd = 256;
         int key = (Settings.readingFlags & 8) != 0?-932998186:0;

         // Reading stops after total characters or earlier when ch is not positive.
         while(ch > 0 && count < total) {
            if(key != 0) {
               ch ^= key & 255;
               key = key << 29 | key >> 3 & 536870911;
            }

            if(ch < 0) {
               ch = 256 + ch;
            }

            // A new page is started before a character would fall past the current one. A picture
            // marker writes three characters (marker, height, width) in one step, so the page is
            // started when the last of them would fall past it.
            if(count + (ch == 1?2:0) >= blockEnd) {
               chars = new char[this.pages.size() == blocks?total & 255:256];
               this.pages.addElement(chars);
               blockStart = blockEnd;
               blockEnd += 256;
            }

            // The checksum adds raw byte values before any mapping, including a picture's height
            // and width bytes.
            sum += ch;
            // Bytes 192 and above map onto the alphabet starting at `Settings.firstLetter`; bytes 160..191 and
            // 145..151 map through `S_CHARMAP`.
            if(ch >= 192) {
               ch = (char)(ch - 192 + Settings.firstLetter);
            } else if(ch >= 160) {
               ch = this.S_CHARMAP.charAt(ch - 160);
            } else if(ch >= 145 && ch <= 151) {
               ch = this.S_CHARMAP.charAt(ch - 145 + 32);
            } else if(ch == 1) {
               // picture marker, followed by the picture height and width
               this.setCharAt(count++, (char)ch);
               // The height and width bytes are stored as they are: the key is neither applied to
               // them nor advanced.
               int imageHeight = fromFile?(char)(data[offset++] + 256 & 255):stream.read();
               int nextSum = sum + imageHeight;
               this.setCharAt(count++, (char)imageHeight);
               ch = fromFile?(char)(data[offset++] + 256 & 255):stream.read();
               sum = nextSum + ch;
            }

            chars[count++ - blockStart] = (char)ch;
            // Once fewer than 16 unread bytes remain, the unread tail moves to the front and the
            // rest of the window is refilled. Example: at offset 1010, 14 bytes move to 0..13 and
            // 1010 new bytes are read after them.
            if(fromFile && offset > 1008) {
               System.arraycopy(data, offset, data, 0, 1024 - offset);
               file.read(handle, data, 1024 - offset, offset);
               offset = 0;
            }

            ch = fromFile?(char)(data[offset++] + 256 & 255):stream.read();
         }

         // the text is followed by its checksum written in base 58
         for(int check = (sum ^ total ^ 0xdac6c4a6) & Integer.MAX_VALUE; check > 0; check /= 58) {
            if((char)ch != (char)(check % 58 + 65)) {
               valid = false;
               break;
            }

            ch = fromFile?(char)(data[offset++] + 256 & 255):(char)stream.read();
         }
      } catch (Throwable e) {
         // Drops the partly filled pages first so their memory can be reclaimed before the message
         // text is set up.
         this.pages = null;
         Runtime.getRuntime().gc();
         this.pages = new Vector(1);
         this.pages.addElement(ML.Text(38).toCharArray());
         this.textLength = ML.Text(38).length();
      }

      try {
         // The file or stream may be null if opening failed; any error on close is ignored.
         if(fromFile) {
            file.close(handle);
         } else {
            stream.close();
         }
      } catch (Throwable e) {
         ;
      }

      return valid;
   }

   /**
    * A line is a picture line when it is at least 10 characters long and starts with marker 1,
    * followed by the height, the width and a 7-character image name. Returns true for a picture
    * line, whether drawn or lying wholly above the screen, and false for text or when the image
    * fails to load.
    */
   private boolean drawPicture(Graphics g, String text, int pos, int y) {
      if(text.length() >= 10 && this.charAt(pos) == 1) {
         // The early return for a picture above the screen is skipped when both stored sizes are
         // 1, so the image is loaded and its real size stored first.
         if(this.charAt(pos + 1) != 1 || this.charAt(pos + 2) != 1) {
            if(y + this.charAt(pos + 1) <= 0) {
               return true;
            }
         }

         String imageName = this.substring(pos + 3, 7);
         if(this.inlineImageName != imageName) {
            try {
               this.inlineImage = Image.createImage("/" + imageName);
               this.inlineImageName = imageName;
            } catch (Exception e) {
               this.inlineImage = null;
               this.inlineImageName = "";
               return false;
            }

            // The measured size is written back into the text, so later layout and the
            // above-screen test use the real height.
            this.setCharAt(pos + 1, (char)this.inlineImage.getHeight());
            this.setCharAt(pos + 2, (char)this.inlineImage.getWidth());
         }

         if(y + this.charAt(pos + 1) > 0) {
            // Centres the image: with maxX 100 and width 60 the left edge is (100 - 60) >> 1 = 20,
            // moved left by shift; a wider image starts at 0.
            g.drawImage(this.inlineImage, Math.max(0, this.maxX - this.charAt(pos + 2) >> 1) - this.shift, y, Graphics.TOP | Graphics.LEFT);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Draws into the buffer when there is one. While reading (progress 0) it draws the visible
    * lines and a scrollbar; otherwise it shows the loading screen with a progress bar.
    */
   public void paint(Graphics g) {
      Graphics target = g;
      if(this.buffer != null) {
         target = this.buffer.getImage().getGraphics();
      }

      target.setColor(Settings.backgroundColor);
      if(this.background != null) {
         int tileWidth = this.background.getWidth();
         int tileHeight = this.background.getHeight();

         for(int y = 0; y < this.height; y += tileHeight) {
            for(int x = 0; x < this.maxX + 1; x += tileWidth) {
               target.drawImage(this.background, x, y, Graphics.TOP | Graphics.LEFT);
            }
         }
      } else {
         target.fillRect(0, 0, this.maxX + 1, this.height);
      }

      target.setColor(Settings.textColor);
      if(this.progress == 0) {
         int pos = this.position;
         int row = 0;
         // Lines are centred vertically, but never start above the top margin held in the low 4
         // bits of `Settings.margins`.
         int y = Math.max(Settings.margins & 15, this.height + (Settings.margins >> 16 & 15) - this.lines * this.lineHeight >> 1);
         // The left margin is bits 8..11 of Settings.margins. Example for y: height 80, spacing 2,
         // 6 lines of 12 pixels gives (80 + 2 - 72) >> 1 = 5, unless the top margin is larger.
         int x = Settings.margins >> 8 & 15;
         int back = pos;

         // a picture that starts above the screen may still reach into it
         for(int i = -1; i >= -20 && this.line + i >= 0; --i) {
            // Walks back up to 20 lines, subtracting each length to find that line's start, and
            // stops at the nearest earlier picture line, drawing it only if it reaches below the
            // top edge.
            int len = Math.abs(this.lineLength(this.line + i));
            back -= len;
            if(this.drawPicture(target, this.substring(back, len), back, y + i * this.lineHeight)) {
               break;
            }
         }

         // Only whole lines are drawn; a length of 0 means the end of the text.
         for(; y + this.lineHeight <= this.height; y += this.lineHeight) {
            int len = this.lineLength(this.line + row);
            if(len == 0) {
               break;
            }

            boolean hyphen = len < 0;
            if(hyphen) {
               len = -len;
            }

            // A trailing newline is left out of the drawn text.
            String text = this.substring(pos, len - (this.charAt(pos + len - 1) == '\n'?1:0));
            if(this.drawPicture(target, text, pos, y)) {
               text = "";
            }

            // Lines starting with '|' are drawn moved left by shift so that their width-unlimited
            // layout can be scrolled sideways.
            int left = x - (text.length() > 0 && text.charAt(0) == '|'?this.shift:0);
            this.font.drawString(target, text, left, y);
            if(hyphen) {
               this.font.drawString(target, "-", left + this.font.stringWidth(text), y);
            }

            pos += len;
            ++row;
         }

         target.setColor(0x9999CC);
         target.fillRect(this.maxX - 1, 0, 2, this.height);
         int span = this.lineCount > 1?this.lineCount - 1:1;
         int top = (this.height - 6) * this.line / span + 1;
         int bottom = (this.height - 6) * (this.line + row) / span + 2;
         target.setColor(0xFFFFFF);
         target.fillRect(this.maxX - 1, top, 2, bottom - top + 3);
         target.setColor(0x0000CC);
         target.fillRect(this.maxX - 1, top + 1, 2, bottom - top + 1);
      } else {
         if(this.readerIcon != null) {
            target.drawImage(this.readerIcon, 1, 8 + (this.lineHeight - 10) / 2, Graphics.VCENTER | Graphics.LEFT);
         }

         this.font.drawString(target, "BookReader", 18, 5);
         this.font.drawString(target, ML.Text(8), 2, 5 + this.lineHeight);
         if(this.pages != null && this.textLength > 0) {
            target.setColor(0);
            target.drawRoundRect(3, this.lineHeight * 2 + 7, this.maxX - 7, 9, 2, 2);
            target.setColor(0x0000DC);
            // While loading, `progress` counts the characters laid out so far, so the bar fills as
            // `progress / textLength`.
            target.fillRect(5, this.lineHeight * 2 + 9, (this.maxX - 10) * this.progress / this.textLength, 6);
         }
      }

      if(this.buffer != null) {
         this.buffer.blitToScreen(0, 0);
      }

   }

   /**
    * A first press is handled exactly like a repeat.
    */
   public void keyPressed(int key) {
      this.keyRepeated(key);
   }

   private void scroll(int count) {
      if(count > 0) {
         while(count > 0 && this.lineLength(this.line + 1) != 0) {
            this.position += Math.abs(this.lineLength(this.line));
            ++this.line;
            --count;
         }

         // At the end of the text, the reader moves on to the next chapter when bit 1 of `Settings.readingFlags` is
         // set. `progress` is -1 during the switch, which makes `stop` skip saving the layout. It
         // is put back to 1 only if still -1, as the next chapter's thread may have set it to 0.
         if(count > 0 & (Settings.readingFlags & 1) != 0) {
            this.progress = -1;

            try {
               this.master.Next();
            } finally {
               if(this.progress < 0) {
                  this.progress = 1;
               }
            }
         }
      } else {
         // line is lowered first so that the length subtracted is that of the line now entering at
         // the top.
         while(this.line > 0 && count < 0) {
            --this.line;
            ++count;
            this.position -= Math.abs(this.lineLength(this.line));
         }
      }

   }

   public void ShowBook(String name) {
      this.book = name;
      this.start();
   }

   /**
    * Resets all layout and reading state, takes the font size from the low 2 bits of
    * Settings.fontStyle, and starts a new loading thread. It is synchronized with run's loading
    * block, so it waits for a load in progress to finish.
    */
   synchronized void start() {
      this.shift = 0;
      this.pages = null;
      this.textLength = 0;
      this.position = 0;
      this.line = 0;
      this.progress = 1;
      this.lineLengths = null;
      this.capacity = this.block;
      this.lineCount = 0;
      this.parsed = 0;
      this.autoScroll = 0;
      this.lineLengths = new byte[this.block];
      // book must be a decimal number within byte range; Byte.parseByte throws
      // NumberFormatException otherwise, before any thread starts.
      this.chapter = (byte)(Byte.parseByte(this.book) - 1);
      this.font.setSize((byte)(Settings.fontStyle & 3));
      this.lineHeight = (byte)(this.font.getHeight() + (Settings.margins >> 16 & 15));
      // Example: height 80, spacing 2, top margin 3 and line height 12 give (80 + 2 - 6) / 12 = 6
      // lines.
      this.lines = (this.height + (Settings.margins >> 16 & 15) - ((Settings.margins & 15) << 1)) / this.lineHeight;

      for(int i = this.bookmarks.length - 1; i >= 0; --i) {
         this.bookmarks[i] = 0;
      }

      try {
         this.background = (Settings.readingFlags & 16) != 0?Image.createImage("/Images/Back.png"):null;
      } catch (Exception e) {
         ;
      }

      this.thread = null;
      this.thread = new Thread(this);
      this.thread.start();
   }

   /**
    * When a thread is running, it stops it and rewrites the book's store; the global settings are
    * always rewritten, and the text is then freed. run tells the book's records apart by length:
    * 20 bytes for bookmarks, 11 for the layout header, anything else for lineLengths, whose length
    * is a multiple of 128.
    */
   synchronized void stop() {
      if(this.thread != null) {
         this.autoScroll = 0;
         this.thread = null;

         // save bookmarks and the line layout of this book
         try {
            this.bookmarks[0] = (char)(this.line & 0x7FFF);

            try {
               // The store is deleted and created again so that it holds only the records added
               // below.
               RecordStore.deleteRecordStore(this.book);
            } catch (Exception e) {
               ;
            }

            RecordStore store = RecordStore.openRecordStore(this.book, true);
            byte[] record = new byte[20];

            for(int i = this.bookmarks.length - 1; i >= 0; --i) {
               char mark = this.bookmarks[i];
               // Each bookmark is written as two little-endian bytes.
               record[i * 2] = (byte)mark;
               record[i * 2 + 1] = (byte)(mark >> 8);
            }

            store.addRecord(record, 0, record.length);
            // The layout is not saved while progress is -1, that is during a chapter switch.
            if(this.progress >= 0) {
               record[0] = Settings.fontStyle;
               record[1] = Settings.hyphenation;
               record[2] = (byte)(this.lineCount & 255);
               record[3] = (byte)(this.lineCount >> 8 & 255);
               record[4] = (byte)(this.lineCount >> 16 & 255);
               record[5] = (byte)(this.capacity & 255);
               record[6] = (byte)(this.capacity >> 8 & 255);
               record[7] = (byte)(this.capacity >> 16 & 255);
               record[8] = (byte)(this.parsed & 255);
               record[9] = (byte)(this.parsed >> 8 & 255);
               record[10] = (byte)(this.parsed >> 16 & 255);
               store.addRecord(record, 0, 11);
               store.addRecord(this.lineLengths, 0, this.lineLengths.length);
            }

            store.closeRecordStore();
         } catch (Exception e) {
            ;
         }
      }

      try {
         // The 15-byte record layout matches what the constructor reads.
         RecordStore.deleteRecordStore("$");
         RecordStore settings = RecordStore.openRecordStore("$", true);
         byte[] record = new byte[15];
         record[0] = (byte)(Settings.scrollDelay & 255);
         record[1] = (byte)(Settings.scrollDelay >> 8 & 255);
         record[2] = Settings.lightFlags;
         record[3] = Settings.hyphenation;
         record[4] = Settings.vibration;
         record[5] = Settings.fontStyle;
         record[6] = Settings.readingFlags;
         record[7] = (byte)Settings.deviceSetting;
         record[8] = this.chapter;
         record[9] = (byte)(Settings.backgroundColor & 255);
         record[10] = (byte)(Settings.backgroundColor >> 8 & 255);
         record[11] = (byte)(Settings.backgroundColor >> 16 & 255);
         record[12] = (byte)(Settings.textColor & 255);
         record[13] = (byte)(Settings.textColor >> 8 & 255);
         record[14] = (byte)(Settings.textColor >> 16 & 255);
         settings.addRecord(record, 0, record.length);
         settings.closeRecordStore();
      } catch (Exception e) {
         ;
      }

      this.progress = 1;
      this.pages = null;
      this.lineLengths = null;
      this.textLength = 0;
      this.background = null;
      System.gc();
   }

   /**
    * Only the thread named in the thread field does any work. The loading block holds the monitor
    * so start and stop wait for it; afterwards the loop serves auto-scroll until the field
    * changes.
    */
   public void run() {
      Thread current = Thread.currentThread();

      try {
         if(current == this.thread) {
            synchronized(this) {
               this.repaint();
               // A checksum mismatch replaces the text with the string from ML.Text(9).
               if(!this.loadBook(this.book)) {
                  this.pages = new Vector(1);
                  this.pages.addElement(ML.Text(9).toCharArray());
                  this.textLength = ML.Text(9).length();
               }

               // restore bookmarks and the saved line layout
               try {
                  // Opens the store without creating it, so a book never closed before has no
                  // records and the code below falls through to the catch.
                  RecordStore store = RecordStore.openRecordStore(this.book, false);
                  RecordEnumeration records = store.enumerateRecords(null, null, true);

                  while(records.hasNextElement()) {
                     byte[] record = records.nextRecord();
                     switch(record.length) {
                     case 11:
                        // The saved layout is used only if it was made with the same font style
                        // and hyphenation; otherwise progress stays 1 and the layout is rebuilt
                        // below.
                        if(record[0] == Settings.fontStyle && record[1] == Settings.hyphenation) {
                           this.lineCount = (record[2] & 255) + ((record[3] & 255) << 8) + ((record[4] & 255) << 16);
                           this.capacity = (record[5] & 255) + ((record[6] & 255) << 8) + ((record[7] & 255) << 16);
                           this.parsed = (record[8] & 255) + ((record[9] & 255) << 8) + ((record[10] & 255) << 16);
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
                     }
                  }

                  store.closeRecordStore();
               } catch (Exception e) {
                  ;
               }

               // Lays out the whole book now, adding each line's length to progress for the
               // progress bar and repainting every 100 lines.
               if(this.progress != 2) {
                  int len;
                  for(int i = 0; (len = this.lineLength(i)) != 0; ++i) {
                     this.progress += Math.abs(len);
                     if(i % 100 == 0) {
                        this.repaint();
                     }
                  }
               }

               // Returns to the line saved in bookmark 0.
               this.scroll(this.bookmarks[0]);
               this.progress = 0;
               this.repaint();
            }
         }

         while(current == this.thread) {
            if(this.autoScroll > 0 && Settings.scrollDelay > 0) {
               synchronized(this) {
                  if((Settings.lightFlags & 1) > 0) {
                     Light.setLightOn();
                  }

                  this.waiting = true;
                  // `Settings.scrollDelay` is the auto-scroll delay in milliseconds. A key press calls `notify` to
                  // end the wait early.
                  this.wait(Settings.scrollDelay);
                  this.waiting = false;
                  // Checked again because a key press or stop may have changed either value during
                  // the wait.
                  if(this.autoScroll > 0 && this.thread == current) {
                     if(Settings.vibration > 0) {
                        try {
                           Vibrator.triggerVibrator(30);
                        } catch (Exception e) {
                           ;
                        }
                     }

                     // Pages forward exactly as the '9' key does.
                     this.keyRepeated(Canvas.KEY_NUM9);
                     // keyRepeated switches auto-scroll off after any key it handles while
                     // auto-scroll is on, so it is switched back on here.
                     this.autoScroll = 1;
                  }
                  continue;
               }
            }

            // With nothing to do, the loop only yields, so it keeps running until the thread field
            // changes.
            Thread.yield();
         }
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Keys are handled only while reading or during a chapter switch (progress 0 or below). Paging,
    * bookmarks, search, auto-scroll speed and sideways shift are all driven from here, and game
    * actions are mapped onto the same digit keys.
    */
   public void keyRepeated(int key) {
      if(this.progress <= 0) {
         // '*' sets and '#' jumps to a bookmark with the following digit key
         if(this.keyMode != 0 && (key == Canvas.KEY_STAR || key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9)) {
            // '*' after '*' or '#' turns the light off and ends auto-scroll.
            if(key == Canvas.KEY_STAR) {
               Light.setLightOff();
               this.autoScroll = 0;
               return;
            }

            // '#' then '0' repeats the last search, starting from the next line.
            if(key == Canvas.KEY_NUM0) {
               if(this.keyMode == 2 && this.master.lastText.length() > 0) {
                  this.scroll(1);
                  this.findText(this.master.lastText);
               }
            } else if(this.keyMode == 1) {
               // KEY_NUM1 is '1', so the index is the digit itself: '*' then '3' stores the
               // current line in bookmarks[3].
               this.bookmarks[key - Canvas.KEY_NUM1 + 1] = (char)(this.line & 0x7FFF);
            } else {
               // Jumps by scrolling from the top, which also lays out lines up to the bookmark if
               // needed.
               this.line = 0;
               this.position = 0;
               this.scroll(this.bookmarks[key - Canvas.KEY_NUM1 + 1]);
            }

            // The two-key command is done; key 0 makes the switch below only repaint.
            key = 0;
         }

         this.keyMode = 0;

         try {
            boolean auto = this.autoScroll != 0;
            switch(key) {
            // With auto-scroll on, this code only wakes the waiting thread for an early page turn;
            // otherwise it falls through to a page forward.
            case -1:
               if(auto) {
                  if(this.waiting) {
                     synchronized(this) {
                        this.notify();
                     }
                  }

                  return;
               }
            case -62:
            case -14:
            case Canvas.KEY_NUM9:
               this.scroll(this.lines);
               break;
            case -61:
            case -13:
            case Canvas.KEY_NUM3:
               this.scroll(-this.lines);
               break;
            case -60:
            case Canvas.KEY_NUM8:
               this.scroll(1);
               break;
            case -59:
            case Canvas.KEY_NUM2:
               this.scroll(-1);
               break;
            case -11:
               this.autoScroll = 0;
               this.master.InfoDialog(this.line, this.lineCount, this.textLength, Settings.scrollDelay, this.lines);
               break;
            case -6:
            case Canvas.KEY_NUM5:
               // Toggles auto-scroll: starting it turns a page at once, stopping it wakes the
               // thread so it stops waiting.
               this.autoScroll = auto?(byte)0:(byte)1;
               if(!auto) {
                  this.scroll(this.lines);
                  this.repaint();
               } else if(this.waiting) {
                  synchronized(this) {
                     this.notify();
                  }
               }

               return;
            case -4:
               // Saves state before the chapter list is shown.
               this.stop();
               Display.getDisplay(this.master).setCurrent(this.master.ChapterList);
               return;
            case 0:
               break;
            case Canvas.KEY_POUND:
               this.keyMode = 2;
               break;
            case Canvas.KEY_STAR:
               this.keyMode = 1;
               break;
            case Canvas.KEY_NUM0:
               this.master.searchDialog();
               break;
            case Canvas.KEY_NUM1:
               // '1' first resets the sideways shift; only when there is none does it jump to the
               // start.
               if(this.shift > 0) {
                  this.shift = 0;
               } else if(this.line > 0) {
                  this.line = 0;
                  this.position = 0;
               }
               break;
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6: {
               // On a top line that starts with a newline, '|' or a picture marker, and with
               // auto-scroll off, '4' and '6' move sideways by 20 pixels. Otherwise they change
               // the delay by 100 ms within 100..65000, '4' slowing the scroll. auto is cleared so
               // auto-scroll stays on.
               char c = this.charAt(this.position);
               if(!auto && (c == 10 || c == 124 || c == 1)) {
                  this.shift = Math.max(0, Math.min(1000, this.shift + (key == Canvas.KEY_NUM4?-20:20)));
               } else {
                  Settings.scrollDelay = Math.max(100, Math.min(65000, Settings.scrollDelay + (key == Canvas.KEY_NUM4?100:-100)));
               }

               auto = false;
               break;
            }
            case Canvas.KEY_NUM7:
               this.scroll(this.lineCount - this.line - 1);
               break;
            default:
               // Game actions reuse the digit keys, FIRE acting as code -1; returning here avoids
               // a second repaint.
               switch(this.getGameAction(key)) {
               case Canvas.UP:
                  this.keyRepeated(Canvas.KEY_NUM2);
                  break;
               case Canvas.LEFT:
                  this.keyRepeated(Canvas.KEY_NUM3);
                  break;
               case Canvas.RIGHT:
                  this.keyRepeated(Canvas.KEY_NUM9);
                  break;
               case Canvas.DOWN:
                  this.keyRepeated(Canvas.KEY_NUM8);
                  break;
               case Canvas.FIRE:
                  this.keyRepeated(-1);
               }

               return;
            }

            this.repaint();
            if((Settings.lightFlags & 2) > 0) {
               Light.setLightOn();
            }

            // Any other handled key ends auto-scroll and wakes the thread so it stops waiting.
            if(auto) {
               this.autoScroll = 0;
               if(this.waiting) {
                  synchronized(this) {
                     this.notify();
                  }
               }
            }
         } catch (Exception e) {
            ;
         }

      }
   }

   /**
    * Auto-scroll stops whenever the canvas is hidden.
    */
   protected void hideNotify() {
      this.autoScroll = 0;
   }

   protected void showNotify() {
      this.repaint();
   }

   /**
    * Sorts a character into one of the TOK classes: newline, vowel, sign, punctuation, consonant
    * (letters in the Settings.firstLetter..Settings.lastLetter range or ASCII letters), picture
    * for marker 1, and space for everything else.
    */
   private byte charClass(char c) {
      if(c == 10) {
         return this.TOK_NEWLINE;
      } else if(this.S_VOWEL.indexOf(c) >= 0) {
         return this.TOK_VOWEL;
      } else if(this.S_SIGN.indexOf(c) >= 0) {
         return this.TOK_SIGN;
      } else if(this.S_PUNCT.indexOf(c) >= 0) {
         return this.TOK_PUNCT;
      } else {
         return c >= Settings.firstLetter && c <= Settings.lastLetter || c >= 65 && c <= 90 || c >= 97 && c <= 122?this.TOK_CONSONANT:(c == 1?this.TOK_PIC:this.TOK_SPACE);
      }
   }

   // length of the given screen line, laying out further lines on demand;
   // a negative length marks a line that ends with a hyphen
   private int lineLength(int index) {
      // Lines already laid out are answered from the table without further work.
      if(this.lineCount > index) {
         return this.lineLengths[index];
      } else {
         // Lays out lines one at a time from parsed until the asked-for line exists or the text
         // runs out; past the end it returns 0.
         while(this.lineCount <= index && this.parsed < this.textLength) {
            if(this.lineCount >= this.capacity) {
               // The table grows in steps of 128 entries.
               byte[] grown = new byte[this.capacity + 128];
               System.arraycopy(this.lineLengths, 0, grown, 0, this.capacity);
               this.capacity += 128;
               this.lineLengths = grown;
            }

            this.lineLengths[this.lineCount] = 0;
            int start = this.parsed;
            int len = 0;
            int brk = 0;
            byte vowels = 0;
            byte consonants = 0;
            byte nextType = this.TOK_SPACE;
            int spaceWidth = this.font.charWidth(' ');
            char[] chars = null;
            int blockStart = 0;
            int blockEnd = 0;
            // The usable width is the screen width minus a margin taken from bits 8..11 of `Settings.margins`,
            // doubled and kept even by the mask 30.
            int maxWidth = this.maxX - (Settings.margins >> 7 & 30) - 1;
            // Width starts at 1 so the line keeps a one-pixel gap.
            int lineWidth = 1;

            // At most 126 characters are taken, 127 with a space taken in after the break, so even
            // a long '|' line fits its byte entry.
            while(lineWidth < maxWidth && len < 126) {
               int pos = start + len;
               if(pos >= this.textLength) {
                  break;
               }

               // Caches the page holding pos so most characters are read without going through the
               // Vector.
               if(pos >= blockEnd) {
                  chars = (char[])this.pages.elementAt(pos >> 8);
                  blockStart = pos & 0x7FFFFF00;
                  blockEnd = blockStart + 256;
               }

               char c = chars[pos - blockStart];
               // A line starting with '|' has no width limit, only the 126-character limit; paint
               // scrolls such lines sideways with shift.
               if(len == 0 && c == 124) {
                  maxWidth = this.maxX + 999;
               }

               byte type = c == 32?this.TOK_SPACE:this.charClass(c);
               // The newline belongs to the line it ends.
               if(type == this.TOK_NEWLINE) {
                  ++len;
                  brk = len;
                  break;
               }

               if(type == this.TOK_PIC && len == 0) {
                  // a picture takes as many lines as its height needs
                  len = 30;
                  brk = len;
                  // A picture line takes 30 characters. When the picture is taller than two lines
                  // it is split: for example with line height 12 and picture height 50, extra is
                  // 26 and count is 3, giving entries 27, 1, 1 and a final 1 below, still 30
                  // characters in all.
                  int extra = this.charAt(start + 1) - this.lineHeight * 2;
                  if(extra > 0) {
                     int count = Math.min(20, extra / this.lineHeight + (extra % this.lineHeight == 0?0:1));
                     this.parsed += len - 1;
                     this.lineLengths[this.lineCount] = (byte)(len - count);
                     ++this.lineCount;
                     // count is at most 20, so one growth of 128 always makes room.
                     if(this.lineCount + count >= this.capacity) {
                        byte[] grown = new byte[this.capacity + 128];
                        System.arraycopy(this.lineLengths, 0, grown, 0, this.capacity);
                        this.capacity += 128;
                        this.lineLengths = grown;
                     }

                     for(int i = 1; i < count; ++i) {
                        this.lineLengths[this.lineCount] = 1;
                        ++this.lineCount;
                     }

                     len = 1;
                     brk = 1;
                  }
                  break;
               }

               if(Settings.hyphenation > 0) {
                  switch(type) {
                  case TOK_VOWEL:
                     ++vowels;
                     break;
                  case TOK_CONSONANT:
                     ++consonants;
                     // For hyphenation, a break point is allowed inside a word after a vowel,
                     // either before a consonant that is followed by a vowel or after a run of
                     // more than three consonants. This only happens when the setting in `Settings.hyphenation` is
                     // on.
                     if(vowels > 0 && start + len + 1 < this.textLength
                           && (consonants > 1 && (nextType = this.charClass(this.charAt(start + len + 1))) == this.TOK_VOWEL || consonants > 3 && nextType < this.TOK_PUNCT)) {
                        consonants = 1;
                        vowels = 0;
                        brk = len;
                     }
                     break;
                  case TOK_SIGN:
                     ++consonants;
                     break;
                  case TOK_SPACE:
                     // A space always allows a break and restarts the syllable counts.
                     brk = len;
                     vowels = 0;
                     consonants = 0;
                     break;
                  default:
                     break;
                  }
               }

               int charWidth = c == 32?spaceWidth:this.font.charWidth(c);
               // The character is taken while it fits; a space taken in becomes the new break
               // point just after it.
               if(lineWidth + charWidth <= maxWidth) {
                  ++len;
                  if(type == this.TOK_SPACE) {
                     brk = len;
                     consonants = 0;
                     vowels = 0;
                  }

                  lineWidth += charWidth;
                  continue;
               }

               // The character does not fit: the line ends at the last break point, or here when
               // there is none.
               if(brk == 0) {
                  brk = len;
               }
               break;
            }

            // Without a break point the word is cut where the scan stopped; at the end of the text
            // the rest is the line.
            if(brk == 0 && this.textLength > start + len + 1 || start + len >= this.textLength) {
               brk = len;
            }

            boolean hyphen = false;
            // A space right after the break is taken into this line so the next line does not
            // start with it; otherwise a hyphen is shown when letters stand on both sides of the
            // break.
            if(this.textLength > start + brk + 1) {
               char next = this.charAt(start + brk);
               byte prevType = this.charClass(this.charAt(start + brk - 1));
               if(next == 32 && prevType != this.TOK_NEWLINE) {
                  ++brk;
               } else {
                  hyphen = prevType <= this.TOK_SIGN && this.charClass(next) <= this.TOK_SIGN;
               }
            }

            this.parsed += brk;
            // Example: a 12-character line ending inside a word is stored as -12.
            this.lineLengths[this.lineCount] = (byte)(!hyphen?brk:-brk);
            ++this.lineCount;
         }

         return this.lineCount > index?this.lineLengths[index]:0;
      }
   }

   /**
    * Cyrillic а..я (1072..1103) become А..Я by subtracting 32 and ё (1105) becomes Ё (1025); every
    * other character goes through Character.toUpperCase.
    */
   private char toUpper(char c) {
      if(c >= 1072 && c <= 1103) {
         return (char)(c - 32);
      } else {
         return c == 1105?1025:Character.toUpperCase(c);
      }
   }

   public void findText(String text) {
      // "%n" jumps to a percentage of the book, "#n" to a line number
      if(text.charAt(0) == 37 || text.charAt(0) == 35) {
         try {
            int target = Integer.valueOf(text.substring(1)).intValue();
            if(text.charAt(0) == 37) {
               target = (this.lineCount - 1) * (target < 0?0:(target > 100?100:target)) / 100;
            }

            this.line = 0;
            this.position = 0;
            this.scroll(target);
            return;
         } catch (Exception e) {
            // A number that does not parse falls through to an ordinary text search for the whole
            // string.
            ;
         }
      }

      int length = text.length();
      String upper = "";

      for(int i = 0; i < length; ++i) {
         upper = upper + this.toUpper(text.charAt(i));
      }

      // While progress serves as the search index it stays above 0, so keys are ignored until the
      // search ends.
      this.progress = 1;
      boolean found = false;

      // Compares upper-cased characters at each index from the top line's first character onward,
      // stopping at the first match.
      for(this.progress = this.position; this.progress <= this.textLength - length; ++this.progress) {
         found = true;

         for(int i = 0; i < length; ++i) {
            if(this.toUpper(this.charAt(this.progress + i)) != upper.charAt(i)) {
               found = false;
               break;
            }
         }

         if(found) {
            break;
         }
      }

      if(found) {
         int pos = this.position;
         int len;

         // Adds line lengths from the top line until the sum passes the match index, then scrolls
         // that line to the top.
         for(int i = this.line; (len = this.lineLength(i)) != 0; ++i) {
            pos += Math.abs(len);
            if(pos > this.progress) {
               this.scroll(i - this.line);
               break;
            }
         }
      } else {
         // Shows the string from ML.Text(11) as an information alert when nothing matches.
         Display.getDisplay(this.master).setCurrent(new Alert(null, ML.Text(11), null, AlertType.INFO));
      }

      // Back to reading mode so paint shows the text again.
      this.progress = 0;
      this.repaint();
   }
}
