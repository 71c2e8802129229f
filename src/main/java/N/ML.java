/*
 * Runs the application: on first start it lists chapters found as resources "/1", "/2" and so on,
 * then shows them behind an optional splash. commandAction tells its screens apart by the source
 * displayable or by its title. On Back it copies the settings form into the static Settings
 * fields. Next and InfoDialog are driven by the reader canvas, and all labels come from Text.
 */
package N;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet that builds the chapter list and the settings, help, about, info and search screens, and
 * routes all their commands; the reading view itself is handled by BookCanvas.
 */
public class ML extends MIDlet implements CommandListener
{
	public final boolean isColor;
	public final boolean isLight;
	public final boolean bPr;
	public final boolean bImg;

	private BookCanvas reader;
	/**
	 * Last search string, offered again as the text of the next search box.
	 */
	public String lastText;
	/**
	 * Input constraints of the last search box, reused by searchDialog.
	 */
	private int searchFlags;
	
	private Display display;

	public final List ChapterList;
	private final Command cmdOpen, cmdSettings, cmdHelp, cmdAbout, cmdExit;
	private final Command cmdSearch, cmdBack;
	
	
	public ML()
	{
		isColor = true;
		isLight = false;
		bPr = true;
		bImg = this.isColor;

		reader = new BookCanvas(this);
		lastText = "";
		searchFlags = 0;
		
		ChapterList = new List(Text(0), Choice.IMPLICIT);
		cmdOpen     = new Command(Text( 1), Command.SCREEN, 1);
		cmdSettings = new Command(Text( 2), Command.SCREEN, 2);
		cmdHelp     = new Command(Text( 3), Command.SCREEN, 3);
		cmdAbout    = new Command(Text( 4), Command.SCREEN, 4);
		cmdExit     = new Command(Text( 5), Command.BACK,   1);
		cmdSearch   = new Command(Text( 6), Command.OK,     1);
		cmdBack     = new Command(Text( 7), Command.BACK,   1);
		
		display = Display.getDisplay(this);
	}
	
	public void startApp()
	{
		// A non-null current screen means this is a resume after pauseApp, so the screen the user
		// was on is kept.
		Displayable firstDisplayable = display.getCurrent();
		if (firstDisplayable == null)
		{
			firstDisplayable = ChapterList;
			boolean hasOpenCommand = false;
			
			// Stops at the first chapter whose title cannot be read. Chapter c ends up at list
			// index c-1, which is why opening uses index + 1. Open is added only once one chapter
			// exists.
			for (int c = 1; c <= 255; c++)
			{
				try {
					String chapterName = reader.ReadTitle("/" + c);
					ChapterList.append(chapterName, null);

					if (!hasOpenCommand)
					{
						hasOpenCommand = true;
						ChapterList.addCommand(cmdOpen);
					}
				} catch (Exception e) { break; }
			}
			
			ChapterList.addCommand(cmdExit);
			ChapterList.addCommand(cmdSettings);
			ChapterList.addCommand(cmdHelp);
			ChapterList.addCommand(cmdAbout);
			ChapterList.setCommandListener(this);
			if (hasOpenCommand) ChapterList.setSelectedIndex(reader.chapter, true);
			
			try {
				// The splash gets the midlet and then the screen to follow through two equals
				// calls, in the order Splash.equals expects. If the class cannot be created, the
				// list is shown directly.
				Canvas splash = (Canvas)Class.forName("N.Splash").newInstance();
				splash.equals(this);// midlet
				splash.equals(firstDisplayable);
				firstDisplayable = splash;
			} catch (Exception e) {}
			
		}
		display.setCurrent(firstDisplayable);
	}

	public void pauseApp()
	{
		reader.autoScroll = 0;
	}

	public void destroyApp(boolean unconditional)
	{
		reader.stop();
	}
	
	void exitRequested()
	{
		destroyApp(false);
		this.notifyDestroyed();
	}
	
