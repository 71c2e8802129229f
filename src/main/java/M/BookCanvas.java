/*
 * Shows a packed text resource as a paged, scrollable book on a Canvas. start() launches a worker
 * thread that decodes the resource into chars and restores bookmarks and any cached line layout
 * from a record store named after the book. It then measures the text for a progress bar, jumps to
 * the saved line and sets mode to 0 so that paint draws pages. Line breaking is lazy: lineLength
 * fills the growing lineLengths array on demand, and paint, move, findText and keyRepeated all
 * read lines through it. stop() writes bookmarks and layout back and saves global settings to the
 * "$" store that the constructor reads; auto-scroll is driven by the worker waiting on this
 * object.
 */
package M;

import com.motorola.multimedia.Lighting;
import com.motorola.multimedia.Vibrator;

import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class BookCanvas extends Canvas implements Runnable {
	private final  ML              main;	
	private final   BitmapFont      font;
	private volatile Thread      worker=null;
	/**
	 * pageStart is the char offset of the first shown line and lineIndex is its index in
	 * lineLengths; move keeps the two in step.
	 */
	private int width, height, linesPerPage, pageStart, lineIndex;
	private final short bufferSize=128;
	/**
	 * Each lineLengths entry is one line's char count, negated when a hyphen is drawn after it;
	 * capacity grows in steps of 128. charsLaidOut counts the chars already assigned to lines.
	 */
	private byte[] lineLengths=new byte[bufferSize]; private int lineLengthsCapacity=bufferSize, lineCount=0, charsLaidOut=0;
	private byte lineHeight;
	private boolean waiting=false;
	/**
	 * bookmarks[0] holds the reading position saved by stop(); slots 1..9 are user bookmarks.
	 * keyMode is 1 after star and 2 after pound, and it applies to the next key only.
	 */
	private char[] bookmarks=new char[10]; private byte keyMode=0;
	/**
	 * While loading, mode also accumulates the measured char count for the progress bar, and 2
	 * marks a cached layout; findText uses it as a scan position.
	 */
	private int mode=1, hShift=0;  // 0 = display screen; >0 = getting text length; -1 = auto next
	private String bookName;
	private Image readerImage=null, inlineImage=null, backImage=null; private String inlineImageName="";
	public byte chapter=0, autoScroll;
	private char[] chars=null; private int charCount;
	
	
	BookCanvas(ML midlet) {
		main = midlet;
		// The casts limit scrollDelay to 0..65535 and deviceSetting to a signed byte, the ranges
		// that the "$" record can store.
		Settings.scrollDelay = (char) Settings.scrollDelay;
		Settings.deviceSetting = (short)(byte)Settings.deviceSetting;
		Settings.backgroundColor &= 0xFFFFFF;
		Settings.textColor &= 0xFFFFFF;
		width =getWidth()-1;
		height=getHeight()+Settings.deviceSetting;
		font=new BitmapFont(midlet, 0, 0, width+1, height);
		try {
			RecordStore store=RecordStore.openRecordStore("$", true);
			// Only a 15-byte record, the layout stop() writes, is read; any other length keeps the
			// current Settings. Multi-byte fields are little-endian.
			byte record[]; if (store.getNumRecords()>0 && ((record=store.getRecord(1)).length==15)) {
				Settings.scrollDelay = (char)((record[0] &255) + ((record[1] &255)<<8));
				Settings.lightFlags = record[2];
				Settings.hyphenation = record[3];
				Settings.vibration = record[4];
				Settings.fontStyle = record[5];
				Settings.readingFlags = record[6];
				Settings.deviceSetting = record[7];
				chapter= record[8];
				Settings.backgroundColor = (record[9] &255) + ((record[10]&255)<<8) + ((record[11]&255)<<16);
				Settings.textColor = (record[12]&255) + ((record[13]&255)<<8) + ((record[14]&255)<<16);
			}
			store.closeRecordStore();
		} catch (Exception e) {}
		try { readerImage=Image.createImage("/Images/Reader.png"); } catch (Exception e) {}
	}
	/**
	 * Returns at most the first 50 decoded chars, stopping at the first code of 10 or less, using
	 * the same header and decoding as loadText.
	 */
	public String ReadTitle(String name) throws Exception {
		InputStream is=getClass().getResourceAsStream(name);
		StringBuffer sb=new StringBuffer();
		// Three-byte little-endian length, e.g. bytes 0x10, 0x27, 0x00 give 10000.
		int length=is.read()+((is.read()&255)<<8)+((is.read()&255)<<16); // text length
		int key = (Settings.readingFlags & 8) != 0 ? 0x92492492 : 0; // encryption key
		int ch=    is.read();
		for (int c=0;c<50&&c<length;c++) {
		// XORs each byte with the key's low byte, then rotates the 32-bit key right by 3 before
		// the next byte.
		if (key!=0) {ch^=key & 255; key= key<<29 | key>>>3;} // decode
			// Codes of 192 and above map to letters counted from Settings.firstLetter, and
			// 160..191 and 145..151 index the symbols table; other codes are kept as they are.
			if (ch>=192) ch=(char)(ch-192+Settings.firstLetter);
			else if (ch>=160) ch=symbols.charAt(ch-160);
			else if (ch>=145&&ch<=151) ch=symbols.charAt(ch-145+32);
			if (ch<=10) break;
			sb.append((char)ch);
			ch=is.read();
		}
		is.close();
		return sb.toString();
	}
	/**
	 * Returns false only when the checksum trailer doesn't match. On any exception, chars holds
	 * the message plus two newlines so that it is displayed as the text, and the result stays
	 * true.
	 */
	private boolean loadText(String book) {
		boolean ok=true;
		chars=null; charCount=0;
		try {
			int  checksum=0, base,i,length,key,ch;
			InputStream is=getClass().getResourceAsStream(book);
			chars=new char[length=is.read()+((is.read()&255)<<8)+((is.read()&255)<<16)]; // text length
			key= (Settings.readingFlags & 8) != 0 ? 0x92492492 : 0; // encryption key
			i=0; ch=is.read();
			while (i< length) {
				if (key!=0) {ch^=key&255; key= key<<29 | key>>>3;} // decode
				// The checksum adds each byte after XOR but before mapping to a char.
				checksum+=ch;
				// After a marker byte 1, the next two bytes are stored and summed as read, without
				// XOR or a key step; they are the image height and width slots.
				if (ch>=192) ch=(char)(ch-192+Settings.firstLetter);
					else if (ch>=160) ch=symbols.charAt(ch-160);
					else if (ch>=145&&ch<=151) ch=symbols.charAt(ch-145+32);
					else if (ch==1)
						{chars[i++]=(char)ch; ch=is.read(); checksum+=ch; chars[i++]=(char)ch; ch=is.read(); checksum+=ch;}
				chars[i++]=(char)ch;
				ch=is.read();
			}
			// checksum trailer, stored as base-58 digits starting at 'A':
			for (checksum=(checksum^length^0xDAC6C4A6)&0x7FFFFFFF,base=58; checksum>0; checksum/=base) {
				// Digits are compared least significant first, e.g. a checksum of 59 expects 'B'
				// (59%58=1) and then 'B' (59/58=1).
				if ((char)ch != (char)(checksum%base+65)) {ok=false; break;}
				ch=(char)is.read();
			}
			is.close();
		} catch (Throwable ex) {chars=(ex.getMessage()+"\n\n").toCharArray();}
		// charCount follows chars whether it holds the book, the error text or nothing.
		charCount=chars.length;
		return ok;
	}
	/**
	 * Returns true for an image line, so the caller draws no text. After loading, it writes the
	 * image's real height and width into the slots, which drives later skipping and layout. It
	 * returns false when the image can't be loaded, so the line is drawn as text.
	 */
	private boolean drawInlineImage(Graphics g, String line, int pos, int y) {
		// An image line holds the marker, height at pos+1, width at pos+2, and a 7-char resource name
		// from pos+3.
		if (line.length()>9 && chars[pos]==1) {
			// While both slots still read 1 the size is unknown, so the line is not skipped even
			// if it starts above the top.
			if (                  (chars[pos+1]!=1 || chars[pos+2]!=1) &&
            y+chars[pos+1]<=0) return true;
			String name=new String(chars, pos+3, 7);
			if (inlineImageName!=name) {
				try {
					inlineImage=Image.createImage("/"+name);
					inlineImageName=name;
				} catch (Exception e) {inlineImage=null; inlineImageName=""; return false;}
				chars[pos+1]=(char)inlineImage.getHeight(); chars[pos+2]=(char)inlineImage.getWidth();
			}
			// Centres by (width-imageWidth)>>1, clamped at 0, then applies hShift; e.g. width 175
			// and image width 100 give x 37.
			if (y+chars[pos+1]>0) g.drawImage(inlineImage, Math.max(0,width-chars[pos+2]>>1)-hShift, y, Graphics.LEFT|Graphics.TOP);
			return true;
		}
		return false;
	}
	public void paint(Graphics g) {
		int pos, i, y, xLeft, w, h;
		// The background is either backImage tiled across the screen or a flat fill.
		g.setColor(Settings.backgroundColor);
		if (backImage!=null) {
			w=backImage.getWidth(); h=backImage.getHeight();
			for (y=0;y<height;y+=h)
			for (pos=0;pos<width+1; pos+=w) g.drawImage(backImage, pos, y, Graphics.LEFT|Graphics.TOP);
		} else g.fillRect(0,0, width+1,height);
		g.setColor(Settings.textColor);
		if (mode==0) {
			pos=pageStart; i=0;
			// Top margin from bits 0-3 of Settings.margins, or the page is centred vertically if that is lower.
			y=Math.max(Settings.margins&15,height+(Settings.margins>>16&15)-linesPerPage*lineHeight>>1);
			// The left margin comes from bits 8-11 of Settings.margins.
			xLeft=Settings.margins>>8&15;
			// if previous line is image - check and draw:
			int prevPos=pos;
			// Checks up to 20 lines above the page, so an image whose line starts above the top
			// but reaches into the page is drawn at a negative y.
			for (int k=-1; k>=-20 && lineIndex+k>=0; k--) {
				h=Math.abs(lineLength(lineIndex+k));
				prevPos-=h;
				if (drawInlineImage(g, new String(chars,prevPos,h), prevPos, y+lineHeight*k)) break;
			}
			// display lines:
		for (;y+lineHeight<=height;y+=lineHeight) {i++;
				h=lineLength(lineIndex+i-1);
				// A length of 0 means the text has ended; i is undone so the scrollbar counts only
				// drawn lines.
				if (h==0) {i--; break;}
				boolean hyphen= h<0;
				if (hyphen) h=-h;
				// A trailing newline is not drawn.
				String line=new String(chars,pos, h-(chars[pos+h-1]=='\n'?1:0));
				if (drawInlineImage(g, line, pos, y)) line="";
				// Only lines starting with '|' shift by hShift.
				w=xLeft-(chars[pos]=='|'?hShift:0);
				font.drawString(g, line, w, y);
				if (hyphen) font.drawString(g, "-", w+font.stringWidth(line), y);
				pos+=h;
		}
			g.setColor(0x9999CC);
			g.fillRect(width-1,0, 2, height);
			// Scrollbar thumb scaled over lineCount-1; e.g. height 200, lineCount 101, lineIndex
			// 50 and 10 lines shown give a top of 194*50/100+1=98 and a bottom of
			// 194*60/100+2=118.
			h=(height-6)*lineIndex    /Math.max(1,lineCount-1)+1;
			w=(height-6)*(lineIndex+i)/Math.max(1,lineCount-1)+2;
			g.setColor(0xFFFFFF); g.fillRect(width-1, h, 2, w-h+3);
			g.setColor(0x0000CC); g.fillRect(width-1, h+1, 2, w-h+1);
	} else {
			if (readerImage!=null) g.drawImage(readerImage, 1, 8+(lineHeight-10)/2, Graphics.LEFT|Graphics.VCENTER);
		font.drawString(g, "BookReader",           18, 5);
		font.drawString(g, ML.Text(8),             2, 5        +  lineHeight);
			if (chars!=null && charCount>0) {
			g.setColor(0);
			g.drawRoundRect(3, 7+lineHeight*2, width-7, 9, 2, 2);
			// The progress bar fills by mode/charCount while run measures lines.
			g.setColor(0x0000DC); g.fillRect(5, 9+lineHeight*2, (width-10)*mode/(charCount), 6);
			}
		}
	}
	
	public void keyPressed(int key) {keyRepeated(key);}
	/**
	 * Moves n lines and stops at either end. Past the last line, if bit 0 of Settings.readingFlags is set,
	 * main.Next() runs with mode -1, and mode is restored to 1 if still -1 (the next chapter's
	 * worker may already have set 0).
	 */
	private void move(int n) {
		if (n>0) {
			// Stops before a line of length 0, so lineIndex never passes the last line.
			while (n>0 && lineLength(lineIndex+1)!=0) {
				// pageStart advances by the length of the line being left.
				pageStart+=Math.abs(lineLength(lineIndex)); lineIndex++; n--;
			}
			if (n>0&(Settings.readingFlags&1)!=0) try {
				mode=-1; main.Next();
			} finally {
				if (mode<0) mode=1;
			}
		} else {
			while (lineIndex>0&&n<0) {
				lineIndex--;
				// Moving back subtracts the length of the line being re-entered.
				pageStart-=Math.abs(lineLength(lineIndex));
				n++;
			}
		}
	}
	public void ShowBook(String book) {bookName=book; start();}
	/**
	 * Resets all per-book state. bookName must parse as a byte, because chapter is derived from
	 * it. Line spacing comes from bits 16-19 of Settings.margins.
	 */
	synchronized void start() {
		hShift=0; chars=null; charCount=0; pageStart=0;
		lineIndex=0;   lineLengths=new byte[bufferSize];
		lineLengthsCapacity=bufferSize;
		lineCount=0; charsLaidOut=0;
		mode=1;  autoScroll=0;
		chapter=(byte)(Byte.parseByte(bookName)-1);
		font.setSize((byte)(Settings.fontStyle&3));
		lineHeight=(byte)(font.getHeight()+(Settings.margins>>16&15));
		// E.g. height 220, spacing 2, top margin 3 and font height 14 give lineHeight 16 and
		// linesPerPage (220+2-6)/16=13.
		linesPerPage=(height+(Settings.margins>>16&15)-(Settings.margins&15)*2)/lineHeight;
		for (int i=bookmarks.length-1; i>=0; i--) bookmarks[i]=0;
		try {backImage=(Settings.readingFlags&16)!=0?Image.createImage("/Images/Back.png"):null;} catch (Exception e) {}
		// worker identifies the live thread; stop() clears it, which ends the loops in run.
		worker = new Thread(this);
		worker.start();
	}
	/**
	 * The book store gets a 20-byte bookmark record, an 11-byte layout header and the lineLengths
	 * array. run tells them apart by length; lineLengths is a multiple of 128 bytes, so it can't
	 * be taken for either of the others.
	 */
	synchronized void stop() {
		if (worker!=null) {
			autoScroll=0;
			worker=null;
			try {
				// The position is masked to 15 bits so it fits a char slot.
				bookmarks[0]=(char)(lineIndex&0x7FFF);
				RecordStore store;
				try {RecordStore.deleteRecordStore(bookName);} catch (Exception e) {}
				store=RecordStore.openRecordStore(bookName, true);
				char c;
				int  j;
				byte record[]=new byte[20];
				for (j=bookmarks.length-1; j>=0; j--) {c=bookmarks[j]; record[j*2]=(byte)c;record[j*2+1]=(byte)(c>>8);}
				store.addRecord(record, 0, record.length);
				// Layout is saved only when mode is not negative.
				if (mode>=0) {
					record[0]=Settings.fontStyle;
					record[1]=Settings.hyphenation;
					record[2]=(byte)(lineCount     & 255);
					record[3]=(byte)(lineCount>>8  & 255);
					record[4]=(byte)(lineCount>>16 & 255);
					record[5]=(byte)(lineLengthsCapacity    & 255);
					record[6]=(byte)(lineLengthsCapacity>>8 & 255);
					record[7]=(byte)(lineLengthsCapacity>>16& 255);
					record[8]=(byte)(charsLaidOut     & 255);
					record[9]=(byte)(charsLaidOut>>8  & 255);
					record[10]=(byte)(charsLaidOut>>16 & 255);
					store.addRecord(record, 0, 11);
					store.addRecord(lineLengths, 0, lineLengths.length);
				}
				store.closeRecordStore();
			} catch (Exception e) {}
		}
		// Global settings are saved even without an open book, in the byte order the constructor
		// reads.
		try {
			RecordStore.deleteRecordStore("$");
			RecordStore store=RecordStore.openRecordStore("$", true);
			byte record[]=new byte[15];
			record[0]=(byte) (Settings.scrollDelay&255);
			record[1]=(byte)((Settings.scrollDelay>>8)&255);
			record[2]=Settings.lightFlags;
			record[3]=Settings.hyphenation;
			record[4]=Settings.vibration;
			record[5]=Settings.fontStyle;
			record[6]=Settings.readingFlags;
			record[7]=(byte)Settings.deviceSetting;
			record[8]=chapter;
			record[9]=(byte)(Settings.backgroundColor&255);
			record[10]=(byte)((Settings.backgroundColor>>8)&255);
			record[11]=(byte)((Settings.backgroundColor>>16)&255);
			record[12]=(byte)(Settings.textColor&255);
			record[13]=(byte)((Settings.textColor>>8)&255);
			record[14]=(byte)((Settings.textColor>>16)&255);
			store.addRecord(record, 0, record.length);
			store.closeRecordStore();
		} catch (Exception e) {}
		mode=1; chars=null; charCount=0;
		backImage=null;
		System.gc();
	}
	public void run() {
		Thread me=Thread.currentThread();
		try {
			if (me==worker) synchronized (this) {
				repaint();
				// On a checksum mismatch the text becomes ML.Text(9).
				if (!loadText("/"+bookName)) {chars=ML.Text(9).toCharArray(); charCount=chars.length;}
				try {
					RecordStore store=RecordStore.openRecordStore(bookName, false);
					RecordEnumeration records=store.enumerateRecords(null, null, true);
					byte[] record;
					while (records.hasNextElement()) {
						record=records.nextRecord();
						switch (record.length) {
							case 20:
			for (int j=bookmarks.length-1; j>=0; j--) bookmarks[j]=(char)((record[j*2] &255)+((record[j*2+1] &255)<<8));
								break;
							case 11:
								// A cached layout is used only if Settings.fontStyle and Settings.hyphenation match, since both
								// change where lines break.
								if (record[0]!=Settings.fontStyle||record[1]!=Settings.hyphenation) break;
								lineCount        = (record[2] &255)+((record[3] &255)<<8) +((record[4] &255)<<16);
								lineLengthsCapacity = (record[5] &255)+((record[6] &255)<<8) +((record[7] &255)<<16);
								charsLaidOut    = (record[8] &255)+((record[9] &255)<<8) +((record[10]&255)<<16);
								// mode 2 skips the full measuring pass below.
								mode=2;
								break;
							default:
								// Any other record length is the stored line-length table.
								lineLengths=record;
					}
					}
					store.closeRecordStore();
				} catch (Exception e) {}
				// Without a cache, every line is laid out now, and mode sums the chars for the
				// progress bar, with a repaint every 100 lines.
				if (mode!=2) for (int i=0; ;i++) {
					int n=lineLength(i);
					if (n==0) break;
					mode+=Math.abs(n);
					if (i%100==0) repaint();
				}
				// Returns to the line saved in bookmarks[0].
				move(bookmarks[0]);
				mode=0;
				repaint();
			}
			while (me==worker) {
				// Polls with yield while auto-scroll is off.
				if (autoScroll<=0||Settings.scrollDelay<=0) {Thread.yield(); continue;}
				synchronized (this) {
					if ((Settings.lightFlags&1)>0) Lighting.backlightOn();
					// Waits Settings.scrollDelay ms; keyRepeated calls notify to wake it early.
					waiting=true; wait(Settings.scrollDelay); waiting=false;
					// Re-checks worker, because stop() may have run during the wait.
					if (autoScroll>0&&worker==me) {
						if (Settings.vibration>0) try {Vibrator.vibrateFor(75);} catch (Exception e) {}
						keyRepeated(Canvas.KEY_NUM9);
						// keyRepeated cleared autoScroll because scrolling was true, so set it again to
						// keep scrolling.
						autoScroll=1;
					}
				}
			}
		} catch (Exception e) {}
	}
	public void keyRepeated(int key) {
		// Keys are ignored while loading or searching (mode above 0).
		if (mode>0) return;
		// With keyMode set: star turns the backlight off and stops scrolling; after star, digits
		// 1-9 store a bookmark; after pound they jump to one, and 0 repeats the last search from
		// the next line. key then becomes 0, so the switch does nothing more.
		if (keyMode!=0&&(key==KEY_STAR||(key>=KEY_NUM0&&key<=KEY_NUM9))) {
			if (key==KEY_STAR) {Lighting.backlightOff(); autoScroll=0; return;}
			if (key==KEY_NUM0) {
				if (keyMode==2&&main.lastText.length()>0) {move(1); findText(main.lastText);}
			} else {
				// KEY_NUM1..KEY_NUM9 map to slots 1..9.
				if (keyMode == 1) bookmarks[key-KEY_NUM1+1]=(char)(lineIndex&0x7FFF);
				else {lineIndex=0; pageStart=0; move(bookmarks[key-KEY_NUM1+1]);}
			}
			key=0;
		}
		keyMode=0;
		try {
			// Captured before handling, so the common tail below ends auto-scroll after most keys.
			boolean scrolling=autoScroll!=0;
			switch (key) {
				case 0:          break;
				// Key 1 first clears the horizontal shift, and only then goes to the top.
				case KEY_NUM1:   if (hShift>0) {hShift=0; break;}
				                 if (lineIndex>0) {lineIndex=0; pageStart=0;} break;
				case KEY_NUM3:
				case -12:       move(-linesPerPage);   break;
				// Jumps to the last laid-out line.
				case KEY_NUM7:  move(lineCount-lineIndex-1); break;
				// Starting auto-scroll also turns a page at once, and stopping wakes the waiting
				// worker; the early return skips the tail that would clear autoScroll.
				case KEY_NUM5:  autoScroll= scrolling?(byte)0 : (byte)1;
								if (!scrolling) {move(linesPerPage); repaint();} else if (waiting) synchronized (this) {notify();}
				                return;
				// During auto-scroll this wakes the worker to turn a page at once; otherwise it
				// falls through to a page forward.
				case -21:       if (scrolling) {if (waiting) synchronized (this) {notify();} return;}
				case KEY_NUM9:
				case -13:       move( linesPerPage); break;
				case KEY_NUM2:
				case -10:       move(-1);            break;
				case KEY_NUM8:
				case -11:       move( 1);            break;
				case KEY_NUM4:
				case KEY_NUM6:
					char c=chars[pageStart];
					// Change Settings.scrollDelay by 100 within 100..65000, or hShift by 20 within 0..1000 on a
					// '|', newline or image line. Clearing scrolling keeps auto-scroll running.
					if (scrolling||(c!='\n'&&c!='|'&&c!=1)) Settings.scrollDelay=Math.max(100, Math.min(65000, Settings.scrollDelay+(key==KEY_NUM4? 100:-100))); else
					hShift=Math.max(0, Math.min(1000, hShift+(key==KEY_NUM4?-20:20)));
					scrolling=false;
					break;
				case KEY_STAR:   keyMode=1; break;
				case KEY_POUND:  keyMode=2; break;
				case KEY_NUM0:   main.searchDialog(); break;
				case -22:
				case -14:        autoScroll=0;
				                 main.InfoDialog(lineIndex, lineCount, charCount, Settings.scrollDelay, linesPerPage);
				                 break;
				// Saves state and shows main.ChapterList; returning skips the repaint.
				case -20:        stop();
				                 Display.getDisplay(main).setCurrent(main.ChapterList);
				                 return;
				default:
					// Other keys map through game actions to the digit handling; the recursive
					// call does the tail, so this one returns.
					switch (getGameAction(key)) {
						case Canvas.UP:    keyRepeated(KEY_NUM2); break;
						case Canvas.LEFT:  keyRepeated(KEY_NUM3); break;
						case Canvas.RIGHT: keyRepeated(KEY_NUM9); break;
						case Canvas.DOWN:  keyRepeated(KEY_NUM8); break;
						case Canvas.FIRE:  keyRepeated(-20);      break;
					}
					return;
			}
			repaint();
			if ((Settings.lightFlags&2)>0) Lighting.backlightOn();
			// Ends auto-scroll and wakes the worker so that it sees autoScroll 0.
			if (scrolling) {
				autoScroll=0;
				if (waiting) synchronized (this) {notify();}
			}
		} catch (Exception e) {}
	}
	protected void hideNotify() {autoScroll=0;}
	
	/**
	 * The order matters: hyphenation tests class values of softSignClass and below as letters, and
	 * values below punctuationClass.
	 */
	private final byte vowelClass=0, consonantClass=1, softSignClass=2, punctuationClass=3, newlineClass=4, otherClass=5, markerClass=6;
	private final String punctuation=",.-!?:;\"''", vowels="\u0435\u0430\u043e\u0438\u044f\u044e\u044d\u0451\u044beyuioaj\u0443\u0415\u0410\u041e\u0418\u042f\u042e\u042d\u0401\u042bEYUIOAJ\u0423", softSigns="\u044c\u044a\u0439\u042c\u042a\u0419";
	private final String symbols="\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457`'\u00ab\u00bb\u00b7--";

	/**
	 * Newline is checked first and the marker 1 last; callers class a space as otherClass before
	 * calling.
	 */
	private byte charClass(char c) {
		if (c=='\n') return newlineClass;
		if (vowels.   indexOf(c)>=0) return vowelClass;
		if (softSigns.indexOf(c)>=0) return softSignClass;
		if (punctuation.indexOf(c)>=0) return punctuationClass;
		if (c>=Settings.firstLetter&&c<=Settings.lastLetter||c>='A'&&c<='Z'||(c>='a'&&c<='z')) return consonantClass;
		if (c==1) return markerClass;
		return otherClass;
	}
	/**
	 * Returns a cached entry, or lays out lines until entry n exists or the text ends; past the
	 * end it returns 0.
	 */
	private int lineLength(int n) {
		if (lineCount>n) return lineLengths[n];
		while (lineCount<=n&&charsLaidOut<charCount) {
			if (lineCount>=lineLengthsCapacity) {
				byte[] newLineLengths = new byte[lineLengthsCapacity + bufferSize];
				System.arraycopy(lineLengths,0, newLineLengths,0, lineLengthsCapacity);
				lineLengthsCapacity+=bufferSize; lineLengths=newLineLengths;
			}
			lineLengths[lineCount]=0;
			// (margins>>7)&30 is twice the left margin, e.g. a margin of 3 takes 6 pixels off for
			// both sides.
			int length=0,start=charsLaidOut,y,lineWidth, textLength=charCount, breakPos=0, spaceWidth=font.charWidth(' '), maxWidth=width-(Settings.margins>>7&30);
			boolean hyphen;
			char c;
			// vowelCount/consonantCount count vowels/consonants since the last possible break point
			byte   cls, vowelCount=0, consonantCount=0, next=otherClass;
			// A line starting with '|' gets 999 extra pixels, so only the 126-char limit or a
			// newline ends it; it is read by shifting with hShift.
			if (start<textLength&&chars[start]=='|') maxWidth+=999; else maxWidth--;
                // At most 126 chars, 127 with a space taken in after the break, fit a byte entry.
                lineWidth=1; while (lineWidth<maxWidth&&start+length<textLength&&length<126) {
				c=chars[start+length]; cls=c==' '? otherClass:charClass(c);
				if (cls==newlineClass) {
					length++; breakPos=length; break;}
				// frame for image:
				if (cls==markerClass&&length==0) {length=30; breakPos=length; y=chars[start+1]-lineHeight*2; if (y>0) {
					y=Math.min(20, y/lineHeight+(y%lineHeight==0?0:1));
					charsLaidOut+=length-1; lineLengths[lineCount]=(byte)(length-y); lineCount++; length=1; breakPos=length;
					if (lineCount+y>=lineLengthsCapacity) {
						byte[] newLineLengths = new byte[lineLengthsCapacity + bufferSize]; 
						System.arraycopy(lineLengths,0, newLineLengths,0, lineLengthsCapacity); 
						lineLengthsCapacity+=bufferSize; lineLengths=newLineLengths;
					}
					while (length<y) {lineLengths[lineCount]=1; length++; lineCount++;} length=1;
				}
					break;
				}
				// syllable-based hyphenation points:
				if (Settings.hyphenation>0) {
					switch (cls) {
						case vowelClass:     vowelCount++; break;
						case consonantClass: consonantCount++;
						                     // After a vowel, a consonant starts a break point
						                     // when it is the second consonant and a vowel
						                     // follows, or the fourth or later and a letter
						                     // follows.
						                     if (vowelCount>0&&start+length+1<textLength&&(consonantCount>1&&(next=charClass(chars[start+length+1]))==vowelClass||consonantCount>3&&next<punctuationClass)) {
						                     	consonantCount=1; vowelCount=0; breakPos=length;
						                     }
						                     break;
						case softSignClass:  consonantCount++; break;
						case otherClass:     breakPos=length; vowelCount=0; consonantCount=0; break;
					}
				}
				y=c==' '?spaceWidth:font.charWidth(c);
				if (lineWidth+y<=maxWidth) {
					length++;
					if (cls==otherClass) {breakPos=length; consonantCount=0; vowelCount=0;}
					lineWidth+=y;
				} else {
					// With no break point yet, the word is cut where the width ran out.
					if (breakPos==0) breakPos=length;
					break;
				}
			}
			// If no break point fits and more text follows, cut the word at length; at the end of the
			// text the rest is the line.
			if (breakPos==0&&textLength>start+length+1||start+length>=textLength) breakPos=length;
			hyphen=false;
			// When more text follows, a space at the break joins this line so the next doesn't
			// start with one; otherwise a hyphen is shown when letters sit on both sides, e.g.
			// "rea|ding".
			if (textLength>start+breakPos+1) {
				c=chars[start+breakPos]; cls=charClass(chars[start+breakPos-1]);
				if (c==' '&&cls!=newlineClass) ++breakPos; else
					hyphen=cls<=softSignClass&&charClass(c)<=softSignClass;
			}
			charsLaidOut+=breakPos;
			lineLengths[lineCount] = (byte)(hyphen? -breakPos:breakPos);
			lineCount++;
		}
		// Returns 0 when n is past the end of the text.
		return lineCount>n?lineLengths[n]:0;
	}
	private char upper(char c) {
		// Cyrillic lowercase letters map to uppercase by subtracting 32 and ё maps separately;
		// everything else uses Character.toUpperCase.
		if (c>='\u0430'&&c<='\u044f') return (char)(c-32);
		if (c=='\u0451')         return '\u0401';
		return Character.toUpperCase(c);
	}
	public void findText(String s) {
		boolean found=false; int pos;
		if (s.charAt(0)=='%'||s.charAt(0)=='#') {
			int k;
			try {
				k=Integer.valueOf(s.substring(1));
				if (s.charAt(0)=='%') k=(lineCount-1)*(k<0?0:k>100?100:k)/100;
				lineIndex=0; pageStart=0;
				move(k); return;
			} catch (Exception e) {}
		}
		int length=s.length();
		String pattern="";
		for (int i=0;i<length;i++) pattern+=upper(s.charAt(i));
		mode=1;
		// Case-insensitive scan from pageStart, with mode as the position; a mode above 0 also
		// blocks key handling meanwhile.
		for (mode=pageStart; mode<=charCount-length; mode++) {
			found=true;
			for (int i=0; i<length; i++)
				if (upper(chars[mode+i])!=pattern.charAt(i))
				    {found=false; break;}
			if (found) break;
		}
		if (found) {
			pos=pageStart;
			// Sums line lengths from the current line until they pass the match offset, then moves
			// to the line that holds it.
			for (int i=lineIndex; ;i++) {
				int n=lineLength(i);
				if (n==0) break;
				pos+=Math.abs(n);
				if (pos>mode) {move(i-lineIndex); break;}
			}
		} else Display.getDisplay(main).setCurrent(new Alert(null, ML.Text(11), null, AlertType.INFO));
		// Restores page display, whether or not a match was found.
		mode=0; repaint();
	}
}
