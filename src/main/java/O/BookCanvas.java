package O;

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

	private final ML main;
	private final BitmapFont textView;
	private volatile Thread thread = null;

	private int maxX, screenHeight;

	private int linesPerPage;
	private int byteOffset;
	private int lineIndex;
	private final short initialCapacity = 128;
	private byte[] lineLengths = new byte[initialCapacity];
	private int lineLengthsCap = initialCapacity;
	private int lineCount = 0;
	private int parsedPos = 0;
	private byte lineHeight;
	private boolean waiting = false;
	private char[] bookmarks = new char[10];
	private byte keyMode = 0;
	private int mode = 1;
	private int scrollPixels = 0;
	private int xOffset;
	private String bookName;
	private Image readerIcon, pictureImage = null, backBuffer = null;
	private int visibleLines = 0;
	private Image background = null;
	private String pictureName = "";
	public byte chapter = 0;
	public byte autoScroll;
	private char[] text = null;
	private int textLength;

	private final byte CLASS_VOWEL = 0, CLASS_CONSONANT = 1, CLASS_SOFT = 2,
		CLASS_PUNCT = 3, CLASS_NEWLINE = 4, CLASS_OTHER = 5, CLASS_PICTURE = 6;
	private final String
		punctuation = ",.-!?:;\"''",
		vowels = "\u0435\u0430\u043e\u0438\u044f\u044e\u044d\u0451\u044beyuioaj\u0443\u0415\u0410\u041e\u0418\u042f\u042e\u042d\u0401\u042bEYUIOAJ\u0423",
		softSigns = "\u044c\u044a\u0439\u042c\u042a\u0419",
		charTable = "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457" +
			"`'\u00ab\u00bb\u00b7--";

	BookCanvas(ML ui) {
		main = ui;
		Settings.scrollDelay = (char) Settings.scrollDelay;
		Settings.deviceSetting = (short) (byte) Settings.deviceSetting;
		Settings.backgroundColor &= 0xFFFFFF;
		Settings.textColor &= 0xFFFFFF;
		maxX = getWidth() - 1;
		screenHeight = getHeight();
		textView = new BitmapFont(ui, 0, 0, maxX + 1, screenHeight);
		try {
			RecordStore rs = RecordStore.openRecordStore("$", true);
			if (rs.getNumRecords() > 0) {
				byte[] record = rs.enumerateRecords(null, null, true).nextRecord();
				if (record.length == 15) {
					Settings.scrollDelay = (char) ((record[0] & 0xFF) + ((record[1] & 0xFF) << 8));
					Settings.lightFlags = record[2];
					Settings.hyphenation = record[3];
					Settings.vibration = record[4];
					Settings.fontStyle = record[5];
					Settings.readingFlags = record[6];
					Settings.deviceSetting = record[7];
					chapter = record[8];
					Settings.backgroundColor = (record[9] & 0xFF) + ((record[10] & 0xFF) << 8) + ((record[11] & 0xFF) << 16);
					Settings.textColor = (record[12] & 0xFF) + ((record[13] & 0xFF) << 8) + ((record[14] & 0xFF) << 16);
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		try {
			readerIcon = Image.createImage("/Images/Reader.png");
		} catch (Exception e) {
		}
	}

	public String ReadTitle(String resourcePath) throws Exception {
		InputStream input = getClass().getResourceAsStream(resourcePath);
		StringBuffer title = new StringBuffer();
		int length = input.read() + ((input.read() & 0xFF) << 8) + ((input.read() & 0xFF) << 16);
		int keyState = (Settings.readingFlags & 8) != 0 ? 0x92492492 : 0;
		int encryptedByte = input.read();
		for (int i = 0; i < 50 && i < length; ++i) {
			if (keyState != 0) {
				encryptedByte ^= keyState & 0xFF;
				keyState = keyState << 29 | (keyState >> 3 & 0x1FFFFFFF);
			}
			if (encryptedByte >= 192) {
				encryptedByte = (char) (encryptedByte - 192 + Settings.firstLetter);
			} else if (encryptedByte >= 160) {
				encryptedByte = charTable.charAt(encryptedByte - 160);
			} else if (encryptedByte >= 145 && encryptedByte <= 151) {
				encryptedByte = charTable.charAt(encryptedByte - 145 + 32);
			}
			if (encryptedByte <= 10)
				break;
			title.append((char) encryptedByte);
			encryptedByte = input.read();
		}
		input.close();
		return title.toString();
	}

	private boolean loadBook(String resourcePath) {
		boolean checksumValid = true;
		text = null;
		textLength = 0;
		try {
			int sum = 0;
			InputStream input = getClass().getResourceAsStream(resourcePath);
			int length = input.read() + ((input.read() & 0xFF) << 8) + ((input.read() & 0xFF) << 16);
			text = new char[length];
			int keyState = (Settings.readingFlags & 8) != 0 ? 0x92492492 : 0;
			int bytesLoaded = 0;
			int encryptedByte = input.read();
			while (bytesLoaded < length) {
				if (keyState != 0) {
					encryptedByte ^= keyState & 0xFF;
					keyState = keyState << 29 | (keyState >> 3 & 0x1FFFFFFF);
				}
				sum += encryptedByte;
				if (encryptedByte >= 192) {
					encryptedByte = (char) (encryptedByte - 192 + Settings.firstLetter);
				} else if (encryptedByte >= 160) {
					encryptedByte = charTable.charAt(encryptedByte - 160);
				} else if (encryptedByte >= 145 && encryptedByte <= 151) {
					encryptedByte = charTable.charAt(encryptedByte - 145 + 32);
				} else if (encryptedByte == 1) { // picture marker followed by height and width
					text[bytesLoaded++] = (char) encryptedByte;
					int width = input.read();
					sum += width;
					text[bytesLoaded++] = (char) width;
					encryptedByte = input.read();
					sum += encryptedByte;
				}
				text[bytesLoaded++] = (char) encryptedByte;
				encryptedByte = input.read();
			}
			sum = ((sum ^ length ^ 0xDAC6C4A6) & 0x7FFFFFFF);
			while (sum > 0) {
				if ((char) encryptedByte != (char) ('A' + sum % 58)) {
					checksumValid = false;
					break;
				}
				encryptedByte = (char) input.read();
				sum /= 58;
			}
			input.close();
		} catch (Throwable e) {
			text = (e.getMessage() + "\n\n").toCharArray();
		}
		textLength = text.length;
		return checksumValid;
	}

	private boolean drawPicture(Graphics g, String line, int pos, int y, int h) {
		if (line.length() >= 10 && text[pos] == '\u0001') {
			if ((text[pos + 1] != 1 || text[pos + 2] != 1)
				&& y + text[pos + 1] <= 0)
				return true;
			String name = new String(text, pos + 3, 7);
			if (pictureName != name) {
				try {
					pictureImage = Image.createImage("/" + name);
					pictureName = name;
				} catch (Exception e) {
					pictureImage = null;
					pictureName = "";
					return false;
				}
				text[pos + 1] = (char) pictureImage.getHeight();
				text[pos + 2] = (char) pictureImage.getWidth();
			}
			if (y + text[pos + 1] > 0) {
				g.setClip(0, 0, maxX + 1, h);
				g.drawImage(pictureImage, Math.max(0, maxX - text[pos + 2] >> 1) - xOffset, y, Graphics.LEFT + Graphics.TOP);
			}
			return true;
		}
		return false;
	}

	private void drawScrollbar(Graphics g, int y) {
		if (y <= 0)
			g.drawImage(backBuffer, 0, y, Graphics.LEFT + Graphics.TOP);
		g.setColor(0x9999CC);
		g.fillRect(maxX - 1, 0, 2, screenHeight);
		int y0 = lineIndex * (screenHeight - 6) / Math.max(1, lineCount - 1) + 1;
		int y1 = (lineIndex + visibleLines) * (screenHeight - 6) / Math.max(1, lineCount - 1) + 2;
		g.setColor(0xFFFFFF);
		g.fillRect(maxX - 1, y0, 2, y1 - y0 + 3);
		g.setColor(0xCC);
		g.fillRect(maxX - 1, y0 + 1, 2, y1 - y0 + 1);
	}

	public void paint(Graphics g) {

		Graphics frame = g;
		int h = screenHeight;

		if (mode == 0 && autoScroll > 0 && (Settings.readingFlags & 4) != 0) {
			h += screenHeight;
			if (backBuffer == null) {
				try {
					backBuffer = Image.createImage(maxX - 1, h);
				} catch (Exception e) {
					Settings.readingFlags &= 251;
					return; // try it without pixel scroll
				}
			} else if (scrollPixels > 0) {
				drawScrollbar(g, -scrollPixels);
				return;
			}
			frame = backBuffer.getGraphics();
		}

		frame.setColor(Settings.backgroundColor);
		if (background != null) {
			int tileWidth = background.getWidth();
			int tileHeight = background.getHeight();
			for (int y = 0; y < h; y += tileHeight) {
				for (int x = 0; x < maxX; x += tileWidth) {
					frame.drawImage(background, x, y, Graphics.LEFT + Graphics.TOP);
				}
			}
		} else {
			frame.fillRect(0, 0, maxX + 1, h);
		}
		frame.setColor(Settings.textColor);

		if (mode == 0) { // normal mode

			int pos = byteOffset;
			visibleLines = 0;
			int y = Math.max(Settings.margins & 0xF, screenHeight
				+ (Settings.margins >> 16 & 0xF) - linesPerPage * lineHeight >> 1);
			int x = Settings.margins >> 8 & 0xF;
			int back = pos, len;

			// scan lines back for a picture that starts above the page
			for (int i = -1; i >= -20 && lineIndex + i >= 0; --i) {
				len = Math.abs(lineLength(lineIndex + i));
				back -= len;
				if (drawPicture(frame, new String(text, back, len), back, y + i * lineHeight, h))
					break; // picture found, stop scan
			}

			while (y + lineHeight <= h) {
				len = lineLength(lineIndex + visibleLines);
				if (len == 0) {
					break; // last page, break line reading loop
				}
				boolean hyphen = false;
				if (len < 0) {
					hyphen = true;
					len = -len;
				}
				String s = new String(text, pos, len - (text[pos + len - 1] == '\n' ? 1 : 0));
				if (drawPicture(frame, s, pos, y, h)) {
					s = ""; // draw picture and blank string instead of picture name
				}
				int shift = text[pos] == '|' ? xOffset : 0; // '|' lines are shifted horizontally
				textView.drawString(frame, s, x - shift, y);
				if (hyphen) {
					textView.drawString(frame, "-", x - shift + textView.stringWidth(s), y);
				}
				pos += len;
				y += lineHeight;
				visibleLines++;
			}

			if (g != null) {
				drawScrollbar(g, frame != g ? 0 : 1);
			}

		} else { // not normal mode

			if (readerIcon != null) {
				frame.drawImage(readerIcon, 1, 8 + (lineHeight - 10) / 2, Graphics.VCENTER + Graphics.LEFT);
			}
			textView.drawString(frame, "BookReader", 18, 5);
			textView.drawString(frame, ML.Text(8), 2, 5 + lineHeight);

			if (text != null && textLength > 0) {
				frame.setColor(0);
				frame.drawRoundRect(3, lineHeight * 2 + 7, maxX - 7, 9, 2, 2);
				frame.setColor(0xDC);
				frame.fillRect(5, lineHeight * 2 + 9, (maxX - 10) * mode / textLength, 6);
			}

		}
	}

    public void keyPressed(int key) {
        keyRepeated(key);
	}


	private void moveLines(int lines) {
		if (lines > 0) {
			while (lines > 0 && lineLength(lineIndex + 1) != 0) {
				byteOffset += Math.abs(lineLength(lineIndex));
				lineIndex++;
				lines--;
			}
			if (lines > 0 & (Settings.readingFlags & 1) != 0) {
				mode = -1;
				try {
					main.Next();
				} finally {
					// only if still -1: the next chapter's worker may already have set 0
					if (mode < 0)
						mode = 1;
				}
			}
		} else {
			while (lineIndex > 0 && lines < 0) {
				lineIndex--;
				byteOffset -= Math.abs(lineLength(lineIndex));
				lines++;
			}
		}
	}

	public void ShowBook(String name) {
		bookName = name;
		start();
	}

	synchronized void start() {
		xOffset = 0;
		text = null;
		textLength = 0;
		byteOffset = 0;
		lineIndex = 0;
		mode = 1;
		lineLengths = new byte[initialCapacity];
		lineLengthsCap = initialCapacity;
		lineCount = 0;
		parsedPos = 0;
		autoScroll = 0;
		chapter = (byte) (Byte.parseByte(bookName) - 1);
		textView.setSize((byte) (Settings.fontStyle & 3));
		lineHeight = (byte) (textView.getHeight() + (Settings.margins >> 16 & 0xF));
		linesPerPage = (screenHeight + (Settings.margins >> 16 & 0xF)
			- (Settings.margins & 0xF) * 2) / lineHeight;

		// clear book marks
		for (int i = bookmarks.length - 1; i >= 0; i--) {
			bookmarks[i] = 0;
		}

		try {
			background = (Settings.readingFlags & 16) != 0 ? Image.createImage("/Images/Back.png") : null;
		} catch (Exception e) {
		}

		(thread = new Thread(this)).start();
	}


	synchronized void stop() {
		if (thread != null) {
			autoScroll = 0;
			thread = null;
			try {
				bookmarks[0] = (char) (lineIndex & 0x7FFF);
				try {
					RecordStore.deleteRecordStore(bookName);
				} catch (Exception e) {
				}
				RecordStore rs = RecordStore.openRecordStore(bookName, true);
				byte[] data = new byte[bookmarks.length * 2];
				for (int i = bookmarks.length - 1; i >= 0; i--) {
					char bm = bookmarks[i];
					data[i * 2] = (byte) bm;
					data[i * 2 + 1] = (byte) (bm >> 8);
				}
				rs.addRecord(data, 0, data.length);
				if (mode >= 0) {
					data[0] = Settings.fontStyle;
					data[1] = Settings.hyphenation;
					data[2] = (byte) (lineCount & 0xFF);
					data[3] = (byte) (lineCount >> 8 & 0xFF);
					data[4] = (byte) (lineCount >> 16 & 0xFF);
					data[5] = (byte) (lineLengthsCap & 0xFF);
					data[6] = (byte) (lineLengthsCap >> 8 & 0xFF);
					data[7] = (byte) (lineLengthsCap >> 16 & 0xFF);
					data[8] = (byte) (parsedPos & 0xFF);
					data[9] = (byte) (parsedPos >> 8 & 0xFF);
					data[10] = (byte) (parsedPos >> 16 & 0xFF);
					rs.addRecord(data, 0, 11);
					rs.addRecord(lineLengths, 0, lineLengths.length);
				}
				rs.closeRecordStore();
			} catch (Exception e) {
			}

		}
		try {
			try {
				RecordStore.deleteRecordStore("$");
			} catch (Exception e) {
			}
			RecordStore rs = RecordStore.openRecordStore("$", true);
			byte[] record = new byte[15];
			record[0] = (byte) (Settings.scrollDelay & 0xFF);
			record[1] = (byte) (Settings.scrollDelay >> 8 & 0xFF);
			record[2] = Settings.lightFlags;
			record[3] = Settings.hyphenation;
			record[4] = Settings.vibration;
			record[5] = Settings.fontStyle;
			record[6] = Settings.readingFlags;
			record[7] = (byte) Settings.deviceSetting;
			record[8] = chapter;
			record[9] = (byte) (Settings.backgroundColor & 0xFF);
			record[10] = (byte) (Settings.backgroundColor >> 8 & 0xFF);
			record[11] = (byte) (Settings.backgroundColor >> 16 & 0xFF);
			record[12] = (byte) (Settings.textColor & 0xFF);
			record[13] = (byte) (Settings.textColor >> 8 & 0xFF);
			record[14] = (byte) (Settings.textColor >> 16 & 0xFF);
			rs.addRecord(record, 0, record.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		mode = 1;
		text = null;
		textLength = 0;
		background = null;

		System.gc();
	}

	public void run() {
		Thread currentThread = Thread.currentThread();
		try {
			if (currentThread == thread) {
				synchronized (this) {
					repaint();

					if (!loadBook("/" + bookName)) { // checksum mismatch
						text = ML.Text(9).toCharArray();
						textLength = text.length;
					}

					try { // load all records
						RecordStore rs = RecordStore.openRecordStore(bookName, false);
						RecordEnumeration en = rs.enumerateRecords(null, null, true);
						while (en.hasNextElement()) {
							byte[] record = en.nextRecord();
							switch (record.length) {
								case 20: // book marks
									for (int i = bookmarks.length - 1; i >= 0; i--) {
										bookmarks[i] = (char) ((record[i * 2] & 0xFF) +
											((record[i * 2 + 1] & 0xFF) << 8));
									}
									break;
								case 11: // line[] info
									if (record[0] == Settings.fontStyle && record[1] == Settings.hyphenation) {
										lineCount = (record[2] & 0xFF) +
											((record[3] & 0xFF) << 8) + ((record[4] & 0xFF) << 16);
										lineLengthsCap = (record[5] & 0xFF) +
											((record[6] & 0xFF) << 8) + ((record[7] & 0xFF) << 16);
										parsedPos = (record[8] & 0xFF) +
											((record[9] & 0xFF) << 8) + ((record[10] & 0xFF) << 16);
										mode = 2; // skip to count size
									}
									break;
								default: // line lengths
									lineLengths = record;
							}
						}
						rs.closeRecordStore();
					} catch (Exception e) {
					}

					if (mode != 2) { // count text size by lines
						int len, i = 0;
						while ((len = lineLength(i)) != 0) {
							mode += Math.abs(len);
							if (i % 100 == 0) {
								repaint();
							}
							i++;
						}
					}

					moveLines(bookmarks[0]); // last line
					scrollPixels = 0;
					backBuffer = null;
					mode = 0; // now it may be in normal mode in any time
					repaint();
				}
			}

			byte autoScrolling = autoScroll;
			while (currentThread == thread) {
				if (autoScroll > 0) { // autoScroll is true
					boolean pixelScroll = (Settings.readingFlags & 4) != 0;
					synchronized (this) {
						if (autoScroll != autoScrolling) { // change state
							autoScrolling = autoScroll;
						}
						if (autoScroll != 0) {
							waiting = true;
							wait(pixelScroll ? Math.max(1, (long) Settings.scrollDelay / screenHeight) : Settings.scrollDelay); // at least 1 ms: wait(0) would never end
							waiting = false;
						}
						if (autoScroll > 0) { // still true (not simple stop)
							if (pixelScroll) { // by pixels
								scrollPixels++;
								if (scrollPixels % lineHeight == 0) {
									moveLines(1);
								}
								if (scrollPixels >= (screenHeight / lineHeight * lineHeight)) { // next page
									scrollPixels = 0;
									paint(null);
								}
								repaint();
							} else { // by line (page)
								keyRepeated(Canvas.KEY_NUM9);
								autoScroll = 1;
							}
						}
					}
				} else {
					autoScrolling = autoScroll;
					Thread.yield();
				}
			}
		} catch (Exception e) {
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.BACK)
			keyRepeated(-7);
		else
			keyRepeated(-6);
	}

	public void keyRepeated(int keyCode) {

		if (mode > 0)
			return;

		if (keyMode != 0 && (keyCode == Canvas.KEY_STAR || (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9))) {
			if (keyCode == Canvas.KEY_STAR) { // stop auto scroll
				autoScroll = 0;
				return;
			}
			
			if (keyCode == Canvas.KEY_NUM0) {  // search next by main.lastText
				if (keyMode == 2 && main.lastText.length() > 0) {
					moveLines(1);
					findText(main.lastText);
				}
			} else if (keyMode == 1) { // set bookmark [1..9]
				bookmarks[keyCode - Canvas.KEY_NUM1 + 1] = (char) (lineIndex & 0x7FFF);
			} else { // seek bookmark [1..9]
				lineIndex = 0;
				byteOffset = 0;
				moveLines(bookmarks[keyCode - Canvas.KEY_NUM1 + 1]);
			}
            keyCode = 0;
        }

		keyMode = 0;

		try {
			int autoScrolling = autoScroll != 0 ? 1 : 0;
			switch (keyCode) {
				case -7: // stop
					stop();
                    Display.getDisplay(main).setCurrent(main.ChapterList);
					return;
				case -6: // menu
					if (autoScrolling != 0) {
						if ((Settings.readingFlags & 4) != 0)
							moveLines(linesPerPage - 1);
						if (waiting) {
							synchronized (this) {
								notify();
							}
						}
						return;
					} // otherwise next page
				case -4:
				case Canvas.KEY_NUM9: // next page(s)
					moveLines(linesPerPage);
					break;
				case -3:
				case Canvas.KEY_NUM3: // prev page(s)
					moveLines(-linesPerPage);
					break;
				case Canvas.KEY_NUM7: // last page
					moveLines(lineCount - lineIndex - 1);
					break;
				case Canvas.KEY_NUM1: // first page
					if (xOffset > 0) { // reset horizontal offset
						xOffset = 0;
						break;
					}
					if (lineIndex > 0) { // move to first line
						lineIndex = 0;
						byteOffset = 0;
					}
					break;
				case -2: // next line(s)
				case Canvas.KEY_NUM8:
					moveLines(1);
					break;
				case -1:
				case Canvas.KEY_NUM2: // prev line(s)
					moveLines(-1);
					break;
				case -5: // show info
					autoScroll = 0;
					main.InfoDialog(lineIndex, lineCount, textLength,
						Settings.scrollDelay, linesPerPage);
					break;
				case Canvas.KEY_NUM4:
				case Canvas.KEY_NUM6: // left/right xOffset drawing or scroll speed
					char flag = text[byteOffset];
					if (autoScrolling == 0 && (flag == '\n' || flag == '|' || flag == '\u0001')) {
						xOffset = Math.max(0, Math.min(1000, xOffset + (keyCode == Canvas.KEY_NUM4 ? -20 : 20)));
					} else {
						Settings.scrollDelay = Math.max(100, Math.min(65000, Settings.scrollDelay + (keyCode == Canvas.KEY_NUM4 ? 100 : -100)));
					}
					autoScrolling = 0;
					break;
				case Canvas.KEY_POUND: // seek bookmark or search next
					keyMode = 2;
					break;
				case Canvas.KEY_STAR: // bookmark add
					keyMode = 1;
					break;
				case Canvas.KEY_NUM0: // search dialog
					autoScroll = 0;
					main.searchDialog();
					break;
				case 0: // key already handled
					break;
				case Canvas.KEY_NUM5: // autoscroll control
					autoScroll = autoScrolling != 0 ? (byte) 0 : (byte) 1;
					if (autoScrolling == 0 && (Settings.readingFlags & 4) == 0) {
						moveLines(linesPerPage);
					}
					scrollPixels = 0;
					backBuffer = null;
					repaint();
					return;
				default: // game actions
					switch (getGameAction(keyCode)) {
						case Canvas.UP:
							keyRepeated(Canvas.KEY_NUM2);
							break;
						case Canvas.LEFT:
							keyRepeated(Canvas.KEY_NUM3);
							break;
						case Canvas.RIGHT:
							keyRepeated(Canvas.KEY_NUM9);
							break;
						case Canvas.DOWN:
							keyRepeated(Canvas.KEY_NUM8);
							break;
						case Canvas.FIRE:
							keyRepeated(-5);
							break;
						default:
							keyRepeated(-7);
							break;
					}
					return;
			}
			if (autoScrolling != 0) { // correct scroll pixels for any new page (even 0)
				scrollPixels = 0;
				backBuffer = null;
			}
			repaint();
			if (autoScrolling != 0) {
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

	protected void hideNotify() {
		autoScroll = 0;
	}


	protected void showNotify() {
		repaint();
	}


	private byte charClass(char ch) {
		if (ch == '\n')
			return CLASS_NEWLINE;
		if (vowels.indexOf(ch) >= 0)
			// vowels EN/RU
			return CLASS_VOWEL;
		if (softSigns.indexOf(ch) >= 0)
			// soft signs
			return CLASS_SOFT;
		if (punctuation.indexOf(ch) >= 0)
			// punctuation
			return CLASS_PUNCT;
		if (ch >= Settings.firstLetter && ch <= Settings.lastLetter || ch >= 'A' && ch <= 'Z'
			|| ch >= 'a' && ch <= 'z')
			// consonant
			return CLASS_CONSONANT;
		if (ch == '\u0001') {
			// picture marker
			return CLASS_PICTURE;
		}
		// other
		return CLASS_OTHER;
	}
    

    private int lineLength(int i) {
        if (lineCount > i)
            return lineLengths[i];
        while (lineCount <= i && parsedPos < textLength) {
			if (lineCount >= lineLengthsCap) {
                byte[] grown = new byte[lineLengthsCap + initialCapacity];
                System.arraycopy(lineLengths, 0, grown, 0, lineLengthsCap);
                lineLengthsCap += initialCapacity;
                lineLengths = grown;
			}
            int lineStartPos = parsedPos;
            lineLengths[lineCount] = 0;
            int length = 0, lastLength = 0;
			char ch;
			byte vowelCount = 0, consonantCount = 0, nextClass = CLASS_OTHER;
			byte cls;
            int spaceWidth = textView.charWidth(' ');
			int maxWidth = maxX - (Settings.margins >> 7 & 0x1E) + (lineStartPos < textLength && text[lineStartPos] == '|' ? 999 : -1);

            int width = 1;
            // at most 126 chars, 127 with a space taken in after the break, fit a byte entry
            while (width < maxWidth && lineStartPos + length < textLength && length < 126) {
				ch = text[lineStartPos + length];
				cls = ch == ' ' ? CLASS_OTHER : charClass(ch);

                if (cls == CLASS_NEWLINE) {
					lastLength = ++length;
					break;  // line is full on newline character
                }

                // if picture - stop line on first char
				if (cls == CLASS_PICTURE && length == 0) {
					length = 30;
					lastLength = length;
					int extra = text[lineStartPos + 1] - lineHeight * 2;
					if (extra > 0) {
						int blankLines = Math.min(20, extra / lineHeight + (extra % lineHeight == 0 ? 0 : 1));
						parsedPos += length - 1;
						lineLengths[lineCount] = (byte) (length - blankLines);
						lineCount++;

						// add more lengths for blank lines
						if (lineCount + blankLines >= lineLengthsCap) {
							byte[] grown = new byte[lineLengthsCap + initialCapacity];
							System.arraycopy(lineLengths, 0, grown, 0, lineLengthsCap);
							lineLengthsCap += initialCapacity;
							lineLengths = grown;
                        }
						for (int j = 1; j < blankLines; j++) {
							lineLengths[lineCount] = 1;
							lineCount++;
						}
						length = 1;
						lastLength = 1;
                    }
                    break;  // line is full
                }

                if (Settings.hyphenation > 0) { // hyphenation by syllables
					switch (cls) {
						case CLASS_VOWEL:
							++vowelCount;
							break;
						case CLASS_CONSONANT:
							++consonantCount;
							// allow a break between consonants after a vowel
							if (vowelCount > 0 && lineStartPos + length + 1 < textLength
								&& (consonantCount > 1 && (nextClass = charClass(text[lineStartPos + length + 1])) == CLASS_VOWEL
									|| consonantCount > 3 && nextClass < CLASS_PUNCT)) {
								consonantCount = 1;
								vowelCount = 0;
								lastLength = length;
                            }
                            break;
						case CLASS_SOFT:
							++consonantCount;
							break;
						case CLASS_OTHER:
							// reset counters
							lastLength = length;
							vowelCount = 0;
							consonantCount = 0;
							break;
						default:
							break;
                    }
                }

				int charWidth = ch == ' ' ? spaceWidth : textView.charWidth(ch); // word space
				if (width + charWidth <= maxWidth) {
					++length;
					// save last position after space
					if (cls == CLASS_OTHER) {
						lastLength = length;
						consonantCount = 0;
						vowelCount = 0;
					}
					width += charWidth;
					continue;
				}
				if (lastLength == 0) {
					lastLength = length;
				}
				break;
			}

			// no break point: cut where the scan stopped; at the end of the text the rest is the line
			if (lastLength == 0 && textLength > lineStartPos + length + 1 || lineStartPos + length >= textLength) {
				lastLength = length;
			}

			length = lastLength;
            boolean hyphen = false;

			if (textLength > lineStartPos + length + 1) { // draw hyphen
				ch = text[lineStartPos + length];
				cls = charClass(text[lineStartPos + length - 1]);
				if (ch == ' ' && cls != CLASS_NEWLINE) { // continue with space
					length++;
				} else {
					hyphen = cls <= CLASS_SOFT && charClass(ch) <= CLASS_SOFT;
				}
			}

            parsedPos += length;
            lineLengths[lineCount] = (byte) (hyphen ? -length : length);
            lineCount++;
        }
        return lineCount > i ? lineLengths[i] : 0;
    }

	private char toUpperRu(char c) {
		if (c >= '\u0430' && c <= '\u044f') return (char) (c - 32);
		if (c == '\u0451') return '\u0401';
		return Character.toUpperCase(c);
	}

	public void findText(String query) {
		if (query.charAt(0) == '%' || query.charAt(0) == '#') {
			try {
				int line = Integer.valueOf (query.substring(1));
				if (query.charAt(0) == '%') {
					line = (lineCount - 1) * (line < 0 ? 0 : (line > 100 ? 100 : line)) / 100;
				}
				lineIndex = 0;
				byteOffset = 0;
				moveLines(line);
				return;
			} catch (Exception e) {
			}
		}

		int length = query.length();
		String search = "";
		for (int i = 0; i < length; ++i) {
			search += toUpperRu(query.charAt(i));
		}
		mode = 1;
		boolean found = false;
		mode = byteOffset;

		while (mode <= textLength - length) {

			found = true;

			for (int j = 0; j < length; ++j) {
				if (toUpperRu(this.text[mode + j]) != search.charAt(j)) {
					found = false;
					break;
				}
			}

			if (found)
				break;

			mode++;
		}

		if (found) {
			int pos = byteOffset;
			int len;
			for (int i = lineIndex; (len = lineLength(i)) != 0; ++i) {
				pos += Math.abs(len);
				if (pos > mode) {
					moveLines(i - lineIndex);
					break;
				}
			}
		} else {
            Display.getDisplay(main).setCurrent(new Alert(null, ML.Text(11), null, AlertType.INFO));
		}

		mode = 0;
		repaint();
	}
}