	public void commandAction(Command c, Displayable d)
	{
		if (d == ChapterList)
		{
			if (c == cmdOpen || c == List.SELECT_COMMAND)
			{
				display.setCurrent(reader);
				reader.ShowBook(Integer.toString(ChapterList.getSelectedIndex() + 1));
			}
			else if (c == cmdExit)
			{
				exitRequested();
			}
			else if (c == cmdHelp || c == cmdAbout)
			{
				// Help and About forms carry neither the info title nor the settings label, so
				// Back from them returns to the chapter list.
				Form form = new Form(c.getLabel());
				if (c == cmdAbout)
					form.append(Text(40) + Text(41).trim() + Text(42));
				else	form.append(Text(43));
				display.setCurrent(form);
				form.addCommand(cmdBack);
				form.setCommandListener(this);
			}
			else if (c == cmdSettings)
			{
				Form form = new Form(c.getLabel());
				
				// Items are appended in a fixed order, 0 to 6, which the Back branch reads back by
				// position through form.get.
				ChoiceGroup mode = new ChoiceGroup(Text(18), Choice.EXCLUSIVE, new String[] { Text(19), Text(20), Text(21), Text(22) }, null);
				form.append(mode);
				// The low two bits of Settings.fontStyle hold the mode and bit value 4 the first option; the
				// write-back on Back uses the same layout.
				mode.setSelectedIndex(Settings.fontStyle & 3, true);
				
				ChoiceGroup opt = new ChoiceGroup(null, Choice.MULTIPLE, new String[] { Text(23), Text(24) }, null);
				form.append(opt);
				opt.setSelectedIndex(0, (Settings.fontStyle & 4) != 0);
				opt.setSelectedIndex(1, (Settings.lightFlags & 2) != 0);
				
				ChoiceGroup page = new ChoiceGroup(Text(25), Choice.MULTIPLE,
					new String[] { Text(26), Text(27), Text(28) }, null);
				form.append(page);
				page.setSelectedIndex(0, (Settings.lightFlags & 1) != 0);
				page.setSelectedIndex(1, Settings.vibration != 0);
				page.setSelectedIndex(2, (Settings.readingFlags & 4) != 0);
			
				ChoiceGroup size = new ChoiceGroup(Text(29), Choice.EXCLUSIVE, new String[] { Text(30), Text(31) }, null);
				form.append(size);
				size.setSelectedIndex(Settings.hyphenation, true);

				// Colours are edited as up to six hex digits. The EMAILADDR constraint lets the
				// letters A to F be typed, which NUMERIC would not.
				form.append(new TextField(Text(32), Integer.toHexString(Settings.textColor).toUpperCase(), 6, TextField.EMAILADDR));
				form.append(new TextField(null, Integer.toHexString(Settings.backgroundColor).toUpperCase(), 6, TextField.EMAILADDR));
				form.append(new TextField(Text(33), Integer.toString(Settings.deviceSetting), 3, TextField.NUMERIC));
				
				display.setCurrent(form);
				form.addCommand(cmdBack);
				form.setCommandListener(this);
			}
		}
		else if (((Screen)d).getTitle() == cmdSearch.getLabel())
		{
			if (c == cmdSearch)
			{
				TextBox tb = (TextBox)d;
				lastText = tb.getString();
				searchFlags = tb.getConstraints();
				// The box keeps the typed text in lastText and its constraints in searchFlags; it
				// is reset to Text(10) before leaving.
				tb.setString(Text(10));
			}
			display.setCurrent(reader);
			if (c == cmdSearch && lastText.length() > 0)
				reader.findText(lastText);
		}
		else if (c == cmdBack)
		{
			// Text(12) is the info form title set in InfoDialog, so Back from it returns to the
			// reader.
			if (Text(12).equals(((Form)d).getTitle()))
				display.setCurrent(reader);
			else
			{
				if (((Form)d).getTitle() == cmdSettings.getLabel())
				{
					Form form = (Form)d;
					Choice     mode = (Choice)form.get(0);
					Choice      opt = (Choice)form.get(1);
					Choice     page = (Choice)form.get(2);
					Choice     size = (Choice)form.get(3);
					
						 // E.g. mode 2 with the first option checked gives 2 + 4 = 6. In
						 // lightFlags, page item 0 sets bit value 1 and option item 1 sets bit
						 // value 2.
						 Settings.fontStyle =      (byte)((mode.getSelectedIndex() & 3) + (opt.isSelected(0) ? 4 : 0));
						 Settings.lightFlags =      (byte)((page.isSelected(0) ? 1 : 0) + (opt.isSelected(1) ? 2 : 0));
						 Settings.vibration =      (byte)(page.isSelected(1) ? 1 : 0);
						if (page.isSelected(2)) Settings.readingFlags |= 4; else Settings.readingFlags &= ~4;
						 Settings.hyphenation =      (byte) size.getSelectedIndex();
					
					try {
						// A parse failure stops the remaining fields. With a bad background value,
						// for example, the text colour is still stored, but the background and
						// light level keep their old values.
						Settings.textColor =      Integer         .parseInt(((TextField)form.get(4)).getString(), 16);
						Settings.backgroundColor =      Integer         .parseInt(((TextField)form.get(5)).getString(), 16);
						// The light level is kept in 0..100, as the keys keep it, so it also
						// fits the byte it is saved in.
						Settings.deviceSetting =    (short)Math.max(0, Math.min(100, Integer.parseInt(((TextField)form.get(6)).getString())));
					} catch (NumberFormatException e)
					{
						
					}
				}
				display.setCurrent(ChapterList);
			}
		}
	}

