package E;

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
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// Reader reads text book, loads it in memory, wraps lines according to window width and alowns user to navigate through book (skipping pages,
// bookmarks and full text search). On exit it stores last viewed position and bookmarks in RecordStore.

final class BookCanvas extends Canvas implements Runnable, CommandListener {
	// main window
	private final ML owner;
	
	// Text formatter
	private final BitmapFont textRenderer;

		// loading and auto reading thread
	private volatile Thread worker = null;
	
	// display settings
		// window size
	private int maxX, height;
	
		// lines per screen
	private int linesPerPage;
	
		// current position
	private int pageStart, // start of first line on a page
			lineIndex; // line number

		// line breaks cache

	private final short initialCapacity = 128; // line sizes array grows in blocks of 128
	private byte[] lineLengths = new byte[initialCapacity]; // cached line sizes, negative if the line ends with a hyphen
	private int lineLengthsCapacity = initialCapacity, // size of lineLengths
			parsedLines = 0, 	// number of lines parsed
			parsedChars = 0; // number of chars parsed
	private byte lineHeight; // number of pixels between this and next lines
	private boolean waiting = false; // worker waits for the next auto reading step

// bookmarks: [0] last reading position, [1..9] user bookmarks
    private char[] bookmarks = new char[10]; // position
    private byte keyMode = 0; // 0-normal 1-set bookmark 2-go to bookmark or repeat search
	private int  mode = 1; // 0-reading, >0 loading or searching (progress), 2-line sizes loaded from RS, -1 switching chapter
	private int scrollTick = 0;
	private int pixelOffset = 0; // shift of line left
    private String bookName; // file name
	private Image readerIcon = null;
	private Player player = null;
	private Image  inlineImage = null, scrollBuffer;
	private int visibleLines;
	private Image background; // background image tile
	private String inlineImageName = ""; // name of currently loaded inline image

	public byte chapter = 0, // current chapter number
				autoScroll = 0; // auto reading mode (timer >= 0, 0- auto pause)

	private char[] text = null; // text
    private int textLength;	// size of text
	
	// various character types
    private final byte CLASS_VOWEL = 0,
    		CLASS_CONSONANT = 1,
    		CLASS_SOFT = 2,
    		CLASS_PUNCT = 3,
    		CLASS_NEWLINE = 4,
    		CLASS_OTHER = 5,
			CLASS_IMAGE = 6;
    private final String PUNCTUATION = ",.-!?:;\"''";
    private final String VOWELS = "\u0435\u0430\u043e\u0438\u044f\u044e\u044d\u0451\u044beyuioaj\u0443\u0415\u0410\u041e\u0418\u042f\u042e\u042d\u0401\u042bEYUIOAJ\u0423"; 
    private final String SOFT_SIGNS = "ьъйЬЪЙ"; 
    private final String SPECIAL_CHARS = "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457" +
    		"`'\u00ab\u00bb\u00b7--"; // string for glyph conversion from char set windows-1251 that is used as charset for text files
    
	// loads global settings saved by stop()
	BookCanvas(ML owner) {
		this.owner = owner;
		// keep stored settings within their ranges
		Settings.scrollDelay = (char)Settings.scrollDelay;
		Settings.deviceSetting = (byte)Settings.deviceSetting;
		Settings.backgroundColor = 0xffffff & Settings.backgroundColor;
		Settings.textColor = 0xffffff & Settings.textColor;
		
		// maxX is the last pixel column, so full widths elsewhere are maxX+1.
		maxX = getWidth()-1;
		height = getHeight();
		textRenderer = new BitmapFont(owner, 0, 0, maxX+1, height);
		// read settings from record store if present
		try {	
			RecordStore rms = RecordStore.openRecordStore("$", true);
			if (rms.getNumRecords() > 0) {
				byte[] data = rms.enumerateRecords (null,null,true).nextRecord();
				// A record of any other length is ignored and the defaults stay.
				if (data.length == 15) { // settings record has a fixed size
					// Two bytes, low first, so the delay stays within 0..65535. 0xB8 0x0B gives
					// 3000.
					Settings.scrollDelay = (char)((data[0] & 0xFF) + ((data[1] & 0xFF)<<8));
					Settings.lightFlags = data[2];
					Settings.hyphenation = data[3];
					Settings.vibration = data[4];
					Settings.fontStyle = data[5];
					Settings.readingFlags = data[6];
					Settings.deviceSetting = data[7];
					// start() sets chapter again from the book name, so this value holds only
					// until then.
					chapter = data[8];
					Settings.backgroundColor = (data[9] & 0xFF) + ((data[10] & 0xFF)<<8) + ((data[11] & 0xFF)<<16);
					Settings.textColor = (data[12] & 0xFF) + ((data[13] & 0xFF)<<8) + ((data[14] & 0xFF)<<16);
				}	
			}
			rms.closeRecordStore();
		} catch (Exception e){}		
		
		try {
			readerIcon = Image.createImage("/Images/Reader.png");
		} catch(Exception e) {}
 }

