/*
 * Runs the reader application. It builds a chapter list from numbered resources, shows an optional
 * splash, and routes every command from the list, help, about, settings, info and search screens
 * through one commandAction. BookCanvas does the reading: it is given the chapter number as a
 * string, and searchDialog, Next and InfoDialog open screens around it. When left with Back, the
 * settings form writes its choices into the static Settings fields. Text supplies every label from
 * a '|'-separated string.
 */
package S;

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

public class ML extends MIDlet implements CommandListener
{
	public final boolean isColor = true;
	public final boolean isLight = false;
	public final boolean bPr = true;
	public final boolean bImg = true;
	
	private BookCanvas book = new BookCanvas(this);
	public String lastText = "";
	/**
	 * Input constraints of the last search box, reused so the next search dialog opens in the same
	 * input mode.
	 */
	private int searchFlags = 0;
	private Display display;
	/**
	 * Entry n of this list is the chapter resource "/" + (n+1).
	 */
	public final List ChapterList = new List(Text(0),List.IMPLICIT);
	// Команды
	private final Command cmdSelect = new Command(Text(1),Command.SCREEN,1);
	private final Command cmdSettings = new Command(Text(2),Command.SCREEN,2);
	private final Command cmdHelp = new Command(Text(3),Command.SCREEN,3);
	private final Command cmdAbout = new Command(Text(4),Command.SCREEN,4);
	private final Command cmdExit = new Command(Text(5),Command.BACK,1);
	private final Command cmdFind = new Command(Text(6),Command.OK,1);
	private final Command cmdBack = new Command(Text(7),Command.BACK,1);
	private final Command cmdNext = new Command(Text(16),Command.OK,1);

	public ML()
	{
		display = Display.getDisplay(this);
	}

	public void startApp()
	{	
		// A non-null current screen means the app is resuming after pauseApp, so the existing
		// screen is simply shown again.
		Displayable d = display.getCurrent();
		if (d == null)
		{
			boolean bFirst = true;
			String title;
			// Titles are read from resources /1, /2 and so on until one fails to load or 255 have
			// been read; the first failure ends the list.
			for (int n=1; n<256; n++) try
			{
				title = book.ReadTitle("/"+Integer.toString(n));
				ChapterList.append(title, null);
				if (bFirst)
				{
					// Select is added only when at least one chapter exists.
					ChapterList.addCommand(cmdSelect);
					bFirst = false;
				}
			} catch(Exception e){break;}
			ChapterList.addCommand(cmdExit);
			ChapterList.addCommand(cmdSettings);
			ChapterList.addCommand(cmdHelp);
			ChapterList.addCommand(cmdAbout);
			ChapterList.setCommandListener(this);
			// book.chapter must be a valid list index whenever chapters exist.
			if (!bFirst) ChapterList.setSelectedIndex(book.chapter,true);
			d = ChapterList;
			try
			{
				// Splash is loaded by name, and if it cannot be created the chapter list is shown
				// directly. Its equals acts as a setter: the first call hands it the midlet, and
				// the second hands it the screen to show next and starts its timer.
				Canvas splash = (Canvas)Class.forName("S.Splash").newInstance();
				splash.equals(this);
				splash.equals(ChapterList);
				d = splash;
			}
			catch (Exception e) {}
		}
		display.setCurrent(d);
	}

	public void pauseApp()
	{
		// Pausing stops automatic scrolling.
		book.autoScroll = 0;
	}

	public void destroyApp(boolean unconditional)
	{
		book.stop();
	}
	
	void exitRequested()
	{
		destroyApp(false);
		notifyDestroyed();
	}