	public void searchDialog()
	{
		// A new box each time, holding up to 100 characters and prefilled with the last search.
		Displayable searchBox = new TextBox(cmdSearch.getLabel(), lastText, 100, searchFlags);
		display.setCurrent(searchBox);
		searchBox.addCommand(cmdSearch);
		searchBox.addCommand(cmdBack);
		searchBox.setCommandListener(this);
	}

	public void Next()
	{
		// Past the last chapter the application exits, e.g. selected index 2 in a list of 3.
		int next = ChapterList.getSelectedIndex() + 1;
		if (next < ChapterList.size())
		{
			reader.stop();
			ChapterList.setSelectedIndex(next, true);
			reader.ShowBook(Integer.toString(next + 1));
		}
		else exitRequested();
	}

	public void InfoDialog(int line, int lines, int chars, int delay, int pageLines)
	{
		Form form = new Form(Text(12));
		// Local clock time, daylight saving included. minutes counts from midnight, e.g. 605 shows
		// 10:05.
		Calendar now = Calendar.getInstance();
		long minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		// Remaining time in seconds: delay ms per pageLines units of the distance left. E.g. delay
		// 2000, 5000 left, pageLines 100 gives 100 s.
		long time = delay * (lines - line) / pageLines / 1000;
		// lines of 1 or fewer show 0 percent instead of dividing by zero. The remaining time is
		// shown as h:m:s without padding, e.g. 3725 s shows 1:2:5.
		form.append(Text(13) + (minutes / 60) + ":" + minutes % 60 / 10 + minutes % 60 % 10
			+ Text(14) + line + " (" + (lines > 1 ? line * 100 / (lines - 1) : 0) + Text(15)
			+ lines + " (" + chars + Text(37) + (time / 3600)
			+ ":" + (time % 3600 / 60) + ":" + (time % 60) + "\n"
			+ Text(25) + ":\n" + "  " + delay + " ms");
		display.setCurrent(form);
		form.addCommand(cmdBack);
		form.setCommandListener(this);
	}
	
	// Returns the index-th entry of the '|'-terminated string table
	public static String Text(int index)
	{
		// Each pass starts just after the previous '|', so index + 1 passes end on entry index.
		// E.g. with "A|B|", index 1 gives "B", and an index past the last '|' gives "".
		int start = 0, end = -1;
		for (; index >= 0; index--)
		{
			if (   (end = Settings.texts.indexOf('|', (start = end + 1))) == -1) break;
		}
		return   end == -1 ? ""
					: Settings.texts.substring(start, end);
	}
}