	// Back command leaves the reader, any other command acts as the left soft key
	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.BACK) keyRepeated(-7);
		else keyRepeated (-6);	
	}

	public String ReadTitle (String bookName) throws Exception {
			// Decodes like loadText but returns at most 50 chars, stopping at the first char of 10
			// or below.
			InputStream is = getClass().getResourceAsStream(bookName);
			StringBuffer sb = new StringBuffer ();
			// The key must start at the same value as in loadText, or the bytes decode
			// differently. It is used only when bit 3 of Settings.readingFlags is set.
			int size = is.read () + ((is.read () & 0xff) << 8) + ((is.read () & 0xff) << 16), // text length
				key = (Settings.readingFlags & 8) != 0 ? 0x92492492 : 0, c = is.read (), i=0;

			// Stops after 50 chars, and never reads past the text length given in the header.
			while (i < 50 && i < size) {
				if (key != 0) {
					c ^= key & 0xff;
					key = (key << 29) | ((key >> 3) & 0x1fffffff);
				}

				if (c >= 192) c = (char)(c - 192 + Settings.firstLetter);
				else if (c >= 160) c = SPECIAL_CHARS.charAt (c - 160);
				else if (c >= 145 && c <= 151) c = SPECIAL_CHARS.charAt (c - 145 + 32);

				// A newline or an image marker ends the title. A -1 from read() at the end of the
				// stream is also below 10, with or without the key, so it stops the loop too.
				if (c <= 10) break;

				sb.append ((char)c);
				c = is.read ();
				i++;
			}
			
			is.close ();
			return sb.toString ();
		}

	// loads the whole text, returns false if the checksum after the text doesn't match
	private boolean loadText(String fileName) {
		boolean isOk = true;
		text = null;
		textLength = 0;
		try {
			InputStream is = getClass().getResourceAsStream(fileName);
			// The first three bytes are the char count, little-endian, so 0x10 0x27 0x00 gives
			// 10000.
			int size = is.read() + ((is.read() & 0xFF)<<8) + ((is.read() & 0xFF)<<16),
			 	key = (Settings.readingFlags & 8) != 0 ? 0x92492492 : 0, // decryptor
			 	i = 0,
			 	checksum = 0, // checksum
			 	c = is.read();
			
			// The array is sized from the header. The image marker's two size chars also advance
			// i, so they are counted in size.
			text = new char [size];
			
			while (i < size) {
				if (key != 0) {
					c ^= key & 0xff;
					// The key rotates right by 3 bits after each byte and only its low byte is
					// XORed in, so the pattern repeats every 32 bytes. The checksum adds the bytes
					// after this step.
					key = (key << 29) | ((key >> 3) & 0x1fffffff);
				}
				checksum += c; // checksum
				
				// Bytes 192..255 map onto consecutive chars from Settings.firstLetter. Bytes 160..191 map onto the
				// first 32 entries of SPECIAL_CHARS, and 145..151 onto its last 7, so byte 147
				// gives index 34. Other bytes stay as they are.
				if (c >= 192) c = (char)(c - 192 + Settings.firstLetter);
				else if (c >= 160) {
					c = SPECIAL_CHARS.charAt (c - 160);
				}
				else if (c >= 145 && c <= 151) {
					c = SPECIAL_CHARS.charAt (c - 145 + 32);
				} else if (c == 1) {
					// inline image marker, followed by two raw chars for the image size
					text[i++] = (char)c;
					// Both size bytes are stored raw, without remapping, and count toward the
					// checksum. drawInlineImage later overwrites them.
					c = is.read();
					checksum += c;
					text[i++] = (char)c;
					c = is.read();
					checksum += c;
				}
				text[i++] = (char)c;
				c = is.read();
			}
			// check checksum
			i = size ^ checksum ^0xDAC6C4A6;
			i &= 0x7fffffff;
			while (i > 0){
					if ((char)c != (char)(i % 58 + 65)) {
						isOk = false;
						break;
					}
					c = (char)is.read();
					i /=58;
			}
			is.close();
	   } catch (Throwable e) {
			   // On failure the message is shown as the book text. isOk stays true, so no checksum
			   // warning replaces it.
			   text = (e.getMessage() + "\n\n").toCharArray();
	   }
		// text is never null here, since the catch replaces it.
		textLength = text.length;
	   return isOk;
	}

	/**
	 * Returns true whenever a line of at least 10 chars starts with the image marker, drawn or
	 * not, so the caller draws no text for it. The seven chars after the marker and its two size
	 * chars name the image resource.
	 */
	private boolean drawInlineImage(Graphics g, String line, int textStart, int y, int clipHeight) {
		// check for markers for inline image
		if (line.length() >= 10 && this.text[textStart] == 0x01) {
	    		// Size chars of 1 and 1 make the image load even when its stored height puts it
	    		// above the screen. Otherwise it loads only if its bottom reaches below the top.
	    		if (this.text[textStart+1] == 0x01 && this.text[textStart+2] == 0x01 || y + this.text[textStart+1] > 0) {
	    			// retrieve image name
	    			String imageName = new String (this.text, textStart+3, 7);
	    			if (inlineImageName != imageName) {
	    				// image changed, try to load
    					try {
    						inlineImage = Image.createImage("/" + imageName);
    						inlineImageName = imageName;
    					} catch(Exception e) {
    						inlineImage = null;
    						inlineImageName = "";
    						// When the image cannot be loaded, false lets the caller draw the
    						// marker line as text.
    						return false;
    					}
	    				// overwrite image markers in text with "real" image height and width
    					this.text[textStart+1] = (char)inlineImage.getHeight();
    					this.text[textStart+2] = (char)inlineImage.getWidth();
	    			}
	    			if (y + this.text[textStart+1] > 0) { // draw only if visible
	    				// The bitmap font leaves the clip one screen high. In smooth mode
	    				// clipHeight covers both screens of the buffer, so the clip is widened
	    				// before drawing.
	    				g.setClip (0, 0, maxX + 1, clipHeight);
	    				// The image is centered: width 100 with maxX 239 gives x 69, minus
	    				// pixelOffset.
	    				g.drawImage (inlineImage, Math.max(0, (maxX - this.text[textStart+2]) >> 1) - pixelOffset, y, Graphics.TOP | Graphics.LEFT);
	    			}
	    		}
	    		return true;
		}
		return false;
	}

	// draws the scroll buffer (if y <= 0) and the scrollbar
	private void drawScrollbar(Graphics g, int y) {
		if (y <= 0) g.drawImage(scrollBuffer, 0, y, Graphics.TOP | Graphics.LEFT);
		// The thumb spans lineIndex to lineIndex + visibleLines, scaled to height - 6. Height 320,
		// lineIndex 50 and 101 parsed lines give top 314 * 50 / 100 + 1 = 158.
		g.setColor(0x9999CC);
		g.fillRect(maxX - 1, 0, 2, height);
		// Math.max avoids dividing by zero when only one line is parsed.
		int top = (height - 6) * lineIndex / Math.max(1, parsedLines - 1) + 1,
			bottom = (height - 6) * (lineIndex + visibleLines) / Math.max(1, parsedLines - 1) + 2;
		g.setColor(0xFFFFFF);
		g.fillRect(maxX - 1, top, 2, bottom - top + 3);
		g.setColor(0x0000CC);
		g.fillRect(maxX - 1, top + 1, 2, bottom - top + 1);
	}

	// draws the current page, or the progress while the text is being loaded
    public void paint(Graphics g) {
       int y, // vertical position of the line we draw
            parsePosition, // current position in text(during display)
            k, // length of the current line
            x, // horizontal position of the line
            cachedLineStart, i, j; // auxiliary
       boolean inHyphen; 
       // screen keeps the caller's Graphics, while g may be switched to the scroll buffer below.
       // screen is null when run redraws only the buffer.
       Graphics screen = g;
       int clipHeight = height;
       
        // Smooth scrolling renders two screens into scrollBuffer. While scrollTick > 0, paint only
        // blits the buffer shifted up by scrollTick pixels.
        if (mode == 0 && autoScroll > 0 && (Settings.readingFlags & 4) != 0) { // smooth
    	   	clipHeight += height;
    	    if (scrollBuffer == null) {
	    		try {
	    			// The buffer is maxX-1 wide, which leaves the two scrollbar columns to the
	    			// screen.
	    			scrollBuffer = Image.createImage(maxX-1, clipHeight);
	    		} catch(Exception e) {
	    				// Clearing bit 4 of Settings.readingFlags turns smooth scrolling off when the buffer cannot
	    				// be allocated.
	    				Settings.readingFlags &= 0xfb; // no memory to cache
	    				return;
	    			}
	    		} else if(scrollTick > 0) {
    				drawScrollbar (g, -scrollTick);
    				return;
    	    		}
        	// Reached when the buffer is new or scrollTick is back at 0, so the page is drawn into
        	// the buffer afresh.
        	g = scrollBuffer.getGraphics();
        }
       	// draw background	
       	g.setColor (Settings.backgroundColor);
       	if (background != null) {
       		int tileWidth = background.getWidth(),
       		    tileHeight = background.getHeight();
       		// Tiles cover the whole clip height, which is both screens in smooth mode.
       		for (i = 0; i < clipHeight; i += tileHeight) {
       				for (j = 0; j < maxX; j += tileWidth) { 
           				g.drawImage(background, j, i , Graphics.TOP | Graphics.LEFT);
       				}
            }
       	}else {
       		g.fillRect(0, 0, maxX + 1, clipHeight);
       	}
       	g.setColor (Settings.textColor);
        
        if (mode == 0) {
            parsePosition = pageStart;
            visibleLines = 0;
            // Bits 0..3 of Settings.margins are the top margin, bits 8..11 the horizontal margin and bits
            // 16..19 the extra line spacing. The page is centered vertically but never starts
            // above the top margin.
            y = Math.max( Settings.margins & 0xF, 
            		(height + ((Settings.margins >> 16) & 0xF) - linesPerPage*lineHeight)>>1);
            x = (Settings.margins >> 8) & 0x0F; // horizontal margins
            
            // an inline image started on one of the previous lines may reach into this page
            cachedLineStart = parsePosition;
            // lineLength spreads one image over at most 20 lines. Looking back 20 lines therefore
            // finds an image whose top is above the page but which still reaches into it.
            for (i = -1; i >= -20 && lineIndex + i >= 0; i--) {
            	// Walks back one line at a time. cachedLineStart steps back by each line's length
            	// to reach that line's first char.
            	k = Math.abs(lineLength(lineIndex + i));
            	cachedLineStart -= k;
            	// y + i*lineHeight is negative, so the image is placed above the page and only its
            	// lower part shows.
            	if (drawInlineImage(g, new String(text, cachedLineStart, k), cachedLineStart, y + i*lineHeight, clipHeight)){
            		break;
            	}
            }

            // read and print lines until the page is filled up or the end of file is reached
            while (y + lineHeight <= clipHeight) {
               	k = lineLength(lineIndex + (visibleLines));
               	if (k == 0) break; // k == end of file
               	inHyphen = (k < 0);
               	if (inHyphen) k = -k;
              	// The trailing newline is left out of the drawn string but still counts in k,
              	// which advances parsePosition.
              	String line = new String (text, parsePosition, k-(text[parsePosition+k-1] == '\n'?1:0));
                if (drawInlineImage(g, line, parsePosition, y, clipHeight)) line = "";
                // print one String Line on Screen
                j = x -(text[parsePosition] == '|'?pixelOffset:0);
                textRenderer.drawString (g, line, j, y);
                // The hyphen goes right after the drawn text, at the width the font reports for
                // it.
                if (inHyphen) textRenderer.drawString (g, "-", j + textRenderer.stringWidth(line), y);
                parsePosition += k;
                y += lineHeight;
                visibleLines++;
            }
          	// 0 blits the buffer to the screen. 1 means the lines were drawn directly, so only the
          	// scrollbar is added.
          	if (screen != null) drawScrollbar(screen, (g != screen)?0:1);
         	return;
       }
        
       // Any nonzero mode shows the title and the progress bar instead of the page.
       if (readerIcon != null) {
    	   g.drawImage(readerIcon, 1, 8 + (lineHeight - 10)/2, Graphics.LEFT | Graphics.VCENTER);
       }
       	// text is being loaded, show title and progress
  		   textRenderer.drawString(g, "BookReader", 2 + 20, 5);
   		   textRenderer.drawString (g, ML.Text(8), 1 + 1, 5 + lineHeight);
   		   if (text != null && textLength > 0) {
   			g.setColor(0);
   			g.drawRoundRect(3, 7 + lineHeight + lineHeight, maxX - 7, 9, 2, 2);
   			g.setColor(0x0000DC);
   			// mode grows with the chars parsed, or holds the search position, so the bar fills as
   			// it nears textLength.
   			g.fillRect(5, 9 + lineHeight + lineHeight, (maxX - 10) * mode/textLength,  6);
   		   }
    }
    
	public void keyPressed(int keyCode) {
		keyRepeated (keyCode);
	}	
    
	// jump x lines at a time. Side efect caused by byte(saves memory): lineLength for line longer then 128 may be wrong!
     private void skipLines(int delta) { //SkipLines
		if (delta > 0) { // forward
			// Moves forward only while a next line exists, so the page never starts past the last
			// line.
			while (delta > 0 && lineLength(lineIndex + 1) != 0) { // skip lines
				pageStart += Math.abs(lineLength(lineIndex));
    			lineIndex++;
    			delta--;
			}
			// Lines still left mean the end of the text was reached. Bit 0 of
			// Settings.readingFlags then moves on to the next chapter.
			if (delta > 0 && (Settings.readingFlags & 0x1) != 0){
				// EOB reached. Auto switch to next chapter
				mode = -1;
				try {
					owner.Next();
				} finally {
					// only if still -1: the next chapter's worker may already have set mode 0
					if (mode < 0) mode = 1;
				}
			}
		} else { //backward
			while (lineIndex > 0 && delta < 0) {
				lineIndex--;
				// Math.abs because lines that end with a hyphen are stored negative.
				pageStart -= Math.abs(lineLength(lineIndex));
				delta++;
			}
		}
	}
	
    public void ShowBook(String s) {
    	bookName = s;
    	start();
    };
    
	synchronized void start() {
		pixelOffset = 0;
		text = null;
		textLength = 0;
	    
		lineIndex = pageStart = 0;
		mode = 1;
		lineLengths = new byte[initialCapacity];
		lineLengthsCapacity = initialCapacity;
		parsedLines = parsedChars = 0;
		autoScroll = 0;
		// bookName must be a decimal number. chapter is zero-based.
		chapter = (byte) (Byte.parseByte(bookName)-1);
		// Bits 0-1 of Settings.fontStyle choose the glyph image. The bitmap font turns 0 into size
		// 1 when no image loads.
		textRenderer.setSize((byte)(Settings.fontStyle & 3));
		// The line pitch is the glyph height plus the extra spacing in bits 16..19 of
		// Settings.margins.
		lineHeight = (byte) (textRenderer.getHeight() + ((Settings.margins >> 16) & 0xF));
		// Spacing is added once because the last line needs none. Height 320, spacing 2, margin 4
		// and font 14 give lineHeight 16 and (320 + 2 - 8) / 16 = 19 lines.
		linesPerPage = (height + ((Settings.margins >> 16) & 0xF) - (Settings.margins & 0xF)*2)/lineHeight;
		for (int i = bookmarks.length - 1; i >= 0; i--) bookmarks[i] = 0;
		try {
			background = ((Settings.readingFlags & 16) != 0) ? Image.createImage("/Images/Back.png"): null;
		} catch (Exception e) { };
		// The fields above are reset before the worker starts, since run and lineLength read them.
		worker = new Thread(this);
		worker.start();
	}
	
	synchronized void stop() {
		if (worker != null) {
			autoScroll = 0;
			// Clearing worker ends the loop in run, which compares the current thread against it.
			worker = null;
			try {  // save bookmarks and cached line sizes of the book
				// The saved line number keeps only 15 bits.
				bookmarks[0] = (char)(lineIndex & 0x7FFF);
				// The store is recreated so it holds only these records.
				try {RecordStore.deleteRecordStore(bookName);} catch (Exception e) {}
				RecordStore store = RecordStore.openRecordStore(bookName, true);
				byte[] bookmarksData = new byte[bookmarks.length * 2];
				for (int i = bookmarks.length - 1; i >= 0; i--) {
						// Each bookmark takes two bytes, low first, giving the 20-byte record that
						// run tells apart by size.
						bookmarksData[i * 2] = (byte)bookmarks[i];
						bookmarksData[i * 2 + 1] = (byte)(bookmarks[i] >> 8);
				}
				store.addRecord(bookmarksData, 0, bookmarksData.length);
				// mode is -1 only while skipLines switches chapter, and then only the bookmarks
				// are written.
				if (mode >= 0) {
					// Font style and hyphenation are saved with the counts so that run can reject
					// the cached sizes when either has changed. Each count takes three bytes, low
					// first.
					bookmarksData[0] = Settings.fontStyle;  // font size
					bookmarksData[1] = Settings.hyphenation;
					bookmarksData[2] = (byte)(parsedLines & 0xFF);
					bookmarksData[3] = (byte)((parsedLines >> 8) & 0xFF);
					bookmarksData[4] = (byte)((parsedLines >> 16) & 0xFF);
					bookmarksData[5] = (byte)(lineLengthsCapacity & 0xFF);
					bookmarksData[6] = (byte)((lineLengthsCapacity >> 8) & 0xFF);
					bookmarksData[7] = (byte)((lineLengthsCapacity >> 16) & 0xFF);
					bookmarksData[8] = (byte)(parsedChars & 0xFF);
					bookmarksData[9] = (byte)((parsedChars >> 8) & 0xFF);
					bookmarksData[10] = (byte)((parsedChars >> 16) & 0xFF);
					store.addRecord(bookmarksData, 0, 11);
					// lineLengths grows only in blocks of 128, so this record never has the 11 or
					// 20 bytes of the other two.
					store.addRecord(lineLengths, 0, lineLengths.length);
				}
				store.closeRecordStore();
			} catch (Exception e) {}
	    }
		
	try {
			// Same 15-byte layout the constructor reads: Settings.scrollDelay in two bytes, then single bytes, then
			// Settings.backgroundColor and Settings.textColor as three little-endian bytes each.
			int length = 15;
			try {RecordStore.deleteRecordStore("$");} catch (Exception e) {}
			RecordStore store = RecordStore.openRecordStore("$", true);
			byte data[] = new byte[length];
			data[0] = (byte)(Settings.scrollDelay & 0xFF);
			data[1] = (byte)((Settings.scrollDelay >> 8) & 0xFF);
			data[2] = Settings.lightFlags;
			data[3] = Settings.hyphenation;
			data[4] = Settings.vibration;
			data[5] = Settings.fontStyle; 
			data[6] = Settings.readingFlags;
			data[7] = (byte)Settings.deviceSetting;
			data[8] = chapter;
			data[9] = (byte)(Settings.backgroundColor & 0xFF);
			data[10] = (byte)((Settings.backgroundColor >> 8) & 0xFF);
			data[11] = (byte)((Settings.backgroundColor >> 16) & 0xFF);
			data[12] = (byte)(Settings.textColor & 0xFF);
			data[13] = (byte)((Settings.textColor >> 8) & 0xFF);
			data[14] = (byte)((Settings.textColor >> 16) & 0xFF);
			store.addRecord(data, 0, length);
			store.closeRecordStore();
		} catch (Exception e) {}
		// With mode 1, keyRepeated ignores keys until start has loaded a book again.
		mode = 1;
		text = null;
		textLength = 0;
		background = null;
		if (player != null) {
			player.close();
			player = null;
		}
	}

   	/**
   	 * 0 and 1 pick the first two tunes and any other value picks the third. The previous player is
   	 * closed first, so only one stays open.
   	 */
   	private void playSound (int times) {
	try {
		if (player != null) {
			player.close();
			player = null;
		}
		player = Manager.createPlayer(getClass().getResourceAsStream((times == 0 ? "/Audio/dark.imy": (times == 1 ? "/Audio/light.imy" : "/Audio/vibra.imy"))), "audio/imelody");
		player.prefetch();         
		player.start();
	}catch (Exception e) {}
	}

    public void run() {
    	try {
    	   Thread currentThread = Thread.currentThread();
    	   // Only the thread that start created while it is still the worker loads the book. Any
    	   // other thread skips both the loading and the loop below.
    	   if (currentThread == worker) {
    		   // Loading holds the lock, so start and stop wait until it ends.
    		   synchronized (this) {
    			   	repaint();
    			   	// load book
    				if (!loadText("/" + bookName)) {
    					text = ML.Text(9).toCharArray();
    					textLength = text.length;
    				}
    				// maybe we did cached line lengths in RMS?
    				try {  
    					RecordStore rs = RecordStore.openRecordStore(bookName, true);
    					RecordEnumeration re = rs.enumerateRecords(null,null,true);
    					while (re.hasNextElement()) {
							byte[] data = re.nextRecord();
							// Records are told apart by size: 11 bytes is the cache header and 20
							// the bookmarks. Anything else is the line sizes array, whose length
							// is a multiple of 128 and so never 11 or 20.
							switch(data.length) {
								case 11: {
									// Cached sizes are used only if font size and hyphenation
									// match, since both change how lines wrap.
									if (data[0] == Settings.fontStyle && data[1] == Settings.hyphenation) {
										parsedLines = (data[2] & 0xFF) + ((data[3] & 0xFF)<<8) + ((data[4] & 0xFF)<<16);
										lineLengthsCapacity  = (data[5] & 0xFF) + ((data[6] & 0xFF)<<8) + ((data[7] & 0xFF)<<16);
										parsedChars  = (data[8] & 0xFF) + ((data[9] & 0xFF)<<8) + ((data[10] & 0xFF)<<16);
										// mode 2 tells the code below that parsedLines already
										// covers the whole book.
										mode = 2;
									}
									break;
								}
							case 20: {
								for (int i = bookmarks.length - 1; i >= 0; i--) bookmarks[i] = (char)((data[i*2] & 0xFF) + ((data[i*2 + 1] & 0xFF)<<8));
				    			break;
				    			}
							default: {
									lineLengths = data;
							}
							}
    					}
    					rs.closeRecordStore();
    				} catch (Exception e) {}
    				// if we loading RMS, line sizes are cached and we don't need to parse the book
    				if (mode != 2) {
    					// This parses the whole book once so parsedLines is final. mode grows by
    					// the chars parsed and drives the progress bar.
    					for (int k = 0, parsedLength; (parsedLength = lineLength(k)) != 0; k++) {
    						mode += Math.abs(parsedLength);
    						// repaint each 100 lines
    						if (k % 100 == 0) repaint();
    					}
    				}
    				// Restores the last reading position saved by stop().
    				skipLines(bookmarks[0]);
    				mode = 0;
    				repaint();
    			}
    	   	}
    	    byte prevState = autoScroll;
    	   while (currentThread ==  worker) {
    		   // auto reading
    		   if (autoScroll > 0) {
    			   boolean doSmooth = (Settings.readingFlags & 0x4) != 0;
    			   synchronized(this) {
    				   // A change of autoScroll since the last pass means auto reading has just
    				   // started. Bit 0 of Settings.lightFlags plays the sound then, and bit 1
    				   // plays it on stop below.
    				   if (autoScroll != prevState) {
    					   prevState = autoScroll;
    					   if ((Settings.lightFlags & 0x1) > 0) playSound(1);
    				   }
					   // Waiting while holding the lock lets keyRepeated call notify to cut the
					   // wait short.
					   if (autoScroll != 0) {
						   waiting = true;
						   // In smooth mode each tick moves one pixel, so one screen takes about
						   // Settings.scrollDelay ms: Settings.scrollDelay 3000 and height 300 give 10 ms per tick. Math.max keeps
						   // the wait from being 0, which would wait until notified.
						   wait(doSmooth ? Math.max(1, Settings.scrollDelay/height): Settings.scrollDelay);
						   waiting = false;
					   }
    				   // Checked again because a key may have cleared autoScroll during the wait.
    				   if (autoScroll > 0) {
    					   // vibrate on each page turn, not in smooth mode
    					   if (Settings.vibration > 0 && !doSmooth) playSound(2);
    					   if (doSmooth) {
        		   				scrollTick++;
        		   			if (scrollTick % lineHeight == 0) { // one pixel per tick, a whole line scrolled by
        		   				skipLines(1);
        		   			}
        		   			// The buffer holds two screens. After (height / lineHeight) *
        		   			// lineHeight pixels (320 for height 330 and lineHeight 16) it is
        		   			// redrawn from the new page start.
        		   			if (scrollTick >= (height/lineHeight)*lineHeight) {
        		   				scrollTick = 0;
        		   				// With screen null, paint draws only into scrollBuffer and skips the
        		   				// scrollbar.
        		   				paint(null); // redraw the scroll buffer
        		   			}
        		   			repaint();
    					   } else {
    						   // The page turns through key 9. Because autoScroll is nonzero,
    						   // keyRepeated treats the key as a stop request and clears
    						   // autoScroll, so it is set back to 1.
    						   keyRepeated(Canvas.KEY_NUM9);
    						   autoScroll = 1;
    						}
    				   }
    			   }
    		   } else {
    			   // the light-on-keys sound plays once, when auto reading stops
    			   if (autoScroll != prevState && (Settings.lightFlags & 0x2) > 0) playSound(1);
    			   prevState = autoScroll;
    			   // Without auto reading the thread keeps looping with yield until worker is
    			   // cleared.
    			   Thread.yield();
    		   }
    	   }
    	}catch (Exception e){}
    }

	public void keyRepeated(int keyCode) {
		if (mode > 0) return; // ignore keys while the text is being loaded or searched
		// After * or #, the next digit or * is handled here.
		if (keyMode != 0 && (keyCode == Canvas.KEY_STAR || (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) ))
		{
			// A second * cancels the pending mode and stops auto reading.
			if (keyCode == Canvas.KEY_STAR) {
				playSound(0); //*
				autoScroll = 0;
				return;
			} else if (keyCode == Canvas.KEY_NUM0) {
				// Skipping one line first makes a repeated search start past the current first
				// line, so the same match is not found again.
				if (keyMode == 2 && owner.lastText.length() > 0) {
					skipLines(1);
					findText(owner.lastText);
				}
			} else if (keyMode == 1) bookmarks[keyCode - Canvas.KEY_NUM1 + 1] = (char)(lineIndex & 0x7FFF);
			else {
				lineIndex = pageStart = 0;
				skipLines(bookmarks[keyCode - Canvas.KEY_NUM1 + 1]);
			}
			// keyCode 0 hits the empty case below, so the digit is not handled again as a
			// navigation key.
			keyCode = 0;
		}
		keyMode = 0;
		try { 
		// Any key pressed during auto reading stops it at the end of this method, except keys that
		// clear doStop or return early.
		boolean doStop = (autoScroll != 0);
		switch (keyCode) {
			case -5: { // select, show book info
				autoScroll = 0;
				owner.InfoDialog(lineIndex, parsedLines, textLength, Settings.scrollDelay, linesPerPage);
				break;
			}
			case -7: {// ESC
				// The chapter list is shown before stop saves the position and clears the text.
				Display.getDisplay(owner).setCurrent (owner.ChapterList);
				stop();
				return;
			}
			case -6: {// left command
				// During auto reading this only wakes the worker. Otherwise it falls through and
				// turns a page.
				if (doStop) {
					if (waiting) {
						synchronized (this) { notify(); }
					}
					return;
				}
			}
			case -4: case Canvas.KEY_NUM9: { // 9
				skipLines(linesPerPage);
				break;
			}	
			case -3: case Canvas.KEY_NUM3: { // 3
				skipLines(-linesPerPage);
				break;
			}
			case -2: case Canvas.KEY_NUM8: { // 8 
				skipLines(1);
				break;
			}
			case -1: case Canvas.KEY_NUM2: { // 2 
				skipLines(-1);
				break;
			}
			case 0: { // key already handled in bookmark mode
				break;
			}
			case Canvas.KEY_STAR: { // *, next digit sets bookmark 1-9
				keyMode = 1;
				break;
			}
			case Canvas.KEY_POUND: { // #, next digit goes to bookmark 1-9, 0 repeats search
				keyMode = 2;
				break;
			}
			case Canvas.KEY_NUM0: { // 0 new search
				owner.searchDialog();
				break;
			}	
			case Canvas.KEY_NUM1: { // 1, reset horizontal shift or go to the start
				if (pixelOffset > 0) {
					pixelOffset = 0;
				} else { 
					if (lineIndex > 0)
						lineIndex = pageStart = 0;
				}
				break;
			}
			case Canvas.KEY_NUM4: // 4 
			case Canvas.KEY_NUM6: { // 6 
				char ch = text[pageStart];
				// While auto reading, or when the page starts with ordinary text, 4 and 6 change
				// the delay by 100 ms within 100..65000 (4 slower). Otherwise they shift unwrapped
				// lines and images by 20 pixels within 0..1000.
				if (doStop || !(ch == '\n' || ch == '|' || ch == 0x01)) Settings.scrollDelay = Math.max(100, Math.min(65000, Settings.scrollDelay + (keyCode == Canvas.KEY_NUM4 ? 100: -100)));
				else pixelOffset = Math.max(0, Math.min(1000, pixelOffset + (keyCode == Canvas.KEY_NUM4 ? -20: 20)));
				// Changing speed or shift must not end auto reading.
				doStop = false;
				break;
			}
			case Canvas.KEY_NUM5: { // 5  
				// 5 toggles auto reading. Starting turns a page at once and makes smooth scrolling
				// start from a fresh buffer; stopping wakes a waiting worker so it sees autoScroll 0.
				autoScroll = doStop ? (byte)0: (byte)1; 
				if (!doStop) {
					scrollTick = 0;
					scrollBuffer = null;
					skipLines(linesPerPage);
					repaint();
				} else if (waiting) {
					synchronized (this) { notify(); }
				}
				return;
			}
			case Canvas.KEY_NUM7: { // 7, go to the end
				// The count is exact, so no lines are left over and skipLines does not switch
				// chapter.
				skipLines(parsedLines - lineIndex - 1);
				break;
			}	
			default: {
				// Game actions reuse the digit handlers: up 2, left 3, right 9, down 8. Fire
				// leaves the reader like Back.
				switch (getGameAction(keyCode))
				{
				case Canvas.UP: {
					keyRepeated(Canvas.KEY_NUM2);
					return;
				}
				case Canvas.LEFT: {
					keyRepeated(Canvas.KEY_NUM3);
					return;
				}
				case Canvas.RIGHT: {
					keyRepeated(Canvas.KEY_NUM9);
					return;
				}
				case Canvas.DOWN: {
					keyRepeated(Canvas.KEY_NUM8);
					return;
				}
				case Canvas.FIRE: {
					keyRepeated(-7);
					return;
				}
				default: 
					return;
				}
			}
		}
		repaint();
		System.gc();
		if (doStop) {
			  autoScroll = 0;
			if (waiting) {
				synchronized (this) { notify(); }
			}
		}
	} catch (Exception e) {};
    }
    
    // pause auto reading
	protected void hideNotify() {
		// Auto reading is paused, not resumed, so it stays off when the canvas is shown again.
		autoScroll = 0;
	}
	
	protected void showNotify () {
			repaint();
	}

	// some functions for parsing and wrapping text are located here
    private byte charClass(char c) {
    	if (c == 10) return CLASS_NEWLINE;
    	// Vowels and soft signs are tested before the letter range Settings.firstLetter..Settings.lastLetter, so those letters
    	// never count as consonants.
    	if (VOWELS.indexOf(c) >= 0) return CLASS_VOWEL;
    	if (SOFT_SIGNS.indexOf(c) >= 0) return CLASS_SOFT;
    	if (PUNCTUATION.indexOf(c) >= 0) return CLASS_PUNCT;
    	if ((c >= Settings.firstLetter && c <= Settings.lastLetter) || // cyrillic
    		(c >= 65 && c <= 90) || // eng big
    		(c >= 97 && c <= 122)) // eng small
    		return CLASS_CONSONANT;
    	if (c == 0x01) return CLASS_IMAGE;
    	return CLASS_OTHER;
    }

    // returns size of line forLine (negative if it ends with a hyphen) or 0 past the end of text;
    // lines are parsed on demand and cached in lineLengths
    private int lineLength(int forLine) { 
        int lineStart,                  // start of the line being parsed
            parsePosition,              // number of chars taken into the line
            breakPosition,              // position of the last possible line break
            lineWidth,                  // width of the line that is being parsed
            maxWidth,                   // number of pixels available for writing line
            spaceWidth,                 // width of ' ' in the font
            charWidth;                  // width of the current char
        byte vowelsFound, consonantsFound; // vowels and consonants found since the last word break
        byte nextClass, clas;
        boolean hyphen;
        
        // Lines not yet cached are parsed in order from parsedChars until forLine exists or the
        // text ends.
        if (parsedLines > forLine) return lineLengths[forLine]; // return cached size
        while (parsedLines <= forLine && parsedChars < textLength) {
        	if (parsedLines >= lineLengthsCapacity) { // not enough space in lineLengths, expand lineLengths array
        		byte[] grown = new byte[lineLengthsCapacity + initialCapacity];
        		System.arraycopy (lineLengths, 0, grown, 0, lineLengthsCapacity);
        		lineLengthsCapacity += initialCapacity;
        		lineLengths = grown;
        	}
            lineLengths[parsedLines] = 0;
            lineStart = parsedChars; // mark text start 
            parsePosition = 0;        
            breakPosition = 0;
            vowelsFound = 0;
            consonantsFound = 0;     
            nextClass = CLASS_OTHER;        
            spaceWidth = textRenderer.charWidth(' '); 
            // lines starting with '|' are not wrapped
            maxWidth = maxX - ((Settings.margins >> 7) & 0x1E) + ((lineStart < textLength && text[lineStart] == '|') ? 999: -1);
            lineWidth = 1;
            
            // At most 126 chars are taken, 127 with a space taken in after the break, so even a
            // long '|' line fits its byte entry.
            while (lineWidth < maxWidth && lineStart + parsePosition < textLength && parsePosition < 126) { 
                char c = text[lineStart + parsePosition]; 
            	clas = (c == ' ')? CLASS_OTHER : charClass(c);
                if (clas == CLASS_NEWLINE) { // line ends here
                	parsePosition++;
                	breakPosition = parsePosition;
                	break;
                }
                if (clas == CLASS_IMAGE && parsePosition == 0) {
                	// an inline image takes 30 chars of text, its height is stored after the marker
                	parsePosition = 30;
                	breakPosition = parsePosition;
                	// The char after the marker is taken as the image height, and the first two
                	// line heights need no extra lines. Height 70 with lineHeight 16 leaves 38
                	// pixels, so 3 more lines: entries 27, 1 and 1, then the final 1, still add up
                	// to 30 chars.
                	int extraHeight = text[lineStart + 1] - lineHeight * 2;
                	if (extraHeight > 0) {
                		// spread the image chars over enough lines to fit the image height
                		int imageLines = Math.min(20, extraHeight / lineHeight + (extraHeight % lineHeight == 0 ? 0 : 1));
                		parsedChars += parsePosition - 1;
                		lineLengths[parsedLines] = (byte)(parsePosition - imageLines);
                		parsedLines++;
                		// Up to 20 entries are added below without the check at the top of the
                		// loop, so room must exist first. One block of 128 covers them.
                		if (parsedLines + imageLines >= lineLengthsCapacity) {
	        				byte[] grown = new byte[lineLengthsCapacity + initialCapacity];
	        				System.arraycopy (lineLengths, 0, grown, 0, lineLengthsCapacity);
	        				lineLengthsCapacity += initialCapacity;
	        				lineLengths = grown;
                		}
                		for (int l = 1; l < imageLines; l++) {
                			lineLengths[parsedLines] = 1;
                			parsedLines++;
                		}
                		breakPosition = 1;
                		parsePosition = 1;
                	}
                	break;
                }
                if (Settings.hyphenation > 0) { // hyphenation
    	            switch (clas) {
    	            	case CLASS_VOWEL: // count vowels sequently after word break 
    	            		vowelsFound++;
    	            		break;
    	            	// A break point goes before this consonant when a vowel came earlier in
    	            	// the word and the next char is a vowel. In "window" it lands before 'd',
    	            	// giving win-dow, and the counts restart for the new syllable.
    	            	case CLASS_CONSONANT: {
    	            		consonantsFound++; // count consonants found sequently after word break 
    	            		// if we going to break word, is it correct? look ahead
    	            		if (vowelsFound > 0 && lineStart + parsePosition + 1 < textLength
    	            				&& (consonantsFound > 1 && (nextClass = charClass(text[lineStart + parsePosition + 1])) == CLASS_VOWEL
    	            				|| consonantsFound > 3 && nextClass < CLASS_PUNCT)) {
    	            			consonantsFound = 1; vowelsFound = 0;
    	            			breakPosition = parsePosition;
    	            		}
    	            		break;
    	            	}
    	            	// Soft signs count toward the consonants but never set a break point
    	            	// themselves.
    	            	case CLASS_SOFT: {
    	            		consonantsFound++;
    	            		break;
    	            	}
    	            	case CLASS_OTHER: { // breaking word by non-word char
    	            		breakPosition = parsePosition;
    	            		vowelsFound = consonantsFound = 0;
    	            		break;
    	            	}
    	            	default:
    	            		break;
    	            }
                }
                
                charWidth = (c == ' ') ? spaceWidth : textRenderer.charWidth(c); 
                
                // A char that doesn't fit ends the line. With no break point yet, the line is cut
                // right here.
                if (lineWidth + charWidth > maxWidth) {
                	if (breakPosition == 0) breakPosition = parsePosition;
                   	break;
                }
                parsePosition++;
                // A space or other non-word char that fits allows a break just after it.
                if (clas == CLASS_OTHER) {
                    breakPosition = parsePosition; 
                	vowelsFound = consonantsFound = 0;
                }
                lineWidth += charWidth;
            }
            // With no break point and more text to come, the line is cut at the width limit,
            // mid-word; at the end of the text the rest is the line.
            if (breakPosition == 0 && textLength > lineStart + parsePosition + 1 || lineStart + parsePosition >= textLength) breakPosition = parsePosition;
            
            hyphen = false;
            if (textLength > lineStart + breakPosition + 1) {
            	char c = text[lineStart + breakPosition];
            	clas = charClass(text[lineStart + breakPosition - 1]);
                // A space at the break stays on this line so the next line doesn't start with it.
                // A break between two letters is drawn with a hyphen and stored as a negative
                // length.
                if (c == ' ' && clas != CLASS_NEWLINE) breakPosition++; // space at the break goes to this line
                else hyphen = clas <= CLASS_SOFT && charClass(c) <= CLASS_SOFT; // word is broken inside
            } 
            parsedChars += breakPosition;
            lineLengths[parsedLines] = (byte)(hyphen ? -breakPosition : breakPosition);
            parsedLines++;
        }
        return (parsedLines > forLine)? lineLengths[forLine]: 0; 
    }

    private char toUpperRu(char c) {
    	// Lowercase 'а'..'я' sit 32 code points above their capitals. 'ё' lies outside that range
    	// and is mapped separately.
    	if (c >= 'а' && c <= 'я') return (char)(c - 32);
    	if (c == 'ё') return 'Ё';
    	return Character.toUpperCase(c);
    }
    
    // Search text from the current page for the pattern, ignoring case;
    // "%n" goes to n percent of the text, "#n" to line n
    public void findText(String pattern) {
    	// pattern must hold at least one char.
    	if (pattern.charAt(0) == '%' || pattern.charAt(0) == '#') {
	    		try {
	    			// A number that doesn't parse falls through to a plain text search for the
	    			// whole pattern, '%' or '#' included.
	    			int v = Integer.valueOf(pattern.substring(1)).intValue();
	    			// The percentage is clamped to 0..100 and scaled by the line count, so "%50"
	    			// with 1001 lines goes to line 500.
	    			if (pattern.charAt(0) == '%') v = ((parsedLines - 1)*(v < 0?0:(v>100?100:v)))/100;
	    			// Both forms count lines from the top of the text.
	    			lineIndex = pageStart = 0;
	    			skipLines(v);
	    			return;
	    		} catch(Exception e){};
    	}
    	
    	int idx, k, patternSize = pattern.length();
    	boolean match;
    	String upperPattern = "";
    	// The pattern is uppercased once. Each text char is uppercased as it is compared.
    	for(idx = 0; idx < patternSize; idx++) upperPattern += toUpperRu(pattern.charAt(idx));

    	// While mode is above 0, keyRepeated ignores keys and paint shows the progress screen.
    	mode = 1;
    	match = false;
    	mode = pageStart; // mode holds the search position, shown as progress
    	// The search starts at the first char of the current page and stops where the pattern
    	// would run past the end of the text.
    	while (mode <= textLength - patternSize) {
    		match = true;
    		for (k=0; k<patternSize; k++) {
    			if (toUpperRu(text[mode + k]) != upperPattern.charAt(k)) {
    				match = false;
    				break;
    			}
    		}
    		if (match) break;
    		mode++;
    	}
    	
    	if (match) {
    		int lineEnd = pageStart, line = lineIndex;
    		// Walks lines from the current page, adding their lengths until the running end passes
    		// the match.
    		while ((k = lineLength(line)) != 0) {
    			lineEnd += Math.abs(k);
    			if (lineEnd > mode) {
    				skipLines(line - lineIndex); // we found the line containing the match, go there
    				break;
    			}
    			line++;
    		}
    	}else{
    		 Display.getDisplay(owner).setCurrent(new Alert(null, ML.Text(11), null, AlertType.INFO));
    	}
       	// mode goes back to 0 whether a match was found or not, which lets keys through again.
       	mode = 0;
    	repaint();    	
    }
    
}