	public void commandAction(Command comm, Displayable disp)
	{
		if (disp == ChapterList)
		{
			if (comm == cmdSelect || comm == List.SELECT_COMMAND)
			{
				display.setCurrent(book);
				// Chapter resources are numbered from 1, so list index 0 opens "/1".
				book.ShowBook(Integer.toString(ChapterList.getSelectedIndex()+1));
				// With an even deviceSetting, the book gets Next and Back commands, and it handles
				// them itself rather than through this listener.
				if (Settings.deviceSetting%2 == 0)
				{
					book.addCommand(cmdNext);
					book.addCommand(cmdBack);
					book.setCommandListener(book);
				}
			}
			else if (comm == cmdExit)
			{
				exitRequested();
			}
			else if (comm == cmdHelp || comm == cmdAbout)
			{
				Form frm = new Form(comm.getLabel());
				if (comm == cmdAbout) frm.append(Text(40)+Text(41).trim()+Text(42)); else frm.append(Text(43));
				display.setCurrent(frm);
				frm.addCommand(cmdBack);
				frm.setCommandListener(this);
			}
			else if (comm == cmdSettings)
			{
				// Items are appended in a fixed order (style, flags, auto-scroll, hyphenation,
				// text colour, background colour), and the save branch reads them back by position
				// 0 to 5.
				Form frm = new Form(comm.getLabel());
				String[] items = {Text(19), Text(20), Text(21), Text(22)};
				ChoiceGroup style = new ChoiceGroup(Text(18), Choice.EXCLUSIVE, items, null);
				frm.append(style);
				// Bits 0-1 of Settings.fontStyle hold the style choice and bit 2 holds the first flag. The save
				// branch below packs them the same way.
				style.setSelectedIndex(Settings.fontStyle & 3,true);
			
				items = new String[] {Text(23), Text(24)};
				ChoiceGroup flags = new ChoiceGroup(null, Choice.MULTIPLE, items, null);
				frm.append(flags);
				flags.setSelectedIndex(0, (Settings.fontStyle & 4)  != 0);
				flags.setSelectedIndex(1, (Settings.lightFlags & 2)  != 0);

				items = new String[] {Text(26), Text(27)};
				ChoiceGroup autoScrollFlags = new ChoiceGroup(Text(25), Choice.MULTIPLE, items, null);
				frm.append(autoScrollFlags);
				autoScrollFlags.setSelectedIndex(0, (Settings.lightFlags & 1)  != 0);
				autoScrollFlags.setSelectedIndex(1, Settings.vibration  != 0);

				items = new String[] {Text(30), Text(31)};
				ChoiceGroup hyphenation = new ChoiceGroup(Text(29), Choice.EXCLUSIVE, items, null);
				frm.append(hyphenation);
				hyphenation.setSelectedIndex(Settings.hyphenation,true);
				
				// Colours are shown and edited as up to six hex digits; the EMAILADDR constraint
				// lets the letters A-F be typed.
				frm.append(new TextField(Text(32), Integer.toHexString(Settings.textColor).toUpperCase(), 6, TextField.EMAILADDR));
				frm.append(new TextField(null, Integer.toHexString(Settings.backgroundColor).toUpperCase(), 6, TextField.EMAILADDR));

				display.setCurrent(frm);
				frm.addCommand(cmdBack);
				frm.setCommandListener(this);
			}
		}
		else if (((Screen)disp).getTitle() == cmdFind.getLabel())
		{
			if (comm == cmdFind)
			{
				TextBox text = (TextBox) disp;
				lastText = text.getString();
				searchFlags = text.getConstraints();
				// The box text is reset to Text(10) after the query is saved in lastText.
				text.setString(Text(10));
			}
			display.setCurrent(book);
			if (comm == cmdFind && lastText.length() > 0) book.findText(lastText);
		}
		else if (comm == cmdBack)
		{
			// The info form is titled Text(12), and Back there returns to the book; every other
			// form returns to the chapter list.
			if (Text(12).equals(((Form)disp).getTitle()))
			{
				display.setCurrent(book);
			
			}
			else
			{
				if (((Form)disp).getTitle() == cmdSettings.getLabel())
				{
					Form frm = (Form) disp;
					ChoiceGroup style = (ChoiceGroup) frm.get(0);
					ChoiceGroup flags = (ChoiceGroup) frm.get(1);
					ChoiceGroup autoScrollFlags = (ChoiceGroup) frm.get(2);
					ChoiceGroup hyphenation = (ChoiceGroup) frm.get(3);
					// Example: style 2 with the first flag set gives fontStyle 2+4 = 6. lightFlags
					// takes bit 0 from the first auto-scroll box and bit 1 from the second flag.
					Settings.fontStyle = (byte)((style.getSelectedIndex() & 3) + ((flags.isSelected(0)?4:0)));
					Settings.lightFlags = (byte)(((autoScrollFlags.isSelected(0)?1:0)) + (flags.isSelected(1)?2:0));
					Settings.vibration = (byte)((autoScrollFlags.isSelected(1)?1:0));
					Settings.hyphenation = (byte) hyphenation.getSelectedIndex();
					try 
					{
						// If the text colour fails to parse, neither colour changes; if only the
						// background fails, the text colour is still updated.
						Settings.textColor = Integer.parseInt(((TextField)frm.get(4)).getString(),16);
						Settings.backgroundColor = Integer.parseInt(((TextField)frm.get(5)).getString(),16);
					}
					catch (NumberFormatException e){}
				
				}
				display.setCurrent(ChapterList);
			}
		}
	}

	public void searchDialog()
	{
		// Up to 100 characters, prefilled with the previous search and opened with its
		// constraints.
		TextBox text = new TextBox(cmdFind.getLabel(), lastText, 100, searchFlags);
		display.setCurrent(text);
		text.addCommand(cmdFind);
		text.addCommand(cmdBack);
		text.setCommandListener(this);
	}
	
	public void Next()
	{
		// Moves to the list entry after the selected one; after the last chapter the app exits
		// instead.
		int nChapter = ChapterList.getSelectedIndex()+1;
		if (nChapter < ChapterList.size())
		{
			book.stop();
			ChapterList.setSelectedIndex(nChapter,true);
			book.ShowBook(Integer.toString(nChapter+1));
		}
		else exitRequested();
	}

	public void InfoDialog(int line, int lines, int chars, int delay, int pageLines)
	{
		Form frm = new Form(Text(12));
		Calendar now = Calendar.getInstance();
		// Minutes since midnight. The minutes print as two digits through their tens and units, so
		// 9:05 gives time 545 and shows as 9:05.
		long time = now.get(Calendar.HOUR_OF_DAY)*60 + now.get(Calendar.MINUTE);
		// Whole seconds left, later split into h:m:s.
		long secondsLeft = (lines-line)*delay/pageLines/1000;
		frm.append
		(
			Text(13)+(time/60)+":"+(time%60/10)+(time%60%10) + Text(14)+line+" ("+(lines>1?line*100/(lines-1):0)+ Text(15)+
			lines+" ("+chars+Text(37)+(secondsLeft/3600)+":"+secondsLeft%3600/60+":"+secondsLeft%60+"\n"+
			Text(25)+":\n  "+delay + " ms"
		);
		display.setCurrent(frm);
		frm.addCommand(cmdBack);
		frm.setCommandListener(this);
	}

	// Returns the nIndex-th '|'-terminated entry of Settings.texts, or "" if there is none
	public static String Text(int nIndex)
	{
		// Entries in Settings.texts end with '|'. For example, with "a|b|", Text(1) returns "b" and Text(2)
		// returns "".
		int start = 0, end = -1;
		// A negative nIndex skips the loop and returns "".
		while (nIndex-- >= 0)
		{
			start = end+1;
			end = Settings.texts.indexOf('|',start);
			if (end == -1) break;
		}
		if (end == -1) return ""; else return Settings.texts.substring(start, end);
	}
}
